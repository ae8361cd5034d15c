// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import java.io.Serializable;

public class PortStatusData implements Serializable {
	private static final long serialVersionUID = 1L;
	private PortStatusRaw[] status;

	public PortStatusData(PortStatusRaw[] status) { this.status = status; }
	public PortStatusRaw[] getStatus() { return status; }
}
