/*
 * Changes an existing logical group's name and description and removes devices from it, mapping
 * stub, argument, database and I/O failures onto RestException codes. update runs validateUpdate
 * first, then sends only the fields the caller supplied. It reads the current group beforehand so
 * the audit log can record the old and new values. deleteDevice checks both ids and both entity
 * types before disassociating, and logs only after the disassociation returns.
 */
package com.intel.console.rest.service.logicalGroup;

import com.intel.console.rest.Infrastructure.AAInterceptor;
import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.LogicalGroupInfo;
import com.intel.console.rest.service.dc.GroupUtil;
import com.intel.console.server.bean.dcModel.AddEditGroupInfo;
import com.intel.console.server.bean.dcModel.ManageGroupResponse;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.dcModeling.DcModelAction;
import com.intel.console.server.dcModeling.DcModelActionLogger;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;

import java.io.IOException;

import org.springframework.stereotype.Service;

/**
 * The type Update logical group service.
 */
@Service
public class UpdateLogicalGroupService {

    /**
     * Update logical group.
     *
     * @param logicalGroupInfo the logical group info
     * @throws RestException the rest exception
     */
    public void update(LogicalGroupInfo logicalGroupInfo) throws RestException {
        this.validateUpdate(logicalGroupInfo);
        // Tracks whether the request carries any field to change; a request with both name and
        // description null ends without any model call.
        boolean hasValue = false;
        AddEditGroupInfo groupInfo = new AddEditGroupInfo();
        // The group is addressed by a one-element id array; name and description are copied below
        // only when they are non-null.
        groupInfo.setId(new int[]{logicalGroupInfo.getId()});
        groupInfo.setType(EntityType.LOGICAL_GROUP.toString());
        if (logicalGroupInfo.getName() != null) {
            groupInfo.setName(logicalGroupInfo.getName());
            hasValue = true;
        }

        if (logicalGroupInfo.getDescription() != null) {
            groupInfo.setDescription(logicalGroupInfo.getDescription());
            hasValue = true;
        }
        try {
            if (hasValue) {
                // The current values are read before the edit so the log can compare them with the
                // new ones; the type is set so that it matches groupInfo.
                AddEditGroupInfo oldGroupInfo = DcModel.getGroupEditInfo(new int[] { logicalGroupInfo.getId() });
                oldGroupInfo.setType(EntityType.LOGICAL_GROUP.toString());

                DcModelActionLogger.logEditGroup(AAInterceptor.getCurrentUserName(),
                        logicalGroupInfo.getId(), oldGroupInfo, groupInfo);
                ManageGroupResponse res = DcModel.editSingleGroup(groupInfo);
                // A non-empty failure id list is treated as a failure and reported as
                // INTERNAL_ERROR; a null or empty list counts as success.
                if (res.getFailureIdList() != null && res.getFailureIdList().length > 0) {
                    throw new RestException(ErrorCode.INTERNAL_ERROR);
                }
            }
        } catch (ConsoleStubException e) {
            // ERR_SDK_INVALID_ID becomes TARGET_NOT_EXISTED; every other stub error code becomes
            // INTERNAL_ERROR.
            throw new RestException(e.getErrorCode() == ConsoleErrorCode.ERR_SDK_INVALID_ID ?
                    ErrorCode.TARGET_NOT_EXISTED : ErrorCode.INTERNAL_ERROR);
        } catch (ConsoleIllegalArgumentException e) {
            throw new RestException(ErrorCode.INVALID_PARAMETER, e.getMessage());
        } catch (ConsoleDbException | IOException e) {
            throw new RestException(ErrorCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    /**
     * Delete device.
     *
     * @param logicaGroupId the logica group id
     * @param deviceId      the device id
     * @throws RestException the rest exception
     */
    public void deleteDevice(Integer logicaGroupId, Integer deviceId) throws RestException {
        // Null or non-positive ids fail as TARGET_NOT_EXISTED before any stub call.
        if (deviceId == null || deviceId <= 0 ||
                logicaGroupId == null || logicaGroupId <= 0) {
            throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
        }

        try {
            String type = DcmStub.getEntityProperty(logicaGroupId, EntityProperty.ENTITY_TYPE);
            // A null type from the stub compares false, so a missing entity gives NOT_A_GROUP or
            // NOT_A_DEVICE rather than an exception.
            if (!(EntityType.LOGICAL_GROUP.name().equalsIgnoreCase(type))) {
                throw new RestException(ErrorCode.NOT_A_GROUP);
            }

            type = DcmStub.getEntityProperty(deviceId, EntityProperty.ENTITY_TYPE);
            if (!(EntityType.NODE.name().equalsIgnoreCase(type) ||
                    EntityType.ENCLOSURE.name().equalsIgnoreCase(type))) {
                throw new RestException(ErrorCode.NOT_A_DEVICE);
            }

            DcmStub.disassociateEntity(logicaGroupId, deviceId);

            // Unlike addDevice, the action is logged after the disassociation, so a failed removal
            // leaves no log entry.
            DcModelActionLogger.logAssociationAction(
                    AAInterceptor.getCurrentUserName(), DcModelAction.Disassociate, deviceId, logicaGroupId);
        } catch (ConsoleStubException ex) {
            throw new RestException(ex.getErrorCode() == ConsoleErrorCode.ERR_SDK_INVALID_ID ?
                    ErrorCode.TARGET_NOT_EXISTED : ErrorCode.INTERNAL_ERROR);
        }
    }

    /**
     * A null name passes because update treats it as no change, but a blank name such as "  "
     * fails with INVALID_NAME; the existence check runs only after the name check.
     */
    public void validateUpdate(LogicalGroupInfo logicalGroupInfo) throws RestException {
        if (logicalGroupInfo.getName() != null && logicalGroupInfo.getName().trim().isEmpty()) {
            throw new RestException(ErrorCode.INVALID_NAME);
        }
        GroupUtil.validateExist(logicalGroupInfo.getId());
    }
}
