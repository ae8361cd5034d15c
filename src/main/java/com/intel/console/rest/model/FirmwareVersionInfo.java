/*
 * Wraps a list of firmware version items; the only constructor requires the list, whose reference
 * is stored and returned as given.
 */
package com.intel.console.rest.model;

import java.util.List;

public class FirmwareVersionInfo {

	private List<FirmwareVersionInfoItem> content;

	public FirmwareVersionInfo(List<FirmwareVersionInfoItem> content) {
		super();
		this.content = content;
	}

	public List<FirmwareVersionInfoItem> getContent() {
		return content;
	}

	public void setContent(List<FirmwareVersionInfoItem> content) {
		this.content = content;
	}

}
