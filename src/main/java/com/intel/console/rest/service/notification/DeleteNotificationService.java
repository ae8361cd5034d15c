/*
 * Removes one notification given its frontend id. The id is mapped back to the backend id, and the
 * request is flagged either as a console custom event (carbon emission) or as a regular
 * notification. The notification's current data is read for the action log, and then the
 * notification is removed. Stub and database failures become RestException codes.
 */
package com.intel.console.rest.service.notification;

import com.intel.console.rest.Infrastructure.AAInterceptor;
import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.NotificationIDMapping;
import com.intel.console.server.bean.event.NotificationData;
import com.intel.console.server.bean.event.RemoveNotificationData;
import com.intel.console.server.event.EventReqHandler;
import com.intel.console.server.event.EventUtil;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.ActionLogger;
import com.intel.dcm.api.exceptions.DcmErrorCode;

import org.springframework.stereotype.Service;

@Service
public class DeleteNotificationService {
    public void deleteNotification(Integer notificationId) {
        // The upper 16 bits of a stub SDK error code are compared with this combined value. A
        // match is reported as TARGET_NOT_EXISTED; any other stub error is reported as
        // INTERNAL_ERROR.
        long illegalIdCode = DcmErrorCode.DCM_ILLEGAL_ID_ERROR.value() | DcmErrorCode.GENERIC_DCM_ERROR.value();
        try {
            RemoveNotificationData req = new RemoveNotificationData();
            // map the frontend notification id back to the original id
            req.setId(NotificationIDMapping.mappingNotificationIDBackToOriginalID(notificationId));

            // For console-backend ids, only the console custom event flag is set. The notification
            // flag keeps whatever value RemoveNotificationData starts with.
            if (NotificationIDMapping.isNotificationIDFromConsoleBackend(notificationId)) {
                // carbon emission notification registered on console backend.
                req.setConsoleCustomEvent(true);
            } else {
                req.setNotification(true);
                req.setConsoleCustomEvent(false);
            }

            // The existing record is read before removal so the log line records what was deleted.
            // If this read throws, removeNotification is not reached and nothing is removed.
            NotificationData old = EventReqHandler.getNotificationData(req);
            ActionLogger.info("username=" + AAInterceptor.getCurrentUserName() + ",action=removeNotification,data=" + EventUtil.toNFullActionLogString(old));
            EventReqHandler.removeNotification(req);

        } catch (ConsoleStubException e) {
            if ((e.getSDKErrorCode() & 0xffff0000L) == illegalIdCode) {
                throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
            }
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        } catch (ConsoleDbException e) {
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }
    }
}
