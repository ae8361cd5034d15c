/*
 * Runs scheduled power-on and power-off jobs for the server and blade nodes under a group, and
 * records each node's result and the task's progress through DatabaseAccess. A single
 * java.util.Timer, created by launch, runs one PowerControlTimerTask per scheduled task.
 * powerControlTaskList maps each task id to its live timer task so that update, remove and close
 * can cancel it, and every access to that map is synchronized on the map itself. On its first run
 * a timer task lists the group's nodes, then powers them on (all at once, or one per fixed-rate
 * tick) or powers them off, writing one result row per node. When a recurrent task finishes,
 * calculateScheduledDate picks the next weekday run and a fresh timer task is scheduled; launch
 * must run before any scheduling because timer starts out null.
 */
package com.intel.console.server.powercontrol;

import com.intel.console.server.bean.PowerControl.PowerControlTask;
import com.intel.console.server.bean.PowerControl.PowerControlTaskInfo;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.dcModeling.EntityFullPath;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleNotSupportedException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.PowerOffOption;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Singleton reached through getInstance; all scheduling state lives in the static timer and the
 * instance's task map.
 */
public class PowerControl {
	static PowerControl instance = null;
	/**
	 * Created by launch and cancelled by close. Timer runs every task on one background thread, so
	 * the run bodies of different tasks never overlap.
	 */
	private static Timer timer;
	/**
	 * Holds the timer task of each task that is scheduled or running. An entry is removed when the
	 * run ends, or when the task is updated, removed or closed.
	 */
	HashMap<Integer, PowerControlTimerTask> powerControlTaskList = new HashMap<Integer, PowerControlTimerTask>();

	public static final int SCHEDULE_TYPE_NOW = 0;
	public static final int SCHEDULE_TYPE_SPECIFIC = 1;
	public static final int SCHEDULE_TYPE_RECURRENT = 2;
	
	/**
	 * These codes are matched as the literals 0, 1 and 2 in the scheduling switches further down.
	 */
	private static final int TASK_TYPE_POWER_ON = 0;
	private static final int TASK_TYPE_POWER_OFF_SOFT = 1;
	private static final int TASK_TYPE_POWER_OFF_HARD = 2;

	/**
	 * Handles one scheduled run of a task. A null pendingEntities marks a run that has not
	 * started. The first run fills the node lists, and later fixed-rate ticks of a power-on task
	 * keep working through those same lists.
	 */
	private class PowerControlTimerTask extends TimerTask {
		PowerControlTask taskInfo;
		/**
		 * Count of eligible nodes, fixed on the first run; it is the divisor for progress.
		 */
		int total;
		
		LinkedList<Integer> finishedEntities;
		LinkedList<Integer> pendingEntities;
		
