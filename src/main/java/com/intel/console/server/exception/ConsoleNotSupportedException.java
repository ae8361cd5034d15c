/*
 * Unchecked exception for unsupported operations. The Excel row-limit check throws it to stop SAX
 * parsing mid-sheet.
 */
package com.intel.console.server.exception;

public class ConsoleNotSupportedException extends ConsoleRuntimeException {

    private static final long serialVersionUID = 8861655040750046823L;

    @Deprecated
    public ConsoleNotSupportedException(String message) {
        super(message);
    }

    public ConsoleNotSupportedException(String message, int errorCode) {
        super(message, errorCode);
    }

    /**
     * Returns the text from setExternalMessage when one is set; otherwise it returns "Not
     * supported".
     */
    @Override
    public String getExternalMessage() {
        if (externalMessage != null) {
            return externalMessage;
        } else {
            return "Not supported";
        }
    }
}
