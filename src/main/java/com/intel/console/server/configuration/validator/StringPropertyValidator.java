/*
 * Limits only the length of a string property; checks on its content, such as USERNAME or
 * PASSWORD, come from the Check values passed to the constructor.
 */
package com.intel.console.server.configuration.validator;

import com.intel.console.server.exception.ConsoleIllegalArgumentException;

/**
 * Accepts text up to maxLength characters; ValidatorUtilities.UNLIMITED_LENGTH (-1) sets no
 * limit.
 */
public class StringPropertyValidator extends PropertyValidator {

    private final int maxLength;

    public StringPropertyValidator(SupportType supportType, AccessRight accessRight, int maxLength, Check... checks) {
        super(supportType, accessRight, checks);
        this.maxLength = maxLength;
    }

    @Override
    protected void validateValue(String value) throws ConsoleIllegalArgumentException {
        // How maxLength is read, including the unlimited marker, is left to
        // validateStringLengthLimited.
        ValidatorUtilities.validateStringLengthLimited(value, maxLength);
    }
}
