/*
 * Gathers server component health for entities and shapes it for callers. Per-entity status comes
 * from DcmStub, either the latest stored health data or a realtime read. The SYSTEM component is
 * flagged from a static map of entities with recent unhealthy logs, and a NORMAL system status
 * removes the entity from that map. Further helpers count faulted components across many health
 * records, group faults into categories, read fault history from the database and write fault
 * lists as CSV.
 */
package com.intel.console.server.serverComponentFaults;

import com.intel.console.server.bean.dataAccess.DeviceWithComponentFault;
import com.intel.console.server.bean.dataAccess.ServerCategoryFaultStatById;
import com.intel.console.server.bean.dataAccess.ServerComponentFault;
import com.intel.console.server.bean.dataAccess.ServerComponentFaultHistoryData;
import com.intel.console.server.bean.dataAccess.ServerComponentFaultStat;
import com.intel.console.server.bean.dataAccess.ServerComponentFaultStatById;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.ConsoleUtility;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.helpers.HealthData;
import com.intel.dcm.api.helpers.HealthRawData;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Server component faults related functions and definition.
 */
public class ServerComponentFaultsGeneral {

    /**
     * Query scope passed to DcmStub as text; toString gives the value sent.
     */
    public enum QueryType {
        ALL("ALL");

        private final String text;

