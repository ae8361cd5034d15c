/*
 * Keeps one EmailOwnerGroup per owner and hands each grouped event email to that owner's group.
 * Groups are created on first use under a lock on the map and are never removed; close closes
 * every group. Any exception while adding is logged as a warning and the email is dropped.
 */
package com.intel.console.server.event;

import com.intel.console.server.bean.event.EmailReceiverData;
import com.intel.console.server.bean.event.EventData;
import com.intel.console.server.event.emailGroup.EmailGroupConfig;
import com.intel.console.server.event.emailGroup.EmailOwnerGroup;
import com.intel.console.server.event.emailGroup.EmailUtil;
import com.intel.console.server.infrastructure.AppLogger;

import java.util.HashMap;
import java.util.LinkedList;

public class EmailProcessorGroupSilence
{
    static private EmailProcessorGroupSilence instacne = new EmailProcessorGroupSilence();
    static public EmailProcessorGroupSilence get()
    {
        return instacne;
    }
    
    /**
     * Guarded by its own lock for both lookup-or-create and close.
     */
    HashMap<Integer, EmailOwnerGroup> ownerMap = new HashMap<Integer, EmailOwnerGroup>();

    void close()
    {
        synchronized(ownerMap)
        {
            for(EmailOwnerGroup one : ownerMap.values() )
            {
                one.close();
            }
        }
    }
    
    public void addEmail(EmailGroupConfig config, LinkedList<EmailReceiverData> receivers, EventData eventData)
    {
        try
        {
            // The map key comes from EmailUtil.getOwnerId, so several config owner ids may share
            // one group.
            int ownerId= EmailUtil.getOwnerId(config.getOwnerId());
            EmailOwnerGroup ownerGroup;
            synchronized(ownerMap)
            {
                ownerGroup = ownerMap.get(ownerId);
                if (ownerGroup == null)
                {
                    ownerGroup = new EmailOwnerGroup();
                    ownerMap.put(ownerId, ownerGroup);
                }
            }
            // Called outside the map lock, so emails for different owners are not serialized by
            // this class.
            ownerGroup.addEmail(config, receivers, eventData);
        }
        catch(Exception e)
        {
            AppLogger.warn("Failed to add email to queue with exception:" + e.getMessage());
        }
    }
    
}
