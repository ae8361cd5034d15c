/*
 * Holds the hotspots found in one snapshot and turns them into critical-severity text for the
 * combined snapshot result.
 */
package com.intel.console.server.coolingAnalysis;

import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.dcm.api.helpers.PtData;

/**
 * Describes the result of hotspot detection on a snapshot data.
 */
public class HotspotDetectionResult extends AnalysisResult {
    protected TemperatureSpots temperatureSpots;

    public HotspotDetectionResult() {
        this.temperatureSpots = new TemperatureSpots();
    }

    public void AddHotspot(PtData ptData) {
        temperatureSpots.AddTemperatureSpot(ptData);
    }

    public PtData[] getHotspots() {
        return temperatureSpots.getTemperatureSpots();
    }

    /**
     * Any hotspot makes the result CRITICAL and says no cooling saving is possible; with none,
     * only the not-detected description is set.
     */
    public String assembleHotspotDescription() {
        PtData[] hotspots = getHotspots();

        if (hotspots.length > 0) {
            resultDescription = String.format(ConsoleResource.getMessage("cooling_analysis_hot_spots_detected"), hotspots.length);
            additionalInfo = String.format("Hotspot(s): \r\n%s", temperatureSpots.getTemperatureSpotDescription());
            severity = AnalysisResultSeverity.CRITICAL;
            suggestion = ConsoleResource.getMessage("cooling_analysis_hot_spots_suggestion");
            benefits = ConsoleResource.getMessage("cooling_analysis_hot_spots_benefits");
            possibleActions = ConsoleResource.getMessage("cooling_analysis_hot_spots_possible_actions");
            coolingOptimization = "Before eliminating the hotspot(s), no cooling power saving is possible.";
        } else {
            resultDescription = ConsoleResource.getMessage("cooling_analysis_hot_spots_not_detected");
        }

        // Both deltas are set to -1, meaning no supply-air raise, whether or not hotspots were
        // found; -1 is the same no-value mark the outlier result checks for.
        conservativeDeltaT = -1;
        aggressiveDeltaT = -1;

        return resultDescription;
    }
}
