/*
 * Turns the registration of one predefined event on or off through PredefinedEventSettingManager.
 * update validates the request, finds the current setting to log, saves a new setting and records
 * the event set selection as "Custom".
 */
package com.intel.console.rest.service.config;

import com.intel.console.rest.Infrastructure.AAInterceptor;
import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestConst;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.PredefinedEventInfo;
import com.intel.console.server.bean.event.PredefinedEventSettingData;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.event.PredefinedEventSettingManager;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.infrastructure.ActionLogger;

import java.util.LinkedList;

import org.springframework.stereotype.Service;

@Service
public class UpdatePredefinedEventService {

    public void update(PredefinedEventInfo predefinedEventInfo) throws RestException{
        validateUpdate(predefinedEventInfo);

        PredefinedEventSettingData oldData=new PredefinedEventSettingData();
        // If several entries match, ignoring case, the last one wins. If none match, oldData stays
        // a fresh object, and the log shows its default flag.
        LinkedList<PredefinedEventSettingData> oldPredefinedEventSettings = PredefinedEventSettingManager.getInstance().getEventSettingList();
        for(PredefinedEventSettingData pData: oldPredefinedEventSettings){
           if(pData.getEventType().equalsIgnoreCase(predefinedEventInfo.getName())){
               oldData = pData;

           }
        }

        PredefinedEventSettingData predefinedEventSettingData = new PredefinedEventSettingData();
        predefinedEventSettingData.setEventType(predefinedEventInfo.getName());
        // Any case of "true" sets the flag. validateUpdate allows only true or false in any case.
        predefinedEventSettingData.setRegister(predefinedEventInfo.getRegister().equalsIgnoreCase("TRUE"));

        ActionLogger.info("username=" + AAInterceptor.getCurrentUserName() +
                ", action=updateEventSettingList, eventName=" + predefinedEventSettingData.getEventType()+
                ", newData="+predefinedEventSettingData.isRegister()+", oldData="+oldData.isRegister());
        try {
            // The manager update runs first, so a failure here leaves the predefined_event_set row
            // untouched.
            PredefinedEventSettingManager.getInstance().updateEventSettingList(predefinedEventSettingData);
        } catch (ConsoleDbException | ConsoleIllegalArgumentException e) {
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }
        try {
            // Stores the position of "Custom" within RestConst.selectedEventSet. If "Custom" were
            // missing, indexOf would store "-1".
            DatabaseAccess.getInstance().setConfiguration(0, "predefined_event_set", String.valueOf(RestConst.selectedEventSet.indexOf("Custom")));
        } catch (ConsoleInternalException | ConsoleDbException | ConsoleSecurityException e) {
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }
        // The echoed flag is uppercased, so "true" comes back as "TRUE".
        predefinedEventInfo.setRegister(predefinedEventInfo.getRegister().toUpperCase());
    }

    /**
     * The name must be non-null, non-blank and contained in the names from
     * GetPredefinedEventService.getAllName. The register flag must be "true" or "false" in any
     * case.
     */
    public void validateUpdate(PredefinedEventInfo predefinedEventInfo) throws RestException {
        if(predefinedEventInfo.getName() == null )
            throw new RestException(ErrorCode.INVALID_EVENT_NAME);
        if(predefinedEventInfo.getName() != null && predefinedEventInfo.getName().trim().isEmpty())
            throw new RestException(ErrorCode.INVALID_EVENT_NAME);
        if(!new GetPredefinedEventService().getAllName().contains(predefinedEventInfo.getName())){
            throw new RestException(ErrorCode.INVALID_EVENT_NAME);
        }
        if(predefinedEventInfo.getRegister() == null){
            throw new RestException(ErrorCode.INVALID_REGISTER_VALUE);
        }
        if(!predefinedEventInfo.getRegister().equalsIgnoreCase("TRUE") && !predefinedEventInfo.getRegister().equalsIgnoreCase("FALSE")){
            throw new RestException(ErrorCode.INVALID_REGISTER_VALUE);
        }
    }
}
