/*
 * Base for analyzers: Analyze builds a TemperatureSnapshot from the samples and keeps it for
 * getSnapshot, returning null here, so getSnapshot has a value only after Analyze.
 */
package com.intel.console.server.coolingAnalysis;

import com.intel.dcm.api.helpers.PtData;

public abstract class Analyzer {
    protected TemperatureSnapshot snapshot;
    protected AnalysisResult result;
    protected int htaMaxInletTemp;
    
    public Analyzer(int htaMaxInletTemp) {
        this.htaMaxInletTemp = htaMaxInletTemp;
    }
    
    public AnalysisResult Analyze(PtData[] ptData){
        snapshot = new TemperatureSnapshot(ptData);
        result = null;

        return result;
    }
    
    public TemperatureSnapshot getSnapshot(){
        return snapshot;
    }
}
