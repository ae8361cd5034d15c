/*
 * Pairs a timestamp with the array of devices reported as duplicates.
 */
package com.intel.console.server.bean.diagnosis;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.dcModel.Device;

import java.io.Serializable;
import java.util.Date;

public class DuplicateDeviceDetectResponse extends BaseBean implements Serializable {

    private static final long serialVersionUID = -2446531853253145951L;
    private Date timestamp;
    private Device[] duplicateDeviceList;

    /**
     * Both fields end up null here; the explicit assignment matches the default.
     */
    public DuplicateDeviceDetectResponse() {
        timestamp = null;
    }

    /**
     * The array reference is stored as given, not copied, so later changes to the caller's array
     * show through this response.
     */
    public DuplicateDeviceDetectResponse(Date timestamp, Device[] duplicateDeviceList) {
        this.timestamp = timestamp;
        this.duplicateDeviceList = duplicateDeviceList;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Returns the stored array itself, so callers can modify its elements in place.
     */
    public Device[] getDuplicateDeviceList() {
        return duplicateDeviceList;
    }

    public void setDuplicateDeviceList(Device[] duplicateDeviceList) {
        this.duplicateDeviceList = duplicateDeviceList;
    }
}
