/*
 * Deletes a provisioning task unless it is running. The task is first loaded through the
 * FirmwareUpdateManager singleton. A missing task gives TARGET_NOT_EXISTED and a running one gives
 * TASK_IS_RUNNING; only after both checks is the delete issued and logged.
 */
package com.intel.console.rest.service.provisioning;

import com.intel.console.rest.Infrastructure.AAInterceptor;
import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.server.bean.dcModel.FirmwareUpdateTaskInfo;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.infrastructure.ActionLogger;
import com.intel.console.server.provisioning.FirmwareTaskStatus;
import com.intel.console.server.provisioning.FirmwareUpdateManager;

import org.springframework.stereotype.Service;

@Service
public class DeleteProvisioningTaskService {

    public void deleteProvisioningTask(Integer taskId) {
        FirmwareUpdateTaskInfo task = null;
        try {
            task = FirmwareUpdateManager.getInstance().getFirmwareTaskInfo(taskId, -1);
        }
        catch (ConsoleDbException | ConsoleSecurityException e) {
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }

        if (task == null) {
            throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
        }

        // Waiting and stopped tasks may be deleted; only a task whose status equals RUNNING is
        // refused.
        if (task.getStatus() == FirmwareTaskStatus.RUNNING.value) {
            throw new RestException(ErrorCode.TASK_IS_RUNNING);
        }

        try {
            FirmwareUpdateManager.getInstance().deleteFirmwareUpdateTask(taskId, -1);
            // The log line is written only when the delete call returns without an exception.
            ActionLogger.info("username=" + AAInterceptor.getCurrentUserName() +
                    ", action=deleteFirmwareUpdateTask, taskId=" + taskId);
        } catch (ConsoleDbException | ConsoleSecurityException e) {
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }
    }
}
