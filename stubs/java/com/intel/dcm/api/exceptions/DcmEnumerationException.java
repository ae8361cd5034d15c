// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.exceptions;

public class DcmEnumerationException extends DcmException {
	private static final long serialVersionUID = 1L;

	public DcmEnumerationException(long errorCode, String message) { super(errorCode, message); }
}
