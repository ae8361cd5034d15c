package com.intel.console.rest.service.logicalGroup;

import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.DeviceInfo;
import com.intel.console.rest.model.LogicalGroupInfo;
import com.intel.console.rest.service.dc.GroupUtil;
import com.intel.console.rest.service.device.GetDeviceService;
import com.intel.console.server.bean.dcModel.AddEditGroupInfo;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.constants.EntityType;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The type Get logical group service.
 */
@Service
public class GetLogicalGroupService {
    @Autowired
    private GetDeviceService getAllDeviceService;

    /**
     * Gets all.
     *
     * @return the all
     * @throws RestException the rest exception
     */
    public List<LogicalGroupInfo> getAll() throws RestException {
        try {
            // Lists groups from root id -1; an empty result yields an empty list.
            int[] allGroupIds = DcmStub.enumerateEntities(-1, EntityType.LOGICAL_GROUP);
            // The type check is skipped because the ids already come from a LOGICAL_GROUP
            // enumeration.
            return Arrays.stream(allGroupIds).mapToObj(id -> this.get(id, false)).collect(Collectors.toList());
        } catch (ConsoleStubException e) {
            throw new RestException(ErrorCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    /**
     * Gets group by id.
     *
     * @param groupId the group id
     * @return the group
     * @throws RestException the rest exception
     */
    public LogicalGroupInfo get(int groupId) throws RestException {
        return this.get(groupId, true);
    }

    /**
     * Get group by id.
     *
     * @param groupId the group id
     * @return the group
     * @throws RestException the rest exception
     */
    public LogicalGroupInfo get(int groupId, boolean checkType) throws RestException {
        // When checkType is false the caller must already know the id is a logical group.
        if (checkType) GroupUtil.validateType(groupId, EntityType.LOGICAL_GROUP);
        try {
            LogicalGroupInfo logicalGroupInfo = new LogicalGroupInfo();
            // The edit-info lookup takes an id array; only one id is passed, so the result
            // describes that single group.
            AddEditGroupInfo groupInfo = DcModel.getGroupEditInfo(new int[]{groupId});
            logicalGroupInfo.setId(groupId);
            logicalGroupInfo.setName(groupInfo.getName());
            logicalGroupInfo.setDescription(groupInfo.getDescription());
            return logicalGroupInfo;
        } catch (ConsoleStubException e) {
            throw new RestException(e.getErrorCode() == ConsoleErrorCode.ERR_SDK_INVALID_ID ?
                    ErrorCode.TARGET_NOT_EXISTED : ErrorCode.INTERNAL_ERROR);
        }
    }

    /**
     * Gets all devices by id.
     *
     * @param logicalGroupId the group id
     * @return the all devices
     * @throws RestException the rest exception
     */
    public List<DeviceInfo> getAllDevices(Integer logicalGroupId) throws RestException {
        // Rejects ids that are not logical groups before any enumeration.
        GroupUtil.validateType(logicalGroupId, EntityType.LOGICAL_GROUP);
        try {
            int[] allNodeIds = DcmStub.enumerateEntities(logicalGroupId, EntityType.NODE);
            int[] allEnclosureIds = DcmStub.enumerateEntities(logicalGroupId, EntityType.ENCLOSURE);
            // Nodes come first, then enclosures, in enumeration order; a group with neither yields
            // an empty list.
            return Stream.of(allNodeIds, allEnclosureIds).flatMapToInt(x -> Arrays.stream(x)).mapToObj(id -> getAllDeviceService.get(id)).collect(Collectors.toList());
        } catch (ConsoleStubException e) {
            // The same stub error code used elsewhere maps to TARGET_NOT_EXISTED.
            throw new RestException(e.getErrorCode() == ConsoleErrorCode.ERR_SDK_INVALID_ID ?
                    ErrorCode.TARGET_NOT_EXISTED : ErrorCode.INTERNAL_ERROR);
        }
    }
}
