/*
 * Builds one event record for display and e-mail from a raw event time, an info string, an entity
 * id and the SDK severity and type. valueOf picks one of three parse paths: a custom threshold
 * event, a configured notification, or a predefined event. The info string is read as "Key: value"
 * pairs by getEventValue and getSubString, and entity name, description and asset tag come from
 * DcmStub. Threshold text is rebuilt into an English sentence by translateDescription, in
 * Fahrenheit when the database setting asks for it, and predefined component temperature and fault
 * events are rewritten or split into status, component and detail. After construction, callers may
 * add location and device details with setAddtionalInfoForEmail and turn server ids into addresses
 * with replaceMaxTempServerIpAddress, which can share an id-to-address cache across calls.
 */
package com.intel.console.server.bean.event;

import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.event.emailGroup.EmailUtil;
import com.intel.console.server.exception.ConsoleConfigException;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.ConsoleUtility;
import com.intel.console.server.global.CustomizedInfo;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.ConditionOperator;
import com.intel.dcm.api.constants.CustomEventType;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.PredefinedEventType;
import com.intel.dcm.api.helpers.CustomEventData;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;
import com.intel.dcm.intf.plugin.helpers.SeverityLevel;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

/**
 * Mutable holder whose fields start at placeholders (-1 ids and values, empty strings, the current
 * time) until valueOf or the setters fill them; location, device and fault strings stay null
 * unless something sets them.
 */
public class EventData
{
    // Constant
    public static final int ILLEGAL_ID = -1;
    /**
     * Appended to a fault description by handelComponentFaultEvent when the fault component is
     * reported as inferred.
     */
    public static final String inferredSuffix = " (inferred)";

    /**
     * Stays -1, the same as ILLEGAL_ID, until setId is called; valueOf never sets it.
     */
    private int id = -1;
    /**
     * -1 means no entity; valueOf also accepts -2, for which getEntityName returns "DCM Server";
     * setAddtionalInfoForEmail skips any negative id.
     */
    private int entityId = -1;
    private String entityName = "";
    private Date timestamp = new Date();
    /**
     * Overwritten on all three valueOf paths, and handelComponentFaultEvent may overwrite it again
     * from the parsed fault status.
     */
    private int severity = 3;
    /**
     * Holds the enum constant name as text (CustomEventType or PredefinedEventType toString),
     * which the type checks below compare ignoring case.
     */
    private String eventType = "";
    private String eventCategory;
    /**
     * Numeric value of the SDK event type enum, set through setOriginEventType on every valueOf
     * path.
     */
    private int originEventType = 0;
    private String eventTypeDisplayText;
    private String description = "";
    /**
     * On threshold paths this is floatCurrentValue truncated toward zero, so a reading of 27.9 is
     * stored as 27.
     */
    private int currentValue = -1;                  // Use -1 for n/a
    /**
     * Holds an EventCondition value; translateDescription only tells LESS_THAN apart from all
     * other values, and predefined events set it to -1.
     */
    private int condition = 1;
    private int threshold = -1;
    /**
     * Only the notification path of valueOf sets it, from the "Notification" key.
     */
    private Integer notificationId = -1;
    private int customEventId = -1;
    /**
     * Set only on the notification path; read by translateDescription to add "no longer" and by
     * obtainIsReturnToNormal.
     */
    private boolean returnToNormal = false;
    private Integer[] entityPath;
    private String fullPath;
    private String entityType;
    private boolean loginSplit;
    /**
     * Filled by setAddtionalInfoForEmail for the device types it accepts, and left null otherwise.
     */
    private String bmcMacAddress;
    /**
     * Set by valueOf from the entity's ASSET_TAG property, then possibly replaced by
     * USER_DEFINED_TAG in setAddtionalInfoForEmail.
     */
    private String assetTag;
    /**
     * faultStatus, faultComponent and faultComponentDesc are parsed by handelComponentFaultEvent
     * from DEVICE_COMPONENT_FAULT text and decide obtainIsReturnToNormal.
     */
    private String faultStatus;
    private String faultComponent;
    private String faultComponentDesc;
    private String deviceType;
    private String serialNumber;

    /**
     * Names of the nearest ancestors of each location type, filled by the parent walk in
     * setAddtionalInfoForEmail; null when no such ancestor exists.
     */
    private String dc;
    private String room;
    private String row;
    private String rack;
    private String chassis;
    /**
     * These two start empty rather than null, so their getters return "" until set.
     */
    private String snmpEpId = "";
    private String snmpMsg = "";
    private String entityDesc;

    private String note;
    private int count = 1;
    private boolean hasRecentUnhealthyLogs = false;
    /**
     * Untruncated reading parsed from the "Value" key; PORT_UTILIZATION text prints this instead
     * of the int currentValue.
     */
    private float floatCurrentValue;

    /**
     * Marks where the server list begins in highest inlet temperature text; translateDescription
     * carries that tail into the rebuilt sentence and replaceMaxTempServerIpAddress rewrites what
     * follows it.
     */
    public static final String MAX_INLET_SERVERS_PREFIX =
            "The Highest Inlet Temperature is from ";

    /**
     * Leaves every field at its declared default; valueOf is the path that fills an event from raw
     * data.
     */
    public EventData()
    {
    }

    /**
     * Shows only identity, time, severity, type and description, not threshold, fault or location
     * fields.
     */
    @Override
    public String toString()
    {
        return "EventData [id=" + id + ", entityId=" + entityId + ", entityName=" + entityName + ", timestamp="
                + timestamp + ", severity=" + severity + ", eventType=" + eventType + ", description=" + description
                + "]";
    }

