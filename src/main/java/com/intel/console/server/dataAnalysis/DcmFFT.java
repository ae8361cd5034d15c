package com.intel.console.server.dataAnalysis;

import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

/**
 * Fast Fourier transform helpers.
 */
public class DcmFFT {

    /**
     * Returns the amplitude |X[k]| of every frequency bin of the forward transform of the series
     * re + i*im, unnormalized. The length must be a power of two; the inputs are not changed.
     */
    public static double[] fftAmplitude(double[] re, double[] im) {
        // The input arrays are cloned because transformInPlace overwrites its input. im must have
        // the same length as re.
        double[][] data = new double[][] { re.clone(), im.clone() };
        FastFourierTransformer.transformInPlace(data, DftNormalization.STANDARD, TransformType.FORWARD);
        double[] amp = new double[re.length];
        for (int k = 0; k < amp.length; ++k) {
            // For a bin of 3 + 4i, hypot gives 5. hypot also avoids the overflow that squaring
            // large values would cause.
            amp[k] = Math.hypot(data[0][k], data[1][k]);
        }
        return amp;
    }
}
