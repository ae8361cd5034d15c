/*
 * Serves event requests for the console. It pages through, deletes and acknowledges stored event
 * rows by handing a table-and-column mapping to CriteriaObjHandler. It creates, updates and
 * removes threshold notifications and custom events, through DcmStub or through database-stored
 * console events. It records predefined and console events, then passes them to SNMP-style traps
 * and email. It also builds health-fault CSV reports, per-day statistics and threshold reference
 * values. Shared static state includes the alert-setting bits, the popup "latest event" cache
 * guarded by latest_event_lock, notification_lock (which serialises notification changes), and a
 * short-lived statistics cache. The static initializer loads the alert and popup settings from
 * configuration row 0 the first time the class is used.
 */
package com.intel.console.server.event;

import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.FilterDescriptor;
import com.intel.console.server.bean.IdArrayRequest;
import com.intel.console.server.bean.JobBaseResponse;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.PaginationDescriptor;
import com.intel.console.server.bean.PropertyBean;
import com.intel.console.server.bean.SortDescriptor;
import com.intel.console.server.bean.dataAccess.GetTrendingDataRequestData;
import com.intel.console.server.bean.dataAccess.GetTrendingDataResponseData;
import com.intel.console.server.bean.dataAccess.TrendingData;
import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.bean.dcModel.PortStatus;
import com.intel.console.server.bean.dcModel.PortStatusOnSwitch;
import com.intel.console.server.bean.event.ConsoleCustomEventData;
import com.intel.console.server.bean.event.EventAcknowledgeReq;
import com.intel.console.server.bean.event.EventCategory;
import com.intel.console.server.bean.event.EventCountResponse;
import com.intel.console.server.bean.event.EventData;
import com.intel.console.server.bean.event.EventDataHeathReport;
import com.intel.console.server.bean.event.EventDataRequest;
import com.intel.console.server.bean.event.EventExportData;
import com.intel.console.server.bean.event.EventInventoryData;
import com.intel.console.server.bean.event.EventSeverity;
import com.intel.console.server.bean.event.EventStatistic;
import com.intel.console.server.bean.event.EventStatisticData;
import com.intel.console.server.bean.event.EventStatisticOne;
import com.intel.console.server.bean.event.NotificationData;
import com.intel.console.server.bean.event.PredefinedEventSettingData;
import com.intel.console.server.bean.event.RemoveNotificationData;
import com.intel.console.server.bean.event.ThresholdReferenceData;
import com.intel.console.server.bean.event.UnhealthyAcknowledgedData;
import com.intel.console.server.bean.setting.SensorThreshold;
import com.intel.console.server.bean.sustainability.CarbonEmissionStats;
import com.intel.console.server.bean.sustainability.SustainabilityOverviewData;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.configuration.NodeSensorTypeConfiguration;
import com.intel.console.server.dataAccess.DataAccess;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.dcModeling.EntityFullPath;
import com.intel.console.server.event.emailGroup.EmailUtil;
import com.intel.console.server.exception.ConsoleConfigException;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleNotSupportedException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.ConsoleUtility;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.ConsoleThreadPoolExecutor;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.datamanagement.ClassTableMapping;
import com.intel.console.server.infrastructure.datamanagement.CriteriaObjHandler;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.sustainability.SustainabilityHandler;
import com.intel.console.server.sustainability.predict.PredictManager;
import com.intel.console.tenantServer.dcModeling.TenantDcModel;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.constants.ConditionOperator;
import com.intel.dcm.api.constants.CustomEventType;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.GlobalProperty;
import com.intel.dcm.api.helpers.CustomEventData;
import com.intel.dcm.api.helpers.EntityDetailedInfo;
import com.intel.dcm.api.helpers.EntityFailureRecord;
import com.intel.dcm.api.helpers.HealthData;
import com.intel.dcm.api.helpers.HealthRawData;
import com.intel.dcm.api.helpers.PtData;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;
import com.intel.dcm.intf.plugin.helpers.SeverityLevel;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

/**
 * Every member is static, so callers use the class directly. The static synchronized enumerate and
 * remove methods share the class monitor, which means a slow query blocks every other synchronized
 * query here.
 */
public class EventReqHandler {

	/**
	 * Zero and the negative values act as selectors rather than entity ids. getAllSubEntityIds
	 * returns an empty list for ALL_ENTITY_ID and expands ALL_DATA_CENTER and ALL_LOGICAL_GROUP_ID
	 * into every datacenter or logical group. sendPredefinedEvent gives ALL_ENTITY_ID and
	 * ARCHIVE_EVENT_FAIL_ENTITY_ID an empty entity name.
	 */
	public static final int ALL_ENTITY_ID = -1;
	public static final int ALL_DATA_CENTER = 0;
	public static final int ALL_LOGICAL_GROUP_ID = -2;
	public static final int INVALID_ENTITY_ID = -3;
	/**
	 * The literal -4 that generateCreatedCustomEvents and sendConsoleCustomEvent test for "all
	 * datacenters" has the same value as this constant.
	 */
	public static final int ARCHIVE_EVENT_FAIL_ENTITY_ID = -4;
	
	public static final int ALL_SEVERITY = -1;
	
	/**
	 * Bit 0x01 means blink and bit 0x02 means sound. For example, both enabled gives 3 and sound
	 * alone gives 2. It is atomic so getAlertCount can read it without a lock while
	 * setAlertSetting replaces it.
	 */
	private static AtomicInteger alertSetting = new AtomicInteger( 0 );
	private static final String ALERT_SETTING_SOUND_CFG = "setting_alert_sound";
	private static final String ALERT_SETTING_BLINK_CFG = "setting_alert_blink";
	/**
	 * Serialises the "look up existing, then update or define" sequence in addNotification, plus
	 * updateNotification, removeNotification and processSensorEvent. It must be reentrant because
	 * processSensorEvent holds it while addSensorNotifications calls addNotification, which locks
	 * it again on the same thread.
	 */
	private static ReentrantLock notification_lock = new ReentrantLock();
	/**
	 * A value of -1 means not loaded yet. getEventEvaluationPeriod fills it from configuration on
	 * first use and tries again on later calls for as long as it stays -1.
	 */
	private static int eventEvaluationPeriod = -1;
    
	private static final String POPUP_EVENT_FILTER = "popup_alert_event_filter";
	private static final String POPUP_ENABLED = "show_popup_alert_for_new_event_enabled";

    /**
     * Guards latestEventData, latestEventSeverityFilter and the writes to popupEnabled, so the
     * popup cache and its filter change together.
     */
    private static ReentrantLock latest_event_lock = new ReentrantLock();
    private static EventData latestEventData = null;
    /**
     * Holds the severity values that may become the popup event. An empty set lets no event
     * through, even when popups are enabled.
     */
    private static Set<Integer> latestEventSeverityFilter = new HashSet<Integer>();
    private static boolean popupEnabled = false;
    
	static {
		// Reads the blink and sound flags once, at class load. Only the exact string "1" turns a
		// flag on. For example, blink "1" and sound "0" give 0x01. Any exception resets both bits
		// to off instead of failing class initialisation.
		try {
			// read configuration from database and update cache
			String soundCfg = DatabaseAccess.getInstance().getConfiguration( 0, ALERT_SETTING_SOUND_CFG );
			String blinkCfg = DatabaseAccess.getInstance().getConfiguration( 0, ALERT_SETTING_BLINK_CFG );

			int value = 0;
			if ( "1".equals( blinkCfg ) ) {
				value |= 0x01;
			}
			if ( "1".equals( soundCfg ) ) {
				value |= 0x02;
			}
			alertSetting.set( value );
		} catch ( Exception ex ) {
			alertSetting.set( 0x00 );
		}
        
		// The lock is taken even during static initialisation so that the filter and the enabled
		// flag are published under the same lock the accessors use.
		latest_event_lock.lock();
		try {
			// read configuration from database and update cache
			String popupCfg = DatabaseAccess.getInstance().getConfiguration( 0, POPUP_EVENT_FILTER );
			String popupEnableCfg = DatabaseAccess.getInstance().getConfiguration( 0, POPUP_ENABLED );
            // A null or empty configuration value gives an empty filter. A non-numeric item makes
            // str2hashset throw, and the catch below then falls back to an empty filter.
            latestEventSeverityFilter = str2hashset(popupCfg);
            if(popupEnableCfg != null && popupEnableCfg.equals("1"))
                popupEnabled = true;
		} catch ( Exception ex ) {
			latestEventSeverityFilter = new HashSet<Integer>();
		} finally {
            latest_event_lock.unlock();
        }        
	}
    
    /**
     * Called with each newly stored event. It returns early when popups are off. Otherwise it
     * caches the event only if its severity is in the filter. It sets the id on the caller's own
     * EventData object, so the cached instance and the caller's instance are the same object.
     */
    public static void updateLatestEventData(int eventId,EventData event){
        if(!popupEnabled)
            return;
        
        latest_event_lock.lock();
        
        try {
            if(latestEventSeverityFilter.contains(event.getSeverity())){
                latestEventData = event;
                latestEventData.setId(eventId);
            }
        } finally{
            latest_event_lock.unlock();
        }
    }
    
    /**
     * Returns the cached reference itself, not a copy. Null means no qualifying event has arrived
     * since start-up or since a filter change cleared the cache.
     */
    public static EventData getLatestEventData(){
        latest_event_lock.lock();
        EventData event = null;
        try {
            event = latestEventData;
        } finally{
            latest_event_lock.unlock();
        }      
        return event;
    }
    
    /**
     * Applies any popup filter and enable entries found among the submitted properties, and
     * ignores other names. Changing the filter drops a cached event whose severity is no longer
     * allowed, so clients stop seeing it at once. This method changes only the in-memory state.
     */
    public static void setPopupEventSetting(PropertyBean[] bean){
        String value = "";
        
        for(PropertyBean b : bean){
            if(POPUP_EVENT_FILTER.equals(b.getName())){
                value = b.getValue();
                latest_event_lock.lock();            
                try {
                    latestEventSeverityFilter = str2hashset(value);
                    // Example: the cached event has severity 2 and the new filter string is "1;3".
                    // Severity 2 is not in the new set, so the cached event is cleared.
                    if(latestEventData != null && !latestEventSeverityFilter.contains(latestEventData.getSeverity())){
                        latestEventData = null;
                    }
                } finally{
                    latest_event_lock.unlock();
                }      
            }
            if(POPUP_ENABLED.equals(b.getName())){
                value = b.getValue();
                latest_event_lock.lock();  
                try {
                    if(value != null && value.equals("1"))
                        popupEnabled = true;
                    else
                        popupEnabled = false;                
                } finally{
                    latest_event_lock.unlock();
                }    
            }            
        }
    }
    
    /**
     * Parses a semicolon-separated list of integers. For example, "1;3" becomes {1, 3}, and null
     * or "" gives an empty set. An item that is not an integer, including the empty item in
     * "1;;3", throws NumberFormatException.
     */
    private static Set<Integer> str2hashset(String value){
        Set<Integer> ret = new HashSet<Integer>();
        if(value != null && value.length() > 0){
            String[] severityStrs = value.split(";");
            for(int i =0; i<severityStrs.length;i++){
                ret.add(Integer.valueOf(severityStrs[i]));
            }   
        }
        return ret;
    }
    
    /**
     * Reads the uncompressed event table. It is kept as a separate entry point for the many
     * internal callers that pass only criteria.
     */
    public static synchronized JobBaseResponse enumerateEventData( CriteriaDescriptor crDes )
		throws ConsoleStubException, ConsoleIllegalArgumentException, ConsoleConfigException, ConsoleDbException, 
        ConsoleSecurityException, IOException
	{
         return enumerateEventData(crDes,false);
    }
    
    /**
     * The column array doubles as the list of EventData member names. The compressed table adds a
     * "count" column, which holds how many raw events a compressed row represents.
     */
    public static synchronized JobBaseResponse enumerateEventData( CriteriaDescriptor crDes, boolean compressed )
		throws ConsoleStubException, ConsoleIllegalArgumentException, ConsoleConfigException, ConsoleDbException, 
        ConsoleSecurityException, IOException
	{
		ClassTableMapping classMap = new ClassTableMapping();
		classMap.uid = "id";
        String columns[];
        if( compressed ){
        	classMap.tName = "T_Event_Compress";
            
    		String[] cc = { "id","severity", "entityName", "assetTag","eventCategory", "eventType", 
        		"description", "timestamp","entityId","notificationId","customEventId","count"
			};
            
            columns = cc;
        }
        else{
        	classMap.tName = "T_Event";
            
    		String[] cc = { "id","severity", "entityName", "assetTag","eventCategory", "eventType", 
        		"description", "timestamp","entityId","notificationId","customEventId"
			};
            
            columns = cc;
        }
		// Table columns and class members are filled from the same array, so each column maps to
		// the EventData member of the same name.
		for ( int i =0 ; i < columns.length; i++) {
			classMap.tableColumns.add( columns[i] );
			classMap.classMembers.add( columns[i] );
		}
		// The returned JobBaseResponse is a JobResponse holding an EventData[] when the query
		// succeeds. Callers such as getAllEvents check that type before casting.
		JobBaseResponse baseRep = CriteriaObjHandler.handleCriteriaObj( EventData.class, crDes, classMap );
		return baseRep;
	}
    
    /**
     * Gives one row per distinct event for a single entity. Events are grouped by type,
     * description, category and severity, and each row reports the highest id, the latest
     * timestamp and the group size. For example, three identical fan events become one row with
     * count 3 and the newest id.
     */
    public static synchronized JobBaseResponse enumerateEventDataCompressedView( 
        int  entityId,CriteriaDescriptor crDes )
		throws ConsoleStubException, ConsoleIllegalArgumentException, ConsoleConfigException, ConsoleDbException, 
        ConsoleSecurityException, IOException
	{
		ClassTableMapping classMap = new ClassTableMapping();
		classMap.uid = "id";
        classMap.tName = "T_Event";    
        String[] columns = { "eventType","description", "eventCategory", "severity","id", "timestamp", "count" };
        for ( int i =0 ; i < columns.length; i++) {
            classMap.tableColumns.add( columns[i] );
            classMap.classMembers.add( columns[i] );
        }
        
        // Counts the groups rather than the raw rows, so the total used for pagination matches the
        // number of grouped rows that selectSql returns.
        String countingSql = "SELECT COUNT(*) FROM (SELECT COUNT(*) FROM public.\"T_Event\" WHERE \"entityId\"=? GROUP BY \"eventType\",\"description\",\"eventCategory\",\"severity\") AS DATA";
        
        // The statement ends with "ORDER BY" so the handler can append the requested sort field,
        // or timestamp DESC by default. The ? placeholder stands for the entityId argument passed
        // to the handler.
        String selectSql = "SELECT \"eventType\",\"description\",\"eventCategory\",\"severity\",MAX(\"id\") AS \"id\", MAX(\"timestamp\") AS \"timestamp\", COUNT(*) AS \"count\" "
                    +"FROM public.\"T_Event\" WHERE \"entityId\"=? GROUP BY \"eventType\",\"description\",\"eventCategory\",\"severity\" ORDER BY";
        String defaultSortField = "timestamp";
        String defaultSortOrder = "DESC";
        
		JobBaseResponse baseRep = CriteriaObjHandler.handleCriteriaObj( 
            entityId,EventData.class, crDes, classMap
            ,countingSql,selectSql,defaultSortField,defaultSortOrder
        );
		return baseRep;
	}
    
    /**
     * Asks the handler for the page of T_Event rows, under the given criteria, that contains
     * eventId, so a client can jump straight to one event.
     */
    public static synchronized JobBaseResponse getEventDataPageByEventId(int eventId, CriteriaDescriptor crDes )
	{
		ClassTableMapping classMap = new ClassTableMapping();
		classMap.uid = "id";
        classMap.tName = "T_Event";    
        
		String[] columns = { "id","severity", "entityName", "assetTag","eventType", 
        		"description", "timestamp","entityId","notificationId","customEventId"
			};
            
        for ( int i =0 ; i < columns.length; i++) {
            classMap.tableColumns.add( columns[i] );
            classMap.classMembers.add( columns[i] );
        }
        
		return CriteriaObjHandler.getEventDataPageByEventId( eventId, EventData.class, crDes, classMap );
    }

	/**
	 * Deletes every T_Event row that matches the criteria filters. The mapping lists the columns
	 * those filters may name.
	 */
	public static synchronized JobBaseResponse removeFilteredEvents( CriteriaDescriptor crDes  )
		throws ConsoleStubException, ConsoleIllegalArgumentException, ConsoleConfigException, ConsoleDbException, 
        ConsoleSecurityException, IOException
	{
		ClassTableMapping classMap = new ClassTableMapping();
		classMap.uid = "id";
        classMap.tName = "T_Event";    
        		String[] columns = { "id", "hasComments", "description","timestamp","currentValue","severity",
			"eventType","entityId","condition","threshold","notificationId","entityName","assetTag" };
		for ( int i =0 ; i < columns.length; i++) {
			classMap.tableColumns.add( columns[i] );
			classMap.classMembers.add( columns[i] );
		}		
		
		JobBaseResponse baseRep = CriteriaObjHandler.removeFilteredEvents( EventData.class, crDes, classMap );
		return baseRep;
	}

