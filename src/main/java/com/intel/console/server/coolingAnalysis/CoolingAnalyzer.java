/*
 * Produces a room's cooling analysis. It gathers one average inlet-temperature reading per node,
 * and optionally per enclosure, over a time window, and reads the room's latest IT equipment
 * power. It maps a cooling criterion to an HTA maximum inlet temperature and runs
 * CoolingSnapshotAnalyzer on the readings. The result, the snapshot's histogram and the hotspot
 * readings resolved to names and paths go into a GetCoolingAnalysisResponse. An unset time window
 * is filled from the room's latest data on the first data fetch, and a criterion given by the
 * caller is written into the room's customized info.
 */
package com.intel.console.server.coolingAnalysis;

import com.intel.console.server.bean.coolingAnalysis.AnalysisDeviceData;
import com.intel.console.server.bean.coolingAnalysis.GetCoolingAnalysisResponse;
import com.intel.console.server.bean.coolingAnalysis.ServerPtData;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.CustomizedInfo;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.AggregationLevel;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.MetricType;
import com.intel.dcm.api.constants.QueryType;
import com.intel.dcm.api.helpers.EntityDetailedInfoEx;
import com.intel.dcm.api.helpers.EnumerationData;
import com.intel.dcm.api.helpers.PtData;
import com.intel.dcm.api.helpers.RawPtData;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

public class CoolingAnalyzer {
	
    /**
     * Sentinel marking an unset timestamp, period, cooling criterion or IT power.
     */
    private static final int NO_VALUE = -1;
    
    /**
     * These are the inlet-temperature limits analyze chooses by criterion: 1 selects 32, 2 selects
     * 35 and any other value 27.
     */
    private static final int HTA_MAX_INLET_TEMP_ASHRAE_RECOMMENDED = 27;
    private static final int HTA_MAX_INLET_TEMP_ASHRAE_CLASS_1 = 32;
    private static final int HTA_MAX_INLET_TEMP_ASHRAE_CLASS_2 = 35;
    
    /**
     * Key of the criterion entry inside the room's customized-info property.
     */
    private static final String COOLING_CRITERION_FIELD = "COOLING_CRITERION";

    private int roomId;
    private long timestamp;
    private int period;
    private int coolingCriterion;
    /**
     * Set to false by the time-window constructor, which keeps its fixed criterion from being
     * written back.
     */
    private boolean saveCriterion = true;
    
    /**
     * In getAnalysisDeviceList, 50 also matches readings above 50 and 0 matches readings below 0.
     */
    private static final int MAX_TEMP = 50;
    private static final int MIN_TEMP = 0;

    /**
     * Leaves the window unset so that it is taken from the latest room data. Passing NO_VALUE as
     * the criterion makes analyze read the saved one.
     */
    public CoolingAnalyzer(int roomId, int coolingCriterion) {
        this(roomId, NO_VALUE, NO_VALUE, coolingCriterion);
    }
    
    /**
     * Uses criterion 0, which gives the 27 limit without reading the saved criterion, and never
     * saves it.
     */
    public CoolingAnalyzer(int roomId, long timestamp, int period) {
        this(roomId, timestamp, period, 0);
        saveCriterion = false;
    }
    
    protected CoolingAnalyzer(int roomId, long timestamp, int period, int coolingCriterion) {
        this.roomId = roomId;
        this.timestamp = timestamp;
        this.period = period;
        this.coolingCriterion = coolingCriterion;
    }

