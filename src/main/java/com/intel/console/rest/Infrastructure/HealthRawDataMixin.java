/*
 * Jackson mix-in that renames HealthRawData's componentname and desc properties to component and
 * description in JSON.
 */
package com.intel.console.rest.Infrastructure;

import com.fasterxml.jackson.annotation.JsonProperty;

interface HealthRawDataMixin {
    @JsonProperty("component")
    String getComponentname();

    @JsonProperty("description")
    String getDesc();
}
