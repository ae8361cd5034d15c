// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.exceptions;

public class DcmEntityAlreadyDefinedException extends DcmException {
	private static final long serialVersionUID = 1L;
	private final String id;

	public DcmEntityAlreadyDefinedException(long errorCode, String message, String id) { super(errorCode, message); this.id = id; }
	public String getId() { return id; }
}
