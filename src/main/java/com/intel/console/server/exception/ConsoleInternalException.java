/*
 * Unchecked exception for internal errors. Its client-facing text defaults to a fixed generic
 * phrase.
 */
package com.intel.console.server.exception;

/**
 * This exception is being thrown when there is internal error.
 */
public class ConsoleInternalException extends ConsoleRuntimeException {

    private static final long serialVersionUID = -2920530841077121027L;
    /**
     * The fallback text used by getExternalMessage and by the constructors that wrap another
     * exception.
     */
    private static final String DEFAULT_EXTERNAL_MESSAGE = "Unexpected exception";

    @Deprecated
    public ConsoleInternalException(String message, Throwable cause) {
        super(message, cause);
    }

    @Deprecated
    public ConsoleInternalException(String message) {
        super(message);
    }

    /**
     * Copies only public text, never the exception itself. A ConsoleInternalException passes on
     * its external message; any other exception, or null, gives "Unexpected exception". No cause
     * is kept, and the error code is ERR_UNKNOWN.
     */
    @Deprecated
    public ConsoleInternalException(Exception e) {
        this(e != null && e instanceof ConsoleInternalException ? ((ConsoleInternalException) e).getExternalMessage() : DEFAULT_EXTERNAL_MESSAGE);
    }

    public ConsoleInternalException(String message, Throwable cause, int errorCode) {
        super(message, cause, errorCode);
    }

    public ConsoleInternalException(String message, int errorCode) {
        super(message, errorCode);
    }

    /**
     * Uses the same message rule as the constructor above, but sets the error code that is passed
     * in.
     */
    public ConsoleInternalException(Exception e, int errorCode) {
        this(e != null && e instanceof ConsoleInternalException ? ((ConsoleInternalException) e).getExternalMessage() : DEFAULT_EXTERNAL_MESSAGE, errorCode);
    }

    /**
     * Returns the text from setExternalMessage when one is set; otherwise it returns "Unexpected
     * exception".
     */
    @Override
    public String getExternalMessage() {
        if (externalMessage != null) {
            return externalMessage;
        } else {
            return DEFAULT_EXTERNAL_MESSAGE;
        }
    }
}
