/*
 * Thread that handles its own uncaught throwables. Each one is stored on the thread, logged and
 * passed on to the thread group, and it also sets a failure flag shared by all instances. safeJoin
 * waits as join does, then rethrows any stored throwable in a wrapper.
 */
package com.intel.console.server.infrastructure;

import java.util.concurrent.atomic.AtomicBoolean;

public class ConsoleThread extends Thread implements Thread.UncaughtExceptionHandler {

    public ConsoleThread() {
        super();
        // Every constructor registers this object as its own handler, and uncaughtException
        // depends on that to record failures.
        this.setUncaughtExceptionHandler(this);
    }

    public ConsoleThread(Runnable target) {
        super(target);
        this.setUncaughtExceptionHandler(this);
    }

    public ConsoleThread(String name) {
        super(name);
        this.setUncaughtExceptionHandler(this);
    }

    public ConsoleThread(ThreadGroup group, Runnable target) {
        super(group, target);
        this.setUncaughtExceptionHandler(this);
    }

    public ConsoleThread(ThreadGroup group, String name) {
        super(group, name);
        this.setUncaughtExceptionHandler(this);
    }

    public ConsoleThread(Runnable target, String name) {
        super(target, name);
        this.setUncaughtExceptionHandler(this);
    }

    public ConsoleThread(ThreadGroup group, Runnable target, String name) {
        super(group, target, name);
        this.setUncaughtExceptionHandler(this);
    }

    protected Throwable uncaughtException = null;
    protected static AtomicBoolean foundFailureFlag = new AtomicBoolean(false);

    public void safeJoin() throws InterruptedException, ConsoleUncaughtException {
        super.join();
        if(uncaughtException != null) throw new ConsoleUncaughtException(uncaughtException);
    }

    public void safeJoin(long millis) throws InterruptedException, ConsoleUncaughtException {
        super.join(millis);
        // A timed join can return while the thread is still running, so returning without an
        // exception does not mean the work succeeded.
        if(uncaughtException != null) throw new ConsoleUncaughtException(uncaughtException);
    }

    public void safeJoin(long millis, int nanos) throws InterruptedException, ConsoleUncaughtException {
        super.join(millis, nanos);
        if(uncaughtException != null) throw new ConsoleUncaughtException(uncaughtException);
    }

    /**
     * The class is private, so callers outside this class can catch it only as Exception.
     */
    private static class ConsoleUncaughtException extends Exception {
        private static final long serialVersionUID = -801326003275739225L;

        public ConsoleUncaughtException(Throwable throwable) {
            super(throwable);
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        foundFailureFlag.set(true);
        uncaughtException = e;
        AppLogger.error(DebugServices.dumpException(e));
        // The group still receives the throwable. By default it passes it to the parent group or
        // the default handler, or prints a stack trace to System.err.
        this.getThreadGroup().uncaughtException(t, e);
    }

    public Throwable getUncaughtException() {
        return uncaughtException;
    }

    public static boolean getAndResetFoundFailureFlag() {
        // Reads and clears the flag in one atomic step, so of several racing callers only one sees
        // a given setting of the flag.
        return foundFailureFlag.getAndSet(false);
    }
}
