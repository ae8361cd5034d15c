/*
 * Maps event severity levels to fixed integer codes, from Custom at 0 through Informative at 4,
 * looks them up again by code, and converts the plugin SDK's SeverityLevel into these levels.
 */
package com.intel.console.server.bean.event;

import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.intf.plugin.helpers.SeverityLevel;

public enum EventSeverity {
	Custom(0),
	Critical(1),
	Error(2),
	Warning(3),
	Informative(4);	
	
	private int value = -1;
	
	private EventSeverity(){		
	}	
	
	private EventSeverity(int value){
		this.value = value;
	}
	
	/**
	 * Scans the constants for a matching code, so valueOf(2) returns Error, while a code outside 0
	 * to 4 throws ConsoleIllegalArgumentException with a localized message where isValid would
	 * just return false.
	 */
	public static EventSeverity valueOf(int typeID) throws ConsoleIllegalArgumentException{
		for(EventSeverity type:EventSeverity.values()){
			if(type.value == typeID){
				return type;
			}
		}
		throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("event_illegal_severity"), ConsoleErrorCode.ERR_EVENT_UI_ILLEGAL_SEVERITY);
	}
	
	public static boolean isValid(int typeID){
		for(EventSeverity type:EventSeverity.values()){
			if(type.value == typeID){
				return true;
			}
		}
		return false;
	}
	
	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
	
	public static EventSeverity covertFromSDK(SeverityLevel predefinedEventSeverity) {
		switch (predefinedEventSeverity) {
		case CRITICAL:
			return Critical;
		case INFORMATIVE:
			return Informative;
		case CUSTOM: 
			return Custom;
		case ERROR:
			return Error;
		// WARNING and any level not listed above both map to Warning.
		case WARNING:
		default:
			return Warning;
		}
	}
}
