/*
 * Collects energy, carbon and device-count figures for one entity over a period between two dates,
 * so they can be passed on as a single object. The constructor fixes the entity and the period,
 * and every other field starts at zero or null until a setter fills it. No value is computed or
 * checked here. Any relation between the totals, the efficiencies and the counts must be kept by
 * the code that sets them.
 */
package com.intel.console.server.bean.dataAccess;

import java.util.Date;

public class EntityEngeryData {
	private int entityId;
	private String entityName;
	private Date begin;
	private Date end;
	/**
	 * A text form of the period, kept apart from begin and end; setting the dates does not change
	 * it.
	 */
	private String timeRange;
	/**
	 * Per-type device counts. Each starts at 0, so a count that was never set reads the same as a
	 * real zero.
	 */
	private long serverCount;
	private long processorCount;
	private long chassisCount;
	private long networkDeviceCount;
	private long storgaeDeivceCount;
	private long upsCount;
	private long pduCount;
	private long cduCount;
	/**
	 * Averages, efficiencies, totals and percentages are all whole longs, so any fraction is lost
	 * before it reaches these fields. A value such as 1.4 cannot be stored without scaling or
	 * rounding it first.
	 */
	private long deviceAvgUtilization;
	private long deviceAvgTemperature;
	private long itEnergyEfficiency;
	private long itCarbonEfficiency;
	private long totalItEnergy;
	private long totalEnergy;
	private long renewableEnergyPercentage;
	private long totalCarbonEmission;
	private long powerUsageEffectiveness;
	private long carbonUsageEffectiveness;

	/**
	 * There is no no-argument constructor, so every instance starts from an entity and two dates.
	 * The Date objects are kept as passed, not copied, and Date is mutable, so changing them
	 * afterwards also changes this object's period. Nothing checks that begin comes before end or
	 * that either date is non-null.
	 */
	public EntityEngeryData(int entityId, String entityName, Date begin, Date end) {
		this.entityId = entityId;
		this.entityName = entityName;
		this.begin = begin;
		this.end = end;
	}
	public int getEntityId() {
		return entityId;
	}
	public void setEntityId(int entityId) {
		this.entityId = entityId;
	}
	public String getEntityName() {
		return entityName;
	}
	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}
	/**
	 * Returns the same Date instance held inside, so a caller that mutates it alters this object.
	 */
	public Date getBegin() {
		return begin;
	}
	public void setBegin(Date begin) {
		this.begin = begin;
	}
	public Date getEnd() {
		return end;
	}
	public void setEnd(Date end) {
		this.end = end;
	}
	public String getTimeRange() {
		return timeRange;
	}
	public void setTimeRange(String timeRange) {
		this.timeRange = timeRange;
	}
	public long getServerCount() {
		return serverCount;
	}
	public void setServerCount(long serverCount) {
		this.serverCount = serverCount;
	}
	public long getProcessorCount() {
		return processorCount;
	}
	public void setProcessorCount(long processorCount) {
		this.processorCount = processorCount;
	}
	public long getChassisCount() {
		return chassisCount;
	}
	public void setChassisCount(long chassisCount) {
		this.chassisCount = chassisCount;
	}
	public long getNetworkDeviceCount() {
		return networkDeviceCount;
	}
	public void setNetworkDeviceCount(long networkDeviceCount) {
		this.networkDeviceCount = networkDeviceCount;
	}
	public long getStorgaeDeivceCount() {
		return storgaeDeivceCount;
	}
	public void setStorgaeDeivceCount(long storgaeDeivceCount) {
		this.storgaeDeivceCount = storgaeDeivceCount;
	}
	public long getUpsCount() {
		return upsCount;
	}
	public void setUpsCount(long upsCount) {
		this.upsCount = upsCount;
	}
	public long getPduCount() {
		return pduCount;
	}
	public void setPduCount(long pduCount) {
		this.pduCount = pduCount;
	}
	public long getCduCount() {
		return cduCount;
	}
	public void setCduCount(long cduCount) {
		this.cduCount = cduCount;
	}
	public long getDeviceAvgUtilization() {
		return deviceAvgUtilization;
	}
	public void setDeviceAvgUtilization(long deviceAvgUtilization) {
		this.deviceAvgUtilization = deviceAvgUtilization;
	}
	public long getDeviceAvgTemperature() {
		return deviceAvgTemperature;
	}
	public void setDeviceAvgTemperature(long deviceAvgTemperature) {
		this.deviceAvgTemperature = deviceAvgTemperature;
	}
	public long getItEnergyEfficiency() {
		return itEnergyEfficiency;
	}
	public void setItEnergyEfficiency(long itEnergyEfficiency) {
		this.itEnergyEfficiency = itEnergyEfficiency;
	}
	public long getItCarbonEfficiency() {
		return itCarbonEfficiency;
	}
	public void setItCarbonEfficiency(long itCarbonEfficiency) {
		this.itCarbonEfficiency = itCarbonEfficiency;
	}
	public long getTotalItEnergy() {
		return totalItEnergy;
	}
	public void setTotalItEnergy(long totalItEnergy) {
		this.totalItEnergy = totalItEnergy;
	}
	public long getTotalEnergy() {
		return totalEnergy;
	}
	public void setTotalEnergy(long totalEnergy) {
		this.totalEnergy = totalEnergy;
	}
	public long getRenewableEnergyPercentage() {
		return renewableEnergyPercentage;
	}
	public void setRenewableEnergyPercentage(long renewableEnergyPercentage) {
		this.renewableEnergyPercentage = renewableEnergyPercentage;
	}
	public long getTotalCarbonEmission() {
		return totalCarbonEmission;
	}
	public void setTotalCarbonEmission(long totalCarbonEmission) {
		this.totalCarbonEmission = totalCarbonEmission;
	}
	public long getPowerUsageEffectiveness() {
		return powerUsageEffectiveness;
	}
	public void setPowerUsageEffectiveness(long powerUsageEffectiveness) {
		this.powerUsageEffectiveness = powerUsageEffectiveness;
	}
	public long getCarbonUsageEffectiveness() {
		return carbonUsageEffectiveness;
	}
	public void setCarbonUsageEffectiveness(long carbonUsageEffectiveness) {
		this.carbonUsageEffectiveness = carbonUsageEffectiveness;
	}
}
