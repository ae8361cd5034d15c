/*
 * Gathers the input for a server placement run: an array of group ids, a data type code, a
 * strategy code, a continuity flag and the devices to place. The setters store these values
 * without validation.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

import java.util.Arrays;

/**
 * Request of placement of servers.
 *   
 * @see ServerPlacement
 */
public class ServerPlacementRequest extends BaseBean {
	private static final long serialVersionUID = -7932014886657077413L;

	private int[] groups;

	private int dataType;

	private int strategy;

	private boolean continuity;

	private ServerPlacementDevice[] devices;

	public int[] getGroups() {
		return groups;
	}

	public void setGroups(int[] groups) {
		this.groups = groups;
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public int getStrategy() {
		return strategy;
	}

	public void setStrategy(int strategy) {
		this.strategy = strategy;
	}

	public boolean isContinuity() {
		return continuity;
	}

	public void setContinuity(boolean continuity) {
		this.continuity = continuity;
	}

	public ServerPlacementDevice[] getDevices() {
		return devices;
	}

	public void setDevices(ServerPlacementDevice[] devices) {
		this.devices = devices;
	}

	@Override
	public String toString() {
		// Arrays.toString prints array contents rather than array identity, and it prints "null"
		// for a null groups or devices array, so logging an unfilled request does not throw. Each
		// device is shown through its own toString.
		return "ServerPlacementRequest [groups=" + Arrays.toString(groups)
				+ ", dataType=" + dataType + ", strategy=" + strategy
				+ ", continuity=" + continuity + ", devices=" + Arrays.toString(devices) + "]";
	}

}
