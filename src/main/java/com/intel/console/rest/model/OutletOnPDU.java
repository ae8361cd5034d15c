/*
 * Links an outlet to its associated device, with an optional status string and the pduId it sits
 * on. Because pduId is marked @JsonIgnore, Jackson leaves it out of serialized output and does not
 * fill it from input. In code it is set through the constructors or setPduId.
 */
package com.intel.console.rest.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class OutletOnPDU {
	private Integer outletId;
	private Integer associatedDeviceId;
	private String status;
	@JsonIgnore
	private Integer pduId;

	/**
	 * Leaves status null; the four-argument form sets it as well.
	 */
	public OutletOnPDU(Integer outletId, Integer associatedDeviceId, Integer pduId) {
		this.outletId = outletId;
		this.associatedDeviceId = associatedDeviceId;
		this.pduId = pduId;
	}

	public OutletOnPDU(Integer outletId, Integer associatedDeviceId, String status, Integer pudId) {
		this.outletId = outletId;
		this.associatedDeviceId = associatedDeviceId;
		this.status = status;
		this.pduId = pudId;
	}

	/**
	 * No-argument form leaves every field null, for frameworks that populate through setters.
	 */
	public OutletOnPDU() {
	}

	public Integer getOutletId() {
		return outletId;
	}

	public void setOutletId(Integer outletId) {
		this.outletId = outletId;
	}

	public Integer getAssociatedDeviceId() {
		return associatedDeviceId;
	}

	public void setAssociatedDeviceId(Integer associatedDeviceId) {
		this.associatedDeviceId = associatedDeviceId;
	}

	public Integer getPduId() {
		return pduId;
	}

	public void setPduId(Integer pduId) {
		this.pduId = pduId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
