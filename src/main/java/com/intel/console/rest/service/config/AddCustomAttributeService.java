/*
 * Validates a custom attribute request, registers it through CustomAttributeHandler, then reads
 * the full attribute list back to return the stored record. Name and type are checked first. The
 * type is case-normalized and matched against the string forms of the CustomAttributeType
 * constants. Handler errors are mapped to REST error codes. The returned object comes from
 * GetCustomAttributeService rather than from the input, so it carries whatever the store assigned,
 * such as its id.
 */
package com.intel.console.rest.service.config;

import com.intel.console.rest.Infrastructure.AAInterceptor;
import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.CustomAttribute;
import com.intel.console.server.dcModeling.CustomAttributeHandler;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.ActionLogger;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.constants.CustomAttributeType;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class AddCustomAttributeService {

    /**
     * Upper bound on the name length in characters; a 129-character name fails with INTERNAL_ERROR
     * rather than a name-specific code.
     */
    public static final int MAX_CUSTOM_ATTR_NAME = 128;

    /**
     * String forms of every CustomAttributeType constant, built once when the class loads; the
     * normalized request type must equal one of these exactly.
     */
    private static final List<String> CustomAttributeTypes =
            Arrays.stream(com.intel.dcm.api.constants.CustomAttributeType.values())
                    .map(X -> X.toString())
                    .collect(Collectors.toList());

    public CustomAttribute addCustomAttribute(CustomAttribute customAttribute) {
        if (customAttribute.getName() == null || customAttribute.getName().length() == 0) {
            throw new RestException(ErrorCode.CUSTOM_ATTR_NAME_IS_REQUIRED);
        } else {
            if (customAttribute.getName().length() > MAX_CUSTOM_ATTR_NAME) {
                throw new RestException(ErrorCode.INTERNAL_ERROR);
            }
        }

        if (customAttribute.getType() == null || customAttribute.getType().length() == 0) {
            throw new RestException(ErrorCode.TYPE_IS_REQUIRED);
        } else {
            // Upper-cases the first character and lower-cases the rest, so "tEXT" becomes "Text";
            // a one-character type such as "x" becomes "X" because substring(1) is empty.
            customAttribute.setType(
                    customAttribute.getType().substring(0, 1).toUpperCase() +
                            customAttribute.getType().substring(1).toLowerCase());
            if (!CustomAttributeTypes.contains(customAttribute.getType())) {
                throw new RestException(ErrorCode.INVALID_TYPE);
            }
        }

        try {
            CustomAttributeHandler.addCustomAttribute(
                    customAttribute.getName(),
                    com.intel.dcm.api.constants.CustomAttributeType.valueOf(customAttribute.getType()));
        } catch (ConsoleIllegalArgumentException e) {
            // Duplicates are reported by whether the name clashes with a built-in or another
            // custom attribute; any other argument error becomes INTERNAL_ERROR.
            if (e.getErrorCode() == ConsoleErrorCode.ERR_DUP_BUILT_IN_ATTRIBUTE) {
                throw new RestException(ErrorCode.BUILT_IN_ATTRIBUTE_EXISTS);
            } else if (e.getErrorCode() == ConsoleErrorCode.ERR_DUP_CUSTOM_ATTRIBUTE) {
                throw new RestException(ErrorCode.CUSTOM_ATTRIBUTE_EXISTS);
            } else {
                throw new RestException(ErrorCode.INTERNAL_ERROR);
            }
        } catch (ConsoleStubException e) {
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }

        // look up the stored attribute by name to return it with its assigned id
        List<CustomAttribute> allcustomAttribute = GetCustomAttributeService.getAllCustomAttribute();
        // Matches by exact, case-sensitive name and returns the first hit; the audit line is
        // written only once the stored record is found.
        for (CustomAttribute CA : allcustomAttribute) {
            if (CA.getName().equals(customAttribute.getName())) {
                ActionLogger.info("username=" + AAInterceptor.getCurrentUserName() +
                        ",action=addCustomAttribute, " + CA.toString());
                return CA;
            }
        }

        // Reached when the add call returned normally but no listed attribute has the requested
        // name.
        throw new RestException(ErrorCode.INTERNAL_ERROR);
    }
}
