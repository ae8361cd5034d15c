/*
 * Checked exception for files in an illegal format. It has a fixed client-facing fallback text.
 */
package com.intel.console.server.exception;

public class ConsoleFileFormatException extends ConsoleException {

    private static final long serialVersionUID = -894370230191823070L;

    @Deprecated
    public ConsoleFileFormatException(String message) {
        super(message);
    }

    public ConsoleFileFormatException(String message, int errorCode) {
        super(message, errorCode);
    }

    /**
     * The error code stays at the int default of 0, because the parent constructor with a cause
     * and no code does not set it.
     */
    @Deprecated
    public ConsoleFileFormatException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConsoleFileFormatException(String message, Throwable cause, int errorCode) {
        super(message, cause, errorCode);
    }

    /**
     * Returns the text from setExternalMessage when one is set; otherwise it returns "Illegal file
     * format".
     */
    @Override
    public String getExternalMessage() {
        if (externalMessage != null) {
            return externalMessage;
        } else {
            return "Illegal file format";
        }
    }
}
