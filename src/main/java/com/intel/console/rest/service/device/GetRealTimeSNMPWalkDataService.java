/*
 * Validates a device id and an SNMP OID, rejects devices whose type starts with "Unmanaged", then
 * asks DcmStub for a live SNMP walk under that OID and returns the variables as a list. OID
 * validation runs before the device type lookup, so an empty or malformed OID fails with
 * OID_IS_REQUIRED or INVALID_OID before the device type is read. Stub failures are split into
 * "does not support SNMP" and "communication failed" by the upper 16 bits of the SDK error code.
 */
package com.intel.console.rest.service.device;

import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.exceptions.DcmErrorCode;
import com.intel.dcm.api.helpers.SnmpVariable;

import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class GetRealTimeSNMPWalkDataService {
    public List<SnmpVariable> getRealTimeSNMPWalkData(Integer id, String oid) {
        DeviceUtil.validateIsDevice(id);
        validateOid(oid);

        String deviceType = GetDeviceService.get(id).getDeviceType();
        if (deviceType.startsWith("Unmanaged")) {
            throw new RestException(ErrorCode.DEVICE_DOES_NOT_SUPPORT_SNMP);
        }

        SnmpVariable ret[] = null;
        try {
            ret = DcmStub.getRealTimeSnmpWalkData(id, oid);
        } catch (ConsoleStubException e) {
            // Only the upper 16 bits of the SDK code are compared, against the combined
            // not-supported and generic DCM flags, so any detail code in the lower 16 bits still
            // maps to DEVICE_DOES_NOT_SUPPORT_SNMP.
            Long ErrorCodeNotSupport = DcmErrorCode.DCM_NOT_SUPPORT_ERROR.value() | DcmErrorCode.GENERIC_DCM_ERROR.value();
            if ((e.getSDKErrorCode() & 0xFFFF0000L) == ErrorCodeNotSupport) {
                throw new RestException(ErrorCode.DEVICE_DOES_NOT_SUPPORT_SNMP);
            } else {
                throw new RestException(ErrorCode.DEVICE_COMMUNICATION_FAILED);
            }
        }
        // Arrays.asList wraps the stub's array in a fixed-size list backed by that array.
        return Arrays.asList(ret);
    }    
    
    private void validateOid(String oid) {
        if (oid == null || oid.length() == 0)  {
            throw new RestException(ErrorCode.OID_IS_REQUIRED);
        }

        boolean flag = true;
        String[] groups = oid.split("\\.");

        //if there are letters in the oid
        try {
            // Keeps the non-empty groups that parse to non-negative ints and requires their count
            // to equal the group total: "1.3.6" passes; ".1.3" splits into "", "1", "3", the empty
            // group is dropped and 2 != 3 fails; "1.-2" fails on the filter; "1.a" or a group
            // beyond int range throws NumberFormatException and fails.
            flag = Arrays.stream(groups)
                    .filter(s -> s.length() > 0)
                    .map(Integer::parseInt)
                    .filter(i -> i >= 0)
                    .count() == groups.length;
        } catch (NumberFormatException e) {
            flag = false;
        }

        if (!flag) {
            throw new RestException(ErrorCode.INVALID_OID);
        }
    }
}
