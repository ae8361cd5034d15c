/*
 * Entry point for queuing event and report emails, choosing between two singleton processors. An
 * owner's email group config, read from the database, decides the path: enabled configs go to the
 * grouping processor, others to the default one that sends each email separately. Vendor emails
 * and reports always go to the default processor. close shuts both processors down.
 */
package com.intel.console.server.event;

import com.intel.console.server.bean.event.EmailReceiverData;
import com.intel.console.server.bean.event.EventData;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.event.emailGroup.EmailGroupBy;
import com.intel.console.server.event.emailGroup.EmailGroupConfig;
import com.intel.console.server.infrastructure.AppLogger;

import java.util.LinkedList;

public class EmailProcessor
{
    /**
     * Does nothing; the default processor's thread starts on its first queued email.
     */
    public void start()
    {
    }

    public void close()
    {
        EmailProcessorDefault.get().close();
        EmailProcessorGroupSilence.get().close();
    }

    /**
     * Uses a fresh config holding only the owner id instead of the stored one, and marks the mail
     * as vendor email, which skips the health-event cool-down check.
     */
    public void addEmailToVendor(int ownerId, LinkedList<EmailReceiverData> receiver, EventData eventData)
    {
        // An empty or null receiver list queues nothing.
        if(receiver == null || receiver.size() == 0)
        {
            return;
        }

        EmailGroupConfig config = new EmailGroupConfig();
        config.setOwnerId(ownerId);
        EmailProcessorDefault.get().addEmail(config, receiver, eventData, true);
    }
    
    public void addEmail(int ownerId, LinkedList<EmailReceiverData> receiver, EventData eventData)
    {
        if(receiver == null || receiver.size() == 0)
        {
            return;
        }

        EmailGroupConfig config = getEmailGroupConfig(ownerId);
        if( config.isEnabled() )
        {
            EmailProcessorGroupSilence.get().addEmail(config, receiver, eventData);
        }
        else
        {
            EmailProcessorDefault.get().addEmail(config, receiver, eventData);
        }
    }

    public void addEmail(EmailReportData reportData)
    {
        EmailProcessorDefault.get().addEmail(reportData);
    }
    
    /**
     * Any Throwable from the database is logged and replaced by a fresh default config, so callers
     * always get a non-null object.
     */
    public EmailGroupConfig getEmailGroupConfig(int ownerId)
    {
        try
        {
            return DatabaseAccess.getInstance().getEmailGroupConfig(ownerId);
        }
        catch( Throwable t )
        {
            t.printStackTrace();
            AppLogger.error("Failed to getEmailGroupConfig(ownerId=" + ownerId +  ") with t=" + t, t );  
        }
        return new EmailGroupConfig();
    }

    public void editEmailGroupConfig(EmailGroupConfig data)
    {
        try
        {
            DatabaseAccess.getInstance().editEmailGroupConfig(data);
        }
        catch( Throwable t )
        {
            t.printStackTrace();
            AppLogger.error("Failed to editEmailGroupConfig(data=" + data +  ") with t=" + t, t );  
        }
    }
    
    /**
     * Builds a fixed in-memory config with grouping enabled for all events, a group wait of 5*60 =
     * 300 and a repeat interval of 1, without touching the database.
     */
    public EmailGroupConfig getEmailGroupConfigTest( int ownerId )
    {
        EmailGroupConfig config = new EmailGroupConfig();
        config.setOwnerId(ownerId);
        
        config.setEnabled(true);
        config.setGroupBy(EmailGroupBy.All.name());
        config.setGroupWait(5*60);
        config.setRepeatInterval(1);

        return config;
    }
}