    private GetCoolingAnalysisResponse analyze(PtData[] data, long itEquipmentPower) throws ConsoleStubException {

        // Any failure reading or parsing the saved criterion, including a non-numeric value, falls
        // back to 0.
        int effectedCoolingCriterion = coolingCriterion;
        if (effectedCoolingCriterion == NO_VALUE) {
            try {
                final String customInfo = DcmStub.getEntityProperty(roomId, EntityProperty.CUSTOMIZED_INFO);
                effectedCoolingCriterion = extractCoolingCriterion(customInfo); // read saved cooling criterion
            } catch (Exception ignored) {
                effectedCoolingCriterion = 0;
            }
        }
        
        final int htaMaxInletTemp;
        switch(effectedCoolingCriterion) {
            case 1: htaMaxInletTemp = HTA_MAX_INLET_TEMP_ASHRAE_CLASS_1;
                break;
            case 2: htaMaxInletTemp = HTA_MAX_INLET_TEMP_ASHRAE_CLASS_2;
                break;
            default: htaMaxInletTemp = HTA_MAX_INLET_TEMP_ASHRAE_RECOMMENDED;
                break;
        }

        final CoolingSnapshotAnalyzer analyzer = new CoolingSnapshotAnalyzer(
                htaMaxInletTemp);

        // The cast requires CoolingSnapshotAnalyzer to return a CoolingSnapshotAnalysisResult,
        // which exposes the hotspot lists used below.
        final CoolingSnapshotAnalysisResult result = (CoolingSnapshotAnalysisResult) analyzer
                .Analyze(data);

        // The snapshot is created inside Analyze, so these reads must come after it.
        final double[] temperatureHistogram = analyzer.getSnapshot()
                .getTemperatureHistogram();
        final int[] histogramSampleSize = analyzer.getSnapshot().getTemperatureSampleSize();
        
        /***
         * set hotspots/hotoutliers for the response.
         */
        final PtData[] hotspots = result.getHotspots();
        final PtData[] hotoutliers = result.getHotOutliers();

        /***
         * if IT Equipment Power is available, set estimate chiller power
         * saving.
         * itpowerinWatt.
         */
        String potentialSaving = null;
        // Watts are divided by 1000 to give kW, and the snapshot's minimum temperature, truncated,
        // is the base temperature. Without IT power getPotentialSaving never runs, so every saving
        // and chiller-power field sent below keeps its -1 or null default.
        if (itEquipmentPower != NO_VALUE) {
            potentialSaving = result.getPotentialSaving(
                    (int) analyzer.getSnapshot().getMinTemperature(),
                    itEquipmentPower / 1000.);
        }

        // A criterion chosen by the caller is written back, so a later call with NO_VALUE reuses it.
        if (saveCriterion && coolingCriterion != NO_VALUE) {
            updateCoolingCriterion(effectedCoolingCriterion);
        }
        // Node and enclosure details keyed by entity id, used to put names and paths on the
        // hotspot readings.
        final HashMap<Integer, EntityDetailedInfoEx> entityInfoExMap = makeEntityInfoExMap();

        // data.length is the number of sampled entities; the timestamp and period are the ones
        // getServerData may have filled in.
        return new GetCoolingAnalysisResponse(roomId,
                result.resultDescription, result.additionalInfo, result.severity.name(), result.severity
                .value(), result.suggestion, potentialSaving,
                temperatureHistogram, histogramSampleSize, data.length,
                converPtDataToServerData(hotspots, entityInfoExMap),
                converPtDataToServerData(hotoutliers, entityInfoExMap),
                result.getBenefits(),
                result.getAggressiveDeltaT(),
                result.getAggressiveSavingEstimated(),
                result.getAggresiveSavingPercentageEstimated(),
                result.getConservativeDeltaT(),
                result.getConservativeSavingEstimated(),
                result.getConservativeSavingPercentageEstimated(),
                result.getHTADeltaT(),
                result.getHTASavingEstimated(),
                result.getHTASavingPercentageEstimated(),
                result.getChillerPowerEstimated(),
                result.getCoolingOptimization(),
                result.getPossibleActions(),
                timestamp, period, effectedCoolingCriterion
        );
    }

    /**
     * Example: "A:1;COOLING_CRITERION:2" gives 2. Entries that do not split into exactly two parts
     * are skipped, the first matching entry wins, and null, blank or no match give 0.
     */
    private static int extractCoolingCriterion(final String customInfo) {
        if (customInfo != null && !customInfo.trim().isEmpty()) {
            // A room's customized info is written by CustomizedInfo with its default separators: ';'
            // between entries and ':' between key and value. A non-numeric value throws
            // NumberFormatException, which the caller's catch turns into 0.
            final String pairs[] = customInfo.split(";");
            for(String p: pairs) {
                final String props[] = p.split(":");
                if(props.length == 2 && CoolingAnalyzer.COOLING_CRITERION_FIELD.equals(props[0])) {
                    return Integer.valueOf(props[1]);
                }
            }
        }
        return 0; // default criterion
    }

