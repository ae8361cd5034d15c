/*
 * Checked exception for license validation failures. It has a fixed client-facing fallback text.
 */
package com.intel.console.server.exception;

public class ConsoleInvalidLicenseException extends ConsoleException {

    private static final long serialVersionUID = -6053338623167149794L;

    @Deprecated
    public ConsoleInvalidLicenseException(String message) {
        super(message);
    }

    /**
     * The error code stays at the int default of 0, because the parent constructor with a cause
     * and no code does not set it.
     */
    @Deprecated
    public ConsoleInvalidLicenseException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConsoleInvalidLicenseException(String message, int errorCode) {
        super(message, errorCode);
    }

    public ConsoleInvalidLicenseException(String message, Throwable cause, int errorCode) {
        super(message, cause, errorCode);
    }

    /**
     * Returns the text from setExternalMessage when one is set; otherwise it returns "Invalid
     * license".
     */
    @Override
    public String getExternalMessage() {
        if (externalMessage != null) {
            return externalMessage;
        } else {
            return "Invalid license";
        }
    }
}
