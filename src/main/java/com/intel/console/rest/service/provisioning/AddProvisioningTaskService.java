/*
 * Turns a REST provisioning request into a FirmwareUpdateTaskInfo and hands it to the
 * FirmwareUpdateManager singleton. Any server-side exception is mapped to a RestException with a
 * REST error code. addProvisioningTask first calls validateAdd, which looks up each device's
 * properties through DcmStub. It rejects devices that are not nodes or enclosures, or that lack a
 * firmware-provisioning or ISO-mount capability. The task type string is then mapped to numeric
 * task and update types, and the current user's name is resolved to an id. The id the manager
 * returns is written back into the request object, which is returned.
 */
package com.intel.console.rest.service.provisioning;

import com.intel.console.rest.Infrastructure.AAInterceptor;
import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.ProvisioningTask;
import com.intel.console.server.bean.dcModel.FirmwareUpdateTaskInfo;
import com.intel.console.server.bean.setting.UserInfo;
import com.intel.console.server.exception.ConsoleAuthCheckException;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.ActionLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.login.UserMgmtHandler;
import com.intel.console.server.provisioning.FirmwareUpdateManager;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.Property;

import org.springframework.stereotype.Service;

@Service
public class AddProvisioningTaskService {

    /**
     * Validation runs before any mapping, so a request with a null task type or a null device list
     * fails there, before getTaskType() is dereferenced below.
     */
    public ProvisioningTask addProvisioningTask(ProvisioningTask provisioningTask) {
        validateAdd(provisioningTask);
        FirmwareUpdateTaskInfo taskInfo = new FirmwareUpdateTaskInfo();

        // The begin date is copied only when one is given; otherwise taskInfo keeps the value it
        // had after construction.
        if (provisioningTask.getBeginDate()!=null) {
            taskInfo.setBeginDate(provisioningTask.getBeginDate());
        }
        // Supported values: FirmwareUpdate, CustomFirmwareUpdate, MountISO, SystemConfigUpdate, UnmountISO
        if (provisioningTask.getTaskType().equals("FirmwareUpdate")) {
            // FirmwareUpdate and CustomFirmwareUpdate share task type 0 and differ only in update
            // type, 1 versus 0; GetProvisioningTaskService.getTaskType reverses this by reading
            // the update type whenever the task type is 0.
            taskInfo.setTaskType(0);
            taskInfo.setUpdateType(1);
        }
        else if (provisioningTask.getTaskType().equals("CustomFirmwareUpdate")) {
            taskInfo.setTaskType(0);
            taskInfo.setUpdateType(0);
        }
        else  if (provisioningTask.getTaskType().equals("MountISO")) {
            // ISO and config tasks set no update type; codes 3, 4 and 1 are the ones
            // GetProvisioningTaskService.getTaskType reads back as MountISO, UnmountISO and
            // SystemConfigUpdate.
            taskInfo.setTaskType(3);
        }
        else if (provisioningTask.getTaskType().equals("UnmountISO")) {
            taskInfo.setTaskType(4);
        }
        else if (provisioningTask.getTaskType().equals("SystemConfigUpdate")) {
            taskInfo.setTaskType(1);
        }
        else {
            // The comparisons above are case-sensitive, so for example "mountiso" reaches this
            // branch and is rejected as unsupported.
            throw new RestException(ErrorCode.ERR_UNSUPPORTED_FIRMWARE_TASK);
        }

        taskInfo.setIds(provisioningTask.getDeviceIds());
        taskInfo.setNote(provisioningTask.getMemo());
        // The file type is fixed at 0 for every task created through this method.
        taskInfo.setFileType(0);
        taskInfo.setAutoResetServer(provisioningTask.isAutoResetServer());

        int userId;
        String userName = AAInterceptor.getCurrentUserName();
        // If no user matches the name, or the user list can't be read, getUserIdByName yields -1,
        // and that value is still passed on to the manager.
        userId = getUserIdByName(userName);
        try {
            int taskId = FirmwareUpdateManager.getInstance().addFirmwareUpdateTask(taskInfo, userId, false);
            // The action-log entry is written only after the manager has returned an id, so a
            // failed add produces no entry here.
            ActionLogger.logFirmwareUpdateTask(AAInterceptor.getCurrentUserName(), "restful api add firmware update task", taskId, provisioningTask.getDeviceIds(), null);
            // The caller's own request object is updated and returned, so the response echoes the
            // submitted fields plus the new task id.
            provisioningTask.setTaskId(taskId);
            return provisioningTask;
        } catch (ConsoleIllegalArgumentException e) {
            // Known argument errors from the manager map one to one onto REST error codes of the
            // same name; any other code becomes a generic internal error.
            switch (e.getErrorCode()) {
                case ConsoleErrorCode.ERR_DIFF_MODEL_FIRMWARE_TASK: {
                    throw new RestException(ErrorCode.ERR_DIFF_MODEL_FIRMWARE_TASK);
                }
                case ConsoleErrorCode.ERR_FIRMWARE_TASK_IN_PROGRESS: {
                    throw new RestException(ErrorCode.ERR_FIRMWARE_TASK_IN_PROGRESS);
                }
                case ConsoleErrorCode.ERR_ONLY_ONE_DEVICE_TO_GET_CONF: {
                    throw new RestException(ErrorCode.ERR_ONLY_ONE_DEVICE_TO_GET_CONF);
                }
                case ConsoleErrorCode.ERR_NO_DEVICE_IN_FIRMWARE_TASK: {
                    throw new RestException(ErrorCode.ERR_NO_DEVICE_IN_FIRMWARE_TASK);
                }
                case ConsoleErrorCode.ERR_BEFORE_TIME_FIRMWARE_TASK: {
                    throw new RestException(ErrorCode.ERR_BEFORE_TIME_FIRMWARE_TASK);
                }
                case ConsoleErrorCode.ERR_DIFF_BIOS_VERSION_TASK: {
                    throw new RestException(ErrorCode.ERR_DIFF_BIOS_VERSION_TASK);
                }
                default: {
                    throw new RestException(ErrorCode.INTERNAL_ERROR);
                }
            }
        } catch (ConsoleAuthCheckException e) {
            // An authorization failure in the manager is reported as insufficient privilege rather
            // than as an internal error.
            throw new RestException(ErrorCode.ERR_INSUFFICIENT_PRIVILEGE);
        } catch (ConsoleDbException | ConsoleStubException | ConsoleInternalException | ConsoleSecurityException e) {
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }
    }

