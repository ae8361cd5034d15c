/*
 * Jackson mix-in for RealTimePduData that states the power, outletNumber and powerUnitDivisor keys
 * explicitly and leaves time out of the JSON.
 */
package com.intel.console.rest.Infrastructure;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

interface RealTimePduDataMixin {
    @JsonProperty("power")
    int getPower();

    @JsonProperty("outletNumber")
    int getOutletNumber();

    @JsonProperty("powerUnitDivisor")
    int getPowerUnitDivisor();

    @JsonIgnore
    Date getTime();
}
