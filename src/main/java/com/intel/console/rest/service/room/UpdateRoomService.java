/*
 * Applies a partial update to a room and, when a different parent is given, moves the room to
 * another datacenter. update runs validateUpdate and then updateWithoutValidation. That method
 * sends the supplied fields as one edit through DcModel, then compares the requested parent with
 * the current one to decide on a move. Each model write is preceded by an action log entry under
 * the current user, and every failure leaves as a RestException.
 */
package com.intel.console.rest.service.room;

import com.intel.console.rest.Infrastructure.AAInterceptor;
import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.RoomInfo;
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

/**
 * rest service: update room
 * <p/>
 */
@Service
public class UpdateRoomService {
    // keyword used by DcModel.moveGroups
    final String MOVE_TYPE = "room";

    /**
     * update the room
     *
     * @param room room data for patch
     * @throws RestException
     */
    public void update(RoomInfo room) throws RestException {
        // Validation throws before anything is written, so one invalid field leaves the room
        // untouched.
        validateUpdate(room);

        updateWithoutValidation(room);
    }

    /**
     * update without checking, only useful when performed in batch to save redundant checks
     *
     * @param room
     * @throws RestException
     */
    public void updateWithoutValidation(RoomInfo room) {
        // Records whether any editable field was supplied; a patch with only an id and parentId,
        // e.g. id 9 and parentId 7, skips the edit and goes straight to the move check.
        boolean hasValue = false;
        AddEditGroupInfo groupInfo = new AddEditGroupInfo();
        groupInfo.setId(new int[]{room.getId()});
        groupInfo.setType(com.intel.dcm.api.constants.EntityType.ROOM.toString());

        if (room.getName() != null) {
            groupInfo.setName(room.getName());
            hasValue = true;
        }
        if (room.getDescription() != null) {
            groupInfo.setDescription(room.getDescription());
            hasValue = true;
        }
        if (room.getPowerCapacity() != null) {
            groupInfo.setPower(room.getPowerCapacity());
            hasValue = true;
        } else {
            // An absent power is sent as -1 and an absent PUE as -1.0. validateUpdate rejects
            // power of 0 or less and PUE of 1 or less, so a validated request never supplies these
            // values, and they do not set hasValue.
            groupInfo.setPower(-1);
        }
        if (room.getPue() != null) {
            groupInfo.setPue(room.getPue());
            hasValue = true;
        } else {
            groupInfo.setPue(-1.0);
        }
        if (room.getCefConfig() != null) {
            groupInfo.setCefConfig(room.toCarbonEmissionFactorConfig());
            hasValue = true;
        } else {
            groupInfo.setCefConfig(null);
        }

        try {
            // update with valid data
            if (hasValue) {
                AddEditGroupInfo oldGroupInfo = DcModel.getGroupEditInfo(new int[]{room.getId()});
                oldGroupInfo.setType(EntityType.ROOM.toString     ());

                // The edit is logged before editSingleGroup runs, so an edit that then fails still
                // has a log entry.
                DcModelActionLogger.logEditGroup(AAInterceptor.getCurrentUserName(),
                        room.getId(), groupInfo);

                ManageGroupResponse res = DcModel.editSingleGroup(groupInfo);
                // A non-empty failure id list counts as a failure even though no exception was
                // thrown.
                if (res.getFailureIdList() != null && res.getFailureIdList().length > 0) {
                    throw new RestException(ErrorCode.INTERNAL_ERROR);
                }
            }

            // The current parent is read after the edit, and a null parentId means no move: with
            // current parent 5, a request for 7 moves the room from 5 to 7, while a request for 5
            // does nothing.
            int existingParent = DcModel.getPhysicalParent(room.getId(), EntityType.DATACENTER);
            // move the room if the parent changed
            if (room.getParentId() != null && existingParent != room.getParentId()) {
                MoveGroupsRequest moveRequest = new MoveGroupsRequest();
                moveRequest.setOldParentId(existingParent);
                moveRequest.setNewParentId(room.getParentId());
                moveRequest.setEntities(new int[]{room.getId()});
                moveRequest.setType(MOVE_TYPE);
                moveRequest.setDeviceType(MOVE_TYPE);

                // save before properties change
                for (int i = 0; i < moveRequest.getEntities().length; i++) {
                    // One log entry is written per moved entity, before moveGroups runs; with
                    // deviceType set to MOVE_TYPE, the move log records the new parent id.
                    int id = moveRequest.getEntities()[i];
                    if (moveRequest.getDeviceType().equals("node")) {
                        DcModelActionLogger.logEntityAction(
                                AAInterceptor.getCurrentUserName(),
                                DcModelAction.Associate, id);
                    } else {
                        DcModelActionLogger.logMoveAction(
                                AAInterceptor.getCurrentUserName(),
                                id, moveRequest.getNewParentId());
                    }
                }

                ManageGroupResponse moveResp = DcModel.moveGroups(moveRequest);
                // A null response and a non-empty failure list are both reported as
                // INTERNAL_ERROR.
                if (moveResp == null) {
                    throw new RestException(ErrorCode.INTERNAL_ERROR);
                } else {
                    if (moveResp.getFailureIdList() != null && moveResp.getFailureIdList().length > 0) {
                        throw new RestException(ErrorCode.INTERNAL_ERROR);
                    }
                }
            }
        } catch (ConsoleStubException e) {
            // -1912471551: the target node does not exist
            throw new RestException(e.getErrorCode() == ConsoleErrorCode.ERR_SDK_INVALID_ID ?
                    ErrorCode.TARGET_NOT_EXISTED : ErrorCode.INTERNAL_ERROR);
        } catch (ConsoleIllegalArgumentException e) {
            throw new RestException(ErrorCode.INVALID_PARAMETER, e.getMessage());
        } catch (Exception e) {
            // Any other exception becomes INTERNAL_ERROR and carries its own message.
            throw new RestException(ErrorCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    /**
     * room update pre-check
     * throw exception if invalid data is found
     */
    private void validateUpdate(RoomInfo room) throws RestException {
        // validate for invalid value
        if (room.getName() != null && room.getName().trim().isEmpty()) {
            // Unlike add, a null name is allowed and is simply left out of the edit; only a
            // whitespace-only name is rejected.
            throw new RestException(ErrorCode.INVALID_NAME);
        }
        // validate pue
        if (room.getPue() != null && room.getPue() <= 1) {
            // Same rule as add: 1.0 fails and 1.3 passes.
            throw new RestException(ErrorCode.INVALID_PUE);
        }
        // validate for invalid value
        if (room.getPowerCapacity() != null && room.getPowerCapacity() <= 0) {
            throw new RestException(ErrorCode.INVALID_POWER_CAPACITY);
        }
        // validate cef config
        if (room.getCefConfig() != null && ! room.getCefConfig().validation()) {
            throw new RestException(ErrorCode.INVALID_CONFIGURATION_VALUE);
        }
        // validate parent_id
        if (room.getParentId() != null && room.getParentId() <= 0) {
            // parentId is optional here; when given it must be positive and is then checked by
            // GroupUtil against the DATACENTER type, before the room id's own existence check.
            throw new RestException(ErrorCode.INVALID_PARENT_ID);
        }
        // check if parent is datacenter
        if (room.getParentId() != null && room.getParentId() > 0) {
            GroupUtil.validateParentType(room.getParentId(), EntityType.DATACENTER);
        }
        //check if target received exists and is a room
        GroupUtil.validateExist(room.getId(), EntityType.ROOM);
    }
}
