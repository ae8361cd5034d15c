/*
 * Applies a REST device edit to the stored entity. `update` validates the caller and input, then
 * `updateWithoutValidation` does the work. It reads the entity's current properties and works out
 * its management protocol from which connection keys are present. It builds a new property array
 * (unmanaged or per-protocol), writes it along with any custom attributes, updates the EPR action,
 * and re-links the device to a new physical parent. Stub and license failures are turned into
 * RestException codes for the REST layer.
 */
package com.intel.console.rest.service.device;

import com.intel.console.rest.Infrastructure.AAInterceptor;
import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.DeviceInfo;
import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.bean.setting.UserInfo;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.dcModeling.WeightUtil;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleInvalidLicenseException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.CustomizedInfo;
import com.intel.console.server.global.DeviceType;
import com.intel.console.server.infrastructure.ActionLogger;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.policycontrol.PolicyControl;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.ProtocolType;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Service;

/**
 * Holds no fields; every call works only from its arguments and the static DcmStub, DcModel and
 * DatabaseAccess calls.
 */
@Service
public class UpdateDeviceService {
	
	/**
	 * Validation runs first, so an invalid request throws before any property, parent link or
	 * license count is touched.
	 */
	public void update(UserInfo currentUserInfo, DeviceInfo deviceInfo) throws RestException {
		DeviceUtil.validateUpdate(currentUserInfo, deviceInfo); 
		this.updateWithoutValidation(deviceInfo);	
	}
	/**
	 * Returns the device as the REST model for the action log, or null when the lookup finds
	 * nothing or the stub or database throws; a failure is only logged as a warning.
	 */
	private DeviceInfo getOldDeviceInfo(int entityId) {
		DeviceInfo data = null;
		
		try {
			Set<Integer> deviceIds = new HashSet<Integer>();
			deviceIds.add(entityId);
			Device[] devices = DcModel.getDeviceList(deviceIds);
			if (devices != null && devices.length != 0) {
				// The path is set on the fetched device before conversion, so the logged old data
				// carries its location path as well as its properties.
				DcModel.setDeviceListPath(devices);	
				data = DeviceUtil.convertDeviceInfo(devices[0]);
			}
		} catch (ConsoleStubException | ConsoleDbException e) {
			AppLogger.warn("Failed to get device:" + e.getMessage());			
		}
		return data;
	}