		/**
		 * Records one node's outcome. state is 1 for success, 0 for failure and -1 for a node
		 * skipped by the EPR rule. It then advances and saves the progress.
		 */
		private void updateTask(int entityId, int state)
		{
			// hasResult with progress 0 is what a recurrent reschedule leaves behind. The previous
			// run's rows are deleted before this run's first row is written, and hasResult is
			// cleared so the deletion happens once per run.
			if(taskInfo.getHasResult() && taskInfo.getProgress() == 0){
				try {
					DatabaseAccess.getInstance().removePowerControlTaskInfo(taskInfo.getTask_id());
				} catch (ConsoleDbException e) {
					AppLogger.warn("error in adding power control task result in db: " + e.getMessage());
				}
				taskInfo.setHasResult(false);
			}
			
			PowerControlTaskInfo result = new PowerControlTaskInfo();
			result.setEntity_id(entityId);
			try{
				// The address is taken from the first of BMC, HTTPS, SSH and SNMP present in the
				// node's properties; it stays null when none is present or a stub call fails.
				Property[] properties =DcmStub.getEntityProperties(entityId);				
				if(getPropertyValue(properties, EntityProperty.BMC_ADDRESS) != null)
					result.setIp(DcmStub.getEntityProperty(entityId, EntityProperty.BMC_ADDRESS));
				else if(getPropertyValue(properties, EntityProperty.HTTPS_ADDRESS) != null)
					result.setIp(DcmStub.getEntityProperty(entityId, EntityProperty.HTTPS_ADDRESS));
				else if(getPropertyValue(properties, EntityProperty.SSH_ADDRESS) != null)
					result.setIp(DcmStub.getEntityProperty(entityId, EntityProperty.SSH_ADDRESS));
				else if(getPropertyValue(properties, EntityProperty.SNMP_ADDRESS) != null)
					result.setIp(DcmStub.getEntityProperty(entityId, EntityProperty.SNMP_ADDRESS));
				else
					result.setIp(null);
			}
			catch(ConsoleStubException ex){
				result.setIp(null);
			}
			result.setResult(state);
			try {
				DatabaseAccess.getInstance().addPowerControlTaskInfo(taskInfo.getTask_id(), result);
			} catch (ConsoleDbException e) {
				AppLogger.warn("error in adding power control task result in db: " + e.getMessage());
			}
			finishedEntities.add(entityId);
			// Integer percent of total. With 3 nodes this gives 1*100/3 = 33, then 66, then 100,
			// so 100 is reached only when every node is finished.
			taskInfo.setProgress(finishedEntities.size() * 100 / total);
			if(taskInfo.getProgress() == 100)
				taskInfo.setHasResult(true);
			try {
				DatabaseAccess.getInstance().updatePowerControlTaskProgress(taskInfo.getTask_id(), taskInfo.getProgress());
			} catch (ConsoleDbException e) {
				AppLogger.warn("error in update power control task in db: " + e.getMessage());
			}			
		}
		
