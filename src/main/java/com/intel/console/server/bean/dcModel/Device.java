/*
 * Holds the state of one managed device as a mutable bean. That state covers identity, network
 * addresses and ports, group and room placement, power and health readings, firmware versions,
 * firmware update progress and custom per-device values. Most members are plain getter and setter
 * pairs that store and return references directly, with no validation. Only clone and the firmware
 * result message reader add logic: the reader rewrites one marker message into readable text,
 * while getFirmwareUpdateOriginMsg returns the stored text unchanged. Fields declared without an
 * access modifier are package-private, so classes in this package can read or write them without
 * going through the setters.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.IpString;
import com.intel.console.server.bean.policyControl.EPRActionInfo;
import com.intel.console.server.infrastructure.security.NoLinkFilter;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class Device extends BaseBean implements Cloneable{

	/**
	 * Pins the serialization version so Java serialization does not derive one from the class
	 * shape; adding or removing fields does not change it.
	 */
	private static final long serialVersionUID = 9011815689360354471L;
	
	/**
	 * Makes a copy through super.clone(). When that is Object's implementation, the copy is
	 * shallow: arrays, the custom value map, the firmware list, the Dates and the IpString stay
	 * shared with the original.
	 */
	@Override
	public Object clone(){
		Device ret=null;
		try {
			// The cast holds because super.clone() returns an object of this instance's runtime
			// class, which is Device or a subclass.
			ret=(Device) super.clone();
		} catch (CloneNotSupportedException e) {
			// The exception is only printed, so ret keeps its initial null and callers get null
			// back instead of an exception.
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Package-private from here through entityPath, so any class in this package can assign these
	 * fields directly and skip the setters.
	 */
	int deviceId;
	String name;
	IpString ipAddress;
	String assetTag;
	String type;
	String deviceType;
	String entityType;
	String model;
	String fullGroup;
	String room;
	String group;
	String protocol;
	String capability;
	String rawCapability;
	/**
	 * Starts at -1 rather than the int default of 0, so a device whose derated power is never set
	 * reports -1 from getDeratedPower.
	 */
	int deratedPower = -1;
	String description;
	String processorType;
	String consoleURL;
	String customConsoleURL;
	String powerStatus;
	String osAddress;
	String osUsername;
	String osType;
	String commStatus;
	String bmcGuid;
	String unhealthyDesc;
	private String customizedInfo;
	/**
	 * The boxed fields from here through size can be null until set, unlike the primitive fields
	 * that default to 0 or false; a caller that unboxes a null getter result into a primitive gets
	 * a NullPointerException.
	 */
	Boolean authenticateEntity;
	String birthDay;
	Integer httpsPort;
	Integer sshPort;
	Integer location;
	Integer nameplatePower;
	Integer osSshPort;
	Boolean reportIntletTemp;
	Float size;
	String powerEstimator;
	/**
	 * Stored and returned as the same array object, so writes into the returned array change this
	 * device's path as well.
	 */
	Integer[] entityPath;
	/**
	 * Date is mutable and its reference is shared with whoever set it or reads it back, so
	 * changing that Date changes this field too.
	 */
	private Date latestTime;
	private double weight;
	
	/**
	 * The explicit false is the same as the boolean default; the field only becomes true through
	 * setHasHealthCap.
	 */
	private boolean hasHealthCap = false;
	private String bmcVersion;
	private String biosVersion;
	private String sdrVersion;
	private String meVersion;
	private int firmwareUpdateResult;
	private String firmwareUpdateResultMsg;
	private String redfishTaskState;
	private String redfishTaskStatus;
	/**
	 * Null until setCustomValues is called; the map is kept by reference, so later changes by the
	 * caller are visible here.
	 */
	private Map<String, String> customValues;
	private boolean firmwareUpdateStatus;
	
	private String provisioningCapable;
	private int tenantId;
	private String platformId;
	private String healthStatus;
	private Date healthDataTimestamp;
	/**
	 * Each list element is a String array. The list is stored by reference with no check on the
	 * array lengths.
	 */
	private List<String[]> componentFirmwares;
	private boolean receiveSnmpAlert=false;
	private boolean offline;
	private String latestFirmwareVersions;
	private EPRActionInfo eprInfo;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public IpString getIpAddress() {
		return ipAddress;
	}
	public void setIpAddress(IpString ipAddress) {
		this.ipAddress = ipAddress;
	}
	public String getAssetTag() {
		return assetTag;
	}
	public void setAssetTag(String assetTag) {
		this.assetTag = assetTag;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getEntityType() {
		return entityType;
	}
	public void setEntityType(String entityType) {
		this.entityType = entityType;
	}
	public String getModel() {
		return model;
	}
	public void setModel(String model) {
		this.model = model;
	}
	public String getFullGroup() {
		return fullGroup;
	}
	public void setFullGroup(String fullGroup) {
		this.fullGroup = fullGroup;
	}
	public String getGroup() {
		return group;
	}
	public void setGroup(String group) {
		this.group = group;
	}
	public String getProtocol() {
		return protocol;
	}
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
	public String getCapability() {
		return capability;
	}
	public void setCapability(String capability) {
		this.capability = capability;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public int getDeratedPower() {
		return deratedPower;
	}
	public void setDeratedPower(int deratedPower) {
		this.deratedPower = deratedPower;
	}
	public int getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}
	public Integer[] getEntityPath() {
		return entityPath;
	}
	public void setEntityPath(Integer[] entityPath) {
		this.entityPath = entityPath;
	}
	public String getProcessorType() {
		return processorType;
	}
	public void setProcessorType(String processorType) {
		this.processorType = processorType;
	}
	public String getConsoleURL() {
		return consoleURL;
	}
	public void setConsoleURL(String consoleURL) {
		this.consoleURL = consoleURL;
	}
	
	public String getPowerStatus() {
		return powerStatus;
	}
	public void setPowerStatus(String powerStatus) {
		this.powerStatus = powerStatus;
	}
	public String getOsAddress() {
		return osAddress;
	}
	public void setOsAddress(String osAddress) {
		this.osAddress = osAddress;
	}
	public String getOsUsername() {
		return osUsername;
	}
	public void setOsUsername(String osUsername) {
		this.osUsername = osUsername;
	}
	public String getOsType() {
		return osType;
	}
	public void setOsType(String osType) {
		this.osType = osType;
	}
	public String getCommStatus() {
		return commStatus;
	}
	public void setCommStatus(String commStatus) {
		this.commStatus = commStatus;
	}
	public String getBmcGuid() {
		return bmcGuid;
	}
	public void setBmcGuid(String bmcGuid) {
		this.bmcGuid = bmcGuid;
	}
	public Date getLatestTime() {
		return latestTime;
	}
	/**
	 * Keeps the given Date reference as it is, without copying it.
	 */
	public void setLatestTime(Date latestAvailableTime) {
		this.latestTime = latestAvailableTime;
	}
	/**
	 * Reads hasHealthCap; the getter name is formed by prefixing the field name with "is".
	 */
	public boolean isHasHealthCap() {
		return hasHealthCap;
	}
	public void setHasHealthCap(boolean hasHealthCap) {
		this.hasHealthCap = hasHealthCap;
	}
	public String getCustomizedInfo() {
		return customizedInfo;
	}
	public void setCustomizedInfo(String customizedInfo) {
		this.customizedInfo = customizedInfo;
	}
	public String getDeviceType() {
		return deviceType;
	}
	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}
	public String getBiosVersion() {
		return biosVersion;
	}
	public void setBiosVersion(String biosVersion) {
		this.biosVersion = biosVersion;
	}
	public String getSdrVersion() {
		return sdrVersion;
	}
	public void setSdrVersion(String sdrVersion) {
		this.sdrVersion = sdrVersion;
	}
	public String getMeVersion() {
		return meVersion;
	}
	public void setMeVersion(String meVersion) {
		this.meVersion = meVersion;
	}
	public String getBmcVersion() {
		return bmcVersion;
	}
	public void setBmcVersion(String bmcVersion) {
		this.bmcVersion = bmcVersion;
	}
	public int getFirmwareUpdateResult() {
		return firmwareUpdateResult;
	}
	public void setFirmwareUpdateResult(int firmwareUpdateResult) {
		this.firmwareUpdateResult = firmwareUpdateResult;
	}
	/**
	 * Returns the stored result message, except that a message containing the fixed marker literal
	 * below is replaced by the readable text "Task is cancelled.". The whole message is replaced,
	 * including any text around the marker. Use getFirmwareUpdateOriginMsg when the exact stored
	 * text is needed.
	 */
	public String getFirmwareUpdateResultMsg() {
		// Checks for null first so that contains is never called on a missing message; a null
		// message is returned as null.
		if(this.firmwareUpdateResultMsg != null && this.firmwareUpdateResultMsg.contains("T!=a!=s!=k !=i!=s !=C!=a!=n!=c!=e!=l!=l!=e!=d!=.")){
			return "Task is cancelled.";
		}
		return firmwareUpdateResultMsg;
	}
	/**
	 * Returns the raw stored message without the cancelled-marker substitution.
	 */
	public String getFirmwareUpdateOriginMsg(){
		return this.firmwareUpdateResultMsg;
	}
	public void setFirmwareUpdateResultMsg(String firmwareUpdateResultMsg) {
		this.firmwareUpdateResultMsg = firmwareUpdateResultMsg;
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
	
	public String getRawCapability() {
		return rawCapability;
	}
	public void setRawCapability(String rawCapability) {
		this.rawCapability = rawCapability;
	}
	@NoLinkFilter
	public String getCustomConsoleURL() {
		return customConsoleURL;
	}
	public void setCustomConsoleURL(String customConsoleURL) {
		this.customConsoleURL = customConsoleURL;
	}
	public Map<String, String> getCustomValues() {
		return customValues;
	}
	public void setCustomValues(Map<String, String> customValues) {
		this.customValues = customValues;
	}

	/**
	 * Both isFirmwareUpdateStatus and getFirmwareUpdateStatus read the same field. Tools that look
	 * for either accessor name therefore see the same value.
	 */
	public boolean isFirmwareUpdateStatus() {
		return firmwareUpdateStatus;
	}
	
	public boolean getFirmwareUpdateStatus() {
		return firmwareUpdateStatus;
	}
	
	public void setFirmwareUpdateStatus(boolean firmwareUpdateStatus) {
		this.firmwareUpdateStatus = firmwareUpdateStatus;
	}
	public String getUnhealthyDesc() {
		return unhealthyDesc;
	}
	public void setUnhealthyDesc(String unhealthyDesc) {
		this.unhealthyDesc = unhealthyDesc;
	}
	public Boolean getAuthenticateEntity() {
		return authenticateEntity;
	}
	public void setAuthenticateEntity(Boolean authenticateEntity) {
		this.authenticateEntity = authenticateEntity;
	}
	public String getBirthDay() {
		return birthDay;
	}
	public void setBirthDay(String birthDay) {
		this.birthDay = birthDay;
	}
	public Integer getHttpsPort() {
		return httpsPort;
	}
	public void setHttpsPort(Integer httpsPort) {
		this.httpsPort = httpsPort;
	}
	public Integer getLocation() {
		return location;
	}
	public void setLocation(Integer location) {
		this.location = location;
	}
	public Integer getNameplatePower() {
		return nameplatePower;
	}
	public void setNameplatePower(Integer nameplatePower) {
		this.nameplatePower = nameplatePower;
	}
	public Integer getOsSshPort() {
		return osSshPort;
	}
	public void setOsSshPort(Integer osSshPort) {
		this.osSshPort = osSshPort;
	}
	public Boolean getReportIntletTemp() {
		return reportIntletTemp;
	}
	public void setReportIntletTemp(Boolean reportIntletTemp) {
		this.reportIntletTemp = reportIntletTemp;
	}
	public Float getSize() {
		return size;
	}
	public void setSize(Float size) {
		this.size = size;
	}
	public Integer getSshPort() {
		return sshPort;
	}
	public void setSshPort(Integer sshPort) {
		this.sshPort = sshPort;
	}
	public String getPowerEstimator() {
		return powerEstimator;
	}
	public void setPowerEstimator(String powerEstimator) {
		this.powerEstimator = powerEstimator;
	}
	public String getRoom() {
		return room;
	}
	public void setRoom(String room) {
		this.room = room;
	}
	public double getWeight() {
		return weight;
	}
	public void setWeight(double weight) {
		this.weight = weight;
	}
	public int getTenantId() {
		return tenantId;
	}
	public void setTenantId(int tenantId) {
		this.tenantId = tenantId;
	}
	public String getProvisioningCapable() {
		return provisioningCapable;
	}
	public void setProvisioningCapable(String provisioningCapable) {
		this.provisioningCapable = provisioningCapable;
	}
	public String getPlatformId() {
		return platformId;
	}
	public void setPlatformId(String platformId) {
		this.platformId = platformId;
	}
	public String getHealthStatus() {
		return healthStatus;
	}
	public void setHealthStatus(String healthStatus) {
		this.healthStatus = healthStatus;
	}
	public Date getHealthDataTimestamp() {
		return healthDataTimestamp;
	}
	public void setHealthDataTimestamp(Date healthDateTimestamp) {
		this.healthDataTimestamp = healthDateTimestamp;
	}
	/**
	 * Returns the stored list itself, or null if it was never set.
	 */
	public List<String[]> getComponentFirmwares() {
		return componentFirmwares;
	}
	public void setComponentFirmwares(List<String[]> componentFirmwares) {
		this.componentFirmwares = componentFirmwares;
	}
	public boolean isReceiveSnmpAlert() {
		return receiveSnmpAlert;
	}
	public void setReceiveSnmpAlert(boolean receiveSnmpAlert) {
		this.receiveSnmpAlert = receiveSnmpAlert;
	}
	public boolean isOffline() {
		return offline;
	}
	public void setOffline(boolean offline) {
		this.offline = offline;
	}
	public String getLatestFirmwareVersions() {
		return latestFirmwareVersions;
	}
	public void setLatestFirmwareVersions(String latestFirmwareVersions) {
		this.latestFirmwareVersions = latestFirmwareVersions;
	}
	public EPRActionInfo getEprInfo() {
		return eprInfo;
	}
	public void setEprInfo(EPRActionInfo eprInfo) {
		this.eprInfo = eprInfo;
	}
	
}
