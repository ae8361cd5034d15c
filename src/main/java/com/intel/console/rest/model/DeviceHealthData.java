/*
 * Wraps an array of per-component health entries, stored and returned as the same reference
 * without copying.
 */
package com.intel.console.rest.model;

public class DeviceHealthData {
	//overall health status
	private ComponentHealthInfo[] componentHealth;

	public ComponentHealthInfo[] getComponentHealth() {
		return componentHealth;
	}

	public void setComponentHealth(ComponentHealthInfo[] healthInfo) {
		this.componentHealth = healthInfo;
	}

}
