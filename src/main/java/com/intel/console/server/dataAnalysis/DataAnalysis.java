/*
 * Runs a background scan of every node to find servers and blades with low utilization, stores
 * what it finds, and serves the stored results back with names, paths and carbon estimates.
 * analyzeLowUtilizationServer queues an AnalyzeTask on a single-thread executor. The task scores
 * each server's utilization and lists those with a non-negative score as low utilization servers.
 * For the rest it looks for a daily power cycle with idle hours. Progress, running and cancel
 * state sit in static atomics shared by the worker and the request threads, and getLusPattern
 * either reports progress or reads, filters, enriches and sorts the stored results.
 */
package com.intel.console.server.dataAnalysis;

import com.intel.console.server.bean.dataMining.LowUtilizationServer;
import com.intel.console.server.bean.dataMining.PowerPattern;
import com.intel.console.server.bean.dataMining.UtilAnalysisResponse;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.dcModeling.EntityFullPath;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.DeviceType;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.sustainability.SustainabilityHandler;
import com.intel.dcm.api.constants.AggregationLevel;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.GlobalProperty;
import com.intel.dcm.api.constants.QueryType;
import com.intel.dcm.api.helpers.EntityDetailedInfo;
import com.intel.dcm.api.helpers.EnumerationData;
import com.intel.dcm.api.helpers.PtData;
import com.intel.dcm.api.helpers.PueCefData;
import com.intel.dcm.api.helpers.UtilizationMetric;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.DoubleSummaryStatistics;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class DataAnalysis {
    private static final String AVG_POWER_CAPABILITY = "power monitoring";
    private static final String INS_POWER_CAPABILITY = "instant power monitoring";
    private static AtomicInteger progress = new AtomicInteger(0); //0% - 100%
    /**
     * Set by compareAndSet when a run is queued and cleared by the task on each of its normal
     * return paths; getLusPattern uses it to choose between a progress reply and the stored
     * results.
     */
    private static AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * The task checks this once per node, so a cancel takes effect after the current node and
     * skips the database update.
     */
    private static AtomicBoolean isCanceled = new AtomicBoolean(false);
    /**
     * With a single worker thread, runs never overlap, and isRunning keeps a second run from being
     * queued.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Performs one full scan, collecting results in local lists and writing them to the database
     * only at the end, so a cancelled or aborted run leaves the previous results in place.
     */
    private static class AnalyzeTask implements Runnable
    {
        private int powerDataGranularity;

        /**
         * Runs on the thread that calls analyzeLowUtilizationServer, so the granularity is read
         * before the task is queued; a value that fails to parse also leaves -1.
         */
        public AnalyzeTask() {
            try {
                String prop = DcmStub.getGlobalProperty(GlobalProperty.NODE_POWER_MEASUREMENT_GRANULARITY);
                if (prop == null) {
                    this.powerDataGranularity = -1; //no power collecting, no evaluation can be done
                }
                else {
                    this.powerDataGranularity = Integer.parseInt(prop);
                }
            } catch (Exception e) {
                AppLogger.error("Fail to get NODE_POWER_MEASUREMENT_GRANULARITY" + e.getMessage());
                this.powerDataGranularity = -1; //no power collecting, no evaluation can be done
            }
        }

        @Override
        public void run() {
            Thread.currentThread().setName("Analyze low utiliation servers");
            // Ending here still sets progress to 100 and clears isRunning, so pollers see the run
            // as finished even though nothing was analyzed or stored.
            if (powerDataGranularity == -1)
            {
                progress.set(100);
                DataAnalysis.isRunning.set(false);
                return;
            }
            ArrayList<LowUtilizationServer> servers = new ArrayList<LowUtilizationServer>();
            ArrayList<PowerPattern> patterns = new ArrayList<PowerPattern>();
            EntityDetailedInfo[] nodes = null;
            try {
                nodes = DcmStub.enumerateEntitiesWithDetails(-1, EntityType.NODE);
            }
            catch (ConsoleStubException e) {}

            // A stub failure leaves nodes null and ends the run the same way, without touching the
            // stored results.
            if (nodes == null) {
                progress.set(100);
                DataAnalysis.isRunning.set(false);
                return;
            }
            for (int i = 0; i < nodes.length; ++i) {
                if (isCanceled.get()) {
                    progress.set(100);
                    DataAnalysis.isRunning.set(false);
                    return;
                }
                // Progress is the share of nodes already visited, using integer division: index 10
                // of 50 nodes gives 100*10/50 = 20.
                progress.set(100 * i / nodes.length);
                try {
                    Property[] props = nodes[i].getEntityProperty();
                    boolean isServer = false;
                    String name = null;
                    String caps = null;
                    // Reads the name, capabilities and device type from the node's properties,
                    // stopping as soon as all three have been found.
                    for (int j = 0; j < props.length; ++j) {
                        if (props[j].getName() == EntityProperty.NAME) {
                            name = props[j].getValue();
                            if (isServer && caps != null) {
                                break;
                            }
                        }
                        if (props[j].getName() == EntityProperty.CAPABILITIES) {
                            caps = props[j].getValue();
                            if (isServer && name != null) {
                                break;
                            }
                        }
                        if (props[j].getName() == EntityProperty.DEVICE_TYPE && (props[j].getValue().compareTo(DeviceType.Server.name()) == 0 || props[j].getValue().compareTo(DeviceType.Blade.name()) == 0)) {
                            //Console now only deal with SERVER and BLADE for low utilization issue
                            isServer = true;
                            if (name != null && caps != null) {
                                break;
                            }
                        }
                    }
                    if (!isServer) {
                        continue;
                    }
                    //check active idle power estimation
                    int activeIdlePwr = -1;
                    try {
                        // Servers without an active idle power estimate are skipped, because both
                        // the weekly saving and the idle-hour pattern are computed from it.
                        activeIdlePwr = DcmStub.getActiveIdlePowerEstimation(nodes[i].getEntityId());
                    }
                    catch (ConsoleStubException e) {}
                    if (activeIdlePwr == -1) { //no active idle power estimation yet
                        continue;
                    }
                    UtilizationMetric[] metrics = null;
                    try {
                        int[] tmp = new int[1];
                        tmp[0] = nodes[i].getEntityId();
                        // Requests metrics for this single node at the 0.99 percentile; fewer than
                        // 200 samples is too little history to score, so the node is skipped.
                        metrics = DcmStub.getUtilizationMetrics(tmp, LowUtilizationServerEvaluator.PERCENTAGE);
                    }
                    catch (ConsoleStubException e) {
                        continue;
                    }
                    if (metrics == null || metrics.length == 0 || metrics[0].getSampleNumber() < LowUtilizationServerEvaluator.MINIUM_SAMPLE_POINT_NUM)
                    {
                        continue;
                    }
                    LowUtilizationServerEvaluator luse = new LowUtilizationServerEvaluator(activeIdlePwr, metrics[0].getAverageUtil(), metrics[0].getPercentileUtil());
                    // Example: an average of 0.05 and a percentile value of 0.08 give
                    // (0.10-0.05)*0.5 + (0.15-0.08)*0.5 = 0.06, so the server is listed; a score
                    // of exactly 0 is listed too.
                    double score = luse.evaluate();
                    // A negative score means the server is busier than the thresholds, but it may
                    // still have a daily cycle with idle hours worth reporting as a power pattern.
                    if (score < 0) {
                        try {
                            PtData[] pd = null;
                            // Instant power readings are preferred when a node has both
                            // capabilities; a node with neither is skipped.
                            if (DcModel.hasCapability(caps, INS_POWER_CAPABILITY))
                            {
                                pd = getPwrData(powerDataGranularity, QueryType.INS_PWR, nodes[i].getEntityId());
                            }
                            else if (DcModel.hasCapability(caps, AVG_POWER_CAPABILITY))
                            {
                                pd = getPwrData(powerDataGranularity, QueryType.AVG_PWR, nodes[i].getEntityId());
                            }
                            else
                            {
                                continue;
                            }
                            if (pd == null)
                            {
                                continue;
                            }
                            // The evaluator throws when the data is too short or too noisy, and
                            // the catch below then skips the node without logging.
                            UtilPatternEvaluator upe = new UtilPatternEvaluator(powerDataGranularity, pd, activeIdlePwr);
                            // Only patterns with at least one idle hour are kept; a pattern score
                            // of zero or less leaves idle hours at 0.
                            if (upe.getIdleHours() > 0) {
                                PowerPattern pattern = new PowerPattern();
                                pattern.setEntityId(nodes[i].getEntityId());
                                pattern.setPattern(upe.getDailyPattern());
                                pattern.setScore(upe.getPatternScore());
                                patterns.add(pattern);
                            }
                        } catch (Exception e) {
                        }
                        // Servers handled in this branch never fall through into the low
                        // utilization list.
                        continue;
                    }
                    LowUtilizationServer lus = new LowUtilizationServer();
                    lus.setEntityId(nodes[i].getEntityId());
                    lus.setEstimatedActiveIdlePower(luse.getActiveIdlePwrEstimated());
                    // Utilization fractions are multiplied by 100 before storing, so 0.05 becomes
                    // 5.
                    lus.setEstimatedAverageUtilization(luse.getAvgUtilizationEstimated() * 100);
                    lus.setEstimatedDistributionUtilization(luse.getPercentileUtilizationEstimated() * 100);
                    // The weekly saving is stored rounded as a string: an estimate of 100 gives
                    // 16.8, stored as "17", and fillCarbonEmissions parses it back.
                    lus.setPotentialEnergySave(formatDouble(luse.getPotentialSavingInkWhrPerWeek()));
                    lus.setScore(score);
                    servers.add(lus);
                } catch (Exception e) {
                    // A failure on one node is logged and the scan continues with the next.
                    AppLogger.error(e.getMessage());
                }

            }
            try {
                // Old results are deleted before the new ones are saved; if the delete fails it is
                // only logged, and the save is still attempted.
                DatabaseAccess.getInstance().delLowUtilServers();
            }
            catch (ConsoleDbException e) {
                AppLogger.error(e.getMessage());
            }
            try {
                DatabaseAccess.getInstance().saveLowUtilServers(servers, patterns);
            }
            catch (ConsoleDbException e) {
                AppLogger.error(e.getMessage());
            }
            // isRunning is cleared only after the save, so a caller that sees the run as finished
            // reads the new results.
            progress.set(100);
            DataAnalysis.isRunning.set(false);
        }
    }

    /**
     * Starts a run unless one is already active; compareAndSet lets at most one of several
     * concurrent calls start it, and the cancel flag and progress are reset before queueing so a
     * stale cancel cannot stop the new run.
     */
    public static void analyzeLowUtilizationServer() {
        if (isRunning.compareAndSet(false, true)) {
            isCanceled.set(false);
            progress.set(0);
            executor.submit(new AnalyzeTask());
        }
    }

    /**
     * Ignored when no run is active, so a cancel cannot carry over into a later run.
     */
    public static void cancelTask() {
        if (isRunning.get()) {
            isCanceled.set(true);
        }
    }

    /**
     * Result type 2 means a run is active and carries only progress, 1 means nothing is stored,
     * and 0 returns the stored results.
     */
    public static UtilAnalysisResponse getLusPattern() throws ConsoleDbException {
        UtilAnalysisResponse response = null;
        if (isRunning.get()) {
            response = new UtilAnalysisResponse();
            response.setResultType(2);
            response.setProgress(progress.get());
            response.setLowUtilizationServer(new LowUtilizationServer[0]);
        }
        else
        {
            response = DatabaseAccess.getInstance().getLowUtilServers();
            if (response == null) {
                response = new UtilAnalysisResponse();
                response.setResultType(1);
                response.setLowUtilizationServer(new LowUtilizationServer[0]);
                response.setPowerPattern(new PowerPattern[0]);
            }
            else
            {
                response = DatabaseAccess.getInstance().getLowUtilServers();
                response.setResultType(0);
                ArrayList<LowUtilizationServer> servers = new ArrayList<LowUtilizationServer>();
                for(LowUtilizationServer server: response.getLowUtilizationServer()) {
                    try {
                        //remove deleted servers
                        EntityFullPath entityFullPath = DcModel.getFullPath(server.getEntityId());
                        // A ConsoleStubException from either the path or the name lookup drops the
                        // entry; the full path is the parent path string followed by the name.
                        server.setName(getName(server.getEntityId()));
                        server.setFullPath(entityFullPath.pathString + server.getName());
                        server.setEntityPath(entityFullPath.entityPath);
                        servers.add(server);
                    } catch (ConsoleStubException e) {
                    }
                }

                //calculate the carbon emissions associated to each server
                fillCarbonEmissions(servers);

                LowUtilizationServer[] luss=servers.toArray(new LowUtilizationServer[0]);
                // Sorts by score with the highest first: the comparator returns 1 when the second
                // score is larger.
                Arrays.sort(luss, new Comparator<LowUtilizationServer>() {
                    @Override
                    public int compare(LowUtilizationServer arg0, LowUtilizationServer arg1) {
                        double tmp = arg1.getScore() - arg0.getScore();
                        return (tmp == 0 ) ? 0 : ((tmp > 0) ? 1 : -1);
                    }
                });
                response.setLowUtilizationServer(luss);

                ArrayList<PowerPattern> patterns = new ArrayList<PowerPattern>();
                for(PowerPattern pattern: response.getPowerPattern()) {
                    try {
                        //remove deleted servers
                        EntityFullPath entityFullPath = DcModel.getFullPath(pattern.getEntityId());
                        pattern.setName(getName(pattern.getEntityId()));
                        pattern.setFullPath(entityFullPath.pathString + pattern.getName());
                        pattern.setEntityPath(entityFullPath.entityPath);
                        patterns.add(pattern);
                    } catch (ConsoleStubException e) {
                    }
                }
                PowerPattern[] pp=patterns.toArray(new PowerPattern[0]);
                Arrays.sort(pp, new Comparator<PowerPattern>() {
                    @Override
                    public int compare(PowerPattern arg0, PowerPattern arg1) {
                        //ascending order
                        return arg0.getIdleHours() - arg1.getIdleHours();
                    }
                });
                response.setPowerPattern(pp);
            }

        }

        return response;
    }

    /**
     * Loads PUE and carbon emission factor data in one call for every path entity of the servers
     * plus the global entry -2. Each server then gets the values of its nearest path entity that
     * has them, falling back to the global entry.
     */
    private static void fillCarbonEmissions(List<LowUtilizationServer> servers) {
        if (servers.size() == 0) {
            return;
        }

        HashSet<Integer> dcAndRoomIdSet = new HashSet<>();
        for (LowUtilizationServer server: servers)
        {
            Integer[] path = server.getEntityPath();
            if (path != null) {
                // Collects path entries from index 2 onward, which is the same range the
                // per-server loop below reads.
                for (int i = 2;i < path.length;i++) {
                    dcAndRoomIdSet.add(path[i]);
                }
            }
        }
        // The key -2 is read below as the global fallback for PUE and emission factor.
        dcAndRoomIdSet.add(-2);

        int[] dcAndRoomIdArray = dcAndRoomIdSet.stream().mapToInt(Integer::intValue).toArray();

        PueCefData[] pcdArray = SustainabilityHandler.loadPueCefData(dcAndRoomIdArray);
        Map<Integer, Double> pueMap = new HashMap<Integer, Double>();
        Map<Integer, DoubleSummaryStatistics> cefMap = new HashMap<Integer, DoubleSummaryStatistics>();

        for (PueCefData pcd: pcdArray) {
            // Only PUE values above 0.9 are kept, so an entity with a zero or unset PUE falls back
            // to its parent's value or the global value.
            if (pcd.getPue() > 0.9) {
                pueMap.put(pcd.getEntityId(), pcd.getPue());
            }

            if (pcd.getCef() != null && pcd.getMode() != null && pcd.getUnit() != null) {
                //calculate the effective min and max cef
                DoubleSummaryStatistics summary = Arrays.stream(pcd.getCef()).flatMapToDouble(Arrays::stream).summaryStatistics();
                cefMap.put(pcd.getEntityId(), summary);
            }
        }

        // -1 marks a missing global value; when the path has no value either, the checks below
        // leave the server's carbon fields unset.
        double globalPue = pueMap.getOrDefault(-2, -1.0);
        double globalMinCef = cefMap.containsKey(-2) ? cefMap.get(-2).getMin() : -1;
        double globalMaxCef = cefMap.containsKey(-2) ? cefMap.get(-2).getMax() : -1;

        for (LowUtilizationServer server: servers) {
            if (server.getPotentialEnergySave() == null) {
                continue;
            }

            // Parses the string produced by formatDouble and turns the weekly saving into a daily
            // one.
            double dailyEnergykwh = Double.parseDouble(server.getPotentialEnergySave()) / 7.0;
            double effectivePue = globalPue;
            double effectiveMinCef = globalMinCef;
            double effectiveMaxCef = globalMaxCef;

            Integer[] path = server.getEntityPath();
            if (path != null) {
                // The path lists the nearest parent first, so the loop walks from the top of the
                // tree down to index 2, and a nearer entry (a room) overwrites a farther one (its
                // data center).
                for (int i = path.length - 1; i >= 2; i--) {
                    Integer pathId = path[i];
                    if (pueMap.containsKey(pathId)) {
                        effectivePue = pueMap.get(pathId);
                    }

                    if (cefMap.containsKey(pathId)) {
                        effectiveMinCef = cefMap.get(pathId).getMin();
                        effectiveMaxCef = cefMap.get(pathId).getMax();
                    }
                }
            }

            if (effectivePue > 0.9) {
                server.setEffectivePue(effectivePue);
                // Both factor bounds must be positive; otherwise only the PUE is set.
                if (effectiveMinCef > 0 && effectiveMaxCef > 0) {
                    // Example: a stored weekly saving of "21" gives 3 per day, and with PUE 1.5
                    // and factor 0.5 the result is round(3*1.5*0.5*1000*30) = 67500.
                    server.setMinCarbonEmission(Math.round(dailyEnergykwh * effectivePue * effectiveMinCef * 1000 * 30));
                    server.setMaxCarbonEmission(Math.round(dailyEnergykwh * effectivePue * effectiveMaxCef * 1000 * 30));
                }
            }
        }
    }

    /**
     * Returns the NAME property value, or an empty string if there is none; a stub failure
     * propagates, and the caller then drops the entry.
     */
    private static String getName(int entityId) throws ConsoleStubException {
        Property[] props = DcmStub.getEntityProperties(entityId);
        String name = "";
        for (Property prop : props) {
            if (prop.getName() == EntityProperty.NAME) {
                name = prop.getValue();
                break;
            }
        }
        return name;
    }

    /**
     * Collects every page of a query: each reply carries data plus a handle, a handle of 0 marks
     * the last page, and any other handle fetches the next one.
     */
    private static PtData[] getPwrData(int powerDataGranularity, QueryType type, int entityId) throws ConsoleStubException {
        EnumerationData ed = DcmStub.getQueryData(entityId, type, AggregationLevel.SELF, null, null, powerDataGranularity);
        ArrayList<PtData> list = new ArrayList<PtData>();
        int handle = 0;
        while(true) {
            handle = ed.getEnumerationHandle();
            PtData[] ptData = ed.getQueryData();
            for (PtData data : ptData) {
                list.add(data);
            }
            if (handle == 0) {
                break;
            }
            ed = DcmStub.getNextData(handle);
        }
        return list.toArray(new PtData[list.size()]);
    }

    /**
     * Rounds to two significant digits for values of 10 or more and for values below 1, and to one
     * decimal place between 1 and 10; for example, 5.678 becomes "5.7".
     */
    private static String formatDouble(double v) {
        if (v >= 10) {
            double multiplier = 1.0;
            // Divides down until the value is under 100, rounds it, then scales back up: 1234.5
            // becomes 12.345 with multiplier 100, which rounds to 12, giving "1200".
            while(v >= 100) {
                v = v / 10;
                multiplier *= 10;
            }
            v = (int)(v + 0.5);
            v = v * multiplier;
            return String.format("%d", (int)(v + 0.5));
        }
        else if (v < 10 && v >= 1) {
            return String.format("%.1f", v);
        }
        else if (v < 1) {
            int decimalPlace = 0;
            double divider = 1.0;
            // Multiplies up until the value reaches 10, counting decimal places: 0.0345 reaches
            // 34.5 after three steps, rounds to 35, and 35/1000 prints as "0.035".
            while(v < 10) {
                v = v * 10;
                divider *= 10;
                decimalPlace++;
            }
            v = (int)(v + 0.5);
            v = v / divider;
            return String.format("%." + String.format("%d", decimalPlace) + "f", v);
        }
        return null;
    }

}
