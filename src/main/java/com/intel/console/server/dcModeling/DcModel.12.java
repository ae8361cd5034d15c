package com.intel.console.server.dcModeling;

import com.intel.console.server.bean.PropertyBean;
import com.intel.console.server.bean.dcModel.AddEditDeviceInfo;
import com.intel.console.server.bean.policyControl.EPRActionInfo;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleAuthCheckException;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleInvalidLicenseException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.CustomizedInfo;
import com.intel.console.server.global.DeviceType;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.infrastructure.security.InputFilter;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.helpers.EntityDetailedInfo;
import com.intel.dcm.api.helpers.EntityDetailedInfoEx;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;

public class DcModel {

    private static final HashSet<String> REST_ENABLED_CONNECTORS = new HashSet<String>(
            Arrays.asList("com.intel.dcm.plugin.Nm30Plugin"));

    /**
     * Edit device(s)
     */
    public static void editDevice(AddEditDeviceInfo info, String userRole) throws
            ConsoleIllegalArgumentException, ConsoleInvalidLicenseException, ConsoleAuthCheckException {
        //validate the request
        validateTenantDeviceCount(info);

        LinkedList<Property> properties = new LinkedList<Property>();
        if (info.getName() != null && !info.isOnlyOptionalEdit()) {
            properties.add(new Property(EntityProperty.NAME, info.getName()));
        }

        String address = info.getIp();
        if (address == null || address.trim().isEmpty()) {
            address = info.getHostname();
        }

        DeviceType dType;
        try {
            dType = DeviceType.getEnumType(info.getType());
        } catch (IllegalArgumentException ex){
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_1"), ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, -1895890944);
        }

        String connector = null;
        if (address != null && !info.isOnlyOptionalEdit()) {
            switch (dType) {
                case Server:
                    String pType = info.getProtocolType();
                    if (ConsoleProtocolType.IPMI.name().equals(pType)) {
                        properties.add(new Property(EntityProperty.BMC_ADDRESS, address));
                    } else if (ConsoleProtocolType.SSH_ON_LINUX.name().equals(pType) ||
                            ConsoleProtocolType.WMI.name().equals(pType)) {
                        properties.add(new Property(EntityProperty.INBAND_ADDRESS, address));
                    } else if (ConsoleProtocolType.HTTPS.name().equals(pType)) {
                        int[] ids = info.getIds();
                        try {
                            connector = DcmStub.getEntityProperty(ids[0], EntityProperty.CONNECTOR_NAME);
                            if (connector.equalsIgnoreCase("com.intel.dcm.plugin.redfishPlugin"))
                                properties.add(new Property(EntityProperty.HTTPS_ADDRESS, address));
                        } catch (ConsoleStubException ex) {
                        }
                    }
                    break;
                case Network_device:
                case Storage_device:
                case UPS:
                case PDU:
                    if (info.getProtocolType().equals(ConsoleProtocolType.SSH.name())) {
                        properties.add(new Property(EntityProperty.SSH_ADDRESS, address));
                    } else if (info.getProtocolType().equals(ConsoleProtocolType.HTTPS.name())) {
                        properties.add(new Property(EntityProperty.HTTPS_ADDRESS, address));
                    } else {
                        properties.add(new Property(EntityProperty.SNMP_ADDRESS, address));
                    }
                    break;
                case Chassis:
                    if (info.getProtocolType().equals(ConsoleProtocolType.WS_MAN.name())) {
                        properties.add(new Property(EntityProperty.HTTPS_ADDRESS, address));
                    } else if (info.getProtocolType().equals(ConsoleProtocolType.SSH.name())) {
                        properties.add(new Property(EntityProperty.SSH_ADDRESS, address));
                    } else if (info.getProtocolType().equals(ConsoleProtocolType.SNMPv1v2c.name())) {
                        properties.add(new Property(EntityProperty.SNMP_ADDRESS, address));
                    } else if (info.getProtocolType().equals(ConsoleProtocolType.SNMPv3.name())) {
                        properties.add(new Property(EntityProperty.SNMP_ADDRESS, address));
                    } else if (info.getProtocolType().equals(ConsoleProtocolType.IPMI.name())) {
                        properties.add(new Property(EntityProperty.BMC_ADDRESS, address));
                    } else if (info.getProtocolType().equals(ConsoleProtocolType.HTTPS.name())) {
                        properties.add(new Property(EntityProperty.HTTPS_ADDRESS, address));
                    }
                    break;
            }
        }

        CustomizedInfo ci = new CustomizedInfo(null, "\u28FF", "\u2800");
        if ((dType == DeviceType.Unsupported
                || dType == DeviceType.Unmanaged_server
                || dType == DeviceType.Unmanaged_network_device
                || dType == DeviceType.Unmanaged_storage_device
                || dType == DeviceType.Unmanaged_chassis)
                && (!info.isOnlyOptionalEdit())) {
            ci.SetValue(EntityProperty.DEVICE_TYPE.name(), dType.getStrVal());
            String safeDeviceModel = info.getModel() != null ? info.getModel() : "";
            ci.SetValue(EntityProperty.DEVICE_MODEL.name(), safeDeviceModel);
        }
        if (info.getGridCountX() > 0) {
            ci.SetValue("GridCountX", String.format("%d", info.getGridCountX()));
        }
        if (info.getGridCountY() > 0) {
            ci.SetValue("GridCountY", String.format("%d", info.getGridCountY()));
        }
        if (info.getStartGridX() > 0) {
            ci.SetValue("StartGridX", String.format("%d", info.getStartGridX()));
        }
        if (info.getStartGridY() > 0) {
            ci.SetValue("StartGridY", String.format("%d", info.getStartGridY()));
        }
        if (info.getWeight() != -1) {
            WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.WEIGHT, info.getWeight());
        }

