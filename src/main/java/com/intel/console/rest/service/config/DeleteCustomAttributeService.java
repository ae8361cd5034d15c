/*
 * Deletes one custom attribute by id, writing an audit line with the attribute's current data
 * before asking CustomAttributeHandler to remove it.
 */
package com.intel.console.rest.service.config;

import com.intel.console.rest.Infrastructure.AAInterceptor;
import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.CustomAttribute;
import com.intel.console.server.dcModeling.CustomAttributeHandler;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.ActionLogger;

import org.springframework.stereotype.Service;

@Service
public class DeleteCustomAttributeService {

    public void deleteCustomAttribute(Integer attributeId) {
        // Read before removal so the log can hold the attribute's content; the log line is written
        // even if the removal then fails.
        CustomAttribute attributeData = GetCustomAttributeService.getCustomAttribute(attributeId);
        ActionLogger.info("username=" + AAInterceptor.getCurrentUserName() +
                ",action=removeCustomAttribute, attributeData=" + attributeData);

        try {
            // The handler takes an id array, so the single id is wrapped; stub failures become
            // INTERNAL_ERROR.
            CustomAttributeHandler.removeCustomAttribute(new int[] { attributeId });
        } catch (ConsoleStubException e) {
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }
    }

}
