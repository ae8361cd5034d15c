/*
 * Combines the four snapshot sub-analyses into one result whose inherited display fields
 * (severity, description, additional info, suggestion, benefits, actions, optimization text and
 * the three deltas) come from the sub-result that matters most. Each setter stores its sub-result
 * and then copies that sub-result's fields only when it ranks above what is already there. A
 * critical hotspot result always takes over, while warnings from the outlier, temperature-span and
 * over-cooling results fill in only while severity is still NORMAL, so the first warning set wins.
 * The outcome therefore depends on call order, which CoolingSnapshotAnalyzer fixes as hotspot,
 * outlier, span, over-cooling.
 */
package com.intel.console.server.coolingAnalysis;

import com.intel.dcm.api.helpers.PtData;

public class CoolingSnapshotAnalysisResult extends AnalysisResult {
    /**
     * Points to the spot array that set the current severity: hotspots after a critical hotspot
     * result, hot outliers after an outlier warning.
     */
    protected PtData[] prominentData;

    protected HotspotDetectionResult hotspotDetectionResult = null;
    protected PtData[] hotspots;

    protected HotOutlierDetectionResult hotOutlierDetectionResult = null;
    protected PtData[] hotOutliers;

    protected TemperatureSpanAnalysisResult temperatureSpanAnalysisResult = null;

    protected OverCoolingAnalysisResult overCoolingAnalysisResult = null;

    /**
     * All three spot arrays start null and are filled only by the hotspot and outlier setters.
     */
    public CoolingSnapshotAnalysisResult() {
        prominentData = null;
        hotOutliers = null;
        hotspots = null;
    }

    /**
     * A CRITICAL hotspot result overwrites every display field whatever the current severity, so
     * it outranks any warning set before it; any other hotspot result is only stored. The argument
     * must not be null, since its severity is read at once.
     */
    public void setHotspotDetectionResult(HotspotDetectionResult hotspotDetectionResult) {
        this.hotspotDetectionResult = hotspotDetectionResult;
        if (this.hotspotDetectionResult.severity == AnalysisResultSeverity.CRITICAL) {
            severity = AnalysisResultSeverity.CRITICAL;
            resultDescription = this.hotspotDetectionResult.getResultDescription();
            additionalInfo = this.hotspotDetectionResult.getAdditionalInfo();
            suggestion = this.hotspotDetectionResult.getSuggestion();
            benefits = this.hotspotDetectionResult.getBenefits();
            possibleActions = this.hotspotDetectionResult.getPossibleActions();
            coolingOptimization = this.hotspotDetectionResult.getCoolingOptimization();
            conservativeDeltaT = this.hotspotDetectionResult.getConservativeDeltaT();
            aggressiveDeltaT = this.hotspotDetectionResult.getAggressiveDeltaT();
            htaDeltaT = this.hotspotDetectionResult.getHTADeltaT();
            // hotspots and prominentData share one array, so getHotspots and getProminentData
            // return the same reference.
            this.prominentData = this.hotspotDetectionResult.getHotspots();
            hotspots = this.prominentData;
        }
    }

    public HotspotDetectionResult getHotspotDetectionResult() {
        return hotspotDetectionResult;
    }

    /**
     * A warning here fills the display fields only while the combined severity is still NORMAL,
     * so it never replaces an earlier critical hotspot result.
     */
    public void setHotOutlierDetectionResult(HotOutlierDetectionResult hotOutlierDetectionResult) {
        this.hotOutlierDetectionResult = hotOutlierDetectionResult;
        if (this.hotOutlierDetectionResult.severity == AnalysisResultSeverity.WARNING
                && this.severity == AnalysisResultSeverity.NORMAL) {
            severity = AnalysisResultSeverity.WARNING;
            resultDescription = this.hotOutlierDetectionResult.getResultDescription();
            additionalInfo = this.hotOutlierDetectionResult.getAdditionalInfo();
            suggestion = this.hotOutlierDetectionResult.getSuggestion();
            benefits = this.hotOutlierDetectionResult.getBenefits();
            possibleActions = this.hotOutlierDetectionResult.getPossibleActions();
            coolingOptimization = this.hotOutlierDetectionResult.getCoolingOptimization();
            conservativeDeltaT = this.hotOutlierDetectionResult.getConservativeDeltaT();
            aggressiveDeltaT = this.hotOutlierDetectionResult.getAggressiveDeltaT();
            // As in the hotspot setter, hotOutliers and prominentData end up holding the same
            // array reference.
            this.prominentData = this.hotOutlierDetectionResult.getHotOutliers();
            htaDeltaT = this.hotOutlierDetectionResult.getHTADeltaT();
            hotOutliers = this.prominentData;
        }
    }

