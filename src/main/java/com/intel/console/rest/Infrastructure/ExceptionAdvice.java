/*
 * Turns exceptions raised while serving REST requests into ExceptionObject responses that hold a
 * code string and a message. Spring routes each exception to the closest matching handler here.
 * Three overridden ResponseEntityExceptionHandler hooks cover type mismatches, unreadable bodies
 * and missing parameters. A RestException handler passes through that exception's own code,
 * message and status, and a catch-all takes everything else. Each handler logs through AppLogger
 * first, and all except the RestException one answer 400.
 */
package com.intel.console.rest.Infrastructure;

import com.intel.console.server.infrastructure.AppLogger;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.TypeMismatchException;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

@ControllerAdvice
public class ExceptionAdvice  extends ResponseEntityExceptionHandler{
    /**
     * Maps a request parameter name to the code reported when that parameter is missing; keys
     * match exactly, case included, and the map is only read after the static block fills it.
     */
    private static final Map<String, ErrorCode> parameterMissErrorCodes = new HashMap<>();

    static {
        parameterMissErrorCodes.put("startDateTime", ErrorCode.START_TIME_IS_REQUIRED);
        parameterMissErrorCodes.put("top", ErrorCode.TOP_PARAMTER_IS_REQUIRED);
        parameterMissErrorCodes.put("oid", ErrorCode.OID_IS_REQUIRED);
        parameterMissErrorCodes.put("measurementType",ErrorCode.QUERY_TYPE_IS_REQUIRED);
        parameterMissErrorCodes.put("entityId",ErrorCode.TARGET_NOT_EXISTED);

    }
    /**
     * Spring's suggested status is ignored: any value that fails type conversion yields 400 with
     * the generic INVALID_PARAMETER, and the details go only to the log.
     */
    @Override
    protected ResponseEntity<Object> handleTypeMismatch(TypeMismatchException ex, HttpHeaders headers,
        HttpStatus status, WebRequest request) {
        AppLogger.error("type mismatch error:" + ex.getMessage());
        return new ResponseEntity<>(
            new ExceptionObject(ErrorCode.INVALID_PARAMETER.toString(), ErrorCode.INVALID_PARAMETER.getMessage()),
            HttpStatus.BAD_REQUEST);
    }

    @ExceptionHandler(RestException.class)
    public ResponseEntity<ExceptionObject> handleRestException(
        RestException e) {
        AppLogger.error(e.getErrorMessage(), e);
        return new ResponseEntity<ExceptionObject>(
            new ExceptionObject(e.getErrorCode(), e.getErrorMessage()), e.getStatus());
    }

    /**
     * Catch-all for exceptions that no closer handler matches; the client gets INTERNAL_ERROR with
     * the exception's own message, which may be null.
     */
    @ExceptionHandler({Exception.class})
    public ResponseEntity<ExceptionObject> handleAllException(Exception e) {
        AppLogger.error(e.getMessage(), e);
        return new ResponseEntity<>(
                new ExceptionObject(ErrorCode.INTERNAL_ERROR.toString(), e.getMessage()),HttpStatus.BAD_REQUEST);
    }

    @Override
    protected ResponseEntity<Object> handleHttpMessageNotReadable(HttpMessageNotReadableException ex,
        HttpHeaders headers, HttpStatus status, WebRequest request) {
        AppLogger.error("syntax error:" + ex.getMessage());
        return new ResponseEntity<>(
            new ExceptionObject(ErrorCode.SYNTAX_ERROR.toString(), ErrorCode.SYNTAX_ERROR.getMessage()),
            HttpStatus.BAD_REQUEST);
    }


    @Override
    protected ResponseEntity<Object> handleMissingServletRequestParameter(MissingServletRequestParameterException ex,
        HttpHeaders headers, HttpStatus status, WebRequest request) {

        AppLogger.error("parameter missing error:" + ex.getMessage());
        // Example: a request without top gets code TOP_PARAMTER_IS_REQUIRED and the text "Top is
        // required", while a missing page parameter falls through to INVALID_PARAMETER below.
        if (parameterMissErrorCodes.containsKey(ex.getParameterName())) {
            return new ResponseEntity<>(new ExceptionObject(parameterMissErrorCodes.get(ex.getParameterName()).toString(),
                parameterMissErrorCodes.get(ex.getParameterName()).getMessage()), HttpStatus.BAD_REQUEST);
        }

        return new ResponseEntity<>(
            new ExceptionObject(ErrorCode.INVALID_PARAMETER.toString(), ErrorCode.INVALID_PARAMETER.getMessage()),
            HttpStatus.BAD_REQUEST);
    }
}
