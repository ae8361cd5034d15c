/*
 * Unchecked exception for invalid state, built on ConsoleRuntimeException, so callers need not
 * declare it.
 */
package com.intel.console.server.exception;

public class ConsoleIllegalStateException extends ConsoleRuntimeException {

    private static final long serialVersionUID = -113492701745551455L;

    @Deprecated
    public ConsoleIllegalStateException(String message) {
        super(message);
    }

    /**
     * The error code stays at the int default of 0, because the parent constructor with a cause
     * and no code does not set it.
     */
    @Deprecated
    public ConsoleIllegalStateException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConsoleIllegalStateException(String message, int errorCode) {
        super(message, errorCode);
    }

    public ConsoleIllegalStateException(String message, Throwable cause, int errorCode) {
        super(message, cause, errorCode);
    }

    /**
     * Returns null whatever was passed to setExternalMessage.
     */
    @Override
    public String getExternalMessage() {
        return null;
    }
}
