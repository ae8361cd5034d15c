/*
 * Checked exception for failed authentication. The message-only constructor leaves the error code
 * at ERR_UNKNOWN.
 */
package com.intel.console.server.exception;

public class ConsoleAuthenticationFail extends ConsoleException {

    private static final long serialVersionUID = 6904849325634322717L;

    @Deprecated
    public ConsoleAuthenticationFail(String message) {
        super(message);
    }

    public ConsoleAuthenticationFail(String message, int errorCode) {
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
