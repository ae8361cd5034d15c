/*
 * Creates a room under a datacenter in the group tree from a REST request. add runs validateAdd
 * first, so nothing reaches the model unless the name, PUE, power capacity, carbon-emission config
 * and parent id pass. It then copies the request into an AddEditGroupInfo of type ROOM, creates
 * the group through DcModel, logs the action under the current user and writes the new id back
 * into the same RoomInfo it returns. Model exceptions are turned into RestException error codes.
 */
package com.intel.console.rest.service.room;

import com.intel.console.rest.Infrastructure.AAInterceptor;
import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.RoomInfo;
import com.intel.console.rest.service.dc.GroupUtil;
import com.intel.console.server.bean.IdResponse;
import com.intel.console.server.bean.dcModel.AddEditGroupInfo;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.dcModeling.DcModelActionLogger;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.constants.EntityType;

import org.springframework.stereotype.Service;

/**
 * add new room to DCM group tree
 * <p/>
 */
@Service
public class AddRoomService {
    /**
     * add the room
     *
     * @param roomInfo new room
     * @return new room
     * @throws RestException
     */
    public RoomInfo add(RoomInfo roomInfo) throws RestException {
        // Runs before any model call, so a rejected request creates and logs nothing.
        validateAdd(roomInfo);

        AddEditGroupInfo groupInfo = new AddEditGroupInfo();
        groupInfo.setParentId(roomInfo.getParentId());
        groupInfo.setName(roomInfo.getName());
        groupInfo.setType(EntityType.ROOM.toString());
        // Optional fields are copied only when present; absent ones are left unset on the group
        // info.
        if (roomInfo.getDescription() != null) {
            groupInfo.setDescription(roomInfo.getDescription());
        }
        if (roomInfo.getPowerCapacity() != null) {
            groupInfo.setPower(roomInfo.getPowerCapacity());
        }

        if (roomInfo.getPue() != null) {
            groupInfo.setPue(roomInfo.getPue());
        }

        if (roomInfo.getCefConfig() != null) {
            groupInfo.setCefConfig(roomInfo.toCarbonEmissionFactorConfig());
        }

        try {
            IdResponse res = DcModel.addGroup(groupInfo);
            // Logging follows addGroup, so a creation that throws is never logged, and the logged
            // id is the one the model assigned.
            DcModelActionLogger.logAddGroup(AAInterceptor.getCurrentUserName(), res.getId(), groupInfo);

            // The caller's object is changed and returned, so the response is the request plus the
            // assigned id.
            roomInfo.setId(res.getId());

            return roomInfo;
        } catch (ConsoleIllegalArgumentException e) {
            // Argument errors from the model keep their message under INVALID_PARAMETER; stub
            // errors become TARGET_NOT_EXISTED only for ERR_SDK_INVALID_ID and INTERNAL_ERROR
            // otherwise.
            throw new RestException(ErrorCode.INVALID_PARAMETER, e.getMessage());
        } catch (ConsoleStubException e) {
            // -1912471551: the target node does not exist
            throw new RestException(e.getErrorCode() == ConsoleErrorCode.ERR_SDK_INVALID_ID ?
                    ErrorCode.TARGET_NOT_EXISTED : ErrorCode.INTERNAL_ERROR);
        }
    }

    /**
     * room add pre-check
     * throw exception if invalid data is found
     */
    private void validateAdd (RoomInfo roomInfo) throws RestException {
        // validate for required field
        if (roomInfo.getName() == null) {
            // Null is checked first because the trim below would otherwise throw on a null name.
            throw new RestException(ErrorCode.NAME_IS_REQUIRED);
        }
        // validate for invalid value
        if (roomInfo.getName().trim().length() == 0) {
            // A whitespace-only name such as "   " trims to length 0 and is rejected.
            throw new RestException(ErrorCode.INVALID_NAME);
        }

        // PUE must exceed 1: 1.0 is rejected and 1.2 passes; null means not supplied and is
        // allowed, and power capacity follows the same pattern with 0 as the bound.
        if (roomInfo.getPue() != null && roomInfo.getPue() <= 1) {
            throw new RestException(ErrorCode.INVALID_PUE);
        }
        if (roomInfo.getPowerCapacity() != null && roomInfo.getPowerCapacity() <= 0) {
            throw new RestException(ErrorCode.INVALID_POWER_CAPACITY);

        }
        if (roomInfo.getCefConfig() != null && ! roomInfo.getCefConfig().validation()) {
            throw new RestException(ErrorCode.INVALID_CONFIGURATION_VALUE);
        }

        // The parent is mandatory here, unlike in update: null or an id of 0 or less fails, and a
        // positive id is then checked by GroupUtil against the DATACENTER type.
        if (roomInfo.getParentId() == null || roomInfo.getParentId() <= 0) {
            throw new RestException(ErrorCode.INVALID_PARENT_ID);
        } else {
            GroupUtil.validateParentType(roomInfo.getParentId(), EntityType.DATACENTER);
        }
    }
}
