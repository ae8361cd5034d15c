/*
 * Returns the aggregated power capacity and power used for one datacenter, or for all data when
 * the id is -1, using DcmStub.aggregateGroupUtilization.
 */
package com.intel.console.rest.service.dc;

import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.PowerCapacityInfo;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.helpers.GroupUtilization;

import org.springframework.stereotype.Service;

@Service
public class GetPowerCapacityService {
    public PowerCapacityInfo getPowerCapacity(Integer dcId){
        // The boxed dcId is unboxed to compare with -1; only other values are checked as a
        // datacenter.
        if (dcId != -1)
            GroupUtil.validateType(dcId, EntityType.DATACENTER);
        PowerCapacityInfo ret = new PowerCapacityInfo();

        GroupUtilization gu = null;
        try {
            gu = DcmStub.aggregateGroupUtilization(dcId);
        } catch (ConsoleStubException e) {
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }
        // A null utilization result is not an error; an empty PowerCapacityInfo is returned.
        if (gu != null) {
            ret.setPowerCapacity(gu.getPowerCapacity());
            ret.setPowerUsed(gu.getPowerUsed());
        }
        return ret;
    }
}
