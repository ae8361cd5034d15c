/*
 * Checked exception for hierarchy errors. The message-only constructor sets the error code to
 * ERR_UNKNOWN.
 */
package com.intel.console.server.exception;

public class ConsoleHierarchyException extends ConsoleException {

    private static final long serialVersionUID = -437590386484958425L;

    @Deprecated
    public ConsoleHierarchyException(String message) {
        super(message);
    }

    public ConsoleHierarchyException(String message, int errorCode) {
        super(message, errorCode);
    }

    /**
     * Returns null whatever was passed to setExternalMessage.
     */
    @Override
    public String getExternalMessage() {
        return null;
    }
}
