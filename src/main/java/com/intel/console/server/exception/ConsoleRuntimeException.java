/*
 * Unchecked counterpart of ConsoleException, with the same error code, external message and
 * separate-cause scheme. It offers no public setter for the error code.
 */
package com.intel.console.server.exception;

import com.intel.console.server.infrastructure.ConsoleErrorCode;

public abstract class ConsoleRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 7318654827881217184L;

    protected String externalMessage;
    int errorCode;

    /**
     * Starts as this, which means no cause was given, and getCause maps that to null. Being
     * transient, it reads as null after deserialization.
     */
    private transient Throwable dcmCause = this;

    public ConsoleRuntimeException(String message) {
        super(message);
        errorCode = ConsoleErrorCode.ERR_UNKNOWN;
    }

    public ConsoleRuntimeException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public ConsoleRuntimeException(String message, Throwable cause) {
        // Throwable gets a null cause while the real one is kept in dcmCause. The error code stays
        // at 0.
        super(message, null);
        dcmCause = cause;
    }

    public ConsoleRuntimeException(String message, Throwable cause, int errorCode) {
        super(message, null);
        dcmCause = cause;
        this.errorCode = errorCode;
    }

    abstract public String getExternalMessage();

    public void setExternalMessage(String msg) {
        externalMessage = msg;
    }

    /**
     * Returns the stored cause, or null when only the this marker is present.
     */
    @Override
    public Throwable getCause() {
        return dcmCause == this ? null : dcmCause;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
