/*
 * Creates a row group under a room. The input is validated, copied into an AddEditGroupInfo of
 * type ROW and stored through DcModel.addGroup. The action is then logged against the current
 * user, and the new id is written back into the same RowInfo that is returned. Storage-layer
 * exceptions are turned into RestException codes, so callers only see REST error codes.
 */
package com.intel.console.rest.service.row;

import com.intel.console.rest.Infrastructure.AAInterceptor;
import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.RowInfo;
import com.intel.console.rest.service.dc.GroupUtil;
import com.intel.console.server.bean.IdResponse;
import com.intel.console.server.bean.dcModel.AddEditGroupInfo;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.dcModeling.DcModelActionLogger;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.constants.EntityType;

import org.springframework.stereotype.Service;

@Service
public class AddRowService {

    public RowInfo add(RowInfo rowInfo) throws RestException {

        validateAdd(rowInfo);

        AddEditGroupInfo groupInfo = new AddEditGroupInfo();
        groupInfo.setParentId(rowInfo.getParentId());
        groupInfo.setName(rowInfo.getName());
        groupInfo.setType(EntityType.ROW.toString());
        // Description and power are copied only when present; otherwise AddEditGroupInfo keeps its
        // own defaults for them.
        if(rowInfo.getDescription() != null)
            groupInfo.setDescription(rowInfo.getDescription());
        if(rowInfo.getPowerCapacity() != null)
            groupInfo.setPower(rowInfo.getPowerCapacity());
        // An absent weight capacity is stored as -1. GetRowService maps any non-positive weight
        // back to null, so this value reads back as unset.
        if(rowInfo.getWeightCapacity() != null)
            groupInfo.setWeightCapacity(rowInfo.getWeightCapacity());
        else
            groupInfo.setWeightCapacity(-1);
        try {
            // Logging comes after addGroup returns and uses the id it returned, so an add that
            // throws is never logged.
            IdResponse res = DcModel.addGroup(groupInfo);
            DcModelActionLogger.logAddGroup(AAInterceptor.getCurrentUserName(), res.getId(), groupInfo);
            rowInfo.setId(res.getId());
            return rowInfo;
        } catch (ConsoleIllegalArgumentException e) {
            throw new RestException(ErrorCode.INVALID_PARAMETER, e.getMessage());
        } catch (ConsoleStubException e) {
            // An invalid-id error from the stub becomes TARGET_NOT_EXISTED; every other stub error
            // becomes INTERNAL_ERROR.
            throw new RestException(e.getErrorCode() == ConsoleErrorCode.ERR_SDK_INVALID_ID ?ErrorCode.TARGET_NOT_EXISTED:ErrorCode.INTERNAL_ERROR);
        }
    }

    /**
     * The checks run in order and stop at the first failure: name present, then not blank,
     * capacities positive if given, parent id present and positive, and finally the parent checked
     * by GroupUtil against ROOM. A name of "   " fails with INVALID_NAME, not NAME_IS_REQUIRED.
     */
    private void validateAdd(RowInfo rowInfo) throws RestException {
        if(rowInfo.getName() == null)
            throw new RestException(ErrorCode.NAME_IS_REQUIRED);
        if(rowInfo.getName().trim().length() == 0)
            throw new RestException(ErrorCode.INVALID_NAME);
        if(rowInfo.getPowerCapacity() != null && rowInfo.getPowerCapacity() <= 0)
            throw new RestException(ErrorCode.INVALID_POWER_CAPACITY);
        if(rowInfo.getWeightCapacity() != null && rowInfo.getWeightCapacity() <= 0)
            throw new RestException(ErrorCode.INVALID_WEIGHT_CAPACITY);
        if(rowInfo.getParentId() == null || rowInfo.getParentId() <= 0)
            throw new RestException(ErrorCode.INVALID_PARENT_ID);
        GroupUtil.validateParentType(rowInfo.getParentId(), EntityType.ROOM);
    }
}
