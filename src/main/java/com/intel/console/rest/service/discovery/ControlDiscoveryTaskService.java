/*
 * Handles a RERUN or STOP request for an existing discovery task. validateControl trims and checks
 * the action name. The task is then fetched from DiscoveryManager and the action dispatched, with
 * checked persistence and security failures reported as INTERNAL_ERROR.
 */
package com.intel.console.rest.service.discovery;

import com.intel.console.rest.Infrastructure.AAInterceptor;
import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.ControlAction;
import com.intel.console.server.bean.dcModel.DiscoveryTaskInfo;
import com.intel.console.server.dcModeling.DiscoveryManager;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.infrastructure.ActionLogger;

import org.springframework.stereotype.Service;

/**
 * Service to control discovery task
 */
@Service
public class ControlDiscoveryTaskService
{
    /**
     * control discovery task by console server api
     *
     * @param taskId
     * @param action
     */
    public void controlDiscoveryTask(Integer taskId, ControlAction action)
    {
        validateControl(action);

        // check if the task exist by taskId
        DiscoveryTaskInfo taskInfo = null;
        try
        {
            taskInfo = DiscoveryManager.getInstance().getTask(taskId);
            if (taskInfo == null)
            {
                throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
            }
        }
        catch (ConsoleDbException | ConsoleSecurityException e)
        {
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }

        // A task that is still running cannot be rerun; stopping it is allowed.
        if (taskInfo.isRunning() && action.getControlAction().equalsIgnoreCase("RERUN"))
        {
            throw new RestException(ErrorCode.ACTION_IS_NOT_SUPPORT);
        }

        // rerun control
        try
        {
            // Anything that is not RERUN here is STOP, because validateControl allows only those
            // two names, case-insensitively.
            if (action.getControlAction().equalsIgnoreCase("RERUN"))
            {
                // The action is logged before startTask, so a failed start still leaves a log
                // entry.
                ActionLogger.logDiscoveryTask(AAInterceptor.getCurrentUserName(),
                        "rerun discovery task", taskId, taskInfo.getStartIp(), taskInfo.getEndIp(), taskInfo.getProtocolType());
                DiscoveryManager.getInstance().startTask(taskId);
            }
            else // stop control
            {
                // Stopping a task that is finished (progress 100) or already stopped does nothing
                // and reports no error.
                if (taskInfo.getProgress() != 100 && !DiscoveryManager.getInstance().isStopped(taskId))
                {
                    ActionLogger.logDiscoveryTask(AAInterceptor.getCurrentUserName(),
                            "stop discovery task", taskId, taskInfo.getStartIp(), taskInfo.getEndIp(), taskInfo.getProtocolType());
                    DiscoveryManager.getInstance().stopTask(taskId);
                }
            }
        }
        catch (ConsoleDbException | ConsoleSecurityException e)
        {
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }
    }

    public void validateControl(ControlAction action)
    {
        //check if current action is legal
        if (action.getControlAction() == null || action.getControlAction().length() == 0)
        {
            throw new RestException(ErrorCode.CONTROL_ACTION_IS_REQUIRED);
        }
        // The trimmed value is stored back, so " stop " passes and later comparisons see "stop".
        action.setControlAction(action.getControlAction().trim());
        if (!action.getControlAction().equalsIgnoreCase("RERUN") && !action.getControlAction().equalsIgnoreCase("STOP"))
        {
            throw new RestException(ErrorCode.INVALID_CONTROL_ACTION);
        }
    }
}
