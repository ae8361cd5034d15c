/*
 * Groups a batch of events bound for one receiver into a single HTML email, with a subject, a
 * priority and optional CSV attachments. The constructor calls prepareBeforeSend once, which
 * builds three shared structures: location to entity key to events, location to an ordered list of
 * entity keys, and an ordered list of locations. getContent walks those structures in their stored
 * order to emit one table per entity. getSubject and getPriority both depend on the fault flag set
 * during that same pass.
 */
package com.intel.console.server.event.emailGroup.email;

import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.bean.event.EmailReceiverData;
import com.intel.console.server.bean.event.EventData;
import com.intel.console.server.bean.event.EventSeverity;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.event.emailGroup.EmailGroupBy;
import com.intel.console.server.event.emailGroup.EmailGroupConfig;
import com.intel.console.server.event.emailGroup.EmailPriority;
import com.intel.console.server.event.emailGroup.EmailUtil;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.mail.util.ByteArrayDataSource;

public class EmailMulti implements Email {

	private EmailReceiverData receiver;
	private LinkedList<EventData> eventData;
	private EmailGroupConfig config = null;
	/**
	 * Set to true during grouping when any event's fault status is "Abnormal" (any case); it picks
	 * the HIGH priority and the second default subject message.
	 */
	private boolean isIncludeFaultComponent = false;
	// location/entity/eventdata
	HashMap<String, HashMap<String, ArrayList<EventData>>> map = new HashMap<String, HashMap<String, ArrayList<EventData>>>();
	/**
	 * Maps each location to its entity keys ("name|id") in display order; the keys match those of
	 * the inner maps in map, so getContent can look each one up.
	 */
	HashMap<String, ArrayList<String>> mapSortedEntity = new HashMap<String, ArrayList<String>>();
	/**
	 * Holds each distinct location once, in the order getContent emits them.
	 */
	ArrayList<String> sortedLocationList = new ArrayList<String>();
	
	public EmailMulti(EmailGroupConfig config, EmailReceiverData receiver,
			LinkedList<EventData> eventData){
		this.config = config;
		this.receiver = receiver;
		this.eventData = eventData;
		
		// Grouping runs here, once; calling prepareBeforeSend again would append every event a
		// second time to its entity list, because list.add has no duplicate check.
		prepareBeforeSend();
	}
	
	/**
	 * Each event is filed under its full path and then under an entity key of name plus "|" plus
	 * id, so two entities with the same name but different ids get separate tables. The order
	 * lists are then replaced by the results of EmailUtil.sortByString, and each event list by
	 * EmailUtil.sortByTimeStamp.
	 */
	public void prepareBeforeSend() {
		// go through each event
		for(EventData one : this.eventData) {
			// location map
			if (one.getFaultStatus() != null && one.getFaultStatus().equalsIgnoreCase("Abnormal")) {
				isIncludeFaultComponent = true;
			}
			String location = EmailUtil.getFullPath(one);
			HashMap<String, ArrayList<EventData>> mapLocation = map.get(location);
			if (mapLocation == null) {
				mapLocation = new HashMap<String, ArrayList<EventData>>();
				map.put(location, mapLocation);
				// A location is added only when its inner map is first created, so this check
				// mirrors the map lookup and keeps the list free of duplicates.
				if (!sortedLocationList.contains(location)) {
					sortedLocationList.add(location);
				}
			}
			
			// entity map
			String entityName = one.getEntityName() + "|" + one.getEntityId();
			ArrayList<EventData> list = mapLocation.get(entityName);
			if (list == null) {
				list = new ArrayList<EventData>();
				mapLocation.put(entityName, list);
			}
			// Every entity list is created here and given an event at once, so no list in map is
			// ever empty.
			list.add(one);
			
			// sorted entity list map, for easier and faster sort
			ArrayList<String> listName = mapSortedEntity.get(location);
			if (listName == null) {
				listName = new ArrayList<String>();
				mapSortedEntity.put(location, listName);
			}
			if (!listName.contains(entityName)) {
				listName.add(entityName);
			}
		}

		//now lets do sort
		sortedLocationList = EmailUtil.sortByString(sortedLocationList);
		
		//entity name sort
		for (String key : this.mapSortedEntity.keySet()) {
			ArrayList<String> list = this.mapSortedEntity.get(key); 
			list = EmailUtil.sortByString(list);
			// Putting a new value under a key that already exists is not a structural change, so
			// this does not break the keySet iteration.
			mapSortedEntity.put(key, list);
		}
		
		//event data sort
		for (String key : this.map.keySet()) {
			HashMap<String, ArrayList<EventData>> map1 = map.get(key);
			for (String key1 : map1.keySet()) {
				ArrayList<EventData> list = map1.get(key1);
				list = EmailUtil.sortByTimeStamp(list);
				map1.put(key1, list);
			}
		}
	}

