/*
 * Jackson mix-in that, once registered for a bypass entry type, serialises its index, power,
 * voltage and current getters under bypass-prefixed JSON property names.
 */
package com.intel.console.rest.Infrastructure;

import com.fasterxml.jackson.annotation.JsonProperty;

interface UPSBypassEntryMixin {
    @JsonProperty("bypassIndex") int getIndex();
    @JsonProperty("bypassPower") int getPower();
    @JsonProperty("bypassVoltage") int getVoltage();
    @JsonProperty("bypassCurrent") int getCurrent();
}