    /**
     * Picks its path from the last SDK arguments: CUSTOM severity with no predefined type is a
     * custom threshold event, any other severity with no predefined type is a configured
     * notification, and a non-null predefined type is a predefined event. Threshold paths expect
     * eventInfo to hold Type, Condition, Value and Threshold pairs; a missing key makes
     * getEventValue return null, and the enum or number parse then throws.
     */
    public static EventData valueOf(Date eventTime, String eventInfo, int entityId,
            SeverityLevel predefinedEventSeverity, String predefinedEventType, boolean returnToNormal) throws
            ConsoleIllegalArgumentException, ConsoleStubException, ConsoleConfigException, ConsoleDbException,
                    ConsoleSecurityException, IOException
    {
        EventData ret = new EventData();

        ret.timestamp = eventTime;
        ret.entityId = entityId;

        // Each of these lookups answers ids -1 and -2 itself without calling DcmStub.
        ret.entityName = getEntityName(ret.entityId);
        ret.entityDesc = getEntityDesc(ret.entityId);

        ret.assetTag = getEntityAssetTag(ret.entityId);

        if (predefinedEventSeverity == SeverityLevel.CUSTOM && predefinedEventType == null)
        {
            // WARNING: custom event; parse saved info for further data

            ret.customEventId = Integer.valueOf(getEventValue(
                    eventInfo, "Custom Event"));
            // Custom events always use the Custom severity, whatever severity text eventInfo may
            // hold.
            ret.severity = EventSeverity.Custom.getValue();
            CustomEventType eventType = CustomEventType.valueOf(getEventValue(
                    eventInfo, "Type"));
            ret.eventType = eventType.toString();
            // Both threshold paths use the fixed THRESHOLD_BASED category.
            ret.eventCategory = EventCategory.THRESHOLD_BASED.name();
            ret.setOriginEventType(eventType.getValue());
            // Condition text must be an SDK ConditionOperator name; it is converted to the console
            // EventCondition value that translateDescription compares with LESS_THAN.
            ret.condition = EventCondition.convertFromSDK(ConditionOperator
                    .valueOf(getEventValue(eventInfo, "Condition")));
            ret.floatCurrentValue = Float.valueOf(getEventValue(eventInfo, "Value"));
            // translateDescription reads this int, so a Value of 27.9 is described as 27, or as
            // 80.6 after Fahrenheit conversion.
            ret.currentValue = (int) ret.floatCurrentValue;
            // Threshold must be a whole number; text such as "30.5" makes Integer.valueOf throw,
            // unlike Value, which is parsed as a float.
            ret.threshold = Integer.valueOf(getEventValue(eventInfo,
                    "Threshold"));
            // Runs after condition, value and threshold are set because translateDescription reads
            // them from ret; false makes it read the id from "Custom Event".
            ret.description = translateDescription(eventType, eventInfo, ret,
                    false);
        }
        else if (predefinedEventType == null)
        {
            // WARNING: this is the custom event(now is always threshold based event) return value; parse saved info for further data
            ret.notificationId = Integer.valueOf(getEventValue(
                    eventInfo, "Notification"));

            // Only return-to-normal reports take their severity from the "Severity" text in
            // eventInfo.
            if (returnToNormal)
            {
                // convert event severity to console support severity.
                ret.severity = EventSeverity.covertFromSDK((SeverityLevel
                        .valueOf(getEventValue(eventInfo, "Severity")))).getValue();
            }
            else
            {
                // configured notification severity is always reported as critical
                ret.severity = EventSeverity.Critical.getValue();
            }
            CustomEventType eventType = CustomEventType.valueOf(getEventValue(
                    eventInfo, "Type"));
            ret.eventType = eventType.toString();
            ret.eventCategory = EventCategory.THRESHOLD_BASED.name();
            ret.setOriginEventType(eventType.getValue());
            ret.condition = EventCondition.convertFromSDK(ConditionOperator
                    .valueOf(getEventValue(eventInfo, "Condition")));
            ret.floatCurrentValue = Float.valueOf(getEventValue(eventInfo, "Value"));
            ret.currentValue = (int) ret.floatCurrentValue;
            ret.threshold = Integer.valueOf(getEventValue(eventInfo,
                    "Threshold"));
            // Must come before translateDescription, which reads data.returnToNormal to turn
            // "greater" into "no longer greater".
            ret.setReturnToNormal(returnToNormal);
            ret.description = translateDescription(eventType, eventInfo, ret,
                    true);
        }
        else
        {
            // predefined event
            ret.currentValue = -1;
            // predefinedEventType must be an exact PredefinedEventType constant name, or valueOf
            // throws IllegalArgumentException.
            PredefinedEventType eventType = PredefinedEventType.valueOf(predefinedEventType);
            ret.eventType = eventType.toString();
            // The category comes from the type name here, unlike the fixed category on the
            // threshold paths.
            ret.eventCategory = EventCategory.getCategoryFromEventType(ret.eventType);
            ret.setOriginEventType(eventType.get_value());
            ret.severity = EventSeverity.covertFromSDK(
                    predefinedEventSeverity).getValue();
            // Predefined events have no condition or threshold; -1 marks both as not applicable.
            ret.condition = -1;
            ret.threshold = -1;
            // The raw info text becomes the description and may then be rewritten by the two
            // handlers below.
            ret.description = eventInfo;

            // Each handler returns unchanged unless the type matches its own event type, so at
            // most one of them edits the event.
            handleComponentHighTemperatureEvent(ret);
            handelComponentFaultEvent(ret);
        }
        return ret;
    }