	public EmailReceiverData getReceiver() {
		return receiver;
	}

	public LinkedList<EventData> getEventData() {
		return eventData;
	}

	public int getOwnerId() {
		return config.getOwnerId();
	}
	
	public String getSubject() {
		Date     date          = new Date();
		SimpleDateFormat datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dateStr = datetime.format(date);
		
		String emailFormatEnabled=null;
		String emailFormatString=null;
		try {
			// An owner id of -1 is read as owner 0. If the lookup throws, both values stay null
			// and the default subject is used.
			emailFormatEnabled = DatabaseAccess.getInstance().getConfiguration(
					getOwnerId()==-1?0:getOwnerId(), "emailFormatEnabled");
			emailFormatString = DatabaseAccess.getInstance().getConfiguration(
					getOwnerId()==-1?0:getOwnerId(), "emailFormatString");
		} catch (ConsoleInternalException | ConsoleDbException | ConsoleSecurityException e) {
			AppLogger.error("error in get single email title format, exception:"+e.getMessage());
		}
        
        // The custom format is used only when the flag is "true" (any case) and the format string
        // is not empty. Otherwise the subject is, for example, the current time as "yyyy-MM-dd
        // HH:mm:ss", then " - ", then the first message when no abnormal event exists, or the
        // second message when one does.
        if ((emailFormatEnabled == null || !emailFormatEnabled.equalsIgnoreCase("true")) ||
        		(emailFormatString == null || emailFormatString.length() == 0)) {
		
			return dateStr + " - " + ConsoleResource.getMessage(
              !this.isIncludeFaultComponent? "settings_mail_group_subject1" : "settings_mail_group_subject2");
        }
        else {
        	return getEmailGroupSubjectByFormat(dateStr,emailFormatString);
        }
	}
	
