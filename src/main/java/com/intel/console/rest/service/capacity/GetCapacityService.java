/*
 * Reports power, space and weight capacity for a data center, room, row or rack. Each getter first
 * validates the id, which also yields the entity type, then reads aggregated figures from the stub
 * or weight utility and copies them into a response object, clamping some values at zero. An id of
 * -1 skips the lookup and stands for the data center. Stub failures become INTERNAL_ERROR.
 */
package com.intel.console.rest.service.capacity;

import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.EntityPowerCapacityInfo;
import com.intel.console.rest.model.EntitySpaceCapacityInfo;
import com.intel.console.rest.model.EntityWeightCapacityInfo;
import com.intel.console.server.dcModeling.WeightUtil;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.helpers.GroupUtilization;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;

import org.springframework.stereotype.Service;

@Service
public class GetCapacityService {

    public GetCapacityService() {
    }

    /**
     * When the stub returns null, the response is sent with its fields unset.
     */
    public EntityPowerCapacityInfo getEntityPowerCapacity(int entityId) {
        validateEntityId(entityId);

        EntityPowerCapacityInfo ret = new EntityPowerCapacityInfo();
        try {
            GroupUtilization gu = DcmStub.aggregateGroupUtilization(entityId);
            if (gu != null) {
                ret.setPowerCapacity(gu.getPowerCapacity());
                // Negative power usage is reported as 0.
                ret.setPowerUsed(Math.max(gu.getPowerUsed(), 0));
            }
            return ret;
        } catch (ConsoleStubException e) {
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }

    }

    public EntitySpaceCapacityInfo getEntitySpaceCapacity(int entityId) {
        validateEntityId(entityId);

        EntitySpaceCapacityInfo ret = new EntitySpaceCapacityInfo();
        try {
            GroupUtilization gu = DcmStub.aggregateGroupUtilization(entityId);
            if (gu != null) {
                ret.setSpaceCapacity(gu.getSpaceCapacity());
                // Same null handling and zero floor as the power figures, applied to space.
                ret.setSpaceUsed(Math.max(gu.getSpaceUsed(), 0.0));
            }
            return ret;
        } catch (ConsoleStubException e) {
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }
    }

    public EntityWeightCapacityInfo getEntityWeightCapacity(int entityId) {
        String entityType = validateEntityId(entityId);
        EntityWeightCapacityInfo ret = new EntityWeightCapacityInfo();
        try {

            WeightUtil.WeightStatistics weightStatistics = null;
            // to check if is datacenter
            if (entityId == -1) {
                // For -1, validateEntityId returns null, so the type is fixed to DATACENTER
                // instead of being converted; valueOf cannot take null.
                weightStatistics = WeightUtil.getStatistics(entityId, EntityType.DATACENTER);
            } else {
                // Other ids use the type string returned by validateEntityId, converted with the
                // case-sensitive valueOf.
                weightStatistics = WeightUtil.getStatistics(entityId, EntityType.valueOf(entityType));
            }
            if (weightStatistics != null) {
                ret.setWeightCapacity(Math.max(weightStatistics.getCapacity(), 0.0));
                ret.setWeightUsed(weightStatistics.getUsed());
                // Unused weight is capacity minus used, floored at 0: capacity 500 and used 620
                // give 0, while used itself is passed through unclamped.
                ret.setWeightUnused(Math.max(weightStatistics.getCapacity() - weightStatistics.getUsed(), 0));
            }
            return ret;
        } catch (ConsoleStubException e) {
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }
    }

    /**
     * Returns the entity's type string for an accepted id, or null for -1; every other outcome is
     * a RestException.
     */
    private String validateEntityId(int entityId) {
        if (entityId == -1) {
            return null;
        }
        try {
            String type = DcmStub.getEntityProperty(entityId, EntityProperty.ENTITY_TYPE);
            if (!(EntityType.DATACENTER.name().equalsIgnoreCase(type))
                    && !(EntityType.ROOM.name().equalsIgnoreCase(type))
                    && !(EntityType.ROW.name().equalsIgnoreCase(type))
                    && !(EntityType.RACK.name().equalsIgnoreCase(type))) {
                throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
            } else {
                // Racks whose customized info contains "rackType:1" are refused as if they did not
                // exist.
                if (EntityType.RACK.name().equalsIgnoreCase(type)) {
                    String customizedInfo = DcmStub.getEntityProperty(entityId, EntityProperty.CUSTOMIZED_INFO);
                    if (customizedInfo != null && customizedInfo.contains("rackType:1")) {
                        throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
                    }
                }
            }

            return type;
        } catch (ConsoleStubException exception) {
            // Unknown ids become TARGET_NOT_EXISTED; other stub errors become INTERNAL_ERROR.
            throw new RestException(exception.getErrorCode() == ConsoleErrorCode.ERR_SDK_INVALID_ID ? ErrorCode.TARGET_NOT_EXISTED : ErrorCode.INTERNAL_ERROR);
        }
    }

}
