/*
 * Checked exception raised when a call to the remote performance service fails; it keeps a message
 * and cause and reports no external message.
 */
package com.intel.console.server.appperf;

import com.intel.console.server.exception.ConsoleException;

public class JVServiceException extends ConsoleException {
	private static final long serialVersionUID = -4348975863333902013L;

	public JVServiceException(String message, Throwable throwable) {
		super(message, throwable);
	}

	public JVServiceException(String message) {
		super(message);
	}

	@Override
	public String getExternalMessage() {
		return null;
	}
}
