/*
 * Applies a partial update to an existing notification. validate checks the optional threshold and
 * description. The current event data is then loaded from the console database (for carbon
 * emission ids) or from the stub. The new values are written over it, and the result is sent
 * through EventReqHandler. The old state is rendered to a string before any change, so the action
 * log can show old and new data side by side. isNotification sets the notification flag by
 * checking whether an id appears in the stub's notification list.
 */
package com.intel.console.rest.service.notification;

import com.intel.console.rest.Infrastructure.AAInterceptor;
import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.NotificationIDMapping;
import com.intel.console.rest.model.NotificationInfo;
import com.intel.console.server.bean.event.ConsoleCustomEventData;
import com.intel.console.server.bean.event.NotificationData;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.event.EventReqHandler;
import com.intel.console.server.event.EventUtil;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.ActionLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.CustomEventType;
import com.intel.dcm.api.exceptions.DcmErrorCode;
import com.intel.dcm.api.helpers.CustomEventData;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class UpdateNotificationService {
    public void updateNotification(NotificationInfo notification) {
        validate(notification);
        // A stub error whose upper 16 bits equal this value is reported as TARGET_NOT_EXISTED in
        // both catch blocks below.
        long illegalIdCode = DcmErrorCode.DCM_ILLEGAL_ID_ERROR.value() | DcmErrorCode.GENERIC_DCM_ERROR.value();
        NotificationData notificationData = new NotificationData();
        // The record carries the backend id, mapped back from the frontend id the caller supplies.
        notificationData.setNotificationId(NotificationIDMapping.mappingNotificationIDBackToOriginalID(notification.getNotificationId()));
        CustomEventData customEventData = null;
        try {
            // get old customEventData
            // carbon emission notification registered on the console backend

            if (NotificationIDMapping.isNotificationIDFromConsoleBackend(notification.getNotificationId())) {
                // The matching stored custom event is copied into a CustomEventData with
                // IT_EQPMNT_PWR, keeping its subtarget and evaluation period. Its stored type name
                // goes on the notification data so the update keeps the carbon type.
                Hashtable<Integer, ConsoleCustomEventData> consoleEvents = DatabaseAccess.getInstance().getCustomEvents();
                for (ConsoleCustomEventData one : consoleEvents.values()) {
                    if (one.getId() == NotificationIDMapping.mappingNotificationIDBackToOriginalID(notification.getNotificationId()).intValue()) {
                        customEventData = new CustomEventData();
                        customEventData.setEntityId(one.getEntityId());
                        customEventData.setEventDescription(one.getEventDescription());
                        customEventData.setEventType(CustomEventType.IT_EQPMNT_PWR);
                        customEventData.setConditionOperator(one.getConditionOperator());
                        customEventData.setThreshold(one.getThreshold());
                        customEventData.setSubtargetId(one.getSubtargetId());
                        customEventData.setConditionOperator(one.getConditionOperator());
                        customEventData.setEvalPeriod(one.getEvalPeriod());

                        notificationData.setEventType(one.getEventType());

                        break;
                    }
                }

            } else {
                // Non-console notifications are fetched from the stub by their backend id.
                customEventData = DcmStub.getNotificationData(NotificationIDMapping.mappingNotificationIDBackToOriginalID(notification.getNotificationId()));
            }
        } catch (ConsoleStubException e) {
            if ((e.getSDKErrorCode() & 0xffff0000L) == illegalIdCode) {
                throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
            }
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        } catch (ConsoleDbException e) {
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }
        // If nothing matched in storage, or the stub returned null, the update ends with
        // TARGET_NOT_EXISTED before anything changes.
        if (customEventData == null) {
            throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
        }
        // old is the same object as notificationData, not a copy. That is why oldData must be
        // rendered here, before the threshold and description are written over customEventData.
        NotificationData old = notificationData;
        old.setEventData(customEventData);
        String oldData = EventUtil.toNFullActionLogString(old);
        // change eventData
        if (notification.getThreshold() != null) {
            // The HUMIDITY cap of 100 is enforced here because it needs the stored event type. For
            // example, a threshold of 120 on a HUMIDITY event is rejected.
            if ("HUMIDITY".equalsIgnoreCase(customEventData.getEventType().toString()) && notification.getThreshold().intValue() > 100) {
                throw new RestException(ErrorCode.INVALID_THRESHOLD);
            }
            customEventData.setThreshold(notification.getThreshold());
        }
        if (notification.getDescription() != null) {
            customEventData.setEventDescription(notification.getDescription());
        }
        notificationData.setEventData(customEventData);
        // isNotification is given the caller's notification id and queries the stub on every
        // update.
        notificationData.setNotification(isNotification(notification.getNotificationId()));
        try {
            // Both the new and old data are logged before the update is sent.
            ActionLogger.info("username=" + AAInterceptor.getCurrentUserName() + ",action=updateNotification,newData=" + EventUtil.toNFullActionLogString(notificationData) + ",oldData=" + oldData);
            EventReqHandler.updateNotification(notificationData);
        } catch (ConsoleStubException e) {
            if ((e.getSDKErrorCode() & 0xffff0000L) == illegalIdCode) {
                throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
            }
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        } catch (ConsoleDbException e) {
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }
    }

    /**
     * Only the fields present are checked: a non-null threshold must be positive, and a non-null
     * description may be at most 255 characters.
     */
    public void validate(NotificationInfo notification) {

        if (notification.getThreshold() != null && notification.getThreshold().intValue() <= 0) {
            throw new RestException(ErrorCode.INVALID_THRESHOLD);
        }

        if (notification.getDescription() != null && notification.getDescription().length() > 255) {
            throw new RestException(ErrorCode.DESCRIPTION_TOO_LONG);
        }
    }

    /**
     * Collects every id returned by DcmStub.enumerateNotifications(-1) into a list and checks
     * membership. The int argument is boxed, so contains compares by value. Any stub failure
     * becomes INTERNAL_ERROR.
     */
    public static boolean isNotification(int notificationId) {
        try {
            List<Integer> notificationIds = Arrays.stream(DcmStub.enumerateNotifications(-1)).boxed().collect(Collectors.toList());
            return notificationIds.contains(notificationId);
        } catch (ConsoleStubException e) {
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }
    }
}
