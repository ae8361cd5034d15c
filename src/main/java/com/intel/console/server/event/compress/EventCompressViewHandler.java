/*
 * Starts the event-compress data sync in the background: init builds a Runnable that calls
 * DatabaseAccess.syncEnvetCompressData and hands it to a DcmThread. init starts that thread and
 * returns instead of running the sync itself.
 */
package com.intel.console.server.event.compress;

import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.dcm.global.DcmThread;

public class EventCompressViewHandler {

    /**
     * Sync failures are not reported to the caller of init, because the worker catches and logs
     * them.
     */
    public static void init() throws ConsoleDbException {
        runInAnotherThread();
    }

    private static void runInAnotherThread() {

        class SyncEventCompressThread implements Runnable {

            @Override
            public void run() {
                try {
                    DatabaseAccess.getInstance().syncEnvetCompressData();
                } catch (Throwable t) {
                    t.printStackTrace();
                    String errmsg = "EventCompressViewHandler.runInAnotherThread() failed with exception:" + t;
                    AppLogger.error(errmsg, t);
                }

            }

        }
        ;
        SyncEventCompressThread cleaner = new SyncEventCompressThread();
        DcmThread cleanupThread = new DcmThread(cleaner, "DCM thread to sync Event compress data");
        cleanupThread.start();
    }
}
