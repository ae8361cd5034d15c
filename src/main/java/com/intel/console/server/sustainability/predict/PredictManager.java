/*
 * Keeps the latest prediction result for each entity and refreshes it by training and predicting
 * for the whole system, every datacenter and every logical group. After each run it checks
 * carbon-emission thresholds and raises console warning events for each real or projected month or
 * year over the configured limit. Readers go through getPredictResultInternal. It stores a Running
 * placeholder and starts a background thread when no result exists or a rerun is due, so a request
 * never waits for training. resultMap is shared by the scheduler thread, background threads and
 * request threads, and is guarded by its own monitor.
 */
package com.intel.console.server.sustainability.predict;

import com.intel.console.server.bean.event.ConsoleCustomEventData;
import com.intel.console.server.bean.sustainability.CarbonEmissionStats;
import com.intel.console.server.bean.sustainability.SustainabilityOverviewData;
import com.intel.console.server.dataAccess.DataAccessUtil;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.event.CustomizedPredefinedEventType;
import com.intel.console.server.event.EventReqHandler;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.sustainability.SustainabilityHandler;
import com.intel.console.server.sustainability.predict.PredictResult.PredictResultCode;
import com.intel.dcm.api.constants.ConditionOperator;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.helpers.PtData;
import com.intel.dcm.global.DcmThread;
import com.intel.dcm.intf.plugin.helpers.SeverityLevel;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

public class PredictManager {
    private static PredictManager                           instance     = null;
    /**
     * Latest result per entity id. In this class it is read and written only inside synchronized
     * (resultMap); a Running entry means a background run for that entity has been started and has
     * not stored its result yet.
     */
    HashMap<Integer, PredictResult>                         resultMap    = new HashMap<Integer, PredictResult>();

    private PredictManager() {
    }

    /**
     * The class lock makes concurrent first callers share a single instance.
     */
    public static synchronized PredictManager getInstance() {
        if (instance == null) {
            instance = new PredictManager();
        }
        return instance;
    }

    /**
     * Processes the whole-system id first, then every datacenter and logical group returned by
     * enumerating from -1, all in turn on the calling thread.
     */
    public void runTrainingAndPredict() {
        try {
            ArrayList<Integer> entityIds = new ArrayList<Integer>();
            // add whole system
            entityIds.add(-4);
            // add all datacenters
            int[] allDcIds = DcmStub.enumerateEntities(-1, EntityType.DATACENTER);
            for(int one : allDcIds) {
                entityIds.add(one);
            }
            // add all logical group
            int[] allLgIds = DcmStub.enumerateEntities(-1, EntityType.LOGICAL_GROUP);
            for(int one : allLgIds) {
                entityIds.add(one);
            }

            // runTrainingAndPredictForOne catches its own failures, so one failing entity does not
            // stop the ones after it.
            for(int one : entityIds) {
                runTrainingAndPredictForOne(one);
            }
        } catch (Throwable t) {
            // Only a failure while enumerating entities ends up here, and it skips the whole
            // batch.
            t.printStackTrace();
            String errmsg = "Run PredictManager.runTrainingAndPredict() failed with exception:" + t;
            AppLogger.error(errmsg, t);
        }
    }