	/**
	 * A null or empty id array is a no-op. The request's compressed flag is passed through with
	 * the ids to the database call.
	 */
	public static void removeEventData( EventDataRequest req )
		throws ConsoleStubException, ConsoleDbException
	{
		int eventIds[] = req.getIds();
		if ( eventIds == null || eventIds.length == 0 ) {
			return;
		}

		DatabaseAccess.getInstance().removeEvent( eventIds,req.isCompressed() );
	}
    
	/**
	 * Takes the NAME value from the entity's full property list and returns "" when that property
	 * is absent. Unlike getEntityType and getEntityAssetTag, it lets a ConsoleStubException reach
	 * the caller.
	 */
	public static String getEntityName( int entityId )
		throws ConsoleStubException
	{
		Property properties[] = DcmStub.getEntityProperties( entityId );
		return getPropertyValue( properties, EntityProperty.NAME );
	}
	/**
	 * Any failure, including an unknown entity, yields "" instead of an exception, so display code
	 * can call it freely.
	 */
	public static String getEntityType( int entityId ) {		
        try{
            Property properties[] = DcmStub.getEntityProperties( entityId );
            return getPropertyValue( properties, com.intel.dcm.intf.plugin.helpers.EntityProperty.ENTITY_TYPE );
        }
        catch(Exception ex){
            return "";
        }
    }
    
	/**
	 * Reads a single property directly and turns any exception into "".
	 */
	public static String getEntityAssetTag(int entityId) {
		try {
			return DcmStub.getEntityProperty(entityId, com.intel.dcm.intf.plugin.helpers.EntityProperty.ASSET_TAG);
		} catch (Exception e) {
			return "";
		}
	}
    
	/**
	 * Checks the entity's customized-info text for an owner tag of the form "ownerid" plus a
	 * separator plus the user id. Nodes and enclosures use a different separator from other types.
	 * EntityType.valueOf throws IllegalArgumentException if the entity-type property is missing or
	 * not a known name.
	 */
	public static boolean isEntityOwnedByTenantUser(Property[] properties, int userId) {
		String customizedInfo
				= DcModel.getPropertyValue(com.intel.dcm.intf.plugin.helpers.EntityProperty.CUSTOMIZED_INFO, properties);
		EntityType entityType
				= EntityType.valueOf(DcModel.getPropertyValue(com.intel.dcm.intf.plugin.helpers.EntityProperty.ENTITY_TYPE, properties));
		String fieldSeparator = (entityType == EntityType.NODE || entityType == EntityType.ENCLOSURE) ? "\u2800" : ":";
		// Example: userId 7 on a rack gives the tag "ownerid:7". In "ownerid:70;ownerid:7", the
		// first hit is followed by '0' and is skipped. The search then resumes after it and
		// accepts the hit at the end of the string.
		String ownerTag = "ownerid" + fieldSeparator + String.format("%d", userId);
		if (customizedInfo != null) {
			// A match counts only when no further digit follows, so "ownerid:7" does not match inside "ownerid:70".
			int idx = customizedInfo.indexOf(ownerTag);
			while (idx >= 0) {
				int end = idx + ownerTag.length();
				if (end == customizedInfo.length() || !Character.isDigit(customizedInfo.charAt(end))) {
					return true;
				}
				idx = customizedInfo.indexOf(ownerTag, end);
			}
		}
		return false;
	}

	/**
	 * A tenantUserId of -1 disables tenant filtering. For any other user, the id list is narrowed
	 * to entities that user owns. With ALL_ENTITY_ID, the base overload returns nothing, so the
	 * owned set is rebuilt from a full recursive enumeration instead.
	 */
	public static ArrayList<String> getAllSubEntityIds(int rootId, int tenantUserId) throws ConsoleStubException {
		ArrayList<String> allEntityIdsStrings = getAllSubEntityIds(rootId);
		if (tenantUserId == -1) {
			return allEntityIdsStrings;
		} else {
			if (rootId == EventReqHandler.ALL_ENTITY_ID) {
				// if get all entiy and the tenant user is not admin
				// only contain those entities which owned by tenant user
				allEntityIdsStrings = new ArrayList<String>();
				// The detailed enumeration returns properties together with the ids, so ownership
				// can be tested without one property call per entity. The contains check keeps an
				// id from being added twice.
				EntityDetailedInfo[] subs
						= DcmStub.enumerateEntitiesWithDetailsRecursively(rootId, null);
				for (EntityDetailedInfo subInfo : subs) {
					if (isEntityOwnedByTenantUser(subInfo.getEntityProperty(), tenantUserId)) {
						if (!allEntityIdsStrings.contains(String.valueOf(subInfo.getEntityId()))) {
							allEntityIdsStrings.add(String.valueOf(subInfo.getEntityId()));
						}
					}
				}
			} else {
				// if a spesific entity or datacenter, check ownership
				ArrayList<String> tenantEntityIdsStrings = new ArrayList<String>();
				for (String entityId : allEntityIdsStrings) {
					try {
						// checkOwnerId signals "not owned" by throwing. Any exception therefore
						// drops that id silently.
						TenantDcModel.checkOwnerId(Integer.valueOf(entityId), tenantUserId);
					} catch (Exception ex) {
						continue;
					}
					tenantEntityIdsStrings.add(entityId);
				}
				return tenantEntityIdsStrings;
			}
		}
		return allEntityIdsStrings;
	}

	/**
	 * Returns the root ids plus all their descendants as strings. ALL_ENTITY_ID returns an empty
	 * list at once. Ids reached from more than one root are kept once because the HashMap is keyed
	 * by id, and the result comes out in hash order, not tree order.
	 */
	public static ArrayList<String> getAllSubEntityIds( int rootId )
		throws ConsoleStubException
	{
		ArrayList<String> retArrayList = new ArrayList<>();
		
		int roots[] = null;
		if ( rootId == ALL_ENTITY_ID ) {
			return retArrayList;
		}else if ( rootId == ALL_DATA_CENTER ) {
			roots = DcmStub.enumerateEntities( -1, EntityType.DATACENTER );
		} else if ( rootId == ALL_LOGICAL_GROUP_ID ) {
			roots = DcmStub.enumerateEntities( -1, EntityType.LOGICAL_GROUP );
		} else {
			// A real entity id becomes the only root.
			roots = new int[1];
			roots[0] = rootId;
		}
		
		// Example: root 5 has children 8 and 9, which are reached again through another root. The
		// map still holds three keys, so the result is "5", "8", "9" in some order.
		HashMap<Integer, String> idMap = new HashMap<>();
		for ( int id: roots  ) {
			idMap.put( id, "" + id );
			
			Property properties[] = DcmStub.getEntityProperties( id );
			String entityType = getPropertyValue( properties, EntityProperty.ENTITY_TYPE );
			// Nodes are not expanded. A missing type property gives "", which does not equal NODE,
			// so such an entity is expanded recursively.
			if ( entityType.equals( EntityType.NODE.name() )  ) {
				continue;
			}
			
			int subs[] = DcmStub.enumerateEntitiesRecursively( id, null );
			for ( int subId: subs ) {
				idMap.put( subId, "" + subId );
			}
		}

		retArrayList.addAll( idMap.values() );

		return retArrayList;
	}

	/**
	 * Builds display data for an event stored in the database rather than in DcmStub. The
	 * constructor needs a CustomEventType, so IT_EQPMNT_PWR is passed, and the stored type string
	 * then overwrites it through setEventType. Any Throwable is logged and turned into null, which
	 * enumerateCreatedNotifications filters out.
	 */
	public static NotificationData generateCreatedCustomEvents(ConsoleCustomEventData eventData)
    { 
        try{
            int entityIdofEvent  = eventData.getEntityId();
            int eventId          = eventData.getId();
            NotificationData notificationData = new NotificationData( 
                entityIdofEvent,eventId, 
                CustomEventType.IT_EQPMNT_PWR, eventData.getConditionOperator(),
                eventData.getThreshold(), eventData.getEvalPeriod(), 
                eventData.getEventDescription(), eventData.isNotification(),eventData.getSubtargetId() 
            );
            // The display name comes from the resource bundle keyed by the type string. If the
            // lookup throws, the raw type string is shown instead.
            try {
                notificationData.setEventType( eventData.getEventType() );
                notificationData.setEventTypeDisplay(ConsoleResource.getMessage(
                    eventData.getEventType().toString()));
            }
            catch(Exception ex){               
                notificationData.setEventType( eventData.getEventType() );
                notificationData.setEventTypeDisplay(eventData.getEventType().toString());
            }

            // Here -4 means "all datacenters". The entry gets a fixed localized name, no path or
            // group, and the type "ALL_DC" instead of a looked-up entity.
            if(entityIdofEvent == -4){  //all datacenters
                notificationData.setEntityName(ConsoleResource.getMessage("Dashboard_All_Datacenters"));
                notificationData.setEntityPath(null);
                notificationData.setFullGroup(null);
                notificationData.setEntityType("ALL_DC");
            }
            else{
                notificationData.setEntityName( getEntityName( entityIdofEvent ) );
                EntityFullPath entityFullPath = DcModel.getFullPath( entityIdofEvent );
                notificationData.setEntityPath( entityFullPath.entityPath );
                notificationData.setFullGroup( entityFullPath.pathString );
                notificationData.setEntityType( getEntityType( entityIdofEvent ) );
            }
            return notificationData;
        }
        catch(Throwable t){
            // Null marks failure to the caller, so one broken database row does not abort a whole
            // listing.
            AppLogger.error("Failed to generateCreatedCustomEvents("+eventData+") with t="+t, t);
            return null;
        }        
    }
    
	/**
	 * Builds display data for a DcmStub notification or custom event. It returns null for the
	 * seven sensor temperature and margin types, which addSensorNotifications creates on its own.
	 * Unlike the public overload, stub exceptions from the name lookup propagate.
	 */
	private static NotificationData generateCreatedCustomEvents(
        CustomEventData eventData,
      int eventId, boolean isNotification)
		throws ConsoleStubException
	{
        	
        CustomEventType type = eventData.getEventType();
        if(type == CustomEventType.CPU_TEMP 
            || type == CustomEventType.MEM_TEMP 
            || type == CustomEventType.PCH_TEMP 
            || type == CustomEventType.IOH_TEMP 
            || type == CustomEventType.OUTLET_TEMP 
            || type == CustomEventType.CPU_TEMP_MARGIN 
            || type == CustomEventType.MEM_TEMP_MARGIN
        )
        return null;
        
		int entityIdofEvent = eventData.getEntityId();
		NotificationData notificationData
			= new NotificationData( entityIdofEvent, eventId, eventData.getEventType(), eventData.getConditionOperator(),
				eventData.getThreshold(), eventData.getEvalPeriod(), eventData.getEventDescription(), isNotification,eventData.getSubtargetId() );
        // Both branches set the same type string and differ only in the display text: the resource
        // message when found, otherwise the raw enum name.
        try {
            notificationData.setEventTypeDisplay( ConsoleResource.getMessage(eventData.getEventType().toString()) );
            notificationData.setEventType( eventData.getEventType().toString() );
        }
        catch( Exception ex ) {
            notificationData.setEventTypeDisplay( eventData.getEventType().toString() );
            notificationData.setEventType( eventData.getEventType().toString() );
        }
		// Port utilisation entries name the port as well. For example, entity "Switch1" with port
		// lookup failing for subtarget 12 shows "Switch1 : Id-12". A failed lookup is logged but
		// does not fail the listing.
		if (eventData.getEventType() == CustomEventType.PORT_UTILIZATION) {
			String portName = "Id-"+eventData.getSubtargetId();

			try{
				portName = DcmStub.getPortNameById(entityIdofEvent, eventData.getSubtargetId());
			} catch( Exception e) {
				portName = "Id-"+eventData.getSubtargetId();
				AppLogger.error("Failed to get port name on entity:" + entityIdofEvent + ", row_index: " + eventData.getSubtargetId()
					+ ", exception: " + e.getMessage());
			}
			notificationData.setEntityName( getEntityName(entityIdofEvent)+ " : " + portName );
		} else {
			notificationData.setEntityName( getEntityName( entityIdofEvent ) );
		}
		// DcModel supplies both the structured path and its display string, and the two are stored
		// as entityPath and fullGroup.
		EntityFullPath entityFullPath = DcModel.getFullPath( entityIdofEvent );
		notificationData.setEntityPath( entityFullPath.entityPath );
		notificationData.setFullGroup( entityFullPath.pathString );
		notificationData.setEntityType( getEntityType( entityIdofEvent ) );
		return notificationData;
	}

	/**
	 * Combines three sources into one list. First come DcmStub notifications, flagged as
	 * notifications, then DcmStub custom events, flagged otherwise, then console events from the
	 * database. The database list is not filtered by entityId, so its entries for every entity are
	 * included.
	 */
	public static NotificationData[] enumerateCreatedNotifications( int entityId )
		throws ConsoleStubException, ConsoleDbException
	{
		LinkedList<NotificationData> notificationList = new LinkedList<>();

		// Each id needs its own getNotificationData call, so the cost grows with the number of
		// notifications on the entity.
		int allNotificationIds[] = DcmStub.enumerateNotifications( entityId );
		for( int id: allNotificationIds ) {
			CustomEventData eventData = DcmStub.getNotificationData( id );
			notificationList.add(generateCreatedCustomEvents( eventData, id, true ) );
		}

		int allCustomEventIds[] = DcmStub.enumerateCustomEvents( entityId );
		for( int id: allCustomEventIds ) {
			CustomEventData eventData = DcmStub.getCustomEventData( id );
			notificationList.add(generateCreatedCustomEvents( eventData, id, false ) );
		}
        
		// Null results from the public overload, meaning a conversion failed, are skipped. The
		// DcmStub loops above add the overload's return value as it is.
		Hashtable<Integer, ConsoleCustomEventData> consoleEvents = DatabaseAccess.getInstance().getCustomEvents() ;
		for(ConsoleCustomEventData one : consoleEvents.values()) {
			NotificationData data = generateCreatedCustomEvents(one) ;
			if(data != null)
				notificationList.add(data) ;
		}

		return notificationList.toArray( new NotificationData[0] );
	}
	/**
	 * Keeps the database console events of one entity whose type string starts with
	 * "CARBON_EMISSION_", keyed by event id.
	 */
	public static Hashtable<Integer, ConsoleCustomEventData> getConsoleCustomEventsForCarbonEmission(int entityId)
		throws ConsoleDbException	{

		Hashtable<Integer, ConsoleCustomEventData> ret
			= new Hashtable<Integer, ConsoleCustomEventData>() ;

		Hashtable<Integer, ConsoleCustomEventData> consoleEvents = DatabaseAccess.getInstance().getCustomEvents();
		for(ConsoleCustomEventData one : consoleEvents.values()) {
			if(one.getEntityId() == entityId
				&& one.getEventType().startsWith("CARBON_EMISSION_")) {
				ret.put(one.getId(), one) ;
			}
		}
		return ret;
	}


	/**
	 * Starts from five fixed templates (power, and maximum, minimum and average inlet temperature
	 * with both operators for the average) with threshold and period -1 and no id. It then copies
	 * matching DcmStub entries into them by type and operator. Types without a template are left
	 * out of the result.
	 */
	public static NotificationData[] enumerateNotifications( int entityId )
		throws ConsoleStubException
	{
		LinkedList<NotificationData> notificationList = new LinkedList<>();

		NotificationData notificationData
			= new NotificationData( entityId, 0, CustomEventType.IT_EQPMNT_PWR, ConditionOperator.GREATER_THAN, -1, -1, null,
				false );
		notificationList.add( notificationData );

		notificationData
			= new NotificationData( entityId, 0, CustomEventType.MAX_INLET_TEMP, ConditionOperator.GREATER_THAN, -1, -1, null,
				false );
		notificationList.add( notificationData );

		notificationData
			= new NotificationData( entityId, 0, CustomEventType.MIN_INLET_TEMP, ConditionOperator.LESS_THAN, -1, -1, null,
				false );
		notificationList.add( notificationData );

		notificationData
			= new NotificationData( entityId, 0, CustomEventType.AVG_INLET_TEMP, ConditionOperator.GREATER_THAN, -1, -1, null,
				false );
		notificationList.add( notificationData );

		notificationData
			= new NotificationData( entityId, 0, CustomEventType.AVG_INLET_TEMP, ConditionOperator.LESS_THAN, -1, -1, null,
				false );
		notificationList.add( notificationData );

		// Example: a MIN_INLET_TEMP LESS_THAN notification with id 42 fills the third template
		// with id 42, its threshold, period and description, and flags it as a notification.
		int[] allNotificationIds = DcmStub.enumerateNotifications( entityId );
		for ( int id : allNotificationIds ) {
			CustomEventData eventData = DcmStub.getNotificationData( id );
			CustomEventType type = eventData.getEventType();
			ConditionOperator op = eventData.getConditionOperator();

			for ( NotificationData data : notificationList ) {
				if ( type == data.getEventData().getEventType() && op == data.getEventData().getConditionOperator() ) {
					data.setNotificationId( id );
					data.getEventData().setEvalPeriod( eventData.getEvalPeriod() );
					data.getEventData().setEventDescription( eventData.getEventDescription() );
					data.getEventData().setThreshold( eventData.getThreshold() );
					data.setNotification( true );
				}
			}
		}

		// Custom events are matched after notifications. If both exist for the same type and
		// operator, the custom event's values and a false notification flag win.
		int[] allCustomEventIds = DcmStub.enumerateCustomEvents( entityId );
		for ( int id : allCustomEventIds ) {
			// Custom event data is read through getCustomEventData, as elsewhere.
			CustomEventData eventData = DcmStub.getCustomEventData( id );
			CustomEventType type = eventData.getEventType();
			ConditionOperator op = eventData.getConditionOperator();

			for ( NotificationData data : notificationList ) {
				if ( type == data.getEventData().getEventType() && op == data.getEventData().getConditionOperator() ) {
					data.setNotificationId( id );
					data.getEventData().setEvalPeriod( eventData.getEvalPeriod() );
					data.getEventData().setEventDescription( eventData.getEventDescription() );
					data.getEventData().setThreshold( eventData.getThreshold() );
					data.setNotification( false );
				}
			}
		}

		return notificationList.toArray( new NotificationData[0] );
	}

