/*
 * Serves power, thermal and other measurement readings for entities, either as paged time series
 * or as latest values. Public entry points check and normalise the measurement type name,
 * granularity and paging, look up the entity type, and route to one private time-series method.
 * That method builds a trending request for DataAccess, trims and pages the returned points, and
 * maps stub errors to RestException codes. Single latest values come from a short recent window of
 * that same series. The batch latest call instead expands negative level ids into concrete ids and
 * asks DcmStub for all types at once, while static tables built at class load hold the granularity
 * mapping and the accepted type names.
 */
package com.intel.console.rest.service;

import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.BulkMeasurementDataItem;
import com.intel.console.rest.model.LatestMeasurementDataRequest;
import com.intel.console.rest.model.LatestMeasurementDataResponse;
import com.intel.console.rest.model.PageData;
import com.intel.console.rest.model.PtData;
import com.intel.console.rest.service.dc.GroupUtil;
import com.intel.console.rest.service.device.DeviceUtil;
import com.intel.console.server.bean.dataAccess.GetTrendingDataRequestData;
import com.intel.console.server.bean.dataAccess.GetTrendingDataResponseData;
import com.intel.console.server.bean.dataAccess.TrendingData;
import com.intel.console.server.dataAccess.DataAccess;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.util.DataUtil;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.MetricType;
import com.intel.dcm.api.constants.QueryType;
import com.intel.dcm.api.exceptions.DcmErrorCode;
import com.intel.dcm.api.helpers.LatestMetricData;
import com.intel.dcm.api.helpers.LatestQueryData;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class GetMeasurementDataService {
    /**
     * Maps each accepted request granularity to the time type sent in the trending request. Its
     * keys are the only granularities validate accepts, so adding an entry here both allows and
     * maps a new one.
     */
    private static final Hashtable<String, String> granularityTime = new Hashtable<>();
    /**
     * Holds the names of every QueryType, used with metricTypes to check and route measurement
     * type strings; when a name is in both lists it is treated as a query type, because that list
     * is checked first.
     */
    private static final List<String> queryTypes;
    private static final List<String> metricTypes;
    /**
     * Measurement types sent with isPower false; every other query or metric type is treated as
     * power data.
     */
    private static final List<String> notPowerMeasurementTypes;
    /**
     * SDK error codes matched exactly in the batch latest call: the two "NotExist" codes map to
     * TARGET_NOT_EXISTED and the two "NotSupport" codes map to INVALID_QUERY_TYPE.
     */
    private static final long ErrorCodeQueryIdNotExist = 2399811584L;
    private static final long ErrorCodeMetricIdNotExist = 2399811328L;
    private static final long ErrorCodeQueryNotSupport = 2399942659L;
    private static final long ErrorCodeMetricNotSupport = 2399942403L;

    /**
     * Negative sentinel ids that parseEntityLevelIds expands into every entity of one level; -5
     * covers both nodes and enclosures. The paged public getMeasurementData also treats -4
     * specially for carbon emission.
     */
    private static final int ALL_DC_QUERY_ID = -1;
    private static final int ALL_ROOM_QUERY_ID = -2;
    private static final int ALL_ROW_QUERY_ID = -3;
    private static final int ALL_RACK_QUERY_ID = -4;
    private static final int ALL_DEVICE_QUERY_ID = -5;
    private static final int ALL_LOGICAL_GROUP_QUERY_ID = -6;

    static {
        // "monitoringPeriod" is also the default that the public methods use when no granularity
        // is given.
        granularityTime.put("monitoringPeriod", "1hour");
        granularityTime.put("1hour", "1day");
        granularityTime.put("6hours", "1week");
        granularityTime.put("24hours", "1month");
        granularityTime.put("7days", "3month");
        granularityTime.put("14days", "1year");
        // The lists hold the enum constant names, so incoming strings can be checked with contains
        // before valueOf, which throws on an unknown name.
        queryTypes = Arrays.stream(QueryType.values())
                .map(type -> type.toString())
                .collect(Collectors.toList());
        metricTypes = Arrays.stream(MetricType.values())
                .map(type -> type.toString())
                .collect(Collectors.toList());
        notPowerMeasurementTypes = Arrays.asList("INLET_TEMPERATURE_SPAN", "MAX_INLET_TEMP", "AVG_INLET_TEMP",
                "MIN_INLET_TEMP", "AIRFLOW", "AVG_OUTLET_TEMP", "HUMIDITY");
    }

    /**
     * Latest IT equipment power, requested as a metric type with isPower true.
     */
    public PtData getLatestPower(int id, EntityType entityType) {
        return getLatestMeasurementData(id, false, null, MetricType.IT_EQPMNT_PWR, true, entityType);
    }

    public PageData getPowerData(Integer id, OffsetDateTime startDateTime, OffsetDateTime endDateTime, String granularity
            , Integer page, Integer itemsPerPage, EntityType entityType) {
        return getMeasurementData(id, startDateTime, endDateTime, granularity, page, itemsPerPage, false, null, MetricType.IT_EQPMNT_PWR, true, entityType, false);
    }

    /**
     * Latest average inlet temperature, requested as a query type with isPower false.
     */
    public PtData getLatestThermal(Integer id, EntityType entityType) {
        return getLatestMeasurementData(id, true, QueryType.AVG_INLET_TEMP, null, false, entityType);
    }

    public PageData getThermalData(Integer id, OffsetDateTime startDateTime, OffsetDateTime endDateTime, String granularity
            , Integer page, Integer itemsPerPage, EntityType entityType) {
        return getMeasurementData(id, startDateTime, endDateTime, granularity, page, itemsPerPage, true, QueryType.AVG_INLET_TEMP, null, false, entityType, false);
    }

    /**
     * Finds the newest point by requesting the series over the last two current periods at
     * monitoring-period granularity, taking page 0 with four items per page and returning the last
     * point of that page. For example, a current period of 60 seconds gives a start 120000 ms
     * before now. An empty or missing page becomes INTERNAL_ERROR.
     */
    private PtData getLatestMeasurementData(Integer id, boolean queryData, QueryType queryType, MetricType metricType, boolean isPower, EntityType entityType) {
        try {
            final int currentPeriod = DataUtil.getCurrentGranularity(isPower);
            // DataUtil reports -1 when it has no current period, and then no window can be built.
            if (currentPeriod == -1)
                throw new RestException(ErrorCode.INTERNAL_ERROR);
            final int recentPeriod = 2; //get recent 2 periods data to decide the latest
            Date begin = new Date(new Date().getTime() - currentPeriod * 1000 * 2);
            OffsetDateTime offsetBegin = begin.toInstant().atOffset(ZoneOffset.UTC);
            PageData pgData = getMeasurementData(id, offsetBegin, null, "monitoringPeriod", 0, 4, queryData, queryType, metricType, isPower, entityType, false);
            if (pgData != null) {
                PtData[] ptDatas = pgData.getDataList();
                if (ptDatas == null || ptDatas.length <= 0) {
                    throw new RestException(ErrorCode.INTERNAL_ERROR);
                }
                return ptDatas[ptDatas.length - 1];
            } else {
                throw new RestException(ErrorCode.INTERNAL_ERROR);
            }
        } catch (ConsoleStubException e) {
            // The upper 16 bits of the SDK error code are compared with the combined illegal-query
            // and generic codes; a match becomes INVALID_PARAMETER. Otherwise an invalid id
            // becomes TARGET_NOT_EXISTED and anything else INTERNAL_ERROR.
            if ((DcmErrorCode.DCM_ILLEGAL_QUERY_ERROR.value() | DcmErrorCode.GENERIC_DCM_ERROR.value())
                    == (e.getSDKErrorCode() & 0xFFFF0000L)) {
                throw new RestException(ErrorCode.INVALID_PARAMETER);
            } else {
                throw new RestException(e.getErrorCode() == ConsoleErrorCode.ERR_SDK_INVALID_ID ? ErrorCode.TARGET_NOT_EXISTED : ErrorCode.INTERNAL_ERROR);
            }
        }
    }

    /**
     * Shared time-series path for every caller: validate first, then send one trending request for
     * exactly one data type, then page the returned points. Passing page -1 with itemsPerPage 0
     * means no paging, so every point comes back in one page. allEntities skips the entity id
     * check.
     */
    private PageData getMeasurementData(Integer id, OffsetDateTime startDateTime, OffsetDateTime endDateTime,
                                        String granularity, Integer page, Integer itemsPerPage,
                                        boolean queryData, QueryType queryType, MetricType metricType,
                                        boolean isPower, EntityType entityType, boolean allEntities) throws RestException {
        validate(id, startDateTime, endDateTime, granularity, page, itemsPerPage, entityType, allEntities);
        PageData ret = new PageData();

        GetTrendingDataRequestData requestData = new GetTrendingDataRequestData();
        requestData.setEntityId(id);
        requestData.setIsPower(isPower);
        requestData.setTimePage(-1);
        requestData.setTimeType(granularityTime.get(granularity));
        // The query type is used when given; otherwise metricType must be non-null. Callers pass
        // exactly one of the two.
        requestData.setDataTypes(new String[]{queryType != null ? queryType.toString() : metricType.toString()});
        Date requestBegin = new Date(startDateTime.toInstant().toEpochMilli());
        Date requestEnd = endDateTime == null ? null : new Date(endDateTime.toInstant().toEpochMilli());
        // The copy keeps the requested start for the trimming step below separate from the Date
        // object handed to DataAccess.
        Date originalRequestBegin = (Date)requestBegin.clone();
        try {
            GetTrendingDataResponseData trendingResp = DataAccess.getTrendingData(requestData, requestBegin, requestEnd);
            TrendingData[] trendingDatas = trendingResp.getDatas();
            // Anything other than exactly one trending series with a point array yields an empty
            // page with the requested page size. In that case no total item count is set, and page
            // -1 is reported as 0.
            if (trendingResp == null || trendingDatas == null || trendingDatas.length != 1 || trendingDatas[0].getPtDatas() == null) {
                ret.setDataList(new PtData[0]);
                ret.setItemsPerPage(itemsPerPage);
                if (page == -1)
                    ret.setPage(0);
                else
                    ret.setPage(page);
                return ret;
            }
            List<PtData> ptDataList = new LinkedList<>();
            ptDataList.addAll(Arrays.stream(trendingDatas[0].getPtDatas()).map(p -> new PtData(p.getValue64(), p.getTime())).collect(Collectors.toList()));
            // Only the first point is checked: a returned point earlier than the requested start
            // is dropped, so the series begins inside the window.
            if (ptDataList.size() > 0 && ptDataList.get(0).getDateTime().before(originalRequestBegin)) {
                ptDataList.remove(0);
            }
            int totalPage;
            // Example: 23 points with 10 per page give 3 pages; page 5 is clamped to 2 and returns
            // the points at positions 20 to 22. With no points, totalPage is 0 and page becomes 0,
            // giving an empty list.
            if (page == -1 || itemsPerPage == 0) {
                totalPage = 1;
                itemsPerPage = ptDataList.size();
                page = 0;
            } else {
                totalPage = (int) Math.ceil((double) ptDataList.size() / itemsPerPage);
                if (totalPage == 0) {
                    page = 0;
                } else if (page > totalPage - 1) {
                    page = totalPage - 1;
                }
            }
            final List<PtData> dataInPage = new LinkedList<>();
            // The loop stops at the end of the list, so the last page may hold fewer than
            // itemsPerPage points.
            for (int i = 0; i < itemsPerPage; i++) {
                int pos = itemsPerPage * page + i;
                if (pos >= ptDataList.size()) {
                    break;
                }
                dataInPage.add(ptDataList.get(pos));
            }
            ret.setDataList(dataInPage.toArray(new PtData[dataInPage.size()]));
            ret.setItemsPerPage(itemsPerPage);
            // totalItems counts every point after trimming, not just the points in this page.
            ret.setTotalItems(ptDataList.size());
            ret.setPage(page);
            return ret;
        } catch (ConsoleStubException e) {
            // Same SDK error mapping as in the latest-value path.
            if ((DcmErrorCode.DCM_ILLEGAL_QUERY_ERROR.value() | DcmErrorCode.GENERIC_DCM_ERROR.value())
                    == (e.getSDKErrorCode() & 0xFFFF0000L)) {
                throw new RestException(ErrorCode.INVALID_PARAMETER);
            } else {
                throw new RestException(e.getErrorCode() == ConsoleErrorCode.ERR_SDK_INVALID_ID ? ErrorCode.TARGET_NOT_EXISTED : ErrorCode.INTERNAL_ERROR);
            }
        } catch (Exception e) {
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }
    }

    private void validate(Integer id, OffsetDateTime startDateTime, OffsetDateTime endDateTime, String granularity,
                          Integer page, Integer itemsPerPage, EntityType entityType, boolean allEntities) throws RestException {
        // The entity check runs only for a single entity: with an entity type the id is checked as
        // that group type, otherwise it must be a device.
        if (!allEntities) {
            if (entityType != null) {
                GroupUtil.validateType(id, entityType);
            } else {
                DeviceUtil.validateIsDevice(id);
            }
        }

        if (granularity == null || granularityTime.get(granularity) == null)
            throw new RestException(ErrorCode.INVALID_GRANULARITY);

        // Page checks are skipped only for the unpaged pair page -1 and itemsPerPage 0. Any other
        // combination needs page at least 0 and itemsPerPage at least 1, so page -1 with 10 items
        // fails with INVALID_PAGE.
        if (page == null || (page != -1 ||
                itemsPerPage == null || itemsPerPage != 0)) {
            if (page == null || page < 0)
                throw new RestException(ErrorCode.INVALID_PAGE);
            if (itemsPerPage == null || itemsPerPage <= 0)
                throw new RestException(ErrorCode.INVALID_ITEMS_PER_PAGE);
        }

        Date startTime, endTime;
        //from
        if (startDateTime == null) {
            // A start time is required even for the unpaged and latest-value paths.
            throw new RestException(ErrorCode.START_TIME_IS_REQUIRED);
        }
        startTime = new Date(startDateTime.toInstant().toEpochMilli());
        endTime = null;

        // The end time is optional; when given it must be strictly after the start, so equal times
        // also fail.
        if (endDateTime != null) {
            endTime = new Date(endDateTime.toInstant().toEpochMilli());
            if (endTime != null) {
                if (!startTime.before(endTime))
                    throw new RestException(ErrorCode.START_TIME_BEFORE_END_TIME);
            }
        }
    }

    /**
     * Returns the full unpaged series for each id, one item per id in input order. Each id's
     * entity type is looked up and passed on, so validate checks the id as that type. A failure on
     * any id aborts the whole call with no partial result.
     */
    public List<BulkMeasurementDataItem> getBulkMeasurementData(Integer[] entityIds, String measurementType,
                                                                OffsetDateTime startDateTime, OffsetDateTime endDateTime,
                                                                String granularity) {
        String entityType = null;
        List<BulkMeasurementDataItem> datalist = new ArrayList<>();
        if (measurementType == null) {
            throw new RestException(ErrorCode.QUERY_TYPE_IS_REQUIRED);
        } else {
            // Type names match case-insensitively and ignore surrounding spaces, because they are
            // trimmed and upper-cased before the lookup.
            measurementType = measurementType.trim().toUpperCase();
            if (!queryTypes.contains(measurementType) && !metricTypes.contains(measurementType))
                throw new RestException(ErrorCode.INVALID_QUERY_TYPE);
        }
        if (granularity == null)
            granularity = "monitoringPeriod";
        // Example: " humidity" becomes "HUMIDITY", which is in the non-power list, so isPower is
        // false.
        boolean isPower = !notPowerMeasurementTypes.contains(measurementType);
        if (entityIds == null || entityIds.length == 0)
            throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
        for (int id : entityIds) {
            PageData pd = null;
            try {
                entityType = DcmStub.getEntityProperty(id, EntityProperty.ENTITY_TYPE);
            } catch (ConsoleStubException e) {
                throw new RestException(e.getErrorCode() == ConsoleErrorCode.ERR_SDK_INVALID_ID ? ErrorCode.TARGET_NOT_EXISTED : ErrorCode.INTERNAL_ERROR);
            }
            // Names found among the query types go as queries; the rest are metric names, as the
            // check above guarantees.
            if (queryTypes.contains(measurementType))
                pd = getMeasurementData(id, startDateTime, endDateTime, granularity, -1, 0, true,
                        QueryType.valueOf(measurementType), null, isPower, EntityType.valueOf(entityType), false);
            else
                pd = getMeasurementData(id, startDateTime, endDateTime, granularity, -1, 0, false, null,
                        MetricType.valueOf(measurementType), isPower, EntityType.valueOf(entityType), false);
            if (pd != null) {
                datalist.add(new BulkMeasurementDataItem(id, pd.getDataList()));
            }
        }
        return datalist;
    }

    /**
     * Paged series for one entity, defaulting to page 0, 10 items per page and monitoring-period
     * granularity. An id of -1 is rejected, while -4 skips the entity type lookup, so entityType
     * stays null for it.
     */
    public PageData getMeasurementData(Integer entityId, String measurementType, OffsetDateTime startDateTime, OffsetDateTime endDateTime, Integer page, Integer itemsPerPage, String granularity) {
        String entityType = null;
        if (entityId == null || entityId == -1) {
            throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
        }
        if (entityId != ALL_RACK_QUERY_ID) {
            try {
                entityType = DcmStub.getEntityProperty(entityId, EntityProperty.ENTITY_TYPE);
            } catch (ConsoleStubException e) {
                throw new RestException(e.getErrorCode() == ConsoleErrorCode.ERR_SDK_INVALID_ID ? ErrorCode.TARGET_NOT_EXISTED : ErrorCode.INTERNAL_ERROR);
            }
        }
        if (measurementType == null) {
            throw new RestException(ErrorCode.QUERY_TYPE_IS_REQUIRED);
        } else {
            measurementType = measurementType.trim().toUpperCase();
            if (!queryTypes.contains(measurementType) && !metricTypes.contains(measurementType))
                throw new RestException(ErrorCode.INVALID_QUERY_TYPE);
        }
        if (granularity == null)
            granularity = "monitoringPeriod";
        if (page == null)
            page = 0;
        if (itemsPerPage == null)
            itemsPerPage = 10;

        boolean isPower = !notPowerMeasurementTypes.contains(measurementType);

        if (queryTypes.contains(measurementType)) {
            return getMeasurementData(entityId, startDateTime, endDateTime, granularity, page, itemsPerPage, true,
                    QueryType.valueOf(measurementType), null, isPower, EntityType.valueOf(entityType), false);
        } else {
            // For the all-racks id, carbon emission goes down the allEntities path with no entity
            // type and isPower false, so validate skips the entity check.
            if (entityId == ALL_RACK_QUERY_ID && measurementType.equals("CARBON_EMISSION"))
                return getMeasurementData(entityId, startDateTime, endDateTime, granularity, page, itemsPerPage, false, null,
                        MetricType.CARBON_EMISSION, false, null, true);
            else
                return getMeasurementData(entityId, startDateTime, endDateTime, granularity, page, itemsPerPage, false, null,
                        MetricType.valueOf(measurementType), isPower, EntityType.valueOf(entityType), false);
        }
    }

    /**
     * Returns the latest value of each requested type for each entity, using at most one batch
     * call per kind of type. Type names here must match exactly, without trimming or case change.
     * Items with no value are left out, so the response can hold fewer than ids times types
     * entries.
     */
    public LatestMeasurementDataResponse getLatestMeasurementData(LatestMeasurementDataRequest latestMeasurementDataRequest) {
        if (latestMeasurementDataRequest.getIds() == null || latestMeasurementDataRequest.getIds().size() == 0)
            throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
        // expand the special "all entities of a level" ids into concrete entity ids
        parseEntityLevelIds(latestMeasurementDataRequest);
        if (latestMeasurementDataRequest.getMeasurementTypes() == null || latestMeasurementDataRequest.getMeasurementTypes().size() == 0)
            throw new RestException(ErrorCode.QUERY_TYPE_IS_REQUIRED);
        List<LatestMeasurementDataResponse.LatestMeasurementDataItem> ret = new ArrayList<>();

        // Expansion can leave no ids when the requested levels have no entities; then an empty
        // response is returned without calling the stub.
        if (latestMeasurementDataRequest.getIds().size() == 0)
            return new LatestMeasurementDataResponse(ret);

        List<QueryType> qts = new ArrayList<>();
        List<MetricType> mts = new ArrayList<>();
        for (String item: latestMeasurementDataRequest.getMeasurementTypes()) {
            if (queryTypes.contains(item)) {
                qts.add(QueryType.valueOf(item));
            } else if (metricTypes.contains(item)) {
                mts.add(MetricType.valueOf(item));
            } else {
                throw new RestException(ErrorCode.INVALID_QUERY_TYPE);
            }
        }

        int[] ids = latestMeasurementDataRequest.getIds().stream().mapToInt(Integer::intValue).toArray();

        try {
            if (qts.size() > 0) {
                // One call covers every id and every query type; metric types go in a second call
                // below.
                LatestQueryData[] latestQueryDatas = DcmStub.getMultipleLatestQueryData(ids, qts.toArray(new QueryType[0]));
                if (latestQueryDatas != null && latestQueryDatas.length > 0) {
                    for (LatestQueryData queryData: latestQueryDatas) {
                        // A missing entry or value is skipped rather than reported as an error.
                        if (queryData == null || queryData.getValue() == null)
                            continue;
                        ret.add(new LatestMeasurementDataResponse.LatestMeasurementDataItem(queryData.getEntityId(),
                                queryData.getQueryType().name(),
                                queryData.getValue().getValue(),
                                queryData.getValue().getTime(),
                                queryData.getValue().getPeriod()));
                    }
                }
            }
            if (mts.size() > 0) {
                LatestMetricData[] latestMetricDatas = DcmStub.getMultipleLatestMetricData(ids, mts.toArray(new MetricType[0]));
                if (latestMetricDatas != null && latestMetricDatas.length > 0) {
                    for (LatestMetricData metricData: latestMetricDatas) {
                        if (metricData == null || metricData.getValue() == null)
                            continue;
                        ret.add(new LatestMeasurementDataResponse.LatestMeasurementDataItem(metricData.getEntityId(),
                                metricData.getMetricType().name(),
                                metricData.getValue().getValue(),
                                metricData.getValue().getTime(),
                                metricData.getValue().getPeriod()));
                    }
                }
            }
        } catch (ConsoleStubException e) {
            // Only these four SDK codes get specific REST errors; every other stub failure becomes
            // INTERNAL_ERROR.
            if (e.getSDKErrorCode() == ErrorCodeQueryIdNotExist || e.getSDKErrorCode() == ErrorCodeMetricIdNotExist) {
                throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
            } else if (e.getSDKErrorCode() == ErrorCodeQueryNotSupport || e.getSDKErrorCode() == ErrorCodeMetricNotSupport) {
                throw new RestException(ErrorCode.INVALID_QUERY_TYPE);
            }
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }
        // Orders items by the position of their entity id in the request's id list, then by the
        // position of their type in the requested types. The id list was replaced during expansion
        // with one built from a HashSet, so id order follows that set's iteration and not the
        // caller's order. Example: with requested types [A, B], A comes before B for each entity.
        ret.sort((lh, rh) ->
        {
            int lhIdIndex = latestMeasurementDataRequest.getIds().indexOf(lh.getEntityId());
            int rhIdIndex = latestMeasurementDataRequest.getIds().indexOf(rh.getEntityId());
            return lhIdIndex - rhIdIndex != 0 ? lhIdIndex - rhIdIndex :
                    latestMeasurementDataRequest.getMeasurementTypes().indexOf(lh.getMeasurementType())
                    - latestMeasurementDataRequest.getMeasurementTypes().indexOf(rh.getMeasurementType());
        });
        return new LatestMeasurementDataResponse(ret);
    }

    /**
     * Replaces the request's id list in place with concrete ids. Each sentinel from -1 to -6 adds
     * every entity of its level, and positive ids pass through unchanged. Zero or any other
     * negative id fails with TARGET_NOT_EXISTED. The set removes duplicates, for example when an
     * id is given both directly and through its level.
     */
    private void parseEntityLevelIds(LatestMeasurementDataRequest latestMeasurementDataRequest) {
        Set<Integer> allIds = new HashSet<>();
        try {
            for (int id : latestMeasurementDataRequest.getIds()) {
                if (id == ALL_DC_QUERY_ID) {
                    int[] dcIds = DcmStub.enumerateEntities(-1, EntityType.DATACENTER);
                    if (dcIds != null && dcIds.length > 0) {
                        for (int dcId: dcIds) {
                            allIds.add(dcId);
                        }
                    }
                } else if (id == ALL_ROOM_QUERY_ID) {
                    int[] roomIds = DcmStub.enumerateEntities(-1, EntityType.ROOM);
                    if (roomIds != null && roomIds.length > 0) {
                        for (int roomId : roomIds) {
                            allIds.add(roomId);
                        }
                    }
                } else if (id == ALL_ROW_QUERY_ID) {
                    int[] rowIds = DcmStub.enumerateEntities(-1, EntityType.ROW);
                    if (rowIds != null && rowIds.length > 0) {
                        for (int rowId : rowIds) {
                            allIds.add(rowId);
                        }
                    }
                } else if (id == ALL_RACK_QUERY_ID) {
                    int[] rackIds = DcmStub.enumerateEntities(-1, EntityType.RACK);
                    if (rackIds != null && rackIds.length > 0) {
                        for (int rackId : rackIds) {
                            allIds.add(rackId);
                        }
                    }
                } else if (id == ALL_DEVICE_QUERY_ID) {
                    // The all-devices sentinel adds both nodes and enclosures.
                    int[] nodeIds = DcmStub.enumerateEntities(-1, EntityType.NODE);
                    if (nodeIds != null && nodeIds.length > 0) {
                        for (int nodeId : nodeIds) {
                            allIds.add(nodeId);
                        }
                    }
                    int[] enclosureIds = DcmStub.enumerateEntities(-1, EntityType.ENCLOSURE);
                    if (enclosureIds != null && enclosureIds.length > 0) {
                        for (int enclosureId : enclosureIds) {
                            allIds.add(enclosureId);
                        }
                    }
                } else if (id == ALL_LOGICAL_GROUP_QUERY_ID) {
                    int[] logicGroupIds = DcmStub.enumerateEntities(-1, EntityType.LOGICAL_GROUP);
                    if (logicGroupIds != null && logicGroupIds.length > 0) {
                        for (int logicGroupId : logicGroupIds) {
                            allIds.add(logicGroupId);
                        }
                    }
                } else if (id > 0)
                    allIds.add(id);
                else {
                    throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
                }
            }
        } catch (ConsoleStubException e) {
            // Any stub failure during enumeration becomes INTERNAL_ERROR, unlike the single-entity
            // lookups, which map an invalid id to TARGET_NOT_EXISTED.
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }
        latestMeasurementDataRequest.setIds(new ArrayList<>(allIds));
    }

}
