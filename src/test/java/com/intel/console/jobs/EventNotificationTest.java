/*
 * Drives threshold notifications end to end against the shared test console. Each test builds a
 * fresh datacenter and rack whose names carry a clock-based suffix. It defines notifications
 * through servlet calls or the REST endpoints, then loads readings and checks which events the
 * core logs. The helpers created and rest turn servlet and REST replies into JSON the tests can
 * compare. start reuses the event-log test's setup, whose static helpers this class imports. The
 * steps within a test run in order, since later checks depend on the notifications added, changed
 * or removed before them.
 */
package com.intel.console.jobs;

import static com.intel.console.jobs.EventLogTest.admin;
import static com.intel.console.jobs.EventLogTest.call;
import static com.intel.console.jobs.EventLogTest.console;
import static com.intel.console.jobs.EventLogTest.descriptions;
import static com.intel.console.jobs.EventLogTest.events;
import static com.intel.console.jobs.EventLogTest.group;
import static com.intel.console.jobs.EventLogTest.json;
import static com.intel.console.jobs.EventLogTest.load;
import static com.intel.console.jobs.EventLogTest.notification;
import static com.intel.console.jobs.EventLogTest.obj;
import static com.intel.console.jobs.EventLogTest.reading;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.intel.console.TestConsole;
import com.intel.console.server.infrastructure.ConsoleErrorCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/** Threshold notifications, defined through EventServlet and the REST API, kept and evaluated by the core. */
class EventNotificationTest {
    @BeforeAll
    static void start() throws Exception {
        // The setup is the event-log test's, so the imported helpers such as admin, console and
        // call are ready before any test here runs.
        EventLogTest.start();
    }

    /** The created notifications of an entity by "type op". */
    static Map<String, JsonNode> created(int entity) throws Exception {
        Map<String, JsonNode> ret = new HashMap<>();
        // Asks for the entity's created notifications; entries whose eventData names another
        // entity are skipped below.
        JsonNode r = call(admin, "EventServlet", "enumerateCreatedNotifications", obj().put("id", entity), EventLogTest.page(50, 0));
        for (JsonNode n : r.path("responseObj")) {
            if (n.path("eventData").path("entityId").asInt() == entity) {
                // Keyed by type and operator, for example "AVG_INLET_TEMP GREATER_THAN"; a second
                // entry with the same pair would replace the first in the map.
                ret.put(n.path("eventData").path("eventType").asText() + " " + n.path("eventData").path("conditionOperator").asText(), n);
            }
        }
        return ret;
    }

    /**
     * Sends the request with the admin authorization and a JSON content type and asserts the
     * status. The body is used as the failure message, so a refusal shows the server's reason. It
     * returns the parsed body, or null when the body is empty, as for a 204 delete.
     */
    static JsonNode rest(MockHttpServletRequestBuilder request, int status) throws Exception {
        MockHttpServletResponse r = console.rest().perform(request.header("Authorization", console.adminAuthorization())
                .contentType("application/json")).andReturn().getResponse();
        assertEquals(status, r.getStatus(), r.getContentAsString());
        return r.getContentAsString().isEmpty() ? null : TestConsole.JSON.readTree(r.getContentAsString());
    }

