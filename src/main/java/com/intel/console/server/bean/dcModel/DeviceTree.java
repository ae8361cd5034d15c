/*
 * Holds the devices and groups of a tree view together with a node limit and a flag saying whether
 * that limit was exceeded. Both arrays are kept by reference.
 */
package com.intel.console.server.bean.dcModel;

public class DeviceTree {

	private DevicevGatewayItem[] devices ;
	private TreeItem[] groups;
	/**
	 * The flag and nodeLimit are set separately; nothing compares the array sizes with the limit.
	 */
	private boolean exceedNodeLimit;
	private int nodeLimit;

	public DevicevGatewayItem[] getDevices() {
		return devices;
	}
	public void setDevices(DevicevGatewayItem[] devices) {
		this.devices = devices;
	}
	public boolean isExceedNodeLimit() {
		return exceedNodeLimit;
	}
	public void setExceedNodeLimit(boolean exceedNodeLimit) {
		this.exceedNodeLimit = exceedNodeLimit;
	}
	public int getNodeLimit() {
		return nodeLimit;
	}
	public void setNodeLimit(int nodeLimit) {
		this.nodeLimit = nodeLimit;
	}

	public TreeItem[] getGroups() {
		return groups;
	}
	public void setGroups(TreeItem[] groups) {
		this.groups = groups;
	}
}
