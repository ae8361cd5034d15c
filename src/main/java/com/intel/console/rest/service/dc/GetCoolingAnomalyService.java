/*
 * Returns the cooling anomaly status of one datacenter, or of all data when the id is -1. It asks
 * CoolingAnomalyManager for status rows using an empty CriteriaDescriptor. Each row becomes a
 * CoolingAnomalyDataItem holding the entity id, name, date and six statistics, in the order the
 * constructor takes them. The items are wrapped in CoolingAnomalyData.
 */
package com.intel.console.rest.service.dc;

import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.CoolingAnomalyData;
import com.intel.console.rest.model.CoolingAnomalyDataItem;
import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.coolingAnalysis.CoolingAnomalyStatusData;
import com.intel.console.server.coolingAnalysis.CoolingAnomalyManager;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.dcm.api.constants.EntityType;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class GetCoolingAnomalyService {
    public CoolingAnomalyData getCoolingAnomaly(int dcId){
        // -1 skips the datacenter type check and is passed to the manager unchanged; any other id
        // must name a datacenter.
        if (dcId != -1)
            GroupUtil.validateType(dcId, EntityType.DATACENTER);
        List<CoolingAnomalyDataItem> coolingAnomalyDatas = new ArrayList<>();

        try {
            // The empty CriteriaDescriptor sets no paging or sort, and the result is cast straight
            // to an array; an empty array gives an empty item list.
            CoolingAnomalyStatusData[] coolingAnomalyStatusDatas =
                    (CoolingAnomalyStatusData[]) CoolingAnomalyManager.GetCoolingAnomalyStatus(new CriteriaDescriptor(), dcId);
            for (CoolingAnomalyStatusData data : coolingAnomalyStatusDatas) {
                coolingAnomalyDatas.add(new CoolingAnomalyDataItem(
                        data.getEntityId(), data.getName(), data.getDate(),
                        data.getTmax(), data.getTmin(), data.getTavg(), data.getDtmax(), data.getDtmin(), data.getDtavg()
                ));
            }
        } catch (ConsoleDbException | ConsoleStubException e) {
            // Database and stub failures both become INTERNAL_ERROR, and the original message is
            // dropped.
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }
        return new CoolingAnomalyData(coolingAnomalyDatas);
    }
}
