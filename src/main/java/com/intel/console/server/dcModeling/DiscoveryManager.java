/*
 * Keeps the list of device discovery tasks and runs them on a shared scheduled thread pool, either
 * at once, at one set time or on a repeating cadence. The task list is loaded from the database by
 * init, changed through submit, edit, delete, start and stop calls, and saved back after each run.
 * Each run scans its addresses in batches of ten through DcmStub. For each device found, it either
 * updates the matching managed entity or adds a new one to DcModel, then merges the batch counts
 * into the shared task record. Four shared structures are used: the task list is guarded by a
 * read/write lock, the map of scheduled futures by its own monitor, stop requests are marked in a
 * concurrent map, and entity add or update calls are serialized by one lock. getInstance only
 * builds the object, so init must run before any task is scheduled or started, because it creates
 * the executor and the maps.
 */
package com.intel.console.server.dcModeling;

import com.intel.console.server.bean.dcModel.DiscoveryTaskInfo;
import com.intel.console.server.bean.dcModel.GeneralTaskInfo;
import com.intel.console.server.bean.policyControl.EPRActionInfo;
import com.intel.console.server.configuration.DeviceSpecsConfig;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.event.CustomizedPredefinedEventType;
import com.intel.console.server.event.EventReqHandler;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.global.CustomizedInfo;
import com.intel.console.server.global.DeviceType;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.ProtocolType;
import com.intel.dcm.api.helpers.EntityDiscoverInfo;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;
import com.intel.dcm.intf.plugin.helpers.SeverityLevel;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;

public class DiscoveryManager {

    /**
     * Creates the single instance on first call and returns the same object afterwards. It does
     * not call init, so the executor, the future map and the stop map stay null until init runs.
     */
    public static DiscoveryManager getInstance() throws ConsoleDbException, ConsoleSecurityException {
        if (instance == null) {
            instance = new DiscoveryManager();
        }
        return instance;
    }

    /**
     * Maps "blade" and "server" to "Server" and "enclosure" to "Chassis", ignoring case, and
     * returns any other type unchanged. A null type would throw NullPointerException, so the
     * naming rules check for null before calling this.
     */
    private static String convertDeviceType(String deviceType) {
        if (deviceType.equalsIgnoreCase("blade") || deviceType.equalsIgnoreCase("server")) {
            return "Server";
        }
        if (deviceType.equalsIgnoreCase("enclosure")) {
            return "Chassis";
        }
        return deviceType;
    }

    /**
     * Returns the serial number, or the asset tag when there is no serial number. A value that is
     * empty or only whitespace counts as missing, and null is returned when both are missing. The
     * value that is returned is not trimmed.
     */
    private static String getSerialNumber(EntityDiscoverInfoExtend info) {
        if (info.getSerialNumber() != null && !info.getSerialNumber().trim().isEmpty()) {
            return info.getSerialNumber();
        } else if (info.getAssetTag() != null && !info.getAssetTag().trim().isEmpty()) {
            return info.getAssetTag();
        }
        return null;
    }

    static DiscoveryManager instance = null;
    /**
     * In-memory copy of every known task, shared with the running DiscoveryThreadPoolTask objects.
     * Readers hold the read lock and writers hold the write lock. init replaces the whole list
     * with the one loaded from the database.
     */
    LinkedList<DiscoveryTaskInfo> discovery_task_list = new LinkedList<>();
    ReentrantReadWriteLock discovery_task_list_rw_lock = new ReentrantReadWriteLock();
    /**
     * Held for the whole of addEntityToDcm, so the check for an existing entity and the add or
     * update that follows it cannot interleave with the same steps from another run.
     */
    private Lock add_entity_lock = new ReentrantLock();
    /**
     * Created in init with sixteen threads and set to null in close. Every scheduled, recurrent
     * and manually started run executes on it.
     */
    ScheduledExecutorService scheduledExecutorService;
    /**
     * Task id to the future of that task's pending or repeating schedule, kept so the schedule can
     * be cancelled by delete, edit, close or a run whose end date is near. This is a plain
     * HashMap, so every access goes through scheduledTaskMapLock.
     */
    private HashMap<Integer, ScheduledFuture<?>> scheduledTaskMap;
    private Object scheduledTaskMapLock;
    /**
     * Task id to the time a stop was requested. A present key means the run should stop at its
     * next batch boundary. The key is removed when a run ends and when the task is started,
     * scheduled again or deleted.
     */
    private ConcurrentHashMap<Integer, Date> stopTimes;

    /**
     * Properties that count as a device's address when an existing entity is updated. The one
     * found in the entity's stored properties is overwritten with the newly discovered address.
     */
    private static final Set<EntityProperty> AddressProperties = Set.of(
            EntityProperty.BMC_ADDRESS,
            EntityProperty.SNMP_ADDRESS,
            EntityProperty.HTTPS_ADDRESS,
            EntityProperty.SSH_ADDRESS,
            EntityProperty.INBAND_ADDRESS
    );

    /**
     * Results of addEntityToDcm. addDiscoveredEntitiesToDCM counts FAILED results, records ADDED
     * devices, and for UPDATED results only checks the platform id for duplicates.
     */
    private static final int RESULT_CODE_FAILED = -1;
    private static final int RESULT_CODE_ADDED = 0;
    private static final  int RESULT_CODE_UPDATED = 1;

    /**
     * Naming rules keyed by "0" to "5". The run's orderString lists these keys separated by ";",
     * and the first rule that returns a present Optional gives the new entity's NAME. Each rule
     * returns an empty Optional when the inputs it needs are missing.
     */
    static final Map<String, Function<EntityDiscoverInfoExtend,Optional<String>>> map = new HashMap<>();
    
    
    
    static {
    	// Rule 0 uses the reverse DNS canonical host name. getCanonicalHostName returns the
    	// address text itself when no name resolves, so that result is treated as no name. An
    	// UnknownHostException also leaves the result empty.
    	map.put("0", (EntityDiscoverInfoExtend info) -> {
            String discoveryName = null;
			try {
				discoveryName = InetAddress.getByName(info.getAddress()).getCanonicalHostName();
				if (info.getAddress() != null && info.getAddress().equals(discoveryName)) {
                    discoveryName = null;
                }
			} catch (UnknownHostException e) {
			}  
            return Optional.ofNullable(discoveryName);
        });

        map.put("1", (EntityDiscoverInfoExtend info) -> {
			String discoveryName = null;
         	if (info.getAddress() != null && info.getDeviceType() != null) {
              discoveryName = convertDeviceType(info.getDeviceType()) + " - " + info.getAddress();
         	}
          return Optional.ofNullable(discoveryName);
      	});
        map.put("2", (EntityDiscoverInfoExtend info) -> {
			String discoveryName = null;
         	if (info.getAddress() != null && info.getDeviceType() != null && getSerialNumber(info)!=null) {
              discoveryName = convertDeviceType(info.getDeviceType()) + " - " + info.getAddress() + " - " + getSerialNumber(info);
         	}
          return Optional.ofNullable(discoveryName);
      	});
        // Rule 3 appends the distinguished name instead of the serial number, and gives no name
        // when the distinguished name is null.
        map.put("3", (EntityDiscoverInfoExtend info) -> {
			String discoveryName = null;
         	if (info.getAddress() != null && info.getDeviceType() != null && info.getDistinguishedName()!=null) {
              discoveryName = convertDeviceType(info.getDeviceType()) + " - " + info.getAddress() + " - " + info.getDistinguishedName();
         	}
          return Optional.ofNullable(discoveryName);
      	});
        // Rule 4 uses the bare address. Rule 5, below, uses only the serial number or asset tag.
        map.put("4", (EntityDiscoverInfoExtend info) -> {
        	return Optional.ofNullable(info.getAddress());
        });
        map.put("5", (EntityDiscoverInfoExtend info) -> {
        	return Optional.ofNullable(getSerialNumber(info));
        });
    }
    
    
    private DiscoveryManager() {}

