/*
 * Checked exception for security failures such as key storage or SSL protocol problems. Its
 * client-facing message defaults to the reason's name.
 */
package com.intel.console.server.exception;

public class ConsoleSecurityException extends ConsoleException {

    private static final long serialVersionUID = 8505981989462081503L;
    /**
     * Stays null only if a caller passes null as the reason; getExternalMessage then gives an
     * empty string.
     */
    private ConsoleSecurityExceptionReason reason;

    public static enum ConsoleSecurityExceptionReason {
        NONE,
        KEY_STORAGE,
        KEY_ALREADY_EXISTS,
        ILLEGAL_METHOD,
        INIT,
        DEC_ENC_NAME,
        ATTEMPT_OVERWRITE_NON_DCM_FILE,
        SSL_PROTOCOL,
        KEY_INVALID,
        DB_STORAGE,
        DIGEST;
    }

    public ConsoleSecurityExceptionReason getReason() {
        return reason;
    }

    /**
     * The error code stays at 0, because the parent's message-and-cause constructor does not set
     * it.
     */
    @Deprecated
    public ConsoleSecurityException(String msg, ConsoleSecurityExceptionReason reason, Throwable cause) {
        super(msg, cause);

        this.reason = reason;
    }

    /**
     * The error code is ERR_UNKNOWN, set by the parent's message-only constructor.
     */
    @Deprecated
    public ConsoleSecurityException(String msg, ConsoleSecurityExceptionReason reason) {
        super(msg);

        this.reason = reason;
    }

    public ConsoleSecurityException(String msg, ConsoleSecurityExceptionReason reason, Throwable cause, int errorCode) {
        super(msg, cause, errorCode);

        this.reason = reason;
    }

    public ConsoleSecurityException(String msg, ConsoleSecurityExceptionReason reason, int errorCode) {
        super(msg, errorCode);

        this.reason = reason;
    }

    /**
     * Text from setExternalMessage wins; otherwise the reason's name is used, so KEY_INVALID gives
     * "KEY_INVALID".
     */
    @Override
    public String getExternalMessage() {
        if (externalMessage != null) {
            return externalMessage;
        } else {
            return reason == null ? "" : reason.toString();
        }
    }
}
