/*
 * Holds one entity's latest readings as a QueryData array, along with identity, device, firmware,
 * placement, power and aggregate count properties. setIpAddress is the only setter that transforms
 * its input; every other setter stores its argument as given. Arrays, Dates and the InventoryData
 * are kept by reference, so a caller that mutates them later changes this response. Several fields
 * use wrapper types with a null default so that "not set" differs from zero or false.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.infrastructure.security.NoLinkFilter;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

public class GetLatestEntityDataResponse extends BaseBean {
	private static final long serialVersionUID = 4945815179507837936L;
	private int entityId;
	/**
	 * Shared with whoever passed it to setData; the setter does not copy the array, and the field
	 * is null until set.
	 */
	private QueryData[] data;

	private String entityName;
	private String entityDescription;

	private String ipAddress;
	private String assetTag;
	private String deviceType;
	private String deviceModel;
	private String protocol;
	private String capacity;
	private boolean provisioningCapable;
	private String deratedPower;
	private String entityType;

	private String origDeviceType;
	private int usePDUPwr;
	private String connector;
	private int eprAction;
	private String multiplier;
	private String externalLink;
	/**
	 * Null means no status has been set, which is distinct from false.
	 */
	private Boolean fanSpeedModelStatus = null;
	private Date fanSpeedModelBuiltTime = null;

	private String owner;
	/**
	 * Boxed so that a missing grid position reads as null, unlike the primitive location, which
	 * reads 0 when unset.
	 */
	private Integer gridRow = null;
	private Integer gridCol = null;
	private int location;

	private String firmwareVersion = null;
	private String connectorName = null;
	private String nodeStatus;
	
	private String customizedMgmtConsoleURL = null;

	private String platformId;
	private Date warranty;
	private boolean ssoCapable;

	private InventoryData inventory;

	private boolean offline;

	/**
	 * These three power tallies are independent ints; no method here keeps them consistent with
	 * each other or with total.
	 */
	private int powerOff;
	private int powerOn;
	private int powerUnknown;

	private String latestFirmwareVersions;
	/**
	 * total, disconnected, notInHierarchy and notBeingMonitered are only stored here; the bean
	 * never computes or cross-checks them.
	 */
	private int total;
	private int disconnected;
	private int notInHierarchy;
	private int notBeingMonitered;

	private int estimatorCapability;
	private int outletMonitor;
	private int outletStatus;

	private int switchPortMonitor;

	private String pwrEstimator;
	private String mgmtConsoleURL;
	private String mgmtProcessorType;
	
	private String originalCaps;
	private int capDisabled;
	
	public Integer getGridRow() {
		return gridRow;
	}
	public void setGridRow(Integer gridRow) {
		this.gridRow = gridRow;
	}
	public Integer getGridCol() {
		return gridCol;
	}
	public void setGridCol(Integer gridCol) {
		this.gridCol = gridCol;
	}
	public int getTotal() {
		return total;
	}
	public void setTotal(int total) {
		this.total = total;
	}
	public int getDisconnected() {
		return disconnected;
	}
	public void setDisconnected(int disconnected) {
		this.disconnected = disconnected;
	}
	public int getNotInHierarchy() {
		return notInHierarchy;
	}
	public void setNotInHierarchy(int notInHierarchy) {
		this.notInHierarchy = notInHierarchy;
	}
	public int getNotBeingMonitered() {
		return notBeingMonitered;
	}
	public void setNotBeingMonitered(int notBeingMonitered) {
		this.notBeingMonitered = notBeingMonitered;
	}
	public String getIpAddress() {
		return ipAddress;
	}
	public void setIpAddress(String ipAddress) {
		
		// IPv6 addresses are stored in their normalized form, anything else as given
		try {
	         // getByName parses an address literal without any lookup, but it resolves a host name
	         // through the name service, so this call can block on a name that is not a literal.
	         final InetAddress addr = InetAddress.getByName(ipAddress);
	         if (addr instanceof Inet6Address) {
	        	 // The normalized text comes from getHostAddress, which writes every group in
	        	 // lowercase without compression: "::1" becomes "0:0:0:0:0:0:0:1" and
	        	 // "2001:DB8::1" becomes "2001:db8:0:0:0:0:0:1". A host name that resolves to IPv6
	        	 // is stored as the resolved address rather than as the name.
	        	 this.ipAddress =  addr.getHostAddress();
	         }else{
	        	 this.ipAddress =  ipAddress;
	         }
	     } catch (UnknownHostException e) {
	    	 // An unresolvable name falls back to the raw string, so this setter never propagates
	    	 // UnknownHostException.
	    	 this.ipAddress =  ipAddress;
	     }
		
	}
	public String getAssetTag() {
		return assetTag;
	}
	public void setAssetTag(String assetTag) {
		this.assetTag = assetTag;
	}
	public String getDeviceType() {
		return deviceType;
	}
	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}
	public String getDeviceModel() {
		return deviceModel;
	}
	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}
	public String getProtocol() {
		return protocol;
	}
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
	public String getCapacity() {
		return capacity;
	}
	public void setCapacity(String capacity) {
		this.capacity = capacity;
	}
	public String getDeratedPower() {
		return deratedPower;
	}
	public void setDeratedPower(String deratedPower) {
		this.deratedPower = deratedPower;
	}
	public int getEntityId() {
		return entityId;
	}
	public void setEntityId(int entityId) {
		this.entityId = entityId;
	}
	public QueryData[] getData() {
		return data;
	}
	/**
	 * Stores the caller's array reference as is; a null argument is accepted.
	 */
	public void setData(QueryData[] data) {
		this.data = data;
	}
	public String getEntityName() {
		return entityName;
	}
	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}
	public String getEntityDescription() {
		return entityDescription;
	}
	public void setEntityDescription(String entityDescription) {
		this.entityDescription = entityDescription;
	}
	public String getEntityType() {
		return entityType;
	}
	public void setEntityType(String entityType) {
		this.entityType = entityType;
	}
	public int getEstimatorCapability() {
		return estimatorCapability;
	}
	public void setEstimatorCapability(int estimatorCapability) {
		this.estimatorCapability = estimatorCapability;
	}
	public int getUsePDUPwr() {
		return usePDUPwr;
	}
	public void setUsePDUPwr(int usePDUPwr) {
		this.usePDUPwr = usePDUPwr;
	}
	public int getOutletMonitor() {
		return outletMonitor;
	}
	public void setOutletMonitor(int outletMonitor) {
		this.outletMonitor = outletMonitor;
	}
	public int getOutletStatus() {
		return outletStatus;
	}
	public void setOutletStatus(int outletStatus) {
		this.outletStatus = outletStatus;
	}
	public String getPwrEstimator() {
		return pwrEstimator;
	}
	public void setPwrEstimator(String pwrEstimator) {
		this.pwrEstimator = pwrEstimator;
	}
	public String getMgmtConsoleURL() {
		return mgmtConsoleURL;
	}
	public void setMgmtConsoleURL(String mgmtConsoleURL) {
		this.mgmtConsoleURL = mgmtConsoleURL;
	}
	public String getMgmtProcessorType() {
		return mgmtProcessorType;
	}
	public void setMgmtProcessorType(String mgmtProcessorType) {
		this.mgmtProcessorType = mgmtProcessorType;
	}

	public String getConnector() {
		return connector;
	}
	public void setConnector(String connector) {
		this.connector = connector;
	}
	public String getOrigDeviceType() {
		return origDeviceType;
	}
	public void setOrigDeviceType(String origDeviceType) {
		this.origDeviceType = origDeviceType;
	}
	public int getEprAction() {
		return eprAction;
	}
	public void setEprAction(int eprAction) {
		this.eprAction = eprAction;
	}
	
	public String getOriginalCaps() {
		return originalCaps;
	}
	public void setOriginalCaps(String originalCaps) {
		this.originalCaps = originalCaps;
	}
	public int getCapDisabled() {
		return capDisabled;
	}
	public void setCapDisabled(int capDisabled) {
		this.capDisabled = capDisabled;
	}
	public void setMultiplier(String multiplier) {
		this.multiplier = multiplier;
	}
	public String getMultiplier() {
		return multiplier;
	}
	public String getExternalLink() {
		return externalLink;
	}
	public void setExternalLink(String externalLink) {
		this.externalLink = externalLink;
	}
	public Boolean getFanSpeedModelStatus() {
		return fanSpeedModelStatus;
	}
	public void setFanSpeedModelStatus(Boolean fanSpeedModelStatus) {
		this.fanSpeedModelStatus = fanSpeedModelStatus;
	}
	public Date getFanSpeedModelBuiltTime() {
		return fanSpeedModelBuiltTime;
	}
	public void setFanSpeedModelBuiltTime(Date fanSpeedModelBuiltTime) {
		this.fanSpeedModelBuiltTime = fanSpeedModelBuiltTime;
	}
	public String getOwner() {
		return owner;
	}
	public void setOwner(String owner) {
		this.owner = owner;
	}
	public int getLocation() {
		return location;
	}
	public void setLocation(int location) {
		this.location = location;
	}
	public String getFirmwareVersion() {
		return firmwareVersion;
	}
	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}
	public String getConnectorName() {
		return connectorName;
	}
	public void setConnectorName(String connectorName) {
		this.connectorName = connectorName;
	}

	public String getNodeStatus() {
		return nodeStatus;
	}

	public void setNodeStatus(String nodeStatus) {
		this.nodeStatus = nodeStatus;
	}

	/**
	 * This is the only getter in the class annotated NoLinkFilter; getMgmtConsoleURL and
	 * getExternalLink carry no annotation, so moving a URL between these fields changes how that
	 * annotation applies to it.
	 */
	@NoLinkFilter
	public String getCustomizedMgmtConsoleURL() {
		return customizedMgmtConsoleURL;
	}

	public void setCustomizedMgmtConsoleURL(String customizedMgmtConsoleURL) {
		this.customizedMgmtConsoleURL = customizedMgmtConsoleURL;
	}

	public InventoryData getInventory() {
		return inventory;
	}

	/**
	 * Kept by reference, so the caller and this response share one InventoryData.
	 */
	public void setInventory(InventoryData inventory) {
		this.inventory = inventory;
	}

	public boolean isProvisioningCapable() {
		return provisioningCapable;
	}

	public void setProvisioningCapable(boolean provisioningCapable) {
		this.provisioningCapable = provisioningCapable;
	}
	public String getPlatformId() {
		return platformId;
	}
	public void setPlatformId(String platformId) {
		this.platformId = platformId;
	}

	public int getSwitchPortMonitor() {
		return switchPortMonitor;
	}

	public void setSwitchPortMonitor(int switchPortMonitor) {
		this.switchPortMonitor = switchPortMonitor;
	}

	public Date getWarranty() {
		return warranty;
	}

	/**
	 * The Date is stored by reference, so mutating it afterwards also changes the warranty seen
	 * here.
	 */
	public void setWarranty(Date warranty) {
		this.warranty = warranty;
	}
	public boolean isOffline() {
		return offline;
	}
	public void setOffline(boolean offline) {
		this.offline = offline;
	}
	
	public boolean isSsoCapable() {
		return ssoCapable;
	}
	public void setSsoCapable(boolean ssoCapable) {
		this.ssoCapable = ssoCapable;
	}
	public String getLatestFirmwareVersions() {
		return latestFirmwareVersions;
	}
	
	public void setLatestFirmwareVersions(String latestFirmwareVersions) {
		this.latestFirmwareVersions = latestFirmwareVersions;
	}
	public int getPowerOff() {
		return powerOff;
	}
	public void setPowerOff(int powerOff) {
		this.powerOff = powerOff;
	}
	public int getPowerOn() {
		return powerOn;
	}
	public void setPowerOn(int powerOn) {
		this.powerOn = powerOn;
	}
	public int getPowerUnknown() {
		return powerUnknown;
	}
	public void setPowerUnknown(int powerUnknown) {
		this.powerUnknown = powerUnknown;
	}
}
