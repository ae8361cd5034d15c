/*
 * Holds device-inventory counts, an overall supported count, supported counts for processor,
 * memory, storage and NIC devices, and a total, together with a ConsoleInventory detail object.
 * Each count is an independent int set by its own setter, so nothing here keeps the per-kind
 * counts summing to the supported count or the supported count at or below the total. Unset counts
 * read 0 and details reads null.
 */
package com.intel.console.server.bean.dataAccess;

public class InventoryData {
	private int supportedDeviceCount;
	private int supportedProcessorDeviceCount;
	private int supportedMemoryDeviceCount;
	private int supportedStorageDeviceCount;
	private int supportedNicDeviceCount;
	private int totalDeviceCount;
	/**
	 * Kept by reference, so changes made to the ConsoleInventory after setDetails are seen through
	 * getDetails.
	 */
	private ConsoleInventory details;
	
	public int getSupportedDeviceCount() {
		return this.supportedDeviceCount;
	}

	public void setSupportedDeviceCount(int finalSize) {
		this.supportedDeviceCount = finalSize;
	}

	public int getTotalDeviceCount() {
		return this.totalDeviceCount;
	}

	public void setTotalDeviceCount(int totalDeviceCount) {
		this.totalDeviceCount = totalDeviceCount;
	}

	public ConsoleInventory getDetails() {
		return this.details;
	}

	public void setDetails(ConsoleInventory details) {
		this.details = details;
	}

	public int getSupportedProcessorDeviceCount() {
		return supportedProcessorDeviceCount;
	}

	public void setSupportedProcessorDeviceCount(int supportedProcessorDeviceCount) {
		this.supportedProcessorDeviceCount = supportedProcessorDeviceCount;
	}

	public int getSupportedMemoryDeviceCount() {
		return supportedMemoryDeviceCount;
	}

	public void setSupportedMemoryDeviceCount(int supportedMemoryDeviceCount) {
		this.supportedMemoryDeviceCount = supportedMemoryDeviceCount;
	}

	public int getSupportedStorageDeviceCount() {
		return supportedStorageDeviceCount;
	}

	public void setSupportedStorageDeviceCount(int supportedStorageDeviceCount) {
		this.supportedStorageDeviceCount = supportedStorageDeviceCount;
	}

	public int getSupportedNicDeviceCount() {
		return supportedNicDeviceCount;
	}

	public void setSupportedNicDeviceCount(int supportedNicDeviceCount) {
		this.supportedNicDeviceCount = supportedNicDeviceCount;
	}
}
