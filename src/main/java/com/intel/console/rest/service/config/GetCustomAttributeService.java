/*
 * Exposes custom attribute definitions to the REST layer as CustomAttribute models, and finds one
 * by id by scanning the full enumeration. A ConsoleStubException from the handler becomes a
 * RestException with INTERNAL_ERROR that carries the handler's message.
 */
package com.intel.console.rest.service.config;

import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.CustomAttribute;
import com.intel.console.server.dcModeling.CustomAttributeHandler;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.dcm.api.helpers.CustomAttributeDef;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class GetCustomAttributeService {

    public static List<CustomAttribute> getAllCustomAttribute() {
        List<CustomAttribute> ret = new ArrayList<CustomAttribute>();
        CustomAttributeDef[] customAttributeDefs = null;
        try {
            customAttributeDefs = CustomAttributeHandler.enumerateCustomAttributes(false);
        } catch (ConsoleStubException e) {
            throw new RestException(ErrorCode.INTERNAL_ERROR, e.getMessage());
        }
        // A null or empty enumeration yields an empty list rather than an error.
        if (customAttributeDefs != null && customAttributeDefs.length > 0) {
            for (CustomAttributeDef item : customAttributeDefs) {
                // The type is passed as its enum constant name, so the model carries a string.
                ret.add(new CustomAttribute(item.getId(), item.getName(), item.getType().name()));
            }
        }

        return ret;
    }

    /**
     * Each call re-enumerates every attribute and scans the result in order; an id with no match
     * raises TARGET_NOT_EXISTED.
     */
    public static CustomAttribute getCustomAttribute(Integer attributeId) {
        List<CustomAttribute> allCustomAttribute = getAllCustomAttribute();
        for (CustomAttribute item : allCustomAttribute) {
            if (item.getId() == attributeId) {
                return item;
            }
        }
        throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
    }

}
