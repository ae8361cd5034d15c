/*
 * Carbon figures for one entity, identified by id and name, measured from a starting date. It
 * holds monthly and annual emission and projection series, a total, what-if projection series and
 * deltas, and two NotificationData thresholds. It is a plain holder: no series is computed, summed
 * or checked against another in this code.
 */
package com.intel.console.server.bean.sustainability;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.event.NotificationData;

public class CarbonEmissionStats extends BaseBean {

    private static final long serialVersionUID = -3923563226305103508L;

    private int entityId;

    private String entityName;

    /**
     * Kept as a string; no format is parsed or enforced here.
     */
    private String startingDate;

    /**
     * This array and the other series are stored and returned by reference, and their lengths are
     * not checked against one another.
     */
    private long[] monthEmission;

    private long[] monthProjection;

    private long[] annualEmission;

    private long[] annualProjection;

    /**
     * A separate value, not derived from annualEmission, so the two can disagree if set apart.
     */
    private long totalAnnualEmission;

    /**
     * The what-if series sit beside the plain projections, so a caller can show both for the same
     * entity.
     */
    private long[] monthProjectionWhatif;

    private long[] annualProjectionWhatif;
    
    /**
     * Single long deltas for the what-if case; how they are computed and their sign are left to
     * the code that sets them.
     */
    private long energyDeltaWhatif;
    
    private long emissionDeltaWhatif;

    /**
     * Annual and monthly thresholds are kept as NotificationData objects, not as bare numbers, and
     * either may be null.
     */
    private NotificationData thresholdAnnual;

    private NotificationData thresholdMonth;

    public int getEntityId() {
        return entityId;
    }

    public String getEntityName() {
        return entityName;
    }

    public long[] getMonthEmission() {
        return monthEmission;
    }

    public long[] getMonthProjection() {
        return monthProjection;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setMonthEmission(long[] monthEmission) {
        this.monthEmission = monthEmission;
    }

    public void setMonthProjection(long[] monthProjection) {
        this.monthProjection = monthProjection;
    }

    public String getStartingDate() {
        return startingDate;
    }

    public void setStartingDate(String startingDate) {
        this.startingDate = startingDate;
    }

    public long[] getAnnualProjection() {
        return annualProjection;
    }

    public void setAnnualProjection(long[] annualProjection) {
        this.annualProjection = annualProjection;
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

    public NotificationData getThresholdAnnual() {
        return thresholdAnnual;
    }

    public void setThresholdAnnual(NotificationData thresholdAnnual) {
        this.thresholdAnnual = thresholdAnnual;
    }

    public NotificationData getThresholdMonth() {
        return thresholdMonth;
    }

    public void setThresholdMonth(NotificationData thresholdMonth) {
        this.thresholdMonth = thresholdMonth;
    }

    public long[] getAnnualProjectionWhatif() {
        return annualProjectionWhatif;
    }

    public void setAnnualProjectionWhatif(long[] annualProjectionWhatif) {
        this.annualProjectionWhatif = annualProjectionWhatif;
    }

    public long[] getMonthProjectionWhatif() {
        return monthProjectionWhatif;
    }

    public void setMonthProjectionWhatif(long[] monthProjectionWhatif) {
        this.monthProjectionWhatif = monthProjectionWhatif;
    }

    public long getEnergyDeltaWhatif() {
        return energyDeltaWhatif;
    }

    public void setEnergyDeltaWhatif(long energyDeltaWhatif) {
        this.energyDeltaWhatif = energyDeltaWhatif;
    }

    public long getEmissionDeltaWhatif() {
        return emissionDeltaWhatif;
    }

    /**
     * The parameter name differs in case from the field, which has no effect on the assignment.
     */
    public void setEmissionDeltaWhatif(long emissionDeltaWhatIf) {
        this.emissionDeltaWhatif = emissionDeltaWhatIf;
    }
}
