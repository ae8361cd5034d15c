/*
 * Wraps an array of CabinetPDUInfo entries for racks; the array is null until setRacks and is
 * passed in and out by reference.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class CabinetPDUMappingResponse extends BaseBean {

	private static final long serialVersionUID = 5278983815431563499L;
	private CabinetPDUInfo[] racks;

	public CabinetPDUInfo[] getRacks() {
		return racks;
	}

	public void setRacks(CabinetPDUInfo[] racks) {
		this.racks = racks;
	}

}
