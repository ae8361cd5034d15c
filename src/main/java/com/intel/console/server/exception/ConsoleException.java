/*
 * Base of the checked console exceptions. It carries a numeric error code and an optional
 * client-facing message, and each subclass decides through getExternalMessage whether to expose
 * that message. The cause is kept in its own transient field rather than in Throwable's.
 */
package com.intel.console.server.exception;

import com.intel.console.server.infrastructure.ConsoleErrorCode;

public abstract class ConsoleException extends Exception {

    private static final long serialVersionUID = 4728887764646106959L;

    protected String externalMessage;
    int errorCode;
    /**
     * Starts as this, which means no cause was given, and getCause maps that to null. Being
     * transient, the field holds null after deserialization, so the cause is lost.
     */
    private transient Throwable cause = this;

    public ConsoleException(String message) {
        super(message);
        errorCode = ConsoleErrorCode.ERR_UNKNOWN;
    }

    public ConsoleException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public ConsoleException(String message, Throwable cause) {
        // Throwable gets a null cause while the real one is stored here. The error code is left at
        // 0, unlike the message-only constructor, which sets ERR_UNKNOWN.
        super(message, null);
        this.cause = cause;
    }

    public ConsoleException(String message, Throwable cause, int errorCode) {
        super(message, null);
        this.cause = cause;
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
        return cause == this ? null : cause;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