    /**
     * Reads the current customized info, sets only the criterion key through CustomizedInfo and
     * writes the resulting string back as one property. A stub failure is only logged, so the
     * analysis response is still returned.
     */
    private void updateCoolingCriterion(final int coolingCriterion) {
        final Property[] props = new Property[1];
        props[0] = new Property();
        props[0].setName(EntityProperty.CUSTOMIZED_INFO);
        try {
            final CustomizedInfo ci = new CustomizedInfo(
                    DcmStub.getEntityProperty(roomId, EntityProperty.CUSTOMIZED_INFO));
            ci.SetValue(COOLING_CRITERION_FIELD, coolingCriterion + "");
            props[0].setValue(ci.toString());
            DcmStub.setEntityProperties(roomId, props, false);
        } catch (ConsoleStubException e) {
            AppLogger.warn("fail to update cooling criterion for room "
                + roomId + ", " + e.getMessage());
        }
    }

    /**
     * The output keeps the input's order and length. A null input gives an empty array, and a
     * reading whose entity is not in the map gets an empty name and path and a null id path.
     */
    private ServerPtData[] converPtDataToServerData(final PtData[] ptDatas,
            final HashMap<Integer, EntityDetailedInfoEx> entityInfoExMap) throws ConsoleStubException {
        if (ptDatas == null)
            return new ServerPtData[0];

        final ServerPtData[] serverDatas = new ServerPtData[ptDatas.length];
        for (int i = 0; i < ptDatas.length; i++) {
            final PtData ptData = ptDatas[i];
            final int entityId = ptData.getEntityId();
            
            Integer[] idPath = null;
            String pathString = "";
            String name = "";

            final EntityDetailedInfoEx entityDetailedInfo = entityInfoExMap
                    .get(entityId);
            if (entityDetailedInfo != null) {
                idPath = entityDetailedInfo.getIdPath();
                pathString = entityDetailedInfo.getPathString();
                name = getEntityName(entityDetailedInfo);
            }

            final ServerPtData serverData = new ServerPtData();
            serverData.setTime(ptData.getTime());
            serverData.setValue(ptData.getValue64());
            serverData.setName(name);
            serverData.setPath(pathString);
            serverData.setEntityId(entityId);
            serverData.setEntityPath(idPath);

            serverDatas[i] = serverData;
        }
        return serverDatas;
    }

    /**
     * The data must be fetched first, because getServerData may set the timestamp and period that
     * analyze then puts in the response.
     */
    public GetCoolingAnalysisResponse getCoolingAnalysis() throws ConsoleStubException {
        final PtData[] data = getServerData();
        final long itEquipmentPower = getItEquipmentPower();
        return analyze(data, itEquipmentPower);
    }

    /**
     * Returns the latest IT equipment power widened to long, which analyze treats as watts.
     * Returns NO_VALUE when there is no reading or the stub call fails.
     */
    private long getItEquipmentPower() {
        try {
            final RawPtData latestPtData = DcmStub.getLatestMetricData(roomId, MetricType.IT_EQPMNT_PWR);
            return latestPtData == null ? NO_VALUE : latestPtData.getValue() * 1L;
        } catch (ConsoleStubException e) {
            return NO_VALUE;
        }
    }
    
