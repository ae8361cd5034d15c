/*
 * Runs the HA utility script in backup mode as a repeating timer task, but only after a recovery
 * key has been set and the database reports at least one connected passive instance. Query and
 * script failures are logged and swallowed, so run returns normally.
 */
package com.intel.console.server.ha;

import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;

import java.util.Map;
import java.util.TimerTask;

class HABackupWorker extends TimerTask {
    private String haBackupScriptAbsolutePath;

    public HABackupWorker(String haBackupScriptAbsolutePath) {
        this.haBackupScriptAbsolutePath = haBackupScriptAbsolutePath;
    }


    @Override
    public void run() {
        if (!HAManager.hasSetRecoveryKey()) {
            AppLogger.info("Skip backup because recovery key has not been set");
            return;
        }
        Map<String, String > currentConnectedPassiveInstances = null;

        try {
            currentConnectedPassiveInstances = DatabaseAccess.getInstance().getConnectedPassiveInstances();
        } catch (ConsoleDbException e) {
            AppLogger.error("Failed to getConnectedPassiveInstances with exception.", e);
        }



        // A failed query leaves the map null, which is handled the same as having no passive
        // instance, so the script is not run.
        if (currentConnectedPassiveInstances == null || currentConnectedPassiveInstances.size() == 0) {
            AppLogger.info("Skip backup because there doesn't exist a passive instance");
        } else {
            String ret = "";
            try {
                ret = DcmStub.runHAUtilScript(haBackupScriptAbsolutePath, "backup");
            } catch (Exception e) {
                AppLogger.error("Failed to run ha_util.sh in HABackupWorker with exception.", e);
            }
            AppLogger.info(ret);
        }
    }
}
