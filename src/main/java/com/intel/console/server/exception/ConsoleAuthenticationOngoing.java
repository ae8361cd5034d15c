/*
 * Checked exception for an authentication that is still in progress. The message-only constructor
 * sets the error code to ERR_UNKNOWN.
 */
package com.intel.console.server.exception;

public class ConsoleAuthenticationOngoing extends ConsoleException {

	private static final long serialVersionUID = 402840685839257863L;

    @Deprecated
    public ConsoleAuthenticationOngoing(String message) {
		super(message);
	}

    public ConsoleAuthenticationOngoing(String message, int errorCode) {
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
