package com.intel.console.server.infrastructure.security;

import com.intel.console.server.infrastructure.AppLogger;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Cleans text that comes in with a request before it is stored or echoed back: HTML markup is
 * stripped, and so are script links ("javascript:" and "vbscript:"). The link filter is skipped for
 * getters marked with NoLinkFilter.
 */
public class InputFilter {

    /**
     * Only classes in this package tree are walked as beans. JDK and library objects are left
     * alone.
     */
    private static final String BEAN_PACKAGE_PREFIX = "com.intel.console.";

    /**
     * A script or style element together with its content.
     */
    private static final Pattern SCRIPT_BLOCK = Pattern.compile("<(script|style)\\b[^>]*>.*?</\\1\\s*>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * A start, end, comment or processing tag, also when its closing '>' is missing.
     */
    private static final Pattern TAG = Pattern.compile("<[/!?a-zA-Z][^>]*>?");
    /**
     * Whitespace before the colon matches too. For example, "JavaScript :x" becomes "x".
     */
    private static final Pattern SCRIPT_LINK = Pattern.compile("(?:java|vb)script\\s*:", Pattern.CASE_INSENSITIVE);

    /**
     * @param value the text to clean; null stays null
     * @param stripTags remove HTML markup
     * @param stripLinks remove script links
     * @return the cleaned text
     */
    public static String stripString(String value, boolean stripTags, boolean stripLinks) {
        if (value == null) {
            return null;
        }
        String result = value;
        String previous;
        // Repeated until nothing changes, so that removing one piece cannot join two others into
        // a new tag or link.
        do {
            // Example: "javajavascript:script:" takes two passes. The first leaves "javascript:"
            // and the second removes it. Every pass that changes the text makes it shorter, so the
            // loop ends.
            previous = result;
            if (stripTags) {
                // Script and style blocks go first, together with their content. The TAG pass
                // alone would leave the script text behind.
                result = SCRIPT_BLOCK.matcher(result).replaceAll("");
                // Example: "a <b>x</b> < 3" becomes "a x < 3", because a '<' not followed by a
                // letter, '/', '!' or '?' stays. A tag with no closing '>' runs to the end of the
                // text.
                result = TAG.matcher(result).replaceAll("");
            }
            if (stripLinks) {
                result = SCRIPT_LINK.matcher(result).replaceAll("");
            }
        } while (!result.equals(previous));
        return result;
    }

    /**
     * Cleans, in place, every String property of a request bean that has a getter and a setter,
     * the Strings in String arrays and lists, and the beans of this project nested in it (as
     * properties, arrays or collections).
     */
    public static void sanitizeObj(Object obj) {
        // An identity set is used, not equals. Distinct objects that compare equal are each
        // cleaned, and a cycle of references is walked only once.
        sanitize(obj, Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));
    }

    private static void sanitize(Object obj, Set<Object> visited) {
        // Skipping an object already seen prevents endless recursion on cyclic graphs.
        if (obj == null || !visited.add(obj)) {
            return;
        }
        if (obj.getClass().isArray()) {
            // An array or collection passed at the top level always gets the link filter, since no
            // getter annotation applies to it.
            sanitizeArray(obj, true, visited);
            return;
        }
        if (obj instanceof Collection) {
            sanitizeCollection((Collection<?>) obj, true, visited);
            return;
        }
        // This also ends the walk for a bare String. Strings change only through a setter, a
        // String array or a List.
        if (!isProjectBean(obj.getClass())) {
            return;
        }

        BeanInfo beanInfo;
        try {
            // Stopping at Object keeps getClass out of the property list.
            beanInfo = Introspector.getBeanInfo(obj.getClass(), Object.class);
        } catch (Exception e) {
            AppLogger.warn("Cannot inspect " + obj.getClass().getName() + ": " + e.getMessage());
            return;
        }
        for (PropertyDescriptor pd : beanInfo.getPropertyDescriptors()) {
            Method getter = pd.getReadMethod();
            if (getter == null) {
                continue;
            }
            // The annotation is read from the getter only. On the field or the setter it has no
            // effect.
            boolean stripLinks = !getter.isAnnotationPresent(NoLinkFilter.class);
            try {
                Object value = getter.invoke(obj);
                if (value == null) {
                    continue;
                }
                if (value instanceof String) {
                    // A String property without a setter is left as it is.
                    Method setter = pd.getWriteMethod();
                    if (setter != null) {
                        String cleaned = stripString((String) value, true, stripLinks);
                        // The setter runs only when cleaning changed the value, so unchanged beans
                        // see no setter calls.
                        if (!cleaned.equals(value)) {
                            setter.invoke(obj, cleaned);
                        }
                    }
                } else if (value.getClass().isArray()) {
                    // Strings held directly in the array or collection follow this property's
                    // NoLinkFilter choice. Nested beans use their own getters' annotations.
                    sanitizeArray(value, stripLinks, visited);
                } else if (value instanceof Collection) {
                    sanitizeCollection((Collection<?>) value, stripLinks, visited);
                } else {
                    sanitize(value, visited);
                }
            } catch (Exception e) {
                // A failing getter or setter is logged and skipped. The other properties are still
                // cleaned.
                AppLogger.warn("Cannot sanitize " + obj.getClass().getName() + "." + pd.getName() + ": "
                        + e.getMessage());
            }
        }
    }

    private static void sanitizeArray(Object array, boolean stripLinks, Set<Object> visited) {
        // A String array is changed in place. Null elements stay null.
        if (array instanceof String[]) {
            String[] strings = (String[]) array;
            for (int i = 0; i < strings.length; i++) {
                strings[i] = stripString(strings[i], true, stripLinks);
            }
        } else if (!array.getClass().getComponentType().isPrimitive()) {
            // Elements go through sanitize, so a String inside an Object[] is left unchanged.
            // Primitive arrays are skipped above.
            for (int i = 0; i < Array.getLength(array); i++) {
                sanitize(Array.get(array, i), visited);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void sanitizeCollection(Collection<?> collection, boolean stripLinks, Set<Object> visited) {
        // Only a List can have its Strings replaced, through ListIterator.set. An unmodifiable
        // List throws there when a String needs changing.
        if (collection instanceof List) {
            ListIterator<Object> it = ((List<Object>) collection).listIterator();
            while (it.hasNext()) {
                Object item = it.next();
                if (item instanceof String) {
                    String cleaned = stripString((String) item, true, stripLinks);
                    if (!cleaned.equals(item)) {
                        it.set(cleaned);
                    }
                } else {
                    sanitize(item, visited);
                }
            }
        } else {
            // Sets and other collections cannot replace an element in place, so their Strings stay
            // as they are. Only nested beans are cleaned.
            for (Object item : collection) {
                if (!(item instanceof String)) {
                    sanitize(item, visited);
                }
            }
        }
    }

    private static boolean isProjectBean(Class<?> cls) {
        // Enums are excluded because their constants are shared by the whole JVM.
        return !cls.isEnum() && cls.getName().startsWith(BEAN_PACKAGE_PREFIX);
    }
}
