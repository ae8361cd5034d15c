/*
 * Answers tenant-scoped health and component-fault queries by narrowing DcmStub or shared
 * ServerComponentFaults results to entities whose owner, from TenantDcModel, is the requesting
 * user. Scope is either a logical group, whose direct devices are tenant-filtered through
 * FilterTenantDevice, or any other parent, whose nodes and enclosures are enumerated recursively
 * and checked by owner. Health-capable entities are then queried for their latest health data in
 * one batch call. The records are aggregated into component fault stats, category totals or
 * per-status device counts. Category results are derived from component results, so the ownership
 * filter runs once, in the called method.
 */
package com.intel.console.tenantServer.serverComponentFaults;

import com.intel.console.server.bean.dataAccess.DeviceWithComponentFault;
import com.intel.console.server.bean.dataAccess.GetDeviceHealthStatResponse;
import com.intel.console.server.bean.dataAccess.ServerCategoryFaultStat;
import com.intel.console.server.bean.dataAccess.ServerComponentFault;
import com.intel.console.server.bean.dataAccess.ServerComponentFaultStat;
import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.dcModeling.EntityFullPath;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.DeviceType;
import com.intel.console.server.global.JobContext;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.serverComponentFaults.ServerComponentFaults;
import com.intel.console.server.serverComponentFaults.ServerComponentFaultsGeneral;
import com.intel.console.tenantServer.dcModeling.TenantDcModel;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.helpers.EntityDetailedInfo;
import com.intel.dcm.api.helpers.HealthData;
import com.intel.dcm.api.helpers.HealthRawData;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Stream;

public class TenantServerComponentFaults extends ServerComponentFaultsGeneral{

    /**
     * Only entities owned by userId are listed. Every stub failure is caught and logged at debug
     * level, so a failure looks the same as having no unhealthy entities.
     */
    public static ArrayList<DeviceWithComponentFault> getUnhealthyServerList(int userId) throws ConsoleStubException {
        ArrayList<DeviceWithComponentFault> ret = new ArrayList<>();
        try {
            HealthData[] healthData = DcmStub.getLatestUnhealthyEntityData();
            // A null or empty reply returns the empty list without any owner lookups.
            if (healthData == null || healthData.length < 1)
                return ret;

            for (HealthData data : healthData) {
                // Entries owned by other users are skipped before any name, type or path lookup is
                // made for them.
                if (TenantDcModel.getOwnerId(data.getEntityId()) != userId)
                    continue;
                DeviceWithComponentFault server = createEntityWithComponentFault(data);
                ret.add(server);
            }
        } catch (Exception e) {
            AppLogger.debug("Exception in get unhealth server list " + e.getMessage());
        }

        return ret;
    }

    /**
     * Builds one list row from a health record: the id, the display name, a normalised device type
     * and the full path, then attaches the raw health entries.
     */
    private static DeviceWithComponentFault createEntityWithComponentFault(HealthData data) throws ConsoleStubException {
        int entityId = data.getEntityId();
        HealthRawData[] hData = data.getHealthRawData();

        DeviceWithComponentFault device = new DeviceWithComponentFault();

        device.setEntityId(entityId);

        String entityName = DcmStub.getEntityProperty(entityId, EntityProperty.NAME);
        device.setEntityName(entityName);

        String deviceType = DcmStub.getEntityProperty(entityId, EntityProperty.DEVICE_TYPE);
        // Types are folded for display: Enclosure becomes Chassis, Blade and Server both become
        // Server, Unknown becomes an empty string, and any other type keeps the stub's raw string.
        switch (DeviceType.getEnumType(deviceType)) {
            case Enclosure:
                device.setDeviceType(DeviceType.Chassis.name());
                break;
            case Blade:
            case Server:
                device.setDeviceType(DeviceType.Server.name());
                break;
            case Unknown:
                device.setDeviceType("");
                break;
            default:
                device.setDeviceType(deviceType);
                break;
        }

        EntityFullPath fullPath = DcModel.getFullPath(entityId);
        device.setEntityPath(fullPath.entityPath);
        device.setEntityPathStr(fullPath.pathString);

        // A record without raw entries is logged but still returned with its name, type and path,
        // so the caller lists it with no health data set.
        if (hData == null || hData.length < 1) {
            AppLogger.error("createServerWithComponentFalut: hData is empty for unhealth entity ");
            return device;
        }

        device.setHealthData(hData);

        return device;
    }

