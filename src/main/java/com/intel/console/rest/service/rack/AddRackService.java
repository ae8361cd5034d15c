/*
 * Validates a request for a new rack and creates it in the data-center model as a group of type
 * RACK under a row. add first calls validateAdd, which throws on the first failing field and
 * finally checks through GroupUtil that the parent is a row. add then copies the request into an
 * AddEditGroupInfo, writing -1.0 for weight values that were not given, and passes it to
 * DcModel.addGroup. Only after a successful add is the action logged under the current user and
 * the new id returned; model exceptions are turned into RestException codes.
 */
package com.intel.console.rest.service.rack;

import com.intel.console.rest.Infrastructure.AAInterceptor;
import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.RackInfo;
import com.intel.console.rest.service.dc.GroupUtil;
import com.intel.console.server.bean.IdResponse;
import com.intel.console.server.bean.dcModel.AddEditGroupInfo;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.dcModeling.DcModelActionLogger;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.dcm.api.constants.EntityType;

import org.springframework.stereotype.Service;

@Service
public class AddRackService {
    /**
     * Add new rack
     *
     * @param rackInfo
     * @return new rack ID if successful
     * @throws RestException
     */
    public int add(RackInfo rackInfo) throws RestException {
        //validate rack info
        validateAdd(rackInfo);

        //get add group request
        AddEditGroupInfo groupInfo = new AddEditGroupInfo();
        // Parent, name and type are always set. Every other field below is copied only when the
        // request gives it, so optional values left null keep the AddEditGroupInfo default, except
        // the three weight values, which are set either way.
        groupInfo.setParentId(rackInfo.getParentId());
        groupInfo.setName(rackInfo.getName());
        groupInfo.setType(EntityType.RACK.toString());

        if (rackInfo.getGridX() != null) {
            groupInfo.setGridCol(rackInfo.getGridX().intValue());
        }

        if (rackInfo.getGridY() != null) {
            groupInfo.setGridRow(rackInfo.getGridY().intValue());
        }

        if (rackInfo.getPduPowerAsRackPower() != null) {
            // The Boolean becomes a 1/0 flag, and GetRackService reads it back as true only when
            // the stored flag is exactly 1.
            int usePduPwr = rackInfo.getPduPowerAsRackPower() ? 1 : 0;
            groupInfo.setUsePduPwr(usePduPwr);
        }

        if (rackInfo.getDescription() != null) {
            groupInfo.setDescription(rackInfo.getDescription());
        }

        if (rackInfo.getPowerCapacity() != null) {
            groupInfo.setPower(rackInfo.getPowerCapacity());
        }

        if (rackInfo.getSpaceCapacity() != null) {
            groupInfo.setSpace(rackInfo.getSpaceCapacity());
        }

        if (rackInfo.getWeight() != null) {
            // Absent weights are stored as -1.0, which GetRackService reports back as null because
            // it only returns weights above zero.
            groupInfo.setWeight(rackInfo.getWeight().intValue());
        } else {
            groupInfo.setWeight(-1.0);
        }

        if (rackInfo.getMiscWeight() != null) {
            groupInfo.setMiscWeight(rackInfo.getMiscWeight().intValue());
        } else {
            groupInfo.setMiscWeight(-1.0);
        }

        // A weight capacity that is not above zero is treated like a missing one and stored as
        // -1.0.
        if (rackInfo.getWeightCapacity() != null && rackInfo.getWeightCapacity() > 0) {
            groupInfo.setWeightCapacity(rackInfo.getWeightCapacity().intValue());
        } else {
            groupInfo.setWeightCapacity(-1.0);
        }

        if (rackInfo.getSlotOrder() != null) {
            groupInfo.setSlotOrder(rackInfo.getSlotOrder());
        }

        try {
            // Logging runs only after addGroup returns, so a failed add leaves no log entry, and
            // the id logged is the same one returned to the caller.
            IdResponse res = DcModel.addGroup(groupInfo);

            DcModelActionLogger.logAddGroup(AAInterceptor.getCurrentUserName(), res.getId(), groupInfo);

            return res.getId();
        } catch (ConsoleIllegalArgumentException e) {
            // Model argument errors are reported as invalid parameters with the model's message,
            // and stub errors become internal errors.
            throw new RestException(ErrorCode.INVALID_PARAMETER, e.getMessage());
        } catch (ConsoleStubException e) {
            throw new RestException(ErrorCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    /**
     * Checks run in a fixed order and the first failure throws, so a request with a blank name and
     * no power capacity reports INVALID_NAME. A null name gives NAME_IS_REQUIRED, while a name of
     * only spaces gives INVALID_NAME. Power and space capacity are required; the other numeric
     * fields are optional but must be positive when given.
     */
    private void validateAdd(RackInfo rackInfo) throws RestException {
        //valid name
        if (rackInfo.getName() == null) {
            throw new RestException(ErrorCode.NAME_IS_REQUIRED);
        }

        if (rackInfo.getName().trim().length() == 0) {
            throw new RestException(ErrorCode.INVALID_NAME);
        }

        //valid power capacity
        if (rackInfo.getPowerCapacity() == null) {
            throw new RestException(ErrorCode.POWER_CAPACITY_IS_REQUIRED);
        }

        // Power capacity must lie in 1..Integer.MAX_VALUE, and space capacity, checked next, in
        // 1..100.
        if (rackInfo.getPowerCapacity() <= 0 || rackInfo.getPowerCapacity() > Integer.MAX_VALUE) {
            throw new RestException(ErrorCode.INVALID_POWER_CAPACITY);
        }

        //valid space capacity
        if (rackInfo.getSpaceCapacity() == null) {
            throw new RestException(ErrorCode.SPACE_CAPACITY_IS_REQUIRED);
        }

        if (rackInfo.getSpaceCapacity() <= 0 || rackInfo.getSpaceCapacity() > 100) {
            throw new RestException(ErrorCode.INVALID_SPACE_CAPACITY);
        }

        //valid gridX
        if (rackInfo.getGridX() != null && rackInfo.getGridX() <= 0) {
            throw new RestException(ErrorCode.INVALID_GRID_X_VALUE);
        }

        //valid gridY
        if (rackInfo.getGridY() != null && rackInfo.getGridY() <= 0) {
            throw new RestException(ErrorCode.INVALID_GRID_Y_VALUE);
        }

        //valid weight
        if (rackInfo.getWeight() != null && rackInfo.getWeight() <= 0){
            throw new RestException(ErrorCode.INVALID_WEIGHT);
        }

        // Weight, misc weight and weight capacity share one range, above 0 and at most 100000000,
        // so 100000000 passes and 100000001 fails.
        if (rackInfo.getWeight() != null && rackInfo.getWeight() > 100000000){
            throw new RestException(ErrorCode.INVALID_WEIGHT);
        }

        //valid miscWeight
        if (rackInfo.getMiscWeight() != null && rackInfo.getMiscWeight() <= 0){
            throw new RestException(ErrorCode.INVALID_MISC_WEIGHT);
        }

        if (rackInfo.getMiscWeight() != null && rackInfo.getMiscWeight() > 100000000){
            throw new RestException(ErrorCode.INVALID_MISC_WEIGHT);
        }

        //valid weight capacity
        if (rackInfo.getWeightCapacity() != null && rackInfo.getWeightCapacity() <= 0){
            throw new RestException(ErrorCode.INVALID_WEIGHT_CAPACITY);
        }

        if (rackInfo.getWeightCapacity() != null && rackInfo.getWeightCapacity() > 100000000){
            throw new RestException(ErrorCode.INVALID_WEIGHT_CAPACITY);
        }

        //valid parentId
        if (rackInfo.getParentId() == null || rackInfo.getParentId() <= 0) {
            // A parent id is required and must be positive; only at the end of the method is its
            // type checked to be a row.
            throw new RestException(ErrorCode.INVALID_PARENT_ID);
        }

        //valid slotOrder
        if (rackInfo.getSlotOrder() != null
            && (rackInfo.getSlotOrder() != 0 && rackInfo.getSlotOrder() != 1)) {
            // Slot order may be absent, 0 or 1; any other value such as 2 or -1 is rejected.
            throw new RestException(ErrorCode.INVALID_SLOT_ORDER);
        }

        //Validate Parent type
        GroupUtil.validateParentType(rackInfo.getParentId(), EntityType.ROW);
    }
}