	/**
	 * The placeholders are filled from the first event only, and each placeholder is filled only
	 * when the group-by mode makes its value the same for the whole group. In every other mode it
	 * is removed. Example: with grouping by Entity, "${timestamp} ${event_type}" becomes the date
	 * followed by a space. With an empty event list, only ${timestamp} is replaced and the other
	 * placeholders stay as literal text.
	 */
	public String getEmailGroupSubjectByFormat(String dateStr,String emailFormatString) {
		String subject = emailFormatString;
		
		if (subject.contains("${timestamp}")) {
			subject = subject.replaceAll("\\$\\{timestamp\\}",dateStr);		
		}
		
	    if (eventData.size() > 0) {
	    	if (subject.contains("${entity_name}") && (
	    		config.getGroupBy().equalsIgnoreCase(EmailGroupBy.Entity.name())  ||
	    		config.getGroupBy().equalsIgnoreCase(EmailGroupBy.Entity_Event_Type.name())  ||
	    		config.getGroupBy().equalsIgnoreCase(EmailGroupBy.Entity_Event_Type_Description.name()))) 
	    	{
	    		subject = subject.replace("${entity_name}", eventData.get(0).getEntityName());
	    	}
	    	else {
	    		subject = subject.replaceAll("\\$\\{entity_name\\}", "");
	    	}
	    	
			if (subject.contains("${severity}") && 
				( config.getGroupBy().equalsIgnoreCase(EmailGroupBy.Entity_Event_Type_Description.name()))) {
				String severityString= "";
				try {
					// If the stored severity cannot be converted, the placeholder is removed
					// rather than failing the subject.
					severityString = EventSeverity.valueOf(eventData.get(0).getSeverity()).toString();
		        } catch (ConsoleIllegalArgumentException e) {
		        	severityString = "";
		        }
				subject = subject.replaceAll("\\$\\{severity\\}", severityString);
			}
			else {
	    		subject = subject.replaceAll("\\$\\{severity\\}", "");
	    	}
			
	    	if (subject.contains("${event_type}") && (
	    		config.getGroupBy().equalsIgnoreCase(EmailGroupBy.Event_Type.name())  ||
	    		config.getGroupBy().equalsIgnoreCase(EmailGroupBy.Entity_Event_Type.name())  ||
	    		config.getGroupBy().equalsIgnoreCase(EmailGroupBy.Entity_Event_Type_Description.name()))) 
	    	{
	    		String eventType = eventData.get(0).getEventType();
	    		subject = subject.replaceAll("\\$\\{event_type\\}", eventType);
		    }
	    	else {
	    		subject = subject.replaceAll("\\$\\{event_type\\}", "");
	    	}
	    	
	    	//if grouped by event type/entity event type/entity event type description
	    	if ((config.getGroupBy().equalsIgnoreCase(EmailGroupBy.Event_Type.name())  ||
	    		config.getGroupBy().equalsIgnoreCase(EmailGroupBy.Entity_Event_Type.name())  ||
	    		config.getGroupBy().equalsIgnoreCase(EmailGroupBy.Entity_Event_Type_Description.name()))) {
	    		String eventType = eventData.get(0).getEventType();
	    		
	    		// The " (Return to Normal)" suffix applies only to component-fault or threshold
	    		// event types, and only when every event in the group reports return to normal. A
	    		// single event still in fault leaves the subject without it.
	    		if (EmailUtil.isDeviceComponentFaultEvent(eventType) || EmailUtil.isThresholdEvent(eventType))
	    		{
	    			//if all events are return to normal 
	    			boolean allReturnNormal = true;
	    			for (EventData data:eventData) {
	    				if (!data.obtainIsReturnToNormal()) {
	    					allReturnNormal = false;
	    					break;
	    				}
	    			}
	    			if (allReturnNormal) {
	    				subject = subject + " (Return to Normal)";	    					
	    			}
	    			return subject;
	    		}
	    	}
	    }
        return subject;
	}

	/**
	 * Output order is the sorted locations, then each location's entity keys, then each entity's
	 * events. Each entity becomes a block made of a header, one row per event and a closing tag.
	 */
	public String getContent() throws ConsoleIllegalArgumentException {
		StringBuilder content = new StringBuilder();
		appendContentStyle(content);
		boolean hasConentForOne = false;
		
		//for each location
		for(String location : sortedLocationList) {
			//sort by entity conn+name
			ArrayList<String> listName = this.mapSortedEntity.get(location);
			HashMap<String, ArrayList<EventData>> dataMap = map.get(location);
			
			//for each entity
			for (String name : listName) {
				ArrayList<EventData> dataList = dataMap.get(name);				
				
				// only add header when there is record
				hasConentForOne = false;
				// Taking element 0 is always possible, because every entity list is created
				// holding one event. The header shows that event's path, name and description for
				// the whole entity.
				String tmpForOne = appendContentEntityBegin(dataList.get(0));
				
				for(EventData one : dataList) {
					tmpForOne += appendContentEntityOne(one);
					hasConentForOne = true;
				}				

				tmpForOne += appendContentEntityEnd();			
				// Because each list has at least one event, the flag is always true after the
				// loop, and each entity block is appended.
				if (hasConentForOne) {
					content.append(tmpForOne);
				}
			}
		}
		
		appendContentFooter(content);
		return content.toString();
	}
	
