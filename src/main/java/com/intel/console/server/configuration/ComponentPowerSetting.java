package com.intel.console.server.configuration;

/**
 * One component power reading: the component name, its category ("compute" or "non-compute"),
 * where the value comes from ("query" or "telemetryhub") and the query type or script.
 */
public class ComponentPowerSetting {
    private String name;
    private String category;
    private String source;
    private String value;

    /**
     * Values are kept as read. category and source are not checked against the listed names.
     */
    public ComponentPowerSetting(String name, String category, String source, String value) {
        this.name = name;
        this.category = category;
        this.source = source;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public String getSource() {
        return source;
    }

    public String getValue() {
        return value;
    }
}
