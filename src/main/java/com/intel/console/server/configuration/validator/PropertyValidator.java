/*
 * Runs the write checks for one configuration property in a fixed order: the support test, the
 * read-only test, the null test, the subclass's validateValue, then each Check in the order given
 * to the constructor. The first failure throws and stops the rest, so a read-only property reports
 * that it is read only before any problem with the value is found. Subclasses supply only
 * validateValue; the support type, access right and checks are set once in the constructor and
 * never change.
 */
package com.intel.console.server.configuration.validator;

import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason;
import com.intel.console.server.exception.ConsoleNotSupportedException;
import com.intel.console.server.infrastructure.ConsoleErrorCode;

/**
 * Decides whether a value may be written to a configuration property: the property must be
 * supported and writable, the value must have the validator's type, and it must pass each of
 * the checks given to the constructor.
 */
public abstract class PropertyValidator {

    /**
     * Indicates if a property is supported.
     */
    public enum SupportType {
        SUPPORTED, NOT_SUPPORTED
    }

    /**
     * Only READ_ONLY blocks writing; READ_WRITE and WRITE_ONLY both pass validate.
     */
    public enum AccessRight {
        READ_ONLY, READ_WRITE, WRITE_ONLY
    }

    /**
     * Extra checks applied after the type test; NO_CHECKS does nothing, so passing it has the same
     * effect as passing no checks at all.
     */
    public enum Check {
        NO_CHECKS,
        PORT_NUMBER_RANGE,
        NON_NEGATIVE,
        POSITIVE,
        IS_EXISTENT_DIR,
        CAN_WRITE_TO_DIR,
        USERNAME,
        PASSWORD,
        VALID_NAME_OR_ADDRESS
    }

    private final SupportType supportType;
    private final AccessRight accessRight;
    private final Check[] checks;

    protected PropertyValidator(SupportType supportType, AccessRight accessRight, Check... checks) {
        this.supportType = supportType;
        this.accessRight = accessRight;
        this.checks = checks;
    }

    /**
     * Checks a value before it is written to the property {@code name}.
     */
    public void validate(String name, String value) throws ConsoleNotSupportedException,
            ConsoleIllegalArgumentException {
        // For NOT_SUPPORTED the outcome is left to ValidatorUtilities.validatePropertySupported; a
        // SUPPORTED property skips this step.
        if (supportType == SupportType.NOT_SUPPORTED) {
            ValidatorUtilities.validatePropertySupported(name, ValidatorUtilities.SupportType.NOT_SUPPORTED);
        }
        if (accessRight == AccessRight.READ_ONLY) {
            throw new ConsoleIllegalArgumentException(String.format("Property %1$s is read only", name),
                    ConsoleIllegalArgumentExceptionReason.WRITING_READ_ONLY, ConsoleErrorCode.ERR_CFG_ILLEGAL_STRING);
        }
        // Rejecting null here means validateValue and every check always receive a non-null value.
        if (value == null) {
            throw new ConsoleIllegalArgumentException("Value cannot be null",
                    ConsoleIllegalArgumentExceptionReason.NULL_VALUE, ConsoleErrorCode.ERR_CFG_STRING_EMPTY);
        }
        validateValue(value);
        // An empty checks array (no varargs passed) skips this loop, which leaves the type test as
        // the only test of the value.
        for (Check check : checks) {
            applyCheck(check, value);
        }
    }

    /**
     * Checks the value against the validator's type and bounds.
     */
    protected abstract void validateValue(String value) throws ConsoleIllegalArgumentException;

    private static void applyCheck(Check check, String value) throws ConsoleIllegalArgumentException {
        try {
            // Constants without a case fall to default and pass, so a new Check does nothing until
            // a case is added here.
            switch (check) {
            case PORT_NUMBER_RANGE:
                ValidatorUtilities.validatePortNumLegal(value);
                break;
            case NON_NEGATIVE:
                ValidatorUtilities.validateValueConstraint(value, ValidatorUtilities.ValueConstraint.NON_NEGATIVE);
                break;
            case POSITIVE:
                ValidatorUtilities.validateValueConstraint(value, ValidatorUtilities.ValueConstraint.POSITIVE);
                break;
            case IS_EXISTENT_DIR:
                ValidatorUtilities.validateExistentDir(value);
                break;
            case CAN_WRITE_TO_DIR:
                ValidatorUtilities.validateCanWriteToPath(value, ValidatorUtilities.FilePath.GIVEN_PATH);
                break;
            case USERNAME:
                ValidatorUtilities.validateUsername(value);
                break;
            case PASSWORD:
                ValidatorUtilities.validatePassword(value);
                break;
            case VALID_NAME_OR_ADDRESS:
                if (ValidatorUtilities.validateHostNameOrIPEx(value)) {
                    throw new ConsoleIllegalArgumentException("Value is not a valid name or address",
                            ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, ConsoleErrorCode.ERR_CFG_ILLEGAL_LOCATION_FORMAT);
                }
                break;
            case NO_CHECKS:
            default:
                break;
            }
        } catch (NumberFormatException e) {
            // Any NumberFormatException raised while a check parses the value becomes a
            // ConsoleIllegalArgumentException, so callers only see the declared exception type.
            throw new ConsoleIllegalArgumentException("Value is not a number",
                    ConsoleIllegalArgumentExceptionReason.ILLEGAL_VAR_TYPE, ConsoleErrorCode.ERR_CFG_ILLEGAL_NUMBER);
        }
    }
}
