/*
 * Runs the snapshot sub-analyses in order of importance, stops at the first one that finds a
 * problem, and returns a single CoolingSnapshotAnalysisResult that gathers them.
 */
package com.intel.console.server.coolingAnalysis;

import com.intel.dcm.api.helpers.PtData;

public class CoolingSnapshotAnalyzer extends Analyzer {
    protected HotspotDetector hotspotDetector;
    protected HotOutlierDetector hotOutlierDetector;
    protected TemperatureSpanAnalyzer temperatureSpanAnalyzer;
    protected OverCoolingAnalyzer overCoolingAnalyzer;


    /**
     * Every sub-analyzer gets the same htaMaxInletTemp as this analyzer.
     */
    public CoolingSnapshotAnalyzer(int htaMaxInletTemp) {
        super(htaMaxInletTemp);
        hotspotDetector = new HotspotDetector(htaMaxInletTemp);
        hotOutlierDetector = new HotOutlierDetector(htaMaxInletTemp);
        temperatureSpanAnalyzer = new TemperatureSpanAnalyzer(htaMaxInletTemp);
        overCoolingAnalyzer = new OverCoolingAnalyzer(htaMaxInletTemp);
    }

    @Override
    public AnalysisResult Analyze(PtData[] ptData) {
        snapshot = new TemperatureSnapshot(ptData);

        result = null;

        CoolingSnapshotAnalysisResult coolingSnapshotAnalysisResult = new CoolingSnapshotAnalysisResult();
        result = coolingSnapshotAnalysisResult;

        HotspotDetectionResult hotspotDetectionResult = (HotspotDetectionResult)hotspotDetector.Analyze(ptData);
        coolingSnapshotAnalysisResult.setHotspotDetectionResult(hotspotDetectionResult);

        // A critical hotspot result ends the analysis, so the outlier, span and over-cooling
        // sub-results stay null on the returned result.
        if (hotspotDetectionResult.severity == AnalysisResultSeverity.CRITICAL) {
            return result;
        }

        HotOutlierDetectionResult hotOutlierDetectionResult = (HotOutlierDetectionResult)hotOutlierDetector.Analyze(ptData);
        coolingSnapshotAnalysisResult.setHotOutlierDetectionResult(hotOutlierDetectionResult);

        // An outlier warning likewise skips the span and over-cooling checks; otherwise both run,
        // span first, so a span warning is the one that sets the combined fields.
        if (hotOutlierDetectionResult.severity == AnalysisResultSeverity.WARNING) {
            return result;
        }

        coolingSnapshotAnalysisResult.setTemperatureSpanAnalysisResult((TemperatureSpanAnalysisResult)temperatureSpanAnalyzer.Analyze(ptData));
        coolingSnapshotAnalysisResult.setOverCoolingAnalysisResult((OverCoolingAnalysisResult)overCoolingAnalyzer.Analyze(ptData));

        return result;
    }

}