		@Override
		public void run() {
			// First run only: builds the node list.
			if(pendingEntities == null)
			{
				try{
					int[] nodes = DcmStub.enumerateEntitiesRecursively(taskInfo.getGroup_id(), EntityType.NODE);
					// With no nodes the run ends without result rows. A recurrent task is moved to
					// its next date; any other task is saved at progress 100.
					if(nodes == null || nodes.length == 0){
						synchronized(powerControlTaskList){
							powerControlTaskList.remove(taskInfo.getTask_id());
						}
						
						// A cancelled TimerTask can never be scheduled again, so a recurrent task
						// gets a new PowerControlTimerTask from schedulePowerControlTask.
						this.cancel();
						taskInfo.setHasResult(true);
						if(taskInfo.getSchedule_type() == PowerControl.SCHEDULE_TYPE_RECURRENT)
						{
							// The next date is searched from the day after the current
							// scheduled_date. A null result (no days, or end date passed) leaves
							// the task unscheduled.
							Date nextDate = calculateScheduledDate(taskInfo);
							if(nextDate!= null){
								taskInfo.setScheduled_date(nextDate);
								// Progress 0 together with hasResult true makes the next run's
								// first updateTask clear this run's rows.
								taskInfo.setProgress(0);
								try {
									DatabaseAccess.getInstance().updatePowerControlTask(taskInfo, false);
								} catch (ConsoleDbException e) {
									AppLogger.warn("error in update power control task in db: " + e.getMessage());
								}
								schedulePowerControlTask(taskInfo);							
							}
						}
						else
						{
							taskInfo.setProgress(100);
							try {
								DatabaseAccess.getInstance().updatePowerControlTask(taskInfo, false);
							} catch (ConsoleDbException e) {
								AppLogger.warn("error in update power control task in db: " + e.getMessage());
							}
						}
						
						return;
					}
					pendingEntities = new LinkedList<Integer>();
					for(int node : nodes)
					{
						try{
							String deviceType = DcmStub.getEntityProperty(node, EntityProperty.DEVICE_TYPE);
							// Only device types Server or Blade are kept, compared
							// case-insensitively. A node whose type cannot be read is logged and
							// skipped.
							if("Server".equalsIgnoreCase(deviceType) || "Blade".equalsIgnoreCase(deviceType))
								pendingEntities.add(node);
						}
						catch(ConsoleStubException se)
						{
							AppLogger.info("Fail to get device type of node " + node);
						}
					
					}
					
					// No Server or Blade node found: the run ends the same way as for an empty
					// group.
					if(pendingEntities.size() == 0)
					{
						synchronized(powerControlTaskList){
							powerControlTaskList.remove(taskInfo.getTask_id());
						}
						
						this.cancel();
						taskInfo.setHasResult(true);
						if(taskInfo.getSchedule_type() == PowerControl.SCHEDULE_TYPE_RECURRENT)
						{
							Date nextDate = calculateScheduledDate(taskInfo);
							if(nextDate!= null){
								taskInfo.setScheduled_date(nextDate);
								taskInfo.setProgress(0);
								try {
									DatabaseAccess.getInstance().updatePowerControlTask(taskInfo, false);
								} catch (ConsoleDbException e) {
									AppLogger.warn("error in update power control task in db: " + e.getMessage());
								}
								schedulePowerControlTask(taskInfo);							
							}
						}
						else
						{
							taskInfo.setProgress(100);
							taskInfo.setHasResult(true);
							try {
								DatabaseAccess.getInstance().updatePowerControlTask(taskInfo, false);
							} catch (ConsoleDbException e) {
								AppLogger.warn("error in update power control task in db: " + e.getMessage());
							}
						}
						
						return;
					}
					
					// Nonzero here because of the check above, so the division in updateTask
					// cannot be by zero.
					total = pendingEntities.size();

					finishedEntities = new LinkedList<Integer>();
				}
				catch(Exception e)
				{
					// Any failure while building the list ends the run like the empty case, with
					// no result rows.
					AppLogger.warn("Fail to enumerate nodes of group " + taskInfo.getGroup_id() + " with exception:" + e.getMessage());
					taskInfo.setHasResult(true);
					if(taskInfo.getSchedule_type() == PowerControl.SCHEDULE_TYPE_RECURRENT)
					{
						Date nextDate = calculateScheduledDate(taskInfo);
						if(nextDate!= null){
							taskInfo.setScheduled_date(nextDate);
							taskInfo.setProgress(0);
							try {
								DatabaseAccess.getInstance().updatePowerControlTask(taskInfo, false);
							} catch (ConsoleDbException ee) {
								AppLogger.warn("error in update power control task in db: " + ee.getMessage());
							}
							schedulePowerControlTask(taskInfo);							
						}
					}
					else
					{
						taskInfo.setProgress(100);
						try {
							DatabaseAccess.getInstance().updatePowerControlTask(taskInfo, false);
						} catch (ConsoleDbException ee) {
							AppLogger.warn("error in update power control task in db: " + ee.getMessage());
						}
					}
					
					synchronized(powerControlTaskList){
						powerControlTaskList.remove(taskInfo.getTask_id());
					}
					
					this.cancel();
					return;
				}
			}
			
			Integer id = null;
			int state = 0;

			switch(taskInfo.getTask_type())
			{
			case PowerControl.TASK_TYPE_POWER_ON:
				// a positive option powers on one node per timer period, in seconds
				if(taskInfo.getOption() > 0)
				{
					// One node is taken per tick.
					id = pendingEntities.poll();
					// Nothing was left at the start of this tick; the task ends, and a
					// non-recurrent task is saved without any change to its progress.
					if(id == null)
					{
						taskInfo.setHasResult(true);
						synchronized(powerControlTaskList){
							powerControlTaskList.remove(taskInfo.getTask_id());
						}
						
						this.cancel();
						if(taskInfo.getSchedule_type() == PowerControl.SCHEDULE_TYPE_RECURRENT)
						{
							Date nextDate = calculateScheduledDate(taskInfo);
							if(nextDate!= null){
								taskInfo.setScheduled_date(nextDate);
								taskInfo.setProgress(0);
								try {
									DatabaseAccess.getInstance().updatePowerControlTask(taskInfo, false);
								} catch (ConsoleDbException e) {
									AppLogger.warn("error in update power control task in db: " + e.getMessage());
								}
								schedulePowerControlTask(taskInfo);							
							}
						}
						else
						{
							try {
								DatabaseAccess.getInstance().updatePowerControlTask(taskInfo, false);
							} catch (ConsoleDbException e) {
								AppLogger.warn("error in update power control task in db: " + e.getMessage());
							}
						}
						return;
					}
					
					// The node is recorded either way: 1 if the stub call succeeded, 0 if it
					// threw.
					state = 1;
					try {
						DcmStub.powerOnServer(id);
					} catch (ConsoleStubException e) {
						state = 0;
						AppLogger.info("try to power on entity " + id + " failed with exception: " + e.getMessage());
					}
					updateTask(id, state);
					
					// The last node was handled, so the task ends in this tick. A non-recurrent
					// task needs no further save because updateTask already wrote progress 100.
					if(pendingEntities.size() == 0)
					{
						synchronized(powerControlTaskList){
							powerControlTaskList.remove(taskInfo.getTask_id());
						}
						
						this.cancel();
						
						if(taskInfo.getSchedule_type() == PowerControl.SCHEDULE_TYPE_RECURRENT)
						{
							Date nextDate = calculateScheduledDate(taskInfo);
							if(nextDate!= null){
								taskInfo.setScheduled_date(nextDate);
								taskInfo.setProgress(0);
								try {
									DatabaseAccess.getInstance().updatePowerControlTask(taskInfo, false);
								} catch (ConsoleDbException e) {
									AppLogger.warn("error in update power control task in db: " + e.getMessage());
								}
								schedulePowerControlTask(taskInfo);							
							}
						}
					}		
				}
				else
				{
					// With option 0 or below, every node is powered on in this single run, in list
					// order.
					while((id = pendingEntities.poll()) != null)
					{
						state = 1;
						try {
							DcmStub.powerOnServer(id);
						} catch (ConsoleStubException e) {
							state = 0;
							AppLogger.info("try to power on entity " + id + " failed with exception: " + e.getMessage());
						}
						updateTask(id, state);
					}
					
					synchronized(powerControlTaskList){
						powerControlTaskList.remove(taskInfo.getTask_id());
					}
					this.cancel();
					
					if(taskInfo.getSchedule_type() == PowerControl.SCHEDULE_TYPE_RECURRENT)
					{
						Date nextDate = calculateScheduledDate(taskInfo);
						if(nextDate!= null){
							taskInfo.setScheduled_date(nextDate);
							taskInfo.setProgress(0);
							try {
								DatabaseAccess.getInstance().updatePowerControlTask(taskInfo, false);
							} catch (ConsoleDbException e) {
								AppLogger.warn("error in update power control task in db: " + e.getMessage());
							}
							schedulePowerControlTask(taskInfo);							
						}
					}			
				}

				break;
				
			case PowerControl.TASK_TYPE_POWER_OFF_HARD:
			case PowerControl.TASK_TYPE_POWER_OFF_SOFT:
				// parseBoolean gives true only for "true" in any letter case; a missing property
				// gives false, so no node is excluded.
				String extendEPR = Configuration.getProperty(InternalProperty.EXTEND_EPR_ACTION.name());
				// nodes bound to EPR action 2 are skipped and reported with result -1
				HashSet<Integer> excludeNodes = new HashSet<Integer>();
	            if(Boolean.parseBoolean(extendEPR)){
					try {
						// If the lookup fails the set stays empty and every node is powered off.
						excludeNodes = DatabaseAccess.getInstance().getEntitiesByEPRAction(2);
					} catch (ConsoleDbException de) {
						AppLogger.warn("fail to get EPR action info!");
					}
	            }
				
				// Power-off handles all nodes in one run; these types are always scheduled once,
				// never at a fixed rate.
				while((id = pendingEntities.poll()) != null)
				{
					state = 1;
					if(excludeNodes.contains(id)){
						updateTask(id, -1);
						continue;
					}
					
					try{
						DcmStub.powerOffServer(id, taskInfo.getTask_type() == PowerControl.TASK_TYPE_POWER_OFF_SOFT ? 
								PowerOffOption.SOFT_OFF : 
								PowerOffOption.HARD_OFF);
						updateTask(id, state);
					}
					catch(ConsoleStubException e)
					{
						if(taskInfo.getTask_type() == PowerControl.TASK_TYPE_POWER_OFF_SOFT)
						{
							AppLogger.warn("Soft power off " + id + " failed with exception:" + e.getMessage());
						}
						else
						{
							AppLogger.warn("Hard power off " + id + " failed with exception:" + e.getMessage());
						}
						
						// Option 1 on a soft task turns off the hard fallback. A failed hard off
						// is recorded as 0 directly.
						if(taskInfo.getOption() == 1 || taskInfo.getTask_type() == PowerControl.TASK_TYPE_POWER_OFF_HARD)
						{
							state = 0;
							updateTask(id, state);
						}
						else
						{			
							// a failed soft off falls back to a hard off
							try
							{
								DcmStub.powerOffServer(id, PowerOffOption.HARD_OFF);
								// A successful fallback is still recorded with state 1.
								updateTask(id, state);
							}catch(ConsoleStubException se)
							{
								state = 0;								
								AppLogger.warn("Hard power off " + id + " failed with exception:" + se.getMessage());
								updateTask(id, state);
							}
						}
					}
				}
				
				// Every node now has a row, so a non-recurrent task's progress was already set to
				// 100 by updateTask.
				synchronized(powerControlTaskList){
					powerControlTaskList.remove(taskInfo.getTask_id());
				}
				
				this.cancel();
				
				if(taskInfo.getSchedule_type() == PowerControl.SCHEDULE_TYPE_RECURRENT)
				{
					Date nextDate = calculateScheduledDate(taskInfo);
					if(nextDate!= null){
						taskInfo.setScheduled_date(nextDate);
						taskInfo.setProgress(0);
						try {
							DatabaseAccess.getInstance().updatePowerControlTask(taskInfo, false);
						} catch (ConsoleDbException e) {
							AppLogger.warn("error in update power control task in db: " + e.getMessage());
						}
						schedulePowerControlTask(taskInfo);							
					}
				}				

				break;
			}
		}

