/*
 * Checked exception for rate-limit violations. Every constructor takes an explicit error code.
 */
package com.intel.console.server.exception;

public class ConsoleRateLimitExceededException extends ConsoleException {

    private static final long serialVersionUID = -1726168933709490850L;

    public ConsoleRateLimitExceededException(String message, int errorCode) {
        super(message, errorCode);
    }

    public ConsoleRateLimitExceededException(String message, Throwable cause, int errorCode) {
        super(message, cause, errorCode);
    }

    /**
     * Returns the text from setExternalMessage when one is set; otherwise it returns "Rate limit
     * exceeded".
     */
    @Override
    public String getExternalMessage() {
        if (externalMessage != null) {
            return externalMessage;
        } else {
            return "Rate limit exceeded";
        }
    }
}
