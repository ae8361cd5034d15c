/*
 * Holds device counts for one status summary in int fields that start at 0. The counts cover the
 * total, connection, hierarchy, monitoring, health with an acknowledged and non-acknowledged
 * split, power state, management, missing power, thermal or health capability, and offline. Each
 * count is set independently.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class DeviceStatusStatisticResponse extends BaseBean {

	/**
	 * Pins the serialization version independently of the field layout.
	 */
	private static final long serialVersionUID = -788981634296008492L;
	/**
	 * Nothing here checks that the category counts relate to total; each field holds exactly what
	 * its setter was given.
	 */
	private int total;
	private int disconnected;
	private int notInHierarchy;
	private int notBeingMonitered;
	private int unhealthy;
	/**
	 * unhealthy is not computed from unhealthyAcknowledged and unhealthyNonacknowledged, so all
	 * three must be set separately.
	 */
	private int unhealthyAcknowledged;
	private int unhealthyNonacknowledged;
	/**
	 * The on, off and unknown power counts are independent; nothing requires them to add up to
	 * total.
	 */
	private int powerOff;
	private int powerOn;
	private int powerUnknown;
	private int unmanaged;
	private int noPowerCapability;
	private int noThermalCapability;
	private int noHealthCapability;
	/**
	 * Stored and returned as set; no other field depends on it.
	 */
	private int noOffline;
	public void setNotInHierarchy(int notInHierarchy) {
		this.notInHierarchy = notInHierarchy;
	}
	public int getNotInHierarchy() {
		return notInHierarchy;
	}
	public void setNotBeingMonitered(int notBeingMonitered) {
		this.notBeingMonitered = notBeingMonitered;
	}
	public int getNotBeingMonitered() {
		return notBeingMonitered;
	}
	public void setDisconnected(int disconnected) {
		this.disconnected = disconnected;
	}
	public int getDisconnected() {
		return disconnected;
	}
	public void setTotal(int total) {
		this.total = total;
	}
	public int getTotal() {
		return total;
	}
	public int getUnhealthy() {
		return unhealthy;
	}
	public void setUnhealthy(int unhealthy) {
		this.unhealthy = unhealthy;
	}
	public int getPowerOff() {
		return powerOff;
	}
	public void setPowerOff(int powerOff) {
		this.powerOff = powerOff;
	}
	public int getPowerOn() {
		return powerOn;
	}
	public void setPowerOn(int powerOn) {
		this.powerOn = powerOn;
	}
	public int getPowerUnknown() {
		return powerUnknown;
	}
	public void setPowerUnknown(int powerUnknown) {
		this.powerUnknown = powerUnknown;
	}
	public int getUnmanaged() {
		return unmanaged;
	}
	public void setUnmanaged(int unmanaged) {
		this.unmanaged = unmanaged;
	}
	public int getNoPowerCapability() {
		return noPowerCapability;
	}
	public void setNoPowerCapability(int noPowerCapability) {
		this.noPowerCapability = noPowerCapability;
	}
	public int getNoThermalCapability() {
		return noThermalCapability;
	}
	public void setNoThermalCapability(int noThermalCapability) {
		this.noThermalCapability = noThermalCapability;
	}
	public int getNoHealthCapability() {
		return noHealthCapability;
	}
	public void setNoHealthCapability(int noHealthCapability) {
		this.noHealthCapability = noHealthCapability;
	}
	public int getNoOffline() {
		return noOffline;
	}
	public void setNoOffline(int noOffline) {
		this.noOffline = noOffline;
	}
    public int getUnhealthyAcknowledged() {
        return unhealthyAcknowledged;
    }
    public void setUnhealthyAcknowledged(int unhealthyAcknowledged) {
        this.unhealthyAcknowledged = unhealthyAcknowledged;
    }
    public int getUnhealthyNonacknowledged() {
        return unhealthyNonacknowledged;
    }
    public void setUnhealthyNonacknowledged(int unhealthyNonacknowledged) {
        this.unhealthyNonacknowledged = unhealthyNonacknowledged;
    }
	
}
