/*
 * Scores a server's utilization against fixed thresholds and estimates its weekly energy saving
 * from its active idle power. The public static constants also supply the percentile level,
 * minimum sample count and peak-to-idle ratio used by the other analysis classes.
 */
package com.intel.console.server.dataAnalysis;

public class LowUtilizationServerEvaluator {

    protected double averageUtil;
    protected double percentileUtil;
    protected int activeIdlePwr;

    public LowUtilizationServerEvaluator(int activeIdlePwr,
            double averageUtil, double percentileUtil) {
        this.averageUtil = averageUtil;
        this.percentileUtil = percentileUtil;
        this.activeIdlePwr = activeIdlePwr;
    }

    /**
     * A weighted sum of how far the average and the percentile utilization fall below their
     * thresholds, so lower use gives a higher score and busier servers go negative.
     */
    public double evaluate() {
        double result = 0.0;
        result += (AVG_THRESHOLD - averageUtil) * AVG_WEIGHT;
        result += (PERCENTILE_VALUE_THRESHOLD - percentileUtil) * PERCENTILE_WEIGHT;
        return result;
    }

    public double getAvgUtilizationEstimated() {
        return averageUtil;
    }

    public double getPercentileUtilizationEstimated() {
        return percentileUtil;
    }

    public int getActiveIdlePwrEstimated() {
        return activeIdlePwr;
    }

    public double getPotentialSavingInkWhrPerWeek() {
        // Example: 100 gives 100*7*24/1000 = 16.8.
        return activeIdlePwr * 7 * 24 / 1000.0;
    }

    public static double AVG_THRESHOLD = 0.10;
    public static double AVG_WEIGHT = 0.5;
    public static double PERCENTAGE = 0.99;
    public static double PERCENTILE_VALUE_THRESHOLD = 0.15;
    public static double PERCENTILE_WEIGHT = 0.5;
    public static double PEAK_TO_IDLE_RATIO = 2.0;
    public static int MINIUM_SAMPLE_POINT_NUM = 200;
}
