/*
 * Checked exception for missing files. It has a fixed client-facing fallback text.
 */
package com.intel.console.server.exception;

public class ConsoleFileNotFoundException extends ConsoleException {

    private static final long serialVersionUID = -7845436740781657638L;

    @Deprecated
    public ConsoleFileNotFoundException(String message) {
        super(message);
    }

    /**
     * The error code stays at the int default of 0, because the parent constructor with a cause
     * and no code does not set it.
     */
    @Deprecated
    public ConsoleFileNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConsoleFileNotFoundException(String message, int errorCode) {
        super(message, errorCode);
    }

    public ConsoleFileNotFoundException(String message, Throwable cause, int errorCode) {
        super(message, cause, errorCode);
    }

    /**
     * Returns the text from setExternalMessage when one is set; otherwise it returns "File not
     * found.".
     */
    @Override
    public String getExternalMessage() {
        if (externalMessage != null) {
            return externalMessage;
        } else {
            return "File not found.";
        }
    }
}
