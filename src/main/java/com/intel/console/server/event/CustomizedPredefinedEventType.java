/*
 * Predefined event kinds, each carrying a numeric code from 101 to 111 and a bubble flag that
 * every listed constant sets to true.
 */
package com.intel.console.server.event;

public enum CustomizedPredefinedEventType
{
    // By default, bubbleEvent is set to false
    DEVICES_WITHOUT_PWR_MONITORING(101, true),
    DISCOVERY_SKIPPED(102, true),
    ARCHIVE_EVENT_FAIL(103, true),
    NEW_DEVICE_DISCOVERED(104, true),
    WARRANTY_EXPIRATION(105, true),
    PASSIVE_INSTANCE_CONNECTED(106, true),
    PASSIVE_INSTANCE_DISCONNECTED(107, true),
    NEW_FIRMWARE_AVAILABLE(108, true),
    NEW_FIRMWARE_DETECTION_FAILED(109, true),
    CARBON_EMISSION(110, true),
    CARBON_EMISSION_PROJECTION(111, true);

    private boolean bubbleEvent;

    public boolean isBubbleEvent()
    {
        return bubbleEvent;
    }

    /**
     * Numeric code of the event kind; -1 when a constructor without a value is used.
     */
    private int _value;

    public int get_value()
    {
        return _value;
    }

    /**
     * Enum constants exist once per JVM, so a change made here is seen by every user of that
     * constant.
     */
    public void set_value(int _value)
    {
        this._value = _value;
    }

    private CustomizedPredefinedEventType()
    {
        this(-1, false);
    }

    private CustomizedPredefinedEventType(int value)
    {
        this(value, false);
    }

    private CustomizedPredefinedEventType(boolean bubbleEvent)
    {
        this(-1, bubbleEvent);
    }

    /**
     * All other constructors delegate here, supplying -1 for a missing value and false for a
     * missing flag.
     */
    private CustomizedPredefinedEventType(int value, boolean bubbleEvent)
    {
        this._value = value;
        this.bubbleEvent = bubbleEvent;
    }

    public int value()
    {
        return _value;
    }
}
