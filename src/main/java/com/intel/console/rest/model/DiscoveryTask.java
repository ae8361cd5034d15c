/*
 * Holds one discovery task's request and progress together: the protocol type, the start and end
 * IP and subnet mask, protocol settings as PropertyBean entries, an optional authenticate flag and
 * vendor, then its dates, discovered count, progress, elapsed time and what was added. The class
 * only stores these values; nothing here checks the IP range or derives progress from the counts.
 */
package com.intel.console.rest.model;

import com.intel.console.server.bean.PropertyBean;

import java.util.Date;
import java.util.List;

public class DiscoveryTask {
	private int taskId;
	private String protocolType;
	private String startIP;
	/**
	 * startIP, endIP and subnetMask are plain strings, with no parsing and no check that the start
	 * comes before the end.
	 */
	private String endIP;
	private String subnetMask;
	private String description;
	/**
	 * The getter returns the stored list itself, so edits made through it reach this task.
	 */
	private List<PropertyBean> protocolInfo;
	/**
	 * Boxed, so unset reads as null, while taskId, discoveredCount and progress are primitives
	 * that read 0 until set.
	 */
	private Boolean authenticateEntity;
	private String vendor;
	private Date createDate;
	private Date endDate;
	private int discoveredCount;
	private int progress;
	private long timeElapsed;
	/**
	 * The two added-device arrays are set separately; nothing here keeps them the same length or
	 * in the same order.
	 */
	private Integer[] addedDevices;
	private AddedDeviceDetails[] addedDeviceDetails;

	public int getTaskId() {
		return taskId;
	}

	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}

	public String getProtocolType() {
		return protocolType;
	}

	public void setProtocolType(String protocolType) {
		this.protocolType = protocolType;
	}

	public String getStartIP() {
		return startIP;
	}

	public void setStartIP(String startIP) {
		this.startIP = startIP;
	}

	public String getEndIP() {
		return endIP;
	}

	public void setEndIP(String endIP) {
		this.endIP = endIP;
	}

	public String getSubnetMask() {
		return subnetMask;
	}

	public void setSubnetMask(String subnetMask) {
		this.subnetMask = subnetMask;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<PropertyBean> getProtocolInfo() {
		return protocolInfo;
	}

	public void setProtocolInfo(List<PropertyBean> protocolInfo) {
		this.protocolInfo = protocolInfo;
	}

	public Boolean getAuthenticateEntity() {
		return authenticateEntity;
	}

	public void setAuthenticateEntity(Boolean authenticateEntity) {
		this.authenticateEntity = authenticateEntity;
	}

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public int getDiscoveredCount() {
		return discoveredCount;
	}

	public void setDiscoveredCount(int discoveredCount) {
		this.discoveredCount = discoveredCount;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public long getTimeElapsed() {
		return timeElapsed;
	}

	public void setTimeElapsed(long timeElapsed) {
		this.timeElapsed = timeElapsed;
	}

	public Integer[] getAddedDevices() {
		return addedDevices;
	}

	public void setAddedDevices(Integer[] addedDevices) {
		this.addedDevices = addedDevices;
	}

	public AddedDeviceDetails[] getAddedDeviceDetails() {
		return addedDeviceDetails;
	}

	public void setAddedDeviceDetails(AddedDeviceDetails[] addedDeviceDetails) {
		this.addedDeviceDetails = addedDeviceDetails;
	}
}
