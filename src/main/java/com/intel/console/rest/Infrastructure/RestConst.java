/*
 * Collects shared constants for the REST layer: rel names attached to hypermedia links (REL_ADD
 * labels the create link on the batch-add task list), sentinel parent ids, date patterns, the
 * allowed values of the miscellaneous settings, and a two-way map from API setting names to
 * database column names. All fields are static. The static block runs during class initialisation,
 * before any code can read miscDBNames, so the map is filled by the time it is used.
 */
package com.intel.console.rest.Infrastructure;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.bidimap.DualHashBidiMap;

public class RestConst {
    public static final String REL_POWER = "power";
    public static final String REL_THERMAL = "thermal";
    public static final String REL_HEALTH = "health";
    public static final String REL_INVENTORY = "inventory";
    public static final String REL_SERVERFIRMWAREOUTLIER = "serverFirmwareOutlier";
    public static final String REL_MAXINLETTEMPERATURE = "maxInletTemperature";
    public static final String REL_DEVICEHEALTHSTATISTICS = "deviceHealthStatistics";
    public static final String REL_COOLINGANOMALY = "coolingAnomaly";
    public static final String REL_POWERDATASUMMARY = "powerDataSummary";
    public static final String REL_TOPINLETTEMPERATUREROOMS = "topInletTemperatureRooms";
    public static final String REL_SSDSMARTDATA = "SSDSmartData";
    public static final String REL_REALTIMESNMPWALKDATA = "realTimeSNMPWalkData";
    public static final String REL_REALTIMESENSORDATA = "realTimeSensorData";
    public static final String REL_REALTIMEUPSDATA = "realTimeUPSData";
    public static final String REL_REALTIMEPDUDATA = "realTimePDUData";
    public static final String REL_REALTIMEHEALTHDATA = "realTimeHealthData";
    public static final String REL_REALTIMECOMPONENTFAULTS = "realTimeComponentFaults";
    public static final String REL_POWERCAPACITY = "powerCapacity";
    public static final String REL_HOTSPOTS = "hotspots";
    public static final String REL_ROOM = "rooms";
    public static final String REL_ROW = "rows";
    public static final String REL_RACK = "racks";
    public static final String REL_DEVICE = "devices";
    public static final String REL_BLADE = "blades";
    public static final String REL_ADD = "add";
    public static final String REL_UPDATE = "update";
    public static final String REL_DELETE = "delete";
    public static final String REL_CONTROL = "control";
    public static final String REL_OUTLET = "outlets";

    /**
     * ROOT (-1) equals the default ancestorId that AnalysisController.getUnhealthyDevices uses
     * when the request omits it; NO_PARENT is a separate sentinel, -2.
     */
    public static final int NO_PARENT = -2;
    public static final int ROOT = -1;

    /**
     * In both SimpleDateFormat and DateTimeFormatter, XXX prints the zone offset with a colon,
     * such as +08:00, and prints Z when the offset is zero.
     */
    public static final String ZONED_DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    //Misc
    public static final List<String> miscConfigNames = Arrays.asList(
            "maxHealthTemperature",
            "pue",
            "electricityCostPerKWh",
            "electricityRateCurrency",
            "temperatureUnit",
            "weightUnit",
            "receiveSNMPAlerts",
            "carbonEmissionStartingMonth",
            "sustainabilityPredictEnabled",
            "carbonEmissionFactor",
            "highCefThreshold",
            "lowCefThreshold",
            "highRenewableEnergyRatio",
            "mediumRenewableEnergyRatio",
            "lowRenewableEnergyRatio");

    /**
     * Keys are API setting names and values are column names. Only the names put in the static
     * block below have an entry. Because this is a bidirectional map, getKey turns a column name
     * back into its API name. Every value must stay unique, since putting a value that already
     * exists drops the entry that held it.
     */
    public static final DualHashBidiMap<String, String> miscDBNames = new DualHashBidiMap<>();

    static {
        miscDBNames.put("maxHealthTemperature", "max_healthy_temp");
        miscDBNames.put("pue", "pue");
        miscDBNames.put("electricityCostPerKWh", "electricity_rate");
        miscDBNames.put("electricityRateCurrency", "electricity_rate_currency");
        miscDBNames.put("temperatureUnit", "display_fahrenheit");
        miscDBNames.put("weightUnit", "weight_unit");
        miscDBNames.put("receiveSNMPAlerts", "enable_snmp_alerts");
        miscDBNames.put("carbonEmissionStartingMonth", "ce_starting_date");
        miscDBNames.put("sustainabilityPredictEnabled", "sustainability_predict_enabled");
    }

    /**
     * These lists hold the allowed values for each setting. Arrays.asList returns fixed-size
     * lists, so add or remove on them throws UnsupportedOperationException.
     */
    public static final List<String> temperatureUnitValue = Arrays.asList("Celsius", "Fahrenheit");
    public static final List<String> weightUnitValue = Arrays.asList("Kilogram", "Pound");
    public static final List<String> receiveSNMPAlertsValue = Arrays.asList("TRUE", "FALSE");
    public static final List<String> selectedEventSet = Arrays.asList("Minimum", "Moderate", "All", "Custom");
}
