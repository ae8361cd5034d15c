package com.intel.console.server.dataAnalysis;

/**
 * Sample autocorrelation of a series.
 */
public class AutoCorrelation {

    /**
     * Returns the autocorrelation coefficient of data at the given lag, between -1 and 1: the
     * autocovariance at that lag over the variance, both taken around the series mean. A value
     * near 1 means the series repeats itself every lag samples.
     */
    public static double autocorrPoint(int lag, int[] data) {
        int n = data.length;
        double mean = 0.0;
        for (int i = 0; i < n; ++i) {
            mean += data[i];
        }
        mean /= n;

        double variance = 0.0;
        for (int i = 0; i < n; ++i) {
            double d = data[i] - mean;
            variance += d * d;
        }

        double covariance = 0.0;
        // The sum has n - lag terms but is divided by the full variance sum. For {1, 2, 3, 4}, the
        // mean is 2.5, the variance sum is 5, and the lag-1 sum is 0.75 - 0.25 + 0.75 = 1.25,
        // which gives 0.25.
        for (int i = 0; i + lag < n; ++i) {
            covariance += (data[i] - mean) * (data[i + lag] - mean);
        }
        // A constant series makes this 0/0, which is NaN. A lag of n or more gives 0, and a
        // negative lag indexes before the start of the array.
        return covariance / variance;
    }
}
