/*
 * Loads discovery tasks from the DiscoveryManager singleton, works out their elapsed time in
 * seconds, and turns them into REST model objects through convertType. Back-end database or
 * security exceptions become INTERNAL_ERROR, and an unknown task id becomes TARGET_NOT_EXISTED.
 * Elapsed time comes from the recorded stop time when there is one.
 */
package com.intel.console.rest.service.discovery;

import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.AddedDeviceDetails;
import com.intel.console.rest.model.DiscoveryTask;
import com.intel.console.server.bean.dcModel.DiscoveryTaskInfo;
import com.intel.console.server.bean.dcModel.GeneralTaskInfo;
import com.intel.console.server.dcModeling.DiscoveryManager;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleSecurityException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class GetDiscoveryTaskService {
	/**
	 * The RestException thrown for a missing task is not one of the caught types, so it reaches
	 * the caller unchanged.
	 */
	public DiscoveryTask getDiscoveryTask(Integer taskId) {
		DiscoveryTaskInfo taskInfo = new DiscoveryTaskInfo();
		GeneralTaskInfo generalTaskInfo = null;
		try {
			taskInfo = DiscoveryManager.getInstance().getTask(taskId);
			if (taskInfo == null) {
				throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
			}
			generalTaskInfo = new GeneralTaskInfo(taskInfo);
			// Elapsed is computed in whole seconds with truncation. For a begin time of
			// 10:00:00.000 and a stop time of 10:02:30.900 the difference is 150900 ms, and 150900
			// / 1000 = 150.
			if (DiscoveryManager.getInstance().getStopTime(taskId) != null) {
				generalTaskInfo
						.setElapsed((DiscoveryManager.getInstance().getStopTime(taskId).getTime()
								- taskInfo.getBegin_date().getTime()) / 1000);
			} else if (taskInfo.getProgress() != 100 && taskInfo.isRunning()) {
				generalTaskInfo.setElapsed((new Date().getTime() - taskInfo.getBegin_date().getTime()) / 1000);
			}
		} catch (ConsoleDbException | ConsoleSecurityException e) {
			throw new RestException(ErrorCode.INTERNAL_ERROR);
		}

		return convertType(generalTaskInfo);
	}

	/**
	 * A null task list gives an empty result. Any back-end failure, including one for a single
	 * task, stops the whole listing with INTERNAL_ERROR.
	 */
	public List<DiscoveryTask> getAllDiscoveryTasks() {
		List<DiscoveryTask> results = new ArrayList<DiscoveryTask>();
		List<GeneralTaskInfo> generalTaskInfos = null;
		try {
			generalTaskInfos = DiscoveryManager.getInstance().getDiscoveryTaskList();
		} catch (ConsoleDbException | ConsoleSecurityException e) {
			throw new RestException(ErrorCode.INTERNAL_ERROR);
		}
		if (generalTaskInfos != null) {
			for (int i = 0; i < generalTaskInfos.size(); i++) {
				int taskId = generalTaskInfos.get(i).getTaskId();
				//tasks with a recorded stop time take their elapsed time from it
				try {
					// Unlike getDiscoveryTask, the list view does not measure running tasks up to
					// the current time.
					if (DiscoveryManager.getInstance().getStopTime(taskId) != null) {
						generalTaskInfos.get(i).setElapsed((DiscoveryManager.getInstance().getStopTime(taskId).getTime()
								- generalTaskInfos.get(i).getBegin_date().getTime()) / 1000);
					}
				} catch (ConsoleDbException | ConsoleSecurityException e) {
					throw new RestException(ErrorCode.INTERNAL_ERROR);
				}
				results.add(convertType(generalTaskInfos.get(i)));
			}
		}
		return results;
	}

	/**
	 * Copies the fields one by one into a new DiscoveryTask. The added-device details are copied
	 * into a new array of new objects, and a null source array stays null.
	 */
	public static DiscoveryTask convertType(GeneralTaskInfo task) {
		DiscoveryTask discoverTask = new DiscoveryTask();
		discoverTask.setTaskId(task.getTaskId());
		discoverTask.setCreateDate(task.getCreate_date());
		discoverTask.setProtocolType(task.getProtocolType());
		discoverTask.setStartIP(task.getStartIp());
		discoverTask.setEndIP(task.getEndIp());
		discoverTask.setSubnetMask(task.getNetMask());
		discoverTask.setDescription(task.getNote());
		discoverTask.setDiscoveredCount(task.getDiscoveredCount());
		discoverTask.setAddedDevices(task.getAddedDevices());
		AddedDeviceDetails[] added_devs = null;
		if (task.getNewAddedDeviceDetails() != null) {
			added_devs = new AddedDeviceDetails[task.getNewAddedDeviceDetails().length];
			for (int i = 0; i < added_devs.length; i++) {
				added_devs[i] = new AddedDeviceDetails();
				added_devs[i].setAddedDeviceId(task.getNewAddedDeviceDetails()[i].getAddedDeviceId());
				added_devs[i].setAddedDeviceTime(task.getNewAddedDeviceDetails()[i].getAddedDeviceTime());
			}
		}
		discoverTask.setAddedDeviceDetails(added_devs);
		discoverTask.setProgress(task.getProgress());
		discoverTask.setTimeElapsed(task.getElapsed());
		// With begin 10:00:00 and elapsed 150, endDate is 10:02:30. The 1000L makes the
		// multiplication run in long arithmetic.
		if (task.getProgress() == 100) {
			//finished,endDate only for finished one
			discoverTask.setEndDate(new Date(task.getBegin_date().getTime() + task.getElapsed() * 1000L));
		}
		return discoverTask;
	}
}