        if (info.isHasTenantOwner() && info.getTenantOwnerId() > 0) {
            ci.SetValue("ownerid", String.format("%d", info.getTenantOwnerId()));
        }
        if (info.getProvisioningUser() > 0) {
            ci.SetValue("pvuserid", String.format("%d", info.getProvisioningUser()));
        }

        //derated power - it is set to this value no matter if it is server device
        if (info.getDeratedPower() > 0) {
            properties.add(new Property(EntityProperty.DERATED_PWR, "" + info.getDeratedPower()));
        }

        //Nameplate power is server only
        if (dType == DeviceType.Server
                || (info.isMulti() && (
                info.getInfoTypeString().equalsIgnoreCase(DeviceInfoType.IPMI.value)
                        || info.getInfoTypeString().equalsIgnoreCase(DeviceInfoType.SSH_ON_LINUX.value)
                        || info.getInfoTypeString().equalsIgnoreCase(DeviceInfoType.SSH.value)
                        || info.getInfoTypeString().equalsIgnoreCase(DeviceInfoType.WMI.value)
                        || info.getInfoTypeString().equalsIgnoreCase(DeviceInfoType.SERVER.value)
                        || info.getInfoTypeString().equalsIgnoreCase(DeviceInfoType.HTTPS.value)))) {
            if (!info.isMulti() && info.getNameplatePower() == -1) {
                //Single device dynamic, set it to none
                properties.add(new Property(EntityProperty.NAMEPLATE_PWR, null));
            } else if (info.getNameplatePower() > 0) {
                properties.add(new Property(EntityProperty.NAMEPLATE_PWR, "" + info.getNameplatePower()));
            }
        }

        //dimension
        if (!info.isMulti() && (info.getSize() == -1 || Math.abs(info.getSize() + 1) < 0.000001)) {
            //single device dynamic
            properties.add(new Property(EntityProperty.DIMENSION, null));
        } else if (info.getSize() > 0) {
            //multi_dynamic / static
            properties.add(new Property(EntityProperty.DIMENSION, "" + info.getSize()));
        }

        //location
        if (!info.isMulti() && info.getLocation() == -1) {
            //single device dynamic
            properties.add(new Property(EntityProperty.LOCATION, null));
        } else if (info.getLocation() > 0) {
            //multi_dynamic / static
            properties.add(new Property(EntityProperty.LOCATION, "" + info.getLocation()));
        }

        if (info.getDescription() != null && info.getDescription().isEmpty()) {
            properties.add(new Property(EntityProperty.DESCRIPTION, null));
        } else if (info.getDescription() != null) {
            properties.add(new Property(EntityProperty.DESCRIPTION, info.getDescription()));
        }