    private PtData[] getServerData() throws ConsoleStubException {
        DcmStub.enumerateEntities(roomId, EntityType.ROOM);
        // If either part is missing, the whole window comes from the latest room data. If that is
        // missing too, an empty array is returned and the analysis runs on zero readings.
        if(period == NO_VALUE || timestamp == NO_VALUE) {
            initTime();
            if(period == NO_VALUE || timestamp == NO_VALUE) {
                //no server side data is available
                return new PtData[0];
            }
        }

        // Keyed by entity id so each entity keeps one reading; a later page or the enclosure query
        // overwrites an earlier reading for the same id.
        final HashMap<Integer, PtData> serverDataList = new HashMap<>();

        EnumerationData queryData;
        try {
            // The window ends at timestamp and starts period seconds earlier; with period 300 it
            // spans the last 300000 ms.
            queryData = DcmStub.getQueryData(roomId, QueryType.AVG_INLET_TEMP, AggregationLevel.NODE, new Date(timestamp - period * 1000), new Date(timestamp), period);

            while (queryData != null && queryData.getQueryData() != null) {
                for(PtData ptData : queryData.getQueryData()) {
                    // Null and negative readings are dropped.
                    if (ptData != null && ptData.getValue64() >= 0) {
                        serverDataList.put(ptData.getEntityId(), ptData);
                    }
                }
                
                // A positive enumeration handle means more pages remain; anything else ends the
                // loop.
                if(queryData.getEnumerationHandle() > 0) {
                    queryData = DcmStub.getNextData(queryData.getEnumerationHandle());
                } else {
                    queryData = null;
                }
            }
            
            final String includeEnclosureStr = Configuration.getProperty(InternalProperty.COOLING_ANALYSIS_ENCLOSURE.name());
            // Boolean.parseBoolean gives false for a missing property, so enclosures are left out
            // unless the property is set to true.
            boolean includeEnclosure = Boolean.parseBoolean(includeEnclosureStr); 
            if(includeEnclosure) {
                queryData = DcmStub.getQueryData(roomId, QueryType.AVG_INLET_TEMP, AggregationLevel.ENCLOSURE, new Date(timestamp - period * 1000), new Date(timestamp), period);

                while (queryData != null && queryData.getQueryData() != null) {
                    for(PtData ptData : queryData.getQueryData()) {
                        if (ptData != null && ptData.getValue64() >= 0) {
                            serverDataList.put(ptData.getEntityId(), ptData);
                        }
                    }
                    
                    if(queryData.getEnumerationHandle() > 0) {
                        queryData = DcmStub.getNextData(queryData.getEnumerationHandle());
                    } else {
                        queryData = null;
                    }
                }
            }
        } catch (ConsoleStubException e) {
        }
        
        // Stub failures in the queries are swallowed above, so this returns whatever readings were
        // collected before the failure.
        return serverDataList.values().toArray(new PtData[serverDataList.values().size()]);
    }

    /**
     * Lists devices whose reading equals the given temperature exactly, with 50 also taking hotter
     * readings and 0 colder ones; temperature 50 includes a device at 53.
     */
    public AnalysisDeviceData[] getAnalysisDeviceList(int temperature) throws ConsoleStubException {
        final LinkedList<AnalysisDeviceData> deviceDataList = new LinkedList<>();
        final PtData[] ptDataList = getServerData();

        final HashMap<Integer, EntityDetailedInfoEx> entityInfoExMap = makeEntityInfoExMap();

        for(PtData ptData : ptDataList) {
            if(ptData.getValue64() == temperature ||
                    (temperature==MAX_TEMP && ptData.getValue64()>MAX_TEMP) ||
                    (temperature==MIN_TEMP && ptData.getValue64()<MIN_TEMP)) {
                // The map lookup can return null for an unmapped entity; such readings are skipped.
                final EntityDetailedInfoEx entityInfo = entityInfoExMap.get(ptData.getEntityId());
                if (entityInfo != null) {
                    deviceDataList.add(converPtDataToAnalysisDeviceData(ptData, entityInfo));
                }
            }
        }
        
        return deviceDataList.toArray(new AnalysisDeviceData[deviceDataList.size()]);
    }

