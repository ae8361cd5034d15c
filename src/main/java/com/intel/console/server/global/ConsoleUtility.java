/*
 * Static helpers with no shared state, grouped by task. Reflective property copying runs copyOther
 * through copyOtherField, which finds a getter on the source class and a setter on the target
 * class by names built from the field name, with isFieldBooleanType choosing the is or get prefix.
 * JSON conversion builds a fresh Jackson ObjectMapper on every call. The host and IP checks share
 * the convention that true means invalid, and validateHostNameOrIP combines the others. The
 * remaining methods are independent helpers for quarter arithmetic, property lookup, data folder
 * containment, CSV cell escaping, time alignment and substring extraction.
 */
package com.intel.console.server.global;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.intel.console.server.bean.dataAccess.BirthdayQuarterInfo;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class ConsoleUtility {
    /**
     * Copies every field declared directly on objClass, not inherited ones, from other into self
     * through public getters and setters; a field without both accessors stops the loop, leaving
     * fields earlier in getDeclaredFields order already copied.
     */
    public static void copyOther(Object self, Object other, Class objClass)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        Field[] fields = objClass.getDeclaredFields();
        for (Field filed : fields) {
            String fieldName = filed.getName();
            copyOtherField(objClass, self, other, fieldName);
        }
    }

    public static void copyOtherField(Class objClass, Object self, Object other, String fieldName)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        copyOtherField(objClass, self, objClass, other, fieldName);
    }

    public static void copyOtherField(Object self, Object other, String fieldName)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        // Uses each object's runtime class, so self and other may be different types as long as
        // both expose accessors for the same property name.
        copyOtherField(self.getClass(), self, other.getClass(), other, fieldName);
    }

    /**
     * The target needs both a getter and a setter, because the setter's parameter type comes from
     * the getter; when either lookup fails it logs and returns null, and the invoke call then
     * throws NullPointerException.
     */
    public static void copyOtherField(Class selfClass, Object self, Class otherClass, Object other, String fieldName)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        Method set = getFieldSetMethod(selfClass, fieldName);
        Method get = getFieldGetMethod(otherClass, fieldName);
        Object fv = get.invoke(other);
        Object[] argList = new Object[1];
        argList[0] = fv;
        set.invoke(self, argList);
    }

    public static Object getFieldValue(Object self, String fieldName)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        Method get = getFieldGetMethod(self.getClass(), fieldName);
        Object fv = get.invoke(self);
        return fv;
    }

    public static void setFieldValue(Object self, String fieldName, Object fieldValue)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        Method set = getFieldSetMethod(self.getClass(), fieldName);
        Object[] argList = new Object[1];
        argList[0] = fieldValue;
        set.invoke(self, argList);

    }

    /**
     * The setter is resolved against selfClass, not the object's runtime class; a value not
     * assignable to the getter's return type makes invoke throw IllegalArgumentException.
     */
    public static void setFieldValue(Class selfClass, Object selfObj, String fieldName, Object fieldValue)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        Method set = getFieldSetMethod(selfClass, fieldName);
        Object[] argList = new Object[1];
        argList[0] = fieldValue;
        set.invoke(selfObj, argList);

    }

    public static Method getFieldGetMethod(Class recordClass, String field) {
        try {
            String getter = getGetMethodName(recordClass, field);
            // A null parameter-type array makes getMethod look for a public no-argument method,
            // inherited ones included; lookup failures are logged and fall through to return null.
            return recordClass.getMethod(getter, (Class[]) null);
        } catch (SecurityException e) {
            AppLogger.error("Exception happened in getFieldGetMethod", e);
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            AppLogger.error("Exception happened in getFieldGetMethod", e);
            e.printStackTrace();
        }
        return null;
    }

    public static Method getFieldSetMethod(Class recordClass, String field) {
        try {
            String fsString = getSetMethodName(recordClass, field);
            Method fdAccessor = getFieldGetMethod(recordClass, field);
            Class[] paraTypes = new Class[1];
            // Overloaded setters are told apart by the getter's return type, e.g. getCount
            // returning int selects setCount(int).
            paraTypes[0] = fdAccessor.getReturnType();
            Method fs = recordClass.getMethod(fsString, paraTypes);
            return fs;
        } catch (SecurityException e) {
            AppLogger.error("Exception happened in getFieldSetMethod", e);
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            AppLogger.error("Exception happened in getFieldSetMethod", e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Primitive boolean fields take the is prefix without doubling a leading is, so field active
     * or isActive both give isActive; any other field, e.g. name, gives getName.
     */
    public static String getGetMethodName(Class recordClass, String field) throws NoSuchMethodException {
        String ret;
        String trimedField = field.trim();
        if (isFieldBooleanType(recordClass, field)) {
            if (trimedField.subSequence(0, 2).equals("is")) {
                trimedField = trimedField.substring(2);
                ret = "is" + trimedField.substring(0, 1).toUpperCase() + trimedField.substring(1);
            } else {
                ret = "is" + trimedField.substring(0, 1).toUpperCase() + trimedField.substring(1);
            }
        } else {
            ret = "get" + trimedField.substring(0, 1).toUpperCase() + trimedField.substring(1);
        }
        return ret;
    }

    /**
     * Mirrors getGetMethodName: a primitive boolean field isActive or active both give setActive,
     * and any other field gets set plus the capitalized name.
     */
    public static String getSetMethodName(Class recordClass, String field) throws NoSuchMethodException {
        String ret;
        String trimedField = field.trim();
        if (isFieldBooleanType(recordClass, field)) {
            if (trimedField.subSequence(0, 2).equals("is")) {
                trimedField = trimedField.substring(2);
                ret = "set" + trimedField.substring(0, 1).toUpperCase() + trimedField.substring(1);
            } else {
                ret = "set" + trimedField.substring(0, 1).toUpperCase() + trimedField.substring(1);
            }
        } else {
            ret = "set" + trimedField.substring(0, 1).toUpperCase() + trimedField.substring(1);
        }
        return ret;
    }

    /**
     * Only fields declared on recordClass itself are searched, ignoring case, and only primitive
     * boolean counts; Boolean wrapper fields and superclass fields give false, which selects the
     * get prefix.
     */
    public static boolean isFieldBooleanType(Class recordClass, String field) throws NoSuchMethodException {
        Field[] fields = recordClass.getDeclaredFields();
        Field ret = null;
        for (Field tmp : fields) {
            if (tmp.getName().equalsIgnoreCase(field)) {
                ret = tmp;
                break;
            }
        }
        if (ret != null) {
            if (ret.getType() == boolean.class)
                return true;
            return false;
        } else {
            return false;
        }
    }

    /**
     * Returns null for null input or when Jackson cannot serialize; null properties are left out
     * and Date values are written by CustomDateSerializer.
     */
    public static String getJsonFromObject(Object req) {
        if (req == null)
            return null;
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // register custom serializer
        SimpleModule myModule = new SimpleModule();
        myModule.addSerializer(Date.class, new CustomDateSerializer());
        objectMapper.registerModule(myModule);

        String jsonStr = "";
        try {
            jsonStr = objectMapper.writeValueAsString(req);
        } catch (JsonProcessingException e) {
            AppLogger.error(e.getMessage());
            return null;
        }

        return jsonStr;
    }

    /**
     * Unknown JSON properties are ignored instead of failing; a parse error logs the input and is
     * rethrown, and the JSON literal null, which reads as null, becomes an exception.
     */
    public static Object getObjectFromJson(String json, Class rootClass) throws Exception {
        if (json == null)
            return null;
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // register custom serializer
        SimpleModule myModule = new SimpleModule();
        myModule.addSerializer(Date.class, new CustomDateSerializer());
        objectMapper.registerModule(myModule);

        Object obj = null;
        try {
            obj = objectMapper.readValue(json, rootClass);
        } catch (Exception e) {
            AppLogger.error("Json String:" + json);
            throw e;
        }

        if (obj == null) // a null result means a malformed request
            throw new Exception(String.format("A malformed request obj:%s", json));

        return obj;
    }

    /**
     * True means invalid: null, empty or over 255 characters is invalid, a well-formed dotted IPv4
     * address is valid at once, and anything else is valid only if validateHostname accepts it.
     */
    public static boolean validateHostNameOrIP(String value) {
        if (value == null || value.length() == 0 || value.length() > 255) {
            return true;
        }
        // Valid ip
        if (!validateIPAddress(value))
            return false;
        // Valid host
        if (!validateHostname(value))
            return false;
        return true;
    }

    public static boolean validateIPAddress(String address) {
        if (address == null) {
            return true;
        } else {
            if (address.matches("^(?:[0-9]{1,3}\\.){3}[0-9]{1,3}$")) // If it's IP
            {
                String[] subs = address.split("\\.");
                if (subs.length != 4) // If it's IP, Must 4 segment numbers
                    return true;
                for (String sub : subs) {
                    if (validateIpSegmentNumber(sub))
                        return true;
                }
            } else {
                return true;
            }
        }
        return false;
    }

    // True : Invalid | False : valid
    public static boolean validateHostname(String value) {
        // Any part that is not an integer from 0 to 255 marks the value as a name; a value made
        // only of such numbers with fewer than four parts, e.g. 10.1, is rejected without a
        // lookup. Otherwise InetAddress.getByName resolves it, which may query DNS and block, and
        // an unresolvable value is invalid. Input must not be null; validateHostNameOrIP screens
        // null first.
        boolean isLegalIpSegmentNumber = true;
        String[] values = value.split("\\.");
        for (String v : values) {
            if (validateIpSegmentNumber(v))
                isLegalIpSegmentNumber = false;
        }
        if (isLegalIpSegmentNumber && values.length < 4)
            return true;
        // resolve the name to check it
        try {
            InetAddress.getByName(value);
        } catch (UnknownHostException e) {
            return true;// illegal
        }
        return false;// legal
    }

    // True : Invalid | False : valid
    public static boolean validateIpSegmentNumber(String value) {
        // Parses as a decimal int, so 007 passes as 7, while 256, -1, empty text and numbers
        // beyond int range give true.
        boolean isIllegalNumber = true;
        try {
            int v = Integer.parseInt(value);
            if (v >= 0 && v <= 255)
                isIllegalNumber = false;
        } catch (NumberFormatException e) {
        }
        return isIllegalNumber;
    }

    public static BirthdayQuarterInfo getBirthdayQuarterInfo(String birthday) {
        // Expects ISO 8601 text with a zone offset such as Z or +08:00; unparseable text logs a
        // warning and returns null.
        SimpleDateFormat birthdayFormater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
        final int quartersPerYear = 4;
        final int monthsPerQuarter = (int) (12.0 / quartersPerYear);
        Date birthDate = null;
        try {
            birthDate = birthdayFormater.parse(birthday);
        } catch (ParseException e) {
            AppLogger.warn("Invalid birthday format:" + birthday);
            return null;
        }
        Calendar birthTime = Calendar.getInstance();
        Calendar currentTime = Calendar.getInstance();
        birthTime.setTime(birthDate);
        currentTime.setTime(new Date());

        // Quarters run 1 to 4 from the zero-based month, e.g. May is month 4 and (4+1)/3 rounds up
        // to quarter 2. Both calendars use the JVM default time zone.
        int quarterInBirthYear = (int) Math.ceil((double) (birthTime.get(Calendar.MONTH) + 1) / monthsPerQuarter);
        int quarterInCurrentYear = (int) Math.ceil((double) (currentTime.get(Calendar.MONTH) + 1) / monthsPerQuarter);
        int quarterInGapYears = (currentTime.get(Calendar.YEAR) - birthTime.get(Calendar.YEAR) - 1) * quartersPerYear;
        int totalQuartersGap = 0;
        // The same year gives current quarter minus birth quarter. A later year adds the quarters
        // of the whole years between, the quarters left in the birth year and the current quarter,
        // e.g. birth quarter 2 and current quarter 1 two years on gives 4 + 2 + 1 = 7. A birth
        // year in the future gives 0.
        if (quarterInGapYears == -1 * quartersPerYear) {
            totalQuartersGap = quarterInCurrentYear - quarterInBirthYear;
        } else if (quarterInGapYears >= 0) {
            totalQuartersGap = quarterInGapYears + (quartersPerYear - quarterInBirthYear) + quarterInCurrentYear;
        } else {
            totalQuartersGap = 0;
        }

        return new BirthdayQuarterInfo(totalQuartersGap, birthTime.get(Calendar.YEAR), quarterInBirthYear);
    }

    /**
     * Compares names by reference and returns the first match's value, or an empty string when
     * nothing matches or props is empty.
     */
    public static String getProperty(Property[] props, EntityProperty target) {
        for (Property prop : props) {
            if (prop.getName() == target)
                return prop.getValue();
        }
        return "";
    }

    /**
     * Same lookup as getProperty but compares names with equals; returns an empty string when
     * nothing matches.
     */
    public static String getPropertyValue(EntityProperty name, Property[] properties) {
        String value = "";
        for (Property property : properties) {
            if (property.getName().equals(name)) {
                value = property.getValue();
                break;
            }
        }
        return value;
    }

    /**
     * Returns true only when fileName, resolved against the data_files folder, still lies inside
     * that folder after canonicalization, so a name whose .. segments climb out of it gives false.
     */
    public static boolean isInDataFilesFolder(String fileName) {
        String configPath = System.getProperty("console.config.file");
        String configFilePathInLinux = "conf/console.config.xml";
        String configFilePathInWin = "conf\\console.config.xml";
        String dataFilesFolder ="data_files";
        try {
            String baseFolder = null;
            // The base folder is the config file path with its conf/console.config.xml suffix
            // removed, trying the backslash form first, or the canonical working directory when
            // the console.config.file system property is unset.
            if (configPath != null) {
                if (configPath.contains("conf\\console.config.xml")){
                    baseFolder = configPath.replace("conf\\console.config.xml", "");
                }else {
                    baseFolder = configPath.replace("conf/console.config.xml", "");
                }
            }else{
                baseFolder = new File("." + File.separator).getCanonicalPath() + File.separator;
            }

            baseFolder += "data_files";
            File file = new File(baseFolder, fileName);
            String canonicalUpper = file.getCanonicalPath().toUpperCase();
            String baseUpper = baseFolder.toUpperCase();
            // The comparison ignores case and needs either an exact match or the base followed by
            // a separator, so a sibling such as data_files2 is rejected.
            if (!canonicalUpper.equals(baseUpper) && !canonicalUpper.startsWith(baseUpper + File.separator)) {
                return false;
            }
        } catch (IOException e) {
            AppLogger.warn(e);
            return false;
        }
        return true;
    }

    // cells starting with '+', '-', '@', '=', '\t', '\n' may be interpreted as spreadsheet formulas.
    private static final Pattern CSV_INJECTION_PATTERN = Pattern.compile("^[-+=@\\t\\n].*[^0-9]+.*$");
    /**
     * CSV injection mitigate
     */
    public static String getCsvTxt(String tmp) {
        if (tmp == null || tmp.length() == 0)
            return "";
        // The pattern also needs a non-digit after the first character, so a signed number such as
        // -42 passes unchanged while =SUM(A1) becomes '=SUM(A1).
        if (CSV_INJECTION_PATTERN.asMatchPredicate().test(tmp)) {
            tmp = "'" + tmp;
        }
        // Only values containing a comma are quoted, with inner quotes doubled, e.g. a,"b becomes
        // "a,""b"; a value with quotes but no comma is returned as is.
        if (tmp.contains(",")) {
            if (tmp.contains("\"")) {
                // escape the double quote
                tmp = tmp.replace("\"", "\"\"");
            }
            // add the start and last put double quote
            tmp = "\"" + tmp + "\"";
        }
        return tmp;
    }

    /**
     * Floors date to a multiple of alignedGranularity seconds in local wall-clock time by adding
     * the zone offset, removing the remainder and subtracting the offset again, e.g. 3600 with a
     * +2h offset turns 10:45 local into 10:00 local. The offset is sampled once at the original
     * instant, and a granularity of zero throws ArithmeticException.
     */
    public static Date getAligedTime(long alignedGranularity, Date date) {
        TimeZone defaultTimeZone = TimeZone.getDefault();
        long end = date.getTime() + defaultTimeZone.getOffset(date.getTime());
        long endSeconds = end - end % (alignedGranularity * 1000) - defaultTimeZone.getOffset(date.getTime());
        Date ret = new Date(endSeconds);
        return ret;
    }
    /**
     * @param src           :, ResponseObj':'[....],'
     * @param beginKey:
     *                      "ResponseObj"
     * @param endKey:
     *                      "'"
     */
    public static String getSubString(String src, String beginKey, String endKey) {
        // Returns the trimmed text between the first beginKey and the next endKey after it, e.g.
        // src x ResponseObj:[1] 'y with keys ResponseObj and ' gives :[1]. A null beginKey starts
        // at index 0, a null endKey takes the rest of src, and a key that is not found gives null.
        if (src == null)
            return null;

        int begin = 0;
        int beginKeyLength = 0;
        if (beginKey != null) {
            begin = src.indexOf(beginKey);
            beginKeyLength = beginKey.length();
            if(begin==-1)
                return null;
        }


        if (endKey == null) {
            String objStr = src.substring(begin + beginKeyLength);
            objStr = objStr.trim();
            return objStr;
        }

        int end = src.indexOf(endKey, begin + beginKeyLength); // Search endKey after beginKey
        if(end==-1)
            return null;

        String objStr = src.substring(begin + beginKeyLength, end);
        objStr = objStr.trim();
        return objStr;
    }

}
