/*
 * Enumerates the event categories. It keeps lookup maps from enum name to display label, from
 * label back to name, and from category name to the set of event type names in it. The static
 * block fixes the labels and the threshold-based type set. Predefined event settings are merged
 * into the type sets lazily, on the first getCategoryFromEventType call, through init.
 */
package com.intel.console.server.bean.event;

import com.intel.console.server.event.CustomizedPredefinedEventType;
import com.intel.console.server.event.PredefinedEventSettingManager;
import com.intel.dcm.api.constants.CustomEventType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public enum EventCategory
{
    THRESHOLD_BASED,
    ENERGY_MANAGEMENT,
    DEVICE_MANAGEMENT,
    EVENT_NOTIFICATION,
    ASSET_MANAGEMENT,
    DCM_MANAGEMENT,
    DC_HEALTH,
    DC_MANAGEMENT,
    ;

    /**
     * Keys are enum constant names such as "DC_HEALTH"; values are the display labels.
     */
    private static Map<String, String> eventCategoryEnumNameToString = new HashMap<>();

    /**
     * Filled by inverting the map above in the static block; each label is distinct, so no entry
     * is overwritten.
     */
    private static Map<String, String> eventCategoryStringToEnumName = new HashMap<>();

    /**
     * Keys are category name strings; each maps to the event type names belonging to that
     * category.
     */
    private static Map<String, Set<String>> eventCategorySubEventTypes = new HashMap<>();

    /**
     * Set only after init finishes its merge, so init's work happens once.
     */
    private static boolean initializedPredefinedEvents = false;

    static
    {
        eventCategoryEnumNameToString.put( THRESHOLD_BASED.name(),          "Threshold Based" );
        eventCategoryEnumNameToString.put( ENERGY_MANAGEMENT.name(),        "Energy Management" );
        eventCategoryEnumNameToString.put( DEVICE_MANAGEMENT.name(),        "Device Management" );
        eventCategoryEnumNameToString.put( EVENT_NOTIFICATION.name(),        "Event / Notification" );
        eventCategoryEnumNameToString.put( ASSET_MANAGEMENT.name(),        "Asset Management" );
        eventCategoryEnumNameToString.put( DCM_MANAGEMENT.name(),        "DCM Management" );
        eventCategoryEnumNameToString.put( DC_HEALTH.name(),        "DC Health" );
        eventCategoryEnumNameToString.put( DC_MANAGEMENT.name(),        "DC Management" );

        // Builds the reverse map from the finished forward map, so it must run after all eight
        // labels are put.
        for(String category : eventCategoryEnumNameToString.keySet())
        {
            eventCategoryStringToEnumName.put(eventCategoryEnumNameToString.get(category), category);
        }

        // The double-brace form creates an anonymous HashSet subclass filled with eight names.
        // Five come from CustomEventType and two from CustomizedPredefinedEventType, plus
        // PORT_UTILIZATION.
        eventCategorySubEventTypes.put(THRESHOLD_BASED.name(), new HashSet<String>()
        {{
            addAll( List.of(CustomEventType.IT_EQPMNT_PWR.name(),
                            CustomEventType.MAX_INLET_TEMP.name(), CustomEventType.MIN_INLET_TEMP.name(),
                            CustomEventType.AVG_INLET_TEMP.name(), CustomEventType.HUMIDITY.name(),
                            CustomizedPredefinedEventType.CARBON_EMISSION.name(),
                            CustomizedPredefinedEventType.CARBON_EMISSION_PROJECTION.name(),
                            CustomEventType.PORT_UTILIZATION.name()) );
        }});

    }

    /**
     * Synchronized and rechecks the flag, so concurrent first callers run the merge once. For each
     * predefined setting, it adds the setting's event type to the set under data.category,
     * creating the set if absent. A category string outside the enum names simply becomes a new
     * key.
     */
    private static synchronized void init()
    {
        if( initializedPredefinedEvents ) return;

        List<PredefinedEventSettingData> eventSettingList = PredefinedEventSettingManager.getInstance().getEventSettingList();
        for(PredefinedEventSettingData data : eventSettingList)
        {
            Set<String> subEventTypes = eventCategorySubEventTypes.get(data.category);
            if( subEventTypes == null )
            {
                subEventTypes = new HashSet<>();
            }
            subEventTypes.add(data.getEventType());
            eventCategorySubEventTypes.put(data.category, subEventTypes);
        }

        // Set after the loop. If getEventSettingList throws, the flag stays false and the next
        // call tries the merge again.
        initializedPredefinedEvents = true;
    }

    /**
     * valueOf throws for an unknown name and for null, and both cases are caught and yield null.
     * For example, "DC_HEALTH" returns "DC Health", while the label "DC Health" itself returns
     * null.
     */
    public static String convertEventCategoryToStr( String category )
    {
        boolean strIsValid = true;
        try
        {
            valueOf( category );
        }
        catch( Exception e )
        {
            strIsValid = false;
        }

        if( strIsValid )
        {
            return eventCategoryEnumNameToString.get( category );
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns the enum name string, not the label, of the first category whose set contains
     * eventType; the match depends on HashMap iteration order if a type sits in several sets. For
     * example, MAX_INLET_TEMP gives "THRESHOLD_BASED". It returns null when no set contains the
     * type.
     */
    public static String getCategoryFromEventType(String eventType)
    {
        if( !initializedPredefinedEvents )
        {
            init();
        }

        for( String category : eventCategorySubEventTypes.keySet() )
        {
            if( eventCategorySubEventTypes.get(category).contains(eventType) )
            {
                return category;
            }
        }
        return null;
    }

}