    /**
     * Looks up this entity's monthly and annual threshold events among all custom events and
     * checks both the real and the projected series against each one that is configured. Any
     * failure, including a start date that does not parse as an ISO date, is logged and ends the
     * check for this entity.
     */
    private void evaluateCarbonEmissionThreshold(int entityId) {
        try {
            Hashtable<Integer, ConsoleCustomEventData> map = DatabaseAccess.getInstance()
                    .getCustomEvents();
            if (map.size() == 0) {
                // the user does NOT set threshold event, return directly.
                return;
            }

            ConsoleCustomEventData ceAnnual = null;
            ConsoleCustomEventData ceMonth = null;
            // If several events of the same type match this entity, the last one met while
            // iterating the table is used.
            for (ConsoleCustomEventData one : map.values()) {
                if (one.getEntityId() == entityId) {
                    if (one.getEventType().equalsIgnoreCase("CARBON_EMISSION_ANNUAL")) {
                        ceAnnual = one;
                    }
                    if (one.getEventType().equalsIgnoreCase("CARBON_EMISSION_MONTH")) {
                        ceMonth = one;
                    }
                }
            }

            // get the real emission data and the projection data
            SustainabilityOverviewData data = SustainabilityHandler.getCarbonEmissionData(entityId,
                    true, false, true, false);
            CarbonEmissionStats stats = data.getStats();
            // Index i of every series below is dated startDate plus i months in sendEvent.
            LocalDate startDate = LocalDate.parse(stats.getStartingDate());
            if (ceMonth != null) {
                long[] msReal = stats.getMonthEmission();
                long[] msPredict = stats.getMonthProjection();
                // Real data is checked before the projection, so real events are sent first.
                sendEvent(entityId, true, false, ceMonth, startDate, msReal);
                sendEvent(entityId, true, true, ceMonth, startDate, msPredict);
            }
            if (ceAnnual != null) {
                long[] msReal = stats.getAnnualEmission();
                long[] msPredict = stats.getAnnualProjection();
                sendEvent(entityId, false, false, ceAnnual, startDate, msReal);
                sendEvent(entityId, false, true, ceAnnual, startDate, msPredict);
            }
            return;
        } catch (Throwable t) {
            t.printStackTrace();
            String errmsg = "Run PredictManager.evaluateCarbonEmissionThreshold(entityId="
                    + entityId + ") failed with exception:" + t;
            AppLogger.error(errmsg, t);
            return;
        }
    }

    // isMonth: true for month, false for year
    // isPredict: true for predict, false for real data
    private void sendEvent(int entityId, boolean isMonth, boolean isPredict,
            ConsoleCustomEventData ceMonth, LocalDate startDate, long[] msReal) {
        // A missing or empty series sends no event.
        if (msReal == null || msReal.length == 0) {
            return;
        }

        CustomizedPredefinedEventType type = isPredict
                ? CustomizedPredefinedEventType.CARBON_EMISSION_PROJECTION
                : CustomizedPredefinedEventType.CARBON_EMISSION;
        // The series values are compared in grams. A threshold of 5 tons becomes 5,000,000, and a
        // value of 6,200,000 exceeds it.
        long gPerTon = 1000000;
        long threshold = ceMonth.getThreshold() * gPerTon; // the configured threshold is in ton
        // we should check every months Values with the threshold
        for (int i = 0; i < msReal.length; i++) {
            long value = msReal[i];
            // The comparison is strict, so a value exactly equal to the threshold sends nothing.
            if (value > threshold) {
                String thresholdWithUnit = DataAccessUtil.getWeightByUnitTon(threshold / gPerTon,
                        true, ceMonth.getEventDescription()); // ton
                // Integer division truncates for display, so 6,200,000 is shown as 6 tons.
                String valueWithUnit = DataAccessUtil.getWeightByUnitTon(value / gPerTon, true);

                // For example, index 2 gives the month two months after the start month, formatted
                // as yyyy-MM.
                LocalDate date = startDate.plus(i, ChronoUnit.MONTHS);
                String dateStr = date.format(DateTimeFormatter.ofPattern("yyyy-MM"));
                try {
                    String msg = "";
                    if (isMonth) {
                        if (isPredict) {
                            msg = "The carbon emission for month (" + dateStr + ") will be "
                                    + valueWithUnit + ", which is greater than the threshold of "
                                    + thresholdWithUnit + ".";
                        } else {
                            msg = "The carbon emission for month (" + dateStr + ") is "
                                    + valueWithUnit + ", which is greater than the threshold of "
                                    + thresholdWithUnit + ".";
                        }
                    } else {
                        if (isPredict) {
                            msg = "The annual carbon emission will be " + valueWithUnit + " in "
                                    + dateStr + ", which is greater than the threshold of "
                                    + thresholdWithUnit + ".";
                        } else {
                            msg = "The annual carbon emission is " + valueWithUnit + " in " + dateStr
                                    + ", which is greater than the threshold of " + thresholdWithUnit
                                    + ".";
                        }
                    }

                    // The value and threshold are passed as their gram amounts divided by 1000 and
                    // cast to int. For example, 6,200,000 becomes 6200 and 5,000,000 becomes 5000.
                    EventReqHandler.sendConsoleCustomEvent(entityId, type.toString(),
                            SeverityLevel.WARNING, type.get_value(), new Date(), msg,
                            (int) (value / 1000), ConditionOperator.GREATER_THAN.getValue(),
                            (int) (threshold / 1000));
                    if (!isMonth) {
                        // annual only reports the first value that exceeds the threshold
                        break;
                    }
                } catch (Throwable t) {
                    // A failed send is logged and the loop goes on. In annual mode the break is
                    // then skipped, so a later index may still be reported.
                    t.printStackTrace();
                    String errmsg = "Run PredictManager.sendEvent(isMonth=" + isMonth
                            + ",isPredict=" + isPredict + ",date=" + date
                            + ") failed with exception:" + t;
                    AppLogger.error(errmsg, t);
                }
            }
        }
    }

