package com.intel.console.server.dcModeling;

import java.util.Date;

/**
 * Holds the id of a newly added device and when it was added. The id defaults to 0 and the time to
 * null until set.
 */
public class NewlyAddedDeviceDetails
{

    // constructor
    public NewlyAddedDeviceDetails()
    {
    }

    // fields private cos we're gonna have getter and setter methods
    private int addedDeviceId;
    private Date addedDeviceTime;

    // getter for addedDeviceId
    public int getAddedDeviceId()
    {
        return addedDeviceId;
    }

    // setter for addedDeviceId
    public void setAddedDeviceId(int addedDeviceId)
    {
        this.addedDeviceId = addedDeviceId;
    }

    // getter for devicetime
    public Date getAddedDeviceTime()
    {
        return addedDeviceTime;
    }

    // setter for devicetime
    public void setAddedDeviceTime(Date addedDeviceTime)
    {
        this.addedDeviceTime = addedDeviceTime;
    }

}
