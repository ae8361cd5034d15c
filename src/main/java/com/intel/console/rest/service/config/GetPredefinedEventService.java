/*
 * Turns the predefined event settings held by PredefinedEventSettingManager's singleton into REST
 * data. getAll copies each setting's event type, severity and registration flag, and getAllName
 * returns only the event types. Both keep the manager's list order.
 */
package com.intel.console.rest.service.config;

import com.intel.console.rest.model.PredefinedEventInfo;
import com.intel.console.server.bean.event.PredefinedEventSettingData;
import com.intel.console.server.event.PredefinedEventSettingManager;

import java.util.LinkedList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class GetPredefinedEventService {

    public List<PredefinedEventInfo> getAll() {
        LinkedList<PredefinedEventSettingData> predefinedEventSettings = PredefinedEventSettingManager.getInstance().getEventSettingList();
        LinkedList<PredefinedEventInfo> predefinedEventInfos = new LinkedList<PredefinedEventInfo>();
        for(PredefinedEventSettingData pData:predefinedEventSettings){
            PredefinedEventInfo pInfo = new PredefinedEventInfo();
            pInfo.setName(pData.getEventType());
            pInfo.setSeverity(pData.getSeverity());
            // The boolean flag is sent as the upper-case strings "TRUE" or "FALSE".
            pInfo.setRegister(pData.isRegister()?"TRUE":"FALSE");
            predefinedEventInfos.add(pInfo);
        }
        return predefinedEventInfos;
    }

    public List<String> getAllName() {
    	// An empty settings list gives an empty name list.
    	LinkedList<PredefinedEventSettingData> predefinedEventSettings = PredefinedEventSettingManager.getInstance().getEventSettingList();
    	LinkedList<String> predefinedEventName = new LinkedList<String>();
    	for(PredefinedEventSettingData pData:predefinedEventSettings){
    		predefinedEventName.add(pData.getEventType());
    	}
    	return predefinedEventName;
    }
}