    /**
     * Returns "DCM Server" for -2, "" for -1, otherwise the entity's NAME property, falling back
     * to "NoName" when the stub returns null.
     */
    private static String getEntityName(int entityId) throws
            ConsoleStubException
    {
        if (entityId == -2)
        {
            return "DCM Server";
        }

        if (entityId == -1)
        {
            return "";
        }

        String ret =
                DcmStub.getEntityProperty(
                        entityId, EntityProperty.NAME);
        return (ret != null ? ret : "NoName");
    }

    // for certain  case, return value may be "", so caller should check!
    private static String getEntityDesc(int entityId) throws ConsoleStubException
    {
        if (entityId == -2)// no entityDesc for DCM server
        {
            return "";
        }

        if (entityId == -1)
        {
            return "";
        }

        // A null from the stub becomes "", matching the -1 and -2 cases, so this method never
        // returns null.
        String ret =
            DcmStub.getEntityProperty(
                entityId, EntityProperty.DESCRIPTION);
        return (ret != null ? ret : "");
    }

    /**
     * Same shape as getEntityDesc: ids -1 and -2 and a null property all give "".
     */
    private static String getEntityAssetTag(int entityId) throws ConsoleStubException
    {
        if (entityId == -2)
        {
            return "";
        }

        if (entityId == -1)
        {
            return "";
        }

        String assetTag =
            DcmStub.getEntityProperty(
                entityId, EntityProperty.ASSET_TAG);

        return (assetTag != null ? assetTag : "");
    }

    /**
     * Reads the value after "key: " up to the next comma, else the next semicolon, else the end,
     * assuming one separator and one space follow the key. Trace for "Type: MAX_PWR, Value: 5":
     * the key is at 0, beginIndex becomes 5, the comma is at 13, beginIndex moves to 6, and
     * substring(6, 13) gives "MAX_PWR". Only the first occurrence of key in src is used.
     */
    public static String getEventValue(String src, String key)
    {
        int beginIndex = src.indexOf(key);

        if (beginIndex == -1)
        {
            return null;
        }
        else
        {
            beginIndex += key.length() + 1;
        }

        // The comma search runs first, so a comma later in the text wins even when a semicolon
        // comes sooner: "Type: X; Value: 5, ..." gives "X; Value: 5".
        int endIndex = src.indexOf(",", beginIndex);

        if (endIndex == -1)
        {
            endIndex = src.indexOf(";", beginIndex);
        }

        beginIndex++; // skip ';' or ','

        String ret = "";
        // With neither separator after the key, the value runs to the end of src.
        if (endIndex == -1)
        {
            ret = src.substring(beginIndex);
        }
        else
        {
            ret = src.substring(beginIndex, endIndex);
        }

        return ret;
    }

    /**
     * True only for the power CustomEventType constants listed here; inlet temperature, humidity
     * and port types return false.
     */
    public static boolean thresholdIsPower(CustomEventType eventType)
    {
        return (eventType == CustomEventType.IT_EQPMNT_PWR
                        || eventType == CustomEventType.MAX_AVG_PWR
                        || eventType == CustomEventType.MAX_PWR
                        || eventType == CustomEventType.MIN_AVG_PWR
                        || eventType == CustomEventType.MIN_PWR
                        || eventType == CustomEventType.TOTAL_AVG_PWR
                        || eventType == CustomEventType.TOTAL_AVG_PWR_CAP
                        || eventType == CustomEventType.TOTAL_MAX_PWR
                        || eventType == CustomEventType.TOTAL_MIN_PWR
                        || eventType == CustomEventType.AVG_PWR);
    }

