// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.exceptions;

public class DcmErrorReasonHelper {
	public static String getReason(long code) throws DcmEnumerationException {
		DcmErrorCode.checkFamily(code);
		return String.format("Reason 0x%02x", code & 0xff);
	}
}