	/**
	 * Callers that use this directly skip `DeviceUtil.validateUpdate`. RestException is thrown
	 * here without a throws clause, so it must be unchecked.
	 */
	public void updateWithoutValidation(DeviceInfo deviceInfo) {
		try {
			
			int entityId = deviceInfo.getId();
			
			// The stored properties are read before anything is written, so protocol detection and
			// every old-value fallback below see the pre-update state.
			Property[] props = DcmStub.getEntityProperties(entityId);
			
			ProtocolType protocol = getProtocol(props);

			Property[] newProps;
			
			// A null protocol means no connection key was found, so only the descriptive, power
			// and layout fields are built.
			if (protocol == null) {
				newProps = getUnmanagedDeviceNewProperties(deviceInfo, props);
			} else {
				newProps = getManagedDeviceNewProperties(protocol, deviceInfo, props);
			}
			// Fetched before `setEntityProperties`, so the action log records the state as it was
			// before this update.
			DeviceInfo oldData = this.getOldDeviceInfo(entityId);
			ActionLogger.info("username=" + AAInterceptor.getCurrentUserName() + ", action=updateDevice, newData=" + deviceInfo.toString() + ", oldData=" + oldData);
			// Custom attribute ids are turned into strings and keyed to their values, converted by
			// DcModel, then sent in the same write as the properties; without attributes the
			// three-argument overload is used.
			if(deviceInfo.getCustomAttributes() != null && !deviceInfo.getCustomAttributes().isEmpty()) {
				Map<String, String> customAttributesIdToValue = new HashMap<String, String> ();
				for (DeviceInfo.CustomAttributeItem item : deviceInfo.getCustomAttributes()) {
					customAttributesIdToValue.put(String.valueOf(item.getId()), item.getCustomAttributeValue());
				}
				Map<Integer, Object> caMap = DcModel.convertCusomAttributesFromReq(customAttributesIdToValue);
				DcmStub.setEntityProperties(entityId, newProps, true, caMap);
			} else {
				DcmStub.setEntityProperties(entityId, newProps, true);
			}
			
			// Runs after the property write, so an EPR database failure throws INTERNAL_ERROR with
			// the properties already saved.
			updateEPR(deviceInfo);

            Integer newParentId = deviceInfo.getParentId();

            // A null parent id leaves the physical parent unchanged. Trace: old 5 and new 7
            // detaches from 5 and attaches to 7. Old 0 and new 7 adds the device to the licensed
            // count, then attaches. Old 5 and new -1 only detaches.
            if (newParentId != null) {
                int oldParentId = DcmStub.getPhysicalParent(deviceInfo.getId());
				// Checked before any link changes, using the parent as it is before this move.
				DeviceUtil.validateStandAloneChassis(oldParentId, newParentId);
                if (oldParentId > 0 && oldParentId != newParentId)  {
                	DcmStub.disassociateEntity(oldParentId, deviceInfo.getId());
                	// Only acts when the new parent is -1 and the moved entity is an enclosure;
                	// its node children are then detached as well.
                	moveOutBladesUnderOfflineChassis(deviceInfo.getId(), props, oldParentId, newParentId);
                }
        			
				if(newParentId > 0) {
					if (oldParentId != newParentId ) {
						//This node will be counted to licensed device number.
						if (oldParentId <= 0)
							DcModel.addLicensedDevice(deviceInfo.getId());
						// The licensed-device add comes before the association, so a license
						// exception thrown there leaves the device without its new parent.
						DcmStub.associateEntity(newParentId, deviceInfo.getId());
					}
				}
            }

			// These three model calls run after every update that reached this point, after the
			// properties and parent links have been written.
			DcModel.onlineChassisForBlade(deviceInfo.getId());
			DcModel.offlineBladesUnderChassis(deviceInfo.getId());
			DcModel.setDeviceListDirty();
			
		} 
		catch(ConsoleInvalidLicenseException e) {
			AppLogger.error("Failed to update device:" + e.getMessage(), e);
			ErrorCode errorCode = ErrorCode.INVALID_LICENSE;
			// Two specific license error codes map to DEVICE_NUMBER_LIMIT and LICENSE_EXPIERED;
			// any other code stays INVALID_LICENSE.
			switch(e.getErrorCode()) {
			case -1911881467:
				errorCode = ErrorCode.DEVICE_NUMBER_LIMIT;
				break;
			case -1911816443:
				errorCode = ErrorCode.LICENSE_EXPIERED;
				break;
			default:
				break;
			}
			
			throw new RestException(errorCode, e.getMessage());
		}
		catch(ConsoleStubException e) {
			AppLogger.error("Failed to update device:" + e.getMessage(), e);
			// An invalid-id stub error becomes TARGET_NOT_EXISTED; every other stub failure is
			// reported as INVALID_PARAMETER.
			throw new RestException(e.getErrorCode()==ConsoleErrorCode.ERR_SDK_INVALID_ID? ErrorCode.TARGET_NOT_EXISTED:ErrorCode.INVALID_PARAMETER, e.getMessage());
		}
	}
	
