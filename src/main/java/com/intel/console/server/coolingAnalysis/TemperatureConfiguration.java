/*
 * Global, mutable Celsius temperature settings plus the process-wide entity id translator that
 * TemperatureSpots uses for labels.
 */
package com.intel.console.server.coolingAnalysis;

public class TemperatureConfiguration {
    public static EntityIdTranslator getEntityIdTranslator(){
        // Lazily creates the default translator on first use without locking, and setting null
        // makes the next get fall back to it again.
        if(entityIdTranslator == null){
            entityIdTranslator = new SimpleEntityIdTranslator();
        }
        return entityIdTranslator;
    }

    public static void setEntityIdTranslator(EntityIdTranslator entityIdTranslator){
        TemperatureConfiguration.entityIdTranslator = entityIdTranslator;
    }

    public static int RECOMMENDED_MAX_INLET_TEMPERATURE = 27;
    public static int RECOMMENDED_MIN_INLET_TEMPERATURE = 18;
    public static int APPROPRIATE_TEMPERATURE = 23;
    protected static EntityIdTranslator entityIdTranslator = null;
}
