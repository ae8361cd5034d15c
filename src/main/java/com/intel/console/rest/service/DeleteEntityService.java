/*
 * Deletes a single group or device after checking that the id refers to that kind of entity,
 * writing the acting user's deletion to the model action log before changing the model.
 */
package com.intel.console.rest.service;

import com.intel.console.rest.Infrastructure.AAInterceptor;
import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.service.dc.GroupUtil;
import com.intel.console.rest.service.device.DeviceUtil;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.dcModeling.DcModelAction;
import com.intel.console.server.dcModeling.DcModelActionLogger;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.constants.EntityType;

import org.springframework.stereotype.Service;

@Service
public class DeleteEntityService {

    /**
     * GroupUtil.validateType runs outside the try, so what it throws reaches the caller unchanged.
     * If logging throws, the deletion is skipped; an invalid-id error maps to TARGET_NOT_EXISTED
     * and any other stub error to INTERNAL_ERROR.
     */
    public void deleteGroup(int entityId, EntityType entityType) throws RestException {
        // check if it is a group
        GroupUtil.validateType(entityId, entityType);

        try {
            DcModelActionLogger.logEntityAction(AAInterceptor.getCurrentUserName(), DcModelAction.DeleteGroup, entityId);
            DcModel.deleteGroups(new int[] {entityId});
        } catch (ConsoleStubException e) {
            // -1912471551: entity does not exist
            throw new RestException(e.getErrorCode() == ConsoleErrorCode.ERR_SDK_INVALID_ID ?
                    ErrorCode.TARGET_NOT_EXISTED : ErrorCode.INTERNAL_ERROR);
        }
    }

    public void deleteDevice(int entityId) throws RestException {
        // check if it is a device
        DeviceUtil.validateIsDevice(entityId);

        // Unlike deleteGroup, a logging failure here is only written to the application log, and
        // the device is still deleted.
        try {
            DcModelActionLogger.logEntityAction(AAInterceptor.getCurrentUserName(), DcModelAction.DeleteDevice, entityId);
        } catch (ConsoleStubException e) {
            AppLogger.error("An error was encountered while logging actions. " + e);
        }
        DcModel.deleteDevices(new int[] {entityId});
    }
}
