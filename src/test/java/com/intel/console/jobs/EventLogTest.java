/*
 * Tests the console's event log from end to end: groups and threshold notifications are created
 * through servlet calls as the admin, readings are loaded into console.core, and the log is polled
 * until the expected events arrive. Static helpers share one admin session and one lazily created
 * tenant session. EventSnmpTest also uses them through static imports, so start must run before
 * any helper is used. Each test names its groups with System.nanoTime, so its entities never clash
 * with those of other tests or runs. The tests then check descriptions, severities, paging,
 * compressed counts, acknowledgement notes, purges, exports, statistics, the REST history and
 * tenant scoping.
 */
package com.intel.console.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.intel.console.TestConsole;
import com.intel.console.server.infrastructure.security.SecurityHandler;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The event log. Events come the way the core sends them: a notification defined through the console,
 * then readings loaded into the stand-in core that cross it; the core posts the crossing to the console's event
 * listener, which stores it in T_Event.
 */
class EventLogTest {
    /**
     * Set in start and read by every helper here and in EventSnmpTest. A helper called before
     * start would hit a null console.
     */
    static TestConsole console;
    static TestConsole.Session admin;

    @BeforeAll
    static void start() throws Exception {
        console = TestConsole.get();
        admin = console.admin();
    }

    /**
     * A fresh ObjectNode from the shared mapper, so request bodies can be built with chained put
     * calls.
     */
    static ObjectNode obj() {
        return TestConsole.JSON.createObjectNode();
    }

    static JsonNode json(String text) throws Exception {
        return TestConsole.JSON.readTree(text);
    }

    /** A group (DATACENTER, RACK ...) added the way the UI adds it; returns its id. */
    static int group(int parent, String type, String name) throws Exception {
        // A parentId of 0 puts the group at the top level, which is how every DATACENTER here is
        // made. responseCode 0 is success, so a failed add fails the test instead of returning an
        // id read from an empty responseObj.
        JsonNode r = admin.call("DcModelServlet", "addGroup", obj().put("parentId", parent).put("name", name).put("type", type));
        assertEquals(0, r.path("responseCode").asInt(), r.toString());
        return r.path("responseObj").path("id").asInt();
    }

    /** A threshold notification added through EventServlet; returns its id. */
    static int notification(int entity, String type, String op, int threshold) throws Exception {
        // The body is built by string concatenation, so type and op go in unescaped and must not
        // contain quotes. Success is judged by a positive top-level id, not by responseCode.
        JsonNode r = admin.call("EventServlet", "addNotification", json("{\"notification\":true,\"eventData\":{\"entityId\":" + entity
                + ",\"eventType\":\"" + type + "\",\"conditionOperator\":\"" + op + "\",\"threshold\":" + threshold + ",\"evalPeriod\":0}}"));
        assertTrue(r.path("id").asInt() > 0, r.toString());
        return r.path("id").asInt();
    }

    /** Loads data-file lines (format in standin.core.Readings) into the stand-in core. */
    static void load(String... lines) throws Exception {
        // console.core.load takes a path, so the lines go to a temporary file, one per line. The
        // file is deleted as soon as load returns.
        Path f = Files.createTempFile("events", ".txt");
        Files.write(f, List.of(lines));
        console.core.load(f);
        Files.delete(f);
    }

    /**
     * Tests give later readings smaller ago values (for example 50, then 40, then 30), so a
     * sequence of loads runs forward in time and each reading follows the one before.
     */
    static String reading(int entity, String type, double value, int ago) {
        return "{\"entity\":" + entity + ",\"type\":\"" + type + "\",\"value\":" + value + ",\"ago\":" + ago + "}";
    }