    /**
     * Returns fault stats gathered from the latest health data of every health-capable device in
     * scope, sorted by the stat type's own ordering.
     */
    public static ArrayList<ServerComponentFaultStat> getServerComponentFaultsStat(int parentId, JobContext context)
            throws ConsoleStubException, ConsoleDbException {


        EntityDetailedInfo[] alldevices = null;
        ArrayList<Integer> ids = new ArrayList<>();
        String parentEntityType = "";
        // A parentId of -1 skips the type lookup, so the empty type takes the recursive branch
        // with -1 passed to the stub.
        if(parentId != -1){
            parentEntityType = DcmStub.getEntityProperty(parentId, EntityProperty.ENTITY_TYPE);
        }
        if (parentEntityType.equalsIgnoreCase(EntityType.LOGICAL_GROUP.toString())) {
            // Only direct members of the group are considered; the tenant filter runs on the
            // device list before capability is checked, and each device's properties are fetched
            // separately.
            Device[] devices = TenantDcModel.FilterTenantDevice(DcModel.getDirectDevicesInGroup(parentId),context);
            for (Device device : devices) {
                int entityId = device.getDeviceId();
                if(checkHealthCapability(DcmStub.getEntityProperties(entityId)))
                    ids.add(entityId);
            }
        } else {
            EntityDetailedInfo[] nodes = DcmStub.enumerateEntitiesWithDetailsRecursively(parentId, EntityType.NODE);
            EntityDetailedInfo[] enclosures = DcmStub.enumerateEntitiesWithDetailsRecursively(parentId, EntityType.ENCLOSURE);

            // Nodes come before enclosures in the merged array; ownership is checked per entity
            // afterwards, because the stub enumeration is not user-scoped.
            alldevices = Stream.of(nodes, enclosures)
                    .flatMap(Stream::of)
                    .toArray(EntityDetailedInfo[]::new);

            for (EntityDetailedInfo device : alldevices) {
                int entityId = device.getEntityId();
                if (TenantDcModel.getOwnerId(entityId) == context.userId){
                    if(checkHealthCapability(device.getEntityProperty()))
                        ids.add(device.getEntityId());
                }

            }
        }

        int[] idlist = ids.stream().mapToInt(i -> i).toArray();

        // One batch call covers all selected ids; an empty id list still reaches the stub.
        HealthData[] allHealthData = DcmStub.getLatestHealthDataById(idlist, ServerComponentFaultsGeneral.QueryType.ALL.toString());

        HashMap<String, ServerComponentFaultStat> stat = new HashMap<>();

        for (HealthData data : allHealthData) {
            // Records with no raw entries add nothing to the stats.
            if (data.getHealthRawData() == null || data.getHealthRawData().length < 1)
                continue;

            // The inherited helper folds the record into the map in place, so stats accumulate
            // across all devices.
            calculateHealthStatFromRawDataCollection(stat, data);
        }

        ArrayList<ServerComponentFaultStat> ret = new ArrayList<>(stat.values());

        Collections.sort(ret);

        return ret;
    }

