// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.sso;

import com.intel.dcm.api.exceptions.DcmException;

public class DcmSSONoAvailablePortException extends DcmException {
	private static final long serialVersionUID = 1L;

	public DcmSSONoAvailablePortException(long errorCode, String message) { super(errorCode, message); }
}