	/**
	 * Scans every property, and each recognised key overwrites the previous result, so when
	 * several connection keys are present the last one in array order decides. Returns null when
	 * none match.
	 */
	private static ProtocolType getProtocol(Property[] props) {
		ProtocolType protocol = null;
		String deviceType=DeviceUtil.getPropertyValue(EntityProperty.DEVICE_TYPE, props);
		for (Property prop : props){
			switch (prop.getName()){
			//BMC device
			case BMC_ADDRESS:
				protocol = ProtocolType.IPMI;
				break;
			//Router/Switch
			case SNMP_PROTOCOL:
				// Any SNMP version other than "v3" (case-insensitive), for example "v2c", is
				// treated as SNMPv1v2c.
				if(prop.getValue().equalsIgnoreCase("v3"))
					protocol = ProtocolType.SNMPv3;
				else
					protocol = ProtocolType.SNMPv1v2c;
				break;
			//Chassis
			case HTTP_BASIC_USER:
				// HTTP basic credentials mean WS-MAN only when DEVICE_TYPE is "Enclosure"
				// (case-insensitive); otherwise HTTPS.
				if(deviceType.equalsIgnoreCase("Enclosure"))
					protocol = ProtocolType.WS_MAN;
				else
					protocol = ProtocolType.HTTPS;
				break;
			//UCS chassis
			case UCS_USER:
				protocol = ProtocolType.HTTPS;
				break;
			//PDU/UPS
			case SSH_PORT:
				protocol = ProtocolType.SSH;
				break;
			case INBAND_ADDRESS:
				protocol = ProtocolType.INBAND_PROTOCOL;
				break;
			default:
				break;
			}
		}
		
		return protocol;
	}

	/**
	 * Only a null source is skipped. An empty string or a zero number is still appended, through
	 * `toString`.
	 */
	private static <T> void appendNoneEmptyProperty(List<Property> props, EntityProperty prop, T source) {
		if (source != null) {
			props.add(new Property(prop, source.toString()));
		}
	}
	
	/**
	 * Searches from the end for the most recent pending CUSTOMIZED_INFO, so one helper builds on
	 * another's edits in the same request; with none pending it falls back to the stored value.
	 */
	private static String getCustomizedInfo(ArrayList<Property> newPropList, Property[] oldProps) {
		for (int i = newPropList.size() - 1; i >= 0; i--) {
			if (newPropList.get(i).getName() == EntityProperty.CUSTOMIZED_INFO) {
				return newPropList.get(i).getValue();
			}
		}
		return DeviceUtil.getPropertyValue(EntityProperty.CUSTOMIZED_INFO, oldProps);
	}

	/**
	 * Removes every pending CUSTOMIZED_INFO entry before appending, which keeps at most one in the
	 * list. A null value leaves none, so the stored value is not overwritten.
	 */
	private static void setCustomizedInfo(ArrayList<Property> newPropList, String value) {
		for (int i = newPropList.size() - 1; i >= 0; i--) {
			if (newPropList.get(i).getName() == EntityProperty.CUSTOMIZED_INFO) {
				newPropList.remove(i);
			}
		}
		appendNoneEmptyProperty(newPropList, EntityProperty.CUSTOMIZED_INFO, value);
	}

	/**
	 * Both the plain address and the offline flag are written for devices with no protocol;
	 * DUMMY_ADDRESS is the key used for the address here.
	 */
	private static Property[] getUnmanagedDeviceNewProperties(DeviceInfo deviceInfo, Property[] oldProps){
		ArrayList<Property> propList = new ArrayList<Property>();
		
		appendNoneEmptyProperty(propList, EntityProperty.NAME, deviceInfo.getName());
		appendNoneEmptyProperty(propList, EntityProperty.DESCRIPTION, deviceInfo.getDescription());
		appendNoneEmptyProperty(propList, EntityProperty.LOCATION, deviceInfo.getLocation());
		appendNoneEmptyProperty(propList, EntityProperty.DERATED_PWR, deviceInfo.getDeratedPower());
		appendNoneEmptyProperty(propList, EntityProperty.NAMEPLATE_PWR, deviceInfo.getNameplatePower());
		appendNoneEmptyProperty(propList, EntityProperty.DIMENSION, deviceInfo.getSize());
		appendNoneEmptyProperty(propList, EntityProperty.BIRTHDAY, deviceInfo.getBirthday());
		appendNoneEmptyProperty(propList, EntityProperty.DUMMY_ADDRESS, deviceInfo.getAddress());
		appendNoneEmptyProperty(propList, EntityProperty.OFFLINE, deviceInfo.getOffline());
		
		// Each of these helpers may update the CUSTOMIZED_INFO property, building on any value
		// already in the list. The list holds a single entry for that key.
		AppendDeviceModel(propList, oldProps, deviceInfo);
		AppendGridInfo(propList, oldProps, deviceInfo);
		AppendWeight(propList, oldProps, deviceInfo);
		// Unmanaged devices always take the constant estimator; with no typical power it is null
		// and PWR_ESTIMATOR is left out.
		String newEstimator = prepareConstantEstimatorInfo(deviceInfo);
		appendNoneEmptyProperty(propList, EntityProperty.PWR_ESTIMATOR, newEstimator);
		
		return propList.toArray(new Property[propList.size()]);
	}
	
