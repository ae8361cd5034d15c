/*
 * Collects device health data from the DCM stub and reshapes it into per-device fault lists,
 * per-component and per-category counts, health-state tallies and CSV exports. Component names map
 * to categories through a table that init builds lazily from configuration, and statuses are
 * merged by a priority table built in the same step. Unhealthy devices flow from
 * getUnhealthyServerList through createEntityWithComponentFault, which fills entity properties and
 * relabels acknowledged components; from there they feed the category view or the per-type CSV
 * export. Each caller of mergeStatus here first calls getCategoryFromComponet for the same item,
 * which runs init, so the priority map exists when it is read. Failure-indicator statistics are
 * sorted by failure ratio and exported with the addresses of affected devices.
 */
package com.intel.console.server.serverComponentFaults;

import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.FilterDescriptor;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.SortDescriptor;
import com.intel.console.server.bean.dataAccess.CategoryHealthData;
import com.intel.console.server.bean.dataAccess.DeviceWithCategoryFault;
import com.intel.console.server.bean.dataAccess.DeviceWithComponentFault;
import com.intel.console.server.bean.dataAccess.GetDeviceHealthStatResponse;
import com.intel.console.server.bean.dataAccess.ServerCategoryFaultStat;
import com.intel.console.server.bean.dataAccess.ServerCategoryFaultStatById;
import com.intel.console.server.bean.dataAccess.ServerComponentFault;
import com.intel.console.server.bean.dataAccess.ServerComponentFaultStat;
import com.intel.console.server.bean.dataAccess.ServerComponentFaultStatById;
import com.intel.console.server.bean.dataAccess.ServerHealthData;
import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.bean.event.UnhealthyAcknowledgedData;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.dcModeling.EntityFullPath;
import com.intel.console.server.dcModeling.EntityUtil;
import com.intel.console.server.event.EventReqHandler;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.ConsoleUtility;
import com.intel.console.server.global.DeviceType;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.datamanagement.CriteriaObjHandler;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.tenantServer.dcModeling.TenantDcModel;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.FailureIndicatorBasedOn;
import com.intel.dcm.api.constants.FailureType;
import com.intel.dcm.api.helpers.EntityFailureRecord;
import com.intel.dcm.api.helpers.FailureStatisticData;
import com.intel.dcm.api.helpers.HealthData;
import com.intel.dcm.api.helpers.HealthRawData;
import com.intel.dcm.intf.plugin.helpers.ComponentFaultHelper;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class ServerComponentFaults extends ServerComponentFaultsGeneral {
    /**
     * Maps an upper-case status to its rank, and mergeStatus keeps the higher-ranked status. It
     * stays null until init runs, and any status not listed ranks 0.
     */
    private static ConcurrentHashMap<String, Integer> statusPriorityMap = null;
    /**
     * Maps a component name to its category name, filled by init from the COMPONENT_CATEGORY
     * property. A component that is not listed is treated as its own category.
     */
    private static ConcurrentHashMap<String, String> component2CategoryMap = null;
    /**
     * Volatile so that a thread which reads true outside the lock also sees both maps, because
     * init assigns them before it writes true.
     */
    private static volatile boolean inited = false;
    private static final Object initLock = new Object();
    /**
     * Connector class name whose devices are reported as unmanaged chassis whatever device type
     * they declare.
     */
    private static final String DUMMY_ENCLOSURE_PLUGIN = "com.intel.dcm.plugin.DummyEnclosurePlugin";

    /**
     * Lists unhealthy entities whose physical ancestry reaches dcId, each with its name, path and
     * a description built from its faulty components. For example, faults on FAN and PSU give
     * "FAN: d1.PSU: d2.". An entity with no component that isFaultComponent accepts is still
     * listed, with an empty description.
     */
    public static ArrayList<ServerHealthData> getUnhealthyEntityData(int dcId) throws ConsoleStubException {
        ArrayList<ServerHealthData> tmpList = new ArrayList<>();
        HealthData[] healthData = DcmStub.getLatestUnhealthyEntityData();
        // A null or empty result from the stub yields an empty list, never null.
        if (healthData == null || healthData.length < 1) {
            return tmpList;
        }

        for (HealthData data : healthData) {
            int entityId = data.getEntityId();
            // For DATACENTER, getEntityRelation walks physical parents. A dcId of -1 accepts any
            // entity whose chain reaches the root.
            if (!getEntityRelation(EntityType.DATACENTER, dcId, entityId)) {
                continue;
            }
            String entityName = DcmStub.getEntityProperty(entityId, EntityProperty.NAME);
            EntityFullPath fullPath = DcModel.getFullPath(entityId);
            HealthRawData[] hData = data.getHealthRawData();
            String desc = "";
            if (hData != null && hData.length > 0) {
                for (HealthRawData h : hData) {

                    if (isFaultComponent(h)) {
                        desc = desc + h.getComponentname() + ": " + h.getDesc() + ".";
                    }
                }
            }
            tmpList.add(new ServerHealthData(entityId, entityName, fullPath.entityPath, desc, fullPath.pathString));
        }

        return tmpList;
    }

    public static DeviceWithCategoryFault[] getUnhealthyServerListInCategory(boolean hideAcknowledged) throws ConsoleStubException {
        List<DeviceWithComponentFault> results = getUnhealthyServerList(hideAcknowledged);
        if (results == null)
            return null;
        // A null device in the source list becomes a null element in the returned array.
        DeviceWithCategoryFault[] cetegoryFaults = results.stream().map((compFault) -> {
            if (compFault == null)
                return null;
            DeviceWithCategoryFault cetegoryFault = new DeviceWithCategoryFault();
            cetegoryFault.setAssetTag(compFault.getAssetTag());
            cetegoryFault.setDeviceType(compFault.getDeviceType());
            cetegoryFault.setEntityDesc(compFault.getEntityDesc());
            cetegoryFault.setEntityId(compFault.getEntityId());
            cetegoryFault.setEntityLocation(compFault.getEntityLocation());
            cetegoryFault.setEntityName(compFault.getEntityName());
            cetegoryFault.setEntityPath(compFault.getEntityPath());
            cetegoryFault.setEntityPathStr(compFault.getEntityPathStr());

            // Raw entries are grouped by category in a HashMap, so the order of categories in the
            // result is unspecified.
            HashMap<String, List<HealthRawData>> healthDataByCategory = new HashMap<>();
            HealthRawData[] healthData = compFault.getHealthData();
            // A device built without raw data gets no categories.
            for (int i = 0; healthData != null && i < healthData.length; i++) {
                HealthRawData healthRawData = healthData[i];
                String component = healthRawData.getComponentname();
                // The category lookup runs init, so the priority map that mergeStatus needs below
                // is in place before the first merge.
                String category = ServerComponentFaults.getCategoryFromComponet(component);
                List<HealthRawData> rawDataList = healthDataByCategory.get(category);
                if (rawDataList == null) {
                    rawDataList = new LinkedList<>();
                    healthDataByCategory.put(category, rawDataList);
                }
                rawDataList.add(healthRawData);
            }
            List<CategoryHealthData> categoryHealthDatas = new ArrayList<>(healthDataByCategory.size());
            for (Map.Entry<String, List<HealthRawData>> entry : healthDataByCategory.entrySet()) {
                String categoryName = entry.getKey();
                List<HealthRawData> healthRawDataList = entry.getValue();
                // A category counts as acknowledged only if every one of its entries has the
                // exact, case-sensitive status "ACKNOWLEDGED". A single WARNING entry clears the
                // flag.
                boolean categoryAcked = true;
                for (HealthRawData hrd : healthRawDataList) {
                    if (!hrd.getStatus().equals("ACKNOWLEDGED")) {
                        categoryAcked = false;
                        break;
                    }
                }
                // The status starts empty, which ranks 0, and is then raised by mergeStatus. For
                // example, WARNING then ERROR goes "" to WARNING (80) to ERROR (100). If every
                // entry has an unranked status, ties keep the earlier value, so the status stays
                // "".
                CategoryHealthData categoryHealthData = new CategoryHealthData(categoryName, "", entry.getValue(), categoryAcked);
                for (HealthRawData healthRawData : categoryHealthData.getHealthData()) {
                    categoryHealthData.setStatus(ServerComponentFaults.mergeStatus(categoryHealthData.getStatus(), healthRawData.getStatus()));
                }
                categoryHealthDatas.add(categoryHealthData);
            }
            cetegoryFault.setCategoryHealthData(categoryHealthDatas);
            return cetegoryFault;
        }).toArray(DeviceWithCategoryFault[]::new);
        return cetegoryFaults;
    }

    /**
     * Passing -1 as the tenant id turns off the owner filter, because
     * createEntityWithComponentFault only filters on ids of 0 or more.
     */
    public static ArrayList<DeviceWithComponentFault> getUnhealthyServerList(boolean hideAcknowledged) throws ConsoleStubException {
        return getUnhealthyServerList(hideAcknowledged, -1);
    }

    /**
     * Builds one DeviceWithComponentFault per unhealthy entity. Entities in the acknowledged set
     * are skipped when hideAcknowledged is true, and entities that fail the tenant filter are
     * dropped. Any exception inside the try is logged at debug level, and the devices collected so
     * far are returned, so a failure partway through gives a partial list rather than an error.
     */
    public static ArrayList<DeviceWithComponentFault> getUnhealthyServerList(boolean hideAcknowledged, int tenantUserId) throws ConsoleStubException {
        ArrayList<DeviceWithComponentFault> ret = new ArrayList<DeviceWithComponentFault>();
        try {
            HealthData[] healthData = DcmStub.getLatestUnhealthyEntityData();
            if (healthData == null || healthData.length < 1) {
                return ret;
            }

            // The acknowledgement lookup runs once for the whole batch, and the per-entity checks
            // below read from its result.
            UnhealthyAcknowledgedData unhealthyAcknowledgedEntityIds = EventReqHandler.getUnhealthyAcknowledgedEntityIds(healthData);
            HashSet<Integer> acknowledgedSet = unhealthyAcknowledgedEntityIds.getAcknowledgedSet();
            HashMap<Integer, HashSet<String>> acknowledgedCompnentMap = unhealthyAcknowledgedEntityIds.getAcknowledgedCompnentMap();
            for (HealthData data : healthData) {
                int entityId = data.getEntityId();
                if (hideAcknowledged && acknowledgedSet.contains(entityId)) {
                    continue;
                }

                // This is null when the entity has no acknowledged components.
                // createEntityWithComponentFault checks for null before using it.
                HashSet<String> ackedComponentSet = acknowledgedCompnentMap.get(entityId);

                DeviceWithComponentFault server = createEntityWithComponentFault(data, tenantUserId, ackedComponentSet);
                if (server != null) {
                    ret.add(server);
                }
            }
        } catch (Exception e) {
            AppLogger.debug("Exception in get unhealth server list " + e.getMessage());
        }
        return ret;
    }

    /**
     * Builds the device record from a single property fetch: name, description, U location,
     * display type, path, asset tag, and raw health data. Acknowledged components are relabelled
     * on the HealthRawData objects taken from data. It returns null only when a tenant id of 0 or
     * more does not match the device owner.
     */
    private static DeviceWithComponentFault createEntityWithComponentFault(HealthData data, int tenantUserId, HashSet<String> ackedComponentSet)
            throws ConsoleStubException {
        int entityId = data.getEntityId();
        HealthRawData[] hData = data.getHealthRawData();

        DeviceWithComponentFault device = new DeviceWithComponentFault();

        device.setEntityId(entityId);

        // The one property array is reused for every field below, which avoids one stub call per
        // property. The asset tag is the exception and is fetched separately.
        Property[] props = DcmStub.getEntityProperties(entityId);
        String entityName = EntityUtil.getEntityProperty(props, EntityProperty.NAME);
        device.setEntityName(entityName);
        String deviceType = EntityUtil.getEntityProperty(props, EntityProperty.DEVICE_TYPE);
        String entityDesc = EntityUtil.getEntityProperty(props, EntityProperty.DESCRIPTION);
        device.setEntityDesc(entityDesc != null ? entityDesc : "");
        String locationStr = EntityUtil.getEntityProperty(props, EntityProperty.LOCATION);
        // A missing or empty location becomes -1, which the CSV export reads as having no U slot.
        // A non-numeric value makes Integer.parseInt throw, and the caller's catch ends the batch
        // early.
        if (locationStr != null && !locationStr.isEmpty())
            device.setEntityLocation(Integer.parseInt(locationStr));
        else
            device.setEntityLocation(-1);
        if (tenantUserId >= 0) {
            // The owner tag is "ownerid", then U+2800, then the decimal id, which must be the
            // tenant's exactly: id 1 does not match an entity tagged for id 12.
            String customizedInfo = EntityUtil.getEntityProperty(props, EntityProperty.CUSTOMIZED_INFO);
            if (customizedInfo == null || TenantDcModel.getDeviceOwnerId(customizedInfo) != tenantUserId) {
                return null;
            }
        }

        String connector = EntityUtil.getEntityProperty(props, EntityProperty.CONNECTOR_NAME);
        // The dummy-enclosure connector overrides the declared type before the switch, so that
        // type decides the case taken below.
        if (connector.equalsIgnoreCase(DUMMY_ENCLOSURE_PLUGIN)) {
            deviceType = DeviceType.Unmanaged_chassis.getStrVal();
        }
        DeviceType dType;
        // Enclosure is shown as Chassis, and Blade and Server are both shown as Server. Unknown
        // uses the first element of the type and model parsed from customized info, and an empty
        // string if there is none or it is not recognised. Every other type keeps its raw string.
        switch (DeviceType.getEnumType(deviceType)) {
        case Enclosure:
            device.setDeviceType(DeviceType.Chassis.name());
            break;
        case Blade:
        case Server:
            device.setDeviceType(DeviceType.Server.name());
            break;
        case Unknown:
            String[] typeAndModel = DcModel.getTypeModel(
                    EntityUtil.getEntityProperty(props, EntityProperty.CUSTOMIZED_INFO));
            if (typeAndModel != null && typeAndModel.length > 0) {
                try {
                    dType = DeviceType.getEnumType(typeAndModel[0]);
                    device.setDeviceType(dType.getStrVal());
                } catch (IllegalArgumentException e) {
                    device.setDeviceType("");
                }
            } else {
                device.setDeviceType("");
            }
            break;
        default:
            device.setDeviceType(deviceType);
            break;
        }

        EntityFullPath fullPath = DcModel.getFullPath(entityId);
        device.setEntityPath(fullPath.entityPath);
        device.setEntityPathStr(fullPath.pathString);
        device.setAssetTag(DcmStub.getEntityProperty(entityId, EntityProperty.ASSET_TAG));
        // With no raw data, the device is still returned, without health data, so it appears with
        // no components.
        if (hData == null || hData.length < 1) {
            AppLogger.error("createServerWithComponentFalut: hData is empty for unhealth entity ");
            return device;
        }

        // Components named in ackedComponentSet get the status ACKNOWLEDGED, which mergeStatus
        // ranks 70, below WARNING and above NORMAL.
        for (HealthRawData hrd : hData) {
            String componentName = hrd.getComponentname();
            if (ackedComponentSet != null && ackedComponentSet.contains(componentName)) {
                hrd.setStatus("ACKNOWLEDGED");
            }
        }
        device.setHealthData(hData);
        return device;
    }

    /**
     * Sums the per-component fault counts into per-category counts. For example, if FAN (3) and
     * BLOWER (2) both map to category C, then C gets 5. The result is sorted with Collections.sort
     * using the stat class's own ordering.
     */
    public static List<ServerCategoryFaultStat> getServerCategoryFaultsStat(int parentId) throws ConsoleStubException, ConsoleDbException {
        HashMap<String, ServerCategoryFaultStat> categoryFaults = new HashMap<>();
        for (ServerComponentFaultStat compFault : getServerComponentFaultsStat(parentId)) {
            String category = getCategoryFromComponet(compFault.getComponentName());
            ServerCategoryFaultStat categoryFaultStat = categoryFaults.get(category);
            if (categoryFaultStat == null) {
                categoryFaultStat = new ServerCategoryFaultStat(category, 0);
                categoryFaults.put(category, categoryFaultStat);
            }
            categoryFaultStat.setNumber(categoryFaultStat.getNumber() + compFault.getNumber());
        }
        List<ServerCategoryFaultStat> ret = new ArrayList<>(categoryFaults.values());
        Collections.sort(ret);
        return ret;
    }

    /**
     * Collects the health-capable device ids under parentId, fetches their latest health data in
     * one call, and accumulates per-component statistics keyed by name. Devices without raw health
     * data add nothing to the statistics.
     */
    public static ArrayList<ServerComponentFaultStat> getServerComponentFaultsStat(int parentId) throws ConsoleStubException, ConsoleDbException {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        ArrayList<Integer> unsupportedEntityIds = new ArrayList<Integer>();
        getDeviceHealthBasic(parentId, unsupportedEntityIds, ids);
        // The boxed id list is unboxed to the int array that the stub call takes.
        int[] idlist = ids.stream().mapToInt(i -> i).toArray();
        HealthData[] allHealthData = DcmStub.getLatestHealthDataById(idlist, QueryType.ALL.toString());
        HashMap<String, ServerComponentFaultStat> stat = new HashMap<>();
        for (HealthData data : allHealthData) {
            if (data.getHealthRawData() == null || data.getHealthRawData().length < 1) {
                continue;
            }
            calculateHealthStatFromRawDataCollection(stat, data);
        }
        ArrayList<ServerComponentFaultStat> ret = new ArrayList<>(stat.values());
        Collections.sort(ret);
        return ret;
    }

    /**
     * For a logical group, this is true only if the node is a direct member, and any exception
     * gives false. For other types it walks physical parents, starting from the node's parent,
     * until it reaches parentId (true) or 0 (true only when parentId is -1). Example: node 7 in
     * rack 5 in DC 2, checked against 2, goes 5 then 2, so true. Checked against 9, it goes 5, 2,
     * 0, so false. A stub failure gives false.
     */
    private static boolean getEntityRelation(EntityType parentType, int parentId, int nodeEntityId) {
        if (parentType == EntityType.LOGICAL_GROUP) {
            try {
                return Arrays.stream(DcModel.getDirectDevicesInGroup(parentId)).anyMatch(device -> device.getDeviceId() == nodeEntityId);
            } catch (Exception e) {
                return false;
            }
        } else {
            int entityId = nodeEntityId;
            do {
                try {
                    entityId = DcmStub.getPhysicalParent(entityId);
                } catch (ConsoleStubException e) {
                    return false;
                }
                // A parent id of 0 marks the top of the physical hierarchy, where the walk must
                // stop.
                if (entityId == 0) {
                    if (parentId == -1)
                        return true;
                    else
                        return false;
                }
            } while (entityId != parentId);
            return true;
        }
    }

    /**
     * Lists faulty components of unhealthy entities under the selected entity. The component name
     * match ignores case, and "all" matches every faulty component. Each matching component adds
     * its own entry, so one entity can appear several times.
     */
    public static ArrayList<ServerComponentFault> getServerComponentFaultsList(
            EntityType selectedEntityType,
            int selectedEntityId,
            String componentName) throws ConsoleStubException {
        ArrayList<ServerComponentFault> tmpList = new ArrayList<>();
        HealthData[] allUnhealthData = DcmStub.getLatestUnhealthyEntityData();

        for (HealthData data : allUnhealthData) {
            if (data.getHealthRawData() == null || data.getHealthRawData().length < 1) {
                continue;
            }

            int entityId = data.getEntityId();
            if (!getEntityRelation(selectedEntityType, selectedEntityId, entityId)) {
                continue;
            }

            String entityName = DcmStub.getEntityProperty(entityId, EntityProperty.NAME);
            EntityFullPath fullPath = DcModel.getFullPath(entityId);

            HealthRawData[] rawdata = data.getHealthRawData();
            for (HealthRawData c : rawdata) {
                String name = c.getComponentname();
                if (!isFaultComponent(c)) {
                    continue;
                }

                // A component is added if its name matches componentName or componentName is
                // "all". A null componentName here would throw, so callers pass a name or "all".
                if (name.equalsIgnoreCase(componentName) || componentName.equalsIgnoreCase("all")) {
                    tmpList.add(new ServerComponentFault(entityId, entityName, fullPath.entityPath, name, c.getDesc()));
                }
            }
        }

        return tmpList;
    }

    /**
     * Sorts health-capable devices into normal, unknown or fault by the status of their SYSTEM
     * component, and devices without health capability into unsupported. Each device id lands in
     * exactly one list. For example, a SYSTEM status of WARNING counts as fault, because any
     * status other than NORMAL, UNKNOWN or NOT_AVAILABLE counts as fault.
     */
    public static GetDeviceHealthStatResponse getDeviceHealthStatData(int parentId) throws ConsoleStubException, ConsoleDbException {
        int unsupported = 0;
        int unknown = 0;
        int fault = 0;
        int normal = 0;
        ArrayList<Integer> unsupportedEntityIds = new ArrayList<Integer>();
        ArrayList<Integer> unknownEntityIds = new ArrayList<Integer>();
        ArrayList<Integer> faultEntityIds = new ArrayList<Integer>();
        ArrayList<Integer> normalEntityIds = new ArrayList<Integer>();
        ArrayList<Integer> ids = new ArrayList<Integer>();
        unsupported = getDeviceHealthBasic(parentId, unsupportedEntityIds, ids);
        int[] idlist = ids.stream().mapToInt(i -> i).toArray();
        // Only the health-capable ids collected above are queried, so unsupported devices never
        // reach the loop below.
        HealthData[] data = DcmStub.getLatestHealthDataById(idlist, QueryType.ALL.toString());

        for (HealthData hdata : data) {
            int entityId = hdata.getEntityId();
            HealthRawData[] rawdata = hdata.getHealthRawData();
            // Null or empty raw data counts as unknown.
            if (rawdata == null || rawdata.length < 1) {
                unknown++;
                unknownEntityIds.add(entityId);
            } else {
                // A device with no SYSTEM component gets UNKNOWN from getSystemStatus and is
                // counted as unknown.
                String status = getSystemStatus(rawdata);
                if (status.equalsIgnoreCase(DeviceWithComponentFault.Status.NORMAL.toString())) {
                    normal++;
                    normalEntityIds.add(entityId);
                } else if (status.equalsIgnoreCase(DeviceWithComponentFault.Status.UNKNOWN.toString())
                        || status.equalsIgnoreCase(DeviceWithComponentFault.Status.NOT_AVAILABLE.toString())) {
                    unknown++;
                    unknownEntityIds.add(entityId);
                } else {
                    fault++;
                    faultEntityIds.add(entityId);
                }
            }
        }
        return new GetDeviceHealthStatResponse(unsupported, unknown, fault, normal, unsupportedEntityIds, unknownEntityIds, faultEntityIds, normalEntityIds);
    }

    /**
     * Splits the devices under parentId into health-capable ids and unsupported ids, appending to
     * the two lists the caller passes in, and returns the unsupported count. A parentId of -1
     * means all devices, and a logical group uses its direct members. Any other parent is searched
     * recursively for nodes and enclosures.
     */
    private static int getDeviceHealthBasic(int parentId, ArrayList<Integer> unsupportedEntityIds, ArrayList<Integer> ids)
            throws ConsoleStubException, ConsoleDbException {
        int unsupported = 0;
        // With a parentId of -1, the empty type fails the group check, so the all-devices branch
        // runs.
        String parentEntityType = "";
        if (parentId != -1) {
            parentEntityType = DcmStub.getEntityProperty(parentId, EntityProperty.ENTITY_TYPE);
        }
        if (parentEntityType.equalsIgnoreCase(EntityType.LOGICAL_GROUP.toString())) {
            Device[] devices = DcModel.getDirectDevicesInGroup(parentId);
            for (Device device : devices) {
                int entityId = device.getDeviceId();
                if (!device.isHasHealthCap()) {
                    unsupported++;
                    unsupportedEntityIds.add(entityId);
                } else {
                    ids.add(entityId);
                }
            }
        } else {
            if (parentId == -1) {
                unsupported = handleByAllDc(parentId, unsupportedEntityIds, ids);
            } else {
                unsupported = handleByParent(parentId, unsupportedEntityIds, ids);
            }
        }
        return unsupported;
    }

    /**
     * Takes every device in DcModel's full device map, so the result covers all data centers.
     */
    private static int handleByAllDc(int parentId, ArrayList<Integer> unsupportedEntityIds, ArrayList<Integer> ids)
            throws ConsoleStubException {
        int unsupported = 0;
        Map<Integer, Device> deviceMap = DcModel.getAllDeviceFast();
        for (Device device : deviceMap.values()) {
            if (!device.isHasHealthCap()) {
                unsupported++;
                unsupportedEntityIds.add(device.getDeviceId());
            } else {
                ids.add(device.getDeviceId());
            }
        }
        return unsupported;
    }

    /**
     * Enumerates nodes and then enclosures recursively under the parent. Ids that have no
     * device-model entry are counted in neither list, so the two lists together can hold fewer ids
     * than were enumerated.
     */
    private static int handleByParent(int parentId, ArrayList<Integer> unsupportedEntityIds, ArrayList<Integer> ids)
            throws ConsoleStubException {
        int unsupported = 0;
        int[] nodeIds = DcmStub.enumerateEntitiesRecursively(parentId, EntityType.NODE);
        int[] chassisIds = DcmStub.enumerateEntitiesRecursively(parentId, EntityType.ENCLOSURE);
        for (int deviceId : nodeIds) {
            Device device = DcModel.getDeviceByIdFast(deviceId);
            if (device != null) {
                if (!device.isHasHealthCap()) {
                    unsupported++;
                    unsupportedEntityIds.add(deviceId);
                } else {
                    ids.add(deviceId);
                }
            }
        }
        for (int deviceId : chassisIds) {
            Device device = DcModel.getDeviceByIdFast(deviceId);
            if (device != null) {
                if (!device.isHasHealthCap()) {
                    unsupported++;
                    unsupportedEntityIds.add(deviceId);
                } else {
                    ids.add(deviceId);
                }
            }
        }
        return unsupported;
    }

    /**
     * Returns the status of the first component named SYSTEM, matched case-insensitively, or
     * UNKNOWN if there is none.
     */
    private static String getSystemStatus(HealthRawData[] rawdata) {
        for (HealthRawData c : rawdata) {
            String name = c.getComponentname();
            if (name.equalsIgnoreCase("SYSTEM")) {
                return c.getStatus();
            }
        }
        return DeviceWithComponentFault.Status.UNKNOWN.toString();
    }

    /**
     * Sorts the stub's array in place. Entries with zero samples come first, then the rest by
     * failure ratio from highest to lowest. Example: A at 2/10, B at 5/10, and C with 0 samples
     * sort as C, B, A.
     */
    public static FailureStatisticData[] getFailureIndicator(FailureIndicatorBasedOn baseOn, FailureType failureType)
            throws ConsoleStubException {
        FailureStatisticData[] data = DcmStub.getFailureIndicator(baseOn, failureType);

        Arrays.sort(data, new Comparator<FailureStatisticData>() {
            @Override
            public int compare(FailureStatisticData first, FailureStatisticData sec) {
                // Zero-sample entries are compared before any division, so there is no divide by
                // zero.
                if (first.getTotalSampleCount() == 0 && sec.getTotalSampleCount() == 0) {
                    return 0;
                } else if (first.getTotalSampleCount() == 0) {
                    return -1;
                } else if (sec.getTotalSampleCount() == 0) {
                    return 1;
                } else {
                    double percentage1 = ((double) first.getFailureCount() / first.getTotalSampleCount());
                    double percentage2 = ((double) sec.getFailureCount() / sec.getTotalSampleCount());
                    if (percentage1 == percentage2) {
                        return 0;
                    } else {
                        return percentage1 > percentage2 ? -1 : 1;
                    }
                }
            }
        });
        return data;
    }

    /**
     * For "all", this returns the same list object it received. Otherwise it returns a new list of
     * the faults whose component maps to categoryName, ignoring case.
     */
    public static List<ServerComponentFault> filterServerCategoryFaultsList(String categoryName, ArrayList<ServerComponentFault> allComponentFaults) {
        if (categoryName.equalsIgnoreCase("all"))
            return allComponentFaults;
        else
            return allComponentFaults.stream().filter((f) -> categoryName.equalsIgnoreCase(ServerComponentFaults.getCategoryFromComponet(f.getComponentName()))).collect(Collectors.toList());
    }

    /**
     * Fetches every faulty component under the parent once, then filters by category instead of by
     * component name.
     */
    public static List<ServerComponentFault> getServerCategoryFaultsList(EntityType parentType,
            int parentId, String categoryName) throws ConsoleStubException {
        ArrayList<ServerComponentFault> allComponentFaults = getServerComponentFaultsList(parentType, parentId, "all");
        return ServerComponentFaults.filterServerCategoryFaultsList(categoryName, allComponentFaults);
    }

    /**
     * Writes a CSV of unhealthy devices, one table per distinct device type. An empty result
     * writes nothing and only flushes. The order of the tables follows HashSet iteration, so it is
     * unspecified.
     */
    public static void exportUnhealthyDeviceList(PrintWriter writer, int tenantUserId, boolean hideAcknowledged) throws ConsoleStubException {
        ArrayList<DeviceWithComponentFault> all = getUnhealthyServerList(hideAcknowledged, tenantUserId);
        if (all == null || all.size() == 0) {
            writer.flush();
            return;
        }

        // The Unicode byte-order mark goes first and is written only when there are rows to
        // export.
        writer.print('\ufeff');
        HashSet<String> deviceTypes = new HashSet<>();
        for (DeviceWithComponentFault device : all) {
            if (!deviceTypes.contains(device.getDeviceType()))
                deviceTypes.add(device.getDeviceType());
        }

        for (String type : deviceTypes) {
            exportUnhealthyDeviceListForOneType(all, type, writer);
        }
        writer.flush();
    }

    /**
     * Writes one table for a type. The header has the four fixed columns plus one column per
     * component name seen on any device of that type, and each cell is "[STATUS]desc" or N/A. The
     * same unmodified set supplies both the header and each row, so columns stay aligned. Every
     * table ends with three CRLF pairs.
     */
    private static void exportUnhealthyDeviceListForOneType(
            ArrayList<DeviceWithComponentFault> all, String type, PrintWriter writer) {
        DeviceWithComponentFault[] devices = getUnhealthyDeviceListForOneType(all, type);
        // A type with no matching devices, or a null filter result, still writes the blank
        // separator lines.
        if (devices == null || devices.length == 0) {
            writer.print("\r\n\r\n\r\n");
            return;
        }

        //get all columns related with this type
        HashSet<String> allColumn = getUnhealthyDeviceColumns(devices);

        StringBuilder sb = new StringBuilder();
        StringBuilder header = new StringBuilder();
        header.append(type + " name");
        header.append(",Location");
        header.append(",Serial number");
        header.append(",Description");

        for (String one : allColumn) {
            String tmp = one;
            try {
                // The column title is looked up under "Health_Device_" plus the upper-cased
                // component name. Any Throwable from the lookup falls back to the raw component
                // name.
                tmp = ConsoleResource.getMessage("Health_Device_" + one.toUpperCase());
            } catch (Throwable t) {
                tmp = one;
            }
            header.append("," + tmp);
        }
        sb.append(header.toString());

        for (DeviceWithComponentFault data : devices) {
            sb.append("\r\n");
            sb.append(ConsoleUtility.getCsvTxt(data.getEntityName()));
            String tmp = data.getEntityPathStr();
            // The location column joins the path string directly to the name and the slot. For
            // example, path P, name n1 and location 4 give "Pn1 (U slot: 4)". A location of -1
            // leaves the path alone.
            if (data.getEntityLocation() >= 0) {
                tmp = tmp + data.getEntityName() + " (U slot: " + data.getEntityLocation() + ")";
            }
            sb.append(',');
            sb.append(ConsoleUtility.getCsvTxt(tmp));
            sb.append(',');
            sb.append(ConsoleUtility.getCsvTxt(data.getAssetTag()));
            sb.append(',');
            sb.append(ConsoleUtility.getCsvTxt(data.getEntityDesc()));
            HealthRawData[] healthDatas = data.getHealthData();
            for (String one : allColumn) {
                sb.append(',');
                tmp = getHealthDataForOne(healthDatas, one);
                sb.append(ConsoleUtility.getCsvTxt(tmp));
            }
        }
        String result = sb.toString();
        writer.print(result);

        writer.print("\r\n\r\n\r\n");
    }

    /**
     * The first component whose name matches, ignoring case, supplies the cell. Its status is
     * upper-cased, with ERROR shown as FAULT, so "error" plus "fan stopped" gives "[FAULT]fan
     * stopped". Null health data or no match gives N/A.
     */
    private static String getHealthDataForOne(HealthRawData[] healthDatas, String componentName) {
        if (healthDatas == null)
            return "N/A";
        for (HealthRawData one : healthDatas) {
            if (componentName.equalsIgnoreCase(one.getComponentname())) {
                String status = one.getStatus().toUpperCase();
                status = status.equalsIgnoreCase("ERROR") ? "FAULT" : status;
                String tmp = ConsoleUtility.getCsvTxt("[" + status + "]" + one.getDesc());
                return tmp;
            }
        }
        return "N/A";
    }

    /**
     * The union of component names across all devices of the type, so a device without some
     * component gets N/A in that column.
     */
    private static HashSet<String> getUnhealthyDeviceColumns(DeviceWithComponentFault[] devices) {
        HashSet<String> allColumn = new HashSet<>();
        for (DeviceWithComponentFault r : devices) {
            if (r.getHealthData() == null)
                continue;
            for (HealthRawData rd : r.getHealthData()) {
                allColumn.add(rd.getComponentname());
            }
        }
        return allColumn;
    }

    /**
     * Keeps the devices whose deviceType equals type and sorts them by entityName with sort order
     * 1, using the generic criteria handler. It returns null if the response object is not an
     * Object array.
     */
    private static DeviceWithComponentFault[] getUnhealthyDeviceListForOneType(
            ArrayList<DeviceWithComponentFault> all, String type) {
        if (all == null || all.size() == 0)
            return all.toArray(new DeviceWithComponentFault[0]);
        CriteriaDescriptor tmpCrDes = new CriteriaDescriptor();

        ArrayList<FilterDescriptor> filters = new ArrayList<FilterDescriptor>();
        FilterDescriptor one = new FilterDescriptor();
        one.setField("deviceType");
        one.setOp("=");
        one.setOpTarget(new String[] { type });
        filters.add(one);
        tmpCrDes.setFilterObj(filters.toArray(new FilterDescriptor[0]));

        ArrayList<SortDescriptor> sorts = new ArrayList<SortDescriptor>();
        SortDescriptor one1 = new SortDescriptor();
        one1.setField("entityName");
        one1.setOrder(1);
        sorts.add(one1);
        tmpCrDes.setSortObj(sorts.toArray(new SortDescriptor[0]));

        // The handler reads the fields named deviceType and entityName on
        // DeviceWithComponentFault, so these strings must match its property names.
        JobResponse resFilterByDeviceType = CriteriaObjHandler.handleCriteriaObj(
                DeviceWithComponentFault.class, all.toArray(), tmpCrDes);
        DeviceWithComponentFault[] ret = null;
        Object datas = resFilterByDeviceType.getResponseObj();
        if (datas instanceof Object[]) {
            Object[] datasList = (Object[]) datas;
            ret = new DeviceWithComponentFault[datasList.length];
            for (int i = 0; i < datasList.length; i++) {
                ret[i] = (DeviceWithComponentFault) datasList[i];
            }
        }

        return ret;
    }

    /**
     * Lazy init with double-checked locking; it runs once even under concurrent calls. The config
     * is split on ";" into entries, and each entry on ",": the first field is the category and the
     * rest are its components. For example, "C1,FAN,BLOWER;C2,PSU" maps FAN and BLOWER to C1 and
     * PSU to C2. An entry with only a category adds nothing, and a component listed again later
     * takes the later category.
     */
    public static void init() {
        if (!inited) {
            synchronized (initLock) {
                if (!inited) {
                    try {
                        component2CategoryMap = new ConcurrentHashMap<>();
                        String config = Configuration.getProperty(InternalProperty.COMPONENT_CATEGORY.name());
                        for (String cat : config.split(";")) {
                            String[] parts = cat.split(",");
                            for (int i = 1; i < parts.length; i++) {
                                component2CategoryMap.put(parts[i], parts[0]);
                            }
                        }
                    } catch (Exception e) {
                        // A parse failure keeps whatever was mapped so far. The priority map and
                        // the flag are still set afterwards, so init is not retried.
                        AppLogger.warn("Failed in initialzing component-category map", e);
                    }
                    // ERROR and FAULT share the top rank, so when both occur mergeStatus keeps
                    // whichever it saw first.
                    statusPriorityMap = new ConcurrentHashMap<>(Map.of(
                            ComponentFaultHelper.HEALTHSTATUS.ERROR.toString(), 100,
                            "FAULT", 100,
                            "WARNING", 80,
                            "ACKNOWLEDGED", 70,
                            ComponentFaultHelper.HEALTHSTATUS.NORMAL.toString(), 60,
                            ComponentFaultHelper.HEALTHSTATUS.UNKNOWN.toString(), 40));
                    // The flag is set last, after both maps are assigned, so a thread that sees
                    // true can read either map.
                    inited = true;
                }
            }
        }
    }

    /**
     * Calls init on every lookup so no caller has to. An unmapped component is returned unchanged
     * as its own category.
     */
    public static String getCategoryFromComponet(String component) {
        ServerComponentFaults.init();
        return component2CategoryMap.getOrDefault(component, component);
    }

    /**
     * Fetches the entity's component faults and regroups them by category.
     */
    public static ArrayList<ServerCategoryFaultStatById> getServerComponentFaultsInCategory(int entityId, boolean forceUpdate) throws ConsoleStubException {
        ArrayList<ServerComponentFaultStatById> componentFaults = getServerComponentFaultsById(entityId, forceUpdate);
        return componentFaults2Categories(componentFaults);
    }

    /**
     * Groups components by category. Each category starts with an empty status and is raised by
     * mergeStatus for each component, so it ends as the highest-ranked component status. The order
     * of the returned list follows HashMap iteration.
     */
    public static ArrayList<ServerCategoryFaultStatById> componentFaults2Categories(
            ArrayList<ServerComponentFaultStatById> componentFaults) {
        HashMap<String, ServerCategoryFaultStatById> categories = new HashMap<>();
        for (ServerComponentFaultStatById c : componentFaults) {
            String compName = c.getComponentName();
            String category = getCategoryFromComponet(compName);
            if (!categories.containsKey(category)) {
                categories.put(category,
                        new ServerCategoryFaultStatById(category, "", new ArrayList<>()));
            }
            ServerCategoryFaultStatById categoryFault = categories.get(category);
            categoryFault.getComponents().add(c);
            categoryFault.setStatus(mergeStatus(categoryFault.getStatus(), c.getStatus()));
        }
        return new ArrayList<>(categories.values());
    }

    /**
     * Ranks are compared on US-locale upper case, but the string returned keeps its original case,
     * and a tie keeps status1. For example, ("warning", "Error") gives 80 against 100, so the
     * result is "Error".
     */
    private static String mergeStatus(String status1, String status2) {
        if (getStatusPriority(status1.toUpperCase(Locale.US)) >= getStatusPriority(status2.toUpperCase(Locale.US)))
            return status1;
        else
            return status2;
    }

    /**
     * Any status missing from the map ranks 0, the same as the empty starting status.
     */
    private static int getStatusPriority(String upperCase) {
        return statusPriorityMap.getOrDefault(upperCase, 0);
    }

    /**
     * Writes a failure-indicator CSV. After the base and type headers and two blank lines, each
     * row holds the failure percentage to two decimals, the average samples per node, the node
     * count, the model or location, and the addresses of failing devices. Failure records are
     * fetched only when there are statistics.
     */
    public static void exortFailureIndicator(PrintWriter writer, FailureIndicatorBasedOn baseOn, FailureType failureType)
            throws ConsoleStubException, ConsoleDbException {
        FailureStatisticData[] ret = getFailureIndicator(baseOn, failureType);
        EntityFailureRecord[] records = null;
        if (ret != null && ret.length > 0) {
            records = DcmStub.getEntityFailureRecordsForAll(null, null, null);
        }
        writer.println("Based On: " + baseOn.name());
        writer.println("Failure Type: " + failureType.name());
        writer.println("");
        writer.println("");

        if (baseOn == FailureIndicatorBasedOn.MODEL) {
            writer.println("Failure Indicator, Average Sample Count, Node Count, Model, Address");
            // Each row builds its own line and ends with a trailing comma before CRLF.
            for (FailureStatisticData event : ret) {
                // Rows with zero failures skip the address search and get an empty address.
                String address = event.getFailureCount() == 0 ? ""
                        : getFailureAddressByModel(records, event.getComponentModel());
                // For example, 3 failures in 40 samples gives 7.50, and zero samples gives 0.00
                // with no division.
                double percentage = event.getTotalSampleCount() == 0 ? 0
                        : ((double) event.getFailureCount() * 100) / event.getTotalSampleCount();
                // The sample total is divided by the node count in integer arithmetic, so 10
                // samples on 4 nodes gives 2. Zero nodes gives 0.
                int countPerNode = event.getNodeCount() == 0 ? 0 : Math.round(event.getTotalSampleCount() / event.getNodeCount());
                StringBuilder sb = new StringBuilder();
                sb.append(String.format("%.2f", percentage));
                sb.append(',');
                sb.append(countPerNode);
                sb.append(',');
                sb.append(event.getNodeCount());
                sb.append(',');
                sb.append(ConsoleUtility.getCsvTxt(event.getComponentModel()));
                sb.append(',');
                sb.append(ConsoleUtility.getCsvTxt(address));
                sb.append(',');
                sb.append("\r\n");
                writer.print(sb.toString());
            }
        } else {
            writer.println("Failure Indicator, Average Sample Count, Node Count, Location, Address");
            for (FailureStatisticData event : ret) {
                // For location-based rows, the statistic's entity id is treated as the group whose
                // member devices are searched for failure records.
                String address = event.getFailureCount() == 0
                        ? ""
                        : getFailureAddressByLocation(records, event.getEntityId(), failureType.name());
                double percentage = event.getTotalSampleCount() == 0 ? 0
                        : ((double) event.getFailureCount() * 100) / event.getTotalSampleCount();
                int countPerNode = event.getNodeCount() == 0 ? 0 : Math.round(event.getTotalSampleCount() / event.getNodeCount());
                StringBuilder sb = new StringBuilder();
                sb.append(String.format("%.2f", percentage));
                sb.append(',');
                sb.append(countPerNode);
                sb.append(',');
                sb.append(event.getNodeCount());
                sb.append(',');
                // The entity name is wrapped in quotes before CSV escaping, and a null name prints
                // N/A.
                sb.append(ConsoleUtility.getCsvTxt(event.getEntityName() != null ? "\"" + event.getEntityName() + "\"" : "N/A"));
                sb.append(',');
                sb.append(ConsoleUtility.getCsvTxt(address));
                sb.append(',');
                sb.append("\r\n");
                writer.print(sb.toString());
            }
        }
        writer.flush();
    }

    /**
     * Comma-joins the IP addresses of node or enclosure entities that have a failure record with
     * exactly this component model. Record ids are deduplicated in a set before the devices are
     * looked up.
     */
    private static String getFailureAddressByModel(EntityFailureRecord[] records, String componentModel) throws ConsoleStubException {
        if (records == null || records.length == 0 || componentModel == null || componentModel.length() == 0)
            return "";
        Set<Integer> deviceIds = new HashSet<>();
        for (EntityFailureRecord one : records) {
            if ((one.getEntity_type().equals(EntityType.NODE.name()) || one.getEntity_type().equals(EntityType.ENCLOSURE.name())) && one.getComponent_model() != null && one.getComponent_model().equals(componentModel)) {
                deviceIds.add(one.getEntity_id());
            }
        }
        Device[] devices = DcModel.getDeviceList(deviceIds);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < devices.length; i++) {
            if (i == 0) {
                sb.append(devices[i].getIpAddress());
            } else {
                sb.append("," + devices[i].getIpAddress());
            }
        }
        return sb.toString();
    }

    /**
     * Comma-joins the IP addresses of devices in group parentId that have a failure record whose
     * component matches the failure type. The map keyed by device id lists each device once, in
     * HashMap order. A parentId of 0 or less, or no records, gives an empty string.
     */
    private static String getFailureAddressByLocation(EntityFailureRecord[] records,
            int parentId, String failureType) throws ConsoleStubException, ConsoleDbException {
        if (records == null || records.length == 0 || parentId <= 0)
            return "";

        Device[] devicesInGroup = DcModel.getDevicesInGroup(parentId);
        HashMap<Integer, Device> devicesInGroupMap = new HashMap<>();
        for (Device one : devicesInGroup) {
            devicesInGroupMap.put(one.getDeviceId(), one);
        }

        HashMap<Integer, Device> devicesInTarget = new HashMap<>();
        for (EntityFailureRecord one : records) {
            if (isTargetComonent(one.getComponent(), failureType)) {
                Device dd = devicesInGroupMap.get(one.getEntity_id());
                if (dd != null) {
                    devicesInTarget.put(dd.getDeviceId(), dd);
                }
            }
        }

        Device[] devices = devicesInTarget.values().toArray(new Device[0]);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < devices.length; i++) {
            if (i == 0) {
                sb.append(devices[i].getIpAddress());
            } else {
                sb.append("," + devices[i].getIpAddress());
            }
        }
        return sb.toString();
    }

    /**
     * STORAGE accepts STORAGE, DISK, DRIVE, STORAGE_CONTROLLER and VOLUME. Any other type accepts
     * only a component equal to the type, with case counting.
     */
    private static boolean isTargetComonent(String component, String failureType) {
        if (component == null || component.length() == 0)
            return false;
        if (failureType == null || failureType.length() == 0)
            return false;
        String components = "";

        if (failureType.equalsIgnoreCase(FailureType.STORAGE.name()))
            components = "'STORAGE','DISK','DRIVE','STORAGE_CONTROLLER','VOLUME'";
        else
            components = "'" + failureType + "'";

        // Each name is wrapped in quotes before the search, so a partial name like DIS does not
        // match inside 'DISK'.
        if (!(components.contains("'" + component + "'")))
            return false;

        return true;
    }

}
