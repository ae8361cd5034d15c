/*
 * Helper routines for grouped event emails: they build the key that identifies an event and the
 * key of the group it is batched into, decide whether an event's lifecycle state changed and
 * whether a receiver should get it, sort events and names, and load or encrypt the vendor mail
 * account settings. Event handling branches the same way throughout. Device component fault events
 * use the fault component and fault status. Threshold events, whose type matches a CustomEventType
 * constant name, use the notification id and the return-to-normal flag. Every other event falls
 * back to its description. The shared static isDebug flag turns on console tracing and shortens
 * the repeat interval.
 */
package com.intel.console.server.event.emailGroup;

import com.intel.console.server.bean.PropertyBean;
import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.bean.event.EmailReceiverData;
import com.intel.console.server.bean.event.EventData;
import com.intel.console.server.bean.setting.ConfigurationDatas;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.dcModeling.CustomAttributeHandler;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.event.EventReqHandler;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.JsonUtil;
import com.intel.console.server.infrastructure.security.SecurityHandler;
import com.intel.dcm.api.constants.CustomEventType;
import com.intel.dcm.api.constants.PredefinedEventType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class EmailUtil
{
	// for test
	public static boolean isDebug = false;
	// -1 is used as the default owner
	public static int defualtOwnerId = -1;


	/**
	 * Builds an event's identity key as entityId|eventType|suffix. The suffix is the fault
	 * component for device component faults, the notification id for threshold events, and the
	 * description otherwise; e.g. a threshold event on entity 7 with notification 12 gives
	 * 7|<type>|12.
	 */
	public static String getEventDataKey(EventData eventData)
	{
		String key = null;
		String eventType = eventData.getEventType();
		if ( isDeviceComponentFaultEvent(eventType) )
		{
			key = eventData.getEntityId() + "|" + eventData.getEventType() + "|" + eventData.getFaultComponent();

		}
		else if ( isThresholdEvent(eventType) )
		{
			key = eventData.getEntityId() + "|" + eventData.getEventType() + "|" + eventData.getNotificationId();
		}
		else
		{
			key = eventData.getEntityId() + "|" + eventData.getEventType() +
				"|" + eventData.getDescription();
		}

		return key;
	}


	/**
	 * Maps an event to the bucket it is batched into under the config's group-by. The setting must
	 * be an exact EmailGroupBy constant name, or Enum.valueOf throws IllegalArgumentException. Any
	 * group-by not tested below, such as Event, uses entity, type and description, so entity 5 and
	 * type T give 5|T under Entity_Event_Type but 5|T|<description> under Event.
	 */
	public static String getEmailGroupKey(EmailGroupConfig config, EventData eventData)
	{
		String key = null;
		// group by
		// 1. All
		// 2. Entity
		// 3. Event Type
		// 4. Entity and Event Type
		// 5. Event
		EmailGroupBy groupBy = EmailGroupBy.valueOf(config.getGroupBy());

		if ( groupBy == EmailGroupBy.All )
		{
			key = "All";
		}
		else if ( groupBy == EmailGroupBy.Entity )
		{
			key = eventData.getEntityId() + "";
		}
		else if ( groupBy == EmailGroupBy.Event_Type )
		{
			key = eventData.getEventType();
		}
		else if (groupBy == EmailGroupBy.Entity_Event_Type)
		{
			key = eventData.getEntityId() + "|" + eventData.getEventType();
		}
		else
		{
			key = eventData.getEntityId() + "|" + eventData.getEventType() +
				"|" + eventData.getDescription();
		}
		return key;
	}


	/**
	 * True only for the two event kinds that carry a return-to-normal state: device component
	 * faults and threshold events.
	 */
	public static boolean isHasReturnToNormalEvent(String eventType)
	{
		if ( isDeviceComponentFaultEvent(eventType) )
		{
			return true;
		}
		else if ( isThresholdEvent(eventType) )
		{
			return true;
		}

		return false;
	}


	public static boolean isDeviceComponentFaultEvent(String eventType)
	{

		// Compared ignoring case, unlike isThresholdEvent, which needs an exact match of the
		// constant name.
		if ( PredefinedEventType.DEVICE_COMPONENT_FAULT.toString().equalsIgnoreCase(eventType) )
		{
			return true;
		}

		return false;
	}


	public static boolean isThresholdEvent(String eventType)
	{
		// Linear scan over every CustomEventType constant; a null eventType matches none and gives
		// false.
		for ( CustomEventType one : CustomEventType.values() )
		{
			if ( one.name().equals(eventType) )
			{
				return true;
			}
		}

		return false;
	}


	public static int getOwnerId(int ownerId)
	{
		// Any negative id, e.g. -5, becomes defualtOwnerId; zero and positive ids pass through
		// unchanged.
		ownerId = ownerId < 0 ? defualtOwnerId: ownerId;

		return ownerId;
	}


	/**
	 * Chooses the comparison by the new event's type; types with no lifecycle state return true,
	 * so they never count as a state change.
	 */
	public static boolean isLifeCycleStatusSame(EventData latestEventData, EventData eventData)
	{
		String eventType = eventData.getEventType();
		if ( isDeviceComponentFaultEvent(eventType) )
		{
			return isLifeCycleStatusSameForDeviceComponentFaultEvent(latestEventData, eventData);

		}
		else if ( isThresholdEvent(eventType) )
		{
			return isLifeCycleStatusSameForThresholdEvent(latestEventData, eventData);
		}

		return true;

	}


	/**
	 * A threshold event keeps the same state while both events report the same return-to-normal
	 * value.
	 */
	private static boolean isLifeCycleStatusSameForThresholdEvent(EventData latestEventData, EventData eventData)
	{
		if ( latestEventData.getReturnToNormal() == eventData.getReturnToNormal() )
		{
			return true;
		}

		return false;
	}


	/**
	 * Compares fault status values with equals, so latestEventData must have a non-null fault
	 * status.
	 */
	private static boolean isLifeCycleStatusSameForDeviceComponentFaultEvent(EventData latestEventData, EventData eventData)
	{

		if ( latestEventData.getFaultStatus().equals(eventData.getFaultStatus()) )
		{
			return true;
		}

		return false;
	}


	// default receiver may also get relayed SNMP events
	public static boolean isNeedSend(int ownerId, EmailReceiverData receiver, EventData eventData)
	{
		// Both branches send when the receiver is not custom-event-only or the event has a
		// positive custom event id or notification id. Only the default owner also sends SNMP
		// events, and only when RELAY_DEVICE_SNMP_ALERT is true. E.g. a custom-only receiver of
		// owner 3 gets an SNMP event with both ids 0 only if its category is THRESHOLD_BASED.
		if (ownerId == defualtOwnerId)
		{
			// Boolean.parseBoolean gives false for a missing setting or any value other than
			// "true", so relaying stays off unless it is set.
			boolean relaySnmpAlert = Boolean.parseBoolean(Configuration.getProperty(InternalProperty.RELAY_DEVICE_SNMP_ALERT.name()));
			if(!receiver.isCustomEventOnly() || eventData.getCustomEventId() > 0 || eventData.getNotificationId() > 0 || (eventData.isSnmpEvent() && relaySnmpAlert))
			{
				return true;
			}
		}
		else
		{
			if (!receiver.isCustomEventOnly() || eventData.getCustomEventId() > 0 || eventData.getNotificationId() > 0)
			{
				return true;
			}
		}
		// custom-event-only receivers also get threshold based events
		if(receiver.isCustomEventOnly() && eventData.getEventCategory() != null && eventData.getEventCategory().equals("THRESHOLD_BASED"))
		{
			return true;
		}

		return false;
	}


	/**
	 * Sorts the given list in place by natural String order and returns that same list.
	 */
	public static ArrayList<String> sortByString(ArrayList<String> list)
	{
		Comparator<String> comparator = new Comparator<String>()
		{
			@Override
			public int compare (String m1, String m2)
			{
				return m1.compareTo(m2);
			}
		};
		Collections.sort(list, comparator);

		return list;
	}


	public static ArrayList<EventData> sortByTimeStamp(ArrayList<EventData> list)
	{
		// Defaults to descending order, newest event first.
		return sortByTimeStamp(list, true);
	}


	public static ArrayList<EventData> sortByTimeStamp(ArrayList<EventData> list, boolean isDesc)
	{
		// With isDesc, an earlier timestamp sorts after a later one, so 100 and 300 come out as
		// 300, 100; equal times compare as 0. A failure reading a timestamp is logged and treated
		// as less-than.
		Comparator<EventData> comparator = new Comparator<EventData>()
		{
			@Override
			public int compare (EventData m1, EventData m2)
			{
				try
				{
					if(m1.getTimestamp().getTime() == m2.getTimestamp().getTime()) return 0;
					if(m1.getTimestamp().getTime() < m2.getTimestamp().getTime())
					{
						if(isDesc)
						{
							return 1;
						}
						else
						{
							return -1;
						}
					}
					else
					{
						if(!isDesc) return 1;
						else
						{
							return -1;
						}
					}
				}
				catch(Throwable e)
				{
					AppLogger.error("sortByTimeStamp error=" + e, e);

					return -1;
				}

			}
		};
		Collections.sort(list, comparator);

		return list;
	}


	/**
	 * Uses the event's stored full path, else asks EventReqHandler to fill in path info on the
	 * event and reads it again, and finally falls back to the entity name. That lookup may change
	 * the passed event object.
	 */
	public static String getFullPath(EventData one)
	{
		String path = one.getFullPath();

		if ( path == null || path.length() == 0 )
		{
			EventReqHandler.addEntityPathInfo(one);
			path = one.getFullPath();

			if ( path == null || path.length() == 0 )
			{
				path = one.getEntityName();
			}
		}

		return path;
	}


	public static void debug(String msg)
	{
		// All output is skipped unless isDebug is set.
		if ( isDebug == false )
			return;

		System.out.println(new Date() + "--Thread_" + Thread.currentThread().getName() + "--" + msg);
		AppLogger.info(msg);

	}


	/**
	 * Concatenates each event's toString with no separator, for logging.
	 */
	public static String getEventsInfo(LinkedList<EventData> eventDatasToSend)
	{
		StringBuilder ret = new StringBuilder();
		for ( EventData one : eventDatasToSend )
		{
			ret.append(one.toString());
		}

		return ret.toString();
	}

	public static long getRepeatInterval(EmailGroupConfig config)
	{

		// Converts hours to milliseconds in long arithmetic, e.g. 2 hours gives 7,200,000 ms.
		long interval = config.getRepeatInterval() * 60L * 60L * 1000L;

		if (isDebug) interval = 10*60*1000;

		return interval;
	}


	/**
	 * Rewrites the settings so the vendor_email_passwd property, matched by name ignoring case,
	 * holds an encrypted value, or an empty string when blank. Other properties keep their order
	 * and value. Input must be plain text, since a value already encrypted would be encrypted
	 * again.
	 */
	public static void handleVendorEmailPasswd(ConfigurationDatas data) throws ConsoleInternalException, ConsoleDbException, ConsoleSecurityException
	{
		LinkedList<PropertyBean> ret = new LinkedList<PropertyBean>();
		for ( PropertyBean prop : data.getDatas() )
		{
			if ( prop.getName().equalsIgnoreCase("vendor_email_passwd") == false )
			{
				ret.add(prop);
				continue;
			}

			String passwdPlain = prop.getValue();
			if ( passwdPlain == null || passwdPlain.length() == 0 )
			{
				prop.setValue("");
			}
			else
			{
				String password = SecurityHandler.getInstance().getDatabasePasswordEncrypter().encrypt(passwdPlain);
				prop.setValue(password);
			}

			ret.add(prop);
		}

		// The rebuilt list, as an array, replaces the original contents of data.
		data.setDatas(ret.toArray(new PropertyBean[ret.size()]));
	}


	/**
	 * Returns the vendor mail account from configuration entry vendor_email, with its password
	 * decrypted from vendor_email_passwd. Returns null when either entry is empty or any step
	 * throws, and the error is logged.
	 */
	public static EmailReceiverData getVendorEmail()
	{
		try
		{
			// the password is stored encrypted in the DB
			String passwdEn = DatabaseAccess.getInstance().getConfigurationEx2(0, "vendor_email_passwd", true);
			if ( passwdEn == null || passwdEn.length() == 0 )
				return null;

			// note: here is decode
			String password = SecurityHandler.getInstance().getDatabasePasswordDecrypter().decrypt(passwdEn);

			String json = DatabaseAccess.getInstance().getConfiguration(0, "vendor_email");
			if ( json == null || json.length() == 0 )
				return null;

			EmailReceiverData obj = (EmailReceiverData) JsonUtil.getObjFromJson(json, EmailReceiverData.class);
			obj.setPassword(password);

			return obj;
		}
		catch (Throwable e)
		{
			AppLogger.error("getVendorEmail() failed with e" + e, e);
		}

		return null;

	}


	/**
	 * Reads the device's custom attribute that holds vendor email receivers, keyed by the
	 * attribute id as a string, so id 14 is looked up as "14". Returns null when the device, its
	 * custom values or that entry is missing, or when the device lookup throws
	 * ConsoleStubException.
	 */
	public static String getVendorEmailReceivers(int deviceId)
	{
		try
		{
			Set<Integer> deviceIds = new HashSet<Integer>();
			deviceIds.add(deviceId);
			Device[] devices = DcModel.getDeviceList(deviceIds);
			if ( devices == null || devices.length == 0 )
				return null;

			Device device = devices[0];
			Map<String, String> customValues = device.getCustomValues();
			if ( customValues == null || customValues.size() == 0 )
				return null;

			int vendorEmailAttrId = CustomAttributeHandler.getVendorEmailAttrId();
			// key is att id, value is attr value
			String vendorEmail = customValues.get("" + vendorEmailAttrId);

			return vendorEmail;

		}
		catch ( ConsoleStubException e )
		{
			AppLogger.error("getVendorEmailReceivers(deviceId=" + deviceId + ") failed with e" + e, e);
		}

		return null;
	}
}
