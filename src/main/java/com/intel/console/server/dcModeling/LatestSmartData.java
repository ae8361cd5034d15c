/*
 * Mutable holder that pairs a Date with an array of RealTimeSmartData readings. The full
 * constructor and the setters store the given references as they are, and the no-argument
 * constructor leaves both fields null.
 */
package com.intel.console.server.dcModeling;

import com.intel.dcm.api.helpers.RealTimeSmartData;

import java.util.Date;

public class LatestSmartData {

    Date date;
    RealTimeSmartData[] smartData;

    public LatestSmartData() {
    }

    public LatestSmartData(Date date, RealTimeSmartData[] smartData) {
        this.date = date;
        this.smartData = smartData;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public RealTimeSmartData[] getSmartData() {
        return smartData;
    }

    public void setSmartData(RealTimeSmartData[] smartData) {
        this.smartData = smartData;
    }
}
