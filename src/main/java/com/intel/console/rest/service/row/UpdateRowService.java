/*
 * Changes an existing row in two independent steps: editing its properties and moving it to
 * another room. update validates the request and then hands off to updateWithoutValidation. That
 * method edits only when at least one property was supplied, and moves only when a given parent id
 * differs from the current one, so either step may be skipped. Each step is logged against the
 * current user before its model call, and stub and argument errors are turned into RestException
 * codes.
 */
package com.intel.console.rest.service.row;

import com.intel.console.rest.Infrastructure.AAInterceptor;
import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.RowInfo;
import com.intel.console.rest.service.dc.GroupUtil;
import com.intel.console.server.bean.dcModel.AddEditGroupInfo;
import com.intel.console.server.bean.dcModel.ManageGroupResponse;
import com.intel.console.server.bean.dcModel.MoveGroupsRequest;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.dcModeling.DcModelAction;
import com.intel.console.server.dcModeling.DcModelActionLogger;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.constants.EntityType;

import org.springframework.stereotype.Service;

@Service
public class UpdateRowService {

    /**
     * This is the device type sent with the move request; the logging loop compares it with "node"
     * to choose how each moved entity is logged.
     */
    final String MOVE_TYPE = "row";

    public void update(RowInfo rowInfo) throws RestException {
        validateUpdate(rowInfo);
        updateWithoutValidation(rowInfo);
    }

    /*
        Update parent and properties of row
     */
    public void updateWithoutValidation(RowInfo rowInfo) {
        // hasValue records whether any property was supplied; while it stays false no edit is
        // sent, and only a parent change can take effect.
        boolean hasValue = false;
        AddEditGroupInfo groupInfo = new AddEditGroupInfo();
        groupInfo.setId(new int[]{rowInfo.getId()});
        groupInfo.setType(EntityType.ROW.toString());
        if (rowInfo.getName() != null) {
            groupInfo.setName(rowInfo.getName());
            hasValue = true;
        }
        if (rowInfo.getDescription() != null) {
            groupInfo.setDescription(rowInfo.getDescription());
            hasValue = true;
        }
        // Absent power and weight are sent as -1 rather than left unset, and they do not set
        // hasValue. So a request carrying only a new parent id sends no edit at all.
        if (rowInfo.getPowerCapacity() != null) {
            groupInfo.setPower(rowInfo.getPowerCapacity());
            hasValue = true;
        } else
            groupInfo.setPower(-1);
        if (rowInfo.getWeightCapacity() != null) {
            groupInfo.setWeightCapacity(rowInfo.getWeightCapacity());
            hasValue = true;
        } else
            groupInfo.setWeightCapacity(-1);
        try {

            // The current room is read before any edit, so the later comparison uses the parent as
            // it was when the request arrived.
            int existingParent = DcModel.getPhysicalParent(rowInfo.getId(), EntityType.ROOM);

            if (hasValue) {
                // The old values are fetched before the edit so the action log can record both the
                // previous and the new state; they are given the ROW type to match the new info.
                AddEditGroupInfo oldGroupInfo = DcModel.getGroupEditInfo(new int[]{rowInfo.getId()});
                oldGroupInfo.setType(EntityType.ROW.toString());
                DcModelActionLogger.logEditGroup(AAInterceptor.getCurrentUserName(), rowInfo.getId(), oldGroupInfo, groupInfo);
                ManageGroupResponse res = DcModel.editSingleGroup(groupInfo);
                // Any id in the failure list means the edit did not apply to this row.
                if (res.getFailureIdList() != null && res.getFailureIdList().length > 0) {
                    throw new RestException(ErrorCode.INTERNAL_ERROR);
                }
            }

            // A missing parent id, or one equal to the current room, skips the move. For example,
            // row 7 in room 3 with parentId 3 is only edited.
            if (rowInfo.getParentId() != null && existingParent != rowInfo.getParentId()) {
                MoveGroupsRequest moveRequest = new MoveGroupsRequest();
                moveRequest.setOldParentId(existingParent);
                moveRequest.setNewParentId(rowInfo.getParentId());
                moveRequest.setEntities(new int[]{rowInfo.getId()});
                moveRequest.setType("row");
                moveRequest.setDeviceType(MOVE_TYPE);
                // With the device type set to "row", each entity (here only this row) is logged as
                // a move to the new parent before the move is made.
                for (int i = 0; i < moveRequest.getEntities().length; i++) {
                    int id = moveRequest.getEntities()[i];
                    if (moveRequest.getDeviceType().equals("node"))
                        DcModelActionLogger.logEntityAction(AAInterceptor.getCurrentUserName(), DcModelAction.Associate, id);
                    else
                        DcModelActionLogger.logMoveAction(AAInterceptor.getCurrentUserName(), id, moveRequest.getNewParentId());
                }
                ManageGroupResponse moveResp = DcModel.moveGroups(moveRequest);
                // A null response and a non-empty failure list both count as a failed move. By
                // then any edit has already been applied and is not undone.
                if (moveResp == null)
                    throw new RestException(ErrorCode.INTERNAL_ERROR);
                if (moveResp.getFailureIdList() != null && moveResp.getFailureIdList().length > 0)
                    throw new RestException(ErrorCode.INTERNAL_ERROR);
            }

        } catch (ConsoleStubException e) {
            throw new RestException(e.getErrorCode() == ConsoleErrorCode.ERR_SDK_INVALID_ID ? ErrorCode.TARGET_NOT_EXISTED : ErrorCode.INTERNAL_ERROR);
        } catch (ConsoleIllegalArgumentException e) {
            throw new RestException(ErrorCode.INVALID_PARAMETER, e.getMessage());
        } catch (Exception ce) {
            throw new RestException(ErrorCode.INTERNAL_ERROR, ce.getMessage());
        }
    }

    /**
     * Every field is optional, but each value given must be usable: a name must not be blank,
     * capacities and the parent id must be positive, and a new parent is checked by GroupUtil
     * against ROOM. The row itself is checked last with GroupUtil.validateExist against ROW.
     */
    private void validateUpdate(RowInfo rowInfo) throws RestException {
        if (rowInfo.getName() != null && rowInfo.getName().trim().isEmpty()) {
            throw new RestException(ErrorCode.INVALID_NAME);
        }
        if (rowInfo.getPowerCapacity() != null && rowInfo.getPowerCapacity() <= 0) {
            throw new RestException(ErrorCode.INVALID_POWER_CAPACITY);
        }
        if (rowInfo.getWeightCapacity() != null && rowInfo.getWeightCapacity() <= 0) {
            throw new RestException(ErrorCode.INVALID_WEIGHT_CAPACITY);
        }
        if (rowInfo.getParentId() != null && rowInfo.getParentId() <= 0) {
            throw new RestException(ErrorCode.INVALID_PARENT_ID);
        }
        if (rowInfo.getParentId() != null && rowInfo.getParentId() > 0) {
            GroupUtil.validateParentType(rowInfo.getParentId(), EntityType.ROOM);
        }

        GroupUtil.validateExist(rowInfo.getId(), EntityType.ROW);
    }
}
