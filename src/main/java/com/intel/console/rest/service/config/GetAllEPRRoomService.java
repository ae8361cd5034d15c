/*
 * Lists the rooms that have EPR tasks. Each public method asks PolicyControl for the current EPR
 * task list. getAllId returns just the task entity ids. getAll and get look each room up through
 * GetRoomService and copy its id, parent, name, description, power capacity and PUE into an
 * EPRRoomInfo. get first checks the id against getAllId, so only rooms with a task are served.
 */
package com.intel.console.rest.service.config;

import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.EPRRoomInfo;
import com.intel.console.rest.model.RoomInfo;
import com.intel.console.rest.service.room.GetRoomService;
import com.intel.console.server.bean.policyControl.EPRTaskInfo;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.policycontrol.PolicyControl;

import java.util.LinkedList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class GetAllEPRRoomService {
    public List<EPRRoomInfo> getAll() {
        EPRTaskInfo[] eprTaskInfos = null;
        try {
            // Failures here map to INTERNAL_ERROR without the cause's message, unlike getAllId.
            eprTaskInfos = PolicyControl.getEPRTaskInfo().getEprTaskList();
        } catch (ConsoleDbException | ConsoleStubException e) {
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }

        List<EPRRoomInfo> eprRoomInfoList = new LinkedList<>();
        // One GetRoomService lookup per task, so the result holds one entry per task, in task-list
        // order.
        for (EPRTaskInfo eti : eprTaskInfos) {
            EPRRoomInfo eprRoomInfo = new EPRRoomInfo();
            RoomInfo roomInfo = new GetRoomService().get(eti.getEntityId());
            eprRoomInfo.setId(roomInfo.getId());
            eprRoomInfo.setParentId(roomInfo.getParentId());
            eprRoomInfo.setName(roomInfo.getName());
            eprRoomInfo.setDescription(roomInfo.getDescription());
            eprRoomInfo.setPowerCapacity(roomInfo.getPowerCapacity());
            eprRoomInfo.setPue(roomInfo.getPue());
            eprRoomInfoList.add(eprRoomInfo);
        }
        return eprRoomInfoList;
    }

    public List<Integer> getAllId() {
        EPRTaskInfo[] eprTaskInfos = null;
        try {
            eprTaskInfos = PolicyControl.getEPRTaskInfo().getEprTaskList();
        } catch (ConsoleDbException | ConsoleStubException e) {
            throw new RestException(ErrorCode.INTERNAL_ERROR, e.getMessage());
        }

        List<Integer> allId = new LinkedList<>();
        for (EPRTaskInfo eti : eprTaskInfos) {
            // Each id is the task's entity id; get and DeleteEPRRoomService.validateDelete treat
            // these as room ids.
            allId.add(eti.getEntityId());
        }
        return allId;
    }

    public EPRRoomInfo get(Integer roomid) throws RestException {
        // Queries PolicyControl afresh; contains compares Integer values with equals, so boxing
        // identity does not matter.
        if (!getAllId().contains(roomid)) {
            throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
        }

        EPRRoomInfo eprRoomInfo = new EPRRoomInfo();
        RoomInfo roomInfo = new GetRoomService().get(roomid.intValue());
        eprRoomInfo.setId(roomInfo.getId());
        eprRoomInfo.setParentId(roomInfo.getParentId());
        eprRoomInfo.setName(roomInfo.getName());
        eprRoomInfo.setDescription(roomInfo.getDescription());
        eprRoomInfo.setPowerCapacity(roomInfo.getPowerCapacity());
        eprRoomInfo.setPue(roomInfo.getPue());
        return eprRoomInfo;
    }
}