	/**
	 * Adds the entries one by one through addNotification and returns 0. An exception stops the
	 * loop, so entries before the failing one stay applied.
	 */
	public static int addNotifications( NotificationData[] notificationData )
		throws ConsoleStubException, ConsoleNotSupportedException, ConsoleDbException
	{
        for( NotificationData one: notificationData ) {
            addNotification( one );
        }
				
		return 0;
	}
	/**
	 * Stores or updates a database console event. An existing row with the same entity and type
	 * (ignoring case) is reused by copying its id, so each entity has at most one such row per
	 * type.
	 */
	private static int addNotificationForCarbonEmission(NotificationData notificationData)
		throws ConsoleDbException	{

		ConsoleCustomEventData customEventData = new ConsoleCustomEventData(notificationData);

		Hashtable<Integer, ConsoleCustomEventData> map = DatabaseAccess.getInstance().getCustomEvents() ;
		for(ConsoleCustomEventData one : map.values()) {
			if(one.getEntityId() == customEventData.getEntityId()
				&& one.getEventType().equalsIgnoreCase(customEventData.getEventType())) {

				customEventData.setId(one.getId());
				break;
			}
		}
		// storeCustomEvent returns the stored object, whose id is the value returned here. A
		// positive id means a matching row was found above.
		if(customEventData.getId() > 0) {
			DatabaseAccess.getInstance().updateCustomEvent(customEventData) ;
		} else {
			 customEventData = DatabaseAccess.getInstance().storeCustomEvent(customEventData) ;
		}
		// Carbon emission thresholds are re-evaluated right away for that entity, so a changed
		// limit takes effect without waiting for the next evaluation.
		if((customEventData.getEventType() != null) && customEventData.getEventType().startsWith("CARBON_EMISSION_")) {
			PredictManager.getInstance().evaluateCarbonEmissionThresholdIfNeed(customEventData.getEntityId());
		}
		return customEventData.getId();
	}

	/**
	 * Creates a notification or updates the existing one and returns its id. Console events go to
	 * the database. Port utilisation for "All" ports is split into one notification per port.
	 * Unsupported device and capability combinations are rejected. Otherwise an existing DcmStub
	 * entry with the same type, operator and subtarget is updated before anything new is defined.
	 */
	public static int addNotification( NotificationData notificationData )
		throws ConsoleStubException, ConsoleNotSupportedException, ConsoleDbException
	{
		if ( notificationData != null && notificationData.obtainIsConsoleCustomEvent()  ) {
			return addNotificationForCarbonEmission(notificationData) ;
		}
		
		// With subtarget "All", every port index on the switch gets its own notification through
		// addNotifications, which calls back into this method. For example, ports 1, 2 and 3 give
		// three notifications. If the switch reports no ports, the request falls through and is
		// stored with subtarget "All".
		if ( notificationData != null && notificationData.getEventData() != null
			&& notificationData.getEventData().getEventType() == CustomEventType.PORT_UTILIZATION
			&& "All".equalsIgnoreCase(notificationData.getEventData().getSubtargetId()) ) {
			
			List<String> portIds = new ArrayList<String>();
			
			PortStatusOnSwitch ports = DcModel.getPortStatusOnSwitch(notificationData.getEventData().getEntityId(), false);
			if (ports != null) {
				portIds = Arrays.stream(ports.getPorts()).map(PortStatus::getIndex).collect(Collectors.toList());
			}
			
			if (portIds.size() > 0) {
				NotificationData[] datas = new NotificationData[portIds.size()];
				CustomEventData eventData = notificationData.getEventData();
				for(int i=0; i<datas.length; i++) {
					 datas[i]= new NotificationData(eventData.getEntityId(), notificationData.getNotificationId(),
						eventData.getEventType(), eventData.getConditionOperator(),
						eventData.getThreshold(), eventData.getEvalPeriod(),
					    eventData.getEventDescription(), notificationData.isNotification(), portIds.get(i));
				}
				
				return addNotifications(datas);
			}
		}
				
		// An empty device type or capability string makes these checks pass through, except for
		// the UPS, PDU and CDU branches, which need a named device type.
		Property[] properties = DcmStub.getEntityProperties( notificationData.getEventData().getEntityId());
		String deviceType = getPropertyValue(properties, EntityProperty.DEVICE_TYPE);
		String capability = getPropertyValue(properties, EntityProperty.CAPABILITIES);
		CustomEventType eventType = notificationData.getEventData().getEventType() ;
		// UPS devices accept no notification of any type.
		if ( "UPS".equalsIgnoreCase(deviceType)  ) {
			throw new ConsoleNotSupportedException(ConsoleResource.getMessage("ec_notification_entity_does_not_support"), ConsoleErrorCode.ERR_NOTIFICATION_ENTITY_DOES_NOT_SUPPORT);
		}
		// A PDU is rejected unless the event is HUMIDITY with humidity capability, or an inlet
		// temperature type with inlet capability. For example, HUMIDITY on a PDU that lists only
		// "Inlet temperature monitoring" fails both alternatives and is rejected.
		if ( "PDU".equalsIgnoreCase(deviceType)  ) {
			if ( (eventType != CustomEventType.HUMIDITY || !capability.contains("Humidity monitoring"))
				&& (  (eventType != CustomEventType.AVG_INLET_TEMP && eventType != CustomEventType.MAX_INLET_TEMP && eventType != CustomEventType.MIN_INLET_TEMP)
					|| !capability.contains("Inlet temperature monitoring") ) ) {
				throw new ConsoleNotSupportedException(ConsoleResource.getMessage("ec_notification_entity_does_not_support"), ConsoleErrorCode.ERR_NOTIFICATION_ENTITY_DOES_NOT_SUPPORT);
			} 
		} else if ( "CDU".equalsIgnoreCase(deviceType) ) {
			// A CDU accepts only the three inlet temperature types, and only when it has inlet
			// temperature capability.
			if ( (eventType != CustomEventType.AVG_INLET_TEMP && eventType != CustomEventType.MAX_INLET_TEMP && eventType != CustomEventType.MIN_INLET_TEMP)
				|| !capability.contains("Inlet temperature monitoring") ) {
				throw new ConsoleNotSupportedException(ConsoleResource.getMessage("ec_notification_entity_does_not_support"), ConsoleErrorCode.ERR_NOTIFICATION_ENTITY_DOES_NOT_SUPPORT);
			} 
		}
		// These two capability checks apply to any entity with a non-empty device type, not only
		// to PDUs.
		if ( eventType == CustomEventType.HUMIDITY && deviceType.length() > 0 && !capability.contains("Humidity monitoring") ) {
            throw new ConsoleNotSupportedException(ConsoleResource.getMessage("ec_notification_entity_does_not_support"), ConsoleErrorCode.ERR_NOTIFICATION_ENTITY_DOES_NOT_SUPPORT);
		}
		if ( eventType == CustomEventType.PORT_UTILIZATION && deviceType.length() > 0 && !capability.contains("Network device port status monitoring") ) {
            throw new ConsoleNotSupportedException(ConsoleResource.getMessage("ec_notification_entity_does_not_support"), ConsoleErrorCode.ERR_NOTIFICATION_ENTITY_DOES_NOT_SUPPORT);
		}
        // The search for an existing entry and the define call must not interleave with another
        // caller. Otherwise two requests for the same type, operator and subtarget could both find
        // nothing and both create an entry.
        notification_lock.lock();
		try {
            CustomEventData eventData = notificationData.getEventData();
            int[] existingNotificationIds = DcmStub.enumerateNotifications( eventData.getEntityId() );
            for ( int id : existingNotificationIds ) {
                CustomEventData existingEventData = DcmStub.getNotificationData( id );
                // Subtargets match when both are null or when they are equal ignoring case. A null
                // compared with a non-null subtarget does not match, so a per-port entry and a
                // whole-device entry can exist side by side.
                if ( existingEventData.getEventType() == eventData.getEventType()
                    && existingEventData.getConditionOperator() == eventData.getConditionOperator() 
                    && ((existingEventData.getSubtargetId() == null && eventData.getSubtargetId() == null) || (existingEventData.getSubtargetId() !=null && eventData.getSubtargetId() != null && existingEventData.getSubtargetId().equalsIgnoreCase(eventData.getSubtargetId())))) {
                    DcmStub.updateNotification(id, notificationData.getEventData().getThreshold(), notificationData.getEventData().getEvalPeriod(),
                        notificationData.getEventData().getEventDescription(),
                        notificationData.getEventData().getSubtargetId());
                    return id;
                }
            }
            existingNotificationIds = DcmStub.enumerateCustomEvents( eventData.getEntityId() );
            for ( int id : existingNotificationIds ) {
                CustomEventData existingEventData = DcmStub.getCustomEventData( id );
                if ( existingEventData.getEventType() == eventData.getEventType()
                    && existingEventData.getConditionOperator() == eventData.getConditionOperator() 
                    && ((existingEventData.getSubtargetId() == null && eventData.getSubtargetId() == null) || (existingEventData.getSubtargetId() !=null && eventData.getSubtargetId() != null && existingEventData.getSubtargetId().equalsIgnoreCase(eventData.getSubtargetId())))) {
                    // Existing custom events take the global evaluation period rather than the
                    // request's period, which matches how new custom events are defined below.
                    DcmStub.updateCustomEvent(id, notificationData.getEventData().getThreshold(), getEventEvaluationPeriod(),
                        notificationData.getEventData().getEventDescription(),
                        notificationData.getEventData().getSubtargetId());
                    return id;
                }
            }
            // A non-zero global period (including the -1 left by a failed configuration read)
            // creates a custom event evaluated with that period. Zero creates a plain notification
            // that keeps the request's own period.
            if ( getEventEvaluationPeriod() != 0 ) {
                return DcmStub.defineCustomEvent( eventData.getEntityId(),
        			eventData.getEventType(),
        			eventData.getConditionOperator(),
        			eventData.getThreshold(),
        			getEventEvaluationPeriod(),
        			eventData.getEventDescription(),
        			true,eventData.getSubtargetId() );
            }
            return DcmStub.defineNotification( eventData.getEntityId(), eventData.getEventType(), eventData.getConditionOperator(),
                eventData.getThreshold(), eventData.getEvalPeriod(), eventData.getEventDescription(),
                true,eventData.getSubtargetId() );    
		} finally {
			notification_lock.unlock();
		}
	}

	/**
	 * Updates an entry in place by the id and flags in the request, without searching for a match.
	 * The caller must therefore pass the same console-event and notification flags the entry was
	 * created with.
	 */
	public static void updateNotification( NotificationData notificationData )
		throws ConsoleStubException, ConsoleDbException
	{
        notification_lock.lock();
		try {
			// Console events are rebuilt from the request and written back to the database. Carbon
			// types are re-evaluated immediately, as in addNotificationForCarbonEmission.
			if (notificationData.obtainIsConsoleCustomEvent()) {

				ConsoleCustomEventData customEventData = new ConsoleCustomEventData(notificationData);
				DatabaseAccess.getInstance().updateCustomEvent(customEventData);
				if ((customEventData.getEventType() != null) && customEventData.getEventType().startsWith("CARBON_EMISSION_")) {
					PredictManager.getInstance().evaluateCarbonEmissionThresholdIfNeed(customEventData.getEntityId());
				}

			} else {

				if (notificationData.isNotification()) {
					DcmStub.updateNotification(notificationData.getNotificationId(), notificationData.getEventData().getThreshold(), notificationData.getEventData().getEvalPeriod(),
							  notificationData.getEventData().getEventDescription(),
							  notificationData.getEventData().getSubtargetId());
				} else {
					// As in addNotification, custom events are updated with the global evaluation
					// period, not the period in the request.
					DcmStub.updateCustomEvent(notificationData.getNotificationId(), notificationData.getEventData().getThreshold(), getEventEvaluationPeriod(),
							  notificationData.getEventData().getEventDescription(),
							  notificationData.getEventData().getSubtargetId());
				}
			}
		} finally {
			notification_lock.unlock();
		}
	}

	/**
	 * Copies the id and the two kind flags into a RemoveNotificationData so both overloads share
	 * one dispatch.
	 */
	public static NotificationData getNotificationData( NotificationData reqData )
		throws ConsoleDbException, ConsoleStubException
	{
		RemoveNotificationData req = new RemoveNotificationData();
		req.setId( reqData.getNotificationId() );
		req.setConsoleCustomEvent(reqData.obtainIsConsoleCustomEvent());
		req.setNotification( reqData.isNotification() );
		
		return getNotificationData( req );
	}

	/**
	 * Reads the entry from the store its flags point to: the database for console events,
	 * otherwise DcmStub notifications or custom events. It then converts it with the matching
	 * generateCreatedCustomEvents overload. Sensor types from DcmStub come back as null.
	 */
	public static NotificationData getNotificationData( RemoveNotificationData req )
		throws ConsoleDbException, ConsoleStubException
	{
		NotificationData ret;
		if (req.isConsoleCustomEvent()) {
			ConsoleCustomEventData consoleEvent = DatabaseAccess.getInstance().getCustomEventById(req.getId());
			ret = generateCreatedCustomEvents(consoleEvent);

		} else {
			if (req.isNotification()) {
				CustomEventData eventData = DcmStub.getNotificationData(req.getId());
				ret = generateCreatedCustomEvents(eventData, req.getId(), true);
			} else {
				CustomEventData eventData = DcmStub.getCustomEventData(req.getId());
				ret = generateCreatedCustomEvents(eventData, req.getId(), false);
			}
		}
		return ret;
	}

	/**
	 * Removal takes notification_lock so it cannot run between addNotification's search and its
	 * update of the same entry.
	 */
	public static void removeNotification( RemoveNotificationData req )
		throws ConsoleStubException, ConsoleDbException
	{
        notification_lock.lock();
		try {
			if (req.isConsoleCustomEvent()) {
				DatabaseAccess.getInstance().deleteCustomEvent(req.getId());
			} else {
				if (req.isNotification()) {
					DcmStub.removeNotification(req.getId());
				} else {
					DcmStub.removeCustomEvent(req.getId());
				}
			}
		} finally {
			notification_lock.unlock();
		}
	}

	/**
	 * Scans every property and returns the last one whose name matches, or "" if none does. A null
	 * array throws NullPointerException.
	 */
	private static String getPropertyValue( Property[] properties, EntityProperty name )
	{
		String value = "";
		for ( Property property: properties ) {
			if ( property.getName().equals( name ) ) {
				value = property.getValue();
			}
		}
		return value;
	}

	/**
	 * Adds path, full path and type to each event in place.
	 */
	public static void addEntityPathInfo(EventData[] datas)
	{
		for (EventData data : datas) {
			addEntityPathInfo(data);
		}
	}
	
	/**
	 * getEntityType turns lookup failures into "", so an event for a deleted entity still gets its
	 * path fields and an empty type.
	 */
	public static void addEntityPathInfo(EventData data)
	{
		EntityFullPath entityFullPath = DcModel.getFullPath( data.getEntityId() );
		data.setEntityPath( entityFullPath.entityPath );
		data.setFullPath( entityFullPath.pathString );
		data.setEntityType( EventReqHandler.getEntityType( data.getEntityId() ) );
	}
	
