package com.intel.console.server.exception;

/**
 * This exception is being thrown when the CSRF Token check is failing.
 */
public class ConsoleCSRFCheckException extends ConsoleException {

	private static final long serialVersionUID = -5567983939287999127L;

	public ConsoleCSRFCheckException(String message, int errorCode) {
		super(message, errorCode);
	}

	public ConsoleCSRFCheckException(String message, Throwable cause, int errorCode) {
		super(message, cause, errorCode);
	}

	@Override
	public String getExternalMessage() {
		return null;
	}

}
