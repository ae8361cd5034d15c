/*
 * Polls DCM for the latest unhealthy entity data and writes each entry that carries raw health
 * data to the server component fault history. init reads the delay and interval from
 * configuration, creates the scheduler and schedules the first poll after the delay. Each poll
 * then schedules the next one from its finally block, so runs are spaced by a fixed gap after the
 * previous run ends, not at a fixed rate. A static flag stops a new poll from doing work while
 * another is still running.
 */
package com.intel.console.server.dcModeling;

import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.helpers.HealthData;
import com.intel.dcm.api.helpers.HealthRawData;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class NodeSensorHealthMonitorManager {

    /**
     * Set while a poll is in progress and cleared in that poll's finally block. Being static, it
     * is shared by every HourlyPollingTrigger instance.
     */
    private static AtomicBoolean isSensorPoLlingInActive = new AtomicBoolean(false);
    private static NodeSensorHealthMonitorManager instance;
    private final String NODESENSORHEALTHDELAYKEY = "NODE_SENSOR_HEALTH_DELAY";
    private final String NODESENSORHEALTHDINTERVALKEY = "NODE_SENSOR_HEALTH_INTERVAL";
    /**
     * When the configuration keys are absent, the first poll comes after 1800 s (30 min) and later
     * polls come 600 s (10 min) apart.
     */
    private int delaySeconds = 1800;
    private int intervalSeconds = 600;
    
    ScheduledExecutorService scheduler;

    public static NodeSensorHealthMonitorManager getInstance() {
        if (instance == null) {
            instance = new NodeSensorHealthMonitorManager();
        }
        return instance;
    }

    /**
     * Runs one poll. The wait before the next poll is intervalSeconds, which is 600 s by default.
     */
    class HourlyPollingTrigger implements Runnable {

        @Override
        public void run() {           
            // This early return sits outside the try, so its finally block does not run and this
            // run schedules no follow-up poll.
            if (isSensorPoLlingInActive.get()) {
                AppLogger.warn("last get component fault process is not finished");
                return;
            }
            isSensorPoLlingInActive.set(true);
            HealthData[] healthData = null;
            try {
                AppLogger.debug("NodeSensorHealthMonitorManager: query unhealthy data from");
                //get unhealthy data from DCM
                healthData = DcmStub.getLatestUnhealthyEntityData();
                // Returning inside the try still reaches the finally block, which clears the flag
                // and schedules the next poll.
                if (healthData == null || healthData.length < 1) {
                    AppLogger.debug("NodeSensorHealthMonitorManager: no unhealth data.");
                    return;
                }
                for (HealthData dt : healthData) {
                    dt.getEntityId();
                    HealthRawData[] rawHealthData = dt.getHealthRawData();
                    // Entries without raw readings are skipped and not stored.
                    if (rawHealthData==null || rawHealthData.length<1)continue;
                    //insert the health data to db
                    logToDatabase(dt);
                }
            } catch (Exception ex) {
                // Errors are logged only at debug level. The finally block still reschedules, so
                // one failed poll does not end the chain.
                AppLogger.debug("Generic exception in query unhealthy data: "+ex.getMessage());
            } finally {
                isSensorPoLlingInActive.set(false);
                HourlyPollingTrigger trigger = new HourlyPollingTrigger();
                // Needs scheduler to be non-null, which holds only after init has created it and
                // before close clears it.
                scheduler.schedule(trigger, intervalSeconds, TimeUnit.SECONDS);
            }
        }       
    }
  
    /**
     * Must be called before any polling happens. A non-numeric configuration value makes parseInt
     * throw before the scheduler is created, so the error is logged and no poll is ever scheduled.
     */
    public synchronized void init() {
        try {
            String delayKey = Configuration.getProperty(NODESENSORHEALTHDELAYKEY);
            String intervalKey = Configuration.getProperty(NODESENSORHEALTHDINTERVALKEY);
            if (delayKey != null)
                delaySeconds = Integer.parseInt(delayKey);
            if (intervalKey != null)
                intervalSeconds = Integer.parseInt(intervalKey);
            scheduler = Executors.newScheduledThreadPool(2);
            //Trigger the task after the delay time
            HourlyPollingTrigger trigger = new HourlyPollingTrigger();
            scheduler.schedule(trigger, delaySeconds, TimeUnit.SECONDS);
        } catch (Exception ex) {
            AppLogger.error("Fail to initialize node health sensor thread pool" + ex.getMessage());
        }
    }

    /**
     * After shutdown, tasks get up to 5 seconds to finish. shutdownNow then cancels whatever is
     * left, including a pending next poll, and the field is cleared.
     */
    public void close() {
        AppLogger.info("Close node sensor health monitor manager...");
        if (scheduler != null) {
            scheduler.shutdown();
            try {
                scheduler.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignore) {
            }
            scheduler.shutdownNow();
            scheduler = null;
        }
        AppLogger.info("Node sensor health monitor manager closed.");
    }
    
    /**
     * Both catches only log, so a failure to store one entry does not stop the loop over the rest.
     */
    private static void logToDatabase(HealthData dt) {
        try {            
            DatabaseAccess.getInstance().addServerComponentFaultHistory(dt);
        } catch (ConsoleDbException ex) {
            AppLogger.error("NodeSensorHealthMonitorManager: failed to add server component fault history data" + ex.getMessage());
        }catch (Exception ex) {
            AppLogger.error("NodeSensorHealthMonitorManager: failed to add server component fault history data" + ex.getMessage());
        }
        
    }
}
