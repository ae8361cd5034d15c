/*
 * Holds one row of report data for a single entity: identity and placement copied from a Device, a
 * timestamp, a 64-bit value, energy ratios, PDU phase readings, detailed info and capacity
 * figures. The Device constructor fills only the identity fields. Everything else arrives through
 * the setters from whatever code builds the row, and anything never set keeps its Java default.
 */
package com.intel.console.server.report.mgmt.bean;

import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.global.DeviceType;
import com.intel.dcm.api.helpers.EntityDetailedInfo;
import com.intel.dcm.api.helpers.PduPhaseData;

import java.util.Date;

public class ReportEntityData {

	String entityName;
	String entityType;
	String address;
	String location;
	String model;

	Date time;

	long value64;

	double cue;
	double renewableEnergyRatio;

	PduPhaseData[] phaseData;
	int pduPhase = 0;

	EntityDetailedInfo detail;
	int entityId;

	/**
	 * Space, power and weight figures for the entity; null until setCapacityData is called.
	 */
	ReportGroupUtilization capacityData;
	/**
	 * Unit label for the weight figures in capacityData, kept here because ReportGroupUtilization
	 * stores only numbers.
	 */
	String weightUnit;

	/**
	 * Leaves every field at its default: strings, arrays and objects null, numbers zero.
	 */
	public ReportEntityData() {
	}

	public ReportEntityData(Device one) {
		this.entityId = one.getDeviceId();
		this.entityName = one.getName();
		this.entityType = one.getType();
		// The raw type from the device is replaced at once by DeviceType's localized string, so
		// entityType holds display text and not the device's own type value.
		this.entityType = DeviceType.getLocalString(entityType);
		// A device with no IP address gets a null address instead of a failed toString call.
		this.address = (one.getIpAddress() == null) ? null : one.getIpAddress().toString();
		this.location = one.getFullGroup();
		this.model = one.getModel();
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getEntityType() {
		return entityType;
	}

	public void setEntityType(String entityType) {
		this.entityType = entityType;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public long getValue64() {
		return value64;
	}

	public void setValue64(long value64) {
		this.value64 = value64;
	}

	public EntityDetailedInfo getDetail() {
		return detail;
	}

	public void setDetail(EntityDetailedInfo detail) {
		this.detail = detail;
	}

	public int getEntityId() {
		return entityId;
	}

	public void setEntityId(int entityId) {
		this.entityId = entityId;
	}

	public PduPhaseData[] getPhaseData() {
		return phaseData;
	}

	public void setPhaseData(PduPhaseData[] phaseData) {
		this.phaseData = phaseData;
	}

	public int getPduPhase() {
		return pduPhase;
	}

	public void setPduPhase(int pduPhase) {
		this.pduPhase = pduPhase;
	}

	public ReportGroupUtilization getCapacityData() {
		return capacityData;
	}

	public void setCapacityData(ReportGroupUtilization capacityData) {
		this.capacityData = capacityData;
	}

	public String getWeightUnit() {
		return weightUnit;
	}

	public void setWeightUnit(String weightUnit) {
		this.weightUnit = weightUnit;
	}

	public double getCue() {
		return cue;
	}

	public void setCue(double cue) {
		this.cue = cue;
	}

	public double getRenewableEnergyRatio() {
		return renewableEnergyRatio;
	}

	public void setRenewableEnergyRatio(double renewableEnergyRatio) {
		this.renewableEnergyRatio = renewableEnergyRatio;
	}

}