    /**
     * Loads all tasks from the database and marks each one finished and not running, because no
     * run survives a restart. It reschedules one-time tasks whose time is still ahead, and
     * recurrent tasks that have at least one full period left before their end date. Tasks of any
     * other schedule type are only listed and are not run again.
     */
    public void init() throws ConsoleDbException, ConsoleSecurityException {
        AppLogger.info("init discovery manager...");
        this.scheduledExecutorService = Executors.newScheduledThreadPool(16);
        this.scheduledTaskMap = new HashMap<>();
        this.scheduledTaskMapLock = new Object();
        // The write lock is taken before the list is replaced, so no reader sees it half loaded.
        // scheduleTask takes the read lock later in this loop, which ReentrantReadWriteLock allows
        // while the same thread holds the write lock.
        this.discovery_task_list_rw_lock.writeLock().lock();
        this.stopTimes = new ConcurrentHashMap<>();

        try {

            this.discovery_task_list = DatabaseAccess.getInstance().getDiscoveyTaskInfo();
            for (DiscoveryTaskInfo task : this.discovery_task_list) {
                // Any run that was in progress when the server stopped is shown as complete at 100
                // percent.
                task.setProgress(100);
                task.setRunning(false);
                task.setCancelled(false);
                if (task.getScheduleType() == ScheduleType.START_SPECIFIC_TIME.getScheduleType()) {
                    Date current = new Date();
                    if (task.getSpecificTime().getTime() > current.getTime()) {
                        task.setProgress(0);
                        task.setDiscoveredCount(0);
                        task.setElapsed(0);
                        // scheduleTaskImpl only schedules a one-time task that is more than 5
                        // seconds away. A time that is just ahead here can therefore still end up
                        // not being scheduled.
                        this.scheduleTask(task.getTaskId());
                    }
                } else if (task.getScheduleType() == ScheduleType.START_RECURRENT.getScheduleType()) {
                    task.setProgress(0);
                    task.setDiscoveredCount(0);
                    Date current = new Date();
                    long period = getPeriodFromIntervalType(task);
                    // The task is rescheduled only when it has no end date or more than one period
                    // remains. For example, an hourly task ending in 40 minutes is not
                    // rescheduled.
                    if (task.getEndDate() == null || task.getEndDate().getTime() - current.getTime() > period) {
                        long delay = 0;
                        // The next run is placed on the start date's cadence, strictly after now.
                        // For example, start at 10:00 with a 1h period and now at 12:30 gives an
                        // interval of 2.5h, so times = 2 + 1 = 3, the new start is 13:00 and the
                        // delay is 30 minutes. At exactly 12:00 the result is also 13:00, so the
                        // current instant is skipped.
                        long timeInterval = current.getTime() - task.getStartDate().getTime();
                        if (timeInterval >= 0) {
                            long times = timeInterval / period;
                            times += 1;
                            long newStartTime = task.getStartDate().getTime() + times * period;
                            delay = newStartTime - current.getTime();
                        } else {
                            // When the start date is still ahead, the first run waits until it.
                            delay = task.getStartDate().getTime() - current.getTime();
                        }
                        // The delay is scheduled directly, because scheduleTaskImpl would compute
                        // a delay of its own from the start date.
                        scheduleTaskWithDelayAndPeriod(new DiscoveryThreadPoolTask(task), delay, period);
                    }
                }
            }
        } finally {
            this.discovery_task_list_rw_lock.writeLock().unlock();
        }
        AppLogger.info("init discovery done.");
    }

