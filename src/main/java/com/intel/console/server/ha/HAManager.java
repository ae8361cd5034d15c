/*
 * Holds process-wide HA state in static fields. init resolves the backup script and the HA marker
 * file, reads the stored recovery key and, only when the marker file exists, starts the
 * passive-polling and backup timers. The recovery-key handlers store or fill in the key carried in
 * settings, restarting the backup timer when the key changes. The backup worker reads
 * hasSetRecoveryKey from its timer thread, and close cancels both timers.
 */
package com.intel.console.server.ha;

import com.intel.console.server.bean.PropertyBean;
import com.intel.console.server.bean.ha.HaStatus;
import com.intel.console.server.bean.setting.ConfigurationDatas;
import com.intel.console.server.bean.setting.RecoveryKeyInfo;
import com.intel.console.server.bean.setting.UserInfo;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleAuthCheckException;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.global.JobContext;
import com.intel.console.server.infrastructure.ActionLogger;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.infrastructure.ConsoleErrorCode;

import java.io.File;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Timer;

public class HAManager {
    // check if passive instance(s) exists
    private static int pollPassiveInstanceInterval = 5*60*1000;
    // run ha_util.sh backup
    private static int runBackupScriptInterval = 24*60*60*1000;

    private static Timer timerPollPassiveInstance = null;
    private static Timer timerRunBackupScript = null;

    private static String backupScriptAbsolutePath = null;
    private static String haFeatureFileAbsolutePath = null;

    private static String haBackupScriptName = "ha_util.sh";
    private static String haFeatureFile = ".ha-enabled";

    /**
     * Volatile because request threads write it while the backup timer thread reads it through
     * hasSetRecoveryKey().
     */
    private static volatile boolean hasSetRecoveryKey = false;

    /**
     * Set in init only when the marker file exists; it gates timer start-up and whether a newly
     * stored key counts as set.
     */
    private static boolean enableRecoveryKey = false;
    private static boolean haAvailable = true;

    /**
     * The marker file is checked on each call rather than cached, so haEnabled follows the file; a
     * null path, as before init or when no path was resolved, reports false.
     */
    public static HaStatus getHAStatus(){
        return HAPollPassiveInstanceWorker.getPassivesStatus(
                haFeatureFileAbsolutePath == null ? false : new File(haFeatureFileAbsolutePath).exists(),
                hasSetRecoveryKey,
                haAvailable);
    }

    /**
     * On Windows this marks HA unavailable and returns before the stored key is read, so no timers
     * start and hasSetRecoveryKey stays false.
     */
    public static void init() {
        String backupIntervalMinutes = Configuration.getProperty(InternalProperty.HA_BACKUP_INTERVAL_MINUTES.toString());
        if (backupIntervalMinutes != null && backupIntervalMinutes.length() > 0) {
            int intervalMinutes = -1;
            try {
                intervalMinutes = Integer.parseInt(backupIntervalMinutes);
            } catch (Exception e) {
                intervalMinutes = -1;
            }

            // A setting of "30" gives 30 * 60 * 1000 = 1,800,000 ms; a blank, non-numeric, zero or
            // negative value keeps the 24-hour default of 86,400,000 ms.
            if (intervalMinutes > 0) {
                runBackupScriptInterval = intervalMinutes * 60 * 1000;
            }
        }
        Properties props = System.getProperties();
        String osName = props.getProperty("os.name");
        if (osName != null && osName.toLowerCase().contains("windows")) {
            haAvailable = false;
            return;
        }

        try {
            String confPath = System.getProperty("console.config.file");
            // Without the config file property both files are looked up in the working directory,
            // and the marker is only checked once the script is found.
            if (confPath == null) {
                String backupScriptRelativePath = "." + File.separator + haBackupScriptName;
                String haFeatureFileRelativePath = "." + File.separator + haFeatureFile;
                File f = new File(backupScriptRelativePath);
                if (f.exists()) {
                    backupScriptAbsolutePath = f.getAbsolutePath();
                    f = new File(haFeatureFileRelativePath);
                    if (f.exists()) {
                        haFeatureFileAbsolutePath = f.getAbsolutePath();
                    }
                    AppLogger.info("Find ha_util.sh, AbsolutePath: " + backupScriptAbsolutePath + ", RelativePath: " + backupScriptRelativePath);
                } else {
                    AppLogger.error("Failed to get AbsolutePath of ha_util.sh when Property(console.config.file) is null, current path is "  + Path.of("").toAbsolutePath());
                }
            } else {
                // Both files sit two levels above the config file, e.g.
                // /opt/console/conf/console.conf gives /opt/console/ha_util.sh and
                // /opt/console/.ha-enabled.
                backupScriptAbsolutePath = new File(confPath).getParentFile().getParentFile().getAbsolutePath() + File.separator + haBackupScriptName;
                haFeatureFileAbsolutePath = new File(confPath).getParentFile().getParentFile().getAbsolutePath() + File.separator + haFeatureFile;
            }
            if (new File(haFeatureFileAbsolutePath).exists()) {
                enableRecoveryKey = true;
            }
        } catch (Exception e) {
            // recovery key stays disabled when the HA paths cannot be resolved
        }

        RecoveryKeyInfo recoveryKeyInfo = null;
        try {
            recoveryKeyInfo = DatabaseAccess.getInstance().getRecoveryKey();
            if (recoveryKeyInfo != null && recoveryKeyInfo.getKey() != null && recoveryKeyInfo.getKey().length() > 0) {
                hasSetRecoveryKey = true;
            }
        } catch (ConsoleDbException e) {
            AppLogger.error("Failed to get initial recovery key with exception.", e);
        }

        // Both timers fire at once (delay 0), then every 300,000 ms for polling and every
        // runBackupScriptInterval for backups.
        if (enableRecoveryKey) {
            timerPollPassiveInstance = new Timer("Timer - Poll Passive Instance");
            timerRunBackupScript = new Timer("Timer - Run Backup Script");
            timerPollPassiveInstance.schedule(new HAPollPassiveInstanceWorker(), 0, pollPassiveInstanceInterval);
            timerRunBackupScript.schedule(new HABackupWorker(backupScriptAbsolutePath), 0, runBackupScriptInterval);
        }
    }

