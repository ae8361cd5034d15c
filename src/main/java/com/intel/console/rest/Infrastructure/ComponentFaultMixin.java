package com.intel.console.rest.Infrastructure;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Jackson mixin renaming getComponentName to "component" and getFaultMessage to "description" in
 * JSON output.
 */
interface ComponentFaultMixin {
	@JsonProperty("component")
	String getComponentName();
	
	@JsonProperty("description")
	String getFaultMessage();
}
