/*
 * Schedules, runs and records firmware, BIOS-setting and virtual-media jobs against managed
 * devices, keeping one task row per job and one result row per device in the database. A public
 * entry point validates a request, stores the task, then either runs it at once or arms a Timer
 * for its begin date. Running a task splits its capable devices into chunks and hands each chunk
 * to a pool worker chosen by task type. Workers call DcmStub, write per-device codes back, and
 * close the task once no result is still 0 or -5. A shared id set marks devices under work, and
 * uploads under data_files are purged by age or by count.
 */
package com.intel.console.server.provisioning;

import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.FilterDescriptor;
import com.intel.console.server.bean.IpString;
import com.intel.console.server.bean.JobBaseResponse;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.PropertyBean;
import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.bean.dcModel.FirmwareDeviceCap;
import com.intel.console.server.bean.dcModel.FirmwareUpdateDeviceRequest;
import com.intel.console.server.bean.dcModel.FirmwareUpdateSetting;
import com.intel.console.server.bean.dcModel.FirmwareUpdateTaskInfo;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.database.ConnectionProvider;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.exception.ConsoleAuthCheckException;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleFileNotFoundException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleIoException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.ConsoleUtility;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.datamanagement.ClassTableMapping;
import com.intel.console.server.infrastructure.datamanagement.CriteriaObjHandler;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.infrastructure.security.SecurityHandler;
import com.intel.console.tenantServer.dcModeling.TenantDcModel;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.constants.ProvisionOption;
import com.intel.dcm.api.constants.ProvisionResultCode;
import com.intel.dcm.api.constants.TaskStatus;
import com.intel.dcm.api.helpers.EntityExportIniResult;
import com.intel.dcm.api.helpers.EntityProvisioningOption;
import com.intel.dcm.api.helpers.EntityProvisioningResult;
import com.intel.dcm.api.helpers.FirmwareSimpleUpdateParameter;
import com.intel.dcm.api.helpers.FirmwareSimpleUpdateTracking;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FirmwareUpdateManager {
    /**
     * Lazily created singleton, built under the class lock by getInstance. The timers and pools
     * stay null until init runs, so init must be called before any task is added, run or closed.
     */
    static FirmwareUpdateManager instance = null;

    /**
     * Fires scheduled tasks at their begin date. It runs every TimerUpdateTask on its single
     * thread, and that work only dispatches devices to taskThreadPool. It is created in init and
     * cancelled in close.
     */
    private Timer taskTimer;
    /**
     * Maps a task id to its pending timer task so that delete and close can cancel it.
     * scheduleTask adds the entry; the task removes it itself after it fires, and
     * deleteSingleFirmwareUpdateTask removes it on delete.
     */
    private Hashtable<Integer, TimerUpdateTask> timerTaskList = new Hashtable<>();
    /**
     * Runs the provisioning workers. Core and maximum size both come from
     * FIRMWARE_UPDATE_THREAD_POOL_SIZE, and the queue is unbounded, so extra chunks wait rather
     * than being rejected.
     */
    private ThreadPoolExecutor taskThreadPool;
    /**
     * Ids of devices a worker is acting on right now. Every read and write locks on this set
     * itself. Being a set, an id added by two overlapping workers is cleared by whichever removes
     * it first.
     */
    private HashSet<Integer> runningDeviceIds = new HashSet<>();

    /**
     * Delays the reconnect pass after a successful update by the configured interval. Its single
     * thread also waits inside TimerReconnectTask until all reconnects finish.
     */
    private Timer reconnectTimer;
    /**
     * Drives the repeated progress polls for Redfish simple updates. Each poll that finds
     * unfinished work schedules the next one on this same timer.
     */
    private Timer redfishSimpleUpdateRefreshTimer;
    /**
     * Runs one reconnect per device, fanned out by TimerReconnectTask. The pool is fixed at 32
     * threads with an unbounded queue.
     */
    private ThreadPoolExecutor reconnectThreadPool;

    /**
     * Relative to the process working directory. Uploaded zips, their extracted folders and INI
     * files are all written directly under it.
     */
    private static final String directoryName = "." + File.separator + "data_files" + File.separator;
    /**
     * Seconds between Redfish progress polls; it is multiplied by 1000 for Timer, so 6 gives 6000
     * ms.
     */
    private final int RedfishRefreshtInterval = 6;

    /**
     * Read once, when the singleton is constructed, from conf/system.setting.xml. It is an empty
     * array if that file cannot be read.
     */
    private final FirmwareUpdateSetting[] firmwareUpdateSettings = loadSingleSystemSettings();
    /**
     * Setting name to Redfish name, filled in the constructor from firmwareUpdateSettings.
     * getThreadPoolTask looks up SINGLE_CONF_UPDATE names here; a name without an entry passes
     * null on.
     */
    private Map<String, String> firmwareupdateSettingMap = new HashMap<String, String>();
    /**
     * Cap on file-backed tasks used by purgeStaleTasks. Reaching it deletes enough of the oldest
     * ones to leave room for one more; at a count of 100, one is deleted.
     */
    private static final int MAX_KEEP_FILE = 100;
    /**
     * Upload time, from System.nanoTime, per file or folder name under directoryName. A name
     * leaves the map when a task claims it in addFirmwareUpdateTask; otherwise purgeStaleFiles
     * deletes it once it is older than FILE_STALE_DURATION. nanoTime is used because only elapsed
     * time is compared.
     */
    private static final ConcurrentHashMap<String, Long> fileUploadedTime = new ConcurrentHashMap<>();
    /**
     * An upload that no task claims within five minutes is deleted on the next upload.
     */
    private static final Duration FILE_STALE_DURATION = Duration.ofMinutes(5);
    /**
     * Root for pre-configuration uploads. savePreconfigFirmwareFile writes into its sup and cup
     * subfolders, and purgePreconfigTasks counts files across both.
     */
    private static final String directoryPreconfig = "." + File.separator + "data_files" + File.separator
            + "firmware_preconfig" + File.separator;
    /**
     * Cap on entries across the sup and cup preconfig folders; each new upload first makes room so
     * the total stays within it.
     */
    private static final int MAX_PRECONFIG_FIRMWARE_FILE = 1000;

    /**
     * Timer entry for a task whose begin date was in the future. executeFirmwareUpdateTask only
     * queues chunks to taskThreadPool, so the timer thread is not held by the device calls.
     */
    private class TimerUpdateTask extends TimerTask {
        private FirmwareUpdateTaskInfo task;

        public TimerUpdateTask(FirmwareUpdateTaskInfo task) {
            this.task = task;
        }

        @Override
        public void run() {
            try {
                // Every exception is caught because an exception escaping a TimerTask ends the
                // Timer thread and cancels every other scheduled task.
                executeFirmwareUpdateTask(task);
            } catch (Exception e) {
                AppLogger.error(e);
            } finally {
                // Done in finally so the map never keeps an entry for a task that has already
                // fired, whether it succeeded or failed.
                timerTaskList.remove(task.getTaskId());
            }
        }
    }

    /**
     * Common base for pool workers. Each subclass stores its per-device results here at the end of
     * run, and BatchThreadPoolTask reads them right after calling run directly.
     */
    private class BaseThreadPoolTask implements Runnable {
        protected FirmwareTaskResult[] taskResults = null;

        public FirmwareTaskResult[] getTaskResults() {
            return taskResults;
        }

        public void setTaskResults(FirmwareTaskResult[] taskResults) {
            this.taskResults = taskResults;
        }

        public void run() {

        }
    }

    /**
     * Worker for FIRMWARE_UPDATE. It provisions a firmware package from the uploaded folder or zip
     * to one chunk of devices.
     */
    private class UpdateThreadPoolTask extends BaseThreadPoolTask implements Runnable {
        private int taskId;
        private int updateType;
        private String dir;
        private Device[] devices;
        private FirmwareUpdateTaskInfo task;

        public UpdateThreadPoolTask(int taskId, int updateType, String dir, Device[] devices,
                FirmwareUpdateTaskInfo task) {
            super();
            this.taskId = taskId;
            this.updateType = updateType;
            this.dir = dir;
            this.devices = devices;
            this.task = task;
        }

        @Override
        public void run() {
            EntityProvisioningResult[] results = null;
            FirmwareTaskResult[] taskResults = null;

            // Runs first, so old file-backed tasks and their files may be deleted before this
            // package is read, once their count reaches MAX_KEEP_FILE.
            purgeStaleTasks();
            try {
                // One option per device. The option is ALL when updateType equals
                // FirmwareUpdateType.ALL.value and SUP otherwise, and each id joins
                // runningDeviceIds as its option is built.
                EntityProvisioningOption[] entityProvisioningOptions = new EntityProvisioningOption[devices.length];
                for (int i = 0; i < devices.length; i++) {
                    EntityProvisioningOption opt = new EntityProvisioningOption();
                    opt.setEntityId(devices[i].getDeviceId());
                    opt.setOption(updateType == FirmwareUpdateType.ALL.value ? ProvisionOption.ALL : ProvisionOption.SUP);
                    entityProvisioningOptions[i] = opt;
                    synchronized (runningDeviceIds) {
                        runningDeviceIds.add(devices[i].getDeviceId());
                    }
                }
                // An update type of 1 reads the extracted folder, any other value the stored zip.
                // A null folder name passes a null path to the stub.
                if (task.getUpdateType() == 1) {
                    String fullPath = null;
                    if (dir != null) {
                        File dirPath = new File(directoryName + dir + File.separator);
                        File[] files = dirPath.listFiles();
                        // A folder holding only one entry, which is itself a directory, means the
                        // zip wrapped its content in a top folder. For example, data_files/abc/
                        // holding only pkg/ is sent as the absolute path of pkg.
                        if(files != null && files.length == 1 && files[0].isDirectory() ){
                            fullPath = files[0].getAbsolutePath();
                        }else{
                            fullPath = dirPath.getAbsolutePath();
                        }
                    }
                    AppLogger.info("provision firmware:" + fullPath);
                    results = DcmStub.provisionFirmware(entityProvisioningOptions, fullPath, task.isAutoResetServer());
                } else {
                    String fullPath = null;
                    if (dir != null) {
                        // For the zip form the path is data_files/<folder>.zip;
                        // addFirmwareUpdateTask kept the zip and deleted the extracted folder for
                        // this update type.
                        File dirPath = new File(directoryName + dir + ".zip");
                        fullPath = dirPath.getAbsolutePath();
                    }
                    AppLogger.info("provision firmware:" + fullPath);
                    results = DcmStub.provisionFirmware(entityProvisioningOptions, fullPath, task.isAutoResetServer());
                }
                // Converts the stub results to task codes, updates the result rows and returns the
                // same codes for the batch parent.
                taskResults = setResultFlag(taskId, results);
                AppLogger.info("beagn to :saveModelLatestFileInfo2DB");
                // Records this package as the latest for the device model; the method returns
                // early unless every device in this chunk succeeded.
                saveModelLatestFileInfo2DB(task, results);
                // Closes the task only when no result row of it is still 0 or -5, so earlier
                // chunks still running keep it open.
                refreshTaskStatus(taskId);
                DcModel.setDeviceListDirty();
            } catch (Exception e) {
                AppLogger.error("Failed to update firmware:" + e.getMessage());
                try {
                    // On any exception the whole chunk is marked failed with
                    // ProvisionResultCode.NONE, which convertResult maps to Fail_Other.
                    taskResults = setResultFlag(taskId, Arrays.stream(devices).map(
                        device -> new EntityProvisioningResult(device.getDeviceId(), false, ProvisionResultCode.NONE))
                        .toArray(EntityProvisioningResult[]::new));
                    saveModelLatestFileInfo2DB(task, results);
                    refreshTaskStatus(taskId);
                } catch (Exception ee) {
                    AppLogger.error(ee);
                }
            } finally {
                // Set in finally so a batch parent gets results even after a failure; the value is
                // null only if both the normal and the failure path threw.
                setTaskResults(taskResults);
                try {
                    if (results != null) {
                        // Only devices the stub reported as successful are reconnected. The delay
                        // is FIRMWARE_RECONNECT_INTERVAL in seconds, so 30 schedules the pass
                        // after 30000 ms, and 0 or less skips it.
                        int[] deviceIds = Arrays.stream(results).filter(result -> result.isResult())
                                .mapToInt(result -> result.getEntityId()).toArray();
                        if (deviceIds != null && deviceIds.length > 0) {
                            int reconnInterval = Integer
                                    .parseInt(Configuration.getProperty(InternalProperty.FIRMWARE_RECONNECT_INTERVAL.name()));
                            if (reconnInterval > 0) {
                                synchronized (reconnectTimer) {
                                    reconnectTimer.schedule(new TimerReconnectTask(deviceIds, false), reconnInterval * 1000);
                                }
                            }
                        }
                    }
                    // Released in finally, after the reconnect was scheduled, so the chunk's ids
                    // leave the running set even when provisioning or result writing failed.
                    synchronized (runningDeviceIds) {
                        for (int i = 0; i < devices.length; i++) {
                            runningDeviceIds.remove(devices[i].getDeviceId());
                        }
                    }
                } catch (Exception e) {
                    AppLogger.error(e);
                }
            }
        }
    }

    /**
     * Worker for REDFISH_FIRMWARE_UPDATE. It starts a simple update on a chunk of devices and
     * hands progress tracking to RedfishSimpleUpdateRefreshTask.
     */
    private class RedfishSimpleUpdateThreadPoolTask extends BaseThreadPoolTask implements Runnable {
        private int taskId;
        private int updateType;
        private Device[] devices;
        private FirmwareUpdateTaskInfo task;

        public RedfishSimpleUpdateThreadPoolTask(int taskId, int updateType, Device[] devices,
                FirmwareUpdateTaskInfo task) {
            super();
            this.taskId = taskId;
            this.updateType = updateType;
            this.devices = devices;
            this.task = task;
        }

        @Override
        public void run() {
            FirmwareSimpleUpdateTracking[] results = null;
            FirmwareTaskResult[] taskResults = null;

            // Returns without touching results or the running set for any other task type.
            if (task.getTaskType() != FirmwareUpdateTaskType.REDFISH_FIRMWARE_UPDATE.value) {
                return;
            }
            try {
                synchronized (runningDeviceIds) {
                    // Unlike the other workers, this run never removes these ids.
                    // RedfishSimpleUpdateRefreshTask releases them once every tracked state is
                    // Terminated, so the devices show as updating across polls.
                    runningDeviceIds.addAll(Arrays.stream(devices).map(x -> x.getDeviceId()).collect(Collectors.toSet()));
                }
                // Runs after the ids were added, so each Device object in the chunk is flagged as
                // updating.
                setDeviceStatus(devices);

                int[] ids = Arrays.stream(devices).mapToInt(d -> d.getDeviceId()).toArray();
                // The file server user name, password, component target, protocol and image path
                // come from the task unchanged. The password was decrypted when the task was read
                // from the database.
                results = DcmStub.doFirmwareSimpleUpdate(ids, task.getFileServerUserName(), task.getFileServerPassword(),
                        task.getFirmwareComponentTarget(), task.getImageFileProtocol(), task.getImageFilePath());
                // Results that are null or have no task state are skipped here, so the returned
                // array can be shorter than the device list.
                taskResults = setResultFlagFromRedfish(taskId, results);
                DcModel.setDeviceListDirty();
            } catch (Exception e) {
                AppLogger.error("Failed to update firmware via redfish:" + e.getMessage());
                try {
                    int[] ids = Arrays.stream(devices).mapToInt(d -> d.getDeviceId()).toArray();
                    // On exception each device gets Fail_Other, a null message, state Exception
                    // and status Critical, in the constructor order used by
                    // getFirmwareTaskDeviceList. The task is not closed here.
                    taskResults = new FirmwareTaskResult[ids.length];
                    for (int i = 0; i < ids.length; i++) {
                        taskResults[i] = new FirmwareTaskResult(ids[i], FirmwareTaskResultCode.Fail_Other.value, null,
                                "Exception", "Critical", null, null, null);
                    }
                    setResultFlag(taskId, taskResults);
                } catch (Exception ee) {
                    AppLogger.error(ee);
                }
            } finally {
                setTaskResults(taskResults);
                try {
                    // Polling starts if the stub returned tracking or the failure path built
                    // results. The poll covers task.getIds(), which executeFirmwareUpdateTask set
                    // to every capable device of the task, not only this chunk.
                    if ((results != null && results.length > 0) || (taskResults != null && taskResults.length > 0)) {
                        /* start tracking the update progress after a delay */
                        synchronized (redfishSimpleUpdateRefreshTimer) {
                            redfishSimpleUpdateRefreshTimer.schedule(
                                    new RedfishSimpleUpdateRefreshTask(taskId, task.getIds()), RedfishRefreshtInterval * 1000);
                        }
                    }
                } catch (Exception e) {
                    AppLogger.error(e);
                }
            }
        }
    }

    /**
     * Worker for SYS_CONF_GET. It exports the system configuration of a single device into a new
     * INI file under data_files.
     */
    private class GetSysConfThreadPoolTask extends BaseThreadPoolTask implements Runnable {
        private int taskId;
        private int deviceId;
        private String address;
        private String model;

        public GetSysConfThreadPoolTask(int taskId, int deviceId, String address, String model) {
            super();
            this.taskId = taskId;
            this.deviceId = deviceId;
            this.address = address;
            this.model = model;
        }

        @Override
        public void run() {
            EntityExportIniResult result = null;
            FirmwareTaskResult[] taskResults = null;
            try {
                synchronized (runningDeviceIds) {
                    runningDeviceIds.add(deviceId);
                }

                // Each call gets a new random name, so repeated exports from one device never
                // overwrite each other.
                String iniFileName = generateIniFileName();
                AppLogger.info("get system configuration file:" + iniFileName);
                // The name is stored on the task only after the stub reports success, so a failed
                // export leaves file_name unchanged.
                result = DcmStub.getIni(deviceId, iniFileName);
                if (result != null && result.isResult()) {
                    setSysConfFileName(taskId, iniFileName);
                }
                // A null result, on this path or the exception path, becomes Fail_Other with an
                // empty message.
                taskResults = setResultFlag(taskId, deviceId, result);
                refreshTaskStatus(taskId);
            } catch (Exception e) {
                AppLogger.error("Failed to get system configuration file:" + e.getMessage());
                try {
                    taskResults = setResultFlag(taskId, deviceId, null);
                    refreshTaskStatus(taskId);
                } catch (Exception ee) {
                    AppLogger.error(ee);
                }
            } finally {
                setTaskResults(taskResults);
                // Done in finally so the device is released even when the export or the database
                // write throws.
                synchronized (runningDeviceIds) {
                    runningDeviceIds.remove(deviceId);
                }
            }
        }

        /**
         * The returned name is the device address string, an underscore, a random UUID and .INI;
         * only those parts go into the name.
         */
        private String generateIniFileName() {
            String model = this.model;
            if (this.model != null) {
                int pos = this.model.lastIndexOf("-");
                if (pos >= 0) {
                    model = this.model.substring(pos + 1);
                }
            }
            if (model != null) {
                model = model.trim();
            }
            String iniFileName = address + "_" + UUID.randomUUID().toString() + ".INI";
            return iniFileName;
        }
    }

    /**
     * Worker for SYS_CONF_UPDATE. It deploys a stored INI file to a chunk of devices.
     */
    private class DeploySysConfThreadPoolTask extends BaseThreadPoolTask implements Runnable {
        private int taskId;
        private String iniFileName;
        private Device[] devices;
        /**
         * Starts true; getThreadPoolTask clears it for batch subtasks, matching
         * verifySingleFirmwareUpdateTask, which skips its same-BIOS check for subtasks.
         */
        private boolean checkBiosVersion = true;
        private boolean autoResetSvr = false;

        public DeploySysConfThreadPoolTask(int taskId, String iniFileName, Device[] devices, boolean autoResetSvr) {
            super();
            this.taskId = taskId;
            this.iniFileName = iniFileName;
            this.devices = devices;
            this.autoResetSvr = autoResetSvr;
        }

        @Override
        public void run() {
            EntityProvisioningResult[] results = null;
            FirmwareTaskResult[] taskResults = null;

            purgeStaleTasks();
            try {
                synchronized (runningDeviceIds) {
                    runningDeviceIds.addAll(Arrays.stream(devices).map(x -> x.getDeviceId()).collect(Collectors.toSet()));
                }
                AppLogger.info("deploy system configuration file:" + iniFileName);
                // The file is passed by the name saved under data_files, not as a path, together
                // with the BIOS version check flag and the auto reset flag.
                results = DcmStub.deployBiosOptions(Arrays.stream(devices).mapToInt(d -> d.getDeviceId()).toArray(),
                        iniFileName, checkBiosVersion, autoResetSvr);
                taskResults = setResultFlag(taskId, results);
                refreshTaskStatus(taskId);
            } catch (Exception e) {
                AppLogger.error("Failed to deploy system configuration file:" + e.getMessage());
                try {
                    taskResults = setResultFlag(taskId, Arrays.stream(devices).map(
                            device -> new EntityProvisioningResult(device.getDeviceId(), false, ProvisionResultCode.NONE))
                            .toArray(EntityProvisioningResult[]::new));
                    refreshTaskStatus(taskId);
                } catch (Exception ee) {
                    AppLogger.error(ee);
                }
            } finally {
                setTaskResults(taskResults);
                synchronized (runningDeviceIds) {
                    runningDeviceIds.removeAll(Arrays.stream(devices).map(x -> x.getDeviceId()).collect(Collectors.toSet()));
                }
            }
        }

        public boolean isCheckBiosVersion() {
            return checkBiosVersion;
        }

        public void setCheckBiosVersion(boolean checkBiosVersion) {
            this.checkBiosVersion = checkBiosVersion;
        }
    }

    /**
     * Worker for SINGLE_CONF_UPDATE. It changes one BIOS setting on a chunk of devices, passing
     * both the setting name and its Redfish name.
     */
    private class ChangeSingleConfThreadPoolTask extends BaseThreadPoolTask implements Runnable {
        private int taskId;
        private String settingName;
        private String redfishSettingName;
        private String settingValue;
        private Device[] devices;

        public ChangeSingleConfThreadPoolTask(int taskId, String settingName, String redfishSettingName, String settingValue,
                Device[] devices) {
            super();
            this.taskId = taskId;
            this.settingName = settingName;
            this.redfishSettingName = redfishSettingName;
            this.settingValue = settingValue;
            this.devices = devices;
        }

        @Override
        public void run() {
            EntityProvisioningResult[] results = null;
            FirmwareTaskResult[] taskResults = null;
            try {
                synchronized (runningDeviceIds) {
                    runningDeviceIds.addAll(Arrays.stream(devices).map(x -> x.getDeviceId()).collect(Collectors.toSet()));
                }
                AppLogger.info("change single configuration:" + settingName + " with value:" + settingValue);

                // The Redfish name can be null when the setting name has no entry in
                // firmwareupdateSettingMap.
                results = DcmStub.setBiosOption(Arrays.stream(devices).mapToInt(d -> d.getDeviceId()).toArray(), settingName,
                        redfishSettingName, settingValue);
                taskResults = setResultFlag(taskId, results);
                refreshTaskStatus(taskId);
            } catch (Exception e) {
                AppLogger.error("Failed to change single configuration:" + e.getMessage());
                try {
                    taskResults = setResultFlag(taskId, Arrays.stream(devices).map(
                            device -> new EntityProvisioningResult(device.getDeviceId(), false, ProvisionResultCode.NONE))
                            .toArray(EntityProvisioningResult[]::new));
                    refreshTaskStatus(taskId);
                } catch (Exception ee) {
                    AppLogger.error(ee);
                }
            } finally {
                setTaskResults(taskResults);
                synchronized (runningDeviceIds) {
                    runningDeviceIds.removeAll(Arrays.stream(devices).map(x -> x.getDeviceId()).collect(Collectors.toSet()));
                }
            }
        }
    }

    /**
     * Worker for MOUNT_ISO and REDFISH_MOUNT_ISO; the isRedfish flag set by getThreadPoolTask is
     * the only difference between them.
     */
    private class MountISOThreadPoolTask extends BaseThreadPoolTask implements Runnable {
        private int taskId;
        private String isoPath;
        private boolean autoResetServer;
        private Device[] devices;
        /**
         * Chosen by task type in getThreadPoolTask and passed straight to the stub call.
         */
        private final boolean isRedfish;

        public MountISOThreadPoolTask(int taskId, String isoPath, boolean autoResetServer, Device[] devices,
                boolean isRedfish) {
            super();
            this.taskId = taskId;
            this.isoPath = isoPath;
            this.autoResetServer = autoResetServer;
            this.devices = devices;
            this.isRedfish = isRedfish;
        }

        @Override
        public void run() {
            EntityProvisioningResult[] results = null;
            FirmwareTaskResult[] taskResults = null;
            try {
                synchronized (runningDeviceIds) {
                    runningDeviceIds.addAll(Arrays.stream(devices).map(x -> x.getDeviceId()).collect(Collectors.toSet()));
                }
                // The log line goes through removeUserinfo, so a user name and password embedded
                // in the ISO URL are not written to the log.
                AppLogger
                        .info("mount iso, iso path:" + removeUserinfo(isoPath) + " autoResetServer:" + autoResetServer);

                // The raw path, with any credentials it holds, goes to the stub, because only the
                // log line is scrubbed.
                results = DcmStub.mountISO(Arrays.stream(devices).mapToInt(d -> d.getDeviceId()).toArray(), isoPath,
                        autoResetServer, isRedfish);
                taskResults = setResultFlag(taskId, results);
                refreshTaskStatus(taskId);
            } catch (Exception e) {
                AppLogger.error("Failed to mount ISO, error:" + e.getMessage());
                try {
                    taskResults = setResultFlag(taskId, Arrays.stream(devices).map(
                            device -> new EntityProvisioningResult(device.getDeviceId(), false, ProvisionResultCode.NONE))
                            .toArray(EntityProvisioningResult[]::new));
                    refreshTaskStatus(taskId);
                } catch (Exception ee) {
                    AppLogger.error(ee);
                }
            } finally {
                setTaskResults(taskResults);
                synchronized (runningDeviceIds) {
                    runningDeviceIds.removeAll(Arrays.stream(devices).map(x -> x.getDeviceId()).collect(Collectors.toSet()));
                }
            }
        }
    }

    /**
     * Worker for UNMOUNT_ISO and REDFISH_UNMOUNT_ISO, mirroring MountISOThreadPoolTask;
     * createUnmountISOTask builds these tasks from a stopped mount task.
     */
    private class UnmountISOThreadPoolTask extends BaseThreadPoolTask implements Runnable {
        private int taskId;
        private String isoPath;
        private boolean autoResetServer;
        private Device[] devices;
        private final boolean isRedfish;

        public UnmountISOThreadPoolTask(int taskId, String isoPath, boolean autoResetServer, Device[] devices,
                boolean isRedfish) {
            super();
            this.taskId = taskId;
            this.isoPath = isoPath;
            this.autoResetServer = autoResetServer;
            this.devices = devices;
            this.isRedfish = isRedfish;
        }

        @Override
        public void run() {
            EntityProvisioningResult[] results = null;
            FirmwareTaskResult[] taskResults = null;
            try {
                synchronized (runningDeviceIds) {
                    runningDeviceIds.addAll(Arrays.stream(devices).map(x -> x.getDeviceId()).collect(Collectors.toSet()));
                }
                AppLogger.info("unmount iso, isoPath: " + removeUserinfo(isoPath) + ",autoResetServer:" + autoResetServer);

                results = DcmStub.unmountISO(Arrays.stream(devices).mapToInt(d -> d.getDeviceId()).toArray(), isoPath,
                        autoResetServer, isRedfish);
                taskResults = setResultFlag(taskId, results);
                refreshTaskStatus(taskId);
            } catch (Exception e) {
                AppLogger.error("Failed unmount ISO, error:" + e.getMessage());
                try {
                    taskResults = setResultFlag(taskId, Arrays.stream(devices).map(
                            device -> new EntityProvisioningResult(device.getDeviceId(), false, ProvisionResultCode.NONE))
                            .toArray(EntityProvisioningResult[]::new));
                    refreshTaskStatus(taskId);
                } catch (Exception ee) {
                    AppLogger.error(ee);
                }
            } finally {
                setTaskResults(taskResults);
                synchronized (runningDeviceIds) {
                    runningDeviceIds.removeAll(Arrays.stream(devices).map(x -> x.getDeviceId()).collect(Collectors.toSet()));
                }
            }
        }
    }

    /**
     * Runs on reconnectTimer. It fans out one ReconnectThreadPoolTask per id, waits until all have
     * finished, then marks the device list dirty once.
     */
    private class TimerReconnectTask extends TimerTask {
        private int[] entityIds;
        private boolean refreshInventoryCache;
        private CountDownLatch taskLatch;

        public TimerReconnectTask(int[] entityIds, boolean refreshInventoryCache) {
            this.entityIds = entityIds;
            this.refreshInventoryCache = refreshInventoryCache;
            // The latch counts one per id. Both places that schedule this task pass a non-empty
            // array.
            if (entityIds != null && entityIds.length > 0) {
                taskLatch = new CountDownLatch(entityIds.length);
            } else {
                taskLatch = null;
            }
        }

        @Override
        public void run() {
            for (int entityId : entityIds) {
                try {
                    // Each reconnect runs on reconnectThreadPool so devices reconnect in parallel,
                    // up to 32 at a time.
                    reconnectThreadPool
                            .execute(new ReconnectThreadPoolTask(entityId, refreshInventoryCache, taskLatch));
                } catch (Exception e) {
                    AppLogger.error(e);
                    // A reconnect that could not be submitted counts down here, so await still
                    // returns once the others finish.
                    taskLatch.countDown();
                }
            }
            try {
                // Blocks the single reconnectTimer thread, so a later reconnect pass starts only
                // after this one returns.
                taskLatch.await();
            } catch (InterruptedException e) {
                // do nothing
            }
            // Runs even when the wait was interrupted, so the device list is always reloaded after
            // a reconnect pass.
            DcModel.setDeviceListDirty();
        }
    }

    /**
     * Reconnects one device. When asked, it also fetches fresh inventory; only the Redfish polling
     * path asks, after its update ends.
     */
    private class ReconnectThreadPoolTask implements Runnable {
        private int entityId;
        private boolean refreshInventoryCache;
        private CountDownLatch taskLatch;

        public ReconnectThreadPoolTask(int entityId, boolean refreshInventoryCache, CountDownLatch taskLatch) {
            this.entityId = entityId;
            this.refreshInventoryCache = refreshInventoryCache;
            this.taskLatch = taskLatch;
        }

        @Override
        public void run() {
            try {
                DcModel.reconnect(entityId);
                // The inventory refresh runs only after a reconnect that did not throw, because
                // the exception skips it.
                if (refreshInventoryCache) {
                    int[] ids = new int[1];
                    ids[0] = entityId;
                    DcmStub.getRealtimeEntityInventory(ids);
                }
            } catch (Exception e) {
                AppLogger.warn("Failed to reconnect device:" + entityId + " msg:" + e.getMessage());
            } finally {
                // Counted down in finally so a failed reconnect still releases TimerReconnectTask.
                if (taskLatch != null)
                    taskLatch.countDown();
            }
        }
    }

    /**
     * Self-rescheduling poll of a Redfish simple update. Each run reads progress for all ids,
     * writes it to the result rows, and either finishes the update or schedules the next run.
     */
    private class RedfishSimpleUpdateRefreshTask extends TimerTask {
        private int taskId;
        private int[] entityIds;

        public RedfishSimpleUpdateRefreshTask(int taskId, int[] entityIds) {
            this.taskId = taskId;
            this.entityIds = entityIds;
        }

        @Override
        public void run() {
            FirmwareSimpleUpdateTracking[] results = null;
            FirmwareTaskResult[] taskResults = null;
            try {
                // The stub is polled for every id at once, and the array it returns is matched to
                // ids by position below.
                results = DcmStub.trackFirmwareSimpleUpdateProgress(entityIds);
                // An empty answer, or one with a different length than the id list, ends polling
                // without rescheduling; the ids stay in the running set.
                if (results.length <= 0 || entityIds.length != results.length)
                    return;
                // Only entries with a task state produce results, so this array can be shorter
                // than results.
                taskResults = setResultFlagFromRedfish(taskId, results);

                // When no entry had a task state nothing is written and nothing is rescheduled.
                if (taskResults.length > 0) {
                    DcModel.setDeviceListDirty();
                    refreshTaskStatus(taskId);
                    boolean clearIds = true;

                    // check task status if it is ended to clear
                    for (int i = 0; i < results.length; i++) {
                        if (results[i] != null && results[i].taskStatus != TaskStatus.Terminated) {
                            clearIds = false;
                            break;
                        }
                    }

                    // A null entry does not block completion; polling ends only when every
                    // non-null state is Terminated.
                    if (clearIds == true) {
                        /* clear out the entry in dcm */
                        DcmStub.getandClearAllFirmwareSimpleUpdateFinalResult(entityIds);
                        if (entityIds != null && entityIds.length > 0) {
                            // Same interval and rule as the plain firmware path; 0 or less skips
                            // the reconnect.
                            int reconnInterval = Integer
                                    .parseInt(Configuration.getProperty(InternalProperty.FIRMWARE_RECONNECT_INTERVAL.name()));
                            if (reconnInterval > 0) {
                                synchronized (reconnectTimer) {
                                    reconnectTimer.schedule(new TimerReconnectTask(entityIds, true), reconnInterval * 1000);
                                }
                            }
                        }
                        // This is the only place that removes the ids added by
                        // RedfishSimpleUpdateThreadPoolTask.
                        synchronized (runningDeviceIds) {
                            for (int i = 0; i < entityIds.length; i++) {
                                runningDeviceIds.remove(entityIds[i]);
                            }
                        }
                    } else {
                        /* still continue checking after 6s */
                        synchronized (redfishSimpleUpdateRefreshTimer) {
                            redfishSimpleUpdateRefreshTimer.schedule(
                                    new RedfishSimpleUpdateRefreshTask(taskId, entityIds), RedfishRefreshtInterval * 1000);
                        }
                    }
                }
            } catch (Exception e) {
                AppLogger.error(e);
            }
        }
    }

    /**
     * Runs the ordered subtasks of a batch task one after another on a single pool thread,
     * dropping each device that fails a step from all later steps.
     */
    private class BatchThreadPoolTask extends BaseThreadPoolTask implements Runnable {
        private int taskId;
        private Device[] devices;
        private FirmwareUpdateTaskInfo task;

        public BatchThreadPoolTask(int taskId, Device[] devices, FirmwareUpdateTaskInfo task) {
            super();
            this.taskId = taskId;
            this.devices = devices;
            this.task = task;
        }

        @Override
        public void run() {
            EntityProvisioningResult[] results = null;
            try {
                // Every device starts at Success with an empty message; a step's failure
                // overwrites that code and later steps skip the device.
                Map<Integer, FirmwareTaskResult> batchResultMap = Arrays.stream(devices)
                        .map(device -> new FirmwareTaskResult(device.getDeviceId(), FirmwareTaskResultCode.Success.value, ""))
                        .collect(Collectors.toMap(FirmwareTaskResult::getEntityId, Function.identity()));
                // The devices still in the batch; each step runs on the current contents of this
                // list.
                ArrayList<Device> devicesToProvion = new ArrayList<Device>();
                java.util.Collections.addAll(devicesToProvion, devices);
                // The step that follows a FIRMWARE_UPDATE step waits seven minutes first. For
                // steps [firmware, sys conf], the wait falls between them, and a firmware step
                // that comes last is not followed by a wait.
                boolean bWait = false;
                int nWaitTime = 7;

                for (FirmwareUpdateTaskInfo subTask : task.getSubTasks()) {
                    if (bWait) {
                        try {
                            TimeUnit.MINUTES.sleep(nWaitTime);
                        } catch (Exception ex) {
                            // ignore, 7 minutes pause after a firmware update subtask
                        }
                        bWait = false;
                    }

                    // Firmware and sys conf subtasks are forced to reset the server automatically,
                    // whatever was stored for them.
                    if (subTask.getTaskType() == FirmwareUpdateTaskType.FIRMWARE_UPDATE.value) {
                        subTask.setAutoResetServer(true);
                        bWait = true;
                    }
                    if (subTask.getTaskType() == FirmwareUpdateTaskType.SYS_CONF_UPDATE.value) {
                        subTask.setAutoResetServer(true);
                    }

                    // Built with isSubTask true, so a sys conf step skips the BIOS version check.
                    // The worker writes to the subtask's own result rows, because it takes the
                    // subtask's task id.
                    BaseThreadPoolTask subThreadPoolTask = getThreadPoolTask(subTask, devicesToProvion.toArray(new Device[0]), true);
                    if (subThreadPoolTask != null) {
                        // Called directly, not submitted to the pool, so steps run strictly in
                        // order and their results can be read right away.
                        subThreadPoolTask.run();
                        FirmwareTaskResult[] subResults = subThreadPoolTask.getTaskResults();
                        // Maps entity id to that step's result; null entries are left out.
                        Map<Integer, FirmwareTaskResult> subResultMap = new HashMap<>();
                        if (subResults != null) {
                            for (FirmwareTaskResult r : subResults) {
                                if (r != null) {
                                    subResultMap.put(r.getEntityId(), r);
                                }
                            }
                        }
                        /* clean up failed devices */
                        Iterator<Device> itr = devicesToProvion.iterator();
                        while (itr.hasNext())
                        {
                            Device device = itr.next();
                            FirmwareTaskResult subResult = subResultMap.get(device.getDeviceId());
                            FirmwareTaskResult batchResult = batchResultMap.get(device.getDeviceId());
                            // A device with no result from this step fails the batch with
                            // Fail_Other unless it already failed, and is dropped. A GetSysConf
                            // step returns only its first device's result, so every other device
                            // is dropped.
                            if (subResult == null) {
                                if (batchResult.getCode() == FirmwareTaskResultCode.Success.value) {
                                    batchResult.setCode(FirmwareTaskResultCode.Fail_Other.value);
                                }
                                itr.remove();
                                continue;
                            }
                            // The first negative code is kept as the batch code, and the device
                            // leaves later steps. A code of -3 after a successful step becomes the
                            // batch code -3.
                            if(batchResult.getCode() == FirmwareTaskResultCode.Success.value &&
                                    subResult.getCode() < 0)
                            {
                                //failed device
                                batchResult.setCode(subResult.getCode());
                                itr.remove();
                            }
                            // Messages from successive steps are joined with no separator.
                            if(subResult.getMsg() != null) {
                                if(batchResult.getMsg() != null) {
                                    batchResult.setMsg(batchResult.getMsg() + subResult.getMsg());
                                }else {
                                    batchResult.setMsg(subResult.getMsg());
                                }
                            }
                        }
                    }
                }
                // The summary is written under the parent task id, whose result rows were created
                // with the same device ids as each subtask.
                setResultFlag(taskId, batchResultMap.values().toArray(new FirmwareTaskResult[0]));
                refreshTaskStatus(taskId);
           } catch (Exception e) {
                AppLogger.error("Failed to run batch firmware provisioning:" + e.getMessage());
                try {
                    // A failure of the batch itself marks every original device, dropped or not,
                    // as failed with NONE, which maps to Fail_Other.
                    setResultFlag(taskId,
                            Arrays.stream(devices)
                                    .map(device -> new EntityProvisioningResult(device.getDeviceId(), false,
                                            ProvisionResultCode.NONE))
                                    .toArray(EntityProvisioningResult[]::new));
                    refreshTaskStatus(taskId);
                } catch (Exception ee) {
                    AppLogger.error(ee);
                }
            }
        }
    }

    /**
     * Runs after the field initializers, so firmwareUpdateSettings is already loaded when the name
     * map is filled.
     */
    private FirmwareUpdateManager() {
        for (FirmwareUpdateSetting settingItem : firmwareUpdateSettings) {
            firmwareupdateSettingMap.put(settingItem.getName(), settingItem.getRedfishName());
        }
    }

    /**
     * Synchronized on the class, so concurrent first calls still create only one instance.
     */
    public static synchronized FirmwareUpdateManager getInstance() {
        if (instance == null) {
            instance = new FirmwareUpdateManager();
        }
        return instance;
    }

    /**
     * Creates the timers and pools, marks results left unfinished by an earlier run as failed,
     * then re-arms timers for future top-level tasks. A non-numeric pool size property throws
     * NumberFormatException from Integer.parseInt.
     */
    public synchronized void init() throws ConsoleDbException, ConsoleSecurityException {
        taskTimer = new Timer();
        taskThreadPool = new ThreadPoolExecutor(
                Integer.parseInt(Configuration.getProperty(InternalProperty.FIRMWARE_UPDATE_THREAD_POOL_SIZE.name())),
                Integer.parseInt(Configuration.getProperty(InternalProperty.FIRMWARE_UPDATE_THREAD_POOL_SIZE.name())),
                10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        reconnectTimer = new Timer();
        redfishSimpleUpdateRefreshTimer = new Timer();
        // Fixed at 32 reconnect threads, independent of the configured update pool size.
        reconnectThreadPool = new ThreadPoolExecutor(32, 32, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

        // clean out task status on startup
        cleanTaskStatus();
        // Subtasks are not re-armed on their own; batch parents load them and run them through
        // BatchThreadPoolTask.
        LinkedList<FirmwareUpdateTaskInfo> pendingTasks = getNotExecutedTaskList();
        for (FirmwareUpdateTaskInfo task : pendingTasks) {
            scheduleTask(task);
        }
    }

    /**
     * Cancels every pending timer task and both timers, then shuts the pools down.
     * ThreadPoolExecutor.shutdown still runs work already queued, and Timer.cancel lets a running
     * timer task finish.
     */
    public synchronized void close() {
        Collection<TimerUpdateTask> timerTasks = timerTaskList.values();
        for (TimerUpdateTask task : timerTasks) {
            task.cancel();
        }
        timerTaskList.clear();
        if (taskTimer != null) {
            taskTimer.cancel();
        }
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
        }
        if (redfishSimpleUpdateRefreshTimer != null) {
            redfishSimpleUpdateRefreshTimer.cancel();
        }
        // Throws NullPointerException if init never ran, because the pools are only created there.
        taskThreadPool.shutdown();
        reconnectThreadPool.shutdown();
    }

    public boolean isFirmwareUpdateAvailable() {
        return true;
    }

    /**
     * Flags each device as updating when its id is in runningDeviceIds; the lock is taken once per
     * device, not for the whole array.
     */
    public void setDeviceStatus(Device[] devices) {
        if (devices == null)
            return;
        Arrays.asList(devices).forEach(d -> {
            synchronized (runningDeviceIds) {
                if (runningDeviceIds.contains(d.getDeviceId())) {
                    d.setFirmwareUpdateStatus(true);
                } else {
                    d.setFirmwareUpdateStatus(false);
                }
            }
        });
    }

    private static String removeUserinfo(String url) {
        if (url == null)
            return url;
        int pos1 = url.indexOf("://");
        int pos2 = url.indexOf("@");
        int pos3 = url.indexOf("/", pos1 + 3);
        if (pos2 != -1 && (pos3 == -1 || pos2 < pos3)) {
            return url.substring(0, pos1 + 3) + url.substring(pos2 + 1);
        }
        return url;
    }

    /**
     * Lists top-level tasks for the UI. It builds a column-to-field mapping, adds filters, lets
     * CriteriaObjHandler query the table, then fills derived fields on each row.
     */
    public JobBaseResponse getFirmwareUpdateTaskList(CriteriaDescriptor crDes, int tenantId)
            throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        ClassTableMapping classMap = new ClassTableMapping();
        classMap.uid = "task_id";
        classMap.tName = "T_Firmware_Update_Task_Info";
        // Both arrays are paired by index, so a new column must be added at the same position in
        // both.
        String tableColumns[] = new String[]{"task_id", "status", "create_date", "begin_date", "end_date", "note", "update_type",
                "file_name", "folder_name", "task_type", "target_file_name", "setting_name", "setting_value",
                "setting_value_desc", "parent_task_id", "file_type", "image_file_protocol", "image_file_path",
                "firmware_component", "file_server_name", "device_model", "auto_reset_server", "task_stopping",
                "owner_id"};
        String classFieldss[] = new String[]{"taskId", "status", "createDate", "beginDate", "endDate", "note", "updateType",
                "fileName", "folderName", "taskType", "targetFileName", "settingName", "settingValue", "settingValueDesc",
                "parentTaskId", "fileType", "imageFileProtocol", "imageFilePath", "firmwareComponentTarget",
                "fileServerUserName", "deviceModel", "autoResetServer", "taskStopping", "ownerId"};
        for (int i = 0; i < tableColumns.length; i++) {
            classMap.tableColumns.add(tableColumns[i]);
            classMap.classMembers.add(classFieldss[i]);
        }
        // Caller filters are copied first so the two filters added below are combined with them.
        List<FilterDescriptor> fds = new ArrayList<>();
        if (crDes.getFilterObj() != null) {
            java.util.Collections.addAll(fds, crDes.getFilterObj());
        }
        // remove subtask from list
        String[] opTarget = {"-1"};
        // Keeps only rows whose parent task id is -1, the value addFirmwareUpdateTaskToDB gives
        // top-level tasks.
        FilterDescriptor fd = new FilterDescriptor();
        fd.setField("parentTaskId");
        fd.setOp("=");
        fd.setOpTarget(opTarget);
        fds.add(fd);
        // filter by owner
        if (tenantId != -1) {
            fd = new FilterDescriptor();
            fd.setField("ownerId");
            fd.setOp("=");
            fd.setOpTarget(new String[]{"" + tenantId});
            fds.add(fd);
        }

        // Replaces the caller's filter array on crDes with the extended one.
        crDes.setFilterObj(fds.toArray(new FilterDescriptor[0]));
        JobBaseResponse baseRep = CriteriaObjHandler.handleCriteriaObj(FirmwareUpdateTaskInfo.class, crDes, classMap);
        FirmwareUpdateTaskInfo[] datas = (FirmwareUpdateTaskInfo[]) ((JobResponse) baseRep).getResponseObj();
        if (datas != null && datas.length > 0) {
            for (FirmwareUpdateTaskInfo task : datas) {
                // Elapsed seconds are computed only for running tasks; a begin date 90000 ms ago
                // gives 90.
                if (task.getStatus() == FirmwareTaskStatus.RUNNING.value) {
                    long elapsed = (new Date().getTime() - task.getBeginDate().getTime()) / 1000;
                    task.setElapsed(elapsed);
                }
                // Batch rows get their subtasks loaded in step order so the UI can show them.
                if (task.getTaskType() == FirmwareUpdateTaskType.BATCH_UPDATE.value) {
                    task.setSubTasks(getChildFirmwareTaskInfo(task.getTaskId()).toArray(new FirmwareUpdateTaskInfo[0]));
                }

                // target_file_name is stored encrypted by addSingleTaskToDB and decrypted here for
                // display.
                if (task.getTargetFileName() != null && !task.getTargetFileName().isEmpty()) {
                    task.setTargetFileName(SecurityHandler.getInstance().getDatabasePasswordDecrypter().decrypt(task.getTargetFileName()));
                }

                // remove ID and password from displayed ISO path
                if (task.getTaskType() == FirmwareUpdateTaskType.REDFISH_MOUNT_ISO.value ||
                        task.getTaskType() == FirmwareUpdateTaskType.REDFISH_UNMOUNT_ISO.value ||
                        task.getTaskType() == FirmwareUpdateTaskType.MOUNT_ISO.value ||
                        task.getTaskType() == FirmwareUpdateTaskType.UNMOUNT_ISO.value) {
                    // ISO paths can carry a user name and password in the URL, so they are
                    // stripped before being returned.
                    task.setTargetFileName(removeUserinfo(task.getTargetFileName()));
                }

                if (task.getSubTasks() != null) {
                    for (FirmwareUpdateTaskInfo subtask : task.getSubTasks()) {
                        if (subtask.getTaskType() == FirmwareUpdateTaskType.REDFISH_MOUNT_ISO.value ||
                                subtask.getTaskType() == FirmwareUpdateTaskType.REDFISH_UNMOUNT_ISO.value ||
                                subtask.getTaskType() == FirmwareUpdateTaskType.MOUNT_ISO.value ||
                                subtask.getTaskType() == FirmwareUpdateTaskType.UNMOUNT_ISO.value) {
                            subtask.setTargetFileName(removeUserinfo(subtask.getTargetFileName()));
                        }
                    }
                }
            }
        }

        // Fills device, success and fail counts from the result rows in a single query.
        getTaskSummaryInfo(datas);

        // Stops any task whose success and fail counts cover all its devices, both in the database
        // and in the response. With 3 devices, 2 successes and 1 failure, the task becomes
        // STOPPED.
        for (FirmwareUpdateTaskInfo task : datas) {
            if (task.getStatus() != FirmwareTaskStatus.STOPPED.value
                    && task.getFailCount() + task.getSuccessCount() == task.getDeviceCount()) {
                setTaskStatus(task.getTaskId(), FirmwareTaskStatus.STOPPED);
                task.setStatus(FirmwareTaskStatus.STOPPED.value);
                task.setTaskStopping(false);
            }
        }

        return baseRep;
    }

    /**
     * Loads the task within the caller's tenant, cancels its queued device work in the stub and
     * marks it stopping. Redfish ISO and batch tasks are left unchanged.
     */
    public synchronized void stopFirmwareUpdateTask(int taskId, int tenantId)
            throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException, ConsoleStubException, ConsoleAuthCheckException {
        FirmwareUpdateTaskInfo task = getFirmwareTaskInfo(taskId, tenantId);

        /* redfish ISO tasks and batch tasks are not stopped here */
        if (task.getTaskType() != FirmwareUpdateTaskType.REDFISH_MOUNT_ISO.value &&
                task.getTaskType() != FirmwareUpdateTaskType.REDFISH_UNMOUNT_ISO.value &&
                task.getTaskType() != FirmwareUpdateTaskType.BATCH_UPDATE.value) {
            // Device ids come from the task's result rows, not from the stored request.
            int[] deviceIds = getFirmwareTaskDeviceList(taskId).keySet().stream().mapToInt(Integer::intValue).toArray();
            /* redfish firmware updates are cancelled through the simple update queue */
            if (task.getTaskType() == FirmwareUpdateTaskType.REDFISH_FIRMWARE_UPDATE.value) {
                cancelFirmwareSimpleUpdateInQueue(deviceIds, tenantId);
            } else {
                cancelProvisioningTaskInQueue(deviceIds, tenantId);
            }
            // Marked stopping only after the cancel call returned; refreshTaskStatus clears the
            // flag when the task closes.
            setTaskStopping(taskId, true);
        }
    }

    /*
     * cancel the queued redfish simple update tasks of the given devices, or of the
     * members when the first id is a logical group
     */
    public void cancelFirmwareSimpleUpdateInQueue(int[] ids, int tenantId) throws ConsoleStubException, ConsoleAuthCheckException {
        // Null, empty or more than 2048 ids return silently. The same bound is applied again after
        // group expansion.
        if (ids == null || ids.length == 0 || ids.length > 2048)
            return;
        int[] allIds = ids;
        // Only the first id's entity type is checked, so a request is expanded as groups or used
        // as devices as a whole.
        if ("LOGICAL_GROUP".equalsIgnoreCase(DcmStub.getEntityProperty(ids[0], EntityProperty.ENTITY_TYPE))) {
            HashSet<Integer> allSubIds = new HashSet<Integer>();
            for (int id : ids) {
                int[] subIds = DcmStub.enumerateEntities(id, null);
                for (int subId : subIds) {
                    allSubIds.add(subId);
                }
            }
            // The set removes members shared by several groups; groups {1,2} and {2,3} give 3 ids.
            allIds = allSubIds.parallelStream().mapToInt(x -> x).toArray();
            if (allIds == null || allIds.length == 0 || allIds.length > 2048) {
                return;
            }
        }
        // The owner is checked on the expanded device ids, so a group is allowed only when all its
        // members are.
        checkDeviceOwner(tenantId, allIds);
        DcmStub.cancelFirmwareSimpleUpdateInQueue(allIds);
    }

    /**
     * Same bounds, group expansion and owner check as the Redfish variant, but cancels the
     * provisioning queue.
     */
    public void cancelProvisioningTaskInQueue(int[] ids, int tenantId) throws ConsoleStubException, ConsoleAuthCheckException {
        if (ids == null || ids.length == 0 || ids.length > 2048)
            return;
        int[] allIds = ids;
        if ("LOGICAL_GROUP".equalsIgnoreCase(DcmStub.getEntityProperty(ids[0], EntityProperty.ENTITY_TYPE))) {
            HashSet<Integer> allSubIds = new HashSet<Integer>();
            for (int id : ids) {
                int[] subIds = DcmStub.enumerateEntities(id, null);
                for (int subId : subIds) {
                    allSubIds.add(subId);
                }
            }
            allIds = allSubIds.parallelStream().mapToInt(x -> x).toArray();
            if (allIds == null || allIds.length == 0 || allIds.length > 2048) {
                return;
            }
        }
        checkDeviceOwner(tenantId, allIds);
        DcmStub.cancelProvisioningTaskInQueue(allIds);
    }

    /**
     * Summarises whether the chosen devices share a model and BIOS version, which update
     * capabilities all of them have, and the latest package recorded for a shared model.
     */
    public FirmwareDeviceCap checkFirmwareDeviceCap(int[] ids, int tenantId) throws ConsoleStubException, ConsoleAuthCheckException {
        FirmwareDeviceCap ret = new FirmwareDeviceCap();
        // An empty or oversized selection returns every flag false and an empty model, with the
        // length reported as given.
        if (ids == null || ids.length == 0 || ids.length > 2048){
            ret.setSameBiosVersion(false);
            ret.setSameModel(false);
            ret.setAllFwProvisioning(false);
            ret.setAllFwRedfishProvisioning(false);
            ret.setSameDeviceModel("");
            ret.setIdsLength(ids == null? 0:ids.length);
            return ret;
        }
        int[] allIds = ids;
        // Group expansion follows the same rule as the cancel methods: the first id decides.
        if ("LOGICAL_GROUP".equalsIgnoreCase(DcmStub.getEntityProperty(ids[0], EntityProperty.ENTITY_TYPE))) {
            HashSet<Integer> allSubIds = new HashSet<Integer>();
            for (int id : ids) {
                int[] subIds = DcmStub.enumerateEntities(id, null);
                for (int subId : subIds) {
                    allSubIds.add(subId);
                }
            }
            allIds = allSubIds.parallelStream().mapToInt(x -> x).toArray();
            if (allIds == null || allIds.length == 0 || allIds.length > 2048) {
                ret.setSameBiosVersion(false);
                ret.setSameModel(false);
                ret.setAllFwProvisioning(false);
                ret.setAllFwRedfishProvisioning(false);
                ret.setSameDeviceModel("");
                ret.setIdsLength(allIds == null ? 0:allIds.length);
                return ret;
            }
        }
        // The reported length is the expanded device count, not the number of ids passed in.
        ret.setIdsLength(allIds.length);

        String deviceModel = null;
        String biosVersion = null;
        int fwProvisioning = 0;
        int fwRedfishProvisioning = 0;
        int redfishVmediaOp = 0;
        int redfishProtocalDeviceCount = 0;
        checkDeviceOwner(tenantId, allIds);

        HashSet<Integer> dset = new HashSet<Integer>();
        Device[] devices = null;
        for(int id : allIds)
        {
            String modelInfo = DcmStub.getEntityProperty(id, EntityProperty.DEVICE_MODEL);
            // The first model seen sets sameModel true; any later device with a different model,
            // or a null one, clears it.
            if (deviceModel == null) {
                deviceModel = modelInfo;
                ret.setSameModel(true);
                ret.setSameDeviceModel(deviceModel);
            } else if (!deviceModel.equals(modelInfo)) {
                ret.setSameModel(false);
            }

            // This loop only clears sameBiosVersion, never sets it; a stub error for any device
            // also clears it.
            try{
                String biosInfo = DcmStub.getEntityProperty(id, EntityProperty.BIOS_FIRMWARE_VERSION);
                if(biosVersion == null) {
                    biosVersion = biosInfo;
                } else if (!biosVersion.equals(biosInfo)) {
                    ret.setSameBiosVersion(false);
                }
            }catch (ConsoleStubException ex)
            {
                ret.setSameBiosVersion(false);
            }

            dset.add(id);
        }

        // A failed device lookup is ignored; the counters then stay 0 and every capability flag
        // below stays false.
        try {
            devices = DcModel.getDeviceList(dset);
        }catch (ConsoleStubException e) {
            //ignore
        }
        // A capability counts when the raw capability string contains its description; a device
        // with no capability string counts for none.
        if(devices != null) {
            for (Device device : devices) {
                String cap = device.getRawCapability();
                if (cap != null && cap.contains(NodeCapabilityType.FIRMWARE_PROVISIONING.getDescription())) {
                    fwProvisioning++;
                }
                if (cap != null && cap.contains(NodeCapabilityType.REDFISH_FIRMWARE_PROVISIONING.getDescription())) {
                    fwRedfishProvisioning++;
                }
                if (cap != null && cap.contains(NodeCapabilityType.REDFISH_MOUNT_ISO.getDescription())) {
                    redfishVmediaOp++;
                }
                if (cap != null && cap.contains(NodeCapabilityType.MONITORING_INVENTORY_CAPABILITY.getDescription())) {
                    redfishProtocalDeviceCount++;
                }
            }
        }

        // All flags and lists are reset first, so only the checks below can turn them on.
        ret.setAllFwProvisioning(false);
        ret.setAllFwRedfishProvisioning(false);
        ret.setAllRedfishVmediaOp(false);
        ret.setSupportedProtoList(null);
        ret.setSupportedCompList(null);
        ret.setAllSupportRedfishProtocol(false);


        // A flag holds only when every id has the capability; with 5 ids and 4 capable devices it
        // stays false. A device getDeviceList did not return counts as lacking it.
        if(allIds.length == fwProvisioning)
        {
            ret.setAllFwProvisioning(true);
        }
        if (allIds.length == redfishVmediaOp) {
            ret.setAllRedfishVmediaOp(true);
        }
        if(allIds.length == redfishProtocalDeviceCount)
        {
            ret.setAllSupportRedfishProtocol(true);
        }
        // When every device supports Redfish firmware update, the protocols and component
        // categories of all devices are merged into two sets.
        if(allIds.length == fwRedfishProvisioning) {
            ret.setAllFwRedfishProvisioning(true);

            FirmwareSimpleUpdateParameter[] parameterList = DcmStub.getFirmwareSimpleUpdateParameters(allIds);
            Set<String> protoSet = new HashSet<String>();
            Set<String> compSet = new HashSet<String>();
            for(int i=0; i < parameterList.length ; i++)
            {
                if(parameterList[i] != null && parameterList[i].getProtocolList() != null) {
                    // Set.of throws IllegalArgumentException if one device's array holds the same
                    // string twice, and that exception is not caught here.
                    Set<String> protoTempSet = Set.of(parameterList[i].getProtocolList());
                    protoSet.addAll(protoTempSet);
                }
                if(parameterList[i] != null && parameterList[i].getCategoryIdList() != null) {
                    Set<String> compTempSet = Set.of(parameterList[i].getCategoryIdList());
                    compSet.addAll(compTempSet);
                }
            }

            if(!protoSet.isEmpty()) {
                String[] protoSetList = protoSet.toArray(new String[0]);
                ret.setSupportedProtoList(protoSetList);
            }
            if(!compSet.isEmpty()) {
                String[] CompSetList = compSet.toArray(new String[0]);
                ret.setSupportedCompList(CompSetList);
            }
        }

        // The latest package info is looked up only for one shared, non-empty model; otherwise
        // sameDeviceModel is cleared.
        if (deviceModel!= null && !deviceModel.isEmpty() && ret.isSameModel())
        {
            fillModelLatestFileInfo(deviceModel, ret);
        } else {
            ret.setSameDeviceModel("");
        }

        return ret;
    }

    /**
     * Checks rules that depend on task type and file type, deleting the uploaded file before every
     * rejection so nothing is left behind. It also stores the shared device model on the task.
     */
    private void verifySingleFirmwareUpdateTask(FirmwareUpdateTaskInfo task, boolean isSubtask)
            throws ConsoleIllegalArgumentException, ConsoleStubException {
        /*
         * only have 1 id for single get config task
         */
        int[] ids = task.getIds();
        // An export with file type 0 must name exactly one device and not a group.
        if (task.getTaskType() == FirmwareUpdateTaskType.SYS_CONF_GET.value && task.getFileType() == 0 &&
                (task.isGroup() ||  ids.length != 1)) {
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ONLY_ONE_DEVICE_TO_GET_CONF"),
                    ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                    ConsoleErrorCode.ERR_ONLY_ONE_DEVICE_TO_GET_CONF);
        }

        /* verify the ids for common use remain the same model */
        String deviceModel = null;
        // File types 1, 2 and -1 need one model across all ids; the first mismatch rejects the
        // task. For other file types the model stays null.
        if (task.getFileType() == 1 || task.getFileType() == 2 || task.getFileType() == -1) {
            for (int id : task.getIds()) {
                String model = DcmStub.getEntityProperty(id, EntityProperty.DEVICE_MODEL);
                if (deviceModel == null) {
                    deviceModel = model;
                } else if (!deviceModel.equals(model)) {
                    deleteUploadedFile(task);
                    throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("ERR_DIFF_MODEL_FIRMWARE_TASK"),
                            ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                            ConsoleErrorCode.ERR_DIFF_MODEL_FIRMWARE_TASK);
                }
            }
        }

        /* save the parameterized device model */
        task.setDeviceModel(deviceModel);

        /* check if common file within the same bios version */
        if (task.getTaskType() == FirmwareUpdateTaskType.SYS_CONF_UPDATE.value && task.getFileType() == 1 && !isSubtask) {
            // A top-level SYS_CONF_UPDATE with file type 1 also needs one BIOS version across all
            // devices; a stub error counts as a mismatch.
            String biosVersion = null;
            boolean differentVersion = false;
            try {
                for (int id : task.getIds()) {
                    String existingBiosVer = DcmStub.getEntityProperty(id, EntityProperty.BIOS_FIRMWARE_VERSION);
                    if (biosVersion == null) {
                        biosVersion = existingBiosVer;
                    }
                    else if(!biosVersion.equals(existingBiosVer)) {
                        differentVersion = true;
                        break;
                    }
                }
            } catch (ConsoleStubException csex) {
                differentVersion = true;
            }
            if (differentVersion) {
                deleteUploadedFile(task);
                throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("ERR_DIFF_BIOS_VERSION_TASK"),
                        ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                        ConsoleErrorCode.ERR_DIFF_BIOS_VERSION_TASK);
            }
        }
    }

    /**
     * Validates and stores a new task, then runs it at once or schedules it. Steps run in order:
     * expand groups, reject empty, check provisioning owner and tenant, check begin date, check
     * running work, verify, insert, drop unused upload copies, then dispatch.
     */
    public synchronized int addFirmwareUpdateTask(FirmwareUpdateTaskInfo task, int userId, boolean isTenant)
            throws ConsoleStubException, ConsoleDbException, ConsoleIllegalArgumentException, ConsoleAuthCheckException,
            ConsoleInternalException, ConsoleSecurityException {
        int[] ids = task.getIds();
        // Group members are merged into a set, so groups {1,2} and {2,3} give the ids {1,2,3} and
        // a device count of 3.
        if (ids != null && ids.length > 0 && task.isGroup()) {
            HashSet<Integer> allSubIds = new HashSet<Integer>();
            for (int id : ids) {
                int[] subIds = DcmStub.enumerateEntities(id, null);
                for (int subId : subIds) {
                    allSubIds.add(subId);
                }
            }
            int[] allIds = allSubIds.parallelStream().mapToInt(x -> x).toArray();
            task.setIds(allIds);
            task.setDeviceCount(allIds == null ? 0 : allIds.length);
        } else {
            task.setDeviceCount(ids == null ? 0 : ids.length);
        }
        // Nothing to provision; the upload is deleted before the task is rejected.
        if (task.getDeviceCount() == 0) {
            deleteUploadedFile(task);
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_No_Device_In_Firmware_Task"),
                    ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                    ConsoleErrorCode.ERR_NO_DEVICE_IN_FIRMWARE_TASK);
        }
        int[] deviceIds = task.getIds();
        // Checked on the expanded ids, so every group member must pass.
        checkDeviceProvisioningUser(userId, deviceIds);
        if (isTenant) { // check if in same tenant
            checkDeviceOwner(userId, deviceIds);
        }

        // The creation time is set here, and a missing begin date falls back to it.
        boolean executeNow = false;
        task.setCreateDate(new Date());
        // A null begin date runs the task at once. A past date is rejected and its upload deleted,
        // and a future date is scheduled.
        if (task.getBeginDate() == null) {
            task.setBeginDate(task.getCreateDate());
            executeNow = true;
        } else if (task.getBeginDate().before(new Date())) {
            deleteUploadedFile(task);
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_Before_Time_In_Firmware_Task"),
                    ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                    ConsoleErrorCode.ERR_BEFORE_TIME_FIRMWARE_TASK);
        }

        /* check whether any requested device already has a running top-level task */
        if (isUpdateInProgress(task.getIds())) {
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("ERR_FIRMWARE_TASK_IN_PROGRESS"),
                    ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                    ConsoleErrorCode.ERR_FIRMWARE_TASK_IN_PROGRESS);
        }

        /* verify the params for batch subtasks */
        if (task.getTaskType() == FirmwareUpdateTaskType.BATCH_UPDATE.value) {
            // Each subtask takes the parent's expanded ids and is verified as a subtask, which
            // skips the BIOS version check.
            for (FirmwareUpdateTaskInfo subTask : task.getSubTasks()) {
                subTask.setIds(task.getIds());
                verifySingleFirmwareUpdateTask(subTask, true);
            }
        } else {
            /* verify single task specific parameters */
            verifySingleFirmwareUpdateTask(task, false);
        }

        // The owner id is the same value later used as the tenant filter in getFirmwareTaskInfo.
        task.setOwnerId(userId);
        // Assigns the task id; for a batch, the parent id, with subtask rows inserted too.
        int taskId = addFirmwareUpdateTaskToDB(task);
        task.setTaskReRun(false);

        // Only one form of the upload is kept: update type 1 reads the extracted folder, so the
        // zip is deleted; other types read the zip, so the folder is removed.
        if( task.getTaskType() == FirmwareUpdateTaskType.FIRMWARE_UPDATE.value) {
            /* delete the uploaded fw files not used by this update type */
            if (task.getFolderName() != null) {
                String fileName = task.getFolderName() + ".zip";
                if( task.getUpdateType() == 1){
                    File file = new File(directoryName + fileName);
                    file.delete();
                } else {
                    File file = new File(directoryName + task.getFolderName());
                    delDir(file);
                }
                // Both names leave the stale-file map, so purgeStaleFiles will not delete the copy
                // this task now owns.
                fileUploadedTime.remove(fileName);
                fileUploadedTime.remove(task.getFolderName());
            }
        } else if (task.getTaskType() == FirmwareUpdateTaskType.SYS_CONF_UPDATE.value){
            if(task.getTargetFileName() != null ) {
                fileUploadedTime.remove(task.getTargetFileName());
            }
        }

        // An immediate task is dispatched while this synchronized method still holds the lock,
        // while a future one goes to taskTimer.
        if (executeNow) {
            executeFirmwareUpdateTask(task);
        } else {
            scheduleTask(task);
        }
        return taskId;
    }

    /**
     * Applies only for a real tenant id, not -1, and delegates each device id to
     * TenantDcModel.checkOwnerId.
     */
    private void checkDeviceOwner(int tenantId, int[] deviceIds) throws ConsoleStubException, ConsoleAuthCheckException {
        if (deviceIds != null && tenantId != -1) {
            for (int id : deviceIds) {
                TenantDcModel.checkOwnerId(id, tenantId);
            }
        }
    }

    /**
     * A negative provisioning owner means the device is unrestricted. Any other owner must equal
     * userId, or ConsoleAuthCheckException is thrown at the first mismatch.
     */
    private void checkDeviceProvisioningUser(int userId, int[] deviceIds) throws ConsoleAuthCheckException {
        for (int deviceId : deviceIds) {
            int provisioningUserId = DcModel.getProvisionOwnerId(deviceId);
            // Throws on the first device owned by another user, so later devices are not checked.
            if (provisioningUserId >= 0 && provisioningUserId != userId)
                throw new ConsoleAuthCheckException(
                        ConsoleResource.getMessage("insufficient_privilege_provisioning"),
                        ConsoleErrorCode.ERR_INSUFFICIENT_PRIVILEGE);
        }
    }

    /**
     * True when any of the ids has a result of 0 or -5 under a top-level task; rows of subtasks
     * are ignored. An empty array returns false without a query.
     */
    public boolean isUpdateInProgress(int[] ids) throws ConsoleDbException {
        if (ids.length == 0)
            return false;
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;

        try {
            // The placeholder string is bound with one setInt per id, in array order.
            String idPlaceHolder = DatabaseAccess.getIdsPlaceHolders(ids.length);
            String query = "SELECT result FROM" + "\"T_Firmware_Update_Task_Result\" "
                    + "left join \"T_Firmware_Update_Task_Info\" on \"T_Firmware_Update_Task_Result\".\"task_id\" = \"T_Firmware_Update_Task_Info\".\"task_id\" "
                    + "where entity_id in (" + idPlaceHolder + ")"
                    + " and (result=0 or result=-5) and \"T_Firmware_Update_Task_Info\".\"parent_task_id\"=-1";
            statement = conn.prepareStatement(query);

            for (int i = 0; i < ids.length; i++) {
                int id = ids[i];
                statement.setInt(i + 1, id);
            }

            res = statement.executeQuery();

            // Any matching row is enough, so only the first row is read.
            return res.next();
        } catch (SQLException sqlException) {
            String msg = String.format("Error isUpdateInProgress");
            throw new ConsoleDbException(
                    String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
                    ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }
    }

    /**
     * Returns the task's devices with their results, first checking tenant ownership, then
     * deleting result rows for devices that no longer exist.
     */
    public Device[] getAndCleanFirmwareTaskDeviceList(FirmwareUpdateDeviceRequest reqData, int tenantId)
            throws ConsoleDbException, ConsoleStubException, ConsoleInternalException, ConsoleSecurityException {
        // For a tenant, a task it does not own yields an empty array instead of an error.
        if (tenantId != -1) {
            FirmwareUpdateTaskInfo task = getFirmwareTaskInfo(reqData.getTaskId(), tenantId);
            if (task == null) {
                return new Device[0];
            }
        }
        LinkedList<Integer> dirtyIds = new LinkedList<>();
        Device[] ret = getFirmwareTaskDeviceList(reqData, dirtyIds);
        // Runs after the list is built, so removed devices are absent from this answer and from
        // later ones.
        cleanDirtyDevices(dirtyIds);
        return ret;
    }

    /**
     * Removes the files a task owns, its database row and any pending timer. A failure while
     * deleting files is logged and the row is still deleted.
     */
    private void deleteSingleFirmwareUpdateTask(FirmwareUpdateTaskInfo task) throws ConsoleDbException {
        if (task != null && task.getTaskType() == FirmwareUpdateTaskType.FIRMWARE_UPDATE.value && task.getFolderName() != null) {
            try {
                // The folder is deleted only when this task is the only row naming it, and the
                // latest-package records pointing at it go too.
                int taskUsingThisFolder = taskCountUsingFolder(task.getFolderName());
                if (taskUsingThisFolder == 1) { // only current task using this folder
                    deleteDirectory(directoryName + task.getFolderName() + File.separator);

                    /* clean up any reference to the delete folder */
                    deleteModelLatestFileInfo(task.getFolderName());
                }
            } catch (Exception e) {
                AppLogger.error(e);
            }
        } else if (task != null && task.getTaskType() == FirmwareUpdateTaskType.SYS_CONF_UPDATE.value) {
            try {
                // file_name alone is the INI produced by an export, and it is deleted only when no
                // target file is set; a target file is deleted whenever present.
                if (task.getFileName() != null && task.getTargetFileName() == null) {
                    File file = new File(directoryName + task.getFileName());
                    if (file.exists()) {
                        file.delete();
                    }
                }
                if (task.getTargetFileName() != null) {
                    File file = new File(directoryName + task.getTargetFileName());
                    if (file.exists()) {
                        file.delete();
                    }
                }
            } catch (Exception e) {
                AppLogger.error(e);
            }
        }
        // Only rows with status 0 or 2 are deleted; the pending timer below is cancelled either
        // way.
        deleteTaskFromDB(task.getTaskId());

        // Cancelling stops a task that has not fired yet from running after its row is gone.
        TimerUpdateTask timerTask = timerTaskList.get(task.getTaskId());
        if (timerTask != null) {
            timerTask.cancel();
            timerTaskList.remove(task.getTaskId());
        }
    }

    /**
     * A batch deletes each subtask, then the parent; any other type deletes only itself.
     */
    public synchronized void deleteFirmwareUpdateTask(int taskId, int tenantId) throws ConsoleDbException, ConsoleInternalException,
            ConsoleSecurityException {
        FirmwareUpdateTaskInfo task = getFirmwareTaskInfo(taskId, tenantId);
        if (task.getTaskType() == FirmwareUpdateTaskType.BATCH_UPDATE.value) {
            for (FirmwareUpdateTaskInfo subTask : task.getSubTasks()) {
                deleteSingleFirmwareUpdateTask(subTask);
            }
            deleteSingleFirmwareUpdateTask(task);
        } else {
            deleteSingleFirmwareUpdateTask(task);
        }
    }

    /**
     * Reports whether any device of the task is in a running worker. A failed database read
     * returns true so that a rerun is refused.
     */
    private boolean isDevicesProvisioning(int taskId) {
         final Hashtable<Integer, FirmwareTaskResult> deviceIds;
         try {
             deviceIds = getFirmwareTaskDeviceList(taskId);
         } catch (Exception e1) {
             return true; // disallow rerun
         }
         // Sets entity id -1 as a marker, on copies read from the database; nothing is written
         // back.
         deviceIds.keySet().forEach(d -> {
             synchronized (runningDeviceIds) {
                 if (runningDeviceIds.contains(d)) {
                     // mark as executing
                     deviceIds.get(d).setEntityId(-1);
                 }
             }
         });
         // Any marked result means some device of the task is still being worked on.
         for (FirmwareTaskResult result : deviceIds.values()) {
             if (result.getEntityId() == -1)
                 return true;
         }
         return false;
    }

    /**
     * Reruns a STOPPED task; a missing task or another status does nothing. The task is refused
     * while any of its devices is in a worker, and the same owner checks as for a new task apply.
     */
    public synchronized void runFirmwareUpdateTask(int taskId, int userId, boolean isTenant)
            throws ConsoleDbException, ConsoleStubException, ConsoleIllegalArgumentException, ConsoleAuthCheckException,
            ConsoleInternalException, ConsoleSecurityException {
        FirmwareUpdateTaskInfo task = getFirmwareTaskInfo(taskId, isTenant ? userId : -1);
        // For a tenant the task lookup is scoped to that tenant, so a task it does not own is
        // treated as missing.
        if (task != null && task.getStatus() == FirmwareTaskStatus.STOPPED.value) {
            if (isDevicesProvisioning(taskId)) {
                throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("ERR_FIRMWARE_TASK_IN_PROGRESS"),
                        ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                        ConsoleErrorCode.ERR_FIRMWARE_TASK_IN_PROGRESS);
            }
            int[] deviceIds = getFirmwareTaskDeviceList(taskId).keySet().stream().mapToInt(Integer::intValue).toArray();
            checkDeviceProvisioningUser(userId, deviceIds);
            if (isTenant) { // check if in same tenant
                checkDeviceOwner(userId, deviceIds);
            }
            // Marks the run as a rerun so saveModelLatestFileInfo2DB does not record the package
            // again.
            task.setTaskReRun(true);
            // Resets the result rows to 0 and the status to 0 with a begin date of now, before the
            // task is executed again.
            resetTaskStatus(taskId);
            executeFirmwareUpdateTask(task);
            task.setTaskStopping(false);
        }
    }

    /**
     * Creates a new unmount task from a STOPPED mount task, through the same path as any new task,
     * so every check applies and a new task id is returned.
     */
    public synchronized void createUnmountISOTask(int mountTaskId, int userId, boolean isTenant)
            throws ConsoleDbException, ConsoleStubException, ConsoleIllegalArgumentException, ConsoleAuthCheckException,
            ConsoleInternalException, ConsoleSecurityException {
        FirmwareUpdateTaskInfo task = getFirmwareTaskInfo(mountTaskId, isTenant ? userId : -1);
        // MOUNT_ISO becomes UNMOUNT_ISO, and any other type becomes REDFISH_UNMOUNT_ISO. The
        // stored ISO path is reused as the target.
        if (task != null && task.getStatus() == FirmwareTaskStatus.STOPPED.value) {
            // swith to unmount iso task then ,so we can reuse that update task to finish unmount process
            task.setTaskType(task.getTaskType()==FirmwareUpdateTaskType.MOUNT_ISO.value? FirmwareUpdateTaskType.UNMOUNT_ISO.value:
                    FirmwareUpdateTaskType.REDFISH_UNMOUNT_ISO.value);
            // get success/failed devices in that task - copy from get task list, we don't check group here
            Hashtable<Integer, FirmwareTaskResult> deviceIds = getFirmwareTaskDeviceList(mountTaskId);
            // The ids are every device with a result row in the mount task, whether it succeeded
            // or failed.
            int[] ids = Arrays.stream(deviceIds.keySet()
                    .toArray(new Integer[0])).mapToInt(id->id).toArray();
            task.setIds(ids);
            // A null begin date makes addFirmwareUpdateTask run the unmount at once.
            task.setBeginDate(null); // to use current time
            task.setAutoResetServer(false); // automatically reset server set to false for unmount ISO
            // The reused object keeps the mount task's other fields, so addFirmwareUpdateTask
            // inserts it as a new row with a new task id.
            addFirmwareUpdateTask(task, userId, isTenant);
        }
    }

    /**
     * Joins result rows with live Device objects, adds each device's result code, message and
     * Redfish state, collects ids with no device, and filters by name or IP text when asked.
     */
    private Device[] getFirmwareTaskDeviceList(FirmwareUpdateDeviceRequest reqData, List<Integer> dirtyList)
            throws ConsoleDbException, ConsoleStubException {
        Hashtable<Integer, FirmwareTaskResult> deviceIds = getFirmwareTaskDeviceList(reqData.getTaskId());
        Device[] devices = DcModel.getDeviceList(deviceIds.keySet());

        // An id is dirty when no returned device carries it; the caller deletes those result rows.
        if (dirtyList != null) {
            List<Integer> dirtyIds = deviceIds.keySet().stream()
                    .filter(id -> !Arrays.stream(devices).anyMatch(device -> device.getDeviceId() == id))
                    .collect(Collectors.toList());
            dirtyList.addAll(dirtyIds);
        }

        // Null Redfish state and status become empty strings so callers never see null.
        Arrays.stream(devices).forEach(device -> {
            FirmwareTaskResult result = deviceIds.get(device.getDeviceId());
            if (result != null) {
                device.setFirmwareUpdateResult(result.getCode());
                device.setFirmwareUpdateResultMsg(result.getMsg());

                String temp = result.getRedfishTaskState();
                if(temp == null) {
                    device.setRedfishTaskState("");
                }else {
                    device.setRedfishTaskState(temp);
                }

                temp = result.getRedfishTaskStatus();
                if(temp == null) {
                    device.setRedfishTaskStatus("");
                }else {
                    device.setRedfishTaskStatus(temp);
                }
            }
        });
        // Matching is substring-based: the name is compared ignoring case, while the IP is
        // compared with the lowercased query.
        String nameOrIP = reqData.getNameOrIP();
        if (nameOrIP != null && devices != null) {
            String lowerNameOrIP = nameOrIP.toLowerCase();
            // The filtered array, or the full one, is also stored through
            // DcModel.setDeviceListPath.
            Device[] targetDevices = Arrays.stream(devices).filter(device -> {
                String name = device.getName();
                if (name != null && name.toLowerCase().contains(lowerNameOrIP))
                    return true;
                IpString ipStr = device.getIpAddress();
                String ip = ipStr == null ? null : ipStr.getIp();
                if (ip != null && ip.contains(lowerNameOrIP))
                    return true;
                return false;
            }).toArray(Device[]::new);
            DcModel.setDeviceListPath(targetDevices);
            return targetDevices;
        } else {
            DcModel.setDeviceListPath(devices);
            return devices;
        }
    }

    /**
     * Timer.schedule with a date already past runs the task at once, which covers a pending task
     * whose begin date passes during startup.
     */
    private void scheduleTask(FirmwareUpdateTaskInfo task) {
        TimerUpdateTask timerTask = new TimerUpdateTask(task);
        // Armed before the map entry is added; the entry lets delete and close cancel it later.
        taskTimer.schedule(timerTask, task.getBeginDate());
        timerTaskList.put(task.getTaskId(), timerTask);
    }

    /**
     * Keyed by entity id, so each device maps to one result; a device with two rows keeps the last
     * one read.
     */
    private Hashtable<Integer, FirmwareTaskResult> getFirmwareTaskDeviceList(int taskId) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;
        Hashtable<Integer, FirmwareTaskResult> ret = new Hashtable<>();
        try {
            String query = "SELECT * FROM" + "\"T_Firmware_Update_Task_Result\" where task_id=?";
            statement = conn.prepareStatement(query);
            statement.setInt(1, taskId);

            res = statement.executeQuery();
            while (res.next()) {
                int entityId = res.getInt("entity_id");
                int result = res.getInt("result");
                String msg = res.getString("result_msg");
                String r_TasksState = res.getString("redfish_task_state");
                String r_TasksStatus = res.getString("redfish_task_status");
                String r_Severity = res.getString("redfish_severity");
                String r_prev_version = res.getString("redfish_firmware_prev_version");
                String r_new_version = res.getString("redfish_firmware_new_version");
                // The constructor takes id, code, message, Redfish state, Redfish status,
                // severity, previous version and new version, in that order.
                ret.put(entityId,
                        new FirmwareTaskResult(entityId, result, msg, r_TasksState, r_TasksStatus, r_Severity, r_prev_version, r_new_version));
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to get task device list, taskId=%1$d", taskId);
            throw new ConsoleDbException(
                    String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
                    ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }

        return ret;
    }

    /**
     * Sets device, success and fail counts on each task with one grouped query; an empty list
     * returns without a query.
     */
    private void getTaskSummaryInfo(FirmwareUpdateTaskInfo[] taskList) throws ConsoleDbException {
        if (taskList.length == 0)
            return;

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;
        try {
            int[] taskIds = Arrays.stream(taskList).mapToInt(task -> task.getTaskId()).toArray();
            String idPlace = DatabaseAccess.getIdsPlaceHolders(taskIds.length);
            // 1 counts as success; any value other than 1, 0 and -5 counts as failure; 0 and -5
            // count only in the total. Results 1, 1, -2, 0 give total 4, success 2, fail 1.
            String query = "select count(*) as total, count(case when result=1 then result end) as success, "
                    + "count(case when (result<>1 and result<>0 and result<>-5) then result end) as fail,task_id "
                    + "from " + "\"T_Firmware_Update_Task_Result\" " + "where task_id in (" + idPlace
                    + ") group by task_id";
            statement = conn.prepareStatement(query);
            for (int i = 0; i < taskIds.length; i++) {
                statement.setInt(i + 1, taskIds[i]);
            }
            res = statement.executeQuery();
            // A task with no result rows keeps the counts it already had.
            while (res.next()) {
                int taskId = res.getInt("task_id");
                int total = res.getInt("total");
                int success = res.getInt("success");
                int fail = res.getInt("fail");
                for (FirmwareUpdateTaskInfo task : taskList) {
                    if (task.getTaskId() == taskId) {
                        task.setDeviceCount(total);
                        task.setSuccessCount(success);
                        task.setFailCount(fail);
                        break;
                    }
                }
            }
        } catch (SQLException sqlException) {
            String msg = "Error while trying to getTaskSummaryInfo";
            throw new ConsoleDbException(
                    String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
                    ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_FIRMWARE_UPDATE_SUMMAY);
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }
    }

    /**
     * Loads the task's devices, marks those without the needed capability as unsupported, and
     * queues the rest in chunks to the pool. It then marks the task RUNNING; with no devices at
     * all it returns before any status change.
     */
    private void executeFirmwareUpdateTask(FirmwareUpdateTaskInfo task)
            throws ConsoleDbException, ConsoleStubException, ConsoleIllegalArgumentException {
        LinkedList<Integer> dirtyDeviceList = new LinkedList<>();
        // Cleaning the dirty ids removes result rows for devices that no longer exist, so those
        // ids are not counted.
        Device[] devices = getFirmwareTaskDeviceList(new FirmwareUpdateDeviceRequest(task.getTaskId(), null),
                dirtyDeviceList);
        if (devices == null || devices.length == 0)
            return;
        cleanDirtyDevices(dirtyDeviceList);

        LinkedList<Device> targetDevices = new LinkedList<>();
        LinkedList<Device> noCapDevices = new LinkedList<>();
        // A null capability string is unsupported. Redfish ISO tasks need REDFISH_MOUNT_ISO, and
        // any task, ISO ones included, is accepted with either firmware capability.
        for (Device device : devices) {
            String cap = device.getRawCapability();
            if (cap == null) {
                noCapDevices.add(device);
            } else if(
                    ((task.getTaskType() == FirmwareUpdateTaskType.REDFISH_MOUNT_ISO.value) ||
                             (task.getTaskType() == FirmwareUpdateTaskType.REDFISH_UNMOUNT_ISO.value)) &&
                    cap.contains(NodeCapabilityType.REDFISH_MOUNT_ISO.getDescription())) {
                targetDevices.add(device);
            } else if (cap.contains(NodeCapabilityType.FIRMWARE_PROVISIONING.getDescription()) ||
                    cap.contains(NodeCapabilityType.REDFISH_FIRMWARE_PROVISIONING.getDescription())) {
                targetDevices.add(device);
            }
            else {
                noCapDevices.add(device);
            }
        }

        // Unsupported devices get UNSUPPORTED, which convertResult maps to Fail_Unsupport, and the
        // task is closed if nothing else is pending.
        if (noCapDevices.size() > 0) {
            try {
                setResultFlag(task.getTaskId(), noCapDevices.stream().map(
                        device -> new EntityProvisioningResult(device.getDeviceId(), false, ProvisionResultCode.UNSUPPORTED))
                        .toArray(EntityProvisioningResult[]::new));
                refreshTaskStatus(task.getTaskId());
            } catch (Exception e) {
                AppLogger.error(e);
            }
        }

        // With every device unsupported nothing is queued and the status is not set to RUNNING.
        if (targetDevices.size() == 0) {
            return;
        }

        // The ids are narrowed to capable devices; the Redfish poll later reads this narrowed
        // list.
        int[] ids = Arrays.stream(targetDevices.toArray(new Device[0])).mapToInt(d -> d.getDeviceId()).toArray();
        task.setIds(ids);

        // Both properties must hold integers, or Integer.parseInt throws NumberFormatException.
        int threadCount = Integer
                .parseInt(Configuration.getProperty(InternalProperty.FIRMWARE_UPDATE_THREAD_POOL_SIZE.name()));
        int threadLimit = Integer
                .parseInt(Configuration.getProperty(InternalProperty.FIRMWARE_UPDATE_TASK_LIMIT.name()));
        // Devices per chunk is the rounded-up quotient, so a limit of 100 with 8 threads gives 13
        // and 30 devices become chunks of 13, 13 and 4.
        int step = (int) Math.ceil((double) threadLimit / threadCount);

        Device[] sectionDevices = null;
        // At each multiple of step the previous chunk is queued and a new array sized to the
        // smaller of step and the remaining count starts. With step 13 and 30 devices: a new array
        // at 0, queue and restart at 13 and 26, final queue at 29.
        for (int i = 0; i < targetDevices.size(); i++) {
            if (i % step == 0) {
                if (sectionDevices != null) {
                    executeFirmwareUpdateTask(task, sectionDevices);
                }
                int stepCount = targetDevices.size() - i < step ? targetDevices.size() - i : step;
                sectionDevices = new Device[stepCount];
            }

            sectionDevices[i % step] = targetDevices.get(i);
            // The last device queues the final chunk, which may be shorter than step.
            if (i == targetDevices.size() - 1) {
                executeFirmwareUpdateTask(task, sectionDevices);
            }
        }
        // Set after every chunk has been queued, then the stopping flag is cleared.
        setTaskStatus(task.getTaskId(), FirmwareTaskStatus.RUNNING);
        setTaskStopping(task.getTaskId(), false);
    }

    /**
     * Maps a task type to its worker. isSubTask only changes SYS_CONF_UPDATE, where it turns off
     * the BIOS version check; an unknown type yields null.
     */
    private BaseThreadPoolTask getThreadPoolTask(FirmwareUpdateTaskInfo task, Device[] devices,
            boolean isSubTask) {
        if (task.getTaskType() == FirmwareUpdateTaskType.FIRMWARE_UPDATE.value) {
            return new UpdateThreadPoolTask(task.getTaskId(), task.getUpdateType(), task.getFolderName(), devices,
                    task);
        } else if (task.getTaskType() == FirmwareUpdateTaskType.SYS_CONF_GET.value
                && task.getTargetFileName() == null) {
            // An export uses only the first device and only when no target file name is set; it
            // reports a result for that one device.
            return new GetSysConfThreadPoolTask(task.getTaskId(), devices[0].getDeviceId(),
                    devices[0].getIpAddress().toString(), devices[0].getModel());
        } else if (task.getTaskType() == FirmwareUpdateTaskType.SYS_CONF_UPDATE.value) {
            DeploySysConfThreadPoolTask t = new DeploySysConfThreadPoolTask(task.getTaskId(), task.getTargetFileName(),
                    devices, task.isAutoResetServer());
            // Subtasks skip the BIOS version check because verifySingleFirmwareUpdateTask did not
            // check versions for them.
            if (isSubTask) {
                t.setCheckBiosVersion(false);
            }
            return t;
        } else if (task.getTaskType() == FirmwareUpdateTaskType.SINGLE_CONF_UPDATE.value) {
            // The Redfish name comes from the XML settings map and is null for an unknown setting
            // name.
            return new ChangeSingleConfThreadPoolTask(task.getTaskId(), task.getSettingName(),
                    firmwareupdateSettingMap.get(task.getSettingName()), task.getSettingValue(), devices);
        } else if (task.getTaskType() == FirmwareUpdateTaskType.MOUNT_ISO.value) {
            return new MountISOThreadPoolTask(task.getTaskId(), task.getTargetFileName(), task.isAutoResetServer(),
                    devices, false);
        } else if (task.getTaskType() == FirmwareUpdateTaskType.UNMOUNT_ISO.value) {
            return new UnmountISOThreadPoolTask(task.getTaskId(), task.getTargetFileName(), task.isAutoResetServer(),
                    devices, false);
        } else if (task.getTaskType() == FirmwareUpdateTaskType.BOOT_OVERRIDE.value) {
            return new BootOverrideThreadPoolTask(task.getTaskId(), task.getSettingName(), task.getSettingValue(),
                    task.isAutoResetServer(), devices);
        } else if (task.getTaskType() == FirmwareUpdateTaskType.LOAD_BIOS_DEFAULT.value) {
            return new LoadBIOSDefaultThreadPoolTask(task.getTaskId(), devices);
        } else if (task.getTaskType() == FirmwareUpdateTaskType.BATCH_UPDATE.value) {
            return new BatchThreadPoolTask(task.getTaskId(), devices, task);
        } else if (task.getTaskType() == FirmwareUpdateTaskType.REDFISH_FIRMWARE_UPDATE.value) {
            return new RedfishSimpleUpdateThreadPoolTask(task.getTaskId(), task.getUpdateType(), devices, task);
        } else if (task.getTaskType() == FirmwareUpdateTaskType.REDFISH_MOUNT_ISO.value) {
            return new MountISOThreadPoolTask(task.getTaskId(), task.getTargetFileName(), task.isAutoResetServer(),
                    devices, true);
        } else if (task.getTaskType() == FirmwareUpdateTaskType.REDFISH_UNMOUNT_ISO.value) {
            return new UnmountISOThreadPoolTask(task.getTaskId(), task.getTargetFileName(), task.isAutoResetServer(),
                    devices, true);
        }
        return null;
    }

    /**
     * Queues one chunk on the pool; a type with no worker throws ConsoleIllegalArgumentException
     * with UNSUPPORTED_VALUE.
     */
    private void executeFirmwareUpdateTask(FirmwareUpdateTaskInfo task, Device[] devices)
            throws ConsoleIllegalArgumentException {
        Runnable threadPoolTask = getThreadPoolTask(task, devices, false);
        if (threadPoolTask != null) {
            taskThreadPool.execute(threadPoolTask);
            return;
        }
        // Reached only when getThreadPoolTask returned null.
        throw new ConsoleIllegalArgumentException("Unknown firmware updated task type",
                ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.UNSUPPORTED_VALUE);
    }

    /**
     * Worker for LOAD_BIOS_DEFAULT. It restores BIOS defaults on a chunk of devices, with the same
     * result, failure and release handling as the other BIOS workers.
     */
    private class LoadBIOSDefaultThreadPoolTask extends BaseThreadPoolTask implements Runnable {
        private int taskId;
        private Device[] devices;

        public LoadBIOSDefaultThreadPoolTask(int taskId, Device[] devices) {
            super();
            this.taskId = taskId;
            this.devices = devices;
        }

        @Override
        public void run() {
            EntityProvisioningResult[] results = null;
            FirmwareTaskResult[] taskResults = null;
            try {
                synchronized (runningDeviceIds) {
                    runningDeviceIds.addAll(Arrays.stream(devices).map(x -> x.getDeviceId()).collect(Collectors.toSet()));
                }

                results = DcmStub.loadBiosDefaultSettings(
                        Arrays.stream(devices).mapToInt(d -> d.getDeviceId()).toArray());
                taskResults = setResultFlag(taskId, results);
                refreshTaskStatus(taskId);
            } catch (Exception e) {
                AppLogger.error("Failed to load BIOS default settings, error:" + e.getMessage());
                try {
                    taskResults = setResultFlag(taskId, Arrays.stream(devices).map(
                            device -> new EntityProvisioningResult(device.getDeviceId(), false, ProvisionResultCode.NONE))
                            .toArray(EntityProvisioningResult[]::new));
                    refreshTaskStatus(taskId);
                } catch (Exception ee) {
                    AppLogger.error(ee);
                }
            } finally {
                setTaskResults(taskResults);
                synchronized (runningDeviceIds) {
                    runningDeviceIds.removeAll(Arrays.stream(devices).map(x -> x.getDeviceId()).collect(Collectors.toSet()));
                }
            }
        }
    }

    /**
     * Worker for BOOT_OVERRIDE. The setting name is the boot target and the setting value the
     * enable flag, taken from the task.
     */
    private class BootOverrideThreadPoolTask extends BaseThreadPoolTask implements Runnable {
        private int taskId;
        private String target;
        private String enable;
        private boolean autoResetServer;
        private Device[] devices;

        public BootOverrideThreadPoolTask(int taskId, String target, String enable, boolean autoResetServer,
                Device[] devices) {
            super();
            this.taskId = taskId;
            this.target = target;
            this.enable = enable;
            this.autoResetServer = autoResetServer;
            this.devices = devices;
        }

        @Override
        public void run() {
            EntityProvisioningResult[] results = null;
            try {
                synchronized (runningDeviceIds) {
                    runningDeviceIds.addAll(Arrays.stream(devices).map(x -> x.getDeviceId()).collect(Collectors.toSet()));
                }

                results = DcmStub.overrideBootSource(Arrays.stream(devices).mapToInt(d -> d.getDeviceId()).toArray(),
                        target, enable, autoResetServer);
                // Results are stored only on this success path, so after a failure getTaskResults
                // stays null and a batch parent treats every device of the step as failed.
                setTaskResults(setResultFlag(taskId, results));
                refreshTaskStatus(taskId);
            } catch (Exception e) {
                AppLogger.error("Failed to override Boot Source, error:" + e.getMessage());
                try {
                    // The failure codes are written to the database but not stored as task
                    // results.
                    setResultFlag(taskId, Arrays.stream(devices).map(
                            device -> new EntityProvisioningResult(device.getDeviceId(), false, ProvisionResultCode.NONE))
                            .toArray(EntityProvisioningResult[]::new));
                    refreshTaskStatus(taskId);
                } catch (Exception ee) {
                    AppLogger.error(ee);
                }
            } finally {
                synchronized (runningDeviceIds) {
                    runningDeviceIds.removeAll(Arrays.stream(devices).map(x -> x.getDeviceId()).collect(Collectors.toSet()));
                }
            }
        }
    }

    /**
     * Builds one result from an export. Success or Fail_Other follows the stub flag with its
     * message, and a null result gives Fail_Other with an empty message.
     */
    private FirmwareTaskResult[] setResultFlag(int taskId, int entityId, EntityExportIniResult result)
            throws ConsoleDbException {
        FirmwareTaskResult taskResult = null;
        // An export result that came back unsuccessful also becomes Fail_Other, with the stub's
        // own message.
        if (result != null) {
            taskResult = new FirmwareTaskResult(entityId,
                    result.isResult() ? FirmwareTaskResultCode.Success.value : FirmwareTaskResultCode.Fail_Other.value,
                    result.getResultMsg());
        } else {
            taskResult = new FirmwareTaskResult(entityId, FirmwareTaskResultCode.Fail_Other.value, "");
        }
        FirmwareTaskResult[] taskResultArray = { taskResult };
        setResultFlag(taskId, taskResultArray);
        return taskResultArray;
    }

    /**
     * Converts stub results to task codes with convertResult and writes them; an empty array
     * returns an empty array without touching the database.
     */
    private FirmwareTaskResult[] setResultFlag(int taskId, EntityProvisioningResult[] results) throws ConsoleDbException {
        if (results.length == 0)
            return new FirmwareTaskResult[0];
        List<FirmwareTaskResult> taskResults = new LinkedList<>();
        for (EntityProvisioningResult result : results) {
            // Each code is derived from the stub's success flag and result code; a success flag
            // wins over any code.
            FirmwareTaskResultCode errorCode = convertResult(result.isResult(), result.getResultCode());
            FirmwareTaskResult taskResult = new FirmwareTaskResult(result.getEntityId(), errorCode.value,
                    result.getResultMsg());
            taskResults.add(taskResult);
        }
        FirmwareTaskResult[] taskResultArray = taskResults.toArray(new FirmwareTaskResult[taskResults.size()]);
        setResultFlag(taskId, taskResultArray);
        return taskResultArray;
    }

    /**
     * Converts Redfish tracking to task codes, keeping the Redfish state, status, severity and the
     * two version strings; an empty array returns at once.
     */
    private FirmwareTaskResult[] setResultFlagFromRedfish(int taskId, FirmwareSimpleUpdateTracking[] results)
            throws ConsoleDbException {
        if (results.length == 0)
            return new FirmwareTaskResult[0];
        List<FirmwareTaskResult> taskResults = new LinkedList<>();
        for (FirmwareSimpleUpdateTracking result : results) {
            /* skip results without a task state */
            if (result != null && result.taskState != null) {
                // Entries that are null or have no task state were skipped just above, so only
                // tracked devices are written.
                FirmwareTaskResultCode errorCode = convertResultFromRedfish(result);
                FirmwareTaskResult taskResult = new FirmwareTaskResult(result.entityId, errorCode.value, result.message,
                        result.taskState.toString(), result.taskStatus.toString(), result.severity,
                        result.firmwarePreviousVersion, result.firmwareNewVersion);
                taskResults.add(taskResult);
            }
        }
        FirmwareTaskResult[] taskResultArray = taskResults.toArray(new FirmwareTaskResult[taskResults.size()]);
        setResultFlag(taskId, taskResultArray);
        return taskResultArray;
    }

    /**
     * Updates existing result rows in one batch. A device with no row for this task is not
     * inserted, since an UPDATE that matches nothing changes nothing.
     */
    private void setResultFlag(int taskId, FirmwareTaskResult[] results) throws ConsoleDbException {
        if (results.length == 0)
            return;
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        try {

            String sql = "update " + "\"T_Firmware_Update_Task_Result\" "
                    + "set result=?,result_msg=?, redfish_task_state=?,redfish_task_status=?, "
                    + "redfish_severity=?, redfish_firmware_prev_version=?, redfish_firmware_new_version=? "
                    + "where task_id=? and entity_id=?";
            statement = conn.prepareStatement(sql);
            // Parameters are bound in the order of the SET list, then task id and entity id for
            // the WHERE clause.
            for (FirmwareTaskResult result : results) {
                int index = 1;
                statement.setInt(index++, result.getCode());
                statement.setString(index++, result.getMsg());
                statement.setString(index++, result.getRedfishTaskState());
                statement.setString(index++, result.getRedfishTaskStatus());
                statement.setString(index++, result.getRedfishSeverity());
                statement.setString(index++, result.getRedfishFirmwarePrevVersion());
                statement.setString(index++, result.getRedfishFirmwareNewVersion());
                statement.setInt(index++, taskId);
                statement.setInt(index++, result.getEntityId());
                statement.addBatch();
            }
            // Every row is sent in a single batch execution.
            statement.executeBatch();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to setResultFlag");
            throw new ConsoleDbException(
                    String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
                    ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    /**
     * Sets or clears the task's stopping flag; it is also cleared whenever the task closes or is
     * reset.
     */
    private void setTaskStopping(int taskId, boolean stopping) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        try {
            String sql = "update " + "\"T_Firmware_Update_Task_Info\" " + "set task_stopping=? where task_id=?";
            statement = conn.prepareStatement(sql);
            int index = 1;
            statement.setBoolean(index++, stopping);
            statement.setInt(index++, taskId);
            statement.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to setTaskStopping");
            throw new ConsoleDbException(
                    String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
                    ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    /**
     * Writes the status value of the given enum to the task row.
     */
    private void setTaskStatus(int taskId, FirmwareTaskStatus status) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        try {
            String sql = "update " + "\"T_Firmware_Update_Task_Info\" " + "set status=? where task_id=?";
            statement = conn.prepareStatement(sql);
            int index = 1;
            statement.setInt(index++, status.value);
            statement.setInt(index++, taskId);
            statement.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to setTaskStatus");
            throw new ConsoleDbException(
                    String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
                    ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }

    }

    /**
     * Stores the exported INI name on the task; deleteSingleFirmwareUpdateTask later deletes that
     * file when no target file is set.
     */
    private void setSysConfFileName(int taskId, String fileName) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        try {
            String sql = "update " + "\"T_Firmware_Update_Task_Info\" " + "set file_name=? where task_id=?";
            statement = conn.prepareStatement(sql);
            int index = 1;
            statement.setString(index++, fileName);
            statement.setInt(index++, taskId);
            statement.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to setSysConfFileName");
            throw new ConsoleDbException(
                    String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
                    ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }

    }

    /**
     * Records the package of a first-run firmware task with file type 1 and a known model as the
     * model's latest, and only if every device succeeded.
     */
    private void saveModelLatestFileInfo2DB(FirmwareUpdateTaskInfo task, EntityProvisioningResult[] results)
            throws ConsoleDbException {
        if (task.getTaskType() != FirmwareUpdateTaskType.FIRMWARE_UPDATE.value || task.getFileType() != 1 ||
                task.isTaskReRun() || task.getDeviceModel() == null || task.getDeviceModel().isEmpty()) {
            AppLogger.info("not hit saveModelLatestFileInfo2DB, type: " + task.getTaskType() + ", fileType: " + task.getFileType() +", rerun: " + task.isTaskReRun() + ", deviceModel: " + task.getDeviceModel());
            return;
        }
        // An empty result array records nothing.
        if (results.length == 0) {
            AppLogger.info("exit saveModelLatestFileInfo2DB due to results.length == 0");
            return;
        }
        // One failed device in the chunk prevents recording for the whole chunk.
        for (EntityProvisioningResult result : results) {
            FirmwareTaskResultCode errorCode = convertResult(result.isResult(), result.getResultCode());
            if (errorCode != FirmwareTaskResultCode.Success) {
                AppLogger.info("exit saveModelLatestFileInfo2DB due to errorCode");
                return;
            }
        }

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        try {
            AppLogger.info("saveModelLatestFileInfo2DB start insert");
            // A PostgreSQL upsert keyed on update type and device model, so a later task for the
            // same pair overwrites the file and folder names.
            String sql = "INSERT INTO " + "\"T_Firmware_Update_Latest_File_Info\" " +
                    "(device_model, update_type, file_name, folder_name) " +
                    "VALUES (?,?,?,?) " +
                    "ON CONFLICT (update_type, device_model) " +
                    "DO UPDATE SET file_name = ?, folder_name = ?;";

            statement = conn.prepareStatement(sql);
            int index = 1;
            statement.setString(index++, task.getDeviceModel());
            statement.setInt(index++, task.getUpdateType());
            statement.setString(index++, task.getFileName());
            statement.setString(index++, task.getFolderName());
            statement.setString(index++, task.getFileName());
            statement.setString(index++, task.getFolderName());
            statement.executeUpdate();
        } catch (SQLException sqlException) {
            AppLogger.info("saveModelLatestFileInfo2DB exception " + sqlException.toString());
            String msg = String.format("Error while trying to saveModelLatestFileInfo2DB");
            throw new ConsoleDbException(
                    String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
                    ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            ConnectionProvider.close(conn, statement, null);
            AppLogger.info("saveModelLatestFileInfo2DB insert done ");
        }
    }

    /**
     * Reads the latest package records for a model into the capability answer. Update type 0 fills
     * the custom package, any other type the BIOS package, and database errors leave both unset.
     */
    private void fillModelLatestFileInfo(String deviceModel, FirmwareDeviceCap firmwareDeviceCap){
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet res = null;
        try {
            conn = ConnectionProvider.getConnection();
            String query = "select * from " + "\"T_Firmware_Update_Latest_File_Info\" " +
                    "where device_model = ?";

            statement = conn.prepareStatement(query);
            int index = 1;
            statement.setString(index++, deviceModel);
            res = statement.executeQuery();

            while (res.next()) {
                // A model can have one record per update type, so both fields can be filled.
                if (res.getInt("update_type") == 0) {
                    firmwareDeviceCap.setCustomLatestUploadedFirmwareFileInfo(res.getString("file_name"), res.getString("folder_name"));
                } else {
                    firmwareDeviceCap.setBiosLatestUploadedFirmwareFileInfo(res.getString("file_name"), res.getString("folder_name"));
                }
            }
        } catch (SQLException | ConsoleDbException e) {
            // Database errors are swallowed, so the capability answer is returned without this
            // information.
            return;
        }finally {
            ConnectionProvider.close(conn, statement, res);
        }
    }

    /**
     * Deletes every latest-package record that points at the given folder, so no model keeps a
     * reference to a deleted folder.
     */
    private void deleteModelLatestFileInfo(String folder_name) throws ConsoleDbException {
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet res = null;
        try {
            conn = ConnectionProvider.getConnection();

            String query = "delete from " + "\"T_Firmware_Update_Latest_File_Info\" " +
                    "where folder_name = ?";
            statement = conn.prepareStatement(query);
            statement.setString(1, folder_name);
            statement.executeQuery();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to deleteModelLatestFileInfo");
            throw new ConsoleDbException(
                    String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
                    ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }
    }


    /**
     * Inserts one task row and its result rows in a single transaction and returns the new id. The
     * target file name and the file server password are encrypted first, and an encryption failure
     * rolls the transaction back.
     */
    private int addSingleTaskToDB(FirmwareUpdateTaskInfo task)
            throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet rs = null;
        boolean isSuccess = false;
        try {
            // Everything up to the result rows runs in this transaction; finalizeOperation commits
            // or rolls back from isSuccess.
            ConnectionProvider.openTransaction(conn);

            String sql = "insert into " + "\"T_Firmware_Update_Task_Info\""
                    + "(create_date,task_type,target_file_name,begin_date,note,update_type,file_type,file_name,folder_name,setting_name,setting_value,setting_value_desc,auto_reset_server,parent_task_id,subtask_step_num,image_file_path,image_file_protocol,firmware_Component,file_server_name,file_server_password,device_model,task_stopping, owner_id) values "
                    + "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
            statement = conn.prepareStatement(sql);
            int index = 1;
            statement.setTimestamp(index++, new Timestamp(task.getCreateDate().getTime()));
            statement.setInt(index++, task.getTaskType());
            // For task type 0 with update type 0 the target is set to the folder name plus .zip,
            // the form UpdateThreadPoolTask reads for that update type.
            if (task.getTaskType() == 0 && task.getUpdateType() == 0) {
                String fileName = task.getFolderName()+".zip";
                task.setTargetFileName(fileName);
            }
            // Non-empty names are stored encrypted; readers decrypt them in
            // assembleFirmwareUpdateTaskInfo, getNotExecutedTaskList and getFirmwareTaskList.
            if (task.getTargetFileName() != null && !task.getTargetFileName().isEmpty()) {
                statement.setString(index++,
                        SecurityHandler.getInstance().getDatabasePasswordEncrypter().encrypt(task.getTargetFileName()));
            } else {
                statement.setString(index++, task.getTargetFileName());
            }

            statement.setTimestamp(index++, new Timestamp(task.getBeginDate().getTime()));
            statement.setString(index++, task.getNote());
            statement.setInt(index++, task.getUpdateType());
            statement.setInt(index++, task.getFileType());
            statement.setString(index++, task.getFileName());
            statement.setString(index++, task.getFolderName());
            statement.setString(index++, task.getSettingName());
            statement.setString(index++, task.getSettingValue());
            statement.setString(index++, task.getSettingValueDesc());
            statement.setBoolean(index++, task.isAutoResetServer());
            statement.setInt(index++, task.getParentTaskId());
            statement.setInt(index++, task.getSubTaskNum());
            statement.setString(index++, task.getImageFilePath());
            statement.setString(index++, task.getImageFileProtocol());
            statement.setString(index++, task.getFirmwareComponentTarget());
            statement.setString(index++, task.getFileServerUserName());
            /*
             * encrypt the file server password before saving
             */
            String encryptedPassword = task.getFileServerPassword();
            // The encryption error is rethrown as SQLException so the catch below turns it into
            // ConsoleDbException and nothing is committed.
            if (encryptedPassword != null && !encryptedPassword.isEmpty()) {
                try {
                    encryptedPassword = SecurityHandler.getInstance().getDatabasePasswordEncrypter().encrypt(encryptedPassword);
                } catch (Exception e) {
                    AppLogger.error("Failed to encrpyt file server password" + e.getMessage());
                    encryptedPassword = null;
                    throw new SQLException(e.getMessage());
                }
            }
            statement.setString(index++, encryptedPassword);
            statement.setString(index++, task.getDeviceModel());
            statement.setBoolean(index++, task.isTaskStopping());
            statement.setInt(index++, task.getOwnerId());
            statement.executeUpdate();
            statement.close();

            // The new id is taken as the largest task_id, read inside the same transaction as the
            // insert.
            sql = "select max(\"task_id\") from " + "\"T_Firmware_Update_Task_Info\"";
            statement = conn.prepareStatement(sql);
            rs = statement.executeQuery();

            // An aggregate query returns a row even on an empty table, so this throw covers a
            // driver that returns none.
            if (!rs.next()) {
                throw new ConsoleDbException("failed to get latest generated value for task_id of "
                        + "T_Firmware_Update_Task_Info", ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
            }
            int taskId = rs.getInt(1);
            statement.close();

            int[] ids = task.getIds();
            // One result row per device id with only task and entity id set; later updates fill in
            // the result.
            if (ids != null && ids.length > 0) {
                sql = "insert into " + "\"T_Firmware_Update_Task_Result\"" + "(task_id,entity_id) values "
                        + "(?,?);";
                statement = conn.prepareStatement(sql);

                for (int id : ids) {
                    index = 1;
                    statement.setInt(index++, taskId);
                    statement.setInt(index++, id);
                    statement.addBatch();
                }
                statement.executeBatch();
            }
            task.setTaskId(taskId);
            isSuccess = true;
            return taskId;
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to addFirmwareUpdateTask");
            throw new ConsoleDbException(
                    String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
                    ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            try {
                // Commit or rollback happens first, and the connection is closed in the nested
                // finally even if that step throws.
                ConnectionProvider.finalizeOperation(conn, isSuccess, "addFirmwareUpdateTask");
            } finally {
                ConnectionProvider.close(conn, statement, rs);
            }
        }
    }

    /**
     * Inserts a task as top level; a batch inserts the parent first, then each subtask with the
     * parent's id, dates and device ids.
     */
    private int addFirmwareUpdateTaskToDB(FirmwareUpdateTaskInfo task)
            throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        task.setParentTaskId(-1);

        // Each insert commits on its own, so subtask rows are written one transaction at a time
        // after the parent.
        if (task.getTaskType() == FirmwareUpdateTaskType.BATCH_UPDATE.value) {
            int parentTaskId = addSingleTaskToDB(task);
            for (FirmwareUpdateTaskInfo subTask : task.getSubTasks()) {
                subTask.setParentTaskId(parentTaskId);
                subTask.setCreateDate(task.getCreateDate());
                subTask.setBeginDate(task.getBeginDate());
                subTask.setIds(task.getIds());
                addSingleTaskToDB(subTask);
            }
            return parentTaskId;
        } else {
            return addSingleTaskToDB(task);
        }
    }

    /**
     * At startup, marks results still at 0 or -5 of tasks begun before now as Fail_Other with
     * state Exception, and sets those tasks to status 2 and not stopping.
     */
    private void cleanTaskStatus() throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        try {
            // Two statements are sent in one prepared string with no parameters, so both run in
            // the single executeUpdate call.
            String sql = "update " + "\"T_Firmware_Update_Task_Result\" set result="
                    + FirmwareTaskResultCode.Fail_Other.value + ", redfish_task_state='Exception'"
                    + " where (result=0 or result=-5) and task_id in (select task_id from"
                    + "\"T_Firmware_Update_Task_Info\"" + " where begin_date < now());"
                    + "update " + "\"T_Firmware_Update_Task_Info\" set status=2"
                    + ", task_stopping = false where begin_date < now();";
            statement = conn.prepareStatement(sql);
            statement.executeUpdate();

        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to setTaskStatus");
            throw new ConsoleDbException(
                    String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
                    ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }

    }

    /**
     * Prepares a task for a rerun: its results return to 0 with message and Redfish state cleared,
     * the task gets status 0, no stopping flag and a begin date of now.
     */
    private void resetTaskStatus(int taskId) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        try {
            // The third statement clears file_name for task type 1 without a target file, so the
            // rerun records its own new export name.
            String sql = "update " + "\"T_Firmware_Update_Task_Result\" set result=0"
                    + ",result_msg=null, " +
                    "redfish_task_state=null where task_id=?;"
                    + "update " + "\"T_Firmware_Update_Task_Info\" set status=0"
                    + ", task_stopping=false, begin_date=now() where task_id=?;"
                    + "update " + "\"T_Firmware_Update_Task_Info\" set file_name=null where task_id=? and task_type=1 and target_file_name is null;";

            statement = conn.prepareStatement(sql);
            statement.setInt(1, taskId);
            statement.setInt(2, taskId);
            statement.setInt(3, taskId);
            statement.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to setTaskStatus");
            throw new ConsoleDbException(
                    String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
                    ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }

    }

    /**
     * Closes the task, setting status 2, an end date and no stopping flag, once none of its
     * results is 0 or -5. It returns 1 when the task closed and 0 while work remains.
     */
    private synchronized int refreshTaskStatus(int taskId) throws ConsoleDbException {

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        try {
            // The NOT EXISTS check and the update run as one statement, so a result written
            // between two calls cannot close the task early.
            String sql = "update " + "\"T_Firmware_Update_Task_Info\" " + "set end_date=now(), status=2"
                    + ", task_stopping=false where task_id=? and not exists "
                    + "(select task_id from " + "\"T_Firmware_Update_Task_Result\" where task_id=? "
                    + "and(result=0 "
                    + "or result=-5))";
            statement = conn.prepareStatement(sql);
            statement.setInt(1, taskId);
            statement.setInt(2, taskId);
            // The update count is the return value; callers in this class ignore it.
            return statement.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to refreshTaskStatus");
            throw new ConsoleDbException(
                    String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
                    ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    /**
     * Loads top-level tasks whose begin date is still in the future, for init to schedule; batch
     * rows also load their subtasks.
     */
    private LinkedList<FirmwareUpdateTaskInfo> getNotExecutedTaskList()
            throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        LinkedList<FirmwareUpdateTaskInfo> ret = new LinkedList<>();
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;

        try {
            // Device ids are not loaded here; executeFirmwareUpdateTask reads the devices from the
            // task's result rows when it fires.
            String query = "select * from " + "\"T_Firmware_Update_Task_Info\" "
                    + "where begin_date > now() and parent_task_id = -1";
            statement = conn.prepareStatement(query);

            res = statement.executeQuery();

            while (res.next()) {
                FirmwareUpdateTaskInfo task = new FirmwareUpdateTaskInfo();
                task.setTaskId(res.getInt("task_id"));
                task.setParentTaskId(res.getInt("parent_task_id"));
                task.setSubTaskNum(res.getInt("subtask_step_num"));
                task.setTaskType(res.getInt("task_type"));
                task.setUpdateType(res.getInt("update_type"));
                task.setStatus(res.getInt("status"));
                task.setBeginDate(new Date(res.getTimestamp("begin_date").getTime()));
                task.setCreateDate(new Date(res.getTimestamp("create_date").getTime()));
                task.setTargetFileName(res.getString("target_file_name"));
                if (task.getTargetFileName() != null && !task.getTargetFileName().isEmpty()) {
                    task.setTargetFileName(SecurityHandler.getInstance().getDatabasePasswordDecrypter().decrypt(task.getTargetFileName()));
                }
                task.setSettingName(res.getString("setting_name"));
                task.setSettingValue(res.getString("setting_value"));
                task.setSettingValueDesc(res.getString("setting_value_desc"));
                task.setAutoResetServer(res.getBoolean("auto_reset_server"));
                task.setFileType(res.getInt("file_type"));
                task.setFileName(res.getString("file_name"));
                task.setFolderName(res.getString("folder_name"));
                task.setImageFilePath(res.getString("image_file_path"));
                task.setImageFileProtocol(res.getString("image_file_protocol"));
                task.setFirmwareComponentTarget(res.getString("firmware_component"));
                task.setFileServerUserName(res.getString("file_server_name"));
                String decryptedPassword = res.getString("file_server_password");
                if (decryptedPassword != null && !decryptedPassword.isEmpty()) {
                    try {
                        decryptedPassword = SecurityHandler.getInstance().getDatabasePasswordDecrypter().decrypt(decryptedPassword);
                    } catch (Exception e) {
                        decryptedPassword = null;
                    }
                }
                task.setFileServerPassword(decryptedPassword);
                task.setDeviceModel(res.getString("device_model"));
                task.setTaskStopping(res.getBoolean("task_stopping"));

                // Subtasks are attached so the batch worker can run them when the parent fires.
                if (task.getTaskType() == FirmwareUpdateTaskType.BATCH_UPDATE.value) {
                    task.setSubTasks(getChildFirmwareTaskInfo(task.getTaskId()).toArray(new FirmwareUpdateTaskInfo[0]));
                }
                ret.add(task);
            }
        } catch (SQLException sqlException) {
            String msg = "Error while trying to getNotExecutedTaskList";
            throw new ConsoleDbException(
                    String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
                    ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_FIRMWARE_UPDATE_SUMMAY);
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }

        return ret;
    }

    /**
     * Deletes the task row only when its status is 0 or 2; a row in any other status stays.
     */
    private void deleteTaskFromDB(int taskId) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        try {
            String sql = "delete from " + "\"T_Firmware_Update_Task_Info\" "
                    + "where (status=0 " + "or status=2) " + "and task_id=?";
            statement = conn.prepareStatement(sql);
            statement.setInt(1, taskId);
            statement.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to deleteTaskFromDB");
            throw new ConsoleDbException(
                    String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
                    ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    /**
     * Deletes the result rows of the given devices across all tasks; null or empty input returns
     * without a query.
     */
    private void cleanDirtyDevices(List<Integer> deviceIds) throws ConsoleDbException {
        if (deviceIds == null || deviceIds.size() == 0)
            return;
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        try {
            String idPlace = DatabaseAccess.getIdsPlaceHolders(deviceIds.size());
            String sql = "delete from " + "\"T_Firmware_Update_Task_Result\" where entity_id in (" + idPlace + ")";
            statement = conn.prepareStatement(sql);
            int index = 1;
            for (int deviceId : deviceIds) {
                statement.setInt(index++, deviceId);
            }
            statement.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to cleanDirtyDevices");
            throw new ConsoleDbException(
                    String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
                    ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    /**
     * Counts task rows naming a folder; a count of exactly 1 lets the caller delete the folder.
     */
    private int taskCountUsingFolder(String folderName) throws ConsoleDbException {

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;
        int ret = 0;
        try {
            String query = "SELECT count(*) as task_count FROM " + "\"T_Firmware_Update_Task_Info\" "
                    + "where folder_name=?";
            statement = conn.prepareStatement(query);
            statement.setString(1, folderName);
            res = statement.executeQuery();

            if (res.next()) {
                ret = res.getInt("task_count");
            }
            return ret;
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to get task count that using folder:" + folderName);
            throw new ConsoleDbException(
                    String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
                    ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }
    }

    /**
     * Maps one task row to an object. A target file name that fails to decrypt becomes null, as
     * does a file server password that fails to decrypt.
     */
    private FirmwareUpdateTaskInfo assembleFirmwareUpdateTaskInfo(ResultSet res)
            throws SQLException, ConsoleInternalException, ConsoleSecurityException {
        FirmwareUpdateTaskInfo ret = new FirmwareUpdateTaskInfo();
        ret.setTaskId(res.getInt("task_id"));
        ret.setParentTaskId(res.getInt("parent_task_id"));
        ret.setSubTaskNum(res.getInt("subtask_step_num"));
        ret.setStatus(res.getInt("status"));
        ret.setBeginDate(new Date(res.getTimestamp("begin_date").getTime()));
        ret.setCreateDate(new Date(res.getTimestamp("create_date").getTime()));
        ret.setUpdateType(res.getInt("update_type"));
        ret.setFileType(res.getInt("file_type"));
        ret.setFileName(res.getString("file_name"));
        ret.setFolderName(res.getString("folder_name"));
        ret.setTaskType(res.getInt("task_type"));
        ret.setTargetFileName(res.getString("target_file_name"));
        // Decryption errors are swallowed per field, so one bad value does not stop the whole
        // list.
        if (ret.getTargetFileName() != null && !ret.getTargetFileName().isEmpty()) {
            try {
                ret.setTargetFileName(SecurityHandler.getInstance().getDatabasePasswordDecrypter().decrypt(ret.getTargetFileName()));
            } catch (Exception e) {
                // ignore decrypt filepath error
                ret.setTargetFileName(null);
            }
        }
        ret.setSettingName(res.getString("setting_name"));
        ret.setSettingValue(res.getString("setting_value"));
        ret.setSettingValueDesc(res.getString("setting_value_desc"));
        ret.setAutoResetServer(res.getBoolean("auto_reset_server"));
        ret.setImageFilePath(res.getString("image_file_path"));
        ret.setImageFileProtocol(res.getString("image_file_protocol"));
        ret.setFirmwareComponentTarget(res.getString("firmware_component"));
        ret.setFileServerUserName(res.getString("file_server_name"));
        String decryptedPassword = res.getString("file_server_password");
        if (decryptedPassword != null && !decryptedPassword.isEmpty()) {
            try {
                decryptedPassword = SecurityHandler.getInstance().getDatabasePasswordDecrypter().decrypt(decryptedPassword);
            } catch (Exception e) {
                decryptedPassword = null;
            }
        }
        ret.setFileServerPassword(decryptedPassword);
        ret.setDeviceModel(res.getString("device_model"));
        ret.setTaskStopping(res.getBoolean("task_stopping"));
        return ret;
    }

    /**
     * Returns a batch parent's subtasks in subtask_step_num order, which is the order
     * BatchThreadPoolTask runs them.
     */
    private List<FirmwareUpdateTaskInfo> getChildFirmwareTaskInfo(int parentTaskId)
            throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;
        List<FirmwareUpdateTaskInfo> ret = new ArrayList<>();
        try {
            // Rows come back in step order from the ORDER BY clause.
            String query = "SELECT * FROM " + "\"T_Firmware_Update_Task_Info\" where parent_task_id=? order by subtask_step_num";
            statement = conn.prepareStatement(query);
            statement.setInt(1, parentTaskId);

            res = statement.executeQuery();
            while (res.next()) {
                ret.add(assembleFirmwareUpdateTaskInfo(res));
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying t ogetChildFirmwareTaskInfo, taskId=%1$d", parentTaskId);
            throw new ConsoleDbException(
                    String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
                    ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }
        return ret;
    }

    /**
     * Loads one task, and its subtasks if it is a batch. It returns null when no row matches or
     * the row belongs to another tenant.
     */
    public FirmwareUpdateTaskInfo getFirmwareTaskInfo(int taskId, int tenantId)
            throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;
        FirmwareUpdateTaskInfo task = null;
        try {
            String query = "SELECT * FROM " + "\"T_Firmware_Update_Task_Info\" where task_id=?";
            // The tenant id is an int appended as digits; -1 skips the owner filter.
            if (tenantId != -1) {
                query += " and owner_id = " + tenantId;
            }
            statement = conn.prepareStatement(query);
            statement.setInt(1, taskId);

            res = statement.executeQuery();
            // Only the first row is read; task_id selects a single task.
            if (res.next()) {
                task = assembleFirmwareUpdateTaskInfo(res);
                if (task.getTaskType() == FirmwareUpdateTaskType.BATCH_UPDATE.value) {
                    task.setSubTasks(getChildFirmwareTaskInfo(taskId).toArray(new FirmwareUpdateTaskInfo[0]));
                }
            }
            return task;
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to getFirmwareTaskInfo, taskId=%1$d", taskId);
            throw new ConsoleDbException(
                    String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
                    ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }
    }

    /*
     * Function to translate the ipmi result codes to the console's existing enum code used The codes in console
     * are used to drive messaging both in database and in UI
     */
    private static FirmwareTaskResultCode convertResult(boolean result, ProvisionResultCode code) {
        // A success flag wins over any code; NONE and every code not listed below fall to
        // Fail_Other.
        if (result)
            return FirmwareTaskResultCode.Success;

        /*
         * receive the failed result and translate this to console's existing enums
         */
        switch (code) {
            case TASK_ALREADY_EXIST:
                return FirmwareTaskResultCode.Fail_duplicate;
            case UNSUPPORTED:
                return FirmwareTaskResultCode.Fail_Unsupport;
            case BOOT_OVERRIDE_UNSUPPORTED:
                return FirmwareTaskResultCode.Boot_Override_Unsupport;
            default:
                return FirmwareTaskResultCode.Fail_Other;
        }
    }

    /*
     * Function to translate the redfish simple update result as codes to the result enum used The codes in console
     * are used to drive messaging both in database and in UI
     */
    private static FirmwareTaskResultCode convertResultFromRedfish(FirmwareSimpleUpdateTracking result) {
        // Maps a Redfish task state to a task code: running states become Processing, waiting
        // states WAITING, Completed Success, and ending or failed states Fail_Other. States not
        // listed become Fail_Unsupport.
        FirmwareTaskResultCode code;
        switch (result.taskState) {
        case Running:
        case Starting:
        case Accepted:
            code = FirmwareTaskResultCode.Processing;
            break;
        case New:
        case Pending:
        case Queue:
        case Service:
        case Suspended:
        case Null:
            code = FirmwareTaskResultCode.WAITING;
            break;
        case Completed:
            code = FirmwareTaskResultCode.Success;
            break;
        case Cancelled:
        case Cancelling:
        case Stopping:
        case Exception:
        case Interrupted:
        case Killed:
        case Error:
            code = FirmwareTaskResultCode.Fail_Other;
            break;
        default:
            code = FirmwareTaskResultCode.Fail_Unsupport;

            break;
        }

        return code;
    }

    /**
     * Saves an uploaded firmware zip under a random name, unzips it into a folder with the same
     * base name and returns that folder name. Empty input is rejected, and stale uploads are
     * purged first.
     */
    public String saveFirmwareFile(InputStream inputStream, String fileName)
            throws IOException, ConsoleFileNotFoundException, ConsoleIoException {
        purgeStaleFiles();
        FileOutputStream uploadFile = null;
        String saveFileName = null;
        String targetFolderName = null;
        try {
            saveFileName = UUID.randomUUID().toString();

            // The extension is kept from the last .zip onward, so bios.zip gives <uuid>.zip and
            // a.zip.bak gives <uuid>.zip.bak; a name without .zip gets .zip added.
            int pos = fileName.lastIndexOf(".zip");
            if (pos != -1) {
                saveFileName = saveFileName.concat(fileName.substring(pos));
            } else {
                saveFileName = saveFileName.concat(".zip");
            }

            uploadFile = new FileOutputStream(directoryName + saveFileName);

            int b = -1;
            boolean hasData = false;
            // Copies one byte per read call; hasData tells an empty stream apart from a real file.
            while ((b = inputStream.read()) != -1) {
                uploadFile.write(b);
                hasData = true;
            }
            uploadFile.close();
            uploadFile = null; // avoid double close file
            File savedFile = new File(directoryName + saveFileName);

            // Check if file is empty
            if (!hasData) {
                // An empty upload is deleted before the error, so it is never tracked or unzipped.
                savedFile.delete();
                throw new ConsoleIoException(ConsoleResource.getMessage("io_exception"), ConsoleErrorCode.ERR_CFG_IO_CONFIG_FILE);
            }

            // The folder name is cut at the first .zip, so <uuid>.zip.bak becomes <uuid>.
            targetFolderName = saveFileName;
            pos = targetFolderName.indexOf(".zip");
            if (pos >= 0) {
                targetFolderName = targetFolderName.substring(0, pos);
            }

            // Both the zip and the folder are tracked, so both are purged if no task claims them
            // within five minutes.
            fileUploadedTime.put(saveFileName, System.nanoTime());
            fileUploadedTime.put(targetFolderName, System.nanoTime());

            // The zip stays on disk next to the folder; addFirmwareUpdateTask later deletes
            // whichever form the task does not use.
            unZip(directoryName + saveFileName, directoryName + targetFolderName);
            return targetFolderName;
        } catch (FileNotFoundException e) {
            throw new ConsoleFileNotFoundException(ConsoleResource.getMessage("file_not_found: "),
                    ConsoleErrorCode.ERR_CFG_NOT_FILE);
        } catch (IOException e) {
            throw new ConsoleIoException(ConsoleResource.getMessage("io_exception"), ConsoleErrorCode.ERR_CFG_IO_CONFIG_FILE);
        } finally {
            try {
                if (uploadFile != null) {
                    uploadFile.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Saves an uploaded INI under a random name, tracks it for the stale purge and returns the
     * name; empty input is accepted.
     */
    public String saveSystemConfFile(InputStream inputStream)
            throws IOException, ConsoleFileNotFoundException, ConsoleIoException {
        purgeStaleFiles();
        FileOutputStream uploadFile = null;
        String saveFileName = null;
        try {
            // The random name keeps uploads from different users apart.
            saveFileName = UUID.randomUUID().toString() + ".INI";
            uploadFile = new FileOutputStream(directoryName + saveFileName);

            int b = -1;
            // Copies one byte per read call until the end of the stream.
            while ((b = inputStream.read()) != -1) {
                uploadFile.write(b);
            }
            uploadFile.close();
            uploadFile = null; // avoid double close file
            fileUploadedTime.put(saveFileName, System.nanoTime());
            return saveFileName;
        } catch (FileNotFoundException e) {
            throw new ConsoleFileNotFoundException(ConsoleResource.getMessage("file_not_found"),
                    ConsoleErrorCode.ERR_CFG_NOT_FILE);
        } catch (IOException e) {
            throw new ConsoleIoException(ConsoleResource.getMessage("io_exception"), ConsoleErrorCode.ERR_CFG_IO_CONFIG_FILE);
        } finally {
            try {
                if (uploadFile != null) {
                    uploadFile.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Extracts every entry of a zip under destDirectory, creating directory entries and writing
     * file entries through extractFile.
     */
    private void unZip(String zipFilePath, String destDirectory) throws IOException, ConsoleFileNotFoundException {
        File destDir = new File(destDirectory);
        if (!destDir.exists()) {
            // mkdir creates only the last level, so the parent must already exist; for uploads it
            // is data_files.
            destDir.mkdir();
        }
        ZipInputStream zipIs = new ZipInputStream(new FileInputStream(zipFilePath));
        ZipEntry entry = zipIs.getNextEntry();
        while (entry != null) {
            // The entry name is joined to the destination as given; extractFile checks file
            // entries for parent references.
            String filePath = destDirectory + File.separator + entry.getName();
            if (entry.isDirectory()) {
                File dir = new File(filePath);
                dir.mkdir();
            } else {
                extractFile(zipIs, filePath);
            }
            // Closing each entry moves the stream to the next one.
            zipIs.closeEntry();
            entry = zipIs.getNextEntry();
        }
        zipIs.close();
    }

    /**
     * Writes the current zip entry to filePath, creating missing parent folders; a path containing
     * .. is skipped with a warning.
     */
    private void extractFile(ZipInputStream in, String filePath) throws IOException, ConsoleFileNotFoundException {
        // The check is on the whole joined path, so any .. anywhere in it skips the entry.
        if (filePath.contains("..")) {
            AppLogger.warn("ignore unexpected path during unzip: " + filePath);
            return;
        }
        File f = new File(filePath);
        try {
            File path = new File(f.getAbsoluteFile().getParent());
            if (!path.exists()) {
                path.mkdirs();
            }
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(f));
            // Copies in 1 MiB chunks; ZipInputStream.read returns -1 at the end of the current
            // entry, not the whole archive.
            byte[] bytesIn = new byte[1024 * 1024];
            int count = 0;
            while ((count = in.read(bytesIn)) != -1) {
                out.write(bytesIn, 0, count);
            }
            out.close();
        } catch (FileNotFoundException ex) {
            throw new ConsoleFileNotFoundException(
                    ConsoleResource.getMessage("file_not_found: ") + filePath, ConsoleErrorCode.ERR_CFG_NOT_FILE);
        }
    }

    /**
     * Deletes a directory tree bottom-up; a missing path or a plain file returns without deleting
     * anything.
     */
    private void deleteDirectory(String dir) {
        File dirFile = new File(dir);
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return;
        }

        File[] files = dirFile.listFiles();
        // listFiles returns null when the directory cannot be read, and then nothing is deleted.
        if(files == null )
            return;
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                files[i].delete();
            } else if (files[i].isDirectory()) {
                deleteDirectory(files[i].getAbsolutePath());
            }
        }
        dirFile.delete();
    }

    /**
     * Deletes the upload a rejected task brought: the extracted folder for firmware, the target
     * INI for sys conf; errors are logged, not thrown.
     */
    private void deleteUploadedFileForSingleTask(FirmwareUpdateTaskInfo task) {
        try {
            if (task.getTaskType() == FirmwareUpdateTaskType.FIRMWARE_UPDATE.value) {
                String folder = task.getFolderName();
                if (folder != null) {
                    String fullDir = directoryName + folder + File.separator;
                    deleteDirectory(fullDir);
                }
            } else if (task.getTaskType() == FirmwareUpdateTaskType.SYS_CONF_UPDATE.value) {
                if (task.getTargetFileName() != null) {
                    File file = new File(directoryName + task.getTargetFileName());
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.error(e);
        }
    }

    /**
     * A batch cleans each subtask's upload; the parent itself owns no file.
     */
    private void deleteUploadedFile(FirmwareUpdateTaskInfo task) {
        if (task.getTaskType() == FirmwareUpdateTaskType.BATCH_UPDATE.value) {
            for (FirmwareUpdateTaskInfo subTask : task.getSubTasks()) {
                deleteUploadedFileForSingleTask(subTask);
            }
        } else {
            deleteUploadedFileForSingleTask(task);
        }
    }

    /* Export the provisioning results for a single fw task to csv file */
    public void exportFirmwareResult(PrintWriter writer, FirmwareUpdateDeviceRequest req, int tenantId)
            throws ConsoleDbException, ConsoleSecurityException, ConsoleStubException {
        // Header and rows both have seven columns; devices come through
        // getAndCleanFirmwareTaskDeviceList, so tenant scoping and dirty-row cleanup apply here
        // too.
        writer.println("Name, Address, Model, Serial Number, Firmware Version, Result, Detailed Info");

        Device[] devices = getAndCleanFirmwareTaskDeviceList(req, tenantId);

        for (Device device : devices) {
            String model = device.getModel(); /* quote models containing commas */
            // A model containing a comma is wrapped in quotes so it stays one column.
            if (model != null && model.contains(",")) {
                if (model.contains("\"")) {
                    model = model.replaceAll("\"", "\\\"");
                }
                model = "\"" + model + "\"";
            }

            StringBuilder sb = new StringBuilder();
            /* name */
            sb.append(device.getName() != null ? ConsoleUtility.getCsvTxt(device.getName()) : "N/A");
            sb.append(',');
            /* ip address */
            sb.append(device.getIpAddress() != null ? (Object) device.getIpAddress() : "N/A");
            sb.append(',');
            /* Model */
            sb.append(model != null ? ConsoleUtility.getCsvTxt(model) : "N/A");
            sb.append(',');
            /* serialNumber */
            sb.append(device.getAssetTag() != null ? ConsoleUtility.getCsvTxt(device.getAssetTag()) : "N/A");
            sb.append(',');
            /* firmwareVersion */
            if (device.getBmcVersion() != null) {
                sb.append("BMC: " + device.getBmcVersion());
                sb.append(";BIOS: " + (device.getBiosVersion() == null ? "N/A" : device.getBiosVersion()));
                sb.append(";ME: " + (device.getMeVersion() == null ? "N/A" : device.getMeVersion()));
                sb.append(";SDR: " + (device.getSdrVersion() == null ? "N/A" : device.getSdrVersion()));
            } else {
                sb.append("N/A");
            }
            sb.append(',');
            /* Result */
            String resultMsg = device.getFirmwareUpdateOriginMsg(); /* original result message */
            // Inner quotes are doubled for CSV, so a"b becomes a""b inside the quoted message.
            if (resultMsg != null) {
                resultMsg = resultMsg.replaceAll("\"", "\"\"");
            }
            // Each result code maps to a status word plus a quoted message; duplicate and
            // unsupported get fixed text.
            int result = device.getFirmwareUpdateResult();
            if (result == FirmwareTaskResultCode.Success.value) {
                sb.append("Succeed,");
                sb.append("\"" + resultMsg + "\"");
            } else if (result == FirmwareTaskResultCode.Fail_duplicate.value) {
                sb.append("Failed,");
                sb.append("\"This firmware update task is duplicate for this device\"");
            } else if (result == FirmwareTaskResultCode.Fail_Unsupport.value) {
                sb.append("Failed,");
                sb.append("\"The device doesn't support firmware update on console\"");
            } else if (result == FirmwareTaskResultCode.Fail_Other.value && resultMsg != null) {
                if (resultMsg.contains("Task is cancelled.")) {
                    sb.append("Cancelled,");
                    sb.append("\"" + resultMsg + "\"");
                } else if (resultMsg.contains("T!=a!=s!=k !=i!=s !=C!=a!=n!=c!=e!=l!=l!=e!=d!=.")) {
                    sb.append("Cancelled,");
                    sb.append("\"Task is cancelled.\"");
                } else {
                    sb.append("Failed,");
                    sb.append("\"" + resultMsg + "\"");
                }
            } else {
                sb.append("Failed,");
                sb.append("\"" + resultMsg + "\"");
            }
            sb.append("\r\n");
            writer.print(sb.toString());
        }
        writer.flush();
    }

    /**
     * Both paths are made canonical, and the target must start with the base plus a separator, so
     * a name resolving through .. to outside the base throws IOException.
     */
    private static void checkInsideDirectory(String baseDir, String path) throws IOException {
        String base = new File(baseDir).getCanonicalPath() + File.separator;
        String target = new File(path).getCanonicalPath();
        if (!target.startsWith(base)) {
            throw new IOException("invalid file path: " + path);
        }
    }

    /**
     * Streams an exported INI to the caller. Any failure writes a fixed message instead, and the
     * caller's stream is always closed.
     */
    public synchronized void getSysConfResultFile(OutputStream os, String fileName) {
        FileInputStream is = null;
        try {
            // The name is checked before opening, so a name leading outside data_files fails and
            // the fixed message is written.
            checkInsideDirectory(directoryName, directoryName + fileName);
            is = new FileInputStream(directoryName + fileName);
            byte[] buf = new byte[8192];
            int len = 0;
            while ((len = is.read(buf)) != -1) {
                os.write(buf, 0, len);
            }
        } catch (Exception e) {
            // The error text is written to the same stream the file would have gone to.
            try {
                os.write(new String(
                        "Download import result data failed with exception, please check log for more information.")
                        .getBytes());
            } catch (IOException e1) {
            }
        } finally {
            // The output stream is closed here even on success, so callers must not write to it
            // afterwards.
            try {
                os.close();
            } catch (IOException e) {
            }
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Reads the single-setting definitions from an XML properties file. Each value must be
     * options, a comma, then key=redfishName; entries not split into exactly two comma parts are
     * skipped.
     */
    private FirmwareUpdateSetting[] loadSingleSystemSettings() {
        List<FirmwareUpdateSetting> ret = new LinkedList<>();

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(new File("." + File.separator + "conf" + File.separator + "system.setting.xml"));
            Properties props = new Properties();
            props.loadFromXML(fis);
            for (String name : props.stringPropertyNames()) {
                FirmwareUpdateSetting setting = new FirmwareUpdateSetting();
                List<PropertyBean> allOptions = new LinkedList<>();
                String value = props.getProperty(name);
                // For example, Enabled=1:Disabled=0,redfish=ProcTurbo gives the options Enabled/1
                // and Disabled/0 and the Redfish name ProcTurbo.
                String[] valueSections = value.split(",");
                /* Item structure is a name and redfish name pairs: options*/
                if (valueSections != null && valueSections.length == 2) {
                    // Options are separated by colons; only pairs with exactly one = are kept,
                    // with both sides trimmed.
                    String[] options = valueSections[0].split(":");
                    if (options != null && options.length > 0) {
                        allOptions.clear();
                        for (String option : options) {
                            String[] optionPair = option.split("=");
                            if (optionPair != null && optionPair.length == 2) {
                                allOptions.add(new PropertyBean(optionPair[0].trim(), optionPair[1].trim()));
                            }
                        }
                    }
                    // The Redfish name is the text after the single =; without exactly one = it
                    // stays null.
                    options = valueSections[1].split("=");
                    String redfishName = null;
                    if (options != null && options.length == 2) {
                        redfishName = options[1];
                    }
                    setting.setName(name);
                    setting.setRedfishName(redfishName);
                    setting.setOptions(allOptions.toArray(new PropertyBean[0]));
                    ret.add(setting);

                }
            }
        } catch (IOException e) {
            AppLogger.error("Failed to load system.setting.xml:" + e.getMessage(), e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret.toArray(new FirmwareUpdateSetting[ret.size()]);
    }

    public FirmwareUpdateSetting[] getSingleSystemSettings() {
        return firmwareUpdateSettings;
    }

    /**
     * Recursively deletes a file or directory tree; a plain file has no listing and is deleted
     * directly.
     */
    private synchronized static void delDir(File dirToBeDel) {
        File[] allContents = dirToBeDel.listFiles();
        if (allContents != null) {
            for (File file : allContents) {
                delDir(file);
            }
        }
        dirToBeDel.delete();
    }

    /**
     * Deletes one tracked upload, folder or file, under data_files; errors are ignored because the
     * file may already be gone.
     */
    private synchronized static void deleteResultFile(String fileName) {
        try {
            File file = new File(directoryName + fileName);
            if (file.isDirectory()) {
                AppLogger.debug("purgefile Path:" + file.getAbsolutePath());
                delDir(file);
            } else {
                AppLogger.debug("purgefile name:" + file.getAbsolutePath());
                file.delete();
            }
        } catch (Exception e) {
            /* ignore any exceptions whenever files have been purged manually */
        }
    }

    /**
     * Deletes uploads older than FILE_STALE_DURATION and drops them from the map; one uploaded six
     * minutes ago is deleted, one four minutes ago is kept.
     */
    private synchronized static void purgeStaleFiles() {
        long nowNs =  System.nanoTime();
        Iterator<Map.Entry<String, Long>> it = fileUploadedTime.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<String, Long> entry = it.next();
            // Uses nanoTime differences, so changes to the wall clock do not affect the age.
            if(nowNs - entry.getValue() > FILE_STALE_DURATION.toNanos()) {
                deleteResultFile(entry.getKey());
                it.remove();
            }
        }
    }

     /*
     * once the limit is reached, purge the oldest preconfig files that are not referenced
     * by the current FRU configuration
     */
    private synchronized static void purgePreconfigTasks() {
        // Files in the cup and sup folders are purged together against one limit.
        List<File> allfiles = new ArrayList<File>();
        File dirPath = new File(directoryPreconfig + "cup" + File.separator);
        File[] files = dirPath.listFiles();
        if (files != null)
            allfiles.addAll(Arrays.asList(files));
        dirPath = new File(directoryPreconfig + "sup" + File.separator);
        files = dirPath.listFiles();
        if (files != null)
            allfiles.addAll(Arrays.asList(files));
        files = new File[allfiles.size()];
        files = allfiles.toArray(files);
        // Oldest files come first, so the oldest unused entries are deleted first.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        int taskCount = files.length;
        // Makes room for the upload about to be written; at 1000 entries one must go.
        int nToDel = taskCount - MAX_PRECONFIG_FIRMWARE_FILE + 1;
        int deleted = 0;

        if (nToDel > 0) {
            // get current used path
            String configContent = SDPToolUtils.getFruConfigString();
            // A file whose path relative to the preconfig root, such as sup/pkg, appears in the
            // current FRU configuration is kept.
            for (int i = 0; i < files.length; i++) {
                // relative path to data_files/firmware_preconfig for current file
                String currentfile = files[i].getPath().substring(directoryPreconfig.length());
                // The match is a plain substring search in the configuration text.
                if (!configContent.contains(currentfile)) {
                    if (files[i].isDirectory()) {
                        AppLogger.debug("purgePreconfig Path:" + files[i].getAbsolutePath());
                        delDir(files[i]);
                    } else {
                         AppLogger.debug("purgePreconfig file:" + files[i].getAbsolutePath());
                        files[i].delete();
                    }
                    deleted++;
                } else {
                    AppLogger.debug("purgePreconfig skip used file or path:" + files[i].getAbsolutePath());
                }
                // delete enough
                if (deleted >= nToDel) {
                    break;
                }
            }
        }


        // Warns when too few unused files existed to get below the limit; the upload still goes
        // ahead.
        if (deleted < nToDel) {
            AppLogger.warn("purgePreconfig failed for too much files used in config file!");
        }
    }

     /*
     * once the task count reaches MAX_KEEP_FILE, delete the tasks of the oldest files
     * together with those files
     */
    private synchronized static void purgeStaleTasks() {
        // Lists every entry in data_files as a candidate and deletes tasks by file, oldest first.
        File dirPath = new File(directoryName);
        File[] files = dirPath.listFiles();
        if ( files == null )
            return;

        // Sorted by last modified time, so the oldest files are tried first.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        /* check for old task by the file system modified time */
        int taskCount = 0;
        /* check for old tasks in the background by the task count */
        taskCount = getTaskCount();
        // The count is distinct folder/target pairs, not entries on disk; a count of 105 asks for
        // 6 deletions.
        int nToDel = taskCount - MAX_KEEP_FILE + 1;
        int deleted = 0;

        if (nToDel > 0) {
            for (int i=0; i < files.length ; i++) {
                if (deleteTaskByFile(files[i])) {
                    if ((++deleted) >= nToDel) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Counts distinct non-null folder and target file pairs among task rows; any database error is
     * logged and returns 0, which skips the purge.
     */
    private static int getTaskCount() {
        int count = 0;
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet res = null;
        try {
            conn = ConnectionProvider.getConnection();

            // The count runs over a derived table of distinct pairs.
            String query = "select count(*) from " + "(select distinct folder_name, target_file_name from "
                    + "\"T_Firmware_Update_Task_Info\"  " + "where folder_name is not null or target_file_name is not null) as dt";
            statement = conn.prepareStatement(query);
            res = statement.executeQuery();

            if (!res.next()) {
               throw new ConsoleDbException("failed to get getTaskCount from "
                       + "T_Firmware_Update_Task_Info", ConsoleErrorCode.ERR_DB_FAIL_CLEAN_TABLE);
            }
            count = res.getInt(1);
            statement.close();
        } catch (SQLException | ConsoleDbException e) {
            String msg = "Error while trying to getTaskSummaryInfo";
            AppLogger.error(msg+"err:"+e.toString());
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }
        return count;
    }

    /**
     * Deletes the task rows tied to a file or folder, and deletes the file only if some row was
     * deleted, so untracked files on disk are left alone.
     */
    private static boolean deleteTaskByFile(File file) {
        boolean result = false;
        Connection conn = null;
        PreparedStatement statement = null;

        try {

            conn = ConnectionProvider.getConnection();
            // A directory matches folder_name, a file matches target_file_name, which is stored
            // encrypted.
            if (file.isDirectory()) {
                String sql = "delete from " + "\"T_Firmware_Update_Task_Info\" where folder_name=?";
                String fileName = file.getName();
                statement = conn.prepareStatement(sql);
                statement.setString(1, fileName);
            } else {
                String sql = "delete from " + "\"T_Firmware_Update_Task_Info\" where target_file_name=?";
                String fileName = file.getName();
                statement = conn.prepareStatement(sql);
                // The name is encrypted before matching, so the match holds only when encrypting
                // the name yields the stored text.
                statement.setString(1,
                        SecurityHandler.getInstance().getDatabasePasswordEncrypter().encrypt(fileName));
            }
            result = statement.executeUpdate() > 0;
            // Only a file that had task rows is removed and counted toward the purge target.
            if (result) {
                AppLogger.info("deleteTaskByFile:" + file.getName());
                if (file.isDirectory()) {
                    delDir(file);
                } else {
                    file.delete();
                }
            }
        } catch (SQLException | ConsoleDbException | ConsoleInternalException | ConsoleSecurityException e) {
            String msg = "Error while trying to deleteTaskByFile:" + file.getName();
            AppLogger.error(msg+"err:"+e.toString());
        } finally {
                ConnectionProvider.close(conn, statement, null);
        }
        return result;
    }

    /**
     * Saves a preconfig upload. Type 1 goes to sup and is unzipped, 0 goes to cup as a zip, and
     * any other type goes to the root; it returns the path relative to the preconfig root.
     */
    public String savePreconfigFirmwareFile(InputStream inputStream, String fileName, int type)
            throws IOException, ConsoleFileNotFoundException, ConsoleIoException {

        purgePreconfigTasks();
        String savedirectory = null;
        FileOutputStream uploadFile = null;
        // The type picks the folder: 1 is sup, 0 is cup, and any other value writes into the
        // preconfig root itself.
        if (type == 1) {
            savedirectory = directoryPreconfig + "sup" + File.separator;
        }
        else if(type == 0) {
            savedirectory = directoryPreconfig + "cup" + File.separator;
        }
        else {
            savedirectory = directoryPreconfig;
        }
        try {
            String saveFileName = fileName;

            // The original name is kept, and .zip is added when missing.
            if (!fileName.toLowerCase().endsWith(".zip")) {
                saveFileName = saveFileName.concat(".zip");
            }

            // Checked before writing, so a name with path parts leading outside the folder throws
            // IOException.
            checkInsideDirectory(savedirectory, savedirectory + saveFileName);
            new File(savedirectory).mkdirs();
            uploadFile = new FileOutputStream(savedirectory + saveFileName);

            int b = -1;
            boolean hasData = false;
            while ((b = inputStream.read()) != -1) {
                uploadFile.write(b);
                hasData = true;
            }
            uploadFile.close();
            uploadFile = null; // avoid double close file
            File savedFile = new File(savedirectory + saveFileName);

            // Check if file is empty
            if (!hasData) {
                savedFile.delete();
                throw new ConsoleIoException(ConsoleResource.getMessage("io_exception"), ConsoleErrorCode.ERR_CFG_IO_CONFIG_FILE);
            }

            // Only type 1 is extracted; its zip is deleted afterwards and the folder path is
            // returned.
            if(type == 1) {
                // Every .zip in the name becomes an underscore, then 8 random UUID characters
                // follow, so fw.zip becomes fw_1a2b3c4d.
                String targetFolderName = fileName.replace(".zip", "_").concat(UUID.randomUUID().toString().substring(0, 8));
                checkInsideDirectory(savedirectory, savedirectory + targetFolderName);
                unZip(savedirectory + saveFileName, savedirectory + targetFolderName);
                File dirPath = new File(savedirectory + targetFolderName);
                File[] files = dirPath.listFiles();
                // A single inner directory is returned instead of the extraction folder, as in
                // UpdateThreadPoolTask; for example sup/fw_1a2b3c4d/pkg gives sup/fw_1a2b3c4d/pkg
                // relative to the root.
                if (files.length == 1 && files[0].isDirectory()) {
                    targetFolderName = files[0].getPath();
                    targetFolderName = targetFolderName.substring(directoryPreconfig.length());
                } else {
                    targetFolderName = dirPath.getPath();
                    targetFolderName = targetFolderName.substring(directoryPreconfig.length());
                }
                // The zip is deleted once extracted, so only the folder stays.
                savedFile.delete(); // delete the compress fil after unzip include folder
                return targetFolderName;
            }
            else{
                // Types other than 1 keep the zip and return its relative path, such as
                // cup/fw.zip.
                return savedFile.getPath().substring(directoryPreconfig.length());
            }
        } catch (FileNotFoundException e) {
            throw new ConsoleFileNotFoundException(ConsoleResource.getMessage("file_not_found: "),
                    ConsoleErrorCode.ERR_CFG_NOT_FILE);
        } catch (IOException e) {
            throw new ConsoleIoException(ConsoleResource.getMessage("io_exception"), ConsoleErrorCode.ERR_CFG_IO_CONFIG_FILE);
        } finally {
            try {
                if (uploadFile != null) {
                    uploadFile.close();
                }
            } catch (IOException e) {
            }
        }
    }
}
