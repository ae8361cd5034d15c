/*
 * Reads provisioning tasks from the FirmwareUpdateManager and converts each FirmwareUpdateTaskInfo
 * into the REST ProvisioningTask model. Both public methods fetch the full task list with a
 * criteria descriptor that has no fields set. For each task they use, they fetch its device list
 * and build the device ids and per-device results from it. Numeric status, result and type codes
 * become strings through three private switch methods, which return an empty string for any code
 * they don't list. Server exceptions become an internal-error RestException.
 */
package com.intel.console.rest.service.provisioning;

import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.ProvisioningTask;
import com.intel.console.rest.model.ProvisioningTaskResult;
import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.JobBaseResponse;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.bean.dcModel.FirmwareUpdateDeviceRequest;
import com.intel.console.server.bean.dcModel.FirmwareUpdateTaskInfo;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.provisioning.FirmwareUpdateManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class GetProvisioningTaskService {

    public ProvisioningTask getProvisioningTask(Integer taskId) {
        ProvisioningTask task = null;
        CriteriaDescriptor crDes = new CriteriaDescriptor();
        try {
            // The response is cast to JobResponse; if its payload is not a FirmwareUpdateTaskInfo
            // array, the loop is skipped and the method ends with TARGET_NOT_EXISTED.
            JobBaseResponse baseRep = FirmwareUpdateManager.getInstance().getFirmwareUpdateTaskList(crDes, -1);
            Object datas = ((JobResponse) baseRep).getResponseObj();
            if (datas instanceof FirmwareUpdateTaskInfo[]) {
                FirmwareUpdateTaskInfo[] taskDatas = (FirmwareUpdateTaskInfo[]) datas;
                for (int i = 0; i < taskDatas.length; i++) {
                    // The loop keeps scanning after a match, so the returned task is built from
                    // the last entry whose id matches.
                    if (taskDatas[i].getTaskId() == taskId) {
                        task = new ProvisioningTask();
                        task.setTaskId(taskDatas[i].getTaskId());
                        task.setTaskType(getTaskType(taskDatas[i]));
                        task.setStatus(getTaskStatus(taskDatas[i]));
                        // Elapsed time is narrowed to int by a cast.
                        task.setTimeElapsed((int) taskDatas[i].getElapsed());
                        task.setMemo(taskDatas[i].getNote());
                        task.setBeginDate(taskDatas[i].getBeginDate());
                        task.setCreateDate(taskDatas[i].getCreateDate());
                        task.setEndDate(taskDatas[i].getEndDate());
                        task.setAutoResetServer(taskDatas[i].isAutoResetServer());

                        FirmwareUpdateDeviceRequest reqData = new FirmwareUpdateDeviceRequest();
                        reqData.setTaskId(taskDatas[i].getTaskId());
                        // This device array feeds both the device id list and the per-device
                        // results, so the two come out in the same order.
                        Device[] targetDevices = FirmwareUpdateManager.getInstance().getAndCleanFirmwareTaskDeviceList(reqData, -1);
                        List<Integer> deviceIdList = new ArrayList<>();
                        Arrays.stream(targetDevices).forEach(device -> deviceIdList.add(device.getDeviceId()));
                        // The boxed id list is unboxed into the int array the model expects.
                        task.setDeviceIds(deviceIdList.stream().mapToInt(i1 -> i1).toArray());

                        ArrayList<ProvisioningTaskResult> provisioningTaskResults = new ArrayList<>();
                        for (Device device : targetDevices) {
                            ProvisioningTaskResult provisioningResult = new ProvisioningTaskResult();
                            provisioningResult.setDeviceId(device.getDeviceId());
                            // Each device's numeric result code goes through
                            // getDeviceResultStatus, for example -1 becomes Fail and 1 becomes
                            // Success.
                            provisioningResult.setStatus(getDeviceResultStatus(device.getFirmwareUpdateResult()));
                            provisioningResult.setMessage(device.getFirmwareUpdateResultMsg());
                            provisioningTaskResults.add(provisioningResult);
                        }
                        task.setResult(provisioningTaskResults);
                    }
                }
            }
        } catch (ConsoleDbException | ConsoleInternalException | ConsoleSecurityException | ConsoleStubException e) {
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }

        // Reached when no entry had the requested id or the payload was not a task array.
        if (task == null) {
            throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
        }
        return task;
    }

    /**
     * Builds the model for every task in the order the manager returns them, using the same field
     * mapping as getProvisioningTask. One device-list call is made per task. If the payload is not
     * a FirmwareUpdateTaskInfo array, an empty list is returned rather than an error.
     */
    public List<ProvisioningTask> getAllProvisioningTasks() {
        List<ProvisioningTask> tasks = new ArrayList<ProvisioningTask>();
        CriteriaDescriptor crDes = new CriteriaDescriptor();
        try {
            JobBaseResponse baseRep = FirmwareUpdateManager.getInstance().getFirmwareUpdateTaskList(crDes, -1);
            Object datas = ((JobResponse) baseRep).getResponseObj();
            if (datas instanceof FirmwareUpdateTaskInfo[]) {
                FirmwareUpdateTaskInfo[] taskDatas = (FirmwareUpdateTaskInfo[]) datas;
                for (int i = 0; i < taskDatas.length; i++) {
                    ProvisioningTask task = new ProvisioningTask();
                    task.setTaskId(taskDatas[i].getTaskId());
                    task.setTaskType(getTaskType(taskDatas[i]));
                    task.setStatus(getTaskStatus(taskDatas[i]));
                    task.setTimeElapsed((int) taskDatas[i].getElapsed());
                    task.setMemo(taskDatas[i].getNote());
                    task.setBeginDate(taskDatas[i].getBeginDate());
                    task.setCreateDate(taskDatas[i].getCreateDate());
                    task.setEndDate(taskDatas[i].getEndDate());
                    task.setAutoResetServer(taskDatas[i].isAutoResetServer());

                    FirmwareUpdateDeviceRequest reqData = new FirmwareUpdateDeviceRequest();
                    reqData.setTaskId(taskDatas[i].getTaskId());
                    Device[] targetDevices = FirmwareUpdateManager.getInstance().getAndCleanFirmwareTaskDeviceList(reqData, -1);
                    List<Integer> deviceIdList = new ArrayList<>();
                    Arrays.stream(targetDevices).forEach(device -> deviceIdList.add(device.getDeviceId()));
                    task.setDeviceIds(deviceIdList.stream().mapToInt(i1 -> i1).toArray());

                    ArrayList<ProvisioningTaskResult> provisioningTaskResults = new ArrayList<>();
                    for (Device device : targetDevices) {
                        ProvisioningTaskResult provisioningResult = new ProvisioningTaskResult();
                        provisioningResult.setDeviceId(device.getDeviceId());
                        provisioningResult.setStatus(getDeviceResultStatus(device.getFirmwareUpdateResult()));
                        provisioningResult.setMessage(device.getFirmwareUpdateResultMsg());
                        provisioningTaskResults.add(provisioningResult);
                    }
                    task.setResult(provisioningTaskResults);

                    tasks.add(task);
                }
            }
        } catch (ConsoleDbException | ConsoleInternalException | ConsoleSecurityException | ConsoleStubException e) {
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }
        return tasks;
    }

    /**
     * Status codes 0, 1 and 2 map to Waiting, Running and Stopped; any other code yields an empty
     * string.
     */
    private String getTaskStatus(FirmwareUpdateTaskInfo task) {
        switch (task.getStatus()) {
            case 0:
                return "Waiting";
            case 1:
                return "Running";
            case 2:
                return "Stopped";
            default:
                return "";
        }
    }

    /**
     * Device result codes from -5 to 1 each have a name; a code outside that range yields an empty
     * string.
     */
    private String getDeviceResultStatus(int result) {
        switch (result) {
            case -5:
                return "Processing";
            case -4:
                return "BootOverideUnsupported";
            case -3:
                return "Unsupported";
            case -2:
                return "Duplicated";
            case -1:
                return "Fail";
            case 0:
                return "Waiting";
            case 1:
                return "Success";
            default:
                return "";
        }
    }

    /**
     * Reverses the mapping in AddProvisioningTaskService. Task type 0 splits on update type: 0
     * gives CustomFirmwareUpdate and any other value gives FirmwareUpdate. For example, task type
     * 0 with update type 1 reads back as FirmwareUpdate. Types 2 and 5 to 11 have names here,
     * though the add service accepts only five task names.
     */
    private String getTaskType(FirmwareUpdateTaskInfo task) {
        switch (task.getTaskType()) {
            case 0:
                if (task.getUpdateType() == 0) {
                    return "CustomFirmwareUpdate";
                } else {
                    return "FirmwareUpdate";
                }
            case 1:
                return "SystemConfigUpdate";
            case 2:
                return "SingleSystemConfigUpdate";
            case 3:
                return "MountISO";
            case 4:
                return "UnmountISO";
            case 5:
                return "BootOverride";
            case 6:
                return "LoadBIOSDefault";
            case 7:
                return "BatchUpdate";
            case 8:
                return "RedfishFirmwareUpdate";
            case 9:
                return "RedfishMountISO";
            case 10:
                return "RedfishUnmountISO";
            case 11:
                return "GetSystemConfig";
            default:
                return "";
        }
    }
}
