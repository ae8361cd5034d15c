/*
 * Checked exception for anti-XSS policy failures. Its four constructors pass straight through to
 * ConsoleException, and it never exposes a client-facing message.
 */
package com.intel.console.server.exception;

public class ConsoleAntiXssPolicyException extends ConsoleException {

    private static final long serialVersionUID = -6688477151291607134L;

    public ConsoleAntiXssPolicyException(String message) {
        super(message);
    }

    public ConsoleAntiXssPolicyException(String message, int errorCode) {
        super(message, errorCode);
    }

    public ConsoleAntiXssPolicyException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConsoleAntiXssPolicyException(String message, Throwable cause, int errorCode) {
        super(message, cause, errorCode);
    }

    /**
     * Returns null even after setExternalMessage has been called, so this exception never supplies
     * user-facing text.
     */
    @Override
    public String getExternalMessage() {
        return null;
    }
}
