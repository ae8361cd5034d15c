// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.exceptions;

public class DcmDiscoverFailureException extends DcmException {
	private static final long serialVersionUID = 1L;
	private final Reason reason;

	public DcmDiscoverFailureException(long errorCode, String message, Reason reason) { super(errorCode, message); this.reason = reason; }
	public Reason getReason() { return reason; }

	public enum Reason { AUTHTICATION, CONNECT, TIMEOUT }
}
