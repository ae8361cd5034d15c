/*
 * Carries an array of component health entries plus a forceOverwrite flag. The flag is a Boolean
 * object, so it reads null until set and callers that unbox it must handle that.
 */
package com.intel.console.rest.model;

public class ExternalHealthData {
	//overall health status
	private ComponentHealthInfo[] componentHealth;
	private Boolean forceOverwrite;

	public ComponentHealthInfo[] getComponentHealth() {
		return componentHealth;
	}

	public void setComponentHealth(ComponentHealthInfo[] healthInfo) {
		this.componentHealth = healthInfo;
	}

	public Boolean getForceOverwrite() {
		return forceOverwrite;
	}

	public void setForceOverwrite(Boolean forceOverwrite) {
		this.forceOverwrite = forceOverwrite;
	}
}
