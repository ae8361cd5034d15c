package com.intel.console.server.configuration;

import com.intel.console.server.configuration.validator.PropertyValidator;

/**
 * A configuration property: its key, default value as text, description, whether it is
 * mandatory, and the validator that decides which values it accepts.
 */
public interface BaseProperty {

    String getName();

    /**
     * Configuration.getProperty returns this when the settings file holds no value for the name.
     */
    String getDefaultValue();

    String getDescription();

    boolean isMandatory();

    /**
     * May be null, in which case Configuration.setProperty stores any value unchecked.
     */
    PropertyValidator getPropertyValidator();
}
