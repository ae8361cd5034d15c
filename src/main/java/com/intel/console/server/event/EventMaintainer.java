/*
 * Guards event archiving so at most one run is active in the process at once: a static flag is
 * claimed with compareAndSet, a call that finds it taken fails at once, and the flag is released
 * in finally. Each run builds a fresh EventMaintainWorker, archives and deletes events, and prunes
 * old snapshots on the first successful run and every 1000th after it. All failures are logged and
 * rethrown as ConsoleDbException with the same error code.
 */
package com.intel.console.server.event;

import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.ConsoleErrorCode;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class EventMaintainer {
    private static AtomicBoolean isRunning = new AtomicBoolean();
    /**
     * Counts only runs whose doMaintain returned, because the increment comes after it;
     * getAndIncrement returns the old value, so runs 0, 1000, 2000 and so on prune.
     */
    private static AtomicInteger hitCount = new AtomicInteger(0);
    private static final int granularity = 1000;
    
    /**
     * Reads the flag without claiming it, so the answer can change right after it returns.
     */
    public static boolean IsMaintainerRunning () {
        return isRunning.get();
    }
    
    /**
     * Archive the events up to maxEventTimestamp and remove them from the db.
     * @param archiveFileFolder-----see event setting
     * @param maxArchieFileLength-----see event setting
     * @param dbConn -----the db connection
     * @param maxEventTimestamp-----the maximum timestamp that the events of before which would be archived  
     * @throws ConsoleDbException 
     */
    public static void run(
            String archiveFileFolder,
            int maxArchieFileLength,
            Connection dbConn, 
            Timestamp maxEventTimestamp) throws ConsoleDbException {
        AppLogger.debug("start the event maintainer task");
        // Atomic check-and-set: of two overlapping calls, only one sees false and proceeds.
        if (isRunning.compareAndSet(false, true)) {
            try {
                EventMaintainWorker worker = new EventMaintainWorker(
                    archiveFileFolder,
                    maxArchieFileLength,
                    dbConn, 
                    maxEventTimestamp);
                worker.doMaintain();
                
                // snapshots older than 90 days are dropped once every granularity runs
                if (hitCount.getAndIncrement() % granularity == 0) {
                    worker.dropObsoleteSnapshots();
                }
            } catch (SQLException e) {
                String msg = String.format("Archiving event failed, maintainer task got SQLException and event not archived, details:%1$s",
                        e.getMessage());
                AppLogger.error(msg);
                throw new ConsoleDbException(
                        msg, e, ConsoleErrorCode.ERR_DB_FAIL_CLEAN_TABLE);
            } catch (FileNotFoundException e) {
                String msg = String.format("Archiving event failed, maintainer task got FileNotFoundException and event not archived, please make sure \"Event archive folder path\" exists, details:%1$s",
                        e.getMessage());
                AppLogger.error(msg);
                throw new ConsoleDbException(
                        msg, e, ConsoleErrorCode.ERR_DB_FAIL_CLEAN_TABLE);
            } catch (IOException e) {
                String msg = String.format("Archiving event failed, maintainer task got IOException and event not archived, please make sure DCM has the write privilege of the \"Event archive folder path\", details:%1$s",
                        e.getMessage());
                AppLogger.error(msg);
                throw new ConsoleDbException(
                        msg, e, ConsoleErrorCode.ERR_DB_FAIL_CLEAN_TABLE);
            } catch (Exception e) {
                String msg = String.format("Archiving event failed, maintainer task got unknown exception and event not archived, details:%1$s",
                        e.getMessage());
                AppLogger.error(msg);
                throw new ConsoleDbException(
                        msg, e, ConsoleErrorCode.ERR_DB_FAIL_CLEAN_TABLE);
            } finally {
                // Runs on success and on every failure, so a run that threw does not block later
                // ones.
                isRunning.set(false);
                AppLogger.debug("event maintainer task done");
            }
            return;
        } else {
            // Reached when another run still holds the flag; nothing is archived and the caller
            // gets an exception.
            String msg = "Archiving event is too slow, the maintainer task is not finished in time";
            AppLogger.error(msg);
            throw new ConsoleDbException(
                    msg, ConsoleErrorCode.ERR_DB_FAIL_CLEAN_TABLE);
        }
    }
}
