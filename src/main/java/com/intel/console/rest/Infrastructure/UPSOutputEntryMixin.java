/*
 * Jackson mix-in that, once registered for an output entry type, serialises its index, power,
 * voltage, current and percent-load getters under output-prefixed JSON property names.
 */
package com.intel.console.rest.Infrastructure;

import com.fasterxml.jackson.annotation.JsonProperty;

interface UPSOutputEntryMixin {

    @JsonProperty("outputIndex") int getIndex();

    @JsonProperty("outputPower") int getPower();

    @JsonProperty("outputVoltage") int getVoltage();

    @JsonProperty("outputCurrent") int getCurrent();

    @JsonProperty("outputPercentLoad") int getPercentLoad();
}
