/*
 * Acts as a Log4j appender that keeps a bounded history instead of writing events out. append
 * copies each incoming LogEvent into a DcmLogEvent snapshot and adds it to a lock-free queue. It
 * then trims from the head until an atomic counter is back at DEFAULT_BUFFER_SIZE. dumpBuffer
 * walks the queue oldest first, rebuilds a LogEvent from each snapshot through getLogEvent and
 * prints it with the appender's own layout.
 */
package com.intel.console.server.infrastructure;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.core.impl.ThrowableProxy;
import org.apache.logging.log4j.core.time.MutableInstant;
import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.message.ReusableMessage;
import org.apache.logging.log4j.util.ReadOnlyStringMap;
import org.apache.logging.log4j.util.SortedArrayStringMap;
import org.apache.logging.log4j.util.StringMap;

/**
 * Keeps the most recent log events in memory so they can be dumped on demand.
 */
public class CyclicAppender extends AbstractAppender {

    /**
     * Holds the fields of a LogEvent as they were at append time, so the buffer keeps its own
     * values rather than the event object passed to append.
     */
    private static class DcmLogEvent {

        private final String loggerFQCN;
        private final Marker marker;
        private final Level level;
        private final String loggerName;
        private final transient Message message;
        private final MutableInstant instant = new MutableInstant();
        private final transient Throwable thrown;
        private final ThrowableProxy thrownProxy;
        private final ReadOnlyStringMap contextData;
        private final ThreadContext.ContextStack contextStack;
        private final long threadId;
        private final String threadName;
        private final int threadPriority;
        private final Throwable source;
        private final boolean isLocationRequired;
        private final boolean isEndOfBatch;
        private final long nanoTime;

        public DcmLogEvent(LogEvent event) {
            this.loggerFQCN = event.getLoggerFqcn();
            this.marker = event.getMarker();
            this.level = event.getLevel();
            this.loggerName = event.getLoggerName();
            // A ReusableMessage is replaced by its memento, an immutable copy, because the
            // reusable instance is refilled by later log calls and would otherwise show different
            // text at dump time.
            this.message = event.getMessage() instanceof ReusableMessage ? ((ReusableMessage) event.getMessage()).memento() : event.getMessage();
            this.instant.initFrom(event.getInstant());
            this.thrown = event.getThrown();
            this.thrownProxy = event.getThrownProxy();
            this.contextData = event.getContextData();
            this.contextStack = event.getContextStack();
            // When the event asks for location, a Throwable is created here to capture the stack
            // of the thread running append. The caller frame is worked out later in getLogEvent,
            // and only for events that are dumped.
            this.source = event.isIncludeLocation() ? new Throwable() : null;
            this.threadId = event.getThreadId();
            this.threadName = event.getThreadName();
            this.threadPriority = event.getThreadPriority();
            this.isLocationRequired = event.isIncludeLocation();
            this.isEndOfBatch = event.isEndOfBatch();
            this.nanoTime = event.getNanoTime();
        }

        /**
         * Scans the captured stack from the outermost frame inward and returns the frame just
         * outside the outermost occurrence of the logger class. For frames [append...,
         * Logger.info, App.run, main] it returns App.run. It returns null when fqcnOfLogger is
         * null, when the class is absent, or when the match is the outermost frame; index 0 is
         * never examined.
         */
        private static StackTraceElement calcLocation(StackTraceElement[] stackTrace, String fqcnOfLogger) {
            if (fqcnOfLogger == null) {
                return null;
            }
            StackTraceElement last = null;
            for (int i = stackTrace.length - 1; i > 0; i--) {
                final String className = stackTrace[i].getClassName();
                if (fqcnOfLogger.equals(className)) {
                    return last;
                }
                last = stackTrace[i];
            }
            return null;
        }

        public LogEvent getLogEvent() {
            // Each rebuilt event gets its own copy of the stored context data in a fresh
            // SortedArrayStringMap.
            StringMap contextData = new SortedArrayStringMap();
            contextData.putAll(this.contextData);
            Log4jLogEvent.Builder builder = new Log4jLogEvent.Builder();
            LogEvent result = builder
                    .setLoggerName(loggerName)
                    .setMarker(marker)
                    .setLoggerFqcn(loggerFQCN)
                    .setLevel(level)
                    .setMessage(message)
                    .setThrown(thrown)
                    .setThrownProxy(thrownProxy)
                    .setContextData(contextData)
                    .setContextStack(contextStack)
                    .setThreadId(threadId)
                    .setThreadName(threadName)
                    .setThreadPriority(threadPriority)
                    .setInstant(instant)
                    .setNanoTime(nanoTime)
                    .setEndOfBatch(isEndOfBatch)
                    .setIncludeLocation(isLocationRequired)
                    .setSource(source != null ? calcLocation(source.getStackTrace(), loggerFQCN) : null)
                    .build();
            return result;
        }
    }
    
    private static final int DEFAULT_BUFFER_SIZE = 100;
    /**
     * Events in arrival order; the head is the oldest and is the entry polled when trimming.
     */
    private final ConcurrentLinkedQueue<DcmLogEvent> buffer = new ConcurrentLinkedQueue<>();
    /**
     * Count of queued events kept beside the queue. It rises after each add and falls once per
     * poll, so it can briefly lag the queue under concurrent appends.
     */
    private final AtomicInteger queueLength = new AtomicInteger(0);

    public CyclicAppender(String name, Filter filter, Layout<? extends Serializable> layout, final boolean ignoreExceptions) {
        super(name, filter, layout, ignoreExceptions);
    }
    
    /**
     * Prints at most DEFAULT_BUFFER_SIZE events, oldest first. The queue iterator is weakly
     * consistent, so events appended during the dump may or may not appear. Layout bytes are
     * decoded with the platform default charset, and any exception ends the dump and is printed to
     * System.err.
     */
    public synchronized void dumpBuffer(PrintStream ps) {
        try {
            Iterator<DcmLogEvent> it = buffer.iterator();
            for (int i = 0; it.hasNext() && i < DEFAULT_BUFFER_SIZE; i++) {
                LogEvent logEvent = it.next().getLogEvent();
                byte[] bytes = getLayout().toByteArray(logEvent);
                String str = new String(bytes);
                ps.print(str);
            }
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

    @Override
    public void append(LogEvent event) {
        try {
            buffer.add(new DcmLogEvent(event));
            queueLength.incrementAndGet();
            int len;
            // Only the thread whose compareAndSet lowers the count polls, so each decrement
            // removes exactly one head entry even when several threads trim at once. Example: the
            // 101st append lifts the count to 101, one CAS takes it to 100, and the oldest event
            // is polled.
            while ((len = queueLength.get()) > DEFAULT_BUFFER_SIZE) {
                if (queueLength.compareAndSet(len, len - 1)) {
                    buffer.poll();
                };
            }
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }
}
