/*
 * Applies one action, delete or re-parent, to a batch of data-center model entities sent over
 * REST. The public method first normalizes and checks the request, reads the type of the first id
 * and requires every other id to match it, treating nodes and enclosures as one device family
 * whose counts are tallied in a shared two-slot array. Deletes are logged per id and then handed
 * to the model as devices or groups. Updates check that the new parent has the type allowed for
 * the children's type, then call the matching update service once per id. Stub failures are turned
 * into REST error codes.
 */
package com.intel.console.rest.service.batchUpdate;

import com.intel.console.rest.Infrastructure.AAInterceptor;
import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.BatchUpdateAndDeleteInfo;
import com.intel.console.rest.model.DeviceInfo;
import com.intel.console.rest.model.RackInfo;
import com.intel.console.rest.model.RoomInfo;
import com.intel.console.rest.model.RowInfo;
import com.intel.console.rest.service.device.GetDeviceService;
import com.intel.console.rest.service.device.UpdateDeviceService;
import com.intel.console.rest.service.rack.UpdateRackService;
import com.intel.console.rest.service.room.UpdateRoomService;
import com.intel.console.rest.service.row.UpdateRowService;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.dcModeling.DcModelAction;
import com.intel.console.server.dcModeling.DcModelActionLogger;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;

import org.springframework.stereotype.Service;

