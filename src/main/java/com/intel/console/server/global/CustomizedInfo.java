/*
 * Holds string key-value pairs parsed from text such as a:1;b:2, with the pair and field
 * separators set per instance, and toString writes them back in the same form. The separators go
 * to String.split, so they act as regular expressions. clone builds an empty instance with the
 * same separators and copies the entries into its own new map.
 */
package com.intel.console.server.global;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CustomizedInfo implements Cloneable {
    private HashMap<String, String> value;
    private String COUPLE_SEPARATOR = ";";
    private String FIELD_SEPARATOR = ":";

    @Override
    public CustomizedInfo clone() {
        CustomizedInfo copy = new CustomizedInfo("", this.COUPLE_SEPARATOR, this.FIELD_SEPARATOR);
        copy.SetValue(this);
        return copy;
    }

    public CustomizedInfo(String customizedProperty) {
        parse(customizedProperty);
    }

    public CustomizedInfo(String customizedProperty, String coupleSeperator, String fieldSeperator) {
        this.COUPLE_SEPARATOR = coupleSeperator;
        this.FIELD_SEPARATOR = fieldSeperator;
        parse(customizedProperty);
    }

    public void SetValue(String key, String value) {
        this.value.put(key, value);
    }

    public void SetValue(CustomizedInfo other) {
        for (Map.Entry<String, String> entry : other.value.entrySet()) {
            this.value.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * An absent key gives an empty string, not null.
     */
    public String GetValue(String key) {
        if (value.containsKey(key))
            return value.get(key);
        return "";
    }

    public boolean isEmpty() {
        return value == null || value.size() == 0;
    }

    public boolean hasField(String field) {
        return value == null ? false : value.get(field) == null ? false : true;
    }

    public boolean removeField(String field) {
        return value.remove(field) == null ? false : true;
    }

    @Override
    public String toString() {
        // Entries come out in HashMap iteration order, not input order, with no separator after
        // the last pair.
        Iterator it = value.keySet().iterator();
        String result = "";
        if (it.hasNext()) {
            for (; ; ) {
                String key = (String) it.next();
                result += key + FIELD_SEPARATOR + value.get(key);
                if (it.hasNext()) {
                    result += COUPLE_SEPARATOR;
                } else {
                    break;
                }
            }
        }
        return result;
    }

    public Set<Map.Entry<String, String>> getAll() {
        return this.value.entrySet();
    }

    private void parse(String customizedProperty) {
        // Only pieces that split into exactly two parts are kept, so a:1;b;c:2:3 yields just a=1,
        // and an empty value such as c: is dropped too; a repeated key keeps its last value, and
        // null input leaves an empty map.
        value = new HashMap<String, String>();
        if (customizedProperty == null)
            return;
        String[] pairs = customizedProperty.split(COUPLE_SEPARATOR);
        for (int i = 0; i < pairs.length; i++) {
            String[] keyAndValue = pairs[i].split(FIELD_SEPARATOR);
            if (keyAndValue.length == 2) {
                value.put(keyAndValue[0], keyAndValue[1]);
            }
        }
    }
}
