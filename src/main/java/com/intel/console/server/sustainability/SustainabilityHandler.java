package com.intel.console.server.sustainability;

import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.server.bean.PropertyBean;
import com.intel.console.server.bean.dataAccess.GetTrendingMetricsResponseITEfficiency;
import com.intel.console.server.bean.event.ConsoleCustomEventData;
import com.intel.console.server.bean.setting.CarbonEmissionFactorConfig;
import com.intel.console.server.bean.setting.ConfigurationDatas;
import com.intel.console.server.bean.sustainability.AnalyzeServerConsolidationRequest;
import com.intel.console.server.bean.sustainability.AnalyzeServerReplacementRequest;
import com.intel.console.server.bean.sustainability.CarbonEmissionStats;
import com.intel.console.server.bean.sustainability.CefRegion;
import com.intel.console.server.bean.sustainability.ConsolidatedServer;
import com.intel.console.server.bean.sustainability.ServerReplacementAnalysisStatus;
import com.intel.console.server.bean.sustainability.SustainabilityOverviewData;
import com.intel.console.server.bean.sustainability.WhatifCalcParameter;
import com.intel.console.server.bean.sustainability.WhatifCalcRequest;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.dataAccess.DataAccess;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.event.EventReqHandler;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleIllegalStateException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleNotSupportedException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.CustomizedInfo;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.sustainability.predict.PredictReqHandler;
import com.intel.console.server.sustainability.predict.PredictResult;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.constants.AggregationLevel;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.MetricType;
import com.intel.dcm.api.helpers.PtData;
import com.intel.dcm.api.helpers.PueCefData;
import com.intel.dcm.api.helpers.RenewableEnergySetting;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.LongSummaryStatistics;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class SustainabilityHandler {
    /**
     * Chooses how saveCefConfig fills the pue of each new record: SET writes the given value,
     * CLEAR writes -1.0, and UNCHANGE copies the stored value, or writes -1.0 when the entity has
     * no stored record.
     */
    public enum PueChangeType {
        /**
         * set pue
         */
        SET,

        /**
         * clear pue
         */
        CLEAR,

        /**
         * keep the existing pue
         */
        UNCHANGE
    }

    /**
     * Chooses the sign of the change in whatifAdjust: REMOVE and CONSOLIDATE subtract and are
     * capped at the projected monthly emission, while ADD adds with no cap.
     */
    public enum WhatIfType {
        REMOVE, ADD, CONSOLIDATE,
    }

    /**
     * Running totals returned by whatifAdjust and whatifCalculateAdjust; the what-if entry points
     * add up the totals from several calls before storing them in the stats.
     */
    private static class EnergyAndEmissionDelta {
        public long energyDelta = 0L;
        public long emissionDelta = 0L;
    }

    /**
     * Two lazy streams built from the same prediction result; a Java stream can be consumed only
     * once, so each consumer collects it a single time.
     */
    private static class PowerAndEmissionStream {
        public Stream<PtData> powerStream;
        public Stream<PtData> emissionStream;
    }

    /**
     * Inputs for whatifCalculateAdjust; the constructor stores the array and list references as
     * given, so the method writes its results straight into the caller's annualWhatIf and
     * monthWhatIf arrays.
     */
    private static class WhatifCalculateAdjustParameter {
        final int dcId;
        final int startAdjustMonth;
        final double pue;
        final double cef;
        final int itPwr;
        final long[] annualWhatIf;
        final long[] monthWhatIf;
        final Map<Integer, PueCefData> pcdMap;
        final List<PtData> dailyPowerProjection;
        final List<PtData> dailyEmissionProjection;

        public WhatifCalculateAdjustParameter(
                int dcId,
                int startAdjustMonth,
                double pue,
                double cef,
                int itPwr,
                long[] annualWhatIf,
                long[] monthWhatIf,
                Map<Integer, PueCefData> pcdMap,
                List<PtData> dailyPowerProjection,
                List<PtData> dailyEmissionProjection
        ) {
            this.dcId = dcId;
            this.startAdjustMonth = startAdjustMonth;
            this.pue = pue;
            this.cef = cef;
            this.itPwr = itPwr;
            this.annualWhatIf = annualWhatIf;
            this.monthWhatIf = monthWhatIf;
            this.pcdMap = pcdMap;
            this.dailyPowerProjection = dailyPowerProjection;
            this.dailyEmissionProjection = dailyEmissionProjection;
        }
    }

    /**
     * Set cef configuration to SDK.
     *
     * @param entityIds entity ids
     * @param pueType   indicates whether to set, clear or unchange pue
     * @param pue       pue value (only applicable when pueType=SET)
     * @param cefConfig cef configuration. If it is null, the existing cef
     *                  is kept
     */
    public static void saveCefConfig(
            int[] entityIds, PueChangeType pueType, double pue,
            CarbonEmissionFactorConfig cefConfig
    ) throws ConsoleIllegalArgumentException {
        // A PUE at or below 1 is rejected only when it is being set; for example, 1.0 fails with
        // the ordinal of INVALID_PUE as the error code, while CLEAR and UNCHANGE ignore the pue
        // argument.
        if (pueType == PueChangeType.SET && pue <= 1) {
            throw new ConsoleIllegalArgumentException(
                    "Invalid PUE " + pue, ErrorCode.INVALID_PUE.ordinal());
        }
        // populate the old pue and cef data to be modified
        Map<Integer, PueCefData> oldPueCefMap = new HashMap<>();
        // Stored values are read only when some of them must be carried over, that is, when pue is
        // UNCHANGE or no new CEF is given; otherwise the map stays empty and nothing is read from
        // the SDK.
        if (pueType == PueChangeType.UNCHANGE || cefConfig == null) {
            PueCefData[] oldPueCefArray = loadPueCefData(entityIds);
            if (oldPueCefArray != null) {
                // Collectors.toMap throws IllegalStateException if the SDK returns two records
                // with the same entity id.
                oldPueCefMap.putAll(Arrays.stream(oldPueCefArray)
                        .collect(Collectors.toMap(PueCefData::getEntityId, Function.identity())));
            }
        }

        // construct the new pue and cef
        PueCefData[] newPueCefArray = Arrays.stream(entityIds)
                .mapToObj(id -> {
                    // Every requested id gets a new record with each field written explicitly, so
                    // an entity with no stored record ends up with pue -1.0 when pue is UNCHANGE
                    // and a null cef when cefConfig is null.
                    PueCefData newPcd = new PueCefData();
                    newPcd.setEntityId(id);

                    // fill pue
                    switch (pueType) {
                        case SET:
                            newPcd.setPue(pue);
                            break;
                        case UNCHANGE:
                            if (oldPueCefMap.containsKey(id)) {
                                newPcd.setPue(oldPueCefMap.get(id).getPue());
                            } else {
                                // -1.0 is the same value CLEAR writes, so an unchanged entity with
                                // no stored pue reads the same as a cleared one.
                                newPcd.setPue(-1.0);
                            }
                            break;
                        case CLEAR:
                            newPcd.setPue(-1.0);
                            break;
                        default:
                            break;
                    }

                    // fill cef
                    if (cefConfig != null) {
                        // A config that SustainabilityUtil reports as cleared stores a null cef
                        // and leaves mode and unit unset on the new record.
                        if (SustainabilityUtil.isClearedCef(cefConfig)) {
                            newPcd.setCef(null);
                        } else {
                            newPcd.setCef(cefConfig.getCef());
                            // Mode and unit arrive as integer ordinals and are mapped back to the
                            // enums here; pueCef2cefConfig does the reverse. An ordinal outside
                            // the enum range throws ArrayIndexOutOfBoundsException.
                            newPcd.setMode(PueCefData.CefMode.values()[cefConfig.getMode()]);
                            newPcd.setUnit(PueCefData.WeightUnit.values()[cefConfig.getUnit()]);
                        }
                    } else {
                        if (oldPueCefMap.containsKey(id)) {
                            newPcd.setCef(oldPueCefMap.get(id).getCef());
                            newPcd.setMode(oldPueCefMap.get(id).getMode());
                            newPcd.setUnit(oldPueCefMap.get(id).getUnit());
                        } else {
                            newPcd.setCef(null);
                        }
                    }
                    return newPcd;
                })
                .toArray(PueCefData[]::new);

        try {
            // All records are written in one call; a stub failure is logged and rethrown as an
            // unchecked IllegalStateException, not as the declared checked exception.
            DcmStub.setEntityPueCef(newPueCefArray);
        } catch (ConsoleStubException e) {
            AppLogger.error("Fail to set pue cef data to SDK: " + e.getMessage());
            throw new IllegalStateException("Fail to set pue cef data to SDK: " + e.getMessage(), e);
        }
    }

    /**
     * Get all stored cef config from SDK.
     *
     * @param entityIds The list of entity Ids which pue/cef will be fetched
     */
    public static PueCefData[] loadPueCefData(int[] entityIds) {
        // A stub failure is logged and swallowed, and an empty array is also turned into null, so
        // callers see the same null for "failed" and "nothing stored"; the what-if methods pass
        // null as the id list and key the result by entity id.
        PueCefData[] pueCefArray = null;
        try {
            pueCefArray = DcmStub.getEntityPueCef(entityIds);
        } catch (ConsoleStubException e) {
            AppLogger.error("Fail to get pue cef data from SDK: " + e.getMessage());
        }

        if (pueCefArray != null && pueCefArray.length != 0) {
            return pueCefArray;
        }

        return null;
    }

    /**
     * load a single Cef settings for multiple entities.
     * if no cef configured, return null
     * if cef is configured for only some of entities, return null
     * if configured for all and only one configuration is found, return it
     * if configured for all but different configurations are found, return null
     *
     * @param entityIds the list of entity ids to be checked
     */
    public static CarbonEmissionFactorConfig loadSingleCefConfig(int[] entityIds) {
        PueCefData[] pueCefArray = loadPueCefData(entityIds);
        // A length mismatch means at least one entity has no record; for example, 3 ids that
        // return 2 records give null. This test counts on the SDK returning no more than one
        // record per id.
        if (pueCefArray == null || pueCefArray.length != entityIds.length) {
            return null;
        }

        CarbonEmissionFactorConfig ret = null;
        for (PueCefData pcd : pueCefArray) {
            // A record missing any of cef, mode or unit counts as unconfigured and makes the whole
            // result null.
            if (pcd.getCef() == null || pcd.getMode() == null || pcd.getUnit() == null) {
                return null;
            }

            CarbonEmissionFactorConfig cefConfig = pueCef2cefConfig(pcd);
            // Comparing each config with the one before it is enough, because equals is expected
            // to be transitive; the first difference returns null.
            if (ret != null && !ret.equals(cefConfig)) {
                // CEF is not unique
                return null;
            }

            ret = cefConfig;
        }

        return ret;
    }

    /**
     * load a all Cef settings for multiple entities.
     * one entry per loaded pue/cef record, null where no cef is configured
     *
     * @param entityIds the list of entity ids to be checked
     */
    public static List<CarbonEmissionFactorConfig> loadAlleCefConfig(int[] entityIds) {
        // The list holds one entry per record returned, in the SDK's order, so its size and order
        // need not match entityIds; it is empty when nothing could be loaded.
        List<CarbonEmissionFactorConfig> ret = new ArrayList<>(entityIds.length);

        PueCefData[] pueCefArray = loadPueCefData(entityIds);
        if (pueCefArray == null) {
            return ret;
        }

        for (PueCefData pcd : pueCefArray) {
            if (pcd.getCef() == null || pcd.getMode() == null || pcd.getUnit() == null) {
                ret.add(null);
            } else {
                CarbonEmissionFactorConfig cefConfig = pueCef2cefConfig(pcd);
                ret.add(cefConfig);
            }
        }

        return ret;
    }

    /**
     * Callers must check that mode and unit are non-null first, because ordinal() is called on
     * them directly.
     */
    private static CarbonEmissionFactorConfig pueCef2cefConfig(PueCefData pcd) {
        CarbonEmissionFactorConfig cefConfig = new CarbonEmissionFactorConfig();
        cefConfig.setMode(pcd.getMode().ordinal());
        cefConfig.setUnit(pcd.getUnit().ordinal());
        cefConfig.setCef(pcd.getCef());
        return cefConfig;
    }

    /**
     * Initializes the energy data in SDK after an upgrade, if necessary.
     */
    public static synchronized void initEnergyDataIfUpgradeToDcm52()
            throws ConsoleInternalException, ConsoleDbException, ConsoleSecurityException, ConsoleStubException {
        // Declared synchronized, so it holds the class lock and cannot overlap initPueInSDK or
        // another call to itself.
        DcmStub.initEnergyDataIfUpgradeToDcm52();
    }

    /**
     * This function should be called to convert pue from previous versions.
     */
    public static synchronized void initPueInSDK() throws ConsoleInternalException,
            ConsoleDbException, ConsoleSecurityException, ConsoleStubException {
        // if there is data in SDK then return
        PueCefData[] data = DcmStub.getEntityPueCef(null);
        // Any stored record, for any entity, skips the whole conversion, so the conversion writes
        // data at most once while the SDK is non-empty.
        if (data != null && data.length != 0) {
            return;
        }

        // construct pue data
        List<PueCefData> pueCefDataList = new LinkedList<>();

        // the global pue data, stored in the configuration table
        String globalPueString = DatabaseAccess.getInstance().getConfiguration(0, "pue");
        // The global value comes from the configuration row "pue" under id 0; it is parsed outside
        // any try block, so a malformed number throws NumberFormatException out of this method.
        if (globalPueString != null) {
            double globalPue = Double.parseDouble(globalPueString);
            PueCefData globalPueCefData = new PueCefData();
            // -2 is the same id that getServerReplacementAnalysisStatus passes to
            // loadSingleCefConfig.
            globalPueCefData.setEntityId(-2); // global id
            globalPueCefData.setPue(globalPue);
            pueCefDataList.add(globalPueCefData);
        }

        // DC/Room pue data, stored in the entity's customized info.
        // utility function to map entityId to PueCefData.
        // It also work as filter function, i.e. it return null if there is no
        // pue data of the dc/room
        Function<Integer, PueCefData> idToPue = (id) -> {
            String pueString;
            try {
                // Any exception while reading or parsing one entity's customized info is logged
                // and turns that entity into null, so one bad entity does not stop the rest; an
                // empty pue string is logged at debug level and also gives null.
                String s = DcmStub.getEntityProperty(id, EntityProperty.CUSTOMIZED_INFO);
                CustomizedInfo ci = new CustomizedInfo(s);
                pueString = ci.GetValue("pue");
                if (!pueString.isEmpty()) {
                    double pue = Double.parseDouble(pueString);
                    PueCefData pueCefData = new PueCefData();
                    pueCefData.setEntityId(id);
                    pueCefData.setPue(pue);
                    return pueCefData;
                }
            } catch (Exception e) {
                AppLogger.error(String.format("Error in mapping entity %d to pue data: %s", id, e.getMessage()));
                return null;
            }
            AppLogger.debug(String.format("No pue data for entity %d", id));
            return null;
        };

        // Datacenters and rooms are both enumerated with parent -1, combined into one stream, and
        // any entity that yields null is dropped before the write.
        int[] dcIds = DcmStub.enumerateEntities(-1, EntityType.DATACENTER);
        int[] roomIds = DcmStub.enumerateEntities(-1, EntityType.ROOM);
        pueCefDataList.addAll(IntStream.concat(Arrays.stream(dcIds), Arrays.stream(roomIds))
                .boxed()
                .map(idToPue)
                .filter(Objects::nonNull)
                .collect(Collectors.toList()));

        // write above pue records to SDK
        if (!pueCefDataList.isEmpty()) {
            // Nothing is written when no pue was found, so the SDK stays empty and the next call
            // runs the conversion again.
            DcmStub.setEntityPueCef(pueCefDataList.toArray(PueCefData[]::new));
        }
    }

    /**
     * Builds the full overview: month data, sub-entity stats and projection, then CUE, annual
     * renewable ratio and the idle, workload and efficiency figures. getCarbonEmissionData has
     * already set CUE, so the call below computes it a second time.
     */
    public static SustainabilityOverviewData getSustainabilityOverviewData(int id)
            throws ConsoleInternalException, ConsoleDbException, ConsoleSecurityException, ConsoleStubException, ConsoleIllegalArgumentException {
        SustainabilityOverviewData data = getCarbonEmissionData(id, true, true, true);
        setCUE(id, data);
        setAnnualRenewableEnergyRatio(id, data);
        setEfficiencyData(id, data);
        return data;
    }

    /**
     * Each figure defaults to -1, and a pair keeps -1 when the returned list has no entry of that
     * data type.
     */
    private static void setEfficiencyData(int id, SustainabilityOverviewData data) throws ConsoleDbException, ConsoleSecurityException, ConsoleStubException {
        data.setIdleEmission(-1);
        data.setIdleEnergy(-1);
        data.setWorkloadEmission(-1);
        data.setWorkloadEnergy(-1);
        data.setEnergyEfficiency(-1);
        data.setEmissionEfficiency(-1);


        OffsetDateTime today = OffsetDateTime.now().truncatedTo(ChronoUnit.DAYS);
        OffsetDateTime annualStartDate = SustainabilityUtil.getAnnualStartingDate(today);

        // Covers the same annual window as setCUE, from the annual starting date to today's
        // midnight.
        List<GetTrendingMetricsResponseITEfficiency> dataList = DataAccess.getTrendingMetricsITEfficiency(id, Date.from(annualStartDate.toInstant()), Date.from(today.toInstant()));

        // When the list holds several entries of the same type, the last one overwrites the
        // earlier ones.
        for (GetTrendingMetricsResponseITEfficiency d : dataList) {
            switch (d.getDataType()) {
                case IDLE_DATA:
                    data.setIdleEmission(d.getEmission());
                    data.setIdleEnergy(d.getEnergy());
                    break;
                case WORKLOAD_DATA:
                    data.setWorkloadEmission(d.getEmission());
                    data.setWorkloadEnergy(d.getEnergy());
                    break;
                case EFFICIENCY_DATA:
                    data.setEmissionEfficiency(d.getEmission());
                    data.setEnergyEfficiency(d.getEnergy());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Annual totals and CUE only: no month arrays, no sub-entities and no projection, although
     * thresholds are still filled because getCarbonEmissionData asks for them.
     */
    public static SustainabilityOverviewData getAnnualCarbonEmissionStats(int id)
            throws ConsoleInternalException, ConsoleDbException, ConsoleSecurityException, ConsoleStubException, ConsoleIllegalArgumentException {
        SustainabilityOverviewData data = getCarbonEmissionData(id, false, false, false);
        setCUE(id, data);
        return data;
    }

    private static void setCUE(int id, SustainabilityOverviewData data)
            throws ConsoleDbException, ConsoleSecurityException, ConsoleStubException {
        OffsetDateTime today = OffsetDateTime.now().truncatedTo(ChronoUnit.DAYS);
        OffsetDateTime annualStartDate = SustainabilityUtil.getAnnualStartingDate(today);

        // CUE is computed over the annual starting date up to today's midnight in the system
        // offset.
        data.setCue(new CUECalculator().calcCue(id, Date.from(annualStartDate.toInstant()), Date.from(today.toInstant())));
    }

    private static void setAnnualRenewableEnergyRatio(int id, SustainabilityOverviewData data)
            throws ConsoleDbException, ConsoleSecurityException, ConsoleStubException {
        RenewableEnergyHelper helper = new RenewableEnergyHelper();
        data.setAnnualRenewableEnergyRatio(helper.getAnnualRenewableRatio(id));
    }

    /**
     * Month arrays and projection without sub-entities; the replacement and consolidation analyses
     * call it with id -4 and then need the projection arrays it produces.
     */
    public static SustainabilityOverviewData getAnnualCarbonEmissionTrending(int id)
            throws ConsoleInternalException, ConsoleDbException, ConsoleSecurityException, ConsoleStubException, ConsoleIllegalArgumentException {
        return getCarbonEmissionData(id, true, false, true);
    }

    public static SustainabilityOverviewData getCarbonEmissionData(int id, boolean includeMonthData, boolean includeSubData,
                                                                   boolean includeProjection)
            throws ConsoleInternalException, ConsoleDbException, ConsoleSecurityException, ConsoleStubException, ConsoleIllegalArgumentException {
        // Projection includes re-run times by default.
        return getCarbonEmissionData(id, includeMonthData, includeSubData, includeProjection, true);
    }

    /**
     * get carbon emission data compose of stats and sub stats
     *
     * @param id                        entity id
     * @param includeMonthData          whether month data should be included
     * @param includeSubData            whether sub entity data should be included
     * @param includeProjection         whether projection shuold be included
     * @param projectionIncludeReRun    include ReRun times in project calculation or not
     */
    public static SustainabilityOverviewData getCarbonEmissionData(int id, boolean includeMonthData, boolean includeSubData,
                                                                   boolean includeProjection, boolean projectionIncludeReRun)
            throws ConsoleInternalException, ConsoleDbException, ConsoleSecurityException, ConsoleStubException, ConsoleIllegalArgumentException
    {
        // Today is truncated to midnight in the default offset, and every window in this class
        // ends at that instant.
        OffsetDateTime today = OffsetDateTime.now().truncatedTo(ChronoUnit.DAYS);
        OffsetDateTime annualStartDate = SustainabilityUtil.getAnnualStartingDate(today);

        SustainabilityOverviewData overviewData = new SustainabilityOverviewData();
        overviewData.setTimestamp(new Date());
        // Thresholds are always loaded for the top entity; the null lists make fillProjection
        // create its own lists and throw them away afterwards.
        overviewData.setStats(getStats(id, today, annualStartDate, includeMonthData, includeProjection, true, projectionIncludeReRun,
                null, null));
        if (includeSubData) {
            // Sub-entity stats are built without projection and without thresholds.
            overviewData.setSubStats(getSubStats(id, today, annualStartDate, includeMonthData));
        }
        overviewData.setHasValidData(checkHasData(overviewData));
        // hasCef looks at every stored record in the SDK, not only at this entity.
        overviewData.setHasCef(checkHasCef());
        setCUE(id, overviewData);
        return overviewData;
    }

    public static SustainabilityOverviewData getCarbonEmissionDataForWhatifCalculate(
            int id,
            List<PtData> dailyPowerProjection,
            List<PtData> dailyEmissionProjection)
            throws ConsoleInternalException, ConsoleDbException, ConsoleSecurityException, ConsoleStubException, ConsoleIllegalArgumentException
    {
        OffsetDateTime today = OffsetDateTime.now().truncatedTo(ChronoUnit.DAYS);
        OffsetDateTime annualStartDate = SustainabilityUtil.getAnnualStartingDate(today);

        SustainabilityOverviewData overviewData = new SustainabilityOverviewData();
        overviewData.setTimestamp(new Date());
        // Same as the full stats with month data and projection, except that fillProjection fills
        // the caller's lists with daily predicted power and emission so whatifCalculate can walk
        // them day by day.
        overviewData.setStats(getStats(id, today, annualStartDate, true, true, true, true,
                dailyPowerProjection, dailyEmissionProjection));
        overviewData.setHasValidData(checkHasData(overviewData));
        overviewData.setHasCef(checkHasCef());
        setCUE(id, overviewData);
        return overviewData;
    }

    /**
     * True when the entity's own stats, or any sub-entity's stats, hold at least one positive
     * value.
     */
    private static boolean checkHasData(SustainabilityOverviewData overviewData) {
        if (hasValidDataInStats(overviewData.getStats())) {
            return true;
        }

        if (overviewData.getSubStats() != null && overviewData.getSubStats().stream()
                .anyMatch(SustainabilityHandler::hasValidDataInStats)) {
            return true;
        }

        return false;
    }

    /**
     * Checks the total and then the four arrays for any value above 0; the -1 placeholders that
     * fillProjection writes for past months never count as data.
     */
    private static boolean hasValidDataInStats(CarbonEmissionStats stats) {
        if (stats == null) {
            return false;
        }
        if (stats.getTotalAnnualEmission() > 0) {
            return true;
        }
        long[][] statsArray = new long[][]{
                stats.getAnnualEmission(),
                stats.getAnnualProjection(),
                stats.getMonthEmission(),
                stats.getMonthProjection()
        };
        for (long[] array : statsArray) {
            if (array != null && Arrays.stream(array).anyMatch(l -> l > 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * False when nothing could be loaded; otherwise true when at least one stored record has cef,
     * mode and unit all set.
     */
    private static boolean checkHasCef() {
        PueCefData[] ret = SustainabilityHandler.loadPueCefData(null);
        if (ret == null) {
            return false;
        }
        return Arrays.stream(ret)
                .anyMatch(pcd -> pcd.getCef() != null && pcd.getMode() != null && pcd.getUnit() != null);
    }

    private static List<CarbonEmissionStats> getSubStats(int id, OffsetDateTime today, OffsetDateTime annualStartDate,
                                                         boolean includeMonthData)
            throws ConsoleStubException {
        int[] subEntities;
        // For -4 the children are the datacenters under parent 0; for any other id they are the
        // rooms under it.
        if (id == -4) {
            subEntities = DcmStub.enumerateEntities(0, EntityType.DATACENTER);
        } else {
            subEntities = DcmStub.enumerateEntities(id, EntityType.ROOM);
        }

        List<CarbonEmissionStats> subStats = Arrays.stream(subEntities)
                .mapToObj(subEntityId -> {
                    // A sub-entity that fails is logged and dropped instead of failing the whole
                    // list; the rest are sorted by total annual emission, highest first, because
                    // the comparator puts b before a.
                    try {
                        return getStats(subEntityId, today, annualStartDate, includeMonthData, false, false);
                    } catch (ConsoleStubException | ConsoleIllegalArgumentException e) {
                        AppLogger.warn(String.format(
                                "Failed in get sub stats from entity %d: %s ", id, e.getMessage()));
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .sorted((a, b) -> Long.compare(b.getTotalAnnualEmission(), a.getTotalAnnualEmission()))
                .collect(Collectors.toList());

        return subStats;
    }

    private static CarbonEmissionStats getStats(int id, OffsetDateTime today, OffsetDateTime annualStartDate,
                                                boolean includeMonthData, boolean includeProjection,
                                                boolean includeThreshold)
            throws ConsoleStubException, ConsoleIllegalArgumentException {
        // Fills in re-run inclusion as true and no caller-supplied projection lists.
        return getStats(id, today, annualStartDate, includeMonthData, includeProjection, includeThreshold, true, null, null);
    }

    /**
     * get carbon emission stats for a single entity
     *
     * @param id                        entity id
     * @param today                     today's timestamp
     * @param annualStartDate           starting date of the annual period
     * @param includeMonthData          whether month data should be included
     * @param includeProjection         whether projection shuold be included
     * @param projectionIncludeReRun    include ReRun times in project calculation or not
     */
    public static CarbonEmissionStats getStats(
            int id, OffsetDateTime today, OffsetDateTime annualStartDate,
            boolean includeMonthData, boolean includeProjection,
            boolean includeThreshold,
            boolean projectionIncludeReRun,
            List<PtData> dailyPowerProjection,
            List<PtData> dailyEmissionProjection
    )
            throws ConsoleStubException, ConsoleIllegalArgumentException {
        CarbonEmissionStats stats = new CarbonEmissionStats();
        stats.setEntityId(id);

        // Moves the annual start back to the first day of its month, for example the 15th moves
        // back 14 days, so the fetched data covers whole months.
        OffsetDateTime firstDayInMonth = annualStartDate.minusDays(annualStartDate.getDayOfMonth() - 1);

        Date dateFirstDateInMonth = Date.from(firstDayInMonth.toInstant());
        Date dateToday = Date.from(today.toInstant());

        // Daily points (interval 24 * 3600 seconds) for this entity only, from the first of the
        // starting month up to today's midnight.
        PtData[] dailyEmissionData = DcmStub.getMetricData(id, MetricType.CARBON_EMISSION,
                AggregationLevel.SELF, dateFirstDateInMonth, dateToday, 24 * 3600).getQueryData();

        if (includeMonthData) {
            // Inclusive month count: a start in month 4 and today in month 2 of the next year
            // gives 12 + 2 - 4 + 1 = 11 entries.
            int monthCount = (today.getYear() - annualStartDate.getYear()) * 12 + today.getMonthValue()
                    - annualStartDate.getMonthValue() + 1;
            stats.setMonthEmission(calculateEmission(monthCount, annualStartDate, dailyEmissionData, false));
            // The same points are bucketed twice: once per month and once as running totals that
            // restart every 12 entries.
            long[] annualEmission = calculateEmission(monthCount, annualStartDate, dailyEmissionData, true);
            stats.setAnnualEmission(annualEmission);
        }

        Date dateAnnualStart = Date.from(annualStartDate.toInstant());
        // Uses the same filter as calculateEmission, only positive points stamped strictly after
        // the annual start, so the total agrees with the monthly buckets.
        long totalAnnualEmission = Arrays.stream(dailyEmissionData)
                .filter((d) -> (d.getValue64() > 0) && d.getTime().after(dateAnnualStart))
                .mapToLong(PtData::getValue64)
                .sum();
        stats.setTotalAnnualEmission(totalAnnualEmission);

        if (includeProjection) {
            // fillProjection swallows its own errors, so the projection arrays can stay null; the
            // what-if entry points check for this.
            fillProjection(
                    id, today, annualStartDate, dailyEmissionData, stats, projectionIncludeReRun,
                    dailyPowerProjection, dailyEmissionProjection);
        }

        stats.setStartingDate(annualStartDate.format(DateTimeFormatter.ISO_LOCAL_DATE));

        if (id != -4) {
            // The name is looked up only for real entities; -4 gets no name.
            stats.setEntityName(DcmStub.getEntityProperty(id, EntityProperty.NAME));
        }

        if (includeThreshold) {
            try {
                // Event types are matched ignoring case; if several events share a type, whichever
                // one the Hashtable yields last wins. A database error is printed and leaves the
                // thresholds unset.
                Hashtable<Integer, ConsoleCustomEventData> map = EventReqHandler
                        .getConsoleCustomEventsForCarbonEmission(id);
                for (ConsoleCustomEventData one : map.values()) {
                    if (one.getEventType().equalsIgnoreCase("CARBON_EMISSION_ANNUAL")) {
                        stats.setThresholdAnnual(EventReqHandler.generateCreatedCustomEvents(one));
                    }
                    if (one.getEventType().equalsIgnoreCase("CARBON_EMISSION_MONTH")) {
                        stats.setThresholdMonth(EventReqHandler.generateCreatedCustomEvents(one));
                    }
                }

            } catch (ConsoleDbException e) {
                e.printStackTrace();
            }
        }

        return stats;
    }

    private static long[] calculateEmission(
            int emissionMonthCount, OffsetDateTime annualStartDate, PtData[] dailyEmissionData, boolean accumulated
    ) {
        int startingYear = annualStartDate.getYear();
        int startingMonth = annualStartDate.getMonthValue();

        Date dateAnnualStart = Date.from(annualStartDate.toInstant());

        Map<Integer, Long> monthEmissionMap = Arrays.stream(dailyEmissionData)
                .filter((d) -> (d.getValue64() > 0) && d.getTime().after(dateAnnualStart))
                .collect(Collectors.groupingBy(
                        (d) -> {
                            // Stepping back one second moves a point stamped at midnight into the
                            // previous day, and so into the previous month on the first of a
                            // month. Date.getMonth is 0-based, so adding 1 makes up for the
                            // 1-based startingMonth: with a start month of 4, a point whose
                            // shifted date is in month 4 (getMonth 3) gives 3 - 4 + 1 = 0.
                            Date readlDataDate = new Date(d.getTime().getTime() - 1000);
                            int monthOffset = readlDataDate.getMonth() - startingMonth + 1;
                            int yearOffset = readlDataDate.getYear() + 1900 - startingYear;
                            // Spans a year boundary: with a start month of 11, a point whose
                            // shifted date is in month 2 of the next year gives 12 + (1 - 11 + 1)
                            // = 3, the fourth bucket.
                            return yearOffset * 12 + monthOffset;
                        },
                        Collectors.summingLong(PtData::getValue64)
                ));

        // Buckets outside 0 to count - 1 are dropped, and months with no data stay 0.
        long[] annualEmission = new long[emissionMonthCount];
        for (int i = 0; i < emissionMonthCount; i++) {
            annualEmission[i] = monthEmissionMap.getOrDefault(i, 0L);
            // Running totals restart at each multiple of 12; for example, monthly values 5, 3, 2
            // become 5, 8, 10, and index 12 starts from its own month value again.
            if (accumulated && i > 0 && i % 12 != 0) {
                annualEmission[i] += annualEmission[i - 1];
            }
        }
        return annualEmission;
    }

    public static List<PtData> getDailyProjection(int id)
            throws ConsoleStubException, ConsoleDbException, ConsoleSecurityException {
        OffsetDateTime today = OffsetDateTime.now().truncatedTo(ChronoUnit.DAYS);
        OffsetDateTime annualStartDate = SustainabilityUtil.getAnnualStartingDate(today);

        // predict the configured number of months after current month
        int monthsToPredict = Integer.parseInt(
                Configuration.getProperty(InternalProperty.SUSTAINABILITY_PROJECTION_MONTHS.name()));
        // The prediction ends on the first day of the month after the configured number of months:
        // with 3 months and today on the 10th of month 6, it ends on the 1st of month 10, and
        // dayCount counts the days from today to then.
        OffsetDateTime endDate = today.plusMonths(monthsToPredict + 1);
        // normalize date to the first day in this month
        endDate = endDate.minusDays(endDate.getDayOfMonth() - 1);
        int dayCount = (int) today.until(endDate, ChronoUnit.DAYS);

        OffsetDateTime firstDayInMonth = annualStartDate.minusDays(annualStartDate.getDayOfMonth() - 1);

        Date dateFirstDateInMonth = Date.from(firstDayInMonth.toInstant());
        Date dateToday = Date.from(today.toInstant());

        PtData[] dailyEmissionData = DcmStub.getMetricData(id, MetricType.CARBON_EMISSION,
                AggregationLevel.SELF, dateFirstDateInMonth, dateToday, 24 * 3600).getQueryData();

        // Re-run times are always included here, unlike in getCarbonEmissionData where the caller
        // chooses.
        PowerAndEmissionStream stream
                = getDailyProjectionStream(id, today, annualStartDate, dailyEmissionData, true, dayCount);

        Stream<PtData> predictedEmissionStream = null;
        if (stream != null) {
            predictedEmissionStream = stream.emissionStream;
        }

        // Returns null when the prediction was invalid or no power-to-emission ratio could be
        // found in history.
        if (predictedEmissionStream == null) {
            return null;
        }

        return predictedEmissionStream.collect(Collectors.toList());
    }

    private static void fillProjection(
            int id, OffsetDateTime today, OffsetDateTime annualStartDate, PtData[] dailyEmissionData,
            CarbonEmissionStats stats, boolean projectionIncludeReRun,
            List<PtData> dailyPowerProjection, List<PtData> dailyEmissionProjection
    ) {
        // A caller's list is cleared and refilled in place so the caller sees the new daily
        // values; a null argument gets a local list that is dropped when the method returns.
        if (dailyPowerProjection != null)
            dailyPowerProjection.clear();
        else
            dailyPowerProjection = new ArrayList<>(120);

        if (dailyEmissionProjection != null)
            dailyEmissionProjection.clear();
        else
            dailyEmissionProjection = new ArrayList<>(120);

        // predict the configured number of months after current month
        int monthsToPredict = Integer.parseInt(
                Configuration.getProperty(InternalProperty.SUSTAINABILITY_PROJECTION_MONTHS.name()));
        OffsetDateTime endDate = today.plusMonths(monthsToPredict + 1);
        // normalize date to the first day in this month
        endDate = endDate.minusDays(endDate.getDayOfMonth() - 1);
        int dayCount = (int) today.until(endDate, ChronoUnit.DAYS);

        try {
            PowerAndEmissionStream projectionStream =
                    getDailyProjectionStream(id, today, annualStartDate, dailyEmissionData, projectionIncludeReRun, dayCount);
            // If the prediction or the ratio is missing, the method returns without setting the
            // projection arrays.
            if (projectionStream == null || projectionStream.emissionStream == null || projectionStream.powerStream == null) {
                return;
            }

            // Each lazy stream is collected here, once, into its list; the merged array built next
            // holds the history followed by the predicted points.
            dailyEmissionProjection.addAll(projectionStream.emissionStream.collect(Collectors.toList()));
            dailyPowerProjection.addAll(projectionStream.powerStream.collect(Collectors.toList()));

            // merge the predicted data with historical data to build final data of projection
            PtData[] mergedEmissionData = Stream.concat(
                    Arrays.stream(dailyEmissionData), dailyEmissionProjection.stream()
            ).toArray(PtData[]::new);

            // make an additional minus of one second to make sure if the end date is the date after last day,
            // it can be counted in previous month
            endDate = endDate.minusSeconds(1);

            // the projection array starts from the month of annualStartDate,
            // so the firstPredictedOffset in array is calculated along with annualStartDate
            int monthCount = Math.max(0, endDate.getYear() -
                    annualStartDate.getYear()) * 12 + endDate.getMonthValue() -
                    annualStartDate.getMonthValue() + 1;
            // the first predicted offset in the array
            int firstPredictedOffset = ((today.getYear() - annualStartDate.getYear()) * 12 +
                    (today.getMonthValue() - annualStartDate.getMonthValue()));

            // With annual start month 4, today in month 6 of the same year and 3 months to
            // predict, the end minus one second falls in month 9, so monthCount is 9 - 4 + 1 = 6
            // and firstPredictedOffset is 2. The bucket for today's month mixes actual and
            // predicted points.
            long[] monthProjection = calculateEmission(monthCount, annualStartDate,
                    mergedEmissionData, false);

            // Only the months before today's month are masked, so with offset 2, indices 0 and 1
            // become -1 and index 2 keeps its value.
            for (int i = 0; i < firstPredictedOffset && i < monthProjection.length; i++) {
                // the monthEmission before first predicated date is useless, fill with -1.
                monthProjection[i] = -1L;
            }

            // Running totals are computed over the full merged data before masking, so the value
            // for today's month still includes the actual emission of the earlier months in the
            // year.
            long[] annualProjection = calculateEmission(monthCount, annualStartDate,
                    mergedEmissionData, true);
            for (int i = 0; i < firstPredictedOffset && i < annualProjection.length; i++) {
                // the annualEmission before first predicated date is useless, fill with -1.
                annualProjection[i] = -1L;
            }

            stats.setMonthProjection(monthProjection);
            stats.setAnnualProjection(annualProjection);

        } catch (Exception e) {
            AppLogger.warn(
                    String.format("Failed to get power prediction for entity %d for %d days, error: %s",
                            id, dayCount, e.getMessage()));
        }
    }

    private static PowerAndEmissionStream getDailyProjectionStream(
            int id, OffsetDateTime today, OffsetDateTime annualStartDate,
            PtData[] dailyEmissionData, boolean projectionIncludeReRun, int dayCount)
            throws ConsoleDbException, ConsoleStubException, ConsoleSecurityException
    {
        // -4 is sent to the predictor as -1; the day count is passed as given.
        PredictResult result = PredictReqHandler.getPredictData(
                id == -4 ? -1 : id, dayCount, projectionIncludeReRun);

        AppLogger.debug(String.format("PredictReqHandler.getPredictData returns result code: %s for entity %d for %d days",
                result.getResultCode(), id, dayCount));

        if (!validatePredictResult(result)) {
            return null;
        }

        // multiplier to convert power data to emission data
        double pueCefMultiplier = getEffectivePueCefMultiplier(
                id, dailyEmissionData, today, annualStartDate);
        if (pueCefMultiplier < 0) {
            AppLogger.trace(String.format("no pue cef multiplier for entity %d", id));
            return null;
        }

        // The stream is lazy, so the multiplication and rounding to long happen only when it is
        // collected.
        Stream<PtData> predictedEmissionStream = Arrays.stream(result.getDatas())
                // multiply value to calculate carbon emission
                .map(pwrData -> new PtData(pwrData.getEntityId(), pwrData.getTime(),
                        Math.round(pwrData.getValue64() * pueCefMultiplier)));

        // The power stream copies each predicted point into a new PtData with the same entity,
        // time and value.
        Stream<PtData> predictedPowerStream = Arrays.stream(result.getDatas())
                .map(pwrData -> new PtData(pwrData.getEntityId(), pwrData.getTime(),
                        pwrData.getValue64()));

        PowerAndEmissionStream ret = new PowerAndEmissionStream();
        ret.emissionStream = predictedEmissionStream;
        ret.powerStream = predictedPowerStream;

        return ret;
    }

    private static boolean validatePredictResult(PredictResult result) {
        // Passes only a Normal result with at least one data point; any other code is rejected
        // without logging.
        if (result.getResultCode() != PredictResult.PredictResultCode.Normal) {
            return false;
        }

        if (result.getDatas() == null || result.getDatas().length == 0) {
            AppLogger.debug("PredictReqHandler.getPredictData returns null or empty data");
            return false;
        }

        // log debug info
        AppLogger.debug(String.format(
                "PredictReqHandler.getPredictData returns data timestamp from %s to %s",
                result.getDatas()[0].getTime(),
                result.getDatas()[result.getDatas().length - 1].getTime()));

        return true;
    }

    private static double getEffectivePueCefMultiplier(
            int id, PtData[] emissionData, OffsetDateTime today, OffsetDateTime annualStartDate
    ) throws ConsoleStubException {
        OffsetDateTime firstDayInMonth = annualStartDate.minusDays(annualStartDate.getDayOfMonth() - 1);

        Date dateFirstDateInMonth = Date.from(firstDayInMonth.toInstant());
        Date dateToday = Date.from(today.toInstant());

        // Select a pwrData that closest in time with emissionData
        PtData[] pwrData = DcmStub.getMetricData(id, MetricType.IT_EQPMNT_PWR,
                AggregationLevel.SELF, dateFirstDateInMonth, dateToday, 24 * 3600).getQueryData();
        // Walks back from the latest day and uses the first day where both emission and power are
        // positive. This requires the power array to line up index by index with the emission
        // array, meaning the same range and interval, and to be at least as long.
        for (int i = emissionData.length - 1; i >= 0; i--) {
            if ((emissionData[i].getValue64() > 0) && (pwrData[i].getValue64() > 0)) {
                return ((double) emissionData[i].getValue64()) / pwrData[i].getValue64();
            }
        }

        // -1 means no usable day was found; getDailyProjectionStream then returns null.
        return -1.0d;
    }

    public static ServerReplacementAnalysisStatus getServerReplacementAnalysisStatus()
            throws ConsoleInternalException, ConsoleDbException, ConsoleSecurityException, ConsoleStubException {
        String conf = DatabaseAccess.getInstance().getConfiguration(0, "sustainability_predict_enabled");
        // Only the exact string "1" enables projection; a missing row or any other value reports
        // it as disabled.
        if (!"1".equals(conf)) {
            return ServerReplacementAnalysisStatus.PROJECTION_DISABLED;
        }

        // A single fully configured CEF on id -2 is enough to enable the analysis; otherwise at
        // least one datacenter under parent 0 must have its own configured CEF.
        if (loadSingleCefConfig(new int[]{-2}) != null) {
            return ServerReplacementAnalysisStatus.ENABLED;
        }

        int[] dcIds = DcmStub.enumerateEntities(0, EntityType.DATACENTER);
        // An empty list, for example when loading failed, gives CEF_NOT_CONFIGURED.
        return loadAlleCefConfig(dcIds).stream()
                .anyMatch(Objects::nonNull)
                ? ServerReplacementAnalysisStatus.ENABLED
                : ServerReplacementAnalysisStatus.CEF_NOT_CONFIGURED;
    }

    public static SustainabilityOverviewData analyzeServerReplacement(AnalyzeServerReplacementRequest reqData) throws ConsoleInternalException, ConsoleDbException, ConsoleSecurityException, ConsoleStubException, ConsoleIllegalArgumentException {
        SustainabilityOverviewData allDcData = getAnnualCarbonEmissionTrending(-4);
        CarbonEmissionStats stats = allDcData.getStats();
        long[] annualProjection = stats.getAnnualProjection();
        long[] monthProjection = stats.getMonthProjection();
        if (monthProjection == null || annualProjection == null) {
            throw new ConsoleIllegalStateException(
                    ConsoleResource.getMessage("SUS_ERROR_NO_PROJECTION"),
                    ConsoleErrorCode.ERR_NO_PROJECTION);
        }

        // The adjustments work on copies, so the returned stats carry both the original projection
        // and the what-if arrays.
        long[] annualWhatIf = Arrays.copyOf(annualProjection, annualProjection.length);
        long[] monthWhatIf = Arrays.copyOf(monthProjection, monthProjection.length);

        PueCefData[] allPcd = loadPueCefData(null);
        // The check only covers the case where no records are stored at all; whatifAdjust later
        // rejects a datacenter that has no usable CEF.
        if (allPcd == null) {
            throw new ConsoleNotSupportedException(
                    ConsoleResource.getMessage("SUS_ERROR_DC_NO_PUE"),
                    ConsoleErrorCode.ERR_NO_PUE);
        }

        // Collectors.toMap throws IllegalStateException if two records share an entity id.
        Map<Integer, PueCefData> pcdMap = Arrays.stream(allPcd).collect(Collectors.toMap(PueCefData::getEntityId, Function.identity()));

        EnergyAndEmissionDelta totalEnergyAndEmissionDelta = new EnergyAndEmissionDelta();
        // The addition is applied before the removal, and the removal's cap is checked against the
        // already increased monthly values, so changing the order changes how much a removal can
        // take off.
        if (reqData.isHasAdd()) {
            EnergyAndEmissionDelta energyAndEmissionDelta = whatifAdjust(
                    reqData.getAddDcId(), -1, reqData.getAddStartingMonth(),
                    reqData.getAddPower(), annualWhatIf, monthWhatIf,
                    pcdMap, WhatIfType.ADD);
            totalEnergyAndEmissionDelta.energyDelta += energyAndEmissionDelta.energyDelta;
            totalEnergyAndEmissionDelta.emissionDelta += energyAndEmissionDelta.emissionDelta;
        }
        if (reqData.isHasRemove()) {
            EnergyAndEmissionDelta energyAndEmissionDelta = whatifAdjust(
                    reqData.getRemoveDcId(), -1, reqData.getRemoveStartingMonth(),
                    reqData.getRemovePower(), annualWhatIf, monthWhatIf,
                    pcdMap, WhatIfType.REMOVE);
            totalEnergyAndEmissionDelta.energyDelta += energyAndEmissionDelta.energyDelta;
            totalEnergyAndEmissionDelta.emissionDelta += energyAndEmissionDelta.emissionDelta;
        }

        // The what-if results are attached to the same stats object that is returned.
        stats.setAnnualProjectionWhatif(annualWhatIf);
        stats.setMonthProjectionWhatif(monthWhatIf);
        stats.setEnergyDeltaWhatif(totalEnergyAndEmissionDelta.energyDelta);
        stats.setEmissionDeltaWhatif(totalEnergyAndEmissionDelta.emissionDelta);

        return allDcData;
    }

    /**
     * Adjust projection according to the what-if parameters. The adjustment
     * starts from the first predicted month, beginning with today's month,
     * that matches startAdjustMonth.
     *
     * @param dcId            whatif dc id
     * @param roomId          whatif room id
     * @param startAdjustMonth whatif starting month
     * @param totalAdjustPower whatif power projection
     * @param annualWhatIf    whatif annual emission projection
     * @param monthWhatIf     whatif monthly emission projection
     * @param pcdMap          all pce-cef data in PCD format
     * @param whatIfType      whatif type (remove/add/consolidation)
     */
    private static EnergyAndEmissionDelta whatifAdjust(
            int dcId, int roomId, int startAdjustMonth, long totalAdjustPower,
            long[] annualWhatIf, long[] monthWhatIf, Map<Integer, PueCefData> pcdMap,
            WhatIfType whatIfType
    ) throws ConsoleDbException, ConsoleSecurityException {
        OffsetDateTime today = OffsetDateTime.now().truncatedTo(ChronoUnit.DAYS);

        // get the position of current month in array, Java's month start from 1
        int arrayStartingMonth = SustainabilityUtil.getAnnualStartingDate(today).getMonthValue();

        int monthsToPredict = Integer.parseInt(
                Configuration.getProperty(InternalProperty.SUSTAINABILITY_PROJECTION_MONTHS.name()));

        // Holds one multiplier per calendar month (indexed by month minus 1 below); null means no
        // CEF could be resolved, and each what-if type throws its own message.
        double[] multipliers = SustainabilityUtil.getEffectiveAverageEmissionMultiplier(dcId, roomId, pcdMap);

        if (multipliers == null) {
            switch (whatIfType) {
                case REMOVE:
                    throw new ConsoleNotSupportedException(
                            String.format(ConsoleResource.getMessage("SUS_ERROR_DC_NO_CEF"),
                                    ConsoleResource.getMessage("SUS_SERVER_REMOVE")),
                            ConsoleErrorCode.ERR_NO_CEF);
                case ADD:
                    throw new ConsoleNotSupportedException(
                            String.format(ConsoleResource.getMessage("SUS_ERROR_DC_NO_CEF"),
                                    ConsoleResource.getMessage("SUS_SERVER_ADD")),
                            ConsoleErrorCode.ERR_NO_CEF);
                case CONSOLIDATE:
                    throw new ConsoleNotSupportedException(
                            ConsoleResource.getMessage("SUS_ERROR_CONSOLIDATE_NO_CEF"),
                            ConsoleErrorCode.ERR_NO_CEF);
                default:
                    break;
            }
        }

        // We always need to loop start from today no matter what `startAdjustMonth` is, because we need
        // to caculate the annualWhatIf data.
        OffsetDateTime startDate = today;
        // The running sum of this call's monthly changes within the current 12-month block; it is
        // applied to the annual array so each annual value reflects all earlier adjusted months in
        // the block.
        long annualDelta = 0;
        boolean startAdjust = false;

        // Today's position relative to the annual start month, wrapped into 0..11; for example,
        // start month 10 and today month 2 give 2 - 10 + 12 = 4.
        int arrayIndex = today.getMonthValue() - arrayStartingMonth;
        if (arrayIndex < 0) {
            arrayIndex += 12;
        }

        EnergyAndEmissionDelta energyAndEmissionDelta = new EnergyAndEmissionDelta();

        // Visits at most monthsToPredict + 1 months and stops at the end of either array.
        for (int i = 0; i <= monthsToPredict && arrayIndex < monthWhatIf.length
                && arrayIndex < annualWhatIf.length
                ; i++, arrayIndex++)
        {
            // Resetting at multiples of 12 matches the blocks calculateEmission accumulates over.
            if (arrayIndex % 12 == 0) {
                // new year started, reset annual delta
                annualDelta = 0;
            }

            if (!startAdjust) {
                // Calendar month of the i-th visited month, wrapped once; for example, today in
                // month 11 with i = 3 gives 2. Once it matches, adjusting continues for every
                // later month; if it never matches, both totals stay 0.
                int currentMonth = today.getMonthValue() + i;
                if (currentMonth > 12)
                    currentMonth -= 12;

                if (currentMonth == startAdjustMonth) {
                    // start whatif adjust
                    startAdjust = true;
                }
            }

            // The end is the first day of the next month; the first visit starts at today, so it
            // counts only the days left, for example 11 days when today is the 20th of a 30-day
            // month.
            OffsetDateTime endDate = startDate.plusMonths(1);

            // normalize date to the first day in this month
            endDate = endDate.minusDays(endDate.getDayOfMonth() - 1);

            if (startAdjust) {
                int dayCount = (int) startDate.until(endDate, ChronoUnit.DAYS);
                double multiplier = multipliers[startDate.getMonthValue() - 1];

                // Power times the hours in the span; 30 days at 500 gives 30 * 24 * 500 = 360000,
                // and with multiplier 0.4 the emission change below is 144000.
                long energyDelta = dayCount * 24L * totalAdjustPower;

                long monthDelta = Math.round(energyDelta * multiplier);
                // A removal is capped at the projected emission of that month, and the energy is
                // recomputed from the capped emission so the two stay consistent.
                if ((whatIfType == WhatIfType.REMOVE || whatIfType == WhatIfType.CONSOLIDATE)
                        && monthDelta > monthWhatIf[arrayIndex]) {
                    // if we remove it, the max emission we can remove is the projected emission
                    monthDelta = monthWhatIf[arrayIndex];
                    energyDelta = Math.round(monthDelta / multiplier);
                }
                // Added before it is applied, so the annual value for this month drops or rises by
                // the sum of every adjusted month so far in its block.
                annualDelta += monthDelta;

                if (whatIfType == WhatIfType.REMOVE || whatIfType == WhatIfType.CONSOLIDATE) {
                    monthWhatIf[arrayIndex] -= monthDelta;
                    annualWhatIf[arrayIndex] -= annualDelta;
                    energyAndEmissionDelta.energyDelta -= energyDelta;
                    energyAndEmissionDelta.emissionDelta -= monthDelta;
                } else if (whatIfType == WhatIfType.ADD) {
                    monthWhatIf[arrayIndex] += monthDelta;
                    annualWhatIf[arrayIndex] += annualDelta;
                    energyAndEmissionDelta.energyDelta += energyDelta;
                    energyAndEmissionDelta.emissionDelta += monthDelta;
                } else {
                    // Only reached for a WhatIfType constant not handled above.
                    throw new RuntimeException("Unsupported WhatIfType: " + whatIfType);
                }
            }

            startDate = endDate;
        }

        double effectivePue = SustainabilityUtil.getEffectivePue(dcId, roomId, pcdMap);
        // Energy is scaled by the effective PUE of the datacenter or room only after the loop; the
        // emission change already went through the per-month multipliers.
        energyAndEmissionDelta.energyDelta = Math.round(energyAndEmissionDelta.energyDelta * effectivePue);

        return energyAndEmissionDelta;
    }

    public static void handleGetRenewableEnergySetting(ConfigurationDatas data) throws ConsoleDbException {
        // An empty request, or a setting that could not be loaded, leaves the data untouched.
        if (data == null || data.getDatas() == null || data.getDatas().length == 0) {
            return;
        }

        RenewableEnergySetting setting = getRenewableEnergySetting();
        if (setting == null) {
            return;
        }

        for (PropertyBean item : data.getDatas()) {
            // Names are matched ignoring case under Locale.US; unknown names keep the values they
            // already have.
            switch (item.getName().toLowerCase(Locale.US)) {
                case "high_renewable_cef_threshold":
                    item.setValue(String.valueOf(setting.getHighCefThreshold()));
                    break;
                case "low_renewable_cef_threshold":
                    item.setValue(String.valueOf(setting.getLowCefThreshold()));
                    break;
                case "high_renewable_energy_ratio":
                    item.setValue(String.valueOf(setting.getHighRenewableRatio()));
                    break;
                case "medium_renewable_energy_ratio":
                    item.setValue(String.valueOf(setting.getMediumRenewableRatio()));
                    break;
                case "low_renewable_energy_ratio":
                    item.setValue(String.valueOf(setting.getLowRenewableRatio()));
                    break;
                default:
                    break;
            }
        }
    }

    public static RenewableEnergySetting getRenewableEnergySetting() {
        RenewableEnergySetting setting = null;
        try {
            // Returns null when the stub fails, after logging.
            setting = DcmStub.getRenewableEnergySetting();
        } catch (ConsoleStubException e) {
            AppLogger.error("Fail to get renewable energy setting from SDK: " + e.getMessage());
        }
        return setting;
    }

    public static void setRenewableEnergySetting(RenewableEnergySetting setting) {
        try {
            DcmStub.setRenewableEnergySetting(setting);
        } catch (ConsoleStubException e) {
            // The failure is logged and rethrown unchecked, so the caller learns the write did not
            // happen.
            AppLogger.error("Fail to set renewable energy setting to SDK: " + e.getMessage());
            throw new IllegalStateException("Fail to set renewable energy setting to SDK: " + e.getMessage(), e);
        }
    }

    public static Object analyzeServerConsolidation(AnalyzeServerConsolidationRequest reqData)
            throws ConsoleInternalException, ConsoleDbException, ConsoleSecurityException, ConsoleStubException, ConsoleIllegalArgumentException {
        // Prepares the data the same way as analyzeServerReplacement: all-datacenter projection,
        // copied arrays and a map of every stored record keyed by entity id.
        SustainabilityOverviewData allDcData = getAnnualCarbonEmissionTrending(-4);
        CarbonEmissionStats stats = allDcData.getStats();
        long[] annualProjection = stats.getAnnualProjection();
        long[] monthProjection = stats.getMonthProjection();
        if (monthProjection == null || annualProjection == null) {
            throw new ConsoleIllegalStateException(
                    ConsoleResource.getMessage("SUS_ERROR_NO_PROJECTION"),
                    ConsoleErrorCode.ERR_NO_PROJECTION);
        }

        long[] annualWhatIf = Arrays.copyOf(annualProjection, annualProjection.length);
        long[] monthWhatIf = Arrays.copyOf(monthProjection, monthProjection.length);

        PueCefData[] allPcd = loadPueCefData(null);
        if (allPcd == null) {
            throw new ConsoleNotSupportedException(
                    ConsoleResource.getMessage("SUS_ERROR_DC_NO_PUE"),
                    ConsoleErrorCode.ERR_NO_PUE);
        }

        Map<Integer, PueCefData> pcdMap = Arrays.stream(allPcd)
                .collect(Collectors.toMap(PueCefData::getEntityId, Function.identity()));

        EnergyAndEmissionDelta totalEnergyAndEmissionDelta = new EnergyAndEmissionDelta();
        for (ConsolidatedServer server : reqData.getServers()) {
            // Servers are applied in list order, each one's removal capped against the values the
            // previous servers left, so a month's consolidated emission cannot drop below zero.
            EnergyAndEmissionDelta energyAndEmissionDelta = whatifAdjust(
                    server.getDcId(), server.getRoomId(), reqData.getStartingMonth(),
                    server.getActiveIdlePower(), annualWhatIf, monthWhatIf, pcdMap,
                    WhatIfType.CONSOLIDATE);
            totalEnergyAndEmissionDelta.energyDelta += energyAndEmissionDelta.energyDelta;
            totalEnergyAndEmissionDelta.emissionDelta += energyAndEmissionDelta.emissionDelta;
        }

        stats.setAnnualProjectionWhatif(annualWhatIf);
        stats.setMonthProjectionWhatif(monthWhatIf);
        stats.setEnergyDeltaWhatif(totalEnergyAndEmissionDelta.energyDelta);
        stats.setEmissionDeltaWhatif(totalEnergyAndEmissionDelta.emissionDelta);

        return allDcData;
    }

    public static WhatifCalcParameter getWhatifCalcParameters(int id) throws ConsoleStubException {
        WhatifCalcParameter ret = new WhatifCalcParameter();

        OffsetDateTime today = OffsetDateTime.now().truncatedTo(ChronoUnit.DAYS);

        // The window starts three months before today, whatever the variable name says.
        OffsetDateTime oneMonthAgo = today.minusMonths(3);
        Date dateStart = Date.from(oneMonthAgo.toInstant());
        Date dateEnd = Date.from(today.toInstant());

        PtData[] pwrData = DcmStub.getMetricData(id, MetricType.IT_EQPMNT_PWR,
                AggregationLevel.SELF, dateStart, dateEnd, 24 * 3600).getQueryData();

        ret.setMaxITPwr(-1);
        ret.setMinITPwr(-1);
        ret.setAvgITPwr(-1);
        if (pwrData != null) {
            // Negative samples are excluded; if no samples remain, max, min and average stay -1,
            // and the average is rounded to a whole number.
            LongSummaryStatistics summary = Arrays.stream(pwrData).mapToLong(PtData::getValue64)
                    .filter(i -> i >= 0).summaryStatistics();
            if (summary.getCount() > 0) {
                ret.setMaxITPwr(summary.getMax());
                ret.setMinITPwr(summary.getMin());
                ret.setAvgITPwr(Math.round(summary.getAverage()));
            }
        }

        PueCefData[] allPcd = loadPueCefData(null);
        // The power figures are computed first, but the call still fails when no PUE/CEF records
        // are stored.
        if (allPcd == null) {
            throw new ConsoleNotSupportedException(
                    ConsoleResource.getMessage("SUS_ERROR_DC_NO_PUE"),
                    ConsoleErrorCode.ERR_NO_PUE);
        }

        Map<Integer, PueCefData> pcdMap = Arrays.stream(allPcd).collect(Collectors.toMap(PueCefData::getEntityId, Function.identity()));

        int[] dcIds;
        // A positive id is used as a single datacenter; any other id covers every datacenter
        // enumerated under parent -1.
        if (id > 0) {
            dcIds = new int[]{id};
        } else {
            dcIds = DcmStub.enumerateEntities(-1, EntityType.DATACENTER);
        }

        /*
            PUE values not above 0.9 and negative CEF values are treated as invalid
         */
        double minCef = Double.MAX_VALUE;
        double maxCef = -1;
        double minPue = Double.MAX_VALUE;
        double maxPue = -1;

        for (int dcId : dcIds) {
            List<Integer> rooms = new ArrayList<>(100);
            // -1 is put first so that, for each datacenter, the lookup with room -1 is checked
            // along with every real room.
            rooms.add(-1);
            for (int roomId : DcmStub.enumerateEntities(dcId, EntityType.ROOM)) {
                rooms.add(roomId);
            }
            for (int roomId : rooms) {
                double pue = SustainabilityUtil.getEffectivePue(dcId, roomId, pcdMap);
                double[][] cef = SustainabilityUtil.getEffectiveCefInKgPerKwh(dcId, roomId, pcdMap);

                if (pue > 0.9) {
                    minPue = Math.min(pue, minPue);
                    maxPue = Math.max(pue, maxPue);
                }

                if (cef != null) {
                    // Takes the smallest and largest value across every cell of the effective CEF
                    // table; an empty table leaves the running values as they were.
                    double minCef1 = Arrays.stream(cef).flatMapToDouble(x -> Arrays.stream(x)).min().orElse(Double.MAX_VALUE);
                    double maxCef1 = Arrays.stream(cef).flatMapToDouble(x -> Arrays.stream(x)).max().orElse(-1);

                    minCef = Math.min(minCef1, minCef);
                    maxCef = Math.max(maxCef1, maxCef);
                }
            }
        }

        // A single negative CEF anywhere makes minCef negative, and both bounds are then reported
        // as -1.
        if (minCef < Double.MAX_VALUE && maxCef >= 0 &&
                minCef >= 0 && maxCef < Double.MAX_VALUE) {
            ret.setMinCef(minCef);
            ret.setMaxCef(maxCef);
        } else {
            ret.setMinCef(-1);
            ret.setMaxCef(-1);
        }

        // Both PUE bounds are reported only when at least one value above 0.9 was seen; otherwise
        // both are -1.
        if (minPue < Double.MAX_VALUE && maxPue > 0.9 &&
                minPue > 0.9 && maxPue < Double.MAX_VALUE) {
            ret.setMinPue(minPue);
            ret.setMaxPue(maxPue);
        } else {
            ret.setMinPue(-1);
            ret.setMaxPue(-1);
        }


        return ret;
    }

    public static SustainabilityOverviewData whatifCalculate(WhatifCalcRequest reqData)
            throws ConsoleDbException, ConsoleSecurityException, ConsoleStubException, ConsoleIllegalArgumentException
    {
        // These lists are filled by fillProjection through getCarbonEmissionDataForWhatifCalculate
        // and are then walked day by day in whatifCalculateAdjust.
        List<PtData> dailyPowerProjection = new ArrayList<>(120);
        List<PtData> dailyEmissionProjection = new ArrayList<>(120);

        SustainabilityOverviewData dcData = getCarbonEmissionDataForWhatifCalculate(
                reqData.getDcId(), dailyPowerProjection, dailyEmissionProjection);
        CarbonEmissionStats stats = dcData.getStats();

        long[] annualProjection = stats.getAnnualProjection();
        long[] monthProjection = stats.getMonthProjection();
        if (monthProjection == null || annualProjection == null) {
            throw new ConsoleIllegalStateException(
                    ConsoleResource.getMessage("SUS_ERROR_NO_PROJECTION"),
                    ConsoleErrorCode.ERR_NO_PROJECTION);
        }

        // The adjustment writes into these copies, so the original projection stays in the
        // returned stats.
        long[] annualWhatIf = Arrays.copyOf(annualProjection, annualProjection.length);
        long[] monthWhatIf = Arrays.copyOf(monthProjection, monthProjection.length);

        PueCefData[] allPcd = loadPueCefData(null);
        if (allPcd == null) {
            throw new ConsoleNotSupportedException(
                    ConsoleResource.getMessage("SUS_ERROR_DC_NO_PUE"),
                    ConsoleErrorCode.ERR_NO_PUE);
        }

        Map<Integer, PueCefData> pcdMap = Arrays.stream(allPcd)
                .collect(Collectors.toMap(PueCefData::getEntityId, Function.identity()));

        WhatifCalculateAdjustParameter adjustParameter = new WhatifCalculateAdjustParameter(
            reqData.getDcId(), reqData.getEffectiveMonth(), reqData.getPue(), reqData.getCef(), reqData.getItPwr(),
            annualWhatIf, monthWhatIf, pcdMap, dailyPowerProjection, dailyEmissionProjection);

        EnergyAndEmissionDelta energyAndEmissionDelta = whatifCalculateAdjust(adjustParameter);

        stats.setAnnualProjectionWhatif(annualWhatIf);
        stats.setMonthProjectionWhatif(monthWhatIf);
        stats.setEnergyDeltaWhatif(energyAndEmissionDelta.energyDelta);
        stats.setEmissionDeltaWhatif(energyAndEmissionDelta.emissionDelta);

        return dcData;
    }

    /**
     * Adjust projection according to the what-if calculation parameters. The
     * adjustment applies from startAdjustMonth of the current year onwards.
     * If no IT power is given, only the PUE change is counted in the energy delta.
     *
     * @param param all paramters for Whatif Calculate Adjust
     */
    private static EnergyAndEmissionDelta whatifCalculateAdjust(
            WhatifCalculateAdjustParameter param)
            throws ConsoleDbException, ConsoleSecurityException
    {
        double[] multipliers = null;

        double oldPue = SustainabilityUtil.getEffectivePue(param.dcId, -1, param.pcdMap);
        // A negative requested PUE keeps the datacenter's current effective PUE, taken with room
        // -1.
        double effectivePue = param.pue < 0 ? oldPue : param.pue;

        // A negative CEF keeps the stored CEF, with monthly multipliers recomputed at the chosen
        // PUE; otherwise every month gets PUE times CEF, for example 1.5 * 0.4 = 0.6.
        if (param.cef < 0) {
            multipliers = SustainabilityUtil.getEffectiveAverageEmissionMultiplierWithFixedPue(
                    param.dcId, -1, param.pcdMap, effectivePue);
        } else {
            multipliers = new double[12];
            for (int i = 0; i < 12; i++) {
                multipliers[i] = effectivePue * param.cef;
            }
        }

        if (multipliers == null) {
            throw new ConsoleNotSupportedException(
                    ConsoleResource.getMessage("SUS_ERROR_WHATIF_CALCULATE_NO_CEF"),
                    ConsoleErrorCode.ERR_NO_CEF);
        }

        OffsetDateTime today = OffsetDateTime.now().truncatedTo(ChronoUnit.DAYS);
        OffsetDateTime annualStartingDate = SustainabilityUtil.getAnnualStartingDate(today);
        // get the starting year and month of the array, Java's month start from 1
        int arrayStartingYear = annualStartingDate.getYear();
        int arrayStartingMonth = annualStartingDate.getMonthValue();

        double totalEnergyDeltaWh = 0;
        // Per-month emission changes, indexed the same way as the what-if arrays, starting at the
        // annual start month.
        long[] monthEmissionDeltaG = new long[param.monthWhatIf.length];

        Iterator<PtData> emissionProjectionIt = param.dailyEmissionProjection.iterator();
        Iterator<PtData> powerProjectionIt = param.dailyPowerProjection.iterator();

        // Walks the two daily lists in step and stops at the end of the shorter one, so they must
        // hold the same days in the same order.
        while (emissionProjectionIt.hasNext() && powerProjectionIt.hasNext()) {
            PtData dailyEmissionProjected = emissionProjectionIt.next();
            PtData dailyPowerProjected = powerProjectionIt.next();
            // the timestamp is in midnight
            // minus one minute to get the last energy consuming time
            OffsetDateTime dataDate = OffsetDateTime.ofInstant(
                    new Date(dailyPowerProjected.getTime().getTime() - 60000L).toInstant(),
                    ZoneId.systemDefault());
            int dataYear = dataDate.getYear();
            int dataMonth = dataDate.getMonthValue();

            // Offset from the annual start: start month 4 of year Y and data in month 1 of Y+1
            // give 12 + 1 - 4 = 9.
            int offsetIndexInArray = ((dataYear - arrayStartingYear) * 12 + dataMonth - arrayStartingMonth);
            // Stops at the first point beyond the arrays, and any points after it are not looked
            // at.
            if (offsetIndexInArray >= monthEmissionDeltaG.length) {
                AppLogger.warn("There are too many projection data, ignore them. The data datetime is "
                        + dailyPowerProjected);
                break;
            }

            // check if the day < startAdjustMonth
            if (dataYear < today.getYear() ||
                    (dataYear == today.getYear() && dataMonth < param.startAdjustMonth)) {
                // the day < startAdjustDate, continue
                continue;
            }

            long itPwrValueWatt = dailyPowerProjected.getValue64();
            // A given IT power (0 or more) replaces the projected daily power; for example, 800
            // against a projected 1000 at PUE 1.5 adds (800 - 1000) * 24 * 1.5 = -7200. When the
            // projection is 0 or less, the whole new value is counted.
            if (param.itPwr >= 0) {
                itPwrValueWatt = param.itPwr;
                if (dailyPowerProjected.getValue64() > 0L)
                    totalEnergyDeltaWh += (itPwrValueWatt - dailyPowerProjected.getValue64())
                            * 24L * effectivePue;
                else
                    totalEnergyDeltaWh += itPwrValueWatt * 24L * effectivePue;
            } else {
                // only calculate pue
                if (param.pue > 0.9) {
                    // With no power override, energy changes only by the PUE difference, and only
                    // when the requested PUE is above 0.9: 1000 * 24 * (1.4 - 1.5) = -2400.
                    if (dailyPowerProjected.getValue64() > 0L)
                        totalEnergyDeltaWh += dailyPowerProjected.getValue64()
                                * 24L * (param.pue - oldPue);
                }
            }

            // Applies only without an override, when the projected power is negative; that day
            // adds nothing to the emission change.
            if (itPwrValueWatt < 0) {
                // no need to calculate delta for power <0
                continue;
            }

            int monthIndex = dataMonth - 1;
            // Multipliers are indexed by calendar month; 800 * 24 * 0.6 gives 11520.
            long emissionValueG = Math.round(itPwrValueWatt * 24L * multipliers[monthIndex]);

            // The day's change is the new emission minus the projected emission, or the whole new
            // value when the projection is 0 or less.
            if (dailyEmissionProjected.getValue64() > 0L)
                monthEmissionDeltaG[offsetIndexInArray] += (emissionValueG
                        - dailyEmissionProjected.getValue64());
            else
                monthEmissionDeltaG[offsetIndexInArray] += emissionValueG;
        }

        long annualDeltaAccumulator = 0L;
        long totalDeltaAccumulator = 0L;

        // Applies the monthly changes and builds the annual running change, reset every 12
        // entries; monthly changes 0, -100, -50 shift the annual values by 0, -100, -150.
        for (int i = 0; i < param.monthWhatIf.length; i++) {
            if (i % 12 == 0) {
                // new year started, reset annual delta
                annualDeltaAccumulator = 0L;
            }

            param.monthWhatIf[i] += monthEmissionDeltaG[i];
            annualDeltaAccumulator += monthEmissionDeltaG[i];
            totalDeltaAccumulator += monthEmissionDeltaG[i];
            param.annualWhatIf[i] += annualDeltaAccumulator;
        }

        EnergyAndEmissionDelta energyAndEmissionDelta = new EnergyAndEmissionDelta();
        energyAndEmissionDelta.emissionDelta = totalDeltaAccumulator;
        // Energy is summed as a double and rounded once at the end.
        energyAndEmissionDelta.energyDelta = Math.round(totalEnergyDeltaWh);

        return energyAndEmissionDelta;
    }

    public static List<CefRegion> loadCefRefRegion() throws ConsoleDbException {
        return DatabaseAccess.loadCefRefRegion();
    }

    public static double[][] loadCefRef(int id) throws ConsoleDbException {
        TimeZone tz = TimeZone.getDefault();
        // Offset of the default time zone at this instant, daylight saving included; toHours
        // truncates, so a +5:30 zone is treated as +5.
        int x = tz.getOffset(new Date().getTime());

        int hourOffset = (int) TimeUnit.MILLISECONDS.toHours(x);

        double[][] cefUtc = DatabaseAccess.loadCefRef(id);
        // No stored reference for the id gives null instead of a shifted table.
        if (cefUtc == null)
            return null;

        // shift the hourly UTC values into the local time zone
        double[][] cefLocalTimeZone = new double[12][24];
        for (int i = 0; i < cefLocalTimeZone.length && i < cefUtc.length; i++) {
            for (int j = 0; j < cefLocalTimeZone[i].length && j < cefUtc[i].length; j++) {
                // Local hour j takes UTC hour (24 - offset + j) mod 24: at +8, local hour 0 reads
                // UTC hour 16, and at -5 it reads UTC hour 5. The result is always 12 by 24, with
                // 0 in any cell the source does not reach.
                cefLocalTimeZone[i][j] = cefUtc[i][(24 - hourOffset + j) % 24];
            }
        }

        return cefLocalTimeZone;
    }
}