	private String appendContentEntityBegin(EventData one) {
		StringBuilder content = new StringBuilder();
		content.append("<div>");
		content.append("<br/><br/>");
		content.append("<div><span class=\"bold\">"
				+ ConsoleResource.getMessage("settings_mail_event_dc") + ": </span><span>" + escapeHtml(EmailUtil.getFullPath(one)) + "</span></div>");
		content.append("<div><span class=\"bold\">"
				+ ConsoleResource.getMessage("settings_mail_entity_name") + ": </span><span>" + escapeHtml(one.getEntityName()) + "</span></div>");
		content.append("<div><span class=\"bold\">"
				+ ConsoleResource.getMessage("settings_mail_entity_description") + ": </span><span>"
				+ escapeHtml(one.getEntityDesc()) + "</span></div>");
		appendContentEntityAdditionalInfo(content, one);
		content.append("<table>");
		content.append("<tr class=\"bold\">");
		content.append("<td>" + ConsoleResource.getMessage("settings_mail_event_severity") + "</td>");
		content.append("<td>" + ConsoleResource.getMessage("settings_mail_event_type") + "</td>");
		content.append("<td>" + ConsoleResource.getMessage("settings_mail_event_time") + "</td>");
		content.append("<td>" + ConsoleResource.getMessage("settings_mail_event_description") + "</td>");
		content.append("</tr>");
		return content.toString();
	}
	
	private void appendContentEntityAdditionalInfo(StringBuilder content, EventData one) {
		// These extra rows appear only when the configuration property named by this enum constant
		// equals "True" (any case). A missing property gives null, which fails the check and skips
		// them.
		String checkProperty = InternalProperty.DISPLAY_SERVER_ADDITIONAL_INFO.name();
		if ((checkProperty != null) && !("True".equalsIgnoreCase(Configuration.getProperty(checkProperty)))) {
			return;
		}

		// Each extra row is written only when its value is non-null and non-empty.
		if (one.getDeviceType() != null && one.getDeviceType().length() > 0) {
			content.append("<div><span class=\"bold\">"
					+ ConsoleResource.getMessage("settings_mail_device_type") + ": </span><span>"
					+ escapeHtml(one.getDeviceType()) + "</span></div>");
		}

		if (one.getBmcMacAddress() != null && one.getBmcMacAddress().length() > 0) {
			content.append("<div><span class=\"bold\">"
					+ ConsoleResource.getMessage("settings_mail_bmc_mac_address") + ": </span><span>"
					+ escapeHtml(one.getBmcMacAddress()) + "</span></div>");
		}

		if (one.getSerialNumber() != null && one.getSerialNumber().length() > 0) {
			content.append("<div><span class=\"bold\">"
					+ ConsoleResource.getMessage("settings_mail_serial_number") + ": </span><span>"
					+ escapeHtml(one.getSerialNumber()) + "</span></div>");
		}

		if (one.getAssetTag() != null && one.getAssetTag().length() > 0) {
			content.append("<div><span class=\"bold\">"
					+ ConsoleResource.getMessage("settings_mail_asset_tag") + ": </span><span>"
					+ escapeHtml(one.getAssetTag()) + "</span></div>");
		}
	}

	private String appendContentEntityOne(EventData one) {
		StringBuilder content = new StringBuilder();
		content.append("<tr>");
		content.append("<td>" + escapeHtml(getSeverity(one)) + "</td>");
		content.append("<td>" + escapeHtml(one.getEventType()) + "</td>");
		content.append("<td>" + escapeHtml(one.getTimestamp()) + "</td>");
		// SNMP events show their SNMP message in the description column instead of the description
		// field.
		if (one.isSnmpEvent()) {
			content.append("<td>" + escapeHtml(one.getSnmpMsg()) + "</td>");
		} else {
			content.append("<td>" + escapeHtml(one.getDescription()) + "</td>");
		}
		content.append("</tr>");
		return content.toString();
	}