        if(info.getReportInletTemp() != null && !info.getReportInletTemp().isEmpty() && !info.isOnlyOptionalEdit()){
            properties.add(new Property(EntityProperty.REPORT_INLET_TEMP, info.getReportInletTemp()));
        }

        if (info.getAge() >= 0 && info.getAge() < 10000) {
            Date now = new Date();
            Date birthday = new Date(now.getTime() - info.getAge() * 24 * 3600 * 1000L);
            properties.add(new Property(EntityProperty.BIRTHDAY,
                    "" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(birthday)));
        }

        //dummy adapter address, only for a single unmanaged device
        if (!info.isMulti() && (dType == DeviceType.Unmanaged_chassis
                || dType == DeviceType.Unmanaged_network_device
                || dType == DeviceType.Unmanaged_server
                || dType == DeviceType.Unmanaged_storage_device)) {
            if (connector == null) {
                try {
                    connector = DcmStub.getEntityProperty(info.getIds()[0], EntityProperty.CONNECTOR_NAME);
                } catch (ConsoleStubException ex) {
                }
            }
            if ("com.intel.dcm.plugin.DummyPlugin".equals(connector) || "com.intel.dcm.plugin.DummyEnclosurePlugin".equals(connector)) {
                if (info.getIp() != null && info.getIp().trim().isEmpty()) {
                    properties.add(new Property(EntityProperty.DUMMY_ADDRESS, null));
                } else if (info.getIp() != null) {
                    properties.add(new Property(EntityProperty.DUMMY_ADDRESS, info.getIp()));
                }
            }
        }

        if (!info.isOnlyOptionalEdit()) {
            Boolean deviceInOffline = null;
            Property inbandRestUsername = null;
            Property inbandRestPassword = null;
            //now validate and add protocols info
            for (PropertyBean pb : info.getProtocolInfo()) {
                EntityProperty propertyName;
                try {
                    propertyName = EntityProperty.valueOf(pb.getName());
                } catch (IllegalArgumentException ex) {
                    throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_2"), ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, -1895890944);
                }

                if (propertyName == EntityProperty.INBAND_REST_USERNAME 
                        || propertyName == EntityProperty.INBAND_REST_PASSWORD 
                        || propertyName == EntityProperty.INBAND_REST_PORT) {
                    if (connector == null) {
                        try {
                            connector = DcmStub.getEntityProperty(info.getIds()[0], EntityProperty.CONNECTOR_NAME);
                        } catch (ConsoleStubException ex) {
                        }
                    }
                    if (deviceInOffline == null) {
                        try {
                            deviceInOffline = Boolean.valueOf(DcmStub.getEntityProperty(info.getIds()[0], EntityProperty.OFFLINE));
                        } catch (ConsoleStubException ex) {
                        }
                    }
                    
                    if (propertyName == EntityProperty.INBAND_REST_PORT) {
                        // If connector is null (cannot get connector), try to set anyway. Let DCM decide whether it is valid or not.
                        if (connector != null && !"0".equals(pb.getValue())) {
                            if (!REST_ENABLED_CONNECTORS.contains(connector)) {
                                // A non-zero REST port on a connector without REST support is an error
                                throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_8"), ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, -1895890944);
                            }
                        }
                    }

                    if (Boolean.FALSE.equals(deviceInOffline) && connector != null
                            && REST_ENABLED_CONNECTORS.contains(connector) && info.getOfflineMode() == 0) {
                        // xpumd REST properties can only be set when the device is online
                        if (propertyName == EntityProperty.INBAND_REST_USERNAME) {
                            inbandRestUsername = new Property(EntityProperty.INBAND_REST_USERNAME, pb.getValue());
                        } else if (propertyName == EntityProperty.INBAND_REST_PASSWORD) {
                            inbandRestPassword = new Property(EntityProperty.INBAND_REST_PASSWORD, pb.getValue());
                        } else {
                            properties.add(new Property(propertyName, pb.getValue()));
                        }
                    }
                } else {
                    if (pb.getValue() != null && !pb.getValue().isEmpty()) {
                        String value = pb.getValue();
                        switch (propertyName) {
                            case BMC_USER:
                            case INBAND_USERNAME:
                            case SSH_USER:
                            case HTTP_BASIC_USER:
                            case SNMP_USER:
                            case INBAND_OS_TYPE:
                                value = pb.getValue();
                                break;
                        }
                        properties.add(new Property(propertyName, value));
                    } else {
                        properties.add(new Property(propertyName, null));
                    }
                }
            }
            
            if (inbandRestUsername != null && inbandRestPassword != null) {
                properties.add(inbandRestUsername);
                if (inbandRestUsername.getValue() == null || inbandRestUsername.getValue().isBlank()) {
                    inbandRestUsername.setValue("");
                    inbandRestPassword.setValue("");
                    properties.add(inbandRestPassword);
                } else if (inbandRestPassword.getValue() != null && !inbandRestPassword.getValue().isEmpty()) {
                    properties.add(inbandRestPassword);
                }
            }
        }

