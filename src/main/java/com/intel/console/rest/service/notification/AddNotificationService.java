/*
 * Checks and normalises a new notification request, turns it into a custom event record and
 * registers it through EventReqHandler. The request comes back with its new id filled in. The
 * validate step trims and upper-cases the event type and condition on the request object, and
 * addNotification depends on that when it looks up enum constants. Carbon emission types are sent
 * as the IT equipment power event type, with the carbon type name carried on the notification
 * data. Their returned id is passed through NotificationIDMapping so later get, update and delete
 * calls can tell them apart. Backend failures become RestException error codes.
 */
package com.intel.console.rest.service.notification;

import com.intel.console.rest.Infrastructure.AAInterceptor;
import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.NotificationIDMapping;
import com.intel.console.rest.model.NotificationInfo;
import com.intel.console.server.bean.event.NotificationData;
import com.intel.console.server.event.EventReqHandler;
import com.intel.console.server.event.EventUtil;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleNotSupportedException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.ActionLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.constants.ConditionOperator;
import com.intel.dcm.api.constants.CustomEventType;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.exceptions.DcmErrorCode;
import com.intel.dcm.api.helpers.CustomEventData;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;

import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class AddNotificationService {
    /**
     * These are the accepted event type names after trimming and upper-casing. Every name except
     * the two carbon emission names is passed unchanged to CustomEventType.valueOf.
     */
    private static List<String> typeStrs = Arrays.asList("MAX_INLET_TEMP", "AVG_INLET_TEMP",
            "MIN_INLET_TEMP", "IT_EQPMNT_PWR", "HUMIDITY", "CARBON_EMISSION_MONTH", "CARBON_EMISSION_ANNUAL");

    /**
     * Calls validate first, so by the time this code reads them, the target id, event type,
     * condition and threshold are non-null and normalised.
     */
    public NotificationInfo addNotification(NotificationInfo notification) {
        validate(notification);
        // This combined code is compared with the upper 16 bits of the SDK error code in the stub
        // exception handler below. A match is reported as TARGET_NOT_EXISTED.
        long illegalIdCode = DcmErrorCode.DCM_ILLEGAL_ID_ERROR.value() | DcmErrorCode.GENERIC_DCM_ERROR.value();
        NotificationData notificationData = new NotificationData();
        // The new record starts with id 0. The real id is the value returned by
        // EventReqHandler.addNotification.
        notificationData.setNotificationId(0);
        CustomEventData customEventData = new CustomEventData();
        customEventData.setEntityId(notification.getTargetId());
        // Carbon emission types have no CustomEventType constant used here. For example,
        // "CARBON_EMISSION_MONTH" gives custom event type IT_EQPMNT_PWR, and
        // "CARBON_EMISSION_MONTH" is set as the notification data's event type.
        if (notification.getEventType().equals("CARBON_EMISSION_MONTH") || notification.getEventType().equals("CARBON_EMISSION_ANNUAL")) {
            customEventData.setEventType(CustomEventType.IT_EQPMNT_PWR);
            notificationData.setEventType(notification.getEventType());
        } else {
            customEventData.setEventType(CustomEventType.valueOf(notification.getEventType()));
        }

        // After validate, the condition is "GREATER_THAN" or "LESS_THAN", so valueOf gets one of
        // those two names.
        customEventData.setConditionOperator(ConditionOperator.valueOf(notification.getCondition()));
        customEventData.setThreshold(notification.getThreshold());
        // The evaluation period is set to 0 for every notification created here.
        customEventData.setEvalPeriod(0);

        // A missing description is stored as an empty string instead of null.
        if (notification.getDescription() != null) {
            customEventData.setEventDescription(notification.getDescription());
        } else {
            customEventData.setEventDescription("");
        }

        notificationData.setEventData(customEventData);
        // -1 means no id came back. If it is still -1 after the call, the request fails with
        // INTERNAL_ERROR below.
        int newId = -1;
        try {
            // The action is logged before the add is attempted, so a failed add still leaves a log
            // entry.
            ActionLogger.info("username=" + AAInterceptor.getCurrentUserName() + ",action=addNotification,data=" + EventUtil.toNFullActionLogString(notificationData));
            newId = EventReqHandler.addNotification(notificationData);
        } catch (ConsoleNotSupportedException e) {
            throw new RestException(ErrorCode.NOTIFICATION_NOT_SUPPORT);
        } catch (ConsoleStubException e) {
            // Only the upper 16 bits of the SDK code are compared, so any detail in the low bits
            // is ignored. Stub errors outside the illegal-id group become INTERNAL_ERROR.
            if ((e.getSDKErrorCode() & 0xffff0000L) == illegalIdCode) {
                throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
            }
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        } catch (ConsoleDbException e) {
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }
        if (newId == -1) {
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }
        // Carbon emission ids are returned in mapped form. This matches how GetNotificationService
        // reports them and how the delete and update services recognise them.
        if (notification.getEventType().equals("CARBON_EMISSION_MONTH") || notification.getEventType().equals("CARBON_EMISSION_ANNUAL")) {
            newId = NotificationIDMapping.mappingNotificationIDFromConsoleBackend(newId);
        }
        notification.setNotificationId(newId);
        return notification;
    }

    /**
     * Checks run in a fixed order, and the first failure throws. For example, an event type of "
     * humidity " is rewritten to "HUMIDITY" on the passed object before the list check.
     */
    public void validate(NotificationInfo notification) {
        if (notification.getTargetId() == null) {
            throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
        }

        if (notification.getEventType() == null) {
            throw new RestException(ErrorCode.EVENT_TYPE_IS_REQUIRED);
        } else {
            notification.setEventType(notification.getEventType().trim().toUpperCase());
        }

        if (!typeStrs.contains(notification.getEventType())) {
            throw new RestException(ErrorCode.INVALID_EVENT_TYPE);
        }

        if (notification.getCondition() == null) {
            throw new RestException(ErrorCode.CONDITION_IS_REQUIRED);
        } else {
            notification.setCondition(notification.getCondition().trim().toUpperCase());
        }

        // Only these two conditions are accepted. Any other value fails with INVALID_CONDITION.
        if (!"GREATER_THAN".equalsIgnoreCase(notification.getCondition()) && !"LESS_THAN".equalsIgnoreCase(notification.getCondition())) {
            throw new RestException(ErrorCode.INVALID_CONDITION);
        }

        if (notification.getThreshold() == null) {
            throw new RestException(ErrorCode.THRESHOLD_IS_REQUIRED);
        }
        // The threshold must be positive, and for HUMIDITY it is also capped at 100. For example,
        // 0 and 101 are rejected while 100 passes.
        if (notification.getThreshold().intValue() <= 0 || ("HUMIDITY".equalsIgnoreCase(notification.getEventType()) && notification.getThreshold().intValue() > 100)) {
            throw new RestException(ErrorCode.INVALID_THRESHOLD);
        }
        // Descriptions may be up to 255 characters. A 256-character description is rejected.
        if (notification.getDescription() != null && notification.getDescription().length() > 255) {
            throw new RestException(ErrorCode.DESCRIPTION_TOO_LONG);
        }
        //target validation
        String type = null;
        // The target's entity type is read so HUMIDITY can be limited to certain entity types. An
        // invalid-id error from the stub is reported as TARGET_NOT_EXISTED.
        try {
            // target id -4 skips the entity type lookup
            if (notification.getTargetId() != -4) {
                type = DcmStub.getEntityProperty(notification.getTargetId(), EntityProperty.ENTITY_TYPE);
            }
        } catch (ConsoleStubException e) {
            throw new RestException(e.getErrorCode() == ConsoleErrorCode.ERR_SDK_INVALID_ID ? ErrorCode.TARGET_NOT_EXISTED : ErrorCode.INTERNAL_ERROR);
        }
        // HUMIDITY is allowed only on NODE, ENCLOSURE or ROOM targets, while other event types
        // pass whatever the entity type. When the lookup is skipped, type stays null, so a
        // HUMIDITY notification for target -4 ends in NOTIFICATION_NOT_SUPPORT.
        if ("HUMIDITY".equalsIgnoreCase(notification.getEventType()) && !(EntityType.NODE.name().equalsIgnoreCase(type) || EntityType.ENCLOSURE.name().equalsIgnoreCase(type) || EntityType.ROOM.name().equalsIgnoreCase(type))) {
            throw new RestException(ErrorCode.NOTIFICATION_NOT_SUPPORT);
        }
    }
}
