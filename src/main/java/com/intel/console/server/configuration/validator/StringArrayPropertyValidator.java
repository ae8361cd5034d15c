/*
 * Restricts a property to a fixed list of strings by exact, case-sensitive comparison, then runs
 * any constructor checks through PropertyValidator.validate.
 */
package com.intel.console.server.configuration.validator;

import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason;
import com.intel.console.server.infrastructure.ConsoleErrorCode;

import java.util.Arrays;

/**
 * Accepts only one of the given values, spelled exactly as given.
 */
public class StringArrayPropertyValidator extends PropertyValidator {

    private final String[] allowedValues;

    public StringArrayPropertyValidator(SupportType supportType, AccessRight accessRight,
                                        String[] allowedValues, Check... checks) {
        super(supportType, accessRight, checks);
        this.allowedValues = allowedValues;
    }

    @Override
    protected void validateValue(String value) throws ConsoleIllegalArgumentException {
        // contains compares with String.equals, so with allowed values {"on", "off"} the values
        // "On" and " on" are both rejected; the message lists every allowed value through
        // Arrays.toString.
        if (!Arrays.asList(allowedValues).contains(value)) {
            throw new ConsoleIllegalArgumentException(String.format("Value is not one of %1$s",
                    Arrays.toString(allowedValues)),
                    ConsoleIllegalArgumentExceptionReason.UNSUPPORTED_VALUE, ConsoleErrorCode.ERR_CFG_INT_OUT_OF_RANGE);
        }
    }
}
