/*
 * Reads rows back from the data-centre model as RowInfo. getAll checks the parent against ROOM,
 * enumerates its ROW children through DcmStub and builds each one with get(id, false), skipping
 * the per-row type check. get(rowId) is the checked entry point for single lookups. Non-positive
 * stored power and weight are returned as null.
 */
package com.intel.console.rest.service.row;

import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.RowInfo;
import com.intel.console.rest.service.dc.GroupUtil;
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
public class GetRowService {

    public List<RowInfo> getAll(int parent) throws RestException {
        GroupUtil.validateParentType(parent, EntityType.ROOM);
        try {
            int[] allRowIds = DcmStub.enumerateEntities(parent, EntityType.ROW);
            // If building any one row throws, the whole list is aborted with that row's exception.
            return Arrays.stream(allRowIds).mapToObj(id -> get(id, false)).collect(Collectors.toList());
        } catch (ConsoleStubException e) {
            throw new RestException(e.getErrorCode() == ConsoleErrorCode.ERR_SDK_INVALID_ID?ErrorCode.TARGET_NOT_EXISTED:ErrorCode.INTERNAL_ERROR);
        }
    }

    public RowInfo get(int rowId) throws RestException {
        return get(rowId, true);
    }

    /**
     * Passing checkType false skips GroupUtil.validateType, so use it only with ids already known
     * to be rows.
     */
    public RowInfo get(int rowId, boolean checkType) throws RestException {
        if (checkType)
            GroupUtil.validateType(rowId, EntityType.ROW);
        try {
            RowInfo rowInfo = new RowInfo();
            // The parent is looked up as the enclosing ROOM, matching the parent type that add and
            // update enforce.
            int parentId = DcModel.getPhysicalParent(rowId, EntityType.ROOM);
            AddEditGroupInfo groupInfo = DcModel.getGroupEditInfo(new int[]{rowId});
            rowInfo.setId(rowId);
            rowInfo.setParentId(parentId);
            rowInfo.setName(groupInfo.getName());
            rowInfo.setDescription(groupInfo.getDescription());
            // A stored power of 0 or -1 means not set and is returned as null.
            rowInfo.setPowerCapacity(groupInfo.getPower() > 0?groupInfo.getPower():null);
            double weightCapacity = groupInfo.getWeightCapacity();
            // Weight is held as a double and rounded to the nearest int, e.g. 12.6 becomes 13 and
            // 12.4 becomes 12. A value of 0, or the -1 written on add, becomes null.
            rowInfo.setWeightCapacity(weightCapacity > 0? (int)Math.round(weightCapacity): null);
            return rowInfo;
        } catch (ConsoleStubException e) {
            throw new RestException(e.getErrorCode() == ConsoleErrorCode.ERR_SDK_INVALID_ID?ErrorCode.TARGET_NOT_EXISTED:ErrorCode.INTERNAL_ERROR);
        }
    }
}
