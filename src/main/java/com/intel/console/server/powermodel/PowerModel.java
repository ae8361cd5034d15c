/*
 * Creates, removes and queries DCM power models, and adds a carbon-emission range to power
 * predictions. addPowerModel first builds a training set: constructQueryTypes picks utilization
 * metrics from the server's capabilities. getPowerUtilData then fetches average power and each
 * metric over one aggregation period through getQueryData, and joins them by timestamp. It drops
 * samples marked -1 and rejects sets that are too small or that hold one repeated sample.
 * predictPower asks DCM for a prediction and scales it by the PUE×CEF range found across a
 * fallback level, datacenters and rooms.
 */
package com.intel.console.server.powermodel;

import com.intel.console.server.bean.powermodel.PredictPowerRes;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.sustainability.SustainabilityHandler;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.constants.AggregationLevel;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.QueryType;
import com.intel.dcm.api.helpers.AggregationPeriod;
import com.intel.dcm.api.helpers.EnumerationData;
import com.intel.dcm.api.helpers.ModelInfo;
import com.intel.dcm.api.helpers.PowerUtilizationData;
import com.intel.dcm.api.helpers.PtData;
import com.intel.dcm.api.helpers.PueCefData;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.DoubleSummaryStatistics;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PowerModel {

    /**
     * Minimum sample count. It is checked for each raw query and again for the joined set of
     * complete samples.
     */
    private static final int MIN_DATA_LEN = 100;

    /**
     * Throws, so the class cannot be instantiated even through reflection; every member is static.
     */
    private PowerModel() throws Exception {
        throw new AssertionError("Not instantiable!");
    }

    /**
     * Builds the joined power/utilization history first, so any validation failure throws before
     * DCM is asked to create the model.
     */
    public static void addPowerModel(String description, int serverId)
            throws ConsoleIllegalArgumentException, ConsoleStubException {
        PowerUtilizationData[] data = getPowerUtilData(serverId);
        DcmStub.addPowerModel(description, data);
    }

    public static void removePowerModel(int[] ids) {
        // Each id is removed on its own. Failures are logged, and the remaining ids are still
        // processed.
        for (int id : ids) {
            try {
                DcmStub.removePowerModel(id);
            } catch (ConsoleStubException e) {
                AppLogger.error("error when to remove power model " + id
                        + ", " + e.getMessage());
            }
        }
    }

    public static PredictPowerRes predictPower(int modelId,
            double[] utilizationData) throws ConsoleStubException {
        // Power is stored as text with two decimals, for example 123.456 becomes "123.46". The
        // emission fields are filled afterwards and stay unset when no usable PUE/CEF exists.
        double power = DcmStub.predictPower(modelId, utilizationData);
        PredictPowerRes predictRes = new PredictPowerRes();
        predictRes.setPower(String.format("%.2f", power));
        fillCarbonEmission(predictRes, power);
        return predictRes;
    }

    private static void fillCarbonEmission(PredictPowerRes predictRes, double power) throws ConsoleStubException {
        // A negative prediction gets no emission range.
        if (power < 0) {
            return;
        }
        PueCefData[] pcdArray = SustainabilityHandler.loadPueCefData(null);
        // no PUE/CEF stored anywhere (null, see loadPueCefData): no level has usable values
        if (pcdArray == null) {
            return;
        }

        Map<Integer, Double> pueMap = new HashMap<>();
        Map<Integer, DoubleSummaryStatistics> cefMap = new HashMap<>();
        // Keeps PUE values above 0.9 per entity id. For each entity that has CEF values, mode and
        // unit, it summarises every value of its two-dimensional CEF array, so the min and max are
        // ready for the range.
        for (PueCefData pcd : pcdArray) {
            if (pcd.getPue() > 0.9) {
                pueMap.put(pcd.getEntityId(), pcd.getPue());
            }
            if (pcd.getCef() != null && pcd.getMode() != null && pcd.getUnit() != null) {
                DoubleSummaryStatistics summary = Arrays.stream(pcd.getCef())
                        .flatMapToDouble(Arrays::stream).summaryStatistics();
                cefMap.put(pcd.getEntityId(), summary);
            }
        }

        // The entry under id -2 is the fallback for any datacenter without its own values. A -1
        // marks a missing value, so the validity checks below reject it.
        double globalPue = pueMap.getOrDefault(-2, -1.0);
        double globalMinCef = cefMap.containsKey(-2) ? cefMap.get(-2).getMin() : -1;
        double globalMaxCef = cefMap.containsKey(-2) ? cefMap.get(-2).getMax() : -1;
        // Sentinels: the min starts at the largest double and the max at Double.MIN_VALUE, the
        // smallest positive double. The first valid positive PUE×CEF product therefore replaces
        // each.
        double minMultiplier = Double.MAX_VALUE;
        double maxMultiplier = Double.MIN_VALUE;
        if (globalPue > 0.9 && globalMinCef > 0 && globalMaxCef > 0) {
            minMultiplier = globalPue * globalMinCef;
            maxMultiplier = globalPue * globalMaxCef;
        }

        // Datacenters inherit missing PUE or CEF from the fallback, and rooms inherit from their
        // datacenter. Every level whose effective values are valid widens the range. Example:
        // fallback PUE 1.5 with CEF 0.4 to 0.6 gives 0.6 to 0.9. A datacenter with PUE 1.2 and no
        // CEF then gives 0.48 to 0.72, so the range becomes 0.48 to 0.9.
        for (int dcId : DcmStub.enumerateEntities(0, EntityType.DATACENTER)) {
            double effectiveDcPue = pueMap.getOrDefault(dcId, globalPue);
            double effectiveDcMinCef = cefMap.containsKey(dcId) ? cefMap.get(dcId).getMin() : globalMinCef;
            double effectiveDcMaxCef = cefMap.containsKey(dcId) ? cefMap.get(dcId).getMax() : globalMaxCef;
            if (effectiveDcPue > 0.9 && effectiveDcMinCef > 0 && effectiveDcMaxCef > 0) {
                minMultiplier = Math.min(minMultiplier, effectiveDcPue * effectiveDcMinCef);
                maxMultiplier = Math.max(maxMultiplier, effectiveDcPue * effectiveDcMaxCef);
            }

            for (int roomId : DcmStub.enumerateEntities(dcId, EntityType.ROOM)) {
                double effectiveRoomPue = pueMap.getOrDefault(roomId, effectiveDcPue);
                double effectiveRoomMinCef = cefMap.containsKey(roomId) ? cefMap.get(roomId).getMin() : effectiveDcMinCef;
                double effectiveRoomMaxCef = cefMap.containsKey(roomId) ? cefMap.get(roomId).getMax() : effectiveDcMaxCef;
                if (effectiveRoomPue > 0.9 && effectiveRoomMinCef > 0 && effectiveRoomMaxCef > 0) {
                    minMultiplier = Math.min(minMultiplier, effectiveRoomPue * effectiveRoomMinCef);
                    maxMultiplier = Math.max(maxMultiplier, effectiveRoomPue * effectiveRoomMaxCef);
                }
            }
        }

        // If neither sentinel moved, no level had a valid PUE and CEF, and the response keeps no
        // emission values.
        if (minMultiplier == Double.MAX_VALUE || maxMultiplier == Double.MIN_VALUE) {
            return;
        }

        // Continuing the example, a 200 W prediction yields min 96 and max 180 after rounding.
        predictRes.setMinCarbonEmission(Math.round(power * minMultiplier));
        predictRes.setMaxCarbonEmission(Math.round(power * maxMultiplier));
    }

    public static ModelInfo[] enumeratePowerModels() throws ConsoleStubException {
        return DcmStub.enumeratePowerModels();
    }

    private static PowerUtilizationData[] getPowerUtilData(int serverId)
            throws ConsoleIllegalArgumentException, ConsoleStubException {
        ArrayList<QueryType> utilQts = constructQueryTypes(serverId);
        AggregationPeriod[] aps = DcmStub.getQueryAggegationPeriodList(null,
                null, QueryType.AVG_PWR);
        if (aps.length < 1) {
            throw new ConsoleIllegalArgumentException(
                    ConsoleResource.getMessage("generic_error"),
                    ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                    ConsoleErrorCode.ERR_UNKNOWN);
        }
        // Uses the last aggregation period the stub lists for average power. An empty list was
        // rejected just above.
        AggregationPeriod period = aps[aps.length - 1];
        // filtet out periods that at least one record is missing
        HashMap<Long, PowerUtilizationData> timeDataMap = new HashMap<>();
        int utilLen = utilQts.size();
        PtData[] data = getQueryData(serverId, QueryType.AVG_PWR,
                period.getValue(), period.getStart(), period.getEnd());
        // Average power samples equal to -1 are skipped. Each kept sample starts an entry keyed by
        // its timestamp in epoch milliseconds, with a zeroed array holding one slot per queried
        // metric.
        for (PtData pd : data) {
            if (pd.getValue64() != -1) {
                PowerUtilizationData pud = new PowerUtilizationData();
                pud.setUtilizationData(new double[utilLen]);
                pud.setPower(pd.getValue64());
                timeDataMap.put(pd.getTime().getTime(), pud);
            }
        }

        // Each metric is matched against those timestamps. A -1 value removes the sample, any
        // other value fills its slot, and timestamps with no power sample are ignored.
        for (QueryType qt : utilQts) {
            data = getQueryData(serverId, qt, period.getValue(),
                    period.getStart(), period.getEnd());
            for (PtData pd : data) {
                PowerUtilizationData pud = timeDataMap.get(pd.getTime()
                        .getTime());
                if (pud != null) {
                    if (pd.getValue64() == -1) {
                        timeDataMap.remove(pd.getTime().getTime());
                    } else {
                        setQueryValue(qt, pd.getValue64(), pud);
                    }
                }
            }
        }
        // pick up data
        int availableDatalength = timeDataMap.size();
        // The join can leave fewer samples than each query returned, so the minimum is checked
        // again here.
        if (availableDatalength < MIN_DATA_LEN) {
            throw new ConsoleIllegalArgumentException(
                    ConsoleResource.getMessage("APM_SERVER_DATA_NOT_ENOUGH"),
                    ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                    ConsoleErrorCode.ERR_UNKNOWN);
        }
        // check whether all data are the same pattern
        boolean onePattern = true;
        PowerUtilizationData last = null;
        PowerUtilizationData[] res = new PowerUtilizationData[timeDataMap
                .size()];
        int index = 0;
        // Values come in HashMap order, so the result array is not sorted by time. Comparing each
        // sample only with the previous one is enough because equality is transitive. If every
        // neighbouring pair matches in power and all metrics, the whole set is one repeated
        // sample.
        for (PowerUtilizationData pud : timeDataMap.values()) {
            if (onePattern && last != null) {
                if (last.getPower() == pud.getPower()) {
                    double[] lastUtil = last.getUtilizationData();
                    double[] util = pud.getUtilizationData();
                    for (int i = 0; i < utilLen; i++) {
                        if (lastUtil[i] != util[i]) {
                            onePattern = false;
                            break;
                        }
                    }
                } else {
                    onePattern = false;
                }

            }
            last = pud;
            res[index] = pud;
            index++;
        }
        // A history where every sample has the same power and the same utilization gives nothing
        // to fit, so it is rejected.
        if (onePattern) {
            throw new ConsoleIllegalArgumentException(
                    ConsoleResource.getMessage("APM_SERVER_DATA_NOT_AVAILABLE"),
                    ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                    ConsoleErrorCode.ERR_UNKNOWN);
        }

        return res;
    }

    /**
     * Slot layout: CPU metric in 0, memory used or disk I/O in 1, I/O used in 2; other query types
     * are ignored. constructQueryTypes yields either three metrics, or CPU utilization alone, or
     * CPU utilization plus disk I/O. An array sized by that list's length therefore always has the
     * slot being written.
     */
    private static void setQueryValue(QueryType qt, long value,
            PowerUtilizationData pud) {
        double[] util = pud.getUtilizationData();
        switch (qt) {
        case CPU_USED:
        case CPU_UTIL:
            util[0] = value;
            break;
        case MEMORY_USED:
        case DISK_IO:
            util[1] = value;
            break;
        case IO_USED:
            util[2] = value;
            break;
        default:

        }
    }

    /**
     * Requires the power capability. Servers with dynamic usage data get CPU, memory and I/O
     * usage. Otherwise CPU utilization is required, and disk I/O is added when it is monitored.
     */
    private static ArrayList<QueryType> constructQueryTypes(int serverId)
            throws ConsoleIllegalArgumentException {
        ArrayList<QueryType> qt = new ArrayList<>();
        Property[] ps = null;
        try {
            ps = DcmStub.getEntityProperties(serverId);
            String capbilities = DcModel.getPropertyValue(
                    EntityProperty.CAPABILITIES, ps);
            if (!DcModel.hasCapability(capbilities,
                    NodeCapabilityType.POWER.getDescription())) {
                throw new ConsoleIllegalArgumentException(
                        ConsoleResource.getMessage("APM_SERVER_NO_POWER_MONITOR"),
                        ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                        ConsoleErrorCode.ERR_UNKNOWN);
            }
            if (DcModel.hasCapability(capbilities,
                    NodeCapabilityType.DYNAMIC_CUPS_DATA.getDescription())) {
                qt.add(QueryType.CPU_USED);
                qt.add(QueryType.MEMORY_USED);
                qt.add(QueryType.IO_USED);
            } else {
                if (DcModel.hasCapability(capbilities,
                        NodeCapabilityType.MONITORING_NODE_CPU_UTIL
                        .getDescription())) {
                    qt.add(QueryType.CPU_UTIL);
                    if (DcModel.hasCapability(capbilities,
                            NodeCapabilityType.MONITORING_NODE_DISK_IO
                            .getDescription())) {

                        qt.add(QueryType.DISK_IO);

                    }
                } else {
                    throw new ConsoleIllegalArgumentException(
                            ConsoleResource.getMessage("APM_SERVER_NO_CPU_MONITOR"),
                            ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                            ConsoleErrorCode.ERR_UNKNOWN);
                }
            }
            return qt;
        } catch (ConsoleStubException ex) {
            // A stub failure while reading the server's properties is reported as the server not
            // existing.
            throw new ConsoleIllegalArgumentException(
                    ConsoleResource.getMessage("APM_SERVER_NOT_EXIST"),
                    ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                    ConsoleErrorCode.ERR_UNKNOWN);
        }
    }

    private static PtData[] getQueryData(int id, QueryType queryType,
            int aggPeriod, Date start, Date end) throws ConsoleStubException,
            ConsoleIllegalArgumentException {
        EnumerationData eData = DcmStub.getQueryData(id, queryType,
                AggregationLevel.SELF, start, end, aggPeriod);
        List<PtData> ltData = new LinkedList<>();
        PtData[] dataArray = eData.getQueryData();
        // Follows the enumeration handle page by page while it is positive, collecting every
        // point. A page with no data also ends the loop.
        while (dataArray != null) {
            for (PtData ptData : dataArray) {
                ltData.add(ptData);
            }
            if (eData.getEnumerationHandle() > 0) {
                eData = DcmStub.getNextData(eData.getEnumerationHandle());
                dataArray = eData.getQueryData();
            } else {
                dataArray = null;
            }
        }

        // Each single query must return at least MIN_DATA_LEN points, counted before any -1
        // filtering.
        if (ltData.size() < MIN_DATA_LEN) {
            throw new ConsoleIllegalArgumentException(
                    ConsoleResource.getMessage("APM_SERVER_DATA_NOT_ENOUGH"),
                    ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                    ConsoleErrorCode.ERR_UNKNOWN);
        } else {
            return ltData.toArray(new PtData[0]);
        }
    }

}
