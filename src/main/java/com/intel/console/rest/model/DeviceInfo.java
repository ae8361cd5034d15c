/*
 * Holds one device's settings and details as boxed, settable properties: identity and parent,
 * address and protocol, login and SNMP settings, ports, power figures, OS access, layout values,
 * and lists of capabilities, firmware versions and custom attributes typed by the three nested
 * classes. Every field starts null and stays so until its setter runs. toString builds a bracketed
 * name=value text from a fixed list of the fields, skipping nulls, then places the custom
 * attributes in their own brackets before the closing one.
 */
package com.intel.console.rest.model;

import java.util.List;
import java.util.StringJoiner;

public class DeviceInfo {
	/**
	 * Boxed like every field here, so null means not set; toString relies on that to skip it.
	 */
	private Integer id;
	/**
	 * A null parent id is allowed, and nothing here checks that it names an existing device.
	 */
	private Integer parentId;
	private String name;
	private String description;
	private String protocol;
	private String deviceType;
	private String address;
	private String userName;
	private String password;
	private String key;
	/**
	 * deratedPower, nameplatePower, typicalPower, idlePower and peakPower are Integers with no
	 * range check, and nothing here relates one to another.
	 */
	private Integer deratedPower;
	private Integer nameplatePower;
	private String snmpCommunityString;
	private String snmpEncryptionPassword;
	private String snmpAuthenticationProtocol;
	private String snmpEncryptionProtocol;
	/**
	 * Ports are plain Integers; no range check, such as 1 to 65535, is made in this class.
	 */
	private Integer httpsPort;
	private Integer sshPort;
	private Boolean authenticateEntity;
	private Float size;
	private Integer location;
	private Integer typicalPower;
	private Integer idlePower;
	private Integer peakPower;
	private String model;
	private String osType;
	private String osAddress;
	private String osUserName;
	private String osPassword;
	private Integer osSshPort;
	private Boolean reportInletTemp;
	/**
	 * Kept as a String; no date parsing or format check happens in this class.
	 */
	private String birthday;
	private String customConsoleURL;
	/**
	 * width, height, startX and startY are stored as given, with no bounds or sign checks.
	 */
	private Integer width;
	private Integer height;
	private Integer startX;
	private Integer startY;
	private String epr;
	private Double weight;
	private String platformId;
	private String provisioningUser;
	/**
	 * A boxed Boolean has three states, true, false and null, and reads null until set.
	 */
	private Boolean onlyCurrentUserProvisioning;
	private String vendor;
	private Boolean offline;
	private String powerStatus;
	private String serialNumber;
	private String path;
	/**
	 * Kept apart from the capabilities list; nothing here parses one into the other.
	 */
	private String rawCapabilites;
	/**
	 * The three lists are null until set, and the getters return the stored lists themselves, not
	 * copies.
	 */
	private List<Capability> capabilities;
	private List<FirmwareVersion> firmwareVersions;
	private List<CustomAttributeItem> customAttributes;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getParentId() {
		return parentId;
	}

