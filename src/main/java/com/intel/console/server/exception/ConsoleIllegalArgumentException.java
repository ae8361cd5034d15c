/*
 * Checked exception for rejected arguments. It can carry a reason category and the name of the
 * offending field. getFieldErrors turns that field name into a FieldError array for the caller,
 * while the external message is always null.
 */
package com.intel.console.server.exception;

import com.intel.console.server.bean.FieldError;

public class ConsoleIllegalArgumentException extends ConsoleException {

    /**
     * Reason categories callers can read back through getReason. Constructors that take no reason
     * leave it null.
     */
    public enum ConsoleIllegalArgumentExceptionReason {
        EMPTY_ARRAY,
        NULL_VALUE,
        ILLEGAL_FORMAT,
        ILLEGAL_VALUE,
        UNSUPPORTED_VALUE,
        READING_WRITE_ONLY,
        WRITING_READ_ONLY,
        ILLEGAL_PORT_NUMBER,
        ILLEGAL_VAR_TYPE,
        ILLEGAL_RANGE,
        ACCESS_DENIED,
        OUT_OF_BOUND,
        ILLEGAL_ARGUMENT_TYPE,
        TIME_MISMATCH,
        ILLEGAL_THRESHOLD,
        MISSING_PDU_LIMIT,
        ILLEGAL_HOUR_DEFINITION,
        ILLEGAL_AGGREGATION_PERIOD,
        ILLEGAL_AGGREGATION_LEVEL,
        ILLEGAL_ENCRYPTION_ALGORITHM,
        UNKNOWN_HOST, PLUGIN_SPECIFIC,
        ILLEGAL_RESERVE_BUDGET,
        THRESHOLD_LESS_THAN_RESERVE_BUDGET;
    }

    private static final long serialVersionUID = 3253153097043513884L;
    /**
     * Stays null when the constructor used takes no reason.
     */
    private ConsoleIllegalArgumentExceptionReason reason;
    /**
     * Set only by the two constructors that take a field name; while it is null, getFieldErrors
     * returns null.
     */
    private String fieldName;

    public ConsoleIllegalArgumentExceptionReason getReason() {
        return reason;
    }

    @Deprecated
    public ConsoleIllegalArgumentException(String message) {
        super(message);
    }

    public ConsoleIllegalArgumentException(String message, int errorCode) {
        super(message, errorCode);
    }

    /**
     * The error code stays at 0 here, because the parent's message-and-cause constructor does not
     * set it.
     */
    @Deprecated
    public ConsoleIllegalArgumentException(String message, Throwable cause, ConsoleIllegalArgumentExceptionReason reason) {
        super(message, cause);
        this.reason = reason;
    }

    public ConsoleIllegalArgumentException(String message, Throwable cause, ConsoleIllegalArgumentExceptionReason reason, int errorCode) {
        super(message, cause, errorCode);
        this.reason = reason;
    }

    /**
     * The parent's message-only constructor sets the error code to ERR_UNKNOWN.
     */
    @Deprecated
    public ConsoleIllegalArgumentException(String message, ConsoleIllegalArgumentExceptionReason reason) {
        super(message);
        this.reason = reason;
    }

    public ConsoleIllegalArgumentException(String message, ConsoleIllegalArgumentExceptionReason reason, int errorCode) {
        super(message, errorCode);
        this.reason = reason;
    }

    /**
     * The error code is ERR_UNKNOWN and fieldName is stored, so getFieldErrors will return one
     * entry.
     */
    @Deprecated
    public ConsoleIllegalArgumentException(String message, String fieldName, ConsoleIllegalArgumentExceptionReason reason) {
        super(message);
        this.fieldName = fieldName;
        this.reason = reason;
    }

    public ConsoleIllegalArgumentException(String message, String fieldName, ConsoleIllegalArgumentExceptionReason reason, int errorCode) {
        super(message, errorCode);
        this.fieldName = fieldName;
        this.reason = reason;
    }

    /**
     * Returns null when there is no field name; otherwise it returns a one-element array. For
     * example, fieldName "port" gives one FieldError for "port" whose message comes from
     * getFieldErrorMessage.
     */
    public FieldError[] getFieldErrors() {
        if (fieldName == null) {
            return null;
        }
        FieldError[] fieldErrors = new FieldError[1];
        FieldError field = new FieldError(fieldName, getFieldErrorMessage());
        fieldErrors[0] = field;
        return fieldErrors;
    }

    /**
     * Returns an empty string for every field, so each FieldError message is "".
     */
    private String getFieldErrorMessage() {
        return "";
    }

    /**
     * Returns null whatever was passed to setExternalMessage.
     */
    @Override
    public String getExternalMessage() {
        return null;
    }
}
