/*
 * Builds an over-cooling result from the last reading of the snapshot made by the base Analyze
 * call, which is the hottest because the snapshot sorts ascending. The warning threshold is the
 * recommended maximum minus COOLING_MARGIN, 27-4=23 by default.
 */
package com.intel.console.server.coolingAnalysis;

import com.intel.dcm.api.helpers.PtData;

public class OverCoolingAnalyzer extends Analyzer{
    public OverCoolingAnalyzer(int htaMaxInletTemp) {
        super(htaMaxInletTemp);
    }

    public AnalysisResult Analyze(PtData[] ptData){
        super.Analyze(ptData);
        OverCoolingAnalysisResult overCoolingAnalysisResult = new OverCoolingAnalysisResult();
        result = overCoolingAnalysisResult;
        PtData tmpData[] = snapshot.getData();
        // Requires at least one reading, since the last index is read without a length check.
        overCoolingAnalysisResult.assembleOverCoolingDescription((int)tmpData[tmpData.length-1].getValue64(), TemperatureConfiguration.RECOMMENDED_MAX_INLET_TEMPERATURE - COOLING_MARGIN, htaMaxInletTemp);
        return result;
    }

    /**
     * Shared margin, also subtracted by SupplyAirTemperatureAnalysis to form the conservative
     * target.
     */
    public static int COOLING_MARGIN = 4;
}