    /**
     * Sums the component stats from getServerComponentFaultsStat per category; e.g. components
     * with counts 3 and 2 that map to the same category yield one entry of 5.
     */
    public static List<ServerCategoryFaultStat> getServerCategoryFaultsStat(int parentId, JobContext context) throws ConsoleStubException, ConsoleDbException {
        HashMap<String, ServerCategoryFaultStat> categoryFaults = new HashMap<>();

        for (ServerComponentFaultStat compFault : getServerComponentFaultsStat(parentId, context)) {
            String category = ServerComponentFaults.getCategoryFromComponet(compFault.getComponentName());

            ServerCategoryFaultStat categoryFaultStat = categoryFaults.get(category);
            if (categoryFaultStat == null) {
                // The first occurrence of a category starts at zero, so the addition below gives
                // the running total.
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
     * Gets the unfiltered list from the shared ServerComponentFaults and keeps only entries owned
     * by userId, in their original order.
     */
    public static ArrayList<ServerComponentFault> getServerComponentFaultsList(EntityType selectedEntityType, int selectedEntityId,
                                                                               String componentName, int userId) throws ConsoleStubException {
        ArrayList<ServerComponentFault> serverComponentFaults = ServerComponentFaults.getServerComponentFaultsList(selectedEntityType,
                selectedEntityId, componentName);
        ArrayList<ServerComponentFault> result = new ArrayList<ServerComponentFault>();
        for (ServerComponentFault serverComponentFault : serverComponentFaults) {
            int entityId = serverComponentFault.getEntityId();
            if (TenantDcModel.getOwnerId(entityId) != userId) {
                continue;
            } else {
                result.add(serverComponentFault);
            }
        }
        return result;
    }

    /**
     * True as soon as one entry's status differs, ignoring case, from NORMAL; an empty array gives
     * false.
     */
    private static boolean isHasFault(HealthRawData[] rawdata) {

        for (HealthRawData c : rawdata){
            String status = c.getStatus();
            if ( !status.equalsIgnoreCase(DeviceWithComponentFault.Status.NORMAL.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sorts the devices in scope into four buckets and returns each count with its id list.
     * Unsupported devices are decided from capability before any health query. The other three
     * buckets come only from records returned by the batch health call.
     */
    public static GetDeviceHealthStatResponse getDeviceHealthStatData(int parentId, JobContext context) throws ConsoleStubException, ConsoleDbException {
        EntityDetailedInfo[] alldevices = null;

        int unsupported = 0;
        int unknown = 0;
        int fault = 0;
        int normal = 0;

        ArrayList<Integer> unsupportedEntityIds = new ArrayList<>();
        ArrayList<Integer> unknownEntityIds = new ArrayList<>();
        ArrayList<Integer> faultEntityIds = new ArrayList<>();
        ArrayList<Integer> normalEntityIds = new ArrayList<>();
        ArrayList<Integer> ids = new ArrayList<>();

        String parentEntityType = "";
        if(parentId != -1){
            parentEntityType = DcmStub.getEntityProperty(parentId, EntityProperty.ENTITY_TYPE);
        }
        // Same scope rule as getServerComponentFaultsStat, with the branches in reverse order.
        if (!parentEntityType.equalsIgnoreCase(EntityType.LOGICAL_GROUP.toString())) {
            //select All Devices
            EntityDetailedInfo[] nodes = DcmStub.enumerateEntitiesWithDetailsRecursively(parentId, EntityType.NODE);
            EntityDetailedInfo[] enclosures = DcmStub.enumerateEntitiesWithDetailsRecursively(parentId, EntityType.ENCLOSURE);

            alldevices = Stream.of(nodes, enclosures)
                    .flatMap(Stream::of)
                    .toArray(EntityDetailedInfo[]::new);

            for (EntityDetailedInfo device : alldevices) {
                if (TenantDcModel.getOwnerId(device.getEntityId()) != context.userId)
                    continue;
                if(!checkHealthCapability(device.getEntityProperty())){
                    unsupported ++;
                    unsupportedEntityIds.add(device.getEntityId());
                }else {
                    ids.add(device.getEntityId());
                }

            }
        } else{
            // select devices from group

            Device[] devices = TenantDcModel.FilterTenantDevice(DcModel.getDirectDevicesInGroup(parentId), context);
            for (Device device : devices) {
                int entityId = device.getDeviceId();
                if(!checkHealthCapability(DcmStub.getEntityProperties(entityId))){
                    unsupported ++;
                    unsupportedEntityIds.add(entityId);
                }else{
                    ids.add(entityId);
                }
            }
        }

        int[] idlist = ids.stream().mapToInt(i -> i).toArray();
        HealthData[] data = DcmStub.getLatestHealthDataById(idlist,ServerComponentFaultsGeneral.QueryType.ALL.toString());


        for(HealthData hdata : data){
            int entityId = hdata.getEntityId();
            HealthRawData[] rawdata = hdata.getHealthRawData();
            // No raw entries means the device state is counted as unknown rather than normal.
            if(rawdata == null || rawdata.length<1){
                unknown ++;
                unknownEntityIds.add(entityId);
            } else if (!isHasFault(rawdata)) {
                normal ++;
                normalEntityIds.add(entityId);
            } else {
                fault ++;
                faultEntityIds.add(entityId);
            }
        }

        return new GetDeviceHealthStatResponse(unsupported, unknown, fault, normal,
                unsupportedEntityIds,unknownEntityIds,faultEntityIds,normalEntityIds);
    }

    /**
     * Fetches every component fault using the "all" component name, already restricted to userId,
     * then lets the shared filter keep the faults in categoryName.
     */
    public static List<ServerComponentFault> getServerCategoryFaultsList(EntityType parentType,
             int parentId, String categoryName, int userId) throws ConsoleStubException {
        ArrayList<ServerComponentFault> allComponentFaults = getServerComponentFaultsList(parentType,
                parentId, "all", userId);

        return ServerComponentFaults.filterServerCategoryFaultsList(categoryName, allComponentFaults);
    }
}