@Service
public class BatchUpdateAndDeleteEntityService {
    /**
     * The passed-in services do the per-entity writes. validateBasicInput must run first: it
     * rewrites the action into the upper-case form that the "DELETE" and "UPDATE" comparisons
     * below depend on, and it guarantees that ids has at least one element.
     */
    public void batchUpdateAndDeleteEntity(BatchUpdateAndDeleteInfo batchUpdateAndDeleteInfo, UpdateRoomService updateRoomService, UpdateRowService updateRowService, UpdateRackService updateRackService, GetDeviceService getDeviceService, UpdateDeviceService updateDeviceService) {
        //Basical validation
        this.validateBasicInput(batchUpdateAndDeleteInfo);

        //Common entity type validation
        int firstEntityId = batchUpdateAndDeleteInfo.getIds()[0];
        String firstEntityType = null;

        try {
            firstEntityType = DcmStub.getEntityProperty(firstEntityId, EntityProperty.ENTITY_TYPE);
        } catch (ConsoleStubException exception) {
            // An unknown id maps to TARGET_NOT_EXISTED; any other stub error maps to
            // INTERNAL_ERROR.
            throw new RestException(exception.getErrorCode() == ConsoleErrorCode.ERR_SDK_INVALID_ID ? ErrorCode.TARGET_NOT_EXISTED : ErrorCode.INTERNAL_ERROR);
        }

        // Nodes and enclosures count as one family, so a batch may mix them; any other type
        // requires all ids to share that exact type.
        boolean isDevice = EntityType.NODE.name().equalsIgnoreCase(firstEntityType) || EntityType.ENCLOSURE.name().equalsIgnoreCase(firstEntityType);
        // Slot 0 counts nodes and slot 1 counts enclosures. It is seeded from the first id here
        // and validateEntityType adds the rest, so ids [node, enclosure, node] end as [2, 1].
        int[] nodeAndEnclosureCount = new int[2];

        if (EntityType.NODE.name().equalsIgnoreCase(firstEntityType)) {
            nodeAndEnclosureCount[0] = 1;
        } else if (EntityType.ENCLOSURE.name().equalsIgnoreCase(firstEntityType)) {
            nodeAndEnclosureCount[1] = 1;
        }

        this.validateEntityType(batchUpdateAndDeleteInfo.getIds(), firstEntityType, isDevice, nodeAndEnclosureCount);

        //start process delete and update
        if (batchUpdateAndDeleteInfo.getAction().equals("DELETE")) {
            // For devices, a failure while writing the action log is only reported, and the
            // deletion below still runs.
            if (isDevice) {
                try {
                    for (int i = 0; i < batchUpdateAndDeleteInfo.getIds().length; ++i) {
                        DcModelActionLogger.logEntityAction(AAInterceptor.getCurrentUserName(), DcModelAction.DeleteDevice, batchUpdateAndDeleteInfo.getIds()[i]);
                    }
                } catch (ConsoleStubException e) {
                    AppLogger.error("Failed to add action log " + e.getMessage());
                }
                DcModel.deleteDevices(batchUpdateAndDeleteInfo.getIds());
            } else {
                // For groups, the logging and the deletion share one try, so a stub failure in
                // either becomes INTERNAL_ERROR.
                try {
                    for (int i = 0; i < batchUpdateAndDeleteInfo.getIds().length; ++i) {
                        DcModelActionLogger.logEntityAction(AAInterceptor.getCurrentUserName(), DcModelAction.DeleteGroup, batchUpdateAndDeleteInfo.getIds()[i]);
                    }
                    
                    DcModel.deleteGroups(batchUpdateAndDeleteInfo.getIds());
                } catch (ConsoleStubException exception) {
                    throw new RestException(ErrorCode.INTERNAL_ERROR);
                }
            }
        } else if (batchUpdateAndDeleteInfo.getAction().equals("UPDATE")) {
            // An update without a parent id, or one whose entities are data centers, changes
            // nothing and returns quietly.
            if (batchUpdateAndDeleteInfo.getParentId() == null) {
                return;
            }

            if (firstEntityType.equalsIgnoreCase(EntityType.DATACENTER.name())) {
                return;
            }

            String parentEntityType = null;

            try {
                parentEntityType = DcmStub.getEntityProperty(batchUpdateAndDeleteInfo.getParentId().intValue(), EntityProperty.ENTITY_TYPE);
            } catch (ConsoleStubException exception) {
                // Here an unknown id is blamed on the parent, giving INVALID_PARENT_ID.
                throw new RestException(exception.getErrorCode() == ConsoleErrorCode.ERR_SDK_INVALID_ID ? ErrorCode.INVALID_PARENT_ID : ErrorCode.INTERNAL_ERROR);
            }

            // Each group type accepts exactly one parent type: rooms go under a data center, rows
            // under a room, and racks under a row.
            if (firstEntityType.equalsIgnoreCase(EntityType.ROOM.name())) {
                if (!(parentEntityType.equalsIgnoreCase(EntityType.DATACENTER.name()))) {
                    throw new RestException(ErrorCode.INVALID_PARENT_ID);
                } else {
                // update room
                    for (int id : batchUpdateAndDeleteInfo.getIds()) {
                        // Only id and parent id are set, so the update service receives a bare
                        // re-parent request.
                        RoomInfo roomInfo = new RoomInfo();
                        roomInfo.setId(id);
                        roomInfo.setParentId(batchUpdateAndDeleteInfo.getParentId());
                        updateRoomService.updateWithoutValidation(roomInfo);
                    }
                }
            } else if (firstEntityType.equalsIgnoreCase(EntityType.ROW.name())) {
                if (!(parentEntityType.equalsIgnoreCase(EntityType.ROOM.name()))) {
                    throw new RestException(ErrorCode.INVALID_PARENT_ID);
                } else {
                    // update row
                    for (int id : batchUpdateAndDeleteInfo.getIds()) {
                        RowInfo rowInfo = new RowInfo();
                        rowInfo.setId(id);
                        rowInfo.setParentId(batchUpdateAndDeleteInfo.getParentId());
                        updateRowService.updateWithoutValidation(rowInfo);
                    }
                }
            } else if (firstEntityType.equalsIgnoreCase(EntityType.RACK.name())) {
                if (!(parentEntityType.equalsIgnoreCase(EntityType.ROW.name()))) {
                    throw new RestException(ErrorCode.INVALID_PARENT_ID);
                } else {
                // update rack
                    for (int id : batchUpdateAndDeleteInfo.getIds()) {
                        RackInfo rackInfo = new RackInfo();
                        rackInfo.setId(id);
                        rackInfo.setParentId(batchUpdateAndDeleteInfo.getParentId());
                        updateRackService.updateWithoutValidation(rackInfo);
                    }
                }
            } else if (firstEntityType.equalsIgnoreCase(EntityType.NODE.name()) || firstEntityType.equalsIgnoreCase(EntityType.ENCLOSURE.name())) {
                // If the batch holds any enclosure, the parent must be a rack.
                if (nodeAndEnclosureCount[1] > 0) {
                    if (!(parentEntityType.equalsIgnoreCase(EntityType.RACK.name()))) {
                        throw new RestException(ErrorCode.INVALID_PARENT_ID);
                    }
                } else {
                    // With nodes only, each device is fetched to read its type. The loop stops at
                    // the first one that is neither "Server" nor "Unmanaged server", compared
                    // case-insensitively.
                    boolean isAllServer = true;
                    for (int id : batchUpdateAndDeleteInfo.getIds()) {
                        DeviceInfo deviceInfo = GetDeviceService.get(id);
                        String type = deviceInfo.getDeviceType();
                        if (!(type.equalsIgnoreCase("Server")) && !(type.equalsIgnoreCase("Unmanaged server"))) {
                            isAllServer = false;
                            break;
                        }
                    }

                    // An all-server batch may go into a rack or an enclosure; otherwise only a
                    // rack is allowed. Two servers moved to an enclosure pass, but adding one node
                    // of another type makes the request fail with INVALID_PARENT_ID.
                    if (isAllServer) {
                        if (!(parentEntityType.equalsIgnoreCase(EntityType.RACK.name())) && !(parentEntityType.equalsIgnoreCase(EntityType.ENCLOSURE.name()))) {
                            throw new RestException(ErrorCode.INVALID_PARENT_ID);
                        }
                    } else if (!(parentEntityType.equalsIgnoreCase(EntityType.RACK.name()))) {
                        throw new RestException(ErrorCode.INVALID_PARENT_ID);
                    }
                }

                // update device
                for (int id : batchUpdateAndDeleteInfo.getIds()) {
                    // Reached only when the parent check above did not throw, so every id in the
                    // batch is re-parented to the same parent.
                    DeviceInfo deviceInfo = new DeviceInfo();
                    deviceInfo.setId(id);
                    deviceInfo.setParentId(batchUpdateAndDeleteInfo.getParentId());
                    updateDeviceService.updateWithoutValidation(deviceInfo);
                }
            }
        }
    }