    @Test
    void notificationsAreAddedChangedAndRemovedAndTheCoreEvaluatesThem() throws Exception {
        // The clock-based suffix keeps this run's group names apart from those of earlier runs on
        // the same console.
        String n = "evnote" + System.nanoTime();
        int dc = group(0, "DATACENTER", n);
        int rack = group(dc, "RACK", n + "r");
        // notification returns the new notification's id. The two further ones come in one
        // addNotifications batch, so the rack then holds three.
        int hot = notification(rack, "AVG_INLET_TEMP", "GREATER_THAN", 30);
        admin.call("EventServlet", "addNotifications", json("[{\"notification\":true,\"eventData\":{\"entityId\":" + rack
                + ",\"eventType\":\"MIN_INLET_TEMP\",\"conditionOperator\":\"LESS_THAN\",\"threshold\":10,\"evalPeriod\":0}},"
                + "{\"notification\":true,\"eventData\":{\"entityId\":" + rack
                + ",\"eventType\":\"IT_EQPMNT_PWR\",\"conditionOperator\":\"GREATER_THAN\",\"threshold\":900,\"evalPeriod\":0}}]"));
        Map<String, JsonNode> mine = created(rack);
        assertEquals(3, mine.size(), mine.toString());
        assertEquals(10, mine.get("MIN_INLET_TEMP LESS_THAN").path("eventData").path("threshold").asInt());
        // the same type and condition again changes the one there is
        assertEquals(hot, notification(rack, "AVG_INLET_TEMP", "GREATER_THAN", 32));
        assertEquals(32, created(rack).get("AVG_INLET_TEMP GREATER_THAN").path("eventData").path("threshold").asInt());

        // the entity's slots: the five kinds, filled where one is defined
        JsonNode slots = admin.call("EventServlet", "enumerateNotifications", obj().put("id", rack)).path("responseObj");
        // enumerateNotifications lists five slots for the rack whether or not a notification fills
        // them. Each slot's notification flag must match whether created listed that type and
        // operator.
        assertEquals(5, slots.size());
        for (JsonNode s : slots) {
            String key = s.path("eventData").path("eventType").asText() + " " + s.path("eventData").path("conditionOperator").asText();
            assertEquals(mine.containsKey(key), s.path("notification").asBoolean(), s.toString());
        }

        // 31 is below 32; the threshold lowered to 30, the core finds it crossed
        load(reading(rack, "AVG_INLET_TEMP", 31, 30));
        // The wait gives the core time to evaluate the reading, so the zero count that follows
        // means no event rather than one not logged yet.
        Thread.sleep(500);
        assertEquals(0, events("enumerateEventData", rack, 0).size());
        // This node is changed in place and sent back whole. It is also kept for the last check,
        // where updating it after removal fails.
        JsonNode update = created(rack).get("AVG_INLET_TEMP GREATER_THAN");
        ((com.fasterxml.jackson.databind.node.ObjectNode) update.path("eventData")).put("threshold", 30);
        assertEquals(0, admin.call("EventServlet", "updateNotification", update).path("responseCode").asInt());
        // Lowering the threshold from 32 to 30 makes the loaded 31 a crossing, and exactly one
        // event with this text is then listed for the rack.
        assertEquals(List.of("The current Average Inlet Temperature is 31 degrees Celsius which is greater than the threshold of 30 degrees Celsius."),
                descriptions(events("enumerateEventData", rack, 1)));

        // removed: a later crossing of it is not an event any more
        admin.call("EventServlet", "removeNotification", obj().put("id", hot).put("notification", true));
        // The second removal goes through the batch call, with the id read back from created,
        // since only hot's id was kept.
        admin.call("EventServlet", "removeNotifications", json("[{\"id\":" + created(rack).get("MIN_INLET_TEMP LESS_THAN").path("notificationId").asInt()
                + ",\"notification\":true}]"));
        // Only the power notification from the batch is left.
        assertEquals(List.of("IT_EQPMNT_PWR GREATER_THAN"), List.copyOf(created(rack).keySet()));
        // A minimum of 5 would cross the removed LESS_THAN 10, and an average of 40 the removed
        // GREATER_THAN 30. After the wait, the rack still has just the one event logged before.
        load(reading(rack, "AVG_INLET_TEMP", 20, 20), reading(rack, "MIN_INLET_TEMP", 5, 20));
        load(reading(rack, "AVG_INLET_TEMP", 40, 10));
        Thread.sleep(500);
        assertEquals(1, events("enumerateEventData", rack, 1).size());

        // harmless mistakes: an unknown entity, a removed notification
        assertEquals(ConsoleErrorCode.ERR_SDK_INVALID_ID, admin.call("EventServlet", "addNotification", json("{\"notification\":true,\"eventData\":{\"entityId\":987654,"
                + "\"eventType\":\"AVG_INLET_TEMP\",\"conditionOperator\":\"GREATER_THAN\",\"threshold\":30,\"evalPeriod\":0}}")).path("responseCode").asInt());
        // update still carries the removed notification's id, so the call that succeeded above now
        // gets a negative response code.
        assertTrue(admin.call("EventServlet", "updateNotification", update).path("responseCode").asInt() < 0);
    }

