/*
 * Static checks that an entity id exists and, where asked, has a given type. Each check reads the
 * ENTITY_TYPE property through DcmStub and compares it, ignoring case, with the enum name. Every
 * method maps a stub ERR_SDK_INVALID_ID to TARGET_NOT_EXISTED and any other stub error to
 * INTERNAL_ERROR. The methods differ in how they short-circuit -1 or non-positive ids and in which
 * error a type mismatch gives.
 */
package com.intel.console.rest.service.dc;

import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;

public class GroupUtil {
    /**
     * There is no id short-circuit here; the services in this package skip the call for dcId -1
     * themselves. A type mismatch reports TARGET_NOT_EXISTED.
     */
    public static void validateType(int entityId, EntityType entityType) throws RestException {
        try {
            String type = DcmStub.getEntityProperty(entityId, EntityProperty.ENTITY_TYPE);
            if (!entityType.name().equalsIgnoreCase(type)) {
                throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
            }
        } catch (ConsoleStubException e) {
            throw new RestException(
                e.getErrorCode() == ConsoleErrorCode.ERR_SDK_INVALID_ID ? ErrorCode.TARGET_NOT_EXISTED : ErrorCode.INTERNAL_ERROR);
        }
    }

    /**
     * A parent of -1 passes without a stub call. A wrong type gives INVALID_PARENT_ID, while an
     * unknown id still gives TARGET_NOT_EXISTED.
     */
    public static void validateParentType(int parent, EntityType parentType) throws RestException {
        if (parent == -1) {
            return;
        }
        try {
            String entityType = DcmStub.getEntityProperty(parent, EntityProperty.ENTITY_TYPE);
            if (!parentType.name().equalsIgnoreCase(entityType)) {
                throw new RestException(ErrorCode.INVALID_PARENT_ID);
            }
        } catch (ConsoleStubException e) {
            throw new RestException(
                e.getErrorCode() == ConsoleErrorCode.ERR_SDK_INVALID_ID ? ErrorCode.TARGET_NOT_EXISTED : ErrorCode.INTERNAL_ERROR);
        }

    }

    /**
     * Ids of zero or below fail at once. Otherwise existence rests only on the property read not
     * throwing, and the returned type is ignored.
     */
    public static void validateExist(int id) throws RestException {
        if (id <= 0) {
            throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
        }
        try {
            DcmStub.getEntityProperty(id, EntityProperty.ENTITY_TYPE);
        } catch (ConsoleStubException e) {
            throw new RestException(
                e.getErrorCode() == ConsoleErrorCode.ERR_SDK_INVALID_ID ? ErrorCode.TARGET_NOT_EXISTED : ErrorCode.INTERNAL_ERROR);
        }
    }

    /**
     * Works like validateExist(int) but also requires the type to match, and reports a mismatch as
     * TARGET_NOT_EXISTED.
     */
    public static void validateExist(int id, EntityType type) throws RestException {
        if (id <= 0) {
            throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
        }
        try {
            String entityType = DcmStub.getEntityProperty(id, EntityProperty.ENTITY_TYPE);
            if (!type.name().equalsIgnoreCase(entityType)) {
                throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
            }
        } catch (ConsoleStubException e) {
            throw new RestException(
                e.getErrorCode() == ConsoleErrorCode.ERR_SDK_INVALID_ID ? ErrorCode.TARGET_NOT_EXISTED : ErrorCode.INTERNAL_ERROR);
        }
    }
}