    /**
     * The manager lock makes scheduled and on-demand runs for any entity train one at a time. The
     * stored result replaces a Running placeholder. Thresholds are evaluated after both the
     * enabled and the disabled branch, but not after a failure.
     */
    public synchronized void runTrainingAndPredictForOne(int entityId) {
        try {
            if (PredictDataUtil.isPredictEnabled()) {
                // map contains latestDate and datas
                HashMap<String, Object> map = PredictDataUtil.getEntityData(entityId);
                // Both keys are read from the map that getEntityData returns; a missing or wrongly
                // typed value fails here and is handled by the catch below.
                Date latestDate = (Date) map.get("latestDate");
                @SuppressWarnings("unchecked")
                ArrayList<Long> datas = (ArrayList<Long>) map.get("datas");

                PredictByEntity instance = new PredictByEntity();
                PredictResult result = instance.runTrainingAndPredict(entityId, datas, latestDate);
                // put result into resultMap
                synchronized (resultMap) {
                    resultMap.put(entityId, result);
                }

                evaluateCarbonEmissionThreshold(entityId);
                return;
            } else {
                PredictResult result = new PredictResult();
                result.setEntityId(entityId);
                result.setResultCode(PredictResultCode.NoResultWithDisable);
                synchronized (resultMap) {
                    resultMap.put(entityId, result);
                }
                evaluateCarbonEmissionThreshold(entityId);
                return;
            }
        } catch (Throwable t) {
            t.printStackTrace();
            String errmsg = "Run PredictManager.runTrainingAndPredictForOne(entityId=" + entityId
                    + ") failed with exception:" + t;
            AppLogger.error(errmsg, t);

            // put exception result into resultMap, too.
            PredictResult result = new PredictResult();
            result.setResultCode(PredictResultCode.NoResultWithInternalError);
            result.setEntityId(entityId);
            synchronized (resultMap) {
                resultMap.put(entityId, result);
            }
            return;
        }
    }

    /**
     * A rerun may be started here. If the stored or new result is Running, evaluation is skipped
     * because the background run evaluates thresholds when it finishes. Otherwise the check runs
     * on the caller's thread.
     */
    public void evaluateCarbonEmissionThresholdIfNeed(int entityId) {
        PredictResult ret = getPredictResultInternal(entityId, true);
        if (ret.getResultCode() != PredictResultCode.Running) {
            // run the evaluateCarbonEmissionThreshold() in this thread
            evaluateCarbonEmissionThreshold(entityId);
        }
    }