    /**
     * Rebuilds the text as "The current <type> is <value> <unit> which is <comparison> than the
     * threshold of <threshold> <unit>." from fields already set on data, keeping from the old text
     * only the event id, the port id and any highest inlet server list. The unit follows the type:
     * Celsius for the three inlet temperature types, % for humidity and port utilization, W for
     * all others.
     */
    private static String translateDescription(CustomEventType eventType,
            String oldDescription, EventData data, boolean isNotification) throws
            ConsoleStubException, ConsoleInternalException, ConsoleDbException,
                    ConsoleSecurityException, ConsoleIllegalArgumentException
    {
        String ret = oldDescription;
        int threshold = data.getThreshold();
        // Starts from the truncated int reading, so any fraction is lost before Fahrenheit
        // conversion.
        float value = (float) data.getCurrentValue();
        final boolean isThermal = (eventType == CustomEventType.MAX_INLET_TEMP
                || eventType == CustomEventType.MIN_INLET_TEMP || eventType == CustomEventType.AVG_INLET_TEMP);
        String unit;
        if (isThermal)
        {
            unit = "degrees Celsius";
        }
        else if (eventType == CustomEventType.HUMIDITY
                || eventType == CustomEventType.PORT_UTILIZATION)
        {
            unit = "%";
        }
        else
        {
            unit = "W";
        }
        // Stays false for non-thermal types, which keeps them out of the Fahrenheit format below.
        boolean useFahrenheit = false;

        String comparison = "greater";// default; reasonable for most cases
        String toAppend = null;

        // Any condition value other than LESS_THAN is worded as "greater".
        if (data.getCondition() == EventCondition.LESS_THAN.getValue())
        {
            comparison = "less";
        }
        else if (eventType == CustomEventType.MAX_INLET_TEMP && isNotification)
        {
            // keep the list of servers with the highest inlet temperature
            int serverListIndex = oldDescription.indexOf(
                    MAX_INLET_SERVERS_PREFIX);
            // The server list is kept only for highest inlet notifications whose condition is not
            // LESS_THAN; it runs from the prefix to the end of the old text.
            if (serverListIndex != -1)
            {
                toAppend = oldDescription.substring(serverListIndex);
            }
        }
        // Example: a return-to-normal notification with condition LESS_THAN reads "no longer less
        // than the threshold".
        if (data.returnToNormal && isNotification)
        {
            comparison = "no longer " + comparison;
        }
        if (isThermal)
        {
            // The display unit is a database setting, read again each time a thermal description
            // is built.
            useFahrenheit = DatabaseAccess.getInstance()
                    .getDisplayFahrenheitConfiguration();

            if (useFahrenheit)
            {
                // Rounds to one decimal, so a reading of 27 becomes 27 * 1.8 + 32 = 80.6; the
                // threshold is rounded to a whole degree, so 30 becomes 86.
                value = (float) Math.round(
                        (value * 1.8 + 32) * 10) / 10;
                threshold = (int) Math.round(
                        (threshold * 1.8) + 32);
                unit = "degrees Fahrenheit";
                try
                {
                    // Re-reads the event id from the old text to fetch the configured event, whose
                    // description may hold a "Fahrenheit:<n>" entry among ";"-separated name:value
                    // pairs.
                    int eventId = Integer.parseInt(getEventValue(oldDescription,
                            isNotification ? "Notification" : "Custom Event"));
                    CustomEventData eventData = DcmStub.getNotificationData(eventId);
                    int newThreshold = 0;
                    if (eventData != null &&  eventData.getEventDescription() != null
                            && eventData.getEventDescription().length() > 0)
                    {
                        String[] strArray = eventData.getEventDescription().split(";");
                        for (int i = 0;  i < strArray.length; i++)
                        {
                            String[] nameValue = strArray[i].split(":");
                            if ("Fahrenheit".equalsIgnoreCase(nameValue[0]))
                            {
                                newThreshold = Integer.parseInt(nameValue[1]);
                                break;
                            }
                        }
                    }

                    // A parsed value of 0 counts as absent and keeps the computed threshold, so a
                    // configured 0 degrees Fahrenheit is never shown.
                    if (newThreshold != 0 )
                    {
                        threshold = newThreshold;
                    }

                }
                catch (ConsoleStubException e)
                {
                    // A stub failure ends the rewrite and returns the original text unchanged.
                    return oldDescription;
                }
            }
        }
        // Types with no display name give "", which leaves a double space after "The current".
        String eventTypeStr = getDisplayNameOfEventType(eventType);

        if (useFahrenheit && isThermal)
        {
            // Here the value prints as a float such as 80.6, unlike the integer used for non-port
            // types in Celsius or other units.
            ret = String.format("The current %1$s is %2$s %3$s which is %4$s" +
                            " than the threshold of %5$s %6$s.", eventTypeStr,
                    value, unit, comparison, threshold, unit);
        }
        else if (eventType == CustomEventType.PORT_UTILIZATION )
        {
            // Expects the old text to contain "Subtarget: "; the port id is what follows it up to
            // the next comma or the end, so "Subtarget: 3, ..." gives "3".
            String portId = oldDescription.substring(oldDescription.indexOf("Subtarget: "));
            portId = portId.substring("Subtarget: ".length());
            if (portId.indexOf(',') != -1)
            {
                portId = portId.substring(0, portId.indexOf(','));
            }
            // Fallback label, kept when the port name lookup below fails.
            String portName = "Id-" + portId;
            try
            {
               // The port name is looked up by entity id and port id together.
               portName = DcmStub.getPortNameById(data.getEntityId(), portId);
            }
            catch (Exception e)
            {
                portName = "Id-" + portId;
                AppLogger.error("Failed to get portName on entity:"
                      + String.valueOf(data.getEntityId()) + ", row_index: "
                      + portId + ", exception: " + e.getMessage());
            }
            // Port utilization prints the float reading, for example 12.5 %, instead of the
            // truncated int.
            ret = String.format("The current %1$s for %2$s is %3$s %4$s which is %5$s" +
                            " than the threshold of %6$s %7$s.",
                    eventTypeStr, portName,
                    data.getFloatCurrentValue(), unit, comparison, threshold, unit);
        }
        else {
            // Example: MIN_PWR, value 120, threshold 150, LESS_THAN gives "The current Minimum
            // Power is 120 W which is less than the threshold of 150 W."
            ret = String.format("The current %1$s is %2$s %3$s which is %4$s" +
                            " than the threshold of %5$s %6$s.", eventTypeStr,
                    (int) value, unit, comparison, threshold, unit);
        }
        // Puts the kept server list back after the rebuilt sentence, separated by a space.
        if (toAppend != null)
        {
            ret = ret + " " + toAppend;
        }
        return ret;
    }

    /**
     * Maps each threshold type to its label; the TOTAL_ power types share labels with their
     * single-entity counterparts, and any unlisted type yields "".
     */
    public static String getDisplayNameOfEventType(CustomEventType eventType)
    {
        if (eventType == CustomEventType.IT_EQPMNT_PWR)
        {
            return "IT Equipment Power";
        }
        else if (eventType == CustomEventType.AVG_PWR)
        {
            return "Average Power";
        }
        else if (eventType == CustomEventType.MAX_AVG_PWR)
        {
            return "Maximum Average Power";
        }
        else if (eventType == CustomEventType.MAX_PWR)
        {
            return "Maxumum Power";
        }
        else if (eventType == CustomEventType.MIN_AVG_PWR)
        {
            return "Minimum Average Power";
        }
        else if (eventType == CustomEventType.MIN_PWR)
        {
            return "Minimum Power";
        }
        else if (eventType == CustomEventType.TOTAL_AVG_PWR)
        {
            return "Average Power";
        }
        else if (eventType == CustomEventType.TOTAL_AVG_PWR_CAP)
        {
            return "Average Power Capping";
        }
        else if (eventType == CustomEventType.TOTAL_MAX_PWR)
        {
            return "Maximum Power";
        }
        else if (eventType == CustomEventType.TOTAL_MIN_PWR)
        {
            return "Minimum Power";
        }
        else if (eventType == CustomEventType.MAX_INLET_TEMP)
        {
            return "Highest Inlet Temperature";
        }
        else if (eventType == CustomEventType.MIN_INLET_TEMP)
        {
            return "Lowest Inlet Temperature";
        }
        else if (eventType == CustomEventType.AVG_INLET_TEMP)
        {
            return "Average Inlet Temperature";
        }
        else if (eventType == CustomEventType.HUMIDITY)
        {
            return "Humidity";
        }
        else if (eventType == CustomEventType.PORT_UTILIZATION)
        {
            return "Port Utilization";
        }
        else
        {
            return "";
        }
    }

