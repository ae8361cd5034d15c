package com.intel.console.server.coolingAnalysis;

import com.intel.dcm.api.helpers.PtData;

public class HotOutlierDetector extends Analyzer {
    protected double p;

    public HotOutlierDetector(int htaMaxInletTemp) {
        super(htaMaxInletTemp);
    }

    @Override
    public  AnalysisResult Analyze(PtData[] ptData) {
        super.Analyze(ptData);

        // Must run after super.Analyze, which the snapshot used here depends on; it also sets p
        // for the result.
        int commonTemperature = getNormalTemperature();
        HotOutlierDetectionResult hotOutlierDetectionResult = new HotOutlierDetectionResult(p, commonTemperature);
        result = hotOutlierDetectionResult;

        for (int i = 0; i < ptData.length; i++) {
            if (ptData[i].getValue64() >= commonTemperature + COMMON_DIFFERENCE && ptData[i].getValue64() > TemperatureConfiguration.APPROPRIATE_TEMPERATURE) {
                hotOutlierDetectionResult.AddHotOutlier(ptData[i]);
            }
        }

        hotOutlierDetectionResult.assembleHotOutlierDescription(htaMaxInletTemp);

        return result;
    }

    protected int getNormalTemperature() {
        //The following code is to calculate the common temperature of the snapshot

        //principle: a range of common temperature should have a temperature-range to avoid mistakes caused by some outliers

        if (snapshot.getData().length < 10)
            return TemperatureSnapshot.MAX_TEMPERATURE;

        // p leaves room for MIN_OUTLIER_NUMBER readings, e.g. 20 readings gives 1 - 1/20 = 0.95,
        // capped at COMMON_PERCENTILE.
        p = 1 - (double) MIN_OUTLIER_NUMBER / snapshot.getData().length;

        // The 0.0001 tolerance absorbs floating-point error in the comparison.
        if (p >= COMMON_PERCENTILE - 0.0001) {
            p = COMMON_PERCENTILE;
        }

        double[] histogram = snapshot.getTemperatureHistogram();
        double culmulativeP = 0;

        for (int i = 0; i < histogram.length; i++) {
            culmulativeP += histogram[i];

            if (culmulativeP >= p - 0.0001) {
                //to determine the range of the common temperature for the node with a culmulatively more than p percentage
                boolean hasGap = true;
                // The index i is returned only if the next COMMON_DIFFERENCE-1 histogram bins are
                // empty, so a common value sitting next to occupied bins keeps scanning.
                for(int j = i+1;j < i + COMMON_DIFFERENCE;j++){
                    if(j < histogram.length && histogram[j] > 0)
                        hasGap = false;
                }
                if(hasGap)
                    return i;
            }
        }

        return TemperatureSnapshot.MAX_TEMPERATURE;
    }

    /**
     * These are public and mutable, so changing them alters every detector.
     */
    public static double COMMON_PERCENTILE = 0.98;
    public static int COMMON_DIFFERENCE = 2;
    public static int MIN_OUTLIER_NUMBER = 1;
}