    /**
     * Starts a new DcmThread for every call. Because runTrainingAndPredictForOne is synchronized,
     * these threads wait for each other on the manager instance.
     */
    private void runInAnotherThread(int entityId) {
        class PredictRunThread implements Runnable {
            @Override
            public void run() {
                try {
                    PredictManager.getInstance().runTrainingAndPredictForOne(entityId);
                } catch (Throwable t) {
                    t.printStackTrace();
                    String errmsg = "PredictManager.runInAnotherThread(entityId=" + entityId
                            + ") failed with exception:" + t;
                    AppLogger.error(errmsg, t);
                }
            }
        }

        PredictRunThread cleaner = new PredictRunThread();
        DcmThread cleanupThread = new DcmThread(cleaner,
                "DCM sustainability online training thread for entityId=" + entityId);
        cleanupThread.start();
    }

    /**
     * For a Normal result, trims the data to the first predictNextNDays points. The trimmed array
     * is set on a copy of the cached result, so later callers still get the full series. A
     * negative predictNextNDays throws NegativeArraySizeException.
     */
    public PredictResult getPredictResult(int entityId, int predictNextNDays,
    		boolean projectionIncludeReRun) {
        PredictResult ret = getPredictResultInternal(entityId, projectionIncludeReRun);

        if (ret.getResultCode() == PredictResultCode.Normal) {
            // trim ret.PtData into required days and assign them into a copy of ret
            PtData[] datas = ret.getDatas();
            // When predictNextNDays is at least the length, the cached object itself is returned.
            // For example, 30 points and a request for 7 give a copy holding the first 7.
            if (predictNextNDays < datas.length) {
                PtData[] datasResp = new PtData[predictNextNDays];
                for (int i = 0; i < predictNextNDays; i++) {
                    datasResp[i] = datas[i];
                }
                PredictResult trimmed = new PredictResult();
                trimmed.setResultCode(ret.getResultCode());
                trimmed.setResultModel(ret.getResultModel());
                trimmed.setInputLength(ret.getInputLength());
                trimmed.setTimeUsed(ret.getTimeUsed());
                trimmed.setTimeRun(ret.getTimeRun());
                trimmed.setEntityId(ret.getEntityId());
                trimmed.setDatas(datasResp);
                ret = trimmed;
            }
        }

        return ret;
    }

    /**
     * A new run starts when there is no entry, or when projectionIncludeReRun is set and the entry
     * is an internal error or was disabled and is now enabled. Any other entry, including Running,
     * is returned as it is.
     */
    private PredictResult getPredictResultInternal(int entityId, boolean projectionIncludeReRun) {
        PredictResult ret;
        synchronized (resultMap) {
            // without projectionIncludeReRun, an existing result is returned as it is
            ret = resultMap.get(entityId);
            // The check and the Running put happen under one lock, so concurrent callers see the
            // placeholder and start no second thread for the same entity.
            if (ret == null
                    || (projectionIncludeReRun && (isDisableToEnable(ret) || ret.getResultCode() == PredictResultCode.NoResultWithInternalError))) {
                ret = new PredictResult();
                ret.setResultCode(PredictResultCode.Running);
                ret.setEntityId(entityId);
                resultMap.put(entityId, ret);
                runInAnotherThread(entityId);
            }
        }
        return ret;
    }

    /**
     * True only when the stored result was produced while prediction was disabled and prediction
     * is now enabled. An error while checking is logged and counts as not enabled, so no rerun
     * starts.
     */
    private boolean isDisableToEnable(PredictResult ret) {
        if (ret == null) {
            return false;
        }

        if (ret.getResultCode() == PredictResultCode.NoResultWithDisable) {
            try {
                if (!PredictDataUtil.isPredictEnabled()) {
                    return false;
                }
                // has been enabled.
                return true;
            } catch (Throwable t) {
                t.printStackTrace();
                AppLogger.error("Failed to isDisableToEnable(ret=" + ret + ") with t=" + t, t);
                return false;
            }
        }
        return false;
    }
}
