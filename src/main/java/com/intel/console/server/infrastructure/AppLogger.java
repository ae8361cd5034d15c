package com.intel.console.server.infrastructure;

import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;

import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.server.UID;
import java.util.Locale;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.LoggerConfig;

/**
 * The class read configuration and init an Logger object, which write Console log
 * into app.log
 *
 */
public class AppLogger {

    private static final String APP_LOGGER_NAME = AppLogger.class.getName();
    private static final String LOG_FILE_NAME =
        "." + File.separator + "logs" + File.separator + "app.log";
    private static final int LOG_FILE_BACKUP_NUMBER = 2;

    // logger the app log
    private static LoggerFactory.WrapperedLogger wrappedLogger;
    // appender for app logger
    private static CyclicAppender cyclicAppender;

    static {
        // initialize logger when first invoked
        try {
            // On a failure here the plain Log4j logger of the same name takes over, and the
            // failure is logged through it.
            initLogger();
        } catch (Exception e) {
            wrappedLogger = LoggerFactory.WrapperedLogger.create(APP_LOGGER_NAME);
            error("AppLogger initialization failed", e);
        }
    }

    // read configuration file to init logger
    private static void initLogger() {
        long logFileMaxSize =
            Long.parseLong(Configuration.getProperty(InternalProperty.APP_LOG_MAX_SIZE.name()));
        // The configured size in MB is split across the active file and its two backups. For
        // example, 3 MB gives 1048576 bytes per file.
        logFileMaxSize =
            logFileMaxSize * 1024L * 1024L / (AppLogger.LOG_FILE_BACKUP_NUMBER + 1);
        String logFileMaxSizeString = String.valueOf(logFileMaxSize);
        String appLogLevelString =
            Configuration.getProperty(InternalProperty.APP_LOG_LEVEL.name()).toUpperCase(
                Locale.US);
        Level appLogLevel = Level.getLevel(appLogLevelString);
        // This is the fallback name used in the pattern when the local host cannot be resolved.
        String machine = "default";
        InetAddress i = null;
        try {
            i = InetAddress.getLocalHost();
            machine = i.getHostName();
        } catch (UnknownHostException e) {
            DebugServices.printException(e);
        }
        // The UID is created once per JVM load. It is put into the pattern so that lines from
        // different process runs can be told apart.
        UID uid = new UID();
        wrappedLogger =
            LoggerFactory.createLogger(APP_LOGGER_NAME, LOG_FILE_NAME, appLogLevel, 
                logFileMaxSizeString, LOG_FILE_BACKUP_NUMBER,
                machine + "," + uid + ",%t,%C,%M," + "%d,%p,%m%n", true);

        // The CyclicAppender is looked up through the current Log4j context after createLogger has
        // registered the logger. It stays null when no such appender is attached.
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        org.apache.logging.log4j.core.config.Configuration config = ctx.getConfiguration();
        LoggerConfig loggerConfig = config.getLoggerConfig(APP_LOGGER_NAME);
        cyclicAppender =
            (CyclicAppender) loggerConfig.getAppenders().values().stream()
                .filter(ap -> ap instanceof CyclicAppender).findFirst().orElse(null);
    }

    /**
     * Logger at debug level by pass logger name, message object and throwable
     * 
     * @param msg Object log by logger
     */
    public static void debug(Object msg) {
        wrappedLogger.logIfEnabled(APP_LOGGER_NAME, Level.DEBUG, null, msg, null);
    }

    /**
     * Logger at error level by pass logger name, message object and throwable
     * 
     * @param msg Object log by logger
     */
    public static void error(Object msg) {
        wrappedLogger.logIfEnabled(APP_LOGGER_NAME, Level.ERROR, null, msg, null);
    }
    
    /**
     * Logger at error level by pass logger name, message object and throwable
     * 
     * @param msg Object log by logger
     * @param t Exception
     */
    public static void error(String msg, Throwable t) {
        // The throwable goes into the message text through dumpException, not into Log4j's
        // throwable argument.
        wrappedLogger.logIfEnabled(APP_LOGGER_NAME, Level.ERROR, null, DebugServices.dumpException(t, msg), (Throwable) null);
    }
    

    /**
     * Logger at info level by pass logger name, message object and throwable
     * 
     * @param msg Object log by logger
     */
    public static void info(Object msg) {
        wrappedLogger.logIfEnabled(APP_LOGGER_NAME, Level.INFO, null, msg, null);
    }

    /**
     * Logger at trace level by pass logger name, message object and throwable
     * 
     * @param msg Object log by logger
     */
    public static void trace(Object msg) {
        wrappedLogger.logIfEnabled(APP_LOGGER_NAME, Level.TRACE, null, msg, null);
    }

    /**
     * Logger at warn level by pass logger name, message object and throwable
     * 
     * @param msg Object log by logger
     */
    public static void warn(Object msg) {
        wrappedLogger.logIfEnabled(APP_LOGGER_NAME, Level.WARN, null, msg, null);
    }
    
    /**
     * Logger at warn level by pass logger name, message object and throwable
     *
     * @param msg Object log by logger
     * @param t Exception
     */
    public static void warn(String msg, Throwable t) 
    {
        wrappedLogger.logIfEnabled(APP_LOGGER_NAME, Level.WARN, null, DebugServices.dumpException(t, msg), (Throwable) null);
    }

    private AppLogger() {
    }

    // Send output to the output stream provided
    static synchronized void dumpLogs(PrintStream ps) {
        // This does nothing when initialization found no CyclicAppender.
        if (cyclicAppender != null) {
            cyclicAppender.dumpBuffer(ps);
        }
    }
}
