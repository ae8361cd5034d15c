/*
 * Reads datacenter groups from DcModel and converts them into DcInfo. getAll lists every
 * datacenter id through DcmStub and loads each one with get(id, false), skipping the type check
 * because the ids are already datacenters. The single-argument get keeps the type check for ids
 * supplied by clients.
 */
package com.intel.console.rest.service.dc;

import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.DcInfo;
import com.intel.console.server.bean.dcModel.AddEditGroupInfo;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.constants.EntityType;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class GetDcService {
    public List<DcInfo> getAll() throws RestException{
        int[] allDcIds;
        try {
            allDcIds = DcmStub.enumerateEntities(-1, EntityType.DATACENTER);
            // RestException is thrown from inside the lambda, so it must be unchecked. The first
            // id that fails to load aborts the whole list.
            return Arrays.stream(allDcIds).mapToObj(id -> get(id, false)).collect(Collectors.toList());
        } catch (ConsoleStubException e) {
            throw new RestException(ErrorCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    public DcInfo get(int dcId) throws RestException {
        return get(dcId, true);
    }

    public DcInfo get(int dcId, boolean checkType) throws RestException {
        if (checkType) {
            GroupUtil.validateType(dcId, EntityType.DATACENTER);
        }

        try {
            DcInfo dcInfo = new DcInfo();
            AddEditGroupInfo groupInfo = DcModel.getGroupEditInfo(new int[]{dcId});

            dcInfo.setId(dcId);
            dcInfo.setName(groupInfo.getName());
            dcInfo.setDescription(groupInfo.getDescription());
            // Stored sentinel values are read back as absent. Power of 0 or less becomes null, a
            // PUE of exactly 0 becomes null, and a negative rate becomes null. A rate of 0 is
            // kept, which matches AddDcService accepting 0.
            dcInfo.setPowerCapacity(groupInfo.getPower() > 0 ? groupInfo.getPower() : null);
            dcInfo.setPue(groupInfo.getPue() == 0 ? null : groupInfo.getPue());
            dcInfo.setElectricityRate(groupInfo.getElectricityRate() < 0 ? null : groupInfo.getElectricityRate());
            if (groupInfo.getCefConfig() != null) {
                dcInfo.setCefConfig(groupInfo.getCefConfig());
            }
            return dcInfo;
        } catch (ConsoleStubException e) {
            // this stub error code is reported as a missing target
            throw new RestException(e.getErrorCode() == ConsoleErrorCode.ERR_SDK_INVALID_ID ? ErrorCode.TARGET_NOT_EXISTED :
                    ErrorCode.INTERNAL_ERROR);
        }
    }
}