		PowerControlTimerTask(PowerControlTask taskInfo) {
			this.taskInfo = taskInfo;
		}
	}

	public static PowerControl getInstance() {
		if (instance == null) {
			instance = new PowerControl();
		}
		return instance;
	}

	/**
	 * Called by launch to put the tasks the database reports as active back on the timer. Tasks
	 * without a date are skipped, and so are past-due tasks that are not recurrent; past-due
	 * recurrent tasks are first moved forward to a future date.
	 */
	private void loadActiveTasks() {
		PowerControlTask[] activeTasks = null;
		try {
			activeTasks = DatabaseAccess.getInstance().getActivePowerControlTasks();
		} catch (ConsoleDbException e) {
			AppLogger.error("failed to load active power control tasks with exception :" + e.getMessage());
			return;
		}

		Date now = new Date();
		for (PowerControlTask task : activeTasks) {
			// Each task has its own try, so one bad task does not stop the others from loading.
			try {
				if(task.getScheduled_date() ==  null)
					continue;
				
				if (task.getScheduled_date().before(now))
				{
					if(task.getSchedule_type() != PowerControl.SCHEDULE_TYPE_RECURRENT)
						continue;
					
					// calculateScheduledDate returns only a date not before its own "now", or
					// null, so the loop ends once such a value comes back.
					do{
						task.setScheduled_date(calculateScheduledDate(task));
					}while(task.getScheduled_date() != null && task.getScheduled_date().before(now));
					
					if(task.getScheduled_date() == null)
						continue;
					
					task.setProgress(0);
					try {
						DatabaseAccess.getInstance().updatePowerControlTask(task, false);
					} catch (ConsoleDbException e) {
						AppLogger.warn("error in update power control task in db: " + e.getMessage());
					}
				}

				// Same registration and timer choice as schedulePowerControlTask.
				PowerControlTimerTask powerControlTimerTask = new PowerControlTimerTask(task);
				synchronized(powerControlTaskList){
					powerControlTaskList.put(task.getTask_id(), powerControlTimerTask);
				}
				switch (task.getTask_type()) {
				case 0:
					if (task.getOption() > 0) {
						// The period is option seconds in milliseconds; for example, option 30
						// powers on one node every 30000 ms.
						timer.scheduleAtFixedRate(powerControlTimerTask,
								task.getScheduled_date(), 
								task.getOption() * 1000
								);
					} else
						timer.schedule(powerControlTimerTask, task.getScheduled_date());
					break;

				case 1:
				case 2:
					timer.schedule(powerControlTimerTask, task.getScheduled_date());
					break;
				}
			} catch (Exception e) {
				AppLogger.warn("Failed to load task because of error:" + e.getMessage());
			}
		}
	}