    @Test
    void createdNotificationsWithoutCriteriaAreTheCreatedOnesOnly() throws Exception {
        String n = "evcreated" + System.nanoTime();
        // The rack sits in a datacenter of its own, made with 0 as its parent here.
        int rack = group(group(0, "DATACENTER", n), "RACK", n + "r");
        notification(rack, "AVG_INLET_TEMP", "GREATER_THAN", 30);
        List<String> mine = new ArrayList<>();
        // Called with only the entity id and no paging or filter criteria. Entries for other
        // entities are skipped, so the one threshold defined here must be the whole list.
        for (JsonNode e : admin.call("EventServlet", "enumerateCreatedNotifications", obj().put("id", rack)).path("responseObj")) {
            if (e.path("eventData").path("entityId").asInt() == rack) {
                mine.add(e.path("eventData").path("eventType").asText() + " " + e.path("eventData").path("threshold").asInt());
            }
        }
        assertEquals(List.of("AVG_INLET_TEMP 30"), mine);
    }

    @Test
    void notificationsThroughTheRestApi() throws Exception {
        String n = "evrnote" + System.nanoTime();
        int rack = group(group(0, "DATACENTER", n), "RACK", n + "r");
        // Type and condition are sent in lower case. The reply's MAX_INLET_TEMP shows they come
        // back upper case, and 201 is the status of a creation.
        JsonNode added = rest(MockMvcRequestBuilders.post("/event/notifications").content("{\"targetId\":" + rack
                + ",\"eventType\":\"max_inlet_temp\",\"condition\":\"greater_than\",\"threshold\":35,\"description\":\"hot aisle\"}"), 201);
        int id = added.path("notificationId").asInt();
        assertEquals("MAX_INLET_TEMP", added.path("eventType").asText());
        rest(MockMvcRequestBuilders.post("/event/notifications").content("{\"targetId\":" + rack
                + ",\"eventType\":\"IT_EQPMNT_PWR\",\"condition\":\"GREATER_THAN\",\"threshold\":1200}"), 201);
        // Entries are counted by targetId rather than by the size of the list.
        JsonNode list = rest(MockMvcRequestBuilders.get("/event/notifications?targetId=" + rack), 200).path("content");
        int mine = 0;
        for (JsonNode e : list) {
            mine += e.path("targetId").asInt() == rack ? 1 : 0;
        }
        assertEquals(2, mine, list.toString());

        // A change is a PUT of the whole definition to the notification's path; it also answers
        // 201, with the changed notification.
        JsonNode changed = rest(MockMvcRequestBuilders.put("/event/notifications/" + id).content("{\"targetId\":" + rack
                + ",\"eventType\":\"MAX_INLET_TEMP\",\"condition\":\"GREATER_THAN\",\"threshold\":33}"), 201);
        assertEquals(33, changed.path("threshold").asInt(), changed.toString());
        JsonNode one = rest(MockMvcRequestBuilders.get("/event/notifications/" + id), 200);
        assertEquals(33, one.path("threshold").asInt());
        assertEquals(rack, one.path("targetId").asInt());
        // the core evaluates it: 34 is over 33
        load(reading(rack, "MAX_INLET_TEMP", 34, 10));
        assertEquals(1, events("enumerateEventData", rack, 1).size());

        // A delete answers 204 with an empty body, which rest returns as null. A read of the same
        // id afterwards is a 400.
        rest(MockMvcRequestBuilders.delete("/event/notifications/" + id), 204);
        assertEquals("TARGET_NOT_EXISTED", rest(MockMvcRequestBuilders.get("/event/notifications/" + id), 400).path("errorCode").asText());
        // NOISE is refused as an event type, and 987654 names no existing entity, as the
        // TARGET_NOT_EXISTED reply shows; both creations get a 400 with their own error code.
        assertEquals("INVALID_EVENT_TYPE", rest(MockMvcRequestBuilders.post("/event/notifications").content("{\"targetId\":" + rack
                + ",\"eventType\":\"NOISE\",\"condition\":\"GREATER_THAN\",\"threshold\":3}"), 400).path("errorCode").asText());
        assertEquals("TARGET_NOT_EXISTED", rest(MockMvcRequestBuilders.post("/event/notifications").content("{\"targetId\":987654"
                + ",\"eventType\":\"AVG_INLET_TEMP\",\"condition\":\"GREATER_THAN\",\"threshold\":3}"), 400).path("errorCode").asText());
    }
}
