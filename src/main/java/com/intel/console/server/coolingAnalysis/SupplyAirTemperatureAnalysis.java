/*
 * Computes how many degrees the supply air could rise, as a target minus the measured temperature.
 * The conservative target is the recommended maximum minus the cooling margin, the aggressive
 * target is the recommended maximum, and the HTA target is a caller-given limit. It also formats
 * chiller power saving text from ChillerPowerCalculator.
 */
package com.intel.console.server.coolingAnalysis;

public class SupplyAirTemperatureAnalysis {
    public static int getConservativeDeltaT(int calibrationTemperature){
        return getDeltaT(calibrationTemperature, TemperatureConfiguration.RECOMMENDED_MAX_INLET_TEMPERATURE - OverCoolingAnalyzer.COOLING_MARGIN);
    }

    public static int getAggressiveDeltaT(int calibrationTemperature){
        return getDeltaT(calibrationTemperature, TemperatureConfiguration.RECOMMENDED_MAX_INLET_TEMPERATURE);
    }

    public static int getHTADeltaT(int calibrationTemperature, int htaMaxInletTemp){
        return SupplyAirTemperatureAnalysis.getDeltaT(calibrationTemperature, htaMaxInletTemp);
    }

    public static String getPowerSavingResult(int currentTemperature, int deltaT, int itPwrinkW){
        StringBuilder stringBuilder = new StringBuilder();
        // The saving fraction is scaled to a percent and truncated, so 0.137 gives 13.
        int percentage = (int)(ChillerPowerCalculator.calcSaving(currentTemperature, deltaT) * 100);
        stringBuilder.append(String.format("With a typical water chiller, it will save the chiller power by %d%%. ", percentage));
        // -1 marks unknown IT power, which drops the kW sentence.
        if(itPwrinkW != -1) {
            stringBuilder.append(String.format("Given a room with IT equipment power of %dkW, the chiller power will be saved by %dkW. ", itPwrinkW, (int) ChillerPowerCalculator.calcSaving(currentTemperature, deltaT, itPwrinkW)));
        }

        return stringBuilder.toString();
    }

    /**
     * Returns the positive gap or -1. For example, target 27 with reading 25 gives 2, and target
     * 23 with reading 25 gives -1, which callers test as no headroom.
     */
    protected static int getDeltaT(int calibrationTemperature, int targetTemperature){
        int deltaT = targetTemperature - calibrationTemperature;
        if(deltaT <= 0)
            return -1;
        return deltaT;
    }

}
