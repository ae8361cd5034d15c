/*
 * Resolves, once at class load, the directory reports and their templates are read from, and hands
 * it out through two getters.
 */
package com.intel.console.server.report.base;

import com.intel.console.server.infrastructure.AppLogger;

import java.io.File;

public class ReportConfig
{
	private static boolean is_debug = false; 
    private static final String CONFIG_FILE_PROPERTY = "console.config.file";
	private static String REPORT_DIR = null;
	static
	{
		try
		{
			// Errors are logged rather than thrown, so loading the class does not fail; the
			// directory then stays null.
			init();
		}
		catch (Throwable e)
		{
			AppLogger.error("Failed to run ReportConfig.init():"+e, e);
		}
	}
	
	private static void init()
	{
		if(is_debug)
		{
		    REPORT_DIR = "C:\\devuser\\6VSTSNew\\vstsdata\\DCM30\\Main\\console\\dev\\report"+File.separator;
			AppLogger.info("Loading report dir [" + REPORT_DIR + "]");
		    return;
		}
		
		String confPath = System.getProperty(CONFIG_FILE_PROPERTY);
		
		if (confPath != null)
		{
			File configFile = new File(confPath);
			// The report directory sits beside the config file's parent folder: a config at
			// base/conf/file gives base/report/.
			REPORT_DIR = configFile.getParentFile().getParentFile().getAbsolutePath() + File.separator + "report" + File.separator;
		}
		else
		{
			// Without the property, the path is relative to the working directory.
			REPORT_DIR = "." + File.separator + "report" + File.separator;
		}
		AppLogger.info("Loading report dir [" + REPORT_DIR + "]");
	}
	
	public static String getReportTemplateDir()
	{
		return REPORT_DIR + "template" + File.separator;
	}
	
	public static String getReportDir()
	{
		return REPORT_DIR;
	}
}
