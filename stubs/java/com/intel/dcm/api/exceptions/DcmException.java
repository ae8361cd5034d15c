// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.exceptions;

public class DcmException extends Exception {
	private static final long serialVersionUID = 1L;
	private final long errorCode;

	public DcmException(long errorCode, String message) { super(message); this.errorCode = errorCode; }
	public long getErrorCode() { return errorCode; }
}
