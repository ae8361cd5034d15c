package com.intel.console.server.exception;

/**
 * This exception is being thrown when there is a session expired.
 */
public class ConsoleSessionExpiredException extends ConsoleException {

    private static final long serialVersionUID = -6817364436050912536L;

    @Deprecated
    public ConsoleSessionExpiredException(String message) {
        super(message);
    }

    public ConsoleSessionExpiredException(String message, int errorCode) {
        super(message, errorCode);
    }

    @Override
    public String getExternalMessage() {
        return null;
    }

}
