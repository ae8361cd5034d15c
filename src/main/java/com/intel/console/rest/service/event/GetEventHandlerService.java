/*
 * Looks up event handler URLs through RestEventHandlerManager, for a single id or for every
 * registered handler. It uses the same error-code mask as the delete service.
 */
package com.intel.console.rest.service.event;

import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.HandlerURL;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.dcm.api.exceptions.DcmErrorCode;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class GetEventHandlerService {
	public HandlerURL getEventHandler(Integer id) {
		HandlerURL handlerURL = new HandlerURL();
		handlerURL.setId(id);
		long mask = DcmErrorCode.DCM_ILLEGAL_ID_ERROR.value() | DcmErrorCode.GENERIC_DCM_ERROR.value();

		String url = null;
		try {
			url = RestEventHandlerManager.getEventHandler(id);
		} catch (ConsoleStubException e) {
			// An unknown id, shown by the upper 16 bits matching the mask, becomes
			// TARGET_NOT_EXISTED. Any other code, or a null URL, is an internal error.
			if ((e.getSDKErrorCode() & 0xFFFF0000L) == mask) {
				throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
			} else {
				throw new RestException(ErrorCode.INTERNAL_ERROR);
			}
		}

		if (url == null)
			throw new RestException(ErrorCode.INTERNAL_ERROR);
		else
			handlerURL.setHandlerURL(url);

		return handlerURL;
	}

	/**
	 * Ids that return a null URL are left out of the list. Any stub exception stops the whole
	 * listing with INTERNAL_ERROR, without checking the mask.
	 */
	public List<HandlerURL> getAllEventHandler() {
		List<HandlerURL> HandlerURLList = new ArrayList<HandlerURL>();
		try {
			int[] ids = RestEventHandlerManager.enumerateEventHandlers();
			for (int id : ids) {
				String url = RestEventHandlerManager.getEventHandler(id);
				HandlerURL handlerURL = new HandlerURL();
				handlerURL.setId(id);
				if (url != null) {
					handlerURL.setHandlerURL(url);
					HandlerURLList.add(handlerURL);
				}
			}
		} catch (ConsoleStubException e) {
			throw new RestException(ErrorCode.INTERNAL_ERROR);
		}
		return HandlerURLList;
	}
}