    /**
     * Each timer is null if init did not start it. Cancelling stops future runs but does not
     * interrupt a task already running.
     */
    public static void close() {
        if (timerPollPassiveInstance != null) {
            timerPollPassiveInstance.cancel();
        }

        if (timerRunBackupScript != null) {
            timerRunBackupScript.cancel();
        }
    }

    /**
     * Strips the recovery_key entry out of the settings array, e.g. [a, recovery_key, b] becomes
     * [a, b]. The array is replaced only when this method actually stored a key; with no matching
     * entry, or an unchanged key sent by a lower-privileged user, data keeps its original array.
     */
    public static void handleSetHARecoveryKey(JobContext context, ConfigurationDatas data, UserInfo userInfo) throws ConsoleDbException, ConsoleAuthCheckException {
        if (data == null || data.getDatas() == null || data.getDatas().length == 0) {
            return;
        }
        // Sized for one recovery_key entry; when there is none the bound check below keeps writes
        // inside it, and the array is then discarded anyway.
        PropertyBean[] newPropertyBeans = new PropertyBean[data.getDatas().length - 1];

        RecoveryKeyInfo recoveryKeyInfo = null;
        int position = 0;

        for (PropertyBean item : data.getDatas()) {
            if (item.getName().equalsIgnoreCase("recovery_key") &&
                    item.getValue() != null) {

                RecoveryKeyInfo oldRecoveryKeyInfo = DatabaseAccess.getInstance().getRecoveryKey();

                // Only user types 0 and 1 may store a key; any other user may only send back the
                // key already stored, anything else throws an insufficient-privilege exception,
                // and even a matching value is not stored.
                if (userInfo.getType() != 1 && userInfo.getType() != 0) {
                    if (oldRecoveryKeyInfo == null || !item.getValue().equals(oldRecoveryKeyInfo.getKey())) {
                        throw new ConsoleAuthCheckException(ConsoleResource.getMessage("insufficient_privilege"), ConsoleErrorCode.ERR_INSUFFICIENT_PRIVILEGE);
                    }
                } else {
                    recoveryKeyInfo = new RecoveryKeyInfo();
                    recoveryKeyInfo.setKey(item.getValue());
                    DatabaseAccess.getInstance().setRecoveryKeyInfo(recoveryKeyInfo);
                    ActionLogger.info("username=" + context.user + ",action=setRecoveryKeyInfo");

                    // An empty key, or any key when the marker file was absent at init, clears the
                    // flag, so the backup worker skips its runs.
                    if (enableRecoveryKey && item.getValue().length() > 0) {
                        hasSetRecoveryKey = true;
                        // A changed key restarts the backup timer so a backup runs at once; the
                        // Timer is replaced because a cancelled Timer cannot be rescheduled. It is
                        // non-null here since enableRecoveryKey being true means init created it.
                        if (oldRecoveryKeyInfo == null || !item.getValue().equals(oldRecoveryKeyInfo.getKey())) {
                            timerRunBackupScript.cancel();
                            timerRunBackupScript = new Timer("Timer - Run Backup Script");
                            timerRunBackupScript.schedule(new HABackupWorker(backupScriptAbsolutePath), 0, runBackupScriptInterval);
                        }

                    } else {
                        hasSetRecoveryKey = false;
                    }
                }
            } else {
                if (position < newPropertyBeans.length) {
                    newPropertyBeans[position] = item;
                    position++;
                }
            }
        }

        if (recoveryKeyInfo != null) {
            data.setDatas(newPropertyBeans);
        }
    }

    /**
     * Fills recovery_key with the stored key, left as is when none is stored, and
     * enable_recovery_key with the flag set by init; other entries are untouched.
     */
    public static void handleGetHARecoveryKey(ConfigurationDatas data) throws ConsoleDbException {
        if (data == null || data.getDatas() == null || data.getDatas().length == 0) {
            return;
        }

        for (PropertyBean item : data.getDatas()) {
            if (item.getName().equalsIgnoreCase("recovery_key")) {
                RecoveryKeyInfo recoveryKeyInfo = DatabaseAccess.getInstance().getRecoveryKey();
                if (recoveryKeyInfo != null) {
                    item.setValue(recoveryKeyInfo.getKey());
                }
            }

            if (item.getName().equalsIgnoreCase("enable_recovery_key")) {
                item.setValue(String.valueOf(enableRecoveryKey));
            }
        }
    }

    public static boolean hasSetRecoveryKey() {
        return hasSetRecoveryKey;
    }
}