	/**
	 * The same map instance is given to every event in the array, so whatever one
	 * replaceMaxTempServerIpAddress call stores in it is visible to the calls for later events.
	 */
	public static void replaceIdWithNameInNotification( EventData[] datas )
	{
		HashMap<Integer, String> idNames = new HashMap<>();
		for ( EventData data: datas ) {
			data.replaceMaxTempServerIpAddress( idNames );
		}
	}

	/**
	 * Records an event raised by a database console event. It fills name and asset tag, converts
	 * the severity and skips an event that matches an acknowledged one. It then stores the event,
	 * sends traps and tries email. Database and trap exceptions propagate, while email failures
	 * are only logged.
	 */
	public static void sendConsoleCustomEvent( int entityId, String predefinedEventType, SeverityLevel predefinedEventSeverity, int eventValue, Date eventTime, String eventInfo,
		int currentValue, int condition, int threshold )
		throws ConsoleDbException, ConsoleStubException
	{
		EventData data = new EventData();
		data.setTimestamp( eventTime );
		data.setEntityId( entityId );
        data.setAssetTag( "" );
		// Again -4 means all datacenters, which has no entity to look up, so a fixed localized
		// name and an empty asset tag are used.
		if (entityId == -4) {
            data.setEntityName(ConsoleResource.getMessage("Dashboard_All_Datacenters"));
		}
        else{
            data.setEntityName("");
            Property pro[] = DcmStub.getEntityProperties( entityId );
            // The loop stops once both NAME and ASSET_TAG have been seen. For example, NAME first
            // raises the counter to 1 and ASSET_TAG then raises it to 2 and breaks. If one of them
            // is missing, the whole array is scanned and that field keeps its default.
            int gotFields = 0;
            final int expectedFields = 2;
            findField:
            for( Property property: pro )   {
                if(property.getName() == EntityProperty.NAME){
                    data.setEntityName( property.getValue() );
                    if(++gotFields == expectedFields)
                        break findField;
                }
                else if(property.getName() == EntityProperty.ASSET_TAG){
                    data.setAssetTag( property.getValue() );
                    if(++gotFields == expectedFields)
                        break findField;
                }
            }
        }
		// Converts the SDK severity level to the console's numeric severity, which is the value
		// stored and compared against EventSeverity.Custom elsewhere.
		int eventSeverityValue = EventSeverity.covertFromSDK( predefinedEventSeverity ).getValue();
		data.setEventType( predefinedEventType );
        data.setEventCategory(EventCategory.getCategoryFromEventType(predefinedEventType));
		data.setOriginEventType( eventValue );
		data.setSeverity( eventSeverityValue );
		data.setCurrentValue(currentValue);
		data.setCondition( condition );
		data.setThreshold( threshold );
		data.setDescription( eventInfo );
        // An event with the same identity as an acknowledged one is dropped before it is stored,
        // so nothing is written, trapped or emailed for it.
        if(isAcknowledged(data))
            return;
		// Storing comes before the trap and email steps, so a database failure stops notification
		// entirely.
		DatabaseAccess.getInstance().addEvent( data );
		// Called with a null map before the event leaves the server through traps and email.
		data.replaceMaxTempServerIpAddress( null );
		EventTrapSender.getInstance().sendTrapToAllDestination( data );
		if ( MailProxy.isAvailable() ) {
			try {
				data.setAddtionalInfoForEmail();
				MailProxy.getInstance().postEmail( data);
			} catch ( Exception ex ) {
				AppLogger.error( "Failed to post email, exception:" + ex.getMessage(), ex );	
			}
		}
	}

	/**
	 * Records a built-in event type unless its setting is unregistered. Types that have no setting
	 * are always recorded. When onlyCustomized is true, email is sent only for the Custom
	 * severity. For example, a Critical event in that mode is stored and trapped but not emailed.
	 */
	public static void sendPredefinedEvent( int entityId, String predefinedEventType, SeverityLevel predefinedEventSeverity, int eventValue, Date eventTime,
		String eventInfo,boolean onlyCustomized )
		throws ConsoleDbException, ConsoleStubException
	{
		// The first setting whose type matches, ignoring case, decides. An unregistered setting
		// returns at once, and a registered one breaks out and lets processing continue.
		LinkedList<PredefinedEventSettingData> predefinedEventSettings = PredefinedEventSettingManager.getInstance().getEventSettingList();
		for ( PredefinedEventSettingData eventSetting : predefinedEventSettings ) {
			if ( eventSetting.getEventType().equalsIgnoreCase(  predefinedEventType ) ) {
				if ( !eventSetting.isRegister() ) {
					return;
				} else {
					break;
				}
			}
		}
		
		EventData data = new EventData();
		data.setTimestamp( eventTime );
		data.setEntityId( entityId );
        data.setAssetTag( "" );
		// -2 names the server itself. ALL_ENTITY_ID and ARCHIVE_EVENT_FAIL_ENTITY_ID have no
		// entity to look up and keep an empty name.
		if ( entityId == -2 ) {
			data.setEntityName( "DCM Server" );
		} else if ( entityId == ALL_ENTITY_ID ) {
			data.setEntityName( "" );
		} else if (entityId == ARCHIVE_EVENT_FAIL_ENTITY_ID) {
			data.setEntityName( "" );
		} else {
			data.setEntityName("");
            Property pro[] = DcmStub.getEntityProperties( entityId );
            int gotFields = 0;
            final int expectedFields = 2;
            findField:
            for( Property property: pro )   {
                if(property.getName() == EntityProperty.NAME){
                    data.setEntityName( property.getValue() );
                    if(++gotFields == expectedFields)
                        break findField;
                }
                else if(property.getName() == EntityProperty.ASSET_TAG){
                    data.setAssetTag( property.getValue() );
                    if(++gotFields == expectedFields)
                        break findField;
                }
            }
		}
		// Predefined events carry no threshold comparison, so condition and threshold are set to
		// -1 below.
		int eventSeverityValue = EventSeverity.covertFromSDK( predefinedEventSeverity ).getValue();
        data.setCondition( -1 );
		data.setEventType( predefinedEventType );
        data.setEventCategory(EventCategory.getCategoryFromEventType(predefinedEventType));
		data.setOriginEventType( eventValue );
		data.setSeverity( eventSeverityValue );
        data.setCondition( -1 );
		data.setThreshold( -1 );
		data.setDescription( eventInfo );
        // The same acknowledgement check as in sendConsoleCustomEvent. A match suppresses storage,
        // traps and email.
        if(isAcknowledged(data))
            return;
		DatabaseAccess.getInstance().addEvent( data );
		data.replaceMaxTempServerIpAddress( null );
		EventTrapSender.getInstance().sendTrapToAllDestination( data );
		// When onlyCustomized is false, email goes out whenever a mail service is available. When
		// it is true, email also needs the Custom severity.
		if ( MailProxy.isAvailable() && 
            (!onlyCustomized 
            || (onlyCustomized && eventSeverityValue == EventSeverity.Custom.getValue())
                ) 
         ) {
			try {
				data.setAddtionalInfoForEmail();
				MailProxy.getInstance().postEmail( data);
			} catch ( Exception ex ) {
				AppLogger.error( "Failed to post email, exception:" + ex.getMessage(), ex );	
			}
		}
	}
	/**
	 * The same as sendPredefinedEvent with email limited to Custom-severity events.
	 */
	public static void sendCustomizedPredefinedEvent( int entityId, String predefinedEventType, SeverityLevel predefinedEventSeverity, int eventValue, Date eventTime,
		String eventInfo)
		throws ConsoleStubException, ConsoleDbException
	{
		sendPredefinedEvent(entityId, predefinedEventType, predefinedEventSeverity, eventValue, eventTime, eventInfo,true);
	}
	/**
	 * Starts a new thread on each call, so the caller does not wait for the walk over every node.
	 * Concurrent runs serialise on notification_lock inside processSensorEvent.
	 */
	public static void asynRemoveSensorEvent()
	{
		new Thread() {
			public void run()
			{
				processSensorEvent( false );
			}
		}.start();
	}

	public static void asynAddSensorEvent()
	{
		new Thread() {
			public void run()
			{
				processSensorEvent( true );
			}
		}.start();
	}

	/**
	 * Adds or removes the automatic sensor notifications on every node. It does nothing when the
	 * request disagrees with the current global monitoring flag: adding needs monitoring on, and
	 * removing needs it off.
	 */
	public static void processSensorEvent( boolean toAdd )
	{
        notification_lock.lock();
		try {
			boolean monitoringSensorFlag = Boolean.valueOf( DcmStub.getGlobalProperty( GlobalProperty.ENABLE_SENSOR_MONITORING ) );
			// Example: with toAdd false and monitoring still enabled, the method returns without
			// touching any node, so a late removal request cannot undo a newer enable.
			if ( (toAdd && !monitoringSensorFlag) || (!toAdd && monitoringSensorFlag) ) {
				return;
			}

			int[] IDs = DcmStub.enumerateEntities( ALL_ENTITY_ID, EntityType.NODE );
			for ( int id: IDs ) {
				// Errors are caught per node, so one unreachable node is logged and the remaining
				// nodes are still processed.
				try {
					if ( !toAdd ) {
						// Removal looks only at DcmStub notifications of the seven sensor types.
						// Custom events of those types are not enumerated here.
						int[] existingNotifications = DcmStub.enumerateNotifications( id );
						for ( int notificationId : existingNotifications ) {
							CustomEventData eventData = DcmStub.getNotificationData( notificationId );
							CustomEventType type = eventData.getEventType();
							if ( type == CustomEventType.CPU_TEMP || type == CustomEventType.MEM_TEMP || type == CustomEventType.PCH_TEMP
								|| type == CustomEventType.IOH_TEMP || type == CustomEventType.OUTLET_TEMP || type == CustomEventType.CPU_TEMP_MARGIN 
                                || type == CustomEventType.MEM_TEMP_MARGIN ) {
								DcmStub.removeNotification( notificationId );
							}
						}
					} else {
						// An entity-type property that is missing or unknown makes valueOf throw.
						// The per-node catch handles it.
						Property[] properties = DcmStub.getEntityProperties( id );
						EntityType entityType = EntityType.valueOf( getPropertyValue( properties, EntityProperty.ENTITY_TYPE ) );
						String caps = getPropertyValue( properties, EntityProperty.CAPABILITIES );
						String model = getPropertyValue( properties, EntityProperty.DEVICE_MODEL );
						addSensorNotifications( id, entityType, caps, model );
					}
				} catch ( Exception ex ) {
					AppLogger.warn( "process sensor threshold exception:" + ex.getMessage(), ex.getCause() );
				}
			}
		} catch ( ConsoleStubException ex ) {
			// Reached when reading the global flag or listing the nodes fails. The lock is still
			// released by the finally block.
			ex.printStackTrace();
			AppLogger.warn( "process sensor threshold exception:" + ex.getMessage(), ex.getCause() );
		} finally {
            notification_lock.unlock();
        }
	}

	/**
	 * Logs only the message text and drops the stack trace, for callers that must not fail when
	 * sensor notifications cannot be added.
	 */
	public static void addSensorNotificationsWithoutExceptions( int entityId, EntityType entityType, String caps, String model)
	{
		try {
			addSensorNotifications( entityId, entityType, caps, model );
		} catch ( Exception ex ) {
			AppLogger.warn( "Add sensor notification exception:" + ex.getMessage() );
		}
	}

	/**
	 * Creates the seven automatic sensor notifications for a node, with thresholds from
	 * configuration. Non-nodes, nodes without "Sensor monitoring" capability, and the
	 * monitoring-off state all return without changes. Because addNotification matches on type,
	 * operator and a null subtarget, running it again updates the thresholds instead of adding
	 * duplicates.
	 */
	public static void addSensorNotifications( int entityId, EntityType entityType, String caps, String model)
		throws ConsoleDbException, ConsoleNotSupportedException, ConsoleStubException, ConsoleInternalException, ConsoleSecurityException
	{
		if ( entityType != EntityType.NODE ) {
			return;
		}

		if ( !caps.contains( "Sensor monitoring" ) ) {
			return;
		}

		boolean monitoringSensorFlag = Boolean.valueOf( DcmStub.getGlobalProperty( GlobalProperty.ENABLE_SENSOR_MONITORING ) );
		if ( !monitoringSensorFlag ) {
			return;
		}

		// Thresholds are read before anything is created, so a bad configuration value throws
		// before any notification is added.
		SensorThreshold thresholds = getSensorThresholds();

		// One CustomEventData and one NotificationData are reused for all seven calls, with only
		// type and threshold changed between them. This works because addNotification passes field
		// values on to DcmStub and keeps no reference to the objects.
		CustomEventData eventData = new CustomEventData();
		eventData.setEntityId( entityId );
		eventData.setEvalPeriod( 0 );
		eventData.setConditionOperator( ConditionOperator.GREATER_THAN );
		eventData.setEventDescription( "" );

		NotificationData notificationData = new NotificationData();
		notificationData.setEventData( eventData );

		Property[] properties = DcmStub.getEntityProperties( entityId );
		String connector = getPropertyValue( properties, EntityProperty.CONNECTOR_NAME );
		// The sensor table depends on the node's connector and model. A sensor type absent from
		// the table gives null from get, which counts as "no sensor".
		Hashtable<NodeSensorType, Boolean> sensorTypes = NodeSensorTypeConfiguration.getSensorConfiguration( connector, model );


		// Example: a node whose connector name ends in "Nm20Plugin" and which has no configured
		// sensor types gets all seven notifications through forceAdd.
		boolean forceAdd = false;
		if ( sensorTypes.size() == 0
			&& (connector.endsWith( "Nm15Plugin" ) || connector.endsWith( "Nm20Plugin" ) || connector.endsWith( "Dcmi10Plugin" )) ) {
			forceAdd = true;
		}

		Boolean hasSensor = sensorTypes.get( NodeSensorType.cpuTemp );
		if ( (hasSensor != null && hasSensor ) || forceAdd ) {
			eventData.setEventType( CustomEventType.CPU_TEMP );
			eventData.setThreshold( thresholds.getSensor_cpu_temp_threshold() );
			addNotification( notificationData );
		}

		hasSensor = sensorTypes.get( NodeSensorType.memTemp );
		if ( (hasSensor != null && hasSensor) || forceAdd ) {
			eventData.setEventType( CustomEventType.MEM_TEMP );
			eventData.setThreshold( thresholds.getSensor_mem_temp_threshold() );
			addNotification( notificationData );
		}

		hasSensor = sensorTypes.get( NodeSensorType.iohTemp );
		if ( (hasSensor != null && hasSensor ) || forceAdd ) {
			eventData.setEventType( CustomEventType.IOH_TEMP );
			eventData.setThreshold( thresholds.getSensor_ioh_temp_threshold() );
			addNotification( notificationData );
		}

		hasSensor = sensorTypes.get( NodeSensorType.pchTemp );
		if ( (hasSensor != null && hasSensor ) || forceAdd ) {
			eventData.setEventType( CustomEventType.PCH_TEMP );
			eventData.setThreshold( thresholds.getSensor_pch_temp_threshold() );
			addNotification( notificationData );
		}

		hasSensor = sensorTypes.get( NodeSensorType.outletTemp );
		if ( (hasSensor != null && hasSensor ) || forceAdd ) {
			eventData.setEventType( CustomEventType.OUTLET_TEMP );
			eventData.setThreshold( thresholds.getSensor_outlet_temp_threshold() );
			addNotification( notificationData );
		}

		hasSensor = sensorTypes.get( NodeSensorType.cpuThermalMargin );
		if ( (hasSensor != null && hasSensor ) || forceAdd ) {
			eventData.setEventType( CustomEventType.CPU_TEMP_MARGIN );
			eventData.setThreshold( thresholds.getSensor_cpu_thermal_margin_threshold() );
			addNotification( notificationData );
		}

		hasSensor = sensorTypes.get( NodeSensorType.memThermalMargin );
		if ( (hasSensor != null && hasSensor ) || forceAdd) {
			eventData.setEventType( CustomEventType.MEM_TEMP_MARGIN );
			eventData.setThreshold( thresholds.getSensor_mem_thermal_margin_threshold() );
			addNotification( notificationData );
		}
	}

