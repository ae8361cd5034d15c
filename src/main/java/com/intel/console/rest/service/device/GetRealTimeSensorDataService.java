/*
 * Validates the device id, fetches live sensor readings for it through DcmStub and returns them as
 * a fixed-size list over the returned array. A stub error whose upper 16 bits equal the combined
 * not-supported and generic DCM flags becomes DEVICE_DOES_NOT_SUPPORT_CAP, and every other stub
 * error becomes DEVICE_COMMUNICATION_FAILED.
 */
package com.intel.console.rest.service.device;

import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.exceptions.DcmErrorCode;
import com.intel.dcm.intf.plugin.helpers.GenericSensorData;

import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class GetRealTimeSensorDataService {
    public List<GenericSensorData> getRealTimeSensorData(Integer id) {
        DeviceUtil.validateIsDevice(id);
        GenericSensorData[] ret = null;
        try {
            ret = DcmStub.getRealTimeSensorData(id);
        } catch (ConsoleStubException e) {
            Long ErrorCodeNotSupport = DcmErrorCode.DCM_NOT_SUPPORT_ERROR.value() | DcmErrorCode.GENERIC_DCM_ERROR.value();
            // The lower 16 bits are masked off, so only the error category decides which REST
            // error is thrown.
            if ((e.getSDKErrorCode() & 0xFFFF0000L) == ErrorCodeNotSupport) {
                throw new RestException(ErrorCode.DEVICE_DOES_NOT_SUPPORT_CAP);
            } else {
                throw new RestException(ErrorCode.DEVICE_COMMUNICATION_FAILED);
            }
        }

        return Arrays.asList(ret);
    }
}
