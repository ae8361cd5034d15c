/*
 * Builds the component health view of one device from its recorded server component faults. Each
 * fault becomes a ComponentHealthInfo holding its name, converted status and description.
 */
package com.intel.console.rest.service.device;

import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.ComponentHealthInfo;
import com.intel.console.rest.model.DeviceHealthData;
import com.intel.console.server.bean.dataAccess.ServerComponentFaultStatById;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.serverComponentFaults.ServerComponentFaults;
import com.intel.console.server.infrastructure.ConsoleErrorCode;

import java.util.ArrayList;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class GetDeviceHealthDataService {
    public DeviceHealthData getHealthData(int id) {
        // Runs before the try, so its failures bypass the error mapping below.
        DeviceUtil.validateIsDevice(id);
        try {
            DeviceHealthData ret = new DeviceHealthData();
            // A null fault list leaves the component health unset on the returned object rather
            // than setting an empty array.
            ArrayList<ServerComponentFaultStatById> faults = ServerComponentFaults.getServerComponentFaultsById(id, false);

            if (faults != null) {
                ComponentHealthInfo[] componentHealth = faults.stream()
                        .map(fault -> new ComponentHealthInfo(fault.getComponentName(),
                                DeviceUtil.convertHealthStatus(fault.getStatus()), fault.getDesc()
                        ))
                        .collect(Collectors.toList()).toArray(new ComponentHealthInfo[]{});
                ret.setComponentHealth(componentHealth);
            }
            return ret;
        } catch (ConsoleStubException e) {
            // A device without health support gets an empty component array instead of an error.
            // An invalid id becomes TARGET_NOT_EXISTED and any other stub error becomes
            // INTERNAL_ERROR.
            if (e.getErrorCode() == ConsoleErrorCode.ERR_HEALTH_NOT_SUPPORTED) {
                DeviceHealthData ret = new DeviceHealthData();
                ret.setComponentHealth(new ComponentHealthInfo[]{});
                return ret;
            } else {
                throw new RestException(e.getErrorCode() == ConsoleErrorCode.ERR_SDK_INVALID_ID ? ErrorCode.TARGET_NOT_EXISTED : ErrorCode.INTERNAL_ERROR);
            }
        }
    }
}
