/*
 * Validates a boolean property by its type alone; the Check values given to the constructor still
 * run afterwards through PropertyValidator.validate.
 */
package com.intel.console.server.configuration.validator;

import com.intel.console.server.exception.ConsoleIllegalArgumentException;

/**
 * Accepts "true" or "false" in any case.
 */
public class BoolPropertyValidator extends PropertyValidator {

    public BoolPropertyValidator(SupportType supportType, AccessRight accessRight, Check... checks) {
        super(supportType, accessRight, checks);
    }

    @Override
    protected void validateValue(String value) throws ConsoleIllegalArgumentException {
        // The value is never null here, because validate rejects null before calling
        // validateValue.
        ValidatorUtilities.validateType(value, ValidatorUtilities.ValueType.BOOLEAN);
    }
}