    /**
     * Stops the executor first, waits up to 5 seconds for runs in progress and then interrupts
     * what remains. After that it cancels and drops every stored future and empties the task list,
     * so the task list is empty until init runs again.
     */
    public void close() {
        AppLogger.info("close discovery manager...");
        if (this.scheduledExecutorService != null) {
            this.scheduledExecutorService.shutdown();
            try {
                this.scheduledExecutorService.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            this.scheduledExecutorService.shutdownNow();
            this.scheduledExecutorService = null;
        }
        this.discovery_task_list_rw_lock.writeLock().lock();
        try {
            for (DiscoveryTaskInfo task : this.discovery_task_list) {
                // Futures are cancelled without interrupting, because the executor has already
                // been shut down above.
                synchronized (this.scheduledTaskMapLock) {
                    if (this.scheduledTaskMap.get(task.getTaskId()) != null) {
                        this.scheduledTaskMap.get(task.getTaskId()).cancel(false);
                    }
                    this.scheduledTaskMap.remove(task.getTaskId());
                }
            }
            this.discovery_task_list.clear();
        } finally {
            this.discovery_task_list_rw_lock.writeLock().unlock();
        }
        AppLogger.info("discovery manager closed.");
    }

    /**
     * Returns copies, so callers cannot change the shared task objects. For unfinished tasks the
     * elapsed time is recomputed: seconds since the run began while it is running, otherwise 0.
     * For example, a run that began 90 seconds ago shows 90. Finished tasks keep their stored
     * elapsed value. On any exception the copies made so far are returned.
     */
    public ArrayList<GeneralTaskInfo> getDiscoveryTaskList() {
        this.discovery_task_list_rw_lock.readLock().lock();
        ArrayList<GeneralTaskInfo> ret = new ArrayList<>(this.discovery_task_list.size());

        try {
            for (DiscoveryTaskInfo task : this.discovery_task_list) {
                GeneralTaskInfo taskCopy = new GeneralTaskInfo(task);
                if (taskCopy.getProgress() != 100) {
                    long elapsed = 0;
                    if (task.isRunning()) {
                        elapsed = (new Date().getTime() - task.getBegin_date().getTime()) / 1000;
                    }
                    taskCopy.setElapsed(elapsed);
                }
                ret.add(taskCopy);
            }
            return ret;
        } catch (Exception e) {
            return ret;
        } finally {
            this.discovery_task_list_rw_lock.readLock().unlock();
        }
    }

    /**
     * The database row is deleted first. If that call throws, the in-memory task and its schedule
     * are left untouched. Otherwise the task's future is cancelled without interrupting a run in
     * progress, its stop marker is cleared and it is dropped from the list.
     */
    public void deleteTask(int taskId) throws ConsoleDbException, ConsoleSecurityException {
        DatabaseAccess.getInstance().deleteDiscoveryTask(taskId);

        this.discovery_task_list_rw_lock.writeLock().lock();
        try {
            for (DiscoveryTaskInfo task : this.discovery_task_list) {
                if (task.getTaskId() == taskId) {
                    synchronized (this.scheduledTaskMapLock) {
                        if (this.scheduledTaskMap.get(taskId) != null) {
                            this.scheduledTaskMap.get(taskId).cancel(false);
                        }
                        this.scheduledTaskMap.remove(taskId);
                    }
                    this.stopTimes.remove(taskId);
                    // The loop breaks straight after the removal, because moving the for-each
                    // iterator on after removing an element would throw
                    // ConcurrentModificationException.
                    this.discovery_task_list.remove(task);
                    break;
                }
            }
        } finally {
            this.discovery_task_list_rw_lock.writeLock().unlock();
        }
    }

    /**
     * Returns the live shared object, not a copy, and returns null for an unknown id. The lock is
     * released on return, so callers read the returned object without holding it.
     */
    public DiscoveryTaskInfo getTask(int taskId) throws ConsoleDbException, ConsoleSecurityException {
        this.discovery_task_list_rw_lock.readLock().lock();
        try {
            for (DiscoveryTaskInfo task : this.discovery_task_list) {
                if (task.getTaskId() == taskId) {
                    return task;
                }
            }
        } finally {
            this.discovery_task_list_rw_lock.readLock().unlock();
        }
        return null;
    }

    /**
     * Replaces the schedule fields of the matching task under the write lock, using cloned dates
     * so the caller's Date objects stay separate from the task. The specific time and the start
     * date must not be null because they are cloned, while the end date may be null. An unknown id
     * changes nothing.
     */
    public void editDiscoveryTaskInfo (EditDiscoveryTaskInfo info) throws ConsoleDbException, ConsoleSecurityException {
        DiscoveryTaskInfo editTask = null;
        this.discovery_task_list_rw_lock.writeLock().lock();
        try {
            for (DiscoveryTaskInfo task : this.discovery_task_list) {
                if (task.getTaskId() == info.getTaskId()) {
                    task.setScheduleType(info.getScheduleType());
                    task.setSpecificTime((Date) info.getSpecificTime().clone());
                    task.setIntervalType(info.getIntervalType());
                    task.setIntervalDays(info.getIntervalDays());
                    task.setStartDate((Date) info.getStartDate().clone());
                    task.setEndDate(info.getEndDate() == null ? null : (Date) info.getEndDate().clone());
                    editTask = task;
                    break;
                }
            }
        } finally {
            this.discovery_task_list_rw_lock.writeLock().unlock();
        }

        // The database write and the rescheduling happen after the list lock is released. The old
        // future is cancelled with interruption, so a run already in progress may be interrupted,
        // and scheduleTask then schedules the task afresh from the new settings.
        if (editTask != null) {
            DatabaseAccess.getInstance().editDiscoveryTask(editTask);
            synchronized (this.scheduledTaskMapLock) {
                if (this.scheduledTaskMap.get(info.getTaskId()) != null) {
                    this.scheduledTaskMap.get(info.getTaskId()).cancel(true);
                }
                this.scheduledTaskMap.remove(info.getTaskId());
            }
            this.scheduleTask(info.getTaskId());
        }
    }

    /**
     * Resets the counters, stores the task in the database, adds it to the list and schedules it
     * by its schedule type, all under the write lock. scheduleTask takes the read lock while this
     * thread holds the write lock, which ReentrantReadWriteLock allows.
     */
    public int submitTask(DiscoveryTaskInfo task) throws ConsoleDbException, ConsoleSecurityException {
        this.discovery_task_list_rw_lock.writeLock().lock();
        try {
            task.setDiscoveredCount(0);
            task.setElapsed(0);
            task.setBegin_date(new Date());
            DatabaseAccess.getInstance().addDiscoveryTask(task);
            // The id returned is the value the task holds after addDiscoveryTask has run.
            int taskId = task.getTaskId();
            this.discovery_task_list.add(task);

            this.scheduleTask(taskId);

            return taskId;
        } finally {
            this.discovery_task_list_rw_lock.writeLock().unlock();
        }
    }

    /**
     * Runs the task once at once, whatever its schedule type. The stop marker is cleared so the
     * run does not stop at its first check. The future is not stored in scheduledTaskMap. An
     * unknown id does nothing.
     */
    public void startTask(int taskId) throws ConsoleInternalException, ConsoleDbException, ConsoleSecurityException {
        this.discovery_task_list_rw_lock.writeLock().lock();
        try {
            DiscoveryTaskInfo task = null;
            for (DiscoveryTaskInfo taskInfo : this.discovery_task_list) {
                if (taskInfo.getTaskId() == taskId) {
                    task = taskInfo;
                    task.setElapsed(0);
                    this.stopTimes.remove(taskId);
                    break;

                }
            }

            if (task == null) {
                return;
            }

            this.scheduledExecutorService.submit(new DiscoveryThreadPoolTask(task));
        } finally {
            this.discovery_task_list_rw_lock.writeLock().unlock();
        }
    }

    /**
     * Marks the task cancelled and records the stop time. The run checks isStopped only between
     * batches of ten addresses, so a batch in progress finishes first. The stop time is recorded
     * even for an unknown id and outside the list lock, since stopTimes is a concurrent map.
     */
    public void stopTask(int taskId) {
        this.discovery_task_list_rw_lock.writeLock().lock();
        try {
            DiscoveryTaskInfo task = null;
            for (DiscoveryTaskInfo taskInfo : this.discovery_task_list) {
                if (taskInfo.getTaskId() == taskId) {
                    task = taskInfo;
                    break;
                }
            }

            if (task != null) {
                task.setCancelled(true);
            }
        } finally {
            this.discovery_task_list_rw_lock.writeLock().unlock();
        }

        this.stopTimes.put(taskId, new Date());
    }

    public boolean isStopped(int taskId) {
        return this.stopTimes.containsKey(taskId);
    }

    /**
     * Returns null when no stop has been requested. Run completion uses this time to compute
     * elapsed seconds up to the stop.
     */
    public Date getStopTime(int taskId) {
        if (!this.stopTimes.containsKey(taskId)) {
            return null;
        }

        return this.stopTimes.get(taskId);
    }

    /**
     * Finds the task under the read lock, clears any stop marker and schedules a new runnable for
     * it. An unknown id does nothing. An existing future is not cancelled here, so callers that
     * reschedule, such as the edit call, cancel the old one first.
     */
    public void scheduleTask(int taskId) {
        this.discovery_task_list_rw_lock.readLock().lock();
        try {
            DiscoveryTaskInfo task = null;
            for (DiscoveryTaskInfo taskInfo : this.discovery_task_list) {
                if (taskInfo.getTaskId() == taskId) {
                    task = taskInfo;
                    this.stopTimes.remove(taskId);
                    break;
                }
            }

            if (task == null) {
                return;
            }

            this.scheduleTaskImpl(new DiscoveryThreadPoolTask(task));
        } finally {
            this.discovery_task_list_rw_lock.readLock().unlock();
        }
    }

    /**
     * Schedule type 0 runs at once, 1 runs at the specific time and 2 repeats from the start date.
     * Any other value schedules nothing. Each future is stored so it can be cancelled later.
     */
    private void scheduleTaskImpl(DiscoveryThreadPoolTask task) {
        Date current = new Date();
        long delay;
        switch (task.info.getScheduleType()) {
            case 0:
                synchronized (this.scheduledTaskMapLock) {
                    // Even with a zero delay the future is stored, so deleting or closing can
                    // still cancel it before it starts.
                    task.t = this.scheduledExecutorService.schedule(task, 0, TimeUnit.MILLISECONDS);
                    this.scheduledTaskMap.put(task.info.getTaskId(), task.t);
                }
                break;
            case 1:
                // The specific time must be more than 5 seconds away. For example, a time 3
                // seconds ahead, or one in the past, schedules nothing.
                delay = task.info.getSpecificTime().getTime() - current.getTime();
                if (delay > 5000) {
                    synchronized (this.scheduledTaskMapLock) {
                        task.t = this.scheduledExecutorService.schedule(task, delay, TimeUnit.MILLISECONDS);
                        this.scheduledTaskMap.put(task.info.getTaskId(), task.t);
                    }
                }
                break;
            case 2:
                delay = task.info.getStartDate().getTime() - current.getTime();
                long period = getPeriodFromIntervalType(task.info);
                // A start date in the past is moved forward to the next run on its cadence. For
                // example, start 90 minutes ago with a 1h period gives a delay of 30 minutes.
                if (delay < 0) {
                    delay = period - ((-delay) % period);
                }

                if (delay >= 0) {
                    synchronized (this.scheduledTaskMapLock) {
                            // At a fixed rate each run is due one period after the previous
                            // scheduled start. The executor does not run overlapping runs of the
                            // same future. run itself also skips when another invocation of the
                            // task, such as a manual start, is still running.
                            task.t = this.scheduledExecutorService.scheduleAtFixedRate(task, delay, period, TimeUnit.MILLISECONDS);
                        this.scheduledTaskMap.put(task.info.getTaskId(), task.t);
                    }
                }
                break;
        }
    }

    /**
     * Used by init, where the delay has already been aligned to the task's cadence.
     */
    private void scheduleTaskWithDelayAndPeriod(DiscoveryThreadPoolTask task, long delay, long period) {
            synchronized (this.scheduledTaskMapLock) {
                task.t = this.scheduledExecutorService.scheduleAtFixedRate(task, delay, period, TimeUnit.MILLISECONDS);
                this.scheduledTaskMap.put(task.info.getTaskId(), task.t);
            }            
    }
    
    /**
     * Interval type 1 is hourly, 2 is daily, 3 is weekly, and any other type is intervalDays days.
     * For example, intervalDays 3 gives 24 * 3,600,000 * 3 = 259,200,000 ms. For other types
     * intervalDays must be positive: a zero period makes scheduleAtFixedRate throw
     * IllegalArgumentException.
     */
    private static long getPeriodFromIntervalType(DiscoveryTaskInfo info) {
        int type = info.getIntervalType();
        long millisOfOneHour = 60*60*1000;
        return (type == 1) ? millisOfOneHour : ((type == 2) ? 24*millisOfOneHour :
                (type == 3) ? 7*24*millisOfOneHour : 24*millisOfOneHour*info.getIntervalDays());
    }

    /**
     * Returns the id of an entity that already represents the discovered device, or 0. A non-empty
     * platform id is looked up directly and the first match wins. Without one, HTTPS needs an
     * entity that matches both the address and the distinguished name, for example address ids [4,
     * 9] and DN ids [9] give 9. Other protocols without a platform id, and any exception, give 0.
     */
    public int getManaged(ProtocolType protocol, EntityDiscoverInfoExtend discoveryInfo) {

        try {
            String platformId = discoveryInfo.getPlatformId();
            int[] entityIds;
            if (platformId != null && !platformId.isEmpty()) {
                entityIds = DcmStub.findEntities(EntityProperty.PLATFORM_ID, platformId, true);
                return entityIds.length > 0 ? entityIds[0] : 0;
            } else if (protocol == ProtocolType.HTTPS) {
                int[] addressIds = DcmStub.findEntities(EntityProperty.HTTPS_ADDRESS, discoveryInfo.getAddress(), true);
                if (addressIds.length == 0) {
                    return 0;
                }
                int[] dnIds = DcmStub.findEntities(EntityProperty.DISTINGUISHED_NAME, discoveryInfo.getDistinguishedName(), true);
                if (dnIds.length == 0) {
                    return 0;
                }

                for (int id : addressIds) {
                    for (int id1 : dnIds) {
                        if (id == id1) {
                            return id;
                        }
                    }
                }
            }
        } catch (Exception e) {

        }

        return 0;
    }
    
    /**
     * One runnable per scheduling or manual start. info is the live task in the shared list, so
     * every change to it is made under the list lock. The scan itself reads a clone. t is the
     * future of this runnable's own schedule, used to stop recurrence near the end date.
     */
    private class DiscoveryThreadPoolTask implements Runnable, Serializable {

        private static final long serialVersionUID = 3214790712625423949L;

        DiscoveryTaskInfo info;
        /**
         * volatile because the scheduling thread assigns the future after schedule returns, while
         * the pool thread may already be reading it in run.
         */
        volatile ScheduledFuture<?> t;
        /**
         * Default naming order, replaced on each run by the stored configuration when one exists.
         * A later null from the database keeps the last value loaded.
         */
        String orderString = "0;1;2;3;4;5";
        public DiscoveryThreadPoolTask(DiscoveryTaskInfo info) {
            this.info = info;
            this.t = null;
        }

        @Override
        public void run() {
        	String orderStringFromDB = null;
        	
        	try {
        		// The naming configuration is read on every run, so a change applies to the next
        		// run. A read error or missing value keeps the current order.
        		orderStringFromDB = DatabaseAccess.getInstance().getConfiguration(0, "Discovery_Naming_Pattern");
        	} catch (Exception e) {
        	}
        	if(orderStringFromDB != null) {
        		orderString = orderStringFromDB;
        	}
        
        	
            DiscoveryTaskInfo taskCopy = null;

            DiscoveryManager.this.discovery_task_list_rw_lock.readLock().lock();
            try {
                // Device records from the previous run are cleared before starting, unless a run
                // is still in progress. A failure here aborts the run without marking it running.
                if (!this.info.isRunning()) {
                    DatabaseAccess.getInstance().deleteDiscoveryDeviceInfo(this.info.getTaskId());
                    this.info.setAddedDevices(new Integer[0]);
                    this.info.setNewAddedCount(0);
                    this.info.setNewAddedDeviceDetails(new NewlyAddedDeviceDetails[0]);
                }
                // The scan reads this clone, so its parameters stay fixed even if the task is
                // edited while the scan is running.
                taskCopy = (DiscoveryTaskInfo) this.info.clone();
            } catch (Exception e2) {
                return;
            } finally {
                DiscoveryManager.this.discovery_task_list_rw_lock.readLock().unlock();
            }

            // Number of addresses sent to DcmStub in each discovery request.
            final int STEP = 10;

            int requestCount = 0;
            long subStartIp = 0;
            long subEndIp = 0;
            int subIpRanges = 0;
            long startIpTotal = 0;
            long endIpTotal = 0;
            int subIpRangeLeft = 0;
            // Type 0 is a start and end range. Any other type uses the explicit address list.
            if (taskCopy.getType() == 0) {
                String[] startIpArray = taskCopy.getStartIp().split("\\.");
                String[] endIpArray = taskCopy.getEndIp().split("\\.");
                startIpTotal = (long) Integer.parseInt(startIpArray[3]) + (Integer.parseInt(startIpArray[2]) << 8)
                        + (Integer.parseInt(startIpArray[1]) << 16) + (Integer.parseInt(startIpArray[0]) << 24);
                endIpTotal = (long) Integer.parseInt(endIpArray[3]) + (Integer.parseInt(endIpArray[2]) << 8) + (Integer.parseInt(endIpArray[1]) << 16)
                        + (Integer.parseInt(endIpArray[0]) << 24);
                // A reversed range ends the run before it is marked running, so the counters and
                // flags are left as they were.
                if (endIpTotal < startIpTotal) {
                    return;
                }

                subIpRanges = (int) ((endIpTotal - startIpTotal + 1) / STEP);
                for (int i = 0; i < subIpRanges; i++) {
                    requestCount++;
                }

                subIpRangeLeft = (int) ((endIpTotal - startIpTotal + 1) % STEP);
                if (subIpRangeLeft > 0) {
                    requestCount++;
                }
            } else {
                // For example, a list of 23 addresses gives 2 full batches plus one batch of 3, so
                // requestCount is 3.
                requestCount = taskCopy.getIps().length / STEP;
                if (taskCopy.getIps().length % STEP > 0) {
                    requestCount++;
                }
            }

            // The running flag is checked and set under the write lock, so two invocations of the
            // same task cannot both proceed. The later one sends a DISCOVERY_SKIPPED warning and
            // returns.
            DiscoveryManager.this.discovery_task_list_rw_lock.writeLock().lock();
            try {
                if (this.info.isRunning()) {
                    try {
                        EventReqHandler.sendCustomizedPredefinedEvent(-1,
                                CustomizedPredefinedEventType.DISCOVERY_SKIPPED.toString(), SeverityLevel.WARNING,
                                CustomizedPredefinedEventType.DISCOVERY_SKIPPED.get_value(), new Date(),
                                "A discovery task is skipped due to the same discovery task currently running");
                    } catch (Exception e) {
                        AppLogger.error(e.getMessage());
                    }
                    return;
                }

                this.info.setRequestCount(requestCount);
                this.info.setResponseCount(0);
                this.info.setDiscoveredCount(0);
                this.info.setNewAddedCount(0);

                this.info.setElapsed(0);
                this.info.setBegin_date(new Date());

                this.info.setRunning(true);
                this.info.setCancelled(false);
            } finally {
                DiscoveryManager.this.discovery_task_list_rw_lock.writeLock().unlock();
            }

            // Stop is checked before the first batch and after each one. foundPlatformIds is
            // shared by all batches of this run, so duplicates are counted across the whole range.
            boolean stop = DiscoveryManager.this.isStopped(taskCopy.getTaskId());
            HashSet<String> foundPlatformIds = new HashSet<>();
            if (taskCopy.getType() == 0) {

                for (int i = 0; i < subIpRanges && !stop; i++) {

                    subStartIp = startIpTotal + i * STEP;
                    subEndIp = subStartIp + STEP - 1;

                    discoverIPRange(taskCopy, subStartIp, subEndIp, foundPlatformIds);
                    stop = DiscoveryManager.this.isStopped(taskCopy.getTaskId());
                }

                if (subIpRangeLeft > 0 && !stop)   //left some IPs
                {
                    subStartIp = startIpTotal + subIpRanges * STEP;
                    subEndIp = endIpTotal;
                    discoverIPRange(taskCopy, subStartIp, subEndIp, foundPlatformIds);
                }

            } else {
                for (int i = 0; i < requestCount && !stop; i++) {
                    // Every batch holds ten addresses except a shorter last one. For example, with
                    // 23 addresses, i = 2 copies addresses 20 to 22.
                    String[] ips = new String[(i == requestCount - 1 && taskCopy.getIps().length % STEP > 0) ? taskCopy.getIps().length % STEP : STEP];
                    System.arraycopy(taskCopy.getIps(), i * STEP, ips, 0, ips.length);
                    discoverIPs(taskCopy, ips, foundPlatformIds);
                    stop = DiscoveryManager.this.isStopped(taskCopy.getTaskId());
                }
            }

            // A stopped run measures elapsed time up to the stop time and is forced to 100 percent
            // progress. Any other run measures up to now. The task is then saved to the database,
            // and a NEW_DEVICE_DISCOVERED event is sent when any device was added.
            DiscoveryManager.this.discovery_task_list_rw_lock.writeLock().lock();
            try {

                long elapsed = 0;
                if (DiscoveryManager.this.isStopped(this.info.getTaskId())) {
                    elapsed = (DiscoveryManager.this.getStopTime(this.info.getTaskId()).getTime() - this.info.getBegin_date().getTime()) / 1000;
                    this.info.setProgress(100);
                } else {
                    elapsed = (new Date().getTime() - this.info.getBegin_date().getTime()) / 1000;
                }

                this.info.setElapsed(elapsed);
                DatabaseAccess.getInstance().editDiscoveryTask(this.info);
                this.info.setRunning(false);

                if (this.info.getNewAddedCount() > 0) {
                    try {
                        EventReqHandler.sendCustomizedPredefinedEvent(-1,
                                CustomizedPredefinedEventType.NEW_DEVICE_DISCOVERED.toString(), SeverityLevel.INFORMATIVE,
                                CustomizedPredefinedEventType.NEW_DEVICE_DISCOVERED.get_value(), new Date(),
                                "Task ID: " + ("" + this.info.getTaskId()).trim() + ", " + this.info.getNewAddedCount() + " new devices discovered");
                    } catch (Exception e1) {
                        AppLogger.error(e1.getMessage());
                    }
                }

                // A recurrent task with an end date cancels its own future, without interrupting
                // this run, once less than one period remains. No further run starts after that. A
                // task without an end date keeps repeating.
                if (this.info.getScheduleType() == ScheduleType.START_RECURRENT.getScheduleType()) {
                    if (this.info.getEndDate() == null) {
                        ;
                    } else {
                        long period = getPeriodFromIntervalType(info);
                        Date current = new Date();
                        if (this.info.getEndDate().getTime() - current.getTime() < period) {
                            synchronized (DiscoveryManager.this.scheduledTaskMapLock) {
                                if (t != null) {
                                    t.cancel(false);
                                }
                                DiscoveryManager.this.scheduledTaskMap.remove(this.info.getTaskId());
                            }
                        }
                    }
                }

            } catch (Exception e) {
            } finally {
                // Always runs, even when saving fails. It clears running and the stop marker so
                // the next scheduled run is not skipped or stopped at once. Exceptions from the
                // block above are dropped.
                this.info.setRunning(false);
                DiscoveryManager.this.stopTimes.remove(this.info.getTaskId());
                DiscoveryManager.this.discovery_task_list_rw_lock.writeLock().unlock();
            }
        }

        /**
         * Turns the task's protocol name/value pairs into properties. Each name must match an
         * EntityProperty constant exactly, otherwise valueOf throws IllegalArgumentException and
         * the calling batch fails through its catch. AUTHENTICATE_ENTITY is added for HTTPS,
         * WS-MAN, SSH and in-band, and VENDOR_HINT is added when a vendor is set.
         */
        private void getDiscoveryProperties(DiscoveryTaskInfo taskCopy, ProtocolType protocol, List<Property> discoveryProperties) {
            for (int i = 0; i < taskCopy.getProtocolInfo().length; i++) {
                Property prop = new Property();
                prop.setName(EntityProperty.valueOf(taskCopy.getProtocolInfo()[i].getName()));
                prop.setValue(taskCopy.getProtocolInfo()[i].getValue());

                discoveryProperties.add(prop);
            }

            boolean needAuthenticate = taskCopy.isValidateDeviceIdentity();
            if (protocol == ProtocolType.HTTPS || protocol == ProtocolType.WS_MAN || protocol == ProtocolType.SSH || protocol == ProtocolType.INBAND_PROTOCOL) {
                discoveryProperties.add(new Property(EntityProperty.AUTHENTICATE_ENTITY, needAuthenticate ? "True" : "False"));
            }

            if (taskCopy.getVendor() != null) {
                discoveryProperties.add(new Property(EntityProperty.VENDOR_HINT, taskCopy.getVendor().name()));
            }
        }

        /**
         * Adds or updates each device found and returns the number discovered: the total minus
         * failures and repeated platform ids. For example, 10 results with 2 failed and 1 repeat
         * give 7. An added device whose database save fails still counts as discovered but is not
         * listed in addedDevices.
         */
        private int addDiscoveredEntitiesToDCM(DiscoveryTaskInfo taskCopy, ProtocolType protocol, HashSet<String> foundPlatformIds,
                List<Property> discoveryProperties, List<Integer> addedDevices, List<NewlyAddedDeviceDetails> newAddedDeviceDetails,
                LinkedList<EntityDiscoverInfoExtend> discoverInfoList) {
            int discoveredCount = 0;
            int failedCount = 0;
            int duplicatedPlatformIdCount = 0;

            for (EntityDiscoverInfoExtend discoverInfo : discoverInfoList) {
                // With the CPU telemetry option set, IPMI devices without that capability are
                // counted as failed and are neither added nor updated.
                if (protocol == ProtocolType.IPMI && taskCopy.isCpuTelemetryCap()) {
                    if (!discoverInfo.getNodeCaps().contains("CPU telemetry")) {
                        failedCount++;
                        continue;
                    }
                }
                int retValue = this.addEntityToDcm(ProtocolType.valueOf(taskCopy.getProtocolType()),
                        discoverInfo, discoveryProperties.toArray(new Property[ discoveryProperties.size()]));

                if (retValue == RESULT_CODE_FAILED) {
                    failedCount++;
                } else if (retValue == RESULT_CODE_ADDED) {
                    try {
                    	List<EntityDiscoverInfoExtend> newDiscoveredList = new LinkedList<EntityDiscoverInfoExtend>();
                    	discoverInfo.setAddedTime(new Timestamp(new Date().getTime()));
                    	newDiscoveredList.add(discoverInfo);
                        DatabaseAccess.getInstance().saveDiscoveryDeviceInfo(taskCopy.getTaskId(), newDiscoveredList);
                        addedDevices.add(discoverInfo.getEntityId());
                        NewlyAddedDeviceDetails addedDeviceDetails = new NewlyAddedDeviceDetails();
                        addedDeviceDetails.setAddedDeviceTime(discoverInfo.getAddedTime());
                        addedDeviceDetails.setAddedDeviceId(discoverInfo.getEntityId());
                        newAddedDeviceDetails.add(addedDeviceDetails);
                    } catch (Exception e) {
                        AppLogger.warn("Failed to save discovery task info:" + e.getMessage());
                    }
                } else {
                    // Only updated devices are checked here. The first platform id seen in this
                    // run is recorded, and a later update with the same id counts as a duplicate.
                    // Null or empty ids are never recorded.
                    String platformId = discoverInfo.getPlatformId();
                    if (foundPlatformIds.contains(platformId)) {
                        duplicatedPlatformIdCount++;
                    } else if (platformId != null && !platformId.isEmpty()) {
                        foundPlatformIds.add(platformId);
                    }
                }
            }

            discoveredCount += (discoverInfoList.size() - failedCount - duplicatedPlatformIdCount);
            return discoveredCount;
        }

        /**
         * Merges one batch into the live task under the write lock. The response count goes up by
         * one and the discovered count grows. This batch's added ids come first, followed by the
         * earlier ones, for example batch [8] and existing [3, 5] give [8, 3, 5] with
         * newAddedCount 3. The added-device details are merged the same way.
         */
        private void updateDiscoveryTask(int discoveredCount, List<Integer> addedDevices,
                List<NewlyAddedDeviceDetails> newAddedDeviceDetails) {
            DiscoveryManager.this.discovery_task_list_rw_lock.writeLock().lock();
            try {
                this.info.setResponseCount(this.info.getResponseCount() + 1);
                this.info.setDiscoveredCount(this.info.getDiscoveredCount() + discoveredCount);

                Integer[] existingDevices = this.info.getAddedDevices();
                if (existingDevices != null) {
                    addedDevices.addAll(Arrays.asList(existingDevices));
                }
                this.info.setNewAddedCount(addedDevices.size());
                this.info.setAddedDevices(addedDevices.toArray(new Integer[0]));

                NewlyAddedDeviceDetails[] existingDetails = this.info.getNewAddedDeviceDetails();
                if (existingDetails != null) {
                	newAddedDeviceDetails.addAll(Arrays.asList(existingDetails));
                }
                this.info.setNewAddedDeviceDetails(newAddedDeviceDetails.toArray(NewlyAddedDeviceDetails[]::new));
            } finally {
                DiscoveryManager.this.discovery_task_list_rw_lock.writeLock().unlock();
            }
        }

        /**
         * Discovers one address range. If an exception is thrown, it is logged and the finally
         * block still reports the batch, with the counts reached so far, so responseCount rises
         * once per batch even on failure.
         */
        private void discoverIPRange(DiscoveryTaskInfo taskCopy, long subStartIp, long subEndIp,
                HashSet<String> foundPlatformIds) {
            int discoveredCount = 0;
            List<Integer> addedDevices = new LinkedList<Integer>();
            List<NewlyAddedDeviceDetails> newAddedDeviceDetails = new LinkedList<NewlyAddedDeviceDetails>();

            try {
                ProtocolType protocol = ProtocolType.valueOf(taskCopy.getProtocolType());

                List<Property> discoveryProperties = new LinkedList<>();
                this.getDiscoveryProperties(taskCopy, protocol, discoveryProperties);

                String startIpString = ((subStartIp >> 24) & 0xff) + "." + ((subStartIp >> 16) & 0xff) + "." + ((subStartIp >> 8) & 0xff) + "."
                        + (subStartIp & 0xff);
                String endIpString = ((subEndIp >> 24) & 0xff) + "." + ((subEndIp >> 16) & 0xff) + "." + ((subEndIp >> 8) & 0xff) + "."
                        + (subEndIp & 0xff);
                LinkedList<EntityDiscoverInfoExtend> result = new LinkedList<>();
                if (protocol == ProtocolType.SNMPv1v2c) {
                    // SNMPv1v2c probes the range twice with one shared property object, first as
                    // V1 and then as V2C. The first call completes before the value changes. When
                    // both versions answer at the same address, the V2C result is kept.
                    Property prop = new Property();
                    prop.setName(EntityProperty.SNMP_PROTOCOL);
                    prop.setValue("V1");
                    discoveryProperties.add(prop);
                    EntityDiscoverInfo[] resultV1 = DcmStub.discoverEntities(startIpString, endIpString, taskCopy.getNetMask(),
                            ProtocolType.valueOf(taskCopy.getProtocolType()), discoveryProperties.toArray(new Property[discoveryProperties.size()]));
                    prop.setValue("V2C");
                    EntityDiscoverInfo[] resultV2C = DcmStub.discoverEntities(startIpString, endIpString, taskCopy.getNetMask(),
                            ProtocolType.valueOf(taskCopy.getProtocolType()), discoveryProperties.toArray(new Property[discoveryProperties.size()]));
                    // Addresses are lowercased so the V1 check ignores case. A null address can
                    // also be stored and matched in the set.
                    HashSet<String> discoveredAddresses = new HashSet<>();

                    if (resultV2C != null) {
                        for (EntityDiscoverInfo discoverInfo : resultV2C) {
                            result.add(new EntityDiscoverInfoExtend(discoverInfo, "V2C"));
                            String addr = discoverInfo.getAddress();
                            if (addr != null) {
                                addr = addr.toLowerCase();
                            }
                            discoveredAddresses.add(addr);
                        }
                    }
                    if (resultV1 != null) {
                        for (EntityDiscoverInfo discoverInfo : resultV1) {
                            String addr = discoverInfo.getAddress();
                            if (addr != null) {
                                addr = addr.toLowerCase();
                            }
                            if (!discoveredAddresses.contains(addr)) {
                                result.add(new EntityDiscoverInfoExtend(discoverInfo, "V1"));
                            }
                        }
                    }
                } else {
                    EntityDiscoverInfo[] disResult = DcmStub.discoverEntities(startIpString, endIpString, taskCopy.getNetMask(),
                            ProtocolType.valueOf(taskCopy.getProtocolType()), discoveryProperties.toArray(new Property[discoveryProperties.size()]));
                    // When HTTPS finds nothing, the UCS credentials are renamed in place to HTTP
                    // basic credentials and the range is probed again. The renamed properties are
                    // also the ones passed on to the entities created from this batch.
                    if (disResult.length == 0 && protocol == ProtocolType.HTTPS) {
                        for (Property prop : discoveryProperties) {
                            if (prop.getName() == EntityProperty.UCS_USER) {
                                prop.setName(EntityProperty.HTTP_BASIC_USER);
                            }
                            if (prop.getName() == EntityProperty.UCS_PASSWORD) {
                                prop.setName(EntityProperty.HTTP_BASIC_PASSWORD);
                            }
                        }
                        disResult = DcmStub.discoverEntities(startIpString, endIpString, taskCopy.getNetMask(),
                                ProtocolType.valueOf(taskCopy.getProtocolType()), discoveryProperties.toArray(new Property[discoveryProperties.size()]));
                    }
                    for (EntityDiscoverInfo discoverInfo : disResult) {
                        // The tag becomes the SNMP_PROTOCOL value of the entity: "V3" for SNMPv3
                        // and empty for every other protocol.
                        result.add(new EntityDiscoverInfoExtend(discoverInfo,
                                ProtocolType.valueOf(taskCopy.getProtocolType()) == ProtocolType.SNMPv3 ? "V3" : ""));
                    }
                }

                discoveredCount = this.addDiscoveredEntitiesToDCM(taskCopy, protocol, foundPlatformIds,
                        discoveryProperties, addedDevices, newAddedDeviceDetails, result);
            } catch (Exception e) {
                AppLogger.info("Discovery exception:" + e.getMessage());
            } finally {
                this.updateDiscoveryTask(discoveredCount, addedDevices, newAddedDeviceDetails);
            }
        }

        /**
         * Does the same as discoverIPRange for an explicit list of up to ten addresses. The V1
         * results are checked against the V2C results by a case-insensitive linear search, and the
         * finally block reports the batch even on failure.
         */
        private void discoverIPs(DiscoveryTaskInfo taskCopy, String[] ips, HashSet<String> foundPlatformIds) {
            int discoveredCount = 0;
            List<Integer> addedDevices = new LinkedList<Integer>();
            List<NewlyAddedDeviceDetails> newAddedDeviceDetails = new LinkedList<NewlyAddedDeviceDetails>();

            try {
                ProtocolType protocol = ProtocolType.valueOf(taskCopy.getProtocolType());

                List<Property> discoveryProperties = new LinkedList<>();
                this.getDiscoveryProperties(taskCopy, protocol, discoveryProperties);
                LinkedList<EntityDiscoverInfoExtend> result = new LinkedList<>();

                if (protocol == ProtocolType.SNMPv1v2c) {
                    Property prop = new Property();
                    prop.setName(EntityProperty.SNMP_PROTOCOL);
                    prop.setValue("V1");
                    discoveryProperties.add(prop);
                    EntityDiscoverInfo[] resultV1 = DcmStub.discoverEntities(ips, ProtocolType.valueOf(taskCopy.getProtocolType()),
                            discoveryProperties.toArray(new Property[discoveryProperties.size()]));
                    prop.setValue("V2C");
                    EntityDiscoverInfo[] resultV2C = DcmStub.discoverEntities(ips, ProtocolType.valueOf(taskCopy.getProtocolType()),
                            discoveryProperties.toArray( new Property[discoveryProperties.size()]));
                    if (resultV2C != null) {
                        for (EntityDiscoverInfo discoverInfo : resultV2C) {
                            result.add(new EntityDiscoverInfoExtend(discoverInfo, "V2C"));
                        }
                    }
                    if (resultV1 != null) {
                        for (EntityDiscoverInfo discoverInfo : resultV1) {
                            boolean exist = false;
                            if (resultV2C != null && resultV2C.length != 0) {
                                for (EntityDiscoverInfo discoverInfoV2C : resultV2C) {
                                    if (discoverInfoV2C.getAddress().equalsIgnoreCase(discoverInfo.getAddress())) {
                                        exist = true;
                                        break;
                                    }
                                }
                            } else {
                                exist = false;
                            }
                            if (!exist) {
                                result.add(new EntityDiscoverInfoExtend(discoverInfo, "V1"));
                            }
                        }
                    }
                } else {
                    EntityDiscoverInfo[] disResult = DcmStub.discoverEntities(ips, ProtocolType.valueOf(taskCopy.getProtocolType()),
                            discoveryProperties.toArray(new Property[discoveryProperties.size()]));
                    if (disResult.length == 0 && protocol == ProtocolType.HTTPS) {
                        for (Property prop : discoveryProperties) {
                            if (prop.getName() == EntityProperty.UCS_USER) {
                                prop.setName(EntityProperty.HTTP_BASIC_USER);
                            }
                            if (prop.getName() == EntityProperty.UCS_PASSWORD) {
                                prop.setName(EntityProperty.HTTP_BASIC_PASSWORD);
                            }
                        }
                        disResult = DcmStub.discoverEntities(ips, ProtocolType.valueOf(taskCopy.getProtocolType()),
                                discoveryProperties.toArray(new Property[discoveryProperties.size()]));
                    }
                    for (EntityDiscoverInfo discoverInfo : disResult) {
                        result.add(new EntityDiscoverInfoExtend(discoverInfo,
                                ProtocolType.valueOf(taskCopy.getProtocolType()) == ProtocolType.SNMPv3 ? "V3" : ""));
                    }
                }

                discoveredCount = this.addDiscoveredEntitiesToDCM(taskCopy, protocol, foundPlatformIds,
                        discoveryProperties, addedDevices, newAddedDeviceDetails, result);
            } catch (Exception e) {
                AppLogger.info("Discovery exception:" + e.getMessage());
            } finally {
                this.updateDiscoveryTask(discoveredCount, addedDevices, newAddedDeviceDetails);
            }
        }

        /**
         * Runs under add_entity_lock. A device that is already managed is updated in place and the
         * method returns UPDATED. A new device gets a full property list, is added to DcModel, and
         * the method returns ADDED with its id stored on the info. Any failure, or a protocol with
         * no address property here, returns FAILED.
         */
        private int addEntityToDcm(ProtocolType protocol, EntityDiscoverInfoExtend discoveryDeviceInfo, Property[] discoveryProperties) {

            DiscoveryManager.this.add_entity_lock.lock();
            try {
                int existingEntityId = DiscoveryManager.this.getManaged(protocol, discoveryDeviceInfo);
                if (existingEntityId > 0) {
                    LinkedList<Property> existingDeviceInfo = DiscoveryManager.this.getExistingDeviceInfo(existingEntityId,
                            protocol, discoveryDeviceInfo.getConnectorName());
                    if (existingDeviceInfo == null) {
                        return RESULT_CODE_FAILED;
                    }

                    Property existingIpProp = null;
                    HashMap<EntityProperty, Property> existingProperties = new HashMap<>();
                    boolean hasNotNameProp = true;
                    for (Property prop : existingDeviceInfo) {
                        // Stored names are matched to EntityProperty by uppercasing them. Names
                        // with no matching constant are skipped.
                        String propNameStr = prop.getName().toString().toUpperCase();
                        EntityProperty propName = null;

                        try {
                            propName = EntityProperty.valueOf(propNameStr);
                        } catch (Exception e) {
                            propName = null;
                        }

                        if (propName == null) {
                            continue;
                        }

                        existingProperties.put(propName, prop);
                        if (propName == EntityProperty.NAME) {
                            hasNotNameProp = false;
                        } else if (DiscoveryManager.AddressProperties.contains(propName)) {
                            existingIpProp = prop;
                        }

                    }
                    // The update goes ahead only when both a NAME and an address property were
                    // found. Only properties already in the stored set are overwritten from the
                    // discovery properties, for example a new BMC password replaces the stored
                    // one, and no new properties are added.
                    if (!hasNotNameProp && existingIpProp != null) {
                        for (Property newProp : discoveryProperties) {
                            String newPropNameStr = newProp.getName().toString()
                                    .toUpperCase();
                            EntityProperty newPropName = null;
                            try {
                                newPropName = EntityProperty.valueOf(newPropNameStr);
                            } catch (Exception e) {
                                newPropName = null;
                            }

                            if (newPropName != null) {
                                Property existingProp = existingProperties.get(newPropName);
                                if (existingProp != null) {
                                    existingProp.setValue(newProp.getValue());
                                }
                            }
                        }

                        // The stored address is replaced with the newly discovered one. With a
                        // platform id match, this covers a device found at a different address.
                        existingIpProp.setValue(discoveryDeviceInfo.getAddress());
                        if (existingProperties.containsKey(EntityProperty.SNMP_PROTOCOL)) {
                            existingProperties.get(EntityProperty.SNMP_PROTOCOL)
                                    .setValue(discoveryDeviceInfo.getSnmpVersion());
                        }
                        // The result of the write is not checked. updateExistingDeviceInfo only
                        // logs a failure, so this path still returns UPDATED.
                        DiscoveryManager.this.updateExistingDeviceInfo(existingEntityId, existingDeviceInfo);
                        if (protocol == ProtocolType.IPMI || protocol == ProtocolType.SSH) {
                            LinkedList<Property> propertyList = new LinkedList<Property>();
                            propertyList.addAll(Arrays.asList(discoveryProperties));
                            propertyList.add(new Property((protocol == ProtocolType.IPMI ? EntityProperty.BMC_ADDRESS : EntityProperty.SSH_ADDRESS), discoveryDeviceInfo.getAddress()));
                        }
                        return RESULT_CODE_UPDATED;
                    }
                    return RESULT_CODE_FAILED;
                }

                // ci collects the customized info taken from the discovery result, with weight
                // added later when the model has one configured. It is stored as the
                // CUSTOMIZED_INFO property.
                CustomizedInfo ci = new CustomizedInfo(null, "\u28ff", "\u2800");
                DiscoverInfoCustomizer.putDiscoverInfoToCustomizedInfo(ci, discoveryDeviceInfo.getDiscoveryInfo());

                String hostName = "";
                LinkedList<Property> entityProperties = new LinkedList<>();
                // Each protocol adds its own address property, and SNMP also adds the version that
                // was found. Protocols not listed here fail before anything is added.
                switch (protocol) {
                    case IPMI:
                        entityProperties.add(new Property(EntityProperty.BMC_ADDRESS, discoveryDeviceInfo.getAddress()));
                        break;
                    case SNMPv1v2c:
                        entityProperties.add(new Property(EntityProperty.SNMP_ADDRESS, discoveryDeviceInfo.getAddress()));
                        entityProperties.add(new Property(EntityProperty.SNMP_PROTOCOL, discoveryDeviceInfo.getSnmpVersion()));
                        break;
                    case SNMPv3:
                        entityProperties.add(new Property(EntityProperty.SNMP_ADDRESS, discoveryDeviceInfo.getAddress()));
                        entityProperties.add(new Property(EntityProperty.SNMP_PROTOCOL, discoveryDeviceInfo.getSnmpVersion()));
                        break;
                    case WS_MAN:
                        entityProperties.add(new Property(EntityProperty.HTTPS_ADDRESS, discoveryDeviceInfo.getAddress()));
                        entityProperties.add(new Property(EntityProperty.REQUESTED_TIMEOUT, "60"));
                        break;
                    case HTTPS:
                        entityProperties.add(new Property(EntityProperty.HTTPS_ADDRESS, discoveryDeviceInfo.getAddress()));
                        entityProperties.add(new Property(EntityProperty.REQUESTED_TIMEOUT, "60"));
                        // Cisco UCS connectors get a preset name such as "Enclosure - address -
                        // DN". getConnectorName must not be null on this path.
                        if (discoveryDeviceInfo.getConnectorName().contains("ciscoUCS")) {
                            hostName = "Enclosure - " + discoveryDeviceInfo.getAddress() + " - " + discoveryDeviceInfo.getDistinguishedName();
                        }
                        break;
                    case SSH:
                        entityProperties.add(new Property(EntityProperty.SSH_ADDRESS, discoveryDeviceInfo.getAddress()));
                        // enclosures get a 60 second request timeout
                        if ("enclosure".equalsIgnoreCase(discoveryDeviceInfo.getDeviceType())) {
                            entityProperties.add(new Property(EntityProperty.REQUESTED_TIMEOUT, "60"));
                        }

                        // This connector also stores the serial number and is named "Enclosure -
                        // address - asset tag".
                        if ("com.intel.dcm.plugin.hpSLAPMPlugin".equalsIgnoreCase(discoveryDeviceInfo.getConnectorName())) {
                            entityProperties.add(new Property(EntityProperty.SERIAL_NUMBER, discoveryDeviceInfo.getSerialNumber()));
                            hostName = "Enclosure - " + discoveryDeviceInfo.getAddress() + " - "
                                    + discoveryDeviceInfo.getAssetTag();
                        }

                        break;
                    case INBAND_PROTOCOL:
                    case INBAND_SSH:
                    case INBAND_WMI:
                        entityProperties.add(new Property(EntityProperty.INBAND_ADDRESS, discoveryDeviceInfo.getAddress()));
                        break;
                    default:
                        return RESULT_CODE_FAILED;
                }

                if (discoveryDeviceInfo.getDistinguishedName() != null) {
                    entityProperties.add(new Property(EntityProperty.DISTINGUISHED_NAME, discoveryDeviceInfo.getDistinguishedName()));
                }

                // For these PDU connectors the name starts from any preset name, otherwise from
                // the reverse DNS name. The fallback "type - address" is used only on
                // UnknownHostException. The device name is then appended, or the distinguished
                // name when the device name is missing.
                if ("com.intel.dcm.plugin.chatsWorthPduPlugin".equalsIgnoreCase(discoveryDeviceInfo.getConnectorName()) ||
                        "com.intel.dcm.plugin.raritanPduPlugin".equalsIgnoreCase(discoveryDeviceInfo.getConnectorName()) ||
                        "com.intel.dcm.plugin.bayTechPduPlugin".equalsIgnoreCase(discoveryDeviceInfo.getConnectorName()) ||
                        "com.intel.dcm.plugin.serverTechPduPlugin".equalsIgnoreCase(discoveryDeviceInfo.getConnectorName())) {
                    if (hostName.equalsIgnoreCase("")) {
                        try {
                            hostName = InetAddress.getByName(discoveryDeviceInfo.getAddress()).getCanonicalHostName();
                        } catch (UnknownHostException e) {
                            hostName = discoveryDeviceInfo.getDeviceType() + " - " + discoveryDeviceInfo.getAddress();
                        }
                    }

                    String name = discoveryDeviceInfo.getName();
                    if (name != null && !name.isEmpty()) {
                        hostName = hostName + " - " + discoveryDeviceInfo.getName();
                    } else {
                        hostName = hostName + ((discoveryDeviceInfo.getDistinguishedName() != null) ? " - " + discoveryDeviceInfo.getDistinguishedName() : "");
                    }
                } else {
                       // Other devices without a preset name try the naming rules in orderString
                       // order, and keys with no rule are skipped. For example, the order "5;4" on
                       // a device with no serial number or asset tag gives the address. If no rule
                       // gives a name, NAME stays empty.
                       if (hostName.equalsIgnoreCase("")) {
                    	   String[] order = orderString.split(";");
                    	   for(String item:order) {
                    		   Function<EntityDiscoverInfoExtend,Optional<String>> f = map.get(item);
                    		   if(f!=null) {
                    			   Optional<String> discoveryName = f.apply(discoveryDeviceInfo);
                    			   if(discoveryName.isPresent()) {
                    				   hostName = discoveryName.get();
                    				   break;
                    			   }
                    		   }
                    	   }
                       }  
                }

                entityProperties.add(new Property(EntityProperty.NAME, hostName));

                entityProperties.add(new Property(EntityProperty.CONNECTOR_NAME, discoveryDeviceInfo.getConnectorName()));

                entityProperties.add(new Property(EntityProperty.DCM_SERVER_ID, "-2"));

                // The platform id is stored only when it is present, so getManaged can find this
                // entity by that id on later runs.
                String platformId = discoveryDeviceInfo.getPlatformId();
                if (platformId != null && !platformId.isEmpty()) {
                    entityProperties.add(new Property(EntityProperty.PLATFORM_ID, platformId));
                }

                // Only enclosures become ENCLOSURE entities. Everything else is a NODE, with
                // DERATED_PWR set to "10" for PDUs and "400" otherwise.
                EntityType entityType;
                if ("enclosure".equalsIgnoreCase(discoveryDeviceInfo.getDeviceType())) {
                    entityType = EntityType.ENCLOSURE;
                } else {
                    if ("pdu".equalsIgnoreCase(discoveryDeviceInfo.getDeviceType())) {
                        entityProperties.add(new Property(EntityProperty.DERATED_PWR, "10"));
                    } else {
                        entityProperties.add(new Property(EntityProperty.DERATED_PWR, "400"));
                    }
                    entityType = EntityType.NODE;
                }

                /* unit's # is for rack unit and only for node and chassis */
                if (!"pdu".equalsIgnoreCase(discoveryDeviceInfo.getDeviceType()) && !"ups".equalsIgnoreCase(discoveryDeviceInfo.getDeviceType())) {
                    // PDUs and UPS units get no dimension or weight. Others use the size
                    // configured for their model, defaulting to "10" for enclosures and "1" for
                    // nodes, and the weight is added only when one is configured.
                    Double size = DeviceSpecsConfig.getDeviceConfiguredSize(discoveryDeviceInfo.getModel());
                    if (size != null) {
                        entityProperties.add(new Property(EntityProperty.DIMENSION, size.toString()));
                    } else {
                        entityProperties.add(new Property(EntityProperty.DIMENSION, entityType == EntityType.ENCLOSURE ? "10" : "1"));
                    }
                    Double weight = DeviceSpecsConfig.getDeviceConfiguredWeight(discoveryDeviceInfo.getModel());
                    if (weight != null) {
                        WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.WEIGHT, weight);
                    }
                }

                // The task's discovery properties are copied in, except SNMP_PROTOCOL, whose
                // per-device version was already added in the protocol case above.
                for (int i = 0; i < discoveryProperties.length; i++) {
                    if (discoveryProperties[i].getName() != EntityProperty.SNMP_PROTOCOL) {
                        entityProperties.add(discoveryProperties[i]);
                    }
                }
                // Creation time in ISO-8601 form with the zone offset, such as +08:00.
                entityProperties.add(new Property(EntityProperty.CREATION_DATE, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new Date())));
                entityProperties.add(new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString()));

                try {
                    // Servers and blades also get an EPR action record for the new id, with 0 as
                    // its second value. Any exception from either call returns FAILED.
                    int id = DcModel.addEntity(entityType, entityProperties.toArray(new Property[0]), discoveryDeviceInfo.getNodeCaps(), discoveryDeviceInfo.getModel(), true);
                    if (discoveryDeviceInfo.getDeviceType().equalsIgnoreCase(DeviceType.Server.name()) ||
                            discoveryDeviceInfo.getDeviceType().equalsIgnoreCase(DeviceType.Blade.name())) {
                        DatabaseAccess.getInstance().addEPRActionInfo(new EPRActionInfo(id, 0));
                    }
                    // The new id is stored on the info so the caller can record it in addedDevices
                    // and the saved device details.
                    discoveryDeviceInfo.setEntityId(id);
                    return RESULT_CODE_ADDED;
                } catch (Exception e) {
                }

                return RESULT_CODE_FAILED;
            } finally {
                DiscoveryManager.this.add_entity_lock.unlock();
            }
        }
    }

    /**
     * Builds the list of properties for the protocol: NAME, the address and the credentials. It
     * fills each one from the entity's current properties by case-insensitive name match, and
     * names with no match keep a null value. An unsupported protocol or any exception returns
     * null, which addEntityToDcm treats as a failure. For HTTPS, connectorName must not be null.
     */
    public LinkedList<Property> getExistingDeviceInfo(int entityId, ProtocolType protocol, String connectorName) {
        LinkedList<Property> ret = new LinkedList<>();

        ret.add(new Property(EntityProperty.NAME, null));

        switch (protocol) {
            case IPMI:
                ret.add(new Property(EntityProperty.BMC_ADDRESS, null));
                ret.add(new Property(EntityProperty.BMC_USER, null));
                ret.add(new Property(EntityProperty.BMC_PASSWORD, null));
                ret.add(new Property(EntityProperty.BMC_KEY, null));
                break;

            case SNMPv1v2c:
                ret.add(new Property(EntityProperty.SNMP_ADDRESS, null));
                ret.add(new Property(EntityProperty.SNMP_COMMUNITY_STRING, null));
                ret.add(new Property(EntityProperty.SNMP_PROTOCOL, null));
                break;

            case SNMPv3:
                ret.add(new Property(EntityProperty.SNMP_ADDRESS, null));
                ret.add(new Property(EntityProperty.SNMP_USER, null));
                ret.add(new Property(EntityProperty.SNMP_AUTHENTICATION_PASSWORD, null));
                ret.add(new Property(EntityProperty.SNMP_ENCRYPTION_PASSWORD, null));
                ret.add(new Property(EntityProperty.SNMP_PROTOCOL, null));
                ret.add(new Property(EntityProperty.SNMP_AUTHENTICATION_PROTOCOL, null));
                ret.add(new Property(EntityProperty.SNMP_ENCRYPTION_PROTOCOL, null));
                break;

            case WS_MAN:
                ret.add(new Property(EntityProperty.HTTPS_ADDRESS, null));
                ret.add(new Property(EntityProperty.HTTP_BASIC_USER, null));
                ret.add(new Property(EntityProperty.HTTP_BASIC_PASSWORD, null));
                break;

            case HTTPS:
                ret.add(new Property(EntityProperty.HTTPS_ADDRESS, null));
                if (connectorName.contains("cisco")) {
                    ret.add(new Property(EntityProperty.UCS_USER, null));
                    ret.add(new Property(EntityProperty.UCS_PASSWORD, null));
                } else {
                    ret.add(new Property(EntityProperty.HTTP_BASIC_USER, null));
                    ret.add(new Property(EntityProperty.HTTP_BASIC_PASSWORD, null));
                }
                break;

            case SSH:
                ret.add(new Property(EntityProperty.SSH_ADDRESS, null));
                ret.add(new Property(EntityProperty.SSH_USER, null));
                ret.add(new Property(EntityProperty.SSH_PASSWORD, null));
                break;

            case INBAND_PROTOCOL:
            case INBAND_SSH:
            case INBAND_WMI:
                ret.add(new Property(EntityProperty.INBAND_ADDRESS, null));
                ret.add(new Property(EntityProperty.INBAND_USERNAME, null));
                ret.add(new Property(EntityProperty.INBAND_PASSWORD, null));
                break;

            default:
                return null;
        }

        try {
            Property[] props = DcmStub.getEntityProperties(entityId);
            for (Property targetProperty : ret) {
                for (Property prop : props) {
                    if (prop.getName().toString().equalsIgnoreCase(targetProperty.getName().toString())) {
                        targetProperty.setValue(prop.getValue());
                        break;
                    }
                }
            }
            return ret;
        } catch (Exception e) {
        }
        return null;

    }

    /**
     * Writes every property in the list, including any whose value stayed null. A failure is only
     * logged and is not reported to the caller.
     */
    public void updateExistingDeviceInfo(int entityId, LinkedList<Property> deviceInfo) {
        try {
            DcmStub.setEntityProperties(entityId, deviceInfo.toArray(new Property[0]), true);
        } catch (Exception e) {
            AppLogger.info("failed to update entity:" + entityId + e.getMessage());
        }
    }
}
