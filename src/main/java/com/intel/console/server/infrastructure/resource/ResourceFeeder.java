/*
 * Locale-bound string source; ConsoleResource keeps one instance per locale.
 */
package com.intel.console.server.infrastructure.resource;

import java.util.Locale;

interface ResourceFeeder {
	String getString(String key);

	String tryGetString(String key);

	
	Object getObject(String key);


	Locale getLocale();

	void setLocale(Locale locale);

}
