/*
 * Holds the request data for adding or editing one or more devices: target ids, naming and network
 * fields, protocol type with its property list, placement under a parent and on a grid, power and
 * weight figures, tenant ownership and a map of custom attributes. Each getter returns its field
 * as stored and each setter overwrites it, so any checking beyond the field initializers happens
 * in callers. Arrays and the map are kept by reference, so later changes a caller makes to them
 * show through this object.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.PropertyBean;
import com.intel.console.server.infrastructure.security.AntiXSSIt;

import java.util.HashMap;
import java.util.Map;

public class AddEditDeviceInfo extends BaseBean {
	private static final long serialVersionUID = -6013758119635452999L;
	/**
	 * Left null until setIds; readers must handle a missing array, and an empty array stays empty.
	 */
	private int[] ids;
	/**
	 * Stored apart from ids; nothing in this class matches its length to ids or to any other
	 * array.
	 */
	private boolean[] blades;
	private String name;
	private String type;
	private String model;
	private String ip;
	private String hostname;
	private String protocolType;
	private PropertyBean[] protocolInfo;
	private boolean toHierarchy = false;
	private int toParentId;
	private double size;
	private boolean sizeUserSpecified;
	private int location;
	private int deratedPower;
	private int nameplatePower;
	private String description;
	private int eprUserAction;
	private String reportInletTemp;
	private double weight;
	private int gridCountX;
	private int gridCountY;
	private int startGridX;
	private int startGridY;
	private boolean multi;
	/**
	 * Starts as an empty string rather than null, so a caller that never sets it still gets a
	 * usable value; setInfoTypeString(null) undoes that.
	 */
	private String infoTypeString = "";
	private boolean onlyOptionalEdit = false;
	/**
	 * Starts at -1 rather than 0, like tenantOwnerId below, so a value that was never set can be
	 * told apart from an explicit zero.
	 */
	private int age = -1;
	/**
	 * hasTenantOwner and tenantOwnerId have separate setters and neither updates the other, so the
	 * flag can be false while an id is set, or the reverse.
	 */
	private boolean hasTenantOwner = false;
	private int tenantOwnerId = -1;
	private String connectorName = "";
	private boolean isParentUcsChassis = false;
	private boolean isParentOneviewChassis = false;
	private boolean containUcsChassisOrChild = false;
	/**
	 * Starts as a zero-length array, so getContainDeviceType returns a non-null array unless a
	 * caller passes null to the setter.
	 */
	private String[] containDeviceType = new String [0];
	private String platformId;
	/**
	 * Starts as an empty HashMap; the getter hands out this same map, so entries put through it
	 * change this bean directly.
	 */
	private Map<String, String> customAttributes = new HashMap<String, String>();
	private int offlineMode;
	private int provisioningUser;
	private String vendor;

	public String[] getContainDeviceType() {
		return containDeviceType;
	}

	public void setContainDeviceType(String[] containDeviceType) {
		this.containDeviceType = containDeviceType;
	}

	/**
	 * The field is named multi, so the bean property read here is multi even though the setter's
	 * parameter is called isMulti.
	 */
	@AntiXSSIt
	public boolean isMulti() {
		return multi;
	}

	public void setMulti(boolean isMulti) {
		this.multi = isMulti;
	}

	@AntiXSSIt
	public String getInfoTypeString() {
		return infoTypeString;
	}

	public void setInfoTypeString(String infoTypeString) {
		this.infoTypeString = infoTypeString;
	}

	@AntiXSSIt
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@AntiXSSIt
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@AntiXSSIt
	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	@AntiXSSIt
	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	@AntiXSSIt
	public String getProtocolType() {
		return protocolType;
	}

	public void setProtocolType(String protocolType) {
		this.protocolType = protocolType;
	}

	/**
	 * Returns the stored array itself, not a copy; writing into its elements changes this bean.
	 */
	public PropertyBean[] getProtocolInfo() {
		return protocolInfo;
	}

	public void setProtocolInfo(PropertyBean[] protocolInfo) {
		this.protocolInfo = protocolInfo;
	}

	public double getSize() {
		return size;
	}

	/**
	 * Setting a size does not mark it as user specified; that flag changes only through
	 * setSizeUserSpecified.
	 */
	public void setSize(double size) {
		this.size = size;
	}

	public int getDeratedPower() {
		return deratedPower;
	}

	public void setDeratedPower(int deratedPower) {
		this.deratedPower = deratedPower;
	}

	public int getNameplatePower() {
		return nameplatePower;
	}

	public void setNameplatePower(int nameplatePower) {
		this.nameplatePower = nameplatePower;
	}

	@AntiXSSIt
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int[] getIds() {
		return ids;
	}

	public void setIds(int[] ids) {
		this.ids = ids;
	}

	public int getLocation() {
		return location;
	}

	public void setLocation(int location) {
		this.location = location;
	}

	@AntiXSSIt
	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public boolean isToHierarchy() {
		return toHierarchy;
	}

	public void setToHierarchy(boolean toHierarchy) {
		this.toHierarchy = toHierarchy;
	}

	public int getEprUserAction() {
		return eprUserAction;
	}

	public void setEprUserAction(int eprUserAction) {
		this.eprUserAction = eprUserAction;
	}

	public String getReportInletTemp() {
		return reportInletTemp;
	}

	public void setReportInletTemp(String reportInletTemp) {
		this.reportInletTemp = reportInletTemp;
	}

	public int getGridCountX() {
		return gridCountX;
	}

	public void setGridCountX(int gridCountX) {
		this.gridCountX = gridCountX;
	}

	public int getGridCountY() {
		return gridCountY;
	}

	public void setGridCountY(int gridCountY) {
		this.gridCountY = gridCountY;
	}

	public int getStartGridX() {
		return startGridX;
	}

	public void setStartGridX(int startGridX) {
		this.startGridX = startGridX;
	}

	public int getStartGridY() {
		return startGridY;
	}

	public void setStartGridY(int startGridY) {
		this.startGridY = startGridY;
	}

	public boolean[] getBlades() {
		return blades;
	}

	public void setBlades(boolean[] blades) {
		this.blades = blades;
	}


	public boolean isOnlyOptionalEdit() {
		return onlyOptionalEdit;
	}

	public void setOnlyOptionalEdit(boolean onlyOptionalEdit) {
		this.onlyOptionalEdit = onlyOptionalEdit;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	/**
	 * With the is prefix and a field named hasTenantOwner, the bean property is hasTenantOwner,
	 * read through isHasTenantOwner.
	 */
	public boolean isHasTenantOwner() {
		return hasTenantOwner;
	}

	public void setHasTenantOwner(boolean hasTenantOwner) {
		this.hasTenantOwner = hasTenantOwner;
	}

	public int getTenantOwnerId() {
		return tenantOwnerId;
	}

	public void setTenantOwnerId(int tenantOwnerId) {
		this.tenantOwnerId = tenantOwnerId;
	}

	public String getConnectorName() {
		return connectorName;
	}

	public void setConnectorName(String connectorName) {
		this.connectorName = connectorName;
	}

	/**
	 * The field name starts with is, but the accessor pair is isParentUcsChassis and
	 * setParentUcsChassis, so the bean property is parentUcsChassis.
	 */
	public boolean isParentUcsChassis() {
		return isParentUcsChassis;
	}

	public void setParentUcsChassis(boolean isParentUcsChassis) {
		this.isParentUcsChassis = isParentUcsChassis;
	}

	public boolean isContainUcsChassisOrChild() {
		return containUcsChassisOrChild;
	}

	public void setContainUcsChassisOrChild(boolean containUcsChassisOrChild) {
		this.containUcsChassisOrChild = containUcsChassisOrChild;
	}

	public Map<String, String> getCustomAttributes() {
		return customAttributes;
	}

	/**
	 * Replaces the default map outright; passing null makes getCustomAttributes return null
	 * afterwards.
	 */
	public void setCustomAttributes(Map<String, String> customAttributes) {
		this.customAttributes = customAttributes;
	}

	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}

	public String getPlatformId() {
		return platformId;
	}

	public void setPlatformId(String platformId) {
		this.platformId = platformId;
	}

	public int getToParentId() {
		return toParentId;
	}

	/**
	 * toParentId is kept whatever toHierarchy holds; neither setter checks or changes the other.
	 */
	public void setToParentId(int toParentId) {
		this.toParentId = toParentId;
	}

	public boolean isSizeUserSpecified() {
		return sizeUserSpecified;
	}

	public void setSizeUserSpecified(boolean sizeUserSpecified) {
		this.sizeUserSpecified = sizeUserSpecified;
	}

	public int getOfflineMode() {
		return offlineMode;
	}

	public void setOfflineMode(int offlineMode) {
		this.offlineMode = offlineMode;
	}

	public int getProvisioningUser() {
		return provisioningUser;
	}

	public void setProvisioningUser(int provisioningUser) {
		this.provisioningUser = provisioningUser;
	}

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	/**
	 * Same naming as the UCS chassis flag: the bean property is parentOneviewChassis while the
	 * field keeps the is prefix.
	 */
	public boolean isParentOneviewChassis() {
		return isParentOneviewChassis;
	}

	public void setParentOneviewChassis(boolean isParentOneviewChassis) {
		this.isParentOneviewChassis = isParentOneviewChassis;
	}

}
