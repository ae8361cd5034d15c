/*
 * Flags versions as anomalous when the entropy of their usage distribution is positive but below a
 * threshold set by the number of versions.
 */
package com.intel.console.server.firmwareAnalysis;

import java.util.HashMap;

public class ServerFirmwareDetector {
    public static void detect(Detectable[] firmwareInfo) {

        Detectable[] result = null;

        if (firmwareInfo == null || firmwareInfo.length == 0) {
            return;
        }
        HashMap<Detectable, Double> probabilities = InformationEntropyCalculator.GetProbabilities(firmwareInfo);
        double entropy = InformationEntropyCalculator.calculate(probabilities);
        double threshold = ThresholdCalculator.calculate(firmwareInfo.length);
        if (entropy == InformationEntropyCalculator.ERR || threshold == InformationEntropyCalculator.ERR) {
            return;
        }
        // Zero entropy (a single version) or entropy at or above the threshold leaves every flag
        // unchanged.
        if (entropy == 0 || entropy >= threshold) {
            return;
        }
        double minorProbablities = ThresholdCalculator.getMinorProbablities(probabilities.size());

        for (int i = 0; i < firmwareInfo.length; i++) {
            Detectable d = firmwareInfo[i];
            Double p = probabilities.get(d);
            // A version at or within 1e-6 of the minor-probability cutoff is flagged as anomalous;
            // every other version is marked normal.
            if (p <= minorProbablities || Math.abs(p - minorProbablities) < 1e-6) {
                d.setAnomaly();
            } else {
                d.setNormally();
            }
        }
    }
}
