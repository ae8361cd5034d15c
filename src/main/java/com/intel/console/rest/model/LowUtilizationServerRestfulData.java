/*
 * Describes one server flagged for low utilization. It holds a name, an int entity id, the entity
 * path both as text and as an id array, and estimated average and distribution utilization and
 * potential energy saving, all as strings. It also holds a minimum and a maximum carbon emission.
 */
package com.intel.console.rest.model;

public class LowUtilizationServerRestfulData {
	private String name;
	private String fullPath;
	private int entityId;
	/**
	 * Integer ids along the entity's path, stored and returned by reference.
	 */
	private Integer[] entityPath;
	
	private String estimatedAverageUtilization;
	private String estimatedDistributionUtilization;
	private String potentialEnergySave;
	/**
	 * The carbon fields are Long objects, so they read null until set, even though their setters
	 * take primitive longs.
	 */
	private Long minCarbonEmission;
	private Long maxCarbonEmission;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getEstimatedAverageUtilization() {
		return estimatedAverageUtilization;
	}
	public void setEstimatedAverageUtilization(String estimatedAverageUtilization) {
		this.estimatedAverageUtilization = estimatedAverageUtilization;
	}
	public String getEstimatedDistributionUtilization() {
		return estimatedDistributionUtilization;
	}
	public void setEstimatedDistributionUtilization(String estimatedDistributionUtilization) {
		this.estimatedDistributionUtilization = estimatedDistributionUtilization;
	}
	public String getPotentialEnergySave() {
		return potentialEnergySave;
	}

	public void setPotentialEnergySave(String potentialEnergySave) {
		this.potentialEnergySave = potentialEnergySave;
	}
	public int getEntityId() {
		return entityId;
	}
	public void setEntityId(int entityId) {
		this.entityId = entityId;
	}
	public Integer[] getEntityPath() {
		return entityPath;
	}
	public void setEntityPath(Integer[] entityPath) {
		this.entityPath = entityPath;
	}
	public String getFullPath() {
		return fullPath;
	}
	public void setFullPath(String fullPath) {
		this.fullPath = fullPath;
	}
	public Long getMinCarbonEmission() {
		return minCarbonEmission;
	}
	/**
	 * The primitive parameter is autoboxed, so once set, this field cannot be put back to null
	 * through the setter.
	 */
	public void setMinCarbonEmission(long minCarbonEmission) {
		this.minCarbonEmission = minCarbonEmission;
	}
	public Long getMaxCarbonEmission() {
		return maxCarbonEmission;
	}
	public void setMaxCarbonEmission(long maxCarbonEmission) {
		this.maxCarbonEmission = maxCarbonEmission;
	}
	
}
