/*
 * Jackson mix-in for RealTimeUpsData that gives the UPS getters camel-case JSON keys and keeps the
 * output source out of the JSON.
 */
package com.intel.console.rest.Infrastructure;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.intel.dcm.api.constants.UPSOutputSource;

interface RealTimeUpsDataMixin {
    /**
     * Without this name, Jackson's default naming lowercases the whole leading run of capitals and
     * produces upsestimatedChargeRemaining.
     */
    @JsonProperty("upsEstimatedChargeRemaining")
    int getUPSEstimatedChargeRemaining();

    @JsonProperty("upsSecondsOnBattery")
    int getUPSSecondsOnBattery();

    @JsonProperty("upsEstimatedMinutesRemaining")
    int getUPSEstimatedMinutesRemaining();

    @JsonProperty("upsOutputFrequency")
    int getUPSOutputFrequency();

    @JsonProperty("upsBypassFrequency")
    int getUPSBypassFrequency();

    /**
     * The key copies the getter's lowercase t, so it reads upsBatterytemperature rather than
     * upsBatteryTemperature.
     */
    @JsonProperty("upsBatterytemperature")
    int getUpsBatterytemperature();

    @JsonProperty("upsMaxLoad")
    int getUpsMaxLoad();

    @JsonIgnore
    UPSOutputSource getUPSOutputSource();
}
