/*
 * Creates logical groups and links devices to them, turning failures from the data-center model
 * and stub layers into RestException error codes. add checks the name with validateAdd and builds
 * an AddEditGroupInfo. It then creates the group through DcModel, logs the action under the
 * current user and returns the caller's object with the new id filled in. addDevice checks both
 * ids and both entity types before touching the association, then reads the device back through
 * the injected GetDeviceService.
 */
package com.intel.console.rest.service.logicalGroup;

import com.intel.console.rest.Infrastructure.AAInterceptor;
import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.DeviceInfo;
import com.intel.console.rest.model.IdInfo;
import com.intel.console.rest.model.LogicalGroupInfo;
import com.intel.console.rest.service.device.GetDeviceService;
import com.intel.console.server.bean.IdResponse;
import com.intel.console.server.bean.dcModel.AddEditGroupInfo;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.dcModeling.DcModelAction;
import com.intel.console.server.dcModeling.DcModelActionLogger;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The type Add logical group service.
 */
@Service
public class AddLogicalGroupService {
    /**
     * Used only by addDevice, to return the device's current view after it is associated.
     */
    @Autowired
    private GetDeviceService getDeviceService;

    /**
     * Add logical group.
     *
     * @param logicalGroupInfo the logical group info
     * @return the logical group info
     * @throws RestException the rest exception
     */
    public LogicalGroupInfo add(LogicalGroupInfo logicalGroupInfo) throws RestException {
        // A null name fails with NAME_IS_REQUIRED and a blank one such as "  " fails with
        // INVALID_NAME, both before anything is created.
        this.validateAdd(logicalGroupInfo);
        AddEditGroupInfo groupInfo = new AddEditGroupInfo();
        groupInfo.setName(logicalGroupInfo.getName());
        groupInfo.setType(EntityType.LOGICAL_GROUP.toString());
        // Every new logical group gets the fixed parent id -2; the request does not supply one.
        groupInfo.setParentId(-2);
        if (logicalGroupInfo.getDescription() != null) {
            groupInfo.setDescription(logicalGroupInfo.getDescription());
        }
        try {
            IdResponse res = DcModel.addGroup(groupInfo);
            // The same request object is returned, so its id becomes the one assigned by DcModel.
            logicalGroupInfo.setId(res.getId());
            DcModelActionLogger.logAddGroup(AAInterceptor.getCurrentUserName(), res.getId(), groupInfo);
        } catch (ConsoleIllegalArgumentException e) {
            throw new RestException(ErrorCode.INVALID_PARAMETER, e.getMessage());
        } catch (ConsoleStubException e) {
            throw new RestException(ErrorCode.INTERNAL_ERROR, e.getMessage());
        }
        return logicalGroupInfo;
    }

    public DeviceInfo addDevice(Integer logicaGroupId, IdInfo deviceId) throws RestException {
        // Null or non-positive ids are reported as TARGET_NOT_EXISTED without any stub call; for
        // example, a device id of 0 fails here.
        if (deviceId == null || deviceId.getId() == null || deviceId.getId() <= 0 ||
                logicaGroupId == null || logicaGroupId <= 0) {
            throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
        }

        try {
            String type = DcmStub.getEntityProperty(logicaGroupId, EntityProperty.ENTITY_TYPE);
            // A null type from the stub compares false here, so an unknown entity is reported as
            // NOT_A_GROUP; the device check below works the same way.
            if (!(EntityType.LOGICAL_GROUP.name().equalsIgnoreCase(type))) {
                throw new RestException(ErrorCode.NOT_A_GROUP);
            }

            type = DcmStub.getEntityProperty(deviceId.getId(), EntityProperty.ENTITY_TYPE);
            if (!(EntityType.NODE.name().equalsIgnoreCase(type) ||
                    EntityType.ENCLOSURE.name().equalsIgnoreCase(type))) {
                throw new RestException(ErrorCode.NOT_A_DEVICE);
            }

            try {
                DcmStub.disassociateEntity(logicaGroupId, deviceId.getId());
            } catch (ConsoleStubException ex) {
                // a failed disassociation is ignored
            }

            // The association is logged before associateEntity runs, so the log entry is written
            // even if that call then fails.
            DcModelActionLogger.logAssociationAction(
                    AAInterceptor.getCurrentUserName(), DcModelAction.Associate, deviceId.getId(), logicaGroupId);

            DcmStub.associateEntity(logicaGroupId, deviceId.getId());

            return getDeviceService.get(deviceId.getId());
        } catch (ConsoleStubException ex) {
            // Any stub failure in the block, including one from the type lookups or
            // associateEntity, maps to TARGET_NOT_EXISTED only for ERR_SDK_INVALID_ID and to
            // INTERNAL_ERROR otherwise.
            throw new RestException(ex.getErrorCode() == ConsoleErrorCode.ERR_SDK_INVALID_ID ? ErrorCode.TARGET_NOT_EXISTED : ErrorCode.INTERNAL_ERROR);
        }
    }

    /**
     * Validate add.
     *
     * @param logicalGroupInfo the logical group info
     * @throws RestException the rest exception
     */
    public void validateAdd(LogicalGroupInfo logicalGroupInfo) throws RestException {
        if (logicalGroupInfo.getName() == null) {
            throw new RestException(ErrorCode.NAME_IS_REQUIRED);
        }

        if (logicalGroupInfo.getName().trim().isEmpty()) {
            throw new RestException(ErrorCode.INVALID_NAME);
        }
    }
}