	/**
	 * Replaces the five characters that are special in HTML text and attributes. For example, a<b
	 * & "c" becomes a&lt;b &amp; &quot;c&quot;. A null value goes through String.valueOf, so it
	 * appears as the text "null".
	 */
	private static String escapeHtml(Object value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	private String appendContentEntityEnd() {
		StringBuilder content = new StringBuilder();
		content.append("</table>");
		content.append("</div>");
		return content.toString();
	}
	
	/**
	 * Events with a fault component get their severity from the fault status: Warning when it is
	 * "Abnormal", Informative otherwise, whatever the stored severity is. Other events convert
	 * their stored severity and fall back to the text "Unknow" if the conversion throws.
	 */
	private String getSeverity(EventData one)
	{
		if (one.getFaultComponent() != null) {
			if (one.getFaultStatus() != null && one.getFaultStatus().equalsIgnoreCase("Abnormal")) {
				return EventSeverity.Warning.toString();
			} else {
				return EventSeverity.Informative.toString();
			}
		}
		else {
			try {
				return EventSeverity.valueOf(one.getSeverity()).toString();
			} catch (ConsoleIllegalArgumentException e) {
				e.printStackTrace();
				AppLogger.error("Failed to getSeverity for EventData(" + one + ") with e=" + e, e);
				return "Unknow";
			}
		}
	}

	private void appendContentStyle(StringBuilder content) {
		content.append("<style type=\"text/css\">");
		content.append("table,tr,td{border:#CCC solid 1px;}");
		content.append(".bold{font-weight:bold;}");
		content.append("</style>");
	}

	private void appendContentFooter(StringBuilder content) 
	{
	}

	public EmailPriority getPriority() {
		// HIGH priority is chosen when at least one event in the batch had an "Abnormal" fault
		// status during grouping.
		return !this.isIncludeFaultComponent? EmailPriority.NORMAL : EmailPriority.HIGH;
	}
	
	/**
	 * Returns a map from attachment file name to CSV data. It is empty when there are no events or
	 * none qualify.
	 */
	public Map<String, ByteArrayDataSource> getAttachments() {
		Map<String, ByteArrayDataSource> ret = new HashMap<String, ByteArrayDataSource>();
		if (this.eventData != null) {
			Set<Integer> entityIds = new HashSet<Integer>();
			for (EventData event : this.eventData) {
				try {
					// attach the recent unhealthy SEL once per entity that supports SEL logs
					if (event != null && event.getHasRecentUnhealthyLogs() && !entityIds.contains(event.getEntityId())) {
						String capString = DcmStub.getEntityProperty(event.getEntityId(), EntityProperty.CAPABILITIES);
						// Support is detected by substring search for the capability's description
						// inside the entity's capabilities string.
						if (capString.contains(NodeCapabilityType.SEL_LOG_CAPABILITY.getDescription())) {
							entityIds.add(event.getEntityId());
							ByteArrayDataSource source;
							source = new ByteArrayDataSource(EmailAttachmentUtil.getRecentUnhealthyLogs(event.getEntityId()), "text/csv");
							
							Device device = DcModel.getDeviceManagementInfo(event.getEntityId());
							// The file name comes from the device's IP address, so two entities
							// reporting the same IP produce the same key, and the later attachment
							// replaces the earlier one.
							String attachmentFileName = "IP-" + device.getIpAddress().getIp() + "-RecentUnhealthySEL.csv";
							ret.put(attachmentFileName, source);
						}
					}
				} catch (IOException | ConsoleStubException e) {
					// A failure for one event is logged, and the loop goes on to the remaining
					// events.
					AppLogger.error("error in sending message, exception:"+e.getMessage());
				} 
			}
		}
		return ret;
	}
}
