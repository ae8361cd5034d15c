package com.intel.console.server.dcModeling;

import com.intel.console.server.bean.PropertyBean;
import com.intel.console.server.bean.dcModel.AddEditDeviceInfo;
import com.intel.console.server.event.EventReqHandler;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.DeviceType;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DcModel {

	public static int addEntity(EntityType entityType, Property[] properties, Map<Integer, Object> customAttributes,
			String caps, String model, boolean forceAdd) throws ConsoleStubException {
		int id = 0;

		if (customAttributes == null) {
			id = DcmStub.addEntity(entityType, properties, forceAdd);
		} else {
			id = DcmStub.addEntity(entityType, properties, forceAdd, customAttributes);
		}
		
		// The property is set only after the add, because it needs the new entity id.
		if (entityType == EntityType.ENCLOSURE && caps != null) {
			if (hasCapability(caps, "power control")) {
				// Enable group limiting on enclosures that support power control
				Property[] capOnEnclosure = { new Property(EntityProperty.GROUP_LIMIT_ON_ENCLOSURE, "True") };
				DcmStub.setEntityProperties(id, capOnEnclosure, true);
			}
		}
		// Marked dirty before notifications are set up, so later reads rebuild the cache with the
		// new entity.
		DeviceCacheManager.markCacheDirty();
		// Add default sensors notifications
		EventReqHandler.addSensorNotificationsWithoutExceptions(id, entityType, caps,
			model);

		return id;
	}

	/**
	 * Falls back to defaultValue when no usable value for name is present, so this overload never
	 * throws for a missing value.
	 */
	protected static void addProperty(List<Property> properties, EntityProperty name, PropertyBean[] propertyArray,
			String defaultValue) throws ConsoleIllegalArgumentException {
		if (!addProperty(properties, name, propertyArray, true)) {
			// Defaults
			properties.add(new Property(name, defaultValue));
		}
	}

	/**
	 * Adds the first bean whose name equals the enum name and returns whether it did. A matching
	 * bean with a null or blank value stops the search with nothing added. A required
	 * (non-optional) property that is not added throws.
	 */
	protected static boolean addProperty(List<Property> properties, EntityProperty name, PropertyBean[] propertyArray,
			boolean optional) throws ConsoleIllegalArgumentException {
		boolean isAdded = false;
		for (PropertyBean property : propertyArray) {
			if (!name.name().equals(property.getName())) {
				continue;
			} else if (property.getValue() == null || property.getValue().trim().isEmpty()) {
				break;
			} else {
				EntityProperty propertyName;
				String value = property.getValue();
				try {
					propertyName = EntityProperty.valueOf(property.getName());
				} catch (IllegalArgumentException e) {
					break; // Skip irrelevant properties
				}
				switch (propertyName) {
				case BMC_USER:
				case INBAND_USERNAME:
				case SSH_USER:
				case HTTP_BASIC_USER:
				case SNMP_USER:
				case INBAND_OS_TYPE:
					value = property.getValue();
					break;
				default:
					break;
				}
				// Validate
				if (!value.isEmpty()) {
					properties.add(new Property(propertyName, value));
					isAdded = true;
				}
				break;
			}
		}
		if (!isAdded && !optional)
			throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_2"),
					ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, -1895890944);
		return isAdded;
	}

	private static void validateAddDeviceRequest(AddEditDeviceInfo data) throws ConsoleIllegalArgumentException {
	}

	private static void setAddress(AddEditDeviceInfo info, String value) {
		Pattern pattern = Pattern
				.compile("^([1-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])(\\.([0-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])){2}(\\.([1-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5]))$");
		Matcher m = pattern.matcher(value);

		if (m.matches()) {
			info.setIp(value);
			info.setHostname("");
		} else {
			info.setIp("");
			info.setHostname(value);
		}
	}

    /**
     * Returns true only when the set is non-empty and holds nothing but IPMI, WMI, SSH_ON_LINUX,
     * HTTPS and SSH. It empties the given set as a side effect, so callers pass a copy. An empty
     * set returns false rather than true.
     */
    private static boolean isServerType(HashSet<DeviceInfoType> set) {
        if(set.size() == 0) {
            return false;
        }
        set.remove(DeviceInfoType.IPMI);
        set.remove(DeviceInfoType.WMI);
        set.remove(DeviceInfoType.SSH_ON_LINUX);
        set.remove(DeviceInfoType.HTTPS);
        set.remove(DeviceInfoType.SSH);
        return set.size() == 0;
    }

	/**
	 * Collects one protocol type per address property of each entity id and reduces them to a
	 * single info type string on info. Empty ids leave the set empty, which ends in the normal
	 * option.
	 */
	private static void setProtocolType(int[] ids, AddEditDeviceInfo info) throws ConsoleStubException {
		
		int sum = 0;
		String connectorName = null, deviceType = null;
		HashSet<DeviceInfoType> set = new HashSet<DeviceInfoType>();
		boolean isFound = false;
        boolean hasDummyChassis = false;  
        boolean hasSSHChassis = false;  

		for (int i = 0; i < ids.length; i++) {
			boolean isParentUcsChassis = false;
			Property[] ps = DcmStub.getEntityProperties(ids[i]);
			isFound = false;

			connectorName = getPropertyValue(EntityProperty.CONNECTOR_NAME, ps);

			if ("com.intel.dcm.plugin.ciscoUCSPlugin".equalsIgnoreCase(connectorName)) {
				isParentUcsChassis = true;
				info.setContainUcsChassisOrChild(true);
			}

			// connectorName is dereferenced from here on, so an entity without CONNECTOR_NAME will
			// fail here if getPropertyValue returns null.
			if (connectorName.equalsIgnoreCase("com.intel.dcm.plugin.ciscoUCSChassisPlugin")) {
				info.setContainUcsChassisOrChild(true);
			}

			if (connectorName.equalsIgnoreCase("com.intel.dcm.plugin.DummyEnclosurePlugin")) {
                hasDummyChassis = true;
			} else {
				deviceType = getPropertyValue(EntityProperty.DEVICE_TYPE, ps);

				for (Property p : ps) {
					switch (p.getName()) {
					case BMC_ADDRESS: {
						isFound = true;
						set.add(DeviceInfoType.IPMI);
						break;
					}
					case SNMP_PROTOCOL: {
						if (p.getValue().equalsIgnoreCase("v3")) {
							if(DeviceType.Enclosure.getStrVal().equals(deviceType)) {
								set.add(DeviceInfoType.SNMPv3_CHASSIS);
							}
							else {
								set.add(DeviceInfoType.SNMPv3);
							}
						} else {
							if (DeviceType.Enclosure.getStrVal().equals(deviceType)) {
								set.add(DeviceInfoType.SNMPv1v2c_CHASSIS);
							} else {
								set.add(DeviceInfoType.SNMPv1v2c);
							}
						}
						isFound = true;
						break;
					}
					case HTTPS_ADDRESS: {
						// HTTPS addresses count as HTTPS for redfish, UCS and the listed REST
						// connectors, and as WS_MAN for every other connector.
						if (connectorName.contains("redfish")
								|| connectorName.equalsIgnoreCase("com.intel.dcm.plugin.ciscoUCSChassisPlugin")
								|| connectorName.equalsIgnoreCase("com.intel.dcm.plugin.restfulDevicePlugin")
                                || connectorName.equalsIgnoreCase("com.intel.dcm.plugin.dellMSMPlugin")
								|| isParentUcsChassis) {

						    set.add(DeviceInfoType.HTTPS);
						} else {
							set.add(DeviceInfoType.WS_MAN);
						}
						isFound = true;
						break;
					}
					case SSH_ADDRESS:
						if(DeviceType.Network_device.getStrVal().equals(deviceType) || 
						   DeviceType.Storage_device.getStrVal().equals(deviceType)) {
							set.add(DeviceInfoType.GENERIC_SSH_NETWORK_DEVICE);
						}
						else if(DeviceType.Enclosure.getStrVal().equals(deviceType)) {
                            hasSSHChassis = true;
							set.add(DeviceInfoType.SSH);
						}
						else if(DeviceType.Server.getStrVal().equals(deviceType)){
						    set.add(DeviceInfoType.SSH);
                        }
						else {
							set.add(DeviceInfoType.Unsupported);
						}
						isFound = true;
						break;
					// An inband address with neither SSH nor the WMI connector adds no type but
					// still marks the entity as found.
					case INBAND_ADDRESS:
						if (isSSHInband(connectorName)) {
							set.add(DeviceInfoType.SSH_ON_LINUX);
						} else if (connectorName.equalsIgnoreCase("com.intel.dcm.plugin.WMIWindowsPlugin")) {
							set.add(DeviceInfoType.WMI);
						}
						isFound = true;
						break;
					default:
						break;
					}
				}
				// An entity with none of the recognised address properties still counts, as
				// Unsupported, so a mixed selection cannot collapse to one real protocol type.
				if (!isFound) {
					set.add(DeviceInfoType.Unsupported);
				}
			}
		}

        // Any dummy enclosure among the ids forces the reduced option, whatever protocols the
        // other entities reported.
        if (hasDummyChassis) {
            info.setInfoTypeString(DeviceInfoType.REDUCED_OPT.value);
			return;
		}
		// A single protocol type across all ids is reported as that type. A set that holds only
		// Unsupported falls back to the normal option.
		if (set.size() == 1) {
			DeviceInfoType type = set.toArray(new DeviceInfoType[0])[0];
			if (type == DeviceInfoType.Unsupported) {
                info.setInfoTypeString(DeviceInfoType.NORMAL_OPT.value);
			} else {
                info.setInfoTypeString(type.value);
			}
        }
        else if (isServerType((HashSet<DeviceInfoType>)set.clone()) && !hasSSHChassis) {
			info.setInfoTypeString(DeviceInfoType.SERVER.value);
		}
		else if(set.contains(DeviceInfoType.WS_MAN) || set.contains(DeviceInfoType.SSH) || set.contains(DeviceInfoType.SNMPv1v2c_CHASSIS)
					|| set.contains(DeviceInfoType.SNMPv3_CHASSIS)) {
            info.setInfoTypeString(DeviceInfoType.REDUCED_OPT.value);
		}
		else {
            info.setInfoTypeString(DeviceInfoType.NORMAL_OPT.value);
		}
	}
	
	public static Map<Integer, Object> getEntityCustomAttributes(int entityId) throws ConsoleStubException{
		return DcmStub.getEntityCustomAttributes(entityId);
	}

}
