/*
 * Fetches live component faults for one device from DcmStub after DeviceUtil checks the id, and
 * translates stub failures into REST errors.
 */
package com.intel.console.rest.service.device;

import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.exceptions.DcmErrorCode;
import com.intel.dcm.intf.plugin.helpers.ComponentFault;

import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class GetRealTimeComponentFaultsService {

    public List<ComponentFault> getRealTimeComponentFaults(Integer id) {
        DeviceUtil.validateIsDevice(id);

        ComponentFault[] ret = null;
        try {
            ret = DcmStub.getRealTimeComponentFaults(id);
        } catch (ConsoleStubException e) {
            // The two error values are OR-ed together and compared with the upper 16 bits of the
            // SDK code. A match means the device lacks this capability; every other stub failure
            // is reported as a communication failure.
            Long ErrorCodeNotSupport = DcmErrorCode.DCM_NOT_SUPPORT_ERROR.value()
                | DcmErrorCode.GENERIC_DCM_ERROR.value();
            if ((e.getSDKErrorCode() & 0xFFFF0000L) == ErrorCodeNotSupport) {
                throw new RestException(ErrorCode.DEVICE_DOES_NOT_SUPPORT_CAP);
            }
            throw new RestException(ErrorCode.DEVICE_COMMUNICATION_FAILED);
        }

        return Arrays.asList(ret);
    }
}
