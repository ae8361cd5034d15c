/*
 * Builds the property lists and customized-info values that describe a device being added to the
 * data center model. prepareIdentifyDevice chooses credential, port and protocol properties from
 * the device type and protocol, writes grid placement into the caller's CustomizedInfo, and
 * returns whether the device is a node or an enclosure. prepareAddDevice adds the name, weight,
 * size, power and date properties. It turns that same CustomizedInfo into a string property only
 * when it is non-empty, so grid values must be set before it runs. addAddressProperty adds the
 * address under the protocol's property, and createDiscoverResult copies a finished list and
 * CustomizedInfo into a DeviceDiscoverResult.
 */
package com.intel.console.server.dcModeling;

import com.intel.console.server.bean.PropertyBean;
import com.intel.console.server.bean.dcModel.AddEditDeviceInfo;
import com.intel.console.server.configuration.DeviceSpecsConfig;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.global.CustomizedInfo;
import com.intel.console.server.global.DeviceType;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds no state; every method works only on the lists, beans and CustomizedInfo passed in.
 */
public class AddDeviceHelper {

    /**
     * Appends to properties the entries picked by dType and protocolType, taking values from pBean
     * through DcModel.addProperty. Grid layout goes into ci, and for unmanaged types so do the
     * device type and model. Throws for an unlisted device type, and for Storage_device,
     * Network_device, UPS, PDU or CDU with a protocol other than SNMP or SSH (HTTPS is also
     * allowed for storage). Chassis with SSH_ON_LINUX or WMI does not throw; it just gets no
     * credentials.
     */
    public static EntityType prepareIdentifyDevice(AddEditDeviceInfo reqData, String address, DeviceType dType, ConsoleProtocolType protocolType, LinkedList<Property> properties, PropertyBean[] pBean, CustomizedInfo ci) throws ConsoleIllegalArgumentException {

        // Stays NODE unless one of the two chassis cases sets ENCLOSURE.
        EntityType entityType = EntityType.NODE;
        switch (dType) {
        case Server:
            if (protocolType == ConsoleProtocolType.IPMI) {
                DcModel.addProperty(properties, EntityProperty.BMC_USER, pBean, true);
                DcModel.addProperty(properties, EntityProperty.BMC_PASSWORD, pBean, true);
                DcModel.addProperty(properties, EntityProperty.BMC_KEY, pBean, true);

                // The OS type is added only when pBean holds a non-blank INBAND_OS_TYPE. The
                // in-band credentials hang on that, so an IPMI server without one gets the BMC
                // properties alone.
                String inbandOsType = addAdditionalInbandOSType(properties, pBean);
                if (inbandOsType != null) {
                    DcModel.addProperty(properties, EntityProperty.INBAND_ADDRESS, pBean, true);
                    DcModel.addProperty(properties, EntityProperty.INBAND_USERNAME, pBean, true);
                    DcModel.addProperty(properties, EntityProperty.INBAND_PASSWORD, pBean, true);
                    DcModel.addProperty(properties, EntityProperty.INBAND_SSH_PORT, pBean, true);
                    // The check ignores case, so "LINUX" matches too. Linux in-band hosts also get
                    // REST port and credentials, with "0" and "" passed through the string
                    // overload instead of a boolean.
                    if ("Linux".equalsIgnoreCase(inbandOsType)) {
                        DcModel.addProperty(properties, EntityProperty.INBAND_REST_PORT, pBean, "0");
                        DcModel.addProperty(properties, EntityProperty.INBAND_REST_USERNAME, pBean, "");
                        DcModel.addProperty(properties, EntityProperty.INBAND_REST_PASSWORD, pBean, "");
                    }
                }
            } else if (protocolType == ConsoleProtocolType.SSH_ON_LINUX
                    || protocolType == ConsoleProtocolType.WMI) {
                DcModel.addProperty(properties, EntityProperty.INBAND_USERNAME, pBean, false);
                DcModel.addProperty(properties, EntityProperty.INBAND_PASSWORD, pBean, false);
                DcModel.addProperty(properties, EntityProperty.INBAND_SSH_PORT, pBean, true);
                if (protocolType == ConsoleProtocolType.WMI) {
                    // WMI always gets an explicit AUTHENTICATE_ENTITY, and it is "true" only when
                    // a bean of that name has the value "True" in any case. A missing bean or any
                    // other value gives "false". SSH_ON_LINUX reads the same property through
                    // addProperty instead.
                    boolean needAuth = false;
                    for (PropertyBean b : pBean) {
                        if (EntityProperty.AUTHENTICATE_ENTITY.name().equals(b.getName()) &&
                                b.getValue().equalsIgnoreCase("True")) {
                            needAuth = true;
                            break;
                        }
                    }
                    if (needAuth) {
                        properties.add(new Property(EntityProperty.AUTHENTICATE_ENTITY, "true"));
                    } else {
                        properties.add(new Property(EntityProperty.AUTHENTICATE_ENTITY, "false"));
                    }
                } else {
                    DcModel.addProperty(properties, EntityProperty.AUTHENTICATE_ENTITY, pBean, true);
                }
            } else if (protocolType == ConsoleProtocolType.HTTPS) {
                DcModel.addProperty(properties, EntityProperty.HTTP_BASIC_USER, pBean, true);
                DcModel.addProperty(properties, EntityProperty.HTTP_BASIC_PASSWORD, pBean, true);
                DcModel.addProperty(properties, EntityProperty.HTTPS_PORT, pBean, true);
                DcModel.addProperty(properties, EntityProperty.AUTHENTICATE_ENTITY, pBean, true);
            } else if (protocolType == ConsoleProtocolType.SSH) {
                DcModel.addProperty(properties, EntityProperty.SSH_USER, pBean, false);
                DcModel.addProperty(properties, EntityProperty.SSH_PASSWORD, pBean, false);
                DcModel.addProperty(properties, EntityProperty.SSH_PORT, pBean, true);
                DcModel.addProperty(properties, EntityProperty.AUTHENTICATE_ENTITY, pBean, true);
            }
            // Grid size and start cell go into ci only when positive; zero or negative leaves the
            // key unset. For example, a grid count X of 2 stores "GridCountX" = "2".
            int gridWidth = reqData.getGridCountX();
            if (gridWidth > 0) {
                ci.SetValue("GridCountX", String.format("%d", gridWidth));
            }
            int gridHeight = reqData.getGridCountY();
            if (gridHeight > 0) {
                ci.SetValue("GridCountY", String.format("%d", gridHeight));
            }

            int startGridX = reqData.getStartGridX();
            if (startGridX > 0)
                ci.SetValue("StartGridX", String.format("%d", startGridX));
            int startGridY = reqData.getStartGridY();
            if (startGridY > 0)
                ci.SetValue("StartGridY", String.format("%d", startGridY));
            break;

        case Storage_device:
            if (protocolType == ConsoleProtocolType.HTTPS) {
                DcModel.addProperty(properties, EntityProperty.HTTP_BASIC_USER, pBean, true);
                DcModel.addProperty(properties, EntityProperty.HTTP_BASIC_PASSWORD, pBean, true);
                DcModel.addProperty(properties, EntityProperty.HTTPS_PORT, pBean, true);
                DcModel.addProperty(properties, EntityProperty.AUTHENTICATE_ENTITY, pBean, true);
                break;
            }
            // other protocols are handled like network devices
        case Network_device:
        case UPS:
        case PDU:
        case CDU:
            // Also reached by Storage_device with a protocol other than HTTPS. For example, IPMI
            // on a UPS lands in the final else and throws DM_ERROR_4.
            if (protocolType == ConsoleProtocolType.SNMPv1v2c) {
                DcModel.addProperty(properties, EntityProperty.SNMP_COMMUNITY_STRING, pBean, false);
            } else if (protocolType == ConsoleProtocolType.SNMPv3) {
                // Only SNMPv3 sets SNMP_PROTOCOL, to "V3"; the v1/v2c branch adds no protocol
                // version.
                properties.add(new Property(EntityProperty.SNMP_PROTOCOL, "V3"));
                DcModel.addProperty(properties, EntityProperty.SNMP_USER, pBean, false);
                DcModel.addProperty(properties, EntityProperty.SNMP_AUTHENTICATION_PASSWORD, pBean, "");
                DcModel.addProperty(properties, EntityProperty.SNMP_ENCRYPTION_PASSWORD, pBean, "");
                DcModel.addProperty(properties, EntityProperty.SNMP_AUTHENTICATION_PROTOCOL, pBean, true);
                DcModel.addProperty(properties, EntityProperty.SNMP_ENCRYPTION_PROTOCOL, pBean, true);
            } else if (protocolType == ConsoleProtocolType.SSH) {
                DcModel.addProperty(properties, EntityProperty.SSH_PORT, pBean, true);
                DcModel.addProperty(properties, EntityProperty.SSH_USER, pBean, true);
                DcModel.addProperty(properties, EntityProperty.SSH_PASSWORD, pBean, true);
            } else {
                throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_4"),
                        ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                        ConsoleErrorCode.ERR_UNKNOWN);
            }
            break;

        case Chassis:
            // The timeout is "3" for IPMI and "60" for every other protocol, and it is added
            // before any credentials.
            if (protocolType == ConsoleProtocolType.IPMI) {
                properties.add(new Property(EntityProperty.REQUESTED_TIMEOUT, "3"));
            } else {
                properties.add(new Property(EntityProperty.REQUESTED_TIMEOUT, "60"));
            }

            if (protocolType == ConsoleProtocolType.WS_MAN) { // WsMan
                DcModel.addProperty(properties, EntityProperty.HTTPS_PORT, pBean, true);
                DcModel.addProperty(properties, EntityProperty.HTTP_BASIC_USER, pBean, true);
                DcModel.addProperty(properties, EntityProperty.HTTP_BASIC_PASSWORD, pBean, true);
                DcModel.addProperty(properties, EntityProperty.AUTHENTICATE_ENTITY, pBean, true);
            } else if (protocolType == ConsoleProtocolType.SSH) {
                DcModel.addProperty(properties, EntityProperty.SSH_PORT, pBean, true);
                DcModel.addProperty(properties, EntityProperty.SSH_USER, pBean, true);
                DcModel.addProperty(properties, EntityProperty.SSH_PASSWORD, pBean, true);
                DcModel.addProperty(properties, EntityProperty.AUTHENTICATE_ENTITY, pBean, true);
            } else if (protocolType == ConsoleProtocolType.SNMPv1v2c) {
                DcModel.addProperty(properties, EntityProperty.SNMP_COMMUNITY_STRING, pBean, false);
            } else if (protocolType == ConsoleProtocolType.SNMPv3) {
                properties.add(new Property(EntityProperty.SNMP_PROTOCOL, "V3"));
                DcModel.addProperty(properties, EntityProperty.SNMP_USER, pBean, false);
                DcModel.addProperty(properties, EntityProperty.SNMP_AUTHENTICATION_PASSWORD, pBean, "");
                DcModel.addProperty(properties, EntityProperty.SNMP_ENCRYPTION_PASSWORD, pBean, "");
                DcModel.addProperty(properties, EntityProperty.SNMP_AUTHENTICATION_PROTOCOL, pBean, true);
                DcModel.addProperty(properties, EntityProperty.SNMP_ENCRYPTION_PROTOCOL, pBean, true);
            } else if (protocolType == ConsoleProtocolType.HTTPS) {
                DcModel.addProperty(properties, EntityProperty.HTTP_BASIC_USER, pBean, true);
                DcModel.addProperty(properties, EntityProperty.HTTP_BASIC_PASSWORD, pBean, true);
                DcModel.addProperty(properties, EntityProperty.HTTPS_PORT, pBean, true);
                DcModel.addProperty(properties, EntityProperty.AUTHENTICATE_ENTITY, pBean, true);
            } else if (protocolType == ConsoleProtocolType.IPMI) {
                DcModel.addProperty(properties, EntityProperty.BMC_USER, pBean, true);
                DcModel.addProperty(properties, EntityProperty.BMC_PASSWORD, pBean, true);
                DcModel.addProperty(properties, EntityProperty.BMC_KEY, pBean, true);
            }

            // A chassis records grid size but not a start cell, unlike servers and unmanaged
            // nodes.
            int gridCountX1 = reqData.getGridCountX();
            if (gridCountX1 > 0) {
                ci.SetValue("GridCountX", String.format("%d", gridCountX1));
            }
            int gridCountY1 = reqData.getGridCountY();
            if (gridCountY1 > 0) {
                ci.SetValue("GridCountY", String.format("%d", gridCountY1));
            }
            entityType = EntityType.ENCLOSURE;
            break;
        // Unmanaged and unsupported nodes carry no credentials. ci gets the device type string and
        // model, and placement is stored as for servers.
        case Unmanaged_storage_device:
        case Unmanaged_network_device:
        case Unmanaged_server:
        case Unsupported:
            ci.SetValue(EntityProperty.DEVICE_TYPE.name(), dType.getStrVal());
            ci.SetValue(EntityProperty.DEVICE_MODEL.name(), reqData.getModel());

            int gridWidth1 = reqData.getGridCountX();
            if (gridWidth1 > 0) {
                ci.SetValue("GridCountX", String.format("%d", gridWidth1));
            }
            int gridHeight1 = reqData.getGridCountY();
            if (gridHeight1 > 0) {
                ci.SetValue("GridCountY", String.format("%d", gridHeight1));
            }

            int startGridX1 = reqData.getStartGridX();
            if (startGridX1 > 0)
                ci.SetValue("StartGridX", String.format("%d", startGridX1));
            int startGridY1 = reqData.getStartGridY();
            if (startGridY1 > 0)
                ci.SetValue("StartGridY", String.format("%d", startGridY1));
            // A non-null address becomes DUMMY_ADDRESS; with null, no address property is added
            // here.
            if (address != null) // dummy node
            {
                properties.add(new Property(EntityProperty.DUMMY_ADDRESS, address));
            }
            if (reqData.getPlatformId() != null) {
                properties.add(new Property(EntityProperty.PLATFORM_ID, reqData.getPlatformId()));
            }
            break;
        // Like the unmanaged nodes, but only grid size is stored, and an aggregation multiplier is
        // added.
        case Unmanaged_chassis:
            ci.SetValue(EntityProperty.DEVICE_TYPE.name(), dType.getStrVal());
            ci.SetValue(EntityProperty.DEVICE_MODEL.name(), reqData.getModel());

            int gridCountX = reqData.getGridCountX();
            if (gridCountX > 0) {
                ci.SetValue("GridCountX", String.format("%d", gridCountX));
            }

            int gridCountY = reqData.getGridCountY();
            if (gridCountY > 0) {
                ci.SetValue("GridCountY", String.format("%d", gridCountY));
            }

            // "" + 1. gives the string "1.0".
            properties.add(new Property(EntityProperty.AGGREGATION_MULTIPLIER, "" + 1.));
            if (address != null) // dummy node
            {
                properties.add(new Property(EntityProperty.DUMMY_ADDRESS, address));
            }
            if (reqData.getPlatformId() != null) {
                properties.add(new Property(EntityProperty.PLATFORM_ID, reqData.getPlatformId()));
            }
            entityType = EntityType.ENCLOSURE;
            break;

        // Any device type without a case above throws DM_ERROR_1 before the vendor hint is added.
        default:
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_1"),
                    ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                    ConsoleErrorCode.ERR_UNKNOWN);
        }

        // Every device type that gets this far appends the vendor hint last.
        if (reqData.getVendor() != null) {
            properties.add(new Property(EntityProperty.VENDOR_HINT, reqData.getVendor()));
        }
        return entityType;

    }

    /**
     * Returns the first bean named INBAND_OS_TYPE and stops there even if its value is blank. A
     * non-blank value is added as a Property untrimmed and returned. A blank, null or missing
     * value adds nothing and returns null.
     */
    private static String addAdditionalInbandOSType(List<Property> properties, PropertyBean[] propertyArray) {
        final EntityProperty name = EntityProperty.INBAND_OS_TYPE;
        String inbandOsType = null;

        for (PropertyBean bean : propertyArray) {
            if (name.name().equals(bean.getName())) {
                if (bean.getValue() != null && !bean.getValue().trim().isEmpty()) {
                    properties.add(new Property(name, bean.getValue()));
                    inbandOsType = bean.getValue();
                }
                break;
            }
        }
        return inbandOsType;
    }

    /**
     * Completes the property list after identification. It changes reqData's weight as a side
     * effect, and it reads the ci that prepareIdentifyDevice filled. entityType decides whether
     * power ratings are included.
     */
    public static void prepareAddDevice(AddEditDeviceInfo reqData, int provisonOwnerId, List<Property> properties,
                                        CustomizedInfo ci, EntityType entityType, String model, String nameSuffix) {

        // A configured weight is looked up only when the request weight is zero or negative and a
        // model is known. It is written back into reqData, and the resulting weight is then stored
        // in ci through WeightUtil.
        if (reqData.getWeight() <= 0. && model != null) {
            Double weight = DeviceSpecsConfig.getDeviceConfiguredWeight(model);
            if (weight != null) {
                reqData.setWeight(weight);
            }
        }
        // update custom info
        WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.WEIGHT, reqData.getWeight());

        // pvuserid is stored only when the request flag and the owner id are both positive.
        if (reqData.getProvisioningUser() > 0 && provisonOwnerId > 0) {
            ci.SetValue("pvuserid", String.format("%d", provisonOwnerId));
        }

        // ci is turned into a string here, so anything set on ci after this call is not in
        // CUSTOMIZED_INFO. An empty ci adds no property at all.
        if (!ci.isEmpty()) {
            properties.add(new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString()));
        }

        // A suffix is joined with " - ", so "Rack1" and "B" give "Rack1 - B". A null or blank
        // suffix uses the name alone.
        if (nameSuffix != null && !nameSuffix.isBlank()) {
            properties.add(new Property(EntityProperty.NAME, reqData.getName() + " - " + nameSuffix));
        } else {
            properties.add(new Property(EntityProperty.NAME, reqData.getName()));
        }

        if (reqData.getDescription() != null && !reqData.getDescription().trim().isEmpty())
            properties.add(new Property(EntityProperty.DESCRIPTION, reqData.getDescription()));

        // Size is written only when the request size is positive. If the user did not set it and
        // the model has a configured size, that size is used instead. For example, a request of
        // 2.0 with a configured 4.0 writes "4.0". Unlike weight, reqData is not updated.
        if (reqData.getSize() > 0.) {
            double size = reqData.getSize();
            if (!reqData.isSizeUserSpecified() && model != null) {
                Double tmp = DeviceSpecsConfig.getDeviceConfiguredSize(model);
                if (tmp != null) {
                    size = tmp;
                }
            }
            properties.add(new Property(EntityProperty.DIMENSION, "" + size));
        }
        if (reqData.getLocation() > 0)
            properties.add(new Property(EntityProperty.LOCATION, "" + reqData.getLocation()));

        // only for nodes
        if (entityType == EntityType.NODE) {
            // Power ratings are added only for nodes and only when positive.
            if (reqData.getDeratedPower() > 0)
                properties.add(new Property(EntityProperty.DERATED_PWR, "" + reqData.getDeratedPower()));
            if (reqData.getNameplatePower() > 0)
                properties.add(new Property(EntityProperty.NAMEPLATE_PWR, "" + reqData.getNameplatePower()));
        }

        // XXX prints the zone offset as, for example, +01:00, or Z for UTC.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
        // creation date is now
        Date creationDate = new Date();
        properties.add(new Property(EntityProperty.CREATION_DATE, "" + dateFormatter.format(creationDate)));
        // birthday is in the past if age is specified
        if (reqData.getAge() >= 0 && reqData.getAge() < 10000) {
            // Age counts days back from the creation time, and the check above limits it to 0
            // through 9999. For example, age 10 moves back 864,000,000 ms. An age outside that
            // range adds no BIRTHDAY.
            Date birthday = new Date(creationDate.getTime() - reqData.getAge() * 24 * 3600 * 1000L);
            properties.add(new Property(EntityProperty.BIRTHDAY, "" + dateFormatter.format(birthday)));
        }
    }

    /**
     * Builds a result with a null processor type, empty model and caps, and the given dn. ci is
     * cloned, and each Property is rebuilt from its name and value, so the result's list is
     * separate from the caller's.
     */
    public static DeviceDiscoverResult createDiscoverResult(LinkedList<Property> properties, CustomizedInfo ci, String dn) {
        DeviceDiscoverResult ddr = new DeviceDiscoverResult();
        ddr.processorType = null;
        ddr.model = "";
        ddr.caps = "";
        ddr.dn = dn;
        ddr.ci = ci.clone();
        ddr.properties = new LinkedList<Property>();
        for (Property p : properties)
            ddr.properties.add(new Property(p.getName(), p.getValue()));
        return ddr;
    }

    /** Adds one property holding the device address; which property depends on the protocol. */
    public static void addAddressProperty(List<Property> properties, String address, ConsoleProtocolType protocolType) {
        EntityProperty addressProperty;
        // All eight constants are mapped: WS_MAN shares HTTPS_ADDRESS, and WMI shares
        // INBAND_ADDRESS with SSH_ON_LINUX. The default throws only for a constant with no case
        // here.
        switch (protocolType) {
            case IPMI:
                addressProperty = EntityProperty.BMC_ADDRESS;
                break;
            case SNMPv1v2c:
            case SNMPv3:
                addressProperty = EntityProperty.SNMP_ADDRESS;
                break;
            case HTTPS:
            case WS_MAN:
                addressProperty = EntityProperty.HTTPS_ADDRESS;
                break;
            case SSH:
                addressProperty = EntityProperty.SSH_ADDRESS;
                break;
            case SSH_ON_LINUX:
            case WMI:
                addressProperty = EntityProperty.INBAND_ADDRESS;
                break;
            default:
                throw new RuntimeException("Should not reach here: " + protocolType);
        }
        properties.add(new Property(addressProperty, address));
    }
}