        if (info.getOfflineMode() == 0) {
            properties.add(new Property(EntityProperty.OFFLINE, Boolean.toString(false)));
        } else if (info.getOfflineMode() == 1) {
            properties.add(new Property(EntityProperty.OFFLINE, Boolean.toString(true)));
        }

        Throwable exp = null;
        boolean singleEdit = (info.getIds().length == 1);

        if (!singleEdit) {
            clearInbandRestProperties(properties);
        }

        for (int id : info.getIds()) {
            try {
                if (singleEdit) {
                    // In case of single device edit, check if the device support XPUM RESTful API before save inband REST settings.
                    String capabilities = DcmStub.getEntityProperty(id, EntityProperty.CAPABILITIES);
                    if (!hasCapability(capabilities, "XPUM RESTful API")) {
                        boolean hasXpumCap = false;
                        if (isInbandRestEnabled(properties)) {
                            // Edit action may disable XPUM RESTful API, so we need to use the XPUM RESTful API capability in original capabilities.
                            String originalCaps = DcmStub.getEntityProperty(id, EntityProperty.ORIGINAL_CAPABILITY);
                            hasXpumCap = hasCapability(originalCaps, "XPUM RESTful API");
                            if (!hasXpumCap) {
                                throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_8"), ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, -1895890944);
                            }
                        }
                        if (!hasXpumCap) {
                            // If not support XPUM RESTful API, remove the related fields in property list.
                            clearInbandRestProperties(properties);
                        }
                    }
                }

                // Persist property values, enable save custom attributes
                if (info.getCustomAttributes() != null && !info.getCustomAttributes().isEmpty()) {
                	sanitizeCustomAttributes(info.getCustomAttributes());
                    Map<Integer, Object> caMap = convertCusomAttributesFromReq(info.getCustomAttributes());
                    DcmStub.setEntityProperties(id, properties.toArray(new Property[0]), false, caMap);
                } else {
                    DcmStub.setEntityProperties(id, properties.toArray(new Property[0]), false);
                }

                //customized infomation
                CustomizedInfo oldCustInfo = new CustomizedInfo(
                        DcmStub.getEntityProperty(id, EntityProperty.CUSTOMIZED_INFO),
                        "\u28FF", "\u2800");
                String oldOwnerId = oldCustInfo.GetValue("ownerid");
                String oldPVUserId = oldCustInfo.GetValue("pvuserid");

                oldCustInfo.SetValue(ci);
                if (singleEdit && !ci.hasField("GridCountX") && oldCustInfo.hasField("GridCountX")) {
                    oldCustInfo.removeField("GridCountX");
                }
                if (singleEdit && !ci.hasField("GridCountY") && oldCustInfo.hasField("GridCountY")) {
                    oldCustInfo.removeField("GridCountY");
                }
                if (singleEdit && !ci.hasField("StartGridX") && oldCustInfo.hasField("StartGridX")) {
                    oldCustInfo.removeField("StartGridX");
                }
                if (singleEdit && !ci.hasField("StartGridY") && oldCustInfo.hasField("StartGridY")) {
                    oldCustInfo.removeField("StartGridY");
                }
                if (singleEdit && !ci.hasField(WeightUtil.WeightDataType.WEIGHT.customInfoField)
                        && oldCustInfo.hasField(WeightUtil.WeightDataType.WEIGHT.customInfoField)) {
                    oldCustInfo.removeField(WeightUtil.WeightDataType.WEIGHT.customInfoField);
                }

                if (singleEdit) {
                    if (!ci.hasField("ownerid") && oldCustInfo.hasField("ownerid")) {
                        oldCustInfo.removeField("ownerid");
                    }
                    if (!ci.hasField("pvuserid") && oldCustInfo.hasField("pvuserid")) {
                        oldCustInfo.removeField("pvuserid");
                    }
                } else {
                    if (!info.isHasTenantOwner()) {
                        oldCustInfo.removeField("ownerid");
                    }
                    if (info.getProvisioningUser() == -1 && oldCustInfo.hasField("pvuserid")) {
                        oldCustInfo.removeField("pvuserid");
                    }
                }

                String newOwnerId = oldCustInfo.GetValue("ownerid");
                String newPVUserId = oldCustInfo.GetValue("pvuserid");

                if ((!"dcm_admin".equals(userRole) && !"dcm_poweruser".equals(userRole))
                        && !newOwnerId.equals(oldOwnerId)) {
                    throw new ConsoleAuthCheckException(ConsoleResource.getMessage("insufficient_privilege"), -1895890943);
                }
                if ((!"dcm_admin".equals(userRole))
                        && !newPVUserId.equals(oldPVUserId)) {
                    throw new ConsoleAuthCheckException(ConsoleResource.getMessage("insufficient_privilege"), -1895890943);
                }

                DcmStub.setEntityProperties(id,
                        new Property[]{new Property(EntityProperty.CUSTOMIZED_INFO, oldCustInfo.toString())},
                        true);

                DeviceCacheManager.markCacheDirty();

                if (dType == DeviceType.Server) {
                    EPRActionInfo action = DatabaseAccess.getInstance().getEPRActionInfo(id);
                    if (action == null) {
                        action = new EPRActionInfo(id, 0);
                        DatabaseAccess.getInstance().addEPRActionInfo(action);
                    }
                }
                handleOffline(id, info.getOfflineMode());
            } catch (ConsoleStubException ex) {
                exp = ex;
            } catch (ConsoleDbException ex) {
                exp = ex;
            }
        }

