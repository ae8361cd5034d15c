/*
 * Groups the low-utilization server entries with the timestamp of the analysis they belong to.
 */
package com.intel.console.rest.model;

import java.util.ArrayList;
import java.util.Date;

public class LowUtilizationData {
    /**
     * These fields have package access rather than private, so classes in this package can read
     * and write them without the accessors.
     */
    Date analysisTimestamp;
    ArrayList<LowUtilizationServerRestfulData> lowUtilizationServers;
    
    public Date getAnalysisTimestamp() {
        return analysisTimestamp;
    }
    public void setAnalysisTimestamp(Date analysisTimestamp) {
        this.analysisTimestamp = analysisTimestamp;
    }
    public ArrayList<LowUtilizationServerRestfulData> getLowUtilizationServers() {
        return lowUtilizationServers;
    }
    public void setLowUtilizationServers(ArrayList<LowUtilizationServerRestfulData> lowUtilizationServers) {
        this.lowUtilizationServers = lowUtilizationServers;
    }
    
}