    public HotOutlierDetectionResult getHotOutlierDetectionResult() {
        return hotOutlierDetectionResult;
    }

    /**
     * Sets no prominent data, unlike the hotspot and outlier setters. As in the outlier setter, a
     * warning here fills the display fields only while the combined severity is still NORMAL.
     */
    public void setTemperatureSpanAnalysisResult(TemperatureSpanAnalysisResult temperatureSpanAnalysisResult) {
        this.temperatureSpanAnalysisResult = temperatureSpanAnalysisResult;
        if (this.temperatureSpanAnalysisResult.severity == AnalysisResultSeverity.WARNING
                && this.severity == AnalysisResultSeverity.NORMAL) {
            severity = AnalysisResultSeverity.WARNING;
            resultDescription = this.temperatureSpanAnalysisResult.getResultDescription();
            additionalInfo = this.temperatureSpanAnalysisResult.getAdditionalInfo();
            suggestion = this.temperatureSpanAnalysisResult.getSuggestion();
            benefits = this.temperatureSpanAnalysisResult.getBenefits();
            possibleActions = this.temperatureSpanAnalysisResult.getPossibleActions();
            coolingOptimization = this.temperatureSpanAnalysisResult.getCoolingOptimization();
            conservativeDeltaT = this.temperatureSpanAnalysisResult.getConservativeDeltaT();
            aggressiveDeltaT = this.temperatureSpanAnalysisResult.getAggressiveDeltaT();
            htaDeltaT = this.temperatureSpanAnalysisResult.getHTADeltaT();
        }
    }

    public TemperatureSpanAnalysisResult getTemperatureSpanAnalysisResult() {
        return temperatureSpanAnalysisResult;
    }

    /**
     * Unlike the other setters, a non-warning result still copies its texts and deltas while
     * severity is NORMAL, leaving severity unchanged; this is where a snapshot with no problem
     * found gets its description and any saving estimate.
     */
    public void setOverCoolingAnalysisResult(OverCoolingAnalysisResult overCoolingAnalysisResult) {
        this.overCoolingAnalysisResult = overCoolingAnalysisResult;
        if (this.overCoolingAnalysisResult.severity == AnalysisResultSeverity.WARNING) {
            // A warning fills the fields only if nothing has raised severity yet, so a warning
            // from an earlier setter keeps its texts.
            if (this.severity == AnalysisResultSeverity.NORMAL) {
                severity = AnalysisResultSeverity.WARNING;
                resultDescription = this.overCoolingAnalysisResult.getResultDescription();
                additionalInfo = this.overCoolingAnalysisResult.getAdditionalInfo();
                suggestion = this.overCoolingAnalysisResult.getSuggestion();
                benefits = this.overCoolingAnalysisResult.getBenefits();
                possibleActions = this.overCoolingAnalysisResult.getPossibleActions();
                coolingOptimization = this.overCoolingAnalysisResult.getCoolingOptimization();
                conservativeDeltaT = this.overCoolingAnalysisResult.getConservativeDeltaT();
                aggressiveDeltaT = this.overCoolingAnalysisResult.getAggressiveDeltaT();
                htaDeltaT = this.overCoolingAnalysisResult.getHTADeltaT();
            }
        } else if (this.severity == AnalysisResultSeverity.NORMAL) {
            resultDescription = this.overCoolingAnalysisResult.getResultDescription();
            additionalInfo = this.overCoolingAnalysisResult.getAdditionalInfo();
            suggestion = this.overCoolingAnalysisResult.getSuggestion();
            benefits = this.overCoolingAnalysisResult.getBenefits();
            possibleActions = this.overCoolingAnalysisResult.getPossibleActions();
            coolingOptimization = this.overCoolingAnalysisResult.getCoolingOptimization();
            conservativeDeltaT = this.overCoolingAnalysisResult.getConservativeDeltaT();
            aggressiveDeltaT = this.overCoolingAnalysisResult.getAggressiveDeltaT();
            htaDeltaT = this.overCoolingAnalysisResult.getHTADeltaT();
        }
    }

    public OverCoolingAnalysisResult getOverCoolingAnalysisResult() {
        return overCoolingAnalysisResult;
    }

    /**
     * Null until a critical hotspot result or an outlier warning has been set.
     */
    public PtData[] getProminentData() {
        return this.prominentData;
    }

    public PtData[] getHotspots() {
        return this.hotspots;
    }

    public PtData[] getHotOutliers() {
        return this.hotOutliers;
    }
}
