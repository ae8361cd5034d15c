/*
 * Deletes a discovery task after checking that it exists and is not running. The task is looked up
 * through DiscoveryManager, and missing and running tasks are rejected with distinct codes. The
 * deletion is then logged and performed, with checked persistence and security failures reported
 * as INTERNAL_ERROR.
 */
package com.intel.console.rest.service.discovery;

import com.intel.console.rest.Infrastructure.AAInterceptor;
import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.server.bean.dcModel.DiscoveryTaskInfo;
import com.intel.console.server.dcModeling.DiscoveryManager;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.infrastructure.ActionLogger;

import org.springframework.stereotype.Service;

/**
 * Service to delete discovery task
 */
@Service
public class DeleteDiscoveryTaskService
{
    /**
     * delete discovery task by console server api
     *
     * @param taskId
     */
    public void deleteDiscoveryTask(Integer taskId)
    {
        // check if the task exist by taskId
        DiscoveryTaskInfo taskInfo = null;
        try
        {
            taskInfo = DiscoveryManager.getInstance().getTask(taskId);
        }
        catch (ConsoleDbException | ConsoleSecurityException e)
        {
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }

        if (taskInfo == null)
        {
            throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
        }
        else if (taskInfo.isRunning())
        {
            // A task reported as running is refused with TASK_IS_RUNNING rather than deleted.
            throw new RestException(ErrorCode.TASK_IS_RUNNING);
        }
        // delete operation
        try
        {
            // Logging precedes deleteTask, so the entry is written even when the delete then
            // fails.
            ActionLogger.logDiscoveryTask(AAInterceptor.getCurrentUserName(),
                    "delete discovery task", taskId, taskInfo.getStartIp(), taskInfo.getEndIp(), taskInfo.getProtocolType());
            DiscoveryManager.getInstance().deleteTask(taskId);
        }
        catch (ConsoleDbException | ConsoleSecurityException e)
        {
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }
    }
}
