/*
 * Builds one row of a device health report. The device supplies its id, address, name and asset
 * tag. The unhealthy period and description come either from an EventData, where only the start is
 * known, or from an EntityFailureRecord, where an end and duration can be filled in.
 */
package com.intel.console.server.bean.event;

import com.intel.console.server.bean.dcModel.Device;
import com.intel.dcm.api.helpers.EntityFailureRecord;

import java.util.Date;

public class EventDataHeathReport {
    int entityId;
    String address;
    String entityName;
    String assetTag;

    String componentName;
    Date unhealthyBegin;
    Date unhealthyEnd;
    long duration;
    String desc;

    /**
     * Only the start time is known here, so unhealthyEnd is null and duration is 0. The entity
     * name is the bare device name, unlike the other constructor.
     */
    public EventDataHeathReport(Device device, String componentName, EventData eventData){
        this.entityId = device.getDeviceId();
        // Uses "N/A" when the device has no IP address object, which avoids a NullPointerException
        // on getIp.
        this.address = device.getIpAddress() == null ? "N/A" : device.getIpAddress().getIp();
        this.entityName = device.getName();
        this.assetTag = device.getAssetTag();
        this.componentName = componentName;
        this.unhealthyBegin = eventData.getTimestamp();
        this.unhealthyEnd = null;
        this.duration = 0;
        this.desc = eventData.getFaultComponentDesc();

    }

    /**
     * The entity name is getFullGroup() concatenated directly with the device name, with no
     * separator added here.
     */
    public EventDataHeathReport(Device device, String componentName, EntityFailureRecord entityFailureRecord) {
        this.entityId = device.getDeviceId();
        this.address = device.getIpAddress() == null ? "N/A" : device.getIpAddress().getIp();
        this.entityName = device.getFullGroup() + device.getName();
        this.assetTag = device.getAssetTag();
        this.componentName = componentName;
        this.unhealthyBegin = entityFailureRecord.getTime_failure();
        this.unhealthyEnd = entityFailureRecord.getTime_recovery();
        this.duration = 0;
        // Duration is computed in milliseconds only when both times exist. For example, a failure
        // at 10:00:00 with recovery at 10:05:00 gives 300000. With no recovery time it stays 0.
        if (unhealthyEnd != null && unhealthyBegin != null) {
            this.duration = unhealthyEnd.getTime() - unhealthyBegin.getTime();
        }
        this.desc = entityFailureRecord.getDescription();
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getAssetTag() {
        return assetTag;
    }

    public void setAssetTag(String assetTag) {
        this.assetTag = assetTag;
    }

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public Date getUnhealthyBegin() {
        return unhealthyBegin;
    }

    public void setUnhealthyBegin(Date unhealthyBegin) {
        this.unhealthyBegin = unhealthyBegin;
    }

    public Date getUnhealthyEnd() {
        return unhealthyEnd;
    }

    public void setUnhealthyEnd(Date unhealthyEnd) {
        this.unhealthyEnd = unhealthyEnd;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }
}
