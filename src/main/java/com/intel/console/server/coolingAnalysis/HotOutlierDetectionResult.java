/*
 * Holds the hot outliers found in one snapshot and turns them into warning text, display fields
 * and supply-air delta estimates; HotOutlierDetector adds each outlier and then calls
 * assembleHotOutlierDescription once.
 */
package com.intel.console.server.coolingAnalysis;

import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.dcm.api.helpers.PtData;

/**
 * Describes the result of hot outlier detection on a snapshot data.
 */
public class HotOutlierDetectionResult extends AnalysisResult {
    protected int commonTemperature;
    /**
     * p is a fraction that is shown as a whole percentage by truncation: 0.98 prints as 98 and
     * 0.955 as 95.
     */
    protected double p;

    protected TemperatureSpots temperatureSpots;

    public HotOutlierDetectionResult(double p, int commonTemperature) {
        this.p = p;
        this.commonTemperature = commonTemperature;
        this.temperatureSpots = new TemperatureSpots();
    }

    public void AddHotOutlier(PtData ptData) {
        temperatureSpots.AddTemperatureSpot(ptData);
    }

    public PtData[] getHotOutliers() {
        return temperatureSpots.getTemperatureSpots();
    }

    /**
     * Must run after all outliers are added, since it reads the list once. With no outliers only
     * the not-detected description is set, and severity is left as it was.
     */
    public String assembleHotOutlierDescription(int htaMaxInletTemp) {
        PtData[] hotOutliers  = getHotOutliers();

        StringBuilder descriptionBuilder = new StringBuilder();
        if (hotOutliers.length > 0) {
            severity = AnalysisResultSeverity.WARNING;
            int percentage = (int)(p*100);
            descriptionBuilder.append(String.format(ConsoleResource.getMessage("cooling_analysis_inlet_no_more"), percentage, Utility.getTempDisplayString(commonTemperature)));
            descriptionBuilder.append(String.format(ConsoleResource.getMessage("cooling_analysis_hot_outliers_detected"), hotOutliers.length));
            additionalInfo = String.format("Hot outlier(s): \r\n%s", temperatureSpots.getTemperatureSpotDescription());
            // A value of -1 in either delta means no value, and the optimization text below tests
            // for it.
            conservativeDeltaT = SupplyAirTemperatureAnalysis.getConservativeDeltaT(commonTemperature);
            aggressiveDeltaT = SupplyAirTemperatureAnalysis.getAggressiveDeltaT(commonTemperature);
            suggestion = ConsoleResource.getMessage("cooling_analysis_hot_outliers_suggestion");
            benefits = ConsoleResource.getMessage("cooling_analysis_hot_outliers_benefits");

            StringBuilder coolingOptimizationBuilder = new StringBuilder();
            // Optimization text is built only when an aggressive raise exists. A missing
            // conservative raise switches to the aggressive-only wording and adds a note to
            // re-examine conservative optimization after the outliers are removed.
            if (aggressiveDeltaT != -1) {
                coolingOptimizationBuilder.append("After eliminating the outlier(s), ");
                if (conservativeDeltaT != -1) {
                    coolingOptimizationBuilder.append(String.format("with conservative cooling optimization, the CRAC supply air could be raised by <b>%d degree(s)</b>. ", conservativeDeltaT));
                    coolingOptimizationBuilder.append("<br><br>With aggressive cooling optimization, ");
                } else {
                    coolingOptimizationBuilder.append("with aggressive cooling optimization, ");
                }
                coolingOptimizationBuilder.append(String.format("the CRAC supply air could be raised by <b>%d degree(s)</b>. ", aggressiveDeltaT));
                coolingOptimizationBuilder.append("However, you need to pay attention to whether there would be possible hotspots in the future, and check whether IT equipment power will raise significantly in a hotter environment overwhelming the chiller power saved. ");

                if (conservativeDeltaT == -1) {
                    coolingOptimizationBuilder.append("<br><br>After eliminating the hot outlier(s), a re-examination for potential opportunities in conservative cooling optimization could be proceeded.");
                }
                coolingOptimization = coolingOptimizationBuilder.toString();
            }
            // The high-temperature delta is computed only when htaMaxInletTemp differs from the
            // recommended maximum inlet temperature; otherwise htaDeltaT keeps its earlier value.
            if (TemperatureConfiguration.RECOMMENDED_MAX_INLET_TEMPERATURE != htaMaxInletTemp) {
                htaDeltaT = SupplyAirTemperatureAnalysis.getHTADeltaT(commonTemperature, htaMaxInletTemp);
            }

        } else {
            descriptionBuilder.append(ConsoleResource.getMessage("cooling_analysis_hot_outliers_not_detected"));
        }
        // The description is both stored on the result and returned.
        resultDescription = descriptionBuilder.toString();

        return resultDescription;
    }
}