	// next run on one of the task's weekdays at its start time, or null past the end date
	private  Date calculateScheduledDate(PowerControlTask task)
	{	
		// days are compared with Calendar.DAY_OF_WEEK values, where Sunday is 1 and Saturday is 7.
		if(task.getDays() == null || task.getDays().length == 0)
			return null;
		
		Date now = new Date();
		Calendar scheduleTime = Calendar.getInstance();
		if(task.getEnd_date() != null && task.getEnd_date().before(scheduleTime.getTime()))
			return null;
		
		// The search starts on the day after the stored date, or else on the start date, or else
		// today.
		if(task.getScheduled_date() != null)
		{
			scheduleTime.setTime(task.getScheduled_date());
			scheduleTime.add(Calendar.DAY_OF_MONTH, 1);
		}
		else if(task.getStart_date() != null)
		{
			scheduleTime.setTime(task.getStart_date());
		}
		
		scheduleTime.set(Calendar.SECOND, 0);
		scheduleTime.set(Calendar.MILLISECOND, 0);
		// start_time counts minutes after midnight; for example, 570 sets 9:30.
		scheduleTime.set(Calendar.HOUR_OF_DAY, task.getStart_time()/60);
		scheduleTime.set(Calendar.MINUTE, task.getStart_time()%60);
		
		int delta = 0;
		int currentDay = 0;
		while(true)
		{
			// 8 is above any possible delta, which ranges from 0 to 6.
			int min = 8;
			currentDay = scheduleTime.get(Calendar.DAY_OF_WEEK);
			for(int day : task.getDays())
			{
				// Days ahead to each listed weekday, wrapping past Saturday. From Wednesday (4)
				// with days {2,6}: 2+7-4 = 5 and 6-4 = 2, so min is 2 and the run falls on Friday.
				if(day >= currentDay)
					delta = day - currentDay;
				else
					delta = day + 7 - currentDay;
				
				if(delta < min)
					min = delta;
			}
			
			scheduleTime.add(Calendar.DAY_OF_MONTH, min);
			if(task.getEnd_date() != null && scheduleTime.getTime().after(task.getEnd_date()))
				return null;
			
			// A match later today that has already passed, such as 9:30 when it is now 10:00,
			// fails this test; the search moves one day on and tries again.
			if(!scheduleTime.getTime().before(now))
				return scheduleTime.getTime();
			
			scheduleTime.add(Calendar.DAY_OF_MONTH, 1);
		}
	}

