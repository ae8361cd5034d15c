package com.intel.console.server.exception;

/**
 * This exception is thrown when a user tries to Authenticate the object which they do not have permission.
 */
public class ConsoleAuthCheckException extends ConsoleException {

    private static final long serialVersionUID = 7497021855020224648L;

    @Deprecated
    public ConsoleAuthCheckException(String message) {
        super(message);
    }

    public ConsoleAuthCheckException(String message, int errorCode) {
        super(message, errorCode);
    }

    @Deprecated
    public ConsoleAuthCheckException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConsoleAuthCheckException(String message, Throwable cause, int errorCode) {
        super(message, cause, errorCode);
    }

    @Override
    public String getExternalMessage() {
        return null;
    }

}
