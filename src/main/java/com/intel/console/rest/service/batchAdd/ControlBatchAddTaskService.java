/*
 * Handles a control request for a batch-add task by stopping it. The task is first looked up by
 * id, then the requested action is checked, then the user and action are written to the action
 * log, and finally the import task is cancelled. Database or security failures during lookup
 * become INTERNAL_ERROR, and an unknown id becomes TARGET_NOT_EXISTED.
 */
package com.intel.console.rest.service.batchAdd;

import com.intel.console.rest.Infrastructure.AAInterceptor;
import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.ControlAction;
import com.intel.console.server.bean.IdRequest;
import com.intel.console.server.bean.dcModel.ImportTaskInfo;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.excelimport.ExcelImporter;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.infrastructure.ActionLogger;

import org.springframework.stereotype.Service;

@Service
public class ControlBatchAddTaskService {
	public void controlBathcAddTask(Integer taskId, ControlAction controlAction) {
		ImportTaskInfo importTaskInfo = null;
		try{
			importTaskInfo = ExcelImporter.getInstance().getImportTask(taskId);
		}catch (ConsoleDbException|ConsoleSecurityException e){
			throw new RestException(ErrorCode.INTERNAL_ERROR);
		}
		// The existence check runs before the action is validated, so an unknown id with a bad
		// action reports TARGET_NOT_EXISTED.
		if(importTaskInfo == null){
			throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
		}
		validateControl(controlAction);
		IdRequest cancelRequest = new IdRequest(taskId);
		ActionLogger.info("username=" + AAInterceptor.getCurrentUserName()
				+ ", action=controlBathcAddTask" + ", controlAction="
				+ controlAction.getControlAction() + ", taskId="
				+ taskId);
		// STOP is the only action validation lets through, so reaching this line always means
		// cancellation.
		DcModel.cancelImportTask(cancelRequest);
	}

	/**
	 * The caller's ControlAction is changed: its value is trimmed in place.
	 */
	private void validateControl(ControlAction controlAction){
			// The emptiness check runs before trimming, so "   " passes here, becomes "" after the
			// trim, and is then rejected as INVALID_CONTROL_ACTION rather than
			// CONTROL_ACTION_IS_REQUIRED.
			if(controlAction.getControlAction() == null || controlAction.getControlAction().length() == 0){
				throw new RestException(ErrorCode.CONTROL_ACTION_IS_REQUIRED);
			}
			controlAction.setControlAction(controlAction.getControlAction().trim());
			// The comparison ignores case, so " stop " trims to "stop" and is accepted.
			if(!controlAction.getControlAction().equalsIgnoreCase("STOP")){
				throw new RestException(ErrorCode.INVALID_CONTROL_ACTION);
			}
	}
}