        private QueryType(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Component names as they appear in raw health data; toString gives the text compared against
     * getComponentname.
     */
    public enum Component {
        SYSTEM("SYSTEM"),
        FAN("FAN"),
        POWER_SUPPLY("POWER_SUPPLY"),
        MEMORY("MEMORY"),
        STORAGE("STORAGE"),
        PROCESSOR("PROCESSOR"),
        BATTERY("BATTERY"),
        VOLTAGE("VOLTAGE"),
        TEMPERATURE("TEMPERATURE"),
        MANAGEMENT_MODULE("MANAGEMENT_MODULE"),
        IO_MODULE("IO_MODULE"),
        BLADE("BLADE"),
        FPGA("FPGA"),
        STORAGE_CONTROLLER("STORAGE_CONTROLLER"),
        OPTANE_DIMM("OPTANE_DIMM"),
        WATCHDOG("WATCHDOG");
        
        private final String text;

        private Component(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Maps entity id to a recent unhealthy log count. Callers test only for presence, so any
     * stored entry, even 0, marks the entity as having recent unhealthy logs.
     */
    private static HashMap<Integer, Integer> hasRecentUnhealthyLogsEntitiesMap = new HashMap<>();

    /**
     * Get server component faults by entity ID.
     */
    public static ArrayList<ServerComponentFaultStatById> getServerComponentFaultsById(int entityId, boolean forceUpdate)
            throws ConsoleStubException {
        HashMap<String, ServerComponentFaultStatById> stat = new HashMap<>();
        // Built from the still-empty map, so it is an empty list returned on the early failure
        // paths.
        ArrayList<ServerComponentFaultStatById> errorRet = new ArrayList<>(stat.values());

        HealthData hData;
        // Without forceUpdate, latest stored data is read, and any exception is logged and turned
        // into an empty list; the realtime path lets exceptions propagate.
        if (!forceUpdate) {
            int ids[] = new int[]{entityId};
            try {
                HealthData[] healthData = DcmStub.getLatestHealthDataById(ids, QueryType.ALL.toString());

                if (healthData == null || healthData.length < 1) {
                    AppLogger.debug("getServerComponentFaultsById: fail to get health status of entity " + entityId);
                    return errorRet;
                }
                hData = healthData[0];
            } catch (Exception e) {
                AppLogger.debug(e.toString());
                return new ArrayList<>(0);
            }
        } else {
            hData = DcmStub.getRealtimeHealthDataById(entityId);
        }

        HealthRawData[] rawHealthData = hData.getHealthRawData();
        if (rawHealthData == null || rawHealthData.length < 1) {
            AppLogger.debug("getServerComponentFaultsById: no raw health data.");
            return errorRet;
        }

        // Entries are keyed by component name, so a repeated name keeps only its last reading.
        for (HealthRawData c : rawHealthData) {
            String compName = c.getComponentname();
            stat.put(compName,
                    new ServerComponentFaultStatById(compName, c.getStatus(), c.getDesc(), hData.getTimeStamp()));

            // A SYSTEM status of NORMAL clears the entity's unhealthy-log mark. Because this runs
            // before the flag is set below, a NORMAL system always reports false.
            if (compName.equalsIgnoreCase(Component.SYSTEM.toString())) {
                if ("NORMAL".equalsIgnoreCase(c.getStatus()) && hasRecentUnhealthyLogsEntitiesMap.containsKey(
                        entityId))
                    hasRecentUnhealthyLogsEntitiesMap.remove(entityId);
            }
        }

        if (stat.containsKey(Component.SYSTEM.toString())) {
            if (hasRecentUnhealthyLogsEntitiesMap.containsKey(entityId))
                stat.get(Component.SYSTEM.toString()).setHasRecentUnhealthyLogs(true);
            else
                stat.get(Component.SYSTEM.toString()).setHasRecentUnhealthyLogs(false);
        }

        return new ArrayList<>(stat.values());
    }

    /**
     * Returns the stored count, or -1 when the entity has no mark.
     */
    public static int getHasRecentUnhealthyLogsCount(int entityId) {
        return hasRecentUnhealthyLogsEntitiesMap.getOrDefault(entityId, -1);
    }

    public static void setHasRecentUnhealthyLogs(int entityId, int selLogsCount) {
        hasRecentUnhealthyLogsEntitiesMap.put(entityId, selLogsCount);
    }

    /**
     * A component counts as faulted when its status is none of NORMAL, UNKNOWN or NOT_AVAILABLE
     * (case-insensitive); a null status throws.
     */
    protected static boolean isFaultComponent(HealthRawData data) {
        return !((data.getStatus().equalsIgnoreCase(DeviceWithComponentFault.Status.NORMAL.toString()))
                || (data.getStatus().equalsIgnoreCase(DeviceWithComponentFault.Status.UNKNOWN.toString()))
                || (data.getStatus().equalsIgnoreCase(DeviceWithComponentFault.Status.NOT_AVAILABLE.toString())));
    }

    private static boolean getEntityRelation(EntityType parentType, int parentId, int nodeEntityId) {
        return true;
    }

    /**
     * Gets the per-component list with the same cache/realtime choice and regroups it through
     * componentFaults2Categories.
     */
    public static ArrayList<ServerCategoryFaultStatById> getServerComponentFaultsInCategory(int entityId,
                                                                                            boolean forceUpdate)
            throws
            ConsoleStubException {
        ArrayList<ServerComponentFaultStatById> componentFaults = getServerComponentFaultsById(entityId, forceUpdate);
        return ServerComponentFaults.componentFaults2Categories(componentFaults);
    }

    /**
     * Reads the stored fault history for one entity straight from the database singleton.
     */
    public static ArrayList<ServerComponentFaultHistoryData> getServerComponentFaultsHistoryById(int entityId)
            throws ConsoleDbException {
        return DatabaseAccess.getInstance().getServerComponentFaultHistoryData(entityId);
    }

    /**
     * Accumulates over many health records into one shared map. Each component seen gets an entry
     * starting at 0, so healthy ones still appear. For example, FAN faulted on two of three
     * records ends at 2.
     */
    protected static void calculateHealthStatFromRawDataCollection(HashMap<String, ServerComponentFaultStat> stat,
                                                                   HealthData data) {
        HealthRawData[] rawdata = data.getHealthRawData();

        for (HealthRawData c : rawdata) {
            String name = c.getComponentname();
            ServerComponentFaultStat statEntry = stat.containsKey(name) ? stat.get(name) :
                    new ServerComponentFaultStat(name, 0);
            stat.put(name, statEntry);
            // increase by 1 since we need to sum up result.
            if (isFaultComponent(c)) {
                statEntry.setNumber(statEntry.getNumber() + 1);
            }
        }
    }

    /**
     * Writes a Device,Component,Description header and one line per fault, renaming STORAGE to
     * DRIVE. println uses the platform line separator, and the writer is neither flushed nor
     * closed here.
     */
    public static void export(PrintWriter writer, List<ServerComponentFault> reqData) {
        String header = "Device,Component,Description";
        writer.println(header);

        for (ServerComponentFault fault : reqData) {
            String componentName = fault.getComponentName();
            if ("STORAGE".equals(componentName)) {
                componentName = "DRIVE";
            }
            String csvLine = String.format("%s,%s,%s", ConsoleUtility.getCsvTxt(fault.getEntityName()),
                    ConsoleUtility.getCsvTxt(componentName),
                    ConsoleUtility.getCsvTxt(fault.getDesc()));
            writer.println(csvLine);
        }
    }

    /**
     * Reads the CAPABILITIES property from the given list and lets DcModel decide whether it
     * includes health support.
     */
    public static boolean checkHealthCapability(Property[] properties) {
        String capabilityStr = DcModel.getPropertyValue(EntityProperty.CAPABILITIES, properties);
        return DcModel.containsHealthCap(capabilityStr);
    }

}
