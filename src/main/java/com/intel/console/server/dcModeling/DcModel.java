package com.intel.console.server.dcModeling;
import com.intel.console.server.bean.IdArrayResponse;
import com.intel.console.server.bean.IdRequest;
import com.intel.console.server.bean.IdResponse;
import com.intel.console.server.bean.IpString;
import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.bean.dcModel.DeviceSearchReq;
import com.intel.console.server.bean.dcModel.DiscoveryTaskInfo;
import com.intel.console.server.bean.dcModel.GeneralTaskInfo;
import com.intel.console.server.bean.dcModel.GeneralTaskRequest;
import com.intel.console.server.bean.dcModel.SSDPDiscoveryTaskInfo;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.CustomizedInfo;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.helpers.EntityDetailedInfo;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DcModel {
    /**
     * Plugin class names are compared with connector strings elsewhere in this class; they must
     * match the plugin identifiers exactly, apart from case.
     */
    static final String DUMMY_PLUGIN = "com.intel.dcm.plugin.DummyPlugin";
    private static final String DUMMY_ENCLOSURE_PLUGIN = "com.intel.dcm.plugin.DummyEnclosurePlugin";
    public static final String WMI_WINDOWS_CONNECTOR = "com.intel.dcm.plugin.WMIWindowsPlugin";
    public static final String UCS_CHASSIS_PLUGIN = "com.intel.dcm.plugin.ciscoUCSChassisPlugin";
    public static final String RESTFUL_CHASSIS_PLUGIN = "com.intel.dcm.plugin.restfulDevicePlugin";
    public static final String UCS_BLADE_PLUGIN = "com.intel.dcm.plugin.ciscoUCSPlugin";
    public static final String DELL_MSM_PLUGIN = "com.intel.dcm.plugin.dellMSMPlugin";

    private static final String IP_PATTERN =
            "^([1-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])(\\.([0-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])){2}(\\.([1-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5]))$";

    private static final double eps = 1e-06;

    private static final String POWER_MONITOR_1 = "power monitoring";
    public static final String CUPS_MONITOR = "cups monitoring";
    public static final String OUTLET_MONITOR = "outlet temperature monitoring";
    public static final String AIRFLOW_MONITOR = "airflow monitoring";
    public static final String CPU_UTIL_MONITOR = "cpu utilization monitoring";
    private static final String POWER_MONITOR_2 = "instant power monitoring";
    private static final String TEMPERATURE_MONITOR = "inlet temperature monitoring";
    public static final String CPU_TELEMETRY_MONITOR = "cpu telemetry";
    private static final String HEALTH_MONITOR = "Health monitoring";
    public static final String PDU_MONITOR_OUTLET = "Real-time outlet monitoring";
    private static final String POWER_CTL = "power control";
    private static final String CPU_TELEMETRY = "CPU telemetry";
    private static final String POWER_ESTIMATOR_PDU = "PDUOutletEstimator:";
    public static final String OUTLET_STATE_CONTROL = "Outlet state control";
    public static final String OUTLET_STATE_MONITORING = "Outlet state monitoring";
    public static final String MONITORING_NETWORK_DEVICE_PORT_STATUS = "Network device port status monitoring";
    public static final String HUMIDITY_MONITORING = "Humidity monitoring";
    public static final String INVENTORY_REDFISH = "Inventory information monitoring";
    public static final String XPUM_RESTFUL_API_CAP = "XPUM RESTful API";

    /**
     * Couple and field separators are unusual characters, presumably chosen so they cannot appear
     * in ordinary attribute values; changing them breaks parsing of stored customized info.
     */
    public static final String COUPLE_SEPARATOR = "⣿";
    public static final String FIELD_SEPARATOR = "⠀";
    public static final String GROUP_SEPARATOR = ":";
    public static final String CAPACITY_STRING_SEPARATOR = ";";

    public static final String GRID_COUNT_X = "GridCountX";
    public static final String GRID_COUNT_Y = "GridCountY";
    public static final String START_GRID_X = "StartGridX";
    public static final String START_GRID_Y = "StartGridY";

    public static final String WA_MAN_CHASSIS_REQUESTED_TIMEOUT = "60";
    public static final String SSH_CHASSIS_REQUESTED_TIMEOUT = "60";
    public static final String IPMI_CHASSIS_REQUESTED_TIMEOUT = "3";

    public static final String OWNER_ID = "ownerid";
    public static final String PVUSER_ID = "pvuserid";

    public static final String CUSTOM_ATTR_DATE_FORMAT = "yyyy-MM-dd";
    /**
     * Writes up to ten fraction digits without trailing zeros, e.g. 0.5 gives "0.5" and 3.0 gives
     * "3".
     */
    public static final DecimalFormat customAttrNumberFormat = new DecimalFormat("#.##########");

    public static final String ELECTRICITY_RATE_ATTR = "electricityRate";

    public static final String SLOT_ORDER_KEY = "slotOrder";

    private static final String[] INBAND_SSH_CONNECTOR = {"com.intel.dcm.plugin.SSHLinuxPlugin", "com.intel.dcm.plugin.SSHESXPlugin", "com.intel.dcm.plugin.SSHXenPlugin"};
    private static final String[] HTTPS_CONNECTOR = {"com.intel.dcm.plugin.ciscoUCSPlugin", "com.intel.dcm.plugin.ciscoUCSChassisPlugin", "com.intel.dcm.plugin.redfishPlugin", "com.intel.dcm.plugin.dellMSMPlugin", "com.intel.dcm.plugin.restfulDevicePlugin"};
    private static final String[] processorList = {"iLO 3", "iLO 4", "IMM2", "iDRAC6", "iDRAC7", "iDRAC", "AMM", "iLO 2", "ILOM", "IMM", "iRMC", "RMM4 Lite"};
    private static final HashSet<String> REST_ENABLED_CONNECTORS = new HashSet<>(Arrays.asList("com.intel.dcm.plugin.Nm30Plugin"));
    private static final String powerEdgeCModelRegex = ".*Dell( - (PowerEdge C(11|21)00|C6100)| Inc. - PowerEdge C5220)";

    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";
    public static final int MAX_DEVICE_AGE = 10000;

    protected static Object memoryLock = new Object();
    private static final Object deviceListLock = new Object();
    private static Lock set_layout_lock = new ReentrantLock();

    public static boolean isSSHInband(String connector) {
        for (String ctor : INBAND_SSH_CONNECTOR) {
            if (ctor.equalsIgnoreCase(connector)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isHttpsProtocol(String connector) {
        for (String ctor : HTTPS_CONNECTOR) {
            if (ctor.equalsIgnoreCase(connector)) {
                return true;
            }
        }
        return false;
    }

    public static String getInbandSSHOSType(String connector) {
        for (String ctor : INBAND_SSH_CONNECTOR) {
            if (ctor.equalsIgnoreCase(connector)) {
                // Returns the text between "SSH" and "Plugin" in the constant's own casing, e.g.
                // "com.intel.dcm.plugin.SSHESXPlugin" gives "ESX", whatever casing the caller
                // used.
                return ctor.substring(ctor.indexOf("SSH") + "SSH".length(), ctor.indexOf("Plugin"));
            }
        }
        // Non-SSH connectors, including null, fall through to "Unknown" because equalsIgnoreCase
        // returns false for null.
        return "Unknown";
    }

    public static IdResponse addDiscoveryTask(DiscoveryTaskInfo task) throws ConsoleDbException, ConsoleSecurityException {
        task.setCreate_date(new Date());
        int taskId = DiscoveryManager.getInstance().submitTask(task);

        IdResponse ret = new IdResponse();
        ret.setId(taskId);

        return ret;
    }

    public static IdResponse addSSDPDetectionTask() throws ConsoleDbException, ConsoleSecurityException {
        SSDPDiscoveryTaskInfo task = new SSDPDiscoveryTaskInfo();
        task.setCreateDate(new Date());
        int taskId = SSDPDiscoveryManager.getInstance().submitTask(task);

        IdResponse ret = new IdResponse();
        ret.setId(taskId);

        return ret;
    }

    public static void deleteGeneralTask(GeneralTaskRequest req) throws ConsoleDbException, ConsoleSecurityException {
        GeneralTaskManager.getInstance().deleteTask(req.getId(), GeneralTaskType.getType(req.getType()));
    }

    public static EditDiscoveryTaskInfo getDiscoveryGeneralTask(IdRequest id) throws ConsoleDbException, ConsoleSecurityException {
        DiscoveryTaskInfo taskInfo = DiscoveryManager.getInstance().getTask(id.getId());
        if (taskInfo != null) {
            EditDiscoveryTaskInfo info = new EditDiscoveryTaskInfo();
            info.setTaskId(taskInfo.getTaskId());
            info.setScheduleType(taskInfo.getScheduleType());
            // Dates are cloned so edits to the returned object cannot change the stored task.
            // Specific time and start date are assumed non-null; only the end date may be null.
            info.setSpecificTime((Date) taskInfo.getSpecificTime().clone());
            info.setIntervalType(taskInfo.getIntervalType());
            info.setIntervalDays(taskInfo.getIntervalDays());
            info.setStartDate((Date) taskInfo.getStartDate().clone());
            info.setEndDate(taskInfo.getEndDate() == null ? null : (Date) taskInfo.getEndDate().clone());
            return info;
        }
        return null;
    }

    public static DiscoverTaskIPInfo[] getDiscoveryTaskIPList(IdRequest id) throws ConsoleDbException, ConsoleSecurityException {
        List<DiscoverTaskIPInfo> ret = new LinkedList<>();
        DiscoveryTaskInfo taskInfo = DiscoveryManager.getInstance().getTask(id.getId());
        // Discovered devices are read even when the task is missing; in that case the result is an
        // empty array.
        DeviceDetails[] devicesDiscovered = DatabaseAccess.getInstance().getDiscoveryDeviceDetails(id.getId());
        if (taskInfo != null) {
            for (String ip : taskInfo.getIps()) {
                DiscoverTaskIPInfo ipInfo = new DiscoverTaskIPInfo();
                for (DeviceDetails device : devicesDiscovered) {
                    // A matched IP gets status 0. Unmatched IPs keep whatever default
                    // DiscoverTaskIPInfo sets.
                    if (device.getIpAddress().getIp().equalsIgnoreCase(ip)) {
                        ipInfo.setStatus(0);
                    }
                }
                ipInfo.setIpAddress(new IpString(ip));
                ret.add(ipInfo);
            }
        }
        return ret.toArray(new DiscoverTaskIPInfo[0]);
    }

    public static DeviceDetails[] getNewAddedDevices(IdRequest id) throws ConsoleDbException, ConsoleSecurityException {
        return DatabaseAccess.getInstance().getDiscoveryDeviceDetails(id.getId());
    }

    public static void editDiscoveryTask(EditDiscoveryTaskInfo info) throws ConsoleDbException, ConsoleSecurityException {
        DiscoveryManager.getInstance().editDiscoveryTaskInfo(info);
    }

    public static void restartDiscoveryTask(IdRequest id) throws ConsoleDbException, ConsoleSecurityException {
        DiscoveryManager.getInstance().startTask(id.getId());
    }

    public static void stopCurDiscoveryTask(IdRequest id) throws ConsoleDbException, ConsoleSecurityException {
        DiscoveryManager.getInstance().stopTask(id.getId());
    }

    public static GeneralTaskInfo[] getGeneralTaskList() throws ConsoleDbException, ConsoleSecurityException {
        return GeneralTaskManager.getInstance().getTaskList();
    }

    public static GeneralTaskInfo[] getGeneralTaskList(int userId) throws ConsoleDbException, ConsoleSecurityException {
        return GeneralTaskManager.getInstance().getTaskList(userId);
    }

    public static String fmtCapabilityString(String capability) {
        StringBuilder sb = new StringBuilder();
        if (capability != null && !capability.isEmpty()) {
            // Tokens are compared whole and case-insensitively, so surrounding spaces stop a match
            // and unknown capabilities are dropped silently. Each match appends the localized
            // label plus "; ", e.g. "power control;cpu telemetry" yields "<ctl label>; <telemetry
            // label>; " before trimming.
            String[] caps = capability.split(CAPACITY_STRING_SEPARATOR);
            for (String cap : caps) {
                // Both power monitoring spellings map to one label, so a device reporting both
                // gets that label twice.
                if (cap.equalsIgnoreCase(POWER_MONITOR_1) || cap.equalsIgnoreCase(POWER_MONITOR_2)) {
                    sb.append(ConsoleResource.getMessage("DM_PW_MONITOR")).append(CAPACITY_STRING_SEPARATOR).append(' ');
                } else if (cap.equalsIgnoreCase(POWER_CTL)) {
                    sb.append(ConsoleResource.getMessage("DM_PW_CTL")).append(CAPACITY_STRING_SEPARATOR).append(' ');
                } else if (cap.equalsIgnoreCase(TEMPERATURE_MONITOR)) {
                    sb.append(ConsoleResource.getMessage("DM_TEMPERATURE_MONITOR")).append(CAPACITY_STRING_SEPARATOR).append(' ');
                } else if (cap.equalsIgnoreCase(CPU_TELEMETRY)) {
                    sb.append(ConsoleResource.getMessage("DM_CPU_TELEMETRY")).append(CAPACITY_STRING_SEPARATOR).append(' ');
                }
            }
        }
        String ret = sb.toString();
        if (ret.isEmpty()) {
            // An empty result means no token matched a known capability, including null or empty
            // input; callers get "N/A" rather than an empty string.
            return "N/A";
        }

        // strip the trailing "; "
        return ret.substring(0, ret.length() - 2);
    }

    public static void removeTenantEntity(int userId, String user) throws ConsoleStubException {
        // Holding memoryLock across both passes keeps cached device and group lists from changing
        // between the ownership scan and the deletes.
        synchronized (DcModel.memoryLock) {
            Device[] deviceList = DeviceCacheManager.getCache().getDeviceList();
            ArrayList<Integer> ids = new ArrayList<>();
            for (Device device : deviceList) {
                CustomizedInfo ci = new CustomizedInfo(device.getCustomizedInfo(), DcModel.COUPLE_SEPARATOR,
                        DcModel.FIELD_SEPARATOR);
                // The owner id is stored as text inside the customized info, so it is matched
                // against the decimal form of userId. This assumes GetValue returns a non-null
                // string for devices without an owner.
                if (ci.GetValue(DcModel.OWNER_ID).equalsIgnoreCase("" + userId)) {
                    ids.add(device.getDeviceId());
                }
            }

            // Every device is logged before the batch delete runs, so the log lists each id even
            // if the delete later throws.
            for (int id : ids) {
                DcModelActionLogger.logEntityAction(user, DcModelAction.DeleteDevice, id);
            }
            DcModel.deleteDevices(ids.stream().mapToInt(Integer::intValue).toArray());

            // The id list is replaced rather than cleared, so device ids never reach deleteGroups.
            ids = new ArrayList<>();
            try {
                EntityDetailedInfo[] details = DcmStub.enumerateEntitiesWithDetails(0, EntityType.LOGICAL_GROUP);
                for (EntityDetailedInfo detailInfo : details) {
                    Property[] ep = detailInfo.getEntityProperty();
                    for (int j = 0; j < ep.length; j++) {
                        // Property names are compared by reference, which matches only when the
                        // name is the very constant object.
                        if (ep[j].getName() == EntityProperty.CUSTOMIZED_INFO) {
                            CustomizedInfo ci = new CustomizedInfo(ep[j].getValue());
                            if (ci.GetValue(DcModel.OWNER_ID).equalsIgnoreCase("" + userId)) {
                                ids.add(detailInfo.getEntityId());
                                // One matching property is enough to mark the group, so the loop
                                // stops to avoid adding the same group twice.
                                break;
                            }
                        }
                    }
                }
            } catch (ConsoleStubException e1) {
                AppLogger.warn("fail to enumerate logical group details with exception: " + e1.getMessage());
            }
            for (int id : ids) {
                DcModelActionLogger.logEntityAction(user, DcModelAction.DeleteGroup, id);
            }
            DcModel.deleteGroups(ids.stream().mapToInt(Integer::intValue).toArray());
        }
    }

    public static Device[] getDirectDevicesInGroup(int groupId) throws ConsoleStubException, ConsoleDbException {
        return getDirectDevicesInGroup(groupId, true, true);
    }

    public static Device[] getDirectDevicesInGroup(int groupId, boolean getLatestDataTime, boolean getInventory) throws ConsoleStubException, ConsoleDbException {
        // The three true flags and the -1 id are passed through unchanged; an empty search request
        // is given to searchDevice so that no extra filter applies.
        Device[] allDevices = DcModel.getDevicesInternalSimple(-1, groupId, true,
                true, true, getLatestDataTime, getInventory);
        return DcModel.searchDevice(allDevices, (new DeviceSearchReq()), -1);
    }

    public static boolean isAllDirectDevicesInGroupPdu(int groupId) throws ConsoleStubException, ConsoleDbException{
        Device[] devices = DcModel.getDirectDevicesInGroup(groupId, false, false);
        // A group with no direct devices does not count as all-PDU; it returns false, not a
        // vacuous true.
        if(devices.length == 0 ){
            return false;
        } else {
            for(Device device : devices){
                // The type check ignores case, so "pdu" also counts.
                if(!device.getType().equalsIgnoreCase("PDU")){
                    return false;
                }
            }
        }
        return true;
    }

    public static Device[] getDirectDevicesInGroup(int[] groupIds) throws ConsoleStubException, ConsoleDbException {
        // Keying by device id removes duplicates when a device sits in more than one requested
        // group; output order follows the hashtable, not the input.
        Hashtable<Integer, Device> ret = new Hashtable<>();
        for (int groupId : groupIds) {
            Device[] allDevices = DcModel.getDevicesInternalSimple(-1, groupId, true,
                    true, true);
            for (Device device : DcModel.searchDevice(allDevices, (new DeviceSearchReq()), -1)) {
                ret.put(device.getDeviceId(), device);
            }
        }
        return ret.values().toArray(new Device[ret.size()]);
    }

    public static Device[] getDevicesInGroupWithoutEnclosureNodes(int groupId) throws ConsoleStubException, ConsoleDbException {
        Device[] devices = getDevicesListInternal(groupId, true, new DeviceSearchReq());
        Set<Integer> nodeIds = new HashSet<>();
        for (Device device : devices) {
            // Nodes that belong to an enclosure or chassis found in this group are excluded; the
            // container itself is kept. This makes one stub call per container.
            if ("ENCLOSURE".equalsIgnoreCase(device.getType()) || "CHASSIS".equalsIgnoreCase(device.getType())) {
                int[] nodes = DcmStub.enumerateEntities(device.getDeviceId(), EntityType.NODE);
                for (int id : nodes) {
                    nodeIds.add(id);
                }
            }
        }
        LinkedList<Device> ret = new LinkedList<>();
        for (Device device : devices) {
            // Devices keep their original order from getDevicesListInternal.
            if (!nodeIds.contains(device.getDeviceId())) {
                ret.add(device);
            }
        }
        return ret.toArray(new Device[0]);
    }

    public static Device[] getDevicesInGroup(int groupId) throws ConsoleStubException, ConsoleDbException {
        return getDevicesListInternal(groupId, true, new DeviceSearchReq());
    }

    public static IdArrayResponse getDevicesInGroups(int[] groupIds) throws ConsoleStubException {
        ArrayList<Integer> entityList = new ArrayList<>();
        for (Integer groupId : groupIds) {
            Object[] nodeDetails = DcmStub.getSubEntityDetailsRecursively(groupId, EntityType.NODE, false, false);
            Object[] enclosureDetails = DcmStub.getSubEntityDetailsRecursively(groupId, EntityType.ENCLOSURE, false, false);
            // A null result from the stub is treated as having no sub-entities.
            if (nodeDetails == null) {
                nodeDetails = new EntityDetailedInfo[0];
            }

            if (enclosureDetails == null) {
                enclosureDetails = new EntityDetailedInfo[0];
            }

            // Ids are not de-duplicated, so nested or overlapping groups can list an entity more
            // than once. Nodes come before enclosures for each group.
            for (int j = 0; j < nodeDetails.length; j++) {
                entityList.add(((EntityDetailedInfo) nodeDetails[j]).getEntityId());
            }

            for (int k = 0; k < enclosureDetails.length; k++) {
                entityList.add(((EntityDetailedInfo) enclosureDetails[k]).getEntityId());
            }
        }
        IdArrayResponse ret = new IdArrayResponse();
        ret.setIds(entityList.toArray(new Integer[0]));
        return ret;
    }

}
