/*
 * Carries the outcome of a firmware task for one entity: an integer code, a message, and five
 * optional Redfish strings for task state, task status, severity and the firmware versions before
 * and after. It is a plain mutable holder: both constructors only assign fields and every field
 * has a setter, so nothing is checked or derived. Callers without Redfish details use the
 * three-argument constructor, which leaves those five strings null, so readers must expect null
 * from each Redfish getter.
 */
package com.intel.console.server.provisioning;

public class FirmwareTaskResult {
    private int entityId;
    private int code;
    private String msg;
    
    /**
     * These five Redfish values stay null unless the eight-argument constructor or a setter
     * supplies them.
     */
    private String  redfishTaskState;
    private String  redfishTaskStatus;
    private String  redfishSeverity;
    private String  redfishFirmwarePrevVersion;
    private String  redfishFirmwareNewVersion;

    /**
     * The explicit null assignments match Java's default for reference fields, so they only make
     * the empty Redfish state visible.
     */
    public FirmwareTaskResult(int entityId, int code, String msg) {
        this.entityId = entityId;
        this.code = code;
        this.msg = msg;
        
        this.redfishTaskState            = null;
        this.redfishTaskStatus           = null;
        this.redfishSeverity             = null;
        this.redfishFirmwarePrevVersion  = null;
        this.redfishFirmwareNewVersion   = null;
    }

    /**
     * Stores every argument as given, nulls included, with no check on the code or the strings.
     */
    public FirmwareTaskResult(int entityId, int code, String msg, 
                              String redfishTaskState, String redfishTaskStatus, String redfishSeverity,
                              String redfishFirmwarePrevVersion, String redfishFirmwareNewVersion) {
        this.entityId = entityId;
        this.code = code;
        this.msg = msg;
        this.redfishTaskState            = redfishTaskState;
        this.redfishTaskStatus           = redfishTaskStatus;
        this.redfishSeverity             = redfishSeverity;
        this.redfishFirmwarePrevVersion  = redfishFirmwarePrevVersion;
        this.redfishFirmwareNewVersion   = redfishFirmwareNewVersion;
    }
    

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public String getRedfishTaskState() {
        return redfishTaskState;
    }

    public void setRedfishTaskState(String redfishTaskState) {
        this.redfishTaskState = redfishTaskState;
    }

    public String getRedfishTaskStatus() {
        return redfishTaskStatus;
    }

    public void setRedfishTaskStatus(String redfishTaskStatus) {
        this.redfishTaskStatus = redfishTaskStatus;
    }

    public String getRedfishSeverity() {
        return redfishSeverity;
    }

    public void setRedfishSeverity(String redfishSeverity) {
        this.redfishSeverity = redfishSeverity;
    }

    public String getRedfishFirmwarePrevVersion() {
        return redfishFirmwarePrevVersion;
    }

    public void setRedfishFirmwarePrevVersion(String redfishFirmwarePrevVersion) {
        this.redfishFirmwarePrevVersion = redfishFirmwarePrevVersion;
    }

    public String getRedfishFirmwareNewVersion() {
        return redfishFirmwareNewVersion;
    }

    public void setRedfishFirmwareNewVersion(String redfishFirmwareNewVersion) {
        this.redfishFirmwareNewVersion = redfishFirmwareNewVersion;
    }
    
}
