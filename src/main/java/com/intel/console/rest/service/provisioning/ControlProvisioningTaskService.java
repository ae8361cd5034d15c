/*
 * Applies a RERUN or STOP action to an existing provisioning task through the
 * FirmwareUpdateManager singleton. controlProvisioningTask validates and trims the action first,
 * then loads the task by id. It refuses actions that do not fit the task's status, then calls the
 * manager and writes an action-log line. Server exceptions from the lookup and from the action
 * itself are each turned into a generic internal-error RestException.
 */
package com.intel.console.rest.service.provisioning;

import com.intel.console.rest.Infrastructure.AAInterceptor;
import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.ControlAction;
import com.intel.console.server.bean.dcModel.FirmwareUpdateTaskInfo;
import com.intel.console.server.bean.setting.UserInfo;
import com.intel.console.server.exception.ConsoleAuthCheckException;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.ActionLogger;
import com.intel.console.server.login.UserMgmtHandler;
import com.intel.console.server.provisioning.FirmwareTaskStatus;
import com.intel.console.server.provisioning.FirmwareUpdateManager;

import org.springframework.stereotype.Service;

@Service
public class ControlProvisioningTaskService {

    public void controlProvisioningTask(Integer taskId, ControlAction controlAction) {
        // validateControl trims the action in place, so every later equalsIgnoreCase check sees
        // the trimmed text.
        validateControl(controlAction);
        FirmwareUpdateTaskInfo task = null;
        try {
            task = FirmwareUpdateManager.getInstance().getFirmwareTaskInfo(taskId, -1);
        }
        catch (ConsoleDbException | ConsoleSecurityException e) {
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }

        // A null lookup result means no task has this id.
        if (task == null) {
            throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
        }

        // RERUN is allowed only for a task whose status equals STOPPED; any other status is
        // refused.
        if (task.getStatus() != FirmwareTaskStatus.STOPPED.value
                && controlAction.getControlAction().equalsIgnoreCase("RERUN")) {
            throw new RestException(ErrorCode.ACTION_IS_NOT_SUPPORT);
        }

        // STOP is refused only for a waiting task, so a running or an already stopped task passes
        // this check and the stop request reaches the manager.
        if (task.getStatus() == FirmwareTaskStatus.WAITING.value
                && controlAction.getControlAction().equalsIgnoreCase("STOP")) {
            throw new RestException(ErrorCode.ACTION_IS_NOT_SUPPORT);
        }

        try {
            if (controlAction.getControlAction().equalsIgnoreCase("RERUN")) {
                int userId;
                String userName = AAInterceptor.getCurrentUserName();
                // A rerun is attributed to the current user's id, or -1 when the name can't be
                // resolved; the stop branch below passes -1 directly.
                userId = getUserIdByName(userName);
                FirmwareUpdateManager.getInstance().runFirmwareUpdateTask(task.getTaskId(), userId, false);
                ActionLogger.info("username=" + AAInterceptor.getCurrentUserName() +
                        ", action=runFirmwareUpdateTask, taskId=" + taskId);
            } else if (controlAction.getControlAction().equalsIgnoreCase("STOP")) {
                FirmwareUpdateManager.getInstance().stopFirmwareUpdateTask(taskId, -1);
                ActionLogger.info("username=" + AAInterceptor.getCurrentUserName() +
                        ", action=stopFirmwareUpdateTask, taskId=" + taskId);
            }
        } catch (ConsoleAuthCheckException | ConsoleIllegalArgumentException | ConsoleStubException | ConsoleInternalException | ConsoleDbException | ConsoleSecurityException e) {
            // Every manager failure, authorization failures included, surfaces here as
            // INTERNAL_ERROR, unlike the add service, which maps authorization failures to
            // insufficient privilege.
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }
    }

    /**
     * Rejects a null or empty action, trims surrounding whitespace, then accepts only rerun or
     * stop in any letter case. For example "  stop " becomes "stop" and is accepted, while a
     * string of only spaces passes the length check but trims to empty and fails as an invalid
     * action.
     */
    public void validateControl(ControlAction controlAction) {
        if (controlAction.getControlAction() == null || controlAction.getControlAction().length() == 0) {
            throw new RestException(ErrorCode.CONTROL_ACTION_IS_REQUIRED);
        }

        //remove leading and trailing whitespace
            controlAction.setControlAction(controlAction.getControlAction().trim());

        // Supported values: rerun, stop
        if (controlAction.getControlAction().equalsIgnoreCase("RERUN") ||
                controlAction.getControlAction().equalsIgnoreCase("STOP")) {
                return;
        } else {
            throw new RestException(ErrorCode.INVALID_CONTROL_ACTION);
        }
    }

    /**
     * The first case-insensitive name match supplies the id; -1 is returned when there is no match
     * or when any exception occurs.
     */
    private static int getUserIdByName(String name) {
        try {
            UserInfo[] users = UserMgmtHandler.getUsers();
            for (UserInfo user : users) {
                if (user.getName().equalsIgnoreCase(name)) {
                    return user.getId();
                }
            }
            return -1;
        } catch (Exception e) {
            return -1;
        }
    }
}
