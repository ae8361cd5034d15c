/*
 * Plain holder for one entity's carbon emission statistics, filled field by field by
 * CarbonEmissionData. The arrays are stored by reference, and nothing here checks their lengths or
 * values.
 */
package com.intel.console.rest.model;

public class CarbonEmissionStatsData {
    private int entityId;
    private String entityName;
    private String startingDate;
    /**
     * Null when the source array was missing or empty, since CarbonEmissionData copies only
     * non-empty arrays. The same holds for annualEmission.
     */
    private long[] monthEmission;
    private long[] annualEmission;
    private long totalAnnualEmission;
    /**
     * A Double, so it stays null until set. CarbonEmissionData always sets it, either to a value
     * rounded to two decimals or to -1.0.
     */
    private Double cue;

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

    public String getStartingDate() {
        return startingDate;
    }

    public void setStartingDate(String startingDate) {
        this.startingDate = startingDate;
    }

    public long[] getMonthEmission() {
        return monthEmission;
    }

    public void setMonthEmission(long[] monthEmission) {
        this.monthEmission = monthEmission;
    }

    public long[] getAnnualEmission() {
        return annualEmission;
    }

    public void setAnnualEmission(long[] annualEmission) {
        this.annualEmission = annualEmission;
    }

    public long getTotalAnnualEmission() {
        return totalAnnualEmission;
    }

    public void setTotalAnnualEmission(long totalAnnualEmission) {
        this.totalAnnualEmission = totalAnnualEmission;
    }

    public Double getCue() {
        return cue;
    }

    public void setCue(Double cue) {
        this.cue = cue;
    }
}
