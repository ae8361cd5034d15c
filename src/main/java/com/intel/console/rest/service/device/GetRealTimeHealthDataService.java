/*
 * Fetches live health readings for one device from DcmStub, rewrites each reading's status through
 * DeviceUtil.convertHealthStatus, and returns them as a list. Stub failures are split into
 * unsupported-capability and communication errors by comparing the upper 16 bits of the SDK code.
 */
package com.intel.console.rest.service.device;

import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.exceptions.DcmErrorCode;
import com.intel.dcm.api.helpers.HealthData;
import com.intel.dcm.api.helpers.HealthRawData;

import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class GetRealTimeHealthDataService {

    public List<HealthRawData> getRealtimeHealthData(Integer id) {
        DeviceUtil.validateIsDevice(id);

        HealthData ret = null;
        try {
            ret = DcmStub.getRealtimeHealthDataById(id);
            if (ret.getHealthRawData() != null) {
                for (HealthRawData rawData : ret.getHealthRawData()) {
                    // Statuses are converted in place on the objects the stub returned, so the
                    // list below carries the converted values.
                    rawData.setStatus(DeviceUtil.convertHealthStatus(rawData.getStatus()));
                }
            }
        } catch (ConsoleStubException e) {
            Long ErrorCodeNotSupport = DcmErrorCode.DCM_NOT_SUPPORT_ERROR.value()
                | DcmErrorCode.GENERIC_DCM_ERROR.value();
            if ((e.getSDKErrorCode() & 0xFFFF0000L) == ErrorCodeNotSupport) {
                throw new RestException(ErrorCode.DEVICE_DOES_NOT_SUPPORT_CAP);
            }
            throw new RestException(ErrorCode.DEVICE_COMMUNICATION_FAILED);
        }
        // A missing raw data array becomes an empty list rather than a null.
        return Arrays.asList(ret.getHealthRawData() != null ? ret.getHealthRawData() : new HealthRawData[0]);
    }
}
