/*
 * Decides whether to drop an event before grouping, keyed by EmailUtil.getEventDataKey. An event
 * passes when its key is new, when the repeat interval has elapsed since the key last passed, or
 * when its life-cycle status differs from the last passed event. Passing records the event and
 * time in the key's EmailSendData; sending is left to the grouping stage.
 */
package com.intel.console.server.event.emailGroup;

import com.intel.console.server.bean.event.EmailReceiverData;
import com.intel.console.server.bean.event.EventData;

import java.util.Date;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;

public class EmailSilenceHandler {
    ConcurrentHashMap<String, EmailSendData> sendMap = new ConcurrentHashMap<>();

    public boolean isSilenceThisEmail(EmailGroupConfig config, LinkedList<EmailReceiverData> receiver,
            EventData eventData) {
        // true means silenced; each check that passes flips it to false and sets sendBy for the
        // debug log.
        boolean ret = true;
        String sendBy = null;
        String eventKey = EmailUtil.getEventDataKey(eventData);
        EmailSendData sendInfo;
        // Lookup and insert share one lock, so concurrent callers with a new key end up sharing
        // one record.
        synchronized (sendMap) {
            sendInfo = sendMap.get(eventKey);
            if (sendInfo == null) {
                sendBy = "Empty";
                ret = false;
                sendInfo = new EmailSendData();
                sendMap.put(eventKey, sendInfo);
            }
        }
        if (ret) {
            if (isNeedSendByTime(sendInfo, config)) {
                sendBy = "Time";
                ret = false;
            }
        }
        if (ret) {
            if (isNeedSendByLifeCycle(sendInfo, config, eventData)) {
                sendBy = "LifeCycle";
                ret = false;
            }
        }
        if(!ret) {
            EmailUtil.debug(eventData + " is not silenced because sendBy" + sendBy + "---config=" + config);
            // Only passing events update the record, so the repeat interval counts from the last
            // passed event, not the last silenced one.
            sendInfo.addData(config, eventData, new Date());//does not send the email here.
        }else{
            EmailUtil.debug(eventData + " is silenced---config=" + config);
        }

        return ret;
    }

    private boolean isNeedSendByLifeCycle(EmailSendData sendInfo, EmailGroupConfig config, EventData eventData) {
        EventData latestEventData = sendInfo.getEventData();
        if (latestEventData == null) {
            return true;
        }
        // Silenced only when the life-cycle status matches the last passed event.
        if (!EmailUtil.isLifeCycleStatusSame(latestEventData, eventData)) {
            return true;
        }
        return false;
    }

    private boolean isNeedSendByTime(EmailSendData sendInfo, EmailGroupConfig config) {
        Date latestSendTime = sendInfo.getLatestSendTime();
        if (latestSendTime == null) {
            return true;
        }
        long latestTime = latestSendTime.getTime();
        long now = new Date().getTime();
        long span = now - latestTime;
        long interval = EmailUtil.getRepeatInterval(config);
        // Inclusive: with an interval of 3600000 ms, exactly 3600000 ms elapsed passes.
        if (span >= interval) {
            return true;
        } else {
            return false;
        }
    }

    void close() {
    }
}
