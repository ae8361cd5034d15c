/*
 * Formats notification settings and events into short bracketed strings for the action log. Each
 * public method catches every Throwable and falls back to the object's own toString, or an empty
 * string for null, so logging never aborts the caller. An entity ID is shown as its full path name
 * when the lookup succeeds, as "All Datacenters" for -4, and otherwise as "entityId" followed by
 * the number.
 */
package com.intel.console.server.event;

import com.intel.console.server.bean.event.EventData;
import com.intel.console.server.bean.event.NotificationData;
import com.intel.console.server.dataAccess.DataAccess;
import com.intel.console.server.dcModeling.EntityFullPath;
import com.intel.console.server.infrastructure.AppLogger;

import java.util.ArrayList;
import java.util.HashMap;

public class EventUtil {
	
	/**
	 * Joins the items as "[a,b,c]", and an empty array gives "[]". A null array fails on length
	 * and returns an empty string from the catch.
	 */
	public static String toActionLogString(NotificationData[] reqData){
		try{
			StringBuilder sb = new StringBuilder();
			sb.append("[");
			for(int i=0; i<reqData.length; i++){
				String prefix = i==0 ? "" : ",";
				sb.append(prefix+toActionLogString(reqData[i]));
			}
			sb.append("]");
			return sb.toString();
		}catch(Throwable t){
			AppLogger.error("Failed to EventUtil.toActionLogString("+reqData+") with t="+t, t);
			return reqData !=null ? reqData.toString() : "";
		}
	}
	/**
	 * A failed path lookup is only logged, so the entry keeps the fallback, for example
	 * "entityId12".
	 */
	public static String toActionLogString(NotificationData data){
		try{
			int entityId = data.getEventData().getEntityId();
			String pathString = "entityId"+entityId;
			// -4 denotes the root of all datacenters
			if(entityId == -4) {
				pathString = "All Datacenters";
			} else {
				 try{
						EntityFullPath fullPathName =  DataAccess.getFullPathName(entityId);
						pathString = fullPathName.pathString;
				 }catch(Throwable t){
					 AppLogger.error("Failed to get entity path with t="+t, t);
				 }
			}
			
			String ret = "{entity name="+pathString+",threshold type="+data.getEventType()+",condiation="+data.getEventData().getConditionOperator()+",threshold="+data.getEventData().getThreshold()+"}";
			return ret;
		}catch(Throwable t){
			AppLogger.error("Failed to run EventUtil.toActionLogString("+data+") with t="+t, t);
			return data !=null ? data.toString() : "";
		}
		
	}
	
	/**
	 * Same layout as the single-notification toActionLogString, plus the event description as a
	 * final field.
	 */
	public static String toNFullActionLogString(NotificationData data){
		
		try{
			int entityId = data.getEventData().getEntityId();
			String pathString = "entityId"+entityId;
			if(entityId == -4) {
				pathString = "All Datacenters";
			} else {
				 try{
						EntityFullPath fullPathName =  DataAccess.getFullPathName(entityId);
						pathString = fullPathName.pathString;
				 }catch(Throwable t){
					 AppLogger.error("Failed to get entity path with t="+t, t);
				 }
			}
			
			String ret = "{entity name="+pathString+",threshold type="+data.getEventType()+",condiation="+data.getEventData().getConditionOperator()+",threshold="+data.getEventData().getThreshold()+",description="+data.getEventData().getEventDescription() +"}";
			return ret;
		}catch(Throwable t){
			AppLogger.error("Failed to run EventUtil.toActionLogString("+data+") with t="+t, t);
			return data !=null ? data.toString() : "";
		}
		
	}
	
	/**
	 * When note is non-null it is written into every event, so the events themselves change, not
	 * just the log text. The map is handed to each entry as a path cache keyed by entity ID.
	 */
	public static String toActionLogString(String note, ArrayList<EventData> events){
		try{
			HashMap<Integer, String> mapPath = new HashMap<>();
			StringBuilder sb = new StringBuilder();
			sb.append("[");
			for(int i=0; i<events.size(); i++){
				String prefix = i==0 ? "" : ",";
				if(note!=null){
					events.get(i).setNote(note);
				}
				sb.append(prefix+toActionLogString(mapPath,events.get(i)));
			}
			sb.append("]");
			return sb.toString();
		}catch(Throwable t){
			AppLogger.error("Failed to EventUtil.toActionLogString(note="+note+",events="+events+") with t="+t, t);
			return events !=null ? events.toString() : "";
		}
		
	}
	
	public static String toActionLogString(HashMap<Integer, String> mapPath, EventData data){
		try{
			String note = data.getNote()==null ?  "" : ",note=" + data.getNote();
			String severityStr = "";
			int severity = data.getSeverity();
			// Severities 0 to 4 map to names; any other value leaves the severity field empty.
			if(severity == 0){
				severityStr = "custom";
			}else if(severity == 1){
				severityStr = "critical";
			}else if(severity == 2){
				severityStr = "error";
			}else if(severity == 3){
				severityStr = "warning";
			}else if(severity == 4){
				severityStr = "informative";
			}
			
			int entityId = data.getEntityId();
			String pathString = "entityId"+entityId;
			// A cached path for the entity ID is used as is. Otherwise, or when there is no map,
			// the path is resolved through getEntityPath.
			if(mapPath!=null){
				String tmp = mapPath.get(entityId);
				if(tmp != null){
					pathString = tmp;
				}else{
					pathString = getEntityPath(entityId, pathString);
				}
			}else{
				 pathString = getEntityPath(entityId, pathString);
			}
			
			String ret = "{entity name="+pathString+",severity="+severityStr+",eventType="+ data.getEventType()+",description=" +data.getDescription() +note + "}";
			return ret;
		}catch(Throwable t){
			AppLogger.error("Failed to run EventUtil.toActionLogString("+data+") with t="+t, t);
			return data !=null ? data.toString() : "";
		}
		
	}
	
	/**
	 * IDs of zero or below, other than -4, skip the lookup. A positive ID whose lookup throws
	 * keeps the passed-in default, so 7 stays "entityId7".
	 */
	private static String getEntityPath(int entityId, String pathString){
		if(entityId == -4) {
			pathString = "All Datacenters";
		} else if(entityId<=0){
			 pathString = "entityId"+entityId;
		}else{
			 try{
					EntityFullPath fullPathName =  DataAccess.getFullPathName(entityId);
					pathString = fullPathName.pathString;
			 }catch(Throwable t){
				 AppLogger.error("Failed to get entity path with t="+t, t);
			 }
		}
		return pathString;
	}
}