        try {
            if (info.getEprUserAction() >= 0) {
                DatabaseAccess.getInstance().editEPRActionInfo(info.getIds(),
                        info.getEprUserAction());
            }
        } catch (ConsoleDbException ex) {
            exp = ex;
        }

        if (exp != null) {
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_EDIT_DEVICE"), -1895890944);
        }
    }

	private static void sanitizeCustomAttributes(Map<String, String> customAttributes) {
    	if(customAttributes == null || customAttributes.isEmpty()) { return; }
    	for( Map.Entry<String, String> ca : customAttributes.entrySet() ) {
    		ca.setValue(InputFilter.stripString(ca.getValue(), true, false));
    	}
	}

	/**
     * Handle entity offline status
     *
     * @param id            Device id
     * @param OfflineMode   Edit action
     *
     * @throws ConsoleStubException ConsoleStubException
     */
    private static void handleOffline(int id, int OfflineMode) throws ConsoleStubException {
        String device_Type = DcmStub.getEntityProperty(id, EntityProperty.DEVICE_TYPE);
        DeviceType dType = DeviceType.getEnumType(device_Type);
        switch (dType) {
            case Unknown:
            case Server:
                if (OfflineMode == 0) {
                    int parent = DcmStub.getPhysicalParent(id);
                    if (parent > 0) {
                        EntityType parentType = EntityType.valueOf(
                                DcmStub.getEntityProperty(parent, EntityProperty.ENTITY_TYPE));
                        if (parentType == EntityType.ENCLOSURE) {
                            Property[] properties = new Property[]{
                                    new Property(EntityProperty.OFFLINE, Boolean.FALSE.toString())
                            };
                            DcmStub.setEntityProperties(parent, properties, false);
                        }
                    }
                }
                break;
            case Enclosure:
                if (OfflineMode == 1) {
                    EntityDetailedInfoEx[] subEntityDetails
                            = DcmStub.getSubEntityDetails(id, null, false, false);
                    Property[] properties = new Property[]{
                            new Property(EntityProperty.OFFLINE, Boolean.TRUE.toString())
                    };
                    for (EntityDetailedInfo entityInfo : subEntityDetails) {
                        DcmStub.setEntityProperties(entityInfo.getEntityId(), properties, false);
                    }
                }
                break;
        }
    }

}
