/*
 * Jackson mix-in that, once registered for an input entry type, serialises its index, power,
 * voltage, current and frequency getters under input-prefixed JSON property names.
 */
package com.intel.console.rest.Infrastructure;

import com.fasterxml.jackson.annotation.JsonProperty;

interface UPSInputEntryMixin {

    @JsonProperty("inputIndex") int getIndex();

    @JsonProperty("inputPower") int getPower();

    @JsonProperty("inputVoltage") int getVoltage();

    @JsonProperty("inputCurrent") int getCurrent();

    @JsonProperty("inputFrequency") int getFrequency();
}
