/*
 * Adds an integer type test and a range test to the steps that PropertyValidator.validate
 * performs; the bounds and the default value are fixed at construction.
 */
package com.intel.console.server.configuration.validator;

import com.intel.console.server.exception.ConsoleIllegalArgumentException;

/**
 * Accepts an integer between minRange and maxRange (each optional, both inclusive), or equal to
 * defaultValue when that is given.
 */
public class IntPropertyValidator extends PropertyValidator {

    private final Integer minRange;
    private final Integer maxRange;
    private final Integer defaultValue;

    public IntPropertyValidator(SupportType supportType, AccessRight accessRight,
                                Integer minRange, Integer maxRange, Integer defaultValue, Check... checks) {
        super(supportType, accessRight, checks);
        this.minRange = minRange;
        this.maxRange = maxRange;
        this.defaultValue = defaultValue;
    }

    @Override
    protected void validateValue(String value) throws ConsoleIllegalArgumentException {
        // The type test runs first, so validateRange is reached only with text that passed the
        // INTEGER check; any failure throws and stops validation.
        ValidatorUtilities.validateType(value, ValidatorUtilities.ValueType.INTEGER);
        ValidatorUtilities.validateRange(value, minRange, maxRange, defaultValue);
    }
}
