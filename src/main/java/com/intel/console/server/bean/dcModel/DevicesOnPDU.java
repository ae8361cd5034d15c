/*
 * Groups the device entries and outlet assignments for one PDU ID. Both arrays are held by
 * reference and stay null until set.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class DevicesOnPDU extends BaseBean {

	private static final long serialVersionUID = -8102944668613904313L;
	private int pduId;
	private IdName[] devices;
	/**
	 * Nothing links entries in this array to entries in devices; the two arrays may differ in
	 * length and order.
	 */
	private DeviceOnOutlet[] outlet;
	

	public int getPduId() {
		return pduId;
	}
	public void setPduId(int pduId) {
		this.pduId = pduId;
	}
	public IdName[] getDevices() {
		return devices;
	}
	public void setDevices(IdName[] devices) {
		this.devices = devices;
	}
	public DeviceOnOutlet[] getOutlet() {
		return outlet;
	}
	public void setOutlet(DeviceOnOutlet[] outlet) {
		this.outlet = outlet;
	}
	

}
