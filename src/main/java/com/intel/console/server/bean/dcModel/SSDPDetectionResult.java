/*
 * Pairs a detection timestamp with the array of devices found. Unlike the other beans it does not
 * extend BaseBean, and the Date and the array are stored and returned without copying.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.dcModeling.SSDPDiscoverInfo;

import java.util.Date;

public class SSDPDetectionResult {

	private Date timestamp;
	private SSDPDiscoverInfo[] deviceList;
	
	public Date getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}
	public SSDPDiscoverInfo[] getDeviceList() {
		return deviceList;
	}
	public void setDeviceList(SSDPDiscoverInfo[] deviceList) {
		this.deviceList = deviceList;
	}
}
