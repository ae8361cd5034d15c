/*
 * Lists devices with component faults that sit beneath a given ancestor entity, as REST
 * UnhealthyDevice objects. getUnhealthyDevices first checks the ancestor through
 * validateAncestorId. It then gathers the unhealthy server list from ServerComponentFaults and all
 * node and enclosure ids below the ancestor from DcmStub, keeping only faulty devices whose id is
 * in either set. Each kept device gets its basic fields and one UnhealthyComponent per health
 * record, with the status converted by DeviceUtil, and stub failures in either method become
 * RestException errors.
 */
package com.intel.console.rest.service.analysis;

import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.UnhealthyDevice;
import com.intel.console.rest.service.device.DeviceUtil;
import com.intel.console.server.bean.dataAccess.DeviceWithComponentFault;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.serverComponentFaults.ServerComponentFaults;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class GetUnhealthyDeviceService {

    public List<UnhealthyDevice> getUnhealthyDevices(Integer ancestorId) {
        // With -1 the validation is skipped, and -1 is passed straight to both enumeration calls.
        validateAncestorId(ancestorId);
        List<UnhealthyDevice> devices = new ArrayList<>();
        ArrayList<DeviceWithComponentFault> origins = null;
        List<Integer> nodeIds = null;
        List<Integer> enclosureIds = null;

        try {
            origins = ServerComponentFaults.getUnhealthyServerList(false);
            // The enumerated ids come back as an int array and are boxed into lists, so contains
            // can match the fault records' entity ids.
            nodeIds = Arrays.stream(DcmStub.enumerateEntitiesRecursively(ancestorId, EntityType.NODE)).boxed().collect(
                Collectors.toList());
            enclosureIds = Arrays.stream(DcmStub.enumerateEntitiesRecursively(ancestorId, EntityType.ENCLOSURE)).boxed().collect(
                Collectors.toList());
        } catch (ConsoleStubException e) {
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }

        // A null fault list returns an empty result; this check sits after the enumeration, so
        // both stub calls still happen.
        if (origins == null) {
            return devices;
        }

        // copy node data (with component faults) from stub into "rest model"
        for (DeviceWithComponentFault item : origins) {
            // skip the devices which are not descendant of ancestorId
            if ((!nodeIds.contains(item.getEntityId())) && (!(enclosureIds.contains(item.getEntityId()))))
            {
                continue;
            }

            // copy basic info
            UnhealthyDevice device = new UnhealthyDevice();
            device.setDeviceId(item.getEntityId());
            device.setName(item.getEntityName());
            device.setEntityPath(item.getEntityPath());
            device.setEntityPathStr(item.getEntityPathStr());
            device.setDeviceType(item.getDeviceType());
            // The serial number is filled from the asset tag, and the description repeats the
            // device type.
            device.setSerialNumber(item.getAssetTag());
            device.setDescription(item.getDeviceType());

            List<UnhealthyDevice.UnhealthyComponent> unComps = new ArrayList<>();
            // copy unhealthy components
            if ((item.getHealthData() != null && (item.getHealthData().length > 0))) {
                for (int i = 0; i < item.getHealthData().length; i++) {
                    UnhealthyDevice.UnhealthyComponent unCom = new UnhealthyDevice.UnhealthyComponent();
                    unCom.setComponent(item.getHealthData()[i].getComponentname());
                    unCom.setStatus(DeviceUtil.convertHealthStatus(item.getHealthData()[i].getStatus()));
                    unCom.setDescription(item.getHealthData()[i].getDesc());
                    unComps.add(unCom);
                }
            }
            device.setComponentHealth(unComps);
            devices.add(device);
        }
        return devices;
    }

    /**
     * Type matching ignores case, so "rack" and "RACK" both pass. A matching type is returned as
     * read, while the -1 early return yields null instead of a type.
     */
    private String validateAncestorId(int ancestorId) {
        // -1 means no ancestor was given, so there is nothing to validate
        if (ancestorId == -1) {
            return null;
        }

        // the ancestor type should be a datacenter hierarchy level (datacenter, room, row, rack),
        // a logical group or a VM group
        try {
            // The ENTITY_TYPE property arrives as a string and is compared against the enum
            // constant names.
            String type = DcmStub.getEntityProperty(
                ancestorId, EntityProperty.ENTITY_TYPE);

            if (EntityType.DATACENTER.name().equalsIgnoreCase(type)
                || EntityType.ROOM.name().equalsIgnoreCase(type)
                || EntityType.ROW.name().equalsIgnoreCase(type)
                || EntityType.RACK.name().equalsIgnoreCase(type)
                || EntityType.LOGICAL_GROUP.name().equalsIgnoreCase(type)
                || EntityType.VM_GROUP.name().equalsIgnoreCase(type))

            {
                return type;
            } else {
                // An unlisted type gets the same TARGET_NOT_EXISTED as an id the SDK reports
                // invalid in the catch below, so callers cannot tell a wrong type from a missing
                // entity. Any other stub error becomes INTERNAL_ERROR.
                throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
            }
        } catch (ConsoleStubException e) {
            // -1912471551 is the SDK error code reported for a target that does not exist
            throw new RestException(
                e.getErrorCode() == ConsoleErrorCode.ERR_SDK_INVALID_ID
                    ? ErrorCode.TARGET_NOT_EXISTED : ErrorCode.INTERNAL_ERROR);
        }
    }
}
