/*
 * Reads racks from the data-center model and turns their stored group values into RackInfo
 * objects. getAll checks that the parent is a row, enumerates the rack ids under it and loads each
 * through get with the type check turned off; get checks the type itself when called directly.
 * Stored markers become nulls or defaults on the way out. Stub errors with the invalid-id code
 * become TARGET_NOT_EXISTED, and all other stub errors become INTERNAL_ERROR.
 */
package com.intel.console.rest.service.rack;

import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.RackInfo;
import com.intel.console.rest.service.dc.GroupUtil;
import com.intel.console.server.bean.dcModel.AddEditGroupInfo;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.constants.EntityType;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class GetRackService {
    /**
     * Get all racks of a row
     *
     * @param parent the row ID
     * @throws RestException
     */
    public List<RackInfo> getAll(int parent) throws RestException {
        //check row ID
        GroupUtil.validateParentType(parent, EntityType.ROW);

        try {
            //get all rack ids
            int[] allRackIds = DcmStub.enumerateEntities(parent, EntityType.RACK);

            // The ids come from a RACK enumeration, so each is loaded without re-checking its
            // type. A RestException from any one rack escapes the stream and aborts the whole
            // list, since only ConsoleStubException is caught here.
            return Arrays.stream(allRackIds).mapToObj(id -> get(id, false)).collect(Collectors.toList());
        } catch (ConsoleStubException e) {
            throw new RestException(e.getErrorCode() == ConsoleErrorCode.ERR_SDK_INVALID_ID ?
                ErrorCode.TARGET_NOT_EXISTED : ErrorCode.INTERNAL_ERROR);
        }
    }

    /**
     * Get rack by id
     *
     * @param rackId
     * @throws RestException
     */
    public RackInfo get(int rackId) throws RestException {
        return get(rackId, true);
    }

    /**
     * The parent is looked up as the rack's physical ROW ancestor. The other values come from the
     * group's edit info, read for a single-element id array.
     */
    public RackInfo get(int rackId, boolean checkType) throws RestException {
        //validate ID
        if (checkType) {
            GroupUtil.validateType(rackId, EntityType.RACK);
        }


        try {
            RackInfo rackInfo = new RackInfo();

            int parentId = DcModel.getPhysicalParent(rackId, EntityType.ROW);

            AddEditGroupInfo groupInfo = DcModel.getGroupEditInfo(new int[]{rackId});

            rackInfo.setId(rackId);
            rackInfo.setParentId(parentId);
            rackInfo.setName(groupInfo.getName());
            rackInfo.setDescription(groupInfo.getDescription());
            rackInfo.setPowerCapacity(groupInfo.getPower());
            rackInfo.setSpaceCapacity(groupInfo.getSpace());
            // Only a stored flag of exactly 1 maps to true; 0 and -1 both give false.
            rackInfo.setPduPowerAsRackPower(groupInfo.getUsePduPwr() == 1);

            //Round the weights if the value exists
            double weight = groupInfo.getWeight();
            // Values above zero are rounded to the nearest int, e.g. 12.6 becomes 13, while the
            // -1.0 written for absent weights comes back as null.
            rackInfo.setWeight(weight > 0 ? (int) Math.round(weight) : null);

            double miscWeight = groupInfo.getMiscWeight();
            rackInfo.setMiscWeight(miscWeight > 0 ? (int) Math.round(miscWeight) : null);

            double weightCapacity = groupInfo.getWeightCapacity();
            rackInfo.setWeightCapacity(weightCapacity > 0 ? (int) Math.round(weightCapacity) : null);

            // Grid positions of 0 or more are kept and negative ones become null.
            rackInfo.setGridX(groupInfo.getGridCol() >= 0 ? (int) groupInfo.getGridCol() : null);
            rackInfo.setGridY(groupInfo.getGridRow() >= 0 ? (int) groupInfo.getGridRow() : null);
            //an unset slot order (-1) is reported as 0
            rackInfo.setSlotOrder(groupInfo.getSlotOrder() == -1 ? 0 : groupInfo.getSlotOrder());

            return rackInfo;
        } catch (ConsoleStubException e) {
            throw new RestException(e.getErrorCode() == ConsoleErrorCode.ERR_SDK_INVALID_ID ?
                ErrorCode.TARGET_NOT_EXISTED : ErrorCode.INTERNAL_ERROR);
        }
    }


}
