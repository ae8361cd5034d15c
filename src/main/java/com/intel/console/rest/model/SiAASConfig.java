/*
 * Holds four string settings: sold-to and ship-to values, a prefix for custom ids and a PCC enable
 * setting.
 */
package com.intel.console.rest.model;

public class SiAASConfig {
	private String soldTo;
	private String shipTo;
	private String customIdPrefix;
	/**
	 * enablePCC is a String, not a boolean, so the accepted spellings are up to the code that
	 * reads it.
	 */
	private String enablePCC;

	public String getSoldTo() {
		return soldTo;
	}

	public void setSoldTo(String soldTo) {
		this.soldTo = soldTo;
	}

	public String getShipTo() {
		return shipTo;
	}

	public void setShipTo(String shipTo) {
		this.shipTo = shipTo;
	}

	public String getCustomIdPrefix() {
		return customIdPrefix;
	}

	public void setCustomIdPrefix(String customIdPrefix) {
		this.customIdPrefix = customIdPrefix;
	}

	public String getEnablePCC() {
		return enablePCC;
	}

	public void setEnablePCC(String enablePCC) {
		this.enablePCC = enablePCC;
	}
}
