/*
 * Disables EPR for one room. validateDelete confirms the id is among the rooms that currently have
 * EPR tasks, then the action is logged and PolicyControl.deleteEPRPolicies is called for that id.
 */
package com.intel.console.rest.service.config;

import com.intel.console.rest.Infrastructure.AAInterceptor;
import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.ActionLogger;
import com.intel.console.server.policycontrol.PolicyControl;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class DeleteEPRRoomService {
    public void delete(int eprRoomId) throws RestException{
        // Unknown ids fail with TARGET_NOT_EXISTED before anything is logged or deleted.
        validateDelete(eprRoomId);

        int[] ids = {eprRoomId};
        try {
            for (int id: ids){
                ActionLogger.logEPRAction(AAInterceptor.getCurrentUserName(), "Disabling EPR", id);
            }
            PolicyControl.deleteEPRPolicies(ids,true);
        } catch (ConsoleStubException | ConsoleDbException e) {
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }
    }

    public void validateDelete(int erpRoomId){
        // Fetches the current EPR room ids fresh on each call; the int argument is boxed, so
        // contains compares by value.
        List<Integer> alleprs= new GetAllEPRRoomService().getAllId();
        if (!alleprs.contains(erpRoomId))
            throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
    }
}
