/*
 * Singleton worker thread that sends emails one at a time from a shared queue. Callers add emails
 * from any thread; the thread is started lazily on the first add, and close stops it by setting a
 * flag, closing the queue and joining. needEmail applies a per-device, per-component cool-down to
 * health events, so repeats with the same fault status within the configured interval are dropped.
 * Vendor and report emails are queued without that check.
 */
package com.intel.console.server.event;

import com.intel.console.server.bean.event.EmailReceiverData;
import com.intel.console.server.bean.event.EventData;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.event.emailGroup.EmailGroupConfig;
import com.intel.console.server.event.emailGroup.EmailQueue;
import com.intel.console.server.event.emailGroup.EmailSender;
import com.intel.console.server.event.emailGroup.EmailUtil;
import com.intel.console.server.event.emailGroup.email.Email;
import com.intel.console.server.event.emailGroup.email.EmailSingle;
import com.intel.console.server.infrastructure.AppLogger;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

public class EmailProcessorDefault extends Thread
{
    /**
     * Created when the class loads; every caller shares this one thread object, so it can be
     * started only once.
     */
    static private EmailProcessorDefault instacne = new EmailProcessorDefault();

    static public EmailProcessorDefault get()
    {
        return instacne;
    }

    protected EmailQueue<Email> emailQueue = new EmailQueue<Email>();
    protected AtomicBoolean stopFlag = new AtomicBoolean(false);
    /**
     * Passed to every queue add; it is never changed here, so it stays 0.
     */
    protected long timeout = 0;
    protected volatile AtomicBoolean isStartThread = new AtomicBoolean(false);
    /**
     * Last emailed health event per "entityId-faultComponent" key; shared by all callers of
     * needEmail.
     */
    private static Hashtable<String, EventData> latestHealthEvents = new Hashtable<>();
    /**
     * -1 marks "not yet read"; the configured value in minutes is then cached as milliseconds.
     */
    private static long healthEventCoolDownInterval = -1;

    EmailProcessorDefault()
    {
    }

    /**
     * Events without a fault component always pass. An interval of 0 lets every health event pass.
     * Otherwise the first event for a key, or one whose fault status differs from the stored one,
     * passes and is stored. With a 5-minute interval (300000 ms), an event with the same status at
     * stored time + 300000 ms or earlier is dropped. Dropped events are not stored, so the window
     * keeps counting from the last emailed event.
     */
    public boolean needEmail(EventData event)
    {
        String faultComponent = event.getFaultComponent();
        if (faultComponent != null)
        {
            if (healthEventCoolDownInterval == -1)
            {
                String coolDownIntervalConf = Configuration.getProperty(InternalProperty.HEALTH_EVENT_COOLDOWN_INTERVAL.name());
                healthEventCoolDownInterval = Integer.parseInt(coolDownIntervalConf) * 60 * 1000;
            }

            if (healthEventCoolDownInterval == 0)
            {
                return true;
            }

            String lastEventComponent = event.getEntityId() + "-" + faultComponent;
            long curEventTime = event.getTimestamp().getTime();
            EventData lastEvent = latestHealthEvents.get(lastEventComponent);
            if (lastEvent == null)
            {
                latestHealthEvents.put(lastEventComponent, event);
                return true;
            }
            if (!lastEvent.getFaultStatus().equals(event.getFaultStatus()))
            {
                latestHealthEvents.put(lastEventComponent, event);
                return true;
            }
            Long lastEventTime = lastEvent.getTimestamp().getTime();

            if (lastEventTime + healthEventCoolDownInterval >= curEventTime)
            {
                return false;
            }
            else
            {
                latestHealthEvents.put(lastEventComponent, event);
                return true;
            }
        }
        else
        {
            return true;
        }
    }
    
    public void addEmail(EmailGroupConfig config, LinkedList<EmailReceiverData> receivers, EventData eventData )
    {
        addEmail(config, receivers, eventData, false);
    }

    public void addEmail(EmailGroupConfig config, LinkedList<EmailReceiverData> receivers, EventData eventData, boolean isVendorEmail)
    {
        // Vendor emails skip the cool-down check, so they do not update latestHealthEvents.
        if (!isVendorEmail && !needEmail(eventData))
        {
            return;
        }
        startThreadIfNeed();
        
        for( EmailReceiverData receiver : receivers )
        {
            // Each receiver is filtered separately, so one event can queue emails for only some of
            // the receivers.
            if(  EmailUtil.isNeedSend(config.getOwnerId(), receiver, eventData) )
            {
                addEmailEx1(config, receiver, eventData, isVendorEmail);
            } 
        }
    }

    public void addEmail(EmailReportData reportData)
    {
        startThreadIfNeed();
        
        try
        {
            Email email = new EmailSingle(reportData);
            emailQueue.add(email, timeout);
        }
        catch(Exception e)
        {
            AppLogger.warn("Failed to add report email request:" + e.getMessage());
        }
    }
    
    void addEmailEx1(EmailGroupConfig config, EmailReceiverData receiver, EventData eventData, boolean isVendorEmail)
    {
        AppLogger.debug("begin add email with reciever:" + receiver.getEventReceiver());
        try
        {
            // Each email gets its own clone of the receiver data, so later changes to the caller's
            // list do not reach queued emails.
            Email email = new EmailSingle(config, receiver.clone(), eventData, isVendorEmail);
            emailQueue.add(email, timeout);
            AppLogger.debug("end add email with reciever:" + receiver.getEventReceiver());
        }
        catch(Exception e)
        {
            AppLogger.warn("Failed to add email request:" + receiver.getEventReceiver() + " to queue with exception:" + e.getMessage());
        }
    }

    /**
     * The lock is taken only on the first calls; the check is repeated inside the lock so that two
     * concurrent first calls start the thread only once.
     */
    private void startThreadIfNeed()
    {
        if(isStartThread.get())
        {
            return;
        }
        synchronized(isStartThread)
        {
            if(isStartThread.get())
            {
                return;
            }
            start();
            isStartThread.set(true);
        }
    }
    
    /**
     * Blocks the caller until run returns.
     */
    void close()
    {
        stopFlag.set(true);
        emailQueue.close();
        try
        {
            join();
        }
        catch(Exception e)
        {
            AppLogger.error("EmailProcessorDefault.close(): exception:" + e.getMessage());
        }
    }
    
    @Override
    public void run()
    {
        // The flag is checked only between emails, so an email being sent is finished before the
        // thread exits.
        while( !stopFlag.get() )
        {
            Email email = emailQueue.remove();
            // A null from the queue is skipped and the loop re-checks the stop flag.
            if(email == null)
            {
                continue;
            }
            
            EmailSender.sendEmail(email);
        }
    }
    
}
