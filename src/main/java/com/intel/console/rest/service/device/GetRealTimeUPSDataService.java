/*
 * Validates the device id and returns the live UPS data object that DcmStub reports for it,
 * unchanged. Stub errors are mapped like the other real-time services: the not-supported plus
 * generic DCM category in the upper 16 bits of the SDK code gives DEVICE_DOES_NOT_SUPPORT_CAP,
 * anything else DEVICE_COMMUNICATION_FAILED.
 */
package com.intel.console.rest.service.device;

import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.exceptions.DcmErrorCode;
import com.intel.dcm.api.helpers.RealTimeUpsData;

import org.springframework.stereotype.Service;

@Service
public class GetRealTimeUPSDataService {
    public RealTimeUpsData getRealTimeUPSData(Integer id) {
        DeviceUtil.validateIsDevice(id);

        RealTimeUpsData ret = null;
        try {
            ret = DcmStub.getRTUPSData(id);
        } catch (ConsoleStubException e) {
            Long ErrorCodeNotSupport = DcmErrorCode.DCM_NOT_SUPPORT_ERROR.value() | DcmErrorCode.GENERIC_DCM_ERROR.value();
            if ((e.getSDKErrorCode() & 0xFFFF0000L) == ErrorCodeNotSupport) {
                throw new RestException(ErrorCode.DEVICE_DOES_NOT_SUPPORT_CAP);
            } else {
                throw new RestException(ErrorCode.DEVICE_COMMUNICATION_FAILED);
            }
        }

        return ret;
    }
}