	/**
	 * Builds the common descriptive fields first. The helpers then add the console URL, estimator,
	 * grid, weight and provisioning user. After that come the power ratings, and last the
	 * credentials for the detected protocol, each under that protocol's own key names.
	 */
	private static Property[] getManagedDeviceNewProperties(ProtocolType protocol, DeviceInfo deviceInfo, Property[] oldProps) {
		
		ArrayList<Property> propList = new ArrayList<Property>();
		
		appendNoneEmptyProperty(propList, EntityProperty.NAME, deviceInfo.getName());
		appendNoneEmptyProperty(propList, EntityProperty.DESCRIPTION, deviceInfo.getDescription());
		appendNoneEmptyProperty(propList, EntityProperty.LOCATION, deviceInfo.getLocation());
		
		appendNoneEmptyProperty(propList, EntityProperty.DIMENSION, deviceInfo.getSize());
		appendNoneEmptyProperty(propList, EntityProperty.BIRTHDAY, deviceInfo.getBirthday());
		appendNoneEmptyProperty(propList, EntityProperty.OFFLINE, deviceInfo.getOffline());
		
		// The URL check reads `deviceInfo.getAddress()`, so the request address is what a custom
		// console URL must match.
		AppendMgmConsoleURL(propList, oldProps, deviceInfo);
		AppendPowerEstimator(propList, oldProps, deviceInfo);
		AppendGridInfo(propList, oldProps, deviceInfo);
		AppendWeight(propList, oldProps, deviceInfo);
		AppendProvisioningUser(propList, oldProps, deviceInfo);
		
		/*
		 * Enclosures do not support updating the power properties below.
		 */
		String entityType=DeviceUtil.getPropertyValue(EntityProperty.ENTITY_TYPE, oldProps);
		if(!EntityType.ENCLOSURE.toString().equalsIgnoreCase(entityType)){
			appendNoneEmptyProperty(propList, EntityProperty.DERATED_PWR, deviceInfo.getDeratedPower());
			appendNoneEmptyProperty(propList, EntityProperty.NAMEPLATE_PWR, deviceInfo.getNameplatePower());
		}

		switch (protocol) {
		case IPMI:
			appendNoneEmptyProperty(propList, EntityProperty.BMC_ADDRESS, deviceInfo.getAddress());
			appendNoneEmptyProperty(propList, EntityProperty.BMC_USER, deviceInfo.getUserName());
			appendNoneEmptyProperty(propList, EntityProperty.BMC_PASSWORD, deviceInfo.getPassword());
			appendNoneEmptyProperty(propList, EntityProperty.BMC_KEY, deviceInfo.getKey());
			
			appendNoneEmptyProperty(propList, EntityProperty.INBAND_OS_TYPE, deviceInfo.getOsType());
			appendNoneEmptyProperty(propList, EntityProperty.INBAND_ADDRESS, deviceInfo.getOsAddress());
			appendNoneEmptyProperty(propList, EntityProperty.INBAND_USERNAME, deviceInfo.getOsUserName());
			appendNoneEmptyProperty(propList, EntityProperty.INBAND_PASSWORD, deviceInfo.getOsPassword());
			appendNoneEmptyProperty(propList, EntityProperty.INBAND_SSH_PORT, deviceInfo.getOsSshPort());
			break;

		case SNMPv1v2c:
			appendNoneEmptyProperty(propList, EntityProperty.SNMP_ADDRESS, deviceInfo.getAddress());
			appendNoneEmptyProperty(propList, EntityProperty.SNMP_COMMUNITY_STRING, deviceInfo.getSnmpCommunityString());
			// for PDU
			appendNoneEmptyProperty(propList, EntityProperty.REPORT_INLET_TEMP, deviceInfo.getReportInletTemp());
			break;

		case SNMPv3:
			appendNoneEmptyProperty(propList, EntityProperty.SNMP_ADDRESS, deviceInfo.getAddress());
			appendNoneEmptyProperty(propList, EntityProperty.SNMP_USER, deviceInfo.getUserName());
			appendNoneEmptyProperty(propList, EntityProperty.SNMP_AUTHENTICATION_PASSWORD, deviceInfo.getPassword());
			appendNoneEmptyProperty(propList, EntityProperty.SNMP_ENCRYPTION_PASSWORD, deviceInfo.getSnmpEncryptionPassword());
			appendNoneEmptyProperty(propList, EntityProperty.SNMP_AUTHENTICATION_PROTOCOL, deviceInfo.getSnmpAuthenticationProtocol());
			appendNoneEmptyProperty(propList, EntityProperty.SNMP_ENCRYPTION_PROTOCOL, deviceInfo.getSnmpEncryptionProtocol());
			// for PDU
			appendNoneEmptyProperty(propList, EntityProperty.REPORT_INLET_TEMP, deviceInfo.getReportInletTemp());
			break;

		case WS_MAN:
		case HTTPS:
			appendNoneEmptyProperty(propList, EntityProperty.HTTPS_ADDRESS, deviceInfo.getAddress());
			appendNoneEmptyProperty(propList, EntityProperty.HTTPS_PORT, deviceInfo.getHttpsPort());
			appendNoneEmptyProperty(propList, EntityProperty.HTTP_BASIC_USER, deviceInfo.getUserName());
			appendNoneEmptyProperty(propList, EntityProperty.HTTP_BASIC_PASSWORD, deviceInfo.getPassword());
			//Note: HTTPS/WS_MAN supports this field
			if (deviceInfo.getAuthenticateEntity() != null)
				appendNoneEmptyProperty(propList, EntityProperty.AUTHENTICATE_ENTITY, (deviceInfo.getAuthenticateEntity() ? "True" : "False"));
			break;

		case SSH:
			appendNoneEmptyProperty(propList, EntityProperty.SSH_ADDRESS, deviceInfo.getAddress());
			appendNoneEmptyProperty(propList, EntityProperty.SSH_PORT, deviceInfo.getSshPort());
			appendNoneEmptyProperty(propList, EntityProperty.SSH_USER, deviceInfo.getUserName());
			appendNoneEmptyProperty(propList, EntityProperty.SSH_PASSWORD, deviceInfo.getPassword());
			//Note: SSH supports this field
			if (deviceInfo.getAuthenticateEntity() != null)
				appendNoneEmptyProperty(propList, EntityProperty.AUTHENTICATE_ENTITY, (deviceInfo.getAuthenticateEntity() ? "True" : "False"));
			break;

		// All three inband variants share the INBAND_* keys, though `getProtocol` itself only
		// yields INBAND_PROTOCOL.
		case INBAND_PROTOCOL:
		case INBAND_SSH:
		case INBAND_WMI:
			appendNoneEmptyProperty(propList, EntityProperty.INBAND_ADDRESS, deviceInfo.getAddress());
			appendNoneEmptyProperty(propList, EntityProperty.INBAND_USERNAME, deviceInfo.getUserName());
			appendNoneEmptyProperty(propList, EntityProperty.INBAND_PASSWORD, deviceInfo.getPassword());
			if (deviceInfo.getAuthenticateEntity() != null)
				appendNoneEmptyProperty(propList, EntityProperty.AUTHENTICATE_ENTITY, (deviceInfo.getAuthenticateEntity() ? "True" : "False"));
			break;

		default:
			break;
		}
		
		return propList.toArray(new Property[propList.size()]);
	}
	