    /**
     * For "SERVER_COMPONENT_HIGH_TEMPERATURE" events, rewrites the sensor reading and threshold
     * in the description in Fahrenheit when Fahrenheit display is configured.
     */
    private static void handleComponentHighTemperatureEvent(EventData event)
    {
        // Expects the text to carry "sensorReading: <int>" and "threshold: <int>" pairs and an
        // optional valueType; a missing reading or threshold makes parseInt throw.
        if (!PredefinedEventType.SERVER_COMPONENT_HIGH_TEMPERATURE.toString().equalsIgnoreCase(event.eventType)
                || event.description == null)
        {
            return;
        }

        String valueType = getEventValue(event.description, "valueType");
        int sensorReading = Integer.parseInt(getEventValue(event.description, "sensorReading"));
        int threshold = Integer.parseInt(getEventValue(event.description, "threshold"));

        // Without the Fahrenheit setting the description is left as it is.
        boolean useFahrenheit = DatabaseAccess.getInstance().getDisplayFahrenheitConfiguration();
        if (useFahrenheit)
        {
            // Present the value in 1 decimal place
            float newValue = (float) Math.round( (
                    (sensorReading * 1.8) + (("ABSOLUTE".equalsIgnoreCase(valueType)) ? 32 : 0)) * 10) / 10;
            // ABSOLUTE readings get the +32 offset; other value types are only scaled, so a
            // reading of 10 becomes 18.0 and an absolute 40 becomes 104.0.
            String newValueStr = String.format("sensorReading: %1.1f", newValue);

            // Replaces the exact "sensorReading: 40" text with the formatted value; the threshold
            // is rewritten the same way next.
            event.description = event.description.replace("sensorReading: " + sensorReading, newValueStr);

            newValue = (float) Math.round( (
                    (threshold * 1.8) + (("ABSOLUTE".equalsIgnoreCase(valueType)) ? 32 : 0)) * 10) / 10;
            newValueStr = String.format("threshold: %1.1f", newValue);

            event.description = event.description.replace("threshold: " + threshold, newValueStr);
        }
    }

    /*
     * Setters and Getters
     */
    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public Date getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(Date timestamp)
    {
        this.timestamp = timestamp;
    }

    public void setEntityName(String entityName)
    {
        this.entityName = entityName;
    }

    public String getEntityName()
    {
        return entityName;
    }

    public int getCurrentValue()
    {
        return currentValue;
    }

    public void setCurrentValue(int currentValue)
    {
        this.currentValue = currentValue;
    }

    public int getSeverity()
    {
        return severity;
    }

    public void setSeverity(int severity)
    {
        this.severity = severity;
    }

    public String getEventType()
    {
        return eventType;
    }

    public void setEventType(String eventType)
    {
        this.eventType = eventType;
    }

    public int getEntityId()
    {
        return entityId;
    }

    public void setEntityId(int entityId)
    {
        this.entityId = entityId;
    }

    public int getCondition()
    {
        return condition;
    }

    public void setCondition(int condition)
    {
        this.condition = condition;
    }

    public int getThreshold()
    {
        return threshold;
    }

    public void setThreshold(int threshold)
    {
        this.threshold = threshold;
    }

    public Integer getNotificationId()
    {
        return notificationId;
    }

    public void setNotificationId(Integer notificationId)
    {
        this.notificationId = notificationId;
    }

    public String getEventTypeDisplayText()
    {
        return eventTypeDisplayText;
    }

    public void setEventTypeDisplayText(String eventTypeDisplayText)
    {
        this.eventTypeDisplayText = eventTypeDisplayText;
    }

    public int getCustomEventId()
    {
        return customEventId;
    }

    public void setCustomEventId(int customEventId)
    {
        this.customEventId = customEventId;
    }

    public boolean getReturnToNormal()
    {
        return returnToNormal;
    }

    /**
     * True when a fault component was parsed and its status is not "Abnormal" (no status at all
     * counts too), or when EmailUtil.isThresholdEvent accepts the type and the returnToNormal flag
     * is set.
     */
    public boolean obtainIsReturnToNormal()
    {
        boolean isIncludeFaultComponent = (getFaultStatus() != null && getFaultStatus().
            equalsIgnoreCase("Abnormal"));

        return (getFaultComponent() != null && !isIncludeFaultComponent) ||
               (EmailUtil.isThresholdEvent(getEventType()) && getReturnToNormal());
    }

    public void setReturnToNormal(boolean returnToNormal)
    {
        this.returnToNormal = returnToNormal;
    }

    public int getOriginEventType()
    {
        return originEventType;
    }

    public void setOriginEventType(int originEventType)
    {
        this.originEventType = originEventType;
    }

    public Integer[] getEntityPath()
    {
        return entityPath;
    }

    public void setEntityPath(Integer[] path)
    {
        this.entityPath = path;
    }

    public String getEntityType()
    {
        return entityType;
    }

