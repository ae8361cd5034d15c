/*
 * Enumerates device kinds, each with a display string and an unmanaged flag that is set only for
 * the four Unmanaged kinds and Unsupported. A static map keyed by the upper-cased display string
 * lets getEnumType resolve trimmed text regardless of case, giving Unknown for null or blank text
 * and throwing IllegalArgumentException for any other unknown text. getLocalString maps a type to
 * a DT_ message key, folding Blade into Server and Enclosure into Chassis.
 */
package com.intel.console.server.global;

import com.intel.console.server.infrastructure.resource.ConsoleResource;

import java.util.HashMap;

public enum DeviceType {
    Server("Server"),
    Blade("Blade"),
    CDU("CDU"),
    PDU("PDU"),
    Chassis("Chassis"),
    UPS("UPS"),
    Network_device("Network device"),
    Storage_device("Storage device"),
    Unmanaged_server("Unmanaged server", true),
    Unmanaged_network_device("Unmanaged network device", true),
    Unmanaged_storage_device("Unmanaged storage device", true),
    Unmanaged_chassis("Unmanaged chassis", true),
    Unsupported("Unsupported", true),
    Unknown("Unknown"),
    Enclosure("Enclosure");

    private final String strval;
    private final boolean isUnmanaged;

    DeviceType(String strval) {
        this.strval = strval;
        this.isUnmanaged = false;
    }

    DeviceType(String strval, boolean isUnmanaged) {
        this.strval = strval;
        this.isUnmanaged = isUnmanaged;
    }

    public String getStrVal() {
        return this.strval;
    }

    //is Unmanaged type
    public boolean isUnmanaged() {
        return this.isUnmanaged;
    }

    private static final HashMap<String, DeviceType> allEnums = new HashMap<String, DeviceType>();

    static {
        for (DeviceType dt : DeviceType.values()) {
            // Keys are display strings, so network device matches Network_device, but the constant
            // name Network_device itself does not resolve.
            allEnums.put((dt.strval).toUpperCase(), dt);
        }
    }

    public static DeviceType getEnumType(String typeString) {

        if (typeString == null) {
            return DeviceType.Unknown;
        }
        String trimedType = typeString.trim();
        if (trimedType.isEmpty()) {
            return DeviceType.Unknown;
        }

        DeviceType type = allEnums.get(trimedType.toUpperCase());
        if (type == null) {
            throw new IllegalArgumentException("Invalid DeviceType value: " + typeString);
        }
        return type;
    }

    public static boolean isUnmanaged(String typeString) {
        if (typeString == null) {
            return false;
        }
        try {
            // getEnumType never returns null; unrecognized text ends in its exception, which is
            // caught and reported as false.
            DeviceType dt = getEnumType(typeString);
            if (dt == null) {
                return false;
            }
            return dt.isUnmanaged;
        } catch (Exception e) {
            return false;
        }
    }

    public static String getLocalString(String typeString) {
        // Unrecognized text throws IllegalArgumentException here, while null or blank text
        // localizes DT_Unknown.
        DeviceType type = getEnumType(typeString);
        if (type == DeviceType.Blade) {
            type = DeviceType.Server;
        } else if (type == DeviceType.Enclosure) {
            type = DeviceType.Chassis;
        }
        return ConsoleResource.getMessage("DT_" + type.name());
    }

    public static String getLocalString(DeviceType type) {
        String key = "DT_" + type.name();
        if (type == DeviceType.Blade) {
            key = "DT_" + Server.name();
        } else if (type == DeviceType.Enclosure) {
            key = "DT_" + Chassis.name();
        }
        return ConsoleResource.getMessage(key);
    }
}