	/**
	 * Reads the eight sensor threshold settings from configuration row 0. A missing or non-numeric
	 * value makes Integer.parseInt throw NumberFormatException, which is unchecked and reaches the
	 * caller.
	 */
	public static SensorThreshold getSensorThresholds()
		throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException
	{
		SensorThreshold data = new SensorThreshold();

		String conf = DatabaseAccess.getInstance().getConfiguration( 0, "sensor_cpu_temp_threshold" );
		data.setSensor_cpu_temp_threshold( Integer.parseInt( conf ) );

		conf = DatabaseAccess.getInstance().getConfiguration( 0, "sensor_cpu_thermal_margin_threshold" );
		data.setSensor_cpu_thermal_margin_threshold( Integer.parseInt( conf ) );

		conf = DatabaseAccess.getInstance().getConfiguration( 0, "sensor_mem_temp_threshold" );
		data.setSensor_mem_temp_threshold( Integer.parseInt( conf ) );

		conf = DatabaseAccess.getInstance().getConfiguration( 0, "sensor_mem_thermal_margin_threshold" );
		data.setSensor_mem_thermal_margin_threshold( Integer.parseInt( conf ) );

		conf = DatabaseAccess.getInstance().getConfiguration( 0, "sensor_ioh_thermal_margin_threshold" );
		data.setSensor_ioh_thermal_margin_threshold( Integer.parseInt( conf ) );

		conf = DatabaseAccess.getInstance().getConfiguration( 0, "sensor_ioh_temp_threshold" );
		data.setSensor_ioh_temp_threshold( Integer.parseInt( conf ) );

		conf = DatabaseAccess.getInstance().getConfiguration( 0, "sensor_pch_temp_threshold" );
		data.setSensor_pch_temp_threshold( Integer.parseInt( conf ) );

		conf = DatabaseAccess.getInstance().getConfiguration( 0, "sensor_outlet_temp_threshold" );
		data.setSensor_outlet_temp_threshold( Integer.parseInt( conf ) );

		return data;
	}

	/**
	 * Saves the eight thresholds as strings and then starts an asynchronous pass that re-adds
	 * sensor notifications on every node. Because addNotification updates matching entries, the
	 * new thresholds reach existing notifications.
	 */
	public static void setSensorThreshold( SensorThreshold data )
		throws ConsoleDbException, ConsoleConfigException, ConsoleInternalException, ConsoleSecurityException
	{
		DatabaseAccess.getInstance().setConfiguration( 0, "sensor_cpu_temp_threshold", Integer.toString( data.getSensor_cpu_temp_threshold() ) );
		DatabaseAccess.getInstance().setConfiguration( 0, "sensor_cpu_thermal_margin_threshold",
			Integer.toString( data.getSensor_cpu_thermal_margin_threshold() ) );
		DatabaseAccess.getInstance().setConfiguration( 0, "sensor_mem_temp_threshold", Integer.toString( data.getSensor_mem_temp_threshold() ) );
		DatabaseAccess.getInstance().setConfiguration( 0, "sensor_mem_thermal_margin_threshold",
			Integer.toString( data.getSensor_mem_thermal_margin_threshold() ) );
		DatabaseAccess.getInstance().setConfiguration( 0, "sensor_ioh_thermal_margin_threshold", Integer.toString( data.getSensor_ioh_thermal_margin_threshold() ) );
		DatabaseAccess.getInstance().setConfiguration( 0, "sensor_ioh_temp_threshold", Integer.toString( data.getSensor_ioh_temp_threshold() ) );
		DatabaseAccess.getInstance().setConfiguration( 0, "sensor_pch_temp_threshold", Integer.toString( data.getSensor_pch_temp_threshold() ) );
		DatabaseAccess.getInstance().setConfiguration( 0, "sensor_outlet_temp_threshold", Integer.toString( data.getSensor_outlet_temp_threshold() ) );

		asynAddSensorEvent();
	}

	/**
	 * Rebuilds the alert bits from scratch, so a flag missing from the submitted array is switched
	 * off. For example, blink "1" with no sound entry gives 0x01. Only the in-memory value changes
	 * here.
	 */
	public static void setAlertSetting( PropertyBean[] bean )
	{
		int value = 0x00;
		for ( PropertyBean b : bean ) {
			if ( ALERT_SETTING_BLINK_CFG.equals( b.getName() ) && "1".equals( b.getValue() ) ) {
				value |= 0x01;
			}
			if ( ALERT_SETTING_SOUND_CFG.equals( b.getName() ) && "1".equals( b.getValue() ) ) {
				value |= 0x02;
			}
		}
		alertSetting.set( value );
	}

	/**
	 * Pairs the current event count with the alert bits, so a client polling this can decide on
	 * blinking or sound in the same round trip.
	 */
	public static EventCountResponse getAlertCount()
	{
		EventCountResponse response = new EventCountResponse();
		response.setCount( EventParser.queryEventCount() );
		response.setSetting( alertSetting.get() );
		return response;
	}

	/**
	 * Loads the period lazily and caches it. A missing or non-numeric property leaves it at -1, so
	 * the read is tried again on the next call, and addNotification's non-zero test treats -1 as a
	 * period.
	 */
	public static int getEventEvaluationPeriod() {
		if ( eventEvaluationPeriod == -1 ) {
			try {
				String periodicalEvent = Configuration.getProperty( InternalProperty.PERIODICAL_EVENT.name() );
				eventEvaluationPeriod = Integer.valueOf( periodicalEvent );
			} catch ( Exception ex ) {
			}
		}
		return eventEvaluationPeriod;
	}

	/**
	 * Writes CSV only for the "HealthReport" type. Any other type writes nothing.
	 */
	public static void exportEventReport( PrintWriter writer, EventExportData data )
		throws ConsoleStubException, ConsoleIllegalArgumentException, ConsoleConfigException, ConsoleDbException, ConsoleSecurityException, IOException
	{
		if ( data.getType().equals( "HealthReport") ) {
			exportEventReportHealth( writer, data );
			return;
		}
	}
	
	
	/**
	 * Groups DcmStub failure records by entity and then by component, and returns "listKeys" (the
	 * sorted device-component keys) and "mapReport" (key to report rows). Null or empty begin and
	 * end strings pass null bounds. For example, entity 10 with CPU0 records a and b and a DIMM1
	 * record c gives two keys, and the CPU0 key holds two rows.
	 */
	public static HashMap<String,Object> getEventReportHealthData(EventExportData data )
		throws ConsoleStubException, ConsoleIllegalArgumentException, ConsoleConfigException, ConsoleDbException, ConsoleSecurityException, IOException
	{
		HashMap<String,Object> ret = new HashMap<>();
		
		// The Date(String) constructor parses the client's date text and throws
		// IllegalArgumentException on text it cannot parse.
		Date begin = (data.getBegin() != null && data.getBegin().length() > 0)? new Date(data.getBegin()) : null;	
		Date end =(data.getEnd() != null && data.getEnd().length() > 0)? new Date(data.getEnd()) : null;
		
		EntityFailureRecord[] records = DcmStub.getEntityFailureRecordsForAll(null, begin, end );
		ArrayList<String> listKeys = new ArrayList<String>();
		HashMap<Integer, Integer> mapEntityDeleted = new HashMap<Integer, Integer>();
		HashMap<Integer, Device> mapEntity = new HashMap<Integer, Device>();
		HashMap<Integer, HashMap<String, ArrayList<EntityFailureRecord>>> mapEvent = new HashMap<Integer, HashMap<String, ArrayList<EntityFailureRecord>>>();
		for (EntityFailureRecord one : records) {
			int entityId = one.getEntity_id();
			// Entities already found missing are remembered, so later records for them skip the
			// device lookup.
			if (mapEntityDeleted.containsKey(entityId)) {
				continue;
			}
			
			Device device = mapEntity.get(entityId);
			if (device == null) {
				// A null device means the entity no longer exists, and its records are left out of
				// the report.
				device = DcModel.getDeviceByIdFast(entityId);
				if (device == null) {
					mapEntityDeleted.put(entityId, entityId);
					continue;
				}
				
				EntityFullPath fullPath = DcModel.getFullPath(entityId);
				device.setEntityPath(fullPath.entityPath);
				device.setFullGroup(fullPath.pathString);
							
				mapEntity.put(entityId, device);
			}
			
			HashMap<String, ArrayList<EntityFailureRecord>> mapComponent = mapEvent.get(entityId);
			if (mapComponent == null) {
				mapComponent = new HashMap<String, ArrayList<EntityFailureRecord>>();
				mapEvent.put(entityId, mapComponent);
			}

			ArrayList<EntityFailureRecord> list = mapComponent.get(one.getComponent());
			if (list == null) {
				list = new ArrayList<EntityFailureRecord>();
				mapComponent.put(one.getComponent(), list);

				// A key is added to listKeys only when a component list is first created, giving
				// one key per entity and component pair.
				String key = getDeviceKey(device, one.getComponent());
				listKeys.add(key);
			}

			list.add(one);
		}
		
		// The second pass converts each component's records into report rows under the same key
		// that listKeys holds.
		HashMap<String, ArrayList<EventDataHeathReport>> mapReport = new HashMap<String, ArrayList<EventDataHeathReport>>();
		for (Integer one : mapEvent.keySet()) {
			Device device = mapEntity.get(one);
			HashMap<String, ArrayList<EntityFailureRecord>> mapComponent = mapEvent.get(one);
			for (String componentName : mapComponent.keySet()) {
				ArrayList<EntityFailureRecord> list = mapComponent.get(componentName);
				String key = EventReqHandler.getDeviceKey(device, componentName);
				ArrayList<EventDataHeathReport> listReport = new ArrayList<EventDataHeathReport>();
				for (EntityFailureRecord record : list) {
					EventDataHeathReport rr = new EventDataHeathReport(device, componentName, record);
					listReport.add(rr);
				}
				mapReport.put(key, listReport);
			}
		}
		
		listKeys = EmailUtil.sortByString(listKeys);
		ret.put("listKeys", listKeys);
		ret.put("mapReport", mapReport);
				
		return ret;
	}
	/**
	 * Builds the same "listKeys" and "mapReport" result from stored DEVICE_COMPONENT_FAULT events
	 * instead of failure records. The events are paired into fault and recovery intervals per
	 * entity and component.
	 */
	public static HashMap<String,Object> getEventReportHealthData_rm(EventExportData data )
		throws ConsoleStubException, ConsoleIllegalArgumentException, ConsoleConfigException, ConsoleDbException, ConsoleSecurityException, IOException
	{
		HashMap<String,Object> ret = new HashMap<>();
		
		EventData[] datas = getEventData(data);
		//address, entity, serial number, component name, fault timestamp, recovery timestamp, duration(hour), fault description		
		
		//Find all sorted keys			
		ArrayList<String> listKeys = new ArrayList<String>();
		HashMap<Integer, Integer> mapEntityDeleted = new HashMap<Integer, Integer>();
		HashMap<Integer,Device> mapEntity = new HashMap<Integer, Device>();
		//entityId->FaultComponent->ArrayList<EventData> 
		HashMap<Integer,HashMap<String,ArrayList<EventData>>> mapEvent = new HashMap<Integer,HashMap<String,ArrayList<EventData>>>();
		for(EventData one : datas) {
			int entityId = one.getEntityId();
			if (mapEntityDeleted.containsKey(entityId)) {
				continue;
			}
			
			Device device = mapEntity.get(entityId);
			if (device == null) {
				try {
					// Here a missing entity shows up as a ConsoleStubException, which marks it
					// deleted just as a null device does in the other method.
					device = DcModel.getDeviceManagementInfo(entityId);
				} catch (ConsoleStubException ex) {
					mapEntityDeleted.put(entityId, entityId);
					continue;
				}
				mapEntity.put(entityId, device);
			}
			
			HashMap<String,ArrayList<EventData>> mapComponent = mapEvent.get(entityId);
			if (mapComponent == null) {
				mapComponent = new HashMap<String,ArrayList<EventData>>();
				mapEvent.put(entityId, mapComponent);
			}
			
			ArrayList<EventData> list = mapComponent.get(one.getFaultComponent());
			if (list == null) {
				list = new ArrayList<EventData>();
				mapComponent.put(one.getFaultComponent(), list);
				
				String key =  getDeviceKey(device, one.getFaultComponent());				
				listKeys.add(key);
			}
			
			list.add(one);
		}
				
		HashMap<String,ArrayList<EventDataHeathReport>> mapReport = new HashMap<String,ArrayList<EventDataHeathReport>>();
		for (Integer one : mapEvent.keySet()) {
			Device device = mapEntity.get(one);
			HashMap<String,ArrayList<EventData>> mapComponent = mapEvent.get(one);
			for (String name : mapComponent.keySet()) {
				ArrayList<EventData> list = mapComponent.get(name);
				// Pairing in getOneEntityOneComponentHealthReport depends on ascending time order,
				// so each component list is sorted oldest first before it is handed over.
				list = EmailUtil.sortByTimeStamp(list, false);
				
				String key = EventReqHandler.getDeviceKey(device, name);
				ArrayList<EventDataHeathReport> listReport = getOneEntityOneComponentHealthReport(device,name,list);
				mapReport.put(key, listReport);                
			}			
		}
				
		listKeys = EmailUtil.sortByString(listKeys);
		ret.put("listKeys", listKeys);
		ret.put("mapReport", mapReport);
		
		
		return ret;
	}
	/**
	 * Writes the health report as CSV: a header line, then each key's rows sorted by fault start,
	 * oldest first. Lines end with CRLF, and the writer is flushed at the end, but not closed.
	 */
	private static void exportEventReportHealth( PrintWriter writer, EventExportData data )
		throws ConsoleStubException, ConsoleIllegalArgumentException, ConsoleConfigException, ConsoleDbException, ConsoleSecurityException, IOException
	{
		HashMap<String,Object> ret = getEventReportHealthData(data);
		
		ArrayList<String> listKeys = (ArrayList<String>)ret.get("listKeys");		
		HashMap<String,ArrayList<EventDataHeathReport>> mapReport = (HashMap<String,ArrayList<EventDataHeathReport>>)ret.get("mapReport");
		
		writer.println( "Address, Entity, Serial Number, Component Name, Fault Timestamp, Recovery Timestamp, Duration(hour)"
			+ ", Fault Description"
		);	
		
		for(String key1 : listKeys) {
			ArrayList<EventDataHeathReport> listReport = mapReport.get(key1);
			//Sort by timeStamp
			listReport = sortByTimeStamp(listReport,false);

			for(EventDataHeathReport one : listReport) {
				// milliseconds to hours, rounded up
				long duration = one.getDuration();
				// Rounds milliseconds up to whole hours. For example, 5400000 ms gives 1 and a
				// remainder, so 2 hours, while exactly 7200000 ms gives 2. A negative value (-1
				// marks an unrecovered fault) is left as it is and printed as "N/A".
				if (duration >= 0) {
					final long hour = 3600000;
					boolean isMax = ((duration % hour) != 0);
					duration = (duration/hour) + (isMax ? 1 : 0);
				}
				StringBuilder sb = new StringBuilder( 256 );				
                sb.append(ConsoleUtility.getCsvTxt(one.getAddress()));
				sb.append( ',' );
				// Text fields are wrapped in double quotes before getCsvTxt, and a null field
				// becomes "N/A".
				sb.append(ConsoleUtility.getCsvTxt(one.getEntityName()!=null?"\""+one.getEntityName()+"\"":"N/A"));				
				sb.append( ',' );
				sb.append(ConsoleUtility.getCsvTxt( one.getAssetTag()!=null?"\""+one.getAssetTag()+"\"":"N/A"));
				sb.append( ',' );
				sb.append(ConsoleUtility.getCsvTxt( one.getComponentName()!=null?one.getComponentName():"N/A"));
				sb.append( ',' );
				 sb.append(ConsoleUtility.getCsvTxt( one.getUnhealthyBegin()!=null? "\""+one.getUnhealthyBegin().toString()+"\"":"N/A"));
				sb.append( ',' );
				sb.append(ConsoleUtility.getCsvTxt( one.getUnhealthyEnd() != null?"\""+one.getUnhealthyEnd().toString()+"\"":"N/A"));
				sb.append( ',' );
				sb.append(ConsoleUtility.getCsvTxt( duration > 0 ? (duration + ""):"N/A") );
				sb.append( ',' );				

				sb.append(ConsoleUtility.getCsvTxt( one.getDesc()!=null ? "\""+one.getDesc()+"\"":"N/A"));
				sb.append( "\r\n" ); 
			
				writer.print( sb.toString() );	
			}
		}
		writer.flush();
	}
	
	/**
	 * Joins IP, name, asset tag and component, in that order, with the 0x1A control character.
	 * Comparing keys as strings therefore compares IP text first, then name, then asset tag, then
	 * component.
	 */
	private static String getDeviceKey(Device device, String componentName) {
		String ip;
		if (device.getIpAddress() == null) {
			ip = "1.1.1.1";
		} else {
			ip = device.getIpAddress().getIp();
		}
		String name;
		if (device.getName() == null) {
			name = "1.1.1.1";
		} else {
			name = device.getName();
		}
		String assetTag;
		if (device.getAssetTag() == null) {
			assetTag = "1.1.1.1";
		} else {
			assetTag = device.getAssetTag();
		}

		String key = ip + "" + (char) 0x1A + name + (char) 0x1A + assetTag + (char) 0x1A + componentName;
		return key;
	}

