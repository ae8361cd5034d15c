/*
 * Runs the full prediction batch once a day at a configured HH:mm time, using a java.util.Timer.
 * init computes the next occurrence and schedules a TimerTask at a fixed 24-hour rate. Each firing
 * hands the work to a new DcmThread, so the timer thread returns at once. A shared AtomicInteger
 * counts runs in progress, and a value of -1 stops new runs from starting. close cancels the timer
 * and uses the task that init creates, so init must be called first.
 */
package com.intel.console.server.sustainability.predict;

import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.dcm.global.DcmThread;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class PredictScheduler {
    static PredictScheduler instance = null;

    private static final String    TIMER_THREAD_NAME = "DCM sustainability predictor online training";
    /**
     * Created with the instance, and its single thread runs every firing of the task.
     */
    private Timer             timer             = new Timer(TIMER_THREAD_NAME);
    private PredictTimerTask  timerTask;

    // Make sure that there is 1. only one instance of this class, 2. the initialization is complete and ordered
    public static synchronized PredictScheduler getInstance() {
        if (instance == null) {
            instance = new PredictScheduler();
        }
        return instance;
    }

    private PredictScheduler() {
    }

    // schedules the daily training at the configured hour (HH:mm)
    public synchronized void init() throws ConsoleDbException, ConsoleSecurityException {
        AppLogger.info("init PredictScheduler...");
        // The value must look like "02:30", which gives hour 2 and minute 30. A value without a
        // colon or with non-numeric parts throws out of init.
        String hour = Configuration.getProperty(InternalProperty.SUSTAINABILITY_TRAINING_HOUR.name());
        String[] time = hour.split(":");
        int taskHour = Integer.parseInt(time[0]);
        int taskMinute = Integer.parseInt(time[1]);

        Calendar taskStart = Calendar.getInstance();
        taskStart.set(Calendar.HOUR_OF_DAY, taskHour);
        taskStart.set(Calendar.MINUTE, taskMinute);
        taskStart.set(Calendar.SECOND, 0);
        taskStart.set(Calendar.MILLISECOND, 0);
        //if the time already passed, add one day for the time
        Calendar now = Calendar.getInstance();
        // If today's time has already passed, the first run is tomorrow. For example, 02:30
        // configured at 09:00 first fires at 02:30 the next day.
        if (taskStart.before(now)) {
            taskStart.add(Calendar.HOUR_OF_DAY, 24);
        }

        timerTask = new PredictTimerTask(runningTasks);
        // 86400000 ms is 24 hours. At a fixed rate, firings that were delayed are run back to back
        // to catch up.
        timer.scheduleAtFixedRate(timerTask, taskStart.getTime(), 86400000L);
        AppLogger.info("init PredictScheduler done.");
    }

    // close the scheduler
    public synchronized void close() {
        AppLogger.info("close PredictScheduler...");
        // Cancelling stops future firings; a training thread already started keeps running to the
        // end.
        timer.cancel();
        timerTask.cancel();
        AppLogger.info("PredictScheduler closed.");
    }

    /**
     * Shared with the task as the count of in-progress runs; its monitor also serves for wait and
     * notify.
     */
    private AtomicInteger runningTasks = new AtomicInteger(0);

    class PredictTimerTask extends TimerTask implements Cloneable {
        private static final String CLEANUP_THREAD_NAME = "DCM sustainability online training thread";

        private AtomicInteger runningTasks;
        private DcmThread cleanupThread;

        PredictTimerTask(AtomicInteger runningTasks) {
            this.runningTasks = runningTasks;
        }

        class PredictTimerThread implements Runnable {

            @Override
            public void run() {
                // The -1 check and the increment happen under one monitor, so no run can start
                // between them.
                synchronized (runningTasks) {
                    if (runningTasks.get() == -1) {
                        // -1 means no further executions should run
                        return;
                    }
                    runningTasks.incrementAndGet();
                }
                try {
                    PredictManager.getInstance().runTrainingAndPredict();
                } catch (Throwable t) {
                    t.printStackTrace();
                    String errmsg = "Schedule PredictManager.runTrainingAndPredict() failed with exception:" + t;
                    AppLogger.error(errmsg, t);
                } finally {
                    synchronized (runningTasks) {
                        // Waiters are woken only when the last in-progress run finishes.
                        if (runningTasks.decrementAndGet() == 0) {
                            runningTasks.notifyAll();
                        }
                    }
                }
            }
        }

        @Override
        public void run() {
            // This renames the Timer's own thread, which is the thread that runs TimerTask.run.
            Thread.currentThread().setName(this.getClass().getSimpleName());
            PredictTimerThread cleaner = new PredictTimerThread();
            // Replaced on every firing, so join waits only for the thread started most recently.
            cleanupThread = new DcmThread(cleaner, CLEANUP_THREAD_NAME);
            cleanupThread.start();
        }

        /**
         * Enter untimed, unbounded wait until cleanup thread is done.
         */
        public void join() {
            try {
                // Blocks until that thread ends; an interrupt is printed and join returns early.
                cleanupThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            // Object.clone gives a shallow copy that shares the same runningTasks counter.
            return super.clone();
        }
    }
}
