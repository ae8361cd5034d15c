/*
 * Remembers, for one event key, the last event allowed through, its config and when it was
 * allowed. EmailSilenceHandler uses this for its repeat-time and life-cycle checks.
 */
package com.intel.console.server.event.emailGroup;

import com.intel.console.server.bean.event.EventData;

import java.util.Date;

public class EmailSendData {
    EventData eventData;

    EmailGroupConfig config;

    Date latestSendTime;

    public EmailSendData() {
    }

    /**
     * Replaces all three fields in one synchronized call and returns this. latestSendTime stays
     * null until the first call, which EmailSilenceHandler treats as never sent.
     */
    public synchronized EmailSendData addData(EmailGroupConfig config, EventData eventData, Date latestSendTime) {
        this.config = config;
        this.eventData = eventData;
        this.latestSendTime = latestSendTime;
        return this;
    }

    public EventData getEventData() {
        return eventData;
    }

    public void setEventData(EventData eventData) {
        this.eventData = eventData;
    }

    public Date getLatestSendTime() {
        return latestSendTime;
    }

    public void setLatestSendTime(Date latestSendTime) {
        this.latestSendTime = latestSendTime;
    }

    public EmailGroupConfig getConfig() {
        return config;
    }

    public void setConfig(EmailGroupConfig config) {
        this.config = config;
    }


}
