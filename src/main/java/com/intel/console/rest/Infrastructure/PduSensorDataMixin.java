/*
 * Jackson mix-in for PduSensorData that prefixes sensor to value, name and serialNumber, and
 * writes valueUnitDivisor as sensorUnitDivisor.
 */
package com.intel.console.rest.Infrastructure;

import com.fasterxml.jackson.annotation.JsonProperty;

interface PduSensorDataMixin {
    @JsonProperty("sensorValue")
    int getValue();

    @JsonProperty("sensorUnitDivisor")
    int getValueUnitDivisor();

    @JsonProperty("sensorName")
    String getName();

    @JsonProperty("sensorSerialNumber")
    String getSerialNumber();
}
