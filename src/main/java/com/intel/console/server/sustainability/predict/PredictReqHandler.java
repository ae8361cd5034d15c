package com.intel.console.server.sustainability.predict;

import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.sustainability.predict.PredictResult.PredictResultCode;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

/**
 * Entry point for prediction requests. It checks whether prediction is enabled and what type the
 * entity is, and then delegates to PredictManager.
 */
public class PredictReqHandler {
    public static PredictResult getPredictData(int entityId, int predictNextNDays,
    		boolean projectionIncludeReRun)
            throws ConsoleInternalException, ConsoleDbException, ConsoleStubException, ConsoleSecurityException {

        // Returns the predicted data of a datacenter, a logical group or the whole system (-4).
        // Other entity types get a result with the reason instead.
        entityId = entityId >= 0 ? entityId : -4;

        // The disabled case is answered right away without caching anything, so no background run
        // is started.
        if (!PredictDataUtil.isPredictEnabled()) {
            PredictResult ret = new PredictResult();
            ret.setEntityId(entityId);
            ret.setResultCode(PredictResultCode.NoResultWithDisable);
            return ret;
        }

        // check the input entityId
        if (entityId >= 0) {
            Property[] ps = DcmStub.getEntityProperties(entityId);
            // EntityType.valueOf throws IllegalArgumentException if the property value is not an
            // enum constant name, or NullPointerException if the value is null.
            EntityType entityType = EntityType.valueOf(PredictDataUtil.getPropertyValue(
                    EntityProperty.ENTITY_TYPE, ps));
            if (entityType != EntityType.DATACENTER && entityType != EntityType.LOGICAL_GROUP) {
                // the entity is valid, but the type is not supported, return error
                PredictResult ret = new PredictResult();
                ret.setEntityId(entityId);
                ret.setResultCode(PredictResultCode.NoResultWithUnsupportedEntityId);
                return ret;
            }
        }

        PredictResult ret = PredictManager.getInstance().getPredictResult(entityId, predictNextNDays,
        		projectionIncludeReRun);
        return ret;
    }
}
