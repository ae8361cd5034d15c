package com.intel.console.server.dcModeling;
import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.bean.dcModel.DeviceSearchReq;
import com.intel.console.server.bean.dcModel.DeviceSearchReqEx;
import com.intel.console.server.bean.dcModel.DeviceStatusStatisticResponse;
import com.intel.console.server.bean.event.UnhealthyAcknowledgedData;
import com.intel.console.server.bean.policyControl.EPRActionInfo;
import com.intel.console.server.bean.setting.UserInfo;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.event.EventReqHandler;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.CustomizedInfo;
import com.intel.console.server.global.DeviceType;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.login.UserMgmtHandler;
import com.intel.console.server.policycontrol.EPRInfo;
import com.intel.console.server.provisioning.FirmwareUpdateManager;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.helpers.HealthData;
import com.intel.dcm.api.helpers.HealthRawData;
import com.intel.dcm.api.helpers.PowerStatusStatisticInfo;
import com.intel.dcm.intf.plugin.helpers.ComponentFaultHelper;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class DcModel {
    private static final Object deviceListLock = new Object();

    // Search the device by device search object
    private static Device[] searchDevice(Device[] allDevices, DeviceSearchReq searchReq, int userId, int groupId, boolean isTenant)
            throws ConsoleStubException, ConsoleDbException {
        ArrayList<Device> deviceList = new ArrayList<Device>();
        int[] monitoredDevices = null;
        HealthData[] unhealthyDevices = null;
        UnhealthyAcknowledgedData unhealthyAcknowledgedData = null;
        boolean toAdd = false;

        if (searchReq instanceof DeviceSearchReqEx) {
            DeviceSearchReqEx dsre = (DeviceSearchReqEx) searchReq;

            // Load monitoring status
            if (dsre.getMonitoringStatus() != null && !dsre.getMonitoringStatus().equalsIgnoreCase("All")) {
                if (dsre.getMonitoringStatus().equalsIgnoreCase("Monitored")) {
                    monitoredDevices = DcmStub.getMonitoredDevices(groupId);
                    AppLogger.debug("getMonitoredDevices returned.");
                } else if (dsre.getMonitoringStatus().equalsIgnoreCase("Not Monitored")) {
                    monitoredDevices = DcmStub.getFailedToMonitoredDevices(groupId);
                    AppLogger.debug("getFailedToMonitoredDevices returned.");
                }
            }

            // Load health status
            if (dsre.getHealthStatus() != null && dsre.getHealthStatus().equalsIgnoreCase("ERROR")) {
                unhealthyDevices = DcmStub.getLatestUnhealthyEntityData();
                AppLogger.debug("getLatestUnhealthyEntityData returned.");
            }

            if (dsre.getUnhealthAcknowledgeStatus() != null) {
                //get unhealthy device with acknowledge data
                unhealthyAcknowledgedData = EventReqHandler.getUnhealthyAcknowledgedEntityIds(unhealthyDevices);
            }
        }
        List<Integer> entity_ids = new ArrayList<>();
        for (int i = 0; i < allDevices.length; i++) {
            if (allDevices[i].isHasHealthCap()) {
                entity_ids.add(allDevices[i].getDeviceId());
            }
        }
        int[] hasHealthCapEntityIds = entity_ids.stream().mapToInt(i -> i).toArray();
        HealthData[] healthDatas = DcmStub.getLatestHealthDataById(hasHealthCapEntityIds, "SYSTEM");
        // Collectors.toMap throws IllegalStateException if two HealthData entries share an entity
        // id, so the stub must return at most one record per entity.
        Map<Integer, HealthData> healthDataMap = Arrays.stream(healthDatas).collect(Collectors.toMap(HealthData::getEntityId, Function.identity()));
        AppLogger.debug("getLatestHealthDataById returned.");
        for (int i = 0; i < allDevices.length; i++) {
            Device d = allDevices[i];
            HealthData healthData = healthDataMap.get(d.getDeviceId());
            if (healthData != null) {
                d.setHealthDataTimestamp(healthData.getTimeStamp());
                HealthRawData[] rawDatas = healthData.getHealthRawData();
                // Only the component named "System" sets the device's health status; a status
                // outside NORMAL, ERROR, WARNING and UNKNOWN leaves the previous value unchanged.
                for (HealthRawData rawData : rawDatas) {
                    if ("System".equalsIgnoreCase(rawData.getComponentname())) {
                        switch (rawData.getStatus().toUpperCase()) {
                            case "NORMAL":
                                d.setHealthStatus("OK");
                                break;
                            case "ERROR":
                            case "WARNING":
                                d.setHealthStatus("NOT OK");
                                break;
                            case "UNKNOWN":
                                d.setHealthStatus("Unknown");
                                break;
                            default:
                                // Do nothing.
                                break;
                        }
                    }
                }
            }
        }

        // The device list to search epr actions
        Hashtable<Integer, EPRActionInfo> eprDeviceList = getDeviceListBySearchEPRAction(searchReq);

        EPRInfo[] eprRooms = DatabaseAccess.getInstance().getRoomLevelEPRTaskInfo(null);
        // Turned into a map keyed by entity id so filterDevice and generateDeviceUnhealthyDesc can
        // look a device up in constant time; with no ERROR health filter this is an empty map, not
        // null.
        Map<Integer, HealthData> unhealthyDevicesMap = unhealthyDevices != null ? Arrays.stream(unhealthyDevices).collect(Collectors.toMap(HealthData::getEntityId, Function.identity())) : Map.of();
        unhealthyDevices = null; //not used anymore, clear it to save memory.

        HashSet<String> columnSet = null;

        // many devices will return from getUnreachableEntities, make it set first for performance
        int[] lostConnEntities = DcmStub.getUnreachableEntities();
        // A null result from the stub is treated as no unreachable devices.
        Set<Integer> lostConnEntitieSet = lostConnEntities != null ? Arrays.stream(lostConnEntities).boxed().collect(Collectors.toSet()) : Set.of();
        lostConnEntities = null; // release the unused memory for gc

        // Loop through all devices and add the device that satisfies the search criteria in searchReq object.
        for (Device device : allDevices) {
            toAdd = false;

            if (searchReq instanceof DeviceSearchReqEx) {
                if (filterDevice(device, (DeviceSearchReqEx) searchReq, monitoredDevices, unhealthyDevicesMap, unhealthyAcknowledgedData, eprDeviceList, eprRooms, lostConnEntitieSet)) {
                    toAdd = true;
                    generateDeviceUnhealthyDesc(device, unhealthyDevicesMap);
                }
            } else if (searchReq.getFieldNameAddress() == null || searchReq.getFieldNameAddress().trim().isEmpty()) {
                // No search string: every device matches.
                toAdd = true;
            } else {
                String searchStr = searchReq.getFieldNameAddress().trim().toLowerCase();

                // The column set is built at most once per search, on the first device that needs
                // it, and then reused for every remaining device. With userId -1 it stays null, so
                // only name and IP address are matched.
                if (userId != -1 && columnSet == null) {
                    // Get the configured device atrribute names first, then get the values of these attribute names and then search them.
                    // This can reduce compare time and re-get all custom field names multiple times.
                    columnSet = new HashSet<>();
                    String conf;
                    try {
                        conf = DatabaseAccess.getInstance().getConfiguration(userId, "device_column");
                        // Tenant users always get the default columns, even when a configuration
                        // is saved; "group" is added only for non-tenants because tenants match on
                        // the full group path instead.
                        if (conf == null || isTenant) {
                            // No configuration saved in database or tenant user, use default configuration as frontend dafault.
                            String[] defaultColumns = {"name", "ipAddress", "assetTag", "deviceType", "model", "protocol", "capability", "description", "deratedPower"};

                            columnSet.addAll(Arrays.asList(defaultColumns));
                            if (!isTenant) {
                                columnSet.add("group");
                            }
                        } else {
                            // The saved configuration is entries separated by ";", each holding
                            // comma-separated items; only items prefixed "name:" or "customId:"
                            // add a column. For example "name:model,width:80;customId:rack" yields
                            // {model, rack}.
                            String[] columns = conf.split(";");
                            for (String ele : columns) {
                                String[] items = ele.split(",");
                                for (String item : items) {
                                    if (item.startsWith("name:")) {
                                        columnSet.add(item.substring("name:".length()));
                                    } else if (item.startsWith("customId:")) {
                                        columnSet.add(item.substring("customId:".length()));
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // If an exception occurs, search without configured field names.
                        columnSet = null;
                        AppLogger.error("fail to get configuration data" + e.getMessage());
                    }
                }

                if (findDeviceInfo(columnSet, device, searchStr)) {
                    // Search the attribute value in the default configuration device fields.
                    toAdd = true;
                } else if (isTenant && device.getFullGroup() != null && device.getFullGroup().toLowerCase().contains(searchStr)) {
                    toAdd = true;
                }

                // Search the value in the custom fields configured by administrator.
                Map<String, String> customValues = device.getCustomValues();
                // A custom field matches only if the administrator's column configuration includes
                // its key, so unconfigured custom values are never searched.
                for (Map.Entry<String, String> entry : customValues.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (columnSet != null  && columnSet.contains(key) && null != value && value.toLowerCase().contains(searchStr)) {
                        toAdd = true;
                        break;
                    }
                }
            }

            // Add the device to the result list
            if (toAdd) {
                deviceList.add(device);
            }
        }

        AppLogger.debug("exit searchDevice");
        return deviceList.toArray(new Device[0]);
    }

    /**
     * Name and IP address are always searched; all other fields are searched only when columnSet
     * contains them. searchStr must already be trimmed and lowercased.
     */
    private static boolean findDeviceInfo(HashSet<String> columnSet, Device device, String searchStr) {
        if (device.getName() != null && device.getName().toLowerCase().contains(searchStr)) {
            return true;
        } else if (device.getIpAddress() != null && device.getIpAddress().getIp() != null && device.getIpAddress().getIp().toLowerCase().contains(searchStr)) {
            return true;
        } else if (columnSet != null && !columnSet.isEmpty()) {
            if (columnSet.contains("assetTag") && device.getAssetTag() != null && device.getAssetTag().toLowerCase().contains(searchStr)) {
                return true;
            } else if (columnSet.contains("deviceType") && device.getType() != null &&
                       DeviceType.getLocalString(device.getType()).toLowerCase().contains(searchStr)) {
                return true;
            } else if (columnSet.contains("model") && device.getModel() != null && device.getModel().toLowerCase().contains(searchStr)) {
                return true;
            } else if (columnSet.contains("group") && device.getGroup() != null && device.getGroup().toLowerCase().contains(searchStr)) {
                return true;
            } else if (columnSet.contains("protocol") && device.getProtocol() != null && device.getProtocol().toLowerCase().contains(searchStr)) {
                return true;
            } else if (columnSet.contains("capability") && device.getCapability() != null && fmtCapabilityString(device.getCapability()).toLowerCase().contains(searchStr)) {
                return true;
            } else if (columnSet.contains("description") && device.getDescription() != null && device.getDescription().toLowerCase().contains(searchStr)) {
                return true;
            } else if (columnSet.contains("deratedPower") && Integer.toString(device.getDeratedPower()).toLowerCase().contains(searchStr)) {
                return true;
            } else if (columnSet.contains("biosVersion") && device.getBiosVersion() != null && device.getBiosVersion().toLowerCase().contains(searchStr)) {
                return true;
            } else if (columnSet.contains("meVersion") && device.getMeVersion() != null && device.getMeVersion().toLowerCase().contains(searchStr)) {
                return true;
            } else if (columnSet.contains("room") && device.getRoom() != null && device.getRoom().toLowerCase().contains(searchStr)) {
                return true;
            } else if (columnSet.contains("sdrVersion") && device.getSdrVersion() != null && device.getSdrVersion().toLowerCase().contains(searchStr)) {
                return true;
            } else if (columnSet.contains("bmcVersion") && device.getBmcVersion() != null && device.getBmcVersion().toLowerCase().contains(searchStr)) {
                return true;
            }
            else {
                // The customized-info string is parsed with these two separator characters; weight
                // and tenantId are derived from it, not stored as device fields.
                CustomizedInfo ci = new CustomizedInfo(device.getCustomizedInfo(), "\u28ff", "\u2800");
                if (columnSet.contains("weight")) {
                    String res = "";
                    double weight = WeightUtil.getWeight(ci);
                    // A negative weight means no weight is set, and such a device never matches on
                    // weight.
                    if (weight >= 0) {
                        res = Double.toString(weight).toLowerCase();
                        if (res.contains(searchStr)) {
                            return true;
                        }
                    }
                }
                if (columnSet.contains("tenantId") && ci.hasField("ownerid")) {
                    String res = "";
                    try {
                        // Any failure here, whether a non-numeric owner id, an unknown user or a
                        // null name, leaves res empty, and an empty string matches only an empty
                        // search string.
                        int id = Integer.parseInt(ci.GetValue("ownerid"));

                        UserInfo userIf = UserMgmtHandler.getUserInfo(id);
                        res = userIf.getName().toLowerCase();
                    }
                    catch (Exception e) {}
                    if (res.contains(searchStr)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    private static Hashtable<Integer, EPRActionInfo> getDeviceListBySearchEPRAction(DeviceSearchReq searchReq) throws ConsoleDbException {
        Hashtable<Integer, EPRActionInfo> eprDeviceList = new Hashtable<>();

        if (searchReq instanceof DeviceSearchReqEx) {
            DeviceSearchReqEx serachReqEx = (DeviceSearchReqEx) searchReq;
            int eprAction = -1;
            if (serachReqEx.getEpr() != null) {
                // Each EPR filter value and its "under" variant map to the same action code;
                // "all", null and unknown values leave -1, and that returns an empty table without
                // querying the database.
                switch (serachReqEx.getEpr()) {
                    case "all":
                        break;
                    case "mimPower":
                    case "underMimPower":
                        eprAction = 0;
                        break;
                    case "shutDown":
                    case "underShutDown":
                        eprAction = 1;
                        break;
                    case "noAction":
                    case "underNoAction":
                        eprAction = 2;
                        break;
                    default:
                        break;
                }
            }

            if (eprAction != -1) {
                eprDeviceList = DatabaseAccess.getInstance().getEntityEPRActions(eprAction);
            }
        }

        return eprDeviceList;
    }

    private static void generateDeviceUnhealthyDesc(Device device, Map<Integer, HealthData> unhealthyDevicesMap) {
        HealthData found = unhealthyDevicesMap.get(device.getDeviceId());
        if (found != null) {
            String desc = null;
            // Joins every component in ERROR status as "component: desc" pairs separated by "; ".
            // If no component is in error, the device's unhealthy description is set to null.
            for (HealthRawData one : found.getHealthRawData()) {
                if (one.getStatus() != null && one.getStatus().equalsIgnoreCase(ComponentFaultHelper.HEALTHSTATUS.ERROR.toString())) {
                    String tmp = one.getComponentname() + ": " + one.getDesc();
                    desc = desc == null ? tmp : desc + "; " + tmp;
                }
            }
            device.setUnhealthyDesc(desc);
        }
    }

    // Get device List
    public static Device[] getDeviceList(int entityId, DeviceSearchReq searchReq, int userId, boolean isTenant) throws ConsoleStubException, ConsoleDbException {
        Device[] ret;
        AppLogger.debug("Enter getDeviceList");
        // All cache reads that build results, plus capability updates, hold this lock so a search
        // never sees a half-updated device.
        synchronized (deviceListLock) {
            AppLogger.debug("Got deviceListLock");

            boolean needFilter = false;
            int groupId = -1;
            if (searchReq instanceof DeviceSearchReqEx) {
                DeviceSearchReqEx req = (DeviceSearchReqEx)searchReq;
                if (entityId != -1 && req.getDashboard() == 1) {
                    needFilter = true;
                    groupId = entityId;
                }
            }

            // Filter device by logicalGroupId
            if (searchReq instanceof DeviceSearchReqEx && ((DeviceSearchReqEx) searchReq).getLogicalGroupId() > 0) {
                needFilter = true;
                groupId = ((DeviceSearchReqEx) searchReq).getLogicalGroupId();
            }

            boolean deviceListCloned = false;
            // Dashboard and logical-group requests read a filtered copy from
            // getDevicesInternalSimple; every other request reads the shared cache array directly,
            // so nothing below may mutate those entries in place.
            Device[] targetList = needFilter ? getDevicesInternalSimple(-1, groupId, false, true, false)
                : DeviceCacheManager.getCache().getDeviceList();

            if (searchReq != null) {
                if (isTenant) {
                    // Tenant searches clone every device up front because setDeviceListPath writes
                    // into the devices; cloning keeps those writes out of the shared cache, and
                    // deviceListCloned lets the copy loop reuse these clones instead of cloning
                    // twice.
                    targetList = Arrays.stream(targetList).map(Device::clone).map(Device.class::cast).toArray(Device[]::new);
                    setDeviceListPath(targetList);
                    deviceListCloned = true;
                }
                AppLogger.debug("calling searchDevice...");
                targetList = searchDevice(targetList, searchReq, userId, groupId, isTenant);
                AppLogger.debug("searchDevice returned.");
            }

            ret = new Device[targetList.length];
            for (int i = 0; i < targetList.length; i++) {
                // Each returned device is a clone (or the tenant clone made earlier), so the
                // display conversions below, such as the localized type and formatted capability,
                // never overwrite the cached raw values.
                ret[i] = deviceListCloned ? targetList[i] : (Device) targetList[i].clone();
                // The raw type is saved in deviceType before type is replaced by its localized
                // string, because the localized form cannot be mapped back.
                ret[i].setDeviceType(targetList[i].getType());
                ret[i].setType(DeviceType.getLocalString(targetList[i].getType()));
                ret[i].setCapability(fmtCapabilityString(targetList[i].getCapability()));
                ret[i].setRawCapability(targetList[i].getRawCapability());
                CustomizedInfo ci = new CustomizedInfo(ret[i].getCustomizedInfo(), "\u28ff", "\u2800");
                ret[i].setWeight(WeightUtil.getWeight(ci));
                if (ci.hasField("ownerid")) {
                    // Throws NumberFormatException if the ownerid field is not an integer; devices
                    // without the field get tenant id -1.
                    ret[i].setTenantId(Integer.parseInt(ci.GetValue("ownerid")));
                }
                else {
                    ret[i].setTenantId(-1);
                }
                String capacity = targetList[i].getRawCapability();
                // A device counts as provisioning capable when its raw capability string contains
                // any one of the three firmware or ISO capability descriptions; a null capability
                // yields "no".
                if (capacity != null && (capacity.contains(NodeCapabilityType.FIRMWARE_PROVISIONING.getDescription())
                    || capacity.contains(NodeCapabilityType.REDFISH_FIRMWARE_PROVISIONING.getDescription()) || capacity.contains(NodeCapabilityType.REDFISH_MOUNT_ISO.getDescription()))) {
                    ret[i].setProvisioningCapable("yes");
                } else {
                    ret[i].setProvisioningCapable("no");
                }
                
                ret[i].setBiosVersion(targetList[i].getBiosVersion());
            }

            AppLogger.debug("Exit getDeviceList.");
        }
        return ret;
    }

    // Update capability infomation in cache
    public static void updateCapabilityInCache(int entityId, String capacity) {
        synchronized (deviceListLock) {
            AppLogger.debug("Got deviceListLock");
    
            Map<Integer, Device> deviceIdMap = DeviceCacheManager.getCache().getDeviceIdMap();
            // Both the display and raw capability are set to the same value here; getDeviceList
            // reformats the display copy on each read.
            Device device = deviceIdMap.get(entityId);
            if(device != null) {
                device.setCapability(capacity);
                device.setRawCapability(capacity);
            }
        }
    }

    public static Map<Integer, Device> getAllDeviceFast(){
        // Returns the live cache map without locking or copying, so callers must not modify it or
        // its devices.
        Map<Integer, Device> deviceIdMap = DeviceCacheManager.getCache().getDeviceIdMap();
        return deviceIdMap;
    }

    public static Device getDeviceByIdFast(int id){
        Map<Integer, Device> deviceIdMap = DeviceCacheManager.getCache().getDeviceIdMap();
        Device device = deviceIdMap.get(id);
        return device;
    }

    public static Device getDeviceById(int id){
        synchronized(deviceListLock){
            Map<Integer, Device> deviceIdMap = DeviceCacheManager.getCache().getDeviceIdMap();
            Device device = deviceIdMap.get(id);
            if(device==null)
                return null;
            Device[] dlist=new Device[1];
            dlist[0]=device;
            // Unlike getDeviceByIdFast, this fills in the path and firmware status on the cached
            // device itself, under the lock.
            setDeviceListPath(dlist);
            FirmwareUpdateManager.getInstance().setDeviceStatus(dlist);
            return device;
        }
    }

    // Get device List by deviceIds
    public static Device[] getDeviceList(Set<Integer> deviceIds) throws ConsoleStubException {
        Device[] ret;

        // Null or empty ids return an empty array without taking the lock.
        if(deviceIds == null || deviceIds.size() == 0) {
            return new Device[0];
        }

        synchronized (deviceListLock) {
            AppLogger.debug("Got deviceListLock");

            Device[] deviceList = DeviceCacheManager.getCache().getDeviceList();

            Device[] targetList = Arrays.stream(deviceList).filter(device -> deviceIds.contains(device.getDeviceId())).toArray(Device[]::new);

            ret = new Device[targetList.length];
            for (int i = 0; i < targetList.length; i++) {
                ret[i] = (Device) targetList[i].clone();
                ret[i].setDeviceType(targetList[i].getType());
                ret[i].setType(DeviceType.getLocalString(targetList[i].getType()));
                ret[i].setCapability(fmtCapabilityString(targetList[i].getCapability()));
                String capacity = targetList[i].getRawCapability();
                if (capacity != null && (capacity.contains(NodeCapabilityType.FIRMWARE_PROVISIONING.getDescription())
                    || capacity.contains(NodeCapabilityType.REDFISH_FIRMWARE_PROVISIONING.getDescription()) || capacity.contains(NodeCapabilityType.REDFISH_MOUNT_ISO.getDescription()))) {
                    ret[i].setProvisioningCapable("yes");
                } else {
                    ret[i].setProvisioningCapable("no");
                }
                
                ret[i].setBiosVersion(targetList[i].getBiosVersion());
            }
        }
        return ret;
    }

    public static DeviceStatusStatisticResponse statisticDeviceStatus(int selectedEntityId) throws ConsoleStubException {
        return statisticDeviceStatus(DeviceCacheManager.getCache().getDeviceIdMap(), selectedEntityId, -1);
    }

    public static DeviceStatusStatisticResponse statisticGroupDeviceStatus(int groupId) throws ConsoleStubException {
        DeviceStatusStatisticResponse res = new DeviceStatusStatisticResponse();
        Set<Integer> childIds = new HashSet<Integer>();
        String entityType = DcmStub.getEntityProperty(groupId, EntityProperty.ENTITY_TYPE);

        // if group node is node, return empty result
        if(EntityType.NODE.toString().equalsIgnoreCase(entityType)) {
            return res;
        }

        // enum all nodes sub to group
        if(EntityType.ENCLOSURE.toString().equalsIgnoreCase(entityType)) {
            // Enclosures are counted only for non-enclosure groups; an enclosure counts just the
            // nodes beneath it.
            int[] allNodeIds = DcmStub.enumerateEntitiesRecursively(groupId, EntityType.NODE);
            for (int nodeId : allNodeIds) {
                childIds.add(nodeId);
            }
        } else {
            int[] allNodeIds = DcmStub.enumerateEntitiesRecursively(groupId, EntityType.NODE);
            int[] allChassisIds = DcmStub.enumerateEntitiesRecursively(groupId, EntityType.ENCLOSURE);
            for (int nodeId : allNodeIds) {
                childIds.add(nodeId);
            }
            for (int chassisId : allChassisIds) {
                childIds.add(chassisId);
            }
        }

        res.setTotal(childIds.size());

        // get monited devices
        int[] monitoredDevices = null;
        try {
            monitoredDevices = DcmStub.getMonitoredDevices(groupId);
        } catch (ConsoleStubException e) {
            // A failed stub call counts as zero monitored devices, so every child is reported as
            // not monitored.
            monitoredDevices = new int[0];
        }
        // This assumes every monitored device is a child; if the two sets differ, the difference
        // can be off, or even negative.
        res.setNotBeingMonitered(childIds.size() - monitoredDevices.length);

        // get unreachable devices
        int[] lostConnEntities = null;
        try {
            lostConnEntities = DcmStub.getUnreachableEntities();
        } catch (ConsoleStubException e) {
            lostConnEntities = new int[0];
        }

        // Only unreachable entities that are children of this group are counted.
        int lostCount = 0;
        for (int i = 0; i < lostConnEntities.length; i++) {
            if(childIds.contains(lostConnEntities[i])){
                lostCount ++;
            }
        }
        res.setDisconnected(lostCount);

        //get power status count for the group
        PowerStatusStatisticInfo powerStatusStatisticInfo = DcmStub.getPowerStatusStatistics(groupId);
        // A null result leaves the power counts at their defaults.
        if (powerStatusStatisticInfo != null) {
            res.setPowerOff(powerStatusStatisticInfo.getOffCount());
            res.setPowerOn(powerStatusStatisticInfo.getOnCount());
            res.setPowerUnknown(powerStatusStatisticInfo.getUnknownCount());
        }

        return res;
    }

}
