/*
 * Checks a handler URL, registers it with RestEventHandlerManager, logs the action with the
 * current user name, and returns the same object with the new id set. Any validation failure is
 * thrown before registration is tried.
 */
package com.intel.console.rest.service.event;

import com.intel.console.rest.Infrastructure.AAInterceptor;
import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.HandlerURL;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.ActionLogger;

import java.net.MalformedURLException;
import java.net.URL;

import org.springframework.stereotype.Service;

@Service
public class AddEventHandlerService {
	public HandlerURL addEventHandler(HandlerURL handlerURL) {
		validate(handlerURL);
		int id = -1;
		try {
			// An id of -1 means nothing was registered. The log line below runs before that check,
			// so a -1 id is logged too.
			id = RestEventHandlerManager.addEventHandler(handlerURL.getHandlerURL());
			ActionLogger.info("username=" + AAInterceptor.getCurrentUserName() + ",action=addEventHandler, handlerURL="
					+ handlerURL.getHandlerURL() + ", id=" + id);
		} catch (ConsoleStubException e) {
			throw new RestException(ErrorCode.INTERNAL_ERROR);
		}

		if (id == -1)
			throw new RestException(ErrorCode.INTERNAL_ERROR);
		handlerURL.setId(id);
		return handlerURL;
	}

	public void validate(HandlerURL handlerURL) {
		// A null URL gets HANDLER_URL_IS_REQUIRED, while an empty string gets past this check and
		// fails validateURL with INVALID_URL.
		if (handlerURL.getHandlerURL() == null) {
			throw new RestException(ErrorCode.HANDLER_URL_IS_REQUIRED);
		}

		if (!validateURL(handlerURL.getHandlerURL())) {
			throw new RestException(ErrorCode.INVALID_URL);
		}
	}

	private boolean validateURL(String urlStr) {
		boolean flag = false;
		if (urlStr == null || urlStr.length() == 0) {
			return flag;
		}
		final String prefix1 = "http://";
		final String prefix2 = "tcp://";
		if (!urlStr.startsWith(prefix1) && !urlStr.startsWith(prefix2)) {
			return flag;
		}
		if (urlStr.startsWith(prefix2)) {
			urlStr = urlStr.replaceFirst(prefix2, prefix1);
		}
		try {
			URL url = new URL(urlStr);
			flag = true;
		} catch (MalformedURLException e) {
			// malformed URL: flag stays false
		}
		return flag;
	}
}
