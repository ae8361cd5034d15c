/*
 * Applies a partial update to an existing rack and, when asked, moves it under another parent.
 * update validates the request and then calls updateWithoutValidation. That method builds an
 * AddEditGroupInfo holding the given fields plus -1 markers for several absent ones, and edits the
 * group only if some field was given. The old values are read and logged with the new ones before
 * the edit. The parent is then compared and a move request is sent when it differs, and exceptions
 * raised while calling the model are turned into RestException codes.
 */
package com.intel.console.rest.service.rack;

import com.intel.console.rest.Infrastructure.AAInterceptor;
import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.RackInfo;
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
public class UpdateRackService {
    /**
     * Used as both the type and the device type of the move request.
     */
    final String MOVE_TYPE = "rack";


    /**
     * Update the rack
     *
     * @param rackInfo the information used to update the rack
     * @throws RestException
     */
    public void update(RackInfo rackInfo) throws RestException {
        //validate rack
        validateUpdate(rackInfo);

        updateWithoutValidation(rackInfo);
    }

    /**
     * Skips validateUpdate, so callers must have checked the request themselves. Null fields are
     * left unchanged: name, grid and description are simply not set, while the PDU flag,
     * capacities, weights and slot order get -1 when absent.
     */
    public void updateWithoutValidation(RackInfo rackInfo) {
        // Set when any editable field is given. A request that only carries a new parentId skips
        // the edit and goes straight to the move.
        boolean hasValue = false;

        //update rack information
        AddEditGroupInfo groupInfo = new AddEditGroupInfo();
        groupInfo.setId(new int[]{rackInfo.getId()});
        groupInfo.setType(EntityType.RACK.toString());

        if (rackInfo.getName() != null) {
            groupInfo.setName(rackInfo.getName());
            hasValue = true;
        }

        if (rackInfo.getGridX() != null) {
            groupInfo.setGridCol(rackInfo.getGridX().intValue());
            hasValue = true;
        }

        if (rackInfo.getGridY() != null) {
            groupInfo.setGridRow(rackInfo.getGridY().intValue());
            hasValue = true;
        }

        if (rackInfo.getPduPowerAsRackPower() != null) {
            int usePduPwr = rackInfo.getPduPowerAsRackPower() ? 1 : 0;
            groupInfo.setUsePduPwr(usePduPwr);
            hasValue = true;
        } else {
            // Unlike the add path, an absent flag is sent explicitly as -1 rather than left unset.
            groupInfo.setUsePduPwr(-1);
        }


        if (rackInfo.getDescription() != null) {
            groupInfo.setDescription(rackInfo.getDescription());
            hasValue = true;
        }

        if (rackInfo.getPowerCapacity() != null) {
            groupInfo.setPower(rackInfo.getPowerCapacity());
            hasValue = true;
        } else {
            groupInfo.setPower(-1);
        }

        if (rackInfo.getSpaceCapacity() != null) {
            groupInfo.setSpace(rackInfo.getSpaceCapacity());
            hasValue = true;
        } else {
            groupInfo.setSpace(-1);
        }

        if (rackInfo.getWeight() != null) { //-1 when not given
            groupInfo.setWeight(rackInfo.getWeight().intValue());
            hasValue = true;
        } else {
            groupInfo.setWeight(-1.0);
        }

        if (rackInfo.getMiscWeight() != null) { //-1 when not given
            groupInfo.setMiscWeight(rackInfo.getMiscWeight().intValue());
            hasValue = true;
        } else {
            groupInfo.setMiscWeight(-1.0);
        }

        if (rackInfo.getWeightCapacity() != null) { //-1 when not given
            groupInfo.setWeightCapacity(rackInfo.getWeightCapacity().intValue());
            hasValue = true;
        } else {
            groupInfo.setWeightCapacity(-1.0);
        }

        if (rackInfo.getSlotOrder() != null) { //-1 when not given
            groupInfo.setSlotOrder(rackInfo.getSlotOrder());
            hasValue = true;
        } else {
            groupInfo.setSlotOrder(-1);
        }

        try {
            if (hasValue) {
                // The current values are read before the edit so that the log entry holds both old
                // and new values. The entry is written before editSingleGroup runs, so an edit
                // that then fails is still logged.
                AddEditGroupInfo oldGroupInfo = DcModel.getGroupEditInfo(new int[]{rackInfo.getId()});

                oldGroupInfo.setType(EntityType.RACK.toString());

                DcModelActionLogger.logEditGroup(AAInterceptor.getCurrentUserName(), rackInfo.getId(), oldGroupInfo, groupInfo);

                ManageGroupResponse res = DcModel.editSingleGroup(groupInfo);

                // Any id in the failure list counts as a failed edit. The RestException thrown
                // here is caught by the generic handler at the end and rethrown as a new
                // INTERNAL_ERROR carrying its message.
                if (res.getFailureIdList() != null && res.getFailureIdList().length > 0) {
                    throw new RestException(ErrorCode.INTERNAL_ERROR);
                }
            }

            //Move Rack
            int existingParent = DcModel.getPhysicalParent(rackInfo.getId(), EntityType.ROW);
            // The current parent is read even when no parentId is given. A move happens only when
            // a parentId is given and differs, e.g. a rack in row 5 sent with parentId 5 is not
            // moved.
            if (rackInfo.getParentId() != null && existingParent != rackInfo.getParentId()) {
                MoveGroupsRequest moveRequest = new MoveGroupsRequest();
                moveRequest.setOldParentId(existingParent);
                moveRequest.setNewParentId(rackInfo.getParentId());
                moveRequest.setEntities(new int[]{rackInfo.getId()});

                moveRequest.setType(MOVE_TYPE);
                moveRequest.setDeviceType(MOVE_TYPE);
                // The request holds only this rack and its device type is "rack", so the node
                // branch is not taken. One move action is logged, before the move itself is sent.
                for (int i = 0; i < moveRequest.getEntities().length; i++) {
                    int id = moveRequest.getEntities()[i];
                    if (moveRequest.getDeviceType().equals("node")) {
                        DcModelActionLogger.logEntityAction(AAInterceptor.getCurrentUserName(), DcModelAction.Associate, id);
                    } else {
                        DcModelActionLogger.logMoveAction(AAInterceptor.getCurrentUserName(), id, moveRequest.getNewParentId());
                    }
                }

                ManageGroupResponse moveResp = DcModel.moveGroups(moveRequest);
                // A null response and a non-empty failure list are both reported as internal
                // errors.
                if (moveResp == null) {
                    throw new RestException(ErrorCode.INTERNAL_ERROR);
                }

                if (moveResp.getFailureIdList() != null && moveResp.getFailureIdList().length > 0) {
                    throw new RestException(ErrorCode.INTERNAL_ERROR);
                }
            }

        } catch (ConsoleStubException e) {
            // Stub errors with the invalid-id code become TARGET_NOT_EXISTED, and all other stub
            // errors become INTERNAL_ERROR.
            throw new RestException(e.getErrorCode() == ConsoleErrorCode.ERR_SDK_INVALID_ID ?
                ErrorCode.TARGET_NOT_EXISTED : ErrorCode.INTERNAL_ERROR);
        } catch (ConsoleIllegalArgumentException e) {
            throw new RestException(ErrorCode.INVALID_PARAMETER, e.getMessage());
        } catch (Exception e) {
            // Any other exception, including a RestException thrown inside the try block, ends as
            // INTERNAL_ERROR with the original message.
            throw new RestException(ErrorCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    /**
     * Every field is optional here, but a given number must be above zero and a given name must
     * not be blank. No upper bounds are applied to capacities or weights.
     */
    private void validateUpdate(RackInfo rackInfo) throws RestException {
        //valid name
        if (rackInfo.getName() != null && rackInfo.getName().trim().isEmpty()) {
            throw new RestException(ErrorCode.INVALID_NAME);
        }

        //valid power capacity
        if (rackInfo.getPowerCapacity() != null && rackInfo.getPowerCapacity() <= 0) {
            throw new RestException(ErrorCode.INVALID_POWER_CAPACITY);
        }

        //valid space capacity
        if (rackInfo.getSpaceCapacity() != null && rackInfo.getSpaceCapacity() <= 0) {
            throw new RestException(ErrorCode.INVALID_SPACE_CAPACITY);
        }

        //valid grid X value
        if (rackInfo.getGridX() != null && rackInfo.getGridX() <= 0) {
            throw new RestException(ErrorCode.INVALID_GRID_X_VALUE);
        }

        //valid grid Y value
        if (rackInfo.getGridY() != null && rackInfo.getGridY() <= 0) {
            throw new RestException(ErrorCode.INVALID_GRID_Y_VALUE);
        }

        //valid weight
        if (rackInfo.getWeight() != null && rackInfo.getWeight() <= 0){
            throw new RestException(ErrorCode.INVALID_WEIGHT);
        }
     //valid miscWeight
        if (rackInfo.getMiscWeight() != null && rackInfo.getMiscWeight() <= 0){
            throw new RestException(ErrorCode.INVALID_MISC_WEIGHT);
        }
        //valid weight capacity
        if (rackInfo.getWeightCapacity() != null && rackInfo.getWeightCapacity() <= 0){
            throw new RestException(ErrorCode.INVALID_WEIGHT_CAPACITY);
        }

        //valid parent ID
        if (rackInfo.getParentId() != null && rackInfo.getParentId() <= 0) {
            throw new RestException(ErrorCode.INVALID_PARENT_ID);
        }

        //Validate Parent type
        if(rackInfo.getParentId()!=null && rackInfo.getParentId() >0){
            // The parent's type is checked only for a positive parent id, which the check above
            // already guarantees when one is given.
            GroupUtil.validateParentType(rackInfo.getParentId(), EntityType.ROW);
        }

        //valid slot order: only 0 or 1 is accepted
        if (rackInfo.getSlotOrder() != null 
            && (rackInfo.getSlotOrder() != 0 && rackInfo.getSlotOrder() != 1)) {
            throw new RestException(ErrorCode.INVALID_SLOT_ORDER);
        }



        // The rack's existence is checked last, so a request with an invalid field for a missing
        // rack reports the field error first.
        GroupUtil.validateExist(rackInfo.getId(), EntityType.RACK);
    }
}
