/*
 * Adds one device by running the same identify-and-add task used for spreadsheet import, then
 * places the device in the hierarchy. add validates the request and any parent, wraps the device
 * as a single import row, and runs the task. A failing result code becomes a RestException. On
 * success it links the device under the requested parent, stores its weight and provisioning user,
 * marks the device cache dirty and logs the action before returning the new id.
 */
package com.intel.console.rest.service.device;

import com.intel.console.rest.Infrastructure.AAInterceptor;
import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.DeviceInfo;
import com.intel.console.server.bean.dcModel.ImportExcelResponseData;
import com.intel.console.server.bean.dcModel.ImportTaskInfo;
import com.intel.console.server.bean.setting.UserInfo;
import com.intel.console.server.dataAccess.DataAccessUtil;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.dcModeling.DeviceCacheManager;
import com.intel.console.server.excelimport.IdentifyAndAddTask;
import com.intel.console.server.excelimport.ImportExcelData;
import com.intel.console.server.excelimport.RowData;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.ActionLogger;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;

import java.util.Date;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.springframework.stereotype.Service;

@Service
public class AddDeviceService {
    /**
     * Compared with the task result's SDK error code. The literal needs the long type because it
     * exceeds the int range.
     */
    private final long SDK_COMMUNICATION_ERROR_CODE = 2399211521L;

    public int add(UserInfo currentUserInfo, DeviceInfo deviceInfo) throws RestException {
        DeviceUtil.validateAdd(deviceInfo);

        try {
            // A null parent id is passed as -1, the same value as the first argument. A stub
            // failure with an invalid id becomes TARGET_NOT_EXISTED and any other becomes
            // INTERNAL_ERROR, keeping the stub message.
            DeviceUtil.validateStandAloneChassis(-1, deviceInfo.getParentId() == null ? -1 : deviceInfo.getParentId());
        } catch (ConsoleStubException e) {
            AppLogger.error("Failed to add device:" + e.getMessage(), e);
            throw new RestException(e.getErrorCode() == ConsoleErrorCode.ERR_SDK_INVALID_ID ? ErrorCode.TARGET_NOT_EXISTED : ErrorCode.INTERNAL_ERROR,
                    e.getMessage());
        }

        boolean isAddtoChassis = false;
        // Only a positive parent id is looked up. isAddtoChassis is true when the parent's entity
        // type matches the ENCLOSURE name ignoring case, and any other parent type leaves it
        // false.
        if (deviceInfo.getParentId() != null && deviceInfo.getParentId() > 0) {
            try {
                String parentType = DcmStub.getEntityProperty(deviceInfo.getParentId(), EntityProperty.ENTITY_TYPE);
                isAddtoChassis = EntityType.ENCLOSURE.name().equalsIgnoreCase(parentType);
            } catch (ConsoleStubException e) {
                AppLogger.error("Failed to add device:" + e.getMessage(), e);
                throw new RestException(e.getErrorCode() == ConsoleErrorCode.ERR_SDK_INVALID_ID ? ErrorCode.TARGET_NOT_EXISTED : ErrorCode.INTERNAL_ERROR);
            }
        }

        ImportTaskInfo importTaskInfo = new ImportTaskInfo();
        importTaskInfo.setRequestCount(1);
        importTaskInfo.setCreate_date(new Date());
        importTaskInfo.setTaskLock(new ReentrantReadWriteLock());
        RowData rowData = DeviceUtil.convertDeviceInfoForImport(deviceInfo);
        // True only when the stored weight unit setting is exactly "1"; any other value, including
        // null, gives false.
        boolean weightInLb =  "1".equals(DataAccessUtil.getWeightUnitConf());

        IdentifyAndAddTask importTask = new IdentifyAndAddTask(rowData, new ImportExcelData(), importTaskInfo, true, isAddtoChassis,
                deviceInfo.getParentId() != null && deviceInfo.getParentId() > 0, weightInLb);

        try {
            // call() runs the task on the current thread, so this request waits until the add
            // finishes.
            ImportExcelResponseData result = importTask.call();
            // Nonzero codes are tested in order and the first match wins. Codes 2, 50 and 7 map to
            // fixed errors, and code 1 whose message contains the first code string maps to
            // AUTH_FAILURE. Next come the SDK error code and then the second code string, and
            // anything left becomes INVALID_PARAMETER. For example, code 7 gives
            // DEVICE_NUMBER_LIMIT without the message being read.
            if (result.getResultCode() != 0) {
                if (result.getResultCode() == 2) {
                    throw new RestException(ErrorCode.DEVICE_IS_ALREADY_MANAGED);
                } else if (result.getResultCode() == 50) {
                    throw new RestException(ErrorCode.INVALID_PARENT_ID);
                } else if (result.getResultCode() == 7) {
                    throw new RestException(ErrorCode.DEVICE_NUMBER_LIMIT);
                } else if (result.getResultCode() == 1 && result.getErrorMessage().contains("0x8f011004")) {
                    throw new RestException(ErrorCode.AUTH_FAILURE);
                } else if (result.getSDKErrorCode() == SDK_COMMUNICATION_ERROR_CODE) {
                    throw new RestException(ErrorCode.DEVICE_COMMUNICATION_FAILED);
                } else if (result.getErrorMessage().contains("0x8f011005")) {
                    throw new RestException(ErrorCode.INSUFFICIENT_DEVICE_RESOURCES);
                } else {
                    throw new RestException(ErrorCode.INVALID_PARAMETER);
                }
            }

            Integer parentId = deviceInfo.getParentId();
            // The added device may already have a physical parent. With requested parent 12: old
            // parent 0 only associates with 12, old parent 12 makes neither call, and old parent 5
            // disassociates from 5 and then associates with 12. The chassis step runs whenever a
            // positive parent was given.
            if (parentId != null && parentId > 0) {
                int oldParent = DcmStub.getPhysicalParent(result.getId());
                if (oldParent > 0 && oldParent != parentId) {

                    DcmStub.disassociateEntity(oldParent, result.getId());
                }

                if (oldParent != parentId) {
                    DcmStub.associateEntity(parentId, result.getId());
                }
                DcModel.onlineChassisForBlade(result.getId());
            }
            DeviceUtil.setWeight(result.getId(), deviceInfo);
            DeviceUtil.setProvisioningUser(result.getId(), result.getDeviceType(), deviceInfo, currentUserInfo);

            DeviceCacheManager.markCacheDirty();
            ActionLogger.info("username=" + AAInterceptor.getCurrentUserName() + ", action=addDevice, device=" + deviceInfo.toString());
            return result.getId();
        } catch (ConsoleStubException e) {
            AppLogger.error("Failed to add device:" + e.getMessage(), e);
            throw new RestException(e.getErrorCode() == ConsoleErrorCode.ERR_SDK_INVALID_ID ? ErrorCode.TARGET_NOT_EXISTED : ErrorCode.INTERNAL_ERROR, e.getMessage());
        } catch (RestException e) {
            throw e;
        } catch (Exception e) {
            AppLogger.error("Failed to add device:" + e.getMessage(), e);
            throw new RestException(ErrorCode.INTERNAL_ERROR, e.getMessage());
        }
    }

}