    /**
     * Nodes are added first and enclosures second, so an enclosure entry replaces a node entry
     * with the same id.
     */
    private HashMap<Integer, EntityDetailedInfoEx> makeEntityInfoExMap() throws ConsoleStubException {
        final HashMap<Integer, EntityDetailedInfoEx> entityInfoExMap = new HashMap<>();
        for (final EntityDetailedInfoEx entityInfo : DcmStub.getSubEntityDetailsRecursively(roomId, EntityType.NODE, false, true)) {
            entityInfoExMap.put(entityInfo.getEntityId(), entityInfo);
        }
        for (final EntityDetailedInfoEx entityInfo : DcmStub.getSubEntityDetailsRecursively(roomId, EntityType.ENCLOSURE, false, true)) {
            entityInfoExMap.put(entityInfo.getEntityId(), entityInfo);
        }
        return entityInfoExMap;
    }

    /**
     * With a name path longer than four elements, the first path name prefixes the device name,
     * and rack and row come from positions 1 and 2. Otherwise rack and row come from positions 0
     * and 1 when present. Each label ends in a space and an id, as in "srv1 42", which
     * removeEntityIdFromName strips.
     */
    private AnalysisDeviceData converPtDataToAnalysisDeviceData(PtData ptData, 
            EntityDetailedInfoEx entityDetailedInfoEx) {
        final AnalysisDeviceData analysisDeviceData = new AnalysisDeviceData();

        final int entityId = entityDetailedInfoEx.getEntityId();
        final String[] namePath = entityDetailedInfoEx.getNamePath();
        final Integer[] idPath = entityDetailedInfoEx.getIdPath();
        final String name = getEntityName(entityDetailedInfoEx);

        if (namePath.length > 4) {
            analysisDeviceData.setName(namePath[0] + " > " + name + " "
                    + entityId);
            analysisDeviceData.setRack(namePath[1] + " " + idPath[1]);
            analysisDeviceData.setRow(namePath[2] + " " + idPath[2]);
        } else {
            analysisDeviceData.setName(name + " " + entityId);
            if (namePath.length > 0) {
                analysisDeviceData.setRack(namePath[0] + " " + idPath[0]);
            }
            if (namePath.length > 1) {
                analysisDeviceData.setRow(namePath[1] + " " + idPath[1]);
            }
        }
        analysisDeviceData.setDeviceId(entityId);
        analysisDeviceData.setEntityPath(idPath);
        analysisDeviceData.setPathString(DcModel.getFullPath(entityId).pathString);

        return analysisDeviceData;
    }

    /**
     * Returns the value of the first NAME property, or an empty string if none matches.
     */
    private String getEntityName(final EntityDetailedInfoEx entityDetailedInfoEx) {
        String name = "";
        for (final Property p : entityDetailedInfoEx.getEntityProperty()) {
            if (p.getName() == EntityProperty.NAME) {
                name = p.getValue();
                break;
            }
        }
        return name;
    }

    /**
     * Cuts each name, rack and row at its last space, so "Rack A 17" becomes "Rack A". Each must
     * be non-null and contain a space, or substring throws. The array is changed in place and
     * returned.
     */
    public static AnalysisDeviceData[] removeEntityIdFromName(AnalysisDeviceData[] deviceDataList) {
        for(AnalysisDeviceData deviceData: deviceDataList) {
            deviceData.setName(deviceData.getName().substring(0, deviceData.getName().lastIndexOf(' ')));
            deviceData.setRack(deviceData.getRack().substring(0, deviceData.getRack().lastIndexOf(' ')));
            deviceData.setRow(deviceData.getRow().substring(0, deviceData.getRow().lastIndexOf(' ')));
        }
        return deviceDataList;
    }

    /**
     * Sets the window end to the latest room reading's time in milliseconds and its length to that
     * reading's period, or sets both to NO_VALUE when there is no time.
     */
    private void initTime() throws ConsoleStubException {
        final RawPtData latestRoomData = DcmStub.getLatestQueryData(roomId, QueryType.AVG_INLET_TEMP);
        // Missing latest data is treated like a missing time.
        final Date timestamp = latestRoomData == null ? null : latestRoomData.getTime();
        if(timestamp != null) {
            this.timestamp = timestamp.getTime();
            this.period = latestRoomData.getPeriod();
        } else {
            this.timestamp = NO_VALUE;
            this.period = NO_VALUE;
        }
    }
}