	/**
	 * Maps the trimmed EPR string to an action code by matching `PolicyControl.EPR_STRINGS`,
	 * ignoring case: index 1 gives 1, index 2 gives 2, and any other non-null text gives 0. A null
	 * EPR leaves the stored action untouched.
	 */
	private static void updateEPR(DeviceInfo deviceInfo) {
		if(deviceInfo.getEpr() == null) {
			return;
		}

		int userAction = 0;
		String eprString = deviceInfo.getEpr();
		if(eprString != null) {
			eprString = eprString.trim();
		}
		if (PolicyControl.EPR_STRINGS[1].equalsIgnoreCase(eprString)) {
			userAction = 1;
		} else if (PolicyControl.EPR_STRINGS[2].equalsIgnoreCase(eprString)) {
			userAction = 2;
		}
		
		try{
			// The id is wrapped in a one-element array because the database call edits a batch of
			// devices.
			DatabaseAccess.getInstance().editEPRActionInfo(new int[] {deviceInfo.getId()}, userAction);
		} catch (ConsoleDbException e) {
			AppLogger.warn("Failed to update EPR:" + e.getMessage());			
			throw new RestException(ErrorCode.INTERNAL_ERROR, e.getMessage());
		}
	
	}
	
	/**
	 * A null model skips the step. Otherwise DEVICE_MODEL is set inside the current customized
	 * info, so the fields other helpers wrote are kept.
	 */
	private static void AppendDeviceModel(ArrayList<Property> newPropList, Property[] oldProps, DeviceInfo deviceInfo) {
		if (deviceInfo.getModel() == null) {
			return;
		}

		String ciStr = getCustomizedInfo(newPropList, oldProps);
		// Every CustomizedInfo here is built with these same two arguments, so a value written by
		// one helper parses the same way in the next.
		CustomizedInfo ci = new CustomizedInfo(ciStr, "\u28ff", "\u2800");
		ci.SetValue(EntityProperty.DEVICE_MODEL.name(), deviceInfo.getModel());
		setCustomizedInfo(newPropList, ci.toString());
	}
	
