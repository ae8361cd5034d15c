/*
 * Formats temperatures as Celsius or Fahrenheit according to a display setting that is read from
 * the database on every call.
 */
package com.intel.console.server.coolingAnalysis;

import com.intel.console.server.database.DatabaseAccess;

public class Utility {
    static public String getTempDisplayString(int value){
        boolean showFahrenheit = DatabaseAccess.getInstance().getDisplayFahrenheitConfiguration();
        if(showFahrenheit){
            // Absolute conversion: 25 becomes 32+45, which is "77.0°F".
            double fahrenheit = 32.0 + (double)value * 1.8;
            return String.format("%.1f°F", fahrenheit);
        }
        else{
            return String.format("%d°C", value);
        }
    }

    static public String getTempDeltaDisplayString(int value){
        boolean showFahrenheit = DatabaseAccess.getInstance().getDisplayFahrenheitConfiguration();
        if(showFahrenheit){
            // A difference has no +32 offset, so 5 becomes "9.0°F".
            double fahrenheit = (double)value * 1.8;
            return String.format("%.1f°F", fahrenheit);
        }
        else{
            return String.format("%d°C", value);
        }
    }
}
