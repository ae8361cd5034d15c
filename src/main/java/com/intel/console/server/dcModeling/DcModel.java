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
import com.intel.console.server.bean.dcModel.BladeSearchReq;
import com.intel.console.server.bean.dcModel.DeviceSearchReqEx;
import com.intel.console.server.bean.dcModel.GroupSearchReq;
import com.intel.console.server.bean.event.UnhealthyAcknowledgedData;
import com.intel.console.server.bean.policyControl.EPRActionInfo;
import com.intel.console.server.global.DeviceType;
import com.intel.console.server.policycontrol.EPRInfo;
import com.intel.dcm.api.helpers.HealthData;
import com.intel.dcm.intf.plugin.helpers.BladeInfo;
import com.intel.dcm.intf.plugin.helpers.EnclosureBladeInfo;
import java.util.Map;
import com.intel.console.server.bean.dcModel.DeviceCustomSearchReq;
import com.intel.console.server.firmwareAnalysis.FirmwareAnalysis;
import com.intel.dcm.api.helpers.EntityDetailedInfoEx;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.stream.Stream;
import com.intel.console.server.bean.dcModel.DeviceStatusStatisticResponse;
import com.intel.console.server.event.EventReqHandler;
import com.intel.console.tenantServer.dcModeling.TenantDcModel;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import java.util.regex.Pattern;
import com.intel.console.server.bean.setting.UserInfo;
import com.intel.console.server.login.UserMgmtHandler;
import com.intel.console.server.provisioning.FirmwareUpdateManager;
import com.intel.dcm.api.helpers.HealthRawData;
import com.intel.dcm.api.helpers.PowerStatusStatisticInfo;
import com.intel.dcm.intf.plugin.helpers.ComponentFaultHelper;
import java.util.function.Function;
import java.util.stream.Collectors;
import com.intel.console.server.bean.dcModel.CapacityInfo;
import com.intel.console.server.bean.dcModel.Entity;
import com.intel.console.server.bean.dcModel.Group;
import com.intel.console.server.bean.dcModel.GroupListResponse;
import com.intel.console.server.bean.dcModel.IdProperty;
import com.intel.console.server.bean.dcModel.SubEntityListResponse;
import com.intel.console.server.infrastructure.datamanagement.CriteriaObjHandler;
import com.intel.console.server.infrastructure.datamanagement.RecordComparator;
import com.intel.console.server.license.LicenseManager;
import com.intel.console.server.policycontrol.PolicyControl;
import com.intel.dcm.api.helpers.GroupUtilizationEx;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.regex.Matcher;
import com.intel.console.server.bean.PropertyBean;
import com.intel.console.server.bean.dcModel.AddDeviceResponse;
import com.intel.console.server.bean.dcModel.AddEditDeviceInfo;
import com.intel.console.server.bean.dcModel.ManageGroupResponse;
import com.intel.console.server.bean.dcModel.MoveGroupsRequest;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleInvalidLicenseException;
import com.intel.console.server.powercontrol.PowerControl;
import java.util.Iterator;
import com.intel.dcm.core.PluginLogger;
import com.intel.console.server.bean.dcModel.AddEditGroupInfo;
import com.intel.console.server.bean.dcModel.RoomPositionData;
import com.intel.console.server.bean.setting.CarbonEmissionFactorConfig;
import com.intel.console.server.dataAccess.DataAccessUtil;
import com.intel.console.server.sustainability.SustainabilityHandler;
import java.io.IOException;
import com.intel.console.server.bean.dcModel.RackPositionData;
import com.intel.console.server.bean.dcModel.RoomRackPositionChangeData;
import com.intel.console.server.exception.ConsoleAuthCheckException;
import com.intel.console.server.infrastructure.security.InputFilter;
import com.intel.console.server.event.CustomizedPredefinedEventType;
import com.intel.dcm.intf.plugin.helpers.SeverityLevel;
import com.intel.console.server.bean.dataAccess.ServerComponentFaultStatById;
import com.intel.console.server.bean.dcModel.GetTelemetrylRackViewInfoResponse;
import com.intel.console.server.bean.dcModel.GetVisualRackInfoResponse;
import com.intel.console.server.bean.dcModel.TelemetryRackDeviceInfo;
import com.intel.console.server.bean.dcModel.VisualRackBladeInfo;
import com.intel.console.server.bean.dcModel.VisualRackDeviceInfo;
import com.intel.console.server.dataAccess.DataAccess;
import com.intel.console.server.serverComponentFaults.ServerComponentFaults;
import com.intel.console.server.serverComponentFaults.ServerComponentFaultsGeneral;
import com.intel.dcm.api.constants.AggregationLevel;
import com.intel.dcm.api.constants.MetricType;
import com.intel.dcm.api.constants.QueryType;
import com.intel.dcm.api.helpers.PtData;
import com.intel.console.server.bean.dcModel.AssociateDisAssociateGroupRequest;
import com.intel.console.server.bean.dcModel.IdName;
import com.intel.console.server.bean.dcModel.OutletInfo;
import com.intel.console.server.exception.ConsoleException;
import com.intel.dcm.api.constants.ProtocolType;
import com.intel.dcm.api.helpers.EntityDiscoverInfo;
import com.intel.dcm.api.helpers.NetworkDevicePowerProfile;
import com.intel.dcm.api.helpers.ServerPowerProfile;
import com.intel.dcm.api.helpers.StorageDevicePowerProfile;
import com.intel.console.server.bean.dcModel.BladeInfoBean;
import com.intel.console.server.bean.dcModel.DeviceOnOutlet;
import com.intel.console.server.bean.dcModel.DeviceTree;
import com.intel.console.server.bean.dcModel.DevicesOnPDU;
import com.intel.console.server.bean.dcModel.DevicevGatewayItem;
import com.intel.console.server.bean.dcModel.GetChassisAndBladeInfoResponse;
import com.intel.console.server.bean.dcModel.GroupvGatewayItem;
import com.intel.console.server.bean.dcModel.TreeItem;
import com.intel.console.server.bean.license.LicenseInfo;
import com.intel.console.server.bean.dcModel.CabinetPDUInfo;
import com.intel.console.server.bean.dcModel.CabinetPDUMappingRequset;
import com.intel.console.server.bean.dcModel.CabinetPDUMappingResponse;
import com.intel.console.server.bean.dcModel.EnumRackForCabinetPDUReq;
import com.intel.console.server.bean.dcModel.ImportTaskInfo;
import com.intel.console.server.bean.dcModel.RoomBackgroundData;
import com.intel.console.server.excelimport.ExcelImporter;
import com.intel.console.server.exception.ConsoleInternalException;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularMatrixException;
import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.PaginationDescriptor;
import com.intel.console.server.bean.SortDescriptor;
import com.intel.console.server.bean.dataAccess.GetTrendingDataRequestData;
import com.intel.console.server.bean.dataAccess.GetTrendingDataResponseData;
import com.intel.console.server.bean.dcModel.EntityCapabilityInfo;
import com.intel.console.server.bean.dcModel.OutletStatus;
import com.intel.console.server.bean.dcModel.OutletStatusOnPDU;
import com.intel.console.server.bean.dcModel.SSDDetailData;
import com.intel.console.server.infrastructure.ActionLogger;
import com.intel.dcm.api.constants.CustomAttributeType;
import com.intel.dcm.api.helpers.CustomAttributeDef;
import com.intel.console.server.bean.dcModel.ConnectedDevice;
import com.intel.console.server.bean.dcModel.PortStatus;
import com.intel.console.server.bean.dcModel.PortStatusOnSwitch;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.helpers.PortStatusData;
import com.intel.dcm.api.helpers.PortStatusRaw;
import com.intel.dcm.api.helpers.RemoteDevice;
import com.intel.dcm.sso.DcmSSONoAvailablePortException;
import com.intel.dcm.sso.SSOLaunchOption;
import java.util.Locale;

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

    private static Device[] getBladeListInternal( int groupId, BladeSearchReq searchReq ) throws ConsoleStubException {

        ArrayList<Device> deviceList = new ArrayList<>();

        EntityDetailedInfo[] nodes = DcmStub.enumerateEntitiesWithDetailsRecursively(groupId, EntityType.NODE);
        if (nodes == null) {
            nodes = new EntityDetailedInfo[0];
        }

        String typeStr = null;
        int enclosureId = searchReq.getEnclosureEntityId();

        EnclosureBladeInfo encloseInfo = null;
        if (enclosureId != 0) {
            typeStr = DcmStub.getEntityProperty(enclosureId, EntityProperty.ENTITY_TYPE);
            // Blades are limited to one enclosure only when the id names an entity of type
            // "enclosure"; any other id, or a failed enclosure lookup, leaves encloseInfo null and
            // no enclosure filter applies.
            if (!typeStr.isEmpty() && typeStr.equalsIgnoreCase("enclosure")) {
                try {
                    encloseInfo = DcmStub.getEnclosureAndBladeInfo(enclosureId);
                } catch (Exception e) {
                    encloseInfo = null;
                }
            }
        }

        // Reset for each node before the search test below.
        boolean toAdd = false;

        for (int i = 0; i < nodes.length; i++) {
            Device device = new Device();
            device.setDeviceId(nodes[i].getEntityId());

            Property[] props = nodes[i].getEntityProperty();
            DeviceType dType;
            try {
                dType = DeviceType.getEnumType(getPropertyValue(EntityProperty.DEVICE_TYPE, props));
                if (dType != DeviceType.Blade) {
                    continue;
                }
            } catch (IllegalArgumentException e) {
                // Only device type is read from the properties here, so nothing else on device has
                // been set yet; type and address are still at their defaults in this message.
                AppLogger.warn("Unsupported device type: " + device.getType() + " (" + device.getIpAddress().getIp() + ")");
                continue;
            }
            device.setType(DeviceType.getLocalString(dType));

            String assetTag = getPropertyValue(EntityProperty.PLATFORM_ID, props);
            // Blades with no platform id are left out even when no enclosure filter is active.
            if(assetTag == null) {
                continue;
            }

            if (encloseInfo != null) {
                boolean isInEnclosure = false;
                for (BladeInfo bladeInfo : encloseInfo.blades) {
                    // A blade matches its enclosure by service tag or by MAC address, compared
                    // without case; its platform id may hold either.
                    if (assetTag.equalsIgnoreCase(bladeInfo.serviceTag) || assetTag.equalsIgnoreCase(bladeInfo.MACAddress)) {
                        isInEnclosure = true;
                        break;
                    }
                }
                if (!isInEnclosure) {
                    continue;
                }
            }
            String connector = getPropertyValue(EntityProperty.CONNECTOR_NAME, props);
            // Property order decides protocol and address: a later address property overwrites an
            // earlier one, so the last address kind listed wins.
            for (int j = 0; j < props.length; ++j) {
                switch (props[j].getName()) {
                    case NAME:
                        device.setName(props[j].getValue());
                        break;
                    case BMC_ADDRESS:
                        device.setProtocol(ConsoleProtocolType.IPMI.name());
                        device.setIpAddress(new IpString(props[j].getValue()));
                        break;
                    case SNMP_ADDRESS:
                        device.setIpAddress(new IpString(props[j].getValue()));
                        break;
                    case SNMP_PROTOCOL:
                        if (props[j].getValue().equalsIgnoreCase("v3")) {
                            device.setProtocol(ConsoleProtocolType.SNMPv3.name());
                        } else {
                            device.setProtocol(ConsoleProtocolType.SNMPv1v2c.name());
                        }
                        break;
                    case HTTPS_ADDRESS:
                        if(isHttpsProtocol(connector)) {
                            device.setProtocol(ConsoleProtocolType.HTTPS.name());
                        } else {
                            device.setProtocol(ConsoleProtocolType.WS_MAN.name());
                        }
                        device.setIpAddress(new IpString(props[j].getValue()));
                        break;
                    case SSH_ADDRESS:
                        device.setProtocol(ConsoleProtocolType.SSH.name());
                        device.setIpAddress(new IpString(props[j].getValue()));
                        break;
                    case INBAND_ADDRESS:
                        if (isSSHInband(connector)) {
                            device.setProtocol(ConsoleProtocolType.SSH.name());
                            device.setIpAddress(new IpString(props[j].getValue()));
                        } else if (connector.equalsIgnoreCase("com.intel.dcm.plugin.WMIWindowsPlugin")) {
                            device.setProtocol(ConsoleProtocolType.WMI.name());
                            device.setIpAddress(new IpString(props[j].getValue()));
                        }
                        break;
                    case ASSET_TAG:
                        device.setAssetTag(props[j].getValue());
                        break;
                    case CAPABILITIES:
                        device.setCapability(fmtCapabilityString(props[j].getValue()));
                        break;
                    case DERATED_PWR:
                        // parseInt throws NumberFormatException on a non-numeric derated power,
                        // which ends the whole listing, not just this device.
                        device.setDeratedPower(Integer.parseInt(props[j].getValue()));
                        break;
                    case DESCRIPTION:
                        device.setDescription(props[j].getValue());
                        break;
                    case DEVICE_MODEL:
                        device.setModel(props[j].getValue());
                        break;
                    case DEVICE_TYPE:
                        device.setType(props[j].getValue());
                        break;
                    case MGMT_CONSOLE_URL:
                        device.setConsoleURL(props[j].getValue());
                        break;
                    case MGMT_PROCESSOR_TYPE:
                        device.setProcessorType(props[j].getValue());
                        break;
                    case RECEIVE_SNMP_ALERT:
                        device.setReceiveSnmpAlert(Boolean.valueOf(props[j].getValue()));
                        break;
                    default:
                        break;
                }
            }


            toAdd = false;
            //start of search
            if (searchReq.getFieldNameAddress() != null && !searchReq.getFieldNameAddress().trim().isEmpty()) {
                // The quick search here matches by prefix of name or IP, without case, while
                // filterDevice matches by substring.
                String searchStr = searchReq.getFieldNameAddress().trim().toLowerCase();
                if ((device.getName() != null && device.getName().toLowerCase().startsWith(searchStr)) ||
                        (device.getIpAddress() != null && device.getIpAddress().getIp() != null && device.getIpAddress().getIp().toLowerCase().startsWith(searchStr))) {
                    toAdd = true;
                }
            } else {
                toAdd = true;
            }
            //end of search
            if(toAdd) {
                EntityFullPath entityFullPath = getFullPath(device.getDeviceId());
                // The full path ends with the device itself after the last " > ", so that part is
                // cut off to leave only the group path; e.g. "DC > Rack1 > node7" gives "DC >
                // Rack1". A path with no separator is used whole.
                if (entityFullPath.pathString.contains(" > ")) {
                    int last = entityFullPath.pathString.lastIndexOf(" > ");
                    if ((last > 0) && (last < entityFullPath.pathString.length())) {
                        device.setFullGroup(entityFullPath.pathString.substring(0, last));
                    }
                } else {
                    device.setFullGroup(entityFullPath.pathString);
                }
                device.setEntityPath(entityFullPath.entityPath);
                device.setGroup(entityFullPath.rackName);
                deviceList.add(device);
            } // toAdd
        }
        return deviceList.toArray(new Device[0]);
    }

    private static Device[] getDevicesListInternal(int groupId, boolean setFullPath, DeviceSearchReq searchReq) throws ConsoleStubException, ConsoleDbException {
        // -1 is passed as the first argument here while getOrphanDevice passes its group id there
        // and -1 as the second.
        Device[] allDevices = getDevicesInternalSimple(-1, groupId, false, true, setFullPath);
        return searchDevice(allDevices, searchReq, -1);
    }

    public static Device []  getOrphanDevice(GroupSearchReq searchReq) throws ConsoleStubException, ConsoleDbException {
        Device[] allDevices = getDevicesInternalSimple(searchReq.getGroupId(), -1, false, true, false);
        return searchDevice(allDevices, searchReq, -1);
    }

    /**
     * Applies each set search field in turn and returns false at the first one the device fails;
     * null or empty fields do not filter. Some steps also write to device: power status,
     * communication status.
     */
    public static boolean filterDevice(Device device, DeviceSearchReqEx searchReq, int []monitoredDevices,
                                       Map<Integer, HealthData> unhealthyDevicesMap, UnhealthyAcknowledgedData unhealthyAcknowledgeStatus,
                                       Hashtable<Integer, EPRActionInfo> eprDeviceList, EPRInfo[] eprRooms, Set<Integer> lostConnEntitieSet) {

        String deviceModelReq = searchReq.getDeviceModel();
        String capabilities = null;
        String assetTagReq = searchReq.getAssetTag();
        if(assetTagReq != null && !assetTagReq.isEmpty()) {
            String assetTag = device.getAssetTag();
            if(assetTag == null || !assetTag.toLowerCase().contains(assetTagReq.toLowerCase())) {
                return false;
            }
        }

        //start of search
        if (searchReq.getFieldNameAddress() != null && !searchReq.getFieldNameAddress().trim().isEmpty()) {
            String searchStr = searchReq.getFieldNameAddress().trim().toLowerCase();
            if ((device.getName() == null || !device.getName().toLowerCase().contains(searchStr)) &&
                    (device.getIpAddress() == null || device.getIpAddress().getIp()==null || !device.getIpAddress().getIp().toLowerCase().contains(searchStr))) {
                return false;
            }
        }
        //end of search

        capabilities = device.getCapability();
        // capabilities is lower-cased here and later tested against lower-case phrases; "N/A"
        // stands for a device with none of the five capabilities listed.
        if(capabilities != null && !capabilities.isEmpty()) {
            capabilities = capabilities.toLowerCase();
            if( !capabilities.toLowerCase().contains("power monitoring") && !capabilities.toLowerCase().contains("instant power monitoring") &&
                    !capabilities.toLowerCase().contains("power control") && !capabilities.toLowerCase().contains("inlet temperature monitoring") &&
                    !capabilities.toLowerCase().contains("cpu telemetry".toLowerCase())) {
                capabilities = "N/A";
            }
        } else {
            capabilities = "N/A";
        }

        String[] deviceType = searchReq.getDeviceType();
        if( deviceType != null) {
            int i;
            // A non-null but empty type list rejects every device.
            for (i = 0; i < deviceType.length; i++) {
                if(deviceType[i].equalsIgnoreCase(device.getType())) {
                    break;
                }
            }
            if(i == deviceType.length) {
                return false;
            }
        }

        String inHierarchy = searchReq.getInHierarchy();

        if(inHierarchy != null && !inHierarchy.isEmpty()) {
            // "all" applies no hierarchy filter.
            if(inHierarchy.equalsIgnoreCase("all")) {

           } else {
                int parentId = -1;
                try {
                    // If the parent lookup fails, the hierarchy filter is skipped and the device
                    // is kept.
                    parentId = DcmStub.getPhysicalParent(device.getDeviceId());
                    if(parentId > 0 && inHierarchy.equalsIgnoreCase("no")) {
                        return false;
                    } else if(parentId <= 0 && inHierarchy.equalsIgnoreCase("yes")) {
                        return false;
                    } else if( inHierarchy.equalsIgnoreCase("yes") && searchReq.getInHierarchyGroup() > 0 ) {
                        boolean foundParent = false;
                        Integer[] idPath = device.getEntityPath();
                        if (idPath != null && idPath.length > 0) {
                            for (Integer id : idPath) {
                                // id is an Integer; == unboxes it against the int returned by the
                                // getter.
                                if (id == searchReq.getInHierarchyGroup()) {
                                    foundParent = true;
                                    break;
                                }
                            }
                        }
                        if (!foundParent) {
                            return false;
                        }
                    }

                } catch (ConsoleStubException e) {

                }


           }
        }

        String monitoringStatus = searchReq.getMonitoringStatus();
        // Any status other than "All" or "Offline" means the device must be in monitoredDevices.
        if(monitoringStatus != null && !monitoringStatus.equalsIgnoreCase("All")) {
            if( monitoringStatus.equalsIgnoreCase("Offline")) {
                if(!device.isOffline()) {
                    return false;
                }
            } else {
                boolean found = false;
                for (int id: monitoredDevices) {
                    if(id == device.getDeviceId()) {
                        found = true;
                    }
                }
                if(!found) {
                    return false;
                }
            }
        }

        if(deviceModelReq != null && !deviceModelReq.isEmpty()) {
            String model = device.getModel();
            if( model == null || !model.toLowerCase().contains(deviceModelReq.toLowerCase())) {
                return false;
            }
        }

        String desCondition = searchReq.getDescription();
        if(desCondition != null && !desCondition.isEmpty()) {
            String description = device.getDescription();
            if(description == null || !description.toLowerCase().contains(desCondition.toLowerCase())) {
                return false;
            }
        }
        String communicationStatusReq = searchReq.getCommunicationStatus();
        if( communicationStatusReq != null && !communicationStatusReq.isEmpty()) {
            // A device with lost connection is also given power status "unknown", so a later power
            // status filter sees that value.
            boolean foundInDisconnected = lostConnEntitieSet.contains(device.getDeviceId());
            if (foundInDisconnected) {
                device.setPowerStatus("unknown");
            }
            // Offline devices never pass "connected" or "lost connections"; only "all" keeps them,
            // with an offline label.
            if(communicationStatusReq.equalsIgnoreCase("connected")) {
                if(device.isOffline()) {
                    return false;
                } else  if( foundInDisconnected ) {
                    device.setCommStatus( ConsoleResource.getMessage( "Device_Con_Status_Lost"));
                    return false;
                }
                device.setCommStatus(ConsoleResource.getMessage("Device_Con_Status_Connected"));
            }
            if(communicationStatusReq.equalsIgnoreCase("lost connections")) {
                if(device.isOffline()) {
                    return false;
                }
                else if ( !foundInDisconnected ){
                    device.setCommStatus(ConsoleResource.getMessage("Device_Con_Status_Connected"));
                    return false;
                } else {
                    device.setCommStatus( ConsoleResource.getMessage( "Device_Con_Status_Lost"));
                }
            }
            if(communicationStatusReq.equalsIgnoreCase("all")) {
                if(foundInDisconnected) {
                    device.setCommStatus( ConsoleResource.getMessage(device.isOffline() ? "Device_Con_Status_Offline" : "Device_Con_Status_Lost"));
                } else {
                    device.setCommStatus(ConsoleResource.getMessage(device.isOffline() ? "Device_Con_Status_Offline" : "Device_Con_Status_Connected"));
                }
            }
        }

        String powerStatus = searchReq.getPowerStatus();
        if( powerStatus != null && !powerStatus.isEmpty() && !powerStatus.equalsIgnoreCase("all")) {
            if(!powerStatus.equalsIgnoreCase(device.getPowerStatus())) {
                return false;
            }
        }

        if(!firmwareVersionFilter(device, searchReq)) {
            return false;
        }

        if(!healthStatusFilter(device, searchReq)) {
            return false;
        }

        if( !filterByCustomAttr(device, searchReq)) {
            return false;
        }

        if(!filterByEPR(device, searchReq, eprDeviceList, eprRooms)) {
            return false;
        }

        String capabilityReq = searchReq.getCapability();
        if(capabilityReq != null && !capabilityReq.isEmpty()) {
            // Each comma-separated term must hold; terms are compared without trimming, so "Power
            // Control" after ", " with a space does not match any case and adds no condition.
            String []capSearchList = capabilityReq.split(",");
            for (String capSearch : capSearchList) {
                // "None" rejects a device with any of the listed capabilities; "instant power
                // monitoring" also contains "power monitoring", so it counts too.
                if(capSearch.equalsIgnoreCase("None") &&
                        (capabilities.contains("power monitoring") || capabilities.contains("inlet temperature monitoring") || capabilities.contains("power control") || capabilities.contains("CPU telemetry".toLowerCase()))) {
                    return false;
                }
                if(capSearch.equalsIgnoreCase("Power Monitoring")) {
                    if (!(capabilities.contains("power monitoring"))) {
                        return false;
                    }
                }
                if(capSearch.equalsIgnoreCase("Temperature Monitoring")) {
                    if (!(capabilities.contains("inlet temperature monitoring"))) {
                        return false;
                    }
                }
                if(capSearch.equalsIgnoreCase("Power Control")) {
                    if (!(capabilities.contains("power control"))) {
                        return false;
                    }
                }
                if(capSearch.equalsIgnoreCase("CPU telemetry")) {
                    if (!(capabilities.contains("CPU telemetry".toLowerCase()))) {
                        return false;
                    }
                }
            }
        }

        String healthStatus = searchReq.getHealthStatus();
        if( healthStatus != null && healthStatus.length() > 0) {
            // unhealthyDevicesMap holds only unhealthy devices, so absence means normal.
            HealthData found = unhealthyDevicesMap.get(device.getDeviceId());
            if( healthStatus.equalsIgnoreCase("NORMAL")) {
                if( found != null) {
                    return false;
                }
            } else if (healthStatus.equalsIgnoreCase("ERROR")) {
                if( found == null) {
                    return false;
                }
            }
        }

        String unhealthAcknowledgeStatus = searchReq.getUnhealthAcknowledgeStatus();
        if( unhealthAcknowledgeStatus != null && unhealthAcknowledgeStatus.length() > 0) {
            HashSet<Integer> acknowledgedSet = unhealthyAcknowledgeStatus.getAcknowledgedSet();
            boolean isAck = acknowledgedSet.contains( device.getDeviceId());
            if( unhealthAcknowledgeStatus.equalsIgnoreCase("ACKNOWLEDGE")) {
                if(!isAck) {
                    return false;
                }
            } else if ( unhealthAcknowledgeStatus.equalsIgnoreCase("NONACKNOWLEDGE")) {
                if( isAck) {
                    return false;
                }
            }
        }

        String managedStatus = searchReq.getManagedStatus();

        if( managedStatus != null && managedStatus.length() > 0) {
            if( managedStatus.equalsIgnoreCase("MANAGED")) {
                if( isDeviceUnmanaged(device)) {
                    return false;
                }
            } else if ( managedStatus.equalsIgnoreCase("UNMANAGED")) {
                if( !isDeviceUnmanaged(device)) {
                    return false;
                }
            }
        }

        String noCapabilityType = searchReq.getNoCapabilityType();
        if(noCapabilityType != null && noCapabilityType.length() > 0) {
            if(noCapabilityType.equalsIgnoreCase("POWER")) {
                if(hasPwrMonCapability(device.getCapability())) {
                    return false;
                }
            } else if(noCapabilityType.equalsIgnoreCase("THERMAL")) {
                if(hasTempMonCapability(device.getCapability())) {
                    return false;
                }
            } else if(noCapabilityType.equalsIgnoreCase("HEALTH")) {
                if(hasHealthMonCapability(device.getCapability())) {
                    return false;
                }
            }
        }

        String receiveSnmpAlert=searchReq.getReceiveSnmpAlert();
        // A null value skips this filter; any text other than "true", without case, selects
        // devices that do not receive SNMP alerts.
        if (receiveSnmpAlert != null) {
            boolean selected = Boolean.valueOf(receiveSnmpAlert);
            if (selected != device.isReceiveSnmpAlert()) {
                return false;
            }
        }

        String nameContains = searchReq.getName();
        // The blank test uses the stripped name, but the match uses the name as given, with
        // surrounding spaces kept.
        if(nameContains != null && !nameContains.strip().isEmpty()) {
            if( device.getName() == null || !device.getName().toLowerCase().contains(nameContains.toLowerCase()) ) {
                return false;
            }
        }

        return true;
    }

    private static boolean healthStatusFilter(Device device, DeviceSearchReqEx searchReq) {
        String healthStatus = searchReq.getAdSearchHealthStatus();
        // Device health status must equal the requested one, without case, unless "All" is asked.
        if( healthStatus != null && !healthStatus.equalsIgnoreCase("All")) {
            if( device.getHealthStatus() == null) {
                return false;
            }
            if( device.getHealthStatus().equalsIgnoreCase(healthStatus)) {
                return true;
            }
            return false;
        }
        return true;
    }

    private static boolean firmwareVersionFilter(Device device, DeviceSearchReqEx searchReq) {
        String firmwareVersionType = searchReq.getFirmwareVersionType();
        // Only the four named types are accepted; any other type rejects every device. The match
        // on version text is case-sensitive.
        if( firmwareVersionType  != null && !firmwareVersionType.equals("None")) {
            String firmwareVersion = "";
            switch( firmwareVersionType ) {
                case "Management Module":
                    firmwareVersion = device.getBmcVersion();
                    break;
                case "BIOS":
                    firmwareVersion = device.getBiosVersion();
                    break;
                case "SDR":
                    firmwareVersion = device.getSdrVersion();
                    break;
                case "ME":
                    firmwareVersion = device.getMeVersion();
                    break;
                default:
                    return false;
            }
            if( firmwareVersion == null || firmwareVersion.isEmpty()) {
                return false;
            } else {
                if( !firmwareVersion.contains( searchReq.getFirmwareVersionContainString())) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean filterByEPR(Device device, DeviceSearchReqEx searchReq, Hashtable<Integer,EPRActionInfo> eprDeviceList, EPRInfo[] eprRooms) {

        // A null EPR request applies no filter; an unknown value rejects the device.
        if( searchReq.getEpr() == null) {
            return true;
        }
        switch (searchReq.getEpr()) {
            case "all":
                return true;
            case "mimPower":
            case "shutDown":
            case "noAction":
                // These three values only require that the device has an EPR action; the specific
                // action kind is not compared.
                return eprDeviceList.get(device.getDeviceId()) != null;
            case "underShutDown":
            case "underMimPower":
            case "underNoAction":
                // The "under" values also require the device's EPR room to be one of eprRooms,
                // compared by room id.
                if( eprRooms == null || eprRooms.length == 0) {
                    return false;
                }
                EPRActionInfo eprAction = eprDeviceList.get(device.getDeviceId());
                if( eprAction == null ) {
                    return false;
                }
                for (EPRInfo eprRoomInfo: eprRooms) {
                    if( eprAction.getEpr_room() == eprRoomInfo.getRoomId() ){
                        return true;
                    }
                }
                return false;
        }
        return false;
    }


    private static boolean filterByCustomAttr(Device device, DeviceSearchReqEx req) {
        Map<String, String> customAttr = device.getCustomValues();
        int warrantyCond = req.getWarrantyDays();

        if (warrantyCond >= 0) {
            // 4 is warranty date attribute ID
            int customAttrId = 4;

            if (customAttr == null || customAttr.size() == 0) {
                // no custom attributes for the device
                return false;
            }

            String warraty = customAttr.get("" + customAttrId);
            if (warraty == null) {
                // no warranty attribute set
                return false;
            }

            Calendar current = Calendar.getInstance();
            current.setTime(new Date());
            current.add(Calendar.DAY_OF_YEAR, warrantyCond);

            try {
                Date warrayDate = (new SimpleDateFormat("yyyy-MM-dd")).parse(warraty);
                if (warrayDate == null) {
                    return false;
                } else if (warrayDate != null && warrayDate.after(current.getTime())) {
                    return false;
                }
            } catch (ParseException ex) {
                // Warranty date value in device custom attribute is incorrect
                AppLogger.warn(ex);
                return false;
            }
        }

        String vendorEmailCond = req.getVendorEmail();
        if (vendorEmailCond != null && !vendorEmailCond.isEmpty()) {
            int vendorEmailAttrId = -1;
            try {
                vendorEmailAttrId = CustomAttributeHandler.getVendorEmailAttrId();
            } catch (ConsoleStubException ex) {
                // ignore stub exception
            }

            if (vendorEmailAttrId >= 0) {
                if (customAttr == null || customAttr.size() == 0) {
                    // no custom attributes for the device
                    return false;
                }

                String vendorEmail = customAttr.get("" + vendorEmailAttrId);
                if (vendorEmail == null) {
                    // no vendor email attribute set
                    return false;
                }

                String[] vendorEmailCandiates = vendorEmailCond.split(";");
                boolean emailMatched = false;
                for (String vendorEmailCandiate : vendorEmailCandiates) {
                    if (vendorEmail.indexOf(vendorEmailCandiate) != -1) {
                        emailMatched = true;
                        break;
                    }
                }

                if (!emailMatched) {
                    return false;
                }
            }
        }

        DeviceCustomSearchReq[] conditions = req.getCustomConditions();
        if (conditions == null || conditions.length == 0) {
            return true;
        }

        for (DeviceCustomSearchReq condition : conditions) {
            if ("Text".equalsIgnoreCase(condition.getType())) {
                if (condition.getValue() != null) {
                    String textValue = customAttr.get("" + condition.getAttrId());
                    if (textValue == null) {
                        if (! "<>".equals(condition.getSelectedOperator())) {
                            return false;
                        }
                    }
                    else {
                        if (condition.getSelectedOperator().equalsIgnoreCase("=")) {
                            if (! textValue.toLowerCase().contains(condition.getValue().toLowerCase())) {
                                return false;
                            }
                        }
                        else {
                            if (textValue.toLowerCase().contains(condition.getValue().toLowerCase())) {
                                return false;
                            }
                        }
                    }
                }
            }
            else if ("Number".equalsIgnoreCase(condition.getType())) {
                if (condition.getValue() != null && condition.getSelectedOperator() != null) {
                    String textValue = customAttr.get("" + condition.getAttrId());
                    if (textValue == null) {
                        if (! "<>".equals(condition.getSelectedOperator())) {
                            return false;
                        }
                    }
                    else {
                        double searchValue = Double.parseDouble(condition.getValue());
                        double deviceValue = Double.parseDouble(textValue);
                        if ("=".equals(condition.getSelectedOperator())) {
                            if (searchValue != deviceValue) {
                                return false;
                            }
                        }
                        else if (">".equals(condition.getSelectedOperator())) {
                            if (deviceValue <= searchValue) {
                                return false;
                            }
                        }
                        else if ("<".equals(condition.getSelectedOperator())) {
                            if (deviceValue >= searchValue) {
                                return false;
                            }
                        }
                        else if (">=".equals(condition.getSelectedOperator())) {
                            if (deviceValue < searchValue) {
                                return false;
                            }
                        }
                        else if ("<=".equals(condition.getSelectedOperator())) {
                            if (deviceValue > searchValue) {
                                return false;
                            }
                        }
                        else if ("<>".equals(condition.getSelectedOperator())) {
                            if (deviceValue == searchValue) {
                                return false;
                            }
                        }
                    }
                }
            }
            else if ("Date".equalsIgnoreCase(condition.getType())) {
                SimpleDateFormat customAttrDateFormat = new SimpleDateFormat("yyyy-MM-dd");

                if (condition.isStartSelected() == false && condition.getStart() != null) {
                    String textValue = customAttr.get("" + condition.getAttrId());
                    if (textValue == null) {
                        if (! "<>".equals(condition.getSelectedOperator())) {
                            return false;
                        }
                        continue;
                    }
                    else {
                        try {
                            Date deviceValueD = customAttrDateFormat.parse(textValue);
                            if (deviceValueD == null) {
                                return false;
                            }
                            Date searchValueD = condition.getStart();
                            long searchValue = searchValueD.getTime();
                            long deviceValue = deviceValueD.getTime();

                            if ("=".equals(condition.getSelectedOperator())) {
                                if (searchValue != deviceValue) {
                                    return false;
                                }
                            }
                            else if (">".equals(condition.getSelectedOperator())) {
                                if (deviceValue <= searchValue) {
                                    return false;
                                }
                            }
                            else if ("<".equals(condition.getSelectedOperator())) {
                                if (deviceValue >= searchValue) {
                                    return false;
                                }
                            }
                            else if (">=".equals(condition.getSelectedOperator())) {
                                if (deviceValue < searchValue) {
                                    return false;
                                }
                            }
                            else if ("<=".equals(condition.getSelectedOperator())) {
                                if (deviceValue > searchValue) {
                                    return false;
                                }
                            }
                            else if ("<>".equals(condition.getSelectedOperator())) {
                                if (deviceValue == searchValue) {
                                    return false;
                                }
                            }
                        } catch (ParseException ex) {
                            // Date value in device custom attribute is incorrect
                            AppLogger.warn(ex);
                            return false;
                        }
                    }
                }

                if (condition.isStartSelected() && condition.getStart() != null) {
                    // search for devices whose date is not before start time
                    String textValue = customAttr.get("" + condition.getAttrId());
                    if (textValue == null) {
                        return false;
                    }

                    try {
                        Date deviceValue = customAttrDateFormat.parse(textValue);
                        if (deviceValue == null) {
                            return false;
                        }
                        else {
                            if (deviceValue.before(condition.getStart())) {
                                return false;
                            }
                        }
                    } catch (ParseException ex) {
                        // Date value in device custom attribute is incorrect
                        AppLogger.warn(ex);
                        return false;
                    }
                }

                if (condition.isEndSelected() && condition.getEnd() != null) {
                    // search for devices whose date is not after end time
                    String textValue = customAttr.get("" + condition.getAttrId());
                    if (textValue == null) {
                        return false;
                    }

                    try {
                        Date deviceValue = customAttrDateFormat.parse(textValue);
                        if (deviceValue == null) {
                            return false;
                        }
                        else {
                            if (deviceValue.after(condition.getEnd())) {
                                return false;
                            }
                        }
                    } catch (ParseException ex) {
                        // Date value in device custom attribute is incorrect
                        AppLogger.warn(ex);
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     *  Get devices or rack devices under designated parent group.
     * @param excludeDevicesInGroup devices of this group are left out of the result
     * @param groupId parent group to search from
     * @param direct if true, only direct child group is searched
     * @param getRack get rack device or not
     * @param getPath get the full path in the result or not
     * @return search result
     */
    private static Device[] getDevicesInternalSimple(int excludeDevicesInGroup, int groupId, boolean direct, boolean getRack,
            boolean getPath) throws ConsoleStubException {
        return getDevicesInternalSimple(excludeDevicesInGroup, groupId, direct, getRack, getPath, true, true);
    }

    /**
     *  Get devices or rack devices under designated parent group.
     * @param excludeDevicesInGroup devices of this group are left out of the result
     * @param groupId parent group to search from
     * @param direct if true, only direct child group is searched
     * @param getRack get rack device or not
     * @param getPath get the full path in the result or not
     * @param getLatestDataTime if true, the latest data time of each device is queried
     * @param getInventory if true, inventory data is queried
     * @return search result
     */
    static Device[] getDevicesInternalSimple(int excludeDevicesInGroup, int groupId, boolean direct, boolean getRack,
            boolean getPath, boolean getLatestDataTime, boolean getInventory) throws ConsoleStubException {
        ArrayList<Device> deviceList = new ArrayList<>();
        EntityDetailedInfoEx[] unitNodes, chassisNodes;

        AppLogger.debug("Enter getDevicesInternalSimple, calling getSubEntityDetails...");

        if (direct) {
            unitNodes = DcmStub.getSubEntityDetails(groupId, EntityType.NODE, getRack, getPath);
        }
        else {
            unitNodes = DcmStub.getSubEntityDetailsRecursively(groupId, EntityType.NODE, getRack, getPath);
        }

        for (EntityDetailedInfoEx info : unitNodes) {
            Property[] props = info.getEntityProperty();
            props = DiscoverInfoCustomizer.applyDiscoveredProperties(props);
            info.setEntityProperty(props);
        }

        AppLogger.debug("getSubEntityDetails for Node returned.");

        int[] entityIds = Arrays.stream(unitNodes).mapToInt(aEDI -> aEDI.getEntityId()).toArray();

        if (direct) {
            chassisNodes = DcmStub.getSubEntityDetails(groupId, EntityType.ENCLOSURE, getRack, getPath);
        }
        else {
            chassisNodes = DcmStub.getSubEntityDetailsRecursively(groupId, EntityType.ENCLOSURE, getRack, getPath);
        }

        for (EntityDetailedInfoEx info : chassisNodes) {
            Property[] props = info.getEntityProperty();
            props = DiscoverInfoCustomizer.applyDiscoveredProperties(props);
            info.setEntityProperty(props);
        }

        AppLogger.debug("getSubEntityDetails for ENCLOSURE returned.");

        String[] biosVersion = new String[entityIds.length];

        @SuppressWarnings("unchecked")
        List<String[]>[] systemComponentFirmware = new ArrayList[entityIds.length];

        if(getInventory) {
            // Query BIOS version separately
            AppLogger.debug(String.format("Calling getBiosVersionFromInventory for %d entities", entityIds.length));
            List<String> biosVersionsFromSDK = DcmStub.getBiosVersionFromInventory(entityIds);
            AppLogger.debug(String.format("getBiosVersionFromInventory returned %d entities", biosVersionsFromSDK.size()));

            if (biosVersionsFromSDK != null) {
                if (biosVersionsFromSDK.size() == entityIds.length) {
                    biosVersion = biosVersionsFromSDK.toArray(String[]::new);
                }
            }

            AppLogger.debug(String.format("Calling getFirmwareVersionFromInventory for %d entities", entityIds.length));
            List<List<String[]>> firmwareVersionsFromSDK = DcmStub.getFirmwareVersionFromInventory(entityIds);
            AppLogger.debug(String.format("getFirmwareVersionFromInventory returned %d entities", firmwareVersionsFromSDK.size()));

            if (firmwareVersionsFromSDK != null) {
                if (firmwareVersionsFromSDK.size() == entityIds.length) {
                    int index = 0;
                    for (List<String[]> fwVersions : firmwareVersionsFromSDK) {
                        if (index < unitNodes.length) {
                            systemComponentFirmware[index] = FirmwareAnalysis.getSystemComponentFirmware(fwVersions, biosVersion[index], unitNodes[index].getEntityProperty());
                        }
                        else {
                            systemComponentFirmware[index] = FirmwareAnalysis.getSystemComponentFirmware(fwVersions, biosVersion[index], new Property[0]);
                        }
                        index++;
                    }
                }
            }
        }

        // unit nodes first, then chassis nodes
        EntityDetailedInfoEx[] nodes = Stream.concat(
                Arrays.stream(unitNodes), 
                Arrays.stream(chassisNodes)
        ).toArray(EntityDetailedInfoEx[]::new);

        // get device to exclude
        int[] excludeNodeDevices = null, excludeChassisDevices = null;
        if (excludeDevicesInGroup > 0) {
            AppLogger.debug("Calling DcmStub.enumerateEntities...");
            excludeNodeDevices = DcmStub.enumerateEntities(excludeDevicesInGroup, EntityType.NODE);
            excludeChassisDevices = DcmStub.enumerateEntities(excludeDevicesInGroup, EntityType.ENCLOSURE);
            AppLogger.debug("DcmStub.enumerateEntities returned");
        }
        else {
            excludeNodeDevices = new int[0];
            excludeChassisDevices = new int[0];
        }

        int [] excludeDevices = new int[excludeNodeDevices.length + excludeChassisDevices.length];
        for (int i = 0; i < excludeNodeDevices.length; i++) {
            excludeDevices[i] = excludeNodeDevices[i];
        }
        for (int i = 0; i < excludeChassisDevices.length; i++) {
            excludeDevices[i + excludeNodeDevices.length] = excludeChassisDevices[i];
        }

        Map<Integer, EPRActionInfo> allEPRInfo = null;
        try {
            allEPRInfo = DatabaseAccess.getInstance().getAllEPRActionInfo();
        } catch (ConsoleDbException ex) {
            AppLogger.warn("get epr actions met exception: " + ex.getMessage(), ex);
        }

        boolean exclude = false;
        // loop the properties and fill in the device properties
        AppLogger.debug("start looping nodes");
        for (int i = 0; i < nodes.length; i++) {

            // exclude node devices in exclude list
            exclude = false;
            for (int j = 0; j < excludeDevices.length; j++) {
                if (nodes[i].getEntityId() == excludeDevices[j]) {
                    exclude = true;
                    break;
                }
            }

            if (exclude) {
                continue;
            }

            Property[] props = nodes[i].getEntityProperty();
            Device device = new Device();
            device.setDeviceId(nodes[i].getEntityId());
            Map<Integer, Object> customFields = nodes[i].getCustomeAttributes();
            if (customFields != null) {
                SimpleDateFormat customAttrDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Map<String, String> customValues = new HashMap<>();
                for (Map.Entry<Integer, Object> attr : customFields.entrySet()) {
                    if (attr.getValue() != null && attr.getValue() instanceof Date) {
                        String strValue = customAttrDateFormat.format((Date) attr.getValue());
                        customValues.put(attr.getKey().toString(), strValue);
                    }
                    else if (attr.getValue() != null && attr.getValue() instanceof Double) {
                        // in case the number value is saved as a real number,
                        // convert it into a string value without the exponential part
                        String strValue = attr.getValue().toString();
                        if (strValue.indexOf("E") >= 0) {
                            BigDecimal bigDecimal = new BigDecimal((Double)attr.getValue());
                            strValue = bigDecimal.toString();
                        }
                        customValues.put(attr.getKey().toString(), strValue);
                    }
                    else {
                        customValues.put(attr.getKey().toString(), attr.getValue().toString());
                    }
                }
                device.setCustomValues(customValues);
            }
            String connector = getPropertyValue(EntityProperty.CONNECTOR_NAME, props);
            setDeviceProperties(props, device, connector);
            if (i < biosVersion.length) {
                String temp = biosVersion[i];
                if (temp != null) 
                    device.setBiosVersion(temp);
            }            

            // Generate default remote console URL for devices other than SSH inband, WMI and dummy ones
            if (
                (!isSSHInband(connector)) &&
                (!connector.equalsIgnoreCase("com.intel.dcm.plugin.WMIWindowsPlugin")) &&
                (!connector.equalsIgnoreCase("com.intel.dcm.plugin.DummyPlugin")) &&
                (!connector.equalsIgnoreCase("com.intel.dcm.plugin.DummyEnclosurePlugin")) &&
                (device.getCustomConsoleURL() == null ||
                device.getCustomConsoleURL().length() == 0)) {
                    device.setCustomConsoleURL("https://" + device.getIpAddress() + ":443");
            }

            DeviceType dType = null;
            // Set the type. First, use the type returned by Get Entity Detail.
            try {
                dType = DeviceType.getEnumType(device.getType());
            } catch (IllegalArgumentException ex) {
                AppLogger.warn("Unsupported device type: " + device.getType() + " (" + device.getIpAddress().getIp() + ")");
                continue;
            }

            if (dType == DeviceType.Unknown ||
                dType == DeviceType.Unmanaged_chassis) {
                // For unknown types, the type and model are taken
                // from the node's customized info.
                String customInfo = DcModel.getPropertyValue(EntityProperty.CUSTOMIZED_INFO, props);
                String typeAndModel[] = DcModel.getTypeModel(customInfo);
                try {
                    dType = DeviceType.getEnumType(typeAndModel[0]);
                } catch (IllegalArgumentException ex) {
                    dType = DeviceType.Unknown;
                }
                if (dType == DeviceType.Unknown) {
                    dType = DeviceType.Unmanaged_server;
                }
                device.setModel(typeAndModel[1]);
            }

            device.setType(dType.getStrVal());

            // set the group if asked
            if (getRack) {
                device.setGroup(nodes[i].getRack());
            }
            if (getPath) {
                String pathString = nodes[i].getPathString();
                // PathString usually ends with the rack where the concerned device is located.
                if (pathString != null && pathString.contains(" > ")) {
                    int last = pathString.lastIndexOf(" > ");
                    if (last > 0 && last < pathString.length()) {
                        device.setFullGroup(pathString.substring(0, last));
                    }
                }
                else {
                    device.setFullGroup(pathString);
                }
                device.setEntityPath(nodes[i].getIdPath());
                device.setGroup(nodes[i].getRack());
            }
            if (
                i < systemComponentFirmware.length && 
                device.getBmcVersion() != null &&
                (device.getType().equals(DeviceType.Server.getStrVal()) ||
                 device.getType().equals(DeviceType.Blade.getStrVal()))
               ) {
                device.setComponentFirmwares(systemComponentFirmware[i]);
            }

            if (allEPRInfo != null) {
                device.setEprInfo(allEPRInfo.get(device.getDeviceId()));
            }
            deviceList.add(device);
        }

        if (getLatestDataTime && !deviceList.isEmpty() ) {
            // get latest data time for all devices simultaneously
            int[] nodeId = new int[deviceList.size()];
            boolean[] isInsPwr = new boolean[deviceList.size()];
            int i = 0;
            for (Device device : deviceList) {
                nodeId[i] = device.getDeviceId();
                // set for PDU devices
                try {
                    DeviceType dType = DeviceType.getEnumType(device.getType());
                    isInsPwr[i] = (dType == DeviceType.PDU) ? true : false;
                } catch (IllegalArgumentException ex) {
                }
                ++i;
            }
            Date[] latestDataTime = DcmStub.getLatestDataTime(nodeId, isInsPwr);

            i = 0;
            for (Device device : deviceList) {
                device.setLatestTime(latestDataTime[i++]);
            }
        }

        AppLogger.debug("Calling fillDeviceRoom...");
        fillDeviceRoom(groupId, deviceList);
        AppLogger.debug("Returned fillDeviceRoom...");

        return deviceList.toArray(new Device[0]);
    }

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

		return TenantDcModel.getDeviceOwnerId(d.getCustomizedInfo()) != userId;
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

    public static DeviceStatusStatisticResponse tenantStatisticDeviceStatus(int selectedEntityId, int userId)
            throws ConsoleStubException {
        return tenantStatisticDeviceStatus(DeviceCacheManager.getCache().getDeviceIdMap(), selectedEntityId, userId);
    }

    public static Device[] getBladeList(BladeSearchReq searchReq) throws ConsoleStubException {
        return getBladeListInternal(-1, searchReq);
    }

    /**
     * Throws IllegalArgumentException if type is not an EntityType name. Groups without a NAME
     * property are left out, and the result is sorted by name.
     */
    public static GroupListResponse getGroupList(String type) throws ConsoleStubException {
        EntityType entityType = EntityType.valueOf(type);
        EntityDetailedInfo[] entityInfoArray = DcmStub.enumerateEntitiesWithDetails(-1, entityType);

        ArrayList<Group> groupList = new ArrayList<>(entityInfoArray.length);

        for (EntityDetailedInfo entityInfo : entityInfoArray) {
            Group group = new Group();
            group.setId(entityInfo.getEntityId());

            for (Property prop : entityInfo.getEntityProperty()) {
                // Identity comparison; this works because EntityProperty values are enum-like
                // constants.
                if (prop.getName() == EntityProperty.NAME) {
                    group.setName(prop.getValue());
                    group.setPath(getFullPath(group.getId()).pathString);
                    groupList.add(group);
                    break;
                }
            }
        }

        Method fieldAccessor = CriteriaObjHandler.getFieldAccessor(Group.class, "name");
        RecordComparator rc = new RecordComparator(fieldAccessor, true);
        Group[] ret = groupList.toArray(new Group[groupList.size()]);
        Arrays.sort(ret, rc);

        GroupListResponse response = new GroupListResponse();
        response.setGroupList(ret);
        return response;
    }

    public static EntityFullPath getFullPath(int id) {
        StringBuilder pathBuilder = new StringBuilder();
        List<Integer> entityPath = new LinkedList<>();
        List<String> entityNamePath = new LinkedList<>();
        String rackName = "";
        try {
            // Starts at the parent, so the entity's own name is never part of the path; the loop
            // ends once a parent id of zero or less is returned.
            for (int parentId = DcmStub.getPhysicalParent(id); parentId > 0; parentId
                    = DcmStub.getPhysicalParent(parentId)) {
                Property[] props = DcmStub.getEntityProperties(parentId);
                for (Property prop : props) {
                    if (prop.getName() == EntityProperty.NAME) {
                        // Each ancestor is prepended, so the string reads from the root down and
                        // always ends in " > ", e.g. "Room1 > RackA > ".
                        pathBuilder.insert(0, prop.getValue() + " > ");
                        // These two lists are filled nearest-parent first, the reverse of
                        // pathString's order.
                        entityNamePath.add(prop.getValue());
                        entityPath.add(parentId);

                        // Keeps the rack closest to the entity; once rackName is set, racks
                        // further up are ignored.
                        if(rackName.isEmpty()
                                && getPropertyValue(EntityProperty.ENTITY_TYPE, props).equals(EntityType.RACK.name()))
                            rackName = prop.getValue();
                        break;
                    }
                }
            }
        } catch (ConsoleStubException ignore) {
        }

        EntityFullPath entityFullPath = new EntityFullPath();

        entityFullPath.rackName = rackName;
        entityFullPath.pathString = pathBuilder.toString();
        entityFullPath.entityPath = entityPath.toArray(new Integer[entityPath.size()]);
        entityFullPath.entityNamePath = entityNamePath.toArray(new String[entityNamePath.size()]);

        return entityFullPath;
    }

    /**
     * Strips the entity's own name off the full path, leaving its parent chain, e.g. "Room1 >
     * RackA > Node3" becomes "Room1 > RackA". An entity with no named ancestor yields "".
     */
    public static String getEntityFullLocation(int id) {
        String entityFullPath = getEntityFullPath(id);
        if(entityFullPath.contains(" > ")){
            int last = entityFullPath.lastIndexOf(" > ");
            if(last > 0 && last < entityFullPath.length()){
                entityFullPath = entityFullPath.substring(0, last);
            }
        }else{
            entityFullPath = "";
        }
        return entityFullPath;
    }

    public static String[] getEntitysFullPath(int[] ids){
        String[] ret = new String[ids.length];
        for(int i =0 ;i < ids.length; i++){
            ret[i] = getEntityFullPath(ids[i]);
        }
        return ret;
    }

    /**
     * Unlike getFullPath, this starts with the entity itself and puts no trailing separator after
     * its own name, e.g. "Room1 > RackA > Node3". Stub failures end the walk and return the
     * partial path.
     */
    public static String getEntityFullPath(int id){
        StringBuilder pathBuilder = new StringBuilder();
        try {
            for (int parentId = id; parentId > 0; parentId
                    = DcmStub.getPhysicalParent(parentId)) {
                Property[] props = DcmStub.getEntityProperties(parentId);

                for (Property prop : props) {
                    if (prop.getName() == EntityProperty.NAME) {
                        if(id == parentId)
                            pathBuilder.insert(0, prop.getValue());
                        else pathBuilder.insert(0, prop.getValue() + " > ");
                        break;
                    }
                }
            }
        } catch (ConsoleStubException ignore) {
        }

        return pathBuilder.toString();
    }

    /**
     * Returns the value of the last matching property, or "" when none matches; callers rely on
     * the empty default instead of null.
     */
    public static String getPropertyValue(EntityProperty name, Property[] properties) {
        String value = "";
        for (Property property : properties) {
            if (property.getName().equals(name)) {
                value = property.getValue();
            }
        }
        return value;
    }

    /**
     * Same lookup as getPropertyValue, but returns null when the property is absent.
     */
    public static String getPropertyValueEx(EntityProperty name, Property[] properties) {
        String value = null;
        for (Property property : properties) {
            if (property.getName().equals(name)) {
                value = property.getValue();
            }
        }
        return value;
    }

    public static String getPropertyValueEx(EntityProperty name, List<Property> properties) {
        String value = null;
        for (Property property : properties) {
            if (property.getName().equals(name)) {
                value = property.getValue();
            }
        }
        return value;
    }

    /**
     * Parses customized info into {type, model}. Pairs are split on the two separator characters;
     * any part that does not split into exactly two pieces is skipped. Type defaults to
     * Unmanaged_server and model to null.
     */
    public static String[] getTypeModel(String customInfo) {
        String type = DeviceType.Unmanaged_server.name();
        String model = null;
        if (customInfo != null && !customInfo.trim().isEmpty()) {
            String[] parts = customInfo.split("⣿");
            for (String part : parts) {
                String[] nameValue = part.split("⠀");
                if (nameValue.length == 2) {
                    if (nameValue[0].equals(EntityProperty.DEVICE_TYPE.name())) {
                        type = nameValue[1];
                    } else if (nameValue[0].equals(EntityProperty.DEVICE_MODEL.name())) {
                        model = nameValue[1];
                    }
                }
            }
        }
        return new String[]{type, model};
    }

    /**
     * Orders digit strings by length first, then lexically, so "9" sorts before "10" without
     * parsing; leading zeros make "010" sort after "9". Both inputs must be non-null.
     */
    private static int compareNumberString(String num1, String num2) {
        if (num1.length() > num2.length()) {
            return 1;
        } else if (num1.length() < num2.length()) {
            return -1;
        } else {
            return num1.compareToIgnoreCase(num2);
        }
    }

    /**
     * Natural-order name comparison. Only when both names end in digits and their prefixes match
     * ignoring case are the numeric suffixes compared, so "Rack2" comes before "Rack10"; every
     * other pair falls back to case-insensitive string order.
     */
    private static int compareName(String name1, String name2) {
        String nameprefix1 = null;
        String nameprefix2 = null;

        String namesufix1 = null;
        String namesufix2 = null;

        // Matches the trailing run of digits only; a name with no trailing digits takes the plain
        // string comparison.
        Pattern pattern = Pattern.compile("\\d+$");
        Matcher matcher = pattern.matcher(name1);
        if (matcher.find()) {
            namesufix1 = matcher.group();
            nameprefix1 = name1.substring(0, name1.length() - namesufix1.length());

            matcher = pattern.matcher(name2);
            if (matcher.find()) {
                namesufix2 = matcher.group();
                nameprefix2 = name2.substring(0, name2.length() - namesufix2.length());

                if (nameprefix1.equalsIgnoreCase(nameprefix2)) {
                    return compareNumberString(namesufix1, namesufix2);
                } else {
                    return name1.compareToIgnoreCase(name2);
                }
            } else {
                return name1.compareToIgnoreCase(name2);
            }
        } else {
            return name1.compareToIgnoreCase(name2);
        }

    }

    /**
     * Sorts entities by name using the natural-order rule above; a null name would raise an
     * exception inside compareName.
     */
    private static class EntityComparator implements Comparator<Entity> {

        @Override
        public int compare(Entity entity1, Entity entity2) {
            String name1 = entity1.getName();
            String name2 = entity2.getName();
            return compareName(name1, name2);
        }
    }

    /**
     * Lists racks in the row that have room for the given entity: available derated power must be
     * at least the entity's DERATED_PWR, and contiguous space must be at least its DIMENSION
     * truncated to int, e.g. 2.7 becomes 2. Both properties must parse, or a NumberFormatException
     * is thrown.
     */
    public static SubEntityListResponse getFilteredRackList(int rowId, int entityId) throws ConsoleStubException {
        int entityDeratedPwr = Integer.parseInt(DcmStub.getEntityProperty(entityId, EntityProperty.DERATED_PWR));
        int entitySize = (int) Double.parseDouble(DcmStub.getEntityProperty(entityId, EntityProperty.DIMENSION));

        LinkedList<Entity> entityList = new LinkedList<>();

        try{
            GroupUtilizationEx[] groups =
                    DcmStub.aggregateGroupUtilizationBatch(rowId, EntityType.RACK, 0, true);

            for(int i =0; i < groups.length; i++){
                GroupUtilizationEx data = groups[i];
                if (data.getDeratedPowerAvailable() >= entityDeratedPwr
                        && data.getMaxContinuousSpaceAvailable() >= entitySize) {

                    Entity entity = new Entity();
                    entity.setId(data.getGroupId());
                    entity.setName(data.getName());

                    entity.setType(EntityType.RACK.name());

                    entityList.add(entity);
                }
            }
        }catch (ConsoleStubException e){
            AppLogger.error("fail to get aggrated group utilization data with " + e.getMessage());
        }

        Entity[] ret = entityList.toArray(new Entity[entityList.size()]);
        Arrays.sort(ret, new EntityComparator());

        SubEntityListResponse response = new SubEntityListResponse();
        response.setEntityList(ret);
        return response;
    }


    /**
     * Builds display entries for the direct children of every parent id, merged into one
     * name-sorted array. Both a null prop and an unrecognised ENTITY_TYPE value throw
     * IllegalArgumentException from valueOf.
     */
    public static SubEntityListResponse enumerateDirectChildren(IdProperty[] parentIds) throws ConsoleStubException {
        LinkedList<Entity> entityList = new LinkedList<>();

        for (IdProperty id : parentIds) {
            EntityType type = null;
            if (id.getProp() != null) {
                type = EntityType.valueOf(id.getProp());
            }
            EntityDetailedInfoEx[] subEntityDetails = DcmStub.getSubEntityDetails(id.getId(), type, false, false);

            int length = subEntityDetails.length;
            for (int i = 0; i < length; i++) {
                EntityDetailedInfo entityInfo = subEntityDetails[i];

                Entity entity = new Entity();
                entity.setId(entityInfo.getEntityId());

                Property[] props = entityInfo.getEntityProperty();
                entity.setName(getPropertyValue(EntityProperty.NAME, props));
                entity.setDescription(getPropertyValue(EntityProperty.DESCRIPTION, props));
                entity.setConnector(getPropertyValue(EntityProperty.CONNECTOR_NAME, props));
                EntityType entityType = EntityType.valueOf(getPropertyValue(EntityProperty.ENTITY_TYPE, props));

                setHealthCap(entity, props, entityType);
                String modelProperty = getPropertyValue(EntityProperty.DEVICE_MODEL, props);
                switch (entityType) {
                    case NODE:
                        entity.setEntityType("Device");

                        String deviceType = getPropertyValue(EntityProperty.DEVICE_TYPE, props);

                        DeviceType dType = DeviceType.getEnumType(deviceType);
                        /*An "Unknown" type is resolved from the customized info.*/
                        entity.setModel(modelProperty);
                        if (dType == DeviceType.Unknown) {
                            String[] typeAndModel = getTypeModel(getPropertyValue(EntityProperty.CUSTOMIZED_INFO, props));
                            try{
                                dType = DeviceType.getEnumType(typeAndModel[0]);
                            } catch(IllegalArgumentException e){
                                /*In case the type is still unknown*/
                                dType = DeviceType.Unknown;
                            }
                            //If entity doesn't have model, get model.
                            if(modelProperty == null || modelProperty.isBlank() || "Unknown".equals(modelProperty))
                                entity.setModel(typeAndModel[1]);
                        }

                        entity.setDeviceType(dType.getStrVal());
                        entity.setType(dType.toString());

                        break;
                    case ENCLOSURE:
                        entity.setEntityType("Physical Group");
                        entity.setType(entityType.name());
                        entity.setModel(modelProperty);
                        if(modelProperty == null || modelProperty.isBlank() || "Unknown".equals(modelProperty)) {
                            CustomizedInfo ci = new CustomizedInfo(getPropertyValue(EntityProperty.CUSTOMIZED_INFO, props), "⣿", "⠀");
                            entity.setModel(ci.GetValue("DEVICE_MODEL"));
                        }
                        break;
                    case LOGICAL_GROUP:
                        entity.setEntityType("Logical Group");
                        entity.setType(entityType.name());
                        entity.setModel("");
                        entity.setCustomizedInfo(getPropertyValue(EntityProperty.CUSTOMIZED_INFO, props));
                        break;
                    case RACK:
                        CustomizedInfo ci = new CustomizedInfo(getPropertyValue(EntityProperty.CUSTOMIZED_INFO, props));
                        String rackType = ci.GetValue("rackType");
                        // Reference comparison; this skips the parse only when the same ""
                        // instance is returned, and a non-numeric value throws
                        // NumberFormatException.
                        if(rackType != ""){
                            entity.setRackType(Integer.parseInt(rackType));
                        }
                        // fall through
                    default:
                        entity.setEntityType("Physical Group");
                        entity.setType(entityType.name());
                        entity.setModel("");
                        break;
                }

                entityList.add(entity);
            }
        }

        Entity[] ret = entityList.toArray(new Entity[entityList.size()]);
        Arrays.sort(ret, new EntityComparator());

        SubEntityListResponse response = new SubEntityListResponse();
        response.setEntityList(ret);
        return response;
    }

    /**
     * Tenant variant: for NODE it sets no device type and always takes the model straight from
     * DEVICE_MODEL, with no customized-info fallback. ENCLOSURE is handled by default, where the
     * device type is chosen by connector name.
     */
    public static SubEntityListResponse enumerateTenantDirectChildren(IdProperty[] parentIds) throws ConsoleStubException {
        LinkedList<Entity> entityList = new LinkedList<>();
        for (IdProperty id : parentIds) {
            EntityType type = null;
            if (id.getProp() != null) {
                type = EntityType.valueOf(id.getProp());
            }
            EntityDetailedInfoEx[] subEntityDetails = DcmStub.getSubEntityDetails(id.getId(), type, false, false);

            int length = subEntityDetails.length;
            for (int i = 0; i < length; i++) {
                EntityDetailedInfo entityInfo = subEntityDetails[i];

                Entity entity = new Entity();
                entity.setId(entityInfo.getEntityId());

                Property[] props = entityInfo.getEntityProperty();
                entity.setName(getPropertyValue(EntityProperty.NAME, props));
                entity.setDescription(getPropertyValue(EntityProperty.DESCRIPTION, props));
                entity.setConnector(getPropertyValue(EntityProperty.CONNECTOR_NAME, props));

                EntityType entityType = EntityType.valueOf(getPropertyValue(EntityProperty.ENTITY_TYPE, props));

                setHealthCap(entity, props, entityType);
                switch (entityType) {
                    case NODE:
                        entity.setEntityType("Device");

                        String deviceType = getPropertyValue(EntityProperty.DEVICE_TYPE, entityInfo.getEntityProperty());

                        DeviceType dType = DeviceType.getEnumType(deviceType);
                        /*An "Unknown" type is resolved from the customized info.*/
                        if (dType == DeviceType.Unknown) {

                            String[] typeAndModel = getTypeModel(getPropertyValue(EntityProperty.CUSTOMIZED_INFO, entityInfo.getEntityProperty()));
                            try{
                                dType = DeviceType.getEnumType(typeAndModel[0]);
                            } catch(IllegalArgumentException e){
                                /*In case the type is still unknown*/
                                dType = DeviceType.Unknown;
                            }
                        }

                        entity.setType(dType.toString());

                        entity.setModel(getPropertyValue(EntityProperty.DEVICE_MODEL, entityInfo.getEntityProperty()));

                        break;
                    case LOGICAL_GROUP:
                        entity.setEntityType("Logical Group");
                        entity.setType(entityType.name());
                        entity.setModel("");
                        entity.setCustomizedInfo(getPropertyValue(EntityProperty.CUSTOMIZED_INFO, props));
                        break;
                    case RACK:
                        CustomizedInfo ci = new CustomizedInfo(getPropertyValue(EntityProperty.CUSTOMIZED_INFO, props));
                        String rackType = ci.GetValue("rackType");
                        if(rackType != ""){
                            entity.setRackType(Integer.parseInt(rackType));
                        }
                        // fall through
                    default:
                        entity.setEntityType("Physical Group");
                        entity.setType(entityType.name());
                        entity.setModel("");
                        if(entityType == EntityType.ENCLOSURE) {
                            if("com.intel.dcm.plugin.DummyEnclosurePlugin".equalsIgnoreCase(entity.getConnector()))
                                entity.setDeviceType(DeviceType.Unmanaged_chassis.getStrVal());
                            else entity.setDeviceType(DeviceType.Chassis.getStrVal());
                        }
                        break;
                }
                entityList.add(entity);
            }
        }

        Entity[] ret = entityList.toArray(new Entity[entityList.size()]);
        Arrays.sort(ret, new EntityComparator());

        SubEntityListResponse response = new SubEntityListResponse();
        response.setEntityList(ret);
        return response;
    }

    /**
     * Only NODE and ENCLOSURE get a health flag. It is true when the CAPABILITIES text contains
     * the health-monitoring description; other types leave the flag at its default.
     */
    private static void setHealthCap(Entity entity, Property[] props, EntityType entityType){
        switch (entityType) {
            case NODE:
            case ENCLOSURE:
                String capStr = getPropertyValue(EntityProperty.CAPABILITIES, props);
                entity.setHasHealthCap(capStr.contains(NodeCapabilityType.MONITORING_HEALTH_CAPABILITY.getDescription()));
                break;
        }
    }

    /**
     * Returns only ids and names, gathered from all parents and sorted by name.
     */
    public static SubEntityListResponse resortEntityList(int[] parentIds) throws ConsoleStubException {
        LinkedList<Entity> entityList = new LinkedList<>();
        for (int id : parentIds) {
            EntityDetailedInfo[] entityInfoArray = DcmStub.enumerateEntitiesWithDetails(id, null);

            for (EntityDetailedInfo entityInfo : entityInfoArray) {
                Entity entity = new Entity();
                entity.setId(entityInfo.getEntityId());
                entity.setName(getPropertyValue(EntityProperty.NAME, entityInfo.getEntityProperty()));
                entityList.add(entity);
            }
        }

        Entity[] ret = entityList.toArray(new Entity[entityList.size()]);
        Arrays.sort(ret, new EntityComparator());

        SubEntityListResponse response = new SubEntityListResponse();
        response.setEntityList(ret);
        return response;
    }

    /**
     * Room count counts direct children only, while racks are counted recursively. The rack count
     * leaves out any rack that isCabinetPDU reports as a cabinet PDU, but the device count still
     * includes the devices under those racks.
     */
    public static CapacityInfo getCapacityInfo(int entityId) throws ConsoleStubException {
        CapacityInfo capacityInfo = new CapacityInfo();

        int[] ret = DcmStub.enumerateEntities(entityId, EntityType.ROOM);

        if (ret != null) {
            capacityInfo.setRoomCapacity(ret.length);
        }

        ret = DcmStub.enumerateEntitiesRecursively(entityId, EntityType.RACK);
        if (ret != null) {
            int rackNum = ret.length;
            for(int rack: ret) {
                if (isCabinetPDU(rack)) {
                    rackNum--;
                }
            }
            capacityInfo.setRackCapacity(rackNum);
        }

        int deviceCount = 0;
        // This second enumeration is not null-checked, unlike the one above.
        for (int rackId : DcmStub.enumerateEntitiesRecursively(entityId, EntityType.RACK)) {
            deviceCount += DcmStub.enumerateEntitiesRecursively(rackId, null).length;
        }
        capacityInfo.setServerCapacity(deviceCount);

        return capacityInfo;
    }
    /**
     * Cleanup is ordered so related records are removed before the entity itself. Each stage logs
     * its own failure and does not stop later stages, and a failure on one id does not stop the
     * rest.
     */
    public static void deleteDevices(int[] ids) {
        /*Delete related EPR Policy and EPR actions*/
        try {
            PolicyControl.deleteEPRPolicies(ids, false);
            DatabaseAccess.getInstance().deleteEPRActionInfo(ids);
        } catch (ConsoleDbException e) {
            AppLogger.error("fail to delete EPR Policy or EPR Actions with  "+ e.getMessage()) ;
        }
        catch (ConsoleStubException ee) {
            AppLogger.error("fail to delete EPR Policy or EPR Actions with  "+ ee.getMessage()) ;
        }

        /* Delete Disk info when device is removed */
        try {
            SmartMonitorManager.getInstance().deleteDisks(ids);
        } catch (ConsoleDbException e) {
            AppLogger.error("fail to delete disks with  "+ e.getMessage()) ;
        }

        try{
            DatabaseAccess.getInstance().removeSelectedEntity(ids);
        }catch (ConsoleDbException e){
            AppLogger.error("failed to remove selected entities with exception:" +e.getMessage());
        }

        boolean hasEnclosure = false;
        for (int id : ids) {
            try {
                String entityType = DcmStub.getEntityProperty(id, EntityProperty.ENTITY_TYPE);
                boolean isEnclosure = EntityType.ENCLOSURE.toString().equalsIgnoreCase(entityType);
                hasEnclosure |= isEnclosure;
                String deviceType = DcmStub.getEntityProperty(id, EntityProperty.DEVICE_TYPE);
                // The PDU's rack estimator is reset while the parent link still exists, which is
                // before removeEntity.
                if (DeviceType.PDU.getStrVal().equals(deviceType)) {
                    int rackId = DcmStub.getPhysicalParent(id);
                    if (rackId > 0) {
                        // reset the PDU Power Estimator
                        removePDUPwrEstimator(rackId, id);
                    }
                }

                /* only a non-enclosure entity with a physical parent is removed from the licensed devices */
                if (!isEnclosure && DcmStub.getPhysicalParent(id) > 0) {
                    removeLicensedDevice(id);
                }

                EventReqHandler.removeEventsAckByEntityId(id);
                DcmStub.removeEntity(id, true);

                // Marked once per successfully removed id; ids that fail to delete leave the cache
                // untouched.
                DeviceCacheManager.markCacheDirty();
            } catch (ConsoleStubException e) {
                AppLogger.error("fail to delete device " + id + ", "+ e.getMessage()) ;
            }
        }

        // Enclosures skip per-device license removal, so one refresh covers every enclosure
        // deleted, even if its removal failed.
        if (hasEnclosure) {
            LicenseManager.refreshLicensedDevice();
        }
    }

    /**
     * Expands a mix of groups and nodes into the ids of every node under them; a node id passes
     * through as itself. A group whose enumeration fails is skipped, so the result can be shorter
     * than the input and empty; null or empty input gives an empty array.
     */
    private static int[] getSubNodeList(int[] groups) {
        if(groups!= null && groups.length != 0) {
            ArrayList<Integer> subNodeList = new ArrayList<>();
            for (int group : groups) {
                int[] ids = null;
                if (getEntityType(group).equalsIgnoreCase(EntityType.NODE.name())) {
                    ids = new int[] {group};
                } else {
                    try {
                        ids = DcmStub.enumerateEntitiesRecursively(group, EntityType.NODE);
                    } catch (Exception e) {
                        // The failing group adds nothing rather than aborting the whole expansion.
                        continue;
                    }
                }
                for (int i : ids) {
                    subNodeList.add(i);
                }
            }

            // Copies the boxed list into a primitive array in the same order; duplicates are kept
            // when groups overlap.
            int[] ret = new int[subNodeList.size()];
            for (int i = 0; i < ret.length; i++) {
                ret[i] = subNodeList.get(i);
            }
            return ret;
        }
        return new int[0];
    }

    /**
     * Synchronized on the class, so only one room cleanup runs at a time; a room whose nodes
     * cannot be enumerated is skipped silently, and a database failure is only logged so the
     * remaining rooms are still processed.
     */
    private static synchronized void deleteEPRActionsByRoom(int[] rooms) {
        if(rooms!= null && rooms.length != 0) {
            for (int room : rooms) {
                try {
                    //find all the nodes under this group
                    int[] nodes = DcmStub.enumerateEntitiesRecursively(room, EntityType.NODE);
                    //delete all the EPR actions
                    DatabaseAccess.getInstance().deleteEPRActionInfo(nodes);
                } catch (ConsoleStubException ignored) {

                } catch (ConsoleDbException ee) {
                    AppLogger.error("fail to delete device ERP action for room "+room+", "+ee.getMessage());
                }
            }
        }

    }

    /**
     * Deletes a batch of entities under memoryLock. The batch is assumed to share one type: the
     * first id decides the response type and the pre-loop cleanup branch, and the type left in
     * entityType after the loop (the last id that resolved) drives the room, rack and license
     * steps afterwards. Ids whose stub calls fail are returned in the response instead of aborting
     * the batch.
     */
    public static ManageGroupResponse deleteGroups(int[] ids) throws ConsoleStubException {
        ManageGroupResponse resp = new ManageGroupResponse();
        LinkedList<Integer> failedIdList = new LinkedList<>();
        synchronized (memoryLock) {
            EntityType entityType = null;
            // An empty array returns an empty response with no type set; a null array throws here.
            if(ids.length <=0)
                return resp;
            Property[] entityProp = DcmStub.getEntityProperties(ids[0]);
            entityType = EntityType.valueOf(getPropertyValue(EntityProperty.ENTITY_TYPE, entityProp));
            resp.setType(entityType.toString());
            // Logical groups only carry scheduled power control; physical node batches need their
            // EPR policies, actions and disk records removed before the entities go away.
            if (EntityType.LOGICAL_GROUP != entityType) {
                if(entityType == EntityType.NODE) {
                    try {
                        //delete all the EPR actions
                        PolicyControl.deleteEPRPolicies(ids, false);
                        DatabaseAccess.getInstance().deleteEPRActionInfo(ids);
                        SmartMonitorManager.getInstance().deleteDisks(ids);
                    } catch (ConsoleDbException ignored) {

                    }
                }
            } else {
                // Delete power control that was scheduled on the group
                try {
                    PowerControl.getInstance().removePowerControlTaskByGroup(ids);
                }
                catch (ConsoleDbException e) {
                    AppLogger.warn("Failed to remove power control task with exception:" + e.getMessage());
                }
            }

            // Configuration keys are collected during the loop and removed in bulk afterwards, so
            // one database call per scope is enough.
            List<PropertyBean> roomGlobalConfList = new LinkedList<>();
            List<PropertyBean> roomUserConfList = new LinkedList<>();
            List<PropertyBean> rowConfList = new LinkedList<>();
            for(int id : ids) {
                try {
                    Property[] entityProp1 = DcmStub.getEntityProperties(id);
                    // Each id is typed again, because the per-entity cleanup depends on what each
                    // one actually is.
                    entityType = EntityType.valueOf(getPropertyValue(EntityProperty.ENTITY_TYPE, entityProp1));
                    if(entityType == EntityType.NODE) {
                        //remove the power estimator of a PDU from its rack
                        String deviceType = getPropertyValue(EntityProperty.DEVICE_TYPE, entityProp1);
                        // A PDU contributes a power estimate to its rack; it is removed only when
                        // the PDU is physically placed, that is when its parent id is positive.
                        if(DeviceType.PDU.getStrVal().equals(deviceType)) {
                            int rackId = DcmStub.getPhysicalParent(id);
                            if (rackId > 0) {
                                removePDUPwrEstimator(rackId, id);
                            }
                        }
                    }
                    else if(entityType == EntityType.RACK || entityType == EntityType.ROW || entityType == EntityType.ENCLOSURE) {
                        //find all the nodes under this group
                        int[] nodes = DcmStub.enumerateEntitiesRecursively(id, EntityType.NODE);
                        try {
                            //delete all the EPR actions
                            PolicyControl.deleteEPRPolicies(nodes, false);
                            DatabaseAccess.getInstance().deleteEPRActionInfo(nodes);
                            SmartMonitorManager.getInstance().deleteDisks(nodes);
                        } catch (ConsoleDbException ignored) {

                        }
                    } else if(entityType == EntityType.DATACENTER || entityType == EntityType.ROOM) {
                        // For a room the only room is the id itself; a datacenter is widened to
                        // every room beneath it, so room-scoped EPR policies are removed as well
                        // as node-level ones.
                        int[] rooms = new int[] {id};
                        if(entityType == EntityType.DATACENTER)
                            rooms = DcmStub.enumerateEntitiesRecursively(id, EntityType.ROOM);
                        //find all the nodes under this group
                        int[] nodesOfDcOrRoom = DcmStub.enumerateEntitiesRecursively(id, EntityType.NODE);

                        try {
                            PolicyControl.deleteEPRPolicies(rooms, true);
                            deleteEPRActionsByRoom(rooms);
                            SmartMonitorManager.getInstance().deleteDisks(nodesOfDcOrRoom);
                        } catch (ConsoleDbException ignored) {

                        }

                    }

                    //remove room background, rotating settings
                    if(entityType == EntityType.ROOM) {
                        // Room keys embed the id, so room 12 clears "room_12_origin" and
                        // "show_bk_img_12" globally and "room_12_view_data" for users.
                        roomGlobalConfList.add(new PropertyBean("room_" + id + "_origin", ""));
                        roomGlobalConfList.add(new PropertyBean("show_bk_img_" + id, ""));
                        roomUserConfList.add(new PropertyBean("room_" + id + "_view_data", ""));
                    } else if(entityType == EntityType.ROW) {
                        rowConfList.add(new PropertyBean("row_" + id + "_reverse", ""));
                    }

                    // Only placed nodes hold a licensed slot, so unplaced nodes are not released
                    // here.
                    if(entityType == EntityType.NODE && DcmStub.getPhysicalParent(id) > 0)
                        removeLicensedDevice(id);

                    //remove events for deleting device
                    EventReqHandler.removeEventsAckByEntityId(id);
                    // Removal is last in the iteration so the lookups above still see the entity;
                    // any stub failure before this point leaves the entity in place and marks its
                    // id as failed.
                    DcmStub.removeEntity(id, true);
                } catch (ConsoleStubException e) {
                    failedIdList.add(id);
                }
            }
            try {
                if(roomGlobalConfList.size()>0) {
                    // Scope 0 is used for global settings and -1 for per-user ones, matching how
                    // the keys were collected.
                    DatabaseAccess.getInstance().removeConfigurations(0, roomGlobalConfList.toArray(new PropertyBean[roomGlobalConfList.size()]));
                    DatabaseAccess.getInstance().removeRoomBackground(ids);
                }
                if(roomUserConfList.size()>0)
                    DatabaseAccess.getInstance().removeConfigurations(-1, roomUserConfList.toArray(new PropertyBean[roomUserConfList.size()]));
                if(rowConfList.size()>0)
                    DatabaseAccess.getInstance().removeConfigurations(0, rowConfList.toArray(new PropertyBean[rowConfList.size()]));
            } catch (ConsoleDbException e) {
                AppLogger.error("fail to remove group configuration with exception:"+e.getMessage());
            }

            try {
                // These checks use the type of the last resolved id, so a mixed batch may skip
                // room or rack cleanup.
                if(entityType == EntityType.ROOM)
                    DatabaseAccess.getInstance().delRoomShadow(ids);
            } catch (ConsoleDbException e) {
                AppLogger.error("fail to remove room shadows with exception:"+e.getMessage());
            }

            try {
                if(entityType == EntityType.RACK)
                    DatabaseAccess.getInstance().deleteCabinetPDU(ids);
            } catch (ConsoleDbException e) {
                AppLogger.error("fail to remove cabinet PDU mapping with exception:"+e.getMessage());
            }

            try {
                DatabaseAccess.getInstance().removeSelectedEntity(ids);
            } catch (ConsoleDbException e) {
                AppLogger.error("failed to remove selected entities with exception:"+e.getMessage());
            }

            //refresh license
            if(entityType != EntityType.LOGICAL_GROUP && entityType != EntityType.NODE)
                LicenseManager.refreshLicensedDevice();

            //refresh the memory cache
            DeviceCacheManager.markCacheDirty();
        }

        // Only the ids whose stub calls failed are reported; database cleanup failures are just
        // logged.
        resp.addIds(failedIdList);
        return resp;
    }

    //checks that the discovered connector fits the requested inband protocol
    private static boolean isInbandTypeMatch(ConsoleProtocolType pType, String connector) {
        // WMI needs the Windows plugin connector exactly, ignoring case; SSH on Linux defers to
        // isSSHInband; every other protocol always matches.
        if(pType == ConsoleProtocolType.WMI) {
            return "com.intel.dcm.plugin.WMIWindowsPlugin".equalsIgnoreCase(connector);
        }
        else if(pType == ConsoleProtocolType.SSH_ON_LINUX) {
            return isSSHInband(connector);
        }

        return true;
    }

    /**
     * Rejects the request when the tenant's current devices plus the newly assigned ones would
     * exceed the owner's limit. It only applies when a tenant owner with a positive id is set.
     * Database errors are swallowed, so the check passes in that case.
     */
    private static void validateTenantDeviceCount(AddEditDeviceInfo reqData) throws ConsoleInvalidLicenseException {
        try {
            // this is to validate, if provisioned devices are limited to a tenant user
            if (reqData.isHasTenantOwner() && reqData.getTenantOwnerId()>0) {
                // get its details from console db and validate device limit.
                // get device list
                // filter for this tenant user devices
                // if devicelist count > max num device, then throw exception.
                UserInfo userinfo = UserMgmtHandler.getUserInfo(reqData.getTenantOwnerId());
                int tenantDeviceCount = Arrays.stream(DeviceCacheManager.getCache().getDeviceList()).filter(
                        device -> TenantDcModel.deviceOwnedByTenant(device, reqData.getTenantOwnerId())).toArray(Device[]::new).length;
                // Ids already owned by the tenant are not counted again; for example, 8 owned plus
                // 3 requested of which 1 is already owned gives 10, which passes a limit of 10 but
                // fails a limit of 9.
                int newAssignedToTenant = 0;
                //without ids the old device count can not be determined, set add device count to 1
                if (reqData.getIds()==null)
                    newAssignedToTenant = 1;
                else {
                    Map<Integer, Device> deviceIdMap = DeviceCacheManager.getCache().getDeviceIdMap();
                    //if devices to be assigned, are not already on tenant, means tenantDeviceCount to increase.
                    for (int id: reqData.getIds()) {
                        Device device = deviceIdMap.get(id);
                        if (!TenantDcModel.deviceOwnedByTenant(device, reqData.getTenantOwnerId()))
                            newAssignedToTenant++;
                    }
                }
                tenantDeviceCount += newAssignedToTenant;
                if (tenantDeviceCount > userinfo.getDeviceNumberLimit())
                    throw new ConsoleInvalidLicenseException(ConsoleResource.getMessage(
                            "license_error_node_limit_exceeded"), -1911881467);
            }
        } catch (ConsoleDbException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * API used by java to add the device without provison owner id
     */
    public static AddDeviceResponse addDevice(AddEditDeviceInfo reqData) throws ConsoleIllegalArgumentException, ConsoleStubException, ConsoleDbException, ConsoleInvalidLicenseException {
        return addDevice(reqData, -1);
    }

    /**
     * Validation runs before anything is created, so a rejected request adds nothing. When one
     * address identifies several entities, each one is added, and the id and caps of the last one
     * are returned.
     */
    public static AddDeviceResponse addDevice(AddEditDeviceInfo reqData, int provisonOwnerId) throws ConsoleIllegalArgumentException, ConsoleStubException, ConsoleDbException, ConsoleInvalidLicenseException {
        //validate the request
        validateAddDeviceRequest(reqData);

        //validate if tenant device count is more than allowed.
        validateTenantDeviceCount(reqData);

        String address = reqData.getIp();
        // A blank IP falls back to the hostname, which inband protocols rely on.
        if(address == null || address.trim().isEmpty())
            address = reqData.getHostname(); //using for inband

        DeviceType dType;
        try {
            dType = DeviceType.getEnumType(reqData.getType());
        } catch (IllegalArgumentException e) {
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_1"),
                    ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, ConsoleErrorCode.ERR_UNKNOWN);
        }

        ConsoleProtocolType protocolType=null;
        // Only managed types carry a protocol; unmanaged types leave protocolType null, and a
        // missing protocol string on a managed type throws a NullPointerException instead of the
        // illegal-value error.
        if(isManagedDeviceType(dType)) {
            try {
                protocolType = ConsoleProtocolType.valueOf(reqData.getProtocolType().trim());
            } catch (IllegalArgumentException e) {
                throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_3"),
                        ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, ConsoleErrorCode.ERR_UNKNOWN);
            }
        }

        //prepare the property list
        LinkedList<Property> properties = new LinkedList<>();
        PropertyBean[] pBean = reqData.getProtocolInfo();

        //build the customized info
        CustomizedInfo ci = new CustomizedInfo(null, "\u28ff", "\u2800");
        if(reqData.isHasTenantOwner()) {
            int ownerid = reqData.getTenantOwnerId();
            ci.SetValue("ownerid", String.format("%d", ownerid));
        }

        //prepare the properties for identifying the device
        EntityType entityType = AddDeviceHelper.prepareIdentifyDevice(reqData, address, dType, protocolType, properties, pBean, ci);

        //identify the device
        DeviceDiscoverResult[] discoverResults = null;
        boolean isManagedDevice = isManagedDeviceType(dType);
        if (isManagedDevice) {
            EntityDiscoverInfoExtend[] discoverInfos = identifyEntityByProtocol(protocolType, address, properties.toArray(new Property[0]));

            // With several candidates, the first one whose platform id already exists is kept
            // alone; if none matches, all candidates are added as new entities.
            if (discoverInfos.length > 1) {
                for (EntityDiscoverInfoExtend info : discoverInfos) {
                    //if the platform id cannot map to any existing ones, add the new one!
                    //otherwise, choose the one that matches the platform ID
                    if (DcmStub.findEntities(EntityProperty.PLATFORM_ID, info.getPlatformId(), true).length > 0) {
                        discoverInfos = new EntityDiscoverInfoExtend[]{info};
                        break;
                    }
                }
            }
            discoverResults = new DeviceDiscoverResult[discoverInfos.length];
            for (int i = 0; i < discoverInfos.length; i++) {
                EntityDiscoverInfoExtend discoverInfo = discoverInfos[i];
                DeviceDiscoverResult ddr = convertDiscoverInfoToDiscoverResult(address, dType, protocolType, properties, ci,
                        discoverInfo, discoverInfos.length > 1);
                discoverResults[i] = ddr;
            }
        } else {
            DeviceDiscoverResult ddr = AddDeviceHelper.createDiscoverResult(properties, ci, null);
            // Unmanaged devices get a dummy connector, with the enclosure variant used for
            // chassis.
            if(dType != DeviceType.Unmanaged_chassis)
                ddr.properties.add(new Property(EntityProperty.CONNECTOR_NAME,"com.intel.dcm.plugin.DummyPlugin"));
            else
                ddr.properties.add(new Property(EntityProperty.CONNECTOR_NAME,"com.intel.dcm.plugin.DummyEnclosurePlugin"));
            discoverResults = new DeviceDiscoverResult[]{ddr};
        }

        Map<Integer, Object> customAttributes = null;
        // Add customattributes while provisioning devices.
        if (reqData.getCustomAttributes()!=null && !reqData.getCustomAttributes().isEmpty()) {
            // The attributes are sanitized in place before conversion, and the same converted map
            // is reused for every discovered entity.
            sanitizeCustomAttributes(reqData.getCustomAttributes());
            customAttributes = convertCusomAttributesFromReq(reqData.getCustomAttributes());
        }

        int lastEntityId = -1;
        String lastCaps = "";
        for(DeviceDiscoverResult ddr: discoverResults) {
            AddDeviceHelper.prepareAddDevice(reqData, provisonOwnerId, ddr.properties, ddr.ci, entityType, ddr.model, ddr.dn);

            //add the entity, with/without customattributes
            int entityId;
            if (customAttributes==null) {
                entityId = addEntity(entityType, ddr.properties.toArray(new Property[0]), ddr.caps, ddr.model, true);
            } else {
                entityId = addEntity(entityType, ddr.properties.toArray(new Property[0]), customAttributes, ddr.caps, ddr.model, true);
            }

            //for managed server/blade, add it to EPR action table
            if(dType == DeviceType.Server || dType == DeviceType.Blade)
                DatabaseAccess.getInstance().addEPRActionInfo(new EPRActionInfo(entityId, reqData.getEprUserAction()));

            //if needed, associate the device to a group after its creation
            //multiple devices identified by the same request will be assigned to the same group
            if(reqData.isToHierarchy() && reqData.getToParentId()>0) {
                int parentId = reqData.getToParentId();
                // A failed move throws after the entity has already been created, so earlier
                // entities in this request remain.
                associateToGroup(ddr.caps, isManagedDevice, entityId, ddr.processorType, parentId);
            }

            // When adding a blade, make sure the chassis is online
            if (entityType == EntityType.NODE &&
                    (dType == DeviceType.Server || dType == DeviceType.Blade ||
                    dType == DeviceType.Unmanaged_server)){
                onlineChassisForBlade(entityId);
            }

            lastEntityId = entityId;
            lastCaps = ddr.caps;
        }

        AddDeviceResponse ret = new AddDeviceResponse();
        ret.setId(lastEntityId);
        ret.setCaps(lastCaps);
        return ret;
    }

    public static DeviceDiscoverResult convertDiscoverInfoToDiscoverResult(String address, DeviceType dType, ConsoleProtocolType protocolType,
           LinkedList<Property> properties, CustomizedInfo ci, EntityDiscoverInfoExtend discoverInfo, boolean isMultiple) throws ConsoleIllegalArgumentException {
        // The distinguished name is passed only for multi-result discovery, to tell the siblings
        // apart.
        DeviceDiscoverResult ddr = AddDeviceHelper.createDiscoverResult(properties, ci, isMultiple ? discoverInfo.getDistinguishedName() : null);

        DiscoverInfoCustomizer.putDiscoverInfoToCustomizedInfo(ddr.ci, discoverInfo.getDiscoveryInfo());
        ddr.processorType = discoverInfo.getProcessorType();
        ddr.model = discoverInfo.getModel();
        ddr.caps = discoverInfo.getNodeCaps();

        String discoverredType = discoverInfo.getDeviceType();
        if(deviceTypeMismatch(dType, protocolType, discoverInfo, discoverredType)) {
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_5"),
                    ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, ConsoleErrorCode.ERR_UNKNOWN);
        }

        // When the device lacks that capability, REST settings are dropped, or the request is
        // rejected if REST was explicitly enabled with a nonzero port.
        if(!hasCapability(ddr.caps, "XPUM RESTful API")) {
            if(isInbandRestEnabled(ddr.properties)){
                throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_8"),
                        ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, ConsoleErrorCode.ERR_UNKNOWN);
            } else {
                clearInbandRestProperties(ddr.properties);
            }
        }

        ddr.properties.add(new Property(EntityProperty.CONNECTOR_NAME,discoverInfo.getConnectorName()));

        if(protocolType == ConsoleProtocolType.SNMPv1v2c) {
            ddr.properties.add(new Property(EntityProperty.SNMP_PROTOCOL,discoverInfo.getSnmpVersion()));
        }

        if(discoverInfo.getPlatformId() != null && !discoverInfo.getPlatformId().isEmpty())
            ddr.properties.add(new Property(EntityProperty.PLATFORM_ID, discoverInfo.getPlatformId()));

        if(discoverInfo.getDistinguishedName() != null && !discoverInfo.getDistinguishedName().isEmpty())
            ddr.properties.add(new Property(EntityProperty.DISTINGUISHED_NAME, discoverInfo.getDistinguishedName()));

        AddDeviceHelper.addAddressProperty(ddr.properties, address, protocolType);
        return ddr;
    }

    public static void associateToGroup(String caps, boolean isManagedDevice, int entityId, String processorType, int parentId) throws ConsoleIllegalArgumentException, ConsoleStubException, ConsoleInvalidLicenseException {
        MoveGroupsRequest associateRequest = new MoveGroupsRequest();
        // An old parent of 0 and a forced move place a freshly created node that has no prior
        // group.
        associateRequest.setOldParentId(0);
        associateRequest.setNewParentId(parentId);
        associateRequest.setEntities(new int[]{entityId});
        associateRequest.setType("NODE");
        associateRequest.setDeviceType("node");
        associateRequest.setCaps(caps);
        associateRequest.setForceMove(true);
        associateRequest.setNewDevice(true);
        associateRequest.setNewDeviceProcessorType(processorType);
        associateRequest.setNewDeviceUnmanaged(!isManagedDevice);
        ManageGroupResponse associateResp = DcModel.moveGroups(associateRequest);
        if (associateResp == null || (associateResp.getFailureIdList() != null && associateResp.getFailureIdList().length > 0)) {
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_5"),
                    ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, ConsoleErrorCode.ERR_UNKNOWN);
        }
    }

    private static boolean deviceTypeMismatch(DeviceType dType, ConsoleProtocolType protocolType, EntityDiscoverInfoExtend discoverInfo, String discoverredType) {
        // Mismatch when nothing was discovered, when a blade was not requested as a Server, when
        // an enclosure was not requested as a Chassis, when any other discovered type differs from
        // the requested one, or when the inband connector does not fit the protocol.
        return discoverredType == null ||
               (discoverredType.equalsIgnoreCase(DeviceType.Blade.getStrVal()) && dType != DeviceType.Server) ||
               (discoverredType.equalsIgnoreCase(DeviceType.Enclosure.getStrVal()) && dType != DeviceType.Chassis) ||
                !(discoverredType.equalsIgnoreCase(DeviceType.Blade.getStrVal()) || discoverredType.equalsIgnoreCase(DeviceType.Enclosure.getStrVal()) || discoverredType.equalsIgnoreCase(dType.getStrVal())) || !isInbandTypeMatch(protocolType, discoverInfo.getConnectorName());
    }

    private static boolean isManagedDeviceType(DeviceType dType) {
        return dType != DeviceType.Unsupported && dType != DeviceType.Unmanaged_server &&
                dType != DeviceType.Unmanaged_network_device && dType != DeviceType.Unmanaged_storage_device &&
                dType != DeviceType.Unmanaged_chassis;
    }

    public static void clearInbandRestProperties(List<Property> properties){
        for(Iterator<Property> it = properties.iterator(); it.hasNext();){
            Property p = it.next();
            // Matches by reference, relying on the property names being shared constants.
            if(p.getName() == EntityProperty.INBAND_REST_PORT || p.getName() == EntityProperty.INBAND_REST_USERNAME || p.getName() == EntityProperty.INBAND_REST_PASSWORD)
                it.remove();
        }
    }

    public static boolean isInbandRestEnabled(List<Property> properties){
        //REST is used when the inband REST port is set and not 0
        String restPort = getPropertyValueEx(EntityProperty.INBAND_REST_PORT, properties);
        // A null, blank or "0" port means REST is off; for example, " 0 " is treated as off
        // because it is trimmed first.
        return restPort != null && !"0".equals(restPort.trim()) && !restPort.isBlank();
    }

    public static int addEntity(EntityType entityType, Property[] properties, String caps, String model, boolean forceAdd) throws ConsoleStubException {
        return addEntity(entityType, properties, null, caps, model, forceAdd);
    }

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
					ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, ConsoleErrorCode.ERR_UNKNOWN);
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

/**
 * Builds the add/edit view for one or more device entities; a single id fills every field, while
 * several ids fill only the values they all share.
 */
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

/**
 * Builds the data for the add/edit group dialog from entity properties, the database configuration
 * and customized info.
 */
    /**
     * With one id, the fields are filled from that entity's properties. With several ids, a field
     * gets a value only where all of them share it, and -1 otherwise. An empty array fills neither
     * branch and returns only the ids with -1 weights.
     */
    public static AddEditGroupInfo getGroupEditInfo(int[] ids) throws
    ConsoleStubException
    {

        AddEditGroupInfo info = new AddEditGroupInfo();
        info.setId(ids);

        // The value -1 marks a weight as unknown or not shared. It stays -1 when the properties
        // are null, when no CUSTOMIZED_INFO is present, or when a multi-selection disagrees.
        info.setWeight(-1.0);
        info.setMiscWeight(-1.0);
        info.setWeightCapacity(-1.0);

        String weightUnitConf = DataAccessUtil.getWeightUnitConf();

        // The CEF config is loaded only when a single entity is selected.
        if (ids.length == 1)
        {

            CarbonEmissionFactorConfig cef = SustainabilityHandler.loadSingleCefConfig(ids);
            info.setCefConfig(cef);

            Property[] ps = null;
            int id = ids[0];

            synchronized (memoryLock)
            {
                ps = DcmStub.getEntityProperties(id);
            }

            // With no properties, the result still carries the CEF config and the -1 weights.
            if (ps == null)
            {
                return info;
            }

            for (Property p : ps)
            {
                switch (p.getName())
                {
                    case NAME:
                        info.setName(p.getValue());
                        break;
                    case DESCRIPTION:
                        info.setDescription(p.getValue());
                        break;
                    case ENTITY_TYPE:
                        // The type is compared case-insensitively. The grid position comes from
                        // the first rack returned for this single id.
                        if (p.getValue().equalsIgnoreCase("Rack"))
                        {
                            try
                            {
                                RoomPositionData pos =
                                        DatabaseAccess.getInstance()
                                                      .getRoomRackPosition(new int[]{id});
                                // If the result holds no racks, indexing throws an unchecked
                                // exception that these catch blocks do not handle.
                                info.setGridRow(pos.getRacks()[0].getY());
                                info.setGridCol(pos.getRacks()[0].getX());
                                info.setRackDir(pos.getRacks()[0].getDir());
                            }
                            catch (ConsoleDbException e)
                            {
                                e.printStackTrace();
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        else if (p.getValue().equalsIgnoreCase("ROOM"))
                        {
                            try
                            {

                                // The room origin is stored as a configuration entry keyed by the
                                // room id, for example room_12_origin for id 12.
                                String conf = "room_" + id + "_origin";
                                String originValue = DatabaseAccess.getInstance()
                                                                   .getConfiguration(0, conf);

                                if (originValue != null)
                                {
                                    // If the stored value is not a number, parseInt throws and the
                                    // catch block below logs the failure.
                                    info.setOriginPos(Integer.parseInt(originValue));
                                }
                            }
                            catch (Exception e)
                            {
                                AppLogger.error(
                                        "fail to get room origin with id:  " + id
                                                + " with exception: "
                                                + e.getMessage());

                            }
                        }
                        else if (p.getValue().equalsIgnoreCase("ROW"))
                        {
                            try
                            {

                                CustomizedInfo
                                        rowCustomInfo =
                                        new CustomizedInfo(
                                                DcmStub.getEntityProperty(
                                                        id, EntityProperty.CUSTOMIZED_INFO));
                                String
                                        orientation =
                                        rowCustomInfo.GetValue("ORIENTATION");

                                // An empty or missing orientation gives 0.
                                info.setRowOrientation((orientation != null
                                                        && orientation != "")
                                                       ? Integer.parseInt(
                                                               orientation) : 0);

                            }
                            catch (Exception e)
                            {
                                AppLogger.error(
                                        "fail to get room origin with id:  " + id
                                                + " with exception: "
                                                + e.getMessage());

                            }
                        }

                        break;
                    case CUSTOMIZED_INFO:
                        CustomizedInfo ci = new CustomizedInfo(p.getValue());
                        String
                                pueString =
                                ci.GetValue("pue");
                        if (pueString != "")
                        {
                            info.setPue(
                                    Double.parseDouble(
                                            ci.GetValue("pue")));
                        }
                        String
                                rackType =
                                ci.GetValue("rackType");
                        if (rackType != "")
                        {
                            info.setRackType(Integer.parseInt(rackType));
                        }

                        String
                                slotOrder =
                                ci.GetValue("slotOrder");
                        if (slotOrder != "")
                        {
                            info.setSlotOrder(Integer.parseInt(slotOrder));
                        }
                        else
                        {
                            // With no slotOrder stored, the slot order defaults to 0.
                            info.setSlotOrder(0);
                        }

                        // The entity type is looked up in the whole property array rather than
                        // taken from an earlier case, so this works in any property order.
                        // EntityType.valueOf is case-sensitive and throws IllegalArgumentException
                        // if the stored text is not exactly a constant name.
                        EntityType
                                entityType =
                                EntityType.valueOf(
                                        getPropertyValue(EntityProperty.ENTITY_TYPE, ps));

                        info.setWeight(
                                WeightUtil.getWeight(ci));
                        info.setMiscWeight(
                                WeightUtil.getMiscWeight(ci));
                        info.setWeightCapacity(
                                WeightUtil.getWeightCapacity(entityType, ci, ps, weightUnitConf));

                        String ownId = ci.GetValue("ownerid");
                        // The tenant owner is set only when ownerid holds text, and the text must
                        // parse as an int.
                        if (!ownId.isEmpty()) {
                            info.setTenantOwnerId(Integer.parseInt(ownId));
                            info.setHasTenantOwner(true);
                        }

                        // The electricity rate is read only for a DATACENTER entity.
                        if (entityType == EntityType.DATACENTER) {
                            String
                                    electricityRateString =
                                    ci.GetValue("electricityRate");
                            if (electricityRateString != "")
                            {
                                info.setElectricityRate(Double.parseDouble(
                                        electricityRateString));
                            }
                        }

                        break;
                    case DIMENSION:
                        info.setSpace(Integer.parseInt(p.getValue()));
                        break;
                    case PDU_PWR_LIMIT:
                        info.setPower(Integer.parseInt(p.getValue()));
                        break;
                    case PDU_PWR_AS_IT_EQPMNT_PWR:
                        // Only "False", in any letter case, gives 0. Every other value, including
                        // an empty one, gives 1.
                        info.setUsePduPwr(p.getValue().equalsIgnoreCase("False") ? 0 : 1);
                        break;
                    default:
                        break;
                }
            }

        }
        else if (ids.length > 1)
        {

            // -1 means the selected entities do not share one value
            int allRoomOrigin = -1;
            int allRowOrientation = -1;
            int allRackSlotOrder = -1;

            // Each flag turns true once a mismatch is found, which stops further comparison for
            // that field.
            boolean gotRoomOrigin = false;
            boolean gotRowOrientation = false;
            boolean gotRackSlotOrder = false;

            int rackType = 0;

            HashSet<Double> weights = new HashSet<>();
            HashSet<Double> weightCaps = new HashSet<>();
            HashSet<Double> miscWeights = new HashSet<>();

            for (Integer id : ids)
            {
                Property[] ps = null;

                synchronized (memoryLock)
                {
                    ps = DcmStub.getEntityProperties(id);
                }

                // Every id is expected to have an ENTITY_TYPE property. Entities that are neither
                // room, row nor rack do not change any shared value.
                String entityType = getPropertyValue(EntityProperty.ENTITY_TYPE, ps);

                CustomizedInfo customInfo = null;
                // CustomizedInfo is built only for rows and racks. The ROW and RACK branches below
                // reuse this object instead of reading the property again.
                if (entityType.equalsIgnoreCase(EntityType.ROW.name()) || entityType
                        .equalsIgnoreCase(EntityType.RACK.name()))
                {
                    EntityType parsedType = EntityType.valueOf(entityType);
                    customInfo = new CustomizedInfo(
                            getPropertyValue(EntityProperty.CUSTOMIZED_INFO, ps));

                    weights.add(WeightUtil.getWeight(customInfo));
                    weightCaps.add(WeightUtil.getWeightCapacity(parsedType, customInfo, ps, weightUnitConf));
                    miscWeights.add(WeightUtil.getMiscWeight(customInfo));
                }

                if (entityType.equalsIgnoreCase(EntityType.ROOM.name()) && !gotRoomOrigin)
                {
                    try
                    {

                        String conf = "room_" + id + "_origin";
                        String originValue = DatabaseAccess.getInstance().getConfiguration(0, conf);

                        int
                                curValue =
                                (originValue != null
                                 && originValue
                                        .length() > 0) ? Integer
                                        .parseInt(originValue) : 0;

                        // The first value read becomes the shared value. A later mismatch resets
                        // it to -1 and sets the flag, so no more rooms are checked. For example,
                        // origins 2, 2, 3 give 2, then 2, then -1.
                        if (allRoomOrigin == -1)
                        {
                            allRoomOrigin = curValue;
                        }
                        else if (allRoomOrigin != curValue)
                        {
                            allRoomOrigin = -1;
                            gotRoomOrigin = true;
                        }
                    }
                    catch (Exception e)
                    {
                        AppLogger.error("fail to get room origin with id:  " + id
                                        + " with exception: "
                                        + e.getMessage());

                    }
                }
                else if (entityType.equalsIgnoreCase(EntityType.ROW.name()) && !gotRowOrientation)
                {
                    try
                    {

                        CustomizedInfo rowCustomInfo = customInfo;
                        String
                                orientation =
                                rowCustomInfo.GetValue("ORIENTATION");

                        // A missing orientation counts as 0, so it can match rows whose
                        // orientation is 0.
                        int
                                orientationValue =
                                (orientation != null
                                 && orientation
                                        .length() > 0) ? Integer.parseInt(
                                        orientation) : 0;
                        if (allRowOrientation == -1)
                        {
                            allRowOrientation = orientationValue;
                        }
                        else if (allRowOrientation != orientationValue)
                        {
                            allRowOrientation = -1;
                            gotRowOrientation = true;
                        }

                    }
                    catch (Exception e)
                    {
                        AppLogger.error(
                                "fail to get room origin with id:  " + id
                                        + " with exception: "
                                        + e.getMessage());

                    }
                }
                else if (entityType.equalsIgnoreCase(EntityType.RACK.name()))
                {
                    try
                    {

                        CustomizedInfo rackCustomInfo = customInfo;
                        String
                                rackTypeString =
                                rackCustomInfo
                                        .GetValue("rackType");

                        int
                                rackTypeValue =
                                (rackTypeString != "") ? Integer.parseInt(rackTypeString) : 0;

                        // The result is 1 if any selected rack has rackType 1. Otherwise it stays
                        // 0, whatever other values the racks hold.
                        if (rackTypeValue == 1)
                        {
                            rackType = rackTypeValue;
                        }

                        if (!gotRackSlotOrder)
                        {
                            String
                                    slotOrderStr =
                                    rackCustomInfo.GetValue("slotOrder");
                            // A missing slot order counts as 0 when compared.
                            int
                                    slotOrderValue =
                                    (slotOrderStr
                                     != null && slotOrderStr.length() > 0) ? Integer.parseInt(
                                            slotOrderStr) : 0;
                            if (allRackSlotOrder == -1)
                            {
                                allRackSlotOrder = slotOrderValue;
                            }
                            else if (allRackSlotOrder != slotOrderValue)
                            {
                                allRackSlotOrder = -1;
                                gotRackSlotOrder = true;
                            }
                        }

                    }
                    catch (Exception e)
                    {
                        AppLogger.error("fail to get rack info of id:  " + id
                                        + " with exception: "
                                        + e.getMessage());
                    }
                }

            }

            // A set of size 1 means every row or rack gave the same value. For example, weights
            // 10.0 and 10.0 give {10.0}, which is used. Weights 10.0 and 12.0 give two entries, so
            // the -1 set at the start stays. If no row or rack was selected, the set is empty and
            // the -1 also stays.
            if (weights.size() == 1)
            {
                info.setWeight(weights.iterator().next());
            }

            if (weightCaps.size() == 1)
            {
                info.setWeightCapacity(weightCaps.iterator().next());
            }

            if (miscWeights.size() == 1)
            {
                info.setMiscWeight(miscWeights.iterator().next());
            }

            // These values are -1 when the entities disagree or when none of that type was
            // selected.
            info.setOriginPos(allRoomOrigin);
            info.setRowOrientation(allRowOrientation);
            info.setRackType(rackType);
            info.setSlotOrder(allRackSlotOrder);
        }
        return info;
    }

/**
 * Edits datacenters, rooms, rows, racks and logical groups, writing entity properties and layout
 * data.
 */
	/**
	 * Batch edit groups
	 * @param reqData request object containing input names
	 * @return response object
	 * @throws ConsoleIllegalArgumentException 
	 * @throws IOException 
	 * @throws ConsoleDbException 
	 */
	public static ManageGroupResponse editGroups(AddEditGroupInfo reqData) throws ConsoleIllegalArgumentException, ConsoleStubException, ConsoleDbException, IOException {

		EntityType entityType = null;
		SustainabilityHandler.PueChangeType pueChangeType = SustainabilityHandler.PueChangeType.UNCHANGE;

		try {
			// An unknown type name is reported as an illegal value instead of letting the enum
			// exception escape.
			entityType = EntityType.valueOf(reqData.getType());
		} catch (IllegalArgumentException e) {
			throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_6"),
					ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, ConsoleErrorCode.ERR_UNKNOWN);
		}
		final LinkedList<Property> properties = new LinkedList<>();
		final int[] ids = reqData.getId();

		ManageGroupResponse resp = new ManageGroupResponse();
		// One id replaces every field, including name, description and cleared values. Several ids
		// only apply fields that were set. An empty id array saves nothing except the CEF call.
		if (ids.length == 1) {

			properties.add(new Property(EntityProperty.NAME, reqData.getName()));
			properties.add(new Property(EntityProperty.DESCRIPTION, reqData.getDescription()));

			// add the dimension and PDU power limit properties for rack
			if (entityType == EntityType.RACK) {
				if(reqData.getSpace()>0){
					properties.add(new Property(EntityProperty.DIMENSION, "" + reqData.getSpace()));
				}
				properties.add(new Property(EntityProperty.PDU_PWR_LIMIT, "" + reqData.getPower()));
			}


			// add CI info for RACK (slot order, weight, etc); not allowed for datacenter/room and logical group
			if (entityType == EntityType.RACK) {
				properties.add(new Property(EntityProperty.PDU_PWR_AS_IT_EQPMNT_PWR, reqData.getUsePduPwr() == 0 ? "False" : "True"));
				// get existing rack custom info
				CustomizedInfo ci = new CustomizedInfo(DcmStub.getEntityProperty(ids[0], EntityProperty.CUSTOMIZED_INFO));
				ci.SetValue("slotOrder", String.valueOf(reqData.getSlotOrder() == 1 ? 1 : 0));
				//update rack weight
				WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.WEIGHT, reqData.getWeight());
				//update rack misc weight
				WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.MISC_WEIGHT, reqData.getMiscWeight());
				//update rack weight capacity
				WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.WEIGHT_CAPACITY, reqData.getWeightCapacity());
				properties.add(new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString()));
			}

			// add PUE for DCs and Rooms only (for racks, we set CEF instead)
			if (entityType == EntityType.DATACENTER || entityType == EntityType.ROOM) {
				CustomizedInfo ci = new CustomizedInfo(DcmStub.getEntityProperty(ids[0], EntityProperty.CUSTOMIZED_INFO));
				// A PUE of 1 or less clears the stored value and marks the change as CLEAR for the
				// CEF save; for example 1.0 clears it and 1.4 stores "1.4".
				if (reqData.getPue() <= 1) {
					pueChangeType = SustainabilityHandler.PueChangeType.CLEAR;
					ci.SetValue("pue", "");
				}
				else {
					pueChangeType = SustainabilityHandler.PueChangeType.SET;
					ci.SetValue("pue", "" + reqData.getPue());
				}

				if(entityType == EntityType.DATACENTER) {
					//update electricity rate
					if(reqData.getElectricityRate() >= 0){
						ci.SetValue("electricityRate", "" + reqData.getElectricityRate());
					}else{
						ci.removeField("electricityRate");
					}
				}

				properties.add(new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString()));

			}

			// add CI info for Row; not allowed for datacenter/room
			else if(entityType == EntityType.ROW)
			{
				// get existing Row custom info
				CustomizedInfo ci = new CustomizedInfo(DcmStub.getEntityProperty(ids[0], EntityProperty.CUSTOMIZED_INFO));

				ci.SetValue("ORIENTATION", ""+reqData.getRowOrientation());

				//update row weight capacity
				WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.WEIGHT_CAPACITY, reqData.getWeightCapacity());
				properties.add(new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString()));
			}
			// add CI info for Logical Group
			else if (entityType == EntityType.LOGICAL_GROUP) {
				CustomizedInfo ci = new CustomizedInfo(DcmStub.getEntityProperty(ids[0], EntityProperty.CUSTOMIZED_INFO));
				if(reqData.isHasTenantOwner() && reqData.getTenantOwnerId() > 0) {
					ci.SetValue("ownerid", String.format("%d", reqData.getTenantOwnerId()));
				}else{
					ci.removeField("ownerid");
				}

				properties.add(new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString()));
			}



			// add the PDU power limit property for datacenters, rooms and rows
			if(entityType == EntityType.DATACENTER ||
					entityType == EntityType.ROOM  ||
					entityType == EntityType.ROW) {
				if(reqData.getPower() > 0){
					properties.add(new Property(EntityProperty.PDU_PWR_LIMIT, "" + reqData.getPower()));
				} else {
					// A power of 0 or less sends a null limit for this entity.
					properties.add(new Property(EntityProperty.PDU_PWR_LIMIT, null));
				}
			}

			// save the properties, then the rack layout coordinates or the room origin
			synchronized (memoryLock) {
			try {
				DcmStub.setEntityProperties(ids[0], properties.toArray(new Property[] {}), true);
				} catch (ConsoleStubException e) {
				// A failed property save marks the whole request as failed, but the rack position
				// or room origin below is still written.
				resp.setFailureIdList(ids);
			}

				if(entityType == EntityType.RACK) {
					RoomRackPositionChangeData pos = new RoomRackPositionChangeData();
					RackPositionData[] rackPos = new RackPositionData[1];
					rackPos[0] = new RackPositionData(ids[0],"",reqData.getGridCol(),reqData.getGridRow(),reqData.getRackDir());
					pos.setAdded(rackPos);
					// The same entry is passed as both deleted and added, so the stored position
					// for this rack is replaced instead of a second row being added beside it.
					pos.setDeleted(rackPos);
					try
					{
						DatabaseAccess.getInstance().saveRoomRackChangeData(pos);
					}
					catch(ConsoleDbException e)
					{
						e.printStackTrace();
						// should be fine to ignore and let the rack layout move back to default position
					}
				}else if(entityType == EntityType.ROOM) {
					try {
						String conf = "room_" + ids[0] + "_origin";
						int originPos = reqData.getOriginPos();
						// Only origins 0 to 3 are stored; any other value falls back to 0, so 7 is
						// saved as 0.
						originPos = (originPos >= 0 && originPos <= 3) ? originPos : 0;
						DatabaseAccess.getInstance().setConfiguration(0, conf, String.valueOf(originPos));
						setDefaultRoomBackground(ids[0],originPos);
					}catch(Exception e){
						AppLogger.error("fail to set room origin with id:  "+ids[0]+" with exception: "+e.getMessage());
					}
				}

			} // end synchronized

		} else if (ids.length > 1) {
			LinkedList<Integer> failedIds = new LinkedList<>();
			// In batch edits only positive space and power are sent, so 0 keeps each entity's
			// existing value.
			if(reqData.getSpace()>0){
				properties.add(new Property(EntityProperty.DIMENSION, "" + reqData.getSpace()));
			}
			if(reqData.getPower()>0){
				properties.add(new Property(EntityProperty.PDU_PWR_LIMIT, "" + reqData.getPower()));
			}
			if (entityType == EntityType.RACK) {
				// Only turning the option on is applied in batch edits; a value other than 1
				// leaves each rack's setting as it is.
				if(reqData.getUsePduPwr()==1){
					properties.add(new Property(EntityProperty.PDU_PWR_AS_IT_EQPMNT_PWR, "True"));
				}

				// rack layout coordinates; values not given keep the existing position
				if(reqData.getGridRow()>0 || reqData.getGridCol()>0 || reqData.getRackDir()>0)
				{
					RoomPositionData allRackPos = DatabaseAccess.getInstance().getRoomRackPosition(ids);
					RoomRackPositionChangeData pos = new RoomRackPositionChangeData();
					RackPositionData[] rackPos = new RackPositionData[ids.length];

					for(int i=0;i<ids.length;i++)
					{
						RackPositionData existingRackPos = null;
						for(RackPositionData rackPosData: allRackPos.getRacks())
						{
							if(rackPosData.getId()==ids[i])
							{
								existingRackPos = rackPosData;
								break;
							}
						}
						// A rack with no stored position starts from column 0, row 0, direction 0
						// before the request values are applied.
						double gridCol = 0;
						double gridRow = 0;
						int dir = 0;

						if(existingRackPos != null)
						{
							gridCol = existingRackPos.getX();
							gridRow = existingRackPos.getY();
							dir = existingRackPos.getDir();
						}

						if(reqData.getGridCol() > 0)
						{
							gridCol = reqData.getGridCol();
						}
						if(reqData.getGridRow() > 0)
						{
							gridRow = reqData.getGridRow();
						}
						if(reqData.getRackDir() > 0)
						{
							dir = reqData.getRackDir();
						}

						rackPos[i] = new RackPositionData(ids[i],"",gridCol,gridRow,dir);

					}
					pos.setAdded(rackPos);
					// The same array is both deleted and added, which replaces the stored position
					// of every selected rack in one save.
					pos.setDeleted(rackPos);
					try
					{
						DatabaseAccess.getInstance().saveRoomRackChangeData(pos);
					}
					catch(ConsoleDbException e)
					{
						// like above code, the failure is only logged
						AppLogger.warn("Failed to edit rack position data with exception:"+e.getMessage());
					}
				}

			}

			boolean addedCustomizedInfo = false;
			for (int id : ids) {

				// remove the last custom info property
				if (addedCustomizedInfo) {
					// Each id gets its own CUSTOMIZED_INFO built from that entity's stored value,
					// so the previous id's entry is dropped first. Without this, later ids would
					// receive two CUSTOMIZED_INFO properties, one of them built from another
					// entity.
					properties.removeLast();
				}

				// add CI info for RACK (slot order, weight, etc); not allowed for datacenter/room and logical group
				if (entityType == EntityType.RACK) {
					// get existing rack custom info
					CustomizedInfo ci = new CustomizedInfo(DcmStub.getEntityProperty(id, EntityProperty.CUSTOMIZED_INFO));
					// -1 leaves the slot order as it is; any other value besides 1 is stored as 0.
					if(reqData.getSlotOrder() != -1) {
						ci.SetValue("slotOrder", String.valueOf(reqData.getSlotOrder() == 1 ? 1 : 0));
					}
					//update rack weight
					WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.WEIGHT, reqData.getWeight());
					//update rack misc weight
					WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.MISC_WEIGHT, reqData.getMiscWeight());
					//update rack weight capacity
					WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.WEIGHT_CAPACITY, reqData.getWeightCapacity());
					properties.addLast(new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString()));
					addedCustomizedInfo = true;

				}
				// add PUE for DCs and Rooms only (for racks, we set CEF instead)
				else if (entityType == EntityType.DATACENTER || entityType == EntityType.ROOM) {
					CustomizedInfo ci = new CustomizedInfo(DcmStub.getEntityProperty(id, EntityProperty.CUSTOMIZED_INFO));
					boolean toAddValue = false;

					//update PUE
					if (reqData.getPue() > 1) {
						pueChangeType = SustainabilityHandler.PueChangeType.SET;
						ci.SetValue("pue", "" + reqData.getPue());
						toAddValue = true;
					}

					//update electricity rate
					if(entityType == EntityType.DATACENTER) {
						// Unlike the single edit, a rate of 0 is not applied here, so only a
						// positive rate overwrites the stored one.
						if(reqData.getElectricityRate() > 0){
							ci.SetValue("electricityRate", "" + reqData.getElectricityRate());
							toAddValue = true;
						}
					}

					// The custom info is only sent when a PUE or rate was given, so untouched
					// entities keep their stored custom info.
					if(toAddValue) {
						properties.addLast(new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString()));
						addedCustomizedInfo = true;
					}
				}
				// add CI info for Row; not allowed for datacenter/room and logical group
				else if(entityType == EntityType.ROW)
				{
					// get existing Row custom info
					CustomizedInfo ci = new CustomizedInfo(DcmStub.getEntityProperty(id, EntityProperty.CUSTOMIZED_INFO));
					//update row weight capacity
					WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.WEIGHT_CAPACITY, reqData.getWeightCapacity());

					// A negative orientation leaves the stored one; 0 and above overwrites it.
					if(reqData.getRowOrientation() >= 0){
						ci.SetValue("ORIENTATION", ""+reqData.getRowOrientation());
					}
					properties.addLast(new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString()));
					addedCustomizedInfo = true;
				}
				else
				{
					// For other types nothing is appended this round, so no removal is due on the
					// next id.
					addedCustomizedInfo = false;
				}

				// Each entity is saved under the lock on its own, so other edits can run between
				// ids.
				synchronized (memoryLock) {
				// edit / add the new properties
					try {
						DcmStub.setEntityProperties(id, properties.toArray(new Property[]{}), true);
						// The room origin is only written after the properties were saved; a
						// failed save skips it and records the id as failed.
						if(entityType == EntityType.ROOM && reqData.getOriginPos() >= 0) {
							try {
								String conf = "room_"+ id + "_origin";
								int originPos = reqData.getOriginPos();
								originPos = (originPos >= 0 && originPos <= 3) ? originPos : 0;
								DatabaseAccess.getInstance().setConfiguration(0, conf, String.valueOf(originPos));
								setDefaultRoomBackground(id,originPos);
							}catch(Exception e){
								AppLogger.error("fail to set room origin with id:  "+id+" with exception: "+e.getMessage());
							}
						}

					} catch (ConsoleStubException e) {
						failedIds.add(id);
					}
				}
			}
			// Only ids whose property save failed are reported; failures while saving position or
			// origin are only logged.
			resp.addIds(failedIds);
		}
		// save the CEF settings as part of this call
		SustainabilityHandler.saveCefConfig(ids, pueChangeType, reqData.getPue(), reqData.getCefConfig());
		return resp;
	} // end of editGroups

	/**
	 * Edit a single group; only the values that are set in the request are changed
	 * @param reqData request object containing input names
	 * @return response object
	 * @throws ConsoleIllegalArgumentException
	 * @throws IOException
	 * @throws ConsoleDbException
	 */
	public static ManageGroupResponse editSingleGroup(AddEditGroupInfo reqData) throws ConsoleIllegalArgumentException, ConsoleStubException, ConsoleDbException, IOException {

		EntityType entityType = null;
		SustainabilityHandler.PueChangeType pueChangeType = SustainabilityHandler.PueChangeType.UNCHANGE;

		try {
			entityType = EntityType.valueOf(reqData.getType());
		} catch (IllegalArgumentException e) {
			throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_6"),
					ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, ConsoleErrorCode.ERR_UNKNOWN);
		}
		final LinkedList<Property> properties = new LinkedList<>();
		final int[] ids = reqData.getId();

		ManageGroupResponse resp = new ManageGroupResponse();
		// A null name or description is left as it is instead of being cleared.
		if (reqData.getName() != null) {
			properties.add(new Property(EntityProperty.NAME, reqData.getName()));
		}

		if (reqData.getDescription() != null) {
			properties.add(new Property(EntityProperty.DESCRIPTION, reqData.getDescription()));
		}

		// add the dimension and PDU power properties for rack
		if (entityType == EntityType.RACK) {
			if(reqData.getSpace()>0){
				properties.add(new Property(EntityProperty.DIMENSION, "" + reqData.getSpace()));
			}

			if(reqData.getPower()>0){
				properties.add(new Property(EntityProperty.PDU_PWR_LIMIT, "" + reqData.getPower()));
			}

			// -1 means "not given" for this and the other numeric fields below.
			if(reqData.getUsePduPwr() != -1) {
				properties.add(new Property(EntityProperty.PDU_PWR_AS_IT_EQPMNT_PWR, reqData.getUsePduPwr() == 0 ? "False" : "True"));
			}
		}

		// set rack custom info
		if (entityType == EntityType.RACK) {

			// get existing rack custom info
			CustomizedInfo ci = new CustomizedInfo(DcmStub.getEntityProperty(ids[0], EntityProperty.CUSTOMIZED_INFO));

			//update rack weight
			if(reqData.getWeight() != -1) {
				WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.WEIGHT, reqData.getWeight());
			}
			//update rack misc weight
			if(reqData.getMiscWeight() != -1) {
				WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.MISC_WEIGHT, reqData.getMiscWeight());
			}
			//update rack weight capacity
			if(reqData.getWeightCapacity() != -1) {
				WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.WEIGHT_CAPACITY, reqData.getWeightCapacity());
			}

			//update rack slot order
			if(reqData.getSlotOrder() != -1) {
				// Unlike the batch edit, the slot order is stored as given, not folded to 0 or 1.
				ci.SetValue("slotOrder", String.valueOf(reqData.getSlotOrder()));
			}

			properties.add(new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString()));
		}

		// add CI info for Row; not allowed for datacenter/room
		if (entityType == EntityType.ROW) {
			// Without a capacity the row's custom info is not sent at all.
			if(reqData.getWeightCapacity() != -1) {
				// get existing Row custom info
				CustomizedInfo ci = new CustomizedInfo(DcmStub.getEntityProperty(ids[0], EntityProperty.CUSTOMIZED_INFO));

				//update row weight capacity
				WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.WEIGHT_CAPACITY, reqData.getWeightCapacity());

				properties.add(new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString()));
			}

		}
		// add PUE for DCs and Rooms only (for racks, we set CEF instead)
		else if (entityType == EntityType.DATACENTER || entityType == EntityType.ROOM) {
			CustomizedInfo ci = new CustomizedInfo(DcmStub.getEntityProperty(ids[0], EntityProperty.CUSTOMIZED_INFO));
			// Here PUE is always applied: 1 or less clears it, even when the caller left it out.
			if (reqData.getPue() <= 1) {
				pueChangeType = SustainabilityHandler.PueChangeType.CLEAR;
				ci.SetValue("pue", "");
			}
			else {
				pueChangeType = SustainabilityHandler.PueChangeType.SET;
				ci.SetValue("pue", "" + reqData.getPue());
			}
			if(entityType == EntityType.DATACENTER){
				// A negative rate keeps the stored rate; the full edit removes it instead.
				if(reqData.getElectricityRate() >= 0){
					ci.SetValue("electricityRate", "" + reqData.getElectricityRate());
				}
			}
			properties.add(new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString()));
		}

		// add the PDU power limit property for datacenters, rooms and rows
		if(entityType == EntityType.DATACENTER ||
				entityType == EntityType.ROOM  ||
				entityType == EntityType.ROW) {
			if (reqData.getPower() > 0) {
				properties.add(new Property(EntityProperty.PDU_PWR_LIMIT, "" + reqData.getPower()));
			}
		}

		synchronized (memoryLock) {
			// edit the new properties
			try {
				DcmStub.setEntityProperties(ids[0], properties.toArray(new Property[]{}), true);
			} catch (ConsoleStubException e) {
				resp.setFailureIdList(ids);
			}

			if(entityType == EntityType.RACK) {
				// The direction is always taken from the request, but it is only saved when a row
				// or column was given.
				if (reqData.getGridRow() != -1 || reqData.getGridCol() != -1) {
					// rack layout coordinates; a value of -1 keeps the existing one
					double gridRow = reqData.getGridRow();
					double gridCol = reqData.getGridCol();

					try {
						RackPositionData oldPos = DatabaseAccess.getInstance().getRackPosition(ids[0]);
						// With no stored position, a missing coordinate is saved as -1.
						if (oldPos != null && gridRow == -1) {
							gridRow = oldPos.getY();
						}
						if (oldPos != null && gridCol == -1) {
							gridCol = oldPos.getX();
						}

						RoomRackPositionChangeData pos = new RoomRackPositionChangeData();
						RackPositionData[] rackPos = new RackPositionData[1];
						rackPos[0] = new RackPositionData(ids[0], "", gridCol, gridRow, reqData.getRackDir());
						pos.setAdded(rackPos);
						pos.setDeleted(rackPos);
						DatabaseAccess.getInstance().saveRoomRackChangeData(pos);
					} catch (ConsoleDbException e) {
						AppLogger.error(e);
						// should be fine to ignore and let the rack layout move back to default position
					}
				}
			} else if(entityType == EntityType.ROOM) {
				try {
					int originPos = reqData.getOriginPos();

					// -1 leaves the origin alone; other out-of-range values are stored as 0.
					if(originPos!= -1) {
						String conf = "room_" + ids[0] + "_origin";
						originPos = (originPos >= 0 && originPos <= 3) ? originPos : 0;
						DatabaseAccess.getInstance().setConfiguration(0, conf, String.valueOf(originPos));
						setDefaultRoomBackground(ids[0], originPos);
					}
				}catch(Exception e){
					AppLogger.error("fail to set room origin with id:  "+ids[0]+" with exception: "+e.getMessage());
				}
			}
		}

		// save the CEF settings as part of this call
		SustainabilityHandler.saveCefConfig(ids, pueChangeType, reqData.getPue(), reqData.getCefConfig());

		return resp;
	} // end of editSingleGroup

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
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_1"), ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, ConsoleErrorCode.ERR_UNKNOWN);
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
                    throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_2"), ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, ConsoleErrorCode.ERR_UNKNOWN);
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
                                throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_8"), ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, ConsoleErrorCode.ERR_UNKNOWN);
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
                                throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_8"), ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, ConsoleErrorCode.ERR_UNKNOWN);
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
                    throw new ConsoleAuthCheckException(ConsoleResource.getMessage("insufficient_privilege"), ConsoleErrorCode.ERR_INSUFFICIENT_PRIVILEGE);
                }
                if ((!"dcm_admin".equals(userRole))
                        && !newPVUserId.equals(oldPVUserId)) {
                    throw new ConsoleAuthCheckException(ConsoleResource.getMessage("insufficient_privilege"), ConsoleErrorCode.ERR_INSUFFICIENT_PRIVILEGE);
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
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_EDIT_DEVICE"), ConsoleErrorCode.ERR_UNKNOWN);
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

    public static IdResponse addGroup(AddEditGroupInfo reqData) throws ConsoleIllegalArgumentException, ConsoleStubException {
        EntityType entityTypeEnum = null;
        SustainabilityHandler.PueChangeType onOff = SustainabilityHandler.PueChangeType.UNCHANGE;

        try{
            // The type string must match an EntityType constant name exactly, since valueOf is
            // case sensitive. Any other value is reported as an illegal argument.
            entityTypeEnum = EntityType.valueOf(reqData.getType());
        }catch (IllegalArgumentException e){
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_6"),ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, ConsoleErrorCode.ERR_UNKNOWN);
        }

        LinkedList<Property> properties =  new LinkedList<Property>();
        //set name
        properties.add( new Property(EntityProperty.NAME, reqData.getName()));

        //set Description
        if(reqData.getDescription()==null){
            reqData.setDescription("");
        }
        properties.add(new Property(EntityProperty.DESCRIPTION, reqData.getDescription()));

        //set Dimension
        if(entityTypeEnum==EntityType.RACK){
            if(reqData.getSpace()!=0){
                // A space of 0 means none was given, so no DIMENSION property is sent.
                properties.add( new Property(EntityProperty.DIMENSION, ""+reqData.getSpace()));
            }

            // A rack always gets a PDU power limit, even when it is 0. Datacenters, rooms and rows
            // get one only when the power is above 0.
            properties.add( new Property(EntityProperty.PDU_PWR_LIMIT, ""+reqData.getPower()));
        }

        if(reqData.getPower()>0
                && (entityTypeEnum == EntityType.DATACENTER || entityTypeEnum == EntityType.ROOM || entityTypeEnum == EntityType.ROW)){
            properties.add( new Property(EntityProperty.PDU_PWR_LIMIT, ""+reqData.getPower()));
        }

        if (entityTypeEnum == EntityType.RACK) {
            properties.add(new Property(EntityProperty.PDU_PWR_AS_IT_EQPMNT_PWR, reqData.getUsePduPwr() == 0 ? "False" : "True"));
        }

        CustomizedInfo ci = new CustomizedInfo(null);

        //set pue
        if( reqData.getPue()>1  && (entityTypeEnum == EntityType.DATACENTER || entityTypeEnum == EntityType.ROOM)){
            ci.SetValue("pue",""+reqData.getPue());
            onOff = SustainabilityHandler.PueChangeType.SET;
        }
        else if(entityTypeEnum == EntityType.ROW){
            ci.SetValue("ORIENTATION",""+reqData.getRowOrientation());
        }
        else if(entityTypeEnum == EntityType.RACK && reqData.getRackType() == 1){
            ci.SetValue("rackType", "" + reqData.getRackType());
        }
        else if(entityTypeEnum == EntityType.RACK &&  reqData.getRackType() == 0){
            // Any slot order other than 1 is stored as 0. For example, 2 and -1 both become "0".
            ci.SetValue("slotOrder", String.valueOf(reqData.getSlotOrder() == 1 ? 1:0));
        }

        //set electricity rate
        if( entityTypeEnum == EntityType.DATACENTER  && reqData.getElectricityRate()>=0) {
            ci.SetValue("electricityRate", "" + reqData.getElectricityRate());
        }
        //set weight
        if ((entityTypeEnum == EntityType.ROW) || entityTypeEnum == EntityType.RACK) {
            WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.WEIGHT, reqData.getWeight());
            WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.MISC_WEIGHT, reqData.getMiscWeight());
            WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.WEIGHT_CAPACITY, reqData.getWeightCapacity());
        }


        //set tenant owner id
        if (reqData.isHasTenantOwner()) {
            int userid = reqData.getTenantOwnerId();
            ci.SetValue("ownerid", String.format("%d", userid));
        }

        // Customized info is attached only when at least one key was set, so entities with none
        // get no empty property.
        if(!ci.isEmpty()){
            properties.add( new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString()));
        }
        //set creation time
        Date creationDate = new Date();
        // The creation date uses ISO 8601 with the zone offset, for example
        // 2000-01-31T13:05:00+01:00.
        properties.add( new Property(EntityProperty.CREATION_DATE,""+new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(creationDate)));


        int entityId = 0;
        // Creation, association, rollback and position setup all run under the shared memoryLock,
        // so moveGroups cannot change the tree while a new entity is half linked.
        synchronized (DcModel.memoryLock) {
            try {
                entityId = DcmStub.addEntity(entityTypeEnum,properties.toArray(new Property[0]), true);
            } catch (ConsoleStubException e) {
                AppLogger.error("fail to add group "+e.getMessage());
                throw e;
            }

            try{
                // except datacenter
                if(entityTypeEnum != EntityType.DATACENTER && reqData.getParentId()!=-2) {
                    DcmStub.associateEntity(reqData.getParentId(), entityId);
                }
                //set rack position for new rack
                if(entityTypeEnum == EntityType.RACK){
                    //refresh the rack position to database
                    RoomRackPositionChangeData pos = new RoomRackPositionChangeData();
                    RackPositionData[] rackPos = new RackPositionData[1];
                    rackPos[0] = new RackPositionData(entityId, "", reqData.getGridCol(), reqData.getGridRow(),reqData.getRackDir());
                    pos.setAdded(rackPos);
                    // The same array is passed as both the added and the deleted set, so the save
                    // replaces any stored position for this rack id instead of adding a second
                    // row.
                    pos.setDeleted(rackPos);
                    try {
                        // Both coordinates at -1 mean no grid cell was given. Only then, and only
                        // if auto location is enabled, a free cell is asked for. When none comes
                        // back, the -1 values are saved as they are.
                        if(rackPos[0].getX() == -1 && rackPos[0].getY() == -1 && enabledRackAutoLocation()) {
                            RackPositionData autoPos = RackAutoLocation.require(reqData.getParentId());
                            if (autoPos != null) {
                                rackPos[0].setX(autoPos.getX());
                                rackPos[0].setY(autoPos.getY());
                            }
                        }
                        DatabaseAccess.getInstance().saveRoomRackChangeData(pos);
                    } catch (ConsoleDbException e) {
                        AppLogger.error("fail to set rack position with id:  "+ entityId +" with exception: "+e.getMessage());
                    } catch (IOException e) {
                        AppLogger.error("fail to set rack position with id:  "+ entityId +" with exception: "+e.getMessage());
                    }
                }else if(entityTypeEnum == EntityType.ROOM){ // set room origin position
                    try {
                        String conf = "room_" + entityId + "_origin";
                        int originPos = reqData.getOriginPos();
                        // Only origins 0 to 3 are kept. Any other value, negative or larger, falls
                        // back to 0 before it is stored under the key "room_<id>_origin".
                        originPos = originPos >= 0 && originPos <= 3 ? originPos : 0;
                        DatabaseAccess.getInstance().setConfiguration(0, conf, String.valueOf(originPos));
                        // to set a default background picture
                        setDefaultRoomBackground(entityId, originPos);
                    }catch (Exception e){
                        AppLogger.error("fail to set room origin with id:  "+ entityId +" with exception: "+e.getMessage());
                    }
                }
            }catch (ConsoleStubException e) {
                // Rolls back the entity created above when association or any later stub call
                // fails, so a failed add leaves no orphan entity. Position and origin save errors
                // are caught and logged inside, so they never reach this rollback.
                DcmStub.removeEntity(entityId, true);
                AppLogger.error("fail to associate entity " + entityId +" to group "+ reqData.getParentId() +", " + e.getMessage());
                throw e;
            }
        }

        // This runs outside the lock and only after the entity exists and is linked. onOff is SET
        // only when a pue above 1 was given for a datacenter or room; otherwise it stays UNCHANGE.
        SustainabilityHandler.saveCefConfig(new int[]{entityId}, onOff, reqData.getPue(), reqData.getCefConfig());

        IdResponse ret = new IdResponse();
        ret.setId(entityId);

        return ret;

    }

    /**
     * Sends a warning event when devices are newly placed in a rack and have none of the power,
     * instant power or power estimation capabilities. This only applies to moves from no parent
     * (old parent 0), and enclosures are skipped. Any stub failure silently drops the check.
     */
    private static void checkAddDeviceToRack(MoveGroupsRequest req) {

        int[] EntityList = req.getEntities();
        int oldParent = req.getOldParentId();
        int newParent = req.getNewParentId();
        if (oldParent != 0) {
            return;
        }

        Property[] entityProperties;
        try {
            entityProperties = DcmStub.getEntityProperties(newParent);
            EntityType parentType = EntityType.valueOf(getPropertyValue(EntityProperty.ENTITY_TYPE, entityProperties));
            if (parentType != EntityType.RACK) {
                return;

            }

            String caps = null;
            StringBuffer sb = new StringBuffer();
            // The caps supplied with the request are used only for a single entity. For several
            // entities, or when no caps are given, each device's own capabilities are read.
            if (EntityList.length > 1 || req.getCaps() == null) {
                for (int id : EntityList) {
                    entityProperties = DcmStub.getEntityProperties(id);
                    if (getPropertyValue(EntityProperty.ENTITY_TYPE, entityProperties).equalsIgnoreCase("Enclosure")) {
                        continue;
                    }
                    caps = getPropertyValue(EntityProperty.CAPABILITIES, entityProperties);
                    if (!caps.contains(NodeCapabilityType.POWER.getDescription())
                            && !caps.contains(NodeCapabilityType.INSTANT_POWER.getDescription())
                            && !caps.contains(NodeCapabilityType.POWER_ESTIMATION.getDescription())) {
                        sb.append(' ');
                        sb.append(getPropertyValue(EntityProperty.NAME, entityProperties));
                        sb.append(',');
                    }
                }
            } else {
                if (DcmStub.getEntityProperty(EntityList[0], EntityProperty.ENTITY_TYPE).equalsIgnoreCase("Enclosure")) {
                    return;
                }

                caps = req.getCaps();
                if (!caps.contains(NodeCapabilityType.POWER.getDescription())
                        && !caps.contains(NodeCapabilityType.INSTANT_POWER.getDescription())
                        && !caps.contains(NodeCapabilityType.POWER_ESTIMATION.getDescription())) {
                    entityProperties = DcmStub.getEntityProperties(EntityList[0]);
                    sb.append(' ');
                    sb.append(getPropertyValue(EntityProperty.NAME, entityProperties));
                    sb.append(',');
                }
            }

            // This turns " a, b, c," into " a, b and c". The trailing comma is dropped, then the
            // last remaining comma becomes " and". With one name, no comma is left, so nothing is
            // replaced.
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
                int i = sb.lastIndexOf(",");
                if (i > 0) {
                    sb.replace(i, i + 1, " and");
                }
                String msg = String.format("Device%s do(es) not have power monitoring capability. Please specify power estimator(s) for the device(s).",
                        sb.toString());
                try {
                    EventReqHandler.sendCustomizedPredefinedEvent(newParent,
                            CustomizedPredefinedEventType.DEVICES_WITHOUT_PWR_MONITORING.toString(), SeverityLevel.WARNING,
                            CustomizedPredefinedEventType.DEVICES_WITHOUT_PWR_MONITORING.get_value(), new Date(), msg);
                } catch (ConsoleDbException e) {
                    AppLogger.error(e.getMessage());

                }
            }
        } catch (ConsoleStubException e) {

        }
    }

    public static void setDeviceListDirty() {
        // mark DeviceList Dirty
        DeviceCacheManager.markCacheDirty();
    }

    /**
     * Counts licenses only for devices coming from no parent into a real parent. If a license
     * check fails partway, the licenses already added in this call are released before the
     * exception is rethrown, so the count stays balanced.
     */
    private static int increaseLicense(MoveGroupsRequest req) throws ConsoleStubException, ConsoleInvalidLicenseException {
        int addedLicenseCount = 0;
        try {
            if( req.getOldParentId() ==0 && req.getNewParentId() > 0){

                //check licensed device count
                for( int entityId : req.getEntities()  ){

                    // For a new device, the license is judged from the request flags rather than
                    // from the entity, and this is done once per listed entity.
                    if( req.isNewDevice() )
                    {
                        if (addLicensedDevice(req.isNewDeviceUnmanaged(), req.getNewDeviceProcessorType()))
                            addedLicenseCount++;
                    }
                    else
                    {
                        if (addLicensedDevice(entityId))
                            addedLicenseCount++;
                    }
                }
            }
        } catch (ConsoleInvalidLicenseException e) {
            if(addedLicenseCount > 0)
                removeLicensedDeviceCount(addedLicenseCount);
            throw e;
        }

        return addedLicenseCount;
    }

    public static ManageGroupResponse moveGroups(MoveGroupsRequest req) throws ConsoleIllegalArgumentException, ConsoleStubException, ConsoleInvalidLicenseException{
        ManageGroupResponse resp = new ManageGroupResponse();

        LinkedList<Integer> failedIds = new LinkedList<Integer>();
        Property[] oldParentProperties = null;

        synchronized (DcModel.memoryLock) {

            int[] EntityList = req.getEntities();
            int oldParent = req.getOldParentId();
            int newParent = req.getNewParentId();
            String dType = req.getDeviceType();
            String newParentType = DcmStub.getEntityProperty(newParent, EntityProperty.ENTITY_TYPE);
            boolean isMoveToEnclosure = false;
            // Only blades or nodes moving into an enclosure go through the connector checks. Any
            // forbidden connector or device type rejects the whole request before anything is
            // moved.
            if (newParentType.equalsIgnoreCase("Enclosure")) {
                if (dType != null && (dType.equalsIgnoreCase("Blade") || dType.equalsIgnoreCase("NODE"))) {
                    isMoveToEnclosure = true;

                    for (int i : EntityList) {
                        String connectorName = DcmStub.getEntityProperty(i, EntityProperty.CONNECTOR_NAME);
                        // The connector name is lowercased here, so the endsWith tests below
                        // compare against lowercase suffixes. The equalsIgnoreCase tests match
                        // regardless of case.
                        connectorName = connectorName.toLowerCase();
                        if(connectorName.endsWith("pduplugin") || connectorName.endsWith("upsplugin")){
                            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_Invalid_Moving_to_Chassis"), ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, ConsoleErrorCode.ERR_UNKNOWN);
                        }

                        if (connectorName.equalsIgnoreCase("com.intel.dcm.plugin.hpBladeOAPlugin")
                                || connectorName.equalsIgnoreCase("com.intel.dcm.plugin.ciscoUCSChassisPlugin")
                                || connectorName.equalsIgnoreCase("com.intel.dcm.plugin.dellCMCSSHPlugin")
                                || connectorName.equalsIgnoreCase("com.intel.dcm.plugin.hpSLAPMPlugin")
                                || connectorName.equalsIgnoreCase("com.intel.dcm.plugin.dellCMCPlugin")
                                || connectorName.equalsIgnoreCase("com.intel.dcm.plugin.DummyEnclosurePlugin")
                                || connectorName.equalsIgnoreCase("com.intel.dcm.plugin.ibmAMMPlugin")
                                || connectorName.equalsIgnoreCase("com.intel.dcm.plugin.ibmCMMPlugin")
                                || connectorName.equalsIgnoreCase("com.intel.dcm.plugin.hitachiCB500Plugin")
                                || connectorName.equalsIgnoreCase("com.intel.dcm.plugin.huaweiMM910Plugin")
                                || connectorName.equalsIgnoreCase("com.intel.dcm.plugin.lenovoFPCPlugin")
                                || connectorName.equalsIgnoreCase("com.intel.dcm.plugin.supermicroCMMPlugin")
                                || connectorName.equalsIgnoreCase("com.intel.dcm.plugin.dellMSMPlugin")) {
                            // This is to prevent from make blade to be added directly to chassis
                            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_Invalid_Moving_to_Chassis"), ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, ConsoleErrorCode.ERR_UNKNOWN);
                        } else if (connectorName.equalsIgnoreCase("com.intel.dcm.plugin.DummyPlugin")) {
                            String customizedInfo = DcmStub.getEntityProperty(i, EntityProperty.CUSTOMIZED_INFO);
                            // If is not unmanaged server, don't allow it to move to chassis.
                            if (!customizedInfo.contains("Unmanaged server")){
                                throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_Invalid_Moving_to_Chassis"), ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, ConsoleErrorCode.ERR_UNKNOWN);
                            }
                        } else if (connectorName.endsWith("sshplugin") || connectorName.endsWith("snmpplugin") || connectorName.endsWith("redfishplugin")) {
                            // If this is a generic plugin, the blade could with unknow type and enclosure need the ability to change it back
                            String deviceType = DcmStub.getEntityProperty(i, EntityProperty.DEVICE_TYPE);
                            if (!deviceType.equalsIgnoreCase("Unknown") && !deviceType.equalsIgnoreCase("Server")&& !deviceType.equalsIgnoreCase("Blade")) {
                                // This is to prevent from make blade to be added directly to chassis
                                throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_Invalid_Moving_to_Chassis"), ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, ConsoleErrorCode.ERR_UNKNOWN);
                            }
                        }else {
                            //Not allowed to move blades (DeviceType is blade) from chassis to chassis.
                            String deviceType = DcmStub.getEntityProperty(i, EntityProperty.DEVICE_TYPE);
                            if (!deviceType.equalsIgnoreCase("Server") && !deviceType.equalsIgnoreCase("Blade")&& !deviceType.equalsIgnoreCase("Unknown")) {
                                throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_Invalid_Moving_to_Chassis"), ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, ConsoleErrorCode.ERR_UNKNOWN);
                            }
                        }
                    }
                }
            }

            //check before moving
            if (isMoveToEnclosure && !req.isForceMove()) {
                boolean isEnclosure = false;
                try {
                    String typeStr = null;
                    String parentConnector = null;
                    if (newParent != 0) {
                        typeStr = DcmStub.getEntityProperty(newParent, EntityProperty.ENTITY_TYPE);
                        parentConnector = DcmStub.getEntityProperty(newParent, EntityProperty.CONNECTOR_NAME).toLowerCase();
                        if (!typeStr.isEmpty() && typeStr.equalsIgnoreCase("enclosure") &&
                                !parentConnector.equalsIgnoreCase("com.intel.dcm.plugin.ibmAMMPlugin") &&
                                !parentConnector.equalsIgnoreCase("com.intel.dcm.plugin.DummyEnclosurePlugin") &&
                                !parentConnector.equalsIgnoreCase("com.intel.dcm.plugin.snmpPlugin") &&
                                !parentConnector.equalsIgnoreCase("com.intel.dcm.plugin.sshPlugin") &&
                                !parentConnector.equalsIgnoreCase("com.intel.dcm.plugin.redfishPlugin")) {
                            isEnclosure = true;
                        }
                    }
                } catch (ConsoleStubException e) {
                    throw e;
                }

                if (isEnclosure) {
                    EnclosureBladeInfo encloseInfo = null;
                    try {
                        encloseInfo = DcmStub.getEnclosureAndBladeInfo(newParent);
                    } catch (Exception e) {
                        // ignore
                        encloseInfo = null;
                    }

                    // If the enclosure info cannot be read, the blade match check is skipped and
                    // the move is allowed.
                    if (encloseInfo != null) {
                        for (int bId : EntityList) {
                            boolean found = false;
                            String bSN = null;
                            String bMAC = null;
                            try {
                                bSN = DcmStub.getEntityProperty(bId, EntityProperty.ASSET_TAG);
                                bMAC = DcmStub.getEntityProperty(bId, EntityProperty.BMC_MAC_ADDRESS);
                            } catch (Exception e) {

                            }

                            for (BladeInfo bladeInfo : encloseInfo.blades) {
                                // A device matches a reported blade by its asset tag against the
                                // service tag, or by its BMC MAC address. Both comparisons ignore
                                // case.
                                if ((bSN != null && bSN.equalsIgnoreCase(bladeInfo.serviceTag)) || (bMAC != null && bMAC.equalsIgnoreCase(bladeInfo.MACAddress))) {
                                    found = true;
                                    break;
                                }
                            }

                            if (found == false) {

                                throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_Invalid_Blade_Move"), ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, ConsoleErrorCode.ERR_INVALID_OPERATION);
                            }
                        }
                    }
                }
            }

            /* check if parent id and newParent are existed */
            try {
                if (oldParent != 0)
                    oldParentProperties = DcmStub.getEntityProperties(oldParent);
                DcmStub.getEntityProperties(newParent);
            } catch (ConsoleStubException e) {
                throw e;
            }

            //check if the entity is belong to parent
            if (oldParent != 0) {

                for (int id : EntityList) {
                    try {
                        int oPid = DcmStub.getPhysicalParent(id);
                        if (oPid != oldParent)
                            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_7"), ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, ConsoleErrorCode.ERR_UNKNOWN);
                    } catch (ConsoleStubException e) {
                        throw e;
                    }
                }
            }

            // Licenses are taken before any entity is moved. On a per-entity failure below, one
            // license is given back, but only for moves from no parent.
            int addedLicenseCount = increaseLicense(req);

            for (int id : EntityList) {
                try {

                    if (oldParent != 0) {
                        // When detaching from the old parent fails, the entity is left in place
                        // and reported as failed. Its license, if one was taken, is not returned
                        // here.
                        DcmStub.disassociateEntity(oldParent, id);
                        DeviceCacheManager.markCacheDirty();
                    }

                } catch (Exception e) {
                    failedIds.add(id);
                    continue;
                }

                // A PDU leaving a rack has its power estimator link to that rack removed before it
                // is attached elsewhere. Failures in this step are ignored.
                if (oldParent != newParent) {
                    if (oldParentProperties != null) {
                        if (EntityType.RACK.name().equals(getPropertyValue(EntityProperty.ENTITY_TYPE, oldParentProperties))) {
                            try {
                                Property[] ps = DcmStub.getEntityProperties(id);
                                String deviceType = getPropertyValue(EntityProperty.DEVICE_TYPE, ps);
                                if (DeviceType.PDU.getStrVal().equals(deviceType)) { // it is a Pdu
                                    removePDUPwrEstimator(oldParent, id);
                                }
                            } catch (ConsoleStubException e) {
                                // ignore
                            }
                        }
                    }
                }

                try {
                    DcmStub.associateEntity(newParent, id);
                    DeviceCacheManager.markCacheDirty();

                    if (isMoveToEnclosure) {
                        onlineChassisForBlade(id);
                    }

                } catch (Exception e) {
                    failedIds.add(id);

                    // On a failed attach, the entity is re-attached to its old parent so it is not
                    // left without one. For moves from no parent, one license is released instead.
                    // Errors during this undo are ignored, and the id is still reported as failed.
                    try {
                        if (oldParent != 0) {
                            DcmStub.associateEntity(oldParent, id);
                            DeviceCacheManager.markCacheDirty();
                        }else if(addedLicenseCount > 0){
                            removeLicensedDeviceCount(1);
                        }

                    } catch (ConsoleStubException ex) {
                    }
                }
            }

            // logical groups skip the rack checks
            if (!newParentType.equalsIgnoreCase("LOGICAL_GROUP")) {
                checkAddDeviceToRack(req);
                checkEPRChanges(req);
            }

            // add failed id to be return
            resp.addIds(failedIds);
        }

        return resp;

    }

    private static void checkEPRChanges(MoveGroupsRequest req) throws ConsoleStubException {
        // Room ids follow getPhysicalParent: 0 when the parent id is 0, and -1 when no room is
        // found above it.
        int oldRoom = getPhysicalParent(req.getOldParentId(), EntityType.ROOM);
        int newRoom = getPhysicalParent(req.getNewParentId(), EntityType.ROOM);

        try {
            PolicyControl.processEPRRoomChange(getSubNodeList(req.getEntities()), oldRoom, newRoom);
        } catch (ConsoleDbException ex) {
            // Ignore DB error here for moveGroups.
        }
    }

    /**
     * Returns the entity type from DCM for the given entity id.
     *
     * @param id
     * The id of the entity or group.
     */
    public static String getEntityType(int id) {
        // Any failure, such as an unknown id or a stub error, gives "" rather than an exception.
        // Callers comparing the type therefore simply find no match.
        try {
            return DcmStub.getEntityProperty(id, EntityProperty.ENTITY_TYPE);
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Gets one specific type of entities (room/rack) from the physical tree,
     * going up from a node
     *
     * @param id
     * The id of the entity starting the search.
     * @param t
     * The entity type to search for
     */
    public static int getPhysicalParent(int id, EntityType t) throws ConsoleStubException {
        if (id == 0) {
            return 0;
        }

        int parentId;

        // The start entity itself can be the match. An entity that is already of type t is
        // returned unchanged.
        if (getEntityType(id).equalsIgnoreCase(t.name())) {
            return id;
        }

        // Walks up the physical tree until the parent id is 0 or negative. Gives -1 when no
        // ancestor has the requested type, and 0 only for id 0.
        for (parentId = DcmStub.getPhysicalParent(id); parentId > 0;
                parentId = DcmStub.getPhysicalParent(parentId)) {
            try {
                String type = getEntityType(parentId);

                if (type.equalsIgnoreCase(t.name())) {
                    return parentId;
                }
            } catch (Exception ex) {
                // getEntityType already catches every exception and returns "". This handler is
                // only reached by an unexpected error in the comparison itself.
                return -1;
            }
        }

        return -1;
    }


    //pdu is going away from the EP.
    private static void removePDUPwrEstimator(int epId, int pduId) throws ConsoleStubException {
        EntityDetailedInfo[] entityDetails = DcmStub.enumerateEntitiesWithDetails(epId, EntityType.NODE);

        for (EntityDetailedInfo detail : entityDetails) {
            Property[] ps = detail.getEntityProperty();
            String estimator = getPropertyValue(EntityProperty.PWR_ESTIMATOR, ps);

            // Only estimators in PDU-outlet form are rewritten. Their format is
            // "PDUOutletEstimator:" followed by pdu,outlet pairs separated by ';'. Every other
            // estimator is left as it is.
            if (estimator.startsWith("PDUOutletEstimator:")) {
                String part = estimator.substring("PDUOutletEstimator:".length());
                String[] pduAndOutlets = part.split(";");
                String newEstimator = null;
                for (String pduAndOutlet : pduAndOutlets) {
                    String[] dId = pduAndOutlet.split(",");
                    if (dId.length != 2) {
                        AppLogger.error("Invalid power estimator: " + estimator);
                        continue;
                    }
                    // A non-numeric PDU id throws NumberFormatException here. That aborts the
                    // whole loop, and nodes after this one are not updated.
                    int currentPduId = Integer.parseInt(dId[0].trim());
                    if (currentPduId != pduId) {
                        //if one of the pdu is deleted, that item will be removed.
                        try {
                            // This call is used only as an existence check. A pair whose PDU can
                            // no longer be read is dropped along with the PDU that is leaving.
                            DcmStub.getEntityProperties(currentPduId);
                        } catch (ConsoleStubException e) {
                            continue;
                        }
                        if (newEstimator == null) {
                            newEstimator = pduAndOutlet;
                        } else {
                            newEstimator += (";" + pduAndOutlet);
                        }
                    }
                }
                // Example: "PDUOutletEstimator:5,1;7,2" with pduId 5 becomes
                // "PDUOutletEstimator:7,2". If no pair is left, the estimator is set to null and
                // the property is cleared.
                if (newEstimator != null) {
                    newEstimator = "PDUOutletEstimator:" + newEstimator;
                }
                // This is written for every node that had a PDU estimator, even when nothing was
                // removed from it.
                setPowerEstimator(detail.getEntityId(), newEstimator);
            }
        }
    }

    private static void setPowerEstimator(int deviceId, String estimator) {
        Property[] p = new Property[1];

        p[0] = new Property();
        p[0].setName(EntityProperty.PWR_ESTIMATOR);
        p[0].setValue(estimator);

        // Failures to set the property are swallowed, so the caller cannot tell whether the
        // estimator was written.
        try {
            DcmStub.setEntityProperties(deviceId, p, true);
        } catch (ConsoleStubException ex) {
        }
    }

    /**
     * Builds an object containing all information required to render a rack with
     * all the devices in it.
     *
     * @param entityId
     * The id of the rack, or of an entity inside it, for which to get information.
     *
     * @return GetVisualRackInfoResponse The details for the racks, servers, pdus,
     * etc.
     */
    public static GetVisualRackInfoResponse getVisualRackInfo(int entityId, boolean getMeasurements, boolean getHealth) throws ConsoleStubException {
        // Fill rack info
        GetVisualRackInfoResponse rackInfo = new GetVisualRackInfoResponse();
        Property[] rackProps = null;

        // The caller may pass a device inside the rack. Everything that follows uses the resolved
        // rack id, not entityId.
        int id = getParentRack(entityId);
        rackInfo.setId(id);
        //Get all monitored nodes for this rack
        int[] ids = DcmStub.getMonitoredDevices(id);
        HashSet<Integer> monitoredDeviceSet = new HashSet<>();
        // The lookup set stays empty when nothing is monitored, so every device is then marked as
        // not monitored.
        if (ids != null && ids.length > 0) {
            for (int device : ids) {
                monitoredDeviceSet.add(device);
            }
        }

        EntityDetailedInfo[] subEntityInfos = null;
        //Lock DCM Stub for rack information
        synchronized (memoryLock) {
            // Get the properties from the rack so we can set them later
            rackProps = DcmStub.getEntityProperties(id);

            // Get all the sub entities (servers, pdus, etc.)
            subEntityInfos = DcmStub.enumerateEntitiesWithDetails(id, null);
        }
        // Fill rack info with properties values
        for (Property p : rackProps) {
            switch (p.getName()) {
                case NAME:
                    rackInfo.setName(p.getValue());
                    break;
                case DESCRIPTION:
                    rackInfo.setDesc(p.getValue());
                    break;
                case CUSTOMIZED_INFO:
                    CustomizedInfo ci = new CustomizedInfo(p.getValue());
                    String slotOrderString = ci.GetValue("slotOrder");
                    int slotOrder = 0;
                    try {
                        // A missing or non-numeric slotOrder falls back to 0.
                        slotOrder = Integer.parseInt(slotOrderString);
                    } catch (Exception e) {
                    }
                    rackInfo.setSlotOrder(slotOrder);
                    break;
                case DIMENSION:
                    // A non-integer rack dimension throws NumberFormatException and fails the
                    // whole request. getTelemetrylRackViewInfo, by contrast, tolerates it.
                    rackInfo.setSpace(Integer.parseInt(p.getValue()));
                    break;
                default:
                    break;
            }
        }

        // Fill rack's subentities (devices) info
        List<VisualRackDeviceInfo> entityInfoList = getEntityInfoList(getMeasurements, getHealth, monitoredDeviceSet, subEntityInfos);

        // Locations are adjusted only after every device is collected, because the adjustment
        // takes the rack space and the full list together.
        updateLocationForVisualRack(rackInfo.getSpace(), entityInfoList);
        rackInfo.setDevices(entityInfoList.toArray(new VisualRackDeviceInfo[entityInfoList.size()]));

        return rackInfo;
    }

    /**
     * Gets VisualRackDeviceInfo list from the sub entity's information.
     *
     * @param getMeasurements
     * Whether to get and fill the devices measurements information or not.
     * @param monitoredDeviceSet
     * A set of monitored devices IDs.
     * @param subEntityInfos
     * The rack's subentities (devices) info.
     */
    static List<VisualRackDeviceInfo> getEntityInfoList(boolean getMeasurements, HashSet<Integer> monitoredDeviceSet, EntityDetailedInfo[] subEntityInfos) throws ConsoleStubException {
        return getEntityInfoList(getMeasurements, false, monitoredDeviceSet, subEntityInfos);
    }

    /**
     * Gets VisualRackDeviceInfo list from the sub entity's information.
     *
     * @param getMeasurements
     * Whether to get and fill the devices measurements information or not.
     * @param getHealth
     * Whether to get and fill the devices health information or not.
     * @param monitoredDeviceSet
     * A set of monitored devices IDs.
     * @param subEntityInfos
     * The rack's subentities (devices) info.
     */
    static List<VisualRackDeviceInfo> getEntityInfoList(boolean getMeasurements, boolean getHealth, HashSet<Integer> monitoredDeviceSet, EntityDetailedInfo[] subEntityInfos) throws ConsoleStubException {
        List<VisualRackDeviceInfo> entityInfoList = new LinkedList<>();
        // Fill rack's subentities (devices) info
        for (EntityDetailedInfo e : subEntityInfos) {
            VisualRackDeviceInfo deviceInfo = new VisualRackDeviceInfo();

            deviceInfo.setId(e.getEntityId());
            if (monitoredDeviceSet.contains(deviceInfo.getId())) {
                deviceInfo.setMonitored(true);
            } else {
                deviceInfo.setMonitored(false);
            }

            boolean isDummy = false;
            String customizedInfo = null;
            for (Property p : e.getEntityProperty()) {
                switch (p.getName()) {
                    case NAME:
                        deviceInfo.setName(p.getValue());
                        break;
                    case ASSET_TAG:
                        deviceInfo.setAssetTag(p.getValue());
                        break;
                    case DEVICE_MODEL:
                        deviceInfo.setModel(p.getValue());
                        break;
                    case DEVICE_TYPE:
                        deviceInfo.setType(p.getValue());
                        // Devices of "Unknown" type, and those from the dummy enclosure plugin,
                        // take their model from the customized info instead of the DEVICE_MODEL
                        // property.
                        if (deviceInfo.getType().equalsIgnoreCase("Unknown")) {
                            isDummy = true;
                        }
                        break;
                    case CUSTOMIZED_INFO:
                        customizedInfo = p.getValue();
                        break;
                    case LOCATION:
                        deviceInfo.setLoc(Integer.parseInt(p.getValue()));
                        break;
                    case DIMENSION:
                        deviceInfo.setSize(Double.parseDouble(p.getValue()));
                        break;
                    case CONNECTOR_NAME: //extra Handling for Dummy Enclosure
                        if (p.getValue().equalsIgnoreCase("com.intel.dcm.plugin.DummyEnclosurePlugin")) {
                            isDummy = true;
                        }
                        break;
                    default:
                        break;
                }
            }
            // Customized info for devices uses these separator characters. The rack-level parse in
            // getVisualRackInfo uses the default constructor instead.
            CustomizedInfo ci = new CustomizedInfo(customizedInfo, "\u28FF", "\u2800");
            if (isDummy) {
                deviceInfo.setModel(ci.GetValue(EntityProperty.DEVICE_MODEL.name()));
            }

            if (ci.hasField("GridCountX")) {
                deviceInfo.setGridCountX(Integer.parseInt(ci.GetValue("GridCountX")));
            }

            if (ci.hasField("GridCountY")) {
                deviceInfo.setGridCountY(Integer.parseInt(ci.GetValue("GridCountY")));
            }
            // If DEVICE_TYPE is absent, getType may be null here and this call would throw. The
            // check assumes every entity carries a type.
            if (deviceInfo.getType().equalsIgnoreCase("Enclosure")) {
                int bladeNum = DcmStub.enumerateEntities(deviceInfo.getId(), EntityType.NODE).length;
                deviceInfo.setBladeNum(bladeNum);
                if (deviceInfo.getGridCountX() > 0 && deviceInfo.getGridCountY() > 0) {
                    //we need to calculate chassis only when it has a physical display (gridcount) 
                    fillVisualRackChassisBladeInfo(deviceInfo, getMeasurements, getHealth);

                }
            }
            // Unmanaged devices are skipped from the result entirely, so no measurements or health
            // are fetched for them.
            if (!DeviceType.isUnmanaged(deviceInfo.getType())) {
                if (getMeasurements) {
                    PtData[] entityPtData = DataAccess.getCurrentData(e.getEntityId(), QueryType.AVG_INLET_TEMP, null, false, AggregationLevel.SELF);
                    if (entityPtData.length >= 1) {
                        // When several samples come back, the last one in the array is used.
                        PtData data = entityPtData[entityPtData.length - 1];
                        deviceInfo.setInletTemp((int) data.getValue64());
                    }

                    if ("PDU".equalsIgnoreCase(deviceInfo.getType())) {
                        PtData[] ptDatas = DataAccess.getCurrentData(e.getEntityId(), QueryType.PDU_PWR, null, true, AggregationLevel.SELF);
                        // A PDU with no power data reports -1. Other devices take the latest IT
                        // equipment power metric.
                        int power = (int) (ptDatas == null || ptDatas.length <= 0 ? -1L : ptDatas[ptDatas.length - 1].getValue64());
                        deviceInfo.setPower(power);
                    } else {
                        deviceInfo.setPower(DcmStub.getLatestMetricData(e.getEntityId(), MetricType.IT_EQPMNT_PWR).getValue());
                    }
                }
                if (getHealth) {
                    deviceInfo.setHealthStatus(getDeviceHealthStatus(deviceInfo.getId()));
                }

                entityInfoList.add(deviceInfo);
            }
        }

        return entityInfoList;
    }

    /**
     * Get device (server) health status
     *
     * @param id
     * ID of the entity to get the status for
     */
    public static String getDeviceHealthStatus(int id) {
        try {
            ArrayList<ServerComponentFaultStatById> componentList = ServerComponentFaults.getServerComponentFaultsById(id, false);
            if (componentList != null) {
                for (ServerComponentFaultStatById componentHealth : componentList) {
                    // Only the SYSTEM component's status counts as the device health. The result
                    // is null when it is absent or on a stub error.
                    if (ServerComponentFaultsGeneral.Component.SYSTEM.name().equalsIgnoreCase(componentHealth.getComponentName())) {
                        return componentHealth.getStatus();
                    }
                }
            }
        } catch (ConsoleStubException ex) {
            return null;
        }
        return null;
    }

    /**
     * fill chasis with blade information.
     *
     * @param deviceInfo
     * The chassis to fill with its blades.
     * @param getMeasurements
     * Whether to get and fill the devices measurements information or not.
     * @param getHealth
     * Whether to get and fill the devices health information or not.
     */
    public static void fillVisualRackChassisBladeInfo(VisualRackDeviceInfo deviceInfo, boolean getMeasurements, boolean getHealth) throws ConsoleStubException {
        List<VisualRackBladeInfo> bladeInfoList = new LinkedList<>();
        //Get all the sub entities (servers, pdus, etc.)
        EntityDetailedInfo[] subEntityInfos = DcmStub.enumerateEntitiesWithDetails(deviceInfo.getId(), null);
        // Fill rack's subentities (devices) info
        for (EntityDetailedInfo e : subEntityInfos) {
            VisualRackBladeInfo bladeInfo = new VisualRackBladeInfo();
            bladeInfo.setId(e.getEntityId());
            String customizedInfo = null;
            for (Property p : e.getEntityProperty()) {
                switch (p.getName()) {
                    case NAME:
                        bladeInfo.setName(p.getValue());
                        break;
                    case CUSTOMIZED_INFO:
                        customizedInfo = p.getValue();
                        break;
                    default:
                        break;
                }
            }
            //Fill Customized information
            CustomizedInfo ci = new CustomizedInfo(customizedInfo, "\u28FF", "\u2800");
            if (ci.hasField("GridCountX")) {
                bladeInfo.setGridCountX(Integer.parseInt(ci.GetValue("GridCountX")));
            }

            if (ci.hasField("GridCountY")) {
                bladeInfo.setGridCountY(Integer.parseInt(ci.GetValue("GridCountY")));
            }
            if (ci.hasField("StartGridX")) {
                bladeInfo.setStartGridX(Integer.parseInt(ci.GetValue("StartGridX")));
            }

            if (ci.hasField("StartGridY")) {
                bladeInfo.setStartGridY(Integer.parseInt(ci.GetValue("StartGridY")));
            }
            if (getMeasurements) {
                PtData[] entityPtData = DataAccess.getCurrentData(e.getEntityId(), QueryType.AVG_INLET_TEMP, null, false, AggregationLevel.SELF);
                if (entityPtData.length >= 1) {
                    PtData data = entityPtData[entityPtData.length - 1];
                    bladeInfo.setInletTemp((int) data.getValue64());
                }
                PtData[] ptDatas = DataAccess.getCurrentData(e.getEntityId(), null, MetricType.IT_EQPMNT_PWR, true, AggregationLevel.SELF);
                // A blade with no power data reports -1.
                int power = (int) (ptDatas == null || ptDatas.length <= 0 ? -1L : ptDatas[ptDatas.length - 1].getValue64());
                bladeInfo.setPower(power);
            }
            if (getHealth) {
                bladeInfo.setHealthStatus(getDeviceHealthStatus(bladeInfo.getId()));
            }
            bladeInfoList.add(bladeInfo);
        }
        deviceInfo.setBlades(bladeInfoList.toArray(new VisualRackBladeInfo[bladeInfoList.size()]));
    }

    public static GetVisualRackInfoResponse getFrontViewRackInfo(int id) throws ConsoleStubException {
        // Get the properties from the rack so we can set them later
        Property[] rackProps = DcmStub.getEntityProperties(id);

        GetVisualRackInfoResponse rackInfo = new GetVisualRackInfoResponse();

        // A rack added without a space (addGroup with space 0) has no dimension; its space stays 0 as in the other views.
        String space = getPropertyValue(EntityProperty.DIMENSION, rackProps);
        rackInfo.setSpace(space.isEmpty() ? 0 : Integer.parseInt(space));
        rackInfo.setId(id);

        List<VisualRackDeviceInfo> entityInfoList = new LinkedList<>();

        // Get all the sub entities (servers, pdus, etc.)
        EntityDetailedInfo[] subEntityInfos = DcmStub.enumerateEntitiesWithDetails(id, null);

        // Fill rack's subentities (devices) info
        for (EntityDetailedInfo e : subEntityInfos) {
            VisualRackDeviceInfo deviceInfo = new VisualRackDeviceInfo();

            deviceInfo.setId(e.getEntityId());
            String customizedInfo = null;
            boolean isDummy = false;
            for (Property p : e.getEntityProperty()) {
                switch (p.getName()) {
                    case NAME:
                        deviceInfo.setName(p.getValue());
                        break;
                    case ASSET_TAG:
                        deviceInfo.setAssetTag(p.getValue());
                        break;
                    case CAPABILITIES:
                        deviceInfo.setCapabilities(p.getValue());
                        break;
                    case DEVICE_MODEL:
                        deviceInfo.setModel(p.getValue());
                        break;
                    case DEVICE_TYPE:
                        deviceInfo.setType(p.getValue());
                        if (deviceInfo.getType().equalsIgnoreCase("Unknown")) {
                            isDummy = true;
                        }
                        break;
                    case CUSTOMIZED_INFO:
                        customizedInfo = p.getValue();
                        break;
                    case LOCATION:
                        deviceInfo.setLoc(Integer.parseInt(p.getValue()));
                        break;
                    case DIMENSION:
                        deviceInfo.setSize(Double.parseDouble(p.getValue()));
                        break;
                    case CONNECTOR_NAME: //extra Handling for Dummy Enclosure
                        if (p.getValue().equalsIgnoreCase("com.intel.dcm.plugin.DummyEnclosurePlugin")) {
                            isDummy = true;
                        }
                        break;
                    default:
                        break;
                }
            }
            CustomizedInfo ci = new CustomizedInfo(customizedInfo, "\u28FF", "\u2800");
            if (isDummy) {
                deviceInfo.setModel(ci.GetValue(EntityProperty.DEVICE_MODEL.name()));
            }

            if (ci.hasField("GridCountX")) {
                deviceInfo.setGridCountX(Integer.parseInt(ci.GetValue("GridCountX")));
            }

            if (ci.hasField("GridCountY")) {
                deviceInfo.setGridCountY(Integer.parseInt(ci.GetValue("GridCountY")));
            }

            if (deviceInfo.getType().equalsIgnoreCase("Enclosure")) {
                int bladeNum = DcmStub.enumerateEntities(deviceInfo.getId(), EntityType.NODE).length;
                deviceInfo.setBladeNum(bladeNum);
                if (deviceInfo.getGridCountX() > 0 && deviceInfo.getGridCountY() > 0) {
                    //we need to calculate chassis only when it has a physical display (gridcount) 
                    fillVisualRackChassisBladeInfo(deviceInfo, true, false);
                }
            }
            // Only managed devices are placed on the front view. No measurements are fetched here
            // apart from the blades inside an enclosure.
            if (!DeviceType.isUnmanaged(deviceInfo.getType())) {
                entityInfoList.add(deviceInfo);
            }
        }

        updateLocationForVisualRack(rackInfo.getSpace(), entityInfoList);

        rackInfo.setDevices(entityInfoList.toArray(new VisualRackDeviceInfo[entityInfoList.size()]));

        return rackInfo;
    }

    /**
     * Builds the telemetry view of a rack: temperatures and airflow of its devices.
     *
     * @param id
     * The id of the rack.
     *
     * @return GetTelemetrylRackViewInfoResponse The details for the racks
     */
    public static GetTelemetrylRackViewInfoResponse getTelemetrylRackViewInfo(int id) throws ConsoleStubException {
        // Get the properties from the rack so we can set them later
        Property[] rackProps = DcmStub.getEntityProperties(id);

        GetTelemetrylRackViewInfoResponse rackInfo = new GetTelemetrylRackViewInfoResponse();
        try {
            // The rack dimension is parsed as a float and then cut to an int, so "42.0" gives 42.
            // If the property is missing or can't be parsed, space is never set and stays at the
            // response's default.
            int space = (int) Float.parseFloat(getPropertyValue(EntityProperty.DIMENSION, rackProps));
            rackInfo.setSpace(space);
        } catch (Exception e) {
        }

        rackInfo.setId(id);

        // Starting value for the running maximum. If no device reports airflow and no half-size
        // pair exists, this value is what is sent as max airflow.
        int maxAirFlow = -999999;

        List<TelemetryRackDeviceInfo> entityInfoList = new LinkedList<>();

        // Get all the sub entities (servers, pdus, etc.)
        EntityDetailedInfo[] subEntityInfos = DcmStub.enumerateEntitiesWithDetails(id, null);

        // Fill rack's subentities (devices) info
        for (EntityDetailedInfo e : subEntityInfos) {
            TelemetryRackDeviceInfo deviceInfo = new TelemetryRackDeviceInfo();

            deviceInfo.setId(e.getEntityId());

            for (Property p : e.getEntityProperty()) {
                switch (p.getName()) {
                    case NAME:
                        deviceInfo.setName(p.getValue());
                        break;
                    case DEVICE_TYPE:
                        deviceInfo.setType(p.getValue());
                        break;
                    case LOCATION:
                        // A bad location or size is skipped, and the device keeps the default
                        // value for that field.
                        try {
                            int location = Integer.parseInt(p.getValue());
                            deviceInfo.setLoc(location);
                        } catch (Exception ex) {
                        }
                        break;
                    case DIMENSION:
                        try {
                            double size = Double.parseDouble(p.getValue());
                            deviceInfo.setSize(size);
                        } catch (Exception ex) {
                        }
                        break;
                    default:
                        break;
                }
            }

            if (!DeviceType.isUnmanaged(deviceInfo.getType())) {
                PtData[] entityPtData = DataAccess.getCurrentData(e.getEntityId(), QueryType.AVG_INLET_TEMP, null, false, AggregationLevel.SELF);
                if (entityPtData.length >= 1) {
                    PtData data = entityPtData[entityPtData.length - 1];
                    deviceInfo.setInletTemp((int) data.getValue64());
                }
                entityPtData = DataAccess.getCurrentData(e.getEntityId(), QueryType.AVG_OUTLET_TEMP, null, false, AggregationLevel.SELF);
                if (entityPtData.length >= 1) {
                    PtData data = entityPtData[entityPtData.length - 1];
                    deviceInfo.setOutletTemp((int) data.getValue64());
                }
                entityPtData = DataAccess.getCurrentData(e.getEntityId(), QueryType.AIRFLOW, null, true, AggregationLevel.SELF);
                if (entityPtData.length >= 1) {
                    PtData data = entityPtData[entityPtData.length - 1];
                    deviceInfo.setAirflow((int) data.getValue64());
                    // Tracks the largest single-device airflow. The pairs of half-size devices are
                    // added to it below.
                    if (data.getValue64() > maxAirFlow) {
                        maxAirFlow = (int) data.getValue64();
                    }
                }
                entityInfoList.add(deviceInfo);
            }
        }
        updateLocationForTelemetryRack(rackInfo.getSpace(), entityInfoList);
        // Half-size devices share a slot: their combined airflow also counts toward the maximum
        for (TelemetryRackDeviceInfo deviceInfo : entityInfoList) {
            // Pairs half-size devices in one slot: an even location pairs with the device just
            // below it, an odd one with the device just above. Example: loc 4 with airflow 30 and
            // loc 3 with airflow 25 give a combined 55, which replaces maxAirFlow if it is larger.
            // The pairing reads locations after updateLocationForTelemetryRack has run, so it must
            // stay after that call.
            if (deviceInfo.getSize() == 0.5) {
                for (TelemetryRackDeviceInfo brotherDeviceInfo : entityInfoList) {
                    if (deviceInfo.getLoc() % 2 == 0 && (brotherDeviceInfo.getLoc() + 1) == deviceInfo.getLoc()) {
                        int totalAirFlow = deviceInfo.getAirflow() + brotherDeviceInfo.getAirflow();
                        maxAirFlow = totalAirFlow > maxAirFlow ? totalAirFlow : maxAirFlow;
                        break;
                    } else {
                        if (deviceInfo.getLoc() % 2 == 1 && (brotherDeviceInfo.getLoc() - 1) == deviceInfo.getLoc()) {
                            int totalAirFlow = deviceInfo.getAirflow() + brotherDeviceInfo.getAirflow();
                            maxAirFlow = totalAirFlow > maxAirFlow ? totalAirFlow : maxAirFlow;
                            break;
                        }
                    }
                }
            }
        }
        rackInfo.setMaxAirflow(maxAirFlow);
        rackInfo.setDevices(entityInfoList.toArray(new TelemetryRackDeviceInfo[entityInfoList.size()]));

        return rackInfo;
    }

	/**
	 * Assigns rack locations to the devices. Each U is two characters in the
	 * occupancy string ("01" free, "SS" used, one 'S' per used half slot);
	 * locations are stored in half-U units.
	 *
	 * @param rackSize number of U in the rack
	 * @param realLocs devices to place
	 * @return the rack occupancy string
	 */
	static String updateLocationForVisualRack(int rackSize, List<VisualRackDeviceInfo> realLocs) {
		String oneUSlot = "01";
		String oneUServer = "SS";
		String rightHalfSlot = "S1";
		String leftHalfSlot = "0";
		StringBuilder racks = new StringBuilder();

		for (int i = 0; i < rackSize; i++) {
			racks.append(oneUSlot);
		}
		// Trims or pads the builder to exactly two characters per U.
		racks.setLength(rackSize * oneUSlot.length());

		// slots[k] and servers[k] hold the free and used patterns for k U, so index 0 is the empty
		// string and the arrays need rackSize + 1 entries.
		String[] slots = new String[rackSize + 1];
		String[] servers = new String[rackSize + 1];
		slots[0] = "";
		servers[0] = "";
		for (int i = 0; i < rackSize; i++) {
			slots[i + 1] = slots[i] + oneUSlot;
			servers[i + 1] = servers[i] + oneUServer;
		}

		for (VisualRackDeviceInfo dl : realLocs) {
			// A loc beyond the rack is reset first so it falls into the unplaced branch below.
			if (dl.getLoc() > rackSize) {
				dl.setLoc(-1);
			}

			double height = dl.getSize();
			// Locations here are still in U (1-based); a device fits only if its top U, loc +
			// ceil(height) - 1, stays within the rack. Anything else is marked unplaced with -1
			// for the second pass.
			if (dl.getLoc() > 0 && dl.getLoc() + Math.ceil(height) - 1 <= rackSize) {
				if (height == 0.5) {
					// A half-U device at U n checks the left character of that U (index 2n-2); if
					// it is still '0' it takes the left half and gets half-U loc 2n-1, otherwise
					// it takes the right half at 2n. No check is made that the right half is free.
					if (racks.charAt(dl.getLoc() * 2 - 2) == '0') {
						racks.setCharAt(dl.getLoc() * 2 - 2, 'S');
						dl.setLoc(dl.getLoc() * 2 - 1);
					} else {
						racks.setCharAt(dl.getLoc() * 2 - 1, 'S');
						dl.setLoc(dl.getLoc() * 2);
					}
				} else {
					dl.setLoc(dl.getLoc() * 2 - 1);
					// Full-U devices claim 2*height characters starting at the new half-U index
					// minus one; e.g. loc 3, height 2 becomes loc 5 and fills chars 4..7 with
					// "SSSS", overwriting whatever was there.
					racks.replace(dl.getLoc() - 1, dl.getLoc() + ((int) height) * 2 - 1, servers[(int) height]);
				}

			} else {
				dl.setLoc(-1);
			}
		}

		// Second pass places devices with no valid location into the first free run. It must
		// follow the first pass so explicit locations win over auto-placement.
		for (VisualRackDeviceInfo dl : realLocs) {
			double height = dl.getSize();
			if (height > 0 && height <= rackSize && dl.getLoc() <= 0) {
				if (height == 0.5) {
					// A half-filled U reads "S1", so the right half of an already used left half
					// is preferred before opening a new U; the new device's half-U loc is hitIdx +
					// 2.
					int hitIdx = racks.indexOf(rightHalfSlot);
					if (hitIdx >= 0) {
						dl.setLoc(hitIdx + 2);
						racks.replace(hitIdx + 1, hitIdx + 2, "S");
					} else {
						// Falls back to the first free left half ('0'); if none is found the
						// device keeps its non-positive loc.
						hitIdx = racks.indexOf(leftHalfSlot);
						if (hitIdx >= 0) {
							dl.setLoc(hitIdx + 1);
							racks.replace(hitIdx, hitIdx + 1, "S");
						}
					}
				} else if (!dl.getType().equalsIgnoreCase("UPS")
						&& !dl.getType().equalsIgnoreCase("PDU")){
					// Searches for height consecutive free U ("01" repeated); e.g. height 2 looks
					// for "0101". The match can start at an odd index only if a pattern straddles
					// U boundaries, which "01" repetition does not produce from fresh slots.
					int hitIdx = racks.indexOf(slots[(int) height]);
					if (hitIdx >= 0) {
						dl.setLoc(hitIdx + 1);
						racks.replace(hitIdx, hitIdx + ((int) height) * 2, servers[(int) height]);
					}
				}
			}
		}

		return racks.toString();
	}

	/**
	 * Same placement rules as the visual rack version, applied to telemetry devices; the occupancy
	 * string is discarded and only the devices' loc values change.
	 */
	private static void updateLocationForTelemetryRack(int rackSize, List<TelemetryRackDeviceInfo> realLocs) {
		String oneUSlot = "01";
		String oneUServer = "SS";
		String rightHalfSlot = "S1";
		String leftHalfSlot = "0";
		StringBuilder racks = new StringBuilder();

		for (int i = 0; i < rackSize; i++) {
			racks.append(oneUSlot);
		}
		racks.setLength(rackSize * oneUSlot.length());

		String[] slots = new String[rackSize + 1];
		String[] servers = new String[rackSize + 1];
		slots[0] = "";
		servers[0] = "";
		for (int i = 0; i < rackSize; i++) {
			slots[i + 1] = slots[i] + oneUSlot;
			servers[i + 1] = servers[i] + oneUServer;
		}

		for (TelemetryRackDeviceInfo dl : realLocs) {
			if (dl.getLoc() > rackSize) {
				dl.setLoc(-1);
			}

			double height = dl.getSize();
			if (dl.getLoc() > 0 && dl.getLoc() + Math.ceil(height) - 1 <= rackSize) {
				if (height == 0.5) {
					if (racks.charAt(dl.getLoc() * 2 - 2) == '0') {
						racks.setCharAt(dl.getLoc() * 2 - 2, 'S');
						dl.setLoc(dl.getLoc() * 2 - 1);
					} else {
						racks.setCharAt(dl.getLoc() * 2 - 1, 'S');
						dl.setLoc(dl.getLoc() * 2);
					}
				} else {
					dl.setLoc(dl.getLoc() * 2 - 1);
					// Full-U devices claim 2*height characters from the new half-U loc minus one.
					racks.replace(dl.getLoc() - 1, dl.getLoc() + ((int) height) * 2 - 1, servers[(int) height]);
				}

			} else {
				dl.setLoc(-1);
			}
		}

		for (TelemetryRackDeviceInfo dl : realLocs) {
			double height = dl.getSize();
			if (height > 0 && height <= rackSize && dl.getLoc() <= 0) {
				if (height == 0.5) {
					int hitIdx = racks.indexOf(rightHalfSlot);
					if (hitIdx >= 0) {
						dl.setLoc(hitIdx + 2);
						racks.replace(hitIdx + 1, hitIdx + 2, "S");
					} else {
						hitIdx = racks.indexOf(leftHalfSlot);
						if (hitIdx >= 0) {
							dl.setLoc(hitIdx + 1);
							racks.replace(hitIdx, hitIdx + 1, "S");
						}
					}
				} else if (!dl.getType().equalsIgnoreCase("UPS")
						&& !dl.getType().equalsIgnoreCase("PDU")){
					// Auto-placement of full-U devices into the first run of height free U,
					// skipping UPS and PDU.
					int hitIdx = racks.indexOf(slots[(int) height]);
					if (hitIdx >= 0) {
						dl.setLoc(hitIdx + 1);
						racks.replace(hitIdx, hitIdx + ((int) height) * 2, servers[(int) height]);
					}
				}
			}
		}
	}
	
	/**
	 * Rediscovers most entities; only enclosures not handled by the listed plugins are
	 * reconnected. Stub failures become an illegal argument error; database errors are ignored.
	 */
	public static void reconnect(int id) throws ConsoleException {
		try {
			Property[] entityProp = DcmStub.getEntityProperties(id);
			EntityType entityType = EntityType.valueOf(DcModel.getPropertyValue(EntityProperty.ENTITY_TYPE, entityProp));
			String connector = DcModel.getPropertyValue(EntityProperty.CONNECTOR_NAME, entityProp);
			if (entityType == EntityType.ENCLOSURE) {
				if(connector!=null && (connector.equals("com.intel.dcm.plugin.ciscoUCSChassisPlugin")||connector.equals("com.intel.dcm.plugin.restfulDevicePlugin"))) {
					DcmStub.rediscoverEntity(id);
				} else {
					DcmStub.reconnectEntity(id);
				}
			} else {
				DcmStub.rediscoverEntity(id);
			}

			// For this chassis plugin, each node that has no EPR action record gets one, and if it
			// sits under a room, room EPR processing runs with old group -1.
			if (connector != null && connector.equals("com.intel.dcm.plugin.ciscoUCSChassisPlugin")) {
				EntityDetailedInfoEx[] infoArray = DcmStub.getSubEntityDetails(id, EntityType.NODE, false, false);
				int len = infoArray.length;
				
				for (int i = 0; i < len; i++) {
					EntityDetailedInfo di = (EntityDetailedInfo) (Object) infoArray[i];
					int deviceId = di.getEntityId();
					EPRActionInfo action = DatabaseAccess.getInstance().getEPRActionInfo(deviceId);
					if(action == null) {
						action = new EPRActionInfo(deviceId, 0);
						DatabaseAccess.getInstance().addEPRActionInfo(action);
	                    int oldGroupId = -1;
	                    int newGroupId = DcModel.getPhysicalParent(deviceId, EntityType.ROOM);
	                    if (newGroupId > 0) {
	                        PolicyControl.processEPRRoomChange(new int[] {deviceId}, oldGroupId, newGroupId);
	                    }
					}
				}				
			}
			// Cached device data is marked stale after any reconnect or rediscover that did not
			// throw.
			DeviceCacheManager.markCacheDirty();
		} catch (ConsoleStubException e) {
			throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("Device_Reconnect_Fail"), ConsoleErrorCode.ERR_UNKNOWN);
		} catch (ConsoleDbException ce) {			
		}
	}
	
	public static EntityDiscoverInfoExtend[] identifyEntityByProtocol(ConsoleProtocolType protocol, String ipAddress, Property[] props) throws ConsoleStubException {
		EntityDiscoverInfo[] infoArray = null;
		String snmpVersion = "";
		if (protocol == ConsoleProtocolType.SSH_ON_LINUX) {
			infoArray = DcmStub.discoverEntities(new String[]{ipAddress}, ProtocolType.INBAND_SSH, props);
		} else if (protocol == ConsoleProtocolType.WMI) {
			infoArray = DcmStub.discoverEntities(new String[]{ipAddress}, ProtocolType.INBAND_WMI, props);
		} else if (protocol == ConsoleProtocolType.SNMPv1v2c) {
		    // Copies the caller's properties plus one extra slot for the SNMP version, so the
		    // caller's array is not changed.
		    Property [] newPs = new Property[props.length +1];
		    for (int i = 0; i < props.length; i++){
		        newPs[i] = props[i];
		    }
		    snmpVersion = "V1";
			newPs[props.length] = new Property(EntityProperty.SNMP_PROTOCOL, snmpVersion);
			try {
				infoArray = DcmStub.discoverEntities(new String[]{ipAddress}, ProtocolType.SNMPv1v2c, newPs);
			} catch (Exception e) {
				// a V1 failure falls through to the V2C attempt below
			}				
			// If V1 found nothing or threw, the same property is switched to V2C and retried; a
			// V2C failure propagates.
			if(infoArray == null || infoArray.length == 0 ) {
				snmpVersion = "V2C";
				newPs[props.length].setValue(snmpVersion);			 
				infoArray = DcmStub.discoverEntities(new String[]{ipAddress}, ProtocolType.SNMPv1v2c, newPs);		
			}								
		} else {
			infoArray = DcmStub.discoverEntities(new String[]{ipAddress}, ProtocolType.valueOf(protocol.name()), props);

		}
		if (infoArray != null && infoArray.length != 0) {
			// Copied into an effectively final local so the lambda can capture it; it stays empty
			// for non-SNMP protocols.
			String finalSnmpVer = snmpVersion;
			return Arrays.stream(infoArray).map(eInfo-> new EntityDiscoverInfoExtend(eInfo, finalSnmpVer)).toArray(EntityDiscoverInfoExtend[]::new);
		}

		// Thrown when discovery returns null or no entries.
		throw new ConsoleStubException("Cannot identify the device", ConsoleErrorCode.ERR_IMPORT_CANNOT_IDENTIFY, 0L);
	} 
	
	// Associates the selected entities with a logical group. Nodes and enclosures are added
	// directly; for any other entity the devices under it, except enclosure nodes, are added.
	// Devices already directly in the group are skipped.
	public static ManageGroupResponse associateGroup(AssociateDisAssociateGroupRequest entity)throws ConsoleStubException, ConsoleDbException {
		ManageGroupResponse ret = new ManageGroupResponse ();
		// Only logical groups are handled; other types return an empty response.
		if (!"LOGICAL_GROUP".equalsIgnoreCase(entity.getType()))
			return ret;
		Device[] devices = DcModel.getDirectDevicesInGroup(entity.getParentId());
		LinkedList<Integer> list = new LinkedList<Integer>();
		LinkedList<Integer> errorlist = new LinkedList<Integer>();

		for (int child : entity.getEntities()) {
			try {
				Property[] prop =  DcmStub.getEntityProperties(child);
				EntityType type = EntityType.valueOf(DcModel.getPropertyValue(EntityProperty.ENTITY_TYPE, prop));
				if (type == EntityType.NODE || type == EntityType.ENCLOSURE) {
					list.add(child);
				} else {
					//add the devices under it, excluding enclosure nodes
					Device[] cs = DcModel.getDevicesInGroupWithoutEnclosureNodes(child);
					for (Device dev: cs){
						list.add(dev.getDeviceId());
					}
				}
			} catch (ConsoleStubException ex) {
				errorlist.add(child);
				AppLogger.error("associateGroup met exception:", ex); //we record the error and attempt to associate other devices
			}
		}

		// Duplicates in list, such as a device selected directly and also found under a selected
		// group, may be associated more than once.
		for (int selectedId: list){
			boolean existing = false;
			for (Device dev: devices){
				if (dev.getDeviceId() == selectedId){
					existing = true;
					break;
				}
			}

			if (!existing){
				try {
					DcmStub.associateEntity(entity.getParentId(), selectedId);
				} catch ( ConsoleStubException ex) {
					errorlist.add(selectedId);
					AppLogger.error("associateGroup met exception:", ex); //we record the error and attempt to associate other devices
				}
			}
		}
	    ret.addIds(errorlist);
		return ret;
	}

	public static ManageGroupResponse  disAssociateGroup (AssociateDisAssociateGroupRequest entity)throws ConsoleStubException, ConsoleDbException {
		ManageGroupResponse ret = new ManageGroupResponse ();
		if (!"LOGICAL_GROUP".equalsIgnoreCase(entity.getType()))
			return ret;
		Device[] devices = DcModel.getDirectDevicesInGroup(entity.getParentId());
		LinkedList<Integer> list = new LinkedList<Integer>();
		LinkedList<Integer> errorlist = new LinkedList<Integer>();

		for (int child : entity.getEntities()) {
				list.add(child);
		}

		// Cache is marked dirty only if at least one disassociation succeeded.
		boolean hierachyChanged = false;
		for (int selectedId: list){
			boolean existing = false;
			for (Device dev: devices){
				if (dev.getDeviceId() == selectedId){
					existing = true;
					break;
				}
			}

			// Only devices directly in the group are disassociated; other ids are skipped without
			// being reported as errors.
			if (existing){
				try {
					DcmStub.disassociateEntity(entity.getParentId(), selectedId);
					hierachyChanged = true;
					if(entity.isUpdateLicense())
						removeLicensedDevice(selectedId);
				} catch (ConsoleStubException ex) {
					errorlist.add(selectedId);
					AppLogger.error("disassociateGroup met exception:", ex); //we record the error and attempt to disassociate other devices
				}
			}
		}

		//try to remove this devices' epr if not, we ignore the exception.
		String currentParentId = DcmStub.getEntityProperty(entity.getParentId(), EntityProperty.ENTITY_TYPE);
		
		// When the parent is not a logical group, EPR action records for all requested entities
		// are deleted if its room has room-level EPR tasks; failures here are only logged.
		if (currentParentId != null && !currentParentId.equalsIgnoreCase("LOGICAL_GROUP")) {
						
			int oldGroupId = getPhysicalParent(entity.getParentId(), EntityType.ROOM);
			EPRInfo[] eprInfo = new EPRInfo[0];
			try {
				int [] rooms = {oldGroupId};
				eprInfo = DatabaseAccess.getInstance().getRoomLevelEPRTaskInfo(rooms);
				if(eprInfo.length > 0) {
					//update DB
					DatabaseAccess.getInstance().deleteEPRActionInfo(entity.getEntities());						
				}
			} catch (Exception e) {
				AppLogger.error("remove hierarchy device EPR failed " + e.getMessage());
			}
		}

		ret.addIds(errorlist);		
		if(hierachyChanged) {
			DeviceCacheManager.markCacheDirty();
		}

		return ret;
	}

    public static IdName[] getAllPDUs() throws ConsoleStubException {
        EntityDetailedInfo[] entityDetailInfo = DcmStub.findEntitiesWithDetails(EntityProperty.DEVICE_TYPE, "PDU", true);
        ArrayList<IdName> entityList = new ArrayList<IdName>();
        Property[] props = null;
        for (int i = 0; i < entityDetailInfo.length; i++) {
            props = entityDetailInfo[i].getEntityProperty();
            // Only PDUs advertising real-time outlet monitoring are listed.
            if( DcModel.hasCapability(DcModel.getPropertyValue(EntityProperty.CAPABILITIES, props),
                        "Real-time outlet monitoring")) {
                entityList.add(new IdName(entityDetailInfo[i].getEntityId(), DcModel.getPropertyValue(EntityProperty.NAME, props)));
            }
        }
        IdName[] info = entityList.toArray(new IdName[0]);
        return info;
    }
    public static OutletInfo getOutletInfo(int id){
         OutletInfo oi = new OutletInfo();
        try {          
            String[] result = DcmStub.getOutletState(id);
            oi.setNum(result.length);
        } catch (ConsoleStubException ex) {
            // A failed lookup is reported as zero outlets.
            oi.setNum(0);
        }
        return oi;
    }
    
    public static ServerPowerProfile [] enumerateServerPowerProfiles() throws ConsoleStubException {
        return DcmStub.enumerateServerPowerProfiles();
    }

    public static NetworkDevicePowerProfile [] enumerateNetworkDevicePowerProfiles() throws ConsoleStubException {
        return DcmStub.enumerateNetworkDevicePowerProfiles();
    }

    public static StorageDevicePowerProfile [] enumerateStorageDevicePowerProfiles() throws ConsoleStubException {
        return DcmStub.enumerateStorageDevicePowerProfiles();
    }

    public static void setPowerEstimator(int[] deviceIds, String resId) throws ConsoleIllegalArgumentException{
        Property [] props = new Property[1];
        props[0]= new Property(EntityProperty.PWR_ESTIMATOR, resId);
        Throwable exp = null;
        // Every device is attempted; any failure raises one error at the end, after the others are
        // set.
        for (int deviceId : deviceIds) {
            try {
                DcmStub.setEntityProperties(deviceId, props, true);
            }catch (ConsoleStubException e) {
                exp = e;
            }
        }
        
        if(exp != null) {
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_SET_POWER_ESTIMATOR"), ConsoleErrorCode.ERR_UNKNOWN);
        }
    }

    public static void setEntityProperty(int entityId, String propertyName, String value) throws ConsoleIllegalArgumentException {
        Property [] props = new Property[1];
        // propertyName must match an EntityProperty constant, or valueOf throws
        // IllegalArgumentException.
        props[0]= new Property(EntityProperty.valueOf(propertyName), value);
        try {
            DcmStub.setEntityProperties(entityId, props, true);
            DeviceCacheManager.markCacheDirty();
        }catch (ConsoleStubException e) {
        	AppLogger.error("fail to set entity property on node "+entityId+" with exception, "+e.getMessage());
            throw new ConsoleIllegalArgumentException(
                    ConsoleResource.getMessage("DM_ERROR_EDIT_DEVICE"), 
                    ConsoleErrorCode.ERR_UNKNOWN);
        }
    }

    public static void setEntityReceiveSnmpAlert(int[] entityIds, String value) throws ConsoleIllegalArgumentException {
        Property [] props = new Property[1];
        props[0]= new Property(EntityProperty.RECEIVE_SNMP_ALERT, value);
        try {
        	// Stops at the first failure, leaving earlier entities updated and the cache not
        	// marked dirty.
        	for (int entityId : entityIds) {
        		DcmStub.setEntityProperties(entityId, props, true);
        	}
            DeviceCacheManager.markCacheDirty();
        }catch (ConsoleStubException e) {
        	String entityIdsStr = Arrays.stream(entityIds)
	            .mapToObj(String::valueOf)
	            .collect(Collectors.joining(","));
        	entityIdsStr = "["+entityIdsStr+"]";
        	AppLogger.error("fail to set entity property RECEIVE_SNMP_ALERT on nodes "+entityIdsStr+" with exception, "+e.getMessage());
            throw new ConsoleIllegalArgumentException(
                    ConsoleResource.getMessage("DM_ERROR_EDIT_DEVICE"), 
                    ConsoleErrorCode.ERR_UNKNOWN);
        }
    }
        
    public static void setAggregrationMultiplier(int id, String value) throws ConsoleIllegalArgumentException {
        Property [] props = new Property[1];
        props[0]= new Property(EntityProperty.AGGREGATION_MULTIPLIER, value);
        Throwable exp = null;               
        try {
            DcmStub.setEntityProperties(id, props, true);
        }catch (ConsoleStubException e) {
            exp = e;
        }
        
        if(exp != null) {
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_SET_AGGREGRATION_MULTIPLIER"), ConsoleErrorCode.ERR_UNKNOWN); 
        }
    }     
    public static String getEstimator(int id) throws ConsoleStubException {
        Property [] ps = DcmStub.getEntityProperties(id);
        return getPropertyValue(EntityProperty.PWR_ESTIMATOR, ps);        
    }
    public static String getBatchEstimatorProfile(int[] ids) throws ConsoleStubException
    {
        String pwrEstimator = null;
        String tmp = null;
        String estimatorStr = null;
        // Returns "PowerEstimator:N/A" as soon as two devices differ, case-insensitively; a
        // missing value counts as "".
        for(int i=0; i<ids.length; i++)
        {            
             tmp = DcmStub.getEntityProperty(ids[i], EntityProperty.PWR_ESTIMATOR);
             if(tmp == null)
             {
                 tmp = "";
             }
             if(pwrEstimator == null)
             {
                 pwrEstimator = tmp;
                 continue;
             }
             if(!pwrEstimator.equalsIgnoreCase(tmp))
             {
                 return "PowerEstimator:N/A";
             }
        }
         // With an empty ids array pwrEstimator stays null and this throws NullPointerException.
         if(pwrEstimator.startsWith("ConstantEstimator:"))
         {
             estimatorStr = pwrEstimator.split(":")[1];
             estimatorStr = "PowerEstimator:" + String.format(ConsoleResource.getMessage("constant_estimator"), estimatorStr);
         }
         else if(pwrEstimator.startsWith("PowerStateEstimator:"))
         {
             // A power state estimator value holds two comma-separated parts; they are passed to
             // the format in reverse order, e.g. "a,b" formats with b then a.
             estimatorStr = pwrEstimator.split(":")[1];
             String[] estimatorSubStrs = estimatorStr.split(",");
             estimatorStr = "PowerEstimator:" + String.format(ConsoleResource.getMessage("dynamic_estimator"), estimatorSubStrs[1], estimatorSubStrs[0]);             
         }
         else
         {
             estimatorStr = pwrEstimator;
         }         
       return estimatorStr;
    }

    public static String getBatchEstimator(int[] deviceIds) throws ConsoleStubException {
        String pwrEstimator = null;
        for (int i = 0; i < deviceIds.length; i++) {
            String tmp = DcmStub.getEntityProperty(deviceIds[i], EntityProperty.PWR_ESTIMATOR);
            if (tmp == null) {
                tmp = "";
            }
            // The first device sets the reference value. A missing estimator counts as an empty
            // string, so it only matches other devices that have none.
            if (pwrEstimator == null) {
                pwrEstimator = tmp;
            } else if (!pwrEstimator.equalsIgnoreCase(tmp)) {
                // A single mismatch, ignoring case, ends the scan. Returns null when deviceIds is
                // empty.
                return "PowerEstimator:N/A";
            }
        }
        return pwrEstimator;
    }

    public static IdResponse getEstimatorType(int[] deviceIds) throws ConsoleStubException {
        int[] eType = new int[deviceIds.length];
        Property[] ps = null;
        String deviceType = null;
        String connName = null;
        String capabilities = null;
        String[] typeAndModel = null;
        for (int i = 0; i < deviceIds.length; i++) {
            ps = DcmStub.getEntityProperties(deviceIds[i]);
            deviceType = getPropertyValue(EntityProperty.DEVICE_TYPE, ps);
            // Kinds: 0 when the device reports power monitoring, 1 for servers on SSH inband or
            // WMI without it, 2 for other servers and unknown devices, 3 for network devices, and
            // 4 for storage devices.
            if (DeviceType.Server.getStrVal().equalsIgnoreCase(deviceType)) {
                connName = getPropertyValue(EntityProperty.CONNECTOR_NAME, ps);
                capabilities = getPropertyValue(EntityProperty.CAPABILITIES, ps);
                if (isSSHInband(connName)
                        || "com.intel.dcm.plugin.WMIWindowsPlugin".equalsIgnoreCase(connName)) {
                    if (hasPwrMonCapability(capabilities)) {
                        eType[i] = 0;
                    } else {
                        eType[i] = 1;
                    }
                } else {
                    if (hasPwrMonCapability(capabilities)) {
                        eType[i] = 0;
                    } else {
                        eType[i] = 2;
                    }
                }
            } else if (DeviceType.Network_device.getStrVal().equalsIgnoreCase(deviceType)) {
                capabilities = getPropertyValue(EntityProperty.CAPABILITIES, ps);
                if (hasPwrMonCapability(capabilities)) {
                    eType[i] = 0;
                } else {
                    eType[i] = 3;
                }
            } else if (DeviceType.Storage_device.getStrVal().equalsIgnoreCase(deviceType)) {
                capabilities = getPropertyValue(EntityProperty.CAPABILITIES, ps);
                if (hasPwrMonCapability(capabilities)) {
                    eType[i] = 0;
                } else {
                    eType[i] = 4;
                }
            } else if (DeviceType.Unknown.getStrVal().equalsIgnoreCase(deviceType)) {
                typeAndModel =
                        getTypeModel(getPropertyValue(EntityProperty.CUSTOMIZED_INFO, ps));
                // getTypeModel is expected to return at least one element, because index 0 is read
                // without a length check.
                if (DeviceType.Unmanaged_network_device.getStrVal().equalsIgnoreCase(
                        typeAndModel[0])) {
                    eType[i] = 3;
                } else if (DeviceType.Unmanaged_storage_device.getStrVal().equalsIgnoreCase(
                        typeAndModel[0])) {
                    eType[i] = 4;
                } else {
                    eType[i] = 2;
                }
            }
        }
        // Every device must share the same estimator kind or the result falls back to 0. An empty
        // deviceIds array throws here, because eType[0] does not exist. Devices whose type matches
        // no branch keep 0.
        int estimatorCapability = eType[0];
        int i = 1;
        for (i = 1; i < eType.length; i++) {
            if (estimatorCapability != eType[i]) {
                estimatorCapability = 0;
                break;
            }
        }
        IdResponse response = new IdResponse();
        response.setId(estimatorCapability);
        return response;
    }

    public static DevicesOnPDU getDevicesOnPDU(int pduId, boolean tenantUser, int userId)
            throws ConsoleStubException, ConsoleIllegalArgumentException {
        Property[] properties = DcmStub.getEntityProperties(pduId);

        // verify whether the PDU supports real-time outlet monitoring
        if (!hasCapability(getPropertyValue(EntityProperty.CAPABILITIES, properties),
                "Real-time outlet monitoring")) {
            throw new ConsoleIllegalArgumentException(
                    ConsoleResource.getMessage("OUTLET_MONITORING_UNSUPPORTED"),
                    ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                    ConsoleErrorCode.ERR_UNKNOWN);
        }

        // Integer.valueOf throws NumberFormatException when the outlet count is missing or not
        // numeric; the check below only rejects parsed values of zero or less.
        int outletNum = Integer.valueOf(getPropertyValue(EntityProperty.OUTLET_NUM, properties));
        // if the pdu didn't register its outlet number, throw an exception
        if (outletNum <= 0) {
            throw new ConsoleIllegalArgumentException(
                    ConsoleResource.getMessage("OUTLET_MONITORING_UNSUPPORTED"),
                    ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                    ConsoleErrorCode.ERR_UNKNOWN);
        }

        DeviceOnOutlet[] outlets = new DeviceOnOutlet[outletNum];
        for (int i = 0; i < outletNum; i++) {
            // outlet index starts from 1
            outlets[i] = new DeviceOnOutlet();
            outlets[i].setOutlet(i + 1);
            outlets[i].setDeviceId(-1);  // default -1
        }

        // get the devices in the same rack
        int rackId = DcmStub.getPhysicalParent(pduId);
        EntityDetailedInfo[] entityDetails = DcmStub.enumerateEntitiesWithDetails(
                rackId, EntityType.NODE);
        LinkedList<IdName> devices = new LinkedList<IdName>();
        for (EntityDetailedInfo detail : entityDetails) {
            Property[] ps = detail.getEntityProperty();
            String deviceType = getPropertyValue(EntityProperty.DEVICE_TYPE, ps);
            if (!DeviceType.PDU.getStrVal().equals(deviceType)
                    && !DeviceType.UPS.getStrVal().equals(deviceType)) {
                String capability = getPropertyValue(EntityProperty.CAPABILITIES, ps);
                if (!hasPwrMonCapability(capability)) {
                    // Ownership is checked only after the device type and capability filters, so
                    // the owner lookup runs just for devices that would be listed.
                    if (tenantUser && userId != TenantDcModel.getOwnerId(detail.getEntityId())) {
                        continue; // for tenant user, only consider the servers owned by the user
                    }
                    devices.add(new IdName(detail.getEntityId(),
                            getPropertyValue(EntityProperty.NAME, ps)));
                    String estimator = getPropertyValue(EntityProperty.PWR_ESTIMATOR, ps);
                    // The estimator has the form "PDUOutletEstimator:pduId,outlet;pduId,outlet".
                    // Only pairs for this PDU mark an outlet, and an outlet number outside
                    // 1..outletNum throws ArrayIndexOutOfBoundsException.
                    if (estimator.startsWith("PDUOutletEstimator:")) {
                        String part = estimator.substring("PDUOutletEstimator:".length());
                        String[] pduAndOutlets = part.split(";");
                        for (String pduAndOutlet : pduAndOutlets) {
                            String dId[] = pduAndOutlet.split(",");
                            if (dId.length != 2) {
                                AppLogger.error("Invalid power estimator: " + estimator);
                            } else if (Integer.parseInt(dId[0].trim()) == pduId) {
                                // If two devices name the same outlet, the one enumerated later
                                // wins.
                                outlets[Integer.parseInt(dId[1].trim()) - 1].setDeviceId(
                                        detail.getEntityId());
                            }
                        }
                    }
                }
            }
        }

        DevicesOnPDU dop = new DevicesOnPDU();
        dop.setPduId(pduId);
        dop.setDevices(devices.toArray(new IdName[0]));
        dop.setOutlet(outlets);
        return dop;
    }

    public static void setDevicesOnPDU(DevicesOnPDU dop) {
        Hashtable<Integer, String> deviceEstimator = new Hashtable<Integer, String>();
        int pduId = dop.getPduId();
        // Builds the new pairs for this PDU for each device. For example, outlets 2 and 5 on PDU 7
        // for one device give "7,2;7,5". Outlets holding -1 are unassigned and skipped.
        for (DeviceOnOutlet outlet : dop.getOutlet()) {
            if (outlet.getDeviceId() != -1) {
                String estimator = deviceEstimator.get(outlet.getDeviceId());
                if (estimator == null) {
                    deviceEstimator.put(outlet.getDeviceId(), pduId + "," + outlet.getOutlet());
                } else {
                    deviceEstimator.put(outlet.getDeviceId(),
                            estimator + ";" + pduId + "," + outlet.getOutlet());
                }
            }
        }
        for (IdName device : dop.getDevices()) {
            Property[] ps = null;
            try {
                ps = DcmStub.getEntityProperties(device.getId());
            } catch (ConsoleStubException e) {
                continue;
            }
            String estimator = getPropertyValue(EntityProperty.PWR_ESTIMATOR, ps);
            // Pairs that name other PDUs are kept and appended after the new pairs for this PDU;
            // old pairs for this PDU are dropped, because the submitted outlets replace them.
            if (estimator.startsWith("PDUOutletEstimator:")) {
                String part = estimator.substring("PDUOutletEstimator:".length());
                String[] pduAndOutlets = part.split(";");
                for (String pduAndOutlet : pduAndOutlets) {
                    String dId[] = pduAndOutlet.split(",");
                    if (dId.length != 2) {
                        AppLogger.error("Invalid power estimator: " + estimator);
                    } else {
                        int oldPDUId = Integer.parseInt(dId[0].trim());
                        if (oldPDUId != pduId) {
                            try {
                                // This reads the other PDU only to confirm it still exists. A pair
                                // whose PDU can no longer be read is dropped from the estimator.
                                ps = DcmStub.getEntityProperties(oldPDUId);
                            } catch (ConsoleStubException ex) {
                                continue;
                            }
                            String newEstimator = deviceEstimator.get(device.getId());
                            if (newEstimator == null) {
                                deviceEstimator.put(device.getId(), pduAndOutlet);
                            } else {
                                deviceEstimator.put(device.getId(), newEstimator
                                        + ";" + pduAndOutlet);
                            }
                        }
                    }
                }
                // reset the estimator if necessary
                if (deviceEstimator.get(device.getId())== null) {
                    deviceEstimator.put(device.getId(), "");
                }
            }
        }
        for (Map.Entry<Integer, String> kv : deviceEstimator.entrySet()) {
            String estimator = null;
            // An empty value means clear the estimator, so null is written instead of a bare
            // prefix. Devices that had a different estimator kind and got no outlet are never
            // touched.
            if (!kv.getValue().isEmpty()) {
                estimator = "PDUOutletEstimator:" + kv.getValue();
            }
            setPowerEstimator(kv.getKey(), estimator);
        }
    }

    public static GetChassisAndBladeInfoResponse getChassisAndBladeInfo(int chassisId)
            throws ConsoleStubException {
        GetChassisAndBladeInfoResponse response = new GetChassisAndBladeInfoResponse();

        EnclosureBladeInfo encloseInfo = DcmStub.getEnclosureAndBladeInfo(chassisId);
        // A null enclosure result is returned as zero slots and no blades rather than as an error.
        if (encloseInfo == null) {
            response.setSlotNumber(0);
            response.setBlades(new BladeInfoBean[0]);
            return response;
        }
        response.setSlotNumber(encloseInfo.slotNumberinChassis);
        List<BladeInfoBean> bladeBeans = new ArrayList<>(encloseInfo.blades.length);
        for (BladeInfo bladeInfo : encloseInfo.blades) {
            bladeBeans.add(new BladeInfoBean(bladeInfo));
        }
        response.setBlades(bladeBeans.toArray(new BladeInfoBean[bladeBeans.size()]));

        return response;
    }

    public static void setDeviceListPath(Device[] devices) {
        for (Device device : devices) {
            EntityFullPath entityFullPath = getFullPath(device.getDeviceId());
            // The full group is the path with its last " > " segment removed, which is the
            // entity's own name. A path without a separator is used whole. The check last > 0
            // leaves fullGroup unset when the separator is at the very start.
            if (entityFullPath.pathString.contains(" > ")) {
                int last = entityFullPath.pathString.lastIndexOf(" > ");
                if (last > 0 && last < entityFullPath.pathString.length()) {
                    device.setFullGroup(entityFullPath.pathString.substring(0, last));
                }
            } else {
                device.setFullGroup(entityFullPath.pathString);
            }
            device.setEntityPath(entityFullPath.entityPath);
            device.setGroup(entityFullPath.rackName);
        }
    }

    /**
     * @return index of the entity with the id
     */
    private static int findWithId(final DevicevGatewayItem[] devicesInfo, final int id) {
        // Binary search over devicesInfo, which must already be sorted by ascending id
        // (getDeviceTree sorts it before calling). Returns -1 when the id is absent or the array
        // is empty, since h starts at -1 and the loop never runs.
        int l = 0, h = devicesInfo.length - 1, m = -1;
        int pos = -1;
        while (l <= h) {
            m = (l + h) / 2;
            if (devicesInfo[m].getId() == id) {
                return m;
            }
            if (devicesInfo[m].getId() > id) {
                h = m - 1;
            } else {
                l = m + 1;
            }
        }
        return pos;
    }

    public static DeviceTree getDeviceTree(final DeviceSearchReq searchReq)
            throws ConsoleStubException {
        boolean exceedNodeLimit = false;

        LinkedList<DevicevGatewayItem> devicevGatewayList = new LinkedList<DevicevGatewayItem>();
        Object[] subEntityDetails = DcmStub
                .getSubEntityDetails(-1, EntityType.NODE, false, false);
        Object[] subEntityDetails1 = DcmStub.getSubEntityDetails(-1,
                EntityType.ENCLOSURE, false, false);
        // A null result from the stub is treated as an empty list, so the concatenation below
        // still works. Nodes come first and then enclosures.
        if (subEntityDetails == null) {
            subEntityDetails = new EntityDetailedInfo[0];
        }
        if (subEntityDetails1 == null) {
            subEntityDetails1 = new EntityDetailedInfo[0];
        }
        EntityDetailedInfo[] nodes = new EntityDetailedInfo[subEntityDetails.length
                + subEntityDetails1.length];
        for (int i = 0; i < subEntityDetails.length; i++) {
            nodes[i] = (EntityDetailedInfo) subEntityDetails[i];
        }
        for (int i = 0; i < subEntityDetails1.length; i++) {
            nodes[i + subEntityDetails.length] = (EntityDetailedInfo) subEntityDetails1[i];
        }

        LicenseInfo lInfo = LicenseManager.getInstalledLicenseInfo();
        if (lInfo.getNodeLimit() > 0 && lInfo.getNodeLimit() < nodes.length) {
            exceedNodeLimit = true;
            // Sorting by id before truncation makes the kept subset deterministic: the first
            // nodeLimit entities by ascending id. Without the sort, which nodes survive would
            // depend on the order the stub returns them.
            Arrays.sort(nodes, new Comparator<EntityDetailedInfo>() {
                @Override
                public int compare(EntityDetailedInfo o1, EntityDetailedInfo o2) {
                    // Subtracting ids works as an ascending order only while the difference fits
                    // in an int; ids far apart in sign would overflow and break the ordering.
                    return o1.getEntityId() - o2.getEntityId();
                }
            });
        }

        // A node limit of zero or less means no limit; the tree is cut only when a positive limit
        // is below the node count. For example a limit of 50 with 60 nodes and chassis keeps the
        // 50 lowest ids and flags exceedNodeLimit.
        int newLen = (lInfo.getNodeLimit() > 0 && lInfo.getNodeLimit() < nodes.length) ?
                lInfo.getNodeLimit() : nodes.length;
        EntityDetailedInfo[] newNodes = new EntityDetailedInfo[newLen];
        for (int i = 0; i < newLen; i++) {
            newNodes[i] = nodes[i];
        }

        boolean toAdd = false;
        for (int i = 0; i < newLen; i++) {
            Property[] props = newNodes[i].getEntityProperty();
            DevicevGatewayItem gatewayItem = new DevicevGatewayItem();
            gatewayItem.setId(newNodes[i].getEntityId());
            for (int j = 0; j < props.length; j++) {
                switch (props[j].getName()) {
                case NAME:
                    gatewayItem.setTitle(props[j].getValue());
                    gatewayItem.setTooltip(props[j].getValue());
                    break;
                case BMC_ADDRESS:
                case SNMP_ADDRESS:
                case HTTPS_ADDRESS:
                case SSH_ADDRESS:
                case INBAND_ADDRESS:
                    // Each of these address properties overwrites the one before, so the IP shown
                    // is whichever appears last in the property order.
                    gatewayItem.setIp(props[j].getValue());
                    break;
                default:
                    break;
                }
            }

            toAdd = false;
            // A blank search string matches everything. Otherwise the search is a case-insensitive
            // substring match on the name or on the last address property seen.
            if (searchReq.getFieldNameAddress() == null
                    || searchReq.getFieldNameAddress().trim().isEmpty()) {
                toAdd = true;
            } else {
                String searchStr = searchReq.getFieldNameAddress().trim().toLowerCase();
                if ((gatewayItem.getTitle() != null && gatewayItem.getTitle().toLowerCase()
                        .contains(searchStr))
                        || (gatewayItem.getIp() != null && gatewayItem.getIp().toLowerCase()
                                .contains(searchStr))) {
                    toAdd = true;
                }
            }
            if (toAdd) {
                devicevGatewayList.add(gatewayItem);
            }
        }

        EntityDetailedInfo[] groupsDetailInfo = DcmStub.enumerateEntitiesWithDetails(0,
                EntityType.LOGICAL_GROUP);
        GroupvGatewayItem[] groupsInfo = new GroupvGatewayItem[groupsDetailInfo.length];
        DevicevGatewayItem[] devicesInfo = devicevGatewayList.toArray(new DevicevGatewayItem[0]);
        // Must be sorted by id here because findWithId below relies on ascending order.
        Arrays.sort(devicesInfo, new Comparator<DevicevGatewayItem>() {

            @Override
            public int compare(DevicevGatewayItem o1, DevicevGatewayItem o2) {
                return o1.getId() - o2.getId();
            }

        });

        int pos = -1;
        for (int i = 0; i < groupsDetailInfo.length; i++) {
            groupsInfo[i] = new GroupvGatewayItem();
            groupsInfo[i].setTitle("");
            groupsInfo[i].setDescription("");
            groupsInfo[i].setId(groupsDetailInfo[i].getEntityId());

            for (Property ps : groupsDetailInfo[i].getEntityProperty()) {
                switch (ps.getName()) {
                case NAME:
                    groupsInfo[i].setTitle(ps.getValue());
                    groupsInfo[i].setTooltip(ps.getValue());
                    break;
                case DESCRIPTION:
                    groupsInfo[i].setDescription(ps.getValue());
                    break;
                default:
                    break;
                }
            }

            int[] idNodes = DcmStub.enumerateEntities(groupsDetailInfo[i].getEntityId(),
                    EntityType.NODE);
            int[] idChassises = DcmStub.enumerateEntities(groupsDetailInfo[i].getEntityId(),
                    EntityType.ENCLOSURE);
            int[] idAll = new int[idNodes.length + idChassises.length];
            for (int j = 0; j < idNodes.length; j++) {
                idAll[j] = idNodes[j];
            }
            for (int j = 0; j < idChassises.length; j++) {
                idAll[j + idNodes.length] = idChassises[j];
            }

            ArrayList<DevicevGatewayItem> subEntityList = new ArrayList<DevicevGatewayItem>();
            for (int deviceId : idAll) {
                pos = findWithId(devicesInfo, deviceId);
                if (pos >= 0) {
                    devicesInfo[pos].setParentId(groupsInfo[i].getId());
                    // The child is a copy, so it carries the group id just set as parent, while
                    // devicesInfo keeps the same object that later groups may overwrite.
                    subEntityList.add(new DevicevGatewayItem(devicesInfo[pos]));
                    // Removing a device that belongs to a group leaves only ungrouped devices in
                    // the list, and those become root items beside the groups. A device in several
                    // groups is appended to each group's children but removed once.
                    devicevGatewayList.remove(devicesInfo[pos]);
                }
            }
            groupsInfo[i].setChildren(subEntityList.toArray(new DevicevGatewayItem[0]));
        }

        ArrayList<TreeItem> rootItems = new ArrayList<TreeItem>();

        for (TreeItem item : groupsInfo) {
            rootItems.add(item);
        }
        for (TreeItem item : devicevGatewayList) {
            rootItems.add(item);
        }

        DeviceTree deviceTree = new DeviceTree();
        deviceTree.setDevices(devicesInfo);
        deviceTree.setGroups(rootItems.toArray(new TreeItem[0]));
        deviceTree.setExceedNodeLimit(exceedNodeLimit);
        deviceTree.setNodeLimit(lInfo.getNodeLimit());
        return deviceTree;
    }

/**
 * Static helpers for the data-center model. One lock guards room-layout reads and writes. It is a
 * ReentrantLock because getRoomBackground holds it while calling setDefaultRoomBackground, which
 * locks it again.
 */
    /**
     * Builds a Device from the entity's properties. Cases run in property-array order, so when
     * several address properties are present, the last one decides the protocol and IP.
     * INBAND_OS_TYPE and the connector-derived OS type also overwrite each other in that order.
     */
    public static Device getDeviceManagementInfo(int id) throws ConsoleStubException {

        Property[] ps = DcmStub.getEntityProperties(id);
        Device device = new Device();
        device.setDeviceId(id);
        DeviceType dType = null;

        for (int i = 0; i < ps.length; i++) {
            switch (ps[i].getName()) {
                case NAME:
                    device.setName(ps[i].getValue());
                    break;
                case BMC_ADDRESS:
                    device.setProtocol(ConsoleProtocolType.IPMI.name());
                    device.setIpAddress(new IpString(ps[i].getValue()));
                    break;
                case SNMP_ADDRESS:
                    device.setIpAddress(new IpString(ps[i].getValue()));
                    break;
                case SNMP_PROTOCOL:
                    if (ps[i].getValue().equalsIgnoreCase("v3")) {
                        device.setProtocol(ConsoleProtocolType.SNMPv3.name());
                    } else {
                        device.setProtocol(ConsoleProtocolType.SNMPv1v2c.name());
                    }
                    break;
                case HTTPS_ADDRESS:
                    device.setProtocol(ConsoleProtocolType.WS_MAN.name());
                    device.setIpAddress(new IpString(ps[i].getValue()));
                    break;
                case SSH_ADDRESS:
                    device.setProtocol(ConsoleProtocolType.SSH.name());
                    device.setIpAddress(new IpString(ps[i].getValue()));
                    break;
                case INBAND_ADDRESS:
                    // The connector is looked up from the same property array. If it is absent,
                    // the Windows comparison depends on what getPropertyValue returns for a
                    // missing name.
                    String connector = DcModel.getPropertyValue(EntityProperty.CONNECTOR_NAME, ps);
                    if (isSSHInband(connector)) {
                        device.setOsType(DcModel.getInbandSSHOSType(connector));
                    } else if (connector.equalsIgnoreCase("com.intel.dcm.plugin.WMIWindowsPlugin")) {
                        device.setOsType("Windows");
                    }
                    device.setOsAddress(ps[i].getValue());
                    break;
                case ASSET_TAG:
                    device.setAssetTag(ps[i].getValue());
                    break;
                case CAPABILITIES:
                    device.setCapability(ps[i].getValue());
                    break;
                case DERATED_PWR:
                    // Integer.parseInt throws NumberFormatException on an empty or non-numeric
                    // value, which aborts the whole lookup.
                    device.setDeratedPower(Integer.parseInt(ps[i].getValue()));
                    break;
                case DESCRIPTION:
                    device.setDescription(ps[i].getValue());
                    break;
                case DEVICE_MODEL:
                    device.setModel(ps[i].getValue());
                    break;
                case DEVICE_TYPE:
                    device.setType(ps[i].getValue());
                    break;
                case MGMT_CONSOLE_URL:
                    device.setConsoleURL(ps[i].getValue());
                    break;
                case MGMT_PROCESSOR_TYPE:
                    device.setProcessorType(ps[i].getValue());
                    break;
                case RECEIVE_SNMP_ALERT:
                    device.setReceiveSnmpAlert(Boolean.valueOf(ps[i].getValue()));
                    break;
                case BMC_GUID:
                    device.setBmcGuid(ps[i].getValue());
                    break;
                case NODE_STATUS:
                    device.setPowerStatus(ps[i].getValue());
                    break;
                case INBAND_USERNAME:
                    device.setOsUsername(ps[i].getValue());
                    break;
                case INBAND_OS_TYPE:
                    device.setOsType(ps[i].getValue());
                    break;
            }
        }

        // If getEnumType throws, dType stays null rather than Unknown, so the customized-info
        // fallback below is not taken.
        try {
            dType = DeviceType.getEnumType(device.getType());
        } catch (IllegalArgumentException e) {
            AppLogger.warn("Unsupported device type: " +device.getType()+" ("+device.getIpAddress().getIp()+")");
        }
        // For Unknown types, the type and model come from the customized-info string. Element 0 is
        // the type and element 1 the model, which replaces any DEVICE_MODEL value.
        if (dType == DeviceType.Unknown) {
            String customInfo = DcModel.getPropertyValue(EntityProperty.CUSTOMIZED_INFO, ps);
            String[] typeAndModel = DcModel.getTypeModel(customInfo);
            try {
                dType = DeviceType.getEnumType(typeAndModel[0]);
            } catch (IllegalArgumentException e) {
                dType = DeviceType.Unknown;
            }
            // Anything still unresolved is reported as an unmanaged server.
            if (dType == DeviceType.Unknown)
                dType = DeviceType.Unmanaged_server;
            device.setModel(typeAndModel[1]);
        }
        device.setType(DeviceType.getLocalString(dType));

        return device;
    }

    /**
     * A direct child counts as unmanaged when it has no physical parent (parent id 0).
     */
    private static boolean containsDirectUnmanagedDevice(int groupId) throws ConsoleStubException {
        // enumerate children entities of the given group ID
        int[] childIds = DcmStub.enumerateEntities(groupId, null);

        for (int id : childIds) {
            if (DcmStub.getPhysicalParent(id) == 0) // no physical parent means unmanaged
                return true;
        }
        return false;
    }

    public static String getConnectorName(int deviceId) throws ConsoleStubException {
        String connector;
        connector = DcmStub.getEntityProperty(deviceId, EntityProperty.CONNECTOR_NAME);
        return connector;
    }

    /**
     * Stores the reference point just set, then derives the affine mapping H from background pixel
     * coordinates (x, y) to grid cell coordinates (a, b). Three point pairs are needed. Set points
     * 2 and 3 re-read the full stored record. Set point 0 means the caller passed all three points
     * at once. Any other set point returns null after storing, with no mapping computed.
     */
    public static RoomBackgroundData setRoomMappingPos(RoomBackgroundData data)
            throws ConsoleDbException, ConsoleIllegalArgumentException, IOException {
        DatabaseAccess.getInstance().setRoomMappingPos(data);

        RoomBackgroundData newData = null;
        if (data.getSetPoint() == 2 || data.getSetPoint() == 3) {
            newData = DatabaseAccess.getInstance().getRoomBackground(data.getRoomId());
        } else if (data.getSetPoint() == 0) {
            newData = data; // default
        } else {
            return null;
        }

        if (newData == null) {
            return null;
        }

        // Point 2 must share the grid row (b) of point 1, and point 3 must share its column (a).
        // This keeps the two grid axes along the lines through point 1.
        if (data.getSetPoint() == 2) {
            if (newData.getB2() != newData.getB1())
                throw new ConsoleIllegalArgumentException("The second point must be in the same row as the first point in the grid",
                        ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, -1);
            // the mapping is only computed once the third point is set
            return null;
        } else if (data.getSetPoint() == 3 || data.getSetPoint() == 0) {
            if (newData.getA3() != newData.getA1())
                throw new ConsoleIllegalArgumentException("The third point must be in the same column as the first point in the grid",
                        ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, -1);
        }

        // Columns are homogeneous points [x, y, 1] and [a, b, 1]. H satisfies H·P = Q, so H =
        // Q·P⁻¹. If the three pixel points are collinear, P is singular and LUDecomposition throws
        // SingularMatrixException to the caller.
        double[][] p = { { newData.getX1(), newData.getX2(), newData.getX3() },
                { newData.getY1(), newData.getY2(), newData.getY3() }, { 1, 1, 1 } };

        double[][] q = { { newData.getA1(), newData.getA2(), newData.getA3() },
                { newData.getB1(), newData.getB2(), newData.getB3() }, { 1, 1, 1 } };

        RealMatrix mp = MatrixUtils.createRealMatrix(p);
        RealMatrix mq = MatrixUtils.createRealMatrix(q);

        RealMatrix mh = mq.multiply(new LUDecomposition(mp).getSolver().getInverse());
        double d[][] = mh.getData();

        newData.setH00(d[0][0]);
        newData.setH01(d[0][1]);
        newData.setH02(d[0][2]);
        newData.setH10(d[1][0]);
        newData.setH11(d[1][1]);
        newData.setH12(d[1][2]);
        newData.setH20(d[2][0]);
        newData.setH21(d[2][1]);
        newData.setH22(d[2][2]);

        // Only the nine H entries are persisted here; the reverse mapping is derived on read.
        DatabaseAccess.getInstance().setRoomMappingParam(newData);

        return newData;
    }

    /**
     * Returns the room layout, creating the default one on first access. It adds R = H⁻¹, which
     * maps grid cells back to pixel coordinates.
     */
    public static RoomBackgroundData getRoomBackground(int roomId)
            throws ConsoleDbException, IOException, ConsoleIllegalArgumentException, ConsoleInternalException, ConsoleSecurityException {
        RoomBackgroundData data = null;
        set_layout_lock.lock();
        try {
            data = DatabaseAccess.getInstance().getRoomBackground(roomId);
            if (data == null) {
                data = setDefaultRoomBackground(roomId, 0);
            } else {
                // The origin corner is kept as a separate configuration entry named like
                // "room_5_origin".
                String conf = "room_" + roomId + "_origin";
                String originValue = DatabaseAccess.getInstance().getConfiguration(0, conf);
                if (originValue != null)
                    data.setOriginPos(Integer.parseInt(originValue));
            }
            double[][] h = { { data.getH00(), data.getH01(), data.getH02() },
                    { data.getH10(), data.getH11(), data.getH12() },
                    { data.getH20(), data.getH21(), data.getH22() } };
            RealMatrix rm = new LUDecomposition(MatrixUtils.createRealMatrix(h)).getSolver().getInverse();
            double r[][] = rm.getData();
            data.setR00(r[0][0]);
            data.setR01(r[0][1]);
            data.setR02(r[0][2]);
            data.setR10(r[1][0]);
            data.setR11(r[1][1]);
            data.setR12(r[1][2]);
            data.setR20(r[2][0]);
            data.setR21(r[2][1]);
            data.setR22(r[2][2]);
        } catch (SingularMatrixException e) { // this may happen when all h00~h22 equal 0
            AppLogger.info("exception: " + e.getMessage());
        } finally {
            set_layout_lock.unlock();
        }
        return data;
    }

    /**
     * Creates a 10000 x 10000 background split into 100 x 100 cells, each 100 units wide and high.
     * Three cell centres are then mapped to grid cells (1,1), (2,1) and (1,2). originPos selects
     * the corner where cell (1,1) lies: 0 = bottom left, 1 = top left, 2 = top right, 3 = bottom
     * right.
     */
    public static RoomBackgroundData setDefaultRoomBackground(int roomId, int originPos)
            throws ConsoleDbException, IOException, ConsoleIllegalArgumentException {
        set_layout_lock.lock();
        try {
            int minX = 0;
            int minY = 0;
            int maxX = 10000;
            int maxY = 10000;
            DatabaseAccess.getInstance().setRoomBackground(roomId, minX, minY, maxX, maxY);
            // gridWidth = (10000 - 0) / 100.0 = 100.0. The same holds for gridHeight.
            double gridWidth = (maxX - minX) / 100.0;
            double gridHeight = (maxY - minY) / 100.0;
            double a1, a2, a3;
            double b1, b2, b3;
            double x1, x2, x3;
            double y1, y2, y3;
            RoomBackgroundData mappingData = new RoomBackgroundData();
            mappingData.setRoomId(roomId);
            mappingData.setSetPoint(0);

            // Example for originPos 0: the points are (50, 9950), (150, 9950) and (50, 9850). The
            // resulting mapping is a = x/100 + 0.5 and b = 100.5 - y/100.
            if(originPos == 0){
                x1 = minX + gridWidth / 2d;  //bottom left
                y1 = maxY - gridHeight / 2d;
                x2 = minX + gridWidth + gridWidth / 2d;  //bottom right
                y2 = maxY - gridHeight / 2d;
                x3 = minX + gridWidth / 2d;  //top left
                y3 = maxY - (gridHeight + gridHeight / 2d);
            } else if(originPos == 1){
                x1 = minX + gridWidth / 2d;  //top left
                y1 = minY + gridHeight / 2d;
                x2 = minX + gridWidth + gridWidth / 2d;  //top right
                y2 = minY + gridHeight / 2d;
                x3 = minX + gridWidth / 2d;  //bottom left
                y3 = minY + (gridHeight + gridHeight / 2d);
            } else if(originPos == 2){
                x1 = maxX - gridWidth / 2d;  //top right
                y1 = minY + gridHeight / 2d;
                x2 = maxX - (gridWidth + gridWidth / 2d);  //top left
                y2 = minY + gridHeight / 2d;
                x3 = maxX - gridWidth / 2d;  //bottom right
                y3 = minY + (gridHeight + gridHeight / 2d);
            } else if (originPos == 3) {
                x1 = maxX - gridWidth / 2d;  //bottom right
                y1 = maxY - gridHeight / 2d;
                x2 = maxX - (gridWidth + gridWidth / 2d);  //bottom left
                y2 = maxY - gridHeight / 2d;
                x3 = maxX - gridWidth / 2d;  //top right
                y3 = maxY - (gridHeight + gridHeight / 2d);
            } else {
                 throw new ConsoleIllegalArgumentException("Illegal room origin position value:"+originPos,
                                            ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                                            ConsoleErrorCode.ERR_UNKNOWN);
            }

            // The grid points satisfy the same-row and same-column checks in setRoomMappingPos: b2
            // == b1 and a3 == a1.
            mappingData.setX1(x1);
            mappingData.setY1(y1);
            a1 = 1.0;
            b1 = 1.0;
            mappingData.setA1(a1);
            mappingData.setB1(b1);

            mappingData.setX2(x2);
            mappingData.setY2(y2);
            a2 = 2.0;
            b2 = 1.0;
            mappingData.setA2(a2);
            mappingData.setB2(b2);

            mappingData.setX3(x3);
            mappingData.setY3(y3);
            a3 = 1.0;
            b3 = 2.0;
            mappingData.setA3(a3);
            mappingData.setB3(b3);

            // Set point 0 makes setRoomMappingPos use this object directly instead of re-reading
            // it from the database.
            RoomBackgroundData ret = setRoomMappingPos(mappingData);
            if (ret == null) {
                return null;
            }

            // The bounds are copied onto the result because the mapping object built here does not
            // carry them.
            ret.setRoomId(roomId);
            ret.setMinX(0);
            ret.setMinY(0);
            ret.setMaxX(maxX);
            ret.setMaxY(maxY);
            return ret;
        } finally {
            set_layout_lock.unlock();
        }
    }

    /**
     * Returns the chain of physical ancestors, nearest parent first, excluding the entity itself.
     * The walk stops at the first parent id that is 0 or negative.
     */
    public static IdName[] getEntityPath(int entityId) throws ConsoleStubException {
        List<IdName> ret = new LinkedList<>();
        int parent = entityId;

        do {
            parent = DcmStub.getPhysicalParent(parent);
            if (parent > 0) {
                IdName idName = new IdName();
                idName.setId(parent);
                idName.setName(getPropertyValue(EntityProperty.NAME, DcmStub.getEntityProperties(parent)));
                ret.add(idName);
            }
        } while (parent > 0);

        return ret.toArray(new IdName[ret.size()]);
    }

    /**
     * Same walk as getEntityPath, but each ancestor carries its entity type, name and description.
     * The type field is set to the entity type.
     */
    public static Entity[] getEntityPathEntities(int entityId) throws ConsoleStubException {
        List<Entity> ret = new LinkedList<>();
        int parent = entityId;

        do {
            parent = DcmStub.getPhysicalParent(parent);
            if (parent > 0) {
                Property[] props = DcmStub.getEntityProperties(parent);
                Entity entity = new Entity();
                entity.setId(parent);
                entity.setEntityType(getPropertyValue(EntityProperty.ENTITY_TYPE, props));
                entity.setName(getPropertyValue(EntityProperty.NAME, props));
                entity.setType(entity.getEntityType());
                entity.setDescription(getPropertyValue(EntityProperty.DESCRIPTION, props));
                ret.add(entity);
            }
        } while (parent > 0);

        return ret.toArray(new Entity[ret.size()]);
    }
    // capabilities: a ';'-separated list, compared case-insensitively

    public static boolean hasCapability(String entityCapabilities, String capability) {
        if (entityCapabilities == null || capability == null) {
            return false;
        }
        String[] caps = entityCapabilities.toLowerCase().split(";");
        capability = capability.toLowerCase();
        for (String cap : caps) {
            if (capability.equals(cap.trim())) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasMonCpuTelemetryCapability(String capabilities) {
        return DcModel.hasCapability(capabilities, "cpu telemetry");
    }

    public static boolean hasPwrMonCapability(String capabilities) {
        return DcModel.hasCapability(capabilities, "power monitoring")
                || DcModel.hasCapability(capabilities, "instant power monitoring");
    }

    public static boolean hasTempMonCapability(String capabilities) {
        return DcModel.hasCapability(capabilities, "inlet temperature monitoring");
    }

    /**
     * The mixed case here does not matter, because the comparison lowercases both sides.
     */
    public static boolean hasHealthMonCapability(String capabilities) {
        return DcModel.hasCapability(capabilities, "Health monitoring");
    }

    /**
     * An unknown task id does nothing. The cancel flag is set under the task's write lock so
     * readers of the task info see it consistently. The database update comes afterward; if it
     * fails, the failure is only logged and the in-memory flag stays set.
     */
    public static void cancelImportTask(IdRequest reqData) {
        if (ExcelImporter.importTaskInfos.containsKey(reqData.getId())) {
            ImportTaskInfo importTaskInfo = ExcelImporter.importTaskInfos.get(reqData.getId());
            try {
                importTaskInfo.lockWriteLock();
                importTaskInfo.setCancelled(true);
            } finally {
                importTaskInfo.unlockWriteLock();
            }
            try {
                DatabaseAccess.getInstance().updateImportTask(importTaskInfo);
            } catch (Exception e) {
                AppLogger.info("exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * A cabinet PDU is a RACK entity whose customized info has rackType 1. op 0 adds the racks to
     * the PDU, and op 1 removes them. Stub failures are logged and swallowed, so the method then
     * returns without changing anything.
     */
    public static void ProcessCabinetPDUMapping(CabinetPDUMappingRequset pduMapping) throws ConsoleIllegalArgumentException, ConsoleDbException {
         if(pduMapping == null ||
            pduMapping.getRackIds() == null){
            throw new ConsoleIllegalArgumentException("Invalid parameters!", -1);
         }

         try {
            //check the pdu is indeed a cabinet pdu
            String type = DcmStub.getEntityProperty(pduMapping.getPduId(), EntityProperty.ENTITY_TYPE);
            if(!type.equalsIgnoreCase(EntityType.RACK.name())){
                throw new ConsoleIllegalArgumentException("the pduId specified is not a cabinet PDU!", -1);
            }

            CustomizedInfo ci = new CustomizedInfo(DcmStub.getEntityProperty(pduMapping.getPduId(), EntityProperty.CUSTOMIZED_INFO));
            String rackTypeString = ci.GetValue("rackType");
            // A missing rackType is treated as 0, which is rejected as not a cabinet PDU. A
            // non-numeric value throws NumberFormatException.
            int rackTypeValue = (rackTypeString != "")? Integer.parseInt(rackTypeString) : 0;
            if(rackTypeValue != 1){
                throw new ConsoleIllegalArgumentException("the pduId specified is not a cabinet PDU!", -1);
            }

            switch (pduMapping.getOp()) {
                case 0:
                    DatabaseAccess.getInstance().addRacktoCabinetPDU(pduMapping.getPduId(), pduMapping.getRackIds());
                    break;
                case 1:
                    DatabaseAccess.getInstance().removeRackfromCabinetPDU(pduMapping.getPduId(), pduMapping.getRackIds());
                    break;
                default:
                    throw new ConsoleIllegalArgumentException("Invalid option for cabinet pdu mapping!", -1);
            }
        } catch (ConsoleStubException e) {
            AppLogger.warn("Fail to get cabinet pdu info from SDK with exception:"+  e.getMessage());
        }
    }

    /**
     * Lists the racks mapped to a cabinet PDU, with each rack's parent (its row) name. A stub
     * failure is logged, and the racks gathered so far are returned, possibly none.
     */
    public static CabinetPDUInfo[] getCabinetPDUMapping(int pduId) throws ConsoleDbException, ConsoleIllegalArgumentException {
        ArrayList<CabinetPDUInfo> rackDetails = new ArrayList<CabinetPDUInfo>();
         try {
            //check the pdu is indeed a cabinet pdu
            String type = DcmStub.getEntityProperty(pduId, EntityProperty.ENTITY_TYPE);
            if(!type.equalsIgnoreCase(EntityType.RACK.name())){
                throw new ConsoleIllegalArgumentException("the pduId specified is not a cabinet PDU!", -1);
            }

            CustomizedInfo ci = new CustomizedInfo(DcmStub.getEntityProperty(pduId, EntityProperty.CUSTOMIZED_INFO));
            String rackTypeString = ci.GetValue("rackType");
            int rackTypeValue = (rackTypeString != "")? Integer.parseInt(rackTypeString) : 0;
            if(rackTypeValue != 1){
                throw new ConsoleIllegalArgumentException("the pduId specified is not a cabinet PDU!", -1);
            }

            Integer[] racks = DatabaseAccess.getInstance().getRacksFromCabinetPDU(pduId)
                                                            .toArray(new Integer[0]);
            for( int rack: racks) {
                String rackName = DcmStub.getEntityProperty(rack, EntityProperty.NAME);
                int parent = DcmStub.getPhysicalParent(rack);
                String rowName = DcmStub.getEntityProperty(parent, EntityProperty.NAME);

                CabinetPDUInfo info = new CabinetPDUInfo();
                info.setRackId(rack);
                info.setRackName(rackName);
                info.setRowName(rowName);
                rackDetails.add(info);
            }
        } catch (ConsoleStubException e) {
            AppLogger.warn("Fail to get cabinet pdu info with exception:"+  e.getMessage());
        }

        return rackDetails.toArray(new CabinetPDUInfo[rackDetails.size()]);
    }

    /**
     * Lists racks in the given row that could still be attached to the PDU. The PDU itself, racks
     * already mapped to it, and other cabinet PDUs are excluded. Stub failures are logged and give
     * a partial or empty list.
     */
    public static CabinetPDUMappingResponse enumerateRacksForCabinetPDU(EnumRackForCabinetPDUReq req) throws ConsoleDbException, ConsoleIllegalArgumentException {
        CabinetPDUMappingResponse ret =new CabinetPDUMappingResponse();
        ArrayList<CabinetPDUInfo> rackDetails = new ArrayList<CabinetPDUInfo>();

        try {
            // The rack list is fetched before the PDU checks, so an invalid PDU still costs this
            // enumeration.
            int[] totalRacks = DcmStub.enumerateEntities(req.getRowId(), EntityType.RACK);
            //check the pdu is indeed a cabinet pdu
            String type = DcmStub.getEntityProperty(req.getPduId(), EntityProperty.ENTITY_TYPE);
            if(!type.equalsIgnoreCase(EntityType.RACK.name())){
                throw new ConsoleIllegalArgumentException("the pduId specified is not a cabinet PDU!", -1);
            }

            CustomizedInfo ci = new CustomizedInfo(DcmStub.getEntityProperty(req.getPduId(), EntityProperty.CUSTOMIZED_INFO));
            String rackTypeString = ci.GetValue("rackType");
            int rackTypeValue = (rackTypeString != "")? Integer.parseInt(rackTypeString) : 0;
            if(rackTypeValue != 1){
                throw new ConsoleIllegalArgumentException("the pduId specified is not a cabinet PDU!", -1);
            }

            ArrayList<Integer> associatedRacks =
                    DatabaseAccess.getInstance().getRacksFromCabinetPDU(req.getPduId());
            for( int rack: totalRacks) {
                if(rack != req.getPduId() &&                    //filter the pdu out
                    !associatedRacks.contains(rack) &&          //filter out existing racks
                    !DcModel.isCabinetPDU(rack)) {              //filter out cabinet pdu's
                    CabinetPDUInfo info = new CabinetPDUInfo();
                    info.setRackId(rack);
                    info.setRackName(DcmStub.getEntityProperty(rack, EntityProperty.NAME));
                    rackDetails.add(info);
                }
            }
        } catch (ConsoleStubException e) {
            AppLogger.warn("Fail to enumerate rack info for cabinet pdu with exception:"+  e.getMessage());
        }

        ret.setRacks(rackDetails.toArray(new CabinetPDUInfo[rackDetails.size()]));
        return ret;
    }

    public static boolean isCabinetPDU(int entityId) {
        try{
            String type = DcmStub.getEntityProperty(entityId, EntityProperty.ENTITY_TYPE);
            if(!type.equalsIgnoreCase(EntityType.RACK.name()))
                return false;
            CustomizedInfo ci = new CustomizedInfo(DcmStub.getEntityProperty(entityId, EntityProperty.CUSTOMIZED_INFO));
            String rackTypeString = ci.GetValue("rackType");
            // An empty rackType counts as 0, meaning not a cabinet PDU. A non-numeric value throws
            // NumberFormatException, which this catch clause does not handle.
            int rackTypeValue = rackTypeString != "" ? Integer.parseInt(rackTypeString) : 0;
            // Only rackType 1 marks a rack as a cabinet PDU.
            if(rackTypeValue == 1)
                return true;
            else
                return false;
        }
        catch(ConsoleStubException e){
            AppLogger.error("Try to check cabinet pdu with exception:" + e.getMessage());
            return false;
        }
    }

    public static boolean isCabinetPDU(Property[] props){
        try {
            EntityType entityType = EntityType.valueOf(getPropertyValue(EntityProperty.ENTITY_TYPE, props));
            if(entityType != EntityType.RACK)
                return false;

            CustomizedInfo ci = new CustomizedInfo(getPropertyValue(EntityProperty.CUSTOMIZED_INFO, props));
            String rackTypeString = ci.GetValue("rackType");
            int rackTypeValue = rackTypeString != "" ? Integer.parseInt(rackTypeString) : 0;
            if(rackTypeValue == 1)
                return true;
            else
                return false;
        }
        catch(Exception e){
            AppLogger.error("Try to check cabinet pdu with exception:" + e.getMessage());
            return false;
        }
    }

    /**
     * Returns 0 when slotOrder is missing or not an integer.
     */
    public static int getRackSlotOrder(Property[] props) {
        try {
            CustomizedInfo ci = new CustomizedInfo(getPropertyValue(EntityProperty.CUSTOMIZED_INFO, props));
            String slotOrderStr = ci.GetValue("slotOrder");
            return Integer.parseInt(slotOrderStr);
        } catch (Exception e) {
            AppLogger.trace("Try to parse with slot order string with exception:" + e.getMessage());
            return 0;
        }
    }

    public static EntityCapabilityInfo getEntityCapabilityInfo(int entityId) throws ConsoleStubException, ConsoleDbException {
        EntityCapabilityInfo ret = new EntityCapabilityInfo();
        Property[] entityProp = DcmStub.getEntityProperties(entityId);
        EntityType entityType = EntityType.valueOf(getPropertyValue(EntityProperty.ENTITY_TYPE, entityProp));
        boolean isCabinetPDU = isCabinetPDU(entityProp);
        if (entityType == EntityType.NODE) {
            String nodeCapability = getPropertyValue(EntityProperty.CAPABILITIES, entityProp);
            //check the humidity capability
            if(containsHumidityCap(nodeCapability)){
                ret.setHasHumidity(true);
            }

            //set inventory info capability
            ret.setHasInventoryCap(containsInventoryCap(nodeCapability));

            //set cups capability
            ret.setHasCUPsCap(containsCUPSCap(nodeCapability));

            //set health capability
            ret.setHasHealthCap(containsHealthCap(nodeCapability));

            // set sel log fetching capability
            ret.setHasSELLogFetchingCap(containsSELLogFetchingCap(nodeCapability));

            // If no CUPS capability is reported, it is still enabled when the last hour of
            // CPU_UTIL trending data holds any non-negative point. Negative values mean no data.
            if (!ret.isHasCUPSCap()) {
                // no CUPS monitoring capability reported: enable it if CPU utilization data is available
                GetTrendingDataRequestData request = new GetTrendingDataRequestData();
                request.setEntityId(entityId);
                request.setIsPower(false);
                request.setTimeType("1hour");
                request.setTimePage(1);

                request.setDataTypes(new String[]{"CPU_UTIL"});
                GetTrendingDataResponseData resp = DataAccess.getTrendingData(request);
                // Assumes the response holds at least one data series, since only index 0 is read.
                for(int i = 0; i< resp.getDatas()[0].getPtDatas().length; i++){
                    if(resp.getDatas()[0].getPtDatas()[i].getValue64() >= 0){
                        ret.setHasCUPsCap(true);
                        break;
                    }
                }
            }

        } else {
            // For non-node entities, humidity is true if any node found under the entity, at any
            // depth, reports it.
            if (entityType == EntityType.ENCLOSURE) {
                String chassisCapability = getPropertyValue(EntityProperty.CAPABILITIES, entityProp);
                ret.setHasHealthCap(containsHealthCap(chassisCapability));
                ret.setHasInventoryCap(containsInventoryCap(chassisCapability));
            }

            EntityDetailedInfo[] entitiesInfo = DcmStub.enumerateEntitiesWithDetailsRecursively(entityId, EntityType.NODE);
            for (EntityDetailedInfo detailInfo : entitiesInfo) {
                Property[] nodeProp = detailInfo.getEntityProperty();
                String nodeCapability = getPropertyValue(EntityProperty.CAPABILITIES, nodeProp);
                //check the humidity capability
                if(containsHumidityCap(nodeCapability)){
                    ret.setHasHumidity(true);
                }
            }
        }

        //check the if it contains smart data
        if (SmartMonitorManager.getInstance().getLatestSmartData(entityId) != null) {
            ret.setHasSmartCap(true);
        }

        try {
            // A cabinet PDU is modeled as a rack but gets no rack view. Nodes and enclosures get
            // one only if some ancestor is a rack.
            if (entityType == EntityType.RACK && !isCabinetPDU) {
                ret.setHasVisualRackCap(true);
            } else if (entityType == EntityType.NODE || entityType == EntityType.ENCLOSURE) {
                int parentRackId = getParentRack(entityId);
                if (parentRackId > 0) {
                    ret.setHasVisualRackCap(true);
                }
            }
        } catch (Exception e) {
            AppLogger.warn("Failed to set visual rack capability:" + e.getMessage());
        }
        return ret;
    }

    /**
     * Get ancestor rack of the input entity ID. If not found or problem occurs, return -1.
     * @param entityId
     *          Id of target entity we want to get ancestor rack of.
     * @return  ID of matched parent rack. Otherwise, return -1.
     */
    private static int getParentRack(int entityId) {
        try {
            int parentId = entityId;
            // Walks up the physical parents starting from the entity itself, and stops when a
            // parent id is not positive.
            do {
                Property[] parentProp = DcmStub.getEntityProperties(parentId);
                EntityType parentType = EntityType.valueOf(getPropertyValue(EntityProperty.ENTITY_TYPE, parentProp));
                if (parentType == EntityType.RACK) {
                    return parentId;
                }
                parentId = DcmStub.getPhysicalParent(parentId);
            } while (parentId > 0);
        } catch (ConsoleStubException e) {
            AppLogger.warn("getParentRack:" + e.getMessage());
        }
        return -1;
    }

    /**
     * Check if the input capability string contains a Humidity capability.
     */
    private static boolean containsHumidityCap(String capString) throws ConsoleStubException {
        // Capabilities are a ";"-separated list matched whole and ignoring case, so surrounding
        // spaces prevent a match.
        String[] capabilities = capString.split(";");
        for (String cap : capabilities) {
            if (cap.equalsIgnoreCase("Humidity monitoring")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if the input capability string contains a inventory info capability.
     */
    public static boolean containsInventoryCap(String capString) throws ConsoleStubException {
        String[] capabilities = capString.split(";");
        for (String cap : capabilities) {
            // CPU telemetry also counts as inventory capability.
            if (cap.equalsIgnoreCase("Inventory information monitoring") ||
                    cap.equalsIgnoreCase("CPU telemetry")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if the input capability string contains a CUPS capability.
     */
    private static boolean containsCUPSCap(String capString) throws ConsoleStubException {
        String[] capabilities = capString.split(";");
        for (String cap : capabilities) {
            if (cap.equalsIgnoreCase("CUPS monitoring")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if the input capability string contains sel log fetching capability.
     */
    private static boolean containsSELLogFetchingCap(String capString) throws ConsoleStubException {
        String[] capabilities = capString.split(";");
        for (String cap : capabilities) {
            if (cap.equalsIgnoreCase("Sel log fetching")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if the input capability string contains the Node health capability.
     */
    public static boolean containsHealthCap(String capString) {
        String[] capabilities = capString.split(";");
        for (String cap : capabilities) {
            if (cap.equalsIgnoreCase(NodeCapabilityType.MONITORING_HEALTH_CAPABILITY.getDescription())) {
                return true;
            }
        }
        return false;
    }

    public static SSDDetailData[] getSmartData(int id) {
        return SmartMonitorManager.getInstance().getLatestSSDData(id);
    }

    public static JobResponse sortAndPageDevicesByCustomField(Device[] devices, CriteriaDescriptor cd) throws ConsoleIllegalArgumentException, ConsoleStubException {
        Device[] allDevices = null;
        SortDescriptor[] sortFields = cd.getSortObj();
        // With no sort field the devices are paged in their given order.
        if (sortFields.length > 0) {
            String field = sortFields[0].getField();
            // Custom attribute fields are marked by a trailing "*", which is stripped before
            // looking up the definition by name, ignoring case.
            if (!field.endsWith("*")) {
                throw new ConsoleIllegalArgumentException("not custom attribute", -1);
            }
            CustomAttributeDef[] allFields = DcmStub.enumerateCustomAttributes(true);
            String pureField = field.substring(0, field.lastIndexOf("*"));
            CustomAttributeDef fieldDef = getCustomizedFieldDef(pureField, allFields);
            if (fieldDef == null) {
                throw new ConsoleIllegalArgumentException("not custom attribute", -1);
            }
            allDevices = Arrays.stream(devices).
                    sorted((d1, d2) -> {
                        int order = compareCustomizedFields(d1, d2, fieldDef);
                        // Order 1 means ascending; any other value reverses the comparison.
                        return (sortFields[0].getOrder() == 1) ? order : -order;
                    }).toArray(Device[]::new);
        }
        if(allDevices == null){
            allDevices = devices;
        }
        PaginationDescriptor pd = cd.getPaginationObj();
        JobResponse jobResponse = writeDevices2Response(allDevices, pd);
        return jobResponse;
    }

    private static CustomAttributeDef getCustomizedFieldDef(String name, CustomAttributeDef[] allFields) throws ConsoleStubException {
        for (CustomAttributeDef fieldDef : allFields) {
            if (fieldDef.getName().equalsIgnoreCase(name)) {
                return fieldDef;
            }
        }
        return null;
    }

    /**
     * Comparator over one custom attribute. A device without a custom value map or without a value
     * for this attribute compares as smaller, and d1 is checked before d2, so two devices that
     * both lack a value each compare smaller than the other. Values are keyed by the attribute id
     * written as a decimal string.
     */
    private static int compareCustomizedFields(Device d1, Device d2, CustomAttributeDef fieldDef) {
        Map<String, String> fieldValues = d1.getCustomValues();
        if (fieldValues == null) {
            return -1;
        }
        String fieldValue1 = fieldValues.get("" + fieldDef.getId());
        if (fieldValue1 == null) {
            return -1;
        }
        fieldValues = d2.getCustomValues();
        if (fieldValues == null) {
            return 1;
        }
        String fieldValue2 = fieldValues.get("" + fieldDef.getId());
        if (fieldValue2 == null) {
            return 1;
        }
        // A new format is made per call because SimpleDateFormat keeps mutable state and the
        // comparator may run many times.
        SimpleDateFormat customAttrDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        switch (fieldDef.getType()) {
            case Date:
                Date date1;
                try {
                    date1 = customAttrDateFormat.parse(fieldValue1);
                } catch (ParseException e) {
                    // An unparseable first date sorts before the other device, and an unparseable
                    // second date after it.
                    return -1;
                }
                Date date2;
                try {
                    date2 = customAttrDateFormat.parse(fieldValue2);
                } catch (ParseException e) {
                    return 1;
                }
                if (date1 == null || date2 == null) {
                    return -1;
                }
                return date1.compareTo(date2);
            case Number:
                // Number values are parsed with no try block, so a non-numeric value throws
                // NumberFormatException out of the sort.
                double dValue1 = Double.parseDouble(fieldValue1);
                double dValue2 = Double.parseDouble(fieldValue2);
                return (dValue1>dValue2) ? 1 : (dValue1 == dValue2) ? 0 : -1;
            default:
                // Text and other types use case-sensitive lexical order.
                return fieldValue1.compareTo(fieldValue2);
        }
    }

    /**
     * Turns a request string into the stored type: a Date, a Double, or the string itself. An
     * empty number string becomes null, but an empty date string throws ParseException.
     */
    private static Object covertValueByCustomAttributeType(CustomAttributeType type, String value) throws ParseException {
        switch (type) {
            case Date:
                return new SimpleDateFormat("yyyy-MM-dd").parse(value);
            case Number:
                if (!value.isEmpty()) {
                    return Double.parseDouble(value);
                } else {
                    return null;
                }
            default:
                return value;
        }
    }

    /**
     * Reverse of covertValueByCustomAttributeType. Numbers are written with up to ten fraction
     * digits and no grouping, e.g. 2.5 becomes "2.5" and 3.0 becomes "3".
     */
    private static String customAttributesToString(CustomAttributeType type, Object value) throws ParseException {
        switch (type) {
            case Date:
                return new SimpleDateFormat("yyyy-MM-dd").format((Date)value);
            case Number:
                if (value != null) {
                    return customAttrNumberFormat.format(value);
                } else {
                    return null;
                }
            default:
                return value.toString();
        }
    }

    private static CustomAttributeDef getCustomAttributeDefById(int id, CustomAttributeDef[] allFields) {
        for (CustomAttributeDef fieldDef : allFields) {
            if (fieldDef.getId() == id) {
                return fieldDef;
            }
        }
        return null;
    }

    /**
     * Keys are attribute ids written as decimal strings. A key that is not an integer throws
     * NumberFormatException, and ids with no matching definition are dropped.
     */
    public static Map<Integer, Object> convertCusomAttributesFromReq(Map<String, String> customAttributesFromReq) throws ConsoleStubException {
        Map<Integer, Object> resultMap = new HashMap<>();
        CustomAttributeDef[] allFields = DcmStub.enumerateCustomAttributes(true);
        if (customAttributesFromReq != null && !customAttributesFromReq.isEmpty()) {
            for (String idString : customAttributesFromReq.keySet()) {
                Integer id = Integer.valueOf(idString);
                CustomAttributeDef def = getCustomAttributeDefById(id, allFields);
                Object value = customAttributesFromReq.get(id.toString());
                if (def != null) {
                    Object v;
                    try {
                        // Both a null value and the literal text "null" are stored as a null
                        // value. An unparseable value is also stored as null rather than failing
                        // the whole request.
                        v = (value != null && !"null".equals(value.toString())) ? covertValueByCustomAttributeType(def.getType(), value.toString()) : null;
                    } catch (ParseException e) {
                        v = null;
                    }
                    resultMap.put(id, v);
                }
            }
        }
        return resultMap;
    }

    private static Map<String, String> convertCusomAttributeFromDcmStub(Map<Integer, Object> customAttributesFromDcmStub) throws ConsoleStubException {
        Map<String, String> resultMap = new HashMap<>();
        CustomAttributeDef[] allFields = DcmStub.enumerateCustomAttributes(true);
        if (customAttributesFromDcmStub != null && !customAttributesFromDcmStub.isEmpty()) {
            for (Integer id : customAttributesFromDcmStub.keySet()) {
                CustomAttributeDef def = getCustomAttributeDefById(id, allFields);
                // Attributes with a null value or no definition are left out of the result, not
                // mapped to null.
                if (def != null && customAttributesFromDcmStub.get(id) != null) {
                    String v;
                    try {
                        v = customAttributesToString(def.getType(), customAttributesFromDcmStub.get(id));
                    } catch (ParseException e) {
                        v = null;
                    }
                    resultMap.put(id.toString(), v);
                }
            }
        }
        return resultMap;
    }

    public static JobResponse sortAndPageDevicesByTenantUser(Device[] devices, CriteriaDescriptor cd) throws ConsoleException {
        Device[] allDevices = null;
        SortDescriptor[] sortFields = cd.getSortObj();
        if (sortFields.length > 0) {
            String field = sortFields[0].getField();
            // Only the "tenantId" field is accepted here; any other sort field is rejected.
            if (!field.equals("tenantId")) {
                throw new ConsoleIllegalArgumentException("NO tenant_sorting_field found", -1);
            }
            UserInfo[] users = UserMgmtHandler.getUsers();
            Map<Integer, String> userMap = new HashMap<>();
            for (UserInfo user : users) {
                // type 4: tenant users
                if (user.getType() == 4) {
                    userMap.put(user.getId(), user.getName());
                }
            }
            allDevices = Arrays.stream(devices).
                    sorted((d1, d2) -> {
                        int order = compareTenantUserField(d1, d2, userMap);
                        // Order 1 means ascending; any other value reverses the comparison.
                        return (sortFields[0].getOrder() == 1) ? order : -order;
                    }).toArray(Device[]::new);
        }
        if (allDevices == null) {
            allDevices = devices;
        }
        PaginationDescriptor pd = cd.getPaginationObj();
        JobResponse jobResponse = writeDevices2Response(allDevices, pd);
        return jobResponse;
    }

    /**
     * Comparator by tenant user name. A negative tenant id, or an id not among the tenant users,
     * compares as smaller, with d1 checked before d2.
     */
    private static int compareTenantUserField(Device d1, Device d2, Map<Integer, String> userMap) {
        int tentantId1 = d1.getTenantId();
        if (tentantId1 < 0) {
            return -1;
        }
        int tenantId2 = d2.getTenantId();
        if (tenantId2 < 0) {
            return 1;
        }
        String tenantUserName1 = userMap.get(tentantId1);
        if (tenantUserName1 == null) {
            return -1;
        }
        String tenantUserName2 = userMap.get(tenantId2);
        if (tenantUserName2 == null) {
            return 1;
        }
        return tenantUserName1.compareTo(tenantUserName2);
    }

    private static JobResponse writeDevices2Response(Device[] allDevices, PaginationDescriptor pd) throws ConsoleIllegalArgumentException {
        // Pages are zero-based; a negative page or a page size of zero or less is rejected before
        // any division by itemsPerPage.
        int currentPage = pd.getCurrentPage();
        int itemsPerPage = pd.getRowCountPerPage();
        if (currentPage < 0 || itemsPerPage <= 0) {
            throw new ConsoleIllegalArgumentException("invalid pagination parameter", -1);
        }
        // Ceiling division, e.g. 25 devices at 10 per page gives 2 full pages plus a remainder, so
        // 3 pages.
        int totalPageCount = allDevices.length / itemsPerPage;
        if (allDevices.length % itemsPerPage != 0) {
            totalPageCount++;
        }
        // A page past the end is clamped to the last page, e.g. page 7 of 3 pages becomes page 2.
        // With no devices the page is left as requested and the result is empty.
        if (currentPage >= totalPageCount && totalPageCount > 0) {
            currentPage = totalPageCount - 1;
        }
        LinkedList<Device> ret = new LinkedList<>();
        int start = currentPage * itemsPerPage;
        // Stops at the array end, so the last page may hold fewer than itemsPerPage devices.
        for (int i = start; i < start + itemsPerPage && i < allDevices.length; i++) {
            ret.add(allDevices[i]);
        }
        JobResponse jobResponse = new JobResponse();
        CriteriaDescriptor crDes = new CriteriaDescriptor();
        PaginationDescriptor rPgDes = new PaginationDescriptor();
        rPgDes.setRowCountPerPage(itemsPerPage);
        rPgDes.setCurrentPage(currentPage);
        // The total is the count before paging, so callers can compute the page count themselves.
        rPgDes.setTotalItemsCount(allDevices.length);
        crDes.setPaginationObj(rPgDes);
        jobResponse.setCriteriaObj(crDes);
        jobResponse.setResponseObj(ret.toArray(new Device[ret.size()]));
        return jobResponse;
    }

    /**
     * Each licensed device counts as one. Exempt processors are not counted.
     */
    public static void addLicensedDevice(EntityDiscoverInfo entityDiscoverInfo) throws ConsoleInvalidLicenseException {
        if (isLicenseExempt(entityDiscoverInfo.getProcessorType())) {
            return;
        }
        LicenseManager.addLicensedDevice(1);
    }

    public static boolean addLicensedDevice(int deviceId) throws ConsoleInvalidLicenseException,ConsoleStubException {
        if(!needLicense(deviceId)){
            return false;
        }
        LicenseManager.addLicensedDevice(1);
        return true;
    }

    /**
     * Unmanaged devices never take a license, and the return value tells whether one was taken.
     */
    public static boolean addLicensedDevice(boolean isUnmanaged, String processorType) throws ConsoleInvalidLicenseException,ConsoleStubException {
        if(isUnmanaged){
            return false;
        }
        if (isLicenseExempt(processorType)) {
            return false;
        }
        LicenseManager.addLicensedDevice(1);
        return true;
    }

    public static void removeLicensedDevice(int deviceId) throws ConsoleStubException {
        if(!needLicense(deviceId)){
            return;
        }
        LicenseManager.removeLicensedDevice(1);
    }

    /**
     * Removes count licenses without checking any device, so the caller must pass only devices
     * that were counted.
     */
    public static void removeLicensedDeviceCount(int count) throws ConsoleStubException {
        LicenseManager.removeLicensedDevice(count);
    }

    /**
     * Dummy-connector devices need no license. If the processor type cannot be read, a license is
     * required.
     */
    public static boolean needLicense(int deviceId) throws ConsoleStubException {
        String connector = DcmStub.getEntityProperty(deviceId, EntityProperty.CONNECTOR_NAME);
        if(connector != null && !connector.isEmpty() &&
                connector.toLowerCase().startsWith("com.intel.dcm.plugin.dummy")){
            return false;
        }
        try {
            String processorType = DcmStub.getEntityProperty(deviceId, EntityProperty.MGMT_PROCESSOR_TYPE);
            if (!isLicenseExempt(processorType)) {
                return true;
            }
        }catch(ConsoleStubException e){
            // processor type property not available: the device still needs a license
            return true;
        }
        return false;
    }

    private static boolean isLicenseExempt(String processorType){
        // Any processor type containing "RMM4", or exactly "Intel OpenBMC", is exempt. A null type
        // is never exempt.
        return processorType != null &&
                ( processorType.contains("RMM4") || processorType.equals("Intel OpenBMC") );
    }

    public static void setOutletStatusOnPDU(OutletStatusOnPDU reqData, String user) throws ConsoleStubException {
        int pduId = reqData.getPduId();
        String[] states = DcmStub.getOutletState(pduId);
        OutletStatus[] outlets = reqData.getOutlet();
        Map<Integer, Integer> outId2Status = new HashMap<>();
        if(outlets!=null) {
            for (OutletStatus os : outlets) {
                // If an outlet id is repeated, the first requested status wins.
                outId2Status.putIfAbsent(os.getOutletId(), os.getStatusId());
            }
        }
        // Outlet ids are one-based: state index pos is outlet pos + 1. Status -1 turns an outlet
        // off and 1 turns it on, and only outlets whose current state differs are switched and
        // logged.
        for (int pos = 0; pos < states.length; pos++) {
            if ("on".equalsIgnoreCase(states[pos]) && outId2Status.containsKey(pos + 1) && outId2Status.get(pos + 1) == -1) {
                DcmStub.powerOffOutlet(pduId, pos + 1);
                ActionLogger.logActionWithOutletInfo(user, "power off outlet", reqData.getPduId(), pos + 1);
            } else if ("off".equalsIgnoreCase(states[pos]) && outId2Status.containsKey(pos + 1) && outId2Status.get(pos + 1) == 1) {
                DcmStub.powerOnOutlet(pduId, pos + 1);
                ActionLogger.logActionWithOutletInfo(user, "power on outlet", reqData.getPduId(), pos + 1);
            }
        }
    }

    public static OutletStatusOnPDU getOutletStatusOnPDU(int pduId)
        throws ConsoleStubException, ConsoleIllegalArgumentException
    {
        Property[] properties = DcmStub.getEntityProperties(pduId);
        if (!hasCapability(getPropertyValue(EntityProperty.CAPABILITIES, properties), "Outlet state monitoring")) {
            throw
                new ConsoleIllegalArgumentException("OUTLET_STATEMGNT_UNSUPPORTED",
                                                    ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                                                    ConsoleErrorCode.ERR_UNKNOWN);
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
        throw new ConsoleStubException(ConsoleResource.getMessage("ec_fail_communicate_device"), ConsoleErrorCode.ERR_SDK, 0L);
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
