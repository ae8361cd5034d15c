/*
 * Removes an event handler by id, logs the attempt, and maps back-end errors to REST errors.
 */
package com.intel.console.rest.service.event;

import com.intel.console.rest.Infrastructure.AAInterceptor;
import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.ActionLogger;
import com.intel.dcm.api.exceptions.DcmErrorCode;

import org.springframework.stereotype.Service;

@Service
public class DeleteEventHandlerService {
	public void deleteEventHandler(Integer id) {
		// Combines two DCM error codes into one value to compare against the upper 16 bits of the
		// SDK error code.
		long mask = DcmErrorCode.DCM_ILLEGAL_ID_ERROR.value() | DcmErrorCode.GENERIC_DCM_ERROR.value();
		try {
			// Logged before the delete runs, so failed attempts are recorded too.
			ActionLogger.info("username=" + AAInterceptor.getCurrentUserName() + ",action=deleteEventHandler, id=" + id);
			RestEventHandlerManager.deleteEventHandler(id);
		} catch (ConsoleStubException e) {
			// Only the upper half of the code is compared. A match means the id is unknown, and
			// any other code is an internal error.
			if ((e.getSDKErrorCode() & 0xFFFF0000L) == mask) {
				throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
			} else {
				throw new RestException(ErrorCode.INTERNAL_ERROR);
			}
		}

	}
}
