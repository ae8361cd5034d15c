/*
 * Batches events into timed groups per key and mails each group once its wait has passed. addEmail
 * files an event under the key EmailUtil derives, starting a new group when none exists or the old
 * one is already due. A checker thread, started by the first addEmail, repeatedly calls
 * checkEmailGroup, which moves due groups out of groupMap and mails them. The groupMap lock guards
 * both groupMap and sendListCache, and mailing happens after that lock is released.
 */
package com.intel.console.server.event.emailGroup;

import com.intel.console.server.bean.event.EmailReceiverData;
import com.intel.console.server.bean.event.EventData;
import com.intel.console.server.infrastructure.AppLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class EmailGroupHandler {
    /**
     * Starts true so the first addEmail starts the checker; close sets it back to true, ending the
     * loop after the current pass or sleep.
     */
    volatile boolean isStop = true;
    volatile Thread threadChecker = null;
    /**
     * Caps the idle sleep at 5 minutes (300000 ms).
     */
    static long minCheckerSpanMax = 5 * 60 * 1000;
    /**
     * Sleep used when no group is pending; each addEmail overwrites it with that call's wait,
     * capped at the maximum.
     */
    volatile long minCheckerSpan = minCheckerSpanMax;
    /**
     * Overwritten by each addEmail and read only for the checker thread's name.
     */
    int ownerId;

    HashMap<String, EmailGroupData> groupMap = new HashMap<>();
    /**
     * Holds groups found due inside addEmail; they are mailed by the next checkEmailGroup pass,
     * not by addEmail.
     */
    ArrayList<EmailGroupData> sendListCache = new ArrayList<>();

    public void addEmail(EmailGroupConfig config, LinkedList<EmailReceiverData> receivers, EventData eventData)
            throws CloneNotSupportedException {
        String emailGroupKey = EmailUtil.getEmailGroupKey(config, eventData);
        ownerId = config.getOwnerId();
        Date now = new Date();
        synchronized (groupMap) {

            EmailGroupData data = groupMap.get(emailGroupKey);
            if (data == null) {
                data = createNewGroup(config, emailGroupKey);
                EmailUtil.debug(eventData + " is added into new group1[" + emailGroupKey + "]---config=" + data.getConfig());
                data.add(eventData, receivers);
            } else {
                // A due group the checker has not yet collected is queued for sending, and the
                // event starts a fresh group under the same key instead of joining a batch whose
                // wait is over.
                if (isNeedSend(data, now)) {
                    sendListCache.add(data);

                    groupMap.remove(emailGroupKey);
                    data = createNewGroup(config, emailGroupKey);
                    EmailUtil.debug(eventData + " is added into new group2[" + emailGroupKey + "]---config=" + data.getConfig());
                    data.add(eventData, receivers);
                } else {
                    EmailUtil.debug(eventData + " is added into old group[" + emailGroupKey + "]---config=" + data.getConfig());
                    data.add(eventData, receivers);
                }
            }
        }
        // Converts to milliseconds: a 60 s wait sets minCheckerSpan to 60000, while 600 s is
        // capped to 300000.
        updateMinCheckerSpan(config.getGroupWait() * 1000);
        startThreadIfNeed();
    }

    /**
     * Callers must hold the groupMap lock because this writes groupMap; the creation time set here
     * starts the group's wait.
     */
    private EmailGroupData createNewGroup(EmailGroupConfig config, String emailGroupKey) {
        EmailGroupData data = new EmailGroupData();
        data.setConfig(config);
        data.setTimeOfCreate(new Date());
        groupMap.put(emailGroupKey, data);
        return data;
    }

    private void updateMinCheckerSpan(long newGroupWait) {
        minCheckerSpan = Math.min(minCheckerSpanMax, newGroupWait);
    }

    public void close() {
        isStop = true;
    }

    /**
     * Synchronized so concurrent addEmail calls start at most one checker; while a closed checker
     * is still running, threadChecker is non-null and no new one starts.
     */
    private synchronized void startThreadIfNeed() {
        if (isStop && threadChecker == null) {
            isStop = false;
            start();
        }
    }

    /**
     * Starts a checker unconditionally; startThreadIfNeed is the guarded path.
     */
    public void start() {
        class ThreadEmailGroupChecker extends Thread {

            public void run() {
                Thread.currentThread().setName("ThreadEmailGroupChecker-ownerId=" + ownerId);
                while (!isStop) {
                    try {
                        long miliSeconds = minCheckerSpan;

                        AppLogger.info("ThreadEmailGroupChecker.checkEmailGroup() started! minCheckerSpan=" + minCheckerSpan);
                        Date begin = new Date();
                        long nextCheckTime = checkEmailGroup();
                        Date end = new Date();
                        long span = end.getTime() - begin.getTime();
                        AppLogger.info(
                                "ThreadEmailGroupChecker.checkEmailGroup() stoped successfully!--timeConsumed=" + span);
                        if (isStop) {
                            break;
                        }
                        long sleep = 0;
                        // With pending groups it sleeps until the earliest is due, e.g. 10000 ms
                        // ahead sleeps 10000, or 0 if already past. With none it sleeps
                        // minCheckerSpan minus the pass time, e.g. 300000 − 120 = 299880.
                        if (nextCheckTime >= 0) {
                            sleep = nextCheckTime - end.getTime() >= 0 ? nextCheckTime - end.getTime() : sleep;
                        } else {
                            sleep = miliSeconds - span;
                        }
                        if (sleep > 0) {
                            AppLogger.info("ThreadEmailGroupChecker.checkEmailGroup()--------sleep(" + sleep + ")!");
                            Thread.sleep(sleep);
                        }

                    } catch (Throwable e) {
                        AppLogger.error("ThreadEmailGroupChecker.checkEmailGroup() failed: exception:" + e, e);
                    }
                }
                // Clearing this lets startThreadIfNeed start a new checker after this one exits.
                threadChecker = null;
            }
        }
        ThreadEmailGroupChecker hb = new ThreadEmailGroupChecker();
        hb.start();
        this.threadChecker = hb;
    }

    /**
     *
     * @return, >=0 means the time to check next
     *          <0 means there is no need to check next
     */
    public long checkEmailGroup() {
        // Stays -1 when no group remains pending, which tells the loop to fall back to
        // minCheckerSpan.
        long ret = -1;
        ArrayList<EmailGroupData> sendList = new ArrayList<>();
        Date now = new Date();
        // Cached and newly due groups move into the local sendList under the lock, so the slow
        // sending below does not block addEmail.
        synchronized (groupMap) {
            sendList.addAll(sendListCache);
            sendListCache.clear();
            Iterator<Map.Entry<String, EmailGroupData>> it = groupMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, EmailGroupData> item = it.next();
                EmailGroupData one = item.getValue();
                if (isNeedSend(one, now)) {
                    sendList.add(one);
                    it.remove();
                } else {
                    // Due time is creation plus groupWait in ms; ret keeps the earliest, e.g.
                    // groups due at 5000 and 3000 yield 3000.
                    long tmp = one.getTimeOfCreate().getTime() + one.getConfig().getGroupWait() * 1000;
                    if (ret < 0) {
                        ret = tmp;
                    } else {
                        ret = tmp < ret ? tmp : ret;
                    }
                }
            }
        }
        EmailUtil.debug("checkEmailGroup():sendList.size=" + sendList.size() + "---minCheckerSpan=" + minCheckerSpan);
        for (EmailGroupData data : sendList) {
            sendEmail(data);
        }
        return ret;
    }

    /**
     * For each receiver, filters the group's events with EmailUtil.isNeedSend and sends one email
     * of the matches. The shared list is cleared before the next receiver, and EmailSender skips
     * empty lists.
     */
    private void sendEmail(EmailGroupData data) {
        LinkedList<EmailReceiverData> receivers = data.getReceivers();
        EmailGroupConfig config = data.getConfig();
        LinkedList<EventData> eventDatas = data.getGroupData();
        LinkedList<EventData> eventDatasToSend = new LinkedList<>();
        for (EmailReceiverData receiver : receivers) {
            for (EventData eventData : eventDatas) {
                if (EmailUtil.isNeedSend(config.getOwnerId(), receiver, eventData)) {
                    eventDatasToSend.add(eventData);
                }
            }
            EmailUtil.debug("---Events will be send!config=" + config + ";eventDatasToSend="
                    + EmailUtil.getEventsInfo(eventDatasToSend) + "---");
            EmailSender.sendEmail(config, receiver, eventDatasToSend);
            eventDatasToSend.clear();
        }
    }

    /**
     * Due once the time since creation reaches groupWait, inclusive: with groupWait 300, exactly
     * 300000 ms elapsed returns true.
     */
    private boolean isNeedSend(EmailGroupData one, Date nowDate) {
        Date timeOfCreate = one.getTimeOfCreate();
        long latestTime = timeOfCreate.getTime();
        long now = nowDate.getTime();
        long span = now - latestTime;
        long interval = one.getConfig().getGroupWait() * 1000;
        if (span >= interval) {
            return true;
        } else {
            return false;
        }
    }
}
