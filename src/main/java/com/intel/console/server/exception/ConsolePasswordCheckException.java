/*
 * Checked exception for failed password checks. The message-only constructor sets the error code
 * to ERR_UNKNOWN.
 */
package com.intel.console.server.exception;

public class ConsolePasswordCheckException extends ConsoleException {

    private static final long serialVersionUID = -9038819860988025719L;

    @Deprecated
    public ConsolePasswordCheckException(String message) {
        super(message);
    }

    public ConsolePasswordCheckException(String message, int errorCode) {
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
