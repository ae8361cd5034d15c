// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.exceptions;

public enum DcmErrorCode {
	GENERIC_DCM_ERROR(0x8f000000L),
	DCM_COMMUNICATION_ERROR(0x00010000L),
	DCM_ENTITY_ALREADY_DEFINED_ERROR(0x00030000L),
	DCM_ILLEGAL_ID_ERROR(0x000a0000L),
	DCM_ILLEGAL_QUERY_ERROR(0x000c0000L),
	DCM_NOT_SUPPORT_ERROR(0x00120000L);

	private final long value;

	DcmErrorCode(long value) { this.value = value; }
	public long value() { return value; }

	public static String getType(long code) throws DcmEnumerationException {
		checkFamily(code);
		for (DcmErrorCode c : values()) {
			if (c != GENERIC_DCM_ERROR && c.value == (code & 0x00ff0000L)) return c.name();
		}
		throw new DcmEnumerationException(code, String.format("Unknown error type in 0x%x", code));
	}

	public static String getApi(long code) throws DcmEnumerationException {
		checkFamily(code);
		return String.format("API 0x%02x", (code >> 8) & 0xff);
	}

	static void checkFamily(long code) throws DcmEnumerationException {
		if ((code & 0xff000000L) != GENERIC_DCM_ERROR.value) {
			throw new DcmEnumerationException(code, String.format("Not a DCM error code: 0x%x", code));
		}
	}
}
