/*
 * Collects the events gathered under one group key, together with the receivers to notify, the
 * config that governs the group and its creation time. EmailGroupHandler compares that creation
 * time against groupWait.
 */
package com.intel.console.server.event.emailGroup;

import com.intel.console.server.bean.event.EmailReceiverData;
import com.intel.console.server.bean.event.EventData;

import java.util.Date;
import java.util.LinkedList;

public class EmailGroupData{
    LinkedList<EventData> groupData = new LinkedList<>();
    LinkedList<EmailReceiverData> receivers;
    Date timeOfCreate;
    EmailGroupConfig config;
    
    /**
     * Each call appends the event but replaces the receiver list, so the group is mailed to
     * whichever receivers came with its latest event.
     */
    public synchronized void add(EventData eventData, LinkedList<EmailReceiverData> receivers)
    {
        groupData.add(eventData);
        this.receivers = receivers;
    }

    /**
     * Returns the live list, not a copy; unlike add, reads through it take no lock.
     */
    public LinkedList<EventData> getGroupData() {
        return groupData;
    }

    public void setGroupData(LinkedList<EventData> groupData) {
        this.groupData = groupData;
    }

    public Date getTimeOfCreate() {
        return timeOfCreate;
    }

    public void setTimeOfCreate(Date timeOfCreate) {
        this.timeOfCreate = timeOfCreate;
    }

    public EmailGroupConfig getConfig() {
        return config;
    }

    public void setConfig(EmailGroupConfig config) {
        this.config = config;
    }

    public LinkedList<EmailReceiverData> getReceivers() {
        return receivers;
    }

    public void setReceivers(LinkedList<EmailReceiverData> receivers) {
        this.receivers = receivers;
    }
}
