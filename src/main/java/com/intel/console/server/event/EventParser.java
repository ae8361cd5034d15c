/*
 * Turns one XML event message into stored and forwarded events. run parses the message with a
 * shared DOM builder. It routes the message by which of dcm:PredefinedEventType, dcm:Notification
 * or dcm:Event occurs exactly once, and a processor for that kind pulls out the entity id, time,
 * info and severity. Every processor ends in verifyAndSendEvent, which drops repeats within the
 * same second and some evaluation failures, saves the event, then sends a trap and, where
 * needEmail allows, email. Static state shared by all instances holds the per-entity duplicate
 * window, the cooling-anomaly cool-down times and a counter of critical or custom events read
 * through queryEventCount.
 */
package com.intel.console.server.event;

import com.intel.console.server.bean.coolingAnalysis.CoolingAnomalyStatusData;
import com.intel.console.server.bean.event.EventData;
import com.intel.console.server.bean.event.EventSeverity;
import com.intel.console.server.bean.event.PredefinedEventSettingData;
import com.intel.console.server.configuration.NodeSensorTypeConfiguration;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.serverComponentFaults.ServerComponentFaults;
import com.intel.console.server.snmpEvent.SnmpEventHandler;
import com.intel.dcm.api.constants.CustomEventType;
import com.intel.dcm.api.constants.PredefinedEventType;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;
import com.intel.dcm.intf.plugin.helpers.SeverityLevel;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EventParser implements Runnable{
	private String msgContent;
	/**
	 * Single parser shared by every instance. run locks on it because a DocumentBuilder must not
	 * be used by two threads at once. It stays null if setup fails, and run then drops every
	 * message.
	 */
	private static DocumentBuilder builder = null; 
	/**
	 * Critical and custom events counted since the last queryEventCount; guarded by countSyncObj
	 * together with lastQueryTime.
	 */
	private static int eventCount = 0;
	/**
	 * Time of the last queryEventCount, or null while counting is off; incEventCount only counts
	 * while this is set and less than five minutes old.
	 */
	private static Date lastQueryTime = null;
	private static Object countSyncObj = new Object();

    private final static long FIVE_MINITES_IN_MS = 5 * 60 * 1000;

    /**
     * Type and description of one event already seen in the current second, compared by
     * filterDuplicatedEvents.
     */
    class EventInfo {
    	public String eventType;
    	public String description;
    	
    	EventInfo(String type, String des){
    		eventType = type;
    		description = des;
    	}
    }
    /**
     * Per-entity record of the last second seen, in epoch seconds, and the events received within
     * that second.
     */
    class TimeEventInfo {
    	public long time;
    	public LinkedList<EventInfo> events;
    	
    	TimeEventInfo(){
    		events = new LinkedList<EventInfo>();
    	}
    }

    /**
     * Entity id to its latest second of events; all access is synchronized on the table itself.
     */
    private static Hashtable<Integer, TimeEventInfo> latestEvents = new  Hashtable<Integer, TimeEventInfo>();

    /**
     * Entity id to the time of the last cooling anomaly that was let through; later anomalies
     * within an hour of it are not forwarded.
     */
    private static ConcurrentHashMap<Integer, Date> coolingAnomalyCoolDownTime = new ConcurrentHashMap<Integer, Date>();

	/**
	 * Parses message times as GMT; the single-letter hour field accepts one or two digits.
	 * SimpleDateFormat keeps parse state, so every use below locks on this instance.
	 */
	public static SimpleDateFormat DATE_FORMAT=new SimpleDateFormat("yyyy-MM-dd'T'H:mm:ss'Z'");
	/**
	 * UTF-8 when available, else the platform default; used to turn the message text into bytes
	 * for the parser.
	 */
	public static Charset CHARSET_FOR_EVENT = null;

    // added to support email notification for all event type and severity
    private static Set<String> supportedEmailPredefinedEvent = new HashSet<String>();
    static {
        supportedEmailPredefinedEvent.add("ASSET_CHANGED");
        supportedEmailPredefinedEvent.add("DISCONNECTED_FOR_A_PERIOD");
        supportedEmailPredefinedEvent.add("ARCHIVE_EVENT_FAIL");
        supportedEmailPredefinedEvent.add("NEW_FIRMWARE_AVAILABLE");
        supportedEmailPredefinedEvent.add("NEW_FIRMWARE_DETECTION_FAILED");
        supportedEmailPredefinedEvent.add("CARBON_EMISSION");
        supportedEmailPredefinedEvent.add("CARBON_EMISSION_PROJECTION");
        supportedEmailPredefinedEvent.add("DEVICE_COMPONENT_FAULT");
        supportedEmailPredefinedEvent.add("CONTACT_SENSOR_ALARMED");
    }

	static{
		DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// reject DTDs so incoming messages cannot pull in external entities
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setExpandEntityReferences(false);
			builder = factory.newDocumentBuilder();
		} catch (Exception e1) {
			AppLogger.error("Fail to create document builder!");
			builder = null;
		}
		
		try {
			CHARSET_FOR_EVENT = Charset.forName("UTF-8");
		} catch (Exception e) {
			CHARSET_FOR_EVENT = Charset.defaultCharset();
		}
	}
	
	public EventParser(int port, String eventMsg, Hashtable<Integer, String> keyMap)
	{
		msgContent = eventMsg;
	}
	
	/**
	 * Counts one event only while a query has been made in the last five minutes. Example: with a
	 * query at minute 0, events at minutes 1 and 3 bring the count to 2. An event at minute 6
	 * resets it to 0 and clears lastQueryTime, so nothing more is counted until the next query.
	 */
	private static void incEventCount(){
		synchronized(countSyncObj){
			if (lastQueryTime == null) return;
			
			Date now = new Date();
			if (now.getTime() - lastQueryTime.getTime() > FIVE_MINITES_IN_MS) {
				lastQueryTime = null;
				eventCount = 0;
			}
			else {
				eventCount++;
			}
		}
	}
	
	/**
	 * Returns the count since the previous call and restarts it from zero; the call also starts a
	 * fresh five-minute counting window.
	 */
	public static int queryEventCount(){
		synchronized(countSyncObj){
			lastQueryTime = new Date();
			int c = eventCount;
			eventCount = 0;
			return c;
		}
	}

    /**
     * Shared pipeline for all three message kinds. It strips the unhealthy-log marker, filters
     * duplicates and unwanted evaluation failures, builds and stores the EventData, then sends a
     * trap and, when needEmail agrees, the email messages. Filtered, acknowledged or rejected
     * events return early with nothing sent.
     */
    public void verifyAndSendEvent(Date eventTime, String eventInfo, int entityId, boolean returnToNormal,  
                                   SeverityLevel predefinedEventSeverity, String predefinedEventType) {

        EventData data = null;
        if (eventInfo == null) {
            eventInfo = "";
        }
        // if notifiation's info says there are recent errors, set the flag
        // and extract the selLogsCount
        boolean hasRecentUnhealthyLogs = false;
        // The marker and everything after it is cut from the text. Example: "Fan failed;
        // HasRecentUnHealthyLogs:3" gives a count of 3 and info "Fan failed". If the text after
        // the last colon is not a number, the count becomes 0.
        if (eventInfo.contains("; HasRecentUnHealthyLogs")) {
            hasRecentUnhealthyLogs = true;
            int selLogsCount = 0;
            try {
                int pos = eventInfo.lastIndexOf(":");
                selLogsCount = Integer.valueOf(eventInfo.substring(pos + 1));
            }
            catch (Exception e) {
                selLogsCount = 0;
            }
            ServerComponentFaults.setHasRecentUnhealthyLogs(entityId, selLogsCount);
            
            eventInfo = eventInfo.substring(0, eventInfo.indexOf("; HasRecentUnHealthyLogs"));
        }

		// Dedup runs before storing, so a repeat within the same second never reaches the
		// database, traps or mail.
		try {
			// filter duplicate event
			if (filterDuplicatedEvents(entityId, predefinedEventType, eventInfo, eventTime)) {
				return;
			}
			
			// filter evaluation events
			if (filterEvaluationEvents(entityId, predefinedEventType, eventInfo)){
				return;
			}

            data = EventData.valueOf(eventTime, eventInfo, entityId, predefinedEventSeverity, predefinedEventType, returnToNormal);
            data.setHasRecentUnhealthyLogs(hasRecentUnhealthyLogs);

            // An event matching an acknowledged one is neither stored nor sent.
            if (EventReqHandler.isAcknowledged(data)){
                return;
            }

            DatabaseAccess.getInstance().addEvent(data);

            // Only critical and custom severities feed the counter read by queryEventCount.
            if (data.getSeverity() == EventSeverity.Critical.getValue()
                    || data.getSeverity() == EventSeverity.Custom.getValue()) {
                incEventCount();
            }

        } catch (Exception e) {
        	// Exceptions with this SDK error code are logged at info level and end the method, so
        	// no trap or email follows. Other exceptions fall through, and if data was already
        	// built the event is still sent.
        	if(e instanceof ConsoleStubException && ((ConsoleStubException)e).getSDKErrorCode() == 2399799040L){
        		AppLogger.info("Failed to add event to db:" + e.getMessage());
				return;
        	}
            AppLogger.error("Failed to add event to db", e);
        }
        // Null here means a filter or EventData.valueOf threw before the event was built.
        if (data == null) {
            return;
        }
        // replace ip address.
        data.replaceMaxTempServerIpAddress(null);
        EventTrapSender.getInstance().sendTrapToAllDestination(data);
        // Email failures are logged and swallowed; the trap has already gone out by this point.
        try {
            if(needEmail(data)){
                data.setAddtionalInfoForEmail();
                MailProxy.getInstance().postEmail(data);
                MailProxy.getInstance().postEmailToVendor(data);
            }
        } catch (Exception e) {
            AppLogger.error("Failed to post email, exception:" + e.getMessage(), e);
        }
    }

    /**
     * True when the type is in the always-email set, or when the setting's severity text equals
     * Critical or Custom ignoring case; false for null.
     */
    public static boolean supportEmailForPredefinedEvent(PredefinedEventSettingData data) {
        if (null == data) {
            return false;
        }

        if (supportedEmailPredefinedEvent.contains(data.getEventType())) {
            return true;
        }
        if (data.getSeverity().equalsIgnoreCase(EventSeverity.Critical.name().toUpperCase())
                || data.getSeverity().equalsIgnoreCase(EventSeverity.Custom.name().toUpperCase()) ) {
            return true;
        }
        return false;
    }

    /**
     * Mail must be available. Types in the always-email set qualify at once, except
     * DEVICE_COMPONENT_FAULT. That type, like every other event, qualifies only through a fault
     * component, a severity value of 0 or 1, or a positive notification id.
     */
    private boolean needEmail(EventData event){
        if(!MailProxy.isAvailable()){
            return false;
        }
        if (supportedEmailPredefinedEvent.contains(event.getEventType())
                && !"DEVICE_COMPONENT_FAULT".equals(event.getEventType())) {
            return true;
        }
        String faultComponent = event.getFaultComponent();
        if (null!=faultComponent) {
            return true;
        }
        if(event.getSeverity() == 0 ||
                event.getSeverity() == 1 ){
            return true;
        }
        if (event.getNotificationId() >0) {
            return true;
        }
        return false;
    }

    /**
     * Returns true when the entity already had an event of the same type and same description in
     * the same whole second; two null types count as equal. Times are cut to seconds, so events at
     * .200 and .900 of one second share a list. An event in any other second replaces the list
     * with just itself, so only the latest second per entity is kept.
     */
    private boolean filterDuplicatedEvents(int entityId, String predefinedEventType, String eventInfo, Date eventTime) {
    	boolean ret = false;
    	synchronized (latestEvents) {
    		long newTime = eventTime.getTime() / 1000;
    		
    		TimeEventInfo timeEvents = latestEvents.get(entityId);
    		if (timeEvents == null) {
    			timeEvents = new TimeEventInfo();
        		timeEvents.time = newTime;
        		timeEvents.events.add(new EventInfo(predefinedEventType, eventInfo));
    			latestEvents.put(entityId, timeEvents);
    			
    			ret = false;
    		}
    		else if (timeEvents.time == newTime) {
    			for (EventInfo event : timeEvents.events) {
    				if ((event.eventType == null && predefinedEventType == null)
    						|| (event.eventType != null && event.eventType.equals(predefinedEventType)) ) {
    					if (eventInfo.equals(event.description)) {
    						ret = true;
    						break;
    					}
    				}
				}

	    		if (!ret) {
	    			timeEvents.events.add(new EventInfo(predefinedEventType, eventInfo));
	    		}
    		}
    		else {
        		timeEvents.time = newTime;
        		timeEvents.events.clear();
        		timeEvents.events.add(new EventInfo(predefinedEventType, eventInfo));
    			ret = false;
    		}
		}
    	
    	return ret;
    }
    
    /**
     * Applies only to evaluation failures whose info names one of the seven temperature types. The
     * entity's connector and model select its sensor configuration. The event is kept only when a
     * sensor for a named type is configured as true, and is dropped when the configuration is
     * empty or nothing matches. All other events pass.
     */
    private boolean filterEvaluationEvents(int entityId, String predefinedEventType, String eventInfo) throws ConsoleStubException{
    	if (PredefinedEventType.EVENT_EVALUATION_FAILURE.toString().equalsIgnoreCase(predefinedEventType)){
			
			if (eventInfo.contains(CustomEventType.CPU_TEMP.toString())
					|| eventInfo.contains(CustomEventType.MEM_TEMP.toString())
					|| eventInfo.contains(CustomEventType.PCH_TEMP.toString())
					|| eventInfo.contains(CustomEventType.IOH_TEMP.toString())
					|| eventInfo.contains(CustomEventType.OUTLET_TEMP.toString())
					|| eventInfo.contains(CustomEventType.CPU_TEMP_MARGIN.toString())
					|| eventInfo.contains(CustomEventType.MEM_TEMP_MARGIN.toString())){
				Property[] properties = DcmStub.getEntityProperties(entityId);
				String connector = getPropertyValue(properties, EntityProperty.CONNECTOR_NAME);
				String model = getPropertyValue(properties, EntityProperty.DEVICE_MODEL);

				Hashtable<NodeSensorType,Boolean> sensorTypes = NodeSensorTypeConfiguration.getSensorConfiguration(connector, model);
				if (sensorTypes.size() == 0){
					return true;
				}
				Boolean hasSensor = sensorTypes.get(NodeSensorType.cpuTemp);
				if (hasSensor != null && hasSensor && eventInfo.contains(CustomEventType.CPU_TEMP.toString())){
					return false;
				}
				hasSensor = sensorTypes.get(NodeSensorType.memTemp);
				if (hasSensor != null && hasSensor && eventInfo.contains(CustomEventType.MEM_TEMP.toString())){
					return false;
				}
				hasSensor = sensorTypes.get(NodeSensorType.iohTemp);
				if (hasSensor != null && hasSensor && eventInfo.contains(CustomEventType.IOH_TEMP.toString())){
					return false;
				}
				hasSensor = sensorTypes.get(NodeSensorType.pchTemp);
				if (hasSensor != null && hasSensor && eventInfo.contains(CustomEventType.PCH_TEMP.toString())){
					return false;
				}
				hasSensor = sensorTypes.get(NodeSensorType.outletTemp);
				if (hasSensor != null && hasSensor && eventInfo.contains(CustomEventType.OUTLET_TEMP.toString())){
					return false;
				}
				hasSensor = sensorTypes.get(NodeSensorType.cpuThermalMargin);
				if (hasSensor != null && hasSensor && eventInfo.contains(CustomEventType.CPU_TEMP_MARGIN.toString())){
					return false;
				}
				hasSensor = sensorTypes.get(NodeSensorType.memThermalMargin);
				if (hasSensor != null && hasSensor && eventInfo.contains(CustomEventType.MEM_TEMP_MARGIN.toString())){
					return false;
				}
				
				return true;
			}
    	}
    	
    	return false;
    }
    
    /**
     * Returns the value of the last property whose name matches, or an empty string if none does.
     */
    private static String getPropertyValue(Property[] properties, EntityProperty name){
        String value = "";
        for (Property property : properties) {
            if (property.getName().equals(name)) {
                value = property.getValue();
            }
        }
        return value;
    }
	

	@Override
	public void run() {
		try {
			if (builder == null) {
				return; // in case we fail to create the builder
			}
			
			Document doc;
			// The builder is shared, so parsing is serialized across all parser threads.
			synchronized (builder) {
				doc = builder.parse( new ByteArrayInputStream(msgContent.getBytes(CHARSET_FOR_EVENT)));
			}
			doc.normalize();
			
			NodeList links;
			// Checks run in this order and each needs exactly one matching element. A message with
			// none, or with two of a kind, falls to the next check or is only traced.
			if ((links = doc.getElementsByTagName("dcm:PredefinedEventType")).getLength() == 1) {
				processPredefinedEvent(doc, links.item(0));
			}
			else if ((links = doc.getElementsByTagName("dcm:Notification")).getLength() == 1) {
				processNotification(doc, links.item(0));
			}
			else if ((links = doc.getElementsByTagName("dcm:Event")).getLength() == 1) {
				processCustomEvent(doc);
			}
			else {
				AppLogger.trace("receive invalid message with no event info!");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			AppLogger.error("error in handle event message, exception:" + e.getMessage());
		}
	}
	
	/**
	 * Needs a non-empty notification element and exactly one signature. Entity id, time, info and
	 * type are each optional, leaving 0 or null when missing. A type of Stop, in any case, marks a
	 * return to normal. No severity or predefined type is passed on.
	 */
	private void processNotification(Document doc, Node node) {
		if((node = node.getFirstChild()) == null){
			AppLogger.warn("receive invalid notification with empty event ID!");
			return;
		}
		
		NodeList links = doc.getElementsByTagName("dcm:Signature");
		if (links.getLength() != 1) {
			AppLogger.warn("Receive unrecognized notification with no signature!");
			return;
		}

		node = links.item(0);

		int entityId = 0;
		Date notificationTime = null;
		String notificationInfo = null;
		String notificationType = null;

		links = doc.getElementsByTagName("dcm:EntityID");
		if (links.getLength() == 1) {
			node = links.item(0);
			if ((node = node.getFirstChild()) != null) {
				entityId = Integer.parseInt(node.getNodeValue());
			}
		}
		
		links = doc.getElementsByTagName("dcm:NotificationTime");
		if (links.getLength() == 1) {
			node = links.item(0);
			if ((node = node.getFirstChild()) != null) {
				try {
					synchronized (DATE_FORMAT) {
						notificationTime = DATE_FORMAT.parse(node.getNodeValue());
					}
				} 
				catch (ParseException e) {
					AppLogger.trace("fail to parse event time from text: "
						+ node.getNodeValue());
				}
			}
		}
		
		links = doc.getElementsByTagName("dcm:Info");
		if (links.getLength() == 1) {
			node = links.item(0);
			if ((node = node.getFirstChild()) != null) {
				notificationInfo = node.getNodeValue();
			}
		}
		
		boolean returnToNormal = false;
		links = doc.getElementsByTagName("dcm:NotificationType");
		if (links.getLength() == 1) {
			node = links.item(0);
			if ((node = node.getFirstChild()) != null) {
				notificationType = node.getNodeValue();
				returnToNormal = "Stop".equalsIgnoreCase(notificationType);
			}
		}

		verifyAndSendEvent(notificationTime, notificationInfo, entityId, returnToNormal, null, null);
	}

	/**
	 * Handles an event only when its type is registered in the predefined settings; the first
	 * case-insensitive match wins. COOLING_ANOMALY and SNMP_EVENT, spelled exactly, run their side
	 * handling even when unregistered and only then stop before verifyAndSendEvent.
	 */
	private void processPredefinedEvent(Document doc, Node node) {
		if ((node = node.getFirstChild()) == null) {
			AppLogger.warn("receive invalid predefined event with empty event type!");
			return;
		}

		String eventType = node.getNodeValue();
		LinkedList<PredefinedEventSettingData> predefinedEventSettings = PredefinedEventSettingManager.getInstance()
				.getEventSettingList();
		boolean registeredEvent = false;
		for (PredefinedEventSettingData eventSetting : predefinedEventSettings) {
			if (eventSetting.getEventType().equalsIgnoreCase(eventType)) {
				registeredEvent = eventSetting.isRegister();
				break;
			}
		}
		if(!registeredEvent && !eventType.equals("COOLING_ANOMALY") && !eventType.equals("SNMP_EVENT")) return;
		
		// SNMP events are dropped entirely while the listener's receive flag is 0.
		if ("SNMP_EVENT".equalsIgnoreCase(eventType) && EventListener.receiveSnmpAlert.get() == 0) {
			return;
		}

		NodeList links = doc.getElementsByTagName("dcm:Signature");
		if (links.getLength() != 1) {
			AppLogger.warn("Receive unrecognized predefined event with no data signature!");
			return;
		}

		int entityId = 0;
		String eventData = null;
		Date eventTime = null;
		SeverityLevel severityLevel = null;
		String eventInfo = null;

		links = doc.getElementsByTagName("dcm:EntityID");
		if (links.getLength() == 1) {
			node = links.item(0);
			if ((node = node.getFirstChild()) != null) {
				entityId = Integer.parseInt(node.getNodeValue());
			}
		}
		links = doc.getElementsByTagName("dcm:EventTime");
		// The time falls back to dcm:NotificationTime when no dcm:EventTime element exists.
		if(links.getLength() == 0){
			links = doc.getElementsByTagName("dcm:NotificationTime");
		}
		if (links.getLength() == 1) {
			node = links.item(0);
			if ((node = node.getFirstChild()) != null) {
				try {
					synchronized (DATE_FORMAT) {
						eventTime = DATE_FORMAT.parse(node
								.getNodeValue());
					}
				} catch (ParseException e) {
					AppLogger.trace("fail to parse event time from text: "
							+ node.getNodeValue());
				}
			}
		}
		links = doc.getElementsByTagName("dcm:Data");
		if (links.getLength() == 1) {
			node = links.item(0);
			if ((node = node.getFirstChild()) != null) {
				eventData = node.getNodeValue();
			}
		}
		links = doc.getElementsByTagName("dcm:SeverityLevel");
		if (links.getLength() == 1) {
			node = links.item(0);
			if ((node = node.getFirstChild()) != null) {
				// The text must name a SeverityLevel constant exactly; otherwise valueOf throws
				// and run logs the failure.
				severityLevel = SeverityLevel.valueOf(node.getNodeValue());
			}
		}
		links = doc.getElementsByTagName("dcm:Info");
		if (links.getLength() == 1) {
			node = links.item(0);
			if ((node = node.getFirstChild()) != null) {
				eventInfo = node.getNodeValue();
			}
		}
		// Every cooling anomaly is stored and its info rewritten. The alert itself is held back
		// when it comes less than 3600000 ms (one hour) after the last one let through for that
		// entity. The cool-down is measured from that let-through time, not from suppressed ones.
		if(eventType.equalsIgnoreCase("COOLING_ANOMALY")){
			CoolingAnomalyStatusData data = new CoolingAnomalyStatusData(entityId, eventTime, eventInfo);
			eventInfo = data.generateInfo();
			try {
				DatabaseAccess.getInstance().addCoolingAnomalyData(data);
			} catch (ConsoleDbException e) {
				AppLogger.warn("fail to store database");
			}
			// check cool down
			if(coolingAnomalyCoolDownTime.containsKey(entityId)){
				Date previousDate = coolingAnomalyCoolDownTime.get(entityId);
				if(eventTime.getTime()-previousDate.getTime() < 3600000){
					return;
				}
			}
			coolingAnomalyCoolDownTime.put(entityId, eventTime);
		}
		// SNMP data goes to its handler before the registration check, so it is handled even for
		// an unregistered SNMP_EVENT.
		if(eventType.equalsIgnoreCase("SNMP_EVENT") && eventData != null){
			SnmpEventHandler.handleNewEvent(entityId, eventTime, eventData, severityLevel, eventType, eventInfo);
		}
		if(!registeredEvent) return;
		
		verifyAndSendEvent(eventTime, eventInfo, entityId, false, severityLevel, eventType);
	}

	/**
	 * Needs exactly one signature. A present severity other than CUSTOM drops the message, while a
	 * missing severity still lets it through as CUSTOM with no predefined type.
	 */
	private void processCustomEvent(Document doc){
		NodeList links = doc.getElementsByTagName("dcm:Signature");
		if (links.getLength() != 1) {
			AppLogger.warn("Receive unrecognized notification with with no signature!");
			return;
		}

		int entityId = 0;
		Date eventTime = null;
		String eventInfo = null;
		Node node;

		links = doc.getElementsByTagName("dcm:SeverityLevel");
		if (links.getLength() == 1) {
			node = links.item(0);
			if ((node = node.getFirstChild()) != null) {
				if(!"CUSTOM".equalsIgnoreCase(node.getNodeValue())){
					return; // ignore the non-CUSTOM event
				}
			}
		}
		links = doc.getElementsByTagName("dcm:EntityID");
		if (links.getLength() == 1) {
			node = links.item(0);
			if ((node = node.getFirstChild()) != null) {
				entityId = Integer.parseInt(node.getNodeValue());
			}
		}
		links = doc.getElementsByTagName("dcm:EventTime");
		if (links.getLength() == 1) {
			node = links.item(0);
			if ((node = node.getFirstChild()) != null) {
				try {
					synchronized(DATE_FORMAT){
						eventTime = DATE_FORMAT.parse(node.getNodeValue());
					}
				} 
				catch (ParseException e) {
					AppLogger.trace("fail to parse event time from text: "	+ node.getNodeValue());
				}
			}
		}
		links = doc.getElementsByTagName("dcm:Info");
		if (links.getLength() == 1) {
			node = links.item(0);
			if ((node = node.getFirstChild()) != null) {
				eventInfo = node.getNodeValue();
			}
		}
		
		verifyAndSendEvent(eventTime, eventInfo, entityId, false, SeverityLevel.CUSTOM, null);
	}
}
