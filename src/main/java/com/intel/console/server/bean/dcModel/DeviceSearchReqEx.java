/*
 * Extends the basic device search request with optional filters that are set field by field and
 * read back by getters. The filters cover health, management, hierarchy, model, description,
 * communication, capability, monitoring, power, device types, asset tag, warranty, vendor email,
 * logical group, custom conditions, firmware version, snmp alerts, name and acknowledgement
 * status. Most filters are Strings that remain null when unset. A few int filters use -1 as their
 * starting value instead of 0. The setters apply no validation and keep array arguments by
 * reference.
 */
package com.intel.console.server.bean.dcModel;

public class DeviceSearchReqEx extends DeviceSearchReq {
    
    /**
     * Separate serialization version from the parent class; it fixes the serialized form for this
     * subclass only.
     */
    private static final long serialVersionUID = 744167611515610053L;
    /**
     * Each String filter remains null unless its setter is called.
     */
    private String healthStatus;
    private String managedStatus;
    private String noCapabilityType;
    private String inHierarchy;
    /**
     * Starts at 0 like dashboard, because neither has an explicit initial value.
     */
    private int inHierarchyGroup;
    private String deviceModel;
    private String description;
    private String communicationStatus;
    private String capability;
    private String monitoringStatus;
    private String powerStatus;
    private String adSearchHealthStatus;
    
    /**
     * Holds several device type values at once. Null when unset, and the caller's array is kept,
     * not copied.
     */
    private String[] deviceType;
    private int dashboard;
    private String assetTag;
    /**
     * Starts at -1, so a request that never sets warrantyDays reports -1 rather than 0.
     */
    private int warrantyDays = -1;
    private String vendorEmail;
    /**
     * Also starts at -1, so an unset logical group id reads as -1 rather than 0.
     */
    private int logicalGroupId = -1;
    /**
     * Stored as the caller's array reference; null when no custom conditions are set.
     */
    private DeviceCustomSearchReq[] customConditions;
    private String firmwareVersionType;
    private String firmwareVersionContainString;
    private String epr;
    /**
     * Held as a String here, while Device keeps receiveSnmpAlert as a boolean, so this filter can
     * also be left null.
     */
    private String receiveSnmpAlert;
    /**
     * Separate from the inherited fieldNameAddress; setting one does not affect the other.
     */
    private String name;
    private String unhealthAcknowledgeStatus;
    
    public String getNoCapabilityType() {
        return noCapabilityType;
    }
    public void setNoCapabilityType(String noCapabilityType) {
        this.noCapabilityType = noCapabilityType;
    }
    public String getHealthStatus() {
        return healthStatus;
    }
    public void setHealthStatus(String healthStatus) {
        this.healthStatus = healthStatus;
    }
    public String getManagedStatus() {
        return managedStatus;
    }
    public void setManagedStatus(String managedStatus) {
        this.managedStatus = managedStatus;
    }
    public String getInHierarchy() {
        return inHierarchy;
    }
    public void setInHierarchy(String inHierarchy) {
        this.inHierarchy = inHierarchy;
    }
    public String getDeviceModel() {
        return deviceModel;
    }
    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }
    public String getCommunicationStatus() {
        return communicationStatus;
    }
    public void setCommunicationStatus(String communicationStatus) {
        this.communicationStatus = communicationStatus;
    }
    public String getCapability() {
        return capability;
    }
    public void setCapability(String capability) {
        this.capability = capability;
    }
    public String getMonitoringStatus() {
        return monitoringStatus;
    }
    public void setMonitoringStatus(String monitoringStatus) {
        this.monitoringStatus = monitoringStatus;
    }
    public int getDashboard() {
        return dashboard;
    }
    public void setDashboard(int dashboard) {
        this.dashboard = dashboard;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public String getPowerStatus() {
        return powerStatus;
    }
    public void setPowerStatus(String powerStatus) {
        this.powerStatus = powerStatus;
    }
    public String[] getDeviceType() {
        return deviceType;
    }
    public void setDeviceType(String[] deviceType) {
        this.deviceType = deviceType;
    }
    
    public String getAssetTag() {
        return assetTag;
    }
    public void setAssetTag(String assetTag) {
        this.assetTag = assetTag;
    }
    public int getWarrantyDays() {
        return warrantyDays;
    }
    public void setWarrantyDays(int warrantyDays) {
        this.warrantyDays = warrantyDays;
    }
    public DeviceCustomSearchReq[] getCustomConditions() {
        return customConditions;
    }
    public void setCustomConditions(DeviceCustomSearchReq[] customConditions) {
        this.customConditions = customConditions;
    }
    public int getLogicalGroupId() {
        return logicalGroupId;
    }
    public void setLogicalGroupId(int logicalGroupId) {
        this.logicalGroupId = logicalGroupId;
    }
	public String getVendorEmail() {
		return vendorEmail;
	}
	public void setVendorEmail(String vendorEmail) {
		this.vendorEmail = vendorEmail;
	}
	
	public String getFirmwareVersionType() {
		return firmwareVersionType;
	}
	public void setFirmwareVersionType(String firmwareVersionType) {
		this.firmwareVersionType = firmwareVersionType;
	}
	public String getFirmwareVersionContainString() {
		return firmwareVersionContainString;
	}
	public void setFirmwareVersionContainString(String firmwareVersionContainString) {
		this.firmwareVersionContainString = firmwareVersionContainString;
	}
	
    public String getAdSearchHealthStatus() {
        return adSearchHealthStatus;
    }
    public void setAdSearchHealthStatus(String adSearchHealthStatus) {
        this.adSearchHealthStatus = adSearchHealthStatus;
    }
	public String getEpr() {
		return epr;
	}
	public void setEpr(String epr) {
		this.epr = epr;
	}
	public String getReceiveSnmpAlert() {
	    return receiveSnmpAlert;
    }
	public void setReceiveSnmpAlert(String receiveSnmpAlert) {
	    this.receiveSnmpAlert = receiveSnmpAlert;
    }
	public String getName() {
	    return name;
    }
	public void setName(String name) {
	    this.name = name;
    }
	public String getUnhealthAcknowledgeStatus() {
	    return unhealthAcknowledgeStatus;
    }
	public void setUnhealthAcknowledgeStatus(String unhealthAcknowledgeStatus) {
	    this.unhealthAcknowledgeStatus = unhealthAcknowledgeStatus;
    }
	public int getInHierarchyGroup() {
	    return inHierarchyGroup;
    }
	
	public void setInHierarchyGroup(int inHierarchyGroup) {
	    this.inHierarchyGroup = inHierarchyGroup;
    }
}
