/*
 * Looks up localized strings for the calling thread's locale, using US English when the locale is
 * unset and, in the one-argument lookups, when the key is absent in that locale. Each locale's
 * table is built once as an XMLResource on first use and kept in a shared map, and setLocale
 * changes only the current thread and threads it later creates.
 */
package com.intel.console.server.infrastructure.resource;

import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;

public class ConsoleResource {

	protected static Hashtable<Locale, ResourceFeeder> feederTable;

	protected static InheritableThreadLocal<Locale> currThreadLocale;

	static {

		feederTable = new Hashtable<Locale, ResourceFeeder>();

		currThreadLocale = new InheritableThreadLocal<Locale>();

		// This runs once during class initialization, so only that thread and threads it later
		// starts begin with US. Other threads read null until they call setLocale.
		currThreadLocale.set(Locale.US);

	}

	public static String getMessage(String key) {
		Locale thisThreadLocale = currThreadLocale.get();
		if (thisThreadLocale == null) {
			thisThreadLocale = Locale.US;
		}
		try {
			return (getMessage(key, thisThreadLocale));
		} catch (MissingResourceException e) {
			if (thisThreadLocale != Locale.US)
				return getMessage(key, Locale.US);
			else {
				throw e;
			}
		}
	}

	public static String tryGetMessage(String key) {
		Locale thisThreadLocale = currThreadLocale.get();
		if (thisThreadLocale == null) {
			thisThreadLocale = Locale.US;
		}
		String tryMsg = tryGetMessage(key, thisThreadLocale);

		// Null comes back only when the key is missing both in the thread's locale and in US.
		return tryMsg != null || thisThreadLocale == Locale.US ? tryMsg : tryGetMessage(key, Locale.US);
	}

	public static String tryGetMessage(String resourceName, Locale locale) {
		ResourceFeeder rFeeder = feederTable.get(locale);

		if (rFeeder == null) {
			rFeeder = new XMLResource(locale);
			feederTable.put(locale, rFeeder);
		}

		return rFeeder.tryGetString(resourceName);
	}

	public static String getMessage(String resourceName, Locale locale) {


		ResourceFeeder rFeeder = feederTable.get(locale);

		if (rFeeder == null) {
			rFeeder = new XMLResource(locale);
			feederTable.put(locale, rFeeder);
		}

		return (rFeeder.getString(resourceName));
	}

	public static Locale getLocale(){
		return currThreadLocale.get();
	}


	public static void setLocale(Locale locale) {

		Locale newLocale = locale;



		// A zh locale whose country field is HANS or HANT and whose variant displays as CN or TW
		// becomes CHINA or TAIWAN. Any other locale is stored as given.
		if (locale.getLanguage().equalsIgnoreCase("zh")) {
			if (locale.getCountry().equalsIgnoreCase("HANS")) {
				if (locale.getDisplayVariant().equalsIgnoreCase("CN")) {
					newLocale = Locale.CHINA;
				}
			}
			if (locale.getCountry().equalsIgnoreCase("HANT")) {
				if (locale.getDisplayVariant().equalsIgnoreCase("TW")) {
					newLocale = Locale.TAIWAN;
				}
			}
		}

		currThreadLocale.set(newLocale);
	}

}
