package com.intel.console.rest.Infrastructure;

import com.intel.console.server.infrastructure.security.InputFilter;

/**
 * Base for controllers, giving subclasses a sanitizeObj helper that delegates to InputFilter.
 */
public class BaseController {
	
	protected void sanitizeObj(Object obj) {
		InputFilter.sanitizeObj(obj);
	}
	
}
