/*
 * Builds a health summary for a group. After validating the id against the requested entity type,
 * it reads per-component fault counts and per-status device counts from ServerComponentFaults and
 * copies both into one GroupHealthData.
 */
package com.intel.console.rest.service;

import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.ComponentHealthStat;
import com.intel.console.rest.model.GroupHealthData;
import com.intel.console.rest.service.dc.GroupUtil;
import com.intel.console.server.bean.dataAccess.GetDeviceHealthStatResponse;
import com.intel.console.server.bean.dataAccess.ServerComponentFaultStat;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.serverComponentFaults.ServerComponentFaults;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.constants.EntityType;

import java.util.ArrayList;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class GetGroupHealthDataService {

    public GroupHealthData getHealthData(int id, EntityType entityType) {
        // check if groupId is valid
        GroupUtil.validateType(id, entityType);

        try {
            GroupHealthData ret = new GroupHealthData();

            // Get health statistics groups by component
            ArrayList<ServerComponentFaultStat> faults =
                    ServerComponentFaults.getServerComponentFaultsStat(id);

            // Get stats groups by health status
            GetDeviceHealthStatResponse stat =
                    ServerComponentFaults.getDeviceHealthStatData(id);
            // The fault, normal, unknown and unsupported counts are copied one to one from the
            // status response.
            ret.setFault(stat.getFault());
            ret.setNormal(stat.getNormal());
            ret.setUnknown(stat.getUnknown());
            ret.setUnsupported(stat.getUnsupported());

            // if faults exists
            if (faults != null) {
                // map ServerComponentFaultStat to ComponentHealthStat
                final ComponentHealthStat[] componentStat = faults.stream()
                        .map(fault -> new ComponentHealthStat(
                                fault.getComponentName(), fault.getNumber()))
                        .collect(Collectors.toList())
                        .toArray(new ComponentHealthStat[0]);

                ret.setComponents(componentStat);
            }

            return ret;

        } catch (ConsoleStubException e) {
            // -1912471551: entity does not exist
            throw new RestException(e.getErrorCode() == ConsoleErrorCode.ERR_SDK_INVALID_ID ?
                    ErrorCode.TARGET_NOT_EXISTED : ErrorCode.INTERNAL_ERROR);
        } catch (Exception ex){
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }
    }
}
