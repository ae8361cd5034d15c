/*
 * Judges the spread between the coolest and hottest inlet readings. If the spread exceeds
 * goodSpan, it sets a warning and its texts. It then projects the hottest reading as min+goodSpan,
 * as if the span were narrowed, and derives supply-air headroom from that. Otherwise it only
 * writes a good-span description.
 */
package com.intel.console.server.coolingAnalysis;

import com.intel.console.server.infrastructure.resource.ConsoleResource;

public class TemperatureSpanAnalysisResult extends AnalysisResult{
    public String assembleTemperatureSpanDescription(int minTemperature, int maxTemperature, int goodSpan, int htaMaxInletTemp){
        // For example, min 18 and max 26 give a spread of 8, which is above the default 5, so a
        // warning is raised.
        if(maxTemperature - minTemperature > goodSpan){
            this.severity = AnalysisResultSeverity.WARNING;
            this.resultDescription = String.format(ConsoleResource.getMessage("cooling_analysis_large_span"), Utility.getTempDisplayString(maxTemperature), Utility.getTempDisplayString(minTemperature), Utility.getTempDeltaDisplayString(goodSpan));
            // Projected maximum is 18+5=23, so conservative is 23-23, giving -1, and aggressive is
            // 27-23=4 with the defaults.
            this.conservativeDeltaT = SupplyAirTemperatureAnalysis.getConservativeDeltaT(minTemperature+ goodSpan);
            this.aggressiveDeltaT = SupplyAirTemperatureAnalysis.getAggressiveDeltaT(minTemperature+ goodSpan);
            this.suggestion = ConsoleResource.getMessage("cooling_analysis_large_span_suggestion");
            this.benefits = ConsoleResource.getMessage("cooling_analysis_large_span_benefits");
            this.possibleActions = ConsoleResource.getMessage("cooling_analysis_large_span_possible_actions");
            StringBuilder coolingOptimizationBuilder = new StringBuilder();
            // With no aggressive headroom the optimization text stays empty, though
            // coolingOptimization is still set to "".
            if(this.aggressiveDeltaT != -1){
                coolingOptimizationBuilder.append(String.format("After reducing the temperature span to %d degrees, ", goodSpan));
                if(this.conservativeDeltaT != -1){
                    coolingOptimizationBuilder.append(String.format("with conservative cooling optimization, the CRAC supply air could be raised by <b>%d degree(s)</b>. ", this.conservativeDeltaT));
                    coolingOptimizationBuilder.append("<br><br>With aggressive cooling optimization, ");
                }else
                    coolingOptimizationBuilder.append("with aggressive cooling optimization, ");
                coolingOptimizationBuilder.append(String.format("the CRAC supply air could be raised by <b>%d degree(s)</b>. ", this.aggressiveDeltaT));
                coolingOptimizationBuilder.append("However, you need to pay attention to whether there would be possible hotspots in the future, and check whether IT equipment power will raise significantly in a hotter environment overwhelming the chiller power saved. ");
                // Only aggressive headroom exists here, so the text notes that the conservative
                // gain depends on how far the span can be narrowed.
                if(this.conservativeDeltaT == -1){
                    coolingOptimizationBuilder.append("<br><br>Whether there are potential opportunities in conservative cooling optimization depends on how well the temperature span can be reduced.");
                }
            }
            coolingOptimization = coolingOptimizationBuilder.toString();
            if (TemperatureConfiguration.RECOMMENDED_MAX_INLET_TEMPERATURE != htaMaxInletTemp) {
                // Uses the same projected maximum as the other deltas.
                this.htaDeltaT = SupplyAirTemperatureAnalysis.getHTADeltaT(minTemperature + goodSpan, htaMaxInletTemp);
            }
        }
        else{
            // Severity and the other fields are left unchanged in this branch.
            this.resultDescription = String.format(ConsoleResource.getMessage("cooling_analysis_good_span"), Utility.getTempDeltaDisplayString(goodSpan));
        }
        return this.resultDescription;
    }
}
