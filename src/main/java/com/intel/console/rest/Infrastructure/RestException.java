package com.intel.console.rest.Infrastructure;

import org.springframework.http.HttpStatus;

/**
 * Thrown by the REST services; ExceptionAdvice answers it with an ExceptionObject holding the
 * error code name and the message, under the exception's status. Without a given status the
 * answer is 400, as for the other errors ExceptionAdvice handles; without a given message it is
 * the error code's own text.
 */
public class RestException extends RuntimeException {

    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 4376598163957216731L;

    private final ErrorCode errorCode;
    private final String errorMessage;
    private final HttpStatus status;

    /**
     * errorCode must not be null here, since its message is read at once.
     */
    public RestException(ErrorCode errorCode) {
        this(errorCode, errorCode.getMessage(), HttpStatus.BAD_REQUEST);
    }

    public RestException(ErrorCode errorCode, HttpStatus status) {
        this(errorCode, errorCode.getMessage(), status);
    }

    public RestException(ErrorCode errorCode, String errorMessage) {
        this(errorCode, errorMessage, HttpStatus.BAD_REQUEST);
    }

    public RestException(ErrorCode errorCode, String errorMessage, HttpStatus status) {
        // Passing the message up makes getMessage() return the same text as getErrorMessage().
        super(errorMessage);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.status = status;
    }

    /**
     * @return the name of the error code, as sent to the client
     */
    public String getErrorCode() {
        // A null errorCode given to the three-argument constructor fails here, not at
        // construction.
        return errorCode.toString();
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public HttpStatus getStatus() {
        return status;
    }
}
