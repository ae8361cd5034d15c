/*
 * Sends event emails over SMTP. The list overload wraps a non-empty event list in an EmailMulti.
 * The Email overload builds an SmtpClient from the receiver's server settings, picks the recipient
 * list and sends, logging failures instead of throwing them.
 */
package com.intel.console.server.event.emailGroup;

import com.intel.console.server.bean.event.EmailReceiverData;
import com.intel.console.server.bean.event.EventData;
import com.intel.console.server.event.SmtpClient;
import com.intel.console.server.event.emailGroup.email.Email;
import com.intel.console.server.event.emailGroup.email.EmailMulti;
import com.intel.console.server.event.emailGroup.email.EmailSingle;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.infrastructure.AppLogger;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.LinkedList;

import javax.mail.MessagingException;

public class EmailSender {
    public static void sendEmail(EmailGroupConfig config,
                                 EmailReceiverData receiver,
                                 LinkedList<EventData> eventDatasToSend) {
        // An empty list returns without sending, so a receiver whose filtering matched nothing
        // gets no email.
        if (eventDatasToSend.isEmpty()) {
            return;
        }
        Email email = new EmailMulti(config, receiver, eventDatasToSend);
        sendEmail(email);

    }

    public static void sendEmail(Email email) {

        String connection = email.getReceiver().getConnection();
        // Auth is passed as the string "false" when the receiver is marked no-auth, else "true".
        // The connection is matched case-insensitively, so "tls" sets only the TLS flag and any
        // other value leaves both flags off.
        SmtpClient mailSender = new SmtpClient(email.getReceiver().getSmtp(),
                email.getReceiver().getPort(),
                email.getReceiver().isNoAuth() ? "false" : "true",
                "TLS".equalsIgnoreCase(connection),
                "SSL".equalsIgnoreCase(connection),
                email.getReceiver().getAccount(),
                email.getReceiver().getSender(),
                email.getReceiver().getPassword());
        try {
            AppLogger.debug("begin send email:" + email.getContent());
            String[] allReceivers = null;
            // Only an EmailSingle carrying report data goes to the report receivers; every other
            // email, including each EmailMulti, goes to the event receivers.
            if (email instanceof EmailSingle) {
                EmailSingle emailSingle = (EmailSingle) email;
                // report email
                if (emailSingle.getReportData() != null) {
                    allReceivers = email.getReceiver().getReportReceiver().split(";");
                }  else {
                    // event email
                    allReceivers = email.getReceiver().getEventReceiver().split(";");
                }
            } else {
                allReceivers = email.getReceiver().getEventReceiver().split(";");
            }

            // The LinkedHashSet drops repeated addresses but keeps first-seen order, so "x;y;x"
            // sends to x and y once each. split does not trim, so "x; x" stays two entries.
            LinkedHashSet<String> receivers = new LinkedHashSet<>(Arrays.asList(allReceivers));

            mailSender.send(receivers.toArray(new String[0]),
                    email.getSubject(), email.getContent(), email.getPriority(), email.getAttachments());
            AppLogger.debug("end send email");
        } catch (MessagingException e) {
            AppLogger.warn("Send email to " + email.getReceiver().getEventReceiver() +
                    " with exception:" + e.getMessage());
        } catch (ConsoleIllegalArgumentException ee) {
            AppLogger.warn("Send email to " + email.getReceiver().getEventReceiver() +
                    " with exception:" + ee.getMessage());
        } catch (Throwable e) {
            e.printStackTrace();
            AppLogger.error("send email exception:" + e.getMessage(), e);
        }
    }
}
