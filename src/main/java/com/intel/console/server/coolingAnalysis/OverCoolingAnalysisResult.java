/*
 * Fills in an over-cooling result from the hottest inlet reading. It raises a warning with a
 * formatted description when that reading is below the given threshold. It then works out how many
 * degrees the supply air could rise under the conservative and aggressive targets. When there is
 * aggressive headroom, it writes the suggestion, benefits and optimization text, and it computes a
 * delta against a custom inlet limit when that limit differs from the recommended maximum. The
 * severity and text fields it writes come from AnalysisResult.
 */
package com.intel.console.server.coolingAnalysis;

import com.intel.console.server.infrastructure.resource.ConsoleResource;

public class OverCoolingAnalysisResult extends AnalysisResult{
    public String assembleOverCoolingDescription(int maxTemperature, int overCoolingThreshold, int htaMaxInletTemp){
        if(maxTemperature < overCoolingThreshold){
            this.severity = AnalysisResultSeverity.WARNING;
            this.resultDescription = String.format(ConsoleResource.getMessage("cooling_analysis_over_cooled"), Utility.getTempDisplayString(maxTemperature));
        }
        // Both deltas are computed even when no warning was raised, and -1 means no headroom. For
        // example, with the defaults of 27 and margin 4 and a hottest reading of 20, conservative
        // is 23-20=3 and aggressive is 27-20=7.
        this.conservativeDeltaT = SupplyAirTemperatureAnalysis.getConservativeDeltaT(maxTemperature);
        this.aggressiveDeltaT = SupplyAirTemperatureAnalysis.getAggressiveDeltaT(maxTemperature);
        // With the default settings the conservative target is below the aggressive one, so a -1
        // aggressive delta also means a -1 conservative delta; that is why only the aggressive
        // value gates this block.
        if(this.aggressiveDeltaT != -1){
            suggestion = String.format(ConsoleResource.getMessage("cooling_analysis_over_cooled_suggestion"), Utility.getTempDisplayString(TemperatureConfiguration.RECOMMENDED_MAX_INLET_TEMPERATURE));
            this.benefits = ConsoleResource.getMessage("cooling_analysis_over_cooled_benefits");
            this.possibleActions = null;
            StringBuilder coolingOptimizationBuilder = new StringBuilder();
            if(this.conservativeDeltaT != -1){
                coolingOptimizationBuilder.append(String.format("With conservative cooling optimization, the CRAC supply air could be raised by <b>%d degree(s)</b>. <br><br>", this.conservativeDeltaT));
            }
            coolingOptimizationBuilder.append("With aggressive cooling optimization, ");
            coolingOptimizationBuilder.append(String.format("the CRAC supply air could be raised by <b>%d degree(s)</b>. ", this.aggressiveDeltaT));
            coolingOptimizationBuilder.append("However, you need to pay attention to whether there would be possible hotspots in the future, and check whether IT equipment power will raise significantly in a hotter environment overwhelming the chiller power saved. ");
            coolingOptimization = coolingOptimizationBuilder.toString();
        }
        // htaDeltaT is written only for a custom limit; otherwise it keeps its prior value.
        if(TemperatureConfiguration.RECOMMENDED_MAX_INLET_TEMPERATURE != htaMaxInletTemp){
            this.htaDeltaT = SupplyAirTemperatureAnalysis.getHTADeltaT(maxTemperature, htaMaxInletTemp);
        }

        // When the reading was not below the threshold, the description returned is whatever the
        // result already held.
        return this.resultDescription;
    }
}