    /**
     * Checks only the request's own fields, with no stub lookups.
     */
    private void validateBasicInput(BatchUpdateAndDeleteInfo batchUpdateAndDeleteInfo) {
        //action
        if (batchUpdateAndDeleteInfo.getAction() == null) {
            throw new RestException(ErrorCode.ACTION_IS_REQUIRED);
        } else {
            // Trimming and upper-casing in place makes " delete " arrive as "DELETE" for the
            // caller's comparisons.
            batchUpdateAndDeleteInfo.setAction(batchUpdateAndDeleteInfo.getAction().trim().toUpperCase());
            if (!(batchUpdateAndDeleteInfo.getAction().equals("UPDATE")) && !(batchUpdateAndDeleteInfo.getAction().equals("DELETE"))) {
                throw new RestException(ErrorCode.INVALID_ACTION);
            }
        }

        //ids
        if (batchUpdateAndDeleteInfo.getIds() == null || batchUpdateAndDeleteInfo.getIds().length == 0) {
            // A null or empty ids array is rejected, which keeps the caller's read of element 0 in
            // range.
            throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
        }

        //parent id
        if (batchUpdateAndDeleteInfo.getParentId() != null && batchUpdateAndDeleteInfo.getParentId().intValue() != -1 && batchUpdateAndDeleteInfo.getParentId().intValue() < 0) {
            // A missing parent id, -1, or any value from 0 up passes; other negatives, such as -2,
            // are rejected.
            throw new RestException(ErrorCode.INVALID_PARENT_ID);
        }
    }

    /**
     * Starts at index 1 because the caller already typed the first id. The counts array is updated
     * in place and read back by the caller.
     */
    private void validateEntityType(int[] ids, String firstEnityType, boolean isDevice, int[] nodeAndEnclosureCount) {
        for (int i = 1; i < ids.length; ++i) {
            try {
                String type = DcmStub.getEntityProperty(ids[i], EntityProperty.ENTITY_TYPE);
                if (!isDevice) {
                    if (!(firstEnityType.equalsIgnoreCase(type))) {
                        throw new RestException(ErrorCode.ENTITY_TYPES_ARE_NOT_SAME);
                    }
                } else {
                    // In device mode, anything other than a node or enclosure breaks the batch,
                    // even if the first id was a node.
                    if (!(EntityType.NODE.name().equalsIgnoreCase(type)) && !(EntityType.ENCLOSURE.name().equalsIgnoreCase(type))) {
                        throw new RestException(ErrorCode.ENTITY_TYPES_ARE_NOT_SAME);
                    } else {
                        if (EntityType.NODE.name().equalsIgnoreCase(type)) {
                            nodeAndEnclosureCount[0]++;
                        }

                        if (EntityType.ENCLOSURE.name().equalsIgnoreCase(type)) {
                            nodeAndEnclosureCount[1]++;
                        }
                    }
                }
            } catch (ConsoleStubException exception) {
                // A lookup failure on any later id maps the same way as for the first id.
                throw new RestException(exception.getErrorCode() == ConsoleErrorCode.ERR_SDK_INVALID_ID ? ErrorCode.TARGET_NOT_EXISTED : ErrorCode.INTERNAL_ERROR);
            }
        }
    }
}
