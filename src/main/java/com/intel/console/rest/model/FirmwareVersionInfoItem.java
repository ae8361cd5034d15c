/*
 * A count tied to one model and version pair, given to the only constructor and changeable by
 * setters.
 */
package com.intel.console.rest.model;

public class FirmwareVersionInfoItem {
	private String model;
	private String version;
	/**
	 * A plain int with no check, so zero or negative counts are stored as given.
	 */
	private int count;

	public FirmwareVersionInfoItem(String model, String version, int count) {
		this.model = model;
		this.version = version;
		this.count = count;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