    /** Posts an op with a criteria object (paging, sorting, filters) as the UI's tables do. */
    static JsonNode call(TestConsole.Session s, String servlet, String op, Object requestObj, Object criteriaObj) throws Exception {
        // Session.call cannot send criteria, so this builds the body itself. The session's
        // antiCSRFId must be included, and requestObj and criteriaObj sit side by side. A null
        // argument becomes a JSON null.
        ObjectNode body = obj().put("antiCSRFId", s.csrf);
        body.set("requestObj", TestConsole.JSON.valueToTree(requestObj));
        body.set("criteriaObj", TestConsole.JSON.valueToTree(criteriaObj));
        // The whole JSON body travels as the single form field requestData, URL-encoded as UTF-8,
        // in the same shape as the servlet calls.
        HttpResponse<String> r = s.http.send(HttpRequest.newBuilder(URI.create(console.url("/" + servlet + "/" + op)))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("requestData=" + URLEncoder.encode(TestConsole.JSON.writeValueAsString(body), "UTF-8")))
                .build(), HttpResponse.BodyHandlers.ofString());
        // The HTTP status is not checked. Whatever JSON comes back is returned, so callers assert
        // responseCode or the data themselves.
        return TestConsole.JSON.readTree(r.body());
    }

    /**
     * Criteria that hold only paging: rows per page and the page index.
     */
    static JsonNode page(int rows, int page) throws Exception {
        return json("{\"paginationObj\":{\"rowCountPerPage\":" + rows + ",\"currentPage\":" + page + "}}");
    }

    /** The events under an entity (newest first), waiting until at least n have arrived. */
    static JsonNode events(String op, int entity, int n) throws Exception {
        // Polls up to 100 times, 100 ms apart, which is about ten seconds. If fewer than n events
        // arrive, the last response is still returned, so callers assert the size. With n equal to
        // 0, the first response satisfies the check and returns at once, which tests use to read
        // the current state without waiting.
        JsonNode r = null;
        for (int i = 0; i < 100; i++) {
            r = admin.call("EventServlet", op, obj().put("id", entity));
            if (r.path("responseObj").size() >= n) {
                break;
            }
            Thread.sleep(100);
        }
        return r.path("responseObj");
    }

    static List<String> descriptions(JsonNode events) {
        // Keeps response order. An event without a description contributes an empty string.
        List<String> ret = new ArrayList<>();
        events.forEach(e -> ret.add(e.path("description").asText()));
        return ret;
    }

    /**
     * Created on the first tenant() call and reused by every test, including those in
     * EventSnmpTest. tenantId is filled in at the same time.
     */
    static TestConsole.Session tenant;
    static int tenantId;

    /** A logged-in tenant user (id in tenantId), made by the admin through SettingServlet.createUser. */
    static synchronized TestConsole.Session tenant() throws Exception {
        // Synchronized with a null check, so the user is created and logged in only once even if
        // several threads ask for it.
        if (tenant == null) {
            // nanoTime makes both the name and the password new on every run. createUser receives
            // the SHA-1 digest passed through SHA-256, while login below is given the plain pw.
            String n = "evtenant" + System.nanoTime();
            String pw = "Ev-" + System.nanoTime() + "-9a!";
            String digest = SecurityHandler.getInstance().digest("SHA-256", SecurityHandler.getInstance().digest("SHA-1", pw));
            assertEquals(0, admin.call("SettingServlet", "createUser", obj().put("name", n).put("type", 4).put("accountType", 0)
                    .put("pwd", digest).put("deviceNumberLimit", 10)).path("responseCode").asInt());
            // The createUser response is not used for the id, so the user list is scanned by name.
            // If no name matches, tenantId stays 0.
            for (JsonNode u : admin.call("SettingServlet", "getUsers", null).path("responseObj")) {
                if (n.equals(u.path("name").asText())) {
                    tenantId = u.path("id").asInt();
                }
            }
            TestConsole.Session s = console.session();
            s.login(n, pw);
            tenant = s;
        }
        return tenant;
    }

    /** A datacenter owned by the tenant user. */
    static int tenantGroup(int parent, String type, String name) throws Exception {
        // Called first so tenantId is set before it is sent as tenantOwnerId. The admin still
        // creates the group, with the tenant recorded as its owner.
        tenant();
        JsonNode r = admin.call("DcModelServlet", "addGroup", obj().put("parentId", parent).put("name", name).put("type", type)
                .put("hasTenantOwner", true).put("tenantOwnerId", tenantId));
        assertEquals(0, r.path("responseCode").asInt(), r.toString());
        return r.path("responseObj").path("id").asInt();
    }

    @Test
    void readingsCrossingNotificationsInTheCoreArriveInTheEventLog() throws Exception {
        String n = "evlog" + System.nanoTime();
        // The readings cross two thresholds: hot (35 > 30) and busy (800 > 500). calm stays under
        // its threshold (24 < 30), so the datacenter's log should get exactly two events.
        int dc = group(0, "DATACENTER", n);
        int hot = group(dc, "RACK", n + "a");
        int busy = group(dc, "RACK", n + "b");
        int calm = group(dc, "RACK", n + "c");
        notification(hot, "AVG_INLET_TEMP", "GREATER_THAN", 30);
        notification(busy, "AVG_PWR", "GREATER_THAN", 500);
        notification(calm, "AVG_INLET_TEMP", "GREATER_THAN", 30);
        load(reading(hot, "AVG_INLET_TEMP", 35, 50), reading(busy, "AVG_PWR", 800, 50), reading(calm, "AVG_INLET_TEMP", 24, 50));

        // Asking for the datacenter returns the events of its racks as well.
        JsonNode ev = events("enumerateEventData", dc, 2);
        assertEquals(2, ev.size(), ev.toString());
        // Sorted because the two events may arrive in either order.
        assertEquals(List.of("The current Average Inlet Temperature is 35 degrees Celsius which is greater than the threshold of 30 degrees Celsius.",
                "The current Average Power is 800 W which is greater than the threshold of 500 W."),
                descriptions(ev).stream().sorted().collect(Collectors.toList()));
        for (JsonNode e : ev) {
            assertEquals(1, e.path("severity").asInt(), e.toString()); // Critical
            assertEquals("Threshold Based", e.path("eventCategory").asText());
            // Only hot and busy produced events, so any event not on hot belongs to busy.
            assertEquals(e.path("entityId").asInt() == hot ? n + "a" : n + "b", e.path("entityName").asText());
        }

        // back to normal, then over again: the core posts the end and the new start of the crossing
        load(reading(hot, "AVG_INLET_TEMP", 22, 40));
        // Loaded after ago 40, so the sequence on hot is: cross at 35, return to 22, cross at 35
        // again. That gives the rack three events.
        load(reading(hot, "AVG_INLET_TEMP", 35, 30));
        JsonNode rack = events("enumerateEventData", hot, 3);
        assertEquals(3, rack.size(), rack.toString());
        String normal = "The current Average Inlet Temperature is 22 degrees Celsius which is no longer greater than the threshold of 30 degrees Celsius.";
        assertTrue(descriptions(rack).contains(normal), rack.toString());
        for (JsonNode e : rack) {
            assertEquals(e.path("description").asText().equals(normal) ? 4 : 1, e.path("severity").asInt()); // Informative: the return to normal
        }

        // one page of one row out of the three, newest first; the compressed view counts repeats
        JsonNode paged = call(admin, "EventServlet", "enumerateEventData", obj().put("id", dc),
                json("{\"paginationObj\":{\"rowCountPerPage\":2,\"currentPage\":1},\"sortObj\":[{\"field\":\"timestamp\",\"order\":1}]}"));
        // The datacenter holds four events: the two first crossings, plus hot's return to normal
        // and its new crossing. Two rows a page give two rows, and the total of 4 comes back
        // inside criteriaObj.
        assertEquals(4, paged.path("criteriaObj").path("paginationObj").path("totalItemsCount").asInt(), paged.toString());
        assertEquals(2, paged.path("responseObj").size());
        // The compressed view groups identical descriptions on hot. The two crossings at 35 over
        // 30 become one row with count 2, and the return to normal becomes a row with count 1.
        JsonNode compressed = call(admin, "EventServlet", "enumerateEventDataCompressedView", obj().put("id", hot), page(10, 0));
        assertEquals(2, compressed.path("responseObj").size(), compressed.toString());
        for (JsonNode e : compressed.path("responseObj")) {
            assertEquals(e.path("description").asText().contains("no longer") ? 1 : 2, e.path("count").asInt(), e.toString());
        }
    }

    @Test
    void aTransceiverPowerFaultWithItsUnitInParenthesesArrives() throws Exception {
        String n = "evrxtx" + System.nanoTime();
        int rack = group(group(0, "DATACENTER", n), "RACK", n + "r");
        // Sent straight to the listener with no notification behind it. The info holds parentheses
        // and an asterisk that must reach the description as written. startsWith allows further
        // text after it.
        postAsCore("DEVICE_COMPONENT_FAULT", rack, "WARNING", "Tx Power Level over upper major threshold (dBm*10)");
        JsonNode ev = events("enumerateEventData", rack, 1);
        assertEquals(1, ev.size(), ev.toString());
        assertTrue(ev.get(0).path("description").asText().startsWith("Tx Power Level over upper major threshold (dBm*10)"), ev.toString());
    }

    /** A notification crossed on a new rack of a new datacenter: {dc, rack}, once its event has arrived. */
    static int[] crossed(String name, String type, int threshold, double value) throws Exception {
        // Uses one reading at ago 20 and asserts that exactly one event arrived before returning
        // the ids, so callers start from a rack with a single crossing.
        int dc = group(0, "DATACENTER", name);
        int rack = group(dc, "RACK", name + "r");
        notification(rack, type, "GREATER_THAN", threshold);
        load(reading(rack, type, value, 20));
        assertEquals(1, events("enumerateEventData", rack, 1).size());
        return new int[] { dc, rack };
    }

    @Test
    void countersLatestEventStatisticsAndTheRestHistory() throws Exception {
        String n = "evcount" + System.nanoTime();
        admin.call("EventServlet", "getAlertCount", null); // the first query starts the count
        // Pop-up alerts are switched on before the crossing. The finally block resets only
        // show_popup_alert_for_new_event_enabled; the filter setting stays at 1.
        admin.call("SettingServlet", "setConfigurations", json("{\"datas\":[{\"name\":\"show_popup_alert_for_new_event_enabled\",\"value\":\"1\"},"
                + "{\"name\":\"popup_alert_event_filter\",\"value\":\"1\"}]}"));
        int[] ids;
        try {
            ids = crossed(n, "AVG_PWR", 100, 150);
            // At least one rather than exactly one, because events from other tests may also be
            // counted.
            assertTrue(admin.call("EventServlet", "getAlertCount", null).path("responseObj").path("count").asInt() >= 1);
            // The newest event must be this test's crossing, so its entity name, value 150 and
            // threshold 100 are checked.
            JsonNode latest = admin.call("EventServlet", "getLatestEventData", null).path("responseObj");
            assertEquals(n + "r", latest.path("entityName").asText(), latest.toString());
            assertEquals(150, latest.path("currentValue").asInt());
            assertEquals(100, latest.path("threshold").asInt());
        } finally {
            admin.call("SettingServlet", "setConfigurations", json("{\"datas\":[{\"name\":\"show_popup_alert_for_new_event_enabled\",\"value\":\"0\"}]}"));
        }
        load(reading(ids[1], "AVG_PWR", 50, 10)); // back to normal: an informative event
        // The datacenter now holds the crossing and its return to normal.
        assertEquals(2, events("enumerateEventData", ids[0], 2).size());

        // clientDate is the local time in the yyyy/MM/dd HH:mm:ss form the statistics call is
        // given here.
        String today = new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new java.util.Date());
        JsonNode stat = admin.call("EventServlet", "getEventStatisticData", obj().put("id", ids[0]).put("clientDate", today)).path("responseObj");
        // One Critical crossing and one Informative return give severity data [1,1]. Both belong
        // to the category THRESHOLD_BASED, hence [2]. The days chart has 30 labels.
        assertEquals("[\"Critical\",\"Informative\"]", stat.path("severity").path("labels").toString(), stat.toString());
        assertEquals("[1,1]", stat.path("severity").path("datasets").get(0).path("data").toString());
        assertEquals("[\"THRESHOLD_BASED\"]", stat.path("category").path("labels").toString());
        assertEquals("[2]", stat.path("category").path("datasets").get(0).path("data").toString());
        assertEquals(30, stat.path("days").path("labels").size());

        // the REST history: the datacenter's events, filtered by category and severity, and its checks
        String from = java.time.OffsetDateTime.now().minusHours(1).toString();
        JsonNode all = rest("/event/historicalEvents?entityId=" + ids[0] + "&startDateTime=" + from, 200);
        assertEquals(2, all.path("totalItems").asInt(), all.toString());
        // Severity is filtered as CATEGORY:LEVEL. The only informative event is the return to
        // normal, so the REST API reports its category as NOTIFICATION and its text says "no
        // longer".
        JsonNode informative = rest("/event/historicalEvents?entityId=" + ids[0] + "&severity=NOTIFICATION:INFORMATIVE&startDateTime=" + from, 200);
        assertEquals(1, informative.path("totalItems").asInt(), informative.toString());
        assertEquals("NOTIFICATION", informative.path("dataList").get(0).path("eventCategory").asText());
        assertTrue(informative.path("dataList").get(0).path("description").asText().contains("no longer"));
        // An entity id that does not exist and an unknown severity each give HTTP 400 with an
        // errorCode in the body.
        assertEquals("TARGET_NOT_EXISTED", rest("/event/historicalEvents?entityId=987654&startDateTime=" + from, 400).path("errorCode").asText());
        assertEquals("INVALID_SEVERITY", rest("/event/historicalEvents?severity=LOUD&startDateTime=" + from, 400).path("errorCode").asText());

        // a harmless mistake in the table's criteria: a sort on a field events do not have
        JsonNode bad = call(admin, "EventServlet", "enumerateEventData", obj().put("id", ids[0]),
                json("{\"paginationObj\":{\"rowCountPerPage\":10,\"currentPage\":0},\"sortObj\":[{\"field\":\"color\",\"order\":1}]}"));
        // The bad sort shows up as a negative responseCode in a normal response, not as a
        // transport failure.
        assertTrue(bad.path("responseCode").asInt() < 0, bad.toString());
    }

    static JsonNode rest(String path, int status) throws Exception {
        // Runs in process through MockMvc with the admin's Authorization header. The status is
        // asserted with the body as the message, and the body must parse as JSON.
        org.springframework.mock.web.MockHttpServletResponse r = console.rest().perform(
                org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get(URI.create(path))
                        .header("Authorization", console.adminAuthorization())).andReturn().getResponse();
        assertEquals(status, r.getStatus(), r.getContentAsString());
        return TestConsole.JSON.readTree(r.getContentAsString());
    }

    @Test
    void acknowledgeWithNotesThenPurge() throws Exception {
        String n = "evack" + System.nanoTime();
        int dc = group(0, "DATACENTER", n);
        int a = group(dc, "RACK", n + "a");
        int b = group(dc, "RACK", n + "b");
        notification(a, "AVG_PWR", "GREATER_THAN", 100);
        notification(b, "AVG_PWR", "GREATER_THAN", 100);
        load(reading(a, "AVG_PWR", 300, 30), reading(b, "AVG_PWR", 400, 30));
        JsonNode ev = events("enumerateEventData", dc, 2);
        // The two event ids in response order. Which rack each belongs to is not fixed, but the
        // acknowledgement covers both.
        int[] ids = { ev.get(0).path("id").asInt(), ev.get(1).path("id").asInt() };

        assertEquals(0, admin.call("EventServlet", "acknowledgeEventData", json("{\"ids\":[" + ids[0] + "," + ids[1] + "],\"note\":\"fan swapped\"}"))
                .path("responseCode").asInt());
        // Acknowledged events are read through enumerateEventDataAck, each with the note it was
        // given.
        JsonNode acked = events("enumerateEventDataAck", dc, 2);
        assertEquals(2, acked.size(), acked.toString());
        acked.forEach(e -> assertEquals("fan swapped", e.path("note").asText()));
        // Picks the acknowledged event on rack a by its entityId. Editing only that note must
        // leave b's note as it was.
        int ackA = acked.get(0).path("entityId").asInt() == a ? acked.get(0).path("id").asInt() : acked.get(1).path("id").asInt();
        admin.call("EventServlet", "editAcknowledgeEventNote", json("{\"ids\":[" + ackA + "],\"note\":\"replaced PSU\"}"));
        for (JsonNode e : events("enumerateEventDataAck", dc, 2)) {
            assertEquals(e.path("entityId").asInt() == a ? "replaced PSU" : "fan swapped", e.path("note").asText());
        }

        // the same crossing again is already acknowledged: only its end comes to the log
        load(reading(a, "AVG_PWR", 50, 25));
        load(reading(a, "AVG_PWR", 300, 20));
        // The first call waits for the return to normal. The sleep gives a second crossing time to
        // show up if it were logged, and the count must stay at 2: the acknowledged crossing and
        // its end.
        events("enumerateEventData", a, 2);
        Thread.sleep(1000);
        assertEquals(2, events("enumerateEventData", a, 2).size());

        // unacknowledged, the next crossing is logged again
        admin.call("EventServlet", "unacknowledgeEventData", json("{\"id\":[" + ackA + "]}"));
        // n is 0, so this reads at once. Only b's acknowledged event remains.
        assertEquals(1, events("enumerateEventDataAck", dc, 0).size());
        // At ago 15 and 10 the sequence continues forward in time, adding a return and a new
        // crossing. Rack a then holds four events: crossing, end, end, crossing.
        load(reading(a, "AVG_PWR", 60, 15));
        load(reading(a, "AVG_PWR", 300, 10));
        JsonNode logA = events("enumerateEventData", a, 4);
        assertEquals(4, logA.size(), logA.toString());

        // purge: the newest crossing by id, then the datacenter's informative ones by filter
        int newest = 0;
        String newestTime = "";
        for (JsonNode e : logA) {
            if (e.path("severity").asInt() == 1 && e.path("timestamp").asText().compareTo(newestTime) > 0) {
                newest = e.path("id").asInt();
                newestTime = e.path("timestamp").asText();
            }
        }
        admin.call("EventServlet", "removeEventData", obj().set("ids", TestConsole.JSON.valueToTree(new int[] { newest })));
        // Three events remain on rack a after the one id is removed.
        assertEquals(3, events("enumerateEventData", a, 0).size());
        // Scoped to the datacenter, the severity = 4 filter removes both of a's returns to normal.
        // Only the first crossings of a and b remain, both critical.
        JsonNode r = call(admin, "EventServlet", "removeFilteredEvents", obj().put("id", dc),
                json("{\"filterObj\":[{\"field\":\"severity\",\"op\":\"=\",\"opTarget\":[\"4\"]}]}"));
        assertEquals(0, r.path("responseCode").asInt(), r.toString());
        JsonNode left = events("enumerateEventData", dc, 0);
        assertEquals(2, left.size(), left.toString());
        left.forEach(e -> assertEquals(1, e.path("severity").asInt()));
        assertEquals(Set.of(a, b), Set.of(left.get(0).path("entityId").asInt(), left.get(1).path("entityId").asInt()));
    }

    @Test
    void aTenantSeesTheEventsOfItsOwnEntitiesOnly() throws Exception {
        String n = "evten" + System.nanoTime();
        // Both groups are owned by the tenant, so the tenant servlet can see them.
        int dc = tenantGroup(0, "DATACENTER", n);
        int rack = tenantGroup(dc, "RACK", n + "r");
        notification(rack, "AVG_INLET_TEMP", "GREATER_THAN", 27);
        // 29 > 27 gives one critical event on the tenant's rack.
        load(reading(rack, "AVG_INLET_TEMP", 29, 40));
        events("enumerateEventData", dc, 1);
        // An admin-owned datacenter crossed at 31 > 27, whose event must not show up for the
        // tenant.
        int[] other = crossed(n + "x", "AVG_INLET_TEMP", 27, 31);

        JsonNode mine = tenant().call("TenantEventServlet", "enumerateEventData", obj().put("id", dc));
        assertEquals(1, mine.path("responseObj").size(), mine.toString());
        assertEquals(n + "r", mine.path("responseObj").get(0).path("entityName").asText());
        JsonNode compressed = call(tenant(), "TenantEventServlet", "enumerateEventDataCompressedView", obj().put("id", rack), page(10, 0));
        // The tenant's compressed view holds its single crossing once.
        assertEquals(1, compressed.path("responseObj").get(0).path("count").asInt(), compressed.toString());
        String today = new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new java.util.Date());
        // The tenant's statistics count only its own critical event.
        JsonNode stat = tenant().call("TenantEventServlet", "getEventStatisticData", obj().put("id", dc).put("clientDate", today));
        assertEquals("[1]", stat.path("responseObj").path("severity").path("datasets").get(0).path("data").toString(), stat.toString());
        // all its entities (-1): its event, not the admin's
        JsonNode all = tenant().call("TenantEventServlet", "enumerateEventData", obj().put("id", -1));
        assertTrue(descriptions(all.path("responseObj")).contains(mine.path("responseObj").get(0).path("description").asText()), all.toString());
        // None of the tenant's events may belong to the admin's rack.
        all.path("responseObj").forEach(e -> assertTrue(e.path("entityId").asInt() != other[1]));
        // another's datacenter is refused with the program's own error
        assertEquals(ConsoleErrorCode.ERR_INSUFFICIENT_PRIVILEGE, tenant().call("TenantEventServlet", "enumerateEventData", obj().put("id", other[0])).path("responseCode").asInt());
    }

    @Test
    void aTenantDoesNotSeeTheEventsOfAnotherTenantWhoseIdStartsWithItsOwn() throws Exception {
        // tenant() runs first so tenantId is known before the owner id is derived from it.
        String n = "evtenid" + System.nanoTime();
        tenant();
        int[] ids = new int[2];
        for (int i = 0; i < 2; i++) {
            // the other tenant's id is ours with a digit more, as 70 to 7
            JsonNode r = admin.call("DcModelServlet", "addGroup", obj().put("parentId", i == 0 ? 0 : ids[0]).put("name", n + i)
                    .put("type", i == 0 ? "DATACENTER" : "RACK").put("hasTenantOwner", true).put("tenantOwnerId", tenantId * 10));
            assertEquals(0, r.path("responseCode").asInt(), r.toString());
            ids[i] = r.path("responseObj").path("id").asInt();
        }
        notification(ids[1], "AVG_INLET_TEMP", "GREATER_THAN", 27);
        load(reading(ids[1], "AVG_INLET_TEMP", 29, 40));
        // The event is awaited through the admin, so the check below runs after it is stored.
        events("enumerateEventData", ids[1], 1);
        JsonNode all = tenant().call("TenantEventServlet", "enumerateEventData", obj().put("id", -1));
        // Owner tenantId * 10 starts with the tenant's digits, so this fails if ownership were
        // matched by text prefix.
        all.path("responseObj").forEach(e -> assertTrue(e.path("entityId").asInt() != ids[1], all.toString()));
    }

    @Test
    void aTenantReadsTheSnmpEventDetailsOfItsOwnServersOnly() throws Exception {
        // tag falls between 20 and 219. It varies the enterprise id and the addresses between
        // runs, and the prefix 48 keeps these enterprise ids apart from EventSnmpTest's, which use
        // 49.
        long tag = System.nanoTime() % 200 + 20;
        String n = "evtensnmp" + System.nanoTime();
        String enterprise = "1.3.6.1.4.1.48" + tag;
        int[] srv = new int[2];
        for (int i = 0; i < 2; i++) {
            // Two servers, each in its own datacenter and rack, at addresses ending .7 and .8.
            srv[i] = EventSnmpTest.server(group(group(0, "DATACENTER", n + i), "RACK", n + i + "r"), n + i + "s", "10.66." + tag + "." + (i + 7));
        }
        // the first server is the tenant's, tagged as the console's device addition tags it
        tenant();
        // The property value joins ownerid and tenantId with the character written in the literal.
        // The false argument is passed through as it stands.
        DcmStub.setEntityProperties(srv[0], new Property[] { new Property(EntityProperty.CUSTOMIZED_INFO, "ownerid\u2800" + tenantId) }, false);
        // Both servers must receive SNMP alerts, and the global enable_snmp_alerts is switched on
        // below; the finally block switches it off again.
        assertEquals(0, admin.call("DcModelServlet", "setEntityReceiveSnmpAlert", json("{\"entityIds\":[" + srv[0] + "," + srv[1] + "],\"value\":\"true\"}"))
                .path("responseCode").asInt());
        admin.call("SettingServlet", "setConfigurations", json("{\"datas\":[{\"name\":\"enable_snmp_alerts\",\"value\":\"1\"}]}"));
        try {
            int[] ev = new int[2];
            for (int i = 0; i < 2; i++) {
                // Each trap carries its server's address as the agent, so the event is tied to
                // that server. Its id is read once it arrives.
                EventSnmpTest.trap("10.66." + tag + "." + (i + 7), enterprise, 7, "Fan " + i);
                ev[i] = EventSnmpTest.snmpEvents(srv[i], 1).get(0).path("id").asInt();
            }
            // The tenant's own server's event: its detail echoes the trap's enterprise id.
            JsonNode own = tenant().call("TenantEventServlet", "getSnmpEventDetail", obj().put("id", ev[0]));
            assertEquals(enterprise, own.path("responseObj").path("conf").path("enterpriseId").asText(), own.toString());
            // the other server's event is refused with the program's own error
            JsonNode other = tenant().call("TenantEventServlet", "getSnmpEventDetail", obj().put("id", ev[1]));
            assertEquals(ConsoleErrorCode.ERR_INSUFFICIENT_PRIVILEGE, other.path("responseCode").asInt(), other.toString());
        } finally {
            admin.call("SettingServlet", "setConfigurations", json("{\"datas\":[{\"name\":\"enable_snmp_alerts\",\"value\":\"0\"}]}"));
        }
    }

    /** A predefined event posted to the console's event listener the way the core posts one (NUL-terminated XML). */
    static void postAsCore(String type, int entity, String severity, String info) throws Exception {
        // EventTime is written in GMT with an unpadded hour. type, severity and info are inserted
        // as is, so they must be text that is valid inside the XML.
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'H:mm:ss'Z'");
        f.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><dcm:Message xmlns:dcm=\"urn:test\"><dcm:Signature>test</dcm:Signature>"
                + "<dcm:PredefinedEventType>" + type + "</dcm:PredefinedEventType><dcm:EntityID>" + entity + "</dcm:EntityID><dcm:EventTime>"
                + f.format(new java.util.Date()) + "</dcm:EventTime><dcm:SeverityLevel>" + severity + "</dcm:SeverityLevel><dcm:Info>" + info
                + "</dcm:Info></dcm:Message>";
        // The listener port comes from the console's configuration. One message goes over each
        // connection, ended by a zero byte, and try-with-resources closes the socket after it.
        int port = Integer.parseInt(com.intel.console.server.configuration.Configuration.getProperty("EVENT_LISTEN_PORT"));
        try (java.net.Socket socket = new java.net.Socket("127.0.0.1", port); java.io.OutputStream out = socket.getOutputStream()) {
            out.write(xml.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            out.write(0);
        }
    }

    @Test
    void exportsAndTheDashboardsOwnViews() throws Exception {
        String n = "evexp" + System.nanoTime();
        int dc = group(0, "DATACENTER", n);
        int rack = group(dc, "RACK", n + "r");
        notification(rack, "AVG_PWR", "GREATER_THAN", 100);
        // 120 > 100 crosses, and 80 at ago 20 returns to normal, so the rack holds two events.
        load(reading(rack, "AVG_PWR", 120, 30));
        load(reading(rack, "AVG_PWR", 80, 20));
        events("enumerateEventData", rack, 2);

        // the event list as CSV: criteria kept by the first request, the file sent on the second
        JsonNode url = call(admin, "EventServlet", "exportEventData", obj(),
                json("{\"filterObj\":[{\"field\":\"entityId\",\"op\":\"=\",\"opTarget\":[\"" + rack + "\"]}]}"));
        HttpResponse<String> csv = admin.http.send(HttpRequest.newBuilder(URI.create(url.path("responseObj").asText())).build(),
                HttpResponse.BodyHandlers.ofString());
        // The byte-order mark is dropped and lines split on CRLF or LF. A header plus the two
        // events makes three lines.
        List<String> lines = List.of(csv.body().replace("\uFEFF", "").split("\r?\n"));
        assertEquals("Severity, Entity, Serial Number, Category, Event Type, Description, Time Stamp", lines.get(0));
        assertEquals(3, lines.size(), csv.body());
        assertTrue(csv.body().contains("Critical,\"" + n + "r\""), csv.body());
        assertTrue(csv.body().contains("\"The current Average Power is 80 W which is no longer greater than the threshold of 100 W.\""), csv.body());
        // a session that asked for no export gets no file
        TestConsole.Session other = console.admin();
        assertEquals("", other.http.send(HttpRequest.newBuilder(URI.create(url.path("responseObj").asText())).build(),
                HttpResponse.BodyHandlers.ofString()).body());

        // the health report: a server's component fault and its recovery, as the core recorded them
        String address = "10.59." + (System.nanoTime() % 200 + 20) + ".3";
        int srv = EventSnmpTest.server(rack, n + "s", address);
        // Health records for the server's address: Fan 2 in ERROR at ago 7400 and back to OK at
        // ago 100. That span of 7300 ends the report row as 3.
        load("{\"entity\":\"" + address + "\",\"health\":[{\"component\":\"Fan 2\",\"status\":\"ERROR\",\"desc\":\"Fan 2 stopped\"}],\"ago\":7400}",
                "{\"entity\":\"" + address + "\",\"health\":[{\"component\":\"Fan 2\",\"status\":\"OK\",\"desc\":\"\"}],\"ago\":100}");
        JsonNode report = admin.call("EventServlet", "exportEventReport", obj().put("type", "HealthReport").put("begin", "").put("end", ""));
        String health = admin.http.send(HttpRequest.newBuilder(URI.create(report.path("responseObj").asText())).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        // Keeps the last line that mentions the server's name, or null if none does.
        String row = null;
        for (String l : health.split("\r?\n")) {
            row = l.contains(n + "s") ? l : row;
        }
        assertNotNull(row, health);
        // The row starts with the address and then the quoted path from the datacenter through the
        // rack to the server.
        assertTrue(row.startsWith(address + ",\"" + n + " > " + n + "r > " + n + "s\","), row);
        assertTrue(row.contains(",Fan 2,"), row);
        assertTrue(row.endsWith(",3,\"Fan 2 stopped\""), row); // 2 hours and a bit, rounded up
        assertTrue(srv > 0);

        // the dashboard's datacenter scopes the dashboard's event list and its inventory changes
        postAsCore("ASSET_CHANGED", srv, "INFORMATIVE", "#Previous info#: Memory Count 4 #Current info#: Memory Count 2");
        events("enumerateEventData", srv, 3); // with the fault and the recovery the core posted for the server's health
        // dashboard_entity is set for the current user only. The finally block sets it back to -1.
        admin.call("SettingServlet", "setConfigurations", json("{\"currentUser\":true,\"datas\":[{\"name\":\"dashboard_entity\",\"value\":\"" + dc + "\"}]}"));
        try {
            JsonNode dash = call(admin, "EventServlet", "getEventData", obj(), page(10, 0)).path("responseObj");
            // Five events in the datacenter: the rack's crossing and return, plus the server's
            // fault, recovery and inventory change.
            assertEquals(5, dash.size(), dash.toString());
            JsonNode changes = call(admin, "EventServlet", "getRecentInventoryChangesData", obj(), page(10, 0)).path("responseObj");
            assertEquals(1, changes.size(), changes.toString());
            assertEquals("Memory", changes.get(0).path("componentName").asText());
            assertEquals(n + "s", changes.get(0).path("entityName").asText());
        } finally {
            admin.call("SettingServlet", "setConfigurations", json("{\"currentUser\":true,\"datas\":[{\"name\":\"dashboard_entity\",\"value\":\"-1\"}]}"));
        }
    }
}
