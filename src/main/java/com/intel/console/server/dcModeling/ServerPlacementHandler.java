/*
 * Works out which racks can take a requested set of server devices, then writes the chosen
 * placement as CSV. getPlacement drives the flow: initializeRackCapacity builds working state for
 * each rack from stub utilization and weight statistics, findPlacement hands out the devices one
 * unit at a time through placed, and constructResult turns the rack state into result rows. placed
 * shrinks each rack's remaining power, space and weight and, in continuity mode, marks slots taken
 * in a per-rack allocation string. Each rejection is reported on the response through
 * trySetErrorCode with codes 1 to 8.
 */
package com.intel.console.server.dcModeling;

import com.intel.console.server.bean.dcModel.ServerPlacement;
import com.intel.console.server.bean.dcModel.ServerPlacementDevice;
import com.intel.console.server.bean.dcModel.ServerPlacementRequest;
import com.intel.console.server.bean.dcModel.ServerPlacementResp;
import com.intel.console.server.bean.dcModel.VisualRackDeviceInfo;
import com.intel.console.server.dataAccess.DataAccessUtil;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.helpers.EntityDetailedInfo;
import com.intel.dcm.api.helpers.GroupUtilizationEx;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ServerPlacementHandler {
    /**
     * With the RR strategy findPlacement moves to the next rack after every placed unit. Any other
     * value keeps filling the same rack until a unit no longer fits there.
     */
    final static int STRTEGY_RR = 0;
    final static int STRTEGY_GREEDY = 1;

    /**
     * Chooses which stub figure initializeRackCapacity uses as a rack's available power; any other
     * value throws there.
     */
    final static int DATA_TYPE_CURRENT = 0;
    final static int DATA_TYPE_PEAK = 1;
    final static int DATA_TYPE_DERATED = 2;

    /**
     * Longest slot pattern kept in the tables below; getOccupiedString and getAvailableSlotString
     * clamp larger sizes to it.
     */
    static final int MAX_RACK_SIZE = 100;
    /**
     * Running totals for one device model inside one rack, filled in by placed and copied into a
     * result row by constructResult.
     */
    static class DevicesInRack {
        long count;
        long totalSize;
        long totalDeratedPwr;
        double totalWeight;
    }

    /**
     * Mutable working state for one rack: the available fields start from stub data and shrink as
     * units are placed. spaceAllocation is built only in continuity mode and holds two characters
     * per U.
     */
    static class RackCapacityInfo {
        int                           rackId;
        String                        dcName;
        String                        roomName;
        String                        rowName;
        String                        rackName;
        String                        rackPath;
        long                          powerCapacity;
        long                          availablePowerCapacity;
        int                           spaceCapacity;
        int                           availableSpaceCapacity;
        double                        weightCapacity;
        double                        availableWeightCapacity;
        String                        spaceAllocation;
        /**
         * Keyed by device model, so repeated units of one model in a rack add to a single entry.
         */
        HashMap<String,DevicesInRack> placement = new HashMap<>();
    }
    /**
     * Entry n holds n two-character cells, so index 2 is "0101" here and "SSSS" in the occupied
     * table. placed searches for the available run and overwrites it with an occupied run of the
     * same length.
     */
    final static String[] AVAILABLE_SLOT_STRING = new String[MAX_RACK_SIZE + 1];
    final static String[] OCCUPIED_SLOT_STRING = new String[MAX_RACK_SIZE + 1];
    static {
        AVAILABLE_SLOT_STRING[0] = "";
        OCCUPIED_SLOT_STRING[0] = "";
        // Each entry is built from the one before, so index i ends up with exactly i cells.
        for (int i = 0; i < MAX_RACK_SIZE; i++) {
            AVAILABLE_SLOT_STRING[i + 1] = AVAILABLE_SLOT_STRING[i] + "01";
            OCCUPIED_SLOT_STRING[i + 1] = OCCUPIED_SLOT_STRING[i] + "SS";
        }
    }

    /**
     * Consumes the counts of the request's devices as it places them. Placements are set only when
     * every unit found a rack; otherwise the response carries only the error codes.
     */
    public static ServerPlacementResp getPlacement(ServerPlacementRequest request)
        throws ConsoleStubException, ConsoleDbException, ConsoleSecurityException {
        ServerPlacementResp ret = new ServerPlacementResp();

        ServerPlacementDevice[] devices = request.getDevices();

        RackCapacityInfo[] rackList
            = initializeRackCapacity(ret, request.getGroups(), request.getDataType(), request.isContinuity());

        // No rack passed the checks, so the response holds just the codes recorded while the racks
        // were screened.
        if (rackList.length == 0) {
            return ret;
        }

        boolean foundSolution
            = findPlacement(ret, rackList, devices, request.getStrategy(), request.isContinuity());

        if (foundSolution) {
            LinkedList<ServerPlacement> placements = constructResult(rackList);
            ret.setPlacements(placements);
        }

        return ret;
    }

    /**
     * Each unit is tried from currentRackIndex onward, wrapping around the rack array. If a full
     * circle finds no fit it returns false, and the partial changes to rackList are then dropped
     * by getPlacement. Example with 3 racks, RR and a count of 4: if every unit fits, they go to
     * racks 0, 1, 2 and 0.
     */
    private static boolean findPlacement(ServerPlacementResp ret,
                                         RackCapacityInfo[] rackList,
                                         ServerPlacementDevice[] devices, int strategy, boolean continuity) {
        // Guards the modulo below against a zero-length rack array.
        if (rackList.length == 0) {
            return false;
        }

        // Kept across devices, so the next model starts searching where the previous model
        // stopped.
        int currentRackIndex = 0;
        for (int i = 0; i < devices.length; i++) {
            ServerPlacementDevice deviceToBePlaced = devices[i];
            while (deviceToBePlaced.getCount() > 0) {
                // Remembers where the search began so the inner loop gives up after visiting every
                // rack once.
                int startRackIndex = currentRackIndex; // make sure we do not get stuck in a loop
                while (true) {
                    RackCapacityInfo currentRack = rackList[currentRackIndex];
                    if (placed(ret, deviceToBePlaced, currentRack, continuity)) {
                        break;
                    } else {
                        currentRackIndex = (currentRackIndex + 1) % rackList.length;
                        if (currentRackIndex == startRackIndex) {
                            return false;
                        }
                    }
                }
                // if algorithm is RR, next device should go the next rack
                if (strategy == STRTEGY_RR) {
                    currentRackIndex = (currentRackIndex + 1) % rackList.length;
                }
            }
        }

        return true;
    }

    /**
     * Checks power, space and weight in that order, then contiguous slots when continuity is on.
     * The first failed check reports code 5, 6, 7 or 8, and the rack is changed only after every
     * check has passed.
     */
    private static boolean placed(ServerPlacementResp ret,
                                  ServerPlacementDevice device,
                                  RackCapacityInfo rack,
        boolean continuity) {
        if (rack.availablePowerCapacity < device.getDeratedPwr()) {
            ret.trySetErrorCode(5, rack.rackName, rack.rackPath);
            return false;
        }
        if (rack.availableSpaceCapacity < device.getSize()) {
            ret.trySetErrorCode(6, rack.rackName, rack.rackPath);
            return false;
        }
        // A device with no positive weight skips this check and also leaves the rack's weight
        // capacity untouched below.
        if (rack.availableWeightCapacity < device.getWeight() && device.getWeight() > 0) {
            ret.trySetErrorCode(7, rack.rackName, rack.rackPath);
            return false;
        }

        String updatedSpaceAllocation = null;
        if (continuity) {
            // allocate
            StringBuilder spaceAllocation = new StringBuilder(rack.spaceAllocation);
            // The needed run comes from the slot table, so a 2U device searches for "0101".
            int allocatedPos = spaceAllocation.indexOf(getAvailableSlotString(device.getSize()));
            if (allocatedPos == -1) {
                ret.trySetErrorCode(8, rack.rackName, rack.rackPath);
                return false;
            }
            String occupiedString = getOccupiedString(device.getSize());
            // Replaces with a string of equal length, so the allocation string keeps one cell per
            // U.
            spaceAllocation.replace(allocatedPos, allocatedPos + occupiedString.length(), occupiedString);
            updatedSpaceAllocation = spaceAllocation.toString();
        }

        rack.availablePowerCapacity -= device.getDeratedPwr();
        rack.availableSpaceCapacity -= device.getSize();
        // Without continuity this stores null, but the allocation string is only read in
        // continuity mode.
        rack.spaceAllocation = updatedSpaceAllocation;
        if (device.getWeight() > 0) {
            rack.availableWeightCapacity -= device.getWeight();
        }

        // The first unit of a model in this rack creates its totals entry.
        DevicesInRack deviceInRack = rack.placement.get(device.getModel());
        if (deviceInRack == null) {
            deviceInRack = new DevicesInRack();
            deviceInRack.totalDeratedPwr = 0;
            deviceInRack.totalSize = 0;
            deviceInRack.count = 0;
            deviceInRack.totalWeight = 0;
            rack.placement.put(device.getModel(), deviceInRack);
        }

        deviceInRack.count++;
        deviceInRack.totalSize += device.getSize();
        deviceInRack.totalDeratedPwr += device.getDeratedPwr();
        if (device.getWeight() > 0) {
            deviceInRack.totalWeight += device.getWeight();
        }

        // Lowering the request device's count is what ends the while loop in findPlacement.
        device.setCount(device.getCount() - 1);

        return true;
    }

    private static String getOccupiedString (int size) {
        return OCCUPIED_SLOT_STRING[Math.min(MAX_RACK_SIZE, size)];
    }

    private static String getAvailableSlotString (int size) {
        return AVAILABLE_SLOT_STRING[Math.min(MAX_RACK_SIZE, size)];
    }

    /**
     * Produces one row per model per rack, so racks that received nothing produce no rows.
     * Utilization is (1 - available/capacity) * 100: a capacity of 10000 W with 2500 W left gives
     * 75.0.
     */
    private static LinkedList<ServerPlacement> constructResult(RackCapacityInfo[] rackList) {
        LinkedList<ServerPlacement> result = new LinkedList<>();

        for (RackCapacityInfo rci : rackList) {
            for (Map.Entry<String, DevicesInRack> entry : rci.placement.entrySet()) {
                ServerPlacement sp = new ServerPlacement();
                sp.setRackId(rci.rackId);
                sp.setRackName(rci.rackName);

                // Strips one leading and one trailing slash, so "/dc/room/" becomes "dc/room".
                int pathStartPos = 0;
                int pathEndPos = rci.rackPath.length();
                if (rci.rackPath.startsWith("/")) {
                    pathStartPos++;
                }
                if (rci.rackPath.endsWith("/")) {
                    pathEndPos--;
                }
                sp.setRackPath(rci.rackPath.substring(pathStartPos, pathEndPos));

                sp.setDcName(rci.dcName);
                sp.setRoomName(rci.roomName);
                sp.setRowName(rci.rowName);

                sp.setPowerCapacity(rci.powerCapacity);
                sp.setPowerCapacityUtil((1 - (1.0 * rci.availablePowerCapacity / rci.powerCapacity)) * 100);
                sp.setSpaceCapacity(rci.spaceCapacity);
                sp.setSpaceCapacityUtil((1 - (1.0 * rci.availableSpaceCapacity / rci.spaceCapacity)) * 100);
                sp.setWeightCapacity(rci.weightCapacity);
                // This is a double division, so a weight capacity of 0 yields NaN or infinity
                // rather than throwing; export prints that case as 0 and N/A.
                sp.setWeightCapacityUtil((1 - (1.0 * rci.availableWeightCapacity / rci.weightCapacity)) * 100);

                String model = entry.getKey();
                DevicesInRack deviceInRack = entry.getValue();

                sp.setModel(model);
                sp.setCount(deviceInRack.count);
                sp.setTotalSize(deviceInRack.totalSize);
                sp.setTotalDeratedPwr(deviceInRack.totalDeratedPwr);
                sp.setTotalWeight(deviceInRack.totalWeight);

                result.add(sp);
            }
        }

        return result;
    }


    /**
     * Fetches rack utilization for each group and keeps only racks that have power capacity,
     * available power and available space, plus a contiguous-space value that is not negative in
     * continuity mode. Each rejected rack reports code 1 to 4 and is left out. Available weight is
     * the capacity minus the used weight.
     */
    private static RackCapacityInfo[] initializeRackCapacity(ServerPlacementResp ret,
                                                             int[] groups,
                                                             int dataType,
        boolean isContinuity)
        throws ConsoleStubException {
        final int POWER_AND_SPACE = 0;

        LinkedList<RackCapacityInfo> rackCapacityInfoList = new LinkedList<>();
        HashSet<Integer> rackIdSet = new HashSet<>();

        for (int groupId : groups) {
            GroupUtilizationEx[] topStubResult =
                DcmStub.aggregateGroupUtilizationBatch(groupId, EntityType.RACK, POWER_AND_SPACE, true);

            for (GroupUtilizationEx rackInfo : topStubResult) {
                // add returns false for a rack already seen, so a rack listed under several groups
                // is used once, with the data from the first group.
                if (rackIdSet.add(rackInfo.getGroupId())) {

                    RackCapacityInfo rackCapInfo = new RackCapacityInfo();
                    rackCapInfo.rackId = rackInfo.getGroupId();
                    rackCapInfo.rackName = rackInfo.getName();
                    rackCapInfo.dcName = rackInfo.getDc();
                    rackCapInfo.roomName = rackInfo.getRoom();
                    rackCapInfo.rowName = rackInfo.getRow();
                    rackCapInfo.rackPath = rackInfo.getFullPath();
                    rackCapInfo.powerCapacity = rackInfo.getPowerCapacity();
                    rackCapInfo.spaceCapacity = (int) rackInfo.getSpaceCapacity();
                    // Rounds fractional free space down, so 3.7 U counts as 3.
                    rackCapInfo.availableSpaceCapacity = (int) Math.floor(rackInfo.getSpaceAvailable());

                    WeightUtil.WeightStatistics ws = WeightUtil.getStatistics(rackInfo.getGroupId(), EntityType.RACK);
                    rackCapInfo.weightCapacity = ws.getCapacity();
                    rackCapInfo.availableWeightCapacity = ws.getCapacity() - ws.getUsed();

                    switch(dataType) {
                        case DATA_TYPE_CURRENT:
                            rackCapInfo.availablePowerCapacity = rackInfo.getPowerAvailable();
                            break;
                        case DATA_TYPE_PEAK:
                            rackCapInfo.availablePowerCapacity = rackInfo.getMaxPowerAvailable();
                            break;
                        case DATA_TYPE_DERATED:
                            rackCapInfo.availablePowerCapacity = rackInfo.getDeratedPowerAvailable();
                            break;
                        default:
                            throw new RuntimeException("Unsupported data type " + dataType);
                    }

                    // Only the first failing condition is reported, and in every branch the rack
                    // is not added. Weight is not screened here.
                    if (rackCapInfo.powerCapacity <= 0) {
                        ret.trySetErrorCode(1, rackCapInfo.rackName, rackCapInfo.rackPath);
                    } else if (rackCapInfo.availablePowerCapacity <= 0) {
                        ret.trySetErrorCode(2, rackCapInfo.rackName, rackCapInfo.rackPath);
                    } else if (rackCapInfo.availableSpaceCapacity <= 0) {
                        ret.trySetErrorCode(3, rackCapInfo.rackName, rackCapInfo.rackPath);
                    } else {
                        if (isContinuity) {
                            if (rackInfo.getMaxContinuousSpaceAvailable() < 0) {
                                ret.trySetErrorCode(4, rackCapInfo.rackName, rackCapInfo.rackPath);
                                // Skips the add below, which drops this rack.
                                continue;
                            }
                            EntityDetailedInfo[] subEntityInfos
                                = DcmStub.enumerateEntitiesWithDetails(rackInfo.getGroupId(), null);

                            List<VisualRackDeviceInfo> entityInfoList
                                = DcModel.getEntityInfoList(false, new HashSet<Integer>(), subEntityInfos);

                            // Built from the rack's capacity and its current devices; placed later
                            // searches this string for free runs.
                            rackCapInfo.spaceAllocation
                                = DcModel.updateLocationForVisualRack(rackCapInfo.spaceCapacity, entityInfoList);
                        }
                        rackCapacityInfoList.add(rackCapInfo);
                    }
                }
            }
        }

        // Order follows the groups and then the stub results, and this sets the order in which
        // findPlacement visits the racks.
        return rackCapacityInfoList.toArray(new RackCapacityInfo[rackCapacityInfoList.size()]);
    }


    /**
     * Writes a header and one CSV line per placement row. A weight unit setting of "1" switches to
     * pounds, converting the kilogram values by 2.204622622; power and space are written
     * unchanged.
     */
    public static void export (PrintWriter writer, LinkedList<ServerPlacement> reqData) {
        String weightUnitConf = DataAccessUtil.getWeightUnitConf();
        String weightUnit = "kg";
        boolean isLb = false;
        if ("1".equals(weightUnitConf)) {
            weightUnit = "lb";
            isLb = true;
        }

        String header = String.format(
            "Rack,dc,room,row,Device Model,Count,Total Size (U),Total Derated Power (W),Total Weight (%1$s), " +
                "Space Capacity (U),Space Utilization (%%),Power Capacity (W),Power Utilization (%%)," +
                "Weight Capacity (%1$s),Weight Utilization (%%)", weightUnit);
        writer.println(header);

        for (ServerPlacement sp : reqData) {
            String weightCapacityStr = "N/A";
            String weightUtilizationStr = "N/A";
            // Capacity 0 prints "0" with N/A, a negative capacity keeps both as N/A, and a
            // positive capacity is rounded. For example, 500 kg in pounds prints round(1102.3) =
            // 1102.
            if (sp.getWeightCapacity() == 0) {
                weightCapacityStr = "0";
                weightUtilizationStr = "N/A";
            } else if (sp.getWeightCapacity() > 0) {
                // kilograms to pounds
                double weightCapacity = isLb ?
                    Math.round(2.204622622 * sp.getWeightCapacity()) : Math.round(sp.getWeightCapacity());
                weightCapacityStr = String.format("%.0f", weightCapacity);
                weightUtilizationStr = String.format("%.2f", sp.getWeightCapacityUtil());
            }

            // The total weight is converted the same way and printed with no decimals.
            double totalWeight = isLb ?
                Math.round(2.204622622 * sp.getTotalWeight()) : Math.round(sp.getTotalWeight());

            String csvLine = String.format(
                "%s,%s,%s,%s,%s,%d,%d,%d,%.0f,%d,%.2f,%d,%.2f,%s,%s",
                toListString(sp.getRackName()),
                toListString(sp.getDcName()),
                toListString(sp.getRoomName()),
                toListString(sp.getRowName()),
                toListString(sp.getModel()),
                sp.getCount(),
                sp.getTotalSize(),
                sp.getTotalDeratedPwr(),
                totalWeight,
                sp.getSpaceCapacity(),
                sp.getSpaceCapacityUtil(),
                sp.getPowerCapacity(),
                sp.getPowerCapacityUtil(),
                weightCapacityStr,
                weightUtilizationStr);

            writer.println(csvLine);
        }
    }

    /**
     * Makes a text field CSV-safe by turning CR and LF into spaces and doubling quotes. The result
     * is wrapped in quotes if it contained a comma or a quote, so x,"y" becomes "x,""y""".
     */
    private static String toListString(String str) {
        StringBuilder strBuilder = new StringBuilder();
        boolean toEnclose = false;

        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);

            if (c == '\n' || c == '\r') {
                strBuilder.append(' ');
            } else if (c == '"') {
                toEnclose = true;
                strBuilder.append("\"\"");
            } else {
                if (c == ',') {
                    toEnclose = true;
                }

                strBuilder.append(c);
            }
        }

        if (toEnclose) {
            strBuilder.insert(0, '"');
            strBuilder.append('"');
        }

        return strBuilder.toString();
    }
}
