/*
 * Extends JobBaseResponse with an int id and a caps string for an added device; both are set after
 * construction and default to 0 and null.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.JobBaseResponse;

public class AddDeviceResponse extends JobBaseResponse {
	private static final long serialVersionUID = -8006667471126236009L;
	private int id;
	private String caps;

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public String getCaps() {
		return caps;
	}

	public void setCaps(String caps) {
		this.caps = caps;
	}
}
