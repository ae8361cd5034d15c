/*
 * Static query layer that turns readings and entity properties fetched through DcmStub, DcModel
 * and DatabaseAccess into response beans for dashboards, trend charts, rack and room views,
 * hotspot lists, sensor panels and server power reports. Most methods follow one path: pick an
 * aggregation period or time window, request point data, follow the EnumerationData handle page by
 * page while it is positive, then drop stale points, merge points sharing a timestamp or keep only
 * the newest. The only shared mutable state is the cached group utilization array, read and
 * replaced under groupListLock. A value of -1 marks a missing reading, and in several methods
 * entity id -1 means the whole system.
 */
package com.intel.console.server.dataAccess;

import com.intel.console.server.bean.NameValueRequest;
import com.intel.console.server.bean.coolingAnalysis.ServerPtData;
import com.intel.console.server.bean.dataAccess.BirthdayQuarterInfo;
import com.intel.console.server.bean.dataAccess.DataSummary;
import com.intel.console.server.bean.dataAccess.EntityMeasurementData;
import com.intel.console.server.bean.dataAccess.GetAllRackInfoResponse;
import com.intel.console.server.bean.dataAccess.GetLatestEntityDataResponse;
import com.intel.console.server.bean.dataAccess.GetMaxInletTempResponseData;
import com.intel.console.server.bean.dataAccess.GetPowerCapacityResponse;
import com.intel.console.server.bean.dataAccess.GetServerPowerDistributionRequest;
import com.intel.console.server.bean.dataAccess.GetServerPowerDistributionResponse;
import com.intel.console.server.bean.dataAccess.GetSpaceCapacityResponse;
import com.intel.console.server.bean.dataAccess.GetTotalITEquipmentPowerResponseData;
import com.intel.console.server.bean.dataAccess.GetTrendingDataRequestData;
import com.intel.console.server.bean.dataAccess.GetTrendingDataResponseData;
import com.intel.console.server.bean.dataAccess.GetTrendingMetricsRequestData;
import com.intel.console.server.bean.dataAccess.GetTrendingMetricsResponse;
import com.intel.console.server.bean.dataAccess.GetTrendingMetricsResponseEnergyCost;
import com.intel.console.server.bean.dataAccess.GetTrendingMetricsResponseITEfficiency;
import com.intel.console.server.bean.dataAccess.GroupData;
import com.intel.console.server.bean.dataAccess.PowerCharDistributionResponse;
import com.intel.console.server.bean.dataAccess.QueryData;
import com.intel.console.server.bean.dataAccess.QueryData.QueryDataType;
import com.intel.console.server.bean.dataAccess.RackData;
import com.intel.console.server.bean.dataAccess.RackDeviceMeasurementData;
import com.intel.console.server.bean.dataAccess.RoomInletTempData;
import com.intel.console.server.bean.dataAccess.RoomRackInfo;
import com.intel.console.server.bean.dataAccess.SensorDatas;
import com.intel.console.server.bean.dataAccess.ServerAgeData;
import com.intel.console.server.bean.dataAccess.ServerModelData;
import com.intel.console.server.bean.dataAccess.TrendingData;
import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.bean.dcModel.DeviceStatusStatisticResponse;
import com.intel.console.server.bean.dcModel.GetVisualRackInfoResponse;
import com.intel.console.server.bean.dcModel.RackPositionData;
import com.intel.console.server.bean.policyControl.EPRActionInfo;
import com.intel.console.server.bean.setting.UserInfo;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.dcModeling.CustomAttributeHandler;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.dcModeling.DiscoverInfoCustomizer;
import com.intel.console.server.dcModeling.EntityFullPath;
import com.intel.console.server.dcModeling.WeightUtil;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.fanFailure.FanFailure;
import com.intel.console.server.global.ConsoleUtility;
import com.intel.console.server.global.CustomizedInfo;
import com.intel.console.server.global.DeviceType;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.inventory.InventoryManager;
import com.intel.console.server.login.UserMgmtHandler;
import com.intel.console.server.provisioning.LatestFirmwareChecker;
import com.intel.console.server.util.AlignedTimeInfo;
import com.intel.console.server.util.DataUtil;
import com.intel.console.tenantServer.dcModeling.TenantDcModel;
import com.intel.dcm.api.constants.AggregationLevel;
import com.intel.dcm.api.constants.ContactSensorStatusType;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.HistoryType;
import com.intel.dcm.api.constants.LeakSensorStatusType;
import com.intel.dcm.api.constants.MetricType;
import com.intel.dcm.api.constants.ProtocolType;
import com.intel.dcm.api.constants.QueryType;
import com.intel.dcm.api.constants.ReservoirLevelStatusType;
import com.intel.dcm.api.constants.SensorStatusType;
import com.intel.dcm.api.helpers.AggregationPeriod;
import com.intel.dcm.api.helpers.CommonStatusSensorData;
import com.intel.dcm.api.helpers.EntityDetailedInfo;
import com.intel.dcm.api.helpers.EntityDetailedInfoEx;
import com.intel.dcm.api.helpers.EnumerationData;
import com.intel.dcm.api.helpers.FanFailureModelState;
import com.intel.dcm.api.helpers.FanFailureModelStatus;
import com.intel.dcm.api.helpers.GroupUtilization;
import com.intel.dcm.api.helpers.GroupUtilizationEx;
import com.intel.dcm.api.helpers.PduSensorData;
import com.intel.dcm.api.helpers.PtData;
import com.intel.dcm.api.helpers.RawPtData;
import com.intel.dcm.api.helpers.RealTimeCduData;
import com.intel.dcm.api.helpers.RealTimePduData;
import com.intel.dcm.api.helpers.SensorData;
import com.intel.dcm.api.helpers.SensorRawData;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.GenericSensorData;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Holds only static members, so every method is called without an instance; the cached groups
 * array is the only state callers share.
 */
public class DataAccess {
    /**
     * Marker that buildPolicyTrendingData writes in place of -1 values; the last pass of that
     * method treats any pair containing it as a gap and adds no step point there.
     */
    static final long null_value = -2;
    /**
     * Result of the last successful batch utilization load; null until getGroupInfoList runs with
     * isInit true, and a failed reload leaves the previous array in place.
     */
    private static GroupUtilizationEx[] groups = null;
    /**
     * Monitor held for the whole of getGroupInfoList, so a reload cannot replace groups while
     * another thread is indexing into it.
     */
    private static Object groupListLock = new Object();