	private static void AppendWeight(ArrayList<Property> newPropList, Property[] oldProps, DeviceInfo deviceInfo) {
		// A null, zero or negative weight leaves the stored weight unchanged.
		if (deviceInfo.getWeight() == null || deviceInfo.getWeight() <= 0) {
			return; 
		}
		
		String ciStr = getCustomizedInfo(newPropList, oldProps);
		CustomizedInfo ci = new CustomizedInfo(ciStr, "\u28ff", "\u2800");
		WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.WEIGHT, deviceInfo.getWeight());
		setCustomizedInfo(newPropList, ci.toString());
	}
	
	private static void AppendProvisioningUser(ArrayList<Property> newPropList, Property[] oldProps, DeviceInfo deviceInfo) {
		String deviceType = DeviceUtil.getPropertyValue(EntityProperty.DEVICE_TYPE, oldProps);
		// Runs only for Server or Blade device types (case-insensitive); other types keep their
		// customized info as it is.
		if (!DeviceType.Server.name().equalsIgnoreCase(deviceType) && !DeviceType.Blade.name().equalsIgnoreCase(deviceType))
			return;
		
		String ciStr = getCustomizedInfo(newPropList, oldProps);
		CustomizedInfo ci = new CustomizedInfo(ciStr, "\u28ff", "\u2800");
		if(deviceInfo.getProvisioningUser()!=null){
			if (deviceInfo.getProvisioningUser().equalsIgnoreCase("all")) {
				//remove the user ID, means that all users can provision this node
				ci.removeField("pvuserid");
			} else {
				// An unknown user name gives -1, and the existing pvuserid is then left as it is
				// rather than cleared.
				int userId = DeviceUtil.getUserIdByName(deviceInfo.getProvisioningUser());
				if(userId != -1) {
					ci.SetValue("pvuserid", String.format("%d", userId));
				}
			}
		}
			
		// CUSTOMIZED_INFO is re-appended even when nothing changed, which rewrites the current value.
		setCustomizedInfo(newPropList, ci.toString());
	}

	/**
	 * Width and height go into GridCountX and GridCountY for servers, blades and enclosures. The
	 * start cell goes into StartGridX and StartGridY for servers and blades only. The entity type
	 * check is case-sensitive, while the device type checks ignore case.
	 */
	private static void AppendGridInfo(ArrayList<Property> newPropList, Property[] oldProps, DeviceInfo deviceInfo) {
		String entityType=DeviceUtil.getPropertyValue(EntityProperty.ENTITY_TYPE, oldProps);
		String deviceType = DeviceUtil.getPropertyValue(EntityProperty.DEVICE_TYPE, oldProps);
		String ciStr = getCustomizedInfo(newPropList, oldProps);
		CustomizedInfo ci = new CustomizedInfo(ciStr, "\u28ff", "\u2800");
		boolean changed = false;
		
		if ("Server".equalsIgnoreCase(deviceType) || "Blade".equalsIgnoreCase(deviceType) || EntityType.ENCLOSURE.toString().equals(entityType)) {
			if (deviceInfo.getWidth() != null) {
				ci.SetValue("GridCountX", deviceInfo.getWidth().toString());
				changed = true;
			}
			if (deviceInfo.getHeight() != null) {
				ci.SetValue("GridCountY", deviceInfo.getHeight().toString());
				changed = true;
			}
		}
		
		if ("Server".equalsIgnoreCase(deviceType) || "Blade".equalsIgnoreCase(deviceType)) {
			if (deviceInfo.getStartX() != null) {
				ci.SetValue("StartGridX", deviceInfo.getStartX().toString());
				changed = true;
			}
			if (deviceInfo.getStartY() != null) {
				ci.SetValue("StartGridY", deviceInfo.getStartY().toString());
				changed = true;
			}
		}
		
		// When no grid value was supplied the list is left untouched, so a pending CUSTOMIZED_INFO
		// from an earlier helper stays as it is.
		if (changed) {
			setCustomizedInfo(newPropList, ci.toString());
		}
	}
	
	private static void AppendPowerEstimator(ArrayList<Property> newPropList, Property[] oldProps, DeviceInfo deviceInfo) {
		String caps = DeviceUtil.getPropertyValue(EntityProperty.CAPABILITIES, oldProps);
		// Devices that report power or instant-power capability get no estimator, even if the
		// request carries power values.
		if (caps.contains(NodeCapabilityType.POWER.getDescription()) || caps.contains(NodeCapabilityType.INSTANT_POWER.getDescription())) {
			return;
		}
		
		String oldEstimator = DeviceUtil.getPropertyValue(EntityProperty.PWR_ESTIMATOR, oldProps);
		String newEstimator = null;
		// CPU-utilization devices get a utilization estimator built from peak and idle power; all
		// others get the constant estimator built from typical power.
		if (caps.contains(NodeCapabilityType.MONITORING_NODE_CPU_UTIL.getDescription())) {
			newEstimator = prepareUtilizationEstimatorInfo(deviceInfo, oldEstimator);
		} 
		else{
			newEstimator = prepareConstantEstimatorInfo(deviceInfo);
		}
		appendNoneEmptyProperty(newPropList, EntityProperty.PWR_ESTIMATOR, newEstimator);
	}
	
	private static void AppendMgmConsoleURL(ArrayList<Property> newPropList, Property[] oldProps, DeviceInfo deviceInfo) {
		String connector = DeviceUtil.getPropertyValue(EntityProperty.CONNECTOR_NAME, oldProps);
		// The two dummy connectors never get a custom console URL.
		if ("com.intel.dcm.plugin.DummyPlugin".equals(connector) || "com.intel.dcm.plugin.DummyEnclosurePlugin".equals(connector)) {
			return;
		} else {
			boolean validURL = false;
			try {
				String consoleURL = deviceInfo.getCustomConsoleURL();
				if(consoleURL != null) {
					consoleURL = consoleURL.trim();
					String[] strs = consoleURL.split(":");
					if( strs !=null && strs.length == 3 && strs[0].equalsIgnoreCase("https") && strs[1].equalsIgnoreCase("//"+deviceInfo.getAddress().trim())) {
						int port = Integer.parseInt(strs[2]);
						if(port > 0) {
							validURL = true;
						}
					}
				}
			} catch(Exception e) {
				// A non-numeric port or a null address ends up here; the URL is then just not
				// written, and the update goes on.
				AppLogger.warn("handleMgmConsoleURL with exception:" + e.getMessage());
			}
			
			// An invalid or absent URL adds nothing, so the stored console URL stays as it is.
			if(validURL) {
				String mgmUrl = deviceInfo.getCustomConsoleURL().trim();
				newPropList.add(new Property(EntityProperty.CUSTOMIZED_CONSOLE_URL, mgmUrl));
			}
		}
	}
	/**
	 * The format is "UtilizationEstimator:peak,idle,-1", with any missing half taken from the
	 * stored estimator. Peak 300 with no idle and a stored idle of 120 gives
	 * "UtilizationEstimator:300,120,-1". With neither value the result is null and no estimator is
	 * written.
	 */
	private static String prepareUtilizationEstimatorInfo(DeviceInfo deviceInfo, String oldEstimator) {
		String ret = null;
		if (deviceInfo.getPeakPower() != null) {
			if (deviceInfo.getIdlePower() != null) {
				ret = "UtilizationEstimator:" + deviceInfo.getPeakPower() + "," + deviceInfo.getIdlePower() + ",-1";
			} else {
				Integer oldIdlePower = DeviceUtil.getIdlePowerFromEstimator(oldEstimator);
				ret = "UtilizationEstimator:" + deviceInfo.getPeakPower() + "," + oldIdlePower + ",-1";
			}
		} else if (deviceInfo.getIdlePower() != null) {
			Integer oldPeakPower = DeviceUtil.getPeakPowerFromEstimator(oldEstimator);
			ret = "UtilizationEstimator:" + oldPeakPower + "," + deviceInfo.getIdlePower() + ",-1";
		}
		return ret;
	}

	/**
	 * A typical power of 200 gives "ConstantEstimator:200"; a null typical power gives null.
	 */
	private static String prepareConstantEstimatorInfo(DeviceInfo deviceInfo) {
		String ret = null;
		if (deviceInfo.getTypicalPower() != null) {
			ret = "ConstantEstimator:" + deviceInfo.getTypicalPower();
		}
		return ret;
	}
	
	
	/**
	 * Acts only when a device leaves a real parent for -1. The ENTITY_TYPE read from the
	 * pre-update properties must be an enclosure; its NODE children are then detached one by one.
	 */
	private static void moveOutBladesUnderOfflineChassis(int deviceId, Property[] props, int oldParentId, int newParentId) throws ConsoleStubException
	{
		if(oldParentId > 0 && newParentId == -1)
		{
			String deviceType=DeviceUtil.getPropertyValue(EntityProperty.ENTITY_TYPE, props);
			if(!EntityType.ENCLOSURE.name().equalsIgnoreCase(deviceType))
				return;
			
			// Detach all blades from the chassis.
			int[] childs = DcmStub.enumerateEntities(deviceId, EntityType.NODE);
			for(int child : childs)
				DcmStub.disassociateEntity(deviceId, child);
		}
	}
}