	/**
	 * Stamps the creation time, fills in the scheduled date (computed for recurrent tasks, now if
	 * empty for the others), validates it, stores the task and then schedules it. The id returned
	 * is read after the database insert.
	 */
	public int addPowerControlTask(PowerControlTask task) throws ConsoleDbException,
			ConsoleStubException, ConsoleNotSupportedException {

		task.setCreate_date(new Date());

		if(task.getSchedule_type() == PowerControl.SCHEDULE_TYPE_RECURRENT)
			task.setScheduled_date(calculateScheduledDate(task));
		else if (task.getScheduled_date() == null)
			task.setScheduled_date(task.getCreate_date());

		// For a one-off task, create_date was set just above, so any date already in the past is
		// rejected.
		if(task.getSchedule_type() != PowerControl.SCHEDULE_TYPE_RECURRENT  && task.getScheduled_date().before(task.getCreate_date()))
		{
			throw new ConsoleNotSupportedException(ConsoleResource.getMessage("Illegal_Start_Time"),
					ConsoleErrorCode.ERR_PL_ILL_START_TIME);
		}
		// Reached by a recurrent task for which no next date exists.
		if(task.getScheduled_date() == null)
		{
			throw new ConsoleNotSupportedException(ConsoleResource.getMessage("Illegal_Schedule_Time"),
					ConsoleErrorCode.ERR_PL_ILL_SCHEDULE_TIME);			
		}
		DatabaseAccess.getInstance().addPowerControlTask(task);

		schedulePowerControlTask(task);

		return task.getTask_id();
	}

