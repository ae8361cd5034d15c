/*
 * Adds a logical group id to the device search request; the id stays -1 unless the setter assigns
 * another value.
 */
package com.intel.console.tenantServer.bean;

import com.intel.console.server.bean.dcModel.DeviceSearchReq;

public class TenantDeviceSearchReq extends DeviceSearchReq {
	private static final long serialVersionUID = 7055656535527162993L;

	private int logicalGroupId = -1;

	public int getLogicalGroupId() {
		return logicalGroupId;
	}

	public void setLogicalGroupId(int logicalGroupId) {
		this.logicalGroupId = logicalGroupId;
	}
}
