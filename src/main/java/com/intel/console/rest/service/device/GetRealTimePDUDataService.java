/*
 * Fetches live PDU readings for one device from DcmStub and returns them unchanged, mapping stub
 * failures to REST errors.
 */
package com.intel.console.rest.service.device;

import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.exceptions.DcmErrorCode;
import com.intel.dcm.api.helpers.RealTimePduData;

import org.springframework.stereotype.Service;

@Service
public class GetRealTimePDUDataService {

    public RealTimePduData getRealTimePDUData(Integer id) {
        // Validation uses the general device check here, not the PDU check that the outlet service
        // uses.
        DeviceUtil.validateIsDevice(id);

        RealTimePduData ret = null;
        try {
            ret = DcmStub.getRTPDUData(id);
        } catch (ConsoleStubException e) {
            Long ErrorCodeNotSupport = DcmErrorCode.DCM_NOT_SUPPORT_ERROR.value()
                | DcmErrorCode.GENERIC_DCM_ERROR.value();
            // A code whose upper 16 bits equal the OR of the two error values maps to
            // DEVICE_DOES_NOT_SUPPORT_CAP; any other stub failure maps to
            // DEVICE_COMMUNICATION_FAILED.
            if ((e.getSDKErrorCode() & 0xFFFF0000L) == ErrorCodeNotSupport) {
                throw new RestException(ErrorCode.DEVICE_DOES_NOT_SUPPORT_CAP);
            }
            throw new RestException(ErrorCode.DEVICE_COMMUNICATION_FAILED);
        }
        return ret;
    }
}