    /**
     * A null task type or null device list fails at once. Then each device id is checked in array
     * order, and the first failing device stops validation. An empty device array passes this
     * method untouched.
     */
    public void validateAdd(ProvisioningTask provisioningTask) {
        // check if Target is null and if target entity type is not NODE or ENCLOSURE
        if (provisioningTask.getTaskType() == null) {
            throw new RestException(ErrorCode.ERR_UNSUPPORTED_FIRMWARE_TASK);
        }
        if (provisioningTask.getDeviceIds() == null) {
            throw new RestException(ErrorCode.ERR_NO_DEVICE_IN_FIRMWARE_TASK);
        }
        for (int id : provisioningTask.getDeviceIds()) {
            Property[] entityProp = null;
            String capacity = null;
            try {
                // An id the SDK reports as invalid becomes TARGET_NOT_EXISTED; every other stub
                // failure becomes an internal error.
                entityProp = DcmStub.getEntityProperties(id);
            } catch (ConsoleStubException e) {
                if (e.getErrorCode() == ConsoleErrorCode.ERR_SDK_INVALID_ID) {
                    throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
                } else {
                    throw new RestException(ErrorCode.INTERNAL_ERROR);
                }
            }
            // The entity type property is converted with EntityType.valueOf, so its text must
            // match an enum constant name exactly.
            EntityType entityType = EntityType.valueOf(getPropertyValue(EntityProperty.ENTITY_TYPE, entityProp));
            // Only nodes and enclosures are accepted; any other type gets the same no-capability
            // error used for the capability check below.
            if (entityType != EntityType.NODE && entityType != EntityType.ENCLOSURE) {
                throw new RestException(ErrorCode.ERR_NO_PROVISIONING_CAP_FIRMWARE_TASK);
            }
            capacity = getPropertyValue(EntityProperty.CAPABILITIES, entityProp);
            // A device passes when its capabilities string contains the description of at least
            // one of three capabilities: firmware provisioning, Redfish firmware provisioning or
            // Redfish ISO mount. This is a substring match on the whole string, not a parse of a
            // list.
            if (!capacity.contains(NodeCapabilityType.FIRMWARE_PROVISIONING.getDescription()) &&
                    !capacity.contains(NodeCapabilityType.REDFISH_FIRMWARE_PROVISIONING.getDescription()) &&
                    !capacity.contains(NodeCapabilityType.REDFISH_MOUNT_ISO.getDescription())) {
                throw new RestException(ErrorCode.ERR_NO_PROVISIONING_CAP_FIRMWARE_TASK);
            }
        }
    }

    /**
     * Linear search that returns the value of the first property whose name equals the requested
     * one, or an empty string when none matches.
     */
    private static String getPropertyValue(EntityProperty name, Property[] properties) {
        String value = "";
        for (Property p: properties) {
            if(p.getName().equals(name)) {
                value = p.getValue();
                break;
            }
        }
        return value;
    }

    /**
     * Scans all users and returns the id of the first whose name matches, ignoring case. Returns
     * -1 both when no user matches and when any exception is thrown while reading or scanning the
     * list.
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
