/*
 * Plain holder that pairs an added device's integer id with a Date. It has only getters and
 * setters, with no validation or defaults, so the id stays 0 until it is set.
 */
package com.intel.console.rest.model;

import java.util.Date;

public class AddedDeviceDetails {
    private int addedDeviceId;
    private Date addedDeviceTime;

    public int getAddedDeviceId() {
        return addedDeviceId;
    }

    public void setAddedDeviceId(int addedDeviceId) {
        this.addedDeviceId = addedDeviceId;
    }

    public Date getAddedDeviceTime() {
        return addedDeviceTime;
    }

    public void setAddedDeviceTime(Date addedDeviceTime) {
        this.addedDeviceTime = addedDeviceTime;
    }
}
