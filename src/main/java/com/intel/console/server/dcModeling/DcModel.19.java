package com.intel.console.server.dcModeling;

import com.intel.console.server.bean.dcModel.ConnectedDevice;
import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.bean.dcModel.Entity;
import com.intel.console.server.bean.dcModel.OutletStatus;
import com.intel.console.server.bean.dcModel.OutletStatusOnPDU;
import com.intel.console.server.bean.dcModel.PortStatus;
import com.intel.console.server.bean.dcModel.PortStatusOnSwitch;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.CustomizedInfo;
import com.intel.console.server.global.DeviceType;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.tenantServer.dcModeling.TenantDcModel;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.helpers.EntityDetailedInfo;
import com.intel.dcm.api.helpers.PortStatusData;
import com.intel.dcm.api.helpers.PortStatusRaw;
import com.intel.dcm.api.helpers.RemoteDevice;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;
import com.intel.dcm.sso.DcmSSONoAvailablePortException;
import com.intel.dcm.sso.SSOLaunchOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class DcModel
{
    private static final Object deviceListLock = new Object();

    public static OutletStatusOnPDU getOutletStatusOnPDU(int pduId)
        throws ConsoleStubException, ConsoleIllegalArgumentException
    {
        Property[] properties = DcmStub.getEntityProperties(pduId);
        if (!hasCapability(getPropertyValue(EntityProperty.CAPABILITIES, properties), "Outlet state monitoring")) {
            throw
                new ConsoleIllegalArgumentException("OUTLET_STATEMGNT_UNSUPPORTED",
                                                    ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                                                    -1895890944);
        }
        String outletNumStr = getPropertyValue(EntityProperty.OUTLET_NUM, properties);
        int outletNum = -1;
        if (outletNumStr.length() > 0) {
            // Assumes OUTLET_NUM is numeric when it is present. Non-numeric text throws
            // NumberFormatException, which is not caught here.
            outletNum = Integer.valueOf(outletNumStr);
        }
        String[] states = null;
        try {
            states = DcmStub.getOutletState(pduId);
        }
        catch (ConsoleStubException e) {
            if (outletNum <= 0) {
                throw e;
            }
            states = new String[outletNum];
            for (int i = 0; i < outletNum; ++i) {
                states[i] = "unknown";
            }
        }
        OutletStatus[] outlets = new OutletStatus[states.length];
        // Outlet numbers are 1-based, taken from array position: state "on" maps to 1, "off" to
        // -1, and anything else, including "unknown", to 0.
        for (int pos = 0; pos < states.length; ++pos) {
            if ("on".equalsIgnoreCase(states[pos])) {
                outlets[pos] = new OutletStatus(pos + 1, 1);
            }
            else if ("off".equalsIgnoreCase(states[pos])) {
                outlets[pos] = new OutletStatus(pos + 1, -1);
            }
            else {
                outlets[pos] = new OutletStatus(pos + 1, 0);
            }
        }
        return new OutletStatusOnPDU(pduId, outlets);
    }

    public static PortStatusOnSwitch getPortStatusOnSwitch(int switchId, boolean forceUpdate)
        throws ConsoleStubException
    {
        PortStatusData portStatusDatas = null;
        if (forceUpdate) {
            portStatusDatas = DcmStub.getRealtimePortStatusById(switchId);
        } else {
            portStatusDatas = DcmStub.getLatestPortStatusById(switchId);
            // A cached result with no status rows counts as missing, so the method falls back to a
            // realtime query. With forceUpdate set, the cache is skipped entirely.
            if (portStatusDatas == null || portStatusDatas.getStatus() == null || portStatusDatas.getStatus().length == 0) {
                portStatusDatas = DcmStub.getRealtimePortStatusById(switchId);
            }
        }
        if (portStatusDatas != null && portStatusDatas.getStatus() != null
                && portStatusDatas.getStatus().length != 0) {
            int len = portStatusDatas.getStatus().length;
            PortStatus[] ports = new PortStatus[len];
            boolean indexIsNumber = true;
            for (int pos = 0; pos < len; ++pos) {
                PortStatusRaw rawData = portStatusDatas.getStatus()[pos];
                if (rawData.getDesc() == null)
                    rawData.setDesc("");
                RemoteDevice[] remoteDevices = rawData.getConnectedDevices();
                List<ConnectedDevice> connectedDevices = new ArrayList<ConnectedDevice>();
                if (remoteDevices != null && remoteDevices.length > 0)
                {
                    for (RemoteDevice device : remoteDevices) {
                        connectedDevices.add(convertRemoteDeviceToConnectedDevice(device));
                    }
                }
                String utilization = "N/A";
                if (rawData.getUtilization() < 0)
                {
                    utilization = "N/A";
                }
                else
                    utilization = String.valueOf(Math.round(rawData.getUtilization() * 100.00f) / 100.0f) + " %";

                // Only UP and DOWN are passed through, normalized to "Up" and "Down". Any other
                // status, including null, is shown as "Unknown".
                if (!("UP".equalsIgnoreCase(rawData.getStatus())) && !"DOWN".equalsIgnoreCase(rawData.getStatus()))
                {
                    ports[pos] = new PortStatus(rawData.getRowIndex(), rawData.getPortName(),
                            "Unknown", rawData.getDesc(), utilization, connectedDevices, rawData.getFullDuplex().name());
                }
                else
                    ports[pos] = new PortStatus(rawData.getRowIndex(), rawData.getPortName(),
                            rawData.getStatus().substring(0, 1).toUpperCase() + rawData.getStatus().substring(1).toLowerCase(),
                            rawData.getDesc(), utilization, connectedDevices, rawData.getFullDuplex().name());


                // The parse check stops after the first failure. The flag only decides which
                // comparator is used, and the ports keep their index values either way.
                if (indexIsNumber) {
                    try {
                        Long.parseLong(ports[pos].getIndex());
                    }
                    catch (Exception e) {
                        indexIsNumber = false;
                    }
                }
            }
            if (indexIsNumber) {
                // Sorts numerically only when every port index parsed as a long. The comparator
                // casts the long difference to int, so indexes that differ by more than the int
                // range can overflow and sort in the wrong order.
                Arrays.sort(ports, (lh, rh) -> {
                        long lhId = Long.parseLong(lh.getIndex());
                        long rhId = Long.parseLong(rh.getIndex());
                        return (int)(lhId - rhId);
                    });
            }
            else {
                // Falls back to string order once any index fails to parse. In that order "10"
                // sorts before "9".
                Arrays.sort(ports, (lh, rh) -> {
                        return lh.getIndex().compareTo(rh.getIndex());
                    });
            }
            return new PortStatusOnSwitch(switchId, ports);
        }
        // Reached when neither source returned any port rows. An empty switch reply is reported as
        // a communication failure, not as a switch with no ports.
        throw new ConsoleStubException(ConsoleResource.getMessage("ec_fail_communicate_device"), -1912471552, 0L);
    }

    private static ConnectedDevice convertRemoteDeviceToConnectedDevice(
            RemoteDevice device)
    {
        ConnectedDevice connectedDevice = new ConnectedDevice();
        connectedDevice.setEntityId(device.getEntityId());
        connectedDevice.setDeviceName(device.displayDeviceName());
        String portDetails = device.displayPortDetails();
        if (portDetails != null && !portDetails.isBlank()) {
            // The port details are wrapped in parentheses only when they contain non-whitespace
            // text. Otherwise the description is empty rather than "()".
            connectedDevice.setPortDescription("("+ portDetails +")");
        } else {
            connectedDevice.setPortDescription("");
        }
        EntityFullPath entityFullPath = getFullPath(device.getEntityId());
        connectedDevice.setEntityPath(entityFullPath.entityPath);
        connectedDevice.setFullPath(entityFullPath.pathString);
        // A connected device with an empty entity path gets no link.
        connectedDevice.setHasLink(entityFullPath.entityPath.length == 0 ? false : true);
        return connectedDevice;
    }

    public static String[] getModelList(int userId)
    {
        HashSet<String> models = new HashSet<String>();
        // The device list is read under deviceListLock. The HashSet drops duplicate model names,
        // so the returned array has no guaranteed order.
        synchronized (deviceListLock) {
            AppLogger.debug("Got deviceListLock");
            for (Device device: DeviceCacheManager.getCache().getDeviceList()) {
                // A userId of -1 selects every device. Any other value keeps only devices whose
                // owner id, taken from their customized info, matches. Blank models are skipped.
                if (((userId == -1) || (TenantDcModel.getDeviceOwnerId(device.getCustomizedInfo()) == userId)) && device.getModel() != null
                        && !device.getModel().trim().isEmpty()) {
                    models.add(device.getModel());
                }
            }
        }
        return models.toArray(new String[] {});
    }


    public static boolean enabledRackAutoLocation() {
        try {

            String conf = DatabaseAccess. getInstance().getConfiguration(0, "enable_rack_auto_location");
            if (conf != null && "1".equalsIgnoreCase(conf)) {
                return true;
            }

        } catch (Exception e) {
            AppLogger.warn("get rack auto location configuration with exception: " + e.getMessage());
        }
        return false;
    }

    public static Double getDcElectricityRate(int entityId) throws ConsoleStubException {

        double noValue = -1;
        double rate = noValue;
        int id = entityId;
        // Walks up the physical parent chain until it reaches a DATACENTER. If it finds a
        // non-positive parent id or a lookup fails, the walk stops without a rate.
        while (true){
            String type = DcmStub.getEntityProperty(id, EntityProperty.ENTITY_TYPE);

            if (EntityType.DATACENTER.name().equalsIgnoreCase(type))
            {
                CustomizedInfo ci = new CustomizedInfo(
                        DcmStub.getEntityProperty(id, EntityProperty.CUSTOMIZED_INFO));
                String electricityRateString = ci.GetValue("electricityRate");
                if(electricityRateString != null && !electricityRateString.isEmpty()){
                    // A malformed electricityRate string throws NumberFormatException to the
                    // caller. It does not fall back to the global rate.
                    rate = Double.parseDouble(electricityRateString);
                }
                break;
            }


            try {
                id = DcmStub.getPhysicalParent(id);
                if (id <= 0) {
                    break;
                }
            } catch (ConsoleStubException e) {
                break;
            }
        }
        // The value -1 marks "no rate found". A datacenter rate of exactly -1 is therefore treated
        // as unset, and the database-wide configuration is used instead.
        if (rate != noValue) {
            return rate;
        }

        return DatabaseAccess.getInstance().getElectricityRateConfiguration();
    }

    /**
     * Brings an offline enclosure back online, but only when the blade's parent is an enclosure
     * that is offline and the blade itself is not offline.
     */
    public static void onlineChassisForBlade(Integer bladeId) throws ConsoleStubException{
        int parentId = DcmStub.getPhysicalParent(bladeId);
        if (parentId <= 0) {
            return;
        }

        if (!EntityType.ENCLOSURE.name().equalsIgnoreCase(DcmStub.getEntityProperty(parentId, EntityProperty.ENTITY_TYPE))) {
            return;
        }

        if (!"TRUE".equalsIgnoreCase(DcmStub.getEntityProperty(parentId, EntityProperty.OFFLINE))) {
            return;
        }

        if ("TRUE".equalsIgnoreCase(DcmStub.getEntityProperty(bladeId, EntityProperty.OFFLINE))) {
            return;
        }

        DcmStub.setEntityProperties(parentId,
                new Property[] { new Property(EntityProperty.OFFLINE, "False") }, true);
    }

    /**
     * Does nothing unless the entity is an enclosure that is currently offline. A failure on one
     * blade is logged and the remaining blades are still processed.
     */
    public static void offlineBladesUnderChassis(int deviceId) throws ConsoleStubException {
        if (!EntityType.ENCLOSURE.name().equalsIgnoreCase(
                DcmStub.getEntityProperty(deviceId, EntityProperty.ENTITY_TYPE))) {
            return;
        }

        if (!"TRUE".equalsIgnoreCase(DcmStub.getEntityProperty(deviceId,
                EntityProperty.OFFLINE))) {
            return;
        }

        int[] blades = DcmStub.enumerateEntities(deviceId, null);

        for(int bladeId : blades) {
            try {
                DcmStub.setEntityProperties(bladeId, new Property[] { new Property(
                                EntityProperty.OFFLINE, "True") }, true);
            } catch (ConsoleStubException e) {
                AppLogger.warn("Failed to offline blade:" + e.getMessage());
            }
        }
    }

    public static SSOLaunchOption launchSSOProxy(int entityId)
    {
        try {
            return DcmStub.launchSSOProxy(entityId);
        }
        catch (DcmSSONoAvailablePortException e) {
            AppLogger.warn("Failed to launch SSO proxy:" + e.getMessage());
            return new SSOLaunchOption(-1000, null);
        }
        catch (ConsoleStubException e) {
            AppLogger.warn("Failed to launch SSO proxy:" + e.getMessage());
            return new SSOLaunchOption(-1, null);
        }
    }


    public static int getProvisionOwnerId(int entityId) {
        try {
            Property[] entityProp = DcmStub.getEntityProperties(entityId);
            return DcModel.getProvisionOwnerId(entityProp);
        }
        catch (Exception e) {
            return -1;
        }
    }

    /**
     * Returns -1 for anything other than a Server or Blade, when there is no pvuserid value, or
     * when any parse or lookup fails. Callers cannot tell these cases apart.
     */
    public static int getProvisionOwnerId(Property[] entityProp) {
        try {
            String deviceType = getPropertyValue(EntityProperty.DEVICE_TYPE, entityProp);
            DeviceType dType = DeviceType.getEnumType(deviceType);

            if ((dType != DeviceType.Server) && (dType != DeviceType.Blade)) {
                return -1;
            }

            // The customized info for provisioning is parsed with these two characters as
            // separators, not with the ones the default constructor uses.
            CustomizedInfo ci = new CustomizedInfo(getPropertyValue(EntityProperty.CUSTOMIZED_INFO, entityProp),
                    "\u28ff",
                    "\u2800");

            String pvUserId = ci.GetValue("pvuserid");
            if (pvUserId.isEmpty()) {
                   return -1;
            }

            return Integer.parseInt(pvUserId);
        }
        catch (Exception e) {
            return -1;
        }
    }

    /**
    * @param name:
    *            search key
    * @return list of entities whose name or IP contains the search key
    */
    public static List<Entity> searchEntity(String name) throws ConsoleStubException {
        final int MAX_COUNT = 10;

        // Names are lowercased with Locale.US so that matching does not depend on the server
        // locale. The IP address is compared as-is against the lowercased key.
        name = name.toLowerCase(Locale.US);
        Device[] deviceList = DeviceCacheManager.getCache().getDeviceList();
        List<Entity> ret = new ArrayList<>(MAX_COUNT);
        for (Device d : deviceList) {
            // Only devices with a non-empty entity path are matched. Devices are searched before
            // groups, so device hits fill the 10-entry limit first.
            if ((d.getEntityPath() != null) && (d.getEntityPath().length > 0)
                    && (((d.getIpAddress() != null && d.getIpAddress().getIp().contains(name))
                    || (d.getName() != null && d.getName().toLowerCase(Locale.US).contains(name))))) {
                Entity e = new Entity();
                e.setId(d.getDeviceId());
                e.setName(d.getName());
                e.setEntityType(d.getEntityType());
                e.setType(d.getType());
                e.setTypeDisplayStr(DeviceType.getLocalString(d.getType()));
                e.setPath(d.getFullGroup());
                ret.add(e);
                if (ret.size() == MAX_COUNT) {
                    return ret;
                }
            }
        }

        EntityType[] groupTypes = new EntityType[] {EntityType.RACK, EntityType.ROW,
                                                    EntityType.ROOM, EntityType.DATACENTER, EntityType.LOGICAL_GROUP};
        // Group types are searched in this fixed order, rack first and logical group last, until
        // the limit is reached.
        for (EntityType groupType : groupTypes) {
            EntityDetailedInfo[] groupInfoArray = DcmStub.enumerateEntitiesWithDetails(-1,
                                                                                       groupType);
            if (groupInfoArray == null) {
                continue;
            }

            for (EntityDetailedInfo group : groupInfoArray) {
                String groupName = getPropertyValue(EntityProperty.NAME, group.getEntityProperty());
                if (groupName.toLowerCase(Locale.US).contains(name)) {
                    Entity e = new Entity();
                    e.setId(group.getEntityId());
                    e.setName(groupName);
                    e.setEntityType(groupType.name());
                    String path = getFullPath(group.getEntityId()).pathString;
                    if (path != null) {
                        path = path.trim();
                        // Removes one trailing ">" separator from the group path. A path that is
                        // only ">" is left unchanged.
                        if (path.endsWith(">") && (path.length() > 1)) {
                            path = path.substring(0, path.length() - 1).trim();
                        }
                    }
                    e.setPath(path);
                    ret.add(e);
                    if (ret.size() == MAX_COUNT) {
                        return ret;
                    }
                }
            }
        }

        // as the search function is only for end user to pick up an entity to avoid
        // the complex navigation. We limit to return the first 10 matched entities.
        return ret;
    }

    /**
     * function to get FruId by given entityId, if the entityType is LOGICAL_GROUP, get all fruId under this group
     * @param entityIds list of entityId
     * @param fruProp FRU_SERIAL_NUMBER/FRU_PART_NUMBER
     * @param tenantId -1 for all, or entityOwnerId for Tenant
     * @return list of FruId, or null on failure
     */
    public static List<String> getProvFruProps(int[] entityIds, String fruProp, int tenantId) {
        List<String> result = new ArrayList<>();
        try {
            for (int i = 0; i < entityIds.length; i++) {
                Property[] ps = DcmStub.getEntityProperties(entityIds[i]);
                String entityType = getPropertyValue(EntityProperty.ENTITY_TYPE.toString(), ps);
                // A logical group is expanded into its member devices. Any other entity
                // contributes its own property value. Duplicate values are added only once, in
                // first-seen order.
                if (entityType.equalsIgnoreCase("LOGICAL_GROUP")) {
                    Device[] devices = getDevicesInGroup(entityIds[i]);
                    for (Device device : devices) {
                        // For a tenant, every entity or device must pass the owner check. Any
                        // exception thrown here aborts the whole call, which then returns null
                        // instead of a partial list.
                        if (tenantId != -1) {
                            TenantDcModel.checkOwnerId(device.getDeviceId(), tenantId);
                        }
                        Property[] deviceps = DcmStub.getEntityProperties(device.getDeviceId());

                        String fruPropVal = getPropertyValue(fruProp, deviceps);
                        if (!result.contains(fruPropVal)) {
                            result.add(fruPropVal);
                        }
                    }

                } else {
                        if (tenantId != -1) {
                            TenantDcModel.checkOwnerId(entityIds[i], tenantId);
                        }
                        String fruPropVal = getPropertyValue(fruProp, ps);
                        if (!result.contains(fruPropVal)) {
                            result.add(fruPropVal);
                        }

                }
            } //end for
            return result;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * The property name is matched case-insensitively. If a name appears more than once, the last
     * match wins. A missing property yields "", never null.
     */
    private static String getPropertyValue(String name, Property[] properties) {
        String value = "";
        for (Property property : properties) {
            if (property.getName().toString().equalsIgnoreCase(name)) {
                value = property.getValue();
            }
        }
        return value;
    }

}