	/**
	 * Same date rules as adding, but the start time is checked against the caller's create_date.
	 * The stored row is replaced, progress is reset to 0, and the old timer task is swapped for a
	 * new one.
	 */
	public void updatePowerControlTask(PowerControlTask task) throws ConsoleDbException,
			ConsoleStubException {
		
		int task_id = task.getTask_id();
		if(DatabaseAccess.getInstance().getPowerControlTask(task_id) == null)
		{
			throw new ConsoleNotSupportedException(ConsoleResource.getMessage("Illegal_Task_Id"),
					ConsoleErrorCode.ERR_PL_ILL_TASK_ID);
		}

		if(task.getSchedule_type() == PowerControl.SCHEDULE_TYPE_RECURRENT)
			task.setScheduled_date(calculateScheduledDate(task));
		else if (task.getScheduled_date() == null)
			task.setScheduled_date(new Date());

		if(task.getSchedule_type() != PowerControl.SCHEDULE_TYPE_RECURRENT  && task.getScheduled_date().before(task.getCreate_date()))
		{
			throw new ConsoleNotSupportedException(ConsoleResource.getMessage("Illegal_Start_Time"),
					ConsoleErrorCode.ERR_PL_ILL_START_TIME);
		}
		if(task.getScheduled_date() == null)
		{
			throw new ConsoleNotSupportedException(ConsoleResource.getMessage("Illegal_Schedule_Time"),
					ConsoleErrorCode.ERR_PL_ILL_SCHEDULE_TIME);			
		}

		if(task.getProgress() > 0)
			task.setProgress(0);
		
		DatabaseAccess.getInstance().updatePowerControlTask(task, true);

		// The old timer task is cancelled before the new one is scheduled, so the two never both
		// fire.
		synchronized(powerControlTaskList){
			PowerControlTimerTask oldTask = powerControlTaskList.get(task_id);
			if(oldTask != null)
				oldTask.cancel();
			
			powerControlTaskList.remove(task_id);
		}

		schedulePowerControlTask(task);
	}
	
	/**
	 * Registers a new timer task under the id, replacing any entry. Power-on with a positive
	 * option repeats every option seconds until run cancels it; everything else runs once at
	 * scheduled_date, straight away if that date has passed.
	 */
	private void schedulePowerControlTask(PowerControlTask task){
		PowerControlTimerTask powerControlTimerTask = new PowerControlTimerTask(task);
		synchronized(powerControlTaskList){
			powerControlTaskList.put(task.getTask_id(), powerControlTimerTask);
		}
		switch (task.getTask_type()) {
		case 0:
			if (task.getOption() > 0) {
				timer.scheduleAtFixedRate(powerControlTimerTask,
						task.getScheduled_date(), task.getOption() * 1000
						);
			} else
				timer.schedule(powerControlTimerTask, task.getScheduled_date());
			break;

		case 1:
		case 2:
			timer.schedule(powerControlTimerTask, task.getScheduled_date());
			break;
		}
	}

