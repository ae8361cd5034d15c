/*
 * Builds or rebuilds a named Log4j 2 logger at runtime by editing the active configuration. A
 * size-rolled file appender is always recreated, and a second appender is created, restarted or
 * stopped according to a flag. Both appenders are attached to the logger's own LoggerConfig, which
 * is made if absent. Appender names derive from the logger name, so repeated calls for one logger
 * replace its file appender rather than adding another. The result wraps the logger fetched from
 * LogManager after updateLoggers has applied the changes.
 */
package com.intel.console.server.infrastructure;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.RolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.spi.AbstractLogger;
import org.apache.logging.log4j.spi.ExtendedLoggerWrapper;

public class LoggerFactory {
	/**
	 * Delegating wrapper with no behaviour of its own; it exposes the extended logger API over the
	 * logger that LogManager returns.
	 */
	static class WrapperedLogger extends ExtendedLoggerWrapper {

		private WrapperedLogger(Logger wrapped) {
			// The cast requires the Log4j logger implementation to extend AbstractLogger; any
			// other implementation makes construction throw ClassCastException.
			super((AbstractLogger) wrapped, wrapped.getName(), wrapped.getMessageFactory());
		}

		public static WrapperedLogger create(String loggerName) {
			Logger wrapped = LogManager.getLogger(loggerName);
			return new WrapperedLogger(wrapped);
		}

		private static final long serialVersionUID = 2432804747990159L;
	}

	private LoggerFactory() {

	}

	/*
	 * Creates (or reconfigures) a logger writing to a size-rolled file and,
	 * optionally, to an in-memory cyclic buffer appender.
	 */
	public static WrapperedLogger createLogger(final String loggerName,
													final String logFileName, Level logLevel, String logMaxFileSize,
													int logFileBackupNumber, String logLayoutPattern,
													boolean createCyclicAppender) {
		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		Configuration config = ctx.getConfiguration();

		PatternLayout layout = PatternLayout.newBuilder().withPattern(logLayoutPattern).build();
		String rollingFileAppenderName = loggerName + "_rollingFile";
		String cyclicAppenderName = loggerName + "_logBuffer";

		// An appender left by an earlier call for this logger is stopped before its replacement is
		// built, so only the new one goes on writing to the file.
		Appender rollingAppender = config.getAppender(rollingFileAppenderName);
		if (rollingAppender != null) {
			rollingAppender.stop();
		}

		SizeBasedTriggeringPolicy policy = SizeBasedTriggeringPolicy.createPolicy(logMaxFileSize);
		// The max count is passed as a string; for example, logFileBackupNumber 5 becomes "5", and
		// with the file pattern below the rolled files are named logFileName.1 to logFileName.5.
		RolloverStrategy strategy = DefaultRolloverStrategy.newBuilder().withConfig(config).withMax("" + logFileBackupNumber)
						.build();

		rollingAppender = RollingFileAppender.newBuilder().withName(rollingFileAppenderName).withFileName(logFileName)
								.withFilePattern(logFileName + ".%i").withLayout(layout).withPolicy(policy)
								.setConfiguration(config).withStrategy(strategy).withImmediateFlush(true) // flush after
																											// each log
								.build();
		rollingAppender.start();
		config.addAppender(rollingAppender);

		Appender cyclicAppender = config.getAppender(cyclicAppenderName);
		// An existing cyclic appender is reused, and restarted if it was stopped; a new one is
		// created only when none is registered under this name.
		if (createCyclicAppender && cyclicAppender == null) {
			cyclicAppender = new CyclicAppender(cyclicAppenderName,
							null,
							layout,
							true); // ignoreException
			config.addAppender(cyclicAppender);
			cyclicAppender.start();
		} else if (createCyclicAppender && !cyclicAppender.isStarted()) {
			cyclicAppender.start();
		}

		AppenderRef refTraceRollingAppender = AppenderRef.createAppenderRef(rollingFileAppenderName, Level.TRACE, null);
		AppenderRef refCyclicAppender = AppenderRef.createAppenderRef(cyclicAppenderName, Level.TRACE, null);

		AppenderRef[] refs = new AppenderRef[] { refTraceRollingAppender, refCyclicAppender };

		LoggerConfig loggerConfig = config.getLoggerConfig(loggerName); // look for local configure first
		// getLoggerConfig falls back to the nearest ancestor, such as the root, when no exact
		// entry exists, so the name check keeps this branch from editing a parent's config.
		if (loggerConfig != null && loggerConfig.getName().equals(loggerName)) {
			loggerConfig.removeAppender(rollingFileAppenderName);
			// The reference level logLevel filters what reaches the file, while the cyclic
			// appender always receives TRACE and above.
			loggerConfig.addAppender(rollingAppender, logLevel, null); // replace Appender with our processor level and
																		// Filter
			if (createCyclicAppender) {
				loggerConfig.removeAppender(cyclicAppenderName);
				loggerConfig.addAppender(cyclicAppender, Level.TRACE, null);
			}
		} else {
			// The new config is created at TRACE with additivity "true", so events also pass on to
			// the appenders of parent loggers.
			loggerConfig = LoggerConfig.createLogger(false, Level.TRACE, loggerName, "true", refs, null, config, null);
			loggerConfig.addAppender(rollingAppender, logLevel, null);
			if (createCyclicAppender)
				loggerConfig.addAppender(cyclicAppender, Level.TRACE, null);
			config.addLogger(loggerName, loggerConfig);
		}

		// When the flag is false, a cyclic appender left by an earlier call is stopped and
		// detached from this logger.
		if (!createCyclicAppender && cyclicAppender != null) {
			cyclicAppender.stop();
			loggerConfig.removeAppender(cyclicAppenderName);
		}

		// Pushes the edited configuration to existing Logger instances; without this step they
		// would keep their old appenders.
		ctx.updateLoggers();

		return WrapperedLogger.create(loggerName);
	}
}
