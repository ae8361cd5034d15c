/*
 * Turns counted items into probabilities and computes their entropy with base-10 logarithms. Empty
 * input and non-positive values yield null or ERR (-1).
 */
package com.intel.console.server.firmwareAnalysis;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class InformationEntropyCalculator {

    public static double ERR = -1;

    private InformationEntropyCalculator() {
    }

    /**
     * Each probability is an item's count over the total; for example, counts 9 and 1 give 0.9 and
     * 0.1. Items are map keys, so items that are equal under equals collapse into one entry.
     */
    public static HashMap<Detectable, Double> GetProbabilities(Detectable[] distribution) {
        if (distribution == null || distribution.length == 0) {
            return null;
        }
        int sum = 0;
        for (Detectable d : distribution) {
            if ( d.count() <= 0) {
                return null;
            }
            sum += d.count();
        }
        HashMap<Detectable, Double> probabilities = new HashMap<>();
        for (int i = 0; i < distribution.length; i++) {
            probabilities.put(distribution[i], distribution[i].count() / (double) sum);
        }
        return probabilities;
    }

    public static double calculate(double[] probabilities) {
        if (probabilities == null || probabilities.length == 0) {
            return ERR;
        }
        double entropy = 0;
        for (int i = 0; i < probabilities.length; i++) {
            if (probabilities[i] <= 0) {
                return ERR;
            }
            // Base-10 example: for 0.9 and 0.1, the entropy is 0.9·0.0458 + 0.1·1 ≈ 0.141.
            entropy -= probabilities[i] * Math.log10(probabilities[i]);
        }
        return entropy;
    }

    public static double calculate(HashMap<Detectable, Double> probabilities) {
        if (probabilities == null || probabilities.size() == 0) {
            return ERR;
        }
        double entropy = 0;
        Iterator<Map.Entry<Detectable, Double>> iter = probabilities.entrySet().iterator();
        while (iter.hasNext()) {
            double p = iter.next().getValue().doubleValue();
            if (p <= 0) {
                return ERR;
            }
            entropy -= p * Math.log10(p);
        }
        return entropy;
    }
}
