/*
 * Models chiller power as IT power divided by a quadratic coefficient of performance in the
 * temperature, and derives the saving from raising that temperature by a delta.
 */
package com.intel.console.server.coolingAnalysis;

public class ChillerPowerCalculator {
    // return saving ratio, formula to calculate ChillerPower = IT/COP where COP= 0.0068*T^2+0.008*T+0.458, T is T(0C)
    public static double calcSaving(int baseTemperature, int deltaTemperature){
        int newTemperature = baseTemperature+deltaTemperature;
        double currentPwr = 1.0/getCOP(baseTemperature);
        double newPwr = 1.0/getCOP(newTemperature);
        
        // Returns the share of chiller power removed; for 20 raised by 5 it is 1 - 3.338/4.908,
        // about 0.32.
        return 1.0 - newPwr/currentPwr;
    }
    
    public static double calcSaving(int baseTemperature, int deltaTemperature, double itPower){
        int newTemperature = baseTemperature+deltaTemperature;
        double currentPwr = itPower/getCOP(baseTemperature);
        double newPwr = itPower/getCOP(newTemperature);
        
        // Absolute saving, in the same units as itPower.
        return currentPwr - newPwr;
    }
    
    public static double calcPower(int temperature, double itPower){
        return itPower/getCOP(temperature);
    }
    
    protected static double getCOP(int temperature){
        return 0.0068*temperature*temperature+0.008*temperature+0.458;
    }
}