	/**
	 * Sorts the list in place by fault start time, ascending unless isDesc is set, and returns the
	 * same list instance.
	 */
	public static ArrayList<EventDataHeathReport> sortByTimeStamp( ArrayList<EventDataHeathReport> list, final boolean isDesc) {
		Comparator<EventDataHeathReport> comparator = new Comparator<EventDataHeathReport>() {
				@Override
				public int compare(EventDataHeathReport m1, EventDataHeathReport m2) {
					try {
						// If comparing throws, for example because a start time is null, the error
						// is logged and -1 is returned for that pair.
						if (m1.getUnhealthyBegin().getTime() == m2.getUnhealthyBegin().getTime()) {
							return 0;
						}							
						if (m1.getUnhealthyBegin().getTime() < m2.getUnhealthyBegin().getTime() ) {
							if (isDesc) {
								return 1;
							} else {
								return -1;
							}
						} else {
							if (isDesc) {
								return -1;
							} else {
								return 1;
							}
						}
					} catch (Throwable t) {
						AppLogger.error("sortByTimeStamp error=" + t, t);
					}
					return -1;
				}
		};
					
		Collections.sort(list, comparator);
		return list;
	}

	/**
	 * Walks one component's events in ascending time order and turns them into fault intervals.
	 * Events with an empty status are ignored. The first "Abnormal" opens an interval, later
	 * Abnormals are ignored, and the next other status closes it. For example, Abnormal at t=100,
	 * Abnormal at t=200 and Normal at t=500 give one row from 100 to 500 with duration 400.
	 */
	private static ArrayList<EventDataHeathReport> getOneEntityOneComponentHealthReport(Device device, String componentName, ArrayList<EventData> list) {
		ArrayList<EventDataHeathReport> ret = new ArrayList<EventDataHeathReport>();			
		
		EventData latestEvent = null;
		EventDataHeathReport latestReport = null;

		for (EventData one : list) {
			if (one.getFaultStatus() == null || one.getFaultStatus().length() == 0) {
				continue;
			}
			
			if (latestEvent == null) {
				//To find first 'Abnormal' event
				if( one.getFaultStatus().equals("Abnormal")  ) {
					latestReport = new EventDataHeathReport(device, componentName, one);				
					latestEvent = one;
				}
			} else {
				if( one.getFaultStatus().equals("Abnormal")  ) {//keep the first Abnormal until a recovery
					continue;
				}
				// The closing event's timestamp becomes the end, and the duration is end minus
				// start in milliseconds.
				latestReport.setUnhealthyEnd(one.getTimestamp());
				latestReport.setDuration(one.getTimestamp().getTime() - latestReport.getUnhealthyBegin().getTime());
				ret.add(latestReport);
				latestEvent = null;
				latestReport = null;	
			}
		}
		// An interval still open after the last event gets a null end and duration -1, which the
		// CSV writer prints as "N/A".
		if( latestReport != null ) { //found an 'Abnormal' event without a following healthy event
			latestReport.setUnhealthyEnd( null );
			latestReport.setDuration( -1 );
			ret.add(latestReport);
			latestEvent = null;
			latestReport = null;	
		}
		
		return ret;
	}
	
	/**
	 * A new SimpleDateFormat is created per call because that class keeps mutable state and must
	 * not be shared between threads.
	 */
	public static String getStringFromDate(Date date,String format){
		SimpleDateFormat datetime = new SimpleDateFormat(format);
	 
		return datetime.format(date);
	}   

	/**
	 * Builds the event query for an export. Health reports filter on DEVICE_COMPONENT_FAULT, the
	 * begin bound is exclusive (">") and the end bound is inclusive ("<="). Empty strings add no
	 * bound.
	 */
	private static EventData[] getEventData( EventExportData data )
		throws ConsoleStubException, ConsoleIllegalArgumentException, ConsoleConfigException, ConsoleDbException, ConsoleSecurityException, IOException
	{
		CriteriaDescriptor criteria = new CriteriaDescriptor();
		ArrayList<FilterDescriptor> filters = new ArrayList<>();
		if ( data.getType().equals( "HealthReport") ) {
			FilterDescriptor filterObj1 = new FilterDescriptor();
			filterObj1.setField( "eventType" );
			filterObj1.setOp( "=" );
			filterObj1.setOpTarget( new String[]{"DEVICE_COMPONENT_FAULT"} );
			filters.add( filterObj1 );
		}

		if ( data.getBegin() != null && data.getBegin().length() > 0 ) {
			String time = data.getBegin();
			FilterDescriptor filterObj1 = new FilterDescriptor();
			filterObj1.setField( "timestamp" );
			filterObj1.setOp( ">" );
			filterObj1.setOpTarget( new String[]{time} );
			filters.add( filterObj1 );
		}

		if ( data.getEnd() != null && data.getEnd().length() > 0 ) {
			String time = data.getEnd();
			FilterDescriptor filterObj1 = new FilterDescriptor();
			filterObj1.setField( "timestamp" );
			filterObj1.setOp( "<=" );
			filterObj1.setOpTarget( new String[]{time} );
			filters.add( filterObj1 );
		}

		criteria.setFilterObj( filters.toArray( new FilterDescriptor[0] ) );
		JobBaseResponse baseRep = EventReqHandler.enumerateEventData( criteria );
		JobResponse jobResponse = null;
		// A response other than a JobResponse is treated as "no events" rather than an error.
		if ( !(baseRep instanceof JobResponse) ) {
			return new EventData[0];
		}
		jobResponse = (JobResponse) baseRep;
		EventData[] datas = (EventData[]) jobResponse.getResponseObj();
		// handelComponentFaultEvent is run on each row before the health report reads
		// getFaultStatus and getFaultComponent from it.
		if ( data.getType().equals( "HealthReport" ) ) {
			for ( EventData one: datas) {
				EventData.handelComponentFaultEvent( one );
			}
		}
		return datas;
	}
	
	public static boolean isRxTxPowerEvent(EventData one) {
		return one.isRxTxPowerEvent();
	}
    
	/**
	 * Rx/Tx power events need fuzzy matching on description, and all other events need an exact
	 * match.
	 */
	public static boolean isAcknowledged(EventData one) throws ConsoleDbException {
		if (isRxTxPowerEvent(one)) {
			return isAcknowledgedForRxTxPowerEvent(one);
		} else {
			return isAcknowledgedForDefault(one);
		}
	}
    
