/*
 * Returns device health counts (unsupported, unknown, fault and normal) for one datacenter, or for
 * all data when the id is -1. The counts are copied one by one from the ServerComponentFaults
 * response.
 */
package com.intel.console.rest.service.dc;

import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.DeviceHealthStatistics;
import com.intel.console.server.bean.dataAccess.GetDeviceHealthStatResponse;
import com.intel.console.server.serverComponentFaults.ServerComponentFaults;
import com.intel.dcm.api.constants.EntityType;

import org.springframework.stereotype.Service;

@Service
public class GetDeviceHealthStatisticsService {
    public DeviceHealthStatistics getDeviceHealthStatistics(int dcId){
        // Only an id other than -1 is checked as a datacenter; -1 goes to getDeviceHealthStatData
        // unchanged.
        if (dcId != -1)
            GroupUtil.validateType(dcId, EntityType.DATACENTER);

        DeviceHealthStatistics deviceHealthStatistics = new DeviceHealthStatistics();

        try {
            GetDeviceHealthStatResponse deviceHealthStat = ServerComponentFaults.getDeviceHealthStatData(dcId);
            deviceHealthStatistics.setUnsupported(deviceHealthStat.getUnsupported());
            deviceHealthStatistics.setUnknown(deviceHealthStat.getUnknown());
            deviceHealthStatistics.setFault(deviceHealthStat.getFault());
            deviceHealthStatistics.setNormal(deviceHealthStat.getNormal());
        } catch (Exception e) {
            // The catch covers every exception in the try, including one caused by a null
            // response, and reports each as INTERNAL_ERROR without its message. The type check
            // sits outside, so its own RestException passes through unchanged.
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }
        return deviceHealthStatistics;
    }
}
