/*
 * Response bean for one rack in a visual view, carrying its id, name, description, slot order,
 * space and the devices it holds; every setter stores its value as given.
 */
package com.intel.console.server.bean.dcModel;

public class GetVisualRackInfoResponse {
	private int id;
	private String name;
	private String desc;
	private int slotOrder;
	private int space;
	/**
	 * Held by reference, not copied, and null until set, so code that walks the devices must check
	 * for null as well as for an empty array.
	 */
	private VisualRackDeviceInfo[] devices;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public int getSlotOrder() {
		return slotOrder;
	}
	public void setSlotOrder(int slotOrder) {
		this.slotOrder = slotOrder;
	}
	public int getSpace() {
		return space;
	}
	public void setSpace(int space) {
		this.space = space;
	}
	public VisualRackDeviceInfo[] getDevices() {
		return devices;
	}
	public void setDevices(VisualRackDeviceInfo[] devices) {
		this.devices = devices;
	}
}