    public void setEntityType(String entityType)
    {
        this.entityType = entityType;
    }

    public String getFullPath()
    {
        return fullPath;
    }

    public void setFullPath(String fullPath)
    {
        this.fullPath = fullPath;
    }

    public boolean isLoginSplit()
    {
        return loginSplit;
    }

    public void setLoginSplit(boolean loginSplit)
    {
        this.loginSplit = loginSplit;
    }

    public String getBmcMacAddress()
    {
        return bmcMacAddress;
    }

    public void setBmcMacAddress(String bmcMacAddress)
    {
        this.bmcMacAddress = bmcMacAddress;
    }

    public String getAssetTag()
    {
        return assetTag;
    }

    public void setAssetTag(String assetTag)
    {
        this.assetTag = assetTag;
    }

    public String getFaultComponent()
    {
        return faultComponent;
    }

    /**
     * Returns the same field as getFaultComponentDesc.
     */
    public String getFaultCoomponentDesc()
    {
        return faultComponentDesc;
    }

    public String getFaultStatus()
    {
        return faultStatus;
    }

    public String getDeviceType()
    {
        return deviceType;
    }

    public void setDeviceType(String deviceType)
    {
        this.deviceType = deviceType;
    }

    public String getDc()
    {
        return dc;
    }

    public void setDc(String dc)
    {
        this.dc = dc;
    }

    public String getRoom()
    {
        return room;
    }

    public void setRoom(String room)
    {
        this.room = room;
    }

    public String getRow()
    {
        return row;
    }

    public void setRow(String row)
    {
        this.row = row;
    }

    public String getRack()
    {
        return rack;
    }

    public void setRack(String rack)
    {
        this.rack = rack;
    }

    public String getChassis()
    {
        return chassis;
    }

    public void setChassis(String chassis)
    {
        this.chassis = chassis;
    }

    /**
     * Fills in the physical location and device details of the entity for e-mail notifications.
     */
    public void setAddtionalInfoForEmail()
    {
        try
        {
            // when the event has no entityId (all entities selected), return
            if (entityId < 0)
            {
                return;
            }


            // Walks up the physical hierarchy until getPhysicalParent returns 0 or less; an
            // ancestor of one of the five location types fills the matching field, and a later
            // ancestor of the same type overwrites an earlier one.
            int parent = entityId;
            do
            {
                parent = DcmStub.getPhysicalParent(parent);
                if (parent > 0)
                {
                    // Each ancestor's type and name come from a single properties call.
                    Property[] parentProps = DcmStub.getEntityProperties(parent);
                    String parentType = ConsoleUtility.getPropertyValue(
                            EntityProperty.ENTITY_TYPE, parentProps);
                    String parentName = ConsoleUtility.getPropertyValue(
                            EntityProperty.NAME, parentProps);
                    if (EntityType.DATACENTER.toString().equals(parentType))
                    {
                        dc = parentName;
                    }
                    else if (EntityType.ROOM.toString().equals(parentType))
                    {
                        room = parentName;
                    }
                    else if (EntityType.ROW.toString().equals(parentType))
                    {
                        row = parentName;
                    }
                    else if (EntityType.RACK.toString().equals(parentType))
                    {
                        rack = parentName;
                    }
                    else if (EntityType.ENCLOSURE.toString().equals(parentType))
                    {
                        chassis = parentName;
                    }
                }
            } while (parent > 0);

            // The location walk above runs for any non-negative id; the device details below need
            // DISPLAY_SERVER_ADDITIONAL_INFO to be "True" in any letter case.
            if (!"True".equalsIgnoreCase(Configuration.getProperty(
                    InternalProperty.DISPLAY_SERVER_ADDITIONAL_INFO.name())))
            {
                return;
            }

            // The entity's own properties are fetched here, separately from the ancestor lookups.
            Property[] properties = DcmStub.getEntityProperties(entityId);
            String entityType = DcModel.getPropertyValue(
                    EntityProperty.ENTITY_TYPE, properties);
            // Only Node and Enclosure entities get device details; other types keep just the
            // location data.
            if ("Node".equalsIgnoreCase(entityType) || "Enclosure".equalsIgnoreCase(entityType))
            {
                deviceType = DcModel.getPropertyValue(EntityProperty.DEVICE_TYPE, properties);

                // An "Unknown" device type is replaced by the DEVICE_TYPE entry of the entity's
                // customized info text, and then the address, serial and tag lookups below are
                // skipped.
                if (deviceType.equalsIgnoreCase("Unknown"))
                {
                    String customizedInfo = DcModel.getPropertyValue(EntityProperty.CUSTOMIZED_INFO, properties);
                    CustomizedInfo ci = new CustomizedInfo(customizedInfo, "\u28ff", "\u2800");
                    deviceType = ci.GetValue("DEVICE_TYPE");
                }
                else if ("Server".equalsIgnoreCase(deviceType) ||
                         "Blade".equalsIgnoreCase(deviceType) || "Enclosure".equalsIgnoreCase(deviceType)
                         || deviceType == null || deviceType.isEmpty())
                {
                    // Node BMC Mac Address , EnclosureBMC MAC address
                    bmcMacAddress = DcModel.getPropertyValueEx(
                            EntityProperty.BMC_MAC_ADDRESS, properties);

                    // serial number is enclosure asset tag
                    serialNumber = DcModel.getPropertyValueEx(
                            EntityProperty.ASSET_TAG, properties);

                    // Node asset tag, EnclosureBMC asset Tag
                    assetTag = DcModel.getPropertyValueEx(
                            EntityProperty.USER_DEFINED_TAG, properties);
                }
            }
        }
        catch (Exception e)
        {
            // Any failure, from the stub or from parsing, is printed and ends the method; fields
            // already filled stay set.
            e.printStackTrace();
        }
    }