	/**
	 * The timer task is cancelled before the database row is deleted. cancel does not interrupt a
	 * run that is already in progress.
	 */
	public void removePowerControlTask(final int taskId)
			throws ConsoleDbException {

		synchronized(powerControlTaskList){
			PowerControlTimerTask task = powerControlTaskList.get(taskId);
			if(task != null)
				task.cancel();
			powerControlTaskList.remove(taskId);
		}
		DatabaseAccess.getInstance().removePowerControlTask(taskId);
	}

	public void removePowerControlTaskByGroup(final int[] groups)
			throws ConsoleDbException {
		for(int group : groups){
			// Task lookups are made one group at a time; the database delete at the end covers all
			// the groups together.
			PowerControlTask[] tasks= DatabaseAccess.getInstance().getPowerControlTasks(group);
			for(PowerControlTask task : tasks){
				// the list holds the active tasks of every group: leave the other groups' timers running
				if(task.getGroup_id() != group)
					continue;
				synchronized(powerControlTaskList){
					PowerControlTimerTask timerTask = powerControlTaskList.get(task.getTask_id());
					if(timerTask != null)
						timerTask.cancel();
					powerControlTaskList.remove(task.getTask_id());
				}					
			}
		}

		DatabaseAccess.getInstance().removePowerControlTaskByGroup(groups);
	}

	/**
	 * Adds to each stored result row the entity's name and its parent path, meaning the full path
	 * with its last " > " segment removed. For example, "DC > Rack1 > Node7" becomes "DC > Rack1".
	 * A path with no separator is used whole. Rows whose entity lookup throws a stub exception are
	 * left out.
	 */
	public PowerControlTaskInfo[] getPowerControlTaskInfo(final int taskId)
			throws ConsoleDbException {
		ArrayList<PowerControlTaskInfo> ret = new ArrayList<PowerControlTaskInfo>();
		PowerControlTaskInfo[] records = DatabaseAccess.getInstance().getPowerControlTaskInfo(taskId);
		for(PowerControlTaskInfo info : records)
		{
			try {
				EntityFullPath path = DcModel.getFullPath(info.getEntity_id());
				String pathString = path.pathString;
				if(pathString != null && pathString.contains(" > ")){
					int last = pathString.lastIndexOf(" > ");
					if(last > 0 && last < pathString.length())
						info.setPath(pathString.substring(0, last));
				}
				else
					info.setPath(pathString);
				info.setName(DcmStub.getEntityProperty(info.getEntity_id(), EntityProperty.NAME));
				ret.add(info);
			} catch (ConsoleStubException e) {
				AppLogger.warn("Failed to get entity info with exception, " + e.getMessage());
			}
		}

		return ret.toArray(new PowerControlTaskInfo[ret.size()]);
	}

	/**
	 * Creates a new timer on each call, then reloads the active tasks onto it.
	 */
	public synchronized void launch() throws ConsoleDbException,
			ConsoleSecurityException {
		AppLogger.info("Launching Power Control Manager...");

		timer = new Timer();
		loadActiveTasks();

		AppLogger.info("Importer launched.");
	}

	/**
	 * Cancels every registered task and then the timer; nothing can be scheduled again until
	 * launch creates a new timer.
	 */
	public synchronized void close() {
		AppLogger.info("Closing Power Control Manager...");
		if (instance != null) {
			synchronized(powerControlTaskList){
				for(PowerControlTimerTask task : powerControlTaskList.values())
				{
					if(task != null)
						task.cancel();
				}
				powerControlTaskList.clear();
			}

			if (timer != null)
				timer.cancel();		
		}
		AppLogger.info("Power Control Manager closed.");
	}
	
	/**
	 * Linear scan over the properties. If a name occurs more than once the last match wins, and
	 * the result is null when the name is absent.
	 */
	private static String getPropertyValue(Property[] properties, EntityProperty name)
	{
		String value = null;
		for(Property property : properties)
		{
			if(property.getName().equals(name))
			{
				value = property.getValue();
			}
		}
		
		return value;
	}
}
