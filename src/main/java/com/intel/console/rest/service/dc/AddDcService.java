/*
 * Creates a datacenter from a client-supplied DcInfo. validateAdd checks the input first. The set
 * fields are then copied into an AddEditGroupInfo typed as a datacenter group and passed to
 * DcModel.addGroup. The new id is written back into the same DcInfo and the action is logged under
 * the current user. Model failures are turned into RestException codes.
 */
package com.intel.console.rest.service.dc;

import com.intel.console.rest.Infrastructure.AAInterceptor;
import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.DcInfo;
import com.intel.console.server.bean.IdResponse;
import com.intel.console.server.bean.dcModel.AddEditGroupInfo;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.dcModeling.DcModelActionLogger;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.dcm.api.constants.EntityType;

import org.springframework.stereotype.Service;

@Service
public class AddDcService {
    /**
     * Returns the caller's own DcInfo object, now carrying the id assigned by DcModel.addGroup,
     * rather than a fresh read of the stored group.
     */
    public DcInfo add(DcInfo dcInfo) throws RestException{
        validateAdd(dcInfo);

        AddEditGroupInfo groupInfo = new AddEditGroupInfo();
        groupInfo.setName(dcInfo.getName());
        groupInfo.setType(EntityType.DATACENTER.toString());
        // Optional fields are copied only when non-null, so any field the client left out keeps
        // whatever default AddEditGroupInfo starts with.
        if (dcInfo.getDescription() != null)
            groupInfo.setDescription(dcInfo.getDescription());
        if (dcInfo.getPowerCapacity() != null)
            groupInfo.setPower(dcInfo.getPowerCapacity());
        if (dcInfo.getPue() != null)
            groupInfo.setPue(dcInfo.getPue());
        if (dcInfo.getElectricityRate() != null)
            groupInfo.setElectricityRate(dcInfo.getElectricityRate());
        if (dcInfo.getCefConfig() != null)
            groupInfo.setCefConfig(dcInfo.toCarbonEmissionFactorConfig());
        try {
            IdResponse res = DcModel.addGroup(groupInfo);
            dcInfo.setId(res.getId());
            // Logging runs only after addGroup returns, so a failed add leaves no log entry.
            DcModelActionLogger.logAddGroup(AAInterceptor.getCurrentUserName(), res.getId(), groupInfo);
            return dcInfo;
        } catch (ConsoleIllegalArgumentException e) {
            // Illegal-argument failures keep their message and map to INVALID_PARAMETER; stub
            // failures map to INTERNAL_ERROR.
            throw new RestException(ErrorCode.INVALID_PARAMETER, e.getMessage());
        } catch (ConsoleStubException e) {
            throw new RestException(ErrorCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    /**
     * A null name and a blank name give different codes: null gives NAME_IS_REQUIRED, while "  "
     * trims to empty and gives INVALID_NAME. Numeric fields are checked only when present. PUE
     * must be above 1.0, so 1.0 itself is rejected. The electricity rate may be 0 but not
     * negative. Power capacity must be strictly positive.
     */
    private void validateAdd(DcInfo dcInfo) throws RestException {
        if (dcInfo.getName() == null)
            throw new RestException(ErrorCode.NAME_IS_REQUIRED);
        if (dcInfo.getName().trim().length() == 0)
            throw new RestException(ErrorCode.INVALID_NAME);

        if (dcInfo.getPue() != null && dcInfo.getPue() <= 1.0)
            throw new RestException(ErrorCode.INVALID_PUE);
        if (dcInfo.getElectricityRate() != null && dcInfo.getElectricityRate() < 0)
            throw new RestException(ErrorCode.INVALID_ELECTRICITY_RATE);
        if (dcInfo.getPowerCapacity() != null && dcInfo.getPowerCapacity() <= 0)
            throw new RestException(ErrorCode.INVALID_POWER_CAPACITY);
        if (dcInfo.getCefConfig() != null && !dcInfo.getCefConfig().validation())
            throw new RestException(ErrorCode.INVALID_CONFIGURATION_VALUE);
    }
}
