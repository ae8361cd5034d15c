/*
 * Loads one locale's strings from an XML properties resource next to this class and answers key
 * lookups from it. The constructor and setLocale both run loadResource. It tries the most specific
 * file first and moves to a broader one only when a file is absent. A bad format or a read error
 * is logged and ends the search. If nothing loads, the table stays empty and every getString
 * throws MissingResourceException.
 */
package com.intel.console.server.infrastructure.resource;

import com.intel.console.server.infrastructure.AppLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.InvalidPropertiesFormatException;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;

public class XMLResource implements ResourceFeeder {

	protected final String resourceFileName = "StringTable";

	protected Locale currentLocale = Locale.US;

	private Properties stringTable;

	public XMLResource(Locale locale) {
		stringTable = new Properties();
		currentLocale = locale;
		loadResource();
	}

	
	private void loadResource(){
		// Relative names resolve against this class's package through Class.getResourceAsStream.
		String defaultResourceFileName = resourceFileName+".xml";
		String languageResourceFileName = resourceFileName+"_"+currentLocale.getLanguage()+".xml";
		String contryResourceFileName = resourceFileName+"_"+currentLocale.getLanguage()+"_"+currentLocale.getCountry()+".xml";
		// For Locale.CHINA the names tried are StringTable_zh_CN_.xml, StringTable_zh_CN.xml,
		// StringTable_zh.xml and StringTable.xml. An empty variant still leaves the trailing
		// underscore.
		String varResourceFileName = resourceFileName+"_"+currentLocale.getLanguage()+"_"+currentLocale.getCountry()+"_"+currentLocale.getVariant()+".xml";
		// a missing resource yields a null stream, which loadFromXML rejects with a NullPointerException
		try (InputStream in = getClass().getResourceAsStream(varResourceFileName)) {
			stringTable.loadFromXML(in);
		} catch (NullPointerException e1) {
			try (InputStream in1 = getClass().getResourceAsStream(contryResourceFileName)) {
				stringTable.loadFromXML(in1);
			} catch (NullPointerException e2) {
				try (InputStream in2 = getClass().getResourceAsStream(languageResourceFileName)) {
					stringTable.loadFromXML(in2);
				} catch (NullPointerException e3) {
					try (InputStream in3 = getClass().getResourceAsStream(defaultResourceFileName)) {
						stringTable.loadFromXML(in3);
					} catch (NullPointerException e4) {
						String message = String.format("Resource file error, could not find resource file: %1$s"
								, defaultResourceFileName);
						AppLogger.error(message, e4);
					} catch (InvalidPropertiesFormatException e5) {
						String message = String.format("Resource file error, resource file is in bad format: %1$s"
								, defaultResourceFileName);
						AppLogger.error(message, e5);
					} catch (IOException e6) {
						String message = String.format("Resource file error, could not load resource file: %1$s"
								, defaultResourceFileName);
						AppLogger.error(message, e6);
					}
				} catch (InvalidPropertiesFormatException e7) {
					String message = String.format("Resource file error, resource file is in bad format: %1$s"
							, languageResourceFileName);
					AppLogger.error(message, e7);
				} catch (IOException e8) {
					String message = String.format("Resource file error, could not load resource file: %1$s"
							, languageResourceFileName);
					AppLogger.error(message, e8);
				}
			} catch (InvalidPropertiesFormatException e9) {
				String message = String.format("Resource file error, resource file is in bad format: %1$s"
						, contryResourceFileName);
				AppLogger.error(message, e9);
			} catch (IOException e10) {
				String message = String.format("Resource file error, could not load resource file: %1$s"
						, contryResourceFileName);
				AppLogger.error(message, e10);
			}
		} catch (InvalidPropertiesFormatException e11) {
			String message = String.format("Resource file error, resource file is in bad format: %1$s"
					, varResourceFileName);
			AppLogger.error(message, e11);
		} catch (IOException e12) {
			String message = String.format("Resource file error, could not load resource file: %1$s"
					, varResourceFileName);
			AppLogger.error(message, e12);
		}
	}

	@Override
	public String getString(String key) {
		String value = tryGetString(key);
		if (value == null) {
			String msg = String.format("Can't find resource for bundle %1$s, key %2$s", getClass().getName(), key);
			AppLogger.error(msg);
			// ConsoleResource.getMessage catches this exception to retry the key in US.
			throw new MissingResourceException(msg, getClass().getName(), key);
		}
		return value;
	}

	@Override
	public Object getObject(String key) {

		// Every value is a string, so getObject gives the same result as getString and fails the
		// same way.
		return getString(key);
	}

	@Override
	public Locale getLocale() {

		return currentLocale;
	}

	@Override
	public void setLocale(Locale locale) {
		this.currentLocale = locale;
		// loadFromXML adds to the existing table without clearing it, so keys from the earlier
		// locale remain unless the new file redefines them.
		loadResource();
	}

	@Override
	public String tryGetString(String key) {
		// Null for an absent key; no locale fallback happens at this level.
		String value = stringTable.getProperty(key);
		return value;
	}
}
