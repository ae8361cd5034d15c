/*
 * Returns the highest inlet temperature, for one datacenter or for all data when the id is -1. The
 * value comes from DataAccess.getMaxInletTemp and is copied into MaxInletTempData.
 */
package com.intel.console.rest.service.dc;

import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.MaxInletTempData;
import com.intel.console.server.bean.dataAccess.GetMaxInletTempResponseData;
import com.intel.console.server.dataAccess.DataAccess;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.dcm.api.constants.EntityType;

import org.springframework.stereotype.Service;

@Service
public class GetMaxInletTemperatureService {
    public MaxInletTempData getMaxInletTemperature(int dcId){
        if (dcId != -1)
            GroupUtil.validateType(dcId, EntityType.DATACENTER);

        MaxInletTempData maxInletTempData = new MaxInletTempData();
        try {
            GetMaxInletTempResponseData maxInletTemp = DataAccess.getMaxInletTemp(dcId);
            // A null response is not an error; an empty MaxInletTempData is returned.
            if (maxInletTemp != null) {
                maxInletTempData.setMaxTemperature(maxInletTemp.getValue());
                // The datacenter name is filled only for a specific id; for -1 the result carries
                // only the temperature.
                if (dcId != -1)
                    maxInletTempData.setDcName(maxInletTemp.getEntityName());
            }
        } catch (ConsoleStubException e) {
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }
        return maxInletTempData;
    }
}
