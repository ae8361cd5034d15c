/*
 * Checked exception for configuration problems. The message-only constructor sets the error code
 * to ERR_UNKNOWN.
 */
package com.intel.console.server.exception;

public class ConsoleConfigException extends ConsoleException {

    private static final long serialVersionUID = -563499598494922330L;

    @Deprecated
    public ConsoleConfigException(String message) {
        super(message);
    }

    public ConsoleConfigException(String message, int errorCode) {
        super(message, errorCode);
    }

    /**
     * Returns null whatever was passed to setExternalMessage.
     */
    @Override
    public String getExternalMessage() {
        return null;
    }
}
