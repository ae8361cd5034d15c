/*
 * Checked exception for I/O failures. Its external message is always null.
 */
package com.intel.console.server.exception;

public class ConsoleIoException extends ConsoleException {

    private static final long serialVersionUID = -7004551782320479477L;

    @Deprecated
    public ConsoleIoException(String message) {
        super(message);
    }

    /**
     * The error code stays at the int default of 0, because the parent constructor with a cause
     * and no code does not set it.
     */
    @Deprecated
    public ConsoleIoException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConsoleIoException(String message, int errorCode) {
        super(message, errorCode);
    }

    public ConsoleIoException(String message, Throwable cause, int errorCode) {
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
