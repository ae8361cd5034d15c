/*
 * Background thread that, every five minutes, lists all nodes and enclosures, reads each one's
 * warranty expiration custom attribute and sends a WARNING event when that date falls within the
 * configured notice period. run waits on the object's monitor, and end clears the running flag and
 * wakes it, so a stop request is honoured at the next wait or before the next entity. A per-entity
 * timestamp map, touched only from this thread, throttles repeat notices to at most one per day.
 */
package com.intel.console.server.inventory;

import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.dcModeling.CustomAttributeHandler;
import com.intel.console.server.event.CustomizedPredefinedEventType;
import com.intel.console.server.event.EventReqHandler;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.ConsoleThread;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.intf.plugin.helpers.SeverityLevel;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class WarrantyExpirationCheckerTask extends ConsoleThread {

    /**
     * Volatile so that the flag cleared by end on another thread is seen by the loop and by
     * checkEntityWarrenty.
     */
    private volatile boolean running = true;

    private static final Duration WARRANTY_EXPIRATION_CHECK_INTERVAL = Duration.ofMinutes(5);
    private static final Duration MIN_NOTIFY_INTERVAL = Duration.ofDays(1);

    private static final SimpleDateFormat DATE_FORMAT =
        new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Maps an entity id to the System.nanoTime of its last notice; nanoTime is used because it
     * does not jump when the wall clock is changed.
     */
    private final HashMap<Integer, Long> lastNotifyNanoSecondsMap = new HashMap<>();

    @Override
    public void run() {
        Thread.currentThread().setName("Console Warranty Expiration Checker");
        while (running) {
            try {
                synchronized (this) {
                    try {
                        // The timed wait doubles as the check interval; notifyAll in end cuts it
                        // short, and running is tested again afterwards so no check starts after a
                        // stop.
                        wait(WARRANTY_EXPIRATION_CHECK_INTERVAL.toMillis());
                    } catch (InterruptedException ex) {
                        // break 'wait' if interrupted
                    }
                }
                if (running) {
                    checkWarranty();
                }
            } catch (Exception ex) {
                // Any failure, including ConsoleStubException from enumeration, is logged and the
                // loop carries on to the next interval.
                AppLogger.warn("Exception in warranty expiration check: " + ex.getMessage(), ex);
            }
        }
        Thread.currentThread().setName("Console Warranty Expiration Checker - Ended");
    }

    private void checkWarranty() throws ConsoleStubException {
        HashMap<Integer, Long> newLastNotifyNanoSecondsMap = new HashMap<>();
        checkEntityWarrenty(DcmStub.enumerateEntitiesRecursively(-1, EntityType.NODE),
                newLastNotifyNanoSecondsMap);
        checkEntityWarrenty(DcmStub.enumerateEntitiesRecursively(-1, EntityType.ENCLOSURE),
                newLastNotifyNanoSecondsMap);
        // replace the lastMap with new map, which has all removed the non-existed nodes.
        lastNotifyNanoSecondsMap.clear();
        lastNotifyNanoSecondsMap.putAll(newLastNotifyNanoSecondsMap);
    }

    private void checkEntityWarrenty(int[] entityIds,
            HashMap<Integer, Long> newLastNotifyNanoSecondsMap) {
        // The notice period is reread from configuration once per entity type in each cycle, so a
        // change takes effect within one interval; now is wall-clock time because it is compared
        // with a Date.
        long notifyPeriodMs = getNotifyPeriodMs();
        long now = System.currentTimeMillis();
        // Holds one day in nanoseconds, matching the nanoTime difference it is compared with.
        long minNotifyIntervalMs = MIN_NOTIFY_INTERVAL.toNanos();

        for (int entityId : entityIds) {
            // If one entity throws an exception, the check continues with the other entities.
            // The loop stops as soon as the task has been requested to stop.
            if (!running) {
                return;
            }

            try {
                long currentNanoSeconds = System.nanoTime();
                Long lastNotifyNanoSeconds = lastNotifyNanoSecondsMap.get(entityId);
                if (lastNotifyNanoSeconds != null) {
                    // Carrying the previous timestamp over keeps the throttle in place for
                    // entities that are skipped or not notified this cycle.
                    newLastNotifyNanoSecondsMap.put(entityId, lastNotifyNanoSeconds);
                }

                // Skipping the case below:
                // Entity has been notified within the minimal notifying interval.
                if (lastNotifyNanoSeconds != null
                        && currentNanoSeconds - lastNotifyNanoSeconds < minNotifyIntervalMs) {
                    continue;
                }

                Map<Integer, Object> customAttrValueMap =
                        DcmStub.getEntityCustomAttributes(entityId);
                // A value of another type raises ClassCastException, which the catch below
                // handles, so only this entity is skipped.
                Date warranty = (Date) customAttrValueMap
                        .get(CustomAttributeHandler.getWarrantyExpireAttrId());

                // It is harmless to have a null warranty. Skip but continue check.
                if (warranty == null) {
                    continue;
                }

                long remainingMs = warranty.getTime() - now;
                // Already expired warranties have negative remaining time and are notified too.
                // Example: with the default 30-day period, a warranty 10 days away is notified now
                // and again no sooner than one day later, giving daily notices.
                if (remainingMs <= notifyPeriodMs) {
                    String msg = String.format("Warranty expire notice: %s",
                            DATE_FORMAT.format(warranty));
                    EventReqHandler.sendPredefinedEvent(entityId,
                            CustomizedPredefinedEventType.WARRANTY_EXPIRATION.toString(),
                            SeverityLevel.WARNING,
                            CustomizedPredefinedEventType.WARRANTY_EXPIRATION.get_value(),
                            new Date(), msg, true);
                    newLastNotifyNanoSecondsMap.put(entityId, currentNanoSeconds);
                }
            } catch (Exception ex) {
                AppLogger.warn(String
                        .format("Exception in warranty expiration check for entity %d: %s",
                                entityId, ex.getMessage()), ex);
            }
        }
    }

    /**
     * Defaults to 30 days when the warranty_notice_period setting is missing, cannot be parsed or
     * its lookup fails; the stored value is read as a count of days.
     */
    private long getNotifyPeriodMs() {
        Duration notifyDays = Duration.ofDays(30);
        try {
            notifyDays = Duration.ofDays(Long.parseLong(DatabaseAccess.getInstance()
                    .getConfiguration(0, "warranty_notice_period")));
        } catch (Exception e) {
            AppLogger.warn("Exception in getting warranty_notice_period" + e.getMessage(), e);
        }
        return notifyDays.toMillis();
    }

    public void end() {
        running = false;
        // notifyAll must be called while holding the monitor or IllegalMonitorStateException is
        // thrown; clearing running first ensures the woken loop sees the stop.
        synchronized (this) {
            notifyAll();
        }
    }
}
