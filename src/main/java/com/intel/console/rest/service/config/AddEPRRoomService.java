/*
 * Enables EPR for one room. It checks that an id was given, reads that room's details, logs the
 * action and submits an EPR task through PolicyControl, then returns the request object filled
 * with the room's data.
 */
package com.intel.console.rest.service.config;

import com.intel.console.rest.Infrastructure.AAInterceptor;
import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.EPRRoomInfo;
import com.intel.console.rest.model.RoomInfo;
import com.intel.console.rest.service.room.GetRoomService;
import com.intel.console.server.bean.IdArrayRequest;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.ActionLogger;
import com.intel.console.server.policycontrol.PolicyControl;

import org.springframework.stereotype.Service;

@Service
public class AddEPRRoomService {
    public EPRRoomInfo add(EPRRoomInfo eprRoomInfo) throws RestException {
        if (eprRoomInfo == null || eprRoomInfo.getId() == null) {
            throw new RestException(ErrorCode.SYNTAX_ERROR);
        }

        int eprRoomId = eprRoomInfo.getId();
        // The room is read before any task is added, so its details are at hand to fill the
        // response.
        RoomInfo room = new GetRoomService().get(eprRoomId);

        IdArrayRequest idArrayRequest = new IdArrayRequest();
        // PolicyControl takes an id array, so the single room id is wrapped in a one-element array
        // that the log loop also walks.
        int[] ids = {eprRoomId};
        idArrayRequest.setId(ids);

        try {
            for (int id: ids){
                ActionLogger.logEPRAction(AAInterceptor.getCurrentUserName(), "Enabling EPR", id);
            }
            PolicyControl.addEPRTasks(idArrayRequest);
        } catch (ConsoleStubException | ConsoleDbException e) {
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }

        eprRoomInfo.setId(eprRoomId);
        // These copies overwrite whatever the caller sent in these fields, so the response
        // reflects the stored room rather than the request body.
        eprRoomInfo.setName(room.getName());
        eprRoomInfo.setParentId(room.getParentId());
        eprRoomInfo.setDescription(room.getDescription());
        eprRoomInfo.setPowerCapacity(room.getPowerCapacity());
        eprRoomInfo.setPue(room.getPue());

        return eprRoomInfo;
    }
}
