/*
 * Checked exception for database failures. Its external message is always null.
 */
package com.intel.console.server.exception;

public class ConsoleDbException extends ConsoleException {

    private static final long serialVersionUID = -2812847339260225052L;

    /**
     * The error code is set to ERR_UNKNOWN.
     */
    @Deprecated
    public ConsoleDbException(String message) {
        super(message);
    }

    public ConsoleDbException(String message, int errorCode) {
        super(message, errorCode);
    }

    /**
     * ConsoleException's message-and-cause constructor does not set the error code, so it stays at
     * the int default of 0, not ERR_UNKNOWN.
     */
    @Deprecated
    public ConsoleDbException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConsoleDbException(String message, Throwable cause, int errorCode) {
        super(message, cause, errorCode);
    }

    @Override
    public String getExternalMessage() {
        return null;
    }
}
