package com.intel.console.server.dcModeling;
import com.intel.console.server.bean.IpString;
import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.bean.dcModel.DeviceSearchReq;
import com.intel.console.server.bean.dcModel.DeviceStatusStatisticResponse;
import com.intel.console.server.bean.event.UnhealthyAcknowledgedData;
import com.intel.console.server.event.EventReqHandler;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.CustomizedInfo;
import com.intel.console.server.global.DeviceType;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.tenantServer.dcModeling.TenantDcModel;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.helpers.EntityDetailedInfo;
import com.intel.dcm.api.helpers.HealthData;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.Property;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class DcModel {

	// lookup table of known bmc processor types; the hex comment is the entry's index
	private static final String[] processorList = {
												   "iLO 3", /* 00 */
												   "iLO 4", /* 01 */
												   "IMM2", /* 02 */
												   "iDRAC6", /* 03 */
												   "iDRAC7", /* 04 */
												   "iDRAC", /* 05 */
												   "AMM", /* 06 */
												   "iLO 2", /* 07 */
												   "ILOM", /* 08 */
												   "IMM", /* 09 */
												   "iRMC", /* 0A */
												   "RMM4 Lite" /* 0B */
	};

	public static void setDeviceProperties(Property[] props, Device dev, String connectorType)
	{
		// Properties are applied in array order, so a later property overwrites fields set by an
		// earlier one; for example the address and protocol end up from whichever address property
		// comes last.
		for (int j = 0; j < props.length; j++) {

			// The switch is on the property name; unlisted names fall to the default branch and
			// are ignored.
			switch (props[j].getName()) {

			case NAME:
				dev.setName(props[j].getValue());
				break;

			case BMC_ADDRESS:
				dev.setProtocol(ConsoleProtocolType.IPMI.name());
				dev.setIpAddress(new IpString(props[j].getValue()));
				break;
			case SNMP_ADDRESS:
				dev.setIpAddress(new IpString(props[j].getValue()));
				break;
			case SNMP_PROTOCOL:
				if(props[j].getValue().equalsIgnoreCase("v3")){
					dev.setProtocol(ConsoleProtocolType.SNMPv3.name());
				}else{
					dev.setProtocol(ConsoleProtocolType.SNMPv1v2c.name());
				}
				break;
			case HTTPS_ADDRESS:

				if (isHttpsProtocol(connectorType))
					dev.setProtocol(ConsoleProtocolType.HTTPS.name());
				else
					dev.setProtocol(ConsoleProtocolType.WS_MAN.name());
				dev.setIpAddress(new IpString(props[j].getValue()));
				break;
			case SSH_ADDRESS:
				dev.setProtocol(ConsoleProtocolType.SSH.name());
				dev.setIpAddress(new IpString(props[j].getValue()));
				break;
			case INBAND_ADDRESS:
				// For an inband address with neither the SSH inband connector nor the WMI plugin,
				// neither protocol nor address is set.
				if(isSSHInband(connectorType)){
					dev.setProtocol(ConsoleProtocolType.SSH.name());
				    dev.setIpAddress(new IpString(props[j].getValue()));
				}else if(connectorType.equalsIgnoreCase("com.intel.dcm.plugin.WMIWindowsPlugin")){
					dev.setProtocol(ConsoleProtocolType.WMI.name());
				    dev.setIpAddress(new IpString(props[j].getValue()));
				}

				break;

			case ASSET_TAG:
				dev.setAssetTag(props[j].getValue());
				break;
			case CAPABILITIES:
				String capabilityStr = props[j].getValue();
				dev.setCapability(capabilityStr);
				dev.setRawCapability(capabilityStr);

				if (capabilityStr.contains(NodeCapabilityType.MONITORING_HEALTH_CAPABILITY.getDescription())) {
					dev.setHasHealthCap(true);
				} else {
					dev.setHasHealthCap(false);
				}

				break;

			case DERATED_PWR:
				// Numeric properties use parseInt or parseFloat, so a missing or non-numeric value
				// throws NumberFormatException out of this method and leaves the device partly
				// filled.
				dev.setDeratedPower(Integer.parseInt(props[j].getValue()));
				break;

			case DESCRIPTION:
				dev.setDescription(props[j].getValue());
				break;

			case DEVICE_MODEL:
				dev.setModel(props[j].getValue());

				try {
					if (Pattern
							.matches(
									".*Dell( - (PowerEdge C(11|21)00|C6100)| Inc. - PowerEdge C5220)",
									props[j].getValue())) {
					}
				} catch (Exception e) {
				}

				break;

			case DEVICE_TYPE:
				/* correct chassis if we mean unmanaged */
				if (connectorType
						.equalsIgnoreCase("com.intel.dcm.plugin.DummyEnclosurePlugin")) {
					dev.setType(DeviceType.Unmanaged_chassis.getStrVal());
				}
				else
					dev.setType(props[j].getValue());
				break;

			case MGMT_CONSOLE_URL:
				dev.setConsoleURL(props[j].getValue());
				break;

			case MGMT_PROCESSOR_TYPE:
				dev.setProcessorType(props[j].getValue());
				for (int k = 0; k < processorList.length; k++) {
					if (processorList[k]
							.equalsIgnoreCase(props[j].getValue())) {
						break;
					}

				}
				break;

			case RECEIVE_SNMP_ALERT:
				// Boolean.valueOf and parseBoolean yield false for null or any text other than
				// "true" in any case.
				dev.setReceiveSnmpAlert(Boolean.valueOf(props[j].getValue()));
				break;

			case ENTITY_TYPE:
				dev.setEntityType(props[j].getValue());
				break;

			case CUSTOMIZED_CONSOLE_URL:
				dev.setCustomConsoleURL(props[j].getValue());
				break;

			case BMC_GUID: {

				String guid = props[j].getValue();

				String superMicro = "373030314D53";
				String superMicroAMI = "353030314D53";

				// A null GUID ends this case without setting anything on the device.
				if ((guid == null) || guid.startsWith(superMicro)) {
					break;
				}

				if (guid.startsWith(superMicroAMI)) {
				}
			}

				break;

			case NODE_STATUS:
				dev.setPowerStatus(props[j].getValue());
				break;

			case CUSTOMIZED_INFO:
				dev.setCustomizedInfo(props[j].getValue());
				break;
			case FIRMWARE_VERSION:
				dev.setBmcVersion(props[j].getValue());
				break;
			case BIOS_FIRMWARE_VERSION:
				dev.setBiosVersion(props[j].getValue());
				break;
			case SDR_FIRMWARE_VERSION:
				dev.setSdrVersion(props[j].getValue());
				break;
			case ME_FIRMWARE_VERSION:
				dev.setMeVersion(props[j].getValue());
				break;

			case AUTHENTICATE_ENTITY:
				dev.setAuthenticateEntity(Boolean.parseBoolean(props[j].getValue()));
				break;
            case BIRTHDAY:
                dev.setBirthDay(props[j].getValue());
                break;
            case HTTPS_PORT:
            	dev.setHttpsPort(Integer.parseInt(props[j].getValue()));
            	break;
            case SSH_PORT:
            	dev.setSshPort(Integer.parseInt(props[j].getValue()));
            	break;

            case LOCATION:
            	dev.setLocation(Integer.parseInt(props[j].getValue()));
            	break;
            case NAMEPLATE_PWR:
            	dev.setNameplatePower(Integer.parseInt(props[j].getValue()));
            	break;
            case INBAND_SSH_PORT:
            	dev.setOsSshPort(Integer.parseInt(props[j].getValue()));
            	break;
            case REPORT_INLET_TEMP:
            	dev.setReportIntletTemp(Boolean.parseBoolean(props[j].getValue()));
            	break;
			case DIMENSION:
				dev.setSize(Float.parseFloat(props[j].getValue()));
				break;
			case PWR_ESTIMATOR:
				dev.setPowerEstimator(props[j].getValue());
				break;

			case DUMMY_ADDRESS:
				dev.setIpAddress(new IpString(props[j].getValue()));
				break;
			case PLATFORM_ID:
				// Only for the dummy plugins.
				if (connectorType
						.equalsIgnoreCase("com.intel.dcm.plugin.DummyPlugin")
						|| connectorType
								.equalsIgnoreCase("com.intel.dcm.plugin.DummyEnclosurePlugin")) {
					dev.setPlatformId(props[j].getValue());
				}
				break;
			case OFFLINE:
				dev.setOffline(Boolean.parseBoolean(props[j].getValue()));
				break;
			default:
				break;
			}
		}
	}

	private static void fillDeviceRoom(int groupId, List<Device> searchedDevice){

		// Rooms are filled only when no group is selected (-1); any other group id leaves rooms
		// untouched.
		if(groupId!= -1) return;

		try {
			EntityDetailedInfo[] roomEntityListValidated;
			roomEntityListValidated = DcmStub.enumerateEntitiesWithDetailsRecursively(-1,
					EntityType.ROOM);

			// No rooms means no device gets a room, and the list is left as it was.
			if (roomEntityListValidated == null || roomEntityListValidated.length == 0)
				return;

			Hashtable<Integer, String> deviceRoomTable = new Hashtable<Integer, String>();
			for (EntityDetailedInfo roomInfo : roomEntityListValidated) {
				String roomName = getPropertyValue(EntityProperty.NAME,roomInfo.getEntityProperty());
				int[] nodesInRoom = DcmStub.enumerateEntitiesRecursively(roomInfo.getEntityId(), EntityType.NODE);
				int[] chassisesInRoom = DcmStub.enumerateEntitiesRecursively(roomInfo.getEntityId(), EntityType.ENCLOSURE);

				// A node or chassis found under several rooms keeps the name of the room
				// enumerated last.
				if (nodesInRoom != null && nodesInRoom.length > 0)
					Arrays.stream(nodesInRoom).forEach(id -> {
						deviceRoomTable.put(id, roomName);
					});
				if (chassisesInRoom != null && chassisesInRoom.length > 0)
					Arrays.stream(chassisesInRoom).forEach(id -> {
						deviceRoomTable.put(id, roomName);
					});

			}

			searchedDevice.stream().forEach(d -> {
				String roomName = deviceRoomTable.get(d.getDeviceId());
				if (roomName != null)
					d.setRoom(roomName);
			});

		} catch (ConsoleStubException e) {
			AppLogger.warn(e);
		}
	}

	private static DeviceStatusStatisticResponse tenantStatisticDeviceStatus(
			Map<Integer, Device> map, int selectedEntityId, int userId)
			throws ConsoleStubException {

		return statisticDeviceStatus(map, selectedEntityId, userId);

	}

	private static DeviceStatusStatisticResponse statisticDeviceStatus(
			Map<Integer, Device> deviceMap, int selectedEntityId, int userId)
			throws ConsoleStubException {
		DeviceStatusStatisticResponse res = new DeviceStatusStatisticResponse();

		// A null or empty map returns a response with no counters set.
		if (deviceMap == null || deviceMap.size() == 0) {
			return res;
		}

		int notInHierarchy = 0;
		int unmanagedCount = 0;
		int powerOffCount = 0;
		int noCapPower = 0;
		int noCapThermal = 0;
		int noCapHealth = 0;
		int noOffline = 0;

		Map<Integer, Device> filteredDevices = new HashMap<Integer, Device>();
		for (Device device : deviceMap.values()) {
			// A negative user id disables the tenant filter and a negative entity id disables the
			// relation filter, so both negative means every device is counted.
			if (userId >= 0 && filterByTenantUser(device, userId))
				continue;
			if (selectedEntityId >= 0
					&& filterByEntityRelation(device, selectedEntityId)){
				continue;
			}
			filteredDevices.put(device.getDeviceId(), device);

			if (device.isOffline()) {
				noOffline++;
			}
			if (isDeviceNotInHierarchy(device)) {
				notInHierarchy++;
			}
			if (isDevicePowerOff(device)) {
				powerOffCount++;
			}
			if (isDeviceUnmanaged(device)) {
				unmanagedCount++;
			}

			if (!hasPwrMonCapability(device.getCapability())) {
				noCapPower++;
			}
			if (!hasTempMonCapability(device.getCapability())) {
				noCapThermal++;
			}
			if (!hasHealthMonCapability(device.getCapability())) {
				noCapHealth++;
			}
		}
		res.setTotal(filteredDevices.size());
		res.setNoOffline(noOffline);
		res.setNotInHierarchy(notInHierarchy);
		res.setUnmanaged(unmanagedCount);
		res.setPowerOff(powerOffCount);
		res.setNoPowerCapability(noCapPower);
		res.setNoThermalCapability(noCapThermal);
		res.setNoHealthCapability(noCapHealth);

		// Failed to getMonitored
		int[] monitoredDevices = null;
		try {
			// The stub is asked for the selected entity, but the result is filtered by tenant
			// only, so the entity scope comes from the stub call itself. A stub failure is counted
			// as zero devices rather than failing the whole statistic.
			monitoredDevices = DcmStub.getFailedToMonitoredDevices(selectedEntityId);
		} catch (ConsoleStubException e) {
			monitoredDevices = new int[0];
		}
		int monitorCount = 0;
		for (int i = 0; i < monitoredDevices.length; i++) {
			// Looks up the unfiltered map: an id with no known device is treated as not owned when
			// a user is given and is then skipped; with no user (negative id) every returned id is
			// counted.
			if(!filterByTenantUser(deviceMap.get(monitoredDevices[i]), userId)){
				monitorCount++;
			}
		}
		res.setNotBeingMonitered(monitorCount);

		// Unreachable
		int[] lostConnEntities = null;
		try {
			lostConnEntities = DcmStub.getUnreachableEntities();
		} catch (ConsoleStubException e) {
			lostConnEntities = new int[0];
		}
		int lostCount = 0;
		for (int i = 0; i < lostConnEntities.length; i++) {
			// Uses the filtered map, so unreachable entities outside the selection or tenant, or
			// unknown ids, are ignored; offline devices are already counted separately and are
			// left out here.
			Device dd = filteredDevices.get(lostConnEntities[i]);
			if(dd!=null && !dd.isOffline())
				lostCount++;
		}
		res.setDisconnected(lostCount);

		// Unhealthy

		List<HealthData> filteredHealthData = new ArrayList<HealthData>();
		HealthData[] healthData;
		try {
			healthData = DcmStub.getLatestUnhealthyEntityData();
		} catch (ConsoleStubException e) {
			healthData = new HealthData[0];
		}
		int unhealthyCount = 0;
		for (HealthData one : healthData) {
			// Both filters are applied against the unfiltered map; an entity missing from it is
			// dropped whenever a user or a selected entity is given.
			if (filterByTenantUser(deviceMap.get(one.getEntityId()), userId)
					|| filterByEntityRelation(deviceMap.get(one.getEntityId()), selectedEntityId)) {
				continue;
			}
			unhealthyCount++;
			filteredHealthData.add(one);
		}
		res.setUnhealthy(unhealthyCount);

		UnhealthyAcknowledgedData unhealthyAcknowledgedData;
		try {
			// Any failure here leaves both acknowledged counts at the sizes of an empty result, so
			// the statistic still returns.
			unhealthyAcknowledgedData = EventReqHandler.getUnhealthyAcknowledgedEntityIds(filteredHealthData.toArray(new HealthData[0]));
		} catch (Exception e) {
			AppLogger.error("Failted to getUnhealthyAcknowledgedEntityIds() with exception:t", e);
			unhealthyAcknowledgedData = new UnhealthyAcknowledgedData();
		}

		res.setUnhealthyAcknowledged(unhealthyAcknowledgedData.getAcknowledgedSet().size());
		res.setUnhealthyNonacknowledged(unhealthyAcknowledgedData.getNonAcknowledgedSet().size());
		return res;
	}

	private static boolean isDeviceUnmanaged(Device device) {
		// Device type is read from the customized info string, split on the two separator
		// characters, not from the device's own type field.
		CustomizedInfo ci = new CustomizedInfo(device.getCustomizedInfo(), "\u28ff", "\u2800");
		String dType = ci.GetValue(EntityProperty.DEVICE_TYPE.name());
		if (dType.equalsIgnoreCase(DeviceType.Unmanaged_chassis.getStrVal())
				|| dType.equalsIgnoreCase(DeviceType.Unmanaged_server.getStrVal())
				|| dType.equalsIgnoreCase(DeviceType.Unmanaged_network_device.getStrVal())
				|| dType.equalsIgnoreCase(DeviceType.Unmanaged_storage_device.getStrVal())) {
			return true;
		}
		return false;
	}

	private static boolean isDeviceNotInHierarchy(Device device) {
		return device.getGroup() == null || device.getGroup().length() == 0;
	}

	private static boolean isDevicePowerOff(Device device) {
		return device.getPowerStatus() != null
				&& device.getPowerStatus().equalsIgnoreCase("off");
	}

	private static boolean filterByEntityRelation(Device device, int dcEntityId) {
		// -1 means no selected entity, so nothing is filtered out.
		if (dcEntityId == -1)
			return false;
		if (device == null)
			return true;

		// Only the last element of the entity path is compared, so a device matches only when the
		// selected entity is its direct parent at the end of the path; an empty or null path is
		// filtered out.
		Integer e[] = device.getEntityPath();
		if (e == null || e.length <= 0)
			return true;
		if (e[e.length - 1] != dcEntityId) {
			return true;
		}
		return false;
	}

	private static boolean filterByTenantUser(Device d, int userId)
			throws ConsoleStubException {
		if (userId < 0)
			return false;
		// With a user given, an unknown device is always filtered out.
		if (d == null)
			return true;

		return !TenantDcModel.deviceOwnedByTenant(d, userId);
	}

	// true -> contains, false -> not contains
	private static boolean getEntityRelation(int dcEntityId, int nodeEntityId) {
		// -1 stands for the whole data center, which contains every node.
		if (dcEntityId == -1)
			return true;

		try {
			int[] logicalGroups;
			logicalGroups = DcmStub.getImmediateLogicalPredecessors(nodeEntityId);
			// A logical group match is checked first; failure in that lookup is ignored and the
			// physical walk still runs.
			for (int i = 0; i < logicalGroups.length; i++) {
				if (logicalGroups[i] == dcEntityId) {
					return true;
				}
			}
		} catch (Exception e) {
		}

		// walk up the physical parents until the entity or the root is reached
		do {
			try {
				nodeEntityId = DcmStub.getPhysicalParent(nodeEntityId);
			} catch (ConsoleStubException e) {
				return false;
			}
			// A parent id of 0 is taken as the top, meaning the entity was not found on the way
			// up.
			if (nodeEntityId == 0)
				return false;
			if (nodeEntityId == dcEntityId)
				return true;
		} while (true);

	}

	private static Device[] searchDevice(Device[] devices,
			DeviceSearchReq searchInfo, int userId)
			throws ConsoleStubException, ConsoleDbException {
		// Searches with no group restriction (-1) and false for the last flag.
		return searchDevice(devices, searchInfo, userId, -1, false);
	}

}
