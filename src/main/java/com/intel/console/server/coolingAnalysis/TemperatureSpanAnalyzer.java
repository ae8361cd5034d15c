/*
 * Runs the base analysis, then passes the first and last readings of the ascending snapshot, the
 * minimum and maximum, to a span result along with GOOD_SPAN.
 */
package com.intel.console.server.coolingAnalysis;

import com.intel.dcm.api.helpers.PtData;

public class TemperatureSpanAnalyzer extends Analyzer{
    public TemperatureSpanAnalyzer(int htaMaxInletTemp){
        super(htaMaxInletTemp);
    }

    public AnalysisResult Analyze(PtData[] ptData){
        super.Analyze(ptData);
        TemperatureSpanAnalysisResult temperatureSpanAnalysisResult = new TemperatureSpanAnalysisResult();
        result = temperatureSpanAnalysisResult;
        PtData tmpData[] = snapshot.getData();
        // An empty snapshot returns the result with nothing filled in.
        if(tmpData != null && tmpData.length >0)
            temperatureSpanAnalysisResult.assembleTemperatureSpanDescription((int)tmpData[0].getValue64(), (int)tmpData[tmpData.length-1].getValue64(), GOOD_SPAN, htaMaxInletTemp);
        return result;
    }

    /**
     * Largest acceptable min-to-max spread in degrees.
     */
    public static int GOOD_SPAN = 5;
}
