/*
 * Tests e-mail alerting through the console's event servlets against an in-memory GreenMail SMTP
 * server bound to a free loopback port. The static `smtp` and `port` fields are set once in
 * `start` and shared by every test, and `receiver` builds payloads that point at that port. Each
 * test creates receivers, drives events into the core with the helpers imported from EventLogTest,
 * and reads the delivered mail back through `mails`. Settings changes are undone and receivers are
 * deleted in `finally` blocks, so later tests see the defaults.
 */
package com.intel.console.jobs;

import static com.intel.console.jobs.EventLogTest.admin;
import static com.intel.console.jobs.EventLogTest.group;
import static com.intel.console.jobs.EventLogTest.load;
import static com.intel.console.jobs.EventLogTest.notification;
import static com.intel.console.jobs.EventLogTest.obj;
import static com.intel.console.jobs.EventLogTest.reading;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.intel.console.TestConsole;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.GlobalProperty;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * E-mail alerting. The console's SMTP receivers point at an in-memory SMTP server on loopback (GreenMail);
 * events that reach the console from the core are mailed to the receivers' addresses.
 */
class EventMailTest {
    /**
     * Shared by both tests; `start` creates and starts it and `stop` shuts it down after the last
     * test.
     */
    static GreenMail smtp;
    /**
     * `receiver` writes this into every payload, so it must be set before any receiver is built.
     */
    static int port;

    @BeforeAll
    static void start() throws Exception {
        // Runs EventLogTest's own setup first, because this class relies on that class's
        // statically imported helpers and sessions.
        EventLogTest.start();
        // Binding port 0 makes the operating system choose a free port; the socket closes at the
        // end of the block so GreenMail can bind that port itself.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
    }

    @AfterAll
    static void stop() {
        smtp.stop();
    }

    /**
     * Builds an unauthenticated receiver with no connection security; `eventReceiver` can hold
     * several addresses joined by ';', as the first test does.
     */
    static ObjectNode receiver(String sender, String to) {
        return obj().put("smtp", "127.0.0.1").put("port", port).put("connection", "None").put("noAuth", true).put("sender", sender)
                .put("emailEvent", true).put("eventReceiver", to);
    }

    /** The receiver with the sender address in a list of receivers. */
    static JsonNode bySender(JsonNode list, String sender) {
        // Scans the list in order; a null result is what the tests use to prove a receiver was
        // deleted or isn't visible to a caller.
        for (JsonNode r : list) {
            // `path(...).asText()` gives "" when the field is absent, so entries without a sender
            // never match.
            if (sender.equals(r.path("sender").asText())) {
                return r;
            }
        }
        return null;
    }

