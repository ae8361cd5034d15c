/*
 * Checked exception for failures in the database maintenance check. The message-only constructor
 * sets the error code to ERR_UNKNOWN.
 */
package com.intel.console.server.exception;

public class ConsoleDbMaintainCheckException extends ConsoleException {

    private static final long serialVersionUID = 3752189360413879211L;

    @Deprecated
    public ConsoleDbMaintainCheckException(String message) {
        super(message);
    }

    public ConsoleDbMaintainCheckException(String message, int errorCode) {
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