    /**
     * Splits the text after MAX_INLET_SERVERS_PREFIX on "//", resolves each id with the helper
     * below, then keeps the description up to the prefix and appends the comma-separated addresses
     * and a period. Nothing changes when the prefix is absent. idNamesCache may be null; when
     * given, it is read and filled so repeated ids avoid stub calls.
     */
    public void replaceMaxTempServerIpAddress(HashMap<Integer, String> idNamesCache)
    {
        String serverIds = getEventValue(getDescription(), MAX_INLET_SERVERS_PREFIX);

        if (serverIds != null)
        {
            String[] idArray = serverIds.split("//");

            StringBuilder nameList = new StringBuilder();
            for (int i = 0; i < idArray.length; i++)
            {
                setEntityName(idNamesCache, idArray, nameList, i);
            }
            // The description is rebuilt from the first prefix occurrence, so any text after the
            // id list is dropped.
            int index = getDescription().indexOf(MAX_INLET_SERVERS_PREFIX);
            if (index != -1)
            {
                setDescription(getDescription().substring(0,
                        index + MAX_INLET_SERVERS_PREFIX.length()) +
                        nameList.toString() + ".");
            }
        }
    }

    /**
     * Resolves one id to an address and appends it to nameList, with ", " before every entry but
     * the one at index 0 of idArray. If the property lookup throws, the id itself is used as text;
     * any other failure, such as an id that is not a number, is logged and that entry is skipped.
     */
    private void setEntityName(HashMap<Integer, String> idNamesCache, String[] idArray, StringBuilder nameList, int i)
    {
        try
        {
            int entityId = Integer.valueOf(idArray[i]);

            // cache for the ip addresses
            String ipAddress = null;
            if (idNamesCache != null)
            {
                ipAddress = idNamesCache.get(entityId);
            }

            if (ipAddress == null)
            {
                try
                {
                    Property[] props = DcmStub.getEntityProperties(entityId);
                    String connector = DcModel.getPropertyValue(
                            EntityProperty.CONNECTOR_NAME, props);

                    for (int j = 0; j < props.length; j++)
                    {
                        switch (props[j].getName())
                        {
                            // Properties are checked in array order and the loop stops at the
                            // first non-empty address, so that order decides the winner when
                            // several addresses are set; an inband address counts only for SSH
                            // inband or the WMI Windows plugin connector.
                            case BMC_ADDRESS:
                                // ip address is used even for bmc/browse node
                                ipAddress = props[j].getValue();
                                break;
                            case INBAND_ADDRESS:
                                // ip address should be used for inband node
                                if (DcModel.isSSHInband(connector) || "com.intel.dcm.plugin.WMIWindowsPlugin".equalsIgnoreCase(
                                        connector))
                                {
                                    ipAddress = props[j].getValue();
                                }
                                break;
                            case SNMP_ADDRESS:
                                ipAddress = props[j].getValue();
                                break;
                            case HTTPS_ADDRESS:
                                ipAddress = props[j].getValue();
                                break;
                            case SSH_ADDRESS:
                                ipAddress = props[j].getValue();
                                break;
                        default:
                            break;
                        }

                        if (ipAddress != null && !ipAddress.isEmpty())
                        {
                            break;
                        }
                    }
                }
                catch (Exception e)
                {
                    ipAddress = "" + entityId;
                }
                // The result, including the id fallback, is cached so each id is resolved once per
                // cache.
                if (idNamesCache != null)
                {
                    idNamesCache.put(entityId, ipAddress);
                }
            }
            // no separator before the first one
            if (i != 0)
            {
                ipAddress = ", " + ipAddress;
            }

            // final concated string
            nameList.append(ipAddress);
        }
        catch (Exception e)
        {
            AppLogger.error("Failed to update server name, exception:"
                    + e.getMessage(), e);
        }
    }

    public String getSerialNumber()
    {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber)
    {
        this.serialNumber = serialNumber;
    }

    /**
     * True for DEVICE_COMPONENT_FAULT events whose text names Tx or Rx Power Level and has "
     * threshold " with a space on each side; handelComponentFaultEvent gives these a fixed
     * inferred SYSTEM fault instead of parsing fields.
     */
    public boolean isRxTxPowerEvent()
    {
        String eventType = this.getEventType();
        String desc = this.getDescription();
        // Handle Rx/Tx Power Level parse event separate
        // Description Example:
        // "SNMP_EVENT, 2015-04-22T15:29:48.000Z for Subtarget: Number 0:Tx Power Level, Tx Power Level over upper major threshold; upper Java.lang.Long: 0, lower Java.lang.Long: -1, upper Java.lang.Long: 12, lower Java.lang.Long: -30, value Double: 58.4));
        if (PredefinedEventType.DEVICE_COMPONENT_FAULT.toString().equalsIgnoreCase(eventType)
                && (desc.contains("Tx Power Level") || desc.contains("Rx Power Level")) && desc.contains(" threshold "))
        {
            return true;
        }
        return false;
    }

