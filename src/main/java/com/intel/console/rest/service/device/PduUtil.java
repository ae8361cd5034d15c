package com.intel.console.rest.service.device;

import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.dcm.api.exceptions.DcmErrorCode;

import java.util.HashSet;
import java.util.Set;

/**
 * Shared PDU checks and the communication-failure category code compared against masked SDK error
 * codes.
 */
public class PduUtil {
    public static Long ErrorCodeComFailed = DcmErrorCode.DCM_COMMUNICATION_ERROR.value() | DcmErrorCode.GENERIC_DCM_ERROR.value();

    /**
     * Validate that the deviceId belongs to a PDU
     * @param deviceId the device id to check
     */
    public static void valideIsPDU(Integer deviceId) {
        try {
            Set<Integer> deviceIds = new HashSet<>();
            deviceIds.add(deviceId);
            // The list is looked up with a single id, so only devices[0] is inspected.
            Device[] devices = DcModel.getDeviceList(deviceIds);
            if ((devices == null) || (devices.length == 0)) {
                throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
            }
            //Todo: check device type. It's better use EntityType on DC Modeling
            if (!"PDU".equals(devices[0].getDeviceType())) {
                throw new RestException(ErrorCode.DEVICE_DOES_NOT_SUPPORT_CAP);
            }
        } catch (ConsoleStubException e) {
            // Lookup failures surface as INTERNAL_ERROR, not as a missing target.
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }
    }
}
