/*
 * Flags readings above htaMaxInletTemp as hotspots and hands them to a HotspotDetectionResult.
 */
package com.intel.console.server.coolingAnalysis;

import com.intel.dcm.api.helpers.PtData;

public class HotspotDetector extends Analyzer {
    public HotspotDetector(int htaMaxInletTemp) {
        super(htaMaxInletTemp);
    }

    @Override
    public  AnalysisResult Analyze(PtData[] ptData) {
        super.Analyze(ptData);

        HotspotDetectionResult hotspotDetectionResult = new HotspotDetectionResult();
        result = hotspotDetectionResult;

        PtData[] tmpData = snapshot.getData();

        // data is walked from the hottest end until the first value within the limit
        for (int i = tmpData.length - 1; i >= 0; i--) {
            // The test is strictly greater, so a reading equal to the limit ends the scan: with
            // limit 35 and readings ending 34, 36, 38, the scan adds 38 and 36 and stops at 34.
            if (tmpData[i].getValue64() > htaMaxInletTemp)
                hotspotDetectionResult.AddHotspot(tmpData[i]);
            else
                break;
        }

        hotspotDetectionResult.assembleHotspotDescription();

        return result;
    }
}
