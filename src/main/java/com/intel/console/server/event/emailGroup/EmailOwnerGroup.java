/*
 * Routes each event for one owner through two stages: EmailSilenceHandler drops events it
 * silences, and the rest go to EmailGroupHandler for batching. close forwards to both handlers.
 */
package com.intel.console.server.event.emailGroup;

import com.intel.console.server.bean.event.EmailReceiverData;
import com.intel.console.server.bean.event.EventData;

import java.util.LinkedList;

public class EmailOwnerGroup {
    EmailSilenceHandler handlerForSilence = new EmailSilenceHandler();
    EmailGroupHandler handlerForGroup = new EmailGroupHandler();

    public void addEmail(EmailGroupConfig config, LinkedList<EmailReceiverData> receiver, EventData eventData)
            throws CloneNotSupportedException {
        if (handlerForSilence.isSilenceThisEmail(config, receiver, eventData)) {
            return;
        }
        handlerForGroup.addEmail(config, receiver, eventData);
    }

    public void close() {
        handlerForSilence.close();
        handlerForGroup.close();
    }

}
