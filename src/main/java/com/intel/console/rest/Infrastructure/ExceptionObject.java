package com.intel.console.rest.Infrastructure;

/**
 * The JSON body of a REST error: the error code name and its message.
 */
public class ExceptionObject {
    private String errorCode;
    private String errorMessage;

    /**
     * Both values are fixed here; the class has no setters, so they cannot change afterwards.
     */
    public ExceptionObject(String errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
