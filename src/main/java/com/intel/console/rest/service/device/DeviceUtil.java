/*
 * Converts device data between the REST DeviceInfo model, the stored Device bean and the RowData
 * used for import, and checks add and update requests before they are applied. The validators
 * throw RestException with a specific ErrorCode on the first failing rule. validateAdd and
 * validateUpdate both call validateBasicInfo and validateParentType, which query DcmStub for
 * entity types. Several helpers read and rewrite the customized-info string of an entity through
 * CustomizedInfo, always built with the same pair and field separators. User lookups go through
 * UserMgmtHandler and map any failure to null or -1.
 */
package com.intel.console.rest.service.device;

import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.DeviceInfo;
import com.intel.console.rest.model.DeviceInfo.Capability;
import com.intel.console.rest.model.DeviceInfo.CustomAttributeItem;
import com.intel.console.rest.model.DeviceInfo.FirmwareVersion;
import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.bean.policyControl.EPRActionInfo;
import com.intel.console.server.bean.setting.UserInfo;
import com.intel.console.server.dcModeling.ConsoleProtocolType;
import com.intel.console.server.dcModeling.CustomAttributeHandler;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.dcModeling.WeightUtil;
import com.intel.console.server.excelimport.RowData;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.CustomizedInfo;
import com.intel.console.server.global.DeviceType;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.login.UserMgmtHandler;
import com.intel.console.server.policycontrol.PolicyControl;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.constants.CustomAttributeType;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.ProtocolType;
import com.intel.dcm.api.helpers.CustomAttributeDef;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;
import com.intel.dcm.intf.plugin.helpers.Vendor;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceUtil {
	
	/**
	 * OS type names accepted by isInbandOsType, compared without regard to case.
	 */
	public static final String ESX = "ESX";
	public static final String LINUX = "LINUX";
	public static final String WINDOWS = "WINDOWS";
	public static final String XEN = "XEN";
	
	/**
	 * Separators passed to every CustomizedInfo built here: one between key/value pairs, one
	 * between a key and its value; readers and writers must use the same pair.
	 */
	public static final String COUPLE_SEPARATOR = "\u28ff";
	public static final String FIELD_SEPARATOR = "\u2800";
	
	/**
	 * Firmware type label given to the BMC version when convertDeviceInfo builds its firmware
	 * list.
	 */
	public static final String DEFAULT_FIRMWARETYPE = "MGMT_MODULE";
	
	/**
	 * Builds an import row from a REST request; a null request gives an empty row rather than an
	 * error.
	 */
	public static RowData convertDeviceInfoForImport(DeviceInfo deviceInfo) {
		RowData ret = new RowData();
		if(deviceInfo == null) {
			return ret;
		}
		
		ret.setAddress(deviceInfo.getAddress());
		
		// The Boolean is written as the literal text "True" or "False"; a null leaves the field
		// unset.
		if(deviceInfo.getAuthenticateEntity() != null) {
			ret.setAuthenticateEntity(deviceInfo.getAuthenticateEntity() ? "True" : "False");
		}
		
		ret.setBirthday(deviceInfo.getBirthday());
		ret.setCustomConsoleURL(deviceInfo.getCustomConsoleURL());
		// Numeric fields are stringified only when present, so absent values stay null in the row
		// instead of becoming "null".
		if(deviceInfo.getDeratedPower() != null) {
			ret.setDeratedPower(deviceInfo.getDeratedPower().toString());
		}
		ret.setDescription(deviceInfo.getDescription());
		if(deviceInfo.getHttpsPort() != null) {
			ret.setHttpsPort(deviceInfo.getHttpsPort().toString());
		}
		if(deviceInfo.getIdlePower() != null) {
			ret.setIdlePower(deviceInfo.getIdlePower().toString());
		}
		ret.setKey(deviceInfo.getKey());
		if(deviceInfo.getLocation() != null) {
			ret.setLocation(deviceInfo.getLocation().toString());
		}
		ret.setModel(deviceInfo.getModel());
		ret.setName(deviceInfo.getName());
		if(deviceInfo.getNameplatePower() != null) {
			ret.setNamePlatePower(deviceInfo.getNameplatePower().toString());
		}
		ret.setOsaddress(deviceInfo.getOsAddress());
		ret.setOspassword(deviceInfo.getOsPassword());
		ret.setOstype(deviceInfo.getOsType());
		ret.setOsusername(deviceInfo.getOsUserName());
		if(deviceInfo.getOsSshPort() != null) {
			ret.setOsSshPort(deviceInfo.getOsSshPort().toString());
		}
		ret.setPassword(deviceInfo.getPassword());
		if(deviceInfo.getPeakPower() != null) {
			ret.setPeakPower(deviceInfo.getPeakPower().toString());
		}
		if(deviceInfo.getSize() != null) {
			ret.setSize(deviceInfo.getSize().toString());
		}
		ret.setSnmpAuthenticationProtocol(deviceInfo.getSnmpAuthenticationProtocol());
		ret.setSnmpCommunityString(deviceInfo.getSnmpCommunityString());
		ret.setSnmpEncryptionPassword(deviceInfo.getSnmpEncryptionPassword());
		ret.setSnmpEncryptionProtocol(deviceInfo.getSnmpEncryptionProtocol());
		if(deviceInfo.getSshPort() != null) {
			ret.setSshPort(deviceInfo.getSshPort().toString());
		}
		// The request's protocol is stored in the row's type field.
		ret.setType(deviceInfo.getProtocol());
		if(deviceInfo.getTypicalPower() != null) {
			ret.setTypicalPower(deviceInfo.getTypicalPower().toString());
		}
		ret.setUsername(deviceInfo.getUserName());
		if(deviceInfo.getWidth() != null) {
			ret.setWidth(deviceInfo.getWidth().toString());
		}
		if(deviceInfo.getHeight() != null) {
			ret.setHeight(deviceInfo.getHeight().toString());
		}
		if(deviceInfo.getStartX() != null) {
			ret.setStartX(deviceInfo.getStartX().toString());
		}
		if(deviceInfo.getStartY() != null) {
			ret.setStartY(deviceInfo.getStartY().toString());
		}
		if(deviceInfo.getReportInletTemp() != null) {
			ret.setReportIntletTemp(deviceInfo.getReportInletTemp().toString());
		}
		ret.setEpr(deviceInfo.getEpr());
		// A blank or whitespace-only platform id is treated as absent and not copied.
		if(deviceInfo.getPlatformId() != null && !deviceInfo.getPlatformId().trim().isEmpty()) {
			ret.setPlatformId(deviceInfo.getPlatformId());
		}
		
		// Custom attributes are keyed by their id, which validateBasicInfo fills in from the
		// attribute name, so validation is expected to run before this conversion.
		if(deviceInfo.getCustomAttributes() != null && !deviceInfo.getCustomAttributes().isEmpty()) {
			Map<String, String> customAttributesIdToValue = new HashMap<>();
			try {
				for(CustomAttributeItem item : deviceInfo.getCustomAttributes()) {
					customAttributesIdToValue.put(String.valueOf(item.getId()), item.getCustomAttributeValue());
				}
				Map<Integer, Object> caMap = DcModel.convertCusomAttributesFromReq(customAttributesIdToValue);
				ret.setCustomAttrs(caMap);
			} catch (ConsoleStubException e) {
				throw new RestException(ErrorCode.INVALID_PARAMETER);
			}
			
		}
		
		if(deviceInfo.getVendor()!=null){
			ret.setVendor(deviceInfo.getVendor());
		}
		
		return ret;
	}

	/**
	 * Builds the REST view of a stored device, deriving power figures, grid placement, weight,
	 * provisioning user, protocol and parent from the bean's raw fields; a null device gives an
	 * empty DeviceInfo.
	 */
	public static DeviceInfo convertDeviceInfo(Device device)
			throws NumberFormatException, ConsoleStubException, ConsoleDbException {
		DeviceInfo ret = new DeviceInfo();
		if(device == null) {
			return ret;
		}
		
		if(device.getIpAddress() != null) {
			ret.setAddress(device.getIpAddress().getIp());
		}
		ret.setAuthenticateEntity(device.getAuthenticateEntity());
		ret.setBirthday(device.getBirthDay());
		ret.setCustomConsoleURL(device.getCustomConsoleURL());
		ret.setDeratedPower(device.getDeratedPower());
		ret.setDescription(device.getDescription());
		ret.setHttpsPort(device.getHttpsPort());
		ret.setId(device.getDeviceId());
		ret.setLocation(device.getLocation());
		ret.setModel(device.getModel());
		ret.setName(device.getName());
		ret.setNameplatePower(device.getNameplatePower());
		ret.setOsAddress(device.getOsAddress());
		ret.setOsType(device.getOsType());
		ret.setOsSshPort(device.getOsSshPort());
		ret.setReportInletTemp(device.getReportIntletTemp());
		ret.setSize(device.getSize());
		ret.setSshPort(device.getSshPort());
		ret.setPlatformId(device.getPlatformId());
		ret.setOffline(device.isOffline());
		String powerStatus = null;
		// Power status is reported only for NODE entities; a missing status becomes "unknown" and
		// is then uppercased, so the client sees "UNKNOWN".
		if ("NODE".equalsIgnoreCase(device.getEntityType())) {
			powerStatus = device.getPowerStatus();
			if (powerStatus == null) {
				powerStatus = "unknown";
			}
			ret.setPowerStatus(powerStatus.toUpperCase());
		}

		// The capability string is split on semicolons and trimmed, dropping empty pieces: "A; ;B"
		// yields capabilities A and B.
		String[] capStr = device.getCapability().split(";");
		List<Capability> capList = new ArrayList<>();
		for (String cap : capStr) {
			cap = cap.trim();
			if (cap.length() > 0) {
				capList.add(new Capability(cap));
			}
		}
		ret.setCapabilities(capList);
		ret.setRawCapabilites(device.getRawCapability());
		ret.setSerialNumber(device.getAssetTag());
		
		List<FirmwareVersion> firmwareVersionList = new ArrayList<>();
		// Only a non-empty BMC version produces an entry, so the firmware list may be empty but is
		// never null.
		if(device.getBmcVersion() != null 
				&& device.getBmcVersion().length() > 0) {
			firmwareVersionList.add(new FirmwareVersion(DEFAULT_FIRMWARETYPE, device.getBmcVersion()));
		}
		ret.setFirmwareVersions(firmwareVersionList);
		EPRActionInfo eprInfo = device.getEprInfo();
		if (eprInfo != null) {
			ret.setEpr(getEPRAction(eprInfo.getUser_action()));
		}

		// The same estimator string feeds all three power values; see the parsers below for how
		// each one is picked out.
		String powerEstimator = device.getPowerEstimator();
		ret.setIdlePower(getIdlePowerFromEstimator(powerEstimator));
		ret.setTypicalPower(getTypicalPowerFromEstimator(powerEstimator));
		ret.setPeakPower(getPeakPowerFromEstimator(powerEstimator));

		// Grid size and start position are read from the customized-info string; keys that are
		// missing or empty leave the field unset, and non-numeric text throws
		// NumberFormatException.
		CustomizedInfo ci = new CustomizedInfo(device.getCustomizedInfo(), COUPLE_SEPARATOR, FIELD_SEPARATOR);
		String customizedValue = ci.GetValue("GridCountX");
		if(customizedValue != null && !customizedValue.isEmpty()){
			ret.setWidth(Integer.parseInt(customizedValue));
		}
		customizedValue = ci.GetValue("GridCountX");
		if(customizedValue != null && !customizedValue.isEmpty()){
			ret.setWidth(Integer.parseInt(customizedValue));
		}
		customizedValue = ci.GetValue("GridCountY");
		if(customizedValue != null && !customizedValue.isEmpty()){
			ret.setHeight(Integer.parseInt(customizedValue));
		}
		customizedValue = ci.GetValue("StartGridX");
		if(customizedValue != null && !customizedValue.isEmpty()){
			ret.setStartX(Integer.parseInt(customizedValue));
		}
		customizedValue = ci.GetValue("StartGridY");
		if(customizedValue != null && !customizedValue.isEmpty()){
			ret.setStartY(Integer.parseInt(customizedValue));
		}
		
		// A weight of zero or less is reported as null, meaning not set.
		double weight = WeightUtil.getWeight(ci);
		ret.setWeight(weight > 0 ? weight : null);
		
		// The provisioning user is stored as a numeric id and resolved to a name; ids of zero or
		// less are ignored.
		customizedValue = ci.GetValue("pvuserid");
		if(customizedValue != null && !customizedValue.isEmpty()) {
			int pvuser_id = Integer.parseInt(customizedValue);
			if (pvuser_id > 0){
				ret.setProvisioningUser(getUserNameById(pvuser_id));
			}
		}
		
		String protocol = device.getProtocol();
		// Without a stored protocol, an unmanaged chassis reports its type as protocol, and other
		// devices take model and type from customized info, overwriting the model copied earlier.
		if (protocol == null) {
			
			if (DeviceType.Unmanaged_chassis.getStrVal().equalsIgnoreCase(device.getType())) {
				ret.setProtocol(device.getType());
				ret.setDeviceType(device.getDeviceType());
			} else {
				String model = ci.GetValue(EntityProperty.DEVICE_MODEL.toString());
				String type = ci.GetValue(EntityProperty.DEVICE_TYPE.toString());
				ret.setModel(model);
				ret.setProtocol(type);
				ret.setDeviceType(type);
			}
		} else if (ConsoleProtocolType.SSH.name().equals(device.getProtocol()) && (device.getOsType() != null)) {
			ret.setProtocol(ProtocolType.INBAND_PROTOCOL.name());
			ret.setDeviceType(device.getDeviceType());
			
		} else if (ConsoleProtocolType.WMI.name().equals(device.getProtocol())) {
			ret.setProtocol(ProtocolType.INBAND_PROTOCOL.name());
			ret.setDeviceType(device.getDeviceType());
			
		} else {
			ret.setProtocol(protocol);
			ret.setDeviceType(device.getDeviceType());
		}
		
		ret.setPath(device.getFullGroup());
		
		int parentId = 0;
		// The first element of the entity path is taken as the parent id; an empty or missing path
		// gives -1, the same value the validators accept as no parent.
		Integer[] idPath = device.getEntityPath();
		if (idPath != null && idPath.length > 0) {
			parentId = idPath[0];
		} else {
			parentId = -1;
		}
		ret.setParentId(parentId);
		
		List<DeviceInfo.CustomAttributeItem> customAttributes = new ArrayList<>();
		// Custom values are keyed by the attribute id as text; ids with no current definition are
		// skipped, and Number values are reformatted with DcModel's number format.
		for (final String customAttribute : device.getCustomValues().keySet()) {
			CustomAttributeDef ca = CustomAttributeHandler.getCustomAttributeById(Integer.valueOf(customAttribute));
			if (ca != null) {
				String value = device.getCustomValues().get(customAttribute);
				if (ca.getType() == CustomAttributeType.Number) {
					value = DcModel.customAttrNumberFormat.format(Double.parseDouble(value));
				}
				customAttributes.add(new DeviceInfo.CustomAttributeItem(ca.getId(), ca.getName(), value));
			}
		}

		ret.setCustomAttributes(customAttributes);
		return ret;
	}
	
	/**
	 * Returns a typical power only for a constant estimator with exactly one value:
	 * "ConstantEstimator:250" gives 250, any other shape gives null.
	 */
	public static Integer getTypicalPowerFromEstimator(String estimator) {
		if(estimator == null) {
			return null;
		}
		
		String[] parts = estimator.split(":");
		
		if(parts.length == 2 && "ConstantEstimator".equals(parts[0])) {
			return Integer.parseInt(parts[1]);
		}
		
		return null;
	}
	
	/**
	 * Takes the text after the last colon and returns its first comma-separated number:
	 * "X:300,120" gives 300; a string without a colon gives null.
	 */
	public static Integer getPeakPowerFromEstimator(String estimator) {
		if(estimator == null) {
			return null;
		}
		
		String[] parts = estimator.split(":");
		if(parts.length > 1) {
			parts = parts[parts.length - 1].split(",");
			if(parts.length > 0) {
				return Integer.parseInt(parts[0]);
			}
		}
		
		return null;
	}
	
	/**
	 * Same parsing as the peak value but returns the last number: "X:300,120" gives 120, and
	 * "ConstantEstimator:250" gives 250 because the single value is both first and last.
	 */
	public static Integer getIdlePowerFromEstimator(String estimator) {
		if(estimator == null) {
			return null;
		}
		
		String[] parts = estimator.split(":");
		if(parts.length > 1) {
			parts = parts[parts.length - 1].split(",");
			if(parts.length > 0) {
				return Integer.parseInt(parts[parts.length - 1]);
			}
		}
		
		return null;
	}
	
	/**
	 * Maps 1 and 2 to the same index in PolicyControl.EPR_STRINGS and every other value to index
	 * 0.
	 */
	public static String getEPRAction(int epr) {
		return epr == 1 ? PolicyControl.EPR_STRINGS[1] :
			(epr == 2 ? PolicyControl.EPR_STRINGS[2] : PolicyControl.EPR_STRINGS[0]);
	}
	
	/**
	 * Checks a new device request and returns true when the protocol names a ProtocolType
	 * constant, which is the only case where an address is required.
	 */
	public static boolean validateAdd(DeviceInfo deviceInfo) throws RestException {
		if(deviceInfo.getName() == null) {
			throw new RestException(ErrorCode.NAME_IS_REQUIRED);
		}
		if(deviceInfo.getProtocol() == null) {
			throw new RestException(ErrorCode.INVALID_PROTOCOL);
		}
		boolean managedProtocol = false;
		// ProtocolType.valueOf throws for any name that is not a constant, which is how a protocol
		// is classed as unmanaged here.
		try{
			ProtocolType.valueOf(deviceInfo.getProtocol());
			managedProtocol = true;
		}
		catch(Exception e){
			//protocol not managed
		}
		if(managedProtocol && deviceInfo.getAddress() == null) {
			throw new RestException(ErrorCode.ADDRESS_IS_REQUIRED);
		}
		// A platform id may be given only for unmanaged types.
		if((deviceInfo.getProtocol() != null) && (!isUnmanagedType(deviceInfo.getProtocol()))) {
			if(deviceInfo.getPlatformId() != null) {
				throw new RestException(ErrorCode.PLATFORM_ID_CANNOT_BE_SPECIFIED);
			}
		}
		
		// Basic checks run after the add-specific ones, and the parent check last, because it
		// queries DcmStub.
		validateBasicInfo(deviceInfo);
		validateParentType(deviceInfo);
		return managedProtocol;
	}
	
	/**
	 * Checks an update request: the target must be a node or enclosure, protocol and platform id
	 * may not change, and changes to the provisioning user and parent follow the rules below.
	 */
	public static void validateUpdate(UserInfo currentUserInfo, DeviceInfo deviceInfo) throws RestException {
		//basic
		validateIsDevice(deviceInfo.getId());
		
		//protocol
		if(deviceInfo.getProtocol() != null) {
			throw new RestException(ErrorCode.PROTOCOL_IS_NOT_UPDATE);
		}
		//platformId
		if(deviceInfo.getPlatformId() != null) {
			throw new RestException(ErrorCode.PLATFORM_ID_CANNOT_BE_UPDATED);
		}
		
		validateBasicInfo(deviceInfo);
		
		//provisioningUser
		if (deviceInfo.getProvisioningUser() != null){
			// The current provisioning user id is read from the device's customized info; a
			// missing or non-numeric value becomes -1, which normally resolves to no user name.
			String ciStr = null;
			try {
				ciStr = DcmStub.getEntityProperty(deviceInfo.getId(), EntityProperty.CUSTOMIZED_INFO);
			} catch (ConsoleStubException e) {
				throw new RestException(e.getErrorCode() == ConsoleErrorCode.ERR_SDK_INVALID_ID ?
						ErrorCode.TARGET_NOT_EXISTED : ErrorCode.INTERNAL_ERROR);
			}
			CustomizedInfo ci = new CustomizedInfo(ciStr, COUPLE_SEPARATOR, FIELD_SEPARATOR);
			String originPvUserId = ci.GetValue("pvuserid");
			int pvUserId = -1;
			try{
				pvUserId = Integer.parseInt(originPvUserId);
			}catch(Exception e) {
				pvUserId = -1;
			}
			String originPvUserName = getUserNameById(pvUserId);
			
			// Users whose type is not 0 may only resend the existing provisioning user name
			// (case-insensitive); anything else, including a device with no recorded user, is
			// refused.
			if (currentUserInfo.getType() != 0){
				if (originPvUserName == null || !originPvUserName.equalsIgnoreCase(deviceInfo.getProvisioningUser())){
					throw new RestException(ErrorCode.NO_PRIVILEDGE);
				}
			}else{
				// A type 0 user may set "all" or the name of any user of type 0 or 1; if the user
				// list comes back null the name is not checked.
				if (!deviceInfo.getProvisioningUser().equalsIgnoreCase("all")){
					UserInfo[] userInfos = null;
					try {
						userInfos = UserMgmtHandler.getUsers();
					} catch (ConsoleDbException e) {
						throw new RestException(ErrorCode.INTERNAL_ERROR);
					}
					if (userInfos != null){
						boolean find = false;
						for (UserInfo userInfo : userInfos) {
							if (userInfo.getName().equalsIgnoreCase(deviceInfo.getProvisioningUser())){
								if (	(userInfo.getType() == 0) 
									||	(userInfo.getType() == 1)
								){
									find = true;
									break;
								}
							}
						}
						if (!find) {
							throw new RestException(ErrorCode.INVALID_PROVISIONING_USER_VALUE);
						}
					}
				}
			}
		}
		
		//parent
		String parentType = validateParentType(deviceInfo);
		// A parent is checked only when one is given; an enclosure may not be moved under another
		// enclosure.
		if(parentType != null) {
			try {
				String entityType = DcmStub.getEntityProperty(deviceInfo.getId(), EntityProperty.ENTITY_TYPE);
				if(EntityType.ENCLOSURE.toString().equals(entityType)
						&& EntityType.ENCLOSURE.toString().equals(parentType)) {
					throw new RestException(ErrorCode.INVALID_PARENT_ID);
				}
			} catch (ConsoleStubException e) {
				throw new RestException(e.getErrorCode() == ConsoleErrorCode.ERR_SDK_INVALID_ID ?
						ErrorCode.TARGET_NOT_EXISTED : ErrorCode.INTERNAL_ERROR);
			}
		}
		
	}
	
	/**
	 * Returns the value of the first property whose name is the given enum constant, or null when
	 * none matches.
	 */
	public static String getPropertyValue(EntityProperty prop, Property[] props) {
		Property targetProp = Arrays.stream(props).filter(p -> p.getName() == prop).findFirst().orElse(null);
		return targetProp == null ? null : targetProp.getValue();
	}
	
	/**
	 * Shared field checks for add and update; each field is checked only when present, so a
	 * partial update passes as long as the values it does carry are valid.
	 */
	public static void validateBasicInfo(DeviceInfo deviceInfo) throws RestException {
		//protocol
		String type = deviceInfo.getProtocol();
		// Unmanaged types skip the ProtocolType check; every other non-null protocol must name a
		// ProtocolType constant.
		if (type != null && (!isUnmanagedType(type))){
			boolean managedProtocol = false;
			try{
				ProtocolType.valueOf(type);
				managedProtocol = true;
			}
			catch(Exception e){
				//ignore
			}
			if (!managedProtocol){
				throw new RestException(ErrorCode.INVALID_PROTOCOL);
			}
		}
		if (deviceInfo.getName() != null){
			if (deviceInfo.getName().trim().isEmpty()){
				throw new RestException(ErrorCode.INVALID_NAME);
			}
		}
		Integer parentId = deviceInfo.getParentId();
		// -1 is the one non-positive parent id allowed, meaning no parent; 0 and other negatives
		// are rejected.
		if ((parentId != null) && (parentId <= 0) && (parentId != -1)){
			throw new RestException(ErrorCode.INVALID_PARENT_ID);
		}
		if ((deviceInfo.getDeratedPower() != null) && (deviceInfo.getDeratedPower() <= 0)){
			throw new RestException(ErrorCode.INVALID_DERATED_POWER);
		}
		if ((deviceInfo.getNameplatePower() != null) && (deviceInfo.getNameplatePower() <= 0)){
			throw new RestException(ErrorCode.INVALID_NAMEPLATE_POWER);
		}
		if ((deviceInfo.getHttpsPort() != null) && (deviceInfo.getHttpsPort() <= 0)){
			throw new RestException(ErrorCode.INVALID_HTTPS_PORT);
		}
		if ((deviceInfo.getSshPort() != null) && (deviceInfo.getSshPort() <= 0)){
			throw new RestException(ErrorCode.INVALID_SSH_PORT);
		}
		// Size must be positive and either 0.5 or a whole number: 0.5 and 2 pass, 1.5 and 0 fail.
		Float size = deviceInfo.getSize();
		if ((size != null) && (
				(size <= 0) || (size != 0.5 && size.intValue() != size))
			){
			throw new RestException(ErrorCode.INVALID_SIZE);
		}
		if ((deviceInfo.getLocation() != null) && (deviceInfo.getLocation() <= 0)){
			throw new RestException(ErrorCode.INVALID_LOCATION);
		}
		if ((deviceInfo.getTypicalPower() != null) && (deviceInfo.getTypicalPower() <= 0)){
			throw new RestException(ErrorCode.INVALID_TYPICAL_POWER);
		}
		if ((deviceInfo.getIdlePower() != null) && (deviceInfo.getIdlePower() <= 0)){
			throw new RestException(ErrorCode.INVALID_IDLE_POWER);
		}
		if ((deviceInfo.getPeakPower() != null) && (deviceInfo.getPeakPower() <= 0)){
			throw new RestException(ErrorCode.INVALID_PEAK_POWER);
		}
		if ((deviceInfo.getWidth() != null) && (deviceInfo.getWidth() <= 0)){
			throw new RestException(ErrorCode.INVALID_WIDTH);
		}
		if ((deviceInfo.getHeight() != null) && (deviceInfo.getHeight() <= 0)){
			throw new RestException(ErrorCode.INVALID_HEIGHT);
		}
		if ((deviceInfo.getStartX() != null) && (deviceInfo.getStartX() <= 0)){
			throw new RestException(ErrorCode.INVALID_START_X);
		}
		if ((deviceInfo.getStartY() != null) && (deviceInfo.getStartY() <= 0)){
			throw new RestException(ErrorCode.INVALID_START_Y);
		}
		// The birthday is tried first as a timestamp with offset, then as a plain yyyy-MM-dd date;
		// only when both parses fail is it rejected.
		if (deviceInfo.getBirthday() != null){
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");;
			try{
				df.parse(deviceInfo.getBirthday());
			}catch(ParseException e){
				df = new SimpleDateFormat("yyyy-MM-dd");
				try {
					df.parse(deviceInfo.getBirthday());
				} catch (ParseException e1) {
					throw new RestException(ErrorCode.INVALID_PARAMETER);
				}
			}
		}
		String osType = deviceInfo.getOsType();
		if (osType != null && !isInbandOsType(osType)){
			throw new RestException(ErrorCode.INVALID_OS_TYPE);
		}
		// The EPR value must match one of PolicyControl.EPR_STRINGS, ignoring case.
		if (deviceInfo.getEpr() != null){
			if (!Arrays.stream(PolicyControl.EPR_STRINGS)
					.anyMatch(s -> s.equalsIgnoreCase(deviceInfo.getEpr()))){
				throw new RestException(ErrorCode.INVALID_EPR);
			}
		}
		if (deviceInfo.getCustomAttributes() != null && deviceInfo.getCustomAttributes().size() > 0){
			CustomAttributeDef ca = null;
			// Each attribute is looked up by name and its id is written back into the item, so the
			// request is changed in place for later conversion.
			for (CustomAttributeItem item : deviceInfo.getCustomAttributes()) {
				if (item.getCustomAttributeName() == null || item.getCustomAttributeName().length() == 0){
					throw new RestException(ErrorCode.CUSTOM_ATTR_NAME_IS_REQUIRED);
				}	
				try {
					ca = CustomAttributeHandler.getCustomAttributeByName(item.getCustomAttributeName());
				} catch (ConsoleStubException e) {
					throw new RestException(ErrorCode.INTERNAL_ERROR);
				}
				if (ca == null){
					throw new RestException(ErrorCode.INVALID_PARAMETER);
				}else{
					item.setId(ca.getId());
				}
				// Text values default to an empty string when null; Number values must parse as a
				// double; Date values must be a strict yyyy-MM-dd date.
				if (ca.getType() == CustomAttributeType.Text){
					if (item.getCustomAttributeValue() == null){
						item.setCustomAttributeValue("");					
					}
				}else if (ca.getType() == CustomAttributeType.Number){
					if (item.getCustomAttributeValue() == null || item.getCustomAttributeValue().length() == 0){
						throw new RestException(ErrorCode.INVALID_CUSTOM_ATTR_VALUE);
					}else{
						try{
							Double.valueOf(item.getCustomAttributeValue());
						}catch(NumberFormatException e){
							throw new RestException(ErrorCode.INVALID_CUSTOM_ATTR_VALUE);
						}
					}
				}else if (ca.getType() == CustomAttributeType.Date){
					if (item.getCustomAttributeValue() == null || item.getCustomAttributeValue().length() == 0){
						throw new RestException(ErrorCode.INVALID_CUSTOM_ATTR_VALUE);
					}else{
						DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
						df.setLenient(false);
						try{
							df.parse(item.getCustomAttributeValue());
						}catch(ParseException e){
							throw new RestException(ErrorCode.INVALID_CUSTOM_ATTR_VALUE);
						}
					}
				}
			}
			
		}
		// An empty vendor is rejected outright, and any other value must match a Vendor constant
		// name exactly, with case.
		if(deviceInfo.getVendor()!=null){
			if(deviceInfo.getVendor().isEmpty()){
				throw new RestException(ErrorCode.INVALID_VENDORS);
			}
			try{
				Vendor.valueOf(deviceInfo.getVendor());
			}catch(Exception e){
				//vendor is not in list
				throw new RestException(ErrorCode.INVALID_VENDORS);
			}
		}
		
	}
	
	/**
	 * Returns the parent's entity type, or null when no parent id is given.
	 */
	public static String validateParentType(DeviceInfo deviceInfo) throws RestException {
		if(deviceInfo.getParentId() != null) {
			return validateParentType(deviceInfo.getParentId());
		}
		
		return null;
	}
	
	/**
	 * -1 means no parent and skips the lookup; any other id must be a RACK or ENCLOSURE, and its
	 * type is returned so validateUpdate can check enclosure nesting.
	 */
	public static String validateParentType(int parent) throws RestException {
		if(parent == -1) {
			return null;
		}
		try {
			String entityType = DcmStub.getEntityProperty(parent, EntityProperty.ENTITY_TYPE);
			if((!EntityType.RACK.toString().equals(entityType))
					&& (!EntityType.ENCLOSURE.toString().equals(entityType))) {
				throw new RestException(ErrorCode.INVALID_PARENT_ID);
			}
			
			return entityType;
		} catch (ConsoleStubException e) {
			// An invalid-id error from the stub becomes TARGET_NOT_EXISTED; every other stub
			// failure becomes INTERNAL_ERROR.
			throw new RestException(e.getErrorCode() == ConsoleErrorCode.ERR_SDK_INVALID_ID ?
					ErrorCode.TARGET_NOT_EXISTED : ErrorCode.INTERNAL_ERROR);
		}
	}
	
	public static boolean isUnmanagedType(String type){
		return DeviceType.isUnmanaged(type);
	}
	
	public static boolean isInbandOsType(String osType){
		return (ESX.equalsIgnoreCase(osType) ||
				LINUX.equalsIgnoreCase(osType) ||
				WINDOWS.equalsIgnoreCase(osType) ||
				XEN.equalsIgnoreCase(osType));
	}
	
	/**
	 * Stores the request's weight in the device's customized info by reading the current string,
	 * updating the weight entry and writing the whole string back; a null or non-positive weight
	 * changes nothing.
	 */
	public static void setWeight(int deviceId, DeviceInfo deviceInfo) throws ConsoleStubException {
		if ((deviceInfo.getWeight() == null) || (deviceInfo.getWeight() <= 0)) {
			return ;
		}
		
		String ciStr = getPropertyValue(EntityProperty.CUSTOMIZED_INFO, DcmStub.getEntityProperties(deviceId));
		CustomizedInfo ci = new CustomizedInfo(ciStr, COUPLE_SEPARATOR, FIELD_SEPARATOR);
		WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.WEIGHT, deviceInfo.getWeight());
		DcmStub.setEntityProperties(deviceId, new Property[]{
				new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString())
		}, false);
	}
	
	/**
	 * Records the calling user's id as the device's provisioning user, read-modify-write on
	 * customized info, only when the request asks for it, the caller has type 0 or 1, and the
	 * device type is Server or Blade; otherwise it returns without change.
	 */
	public static void setProvisioningUser(int deviceId, String deviceType,  DeviceInfo deviceInfo, UserInfo userInfo) throws ConsoleStubException {
		if ((deviceInfo.getOnlyCurrentUserProvisioning() == null) 
				|| (deviceInfo.getOnlyCurrentUserProvisioning() == false)) {
			return ;
		}
		
		// only admin and super admin can apply this setting
		if ((userInfo.getType() != 0) 
				&& (userInfo.getType() != 1)) {
			return ;
		}
		
		// only server, blade support this setting
		if ((!DeviceType.Server.name().equalsIgnoreCase(deviceType)) 
				&& (!DeviceType.Blade.name().equalsIgnoreCase(deviceType))) {
			return ;
		}
		
		String ciStr = getPropertyValue(EntityProperty.CUSTOMIZED_INFO, DcmStub.getEntityProperties(deviceId));
		CustomizedInfo ci = new CustomizedInfo(ciStr, COUPLE_SEPARATOR, FIELD_SEPARATOR);

		ci.SetValue("pvuserid", String.format("%d", userInfo.getId()));
		DcmStub.setEntityProperties(deviceId, new Property[]{
				new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString())
		}, false);
	}
	
	/**
	 * Accepts only NODE or ENCLOSURE entities; any other type, or an unknown id, is reported as
	 * TARGET_NOT_EXISTED.
	 */
	public static void validateIsDevice(int entityId) throws RestException {
		try {
			String type = DcmStub.getEntityProperty(entityId, EntityProperty.ENTITY_TYPE);
			if((!EntityType.NODE.name().equalsIgnoreCase(type))
				&& (!EntityType.ENCLOSURE.name().equalsIgnoreCase(type))) {
				throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
			}
		} catch (ConsoleStubException e) {
			throw new RestException(e.getErrorCode() == ConsoleErrorCode.ERR_SDK_INVALID_ID ?
				ErrorCode.TARGET_NOT_EXISTED : ErrorCode.INTERNAL_ERROR);
		}
	}
	
	/**
	 * ERROR and WARNING, in any case, both become FAULT; any other status, null included, is
	 * returned unchanged.
	 */
	public static String convertHealthStatus(String status) {
		if("ERROR".equalsIgnoreCase(status)
				|| "WARNING".equalsIgnoreCase(status)) {
			return "FAULT";
		}
		
		return status;
	}
	
	/**
	 * Applies only when a device with no positive parent gets a new positive parent; an enclosure
	 * chosen as the new parent must itself have a physical parent, or the move is rejected.
	 */
	public static void validateStandAloneChassis(Integer oldParentId, int newParentId)
			throws ConsoleStubException {
		if ((oldParentId <= 0) && (oldParentId != newParentId) && (newParentId > 0)){
			if (EntityType.ENCLOSURE.name().equalsIgnoreCase(DcmStub.getEntityProperty(newParentId, EntityProperty.ENTITY_TYPE ))){
				// add chassis under chassis, if newParentId does not have physical parent, the newParentId is a stand alone chassis
				if (DcmStub.getPhysicalParent(newParentId) <= 0){
					throw new RestException(ErrorCode.INVALID_PARENT_ID);
				}
			}
		}
	}
	
	/**
	 * Linear search of all users by id; no match or any exception during lookup gives null.
	 */
	public static String getUserNameById(int id){
		try{
			UserInfo[] users = UserMgmtHandler.getUsers();
			for(UserInfo user : users){
				if(user.getId() == id)
					return user.getName();
			}
			return null;
		}catch(Exception e){
			return null;
		}
	}
	
	/**
	 * Case-insensitive search by name; no match or any exception gives -1.
	 */
	public static int getUserIdByName(String name){
		try{
			UserInfo[] users = UserMgmtHandler.getUsers();
			for(UserInfo user : users){
				if(user.getName().equalsIgnoreCase(name))
					return user.getId();
			}
			return -1;
		}catch(Exception e){
			return -1;
		}
	}
}
