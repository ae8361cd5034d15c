/*
 * Reads rooms from the model and builds RoomInfo objects from them. getAll checks that the parent
 * is a datacenter, lists the ROOM entities under it and loads each one with get(id, false).
 * get(id) adds a check that the id is a room before the same load. Each load asks DcModel for the
 * datacenter parent and the group's edit info, maps them field by field, and turns stub errors
 * into RestException codes.
 */
package com.intel.console.rest.service.room;

import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.RoomInfo;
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

/**
 * rest service: get room
 * <p/>
 */
@Service
public class GetRoomService {

    public List<RoomInfo> getAll(int parent) throws RestException {
        GroupUtil.validateParentType(parent, EntityType.DATACENTER);

        try {
            int[] allRoomIds = DcmStub.enumerateEntities(parent, EntityType.ROOM);
            // The per-room type check is skipped because the ids come from a ROOM enumeration; an
            // empty array gives an empty list, and a failure loading any one room ends the whole
            // call.
            return Arrays.stream(allRoomIds).mapToObj((id) ->
                    get(id, false)).collect(Collectors.toList());
        } catch (ConsoleStubException e) {
            // -1912471551: the target node does not exist
            throw new RestException(e.getErrorCode() == ConsoleErrorCode.ERR_SDK_INVALID_ID ?
                    ErrorCode.TARGET_NOT_EXISTED : ErrorCode.INTERNAL_ERROR);
        }
    }

    public RoomInfo get(int id) throws RestException {
        return get(id, true);
    }

    /**
     * Passing false skips GroupUtil.validateType, as getAll does for ids it has already listed.
     */
    public RoomInfo get(int id, boolean doTypeCheck) throws RestException {
        if (doTypeCheck == true) {
            GroupUtil.validateType(id, EntityType.ROOM);
        }
        try {
            RoomInfo roomInfo = new RoomInfo();

            // The parent id is looked up separately with DATACENTER as the requested type; it is
            // not taken from the group info.
            int parent = DcModel.getPhysicalParent(id, EntityType.DATACENTER);

            AddEditGroupInfo groupInfo = DcModel.getGroupEditInfo(new int[]{id});

            roomInfo.setId(id);
            roomInfo.setParentId(parent);
            roomInfo.setName(groupInfo.getName());
            roomInfo.setDescription(groupInfo.getDescription());
            // A stored power of 0 or less, e.g. -1, is reported as null so the field reads as not
            // set; PUE is copied as is.
            roomInfo.setPowerCapacity(groupInfo.getPower() > 0 ? groupInfo.getPower() : null);
            roomInfo.setPue(groupInfo.getPue());
            if (groupInfo.getCefConfig() != null) {
                roomInfo.setCefConfig(groupInfo.getCefConfig());
            }

            return roomInfo;
        } catch (ConsoleStubException e) {
            // -1912471551: the target node does not exist
            throw new RestException(e.getErrorCode() == ConsoleErrorCode.ERR_SDK_INVALID_ID ?
                    ErrorCode.TARGET_NOT_EXISTED : ErrorCode.INTERNAL_ERROR);
        }
    }
}
