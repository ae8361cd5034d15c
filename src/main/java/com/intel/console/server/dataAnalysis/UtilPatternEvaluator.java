/*
 * Decides whether a server's power readings follow a daily cycle and, if so, which hours of the
 * day are idle. The constructor does all the work. It cleans the samples, then combines the
 * strength of the 24-hour FFT component with the 24-hour autocorrelation into a pattern score.
 * When the score is positive, it groups readings by hour of day and marks each hour idle or not.
 * Too little or too noisy data makes the constructor throw, and the getters only return the stored
 * results.
 */
package com.intel.console.server.dataAnalysis;

import com.intel.dcm.api.helpers.PtData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class UtilPatternEvaluator {
    private double patternScore;
    private boolean[] idleSlot;
    private int idleHours;
    private int activeIdlePower;
    private int estimatedPeakPower;
    public static final int HOURS_IN_A_DAY = 24;
    public static final double IDLE_USAGE = 0.03;
    public static final double IDLE_PERCENTAGE = 0.99;

    public UtilPatternEvaluator(int powerDataGranularity, PtData[] powerData, int activeIdlePower) throws Exception {
        int len = powerData.length;
        // At least 48 hours of samples are required: at 300-second granularity that is 172800/300
        // = 576 samples.
        if (len < (48 * 3600) / powerDataGranularity)
            //require at least 48 hours data
        {
            throw new Exception("No enough data!");
        }
        int[] data = new int[len];
        //replace non-positive samples with the last good value
        int lastGood = 300;
        int badDataLen = 0;
        for (int i = 0; i < len; ++i) {
            data[i] = (int) powerData[i].getValue64();
            if (data[i] <= 0) {
                badDataLen++;
                data[i] = lastGood;
            }
            else
            {
                lastGood = data[i];
            }
        }
        // Data is rejected when more than a tenth of the samples are bad: out of 576 samples, 58
        // bad ones cause a throw.
        if (badDataLen > data.length * 0.1)
        {
            throw new Exception("Too many bad data");
        }
        //FFT to get the amplitude of 24 hours and the maximum amplitude
        double fftR[] = getFFTMaxAnd24hAmp(data, powerDataGranularity);
        //auto-corr to get the value of 24 hours
        double corrR = getCORR24hValue(data, powerDataGranularity);
        //combined result
        patternScore = (fftR[0] / fftR[1]) + (corrR * 2.0) - 2;
        this.activeIdlePower = activeIdlePower;
        if (patternScore > 0) {
            //has pattern, check if there is big idle time each day
            //peak power estimation
            estimatedPeakPower = (int) (activeIdlePower * LowUtilizationServerEvaluator.PEAK_TO_IDLE_RATIO);
            // Works on the raw readings, not the cleaned copy: -1 readings are ignored, readings
            // below active idle power are left out of the hourly analysis, and the peak estimate
            // rises to the highest reading seen.
            ArrayList<PtData> pDataList = new ArrayList<PtData>();
            for (PtData ptData : powerData) {
                long v = ptData.getValue64();
                if (v != -1) {
                    if (v >= activeIdlePower) {
                        pDataList.add(ptData);
                    }
                    if (v > estimatedPeakPower) {
                        estimatedPeakPower = (int) v;
                    }
                }
            }
            if (pDataList.size() <= 0)
            {
                throw new Exception("No data");
            }
            findIdleSlot(pDataList);
        }
        else
        {
            idleSlot = null;
            idleHours = 0;
        }
    }

    public double getPatternScore() {
        return patternScore;
    }

    public int getIdleHours() {
        return idleHours;
    }

    public boolean[] getDailyPattern() {
        return idleSlot;
    }

    /**
     * Returns the largest power of two that is not above len, for example 512 for 576; len must be
     * at least 1.
     */
    private int getN(int len) {
        int i = 0;
        for (i = 0; len >= (1 << i); ++i)
            ;
        return (1 << (i - 1));
    }

    private double[] getFFTMaxAnd24hAmp(int[] data, int resolution) {
        int N = getN(data.length);

        double[] re = new double[N];
        double[] im = new double[N];
        // Only the first N samples are transformed, so up to len - N trailing readings are left
        // out of the FFT.
        for (int i = 0; i < N; ++i) {
            re[i] = (double) data[i];
            im[i] = 0;
        }
        double[] amp = DcmFFT.fftAmplitude(re, im);
        //get the 24 hours power amplitude
        double index24h = 1.0 * N * resolution / HOURS_IN_A_DAY / 3600;
        int floor = (int) Math.floor(index24h);
        int ceil = (int) Math.ceil(index24h);
        // When the bin lies beyond the spectrum, both values are -1, which makes the ratio in the
        // pattern score equal to 1.
        if (ceil > amp.length - 1) {
            return new double[] { -1.0, -1.0 };
        }
        double amp24h = amp[floor] > amp[ceil] ? amp[floor] : amp[ceil];
        double ampMax = 0.0;
        // Starting at 1 leaves out the zero-frequency bin, so the constant power level does not
        // count as the largest amplitude.
        for (int i = 1; i < amp.length; ++i) {
            if (ampMax < amp[i]) {
                ampMax = amp[i];
            }
        }
        return new double[] { amp24h, ampMax };
    }

    private double getCORR24hValue(int[] data, int resolution) {

        // The lag is one day in samples: 86400/300 = 288 at 300-second granularity.
        return AutoCorrelation.autocorrPoint(HOURS_IN_A_DAY * 3600 / resolution, data);

    }

    private void findIdleSlot(ArrayList<PtData> pDataList) {
        //group by hours of day
        HashMap<Integer, ArrayList<PtData>> hourData = new HashMap<Integer, ArrayList<PtData>>();
        // Hours of day come from the JVM's default time zone.
        Calendar cal = Calendar.getInstance();
        for (PtData oneData : pDataList) {
            cal.setTime(oneData.getTime());
            int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
            if (hourData.get(hourOfDay) == null) {
                hourData.put(hourOfDay, new ArrayList<PtData>());
            }
            hourData.get(hourOfDay).add(oneData);
        }

        idleSlot = new boolean[HOURS_IN_A_DAY];
        idleHours = 0;
        for (int i = 0; i < HOURS_IN_A_DAY; ++i) {
            // An hour with no readings is never counted as idle.
            idleSlot[i] = analyzeHourData(hourData.get(i));
            if (idleSlot[i]) {
                idleHours++;
            }
        }
    }

    private boolean analyzeHourData(ArrayList<PtData> pDataList) {
        if (pDataList == null) {
            return false;
        }
        //check high value percentage
        PtData[] pData = pDataList.toArray(new PtData[0]);
        UtilizationDistribution utilDist = new UtilizationDistribution(pData,
                activeIdlePower, estimatedPeakPower);
        // An hour is idle when the distribution built from its readings, between active idle and
        // estimated peak power, reports a value below 0.03 at the 0.99 level.
        if (utilDist.getPercentileValue(IDLE_PERCENTAGE) < IDLE_USAGE) {
            return true;
        }
        return false;
    }
}