    /**
     * Returns the current IT equipment power of an entity, or of all datacenters summed when
     * entityId is -1, plus the highest hourly value in the 30 days before local midnight; for a
     * PDU node it returns only the newest PDU power reading and sets the PDU flag.
     */
    public static GetTotalITEquipmentPowerResponseData getTotalITEquipmentPower(int entityId)
            throws ConsoleStubException {
        GetTotalITEquipmentPowerResponseData ret = new GetTotalITEquipmentPowerResponseData();
        Date currentTime = new Date();
        boolean isPdu = false;
        // Get last data timestamp and determine expired data (2 * last data granularity)
        Date now = new Date();
        // Period list for average power, bounded by now; the loop below keeps the one whose end is
        // latest to set the freshness limit.
        AggregationPeriod[] periodList = DcmStub.getQueryAggegationPeriodList(null, now, QueryType.AVG_PWR);
        AggregationPeriod period = null;
        for (AggregationPeriod ap : periodList) {
            // Picks the period whose end is latest. period stays null when the list is empty, and
            // then no reading counts as recent.
            if (period == null || period.getEnd().before(ap.getEnd())) {
                period = ap;
            }
        }
        // Check if the entityId is a PDU
        if (entityId != -1) {
            Property[] ps = DcmStub.getEntityProperties(entityId);
            // getPropertyValue gives an empty string when ENTITY_TYPE is absent, and valueOf then
            // throws IllegalArgumentException out of this method; the same holds for DEVICE_TYPE
            // below.
            EntityType entityType = EntityType.valueOf(getPropertyValue(EntityProperty.ENTITY_TYPE, ps));
            if (entityType == EntityType.NODE) {
                DeviceType deviceType = DeviceType.valueOf(getPropertyValue(EntityProperty.DEVICE_TYPE, ps));
                if (deviceType == DeviceType.PDU) {
                    isPdu = true;
                }
            }

            // Only a real entity gets a name; for the whole-system call the name is left unset.
            String entityName = getPropertyValue(EntityProperty.NAME, ps);
            ret.setEntityName(entityName);
        }
        if (!isPdu) {
            ArrayList<RawPtData> rawPtDatas = new ArrayList<RawPtData>();
            RawPtData rawPtData = null;
            // Get whole group metric
            if (entityId != -1) {
                // A single entity contributes just its own latest reading; readings with no
                // timestamp are dropped before the freshness test.
                rawPtData = DcmStub.getLatestMetricData(entityId, MetricType.IT_EQPMNT_PWR);
                if (rawPtData != null && rawPtData.getTime() != null) {
                    rawPtDatas.add(rawPtData);
                }
            }
            // Get Total of whole system if entityId is -1
            else {
                // The root call enumerates datacenters under id -1 and gathers one latest reading
                // per datacenter, so the result is a sum across datacenters.
                int[] dcs = DcmStub.enumerateEntities(entityId, EntityType.DATACENTER);
                if (dcs != null) {
                    for (int dc : dcs) {
                        rawPtData = null;
                        rawPtData = DcmStub.getLatestMetricData(dc, MetricType.IT_EQPMNT_PWR);
                        if (rawPtData != null && rawPtData.getTime() != null) {
                            rawPtDatas.add(rawPtData);
                        }
                    }
                }
            }
            // Stays -1, meaning no usable reading, when the list is empty or every reading is
            // older than the freshness limit.
            long totalValue = -1;
            // TODO: why period * 2? it is most time using more than one period
            Date fathestTime = new Date(now.getTime() - (period == null ? 0 : period.getValue() * 2 * 1000));
            Date latestTime = null;
            for (RawPtData data : rawPtDatas) {
                // If time is before the farthest time, just drop it as it is out of date
                if (fathestTime.after(data.getTime())) {
                    continue;
                }
                // If ptData time is later
                if (latestTime == null || data.getTime().after(latestTime)) {
                    // A strictly newer timestamp restarts the sum, so only readings sharing the
                    // single newest timestamp are added. Example: A at 10:00 = 500, B at 10:05 =
                    // 300, C at 10:05 = -1 gives 300, since A is discarded when B arrives and C
                    // adds 0.
                    latestTime = data.getTime();
                    totalValue = -1;
                }
                if (data.getTime().equals(latestTime)) {
                    long value = data.getValue();
                    // The first reading at the newest time replaces the -1 sentinel as it is;
                    // later ones add, with -1 counted as 0.
                    if (totalValue == -1) {
                        totalValue = value;
                    } else {
                        totalValue += (value == -1 ? 0 : value);
                    }
                }
            }
            ret.setValue(totalValue);
            // Get the maximum value from a list of data
            TimeZone defaultTimeZone = TimeZone.getDefault();
            // The next lines find local midnight today: shift now into local wall-clock
            // milliseconds, drop the remainder of an 86,400,000 ms day, then shift back by the
            // offset at that instant. Example in UTC+8 at 02:00 UTC (10:00 local): the floor gives
            // local 00:00, and minus 8 hours is 16:00 UTC of the previous day.
            long end, end_seconds;
            end = currentTime.getTime() + defaultTimeZone.getOffset(currentTime.getTime());
            end_seconds = end;
            end_seconds -= (end_seconds % (3600 * 24 * 1000));
            end = end_seconds - defaultTimeZone.getOffset(end);
            // Converted through whole seconds before the Date is built; midnight already has no
            // millisecond part.
            end_seconds = end / 1000;
            Date last30daysEnd = new Date();
            last30daysEnd.setTime(end_seconds * 1000);
            Calendar last30daysBegin = Calendar.getInstance();
            last30daysBegin.setTime(last30daysEnd);
            // Calendar arithmetic steps back 30 calendar days, so a daylight saving change inside
            // the range does not shift the start by an hour.
            last30daysBegin.add(Calendar.DATE, -30);

            // Hourly points (3600 seconds); the whole-system call uses DATACENTER aggregation,
            // which yields one series per datacenter that is merged by timestamp below.
            EnumerationData data = DcmStub.getMetricData(entityId, MetricType.IT_EQPMNT_PWR,
                    entityId == -1 ? AggregationLevel.DATACENTER : AggregationLevel.SELF, last30daysBegin.getTime(),
                    last30daysEnd, 3600);
            LinkedList<PtData> tempPtDataList = new LinkedList<PtData>();
            // Pages are read until the enumeration handle is zero or negative; a null page adds
            // nothing but does not stop paging.
            while (true) {
                PtData[] entityPtData = data.getQueryData();
                if (entityPtData != null) {
                    for (PtData ptData : entityPtData) {
                        tempPtDataList.add(ptData);
                    }
                }
                if (data.getEnumerationHandle() > 0) {
                    data = DcmStub.getNextData(data.getEnumerationHandle());
                } else {
                    break;
                }
            }
            // Merge the data with same time
            LinkedList<PtData> filteredList = new LinkedList<PtData>();
            // Quadratic merge: the first point seen for a timestamp becomes the accumulator and is
            // changed in place, and each later point with the same time adds its value only when
            // positive. Example: two datacenters at 01:00 with 200 and 150 give one point of 350.
            for (PtData tempData : tempPtDataList) {
                boolean found = false;
                for (PtData filterData : filteredList) {
                    if (filterData.getTime().getTime() == tempData.getTime().getTime()) {
                        filterData.setValue64(filterData.getValue64() + (tempData.getValue64() > 0 ? tempData.getValue64() : 0));
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    filteredList.add(tempData);
                }
            }
            // The maximum skips -1 points; while the stored maximum still reads -1, the first
            // usable value is taken.
            for (PtData ptData : filteredList) {
                if (ptData.getValue64() == -1) {
                    continue;
                }
                if (ret.getMaxValue() == -1) {
                    ret.setMaxValue(ptData.getValue64());
                }
                else if (ret.getMaxValue() < ptData.getValue64()) {
                    ret.setMaxValue(ptData.getValue64());
                }
            }
        }
        // Is PDU
        else {
            // PDU node: the window comes from getCurrentData with the power granularity, and the
            // point with the greatest timestamp wins; the value stays -1 when no point comes back.
            // The 30-day maximum is not computed for a PDU.
            PtData[] entityPtData = getCurrentData(entityId, QueryType.PDU_PWR, null, true, AggregationLevel.SELF);
            long latestValue = -1;
            long latestTime = -1;
            for (PtData ptData : entityPtData) {
                long time = ptData.getTime().getTime();
                if (time > latestTime) {
                    latestTime = time;
                    latestValue = ptData.getValue64();
                }
            }
            ret.setValue(latestValue);
        }
        // Tells the caller that value holds PDU power rather than IT equipment power.
        ret.setResetAsPDUPower(isPdu);
        return ret;
    }

    /**
     * Get query data from a data center or a group
     * If entityId is -1, get whole data center data; if it is group, get the group data
     *
     * @param entityId
     * @param queryType
     * @param metricType
     * @return the data of the latest granularity window that contains data
     */
    public static PtData[] getCurrentData(int entityId, QueryType queryType, MetricType metricType,
                                          boolean powerGranularity, AggregationLevel aggregationLevel) throws ConsoleStubException {
        Date currentTime = new Date();
        Date beginTime = new Date();
        Date endTime = new Date();
        int noData = -1;
        //get supported query list
        AggregationPeriod[] availablePeriods = DcmStub.getQueryAggegationPeriodList(null, null,
                powerGranularity ? QueryType.AVG_PWR : QueryType.AVG_INLET_TEMP);
        if (availablePeriods.length < 1) {
            return new PtData[0];
        }
        // powerGranularity chooses whose period list sizes the window, average power or average
        // inlet temperature, and the call passes no time bounds. The value of the last period in
        // that list is the window size in seconds.
        int granularity = availablePeriods[availablePeriods.length - 1].getValue();
        // The window is the last completed interval before the current boundary. Example:
        // granularity 300 and now at 1000 seconds give 1000 − 100 − 300 = 600, so the window runs
        // from 600 to 900.
        long granularityBeginSeconds = (currentTime.getTime() / 1000) - ((currentTime.getTime() / 1000) % granularity) - granularity;
        long granularityEndSeconds = granularityBeginSeconds + granularity;
        int retryTimes = 2;
        // Two passes: the window above, then the same length shifted one interval earlier (300 to
        // 600 in the example) when the first pass yields no usable value.
        for (int i = 0; i < retryTimes; i++) {
            beginTime.setTime((granularityBeginSeconds - i * granularity) * 1000);
            endTime.setTime((granularityEndSeconds - i * granularity) * 1000);
            EnumerationData data;
            // A query type wins over a metric type; with neither set, the call returns an empty
            // array without querying.
            if (queryType != null) {
                data = DcmStub.getQueryData(entityId, queryType, aggregationLevel, beginTime, endTime,
                        granularity);
            }
            // queryType == null
            else if (metricType != null) {
                data = DcmStub.getMetricData(entityId, metricType, aggregationLevel, beginTime, endTime,
                        granularity);
            } else {
                return new PtData[0];
            }
            // Serves only as a presence test: it stays -1 when no point carries a value other than
            // -1, which sends the loop on to the earlier window.
            long totalValue = -1;
            LinkedList<PtData> allData = new LinkedList<PtData>();
            while (true) {
                PtData[] entityPtData = data.getQueryData();
                // A null page ends the whole call with an empty array, even on the first pass, so
                // the earlier window is not tried in that case.
                if (entityPtData == null) {
                    return new PtData[0];
                }
                for (PtData ptData : entityPtData) {
                    long ptValue = ptData.getValue64();
                    if (totalValue == -1) totalValue = ptValue;
                    else totalValue += ptValue == -1 ? 0 : ptValue;
                    allData.add(ptData);
                }
                if (data.getEnumerationHandle() > 0) {
                    data = DcmStub.getNextData(data.getEnumerationHandle());
                } else break;
            }
            if (totalValue != -1) {
                // Every gathered point is returned, -1 ones included, in the order the pages
                // delivered them; callers take the last element as the current value.
                return allData.toArray(new PtData[allData.size()]);
            }
        }
        // Both windows held nothing or only -1 values.
        return new PtData[0];
    }

    public static GetMaxInletTempResponseData getMaxInletTemp(int entityId) throws ConsoleStubException {
        // The room list in the response is fixed at three rooms.
        int retRoomNumber = 3;
        return getTopInletTemp(entityId, retRoomNumber);
    }

    /**
     * Returns the highest fresh maximum inlet temperature for an entity, or across all datacenters
     * when entityId is -1, and up to retRoomNumber rooms ranked by their own latest maximum inlet
     * temperature, highest first.
     */
    public static GetMaxInletTempResponseData getTopInletTemp(int entityId, int retRoomNumber)
            throws ConsoleStubException {
        GetMaxInletTempResponseData ret = new GetMaxInletTempResponseData();
        long maxTemperature = -1;
        ArrayList<RawPtData> rawPtDatas = new ArrayList<RawPtData>();
        // Get max temperature for whole system if entityId is -1
        if (entityId == -1) {
            int[] dcs = DcmStub.enumerateEntities(entityId, EntityType.DATACENTER);
            if (dcs != null) {
                for (int dc : dcs) {
                    RawPtData rawPtData = null;
                    rawPtData = DcmStub.getLatestQueryData(dc, QueryType.MAX_INLET_TEMP);
                    if (rawPtData != null && rawPtData.getTime() != null) {
                        rawPtDatas.add(rawPtData);
                    }
                }
            }
        }
        // Get max temperature for a group
        else {
            // Any other entity contributes its own latest MAX_INLET_TEMP reading.
            RawPtData rawPtData = DcmStub.getLatestQueryData(entityId, QueryType.MAX_INLET_TEMP);
            if (rawPtData != null && rawPtData.getTime() != null) {
                rawPtDatas.add(rawPtData);
            }
        }
        // Get Time from a list of data
        Date now = new Date();
        // Freshness uses the maximum inlet temperature period list, and the same limit filters the
        // room readings further down.
        AggregationPeriod[] periodList = DcmStub.getQueryAggegationPeriodList(null, now, QueryType.MAX_INLET_TEMP);
        AggregationPeriod period = null;
        for (AggregationPeriod ap : periodList) {
            if (period == null || period.getEnd().before(ap.getEnd())) {
                period = ap;
            }
        }
        // TODO: why period * 2? it is most time using more than one period
        Date fathestTime = new Date(now.getTime() - (period == null ? 0 : period.getValue() * 2 * 1000));
        Date latestTime = null;
        for (RawPtData data : rawPtDatas) {
            // If time is before the farthest time, just drop it as it is out of date
            if (fathestTime.after(data.getTime())) {
                continue;
            }
            // If ptData time is later
            if (latestTime == null || data.getTime().after(latestTime)) {
                // Only readings at the newest timestamp compete. Example: A at 10:05 = 28, B at
                // 10:05 = 31, C at 10:00 = 40 gives 31 in any order, since C is older than the
                // newest time.
                latestTime = data.getTime();
                maxTemperature = -1;
            }
            // We only care about the part that has the same latestTime
            if (data.getTime().equals(latestTime)) {
                // maxTemperature is -1 both at the start and after a reset, so the first reading
                // at a newer time is taken as it is.
                if (maxTemperature == -1 || maxTemperature < data.getValue()) {
                    maxTemperature = data.getValue();
                }
            }
        }
        // -1 when no reading passed the freshness test.
        ret.setValue(maxTemperature);

        String entityName;
        if (entityId != -1) {
            entityName = getPropertyValue(EntityProperty.NAME, DcmStub.getEntityProperties(entityId));
            ret.setEntityName(entityName);
        }

        //get max temperature rooms data
        ArrayList<PtData> ptDatas = new ArrayList<PtData>();
        // Rooms under the entity, or under the root for -1; each room reading with a timestamp is
        // wrapped in a PtData whose entity id is the room id, which the ranking below sorts and
        // looks up by.
        int[] rooms = DcmStub.enumerateEntities(entityId, EntityType.ROOM);
        if (rooms != null) {
            for (int room : rooms) {
                RawPtData rawPtData = null;
                rawPtData = DcmStub.getLatestQueryData(room, QueryType.MAX_INLET_TEMP);
                if (rawPtData != null && rawPtData.getTime() != null) {
                    ptDatas.add(new PtData(room, rawPtData.getTime(), rawPtData.getValue()));
                }
            }
        }
        // Keys are compared in reverse, so iteration runs from the highest temperature down; keys
        // arrive as boxed Long values and are unboxed inside compare.
        TreeMap<Long, LinkedList<PtData>> sortMap = new TreeMap(new Comparator() {
            public int compare(Object arg0, Object arg1) {
                long left = (long) arg0;
                long right = (long) arg1;
                return (left < right) ? 1 : ((left == right) ? 0 : -1);
            }
        });
        latestTime = null;
        LinkedList<PtData> latestList = new LinkedList<PtData>();
        // Same newest-timestamp rule as above: a newer room reading clears the list, so only rooms
        // reporting at the single newest time are ranked.
        for (PtData data : ptDatas) {
            // If time is before the farthest time, just drop it as it is out of date
            if (fathestTime.after(data.getTime())) {
                continue;
            }
            // If ptData time is later
            if (latestTime == null || data.getTime().after(latestTime)) {
                latestTime = data.getTime();
                latestList.clear();
            }

            // We only care about the part that has the same latestTime
            if (data.getTime().equals(latestTime)) {
                latestList.add(data);
            }
        }

        // Rooms with equal temperature share one key: put returns the list it replaced, and those
        // rooms are appended to the new list so none are lost. Example: rooms 7 and 3 both at 30
        // end up under key 30 as [3, 7] after the sort below.
        for (PtData ptData : latestList) {
            LinkedList<PtData> valueList = new LinkedList<>();
            valueList.add(ptData);
            LinkedList<PtData> retValueList = sortMap.put(ptData.getValue64(), valueList);
            if (retValueList != null) {
                for (PtData data : retValueList) {
                    valueList.add(data);
                }
            }
        }

        // No fresh room reading: the response carries the overall value and name but no room
        // array.
        if (sortMap.size() == 0) {
            return ret;
        }
        List<RoomInletTempData> roomInleTempDataList = new ArrayList<>();

        // Stops once retRoomNumber rooms are collected; the inner loop checks the same limit to
        // stop inside a tie group.
        for (Iterator<LinkedList<PtData>> it = sortMap.values().iterator();
             it.hasNext() && roomInleTempDataList.size() < retRoomNumber; ) {
            LinkedList<PtData> ptDataList = it.next();
            // Ties are ordered by ascending room id, so the output does not depend on map or
            // enumeration order.
            ptDataList.sort((PtData ps1, PtData ps2) -> {
                return ps1.getEntityId() - ps2.getEntityId();
            });
            for (PtData ptData : ptDataList) {
                // Every room in a tie group has the same value, so a negative value drops the
                // whole group, and because keys descend, every remaining group is negative too.
                if (ptData.getValue64() < 0) {
                    //skip invalid room inlet temperature.
                    break;
                }
                RoomInletTempData roomData = new RoomInletTempData();
                roomData.setMaxTempValue(ptData.getValue64());
                roomData.setRoomEntityId(ptData.getEntityId());
                // The room name comes from a case-insensitive match on the NAME property; a room
                // without one has its name left unset.
                Property[] props = DcmStub.getEntityProperties(ptData.getEntityId());
                for (Property prop : props) {
                    if (prop.getName().toString().equalsIgnoreCase(EntityProperty.NAME.toString())) {
                        roomData.setRoomName(prop.getValue());
                        break;
                    }
                }

                // The room's parent path comes from DcModel.getFullPath, not from the getFullPath
                // defined in this class.
                EntityFullPath fullPath = DcModel.getFullPath(ptData.getEntityId());
                roomData.setEntityPath(fullPath.entityPath);
                roomData.setPathString(fullPath.pathString);
                roomInleTempDataList.add(roomData);
                if (roomInleTempDataList.size() >= retRoomNumber) {
                    break;
                }
            }
        }
        ret.setRoomDatas(roomInleTempDataList.toArray(new RoomInletTempData[0]));
        return ret;
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in the default time zone; on a ParseException the stack trace
     * is printed and the current time is returned instead.
     */
    static Date getTimeFromString(String strTime) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        try {
            date = format.parse(strTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Matches by enum identity and returns the first value found; null when absent, unlike
     * getPropertyValue, which returns an empty string.
     */
    private static String findEntityProperty(Property[] props, EntityProperty propertyToFind) {
        for (Property p : props) {
            if (p.getName() == propertyToFind) return p.getValue();
        }
        return null;
    }

    /**
     * The reset time is stored before the reset is requested, so it is written even when no nodes
     * exist and the method returns early.
     */
    public static void resetServerPowerCharacteristic() throws ConsoleStubException,
            ConsoleInternalException, ConsoleDbException, ConsoleSecurityException {
        long now = new Date().getTime();
        DatabaseAccess.getInstance().setConfiguration(0, "timeOfResetServerPowerCharacteristic", "" + now);
        // All nodes below the root, recursively; their ids go to the reset call with no filtering
        // by device type.
        EntityDetailedInfoEx[] subEntityDetailsRecursively = DcmStub.getSubEntityDetailsRecursively(-1, EntityType.NODE, false, false);
        if (subEntityDetailsRecursively == null || subEntityDetailsRecursively.length == 0) {
            return;
        }
        int entityIds[] = new int[subEntityDetailsRecursively.length];
        for (int i = 0; i < subEntityDetailsRecursively.length; i++) {
            entityIds[i] = subEntityDetailsRecursively[i].getEntityId();
        }
        DcmStub.resetServerPowerCharacteristic(entityIds);
    }

    /**
     * Builds the per-model and per-age breakdown for every node plus the stored reset time; with
     * no nodes it returns empty arrays and reset time 0 without reading the configuration.
     */
    public static PowerCharDistributionResponse getPowerCharDistribution() throws ConsoleStubException,
            ConsoleInternalException, ConsoleDbException, ConsoleSecurityException {
        EntityDetailedInfoEx[] subEntityDetailsRecursively = DcmStub.getSubEntityDetailsRecursively(-1, EntityType.NODE, false, false);
        if (subEntityDetailsRecursively == null || subEntityDetailsRecursively.length == 0) {
            PowerCharDistributionResponse response = new PowerCharDistributionResponse();
            response.setServerModelDatas(new ServerModelData[0]);
            response.setServerAgeDatas(new ServerAgeData[0]);
            response.setTimeOfReset(0);
            return response;
        }
        ServerModelData[] serverModelData = getServerModelData(subEntityDetailsRecursively);
        ServerAgeData[] serverAgeData = getServerAgeData(subEntityDetailsRecursively);
        PowerCharDistributionResponse response = new PowerCharDistributionResponse();
        response.setServerModelDatas(serverModelData);
        response.setServerAgeDatas(serverAgeData);
        String value = DatabaseAccess.getInstance()
                .getConfiguration(0, "timeOfResetServerPowerCharacteristic");
        // A missing or empty stored value becomes 0; a non-numeric value throws
        // NumberFormatException.
        response.setTimeOfReset(Long.parseLong(value == null || value.length() == 0 ? "0" : value));
        return response;
    }

    /**
     * Groups servers and blades by trimmed device model, keeping the lowest positive idle
     * estimate, the highest positive observed peak, the device count and summed energy and
     * seconds; the result is sorted by lowest idle power, highest first.
     */
    public static ServerModelData[] getServerModelData(EntityDetailedInfo[] nodes) throws ConsoleStubException {
        // A missing threshold property makes Integer.valueOf throw NumberFormatException before
        // any data is read.
        String powerThresholdStr = Configuration.getProperty(InternalProperty.POWER_DATA_THRESHOLD.name());
        int powerThreshold = Integer.valueOf(powerThresholdStr).intValue();
        HashMap<String, ServerModelData> models = new HashMap<String, ServerModelData>();
        int[] entityIds = new int[nodes.length];
        for (int i = 0; i < nodes.length; i++) {
            entityIds[i] = nodes[i].getEntityId();
        }
        // The three batch arrays run parallel to entityIds: element i belongs to nodes[i], which
        // is why the loop below indexes them by node position even after skipping nodes.
        int[] peakPowerArray = DcmStub.getAllObservedMaxPower(entityIds);
        int[] idlePowerArray = DcmStub.getAllActiveIdlePowerEstimation(entityIds);
        long[][] averagePowerArray = DcmStub.getAllAveragePower(entityIds);
        for (int i = 0; i < nodes.length; i++) {
            EntityDetailedInfo entityInfo = nodes[i];
            String deviceType = findEntityProperty(entityInfo.getEntityProperty(), EntityProperty.DEVICE_TYPE);
            if (!(DeviceType.Server.name().equalsIgnoreCase(deviceType) ||
                    DeviceType.Blade.name().equalsIgnoreCase(deviceType))) {
                continue;
            }
            String serverModel = findEntityProperty(entityInfo.getEntityProperty(), EntityProperty.DEVICE_MODEL);
            if (serverModel == null || serverModel.isEmpty()) {
                continue;
            }
            serverModel = serverModel.trim();
            int idlePower = idlePowerArray[i];
            int peakPower = peakPowerArray[i];
            // Column 0 is taken as energyWattSecond and column 1 as seconds; both are summed per
            // model.
            long energyWattSecond = averagePowerArray[i][0];
            long seconds = averagePowerArray[i][1];
            // Skip power values above the configured threshold, they may come from
            // old metrics data which is in KW.
            if (idlePower > powerThreshold || peakPower > powerThreshold) {
                continue;
            }
            // The first device of a model creates the entry with count 1; later devices add to the
            // count, energy and seconds.
            ServerModelData smd = models.get(serverModel);
            if (smd == null) {
                smd = new ServerModelData();
                smd.setModel(serverModel);
                // Sentinels let the first positive reading win the comparisons below.
                smd.setLowestIdlePower(Integer.MAX_VALUE);
                smd.setHighestPeakPower(Integer.MIN_VALUE);
                smd.setDeviceCount(1);
                smd.setEnergyWattSecond(energyWattSecond);
                smd.setSeconds(seconds);
                models.put(serverModel, smd);
            } else {
                smd.setDeviceCount(smd.getDeviceCount() + 1);
                smd.setEnergyWattSecond(smd.getEnergyWattSecond() + energyWattSecond);
                smd.setSeconds(smd.getSeconds() + seconds);
            }
            // Values of 0 or -1 never replace the extremes. Example: idle estimates 120, -1 and 95
            // for one model leave 95.
            if (idlePower > 0 && idlePower < smd.getLowestIdlePower()) {
                smd.setLowestIdlePower(idlePower);
            }
            if (peakPower > 0 && peakPower > smd.getHighestPeakPower()) {
                smd.setHighestPeakPower(peakPower);
            }
        }
        ServerModelData[] smds = models.values().toArray(new ServerModelData[models.size()]);
        for (ServerModelData smd : smds) {
            // A model with no positive idle estimate reports 0 instead of the sentinel.
            if (smd.getLowestIdlePower() == Integer.MAX_VALUE) {
                smd.setLowestIdlePower(0);
            }
        }
        // Subtraction stays in range here because idle values lie between 0 and the threshold
        // after the reset above.
        Arrays.sort(smds, new Comparator<ServerModelData>() {
            public int compare(ServerModelData first,
                               ServerModelData second) {
                return second.getLowestIdlePower() - first.getLowestIdlePower();
            }
        });
        return smds;
    }

    /**
     * Counts servers and blades by age in quarters and gives each age bucket its share of all
     * servers and blades, including those with no usable birthday; buckets come back youngest
     * first.
     */
    public static ServerAgeData[] getServerAgeData(EntityDetailedInfo[] nodes) throws ConsoleStubException {
        // Ages above 100 quarters are left out of the buckets but still count in totalServerCount.
        final int discardAgeInQuarters = 100;
        int totalServerCount = 0;
        HashMap<Integer, ServerAgeData> serverAgeMap = new HashMap<Integer, ServerAgeData>();
        for (int i = 0; i < nodes.length; i++) {
            EntityDetailedInfo entityInfo = nodes[i];
            String deviceType = findEntityProperty(entityInfo.getEntityProperty(), EntityProperty.DEVICE_TYPE);
            if (DeviceType.Server.name().equalsIgnoreCase(deviceType) ||
                    DeviceType.Blade.name().equalsIgnoreCase(deviceType)) {
                totalServerCount++;
            } else {
                continue;
            }
            String serverBirthDay = findEntityProperty(entityInfo.getEntityProperty(), EntityProperty.BIRTHDAY);
            if (serverBirthDay == null || serverBirthDay.isEmpty()) {
                continue;
            }
            BirthdayQuarterInfo ageQuarterInfo = ConsoleUtility.getBirthdayQuarterInfo(serverBirthDay);
            // When getBirthdayQuarterInfo returns null, the server is skipped like one without a
            // birthday but stays counted.
            if (ageQuarterInfo == null || ageQuarterInfo.getAgeInQuarters() > discardAgeInQuarters) {
                continue;
            }
            int ageInQuarters = ageQuarterInfo.getAgeInQuarters();
            ServerAgeData serverAgeData = serverAgeMap.get(ageInQuarters);
            if (serverAgeData == null) {
                serverAgeData = new ServerAgeData();
                serverAgeData.setAgeInQuarters(ageInQuarters);
                serverAgeData.setBirthYear(ageQuarterInfo.getBirthYear());
                serverAgeData.setBirthQuarter(ageQuarterInfo.getBirthQuarter());
                serverAgeMap.put(ageInQuarters, serverAgeData);
            }
            serverAgeData.increaseOneDeviceCount();
        }
        // No servers or blades at all gives an empty result, so the division below never sees a
        // zero total.
        if (totalServerCount == 0) {
            return new ServerAgeData[0];
        }
        for (ServerAgeData serverAgeData : serverAgeMap.values()) {
            // Rounded share of all counted servers. Example: 3 of 10 servers at 4 quarters, with 2
            // of the 10 lacking birthdays, gives 30; shares need not add up to 100.
            int percentage = (int) Math.round(100.0 * serverAgeData.getDeviceCount() / totalServerCount);
            serverAgeData.setPercentage(percentage);
        }
        ServerAgeData[] ret = serverAgeMap.values().toArray(new ServerAgeData[serverAgeMap.size()]);
        // Ascending age in quarters.
        Arrays.sort(ret, new Comparator<ServerAgeData>() {
            public int compare(ServerAgeData first,
                               ServerAgeData second) {
                return first.getAgeInQuarters() - second.getAgeInQuarters();
            }
        });
        return ret;
    }

    /**
     * Get latest data for Node entities
     */
    public static GetLatestEntityDataResponse getLatestNodeData(int entityId) throws ConsoleStubException {
        ArrayList<QueryData> queryData = new ArrayList<QueryData>();
        // Each of the three blocks fails on its own: any exception, including one from a null
        // reading, leaves that item out of the response.
        try {
            // The average inlet reading is stored under the MAX_INLET_TEMP data type.
            RawPtData ptData = DcmStub.getLatestQueryData(entityId, QueryType.AVG_INLET_TEMP);
            queryData.add(new QueryData(QueryDataType.MAX_INLET_TEMP, ptData.getValue(), ptData.getTime(), ptData.getPeriod()));
        } catch (Exception e) {

        }
        try {
            RawPtData ptData = DcmStub.getLatestQueryData(entityId, QueryType.AVG_PWR);
            queryData.add(new QueryData(QueryDataType.AVG_PWR, ptData.getValue(), ptData.getTime(), ptData.getPeriod()));
        } catch (Exception e) {

        }
        // Get the dimension data
        try {
            // DIMENSION is parsed as an int; an absent or non-integer value leaves the item out.
            Property[] props = DcmStub.getEntityProperties(entityId);
            String dimension = null;
            for (Property property : props) {
                if (property.getName().equals(EntityProperty.DIMENSION)) {
                    dimension = property.getValue();
                    break;
                }
            }
            if (dimension != null) {
                queryData.add(new QueryData(QueryDataType.DIMENSION, Integer.parseInt(dimension), null, 0));
            }
        } catch (Exception e) {

        }

        GetLatestEntityDataResponse response = new GetLatestEntityDataResponse();
        response.setData(queryData.toArray(new QueryData[queryData.size()]));
        response.setEntityId(entityId);
        return response;
    }

    private static String getPropertyValue(EntityProperty name, Property[] properties) {
        // Returns the first matching value, or an empty string when the property is absent, so
        // callers that parse the result must handle "".
        String value = "";
        for (Property property : properties) {
            if (property.getName().equals(name)) {
                value = property.getValue();
                break;
            }
        }
        return value;
    }

    /**
     * Get the rack information including space and power
     */
    public static GetAllRackInfoResponse getAllRackInfo(int entityId) throws ConsoleStubException {
        ArrayList<QueryData> queryData = new ArrayList<QueryData>();
        // Get the rack information, the group is either Room or Row
        GroupUtilization gu = DcmStub.aggregateGroupUtilization(entityId);
        // Get the rack space
        if (gu.getSpaceCapacity() != -1) {
            queryData.add(new QueryData(QueryDataType.SPACE_CAPACITY, gu.getSpaceCapacity(), null, 0));
        }
        // Used space and used power are added whatever their value, while capacities reported as
        // -1 are left out.
        queryData.add(new QueryData(QueryDataType.SPACE_USED, gu.getSpaceUsed(), null, 0));
        // Get the rack power
        if (gu.getPowerCapacity() != -1) {
            queryData.add(new QueryData(QueryDataType.POWER_CAPACITY, gu.getPowerCapacity(), null, 0));
        }
        queryData.add(new QueryData(QueryDataType.POWER, gu.getPowerUsed(), null, 0));

        GetAllRackInfoResponse ret = new GetAllRackInfoResponse();
        ret.setData(queryData.toArray(new QueryData[queryData.size()]));
        return ret;
    }

    /**
     * Builds the path of the entity's physical parents, not including the entity itself. The
     * string grows by prepending, so parents DC1 > R1 give "/DC1/R1/" with a slash at both ends,
     * while entityPath and entityNamePath list the nearest parent first (R1, then DC1).
     */
    public static EntityFullPath getFullPath(int id) {
        StringBuilder pathBuilder = new StringBuilder("/");
        List<Integer> entityPath = new LinkedList<Integer>();
        List<String> entityNamePath = new LinkedList<>();
        try {
            int parentId = DcmStub.getPhysicalParent(id);
            // A parent id of 0 or less ends the walk.
            while (parentId > 0) {
                for (Property prop : DcmStub.getEntityProperties(parentId)) {
                    // A parent without a NAME property is left out of all three results, but the
                    // walk still continues above it.
                    if (prop.getName() == EntityProperty.NAME) {
                        pathBuilder.insert(0, "/" + prop.getValue());
                        entityNamePath.add(prop.getValue());
                        entityPath.add(parentId);
                        break;
                    }
                }
                parentId = DcmStub.getPhysicalParent(parentId);
            }
        } catch (ConsoleStubException e) {

        }
        // A stub failure mid-walk is swallowed, and the parents collected so far are returned.
        EntityFullPath entityFullPath = new EntityFullPath();
        entityFullPath.pathString = pathBuilder.toString();
        entityFullPath.entityPath = entityPath.toArray(new Integer[entityPath.size()]);
        entityFullPath.entityNamePath = entityNamePath.toArray(new String[entityNamePath.size()]);
        return entityFullPath;
    }

    public static EntityFullPath getFullPathName(int id) throws ConsoleStubException {
        // Appends the entity's own name to the parent path, e.g. "/DC1/R1/" + "rack5"; on any
        // failure the path string becomes "N/A" while the id and name arrays keep the parent path.
        EntityFullPath fullPath = getFullPath(id);
        try {
            String name = DcmStub.getEntityProperty(id, EntityProperty.NAME);
            fullPath.pathString += name;
        } catch (Exception e) {
            fullPath.pathString = "N/A";
        }
        return fullPath;
    }

    // powerType selects the power figures: 0 - current, 1 - peak, 2 - derated
    public static GroupData[] getGroupInfoList(boolean isInit, int powerType, EntityType type) {
        // The lock covers both reload and read, so the array indexed below is the one that was
        // current when the call took the lock.
        synchronized (groupListLock) {
            // The four arguments are passed as given; a stub failure is ignored and the previous
            // cache, possibly null, is used.
            if (isInit) {
                try {
                    // Reload the group list
                    groups = DcmStub.aggregateGroupUtilizationBatch(-1, type, 0, true);
                } catch (ConsoleStubException ex) {}
            }
            // Empty before the first successful load or when the last load returned no groups.
            if (groups == null || groups.length == 0) {
                return new GroupData[0];
            }
            GroupData[] retdata = new GroupData[groups.length];
            for (int index = 0; index < groups.length; index++) {
                GroupUtilizationEx group = groups[index];
                WeightUtil.WeightStatistics ws;
                try {
                    // A weight lookup failure gives zero used and zero capacity, which makes the
                    // utilization below NaN.
                    ws = WeightUtil.getStatistics(group.getGroupId(), type);
                } catch (ConsoleStubException ex) {
                    ws = new WeightUtil.WeightStatistics(0, 0);
                }
                // NaN instead of a division when capacity is 0 or less.
                double weightUtilization = ws.getCapacity() > 0 ? ws.getUsed() / ws.getCapacity() : Double.NaN;
                // The three cases differ only in the available-power and power-utilization pair:
                // current, maximum or derated; available weight is capacity minus used.
                switch (powerType) {
                    case 0:
                        retdata[index] = new GroupData(group.getGroupId(), group.getDc(), group.getRoom(),
                                group.getRow(), group.getName(), group.getFullPath(), group.getEntityPath(),
                                (int) group.getSpaceCapacity(), group.getSpaceUsed(), group.getSpaceAvailable(),
                                group.getMaxContinuousSpaceAvailable(), group.getSpaceUtilization(),
                                group.getPowerCapacity(), group.getPowerUsed(), group.getPowerAvailable(),
                                group.getPowerUtilization(),
                                ws.getCapacity(), ws.getUsed(), ws.getCapacity() - ws.getUsed(), weightUtilization);
                        break;
                    case 1:
                        retdata[index] = new GroupData(group.getGroupId(), group.getDc(), group.getRoom(),
                                group.getRow(), group.getName(), group.getFullPath(), group.getEntityPath(),
                                (int) group.getSpaceCapacity(), group.getSpaceUsed(), group.getSpaceAvailable(),
                                group.getMaxContinuousSpaceAvailable(), group.getSpaceUtilization(),
                                group.getPowerCapacity(), group.getPowerUsed(), group.getMaxPowerAvailable(),
                                group.getMaxPowerUtilization(),
                                ws.getCapacity(), ws.getUsed(), ws.getCapacity() - ws.getUsed(), weightUtilization);
                        break;
                    case 2:
                        retdata[index] = new GroupData(group.getGroupId(), group.getDc(), group.getRoom(),
                                group.getRow(), group.getName(), group.getFullPath(), group.getEntityPath(),
                                (int) group.getSpaceCapacity(), group.getSpaceUsed(), group.getSpaceAvailable(),
                                group.getMaxContinuousSpaceAvailable(), group.getSpaceUtilization(),
                                group.getPowerCapacity(), group.getPowerUsed(), group.getDeratedPowerAvailable(),
                                group.getDeratedPowerUtilization(),
                                ws.getCapacity(), ws.getUsed(), ws.getCapacity() - ws.getUsed(), weightUtilization);
                        break;
                    // Any other powerType leaves the slot null, so the array still has one element
                    // per group but holds nulls.
                    default:
                        break;
                }
            }
            return retdata;
        }
    }

    /**
     * Get the latest data and details of an entity
     */
    public static GetLatestEntityDataResponse getLatestEntityData (int entityId) throws ConsoleStubException,
            ConsoleDbException, IOException {
        String dimension = null;

        int deviceNum = 0;
        int rackNum = 0;
        // enity capabilities
        boolean insPowerCapa = false;
        boolean inletTempCapa = false;
        // estimatorCapablity, 0-Power monitor; 1- IPMI; 2-Server Type Estimator; 3-Network device Estimator; 4-Storage device Estimator
        int estimatorCapability = 2; // default 2
        // Becomes 1 when PDU_PWR_AS_IT_EQPMNT_PWR equals "True" ignoring case.
        int usePDUPwr = 0;
        int outletMonitor = 0;
        // Bit flags: 1 for outlet state monitoring, 2 for outlet state control, 3 for both.
        int outletStatus = 0;
        int switchPortMonitor = 0;
        String pwrEstimator = "";
        // Stays -1 unless the entity has power monitoring capability and the database holds an EPR
        // action for it.
        int eprAction = -1;
        // Get entity properties
        Property[] entityProp = DcmStub.getEntityProperties(entityId);
        //Get applied discovered properties
        entityProp = DiscoverInfoCustomizer.applyDiscoveredProperties(entityProp);

        // Every read below uses the array returned by applyDiscoveredProperties, so discovered
        // values feed all response fields. An absent ENTITY_TYPE gives an empty string, and
        // valueOf throws IllegalArgumentException out of this method.
        EntityType entityType = EntityType.valueOf(getPropertyValue(EntityProperty.ENTITY_TYPE, entityProp));
        if (entityType == EntityType.NODE || entityType == EntityType.ENCLOSURE) {
            String capacitiesStr = getPropertyValue(EntityProperty.CAPABILITIES, entityProp);
            // Capabilities are split on ";" and matched exactly and case-sensitively; other entity
            // types keep both flags false.
            String[] capacities = capacitiesStr.split(";");
            for (String capacity : capacities) {
                if (capacity.equals("Instant power monitoring")) {
                    insPowerCapa = true;
                } else if (capacity.equals("Inlet temperature monitoring")) {
                    inletTempCapa = true;
                }
            }
        }

        // Get Data
        ArrayList<QueryData> queryData = new ArrayList<QueryData>();

        Date now = new Date();

        // Latest MAX_INLET_TEMP
        try {
            // Non-node entities are queried in every case; nodes only when they report inlet
            // temperature monitoring.
            if(inletTempCapa || entityType != EntityType.NODE) {
                RawPtData ptData = DcmStub.getLatestQueryData(entityId, QueryType.MAX_INLET_TEMP);
                // Get Last data's time
                AggregationPeriod[] periodList = DcmStub.getQueryAggegationPeriodList(null,now, QueryType.MAX_INLET_TEMP);
                AggregationPeriod period = null;
                for(AggregationPeriod ap : periodList) {
                    if(period == null || period.getEnd().before(ap.getEnd())) {
                        period = ap;
                    }
                }
                if (period != null) {
                    Date lastDataTime = new Date();
                    // setSeconds on a fresh Date, using now's seconds minus two periods, lets Date
                    // roll the minutes back and gives about now minus 2 × period. Example: period
                    // 60 and now at second 20 give setSeconds(-100), which lands 120 seconds
                    // before now.
                    lastDataTime.setSeconds(now.getSeconds() - period.getValue() * 2);
                    // A reading older than that limit adds nothing; one at or after it is kept.
                    if (!lastDataTime.after(ptData.getTime())) {
                        // Values below -1 are clamped to -1, and the period sent is the current
                        // non-power granularity from DataUtil rather than the reading's own
                        // period.
                        queryData.add(new QueryData(QueryDataType.MAX_INLET_TEMP, Math.max(-1, ptData.getValue()), ptData.getTime(),
                                DataUtil.getCurrentGranularity(false)));
                    }
                }
            }
        } catch (Exception e) {

        }

        // Latest IT_EQPMNT_PWR or INS_PWR if ins power capability exists
        try {
            // If there is instant power capability, get instant power
            if (insPowerCapa) {
                // Instant power uses the same two-period freshness rule with the instant power
                // period list.
                RawPtData ptData = DcmStub.getLatestQueryData(entityId, QueryType.INS_PWR);
                // Get Last data's time
                AggregationPeriod[] periodList = DcmStub.getQueryAggegationPeriodList(null,now, QueryType.INS_PWR);
                AggregationPeriod period = null;
                for(AggregationPeriod ap : periodList) {
                    if(period == null || period.getEnd().before(ap.getEnd())) {
                        period = ap;
                    }
                }
                if (period != null) {
                    Date lastDataTime = new Date();
                    lastDataTime.setSeconds(now.getSeconds() - period.getValue() * 2);
                    if (!lastDataTime.after(ptData.getTime())) {
                        queryData.add(new QueryData(QueryDataType.INS_POWER, ptData.getValue(), ptData.getTime(), ptData.getPeriod()));
                    }
                }
            }
            // LogicalGroup include all PDUs
            else if (entityType == EntityType.LOGICAL_GROUP && DcModel.isAllDirectDevicesInGroupPdu(entityId)) {
                // Passing false here sizes the window by the inlet temperature period list. The
                // newest point wins, and POWER is added even when it stays -1, without a
                // timestamp.
                PtData[] ptDataLogicalGroup = getCurrentData(entityId, QueryType.PDU_PWR, null, false, AggregationLevel.SELF);
                //Find the latest ptData
                long latestValue = -1;
                long latestTime = -1;
                for (PtData data : ptDataLogicalGroup) {
                    long time = data.getTime().getTime();
                    if (time > latestTime) {
                        latestTime = time;
                        latestValue = data.getValue64();
                    }
                }
                queryData.add(new QueryData(QueryDataType.POWER, latestValue, null, 0));
            }
            // If there is no instant power and it is not a group with all pdus, get IT_EQPMNT_PWR power
            else {
                // The freshness limit uses the reading's own period; a null reading throws and the
                // catch below drops the item.
                RawPtData ptData = DcmStub.getLatestMetricData(entityId, MetricType.IT_EQPMNT_PWR);
                Date lastDataTime = new Date();
                lastDataTime.setSeconds(now.getSeconds() - ptData.getPeriod() * 2);
                if (!lastDataTime.after(ptData.getTime())) {
                    queryData.add(new QueryData(QueryDataType.POWER, ptData.getValue(), ptData.getTime(), ptData.getPeriod()));
                }
            }
        } catch (Exception e) {

        }

        // Groups report counts and capacities; nodes and enclosures report size and weight
        // instead.
        if(entityType != EntityType.NODE && entityType != EntityType.ENCLOSURE) {
            // Get device count
            int ret[] = null;
            // Device count is enclosures plus nodes found recursively below the entity.
            ret = DcmStub.enumerateEntitiesRecursively(entityId, EntityType.ENCLOSURE);
            if (ret != null) {
                deviceNum = ret.length;
            }
            ret = DcmStub.enumerateEntitiesRecursively(entityId, EntityType.NODE);
            if (ret != null) {
                deviceNum += ret.length;
            }
            queryData.add(new QueryData(QueryDataType.DEVICE_NUM, deviceNum, null, 0));
            if (entityType == EntityType.RACK) {
                // No exception, just get the dimension
                try {
                    // For a rack the DIMENSION value is added as SPACE_CAPACITY here, and the
                    // aggregated SPACE_CAPACITY below comes after it, so a rack can carry both
                    // entries.
                    dimension = getPropertyValue(EntityProperty.DIMENSION, entityProp);
                    if (dimension != null && !dimension.isEmpty()) {
                        queryData.add(new QueryData(QueryDataType.SPACE_CAPACITY, Integer.parseInt(dimension), null, 0));
                    }
                } catch (Exception e) {

                }
            } else {
                try {
                    EntityDetailedInfo[] entityInfoArray = DcmStub.enumerateEntitiesWithDetailsRecursively(
                            entityId, EntityType.RACK);
                    // Racks that are cabinet PDUs are subtracted. Example: five racks of which one
                    // is a cabinet PDU give 4; logical groups get no RACK_NUM entry.
                    if (entityInfoArray.length != 0) rackNum = entityInfoArray.length;
                    for (EntityDetailedInfo info : entityInfoArray) {
                        if (DcModel.isCabinetPDU(info.getEntityProperty())) rackNum--;
                    }
                    if (entityType != EntityType.LOGICAL_GROUP)
                        queryData.add(new QueryData(QueryDataType.RACK_NUM, rackNum, null, 0));
                } catch (Exception e) {

                }
            }
            // And other capacities
            GroupUtilization gu = DcmStub.aggregateGroupUtilization(entityId);
            // Space and power capacities are added whatever their value; used space is left out
            // when it is -1.
            queryData.add(new QueryData(QueryDataType.SPACE_CAPACITY, gu.getSpaceCapacity(), null, 0));
            long powerCapacity = gu.getPowerCapacity();
            queryData.add(new QueryData(QueryDataType.POWER_CAPACITY, powerCapacity, null, 0));
            double groupUsedSpace = gu.getSpaceUsed();
            if (groupUsedSpace != -1) {
                queryData.add(new QueryData(QueryDataType.SPACE_USED, groupUsedSpace, null, 0));
            }
            // Weight figures use the configured weight unit.
            WeightUtil.WeightStatistics weightStatistics = WeightUtil.getStatistics(entityId, entityType,
                    entityProp, DataAccessUtil.getWeightUnitConf());
            queryData.add(new QueryData(QueryDataType.WEIGHT_USED, weightStatistics.getUsed(), null, 0));
            queryData.add(new QueryData(QueryDataType.WEIGHT_CAPACITY, weightStatistics.getCapacity(), null, 0));
        } else {
            dimension = getPropertyValue(EntityProperty.DIMENSION, entityProp);
            // No exception, just get the dimension
            try {
                if (entityType == EntityType.NODE) {
                    int parent = DcmStub.getPhysicalParent(entityId);
                    // A node reports its size only when it has no physical parent (0) or its
                    // parent is not an enclosure, so a node inside an enclosure gets no DIMENSION
                    // entry. The size is parsed as a double, and a parse failure drops the rest of
                    // this block, weight included.
                    if ((parent == 0 || !(DcmStub.getEntityProperty(parent, EntityProperty.ENTITY_TYPE)
                            .equalsIgnoreCase(EntityType.ENCLOSURE.name()))) &&
                            dimension != null && !dimension.isEmpty()) {
                        queryData.add(new QueryData(QueryDataType.DIMENSION, Double.parseDouble(dimension), null, 0));
                    }
                } else if (dimension != null && !dimension.isEmpty()) {
                    queryData.add(new QueryData(QueryDataType.DIMENSION, Double.parseDouble(dimension), null, 0));
                }
                // The customized info string is split with the two separator characters given
                // here, and WeightUtil reads the device weight from it.
                CustomizedInfo ci = new CustomizedInfo(
                        getPropertyValue(EntityProperty.CUSTOMIZED_INFO, entityProp),
                        "\u28ff",
                        "\u2800");
                queryData.add(new QueryData(QueryDataType.WEIGHT, WeightUtil.getWeight(ci), null, 0));
            } catch (Exception e) {

            }
        }
        // Construct response object by all information
        GetLatestEntityDataResponse response = new GetLatestEntityDataResponse();
        String entityName = getPropertyValue(EntityProperty.NAME, entityProp);
        if (entityName != null) {
            response.setEntityName(entityName);
        }
        String connectorName = getPropertyValue(EntityProperty.CONNECTOR_NAME, entityProp);
        if (connectorName != null) {
            response.setConnectorName(connectorName);
        }
        String entityDesc = getPropertyValue(EntityProperty.DESCRIPTION, entityProp);
        if (entityDesc != null) {
            response.setEntityDescription(entityDesc);
        }

        String usePDUPwrStr = getPropertyValue(EntityProperty.PDU_PWR_AS_IT_EQPMNT_PWR, entityProp);
        // Only a case-insensitive "True" enables this; any other value leaves 0.
        if ("True".equalsIgnoreCase(usePDUPwrStr)) {
            usePDUPwr = 1;
        }

        // CONNECTOR_NAME is read a second time and sent under a second response field.
        String connector = getPropertyValue(EntityProperty.CONNECTOR_NAME, entityProp);
        if (connector != null) {
            response.setConnector(connector);
        }

        String link = "";
        String customerInfo = getPropertyValue(EntityProperty.CUSTOMIZED_INFO, entityProp);
        if (entityType == EntityType.NODE) {
            String nodeStatus = getPropertyValue(EntityProperty.NODE_STATUS, entityProp);
            if (nodeStatus != null) {
                response.setNodeStatus(nodeStatus);
            }
        }
        // Device details follow: external link, tags, type, capabilities, estimator, protocol and
        // address.
        if(entityType == EntityType.NODE || entityType == EntityType.ENCLOSURE) {
            if (entityName != null) {
                String encodedName = "";
                try {
                    // URLEncoder turns spaces into "+", which are changed to "%20"; an encoding
                    // failure is logged and leaves an empty name in the link.
                    encodedName = URLEncoder.encode(entityName, "UTF-8").replaceAll("\\+", "%20");
                } catch(UnsupportedEncodingException e) {
                    AppLogger.warn(e);
                }
                String urlPattern = Configuration.getProperty("EXTERNAL_LINK");
                if(urlPattern != null) {
                    // Each "[device-parameter]" placeholder in the configured EXTERNAL_LINK
                    // pattern is replaced with the encoded name; no link is set when the property
                    // is absent.
                    link = urlPattern.replaceAll("\\[device\\-parameter\\]", encodedName);
                    response.setExternalLink(link);
                }
            }

            String assetTag = getPropertyValue(EntityProperty.ASSET_TAG, entityProp);
            if (assetTag != null) {
                response.setAssetTag(assetTag);
            }

            String deviceModel = getPropertyValue(EntityProperty.DEVICE_MODEL, entityProp);
            if (deviceModel != null) {
                response.setDeviceModel(deviceModel);
            }
            String deviceType = getPropertyValue(EntityProperty.DEVICE_TYPE, entityProp);
            DeviceType dType = DeviceType.getEnumType(deviceType);
            response.setOrigDeviceType(deviceType);
            String firmwareVersion = getPropertyValue(EntityProperty.FIRMWARE_VERSION, entityProp);
            if (firmwareVersion != null) {
                response.setFirmwareVersion(firmwareVersion);
            }
            // An unknown type, or an entity from the dummy enclosure plugin, takes type and model
            // from the customized info instead; an unrecognized type there falls back to
            // Unmanaged_server with estimator 2.
            if (dType == DeviceType.Unknown || connector.equalsIgnoreCase("com.intel.dcm.plugin.DummyEnclosurePlugin")) {
                String[] typeAndModel = DcModel.getTypeModel(customerInfo);
                try {
                    // An IllegalArgumentException from getEnumType maps to Unknown, which the next
                    // lines turn into Unmanaged_server.
                    dType = DeviceType.getEnumType(typeAndModel[0]);
                } catch (IllegalArgumentException ex) {
                    dType = DeviceType.Unknown;
                }
                response.setDeviceModel(typeAndModel[1]);
                if (dType == DeviceType.Unknown) {
                    dType = DeviceType.Unmanaged_server;
                    estimatorCapability = 2;
                }
                else if (dType == DeviceType.Unmanaged_server) {
                    estimatorCapability = 2;
                }
                else if (dType == DeviceType.Unmanaged_network_device) {
                    estimatorCapability = 3;
                }
                else if (dType == DeviceType.Unmanaged_storage_device) {
                    estimatorCapability = 4;
                }
                else if (dType == DeviceType.Unmanaged_chassis) {
                    estimatorCapability = 0;
                }
            }
            // The localized name of the final device type is sent, while setOrigDeviceType above
            // keeps the raw property.
            response.setDeviceType(DeviceType.getLocalString(dType));
            // Get Capacity
            String capacity = getPropertyValue(EntityProperty.CAPABILITIES, entityProp);
            if (capacity != null) {
                response.setOriginalCaps(capacity);
                // The EPR action is read only for entities with power monitoring capability; a
                // database error leaves -1.
                if (DcModel.hasPwrMonCapability(capacity)) {
                    try {
                        EPRActionInfo eprActionInfo = DatabaseAccess.getInstance().getEPRActionInfo(entityId);
                        if (eprActionInfo != null) {
                            eprAction = eprActionInfo.getUser_action();
                        }
                    } catch (ConsoleDbException e) {
                        // ignore
                    }
                }
                // Format the capability string
                response.setCapacity(DcModel.fmtCapabilityString(capacity));
                // Capability flags come from DcModel.hasCapability; the outlet state flags add up,
                // so monitoring and control together give 3.
                if (DcModel.hasCapability(capacity, "Real-time outlet monitoring")) {
                    outletMonitor = 1;
                }
                if (DcModel.hasCapability(capacity, "Outlet state monitoring")) {
                    outletStatus++;
                }
                if (DcModel.hasCapability(capacity, "Outlet state control")) {
                    outletStatus += 2;
                }
                if (DcModel.hasCapability(capacity, "Network device port status monitoring")) {
                    switchPortMonitor = 1;
                }
                // Substring checks: any one of the three provisioning descriptions found anywhere
                // in the capability string makes the device provisioning capable.
                if (capacity.contains(NodeCapabilityType.FIRMWARE_PROVISIONING.getDescription()) ||
                        capacity.contains(NodeCapabilityType.REDFISH_FIRMWARE_PROVISIONING.getDescription()) ||
                        capacity.contains(NodeCapabilityType.REDFISH_MOUNT_ISO.getDescription())) {
                    response.setProvisioningCapable(true);
                } else {
                    response.setProvisioningCapable(false);
                }
                response.setSsoCapable(capacity.contains(NodeCapabilityType.SSO_CAPABILITY.getDescription()));
                // Side effect: DcModel's capability cache is refreshed with the value just read.
                DcModel.updateCapabilityInCache(entityId, capacity);
            }
            //Get CAPABILITY_DISABLED

            String capDisabledString = getPropertyValue(EntityProperty.CAPABILITY_DISABLED, entityProp);
            // An empty CAPABILITY_DISABLED means 0; a non-numeric value throws
            // NumberFormatException out of this method.
            if(capDisabledString != null && !capDisabledString.isEmpty()) {
                response.setCapDisabled(Integer.valueOf(capDisabledString));
            } else {
                response.setCapDisabled(0);
            }

            String deratedPower = getPropertyValue(EntityProperty.DERATED_PWR, entityProp);
            if (deratedPower != null) {
                response.setDeratedPower(deratedPower);
            }

            String multiplier = getPropertyValue(EntityProperty.AGGREGATION_MULTIPLIER, entityProp);
            if (multiplier != null) {
                response.setMultiplier(multiplier);
            }

            // parseEstimator turns the raw estimator property into display text, or an empty
            // string on any failure.
            pwrEstimator = parseEstimator(getPropertyValue(EntityProperty.PWR_ESTIMATOR, entityProp));

            String mgmtProcessorType = getPropertyValue(EntityProperty.MGMT_PROCESSOR_TYPE, entityProp);
            if (mgmtProcessorType != null) {
                response.setMgmtProcessorType(mgmtProcessorType);
            }
            String mgmtCosoleUrl = getPropertyValue(EntityProperty.MGMT_CONSOLE_URL, entityProp);
            if (mgmtCosoleUrl != null) {
                response.setMgmtConsoleURL(mgmtCosoleUrl);
            }
            String customizedMgmtConsoleUrl = getPropertyValue(EntityProperty.CUSTOMIZED_CONSOLE_URL, entityProp);
            if (customizedMgmtConsoleUrl != null) {
                response.setCustomizedMgmtConsoleURL(customizedMgmtConsoleUrl);
            }

            // -1 when no LOCATION is stored; a non-integer value throws NumberFormatException out
            // of this method.
            String locationStr = getPropertyValue(EntityProperty.LOCATION, entityProp);
            if (locationStr != null && !locationStr.isEmpty()) {
                response.setLocation(Integer.parseInt(locationStr));
            } else {
                response.setLocation(-1);
            }

            response.setOwner(getOwnerName(customerInfo));
            String offlineStr = getPropertyValue(EntityProperty.OFFLINE, entityProp);
            if (offlineStr != null) {
                response.setOffline(Boolean.valueOf(offlineStr));
            }

            // Different entities have different value, check this value instead
            String pluginName = getPropertyValue(EntityProperty.CONNECTOR_NAME, entityProp);

            // Protocol, address and estimator depend on the final device type and the plugin class
            // name. For servers and blades most plugins give estimator 0 with power monitoring
            // capability and 2 without; the inband SSH case without power monitoring and the next
            // plugin use 1.
            switch (dType) {
                case Server:   //Server&Blade
                case Blade:
                    // The fan speed model is checked only when the feature is enabled, and any
                    // error leaves both fan fields unset.
                    if (FanFailure.isEnabled()) {
                        try {
                            FanFailureModelStatus status = DcmStub.getFanFailureModelStatus(entityId);
                            if (status.getState() == FanFailureModelState.AVAILABLE) {
                                response.setFanSpeedModelStatus(true);
                                response.setFanSpeedModelBuiltTime(status.getBuiltTime());
                            } else {
                                response.setFanSpeedModelStatus(false);
                            }
                        } catch (Exception ex) {
                            // ignore
                        }
                    }
                    if (DcModel.isSSHInband(pluginName)) {
                        response.setProtocol(ProtocolType.SSH.name());
                        response.setIpAddress(getPropertyValue(EntityProperty.INBAND_ADDRESS, entityProp));
                        if (DcModel.hasPwrMonCapability(capacity)) {
                            estimatorCapability = 0;
                        }
                        else {
                            estimatorCapability = 1;
                        }
                    }
                    else if (pluginName.equals("com.intel.dcm.plugin.WMIWindowsPlugin")) {
                        response.setProtocol("WMI");
                        response.setIpAddress(getPropertyValue(EntityProperty.INBAND_ADDRESS, entityProp));
                        estimatorCapability = 1;
                    }
                    else if (pluginName.equals("com.intel.dcm.plugin.sshPlugin")) {
                        response.setProtocol("SSH");
                        response.setIpAddress(getPropertyValue(EntityProperty.SSH_ADDRESS, entityProp));
                        if (DcModel.hasPwrMonCapability(capacity)) {
                            estimatorCapability = 0;
                        }
                        else {
                            estimatorCapability = 2;
                        }
                    }
                    else if (pluginName.equals("com.intel.dcm.plugin.snmpPlugin")) {
                        // Version text containing V1 or V2 maps to SNMPv1v2c and V3 to SNMPv3;
                        // text with neither leaves the protocol unset.
                        String version = getPropertyValue(EntityProperty.SNMP_PROTOCOL, entityProp);
                        if (version.contains("V1") || version.contains("V2")) {
                            response.setProtocol(ProtocolType.SNMPv1v2c.toString());
                        } else if (version.contains("V3")) {
                            response.setProtocol(ProtocolType.SNMPv3.toString());
                        }
                        response.setIpAddress(getPropertyValue(EntityProperty.SNMP_ADDRESS, entityProp));
                        if (DcModel.hasPwrMonCapability(capacity)) {
                            estimatorCapability = 0;
                        }
                        else {
                            estimatorCapability = 2;
                        }
                    } else if (pluginName.equals("com.intel.dcm.plugin.redfishPlugin")) {
                        response.setProtocol(ProtocolType.HTTPS.toString());
                        response.setIpAddress(getPropertyValue(EntityProperty.HTTPS_ADDRESS, entityProp));
                        if (DcModel.hasPwrMonCapability(capacity)) {
                            estimatorCapability = 0;
                        } else {
                            estimatorCapability = 2;
                        }
                    } else if (pluginName.equals("com.intel.dcm.plugin.ciscoUCSPlugin")) {
                        response.setProtocol(ProtocolType.HTTPS.toString());
                        response.setIpAddress(getPropertyValue(EntityProperty.HTTPS_ADDRESS, entityProp));
                        if (DcModel.hasPwrMonCapability(capacity)) {
                            estimatorCapability = 0;
                        } else {
                            estimatorCapability = 2;
                        }
                    } else if (pluginName.equals("com.intel.dcm.plugin.restfulDevicePlugin")) {
                        response.setProtocol(ProtocolType.HTTPS.toString());
                        response.setIpAddress(getPropertyValue(EntityProperty.HTTPS_ADDRESS, entityProp));
                    } else {
                        response.setProtocol(ProtocolType.IPMI.toString());
                        response.setIpAddress(getPropertyValue(EntityProperty.BMC_ADDRESS, entityProp));
                        if (DcModel.hasPwrMonCapability(capacity)) {
                            estimatorCapability = 0;
                        }
                        else {
                            estimatorCapability = 2;
                        }
                    }
                    // Set only when the checker returns non-blank text.
                    String latestFirmwareVersions = LatestFirmwareChecker.getLatestFirmwareVersion(entityId, entityProp);
                    if (latestFirmwareVersions != null && !latestFirmwareVersions.isBlank()) {
                        response.setLatestFirmwareVersions(latestFirmwareVersions);
                    }
                    break;
                case CDU:
                    try {
                        boolean offline = Boolean
                            .parseBoolean(getPropertyValue(EntityProperty.OFFLINE, entityProp));
                        // Real-time CDU readings are fetched only for online devices; a stub
                        // failure is logged, and the shared settings below still run because CDU
                        // falls through.
                        if (!offline) {
                            RealTimeCduData cduData = DcmStub.getRTCDUData(entityId);
                            if (cduData != null) {
                                // Map.of throws on null values, so a missing reading array is
                                // replaced by an empty one.
                                Map<QueryDataType, PduSensorData[]> cduDataMap = Map.of(
                                    QueryDataType.FLOW, Objects.requireNonNullElse(cduData.getFlowSensorReading(), new PduSensorData[0]),
                                    QueryDataType.HUMIDITY, Objects.requireNonNullElse(cduData.getHumiditySensorReading(), new PduSensorData[0]),
                                    QueryDataType.PRESSURE, Objects.requireNonNullElse(cduData.getPressureSensorReading(), new PduSensorData[0]),
                                    QueryDataType.PUMP, Objects.requireNonNullElse(cduData.getPumpRpmSensorReading(), new PduSensorData[0]),
                                    QueryDataType.CDU_TEMP, Objects.requireNonNullElse(cduData.getTemperatureSensorReading(), new PduSensorData[0]));
                                // Map.of has no fixed iteration order, so the order of CDU entries
                                // within the query data can differ between calls.
                                for (QueryDataType dataType : cduDataMap.keySet()) {
                                    PduSensorData[] dataArray = cduDataMap.get(dataType);
                                    if (dataArray != null) {
                                        for (PduSensorData data : dataArray) {
                                            // Each reading becomes a named entry holding value
                                            // divided by its unit divisor, e.g. 235 with divisor
                                            // 10 gives 23.5.
                                            queryData.add(new QueryData(dataType, data.getName(),
                                                1.0 * data.getValue() / data.getValueUnitDivisor(), null, 0));
                                        }
                                    }
                                }
                            }
                        }
                    } catch (ConsoleStubException ex) {
                        AppLogger.warn("Failed to get realtime CDU data, entityId: " + entityId, ex);
                    }
                    // CDU also takes the estimator and protocol settings below
                case PDU:
                case UPS:
                case Network_device:
                case Storage_device:
                    // PDU, UPS, CDU, network and storage devices default to 0; network and storage
                    // devices without power monitoring use 3 and 4.
                    estimatorCapability = 0;
                    if (dType == DeviceType.Network_device) {
                        if (!DcModel.hasPwrMonCapability(capacity)) {
                            estimatorCapability = 3;
                        }
                    } else if (dType == DeviceType.Storage_device) {
                        if (!DcModel.hasPwrMonCapability(capacity)) {
                            estimatorCapability = 4;
                        }
                    }

                    // The SSH plugin and the second listed plugin use the SSH address, the restful
                    // plugin uses HTTPS, and every other plugin is read as SNMP with the same
                    // version rule as above.
                    if (pluginName.equals("com.intel.dcm.plugin.sshPlugin") || pluginName.equals("com.intel.dcm.plugin.emcVNXPlugin")) {
                        response.setProtocol(ProtocolType.SSH.name());
                        response.setIpAddress(getPropertyValue(EntityProperty.SSH_ADDRESS, entityProp));
                    } else if (pluginName.equals("com.intel.dcm.plugin.restfulDevicePlugin")) {
                        response.setProtocol(ProtocolType.HTTPS.toString());
                        response.setIpAddress(getPropertyValue(EntityProperty.HTTPS_ADDRESS, entityProp));
                    } else {
                        String version = getPropertyValue(EntityProperty.SNMP_PROTOCOL, entityProp);
                        if (version.contains("V1") || version.contains("V2")) {
                            response.setProtocol(ProtocolType.SNMPv1v2c.toString());
                        } else if (version.contains("V3")) {
                            response.setProtocol(ProtocolType.SNMPv3.toString());
                        }
                        response.setIpAddress(getPropertyValue(EntityProperty.SNMP_ADDRESS, entityProp));
                    }
                    break;
                // Each listed enclosure plugin maps to a fixed protocol and address property; an
                // unlisted plugin falls back to SSH.
                case Enclosure:
                    if (pluginName.equals("com.intel.dcm.plugin.dellCMCPlugin")) {
                        response.setProtocol(ProtocolType.WS_MAN.toString());
                        response.setIpAddress(getPropertyValue(EntityProperty.HTTPS_ADDRESS, entityProp));
                    } else if (pluginName.equals("com.intel.dcm.plugin.ciscoUCSChassisPlugin")) {
                        response.setProtocol(ProtocolType.HTTPS.toString());
                        response.setIpAddress(getPropertyValue(EntityProperty.HTTPS_ADDRESS, entityProp));
                    } else if (pluginName.equals("com.intel.dcm.plugin.snmpPlugin")) {
                        String version = getPropertyValue(EntityProperty.SNMP_PROTOCOL, entityProp);
                        if (version.contains("V1") || version.contains("V2")) {
                            response.setProtocol(ProtocolType.SNMPv1v2c.toString());
                        } else if (version.contains("V3")) {
                            response.setProtocol(ProtocolType.SNMPv3.toString());
                        }
                        response.setIpAddress(getPropertyValue(EntityProperty.SNMP_ADDRESS, entityProp));
                    } else if (pluginName.equals("com.intel.dcm.plugin.redfishPlugin")) {
                        response.setProtocol(ProtocolType.HTTPS.toString());
                        response.setIpAddress(getPropertyValue(EntityProperty.HTTPS_ADDRESS, entityProp));
                    } else if (pluginName.equals("com.intel.dcm.plugin.lenovoFPCPlugin")) {
                        response.setProtocol(ProtocolType.IPMI.toString());
                        response.setIpAddress(getPropertyValue(EntityProperty.BMC_ADDRESS, entityProp));
                    } else if (pluginName.equals("com.intel.dcm.plugin.supermicroCMMPlugin")) {
                        response.setProtocol(ProtocolType.IPMI.toString());
                        response.setIpAddress(getPropertyValue(EntityProperty.BMC_ADDRESS, entityProp));
                    } else if (pluginName.equals("com.intel.dcm.plugin.dellMSMPlugin")) {
                        response.setProtocol(ProtocolType.HTTPS.toString());
                        response.setIpAddress(getPropertyValue(EntityProperty.HTTPS_ADDRESS, entityProp));
                    } else if (pluginName.equals("com.intel.dcm.plugin.Ipmi20Plugin")) {
                        response.setProtocol(ProtocolType.IPMI.toString());
                        response.setIpAddress(getPropertyValue(EntityProperty.BMC_ADDRESS, entityProp));
                    } else if (pluginName.equals("com.intel.dcm.plugin.restfulDevicePlugin")) {
                        response.setProtocol(ProtocolType.HTTPS.toString());
                        response.setIpAddress(getPropertyValue(EntityProperty.HTTPS_ADDRESS, entityProp));
                    } else {
                        // sshPlugin
                        response.setProtocol(ProtocolType.SSH.toString());
                        response.setIpAddress(getPropertyValue(EntityProperty.SSH_ADDRESS, entityProp));
                    }
                    // The response reports ENCLOSURE as the entity type even when the entity is
                    // stored as a node.
                    entityType = EntityType.ENCLOSURE;
                    estimatorCapability = 0;
                    break;
                // Unmanaged devices report their dummy address and platform id and keep the
                // estimator value chosen above.
                case Unmanaged_server:
                case Unmanaged_network_device:
                case Unmanaged_storage_device:
                case Unmanaged_chassis:
                    response.setIpAddress(getPropertyValue(EntityProperty.DUMMY_ADDRESS, entityProp));
                    response.setPlatformId(getPropertyValue(EntityProperty.PLATFORM_ID, entityProp));
                    break;
                default:
            }
        } else {
            // Device status statistic for groups
            DeviceStatusStatisticResponse resp = DcModel.statisticGroupDeviceStatus(entityId);
            response.setTotal(resp.getTotal());
            response.setNotBeingMonitered(resp.getNotBeingMonitered());
            response.setDisconnected(resp.getDisconnected());
            response.setPowerOn(resp.getPowerOn());
            response.setPowerOff(resp.getPowerOff());
            response.setPowerUnknown(resp.getPowerUnknown());
            // For a rack the stored grid position is added; a coordinate of -1 is left unset.
            if (entityType == EntityType.RACK) {
                RackPositionData[] rackPos = DatabaseAccess.getInstance().getRoomRackPosition(new int[] {entityId})
                        .getRacks();
                if (rackPos.length > 0) {
                    int posX = (int) rackPos[0].getX();
                    if (posX > -1) {
                        response.setGridCol(posX);
                    }
                    int posY = (int) rackPos[0].getY();
                    if (posY > -1) {
                        response.setGridRow(posY);
                    }
                }
            }
        }
        // The shared fields are filled last, so every branch above can still change entityType and
        // the flag values.
        response.setData(queryData.toArray(QueryData[]::new));
        response.setEntityType(entityType.name());
        response.setEstimatorCapability(estimatorCapability);
        response.setEntityId(entityId);
        response.setUsePDUPwr(usePDUPwr);
        response.setOutletMonitor(outletMonitor);
        response.setOutletStatus(outletStatus);
        response.setSwitchPortMonitor(switchPortMonitor);
        response.setPwrEstimator(pwrEstimator);
        response.setEprAction(eprAction);
        response.setInventory(InventoryManager.getEntityInventory(entityId, entityType));
        // The warranty is the entity's custom attribute under the warranty attribute id, cast to
        // Date.
        response.setWarranty((Date) DcmStub.getEntityCustomAttributes(entityId)
            .get(CustomAttributeHandler.getWarrantyExpireAttrId()));
        return response;
    }

    /**
     * Looks up "ownerid" in the customized info and returns that user's name; an absent id, an
     * unknown user or any failure gives an empty string.
     */
    private static String getOwnerName(String custonInfoValue) {
        CustomizedInfo ci = new CustomizedInfo(
                custonInfoValue,
                "\u28ff",
                "\u2800");
        try {
            String ownerId = ci.GetValue("ownerid");
            if (ownerId == null || ownerId.isEmpty()) return "";
            UserInfo ui = UserMgmtHandler.getUserInfo(Integer.parseInt(ownerId));
            if (ui == null) return "";
            return ui.getName();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Turns the raw PWR_ESTIMATOR text into display text. "ConstantEstimator:X" and the two
     * dynamic forms "Name:a,b" become "PowerEstimator:" plus a localized message, the dynamic
     * message receiving b before a. "PDUOutletEstimator:12,3;15,4" becomes "PDUOutletEstimator:"
     * followed by the name of entity 12, ", 3; ", the name of entity 15 and ", 4". Other text is
     * returned unchanged, and any exception yields "".
     */
    private static String parseEstimator(String pwrEstimator) {
        String estimatorStr = "";
        if (!pwrEstimator.isEmpty()) {
            try {
                if (pwrEstimator.startsWith("ConstantEstimator:")) {
                    // split(":")[1] keeps only the text between the first and second colon.
                    estimatorStr = pwrEstimator.split(":")[1];
                    estimatorStr = "PowerEstimator:" + String.format(ConsoleResource.getMessage("constant_estimator"), estimatorStr);
                } else if (pwrEstimator.startsWith("PowerStateEstimator:")) {
                    estimatorStr = pwrEstimator.split(":")[1];
                    String[] estimatorSubStrs = estimatorStr.split(",");
                    estimatorStr = "PowerEstimator:" + String.format(ConsoleResource.getMessage("dynamic_estimator"), estimatorSubStrs[1], estimatorSubStrs[0]);
                } else if (pwrEstimator.startsWith("UtilizationEstimator:")) {
                    estimatorStr = pwrEstimator.split(":")[1];
                    String[] estimatorSubStrs = estimatorStr.split(",");
                    estimatorStr = "PowerEstimator:" + String.format(ConsoleResource.getMessage("dynamic_estimator"), estimatorSubStrs[1], estimatorSubStrs[0]);
                } else if (pwrEstimator.startsWith("PDUOutletEstimator:")) {
                    estimatorStr = pwrEstimator.split(":")[1];
                    String[] pduoutlets = null;
                    // A value without ";" is treated as a single outlet entry.
                    if (estimatorStr.contains(";")) {
                        pduoutlets = estimatorStr.split(";");
                    } else {
                        pduoutlets = new String[] {estimatorStr};
                    }
                    estimatorStr = "";
                    for (String pduoutlet : pduoutlets) {
                        if (!estimatorStr.isEmpty()) {
                            estimatorStr += "; ";
                        }
                        String[] pduoutletinfo = pduoutlet.split(",");
                        // A non-numeric PDU id or a missing outlet part throws, and the catch
                        // below turns the whole result into "".
                        int pduid = Integer.parseInt(pduoutletinfo[0]);
                        String pduname = DcmStub.getEntityProperty(pduid, EntityProperty.NAME);
                        estimatorStr += pduname + ", " + pduoutletinfo[1];
                    }
                    estimatorStr = "PDUOutletEstimator:" + estimatorStr;
                } else {
                    estimatorStr = pwrEstimator;
                }
            } catch (Exception e) {
                estimatorStr = "";
            }
        }
        return estimatorStr;
    }

    // Get the current value of a query or metric type given by name
    public static int getCurrentData(int entityId, String dataName) throws ConsoleStubException {
        boolean isRefPower = false;
        // AIRFLOW is the only name that sizes the window by the average power period list; every
        // other name uses the inlet temperature list.
        if ("AIRFLOW".equalsIgnoreCase(dataName)) isRefPower = true;
        QueryType queryType = null;
        MetricType metricType = null;
        try {
            // The name is tried as a QueryType first, then as a MetricType; a name matching
            // neither leaves both null, and getCurrentData then returns an empty array.
            queryType = QueryType.valueOf(dataName);
        } catch (IllegalArgumentException e) {

        }
        if(queryType == null) {
            try {
                metricType = MetricType.valueOf(dataName);
            } catch (IllegalArgumentException e) {

            }
        }
        PtData[] ptDatas = getCurrentData(entityId, queryType, metricType, isRefPower, AggregationLevel.SELF);
        // The last array element's value is returned, cast to int; -1 when no point came back.
        return (int) (ptDatas != null && ptDatas.length > 0 ? ptDatas[ptDatas.length - 1].getValue64() : -1);
    }

    /**
     * Get trending data
     */
    public static GetTrendingDataResponseData getTrendingData(GetTrendingDataRequestData requestData) throws ConsoleStubException,
            ConsoleDbException {
        return getTrendingData(requestData, null, null);
    }

    /**
     * Returns one TrendingData per requested type name for the whole system (-1), the id -4 or a
     * single entity. The query window is the aligned window widened by one interval at the start
     * and adjusted to a whole number of intervals; an incremental request narrows it to the points
     * after its last trending time.
     */
    public static GetTrendingDataResponseData getTrendingData(GetTrendingDataRequestData requestData, Date requestBegin,
                                                              Date requestEnd) throws ConsoleStubException,
            ConsoleDbException {
        GetTrendingDataResponseData ret = new GetTrendingDataResponseData();

        LinkedList<TrendingData> responseDataList = new LinkedList<TrendingData>();
        AlignedTimeInfo trendingTimeInfo = DataUtil.getAlignedTimeInfo(
                requestData.getIsPower(), requestData.getTimeType(), requestData.getTimePage(),
                requestBegin, requestEnd);
        // DataUtil returned no window, so the response holds no series.
        if (trendingTimeInfo == null) {
            return ret;
        }

        Date beginTime = new Date();
        beginTime.setTime(trendingTimeInfo.alignedBegin.getTime());
        Date endTime = new Date();
        endTime.setTime(trendingTimeInfo.alignedEnd.getTime());

        // Get the latest data time from the query result sets
        if (requestData.getLastTrendingTime() != null) {
            // Incremental refresh: begin moves to one interval before the last trending time, then
            // forward by the remainder so the range to alignedEnd is a whole number of intervals.
            // Example with 300-second intervals, alignedEnd 12:00:00 and last time 11:52:10:
            // 11:47:10 is 770 seconds before the end, 770 mod 300 = 170, so begin becomes
            // 11:50:00.
            Calendar currEndTime = Calendar.getInstance();
            currEndTime.setTime(requestData.getLastTrendingTime());
            currEndTime.add(Calendar.SECOND, (int) -trendingTimeInfo.granunarity);

            // Get endTime seconds, discard millisecond part
            TimeZone defaultTimeZone = TimeZone.getDefault();
            long timeOffset = defaultTimeZone.getOffset(currEndTime.getTimeInMillis());
            long end, begin;
            long endSeconds = (trendingTimeInfo.alignedEnd.getTime()) / 1000;
            end = endSeconds * 1000 + timeOffset;
            long beginSeconds = currEndTime.getTimeInMillis() + defaultTimeZone.getOffset(currEndTime.getTimeInMillis());
            begin = beginSeconds + ((end - beginSeconds) % (trendingTimeInfo.granunarity * 1000)) - timeOffset;
            beginTime.setTime(begin);
        }

        //data query window should be 1 interval greater than required data range
        beginTime.setTime((beginTime.getTime() / 1000 - trendingTimeInfo.granunarity) * 1000);
        // Continuing the example, begin becomes 11:45:00 and the range 900 seconds, already whole,
        // so the adjustment leaves it.
        adjustBeginTimeForGranularity(trendingTimeInfo.granunarity, beginTime, endTime);

        // The display window starts equal to the aligned window and can be widened below for the
        // 1hour view.
        ret.setAlignedBegin(trendingTimeInfo.alignedBegin);
        ret.setAlignedEnd(trendingTimeInfo.alignedEnd);
        ret.setWindowBegin(trendingTimeInfo.alignedBegin);
        ret.setWindowEnd(trendingTimeInfo.alignedEnd);
        // In the 1hour view the other kind of data, power versus temperature, may use another
        // granularity; when it does and its aligned window ends later, the display window follows
        // it so both series fit.
        if (requestData.getTimeType().equalsIgnoreCase("1hour")) {
            AlignedTimeInfo refTrendingTimeInfo = DataUtil.getAlignedTimeInfo(
                    !requestData.getIsPower(), requestData.getTimeType(), requestData.getTimePage(),
                    requestBegin, requestEnd);
            if (refTrendingTimeInfo == null) {
                return ret;
            }
            if (refTrendingTimeInfo.granunarity != trendingTimeInfo.granunarity &&
                    refTrendingTimeInfo.alignedEnd.after(trendingTimeInfo.alignedEnd)) {
                ret.setWindowBegin(refTrendingTimeInfo.alignedBegin);
                ret.setWindowEnd(refTrendingTimeInfo.alignedEnd);
            }
        }

        // If it is a datacenter
        if (requestData.getEntityId() == -1) {
            queryDataCenterTrendingData(requestData, beginTime, endTime, (int) trendingTimeInfo.granunarity,
                    responseDataList);
        }
        // If it is a group
        else if (requestData.getEntityId() == -4) {
            // Only metric type names work for this id; a name that is not a MetricType, or any
            // query failure, skips that type silently.
            for (int i = 0; i < requestData.getDataTypes().length; i++) {
                try {
                    MetricType metricType = MetricType.valueOf(requestData.getDataTypes()[i]);
                    EnumerationData data = DcmStub.getMetricData(requestData.getEntityId(),
                            metricType, AggregationLevel.SELF, beginTime, endTime, (int) trendingTimeInfo.granunarity);
                    LinkedList<PtData> tempPtDataList = new LinkedList<PtData>();
                    while (true) {
                        PtData[] entityPtData = data.getQueryData();
                        if (entityPtData != null) {
                            for (PtData ptData : entityPtData) {
                                tempPtDataList.add(ptData);
                            }
                        }
                        if (data.getEnumerationHandle() > 0) {
                            data = DcmStub.getNextData(data.getEnumerationHandle());
                        } else {
                            break;
                        }
                    }

                    TrendingData responseData = new TrendingData();
                    responseData.setDataType(metricType.toString());
                    responseData.setPtDatas(tempPtDataList.toArray(new PtData[0]));
                    responseDataList.add(responseData);
                } catch (Exception e) {
                    continue;
                }
            }
        }
        // Query data from an entity
        else {
            // Not a datacenter, so get entity name from it
            Property[] entityProp = DcmStub.getEntityProperties(requestData.getEntityId());
            // For an entity the name and device type are reported, and capabilities are read only
            // for nodes.
            String entityName = getPropertyValue(EntityProperty.NAME, entityProp);
            ret.setEntityName(entityName);
            EntityType entityType = EntityType.valueOf(getPropertyValue(EntityProperty.ENTITY_TYPE, entityProp));
            String deviceType = getPropertyValue(EntityProperty.DEVICE_TYPE, entityProp);
            ret.setDeviceType(deviceType);
            boolean nodeHasAvgPowerCapability = false;
            boolean nodeHasCupsCapability = false;
            boolean nodeHasHumidityCapability = false;
            if (entityType.toString().equalsIgnoreCase("NODE")) {
                String nodeCapability = getPropertyValue(EntityProperty.CAPABILITIES, entityProp);
                // Unlike the check in getLatestEntityData, these capability names are compared
                // ignoring case.
                String[] capabilities = nodeCapability.split(";");
                for (String cap : capabilities) {
                    if (cap.equalsIgnoreCase("Power monitoring")) {
                        nodeHasAvgPowerCapability = true;
                    } else if (cap.equalsIgnoreCase("CUPS monitoring")) {
                        nodeHasCupsCapability = true;
                    } else if (cap.equalsIgnoreCase("Humidity monitoring")) {
                        nodeHasHumidityCapability = true;
                    }
                }
            }
            ret.setHasCUPSCap(nodeHasCupsCapability);
            ret.setHasHumidityCap(nodeHasHumidityCapability);

            boolean nodeIsPDU = "PDU".equalsIgnoreCase(deviceType);
            boolean nodeIsCDU = "CDU".equalsIgnoreCase(deviceType);
            // A logical group whose direct devices are all PDUs reads IT power the way a PDU does.
            boolean logicalGroupOnlyIncludePDUs = (entityType == EntityType.LOGICAL_GROUP &&
                    DcModel.isAllDirectDevicesInGroupPdu(requestData.getEntityId()));
            for (int i = 0; i < requestData.getDataTypes().length; i++) {
                EnumerationData data = null;
                QueryType queryType = null;
                MetricType metricType = null;
                HistoryType historyType = null;
                boolean resetAsPDUPower = false;
                boolean resetAsCDUPower = false;
                try {
                    // Each name is tried as a QueryType, then a MetricType, then a HistoryType;
                    // valueOf's IllegalArgumentException drives the fall-through, and a name
                    // matching none is dropped.
                    queryType = QueryType.valueOf(requestData.getDataTypes()[i]);
                    // Max and min power need the power monitoring capability
                    if ((queryType == QueryType.MAX_PWR || queryType == QueryType.MIN_PWR) && !nodeHasAvgPowerCapability) {
                        continue;
                    }
                    // Instant power is only queried for PDU and CDU
                    if (queryType == QueryType.INS_PWR && !(nodeIsPDU || nodeIsCDU)) {
                        continue;
                    }
                    // Passes only for nodes that lack the CUPS monitoring capability; other
                    // entities and CUPS-capable nodes skip CPU_UTIL.
                    if (queryType == QueryType.CPU_UTIL && !(entityType == EntityType.NODE && !nodeHasCupsCapability)) {
                        continue;
                    }

                    //humidity data is only queried for rooms and for nodes with humidity monitoring capability
                    if (queryType == QueryType.HUMIDITY &&
                            !((entityType == EntityType.NODE && nodeHasHumidityCapability) ||
                                    entityType == EntityType.ROOM)) {
                        continue;
                    }

                    // Only the first EnumerationData page is read on this path; the enumeration
                    // handle is not followed.
                    data = DcmStub.getQueryData(
                            requestData.getEntityId(), queryType, AggregationLevel.SELF, beginTime, endTime,
                            (int) trendingTimeInfo.granunarity);

                    PtData[] entityPtData = data.getQueryData();
                    // A null page leaves the type out of the response rather than adding an empty
                    // series.
                    if (entityPtData != null) {
                        TrendingData responseData = new TrendingData();
                        responseData.setDataType(queryType.toString());
                        responseData.setPtDatas(entityPtData);
                        responseDataList.add(responseData);
                    }
                } catch (IllegalArgumentException e) {
                    try {
                        metricType = MetricType.valueOf(requestData.getDataTypes()[i]);
                        // IT power of a PDU or of a PDU-only logical group is read as PDU_PWR, and
                        // of a CDU as INS_PWR; the reset flags on the series tell the client which
                        // source was used.
                        if (metricType == MetricType.IT_EQPMNT_PWR && (logicalGroupOnlyIncludePDUs || nodeIsPDU)) {
                            data = DcmStub.getQueryData(
                                    requestData.getEntityId(), QueryType.PDU_PWR, AggregationLevel.SELF,
                                    beginTime, endTime, (int) trendingTimeInfo.granunarity);
                            resetAsPDUPower = true;
                        } else if (metricType == MetricType.IT_EQPMNT_PWR && nodeIsCDU) {
                            data = DcmStub.getQueryData(
                                    requestData.getEntityId(), QueryType.INS_PWR, AggregationLevel.SELF,
                                    beginTime, endTime, (int) trendingTimeInfo.granunarity);
                            resetAsCDUPower = true;
                        } else {
                            data = DcmStub.getMetricData(
                                    requestData.getEntityId(), metricType, AggregationLevel.SELF,
                                    beginTime, endTime, (int) trendingTimeInfo.granunarity);
                        }
                        PtData[] entityPtData = data.getQueryData();
                        if (entityPtData != null) {
                            TrendingData responseData = new TrendingData();
                            responseData.setDataType(metricType.toString());
                            responseData.setResetAsPDUPower(resetAsPDUPower);
                            responseData.setResetAsCDUPower(resetAsCDUPower);
                            responseData.setPtDatas(entityPtData);
                            responseDataList.add(responseData);
                        }
                    } catch (IllegalArgumentException ext) {
                        try {
                            // History uses the aligned begin, not the widened query begin, and
                            // buildPolicyTrendingData then clips and reshapes the events to that
                            // range.
                            historyType = HistoryType.valueOf(requestData.getDataTypes()[i]);
                            // loose requested begin time since it can load history value even
                            // if the event is before then
                            data = DcmStub.getPolicyHistory(requestData.getEntityId(), historyType, AggregationLevel.SELF,
                                    ret.getAlignedBegin(), endTime);
                            PtData[] entityPtData = data.getQueryData();
                            if (entityPtData != null) {
                                TrendingData responseData = new TrendingData();
                                responseData.setDataType(historyType.toString());
                                PtData[] ajustedPtData = buildPolicyTrendingData(ret.getAlignedBegin(), endTime, entityPtData);
                                responseData.setPtDatas(ajustedPtData);
                                responseDataList.add(responseData);
                            }
                        } catch (IllegalArgumentException ex) {
                            // do nothing
                        }
                    }
                }
            }
        }
        ret.setEntityId(requestData.getEntityId());
        ret.setDatas(responseDataList.toArray(new TrendingData[0]));
        return ret;
    }

    /**
     * Adjust begin time so that the query range is a multiple of the granularity
     */
    private static void adjustBeginTimeForGranularity(long granularity, Date beginTime, Date endTime) {
        // Moves begin earlier so the range becomes a whole number of intervals. Example:
        // granularity 300 and a range of 1000 seconds give mod 100, so begin moves back 200
        // seconds and the range becomes 1200.
        long granularityMs = granularity * 1000;
        long mod = (endTime.getTime() - beginTime.getTime()) % granularityMs;
        if (mod != 0) {
            beginTime.setTime(beginTime.getTime() - granularityMs + mod);
        }
    }

    /**
     * Get data center data for trending with multiple groups
     */
    private static void queryDataCenterTrendingData(GetTrendingDataRequestData requestData, Date beginTime, Date endTime,
                                                    int granularity, LinkedList<TrendingData> responseDataList) throws ConsoleStubException {
        // For the whole system, each type name is queried at DATACENTER level with entity -1 and
        // every page is read, so the raw series holds one point per datacenter per timestamp.
        // MAX_INLET_TEMP keeps the highest value per timestamp and IT_EQPMNT_PWR the sum of
        // positive values; other types come back unmerged, and names matching neither enum are
        // skipped.
        for (int i = 0; i < requestData.getDataTypes().length; i++) {
            QueryType queryType = null;
            LinkedList<PtData> tempPtDataList = new LinkedList<PtData>();
            try {
                queryType = QueryType.valueOf(requestData.getDataTypes()[i]);
                EnumerationData data = DcmStub.getQueryData(
                        -1, queryType, AggregationLevel.DATACENTER, beginTime, endTime, granularity);
                while (true) {
                    PtData[] entityPtData = data.getQueryData();
                    if (entityPtData != null) {
                        for (PtData ptData : entityPtData) {
                            tempPtDataList.add(ptData);
                        }
                    }
                    if (data.getEnumerationHandle() > 0) {
                        data = DcmStub.getNextData(data.getEnumerationHandle());
                    } else {
                        break;
                    }
                }

                TrendingData responseData = new TrendingData();
                responseData.setDataType(queryType.toString());
                if (queryType == QueryType.MAX_INLET_TEMP) {
                    // Merge the data with same time
                    LinkedList<PtData> filteredList = new LinkedList<PtData>();
                    // Example: two datacenters at 10:00 with 27 and 31 merge into one point of 31;
                    // the kept point is the first one seen, changed in place.
                    for (PtData tempData : tempPtDataList) {
                        boolean found = false;
                        for (PtData filterData : filteredList) {
                            if (filterData.getTime().getTime() == tempData.getTime().getTime()) {
                                if (tempData.getValue64() > filterData.getValue64()) {
                                    filterData.setValue64(tempData.getValue64());
                                }
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            filteredList.add(tempData);
                        }
                    }

                    responseData.setPtDatas(filteredList.toArray(new PtData[0]));
                } else {
                    responseData.setPtDatas(tempPtDataList.toArray(new PtData[0]));
                }
                responseDataList.add(responseData);
            } catch (IllegalArgumentException e) {
                // Try metric data
                MetricType metricType = null;
                try {
                    metricType = MetricType.valueOf(requestData.getDataTypes()[i]);
                    EnumerationData data = DcmStub.getMetricData(
                            -1, metricType, AggregationLevel.DATACENTER, beginTime, endTime, granularity);
                    while (true) {
                        PtData[] entityPtData = data.getQueryData();
                        if (entityPtData != null) {
                            for (PtData ptData : entityPtData) {
                                tempPtDataList.add(ptData);
                            }
                        }
                        if (data.getEnumerationHandle() > 0) {
                            data = DcmStub.getNextData(data.getEnumerationHandle());
                        } else {
                            break;
                        }
                    }

                    TrendingData responseData = new TrendingData();
                    responseData.setDataType(metricType.toString());
                    // Metric data need to be merged
                    if (metricType == MetricType.IT_EQPMNT_PWR) {
                        // Merge the data with same time
                        LinkedList<PtData> filteredList = new LinkedList<PtData>();
                        // Same additive merge as in getTotalITEquipmentPower: 200 and 150 at one
                        // timestamp give 350, and -1 adds nothing.
                        for (PtData tempData : tempPtDataList) {
                            boolean found = false;
                            for (PtData filterData : filteredList) {
                                if (filterData.getTime().getTime() == tempData.getTime().getTime()) {
                                    filterData.setValue64(filterData.getValue64() + (tempData.getValue64() > 0 ? tempData.getValue64() : 0));
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                filteredList.add(tempData);
                            }
                        }

                        responseData.setPtDatas(filteredList.toArray(new PtData[0]));
                    } else {
                        responseData.setPtDatas(tempPtDataList.toArray(new PtData[0]));
                    }
                    responseDataList.add(responseData);
                } catch (IllegalArgumentException ex) {
                }
            }
        }
        return;
    }

    // the alignedBegin/alignedEnd include one more locale sample for non-event timestamp
    private static PtData[] buildPolicyTrendingData(Date begin, Date end, PtData[] entityPtData) {
        // Empty input is returned as it is, without begin or end points.
        if (entityPtData.length == 0) {
            return entityPtData;
        }
        // The steps below turn the event list into a step chart. Example with begin 100, end 500
        // and events (50,1), (150,1), (200,-1), (300,0): seeding gives
        // (100,1),(150,1),(200,-1),(300,0); deduplication leaves (100,1),(200,-1),(300,0); the -1
        // rule adds (199,1); the end rule adds (500,0); then -1 becomes -2.
        LinkedList<PtData> retPtDataList = new LinkedList<PtData>();
        // add the begin event item
        int index = 0;
        while (index < entityPtData.length && entityPtData[index].getTime().before(begin)) index++;
        // At least one event precedes begin, so its value is held at begin and seeded there; when
        // every event precedes begin, index reaches the end and only this seeded point remains.
        if (index > 0) {
            //insert the state at the begin time to make sure it is constant before the first item.
            PtData newPtData = new PtData();
            newPtData.setEntityId(entityPtData[index - 1].getEntityId());
            newPtData.setValue64(entityPtData[index - 1].getValue64());
            newPtData.setTime(begin);
            retPtDataList.add(newPtData);
        }
        for (int i = index; i < entityPtData.length; i++) {
            retPtDataList.add(entityPtData[i]);
        }

        //remove the following continuous items with the same value.
        if (retPtDataList.size() > 1) {
            LinkedList<PtData> ptDataList = new LinkedList<PtData>();
            ptDataList.add(retPtDataList.get(0));
            long lastValue = retPtDataList.get(0).getValue64();
            for (int i = 1; i < retPtDataList.size(); i++) {
                PtData ptData = retPtDataList.get(i);
                if (ptData.getValue64() != lastValue) {
                    ptDataList.add(ptData);
                    lastValue = ptData.getValue64();
                }
            }
            retPtDataList.clear();
            retPtDataList.addAll(ptDataList);
        }

        //Deal with the cases which involve the domino event.
        //found the first not_available_value(-1). The item with not_available_value is the end of the first event.
        if (retPtDataList.size() > 1) {
            // From the second point on, each -1 gets a copy of the previous value 1 ms before it,
            // so the earlier state ends just before the gap; i is bumped past the -1 point.
            for (int i = 1; i < retPtDataList.size(); i++) {
                PtData ptData = retPtDataList.get(i);
                if (ptData.getValue64() == -1) {
                    PtData newPtData = new PtData();
                    newPtData.setEntityId(ptData.getEntityId());
                    newPtData.setValue64(retPtDataList.get(i - 1).getValue64());
                    newPtData.setTime(new Date(ptData.getTime().getTime() - 1));
                    retPtDataList.add(i, newPtData);
                    i++;
                }
            }
        }

        // add last event item at the end time
        if (retPtDataList.size() > 0) {
            PtData ptData = retPtDataList.get(retPtDataList.size() - 1);
            // Nothing is added when the last point is already at or after end.
            if (ptData.getTime().before(end)) {
                PtData newPtData = new PtData();
                newPtData.setEntityId(ptData.getEntityId());
                newPtData.setValue64(ptData.getValue64());
                newPtData.setTime(end);
                retPtDataList.add(newPtData);
            }
        }

        //replace the not_available_value(-1) to special replace value to differentiate with the boundary value.
        for (PtData ptData : retPtDataList) {
            if (ptData.getValue64() == -1) {
                ptData.setValue64(null_value);
            }
        }
        // since only the off->on and on->off switches are critical to show, remove the
        // rest transitions which involve the on or off event.
        for (int i = 0; i < retPtDataList.size() - 1; i++) {
            PtData data0 = retPtDataList.get(i);
            PtData data1 = retPtDataList.get(i + 1);
            // Between two different values with no -2 among them, a point with the old value at
            // the new time is inserted, turning a slope into a vertical step. Example:
            // (100,1),(300,0) becomes (100,1),(300,1),(300,0).
            if (data0.getValue64() != null_value && data1.getValue64() != null_value &&
                    data0.getValue64() != data1.getValue64()) {
                PtData newPtData = new PtData();
                newPtData.setEntityId(data0.getEntityId());
                newPtData.setValue64(data0.getValue64());
                newPtData.setTime(data1.getTime());
                retPtDataList.add(i + 1, newPtData);
                i++;
            }
        }
        return retPtDataList.toArray(new PtData[0]);
    }

    // Interface for getTrendingMetricsData
    // It calls getTrendingMetricsEnergyCost and getTrendingMetricsITEfficiency
    public static GetTrendingMetricsResponse getTrendingMetricsData(GetTrendingMetricsRequestData requestData)
            throws ConsoleStubException, ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {

        // The power alignment with no explicit range decides both result lists; without a window
        // both lists come back empty.
        AlignedTimeInfo trendingTime = DataUtil.getAlignedTimeInfo(true, requestData.getTimeType(),
                requestData.getTimePage(), null, null);
        if (trendingTime == null) {
            GetTrendingMetricsResponse ret = new GetTrendingMetricsResponse();
            ret.setEnergyCost(new LinkedList<GetTrendingMetricsResponseEnergyCost>());
            ret.setItEfficiency(new LinkedList<GetTrendingMetricsResponseITEfficiency>());
            return ret;
        }

        GetTrendingMetricsResponse ret = new GetTrendingMetricsResponse();

        List<GetTrendingMetricsResponseEnergyCost> energyCostList = getTrendingMetricsEnergyCost(
                requestData.getEntityId(), trendingTime);
        ret.setEnergyCost(energyCostList);
        List<GetTrendingMetricsResponseITEfficiency> itEfficiencyList = getTrendingMetricsITEfficiency(
                requestData.getEntityId(), trendingTime);
        ret.setItEfficiency(itEfficiencyList);

        return ret;
    }

    /**
     * Get Total Equipment Power Split for a entity
     */
    public static List<GetTrendingMetricsResponseITEfficiency> getTrendingMetricsITEfficiency(int entityId, AlignedTimeInfo alignedTime)
            throws ConsoleStubException {
        List<GetTrendingMetricsResponseITEfficiency> itEfficiencies = new LinkedList<GetTrendingMetricsResponseITEfficiency>();
        // Get Idle energy
        PtData ptData1 = DataUtil.getMetricData(entityId, MetricType.IDLE_ACTUAL_IT_EQPMNT_ENERGY, alignedTime);
        // Any of the four metrics missing ends the method with an empty list, so the three entries
        // come all together or not at all.
        if (ptData1 == null) return itEfficiencies;

        // Get non-idle energy
        PtData ptData2 = DataUtil.getMetricData(entityId, MetricType.NON_IDLE_ACTUAL_IT_EQPMNT_ENERGY, alignedTime);
        if (ptData2 == null) return itEfficiencies;

        // Get idle carbon emission
        PtData ptData3 = DataUtil.getMetricData(entityId, MetricType.IDLE_CARBON_EMISSION, alignedTime);
        if (ptData3 == null) return itEfficiencies;

        // Get non-idle carbon emission
        PtData ptData4 = DataUtil.getMetricData(entityId, MetricType.NON_IDLE_CARBON_EMISSION, alignedTime);
        if (ptData4 == null) return itEfficiencies;

        long idleEnergy = ptData1.getValue64();
        long idleEmission = ptData3.getValue64();
        long nonIdleEnergy = ptData2.getValue64();
        long nonIdleEmission = ptData4.getValue64();
        // Only Value64 field is used. this class is mainly used for metric data which is long type
        GetTrendingMetricsResponseITEfficiency idleData = new GetTrendingMetricsResponseITEfficiency();
        idleData.setDataType(GetTrendingMetricsResponseITEfficiency.DataType.IDLE_DATA);
        idleData.setEnergy(idleEnergy);
        idleData.setEmission(idleEmission);

        GetTrendingMetricsResponseITEfficiency workloadData = new GetTrendingMetricsResponseITEfficiency();
        workloadData.setDataType(GetTrendingMetricsResponseITEfficiency.DataType.WORKLOAD_DATA);
        workloadData.setEnergy(nonIdleEnergy);
        workloadData.setEmission(nonIdleEmission);

        GetTrendingMetricsResponseITEfficiency efficiencyData = new GetTrendingMetricsResponseITEfficiency();
        efficiencyData.setDataType(GetTrendingMetricsResponseITEfficiency.DataType.EFFICIENCY_DATA);
        // Shares are scaled by 100000. Example: non-idle 300 and idle 100 give 300 / 400 × 100000
        // = 75000; both 0 give NaN, which the long cast turns into 0; a negative input gives -1.
        if (nonIdleEnergy >= 0 && idleEnergy >= 0) {
            efficiencyData.setEnergy((long) (1.0 * nonIdleEnergy / (nonIdleEnergy + idleEnergy) * 100000));
        } else {
            efficiencyData.setEnergy(-1);
        }
        // Emission share follows the same rule and scale as the energy share.
        if (nonIdleEmission >= 0 && idleEmission >= 0) {
            efficiencyData.setEmission((long) (1.0 * nonIdleEmission / (nonIdleEmission + idleEmission) * 100000));
        } else {
            efficiencyData.setEmission(-1);
        }

        itEfficiencies.add(idleData);
        itEfficiencies.add(workloadData);
        itEfficiencies.add(efficiencyData);
        return itEfficiencies;
    }

    /**
     * Get energy and cost data for entity.
     */
    private static List<GetTrendingMetricsResponseEnergyCost> getTrendingMetricsEnergyCost(int entityId, AlignedTimeInfo alignedTime)
            throws ConsoleStubException, ConsoleDbException, ConsoleSecurityException {
        List<GetTrendingMetricsResponseEnergyCost> energyCostList = new LinkedList<GetTrendingMetricsResponseEnergyCost>();
        // Get electricity rate configuration from database
        Double electricityRate = DcModel.getDcElectricityRate(entityId);
        // The rate from DcModel for this entity and the currency string from the database apply to
        // all three entries.
        String electricityRateCurrency = DatabaseAccess.getInstance().getElectricityRateCurrencyConfiguration();

        // Get actual data energy
        PtData ptDataTotalEnergy = DataUtil.getMetricData(entityId, MetricType.ACTUAL_TOTAL_ENERGY, alignedTime);
        PtData ptDataItEnergy = DataUtil.getMetricData(entityId, MetricType.ACTUAL_IT_EQPMNT_ENERGY, alignedTime);
        // Both energy metrics are required; without either, the list is empty.
        if (ptDataItEnergy == null || ptDataTotalEnergy == null) return energyCostList;
        long itEnergy = ptDataItEnergy.getValue64();
        long totalEnergy = ptDataTotalEnergy.getValue64();
        // If it energy is not available, do not get calculated cooling energy
        // TODO: In the further, create a calculated cooling energy metric
        long coolingEnergy = (itEnergy >= 0 ? (totalEnergy - itEnergy) : -1);
        // If any of the value is not available, do not show any cost information
        GetTrendingMetricsResponseEnergyCost itEnergyData =
                new com.intel.console.server.bean.dataAccess.GetTrendingMetricsResponseEnergyCost();
        itEnergyData.setDataType(MetricType.IT_EQPMNT_ENERGY.toString());
        itEnergyData.setValue(itEnergy);
        // Cost is set only when a rate exists and the energy is positive, as rate × energy.
        if (electricityRate != null && itEnergy > 0) itEnergyData.setElectricityCost(electricityRate * itEnergy);
        itEnergyData.setElectricityRateCurrency(electricityRateCurrency);
        energyCostList.add(itEnergyData);

        GetTrendingMetricsResponseEnergyCost coolingEnergyData =
                new com.intel.console.server.bean.dataAccess.GetTrendingMetricsResponseEnergyCost();
        coolingEnergyData.setDataType(MetricType.CALC_COOLING_ENERGY.toString());
        // Cooling is total minus IT energy: total 1500 and IT 1000 give 500, while a negative IT
        // value gives -1.
        coolingEnergyData.setValue(coolingEnergy);
        if (electricityRate != null && coolingEnergy > 0) coolingEnergyData.setElectricityCost(electricityRate * coolingEnergy);
        coolingEnergyData.setElectricityRateCurrency(electricityRateCurrency);
        energyCostList.add(coolingEnergyData);

        GetTrendingMetricsResponseEnergyCost totalEnergyData =
                new com.intel.console.server.bean.dataAccess.GetTrendingMetricsResponseEnergyCost();
        totalEnergyData.setDataType("TOTOAL_ENERGY");
        totalEnergyData.setValue(totalEnergy);
        if (electricityRate != null && totalEnergy > 0) totalEnergyData.setElectricityCost(electricityRate * totalEnergy);
        totalEnergyData.setElectricityRateCurrency(electricityRateCurrency);
        energyCostList.add(totalEnergyData);

        return energyCostList;
    }

    /**
     * Returns the highest value of each CPU, memory and IOH sensor group as named entries; groups
     * with no usable reading are left out.
     */
    public static SensorDatas getSensorData(int entityId) throws ConsoleStubException {
        //Get the CPU and Memory Temperature and Margin
        SensorData data = DcmStub.getSensorData(entityId);
        SensorRawData[] cpuTempDatas = data.getCpuTempSensorData();
        SensorRawData[] memTempDatas = data.getMemTempSensorData();
        SensorRawData[] cpuTempMarginDatas = data.getCpuTempMarginSensorData();
        SensorRawData[] memTempMarginDatas = data.getMemTempMarginSensorData();
        SensorRawData[] IohTempMarginDatas = data.getIohTempMarginSensorData();
        // Just get the maximum temperature
        int maxCpuTemp = getMaxSensorValue(cpuTempDatas, true);
        int maxMemTemp = getMaxSensorValue(memTempDatas, true);
        // For margin, get the maximum too, excluding the invalid data = 1
        int maxCpuTempMargin = getMaxSensorValue(cpuTempMarginDatas, false);
        int maxMemTempMargin = getMaxSensorValue(memTempMarginDatas, false);
        int maxIohTempMargin = getMaxSensorValue(IohTempMarginDatas, false);
        // Change to readable json data for client side
        LinkedList<NameValueRequest> ret = new LinkedList<NameValueRequest>();
        // push adds at the head, so the array comes out in reverse insertion order: IOH margin
        // first and CPU temperature last, for whichever are present.
        if (maxCpuTemp != Integer.MIN_VALUE) {
            ret.push(new NameValueRequest("SENSOR_CPU_TEMP", maxCpuTemp));
        }
        if (maxMemTemp != Integer.MIN_VALUE) {
            ret.push(new NameValueRequest("SENSOR_MEM_TEMP", maxMemTemp));
        }
        if (maxCpuTempMargin != Integer.MIN_VALUE) {
            ret.push(new NameValueRequest("SENSOR_CPU_TEMP_MARGIN", maxCpuTempMargin));
        }
        if (maxMemTempMargin != Integer.MIN_VALUE) {
            ret.push(new NameValueRequest("SENSOR_MEM_TEMP_MARGIN", maxMemTempMargin));
        }
        if (maxIohTempMargin != Integer.MIN_VALUE) {
            ret.push(new NameValueRequest("SENSOR_IOH_TEMP_MARGIN", maxIohTempMargin));
        }
        return new SensorDatas(entityId, ret.toArray(new NameValueRequest[ret.size()]));
    }

    /**
     * Integer.MIN_VALUE means no usable value: null or empty input, or every reading unavailable.
     * Unavailable is -274 for temperatures and 1 for margins. Example: temperatures 45, -274 and
     * 52 give 52.
     */
    public static int getMaxSensorValue(SensorRawData[] datas, boolean isTemp) {
        if (datas == null || datas.length == 0) {
            return Integer.MIN_VALUE;
        }
        int not_available = isTemp ? -274 : 1;
        int max = Integer.MIN_VALUE;
        for (int i = 0; i < datas.length; i++) {
            int value = datas[i].getValue();
            if (value == not_available) {
                continue;
            }
            if (max == Integer.MIN_VALUE) {
                max = value;
            } else {
                if (value > max) {
                    max = value;
                }
            }
        }
        return max;
    }

    /**
     * Get the entities which temperature is higher than setting
     */
    public static ServerPtData[] getHotspots(int entityId) throws ConsoleStubException, NumberFormatException,
            ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        // An absent max_healthy_temp setting makes parseDouble throw NullPointerException, and a
        // non-numeric one NumberFormatException.
        PtData[] entityPtData;
        // Get the max healthy temperature form setting
        double max_healthy_temp = Double.parseDouble(DatabaseAccess.getInstance()
                .getConfiguration(0, "max_healthy_temp"));
        // A negative max_healthy_temp is a Fahrenheit value, change it to centigrade
        if (max_healthy_temp < 0) {
            // Example: -95 means 95 degrees Fahrenheit, which becomes (95 − 32) / 1.8 = 35.
            max_healthy_temp = -max_healthy_temp;
            max_healthy_temp = (max_healthy_temp - 32) / 1.8;
        }
        List<ServerPtData> hotspots = new LinkedList<ServerPtData>();
        // Iterate every node and detect the temperature
        entityPtData = DataAccess.getCurrentData(entityId, QueryType.AVG_INLET_TEMP, null, false, AggregationLevel.NODE);
        // Node points come from the last completed interval via getCurrentData with the inlet
        // temperature granularity.
        doDetectHotspot(max_healthy_temp, hotspots, entityPtData);
        // Get hotspot for enclosure based on setting value
        String includeEnclosureStr = Configuration.getProperty(InternalProperty.COOLING_ANALYSIS_ENCLOSURE.name());
        // Enclosures are added only when COOLING_ANALYSIS_ENCLOSURE parses as true; an absent
        // property parses as false.
        if (Boolean.parseBoolean(includeEnclosureStr)) {
            // Get enclosure data
            entityPtData = DataAccess.getCurrentData(entityId, QueryType.AVG_INLET_TEMP, null, false, AggregationLevel.ENCLOSURE);
            doDetectHotspot(max_healthy_temp, hotspots, entityPtData);
        }

        return hotspots.toArray(new ServerPtData[hotspots.size()]);
    }

    /**
     * Adds each point strictly above the threshold whose device has a non-empty group path; the
     * path reads "group > name". Points with no known device are skipped too.
     */
    private static void doDetectHotspot(double max_healthy_temp, List<ServerPtData> hotspots, PtData[] entityPtData) {
        for (PtData ptData : entityPtData) {
            if (ptData == null || (ptData.getValue64() <= max_healthy_temp)) {
                continue;
            }
            Device device = DcModel.getDeviceByIdFast(ptData.getEntityId());
            String fullGroup = device != null ? device.getFullGroup() : null;
            if (fullGroup == null || fullGroup.length() <= 0) {
                continue;
            }
            ServerPtData data = new ServerPtData();
            data.setEntityId(ptData.getEntityId());
            data.setEntityPath(device.getEntityPath());
            data.setPath(fullGroup + " > " + device.getName());
            data.setName(device.getName());
            data.setValue(ptData.getValue64());
            hotspots.add(data);
        }
    }

    /**
     * Same threshold and data as getHotspots, kept only for entities whose owner id equals userId.
     * The path is the parent path string followed by the entity's own name, and the point time is
     * included.
     */
    public static ServerPtData[] tenantGetHotspots(int entityId, int userId) throws ConsoleStubException,
            NumberFormatException, ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        PtData[] entityPtData;
        // Get the max healthy temperature form setting
        double max_healthy_temp = Double.parseDouble(DatabaseAccess.getInstance().getConfiguration(0, "max_healthy_temp"));
        // A negative max_healthy_temp is a Fahrenheit value, change it to centigrade
        if (max_healthy_temp < 0) {
            max_healthy_temp = -max_healthy_temp;
            max_healthy_temp = (max_healthy_temp - 32) / 1.8;
        }
        List<ServerPtData> hotspots = new LinkedList<ServerPtData>();
        // Iterate every node and detect the temperature
        entityPtData = DataAccess.getCurrentData(entityId, QueryType.AVG_INLET_TEMP, null, false, AggregationLevel.NODE);
        for (PtData ptData : entityPtData) {
            // TenantDcModel.getOwnerId is called only for points that pass the null and
            // temperature tests.
            if (ptData == null || (ptData.getValue64() <= max_healthy_temp) || TenantDcModel.getOwnerId(ptData.getEntityId()) != userId) {
                continue;
            }
            ServerPtData data = new ServerPtData();
            data.setEntityId(ptData.getEntityId());
            EntityFullPath fullPath = DcModel.getFullPath(ptData.getEntityId());
            String name = "";
            for (Property prop : DcmStub.getEntityProperties(ptData.getEntityId())) {
                if (prop.getName() == EntityProperty.NAME) {
                    name = prop.getValue();
                    break;
                }
            }
            data.setEntityPath(fullPath.entityPath);
            data.setPath(fullPath.pathString + name);
            data.setName(name);
            data.setValue(ptData.getValue64());
            data.setTime(ptData.getTime());
            hotspots.add(data);
        }
        // Get hotspot for enclosure based on setting value
        String includeEnclosureStr = Configuration.getProperty(InternalProperty.COOLING_ANALYSIS_ENCLOSURE.name());
        if (Boolean.parseBoolean(includeEnclosureStr)) {
            // Get enclosure data
            entityPtData = DataAccess.getCurrentData(entityId, QueryType.AVG_INLET_TEMP, null, false, AggregationLevel.ENCLOSURE);
            for (PtData ptData : entityPtData) {
                if (ptData == null || (ptData.getValue64() <= max_healthy_temp) || TenantDcModel.getOwnerId(ptData.getEntityId()) != userId) {
                    continue;
                }
                ServerPtData data = new ServerPtData();
                data.setEntityId(ptData.getEntityId());
                EntityFullPath fullPath = DcModel.getFullPath(ptData.getEntityId());
                String name = "";
                for (Property prop : DcmStub.getEntityProperties(ptData.getEntityId())) {
                    if (prop.getName() == EntityProperty.NAME) {
                        name = prop.getValue();
                        break;
                    }
                }
                data.setEntityPath(fullPath.entityPath);
                data.setPath(fullPath.pathString + name);
                data.setName(name);
                data.setValue(ptData.getValue64());
                data.setTime(ptData.getTime());
                hotspots.add(data);
            }
        }

        return hotspots.toArray(new ServerPtData[hotspots.size()]);
    }

    /**
     * Get the total IT equipment power and the top servers and enclosures for a time frame
     */
    public static DataSummary getDataSummary(String timeWindow, int entityId) throws ConsoleStubException {
        DataSummary ret = new DataSummary();
        Date current = new Date();
        Date begin, end;
        end = current;
        Calendar lastBegin = Calendar.getInstance();
        lastBegin.setTime(current);
        // The window is the last month for "recent_month" or null, the last week or day for the
        // other two names, or "begin~end" in epoch milliseconds; any other text falls back to one
        // month. equalsIgnoreCase returns false for null, so the null check after it is still
        // reached.
        if ("recent_month".equalsIgnoreCase(timeWindow) || timeWindow == null) {
            lastBegin.add(Calendar.MONTH, -1);
            begin = lastBegin.getTime();
        } else if ("recent_week".equalsIgnoreCase(timeWindow)) {
            lastBegin.add(Calendar.WEEK_OF_YEAR, -1);
            begin = lastBegin.getTime();
        } else if ("recent_day".equalsIgnoreCase(timeWindow)) {
            lastBegin.add(Calendar.DAY_OF_MONTH, -1);
            begin = lastBegin.getTime();
        } else {
            String[] splits = timeWindow.split("~");
            if (splits.length != 2) {
                lastBegin.add(Calendar.MONTH, -1);
                begin = lastBegin.getTime();
            } else {
                begin = new Date();
                end = new Date();
                try {
                    // A parse failure is only logged: begin and end keep the current time, or
                    // begin keeps its parsed value if only end fails.
                    begin.setTime(Long.parseLong(splits[0]));
                    end.setTime(Long.parseLong(splits[1]));
                } catch(NumberFormatException e) {
                    AppLogger.warn("Invalid time window configuration: " + splits[0] + "~" + splits[1]);
                }
            }
        }

        ret.setBegin(begin);
        ret.setEnd(end);

        // Get the power value
        PtData[] datas = DcmStub.getTopITEquipmentPower(null, 1, begin, end, entityId);
        // One entry with no entity type gives the total, cast to int; the value stays unset when
        // nothing comes back.
        if (datas.length > 0) {
            ret.setValue((int) datas[0].getValue64());
        }

        // Get the servers
        datas = DcmStub.getTopITEquipmentPower(EntityType.NODE, 4, begin, end, entityId);
        // Top four nodes and then top four enclosures; entries with no known device are skipped,
        // so fewer than four can appear.
        LinkedList<ServerPtData> nodeDatas = new LinkedList<ServerPtData>();
        for (PtData ptData : datas) {
            ServerPtData data = new ServerPtData();
            Device device = DcModel.getDeviceByIdFast(ptData.getEntityId());
            // getDeviceByIdFast may return null for an unknown id, and such entries are skipped.
            if (device == null) {
                continue;
            }
            data.setName(device.getName());
            data.setEntityPath(device.getEntityPath());
            data.setPath(device.getFullGroup() + " > " + device.getName());
            data.setValue(ptData.getValue64());
            data.setEntityId(ptData.getEntityId());

            nodeDatas.add(data);
        }
        ret.setServerDatas(nodeDatas.toArray(new ServerPtData[nodeDatas.size()]));

        // Get the enclosures
        datas = DcmStub.getTopITEquipmentPower(EntityType.ENCLOSURE, 4, begin, end, entityId);
        LinkedList<ServerPtData> enclosureDatas = new LinkedList<ServerPtData>();
        for (PtData ptData : datas) {
            ServerPtData data = new ServerPtData();
            Device device = DcModel.getDeviceByIdFast(ptData.getEntityId());
            if (device == null) {
                continue;
            }
            data.setName(device.getName());
            data.setEntityPath(device.getEntityPath());
            data.setPath(device.getFullGroup() + " > " + device.getName());
            data.setValue(ptData.getValue64());
            data.setEntityId(ptData.getEntityId());

            enclosureDatas.add(data);
        }
        ret.setEnclosureDatas(enclosureDatas.toArray(new ServerPtData[enclosureDatas.size()]));

        return ret;
    }

    /**
     * Get server power distribution for all servers
     * @param req contains device model or age in quarter for querying
     */
    public static GetServerPowerDistributionResponse getServerPowerDistribution(
            GetServerPowerDistributionRequest req) throws ConsoleStubException {
        // A model filter wins over an age filter; with neither the method returns null.
        boolean byModel = false;
        boolean byAgeInQuarter = false;
        if (req.getModel() != null) {
            byModel = true;
        } else if (req.getAgeInQuarter() != Integer.MIN_VALUE) {
            byAgeInQuarter = true;
        } else {
            return null;
        }
        String powerThresholdStr = Configuration.getProperty(InternalProperty.POWER_DATA_THRESHOLD.name());
        int powerThreshold = Integer.valueOf(powerThresholdStr).intValue();
        EntityDetailedInfoEx[] subEntityDetailsRecursively =
                DcmStub.getSubEntityDetailsRecursively(-1, EntityType.NODE, false, false);
        // A null node list also gives null.
        if (subEntityDetailsRecursively == null) {
            return null;
        }
        int entityIds[] = new int[subEntityDetailsRecursively.length];
        for (int i = 0; i < subEntityDetailsRecursively.length; i++) {
            entityIds[i] = subEntityDetailsRecursively[i].getEntityId();
        }
        int[] peakPowerArray = DcmStub.getAllObservedMaxPower(entityIds);
        int[] idlePowerArray = DcmStub.getAllActiveIdlePowerEstimation(entityIds);

        // Histograms keyed by power value. Example: idle estimates 120, 120 and 130 give "120:2"
        // and "130:1"; HashMap iteration leaves the entries unsorted.
        HashMap<Integer, Integer> allIdlePowerCount = new HashMap<Integer, Integer>();
        HashMap<Integer, Integer> allPeakPowerCount = new HashMap<Integer, Integer>();
        for (int i = 0; i < subEntityDetailsRecursively.length; i++) {
            EntityDetailedInfo entityInfo = subEntityDetailsRecursively[i];
            String deviceType = findEntityProperty(entityInfo.getEntityProperty(), EntityProperty.DEVICE_TYPE);
            if (!(DeviceType.Server.name().equalsIgnoreCase(deviceType) ||
                    DeviceType.Blade.name().equalsIgnoreCase(deviceType))) {
                continue;
            }
            if (byModel) {
                String serverModel = findEntityProperty(entityInfo.getEntityProperty(), EntityProperty.DEVICE_MODEL);
                // The stored model is trimmed before the exact comparison with the requested
                // model.
                if (serverModel == null || serverModel.isEmpty() || !serverModel.trim().equals(req.getModel())) {
                    continue;
                }
            }
            else if (byAgeInQuarter) {
                String birthday = findEntityProperty(entityInfo.getEntityProperty(), EntityProperty.BIRTHDAY);
                if (birthday == null || birthday.isEmpty()) {
	                continue;
	            }
                BirthdayQuarterInfo ageQuarterInfo = ConsoleUtility.getBirthdayQuarterInfo(birthday);
	            if (ageQuarterInfo == null || req.getAgeInQuarter() != ageQuarterInfo.getAgeInQuarters()) {
	                continue;
	            }
            }

            int idlePower = idlePowerArray[i];
            int peakPower = peakPowerArray[i];


            // Skip power values above the configured threshold, they may come from
            // old metrics data which is in KW.
            if (idlePower > powerThreshold || peakPower > powerThreshold) {
                continue;
            }
            // -1 values are not counted, so the two histograms can cover different servers.
            if (idlePower != -1) {
                Integer count = allIdlePowerCount.get(idlePower);
                if (count == null) {
                    allIdlePowerCount.put(idlePower, 1);
                } else {
                    allIdlePowerCount.put(idlePower, count + 1);
                }
            }
            if (peakPower != -1) {
                Integer count = allPeakPowerCount.get(peakPower);
                if (count == null) {
                    allPeakPowerCount.put(peakPower, 1);
                } else {
                    allPeakPowerCount.put(peakPower, count + 1);
                }
            }
        }

        ArrayList<String> idleCounts = new ArrayList<String>(allIdlePowerCount.size());
        ArrayList<String> peakCounts = new ArrayList<String>(allPeakPowerCount.size());
        for (Map.Entry<Integer, Integer> entry : allIdlePowerCount.entrySet()) {
            idleCounts.add(entry.getKey() + ":" + entry.getValue());
        }

        for (Map.Entry<Integer, Integer> entry : allPeakPowerCount.entrySet()) {
            peakCounts.add(entry.getKey() + ":" + entry.getValue());
        }

        GetServerPowerDistributionResponse responseData = new GetServerPowerDistributionResponse();
        if (byModel) {
            responseData.setModel(req.getModel());
        } else if (byAgeInQuarter) {
            responseData.setAgeInQuarter(req.getAgeInQuarter());
        }
        responseData.setTimestamp(new Date());
        responseData.setIdlePowers(idleCounts.toArray(new String[idleCounts.size()]));
        responseData.setPeakPowers(peakCounts.toArray(new String[peakCounts.size()]));
        return responseData;
    }

    /**
     * Get the data of all racks in a room for the given data type
     */
    public static RackData[] getRoomRackData(int roomId, String rackDataType) throws ConsoleStubException {
        // Capacity types come from one batch utilization call and report utilization × 100, e.g.
        // 0.42 gives 42.0; the third argument is 2 for space and 1 for the power types.
        if (rackDataType.equals("POWER_CAPACITY") || rackDataType.equals("SPACE_CAPACITY")
                || rackDataType.equals("PEAK_POWER_CAPACITY") || rackDataType.equals("DERATED_POWER_CAPACITY")) {
            // float type
            GroupUtilizationEx[] allRacks = DcmStub.aggregateGroupUtilizationBatch(
                    roomId, EntityType.RACK, (rackDataType.equals("SPACE_CAPACITY") ? 2 : 1), true);
            RackData[] ret = new RackData[allRacks.length];
            for (int i = 0; i < allRacks.length; i++) {
                RackData data = new RackData();
                GroupUtilizationEx rackUti = allRacks[i];
                data.setId(rackUti.getGroupId());
                data.setName(rackUti.getName());
                if (rackDataType.equals("POWER_CAPACITY")) {
                    data.setPowerCapPercentage(rackUti.getPowerUtilization() * 100);
                }
                else if (rackDataType.equals("PEAK_POWER_CAPACITY")) {
                    data.setPowerPeakPercentage(rackUti.getMaxPowerUtilization() * 100);
                }
                else if (rackDataType.equals("DERATED_POWER_CAPACITY")) {
                    data.setPowerDeratedPercentage(rackUti.getDeratedPowerUtilization() * 100);
                }
                else {
                    data.setSpaceCapPercentage(rackUti.getSpaceUtilization() * 100);
                }

                // getFullPath gives "/DC1/R1/", and the substring drops the slash at each end to
                // give "DC1/R1".
                String path = getFullPath(data.getId()).pathString;
                data.setPath(path.substring(1, path.length() - 1));
                ret[i] = data;
            }
            return ret;
        }
        // int, string, boolean
        Date currentTime = new Date();
        int noData = -1;
        // Get 2 last granularities
        long lastGranularities = 2;
        // Get the last power query data timestamp
        long lastPowerTime = -1;
        // Other types check freshness against two completed intervals. Example: granularity 300
        // and now at 1000 seconds give 900 − 600 = 300, so readings stamped before 300 seconds
        // count as -1.
        AggregationPeriod[] availablePeriods = DcmStub.getQueryAggegationPeriodList(null, null, QueryType.AVG_PWR);
        int granularity = 0;
        if (availablePeriods.length > 0) {
            granularity = availablePeriods[availablePeriods.length - 1].getValue();
            lastPowerTime = (currentTime.getTime() / 1000) - ((currentTime.getTime() / 1000) % granularity)
                    - lastGranularities * granularity;
        }
        // Get last temperature query data timestamp
        long lastTempTime = -1;
        // The temperature cutoff uses the inlet temperature period list and overwrites
        // granularity.
        availablePeriods = DcmStub.getQueryAggegationPeriodList(null, null, QueryType.AVG_INLET_TEMP);
        if (availablePeriods.length > 0) {
            granularity = availablePeriods[availablePeriods.length - 1].getValue();
            lastTempTime = (currentTime.getTime() / 1000) - ((currentTime.getTime() / 1000) % granularity)
                    - lastGranularities * granularity;
        }
        int rackIds[] = DcmStub.enumerateEntitiesRecursively(roomId, EntityType.RACK);
        RackData[] ret = new RackData[rackIds.length];
        String weightUnitConf = DataAccessUtil.getWeightUnitConf();
        for (int i = 0; i < rackIds.length; i++) {
            RackData data = new RackData();
            Property props[] = DcmStub.getEntityProperties(rackIds[i]);
            data.setId(rackIds[i]);
            data.setName(getPropertyValue(EntityProperty.NAME, props));
            // An empty DIMENSION or PDU_PWR_LIMIT leaves the capacity unset; Integer.parseInt still
            // throws on a decimal.
            String dimension = getPropertyValue(EntityProperty.DIMENSION, props);
            // Cabinet PDUs report no space capacity.
            if (!DcModel.isCabinetPDU(props) && dimension != null && dimension.length() > 0) {
                data.setCapacity(Integer.parseInt(dimension));
            }
            String powerLimit = getPropertyValue(EntityProperty.PDU_PWR_LIMIT, props);
            if (powerLimit != null && powerLimit.length() > 0)
                data.setPowerCapacity(Integer.parseInt(powerLimit));
            WeightUtil.WeightStatistics ws = WeightUtil.getStatistics(rackIds[i], EntityType.RACK, props, weightUnitConf);
            if (ws != null) {
                data.setWeightCapacity((int)ws.getCapacity());
            }
            // COMPONENT_HEALTH and WEIGHT_CAPACITY fill only their own field; any other type name
            // is read as power plus the QueryType of that name, and valueOf throws
            // IllegalArgumentException for a name that is not one.
            if (rackDataType.equals("COMPONENT_HEALTH")) {
                data.setComponentHealthy(getRackComponentHealth(rackIds[i]));
            } else if (rackDataType.equals("WEIGHT_CAPACITY")) {
                if (ws != null && ws.getCapacity() > 0) {
                    // The weight percentage is set only when capacity is positive.
                    data.setWeightCapPercentage(ws.getUsed() / ws.getCapacity() * 100);
                }
            } else {
                int value = -1;
                RawPtData mdata = DcmStub.getLatestMetricData(rackIds[i], MetricType.IT_EQPMNT_PWR);
                // The timestamp of the latest data should be within the queried 2 granularities
                if (lastPowerTime != -1) {
                    // No timestamp, or a timestamp before the cutoff, gives -1; with no period
                    // list the cutoff stays -1 and value keeps -1.
                    value = (mdata.getTime() == null ? -1 :
                            mdata.getTime().getTime() < lastPowerTime * 1000 ? -1 : mdata.getValue());
                }
                data.setPower(value);

                mdata = DcmStub.getLatestQueryData(rackIds[i], QueryType.valueOf(rackDataType));
                // The timestamp of the latest data should be within the queried 2 granularities
                if (lastTempTime != -1) {
                    value = (mdata.getTime() == null ? -1 :
                            mdata.getTime().getTime() < lastTempTime * 1000 ? -1 : mdata.getValue());
                }
                data.setTemperature(value);
            }

            String path = getFullPath(data.getId()).pathString;
            data.setPath(path.substring(1, path.length() - 1));
            ret[i] = data;
        }
        return ret;
    }

    /**
     * True when no rack descendant appears in the latest unhealthy list; any failure is logged and
     * also reports true.
     */
    public static boolean getRackComponentHealth(int rackId) {
        try {
            int[] kids = DcmStub.enumerateEntitiesRecursively(rackId, null);
            int[] ids = DcmStub.getLatestUnhealthyEntities();
            // Each descendant is checked against every unhealthy id, so the cost grows with the
            // product of the two list sizes.
            int[] intersection = Arrays.stream(kids).filter(x -> Arrays.stream(ids).anyMatch(y -> y == x)).toArray();
            return !(intersection.length > 0);
        } catch (Exception e) {
            AppLogger.warn("Fail to getRackComponentHealth, rackId:" + rackId, e);
            return true;
        }
    }

    /**
     * Lists racks below the room with size, cabinet PDU flag, row name and id when the parent is a
     * ROW, and the stored grid position. parseDouble throws NumberFormatException for an empty
     * DIMENSION here, unlike getExcludedRoomRacks, which uses 0.
     */
    public static RoomRackInfo[] getRoomRacks(int roomId) throws ConsoleStubException, ConsoleDbException, IOException {
        int[] rackIds = DcmStub.enumerateEntitiesRecursively(roomId, EntityType.RACK);
        RoomRackInfo[] ret = new RoomRackInfo[rackIds.length];
        for (int i = 0; i < rackIds.length; i++) {
            RoomRackInfo data = new RoomRackInfo();
            data.setId(rackIds[i]);
            Property props[] = DcmStub.getEntityProperties(rackIds[i]);
            data.setName(getPropertyValue(EntityProperty.NAME, props));
            data.setSize(Double.parseDouble(getPropertyValue(EntityProperty.DIMENSION, props)));
            data.setCabinetPDU(DcModel.isCabinetPDU(props));
            int parentId = DcmStub.getPhysicalParent(rackIds[i]);
            if (parentId > 0) {
                props = DcmStub.getEntityProperties(parentId);
                String type = getPropertyValue(EntityProperty.ENTITY_TYPE, props);
                if (type.equalsIgnoreCase(EntityType.ROW.toString())) {
                    data.setRow(getPropertyValue(EntityProperty.NAME, props));
                    data.setRowId(parentId);
                }
            }
            ret[i] = data;
        }
        RackPositionData[] rackPos = DatabaseAccess.getInstance().getRoomRackPosition(rackIds).getRacks();
        // Positions are matched by id in a nested loop; a rack with no stored position keeps its
        // default coordinates.
        for (int i = 0; i < rackPos.length; i++) {
            for (int j = 0; j < ret.length; j++) {
                if (ret[j].getId() == rackPos[i].getId()) {
                    ret[j].setGrid_x(rackPos[i].getX());
                    ret[j].setGrid_y(rackPos[i].getY());
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Returns racks whose stored position has x or y equal to -1; a rack with no stored position
     * is not listed, because only returned positions are scanned.
     */
    public static RoomRackInfo[] getExcludedRoomRacks(int roomId) throws ConsoleStubException, ConsoleDbException, IOException {
        int[] rackIds = DcmStub.enumerateEntitiesRecursively(roomId, EntityType.RACK);
        ArrayList<Integer> excludedRacks = new ArrayList<Integer>(rackIds.length);
        RackPositionData[] rackPos = DatabaseAccess.getInstance().getRoomRackPosition(rackIds).getRacks();
        for (int i = 0; i < rackPos.length; i++) {
            if (rackPos[i].getX() == -1 || rackPos[i].getY() == -1) {
                excludedRacks.add(rackPos[i].getId());
            }
        }
        RoomRackInfo[] ret = new RoomRackInfo[excludedRacks.size()];
        int j = 0;
        for (int rack : excludedRacks) {
            RoomRackInfo data = new RoomRackInfo();
            data.setId(rack);
            Property props[] = DcmStub.getEntityProperties(rack);
            data.setName(getPropertyValue(EntityProperty.NAME, props));
            String size = getPropertyValue(EntityProperty.DIMENSION, props);
            // An empty DIMENSION gives size 0 here.
            data.setSize(size.isEmpty() ? 0 : Double.parseDouble(size));
            int parentId = DcmStub.getPhysicalParent(rack);
            if (parentId > 0) {
                props = DcmStub.getEntityProperties(parentId);
                String type = getPropertyValue(EntityProperty.ENTITY_TYPE, props);
                if (type.equalsIgnoreCase(EntityType.ROW.toString())) {
                    data.setRow(getPropertyValue(EntityProperty.NAME, props));
                    data.setRowId(parentId);
                }
            }
            ret[j++] = data;
        }
        return ret;
    }

    /**
     * True as soon as one stored rack position has x or y equal to -1.
     */
    public static boolean checkExcludedRoomRacks(int roomId) throws ConsoleStubException, ConsoleDbException, IOException {
        int[] rackIds = DcmStub.enumerateEntitiesRecursively(roomId, EntityType.RACK);
        RackPositionData[] rackPos = DatabaseAccess.getInstance().getRoomRackPosition(rackIds).getRacks();
        for (int i = 0; i < rackPos.length; i++) {
            if (rackPos[i].getX() == -1 || rackPos[i].getY() == -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * DataCenter Topology
     */
    public static RackData[] getRowRackData(int rowId) throws ConsoleStubException, ConsoleDbException, IOException {
        // Racks below the row with name, capacity, description, slot order and cabinet PDU flag,
        // then grid positions matched by id. A non-integer DIMENSION throws NumberFormatException
        // out of the method.
        EntityType type = EntityType.RACK;
        int rackIds[] = DcmStub.enumerateEntitiesRecursively(rowId, type);
        RackData[] ret = new RackData[rackIds.length];
        for (int i = 0; i < rackIds.length; i++) {
            RackData data = new RackData();
            data.setId(rackIds[i]);
            Property props[] = DcmStub.getEntityProperties(rackIds[i]);
            for (Property prop : props) {
                if (prop.getName() == EntityProperty.NAME) {
                    data.setName(prop.getValue());
                } else if (prop.getName() == EntityProperty.DIMENSION) {
                    data.setCapacity(Integer.parseInt(prop.getValue()));
                } else if (prop.getName() == EntityProperty.DESCRIPTION) {
                    data.setDesc(prop.getValue());
                }
            }
            // Get the slot order
            int slotOrder = 0;
            // slotOrder comes from the rack's customized info; an absent or non-numeric value
            // leaves 0.
            CustomizedInfo ci = new CustomizedInfo(DcmStub.getEntityProperty(rackIds[i],
                    EntityProperty.CUSTOMIZED_INFO));
            String slotOrderString = ci.GetValue("slotOrder");
            try {
                slotOrder = Integer.parseInt(slotOrderString);
            } catch (Exception e) {

            }
            data.setSlotOrder(slotOrder);
            data.setCabinetPDU(DcModel.isCabinetPDU(props));
            ret[i] = data;
        }
        RackPositionData[] rackPos = DatabaseAccess.getInstance().getRoomRackPosition(rackIds).getRacks();
        for (int i = 0; i < rackPos.length; i++) {
            for (int j = 0; j < ret.length; j++) {
                if (ret[j].getId() == rackPos[i].getId()) {
                    ret[j].setGridX(rackPos[i].getX());
                    ret[j].setGridY(rackPos[i].getY());
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Each failing id is logged and skipped, so the result can be shorter than ids and its
     * positions need not line up with them.
     */
    public static GetVisualRackInfoResponse[] getRacksDeviceLocationData(int[] ids) throws ConsoleStubException {
        LinkedList<GetVisualRackInfoResponse> ret = new LinkedList<GetVisualRackInfoResponse>();
        for (int i = 0; i < ids.length; i++) {
            try {
                GetVisualRackInfoResponse response = DcModel.getFrontViewRackInfo(ids[i]);
                ret.add(response);
            } catch (ConsoleStubException e) {
                // ignore the exception
                AppLogger.warn(e);
            }
        }
        return ret.toArray(new GetVisualRackInfoResponse[ret.size()]);
    }

    /**
     * For each rack the direct children are measured, and for each enclosure among them its own
     * children are measured and gathered into the blades list; a failing rack is logged and left
     * out.
     */
    public static RackDeviceMeasurementData[] getRacksDeviceMeasurementData(int[] ids) throws ConsoleStubException {
        LinkedList<RackDeviceMeasurementData> ret = new LinkedList<RackDeviceMeasurementData>();
        for (int i = 0; i < ids.length; i++) {
            try {
                LinkedList<EntityMeasurementData> devices = getSubEntityMeasurementData(ids[i]);
                LinkedList<EntityMeasurementData> blades = new LinkedList<EntityMeasurementData>();
                // Enclosures are recognized by comparing the ENTITY_TYPE property with ENCLOSURE's
                // name.
                for (EntityMeasurementData device : devices) {
                    int deviceId = device.getId();
                    String entityType = DcmStub.getEntityProperty(deviceId, EntityProperty.ENTITY_TYPE);
                    if (EntityType.ENCLOSURE.toString().equals(entityType)) {
                        LinkedList<EntityMeasurementData> deviceBlades = getSubEntityMeasurementData(deviceId);
                        blades.addAll(deviceBlades);
                    }
                }
                ret.add(new RackDeviceMeasurementData(ids[i],
                        devices.toArray(new EntityMeasurementData[devices.size()]),
                        blades.toArray(new EntityMeasurementData[blades.size()])));
            } catch (ConsoleStubException e) {
                // ignore the exception
                AppLogger.warn(e);
            }
        }
        return ret.toArray(new RackDeviceMeasurementData[ret.size()]);
    }

    /**
     * Measures each direct child: temperature and power from the last point of the last completed
     * interval, or -1, plus status and health. A stub failure is logged and the devices gathered
     * so far are returned.
     */
    public static LinkedList<EntityMeasurementData> getSubEntityMeasurementData(int id) throws ConsoleStubException {
        LinkedList<EntityMeasurementData> ret = new LinkedList<EntityMeasurementData>();
        try {
            int[] deviceIds = DcmStub.enumerateEntities(id, null);
            for (int j = 0; j < deviceIds.length; j++) {
                EntityMeasurementData device = new EntityMeasurementData();
                device.setId(deviceIds[j]);
                PtData data[] = DataAccess.getCurrentData(deviceIds[j], QueryType.AVG_INLET_TEMP, null, false,
                        AggregationLevel.SELF);
                if (data.length == 0) {
                    device.setTemp(-1);
                } else {
                    device.setTemp((int) data[data.length - 1].getValue64());
                }
                Property[] props = DcmStub.getEntityProperties(deviceIds[j]);
                String cap = getPropertyValue(EntityProperty.CAPABILITIES, props);
                // The capability text is lowercased before the power monitoring check.
                cap = cap.toLowerCase();
                String deviceType = DcmStub.getEntityProperty(deviceIds[j], EntityProperty.DEVICE_TYPE);
                //For PDU, get power by PDU_PWR
                if (DeviceType.PDU.toString().equalsIgnoreCase(deviceType)) {
                    data = DataAccess.getCurrentData(deviceIds[j], QueryType.PDU_PWR, null,
                            true, AggregationLevel.SELF);
                    int pduPower = data.length == 0 ? -1 : (int) data[data.length - 1].getValue64();
                    device.setItPower(pduPower);
                    // Status 1 means power monitoring capability and a power value other than -1;
                    // otherwise 0.
                    if (DcModel.hasPwrMonCapability(cap) && pduPower != -1) {
                        device.setStatus(1);
                    } else {
                        device.setStatus(0);
                    }
                } else {
                    // Non-PDU power is the IT_EQPMNT_PWR metric sized by the power granularity.
                    data = DataAccess.getCurrentData(deviceIds[j], null, MetricType.IT_EQPMNT_PWR,
                            true, AggregationLevel.SELF);
                    if (data.length == 0) {
                        device.setItPower(-1);
                    } else {
                        device.setItPower((int) data[data.length - 1].getValue64());
                    }
                    if (DcModel.hasPwrMonCapability(cap) && device.getItPower() != -1) {
                        device.setStatus(1);
                    } else {
                        device.setStatus(0);
                    }
                }
                device.setHealthStatus(DcModel.getDeviceHealthStatus(device.getId()));
                ret.add(device);
            }
        } catch (ConsoleStubException e) {
            // ignore ConsoleStubException
            AppLogger.warn(e);
        }
        return ret;
    }

    public static int getTemperatureRise(int entityId) throws ConsoleStubException {
        return DcmStub.getTemperatureRise(entityId);
    }

    /**
     * Export servers' power distribution data as csv file
     */
    public static void exportServerPowerDistribution(PrintWriter writer, GetServerPowerDistributionRequest req)
            throws ConsoleStubException {
        // Eight columns, matching the line format used when exportModel is false.
        String header = "Name,dc,room,row,rack,enclosure,Active Idle Power,Peak Power";
        writer.println(header);
        fillServerPowerDistributionData(writer, req, false);
    }

    /**
     * Fill CSV data to writer
     */
    public static void fillServerPowerDistributionData(
            PrintWriter writer, GetServerPowerDistributionRequest req, boolean exportModel) throws ConsoleStubException {
        // Writes one CSV line per server or blade that passes the same model or age filter as
        // getServerPowerDistribution, has a name and stays within the power threshold. -1 powers
        // become empty cells, and with exportModel a model column sits after the enclosure column.
        // Without a filter, or with a null node list, nothing is written.
        boolean byModel = false;
        boolean byAgeInQuarter = false;
        if (req.getModel() != null) {
            byModel = true;
        } else if (req.getAgeInQuarter() != Integer.MIN_VALUE) {
            byAgeInQuarter = true;
        } else {
            return;
        }
        String powerThresholdStr = Configuration.getProperty(InternalProperty.POWER_DATA_THRESHOLD.name());
        int powerThreshold = Integer.valueOf(powerThresholdStr).intValue();
        EntityDetailedInfoEx[] nodes = DcmStub.getSubEntityDetailsRecursively(-1, EntityType.NODE, false, true);
        if (nodes == null) {
            return;
        }
        int entityIds[] = new int[nodes.length];
        for (int i = 0; i < nodes.length; i++) {
            entityIds[i] = nodes[i].getEntityId();
        }
        // Element i of both arrays belongs to nodes[i].
        int[] peakPowerArray = DcmStub.getAllObservedMaxPower(entityIds);
        int[] idlePowerArray = DcmStub.getAllActiveIdlePowerEstimation(entityIds);

        for (int i = 0; i < nodes.length; i++) {
            EntityDetailedInfoEx entityInfo = nodes[i];
            String deviceType = findEntityProperty(entityInfo.getEntityProperty(), EntityProperty.DEVICE_TYPE);
            if (!(DeviceType.Server.name().equalsIgnoreCase(deviceType) ||
                    DeviceType.Blade.name().equalsIgnoreCase(deviceType))) {
                continue;
            }
            if (byModel) {
                String serverModel = findEntityProperty(entityInfo.getEntityProperty(), EntityProperty.DEVICE_MODEL);
                if (serverModel == null || serverModel.isEmpty() || !serverModel.trim().equals(req.getModel())) {
                    continue;
                }
            }
            else if (byAgeInQuarter) {
                String birthday = findEntityProperty(entityInfo.getEntityProperty(), EntityProperty.BIRTHDAY);
                if (birthday == null || birthday.isEmpty()) {
	                continue;
	            }
                BirthdayQuarterInfo ageQuarterInfo = ConsoleUtility.getBirthdayQuarterInfo(birthday);
		        if (ageQuarterInfo == null || req.getAgeInQuarter() != ageQuarterInfo.getAgeInQuarters()) {
		            continue;
  	            }
            }

            String serverName = findEntityProperty(entityInfo.getEntityProperty(), EntityProperty.NAME);
            if (serverName == null || serverName.isEmpty()) continue;
            int idlePower = idlePowerArray[i];
            int peakPower = peakPowerArray[i];
            // Skip power values above the configured threshold, they may come from
            // old metrics data which is in KW.
            if (idlePower > powerThreshold || peakPower > powerThreshold) {
                continue;
            }
            String csvLine;
            if (!exportModel) {
                csvLine = String.format(
                        "%s,%s,%s,%s,%s,%s,%s,%s",
                        ConsoleUtility.getCsvTxt(serverName),
                        ConsoleUtility.getCsvTxt(entityInfo.getDc()),
                        ConsoleUtility.getCsvTxt(entityInfo.getRoom()),
                        ConsoleUtility.getCsvTxt(entityInfo.getRow()),
                        ConsoleUtility.getCsvTxt(entityInfo.getRack()),
                        ConsoleUtility.getCsvTxt(entityInfo.getEnclosure()),
                        ConsoleUtility.getCsvTxt(idlePower == -1 ? "" : "" + idlePower),
                        ConsoleUtility.getCsvTxt(peakPower == -1 ? "" : "" + peakPower));
            } else {
                csvLine = String.format(
                        "%s,%s,%s,%s,%s,%s,%s,%s,%s",
                        ConsoleUtility.getCsvTxt(serverName),
                        ConsoleUtility.getCsvTxt(entityInfo.getDc()),
                        ConsoleUtility.getCsvTxt(entityInfo.getRoom()),
                        ConsoleUtility.getCsvTxt(entityInfo.getRow()),
                        ConsoleUtility.getCsvTxt(entityInfo.getRack()),
                        ConsoleUtility.getCsvTxt(entityInfo.getEnclosure()),
                        ConsoleUtility.getCsvTxt(req.getModel()==null ? "" : req.getModel()),
                        ConsoleUtility.getCsvTxt(idlePower == -1 ? "" : "" + idlePower),
                        ConsoleUtility.getCsvTxt(peakPower == -1 ? "" : "" + peakPower));
            }
            writer.println(csvLine);
        }
    }

    /**
     * PDU and CDU readings are converted from their real-time data with fixed unit labels; any
     * other device uses the stub's sensor data directly. A stub failure gives an empty array, and
     * the result is sorted by sensor name.
     */
    public static GenericSensorData[] getRealTimeSensorData(int entityId) throws ConsoleStubException {
        GenericSensorData[] data = new GenericSensorData[0];
        try {
            String deviceType = DcmStub.getEntityProperty(entityId, EntityProperty.DEVICE_TYPE);
            if (DeviceType.PDU.toString().equalsIgnoreCase(deviceType)) {
                RealTimePduData pduData = DcmStub.getRTPDUData(entityId);
                ArrayList<GenericSensorData> sensorList = new ArrayList<GenericSensorData>();
                ArrayList<GenericSensorData> tempData = xduSensor2ServerSensor(
                    pduData.getTemperatureSensorReading(), "degrees C");
                ArrayList<GenericSensorData> humidityData = xduSensor2ServerSensor(
                    pduData.getHumiditySensorReading(), "%");
                ArrayList<GenericSensorData> statusData = xduSensor2ServerSensor(
                    pduData.getStatusSensorReading());
                sensorList.addAll(tempData);
                sensorList.addAll(humidityData);
                sensorList.addAll(statusData);
                data = sensorList.toArray(new GenericSensorData[0]);
            }
            else if (DeviceType.CDU.toString().equalsIgnoreCase(deviceType)) {
                RealTimeCduData cduData = DcmStub.getRTCDUData(entityId);
                ArrayList<GenericSensorData> sensorList = new ArrayList<GenericSensorData>();
                ArrayList<GenericSensorData> tempData = xduSensor2ServerSensor(
                    cduData.getTemperatureSensorReading(), "degrees C");
                ArrayList<GenericSensorData> humidityData = xduSensor2ServerSensor(
                    cduData.getHumiditySensorReading(), "%");
                ArrayList<GenericSensorData> flowData = xduSensor2ServerSensor(
                    cduData.getFlowSensorReading(), "L/min");
                ArrayList<GenericSensorData> pressureData = xduSensor2ServerSensor(
                    cduData.getPressureSensorReading(), "kPa");
                ArrayList<GenericSensorData> pumpRpmData = xduSensor2ServerSensor(
                    cduData.getPumpRpmSensorReading(), "RPM");
                ArrayList<GenericSensorData> statusData = xduSensor2ServerSensor(
                    cduData.getStatusSensorReading());
                sensorList.addAll(tempData);
                sensorList.addAll(humidityData);
                sensorList.addAll(flowData);
                sensorList.addAll(pressureData);
                sensorList.addAll(pumpRpmData);
                sensorList.addAll(statusData);
                data = sensorList.toArray(new GenericSensorData[0]);
            }
            else {
                // Devices that are neither PDU nor CDU take the stub's generic sensor list
                // unchanged before sorting.
                data = DcmStub.getRealTimeSensorData(entityId);
            }
        } catch (ConsoleStubException ex) {
        }
        Arrays.sort(data, new Comparator<GenericSensorData>() {
            @Override
            public int compare(GenericSensorData o1, GenericSensorData o2) {
                return o1.getSensorName().compareTo(o2.getSensorName());
            }
        });
        return data;
    }

    /**
     * A value of -1 marks the sensor unavailable with no unit; a divisor of 0 or -1 means the raw
     * value is shown, otherwise value / divisor, e.g. 2350 with divisor 100 gives 23.5. A null
     * array gives an empty list.
     */
    private static ArrayList<GenericSensorData> xduSensor2ServerSensor(
        PduSensorData[] pduSensors, String unit) {
        ArrayList<GenericSensorData> ret = new ArrayList<GenericSensorData>();
        if (pduSensors != null) {
            for (int i = 0; i < pduSensors.length; i++) {
                GenericSensorData s = new GenericSensorData();
                PduSensorData psd = pduSensors[i];
                s.setAnalog(true);
                s.setSensorName(psd.getName());
                if (psd.getValue() == -1) {
                    s.setStateUnavailable(true);
                } else {
                    s.setStateUnavailable(false);
                    s.setUnit(unit);
                    if (psd.getValueUnitDivisor() == -1 || psd.getValueUnitDivisor() == 0) {
                        s.setSensorReading(psd.getValue());
                    } else {
                        s.setSensorReading(1.0*psd.getValue()/psd.getValueUnitDivisor());
                    }
                }
                ret.add(s);
            }
        }
        return ret;
    }

    /**
     * The enum type picks the status category, and the value string is mapped to its numeric
     * state; an unknown category or value marks the sensor unavailable. The unit shows ": "
     * followed by the description when it is not blank, else the raw value.
     */
    private static ArrayList<GenericSensorData> xduSensor2ServerSensor(CommonStatusSensorData[] pduSensors) {
        ArrayList<GenericSensorData> ret = new ArrayList<GenericSensorData>();
        if (pduSensors != null) {
            for (int i = 0; i < pduSensors.length; i++) {
                GenericSensorData s = new GenericSensorData();
                CommonStatusSensorData psd = pduSensors[i];
                s.setAnalog(true);
                s.setSensorName(psd.getName());
                String sValue = psd.getValue();
                String sEnumtypeStr = psd.getEnumType();
                Double sstv = null;
                try {
                    SensorStatusType.Category sEnumtype = SensorStatusType.Category.valueOf(sEnumtypeStr);
                    // A category with no case here leaves sstv null and the sensor unavailable.
                    switch (sEnumtype) {
                    case contact:
                        sstv = ContactSensorStatusType.valueOfString(sValue).getDoubleValue();
                        break;
                    case leak:
                        sstv = LeakSensorStatusType.valueOfString(sValue).getDoubleValue();
                        break;
                    case reservoirLevel:
                        sstv = ReservoirLevelStatusType.valueOfString(sValue).getDoubleValue();
                        break;
                    }
                } catch(Exception ex){
                    sstv = null;
                }
                if (sstv == null) {
                    s.setStateUnavailable(true);
                } else {
                    s.setStateUnavailable(false);
                    s.setSensorReading(sstv.doubleValue());
                    String sDesc = psd.getDescription();
                    if (sDesc != null && !sDesc.isBlank()) {
                        sValue = sDesc;
                    }
                    s.setUnit(": "+sValue);
                }
                ret.add(s);
            }
        }
        return ret;
    }

    /**
     * Space Capacity - /dashboard
     */
    public static Object getSpaceCapacity(int entityId) throws ConsoleStubException {
        // Get the rack information, the group is either Room or Row
        GroupUtilization gu = DcmStub.aggregateGroupUtilization(entityId);
        GetSpaceCapacityResponse ret = new GetSpaceCapacityResponse();
        ret.setSpaceCapacity(gu.getSpaceCapacity());
        ret.setSpaceUsed(gu.getSpaceUsed());
        return ret;
    }

    /**
     * Power Capacity - /dashboard
     */
    public static Object getPowerCapacityForDashboard(int entityId) throws ConsoleStubException {
        GroupUtilization gu = DcmStub.aggregateGroupUtilization(entityId);
        GetPowerCapacityResponse ret = new GetPowerCapacityResponse();
        ret.setPowerCapacity(gu.getPowerCapacity());
        ret.setPowerUsed(gu.getPowerUsed());
        return ret;
    }

    /**
     * Get Total Equipment Power Split for a entity
     */
    public static List<GetTrendingMetricsResponseITEfficiency> getTrendingMetricsITEfficiency(int id,
                                                                                              Date begin, Date end) throws ConsoleStubException {
        // The dates are copied, so alignedTime does not share the caller's Date objects;
        // granularity is set to -1.
        AlignedTimeInfo alignedTime = new AlignedTimeInfo();
        alignedTime.alignedBegin = new Date(begin.getTime());
        alignedTime.alignedEnd = new Date(end.getTime());
        alignedTime.granunarity = -1;
        return getTrendingMetricsITEfficiency(id, alignedTime);
    }
}
