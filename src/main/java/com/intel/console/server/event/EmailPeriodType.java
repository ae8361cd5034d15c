/*
 * Email period kinds, each mapped to a fixed integer code from 0 to 2.
 */
package com.intel.console.server.event;

public enum EmailPeriodType
{
    Weekly(0), Daily(1), Hourly(2);
    private int value;

    EmailPeriodType(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
