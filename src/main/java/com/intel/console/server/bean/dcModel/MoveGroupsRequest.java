/*
 * Carries a request to move entities, given as an int array of ids, from one parent id to another.
 * It also has a type string, caps, a device type, a force flag and three fields that describe a
 * new device. It has only a no-argument constructor and setters, so it is filled field by field.
 * All ids default to 0 and all booleans to false until set.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.infrastructure.security.AntiXSSIt;

public class MoveGroupsRequest extends BaseBean {
    private static final long serialVersionUID = 1L;
    private int oldParentId;
    private int newParentId;
    private int[] entities;
    private String type;
    private String caps;
    private String deviceType;
    private boolean forceMove;

    /**
     * The three new-device fields are independent of entities, and this class enforces no link
     * between them.
     */
    private boolean newDevice;
    private String newDeviceProcessorType;
    private boolean newDeviceUnmanaged;

    public MoveGroupsRequest() {}

    @AntiXSSIt public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
    
    public int getOldParentId() {
        return oldParentId;
    }

    public void setOldParentId(int oldParentId) {
        this.oldParentId = oldParentId;
    }

    public int getNewParentId() {
        return newParentId;
    }

    public void setNewParentId(int newParentId) {
        this.newParentId = newParentId;
    }

    /**
     * Returns the stored array itself, so changes the caller makes to it show up in this request.
     */
    public int[] getEntities() {
        return entities;
    }

    public void setEntities(int[] entities) {
        this.entities = entities;
    }

    public String getCaps() {
        return caps;
    }
    
    public void setCaps(String caps) {
        this.caps = caps;
    }

    public void setDeviceType(String deviceType){
        this.deviceType = deviceType;
    }

    @AntiXSSIt
    public String getDeviceType(){
        return deviceType;
    }

    public boolean isForceMove() {
        return forceMove;
    }

    public void setForceMove(boolean forceMove) {
        this.forceMove = forceMove;
    }

    public boolean isNewDevice() {
        return newDevice;
    }

    public void setNewDevice(boolean newDevice) {
        this.newDevice = newDevice;
    }

    public String getNewDeviceProcessorType() {
        return newDeviceProcessorType;
    }

    public void setNewDeviceProcessorType(String newDeviceProcessorType) {
        this.newDeviceProcessorType = newDeviceProcessorType;
    }

    public boolean isNewDeviceUnmanaged() {
        return newDeviceUnmanaged;
    }

    public void setNewDeviceUnmanaged(boolean newDeviceUnmanaged) {
        this.newDeviceUnmanaged = newDeviceUnmanaged;
    }
}
