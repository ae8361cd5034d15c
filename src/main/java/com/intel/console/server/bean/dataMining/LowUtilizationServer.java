/*
 * A result row for one server in a utilization analysis. It holds the server's identity and path,
 * its estimated idle power and utilizations, a potential saving as text, a score, an effective PUE
 * and a carbon emission range. Every field is plain and set by the caller, and nothing here
 * derives one field from another.
 */
package com.intel.console.server.bean.dataMining;

import com.intel.console.server.bean.BaseBean;

public class LowUtilizationServer extends BaseBean {
	private static final long serialVersionUID = -2783613946382435435L;

	private int entityId;
	private String name;
	/**
	 * The path is held twice, as text and as an id array. The two are set separately and no link
	 * is kept between them.
	 */
	private String fullPath;
	private Integer[] entityPath;
	private int estimatedActiveIdlePower;
	/**
	 * The utilizations and the score are doubles defaulting to 0.0, the same value a real zero
	 * reading would have.
	 */
	private double estimatedAverageUtilization;
	private double estimatedDistributionUtilization;
	/**
	 * Held as a String, not a number, so it cannot be sorted or summed numerically without parsing
	 * it first.
	 */
	private String potentialEnergySave;
	private double score;
	private double effectivePue;
	/**
	 * Both bounds start at -1, so an unset bound can be told apart from a real emission of 0.
	 * Nothing checks that min does not exceed max.
	 */
	private long minCarbonEmission = -1;
	private long maxCarbonEmission = -1;

	public int getEntityId() {
		return entityId;
	}

	public void setEntityId(int entityId) {
		this.entityId = entityId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFullPath() {
		return fullPath;
	}

	public void setFullPath(String fullPath) {
		this.fullPath = fullPath;
	}

	public Integer[] getEntityPath() {
		return entityPath;
	}

	public void setEntityPath(Integer[] entityPath) {
		this.entityPath = entityPath;
	}

	public int getEstimatedActiveIdlePower() {
		return estimatedActiveIdlePower;
	}

	public void setEstimatedActiveIdlePower(int estimatedActiveIdlePower) {
		this.estimatedActiveIdlePower = estimatedActiveIdlePower;
	}

	public double getEstimatedAverageUtilization() {
		return estimatedAverageUtilization;
	}

	public void setEstimatedAverageUtilization(double estimatedAverageUtilization) {
		this.estimatedAverageUtilization = estimatedAverageUtilization;
	}

	public double getEstimatedDistributionUtilization() {
		return estimatedDistributionUtilization;
	}

	public void setEstimatedDistributionUtilization(double estimatedDistributionUtilization) {
		this.estimatedDistributionUtilization = estimatedDistributionUtilization;
	}

	public String getPotentialEnergySave() {
		return potentialEnergySave;
	}

	public void setPotentialEnergySave(String potentialEnergySave) {
		this.potentialEnergySave = potentialEnergySave;
	}

	public double getScore() {
		return score;
	}

	public void setScore(double score) {
		this.score = score;
	}

	public double getEffectivePue() {
		return effectivePue;
	}

	public void setEffectivePue(double effectivePue) {
		this.effectivePue = effectivePue;
	}

	public long getMinCarbonEmission() {
		return minCarbonEmission;
	}

	public void setMinCarbonEmission(long minCarbonEmission) {
		this.minCarbonEmission = minCarbonEmission;
	}

	public long getMaxCarbonEmission() {
		return maxCarbonEmission;
	}

	public void setMaxCarbonEmission(long maxCarbonEmission) {
		this.maxCarbonEmission = maxCarbonEmission;
	}
}
