/*
 * Wraps an EntityDiscoverInfo and adds an SNMP version, an entity id and an added time. Most
 * accessors read or write straight through to the wrapped object, so changes made here show up in
 * it and the other way round. Those delegating accessors throw NullPointerException if the wrapped
 * object is null.
 */
package com.intel.console.server.dcModeling;

import com.intel.dcm.api.helpers.EntityDiscoverInfo;

import java.sql.Timestamp;

public class EntityDiscoverInfoExtend
{
	protected String snmpVersion;
	/**
	 * Shared, not copied; setDiscoveryInfo changes which object the later delegating calls reach.
	 */
	protected EntityDiscoverInfo discoveryInfo;
	/**
	 * Not set by the constructor, so it stays 0 until setEntityId is called; addedTime likewise
	 * stays null until set.
	 */
	protected int entityId;
	protected Timestamp addedTime;
	
	public EntityDiscoverInfoExtend(EntityDiscoverInfo discoveryInfo, String snmpVersion)
	{
		this.discoveryInfo = discoveryInfo;
		this.snmpVersion = snmpVersion;
	}
	/**
	 * The SNMP version lives in this class, not in the wrapped info, so replacing the wrapped
	 * object leaves it unchanged.
	 */
	public String getSnmpVersion() {
		return snmpVersion;
	}

	
	
	public EntityDiscoverInfo getDiscoveryInfo() {
		return discoveryInfo;
	}
	public void setDiscoveryInfo(EntityDiscoverInfo discoveryInfo) {
		this.discoveryInfo = discoveryInfo;
	}
	
	public String getAddress() {
		return discoveryInfo.getAddress();
	}
	public void setAddress(String address) {
		discoveryInfo.setAddress(address);
	}
	public String getConnectorName() {
		return discoveryInfo.getConnectorName();
	}
	public void setConnectorName(String connectorName) {
		discoveryInfo.setConnectorName(connectorName);
	}
	public String getDeviceType() {
		return discoveryInfo.getDeviceType();
	}
	public void setDeviceType(String deviceType) {
		discoveryInfo.setDeviceType(deviceType);
	}
	public String getPlatformId() {
		return discoveryInfo.getPlatformId();
	}
	public void setPlatformId(String platformId) {
		discoveryInfo.setPlatformId(platformId);
	}
	public String getModel() {
		return discoveryInfo.getModel();
	}
	public void setModel(String model) {
		discoveryInfo.setModel(model);
	}
	public String getAssetTag() {
		return discoveryInfo.getAssetTag();
	}
	public void setAssetTag(String assetTag) {
		discoveryInfo.setAssetTag(assetTag);
	}
	public String getNodeCaps() {
		return discoveryInfo.getNodeCaps();
	}
	public void setNodeCaps(String nodeCaps) {
		discoveryInfo.setNodeCaps(nodeCaps);
	}
	public String getSerialNumber() {
		return discoveryInfo.getSerialNumber();
	}
	public void setSerialNumber(String serialNumber) {
		discoveryInfo.setSerialNumber(serialNumber);
	}
	public String getDistinguishedName() {
		return discoveryInfo.getDistinguishedName();
	}
	public void setDistinguishedName(String distinguishedName) {
		discoveryInfo.setDistinguishedName(distinguishedName);
	}
	public String getName() {
		return discoveryInfo.getName();
	}

	public void setName(String name) {
		discoveryInfo.setName(name);
	}
	public void setSnmpVersion(String snmpVersion) {
		this.snmpVersion = snmpVersion;
	}
	public int getEntityId() {
		return entityId;
	}
	public void setEntityId(int id)
	{
		this.entityId = id;
	}
	/**
	 * There is no matching setter here, so the processor type changes only through the wrapped
	 * object.
	 */
	public String getProcessorType()
	{
		return discoveryInfo.getProcessorType();
	}
	
	public Timestamp getAddedTime() {
			return addedTime;
	}
	
	public void setAddedTime(Timestamp addedTime) {
		this.addedTime = addedTime;
	}
}
