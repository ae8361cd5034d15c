package com.intel.console.server.dcModeling;

import com.intel.console.server.bean.PropertyBean;
import com.intel.console.server.bean.dcModel.AddEditDeviceInfo;
import com.intel.console.server.bean.policyControl.EPRActionInfo;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.CustomizedInfo;
import com.intel.console.server.global.DeviceType;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;

/**
 * Builds the add/edit view for one or more device entities; a single id fills every field, while
 * several ids fill only the values they all share.
 */
public class DcModel {

	public static AddEditDeviceInfo getDeviceEditInfo(int[] ids, boolean isAdmin) throws ConsoleStubException {
		boolean isParentUcsChassis = false;

		AddEditDeviceInfo info = new AddEditDeviceInfo();
		info.setIds(ids);
		info.setWeight(-1.0);
		boolean[] blades = new boolean[ids.length];
		HashSet<String> deviceTypeSet = new HashSet<String>();

		for (int i = 0; i < ids.length; i++) {
			Property ps[] = DcmStub.getEntityProperties(ids[i]);
			// A device counts as a blade only when its physical parent exists and is an enclosure
			// entity.
			blades[i] = false;
			String connectorName = getPropertyValue(EntityProperty.CONNECTOR_NAME, ps);
			if (("com.intel.dcm.plugin.ciscoUCSChassisPlugin".equalsIgnoreCase(connectorName))
					|| "com.intel.dcm.plugin.ciscoUCSPlugin".equalsIgnoreCase(connectorName)) {
				isParentUcsChassis = true;
				info.setParentUcsChassis(isParentUcsChassis);
			}
			int parentId = DcmStub.getPhysicalParent(ids[i]);
			if (parentId > 0 && EntityType.ENCLOSURE.toString()
					.equalsIgnoreCase(DcmStub.getEntityProperty(parentId, EntityProperty.ENTITY_TYPE))) {
				blades[i] = true;

				if ("com.intel.dcm.plugin.restfulDevicePlugin".equalsIgnoreCase(connectorName))
					info.setParentOneviewChassis(true);
			}

			String deviceType = getPropertyValue(EntityProperty.DEVICE_TYPE, ps);
			DeviceType dType = DeviceType.getEnumType(deviceType);
			// Devices without a known type fall back to the type stored in the customized info; an
			// unparseable value stays Unknown.
			if (dType == DeviceType.Unknown) {
				String[] typeAndModel = getTypeModel(getPropertyValue(EntityProperty.CUSTOMIZED_INFO, ps));
				try {
					dType = DeviceType.getEnumType(typeAndModel[0]);
				} catch (IllegalArgumentException e) {
					dType = DeviceType.Unknown;
				}
			}
			// The type set shows blade status in its labels, so a blade under an enclosure and a
			// standalone blade get different entries.
			if (blades[i] && (dType == DeviceType.Server || dType == DeviceType.Blade)) {
				deviceTypeSet.add("Blade server");
			} else if (blades[i] && (dType == DeviceType.Unmanaged_server)) {
				deviceTypeSet.add("Unmanaged blade server");
			} else if ((!blades[i]) && (dType == DeviceType.Blade)) {
				deviceTypeSet.add(DeviceType.Server.getStrVal());
			} else if (dType == DeviceType.Enclosure) {
				String connector = getPropertyValue(EntityProperty.CONNECTOR_NAME, ps);
				if (connector.equalsIgnoreCase("com.intel.dcm.plugin.DummyEnclosurePlugin"))
					deviceTypeSet.add(DeviceType.Unmanaged_chassis.getStrVal());
				else
					deviceTypeSet.add(DeviceType.Chassis.getStrVal());
			} else {
				deviceTypeSet.add(dType.getStrVal());
			}
		}

		info.setBlades(blades);
		// Duplicates collapse in the set, so a selection of several servers reports one type.
		info.setContainDeviceType(deviceTypeSet.toArray(new String[0]));
		// cmd:edit single device
		if (ids.length == 1) {
		    Map<Integer, Object> customAttributesFromDcmStub = DcmStub.getEntityCustomAttributes(ids[0]);
			info.setCustomAttributes(convertCusomAttributeFromDcmStub(customAttributesFromDcmStub));
			Property ps[] = DcmStub.getEntityProperties(ids[0]);
			SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
			LinkedList<PropertyBean> protocolInfo = new LinkedList<PropertyBean>();

			String connectorName = getPropertyValue(EntityProperty.CONNECTOR_NAME, ps);
			info.setConnectorName(connectorName);
			info.setMulti(false);
			// Later properties overwrite the protocol type and address set by earlier ones, so the
			// final protocol follows property order.
			for (Property p : ps) {
				switch (p.getName()) {
				case NAME:
					info.setName(p.getValue());
					break;
				case BMC_ADDRESS:
					info.setProtocolType(ConsoleProtocolType.IPMI.name());
					info.setInfoTypeString(DeviceInfoType.IPMI.value);
					setAddress(info, p.getValue());
					break;
				case SNMP_ADDRESS:
					setAddress(info, p.getValue());
					break;
				case SNMP_PROTOCOL:
					if (p.getValue().equalsIgnoreCase("v3")) {
						info.setProtocolType(ConsoleProtocolType.SNMPv3.name());
						info.setInfoTypeString(DeviceInfoType.SNMPv3.value);
					} else {
						info.setProtocolType(ConsoleProtocolType.SNMPv1v2c.name());
						info.setInfoTypeString(DeviceInfoType.SNMPv1v2c.value);
					}
					break;
				case HTTPS_ADDRESS:
					// HTTPS addresses mean plain HTTPS for redfish, UCS, Dell MSM and restful
					// connectors, or for any device in this request whose connector is a UCS
					// plugin; otherwise they mean WS-Man.
					if (connectorName.contains("redfish")
							|| connectorName.equals("com.intel.dcm.plugin.ciscoUCSChassisPlugin")
							|| connectorName.equals("com.intel.dcm.plugin.dellMSMPlugin") || isParentUcsChassis
							|| connectorName.contains("restfulDevicePlugin")) {
						info.setProtocolType(ConsoleProtocolType.HTTPS.name());
						info.setInfoTypeString(DeviceInfoType.HTTPS.value);
					} else {

						info.setProtocolType(ConsoleProtocolType.WS_MAN.name());
						info.setInfoTypeString(DeviceInfoType.WS_MAN.value);

					}
					setAddress(info, p.getValue());
					break;
				case SSH_ADDRESS:
					info.setProtocolType(ConsoleProtocolType.SSH.name());
					info.setInfoTypeString(DeviceInfoType.SSH.value);
					setAddress(info, p.getValue());
					break;
				case INBAND_ADDRESS:
					if (isSSHInband(connectorName)) {
						info.setProtocolType(ConsoleProtocolType.SSH_ON_LINUX.name());
						info.setInfoTypeString(DeviceInfoType.SSH_ON_LINUX.value);
						setAddress(info, p.getValue());
					} else if (connectorName.equalsIgnoreCase("com.intel.dcm.plugin.WMIWindowsPlugin")) {
						info.setProtocolType(ConsoleProtocolType.WMI.name());
						info.setInfoTypeString(DeviceInfoType.WMI.value);
						setAddress(info, p.getValue());
					} else
						protocolInfo.add(new PropertyBean(p.getName().name(), p.getValue()));
					break;
				case DERATED_PWR:
					info.setDeratedPower(Integer.parseInt(p.getValue()));
					break;
				case DESCRIPTION:
					info.setDescription(p.getValue());
					break;
				case DEVICE_TYPE:
					if (p.getValue().equalsIgnoreCase(DeviceType.Enclosure.name()))
						info.setType(DeviceType.Chassis.name());
					else if (p.getValue().equalsIgnoreCase(DeviceType.Blade.name()))
						info.setType(DeviceType.Server.name());
					else if (p.getValue().equalsIgnoreCase(DeviceType.Server.name()))
						info.setType(DeviceType.Server.name());
					else
						info.setType(p.getValue());
					break;
				case AUTHENTICATE_ENTITY:
				case HTTPS_PORT:
				case SSH_PORT:
				case INBAND_SSH_PORT:
				case INBAND_OS_TYPE:
				case SNMP_COMMUNITY_STRING:
				case SNMP_AUTHENTICATION_PROTOCOL:
				case SNMP_ENCRYPTION_PROTOCOL:
				case INBAND_REST_PORT:
				case INBAND_REST_USERNAME:
					protocolInfo.add(new PropertyBean(p.getName().name(), p.getValue()));
					break;
				// A birthday that fails to parse only logs a warning, leaving the age unset
				// instead of failing the whole edit view.
				case BIRTHDAY:
					// deal with Date
					try {
						Date now = new Date();
						Date birthday = dateFormatter.parse(p.getValue());
						// Whole days elapsed, truncated; for example 36 hours since the birthday
						// gives an age of 1.
						int age = (int) ((now.getTime() - birthday.getTime()) / (1000 * 60 * 60 * 24));
						info.setAge(age);
					} catch (Throwable t) {
						PluginLogger.warn("Fail to parse creation date");
					}
					break;
				case LOCATION:
					info.setLocation(Integer.parseInt(p.getValue()));
					break;
				case NAMEPLATE_PWR:
					info.setNameplatePower(Integer.parseInt(p.getValue()));
					break;
				case DIMENSION:
					info.setSize(Double.parseDouble(p.getValue()));
					break;
				case DUMMY_ADDRESS:
					info.setIp(p.getValue());
					break;
				case PLATFORM_ID:
					info.setPlatformId(p.getValue());
					break;
				case OFFLINE:
					if (Boolean.parseBoolean(p.getValue()))
						info.setOfflineMode(1);
					else
						info.setOfflineMode(0);
					break;
				case BMC_USER:
				case INBAND_USERNAME:
				case SSH_USER:
				case HTTP_BASIC_USER:
				case SNMP_USER:
				case UCS_USER:
					// User names are passed to the client only for administrators.
					if (isAdmin) {
						protocolInfo.add(new PropertyBean(p.getName().name(), p.getValue()));
					}
					break;
				default:
					break;
				}
			}

			// add report inlet temp
			String reportInletTemp = "n/a";
			if (connectorName.contains("chatsWorthPdu")) {
				reportInletTemp = getPropertyValue(EntityProperty.REPORT_INLET_TEMP, ps);
				if (reportInletTemp == null || reportInletTemp.isEmpty()) {
					reportInletTemp = "false";
				}
			}
			info.setReportInletTemp(reportInletTemp);

			info.setProtocolInfo(protocolInfo.toArray(new PropertyBean[0]));

			// The type read from the DEVICE_TYPE property decides the extra handling below; the
			// Enclosure and Blade values were already mapped to Chassis and Server.
			DeviceType dType = DeviceType.getEnumType(info.getType());
			// Customized info is a key/value string with its own separator characters, and the
			// same separators are used in the multi-device branch.
			CustomizedInfo ci = new CustomizedInfo(getPropertyValue(EntityProperty.CUSTOMIZED_INFO, ps), "\u28ff",
					"\u2800");
			String gridCountX = ci.GetValue("GridCountX");
			if (!gridCountX.isEmpty()) {
				info.setGridCountX(Integer.parseInt(gridCountX));
			}
			String gridCountY = ci.GetValue("GridCountY");
			if (!gridCountY.isEmpty()) {
				info.setGridCountY(Integer.parseInt(gridCountY));
			}
			String startGridX = ci.GetValue("StartGridX");
			if (!startGridX.isEmpty()) {
				info.setStartGridX(Integer.parseInt(startGridX));
			}
			String startGridY = ci.GetValue("StartGridY");
			if (!startGridY.isEmpty()) {
				info.setStartGridY(Integer.parseInt(startGridY));
			}
			String ownId = ci.GetValue("ownerid");
			if (!ownId.isEmpty()) {
				info.setTenantOwnerId(Integer.parseInt(ownId));
				info.setHasTenantOwner(true);
			}

			// -1 marks a single device with no provisioning user.
			String pvUserId = ci.GetValue("pvuserid");
			if (!pvUserId.isEmpty()) {
				info.setProvisioningUser(Integer.parseInt(pvUserId));
			} else {
				info.setProvisioningUser(-1);
			}

			info.setWeight(WeightUtil.getWeight(ci));
			// An unknown type is taken from customized info, and if that also fails the device is
			// shown as an unmanaged server with no supported protocol.
			if (dType == DeviceType.Unknown) {
				try {
					dType = DeviceType.getEnumType(ci.GetValue(EntityProperty.DEVICE_TYPE.name()));
				} catch (IllegalArgumentException e) {
					dType = DeviceType.Unknown;
				}
				if (dType == DeviceType.Unknown) {
					dType = DeviceType.Unmanaged_server;
				}
				info.setType(dType.getStrVal());
				info.setModel(ci.GetValue(EntityProperty.DEVICE_MODEL.name()));
				info.setInfoTypeString(DeviceInfoType.Unsupported.value);
			} else if (dType == DeviceType.Network_device || dType == DeviceType.Storage_device) {
				// SSH on a network or storage device is shown with the generic SSH network device
				// info type.
				if (info.getInfoTypeString().equalsIgnoreCase(DeviceInfoType.SSH.value))
					info.setInfoTypeString(DeviceInfoType.GENERIC_SSH_NETWORK_DEVICE.value);

			} else if (dType == DeviceType.Chassis) {
				// Dummy enclosures take type and model from customized info, defaulting to an
				// unmanaged chassis.
				if (connectorName.equalsIgnoreCase("com.intel.dcm.plugin.DummyEnclosurePlugin")) {
					String[] typeAndModel = getTypeModel(getPropertyValue(EntityProperty.CUSTOMIZED_INFO, ps));
					try {
						dType = DeviceType.getEnumType(typeAndModel[0]);
					} catch (IllegalArgumentException e) {
						dType = DeviceType.Unmanaged_chassis;
					}
					info.setType(dType.getStrVal());
					info.setModel(typeAndModel[1]);
					info.setInfoTypeString(DeviceInfoType.Unsupported.value);
				}else{
					// Managed chassis reached over SNMP switch to the chassis-specific SNMP info
					// types.
					if(info.getInfoTypeString().equalsIgnoreCase(DeviceInfoType.SNMPv1v2c.value))
						info.setInfoTypeString(DeviceInfoType.SNMPv1v2c_CHASSIS.value);
					else if(info.getInfoTypeString().equalsIgnoreCase(DeviceInfoType.SNMPv3.value))
						info.setInfoTypeString(DeviceInfoType.SNMPv3_CHASSIS.value);
				}
			}
			// A database error is treated the same as having no EPR record, giving user action 0.
			EPRActionInfo eprAction = null;
			try {
				eprAction = DatabaseAccess.getInstance().getEPRActionInfo(ids[0]);
			} catch (ConsoleDbException e) {
			}
			info.setEprUserAction(eprAction != null ? eprAction.getUser_action() : 0);

		} else if (ids.length > 1) {
			HashSet<Double> weights = new HashSet<Double>();
			info.setProtocolInfo(new PropertyBean[0]);
			info.setMulti(true);
			// Multi-selection gets an empty protocol info list; only the shared protocol type is
			// worked out, by setProtocolType.
			setProtocolType(ids, info);
			Boolean needReportPduInletTemp = true;

			for (Integer id : ids) {
				Property ps[] = DcmStub.getEntityProperties(id);
				String connectorName = getPropertyValue(EntityProperty.CONNECTOR_NAME, ps);
				if (!connectorName.contains("chatsWorthPdu")) {
					needReportPduInletTemp = false;
				}

				CustomizedInfo ci = new CustomizedInfo(getPropertyValue(EntityProperty.CUSTOMIZED_INFO, ps), "\u28ff",
						"\u2800");
				weights.add(WeightUtil.getWeight(ci));
			}

			// A weight is reported only when every selected device has the same one; otherwise it
			// stays at the initial -1.
			if (weights.size() == 1) {
				info.setWeight(weights.iterator().next());
			}

			EPRActionInfo batchEprAction = null;
			for (Integer id : ids) {
				EPRActionInfo eprAction = null;
				try {
					eprAction = DatabaseAccess.getInstance().getEPRActionInfo(id);
				} catch (ConsoleDbException e) {
				}

				// Ids with no EPR record, or whose lookup throws, neither start nor break
				// agreement; only two differing user actions clear the shared value.
				if (batchEprAction == null)
					batchEprAction = eprAction;
				else {
					// Check whether eprAction differs from batchEprAction
					if (eprAction != null && batchEprAction.getUser_action() != eprAction.getUser_action()) {
						batchEprAction = null;
						break;
					}
				}
			}
			// -1 marks mixed EPR actions across the selection; a single device with no record gets
			// 0 instead.
			if (batchEprAction != null)
				info.setEprUserAction(batchEprAction.getUser_action());
			else
				info.setEprUserAction(-1);

			// An empty value is used only when every selected device is a chatsWorthPdu connector;
			// one other connector makes it "n/a".
			if (needReportPduInletTemp) {
				info.setReportInletTemp("");
			} else {
				info.setReportInletTemp("n/a");
			}

			// -1 for offline mode and -2 for provisioning user mark a multi-selection, distinct
			// from the single-device -1 meaning no provisioning user.
			info.setOfflineMode(-1);
			info.setProvisioningUser(-2);
		}

		return info;
	}
}
