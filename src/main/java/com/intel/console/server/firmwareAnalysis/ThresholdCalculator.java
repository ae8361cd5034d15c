package com.intel.console.server.firmwareAnalysis;

public class ThresholdCalculator {

    /**
     * define probabilities for FW versions.
     * In this case, the probabilities of the latest versions is 0.8 (first element in probabilities),
     * and all other versions own the same value.
     */
    private static double majorProbablities = 0.8;

    private ThresholdCalculator() {
    }

    /**
     * Splits the probability left after the latest version evenly over the other versions; e.g. 5
     * versions give (1-0.8)/4 = 0.05 each. Zero or one version yields 0.
     */
    public static double getMinorProbablities(int numOfValues ) {
        if (numOfValues <= 1) {
            return 0;
        }
        return (1-majorProbablities)/(numOfValues - 1);
    }

    public static double calculate(int numOfValues) {

        if (numOfValues <= 0) {
            return InformationEntropyCalculator.ERR;
        }

        // A single version carries no uncertainty, so the threshold is 0 without building a
        // distribution.
        if(numOfValues == 1) return 0;

        double middleProbablities = getMinorProbablities(numOfValues);
        double[] probabilities = new double[numOfValues];
        probabilities[0] = majorProbablities;
        for (int i = 1; i < numOfValues; i++) {
            probabilities[i] = middleProbablities;
        }

        // The array sums to 1, e.g. for 3 versions {0.8, 0.1, 0.1}.
        return InformationEntropyCalculator.calculate(probabilities);
    }
}