    /** The messages in an address's mailbox whose subject holds the text, waiting a few seconds for n of them. */
    static List<MimeMessage> mails(String to, String text, int n, int seconds) throws Exception {
        List<MimeMessage> ret = new ArrayList<>();
        // Polls every 100 ms until n matches are seen or time runs out, then returns the last
        // pass's matches, which may be fewer than n. The negative checks pass n=1 with a short
        // wait, so they spend that whole wait when nothing arrives.
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(100)) {
            // Each pass re-reads the whole mailbox, so without clearing, earlier matches would be
            // counted again.
            ret.clear();
            // GreenMail has no user for an address until mail reaches it or `setUser` creates it,
            // so null means the mailbox is still empty.
            GreenMailUser user = smtp.getUserManager().getUserByEmail(to);
            for (StoredMessage m : user == null ? List.<StoredMessage>of() : smtp.getManagers().getImapHostManager().getInbox(user).getMessages()) {
                // An empty `text` matches every subject, because `contains("")` is true.
                if (m.getMimeMessage().getSubject().contains(text)) {
                    ret.add(m.getMimeMessage());
                }
            }
            if (ret.size() >= n) {
                break;
            }
        }
        return ret;
    }

    @Test
    void eventsAreMailedToEachReceiversAddresses() throws Exception {
        // The nanoTime suffix keeps sender addresses and rack names unique, so `bySender` and the
        // subject filters can't pick up data left by other tests or runs.
        String n = "evmail" + System.nanoTime();
        assertEquals(true, admin.call("EventServlet", "isEmailAvailable", obj()).path("responseObj").asBoolean());
        String sender = n + "@console.test", ops = n + "-ops@example.test", lead = n + "-lead@example.test";
        assertEquals(0, admin.call("EventServlet", "addEmailReceiver", receiver(sender, ops + ";" + lead)).path("responseCode").asInt());
        JsonNode mine = bySender(admin.call("EventServlet", "getEmailReceivers", obj()).path("responseObj"), sender);
        assertNotNull(mine);
        int id = mine.path("id").asInt();
        // The count endpoint reports its number in an `id` field, which must equal the length of
        // the receiver list.
        assertEquals(admin.call("EventServlet", "getEmailReceivers", obj()).path("responseObj").size(),
                admin.call("EventServlet", "getEmailReceiversCount", obj()).path("responseObj").path("id").asInt());
        try {
            // the test mail goes to the sender's own address
            assertEquals(0, admin.call("EventServlet", "testEmailReceiver", receiver(sender, ops)).path("responseCode").asInt());
            // The test mail is delivered to the sender's own mailbox, not to the `eventReceiver`
            // addresses.
            assertEquals(1, mails(sender, "", 1, 5).size());

            // a notification crossed in the core: a mail to each address, subject in the default format
            int rack = group(group(0, "DATACENTER", n), "RACK", n + "r");
            notification(rack, "AVG_PWR", "GREATER_THAN", 200);
            // A reading of 250 is above the threshold of 200 set just before, so the event is
            // expected to be Critical.
            load(reading(rack, "AVG_PWR", 250, 20));
            for (String to : new String[] { ops, lead }) {
                List<MimeMessage> got = mails(to, n + "r", 1, 10);
                assertEquals(1, got.size());
                assertTrue(got.get(0).getSubject().startsWith("[DCM] "), got.get(0).getSubject());
                assertTrue(got.get(0).getSubject().endsWith(n + "r (Critical) - AVG_PWR"), got.get(0).getSubject());
            }

            // the subject format of the settings; the receiver now mails one address only
            JsonNode config = admin.call("EventServlet", "getEmailConfig", obj()).path("responseObj");
            // The untouched copy in `config` is what the `finally` block restores.
            ObjectNode custom = (ObjectNode) config.deepCopy();
            custom.put("enabledFormat", true).put("emailFormat", "ALERT ${entity_name} ${event_type}");
            assertEquals(0, admin.call("EventServlet", "editEmailConfig", custom).path("responseCode").asInt());
            try {
                assertEquals("ALERT ${entity_name} ${event_type}", admin.call("EventServlet", "getEmailConfig", obj()).path("responseObj").path("emailFormat").asText());
                ObjectNode edited = receiver(sender, lead).put("id", id);
                assertEquals(0, admin.call("EventServlet", "editEmailReceiver", edited).path("responseCode").asInt());
                // A reading of 150 is under the threshold, so the expected subject ends in
                // "(Return to Normal)" instead of "(Critical)".
                load(reading(rack, "AVG_PWR", 150, 10));
                assertEquals("ALERT " + n + "r AVG_PWR (Return to Normal)", mails(lead, "ALERT", 1, 10).get(0).getSubject());
                // `ops` was removed from the receiver, so this waits two seconds and expects no
                // matching mail.
                assertEquals(0, mails(ops, "ALERT", 1, 2).size());
            } finally {
                // Restores the original subject format even if an assertion failed, so other tests
                // still get the default "[DCM] " subjects.
                admin.call("EventServlet", "editEmailConfig", config);
            }

            // an unknown receiver: the program's own error
            assertTrue(admin.call("EventServlet", "editEmailReceiver", receiver(sender, lead).put("id", 987654)).path("responseCode").asInt() < 0);
        } finally {
            // Runs even on failure, so the receiver does not stay behind for other tests.
            admin.call("EventServlet", "deleteEmailReceiver", obj().put("id", id));
        }
        assertNull(bySender(admin.call("EventServlet", "getEmailReceivers", obj()).path("responseObj"), sender));
    }

    @Test
    void tenantReceiversAndTheDisconnectedHours() throws Exception {
        TestConsole.Session tenant = EventLogTest.tenant();
        String n = "evtmail" + System.nanoTime();
        String sender = n + "@tenant.test", to = n + "-t@example.test";
        // a tenant's SMTP receivers log in to the server
        smtp.setUser(sender, n, "pw-" + n);
        ObjectNode auth = receiver(sender, to).put("noAuth", false).put("account", n).put("password", "pw-" + n);
        assertEquals(0, tenant.call("TenantEventServlet", "addEmailReceiver", auth).path("responseCode").asInt());
        JsonNode mine = bySender(tenant.call("TenantEventServlet", "getEmailReceivers", obj()).path("responseObj"), sender);
        // `ownerId` ties the receiver to the tenant, and the next line checks the admin list does
        // not include it.
        assertEquals(EventLogTest.tenantId, mine.path("ownerId").asInt(), String.valueOf(mine));
        assertNull(bySender(admin.call("EventServlet", "getEmailReceivers", obj()).path("responseObj"), sender));
        int id = mine.path("id").asInt();
        try {
            // The response is not checked; mail arriving in the sender's mailbox is the proof.
            tenant.call("TenantEventServlet", "testEmailReceiver", auth);
            assertEquals(1, mails(sender, "", 1, 5).size());
            // the tenant's entity's event goes to the tenant's receiver, another's does not
            int own = EventLogTest.tenantGroup(EventLogTest.tenantGroup(0, "DATACENTER", n), "RACK", n + "own");
            // This rack is made with the admin's `group` helper, not the tenant's, so its event
            // must not reach the tenant's receiver.
            int other = group(group(0, "DATACENTER", n + "x"), "RACK", n + "other");
            notification(own, "AVG_PWR", "GREATER_THAN", 200);
            notification(other, "AVG_PWR", "GREATER_THAN", 200);
            load(reading(own, "AVG_PWR", 300, 20), reading(other, "AVG_PWR", 300, 20));
            assertEquals(1, mails(to, n + "own", 1, 10).size());
            assertEquals(0, mails(to, n + "other", 1, 2).size());

            JsonNode config = tenant.call("TenantEventServlet", "getEmailConfig", obj()).path("responseObj");
            // Grouping is only checked for being saved; no grouped mail is sent or awaited.
            ObjectNode grouped = ((ObjectNode) config.deepCopy()).put("enabledGroup", true).put("groupWait", 600);
            tenant.call("TenantEventServlet", "editEmailConfig", grouped);
            JsonNode now = tenant.call("TenantEventServlet", "getEmailConfig", obj()).path("responseObj");
            assertEquals(true, now.path("enabledGroup").asBoolean(), now.toString());
            assertEquals(600, now.path("groupWait").asInt());
            // The admin's setting stays off, which shows that tenant and admin configs are stored
            // apart.
            assertEquals(false, admin.call("EventServlet", "getEmailConfig", obj()).path("responseObj").path("enabledGroup").asBoolean());
            // `put` changes `auth` itself, so the new address and id are also in that object
            // afterwards.
            tenant.call("TenantEventServlet", "editEmailReceiver", auth.put("eventReceiver", n + "-u@example.test").put("id", id));
            assertEquals(n + "-u@example.test", bySender(tenant.call("TenantEventServlet", "getEmailReceivers", obj()).path("responseObj"), sender)
                    .path("eventReceiver").asText());
        } finally {
            tenant.call("TenantEventServlet", "deleteEmailReceiver", obj().put("id", id));
        }
        assertNull(bySender(tenant.call("TenantEventServlet", "getEmailReceivers", obj()).path("responseObj"), sender));

        // the hours after which a device counts as disconnected are the core's setting
        String old = DcmStub.getGlobalProperty(GlobalProperty.DISCONNECTED_HOURS);
        DcmStub.setGlobalProperty(GlobalProperty.DISCONNECTED_HOURS, "36");
        try {
            // The servlet returns the core's setting as text, so the value written through DcmStub
            // comes back as "36".
            assertEquals("36", admin.call("EventServlet", "getDisconnectedHoursConfig", obj()).path("responseObj").asText());
        } finally {
            DcmStub.setGlobalProperty(GlobalProperty.DISCONNECTED_HOURS, old);
        }
    }
}
