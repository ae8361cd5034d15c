/*
 * Renames an existing custom attribute. The request is validated, the current record is fetched
 * and the change is logged with the acting user before the handler writes it, and the record is
 * then re-read so the response shows the stored state. Handler errors are mapped to REST error
 * codes.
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

import org.springframework.stereotype.Service;

@Service
public class UpdateCustomAttributeService {

	public CustomAttribute updateCustomAttribute(CustomAttribute customAttribute) {

	    if(customAttribute.getName() == null || customAttribute.getName().length() == 0)
	        throw new RestException(ErrorCode.CUSTOM_ATTR_NAME_IS_REQUIRED);

        // Only the name can change; a supplied type is rejected rather than ignored.
        if(customAttribute.getType() != null)
            throw new RestException(ErrorCode.TYPE_IS_NOT_UPDATED);

        // Names longer than 128 characters are rejected, with INTERNAL_ERROR as the code.
        if(customAttribute.getName().length() > 128)
            throw new RestException(ErrorCode.INTERNAL_ERROR);

        // Fetching first makes an unknown id fail with TARGET_NOT_EXISTED before anything is
        // logged or written.
        CustomAttribute oldData = GetCustomAttributeService.getCustomAttribute(customAttribute.getId());

        ActionLogger.info("username="+AAInterceptor.getCurrentUserName()+", action=updateCustomAttribute, newData="+customAttribute+", oldData="+oldData);

        try {
            CustomAttributeHandler.updateCustomAttribute(customAttribute.getId(),customAttribute.getName());
        } catch (ConsoleIllegalArgumentException e) {
            // Duplicate names are told apart: a clash with a built-in attribute and a clash with
            // another custom attribute get distinct codes, and every other argument error becomes
            // INTERNAL_ERROR.
            if(e.getErrorCode() == ConsoleErrorCode.ERR_DUP_BUILT_IN_ATTRIBUTE)
                throw new RestException(ErrorCode.BUILT_IN_ATTRIBUTE_EXISTS);
            else if(e.getErrorCode() == ConsoleErrorCode.ERR_DUP_CUSTOM_ATTRIBUTE)
                throw new RestException(ErrorCode.CUSTOM_ATTRIBUTE_EXISTS);
            else
                throw new RestException(ErrorCode.INTERNAL_ERROR);
        } catch (ConsoleStubException e) {
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }

        return GetCustomAttributeService.getCustomAttribute(customAttribute.getId());
    }
}
