/*
 * Applies a partial update to a datacenter. validateUpdate checks each supplied field and confirms
 * the id is an existing datacenter. update then copies only the non-null fields into an
 * AddEditGroupInfo, logs the old and new values, and calls DcModel to edit the group. An update
 * with no fields set passes validation and returns without touching DcModel. Stub, argument,
 * database and IO failures are mapped to RestException codes.
 */
package com.intel.console.rest.service.dc;

import com.intel.console.rest.Infrastructure.AAInterceptor;
import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.DcInfo;
import com.intel.console.server.bean.dcModel.AddEditGroupInfo;
import com.intel.console.server.bean.dcModel.ManageGroupResponse;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.dcModeling.DcModelActionLogger;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.constants.EntityType;

import java.io.IOException;

import org.springframework.stereotype.Service;

@Service
public class UpdateDcService {

    public void update(DcInfo dcInfo) throws RestException {
        validateUpdate(dcInfo);
        boolean hasValue = false;
        AddEditGroupInfo groupInfo = new AddEditGroupInfo();
        groupInfo.setId(new int[] {
            dcInfo.getId()
        });
        groupInfo.setType(EntityType.DATACENTER.toString());
        if (dcInfo.getName() != null) {
            groupInfo.setName(dcInfo.getName());
            hasValue = true;
        }
        if (dcInfo.getDescription() != null) {
            groupInfo.setDescription(dcInfo.getDescription());
            hasValue = true;
        }
        // Absent numeric fields are sent as -1 (power) or -1.0 (PUE, electricity rate) rather than
        // left unset. An absent name, description or carbon emission config is simply not set.
        if (dcInfo.getPowerCapacity() != null) {
            groupInfo.setPower(dcInfo.getPowerCapacity());
            hasValue = true;
        } else {
            groupInfo.setPower(-1);
        }
        if (dcInfo.getPue() != null) {
            groupInfo.setPue(dcInfo.getPue());
            hasValue = true;
        } else {
            groupInfo.setPue(-1.0);
        }
        if (dcInfo.getElectricityRate() != null) {
            groupInfo.setElectricityRate(dcInfo.getElectricityRate());
            hasValue = true;
        } else {
            groupInfo.setElectricityRate(-1.0);
        }
        if (dcInfo.getCefConfig() != null) {
            groupInfo.setCefConfig(dcInfo.toCarbonEmissionFactorConfig());
            hasValue = true;
        }

        // This is reached only after validateUpdate, so a body with no fields still gets the
        // existence check before returning.
        if (hasValue == false) {
            return;
        }

        try {
            // The current settings are read before the edit so the logger can record old against
            // new values. The type is set on the old record to match the new one. The log entry is
            // written before editSingleGroup, so it is made even if the edit then fails.
            AddEditGroupInfo oldGroupInfo = DcModel.getGroupEditInfo(new int[] {
                dcInfo.getId()
            });
            oldGroupInfo.setType(EntityType.DATACENTER.toString());
            DcModelActionLogger.logEditGroup(AAInterceptor.getCurrentUserName(),
                dcInfo.getId().intValue(),
                oldGroupInfo,
                groupInfo);
            ManageGroupResponse res = DcModel.editSingleGroup(groupInfo);
            // A non-empty failure id list is reported as INTERNAL_ERROR even though no exception
            // was thrown.
            if (res.getFailureIdList() != null && res.getFailureIdList().length > 0) {
                throw new RestException(ErrorCode.INTERNAL_ERROR);
            }
        } catch (ConsoleStubException e) {
            throw new RestException(
                e.getErrorCode() == ConsoleErrorCode.ERR_SDK_INVALID_ID ? ErrorCode.TARGET_NOT_EXISTED : ErrorCode.INTERNAL_ERROR);
        } catch (ConsoleIllegalArgumentException e) {
            // An argument rejected by DcModel becomes INVALID_PARAMETER and carries the
            // exception's message.
            throw new RestException(ErrorCode.INVALID_PARAMETER, e.getMessage());
        } catch (ConsoleDbException | IOException e) {
            throw new RestException(ErrorCode.INTERNAL_ERROR, e.getMessage());
        }

    }

    /**
     * Field checks run before the existence check, so malformed input is rejected without a stub
     * call. The name must not be blank, and PUE must be above 1.0: 1.0 fails and 1.2 passes. The
     * electricity rate must be zero or more, power capacity must be above zero, and the carbon
     * emission config must pass its own validation.
     */
    private void validateUpdate(DcInfo dcInfo) throws RestException {
        if (dcInfo.getName() != null && dcInfo.getName().trim().isEmpty()) {
            throw new RestException(ErrorCode.INVALID_NAME);
        }
        if (dcInfo.getPue() != null && dcInfo.getPue() <= 1.0) {
            throw new RestException(ErrorCode.INVALID_PUE);
        }
        if (dcInfo.getElectricityRate() != null && dcInfo.getElectricityRate() < 0) {
            throw new RestException(ErrorCode.INVALID_ELECTRICITY_RATE);
        }
        if (dcInfo.getPowerCapacity() != null && dcInfo.getPowerCapacity() <= 0) {
            throw new RestException(ErrorCode.INVALID_POWER_CAPACITY);
        }
        if (dcInfo.getCefConfig() != null && !dcInfo.getCefConfig().validation()) {
            throw new RestException(ErrorCode.INVALID_CONFIGURATION_VALUE);
        }
        GroupUtil.validateExist(dcInfo.getId(), EntityType.DATACENTER);
    }
}
