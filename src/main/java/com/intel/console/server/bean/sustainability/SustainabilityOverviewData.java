/*
 * Bundles the sustainability overview for one point in time. It holds the main CarbonEmissionStats
 * with a list of sub-entity stats, flags for a configured CEF and for valid data, ratio figures,
 * and idle versus workload energy and emission with efficiency values. Nothing is derived here, so
 * the split values and the efficiencies are not checked against each other.
 */
package com.intel.console.server.bean.sustainability;

import com.intel.console.server.bean.BaseBean;

import java.util.Date;
import java.util.List;

public class SustainabilityOverviewData extends BaseBean {

    private static final long serialVersionUID = -2339323388968982522L;

	/**
	 * A java.util.Date is mutable and is stored and returned by reference, so changing it changes
	 * this object.
	 */
	private Date timestamp;

	private CarbonEmissionStats stats;

	/**
	 * Stats for sub-entities, kept apart from the top-level stats; the list is not copied and may
	 * be null.
	 */
	private List<CarbonEmissionStats> subStats;

	/**
	 * These two flags are independent; validity is not inferred from hasCef.
	 */
	private boolean hasCef;

	private boolean hasValidData;

	/**
	 * Kept as doubles, unlike the long energy and emission figures below.
	 */
	private double cue;

	private double annualRenewableEnergyRatio;

	/**
	 * Energy and emission are each split into idle and workload parts; no total is stored, so a
	 * caller adds them itself.
	 */
	private long idleEnergy;

    private long workloadEnergy;

    private long idleEmission;

    private long workloadEmission;

    private long energyEfficiency;

    private long emissionEfficiency;

	public long getEnergyEfficiency() {
        return energyEfficiency;
    }

    public void setEnergyEfficiency(long energyEfficiency) {
        this.energyEfficiency = energyEfficiency;
    }

    public long getEmissionEfficiency() {
        return emissionEfficiency;
    }

    public void setEmissionEfficiency(long emissionEfficiency) {
        this.emissionEfficiency = emissionEfficiency;
    }

    public long getIdleEnergy() {
        return idleEnergy;
    }

    public void setIdleEnergy(long idleEnergy) {
        this.idleEnergy = idleEnergy;
    }

    public long getWorkloadEnergy() {
        return workloadEnergy;
    }

    public void setWorkloadEnergy(long workloadEnergy) {
        this.workloadEnergy = workloadEnergy;
    }

    public long getIdleEmission() {
        return idleEmission;
    }

    public void setIdleEmission(long idleEmission) {
        this.idleEmission = idleEmission;
    }

    public long getWorkloadEmission() {
        return workloadEmission;
    }

    public void setWorkloadEmission(long workloadEmission) {
        this.workloadEmission = workloadEmission;
    }


	public CarbonEmissionStats getStats() {
		return stats;
	}

	public void setStats(CarbonEmissionStats stats) {
		this.stats = stats;
	}

	public List<CarbonEmissionStats> getSubStats() {
		return subStats;
	}

	public void setSubStats(List<CarbonEmissionStats> subStats) {
		this.subStats = subStats;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public boolean isHasCef() {
		return hasCef;
	}

	public void setHasCef(boolean hasCef) {
		this.hasCef = hasCef;
	}

	public boolean isHasValidData() {
		return hasValidData;
	}

	public void setHasValidData(boolean hasValidData) {
		this.hasValidData = hasValidData;
	}

	public double getCue() {
		return cue;
	}

	public void setCue(double cue) {
		this.cue = cue;
	}

	public double getAnnualRenewableEnergyRatio() {
		return annualRenewableEnergyRatio;
	}

	public void setAnnualRenewableEnergyRatio(double annualRenewableEnergyRatio) {
		this.annualRenewableEnergyRatio = annualRenewableEnergyRatio;
	}

}