	public void setParentId(Integer parentId) {
		this.parentId = parentId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Integer getDeratedPower() {
		return deratedPower;
	}

	public void setDeratedPower(Integer deratedPower) {
		this.deratedPower = deratedPower;
	}

	public Integer getNameplatePower() {
		return nameplatePower;
	}

	public void setNameplatePower(Integer nameplatePower) {
		this.nameplatePower = nameplatePower;
	}

	public String getSnmpCommunityString() {
		return snmpCommunityString;
	}

	public void setSnmpCommunityString(String snmpCommunityString) {
		this.snmpCommunityString = snmpCommunityString;
	}

	public String getSnmpEncryptionPassword() {
		return snmpEncryptionPassword;
	}

	public void setSnmpEncryptionPassword(String snmpEncryptionPassword) {
		this.snmpEncryptionPassword = snmpEncryptionPassword;
	}

	public String getSnmpAuthenticationProtocol() {
		return snmpAuthenticationProtocol;
	}

	public void setSnmpAuthenticationProtocol(String snmpAuthenticationProtocol) {
		this.snmpAuthenticationProtocol = snmpAuthenticationProtocol;
	}

	public String getSnmpEncryptionProtocol() {
		return snmpEncryptionProtocol;
	}

	public void setSnmpEncryptionProtocol(String snmpEncryptionProtocol) {
		this.snmpEncryptionProtocol = snmpEncryptionProtocol;
	}

	public Integer getHttpsPort() {
		return httpsPort;
	}

	public void setHttpsPort(Integer httpsPort) {
		this.httpsPort = httpsPort;
	}

	public Integer getSshPort() {
		return sshPort;
	}

	public void setSshPort(Integer sshPort) {
		this.sshPort = sshPort;
	}

	public Boolean getAuthenticateEntity() {
		return authenticateEntity;
	}

	public void setAuthenticateEntity(Boolean authenticateEntity) {
		this.authenticateEntity = authenticateEntity;
	}

	public Float getSize() {
		return size;
	}

	public void setSize(Float size) {
		this.size = size;
	}

	public Integer getLocation() {
		return location;
	}

	public void setLocation(Integer location) {
		this.location = location;
	}

	public Integer getTypicalPower() {
		return typicalPower;
	}

	public void setTypicalPower(Integer typicalPower) {
		this.typicalPower = typicalPower;
	}

	public Integer getIdlePower() {
		return idlePower;
	}

	public void setIdlePower(Integer idlePower) {
		this.idlePower = idlePower;
	}

	public Integer getPeakPower() {
		return peakPower;
	}

	public void setPeakPower(Integer peakPower) {
		this.peakPower = peakPower;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getOsType() {
		return osType;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}

	public String getOsAddress() {
		return osAddress;
	}

	public void setOsAddress(String osAddress) {
		this.osAddress = osAddress;
	}

	public String getOsUserName() {
		return osUserName;
	}

	public void setOsUserName(String osUserName) {
		this.osUserName = osUserName;
	}

	public String getOsPassword() {
		return osPassword;
	}

	public void setOsPassword(String osPassword) {
		this.osPassword = osPassword;
	}

	public Integer getOsSshPort() {
		return osSshPort;
	}

	public void setOsSshPort(Integer osSshPort) {
		this.osSshPort = osSshPort;
	}

	public Boolean getReportInletTemp() {
		return reportInletTemp;
	}

	public void setReportInletTemp(Boolean reportInletTemp) {
		this.reportInletTemp = reportInletTemp;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getCustomConsoleURL() {
		return customConsoleURL;
	}

	public void setCustomConsoleURL(String customConsoleURL) {
		this.customConsoleURL = customConsoleURL;
	}

	public Integer getWidth() {
		return width;
	}

	public void setWidth(Integer width) {
		this.width = width;
	}

	public Integer getHeight() {
		return height;
	}

	public void setHeight(Integer height) {
		this.height = height;
	}

	public Integer getStartX() {
		return startX;
	}

	public void setStartX(Integer startX) {
		this.startX = startX;
	}

	public Integer getStartY() {
		return startY;
	}

	public void setStartY(Integer startY) {
		this.startY = startY;
	}

	public String getEpr() {
		return epr;
	}

	public void setEpr(String epr) {
		this.epr = epr;
	}

	public Double getWeight() {
		return weight;
	}

	public void setWeight(Double weight) {
		this.weight = weight;
	}

	public String getPlatformId() {
		return platformId;
	}

	public void setPlatformId(String platformId) {
		this.platformId = platformId;
	}

	public String getProvisioningUser() {
		return provisioningUser;
	}

	public void setProvisioningUser(String provisioningUser) {
		this.provisioningUser = provisioningUser;
	}

	public Boolean getOnlyCurrentUserProvisioning() {
		return onlyCurrentUserProvisioning;
	}

	public void setOnlyCurrentUserProvisioning(Boolean onlyCurrentUserProvisioning) {
		this.onlyCurrentUserProvisioning = onlyCurrentUserProvisioning;
	}

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public Boolean getOffline() {
		return offline;
	}

	public void setOffline(Boolean offline) {
		this.offline = offline;
	}

	public String getPowerStatus() {
		return powerStatus;
	}

	public void setPowerStatus(String powerStatus) {
		this.powerStatus = powerStatus;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getRawCapabilites() {
		return rawCapabilites;
	}

	public void setRawCapabilites(String rawCapabilites) {
		this.rawCapabilites = rawCapabilites;
	}

	public List<Capability> getCapabilities() {
		return capabilities;
	}

	public void setCapabilities(List<Capability> capabilities) {
		this.capabilities = capabilities;
	}

	public List<FirmwareVersion> getFirmwareVersions() {
		return firmwareVersions;
	}

	public void setFirmwareVersions(List<FirmwareVersion> firmwareVersions) {
		this.firmwareVersions = firmwareVersions;
	}

	public List<CustomAttributeItem> getCustomAttributes() {
		return customAttributes;
	}

	public void setCustomAttributes(List<CustomAttributeItem> customAttributes) {
		this.customAttributes = customAttributes;
	}

	@Override
	public String toString() {
		// Names and values alternate, so index i holds a field name and i + 1 its value. The order
		// of this array, not the field order, sets the output order. The array must keep an even
		// length, or the loop reads past its end.
		Object[] pairs = {"id", id, "parentId", parentId, "protocol", protocol, "name", name, "address", address,
				"userName", userName, "deratedPower", deratedPower, "nameplatePower", nameplatePower,
				"snmpAuthenticationProtocol", snmpAuthenticationProtocol, "snmpEncryptionProtocol", snmpEncryptionProtocol,
				"httpsPort", httpsPort, "sshPort", sshPort, "authenticateEntity", authenticateEntity, "size", size,
				"location", location, "typicalPower", typicalPower, "idlePower", idlePower, "peakPower", peakPower,
				"model", model, "osType", osType, "osAddress", osAddress, "osUserName", osUserName, "osSshPort", osSshPort,
				"description", description, "reportInletTemp", reportInletTemp, "birthday", birthday,
				"customConsoleURL", customConsoleURL, "width", width, "height", height, "startX", startX, "startY", startY,
				"epr", epr, "weight", weight, "platformId", platformId, "provisioningUser", provisioningUser,
				"offline", offline, "vendor", vendor};
		// The joiner opens with [ but adds no closing bracket, because the custom attributes go
		// inside before the final ]; with no values added it yields just [.
		StringJoiner props = new StringJoiner("; ", "[", "");
		for (int i = 0; i < pairs.length; i += 2) {
			// Null values are skipped. Fields not in the array never appear: deviceType, password,
			// key, snmpCommunityString, snmpEncryptionPassword, osPassword,
			// onlyCurrentUserProvisioning, powerStatus, serialNumber, path, rawCapabilites,
			// capabilities and firmwareVersions.
			if (pairs[i + 1] != null) {
				props.add(pairs[i] + "=" + pairs[i + 1]);
			}
		}
		StringBuilder ret = new StringBuilder(props.toString());
		// Attributes are added only for a non-null, non-empty list, as a nested [name=value; ...]
		// group placed straight after the last property with no separator.
		if (customAttributes != null && !customAttributes.isEmpty()) {
			StringJoiner custProps = new StringJoiner("; ", "[", "]");
			for (CustomAttributeItem item : customAttributes) {
				// A null name or value prints as the text null, through string concatenation.
				custProps.add(item.getCustomAttributeName() + "=" + item.getCustomAttributeValue());
			}
			ret.append(custProps);
		}
		// For example, id 5, name rack1 and one attribute owner=ops give [id=5;
		// name=rack1[owner=ops]]; with nothing set the result is [].
		return ret.append("]").toString();
	}

	/**
	 * Wraps a single capability name; the no-argument constructor leaves it null for code that
	 * sets it later.
	 */
	public static class Capability {
		private String name;

		public Capability() {
		}

		public Capability(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	/**
	 * A type and version pair for one firmware entry; either string may be null.
	 */
	public static class FirmwareVersion {
		private String type;
		private String version;

		public FirmwareVersion() {
		}

		public FirmwareVersion(String type, String version) {
			this.type = type;
			this.version = version;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getVersion() {
			return version;
		}

		public void setVersion(String version) {
			this.version = version;
		}
	}

	/**
	 * One named custom attribute value; its id is boxed and can stay null, and toString above
	 * reads only the name and the value.
	 */
	public static class CustomAttributeItem {
		private Integer id;
		private String customAttributeName;
		private String customAttributeValue;

		public CustomAttributeItem() {
		}

		public CustomAttributeItem(Integer id, String customAttributeName, String customAttributeValue) {
			this.id = id;
			this.customAttributeName = customAttributeName;
			this.customAttributeValue = customAttributeValue;
		}

		public Integer getId() {
			return id;
		}

		public void setId(Integer id) {
			this.id = id;
		}

		public String getCustomAttributeName() {
			return customAttributeName;
		}

		public void setCustomAttributeName(String customAttributeName) {
			this.customAttributeName = customAttributeName;
		}

		public String getCustomAttributeValue() {
			return customAttributeValue;
		}

		public void setCustomAttributeValue(String customAttributeValue) {
			this.customAttributeValue = customAttributeValue;
		}
	}
}
