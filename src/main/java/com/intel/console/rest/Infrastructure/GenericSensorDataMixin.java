/*
 * Jackson mix-in for GenericSensorData that hides status and keeps the key isAnalog, which default
 * naming would shorten to analog.
 */
package com.intel.console.rest.Infrastructure;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

interface GenericSensorDataMixin {
    @JsonIgnore
    int getStatus();

    @JsonProperty("isAnalog")
    boolean isAnalog();
}
