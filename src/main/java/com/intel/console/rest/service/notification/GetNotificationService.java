/*
 * Reads notifications back into NotificationInfo form, either all of those created for a target or
 * a single one by id. Carbon emission notifications share the IT equipment power event type in the
 * SDK. So when listing, they are told apart by display text, and when fetching one, by the id
 * mapping. Their ids are returned in mapped form, which is the form the update and delete services
 * expect. Single lookups for carbon ids read the console database's custom event table instead of
 * calling the stub.
 */
package com.intel.console.rest.service.notification;

import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.NotificationIDMapping;
import com.intel.console.rest.model.NotificationInfo;
import com.intel.console.server.bean.event.ConsoleCustomEventData;
import com.intel.console.server.bean.event.NotificationData;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.event.EventReqHandler;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.CustomEventType;
import com.intel.dcm.api.exceptions.DcmErrorCode;
import com.intel.dcm.api.helpers.CustomEventData;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class GetNotificationService {
    /**
     * A null array from EventReqHandler gives an empty list. Entries without event data are
     * skipped instead of being returned half-filled.
     */
    public List<NotificationInfo> getAllNotifications(Integer targetId) {
        List<NotificationInfo> notifications = new ArrayList<NotificationInfo>();
        // A stub error whose upper 16 bits equal this combined value is reported as
        // TARGET_NOT_EXISTED; other stub errors are reported as INTERNAL_ERROR.
        long illegalIdCode = DcmErrorCode.DCM_ILLEGAL_ID_ERROR.value() | DcmErrorCode.GENERIC_DCM_ERROR.value();
        NotificationData[] datas = null;
        try {
            datas = EventReqHandler.enumerateCreatedNotifications(targetId);
        } catch (ConsoleStubException e) {
            if ((e.getSDKErrorCode() & 0xffff0000L) == illegalIdCode) {
                throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
            }
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        } catch (ConsoleDbException e) {
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }
        if (datas == null) {
            return notifications;
        }
        for (NotificationData data : datas) {
            NotificationInfo notification = new NotificationInfo();
            if (data.getEventData() != null) {
                notification.setTargetId(data.getEventData().getEntityId());

                // carbon emission notification management
                //DCM SDK give the same eventtype for carbon emission notifications

                if (data.getEventTypeDisplay().equals("Monthly Carbon Emission")) {
                    // Display text "Monthly Carbon Emission" restores "CARBON_EMISSION_MONTH" and
                    // maps the id, and the annual text does the same for "CARBON_EMISSION_ANNUAL".
                    // Any other entry uses the SDK event type name and its raw id.
                    notification.setEventType("CARBON_EMISSION_MONTH");
                    notification.setNotificationId(NotificationIDMapping.mappingNotificationIDFromConsoleBackend(data.getNotificationId()));
                } else if (data.getEventTypeDisplay().equals("Annual Carbon Emission")) {
                    notification.setEventType("CARBON_EMISSION_ANNUAL");
                    notification.setNotificationId(NotificationIDMapping.mappingNotificationIDFromConsoleBackend(data.getNotificationId()));
                } else {
                    notification.setEventType(data.getEventData().getEventType().toString());
                    notification.setNotificationId(data.getNotificationId());
                }
                // The condition is the enum's toString value, and the threshold and description
                // are copied as stored.
                notification.setCondition(data.getEventData().getConditionOperator().toString());
                notification.setThreshold(data.getEventData().getThreshold());
                notification.setDescription(data.getEventData().getEventDescription());
                notifications.add(notification);
            }
        }

        return notifications;
    }

    /**
     * The requested id is set on the result first. If no event data is found, the caller gets an
     * object with only the id set.
     */
    public NotificationInfo getNotification(Integer notificationId) {
        NotificationInfo notification = new NotificationInfo();
        long illegalIdCode = DcmErrorCode.DCM_ILLEGAL_ID_ERROR.value() | DcmErrorCode.GENERIC_DCM_ERROR.value();
        notification.setNotificationId(notificationId);
        CustomEventData customEventData = null;
        boolean flag = false;
        String type = null;
        try {
            // For console-backend ids, every stored custom event is scanned for the one whose id
            // equals the mapped-back id. The first match becomes a CustomEventData with
            // IT_EQPMNT_PWR, and its stored type name is kept in type.
            if (NotificationIDMapping.isNotificationIDFromConsoleBackend(notificationId)) {
                // carbon emission notification registered on console backend.
                Hashtable<Integer, ConsoleCustomEventData> consoleEvents = DatabaseAccess.getInstance().getCustomEvents();
                for (ConsoleCustomEventData one : consoleEvents.values()) {
                    // map back to orignial id to fetch correct eventdata.
                    if (one.getId() == NotificationIDMapping.mappingNotificationIDBackToOriginalID(notificationId).intValue()) {
                        customEventData = new CustomEventData();
                        customEventData.setEntityId(one.getEntityId());
                        customEventData.setEventDescription(one.getEventDescription());
                        customEventData.setEventType(CustomEventType.IT_EQPMNT_PWR);
                        customEventData.setConditionOperator(one.getConditionOperator());
                        customEventData.setThreshold(one.getThreshold());
                        type = one.getEventType();
                        // flag records that the match came from console storage. This makes the
                        // reported event type the stored name instead of IT_EQPMNT_PWR.
                        flag = true;
                        break;
                    }
                }
                // If no stored event matches, the id is reported as TARGET_NOT_EXISTED.
                if (!flag) {
                    throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
                }
            } else {
                // Other ids are passed to the stub exactly as given.
                customEventData = DcmStub.getNotificationData(notificationId);
            }
        } catch (ConsoleStubException e) {
            if ((e.getSDKErrorCode() & 0xffff0000L) == illegalIdCode) {
                throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
            }
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        } catch (ConsoleDbException e) {
            // Here, a database failure is reported as TARGET_NOT_EXISTED, not INTERNAL_ERROR.
            throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
        }

        // If the stub returns null, the result carries only the id.
        if (customEventData == null) {
            return notification;
        }

        notification.setTargetId(customEventData.getEntityId());
        // A console-stored entry reports its stored type name. A stub entry reports the enum name,
        // for example HUMIDITY.
        notification.setEventType(flag ? type : customEventData.getEventType().toString());
        notification.setCondition(customEventData.getConditionOperator().toString());
        notification.setThreshold(customEventData.getThreshold());
        notification.setDescription(customEventData.getEventDescription());

        return notification;
    }
}
