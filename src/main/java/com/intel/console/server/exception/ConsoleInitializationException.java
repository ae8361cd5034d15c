package com.intel.console.server.exception;

/**
 * Checked exception for failures during initialization. It can carry a reason and a location. When
 * no explicit text is set, its client-facing message is the reason's name.
 */
public class ConsoleInitializationException extends ConsoleException {

    private static final long serialVersionUID = 7529305064742991616L;
    /**
     * Stays null under the constructors without a reason; getExternalMessage then yields an empty
     * string.
     */
    private ConsoleInitializationExceptionReason reason;
    /**
     * Can be read through getLocation.
     */
    private String location;

    public enum ConsoleInitializationExceptionReason {
        INIT_NOT_COMPLETED,
        CONFIG_ERROR,
        MODULE,
        SNMP_PORT,
        RMI,
        ARGUMENTS,
        SECURITY,
        NONE,
        UNEXPECTED
    }

    @Deprecated
    public ConsoleInitializationException(String message) {
        super(message);
    }

    /**
     * The error code is ERR_UNKNOWN, since the parent's message-only constructor sets it.
     */
    @Deprecated
    public ConsoleInitializationException(String message, ConsoleInitializationExceptionReason reason, String location) {
        super(message);
        this.reason = reason;
        this.location = location;
    }

    public ConsoleInitializationException(String message, int errorCode) {
        super(message, errorCode);
    }

    public ConsoleInitializationException(String message, ConsoleInitializationExceptionReason reason, String location, int errorCode) {
        super(message, errorCode);
        this.reason = reason;
        this.location = location;
    }

    public String getLocation() {
        return location;
    }

    /**
     * Text from setExternalMessage takes precedence; otherwise the reason decides the result.
     */
    @Override
    public String getExternalMessage() {
        if (externalMessage != null) {
            return externalMessage;
        } else {
            return getExternalMessage(reason, location);
        }
    }

    /**
     * Gives the enum constant's name, so CONFIG_ERROR gives "CONFIG_ERROR", or an empty string
     * when no reason was set.
     */
    private static String getExternalMessage(ConsoleInitializationExceptionReason reason, String location) {
        return reason == null ? "" : reason.toString();
    }
}
