/*
 * Jackson mix-in for PduOutletData that puts an outlet prefix on the index, load, power, voltage
 * and state keys, so getLoad becomes outletLoad.
 */
package com.intel.console.rest.Infrastructure;

import com.fasterxml.jackson.annotation.JsonProperty;

interface PduOutletDataMixin {
    @JsonProperty("outletIndex")
    int getIndex();

    @JsonProperty("outletLoad")
    int getLoad();

    @JsonProperty("outletPower")
    int getPower();

    @JsonProperty("outletVoltage")
    int getVoltage();

    @JsonProperty("outletState")
    String getState();
}
