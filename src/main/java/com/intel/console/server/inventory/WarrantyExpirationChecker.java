/*
 * Holds the single warranty checker thread behind synchronized static methods, so starting and
 * stopping never interleave.
 */
package com.intel.console.server.inventory;

import com.intel.console.server.infrastructure.AppLogger;

public class WarrantyExpirationChecker {

    private static WarrantyExpirationCheckerTask checkerTask = null;

    /**
     * Calling init again ends the previous task without waiting for it, then starts a fresh daemon
     * thread.
     */
    public static synchronized void init() {
        if (checkerTask != null) {
            checkerTask.end();
            checkerTask = null;
        }
        checkerTask = new WarrantyExpirationCheckerTask();
        checkerTask.setDaemon(true);
        checkerTask.start();
    }

    public static synchronized void close() {
        AppLogger.info("Closing WarrantyExpirationChecker...");

        if (checkerTask != null) {
            checkerTask.end();

            try {
                // safeJoin is given a 2500 ms bound; any exception is only logged, and the
                // reference is cleared either way.
                checkerTask.safeJoin(2500L);
            } catch (Exception ex) {
                AppLogger.warn(ex.getMessage());
            }

            checkerTask = null;
        }

        AppLogger.info("WarrantyExpirationChecker is closed.");
    }
}
