/*
 * Deletes a batch-add task, but only once it has finished. The task is looked up by id. Lookup and
 * delete failures from the database or security layer both become INTERNAL_ERROR, and a missing
 * task becomes TARGET_NOT_EXISTED. The action is logged before the import task is removed.
 */
package com.intel.console.rest.service.batchAdd;

import com.intel.console.rest.Infrastructure.AAInterceptor;
import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.server.bean.dcModel.ImportTaskInfo;
import com.intel.console.server.excelimport.ExcelImporter;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.infrastructure.ActionLogger;

import org.springframework.stereotype.Service;

@Service
public class DeleteBatchAddTaskService {
	public void deleteBatchAddTask(Integer batchAddTaskId) {
		ImportTaskInfo importTaskInfo = null;
		try{
			importTaskInfo = ExcelImporter.getInstance().getImportTask(batchAddTaskId);
		}catch (ConsoleDbException|ConsoleSecurityException e){
			throw new RestException(ErrorCode.INTERNAL_ERROR);
		}
		if(importTaskInfo == null){
			throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
		}
		// Only a progress of exactly 100 counts as finished; a task at 99 is rejected as
		// TASK_IS_RUNNING.
		if(importTaskInfo.getProgress() != 100){
			throw new RestException(ErrorCode.TASK_IS_RUNNING);
		}
		// The log entry is written before the delete runs, so it appears even when the delete then
		// fails with INTERNAL_ERROR.
		ActionLogger.info("username=" + AAInterceptor.getCurrentUserName()
				+ ", action=deleteBatchAddTask" + ", taskId="
				+ batchAddTaskId);
		try{
			ExcelImporter.getInstance().deleteImportTask(batchAddTaskId);
		}catch (ConsoleDbException|ConsoleSecurityException e){
			throw new RestException(ErrorCode.INTERNAL_ERROR);
		}
	}
}
