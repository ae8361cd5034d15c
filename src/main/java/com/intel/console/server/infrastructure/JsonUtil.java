/*
 * Deserializes a JSON string into an instance of the given class using a freshly configured
 * Jackson ObjectMapper on every call, and turns any failure into a
 * ConsoleIllegalArgumentException.
 */
package com.intel.console.server.infrastructure;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.infrastructure.resource.ConsoleResource;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class JsonUtil {
    static public Object getObjFromJson(String jsonStr, Class requestObjClass) throws ConsoleIllegalArgumentException{
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            // Unknown JSON properties are ignored instead of failing the parse.
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            // Date fields are parsed with this pattern, where z expects a time zone such as UTC
            // directly after the seconds.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssz");
            objectMapper.setDateFormat(df);
            Object jobRequest = objectMapper.readValue(jsonStr, requestObjClass);
            return jobRequest;
        } catch (Throwable e) {
            AppLogger.error("Parse Json(" + jsonStr + ") failed with e" + e, e);
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("invalid_input"),
                    ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_FORMAT, ConsoleErrorCode.ERR_INVALID_OPERATION);
        }        
    }
}
