/*
 * Jackson mix-in that renames PduPhaseData's load and voltage properties to phaseLoad and
 * phaseVoltage.
 */
package com.intel.console.rest.Infrastructure;

import com.fasterxml.jackson.annotation.JsonProperty;

interface PduPhaseDataMixin {
    @JsonProperty("phaseLoad")
    int getLoad();

    @JsonProperty("phaseVoltage")
    int getVoltage();
}