	/**
	 * Finds acknowledged rows with the same entity and type whose description contains "Tx Power
	 * Level" (when the event's own text contains it) or else "Rx Power Level". It then compares
	 * each row's description with the event's after removing parenthesised parts, so events that
	 * differ only in the value inside parentheses count as the same.
	 */
	public static boolean isAcknowledgedForRxTxPowerEvent(EventData one) throws ConsoleDbException {
		String desc = one.getDescription();
		String key = (desc.contains("Tx Power Level")) ? "%Tx Power Level%" : "%Rx Power Level%";
		key = key.toLowerCase();

		// Example: "Port 3 Rx Power Level (-5 dBm) low" and an acknowledged "Port 3 Rx Power Level
		// (-7 dBm) low" both reduce to "Port 3 Rx Power Level  low", so the event counts as
		// acknowledged.
		String targetKey = getKeyStringForRxTxPowerEvent(desc);
		CriteriaDescriptor crDes = new CriteriaDescriptor();
		ArrayList<FilterDescriptor> fds = new ArrayList<>();
		FilterDescriptor fd = new FilterDescriptor();
		fd.setField("entityId");
		fd.setOp("=");
		fd.setOpTarget(new String[]{one.getEntityId() + ""});
		fds.add(fd);

		FilterDescriptor fd1 = new FilterDescriptor();
		fd1.setField("eventType");
		fd1.setOp("=");
		fd1.setOpTarget(new String[]{one.getEventType()});
		fds.add(fd1);

		FilterDescriptor fd2 = new FilterDescriptor();
		fd2.setField("description");
		fd2.setOp("like");
		fd2.setOpTarget(new String[]{key});
		fds.add(fd2);

		crDes.setFilterObj(fds.toArray(new FilterDescriptor[0]));

		JobBaseResponse baseRep = EventReqHandler.enumerateEventDataAck(crDes);
		JobResponse jobResponse = null;
		if (!(baseRep instanceof JobResponse)) {
			return false;
		}
		jobResponse = (JobResponse) baseRep;
		EventData[] datas = (EventData[]) jobResponse.getResponseObj();

		// The first row whose reduced description equals the target is enough. No rows, or no
		// equal key, gives false.
		for (EventData data : datas) {
			String tmpKey = getKeyStringForRxTxPowerEvent(data.getDescription());
			if (tmpKey.equals(targetKey)) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Repeatedly cuts the text that ConsoleUtility.getSubString finds between "(" and ")", wrapped
	 * in parentheses, out of the trimmed description. Internal spaces next to a removed group
	 * remain.
	 */
	public static String getKeyStringForRxTxPowerEvent(String desc) {
		String ret = desc.trim();
		String rmStr;
		while (ret.contains("(")) {
			rmStr = ConsoleUtility.getSubString(ret, "(", ")");
			// The extracted text is replaced literally. The loop stops when nothing more can be
			// removed.
			rmStr = "(" + rmStr + ")"; 
			// If the rebuilt "(...)" text does not occur literally, replace changes nothing. The
			// equality check then ends the loop instead of spinning while "(" is still present.
			String next = ret.replace(rmStr, "");
			if (next.equals(ret)) {
				break;
			}
			ret = next;
		}
		
		return ret;
	}
    
	/**
	 * Counts an event as acknowledged when an acknowledged row has the same entity id, event type
	 * and exact description.
	 */
	public static boolean isAcknowledgedForDefault(EventData one) throws ConsoleDbException {
		CriteriaDescriptor crDes = new CriteriaDescriptor();
        ArrayList<FilterDescriptor> fds = new ArrayList<FilterDescriptor>();
        FilterDescriptor fd = new FilterDescriptor();
        fd.setField("entityId");
        fd.setOp("=");
        fd.setOpTarget(new String[]{one.getEntityId()+""});
        fds.add(fd);
        
        FilterDescriptor fd1 = new FilterDescriptor();
        fd1.setField("eventType");
        fd1.setOp("=");
        fd1.setOpTarget(new String[]{one.getEventType()});
        fds.add(fd1);

        FilterDescriptor fd2 = new FilterDescriptor();
        fd2.setField("description");
        fd2.setOp("=");
        fd2.setOpTarget(new String[]{one.getDescription()});
        fds.add(fd2);
        
        crDes.setFilterObj(fds.toArray(new FilterDescriptor[0]));
        
        // A page of one row is enough because only existence matters, which keeps the query small.
        PaginationDescriptor paginationObj = new PaginationDescriptor();
        paginationObj.setCurrentPage(0);
        paginationObj.setRowCountPerPage(1);        
        crDes.setPaginationObj(paginationObj);
        
		JobBaseResponse baseRep = EventReqHandler.enumerateEventDataAck(crDes);
		JobResponse jobResponse = null;
		if(!(baseRep instanceof JobResponse))
			return false;
		jobResponse = (JobResponse)baseRep;
        EventData[] datas = (EventData[])jobResponse.getResponseObj();
        
        return datas.length >= 1;
	}    
	
	/**
	 * Loads the requested events from the main table, keeps one per entity, type and description,
	 * and stores the acknowledgement with the note. The returned list is the deduplicated set that
	 * was written. Null or empty ids return an empty list without touching the database.
	 */
	public static ArrayList<EventData> acknowledgeEventData( EventAcknowledgeReq reqData )
		throws ConsoleStubException, ConsoleIllegalArgumentException, ConsoleConfigException, ConsoleDbException, ConsoleSecurityException, IOException
	{
		int eventIds[] = reqData.getIds();
		if ( eventIds == null || eventIds.length == 0 ) {
			return new ArrayList<>();
		}

		ArrayList<EventData> events = getEventDataByIds( false, eventIds );
		// Duplicates are removed because isAcknowledgedForDefault matches on this same triple, so
		// one acknowledged row per triple already suppresses later identical events.
		events = removeDuplicatedEventForAck(events);
		DatabaseAccess.getInstance().acknowledgeEventData( reqData.getNote(), events );

		return events;
	}

	/**
	 * Reads the rows from the acknowledged table before deleting them, so the returned list
	 * describes what was removed. Deletion uses the ids exactly as given.
	 */
	public static ArrayList<EventData> unacknowledgeEventData( IdArrayRequest id )
		throws ConsoleStubException, ConsoleDbException, ConsoleIllegalArgumentException, ConsoleConfigException, ConsoleSecurityException, IOException
	{
		int eventIds[] = id.getId();
		if ( eventIds == null || eventIds.length == 0 ) {
			return new ArrayList<>();
		}

		ArrayList<EventData> events = getEventDataByIds( true, eventIds );
		DatabaseAccess.getInstance().removeEventAck( eventIds );

		return events;
	}

	/**
	 * Walks the list from the end and keeps the first occurrence of each
	 * "entityId|eventType|description" key, so the result is in reverse order. For example, [A1,
	 * B, A2], where A1 and A2 share a key, gives [A2, B].
	 */
	private static ArrayList<EventData> removeDuplicatedEventForAck(ArrayList<EventData> events){
		ArrayList<EventData> ret = new ArrayList<EventData>();
		HashMap<String,EventData> map = new HashMap<String,EventData>();
		for(int i=events.size()-1;i>=0;i--) {
			EventData one = events.get(i);
			String key = one.getEntityId()+"|"+one.getEventType()+"|"+one.getDescription();
            if(!map.containsKey(key)) {
                ret.add(one);
                map.put(key,one);
			}
		}
		
		return ret;
	}

	/**
	 * Changes the note on acknowledged rows. Null or empty ids are a no-op.
	 */
	public static void editAcknowledgeEventNote( EventAcknowledgeReq reqData )
		throws ConsoleStubException, ConsoleIllegalArgumentException, ConsoleConfigException, ConsoleDbException, ConsoleSecurityException, IOException
	{
		int eventIds[] = reqData.getIds();
		if ( eventIds == null || eventIds.length == 0 ) {
			return;
		}

		DatabaseAccess.getInstance().editAcknowledgeEventNote( reqData.getNote(), eventIds );
	}
	
	/**
	 * Fetches events by id from the acknowledged table (isAck true) or the main table, sorted on
	 * timestamp. Ids not found are simply absent, and a non-JobResponse result gives an empty
	 * list.
	 */
	public static ArrayList<EventData> getEventDataByIds(boolean isAck,int eventIds[]) 
		throws ConsoleStubException, ConsoleIllegalArgumentException, ConsoleConfigException, ConsoleDbException, ConsoleSecurityException, IOException
	{
		ArrayList<EventData> ret = new ArrayList<EventData>();
		if ( eventIds == null || eventIds.length == 0 ) {
			return ret;
		}

		ArrayList<String> ids = new ArrayList<>();
		for ( int id: eventIds ) {
			ids.add( id + "" );
		}

		CriteriaDescriptor crDes = new CriteriaDescriptor();

		ArrayList<FilterDescriptor> fds = new ArrayList<FilterDescriptor>();
		FilterDescriptor fd = new FilterDescriptor();
		fd.setField( "id" );
		fd.setOp( "=" );
		// All ids are passed as targets of a single "=" filter on the id column, so one query
		// covers the whole request.
		fd.setOpTarget( ids.toArray( new String[0] ) );
		fds.add( fd );
		crDes.setFilterObj( fds.toArray( new FilterDescriptor[0] ) );

		ArrayList<SortDescriptor> sortObj = new ArrayList<SortDescriptor>();
		SortDescriptor fd1 = new SortDescriptor();
		fd1.setField( "timestamp" );
		fd1.setOrder( 2 );
		sortObj.add( fd1 );
		crDes.setSortObj( sortObj.toArray( new SortDescriptor[0] ) );

		JobBaseResponse baseRep;
		if ( isAck ) {
			baseRep = EventReqHandler.enumerateEventDataAck( crDes );
		} else {
			baseRep = EventReqHandler.enumerateEventData( crDes );
		}

		JobResponse jobResponse = null;
		if ( !(baseRep instanceof JobResponse) ) {
			return ret;
		}

		jobResponse = (JobResponse) baseRep;
		EventData[] datas = (EventData[]) jobResponse.getResponseObj();

        for(EventData one:datas){
			ret.add(one);
		}
		return ret;
	}
	
	/**
	 * Splits entities that have unacknowledged Abnormal component faults into acknowledged and not
	 * acknowledged, and also records the acknowledged component names per entity. A component is
	 * acknowledged when each of its fault descriptions matches an acknowledged one (trimmed,
	 * ignoring case). An entity is acknowledged when all its components are. Errors are logged and
	 * the sets built so far are returned.
	 */
	public static UnhealthyAcknowledgedData getAcknowledgedEntityIds() {
		UnhealthyAcknowledgedData ret = new UnhealthyAcknowledgedData();
		HashSet<Integer> acknowledgedSet = new HashSet<Integer>();
		HashSet<Integer> nonAcknowledgedSet = new HashSet<Integer>();
		ret.setAcknowledgedSet(acknowledgedSet);
		ret.setNonAcknowledgedSet(nonAcknowledgedSet);
		
		HashMap<Integer, HashSet<String>> acknowledgedCompnentMap = new HashMap<Integer, HashSet<String>>();
		ret.setAcknowledgedCompnentMap(acknowledgedCompnentMap);
		
		try {
			// Both maps have the shape entity id, then component name, then fault description,
			// then event, and hold only Abnormal events of type DEVICE_COMPONENT_FAULT.
			HashMap<Integer, HashMap<String, HashMap<String, EventData>>> eventMap = getAllUnhealthyEvents(false, null);
			if (eventMap.size() == 0) {
				return ret;
			}

			Set<Integer> allUnhealthyEntityIds = eventMap.keySet();

			// With no acknowledged faults at all, every unhealthy entity goes into the
			// non-acknowledged set.
			HashMap<Integer, HashMap<String, HashMap<String, EventData>>> acknowledgedMap = getAllUnhealthyEvents(true, null);
			if (acknowledgedMap.size() == 0) {
				nonAcknowledgedSet.addAll(allUnhealthyEntityIds);
				return ret;
			}

			boolean isComponetAck = false;
			boolean isEventAck = false;
			for (Integer entityId : eventMap.keySet()) {
				// An entity with no acknowledged faults is skipped here and lands in the
				// non-acknowledged set at the end.
				HashMap<String, HashMap<String, EventData>> componentAckMap = acknowledgedMap.get(entityId);
				if (componentAckMap == null) {
					continue;
				}

				HashMap<String, HashMap<String, EventData>> componentEventMap = eventMap.get(entityId);
				HashSet<String> acknowledgedComponentNameSet = acknowledgedCompnentMap.get(entityId);
				for (String componentName : componentEventMap.keySet()) {
					HashMap<String, EventData> componentAckDescMap = componentAckMap.get(componentName);
					HashMap<String, EventData> componentEventDescMap = componentEventMap.get(componentName);

					if (componentAckDescMap == null) {
						continue;
					}

					isComponetAck = false;
					// Quick rejection: when the component has fewer acknowledged descriptions than
					// fault descriptions, it is treated as not acknowledged without comparing
					// text.
					if (componentAckDescMap.size() < componentEventDescMap.size()) {
						continue;
					}

					HashSet<String> acknowledgedEventSet = new HashSet<String>();
					for (EventData event : componentEventDescMap.values()) {
						isEventAck = false;

						// The event may be removed by archive thread as 
						// they are different thread, add exception prevent
						componentAckDescMap = componentAckMap.get(componentName);
						// The acknowledged map is read again inside the loop. If the component's
						// entry is no longer present, the loop stops and the component is not
						// counted as acknowledged.
						if (componentAckDescMap == null) {
							break;
						}

						String eventDesc = event.getFaultComponentDesc();
						eventDesc = (eventDesc != null) ? eventDesc.trim() : eventDesc;

						// Descriptions match when both are null or when they are equal ignoring
						// case after trimming. For example, " Fan 2 failed" matches "fan 2
						// failed".
						for (EventData ack : componentAckDescMap.values()) {
							String ackDesc = ack.getFaultComponentDesc();
							ackDesc = (ackDesc != null) ? ackDesc.trim() : ackDesc;
							if (ackDesc == null && eventDesc == null) {
								isEventAck = true;
								break;
							}
							if (ackDesc != null && ackDesc.equalsIgnoreCase(eventDesc)) {
								isEventAck = true;
								break;
							}
						}

						if (isEventAck) {
							acknowledgedEventSet.add(eventDesc);
						}
					}

					// The component counts as acknowledged only when the number of matched
					// descriptions equals the number of fault descriptions.
					if (acknowledgedEventSet.size() == componentEventDescMap.size()) {
						isComponetAck = true;
					}

					if (isComponetAck) {
						if (acknowledgedComponentNameSet == null) {
							acknowledgedComponentNameSet = new HashSet<String>();
							acknowledgedCompnentMap.put(entityId, acknowledgedComponentNameSet);
						}
						acknowledgedComponentNameSet.add(componentName);
					}
				}

				// no acknowledged component means the entity is not acknowledged
				if (acknowledgedComponentNameSet == null) {
					continue;
				}

				Set<String> setComponentNameEvent = componentEventMap.keySet();
				// The entity is acknowledged only when its acknowledged component set has the same
				// size as its full component set and contains every component.
				if ((setComponentNameEvent.size() == acknowledgedComponentNameSet.size()) && setComponentNameEvent.containsAll(acknowledgedComponentNameSet)) {
					acknowledgedSet.add(entityId);
				}
			}

			// Non-acknowledged is computed as all unhealthy entities minus the acknowledged ones,
			// so an entity can never appear in both sets.
			nonAcknowledgedSet.addAll(allUnhealthyEntityIds);
			nonAcknowledgedSet.removeAll(acknowledgedSet);

		} catch ( Throwable t ) {
			t.printStackTrace();
			AppLogger.error("Failed to getAcknowledgedEntityIds() with exception="+t, t);
		}
        
		return ret;
	}
    
	/**
	 * Gives the same kind of result as getAcknowledgedEntityIds, but the unhealthy side comes from
	 * live health data (components in ERROR). The loop runs over acknowledged components, and a
	 * component is acknowledged when an acknowledged description equals (ignoring case) or
	 * contains the current health description. A failure for one entity is logged and the others
	 * are still evaluated.
	 */
	public static UnhealthyAcknowledgedData getUnhealthyAcknowledgedEntityIds(HealthData[] unhealthyDevices) {
		UnhealthyAcknowledgedData ret = new UnhealthyAcknowledgedData();
		HashSet<Integer> acknowledgedSet = new HashSet<Integer>();
		HashSet<Integer> nonAcknowledgedSet = new HashSet<Integer>();
		ret.setAcknowledgedSet(acknowledgedSet);
		ret.setNonAcknowledgedSet(nonAcknowledgedSet);
		
		HashMap<Integer, HashSet<String>> acknowledgedCompnentMap = new HashMap<Integer, HashSet<String>>();
		ret.setAcknowledgedCompnentMap(acknowledgedCompnentMap);
		
		try {
			// A null argument makes getAllUnhealthyDatas fetch the latest unhealthy data from
			// DcmStub.
			HashMap<Integer, HashMap<String, HealthRawData>> unhealthyMap = getAllUnhealthyDatas(unhealthyDevices);
			if (unhealthyMap.size() == 0) {
				return ret;
			}

			Set<Integer> allUnhealthyEntityIds = unhealthyMap.keySet();

			HashMap<Integer, HashMap<String, HashMap<String, EventData>>> acknowledgedMap = getAllUnhealthyEvents(true, null);
			if (acknowledgedMap.size() == 0) {
				nonAcknowledgedSet.addAll(allUnhealthyEntityIds);
				return ret;
			}

			boolean isComponetAck = false;
			for (Integer entityId : unhealthyMap.keySet()) {
				try {
					HashMap<String, HashMap<String, EventData>> componentAckMap = acknowledgedMap.get(entityId);
					if (componentAckMap == null) {
						continue;
					}

					Set<String> setComponentNameAck = componentAckMap.keySet();
					HashMap<String, HealthRawData> componentHealthMap = unhealthyMap.get(entityId);
					// Unlike the event-based method, a component-name set is created for every
					// entity that has any acknowledgement, even if none of its components ends up
					// matching.
					HashSet<String> acknowledgedComponentNameSet = acknowledgedCompnentMap.get(entityId);
					if (acknowledgedComponentNameSet == null) {
						acknowledgedComponentNameSet = new HashSet<String>();
						acknowledgedCompnentMap.put(entityId, acknowledgedComponentNameSet);
					}

					for (String componentName : setComponentNameAck) {
						isComponetAck = false;
						// Components that are missing from the live data or reported NORMAL are
						// skipped, so only components still in error can be acknowledged.
						HealthRawData health = componentHealthMap.get(componentName);
						if (health == null || (health.getStatus() != null && health.getStatus().equalsIgnoreCase("NORMAL"))) {
							continue;
						}
						HashMap<String, EventData> componentAckDescMap = componentAckMap.get(componentName);
						for (EventData event : componentAckDescMap.values()) {
							String ackDesc = event.getFaultComponentDesc();
							String healthDesc = health.getDesc();
							ackDesc = (ackDesc != null) ? ackDesc.trim() : ackDesc;
							healthDesc = (healthDesc != null) ? healthDesc.trim() : healthDesc;
							if (ackDesc == null && healthDesc == null) {
								isComponetAck = true;
								break;
							}
							// Containment allows extra text in the acknowledged description. For
							// example, an acknowledgement "Fan 2 speed low (1200 RPM)" covers the
							// health description "Fan 2 speed low".
							if (ackDesc.equalsIgnoreCase(healthDesc) || ackDesc.contains(healthDesc)) {
								isComponetAck = true;
								break;
							}
						}

						if (isComponetAck) {
							acknowledgedComponentNameSet.add(componentName);
						}
					}

					// As in the event-based method, the entity is acknowledged only when every
					// erroring component is in the acknowledged set.
					Set<String> setComponentNameHealth = componentHealthMap.keySet();
					if ((setComponentNameHealth.size() == acknowledgedComponentNameSet.size()) && setComponentNameHealth.containsAll(acknowledgedComponentNameSet)) {
						acknowledgedSet.add(entityId);
					}

				} catch (Throwable t) {
					t.printStackTrace();
					AppLogger.error("Failed to caculate acknowledgedSet for entityId=" + entityId + " with exception=" + t, t);
				}
			}

			nonAcknowledgedSet.addAll(allUnhealthyEntityIds);
			nonAcknowledgedSet.removeAll(acknowledgedSet);

		} catch ( Throwable t ) {
			t.printStackTrace();
			AppLogger.error("Failed to getUnhealthyAcknowledgedEntityIds() with exception="+t, t);
		}
        
		return ret;
	}
    
	/**
	 * Builds a map from entity id to component name to raw health data, keeping only components
	 * with status "ERROR" (ignoring case). Null input is fetched from DcmStub, and a null result
	 * there gives an empty map.
	 */
	public static HashMap<Integer, HashMap<String,HealthRawData>> getAllUnhealthyDatas(HealthData[] unhealthyDevices) 
		throws ConsoleStubException, ConsoleIllegalArgumentException, ConsoleConfigException, ConsoleDbException, ConsoleSecurityException, IOException
	{
		HashMap<Integer, HashMap<String,HealthRawData>> unhealthyMap = new HashMap<Integer, HashMap<String,HealthRawData>>();

		if (unhealthyDevices == null) {
		    unhealthyDevices = DcmStub.getLatestUnhealthyEntityData();
		}
        
		if (unhealthyDevices == null) {
		    return unhealthyMap;
		}
		Integer entityId;
		HashMap<String,HealthRawData> componentMap;
		for(HealthData one : unhealthyDevices) {
		    entityId = one.getEntityId();
		    HealthRawData[] rawDatas = one.getHealthRawData();
		    if (rawDatas != null) {
		        for(HealthRawData two : rawDatas) {
		            if(two.getStatus() != null && two.getStatus().equalsIgnoreCase("ERROR") ) {
		                componentMap = unhealthyMap.get(entityId);
		                if (componentMap == null) {
		                    componentMap = new HashMap<String,HealthRawData>();
		                    unhealthyMap.put(entityId,componentMap);
		                }
		                // A second ERROR entry with the same component name on one entity replaces
		                // the first.
		                componentMap.put(two.getComponentname(),two);
		            }
		        }
		    }
		}

		return unhealthyMap;
	}    
	
	/**
	 * Returns the Abnormal DEVICE_COMPONENT_FAULT events from the acknowledged or the main table,
	 * nested as entity id, then component name, then fault description. A null or empty entityIds
	 * list means no entity filter.
	 */
	public static HashMap<Integer, HashMap<String, HashMap<String,EventData>>> getAllUnhealthyEvents( boolean isAck, ArrayList<String> entityIds ) 
		throws ConsoleStubException, ConsoleIllegalArgumentException, ConsoleConfigException, ConsoleDbException, ConsoleSecurityException, IOException 
	{
		CriteriaDescriptor crDes = new CriteriaDescriptor();
		ArrayList<FilterDescriptor> fds = new ArrayList<FilterDescriptor>();
		FilterDescriptor fd = new FilterDescriptor();
		fd.setField( "eventType" );
		fd.setOp( "=" );
		fd.setOpTarget( new String[]{"DEVICE_COMPONENT_FAULT"} );
		fds.add( fd );
		if(entityIds != null && entityIds.size() > 0){
			FilterDescriptor fd1 = new FilterDescriptor();
			fd1.setField( "entityId" );
			fd1.setOp( "=" );
			fd1.setOpTarget( entityIds.toArray( new String[0] ) );
			fds.add( fd1 );
		}
		crDes.setFilterObj( fds.toArray( new FilterDescriptor[0] ) );

		// getAllEvents returns an empty array for a non-JobResponse result, which gives an empty
		// map here.
		EventData[] datas = EventReqHandler.getAllEvents( isAck, crDes );

		HashMap<Integer, HashMap<String, HashMap<String,EventData>>> ret
			= new HashMap<Integer, HashMap<String, HashMap<String,EventData>>>();
		// Each row is run through handelComponentFaultEvent so that the fault status, component
		// and description used below are filled in.
		for ( EventData one: datas ) {
			EventData.handelComponentFaultEvent( one );
			String faultStatus = one.getFaultStatus();
			String componentName = one.getFaultComponent();
            
			//Only care 'Abnormal'
			if ( faultStatus.equalsIgnoreCase( "Abnormal" ) ) {
				Integer entityId = one.getEntityId();
				HashMap<String, HashMap<String,EventData>> componentMap  = ret.get( entityId );
				if ( componentMap == null ) {
					componentMap = new HashMap<String, HashMap<String,EventData>>();
					ret.put( entityId, componentMap );
				}

				HashMap<String,EventData> componentDescMap  = componentMap.get( componentName );
				if ( componentDescMap == null ) {
					componentDescMap = new HashMap<String,EventData>();
					componentMap.put( componentName, componentDescMap );
				}
                                
                String faultComponentDesc = one.getFaultComponentDesc();
				// Rows with the same description overwrite each other, so one event per
				// description survives. Which one depends on the order the query returns.
				componentDescMap.put( faultComponentDesc, one );
			}
		}

		return ret;
	}
    
	/**
	 * A thin wrapper that chooses the acknowledged or main table and turns an unexpected response
	 * type into an empty array.
	 */
	public static EventData[] getAllEvents( boolean isAck, CriteriaDescriptor crDes )
		throws ConsoleStubException, ConsoleIllegalArgumentException, ConsoleConfigException, ConsoleDbException, ConsoleSecurityException,
			IOException
	{
		JobBaseResponse baseRep;
		if ( isAck ) {
			baseRep = EventReqHandler.enumerateEventDataAck( crDes );
		} else {
			baseRep = EventReqHandler.enumerateEventData( crDes );
		}

		JobResponse jobResponse = null;
		if ( !(baseRep instanceof JobResponse) ) {
			return new EventData[0];
		}

		jobResponse = (JobResponse) baseRep;
		EventData[] datas = (EventData[]) jobResponse.getResponseObj();
		return datas;
	}


	/**
	 * Reads T_Event_Acknowledged, which has a note column where the main table has customEventId.
	 * The query shares the class monitor with enumerateEventData.
	 */
	public static synchronized JobBaseResponse enumerateEventDataAck( CriteriaDescriptor crDes )
		throws ConsoleDbException
	{
		ClassTableMapping classMap = new ClassTableMapping();
		classMap.uid = "id";
		classMap.tName = "T_Event_Acknowledged";
		String[] columns = { "id","severity", "entityName", "assetTag","eventCategory", "eventType",
			"description", "timestamp","entityId","notificationId","note"
			};
		for ( int i =0 ; i < columns.length; i++) {
			classMap.tableColumns.add( columns[i] );
			classMap.classMembers.add( columns[i] );
		}
		JobBaseResponse baseRep = CriteriaObjHandler.handleCriteriaObj( EventData.class, crDes, classMap );
		return baseRep;
	}

	/**
	 * Deletes acknowledged rows matching the criteria filters, using the same column mapping as
	 * removeFilteredEvents.
	 */
	public static synchronized JobBaseResponse removeFilteredEventsAck( CriteriaDescriptor crDes  )
		throws ConsoleStubException, ConsoleIllegalArgumentException, ConsoleConfigException, ConsoleDbException, 
        ConsoleSecurityException, IOException
	{
		ClassTableMapping classMap = new ClassTableMapping();
		classMap.uid = "id";
		classMap.tName = "T_Event_Acknowledged";
		String[] columns = { "id", "hasComments", "description","timestamp","currentValue","severity",
			"eventType","entityId","condition","threshold","notificationId","entityName","assetTag" };
		for ( int i =0 ; i < columns.length; i++) {
			classMap.tableColumns.add( columns[i] );
			classMap.classMembers.add( columns[i] );
		}		
		
		JobBaseResponse baseRep = CriteriaObjHandler.removeFilteredEvents( EventData.class, crDes, classMap );
		return baseRep;
	}
    
	/**
	 * Deletes every acknowledgement for one entity. Any failure is logged and not rethrown, so
	 * callers continue regardless.
	 */
	public static void removeEventsAckByEntityId(int entityId) {
		try {
			CriteriaDescriptor criteria = new CriteriaDescriptor();
			ArrayList<FilterDescriptor> filters = new ArrayList<>();
			FilterDescriptor filterObj1 = new FilterDescriptor();
			filterObj1.setField( "entityId" );
			filterObj1.setOp( "=" );
			filterObj1.setOpTarget( new String[]{entityId+""} );
			filters.add( filterObj1 );

			criteria.setFilterObj( filters.toArray( new FilterDescriptor[0] ) );
            
			EventReqHandler.removeFilteredEventsAck( criteria );
        }
		catch(Throwable t) {
			t.printStackTrace();
			AppLogger.error("Failed to removeEventsAckByEntityId(entityId="+entityId+"), exception:"+t,t);
        }
    }
	/**
	 * Lists ASSET_CHANGED events, optionally limited to one datacenter subtree. Any filters
	 * already in crDes are replaced by the event-type filter. An empty subtree returns an empty
	 * response without querying.
	 */
	public static ArrayList<EventInventoryData> getRecentInventoryChangesData(int dcId,CriteriaDescriptor crDes)
		throws ConsoleStubException, ConsoleIllegalArgumentException, ConsoleConfigException, ConsoleDbException, ConsoleSecurityException, IOException
	{

		JobBaseResponse response = null;
		
        FilterDescriptor[] initialfds = new FilterDescriptor[1];
		initialfds[0] = new FilterDescriptor();
        initialfds[0].setField("eventType");
        initialfds[0].setOp("=");
        initialfds[0].setOpTarget(new String[]{"ASSET_CHANGED"});

        // setFilterObj replaces the array, so any caller-supplied filters are discarded at this
        // point.
        if(crDes != null){
            crDes.setFilterObj(initialfds);
		}
		
		if (dcId == ALL_ENTITY_ID) {
			response = EventReqHandler.enumerateEventData(crDes);
		} else {
			ArrayList<FilterDescriptor> fds = new ArrayList<FilterDescriptor>();
            FilterDescriptor[] tmpfds = crDes.getFilterObj();
            if(tmpfds != null){
                for(int i=0;i<tmpfds.length;i++) 
                    fds.add(tmpfds[i]);
            }
            
			// getAllSubEntityIds expands the given root, or every datacenter for ALL_DATA_CENTER,
			// into ids that become one entityId filter.
			ArrayList<String> allEntityIdsStrings = EventReqHandler.getAllSubEntityIds(dcId);
			if (!allEntityIdsStrings.isEmpty()) {
				FilterDescriptor fd = new FilterDescriptor();
				fd.setField("entityId");
				fd.setOp("=");
				fd.setOpTarget(allEntityIdsStrings.toArray(new String[0]));
				fds.add(fd);

				crDes.setFilterObj(fds.toArray(new FilterDescriptor[0]));

				response = EventReqHandler.enumerateEventData(crDes);
			}
			else{
				EventData[] ret = new EventData[0];
				JobResponse rep = new JobResponse();
				rep.setResponseObj(ret);
				response = rep;
			}

		}

		ArrayList<EventInventoryData> events = new ArrayList<EventInventoryData>();
		if (response instanceof JobResponse) {
			Object datas = ((JobResponse) response).getResponseObj();
			if (datas instanceof EventData[]) {
				// Path and type are added before the rows are copied, because EventInventoryData
				// takes them through its constructor.
				EventReqHandler.addEntityPathInfo((EventData[]) datas);
				for (EventData one : (EventData[])datas) {
					events.add(new EventInventoryData(one.getId(), one.getEntityId(), one.getEntityName(),
                        one.getEntityPath(), one.getFullPath(), one.getEntityType(),
                        convertEventDescToComponentName(one.getDescription()), one.getTimestamp()));
				}
			}
		}
		return events;
	}

    /**
     * Extracts the component name from a "#Previous info#: " description, or returns the text
     * unchanged when the prefix is absent. For example, "#Previous info#: CPU Count 2" becomes
     * "CPU Count 2" after the prefix is cut, and then "CPU" from the text before " Count".
     */
    private static String convertEventDescToComponentName(String description){
        String ret = description;
        String prefix = "#Previous info#: ";
        String postfix = " Count";
        if(description.contains(prefix)){
            description = description.substring(prefix.length());
            ret = description.substring(0,description.indexOf(postfix));
        }
        return ret;
    }
    
    /**
     * Caches statistics keyed by client date, tenant user and entity. It is guarded by
     * synchronizing on the map itself.
     */
    private static HashMap<String,EventStatisticData> cacheEventStatistic = new HashMap<String,EventStatisticData>();
    
	/**
	 * Returns cached statistics computed within the last 300000 ms (five minutes), otherwise
	 * computes and caches them. Expired entries for every key are purged on each call. Because
	 * computation happens while the lock is held, concurrent callers wait even for different keys.
	 */
	public static EventStatisticData getEventStatisticData(String clientDate,int entityId,int tenantUserId)
		throws ConsoleStubException
	{
		Date now = new Date();
        final long threshold = 300000L;
        
        synchronized(cacheEventStatistic) {
            
			try {
				Iterator<Map.Entry<String, EventStatisticData>> it = cacheEventStatistic.entrySet().iterator();
				while(it.hasNext()) {
					Map.Entry<String, EventStatisticData> item = it.next();
					EventStatisticData one = item.getValue();
					Date latestRun = one.getTimestamp();
					if(now.getTime() - latestRun.getTime() > threshold) {
						it.remove();
					}
				}
			}
			catch (Throwable t) {
				t.printStackTrace();
			}

            // Example: client date "Mon Jan 01 2024", tenant -1 and entity 0 give the key "Mon Jan
            // 01 2024_-1_0". A different client date therefore never reuses another date's entry.
            String key = clientDate+"_"+tenantUserId+"_"+entityId;

            EventStatisticData ret = cacheEventStatistic.get(key);

            // A null result, meaning the id lookup failed, is not cached, so the next call tries
            // again.
            if(ret == null) {
                ret = getEventStatisticDataFromDB(clientDate,entityId, tenantUserId);
                if (ret != null) {
                    cacheEventStatistic.put(key,ret);
                }
            }

            return ret;
        }
    }
    
	/**
	 * Computes severity totals, category totals and 30 per-day series in parallel, one task per
	 * thread. It returns null when the entity ids cannot be resolved for the tenant.
	 */
	public static EventStatisticData getEventStatisticDataFromDB(String clientDate,int entityId, int tenantUserId)
		throws ConsoleStubException
    {
		ArrayList<String> ids;
		try {
			ids = getAllSubEntityIds(entityId, tenantUserId);
		}
		catch (Throwable e) {
			AppLogger.debug("Failed to getAllSubEntityIds(entityId=" + entityId + ",tenantUserId="+tenantUserId+") with e=" + e);
			return null;
		}
        // 30 day tasks plus the severity and category tasks make 32, which is both the pool size
        // and the latch count. Each submitted task must count down once or await would block.
        int taskCount = 30;
        int threadCount = taskCount+2;
        CountDownLatch countDown = new CountDownLatch(threadCount);
        ThreadPoolExecutor threadPool = (ThreadPoolExecutor) ConsoleThreadPoolExecutor.newFixedThreadPool( threadCount );

        ArrayList<EventStatisticTask> tasks = new ArrayList<EventStatisticTask>();
		// The client's date string is parsed with the Date(String) constructor and becomes the
		// reference "now" for the day windows.
		Date now = new Date(clientDate);
		//Statistic of severity and category

        EventStatisticTask severity = new EventStatisticTask(ids, countDown, 0, 1, null);
        // The severity and category tasks are kept in their own variables and left out of the
        // tasks list, so getMergedDays sees only the day tasks.
        EventStatisticTask category = new EventStatisticTask(ids, countDown, 1, 2, null);
        threadPool.submit(severity);
        threadPool.submit(category);

		//Statistic of the current day and each of the previous days
		for(int i=2;i<threadCount; i++) {
			// Task i covers the day ending at getAligedTime(i-2): index 0 ends one day after now,
			// and index 29 ends 28 days before now.
			Date end = getAligedTime(i-2,now);
			EventStatisticTask one = new EventStatisticTask(ids, countDown, i, 3, end);
			tasks.add(one);
			threadPool.submit(one);
		}

        // Failures while waiting are logged and the results gathered so far are still merged.
        try {
			countDown.await();
            ConsoleThreadPoolExecutor.shutdownAndWaitForTermination( threadPool , 1);
        }
		catch (Throwable t) {
            AppLogger.error("Failted to countDown.await() with e:"+t, t);
        }
        
        EventStatisticData ret = new EventStatisticData();
        ret.setTimestamp(new Date());
        ret.setSeverity(severity.getResult());
        ret.setCategory(category.getResult());

        EventStatisticOne days = getMergedDays(tasks);
        ret.setDays(days);

		return ret;
    }

    /**
     * Reverses the day tasks in place so the oldest day comes first. It then builds one series per
     * EventSeverity, in enum order, with one count per day. For 30 tasks, each severity gets 30
     * values whose labels follow the same day order.
     */
    private static EventStatisticOne getMergedDays(ArrayList<EventStatisticTask> tasks) {
        Collections.reverse(tasks);

        EventStatisticOne days = new EventStatisticOne();
        //label->EventSeverity
		HashMap<String, ArrayList<Integer>> labelSeverityMap = new HashMap<String, ArrayList<Integer>>();
		ArrayList<String> timeList = new ArrayList<String>();
		for(EventStatisticTask task : tasks) {
			EventStatisticOne tmp = task.getResult();
			// Each day's label is taken from its first dataset, so every task result must contain
			// at least one dataset.
			String labelTime = tmp.getDatasets()[0].getLabelTime();
			timeList.add(labelTime);

			for(EventStatistic tmpES : tmp.getDatasets()) {
				String labelSeverity = tmpES.getLabel();
				// Each per-day dataset carries a single count, at index 0, for its severity label.
				Integer count = tmpES.getData()[0];
				ArrayList<Integer> countList = labelSeverityMap.get(labelSeverity);
				if(countList == null) {
					countList = new ArrayList<Integer>();
					labelSeverityMap.put(labelSeverity, countList);
				}
				countList.add(count);
			}
		}

		days.setLabels(timeList.toArray(new String[0]));

		ArrayList<EventStatistic> datasets = new ArrayList<EventStatistic>();

		for(EventSeverity labelSeverity : EventSeverity.values()) {
			ArrayList<Integer> countList = labelSeverityMap.get(labelSeverity.name());
			EventStatistic one = new EventStatistic();
			datasets.add(one);
			one.setLabel(labelSeverity.name());
			one.setData(countList.toArray(new Integer[0]));
		}

		days.setDatasets(datasets.toArray(new EventStatistic[0]));

        return days;
    }
    
	/**
	 * Moves the client's time by whole 24-hour steps: index 0 gives now plus one day, and index 1
	 * gives now. No truncation to midnight happens here.
	 */
	private static Date getAligedTime(int index,Date now) {
		long alignedGranularity = 86400L;//day in seconds
		Date endTime = new Date();
		endTime.setTime(now.getTime() - index*alignedGranularity*1000 + alignedGranularity*1000);
		return endTime;
	}

	/**
	 * Fills average, minimum and maximum reference values for a threshold editor from one month of
	 * trending data. Temperature and humidity types use non-power data, unknown types are treated
	 * as power, carbon types are delegated, and port utilisation returns average -2 with no query.
	 */
	public static ThresholdReferenceData getThresholdReferenceData(ThresholdReferenceData reqData)
		throws ConsoleStubException, ConsoleDbException, ConsoleInternalException, ConsoleSecurityException, ConsoleIllegalArgumentException
	{
		int entityId = reqData.getId();
		String eventType =  reqData.getEventType();
		boolean isPower = true;
		String timeType = "1month";
		switch(eventType) { 
		case "IT_EQPMNT_PWR":
			isPower = true;			
			break; 
		case "MAX_INLET_TEMP":
			isPower = false;
			break;
		case "MIN_INLET_TEMP":
			isPower = false;
			break;
		case "AVG_INLET_TEMP":
			isPower = false;
			break;
		case "HUMIDITY":
			isPower = false;
			break;
		case "CARBON_EMISSION_ANNUAL":
		case "CARBON_EMISSION_MONTH":
			return getThresholdReferenceDataForCarbonEmission(reqData) ;
		case "PORT_UTILIZATION":
			reqData.setAvg(-2);
			return reqData;
		default: 
			break; 
		} 
		
		// Asks for the first page of one month of data for just this event type, so getDatas()[0]
		// below is that type's series.
		GetTrendingDataRequestData req = new GetTrendingDataRequestData();
		req.setEntityId(entityId);
		req.setIsPower(isPower);
		req.setTimeType(timeType);
		req.setTimePage(1);
		req.setDataTypes(new String[]{eventType});
		
		GetTrendingDataResponseData resp = DataAccess.getTrendingData(req);
		
		TrendingData trendingData = resp.getDatas()[0];
		List<PtData> inputList = Arrays.asList(trendingData.getPtDatas());
		
		final int MIN_REFERENCE_DATA_COUNT = 7;
		
		// Negative points are left out of all statistics. For example, 10 points with 3 negatives
		// give 7 valid values, which just meets the minimum.
		long dataCount = inputList.stream().filter(input -> input.getValue64() >= 0).count();
		double avg = -1; 
		long min = -1;
		long max = -1;
		
		// With fewer than 7 valid points, the average, minimum and maximum all stay -1, which
		// tells the client there is not enough data.
		if(dataCount >= MIN_REFERENCE_DATA_COUNT) { 
			avg = inputList.stream().filter(input -> input.getValue64() >= 0).mapToLong(PtData::getValue64).average().orElse(-1);

			min = inputList.stream().filter(input -> input.getValue64() >= 0).mapToLong(PtData::getValue64).min().orElse(-1);

			max = inputList.stream().filter(input -> input.getValue64() >= 0).mapToLong(PtData::getValue64).max().orElse(-1); 
		}

		reqData.setAvg(avg);
		reqData.setMax(max);
		reqData.setMin(min);

		return reqData;	
	}
	/**
	 * For annual carbon emission, the average is the total annual emission and min and max are -1.
	 * For monthly, the last value of the month series is dropped and statistics are taken over
	 * positive months when at least 3 exist, otherwise all three stay -1.
	 */
	private static ThresholdReferenceData getThresholdReferenceDataForCarbonEmission(ThresholdReferenceData reqData)
		throws ConsoleInternalException, ConsoleDbException, ConsoleSecurityException, ConsoleStubException, ConsoleIllegalArgumentException
	{
		int entityId = reqData.getId();
		String eventType =  reqData.getEventType();

		final int MIN_REFERENCE_DATA_COUNT = 3;

		switch(eventType) {
		case "CARBON_EMISSION_ANNUAL":
			// The three booleans are passed through to SustainabilityHandler unchanged, and only
			// the annual total from its stats is used.
			SustainabilityOverviewData data = SustainabilityHandler.getCarbonEmissionData(entityId, true, false, false) ;
			reqData.setAvg(data.getStats().getTotalAnnualEmission()) ;
			reqData.setMax(-1) ;
			reqData.setMin(-1) ;
			break;

		case "CARBON_EMISSION_MONTH":
			// The window runs from one year before today, at midnight in the current offset, up to
			// today.
			OffsetDateTime today = OffsetDateTime.now().truncatedTo(ChronoUnit.DAYS) ;
			OffsetDateTime annualStartDate = today.plusYears(-1) ;
			CarbonEmissionStats ces = SustainabilityHandler.getStats(
				entityId, today, annualStartDate, true, false, false, false, null, null) ;
			long[] monthEmission = ces.getMonthEmission() ;
			// Drop current month, roll back to previous 12 month
			List<Long> inputList = Arrays.stream(monthEmission).boxed().collect(Collectors.toList());
			// Drops the last entry of the month series. Example: [0, ..., 100, 200, 300, 50] loses
			// 50, then 100, 200 and 300 give average 200, minimum 100 and maximum 300.
			inputList.remove(inputList.size() - 1);

			// Zero counts as missing here, unlike the trending data path, which keeps zero values.
			long dataCount = inputList.stream().filter(input -> input > 0).count();
			double avg = -1;
			long min = -1;
			long max = -1;

			if(dataCount >= MIN_REFERENCE_DATA_COUNT) {
				avg = inputList.stream().filter(input -> input > 0).mapToLong(Long::longValue).average().orElse(-1);

				min = inputList.stream().filter(input -> input > 0).mapToLong(Long::longValue).min().orElse(-1);

				max = inputList.stream().filter(input -> input > 0).mapToLong(Long::longValue).max().orElse(-1);
			}

			reqData.setAvg(avg);
			reqData.setMax(max);
			reqData.setMin(min);
			break;
		default:
			break ;
		}

		return reqData;
	}
}