    // Handle SNMP_DEVICE_COMPONENT_FAULT parse event separate
    // Description Example:
    // "SNMP_EVENT, [<extraInfo> Name: PSU, Status: Abnormal, Detail: Number 1:PS, Critical alarm LED state for this PS is ON or flashing. </extraInfo>, <extraInfo> Name: System Processor, Status: Abnormal, Detail: Number 2:HEALTH, A temperature warning occurred. </extraInfo>];
    // ]"
    public static boolean handelComponentFaultEvent(EventData event)
    {
        // Returns false and changes nothing unless the type is DEVICE_COMPONENT_FAULT and a
        // description exists; otherwise returns true, whether or not any field was parsed.
        if (!PredefinedEventType.DEVICE_COMPONENT_FAULT.toString().equalsIgnoreCase(
                event.getEventType()))
        {
            return false;
        }

        String desc = event.getDescription();
        if (desc == null)
        {
            return false;
        }
        // Rx/Tx power events become an Abnormal SYSTEM fault whose detail ends with "SOURCE:
        // INFERRED", and the description gets inferredSuffix.
        if (event.isRxTxPowerEvent())
        {
            event.faultStatus = "Abnormal";
            event.faultComponent = "SYSTEM";
            event.faultComponentDesc = desc + " SOURCE: INFERRED";
            desc = desc + inferredSuffix;
            event.setDescription(desc);
        }
        else
        {
            int splitPos = desc.indexOf(":");
            // Parsing needs a colon after the first character; text without one leaves the fault
            // fields null.
            if (splitPos > 0)
            {
                // Example: "Name: PSU; Status: Abnormal; Detail: fan failed" yields status
                // "Abnormal", component "PSU" and detail "fan failed".
                event.faultStatus = getSubString(desc, "Status:", ";");   // for event faultStatus.
                // setEventSeverity after faultStatus.
                if (event.faultStatus != null)
                {
                    // Abnormal sets Warning and Return To Normal sets Informative, in any letter
                    // case; any other status keeps the severity from valueOf.
                    if (event.faultStatus.equalsIgnoreCase("Abnormal"))
                    {
                        event.setSeverity(EventSeverity.Warning.getValue());
                    }
                    else if (event.faultStatus.equalsIgnoreCase("Return To Normal"))
                    {
                        event.setSeverity(EventSeverity.Informative.getValue());
                    }

                }
                event.faultComponent = getSubString(desc, "Name:", ";");    // for event faultComponent

                // With no end key, the detail runs from "Detail:" to the end of the text.
                event.faultComponentDesc = getSubString(desc, "Detail:", null);  // for event faultCoomponentDesc

                // display inferredSuffix when SYSTEM(Inferred from) is shown
                if ("SYSTEM".equals(event.faultComponent) && event.faultComponentDesc != null
                        && event.faultComponentDesc.endsWith("SOURCE: INFERRED"))
                {
                    desc = desc + inferredSuffix;
                    event.setDescription(desc);
                }
            }
        }
        return true;
    }

    /**
     * Returns the trimmed text between the first beginKey and the next endKey after it, or null if
     * src is null or either key is missing; a null beginKey starts at 0 and a null endKey reads to
     * the end. Example: "Name: PSU; x" with "Name:" and ";" finds the key at 0 and the semicolon
     * at 9, and substring(5, 9) = " PSU" trims to "PSU".
     */
    public static String getSubString(String src, String beginKey, String endKey)
    {
        if (src == null)
        {
            return null;
        }

        int begin = 0;
        int beginKeyLength = 0;
        if (beginKey != null)
        {
            begin = src.indexOf(beginKey);
            beginKeyLength = beginKey.length();
            if (begin == -1)
            {
                return null;
            }
        }

        if (endKey == null)
        {
           String objStr = src.substring(begin + beginKeyLength);
           objStr = objStr.trim();
           return objStr;
        }

        int end = src.indexOf(endKey, begin + beginKeyLength);
        if (end == -1)
        {
            return null;
        }
        String objStr = src.substring(begin + beginKeyLength, end);
        objStr = objStr.trim();
        return objStr;

    }

    /**
     * Compares the stored type name with "SNMP_EVENT", ignoring case.
     */
    public boolean isSnmpEvent()
    {
        return this.eventType.equalsIgnoreCase("SNMP_EVENT");
    }

    public void setSnmpMsg(String msg)
    {
        this.snmpMsg = msg;
    }

    public String getSnmpMsg()
    {
        return this.snmpMsg;
    }

    public void setSnmpEpId(String msg)
    {
        this.snmpEpId = msg;
    }

    public String getSnmpEpId()
    {
        return this.snmpEpId;
    }

    /**
     * Same field as getFaultCoomponentDesc.
     */
    public String getFaultComponentDesc()
    {
        return faultComponentDesc;
    }

    public void setFaultComponentDesc(String faultComponentDesc)
    {
        this.faultComponentDesc = faultComponentDesc;
    }

    public void setFaultStatus(String faultStatus)
    {
        this.faultStatus = faultStatus;
    }

    public void setFaultComponent(String faultComponent)
    {
        this.faultComponent = faultComponent;
    }

    public String getEntityDesc()
    {
        return entityDesc;
    }

    public void setEntityDesc(String entityDesc)
    {
        this.entityDesc = entityDesc;
    }

    public String getNote()
    {
        return note;
    }

    public void setNote(String note)
    {
        this.note = note;
    }

    public boolean getHasRecentUnhealthyLogs()
    {
        return this.hasRecentUnhealthyLogs;
    }

    public void setHasRecentUnhealthyLogs(boolean hasRecentUnhealthyLogs)
    {
        this.hasRecentUnhealthyLogs = hasRecentUnhealthyLogs;
    }

    public String getEventCategory()
    {
        return eventCategory;
    }

    public void setEventCategory(String eventCategory)
    {
        this.eventCategory = eventCategory;
    }

    public int getCount()
    {
        return count;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    /**
     * Set by valueOf only on the two threshold paths; otherwise 0 unless set here.
     */
    public float getFloatCurrentValue()
    {
        return floatCurrentValue;
    }

    public void setFloatCurrentValue(float floatCurrentValue)
    {
        this.floatCurrentValue = floatCurrentValue;
    }


}
