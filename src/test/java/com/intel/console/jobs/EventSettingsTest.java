/*
 * Checks the event settings the console keeps in the core. These are sensor thresholds that become
 * per-sensor notifications of new servers, unhealthy-sensor thresholds with their filtered
 * listing, threshold reference data, the predefined event types that get logged, and SEL rules.
 * Tests that change shared console state put it back in a finally block: sensor thresholds and the
 * monitoring property, SNMP alerts, the predefined list and the SEL rules. having picks list
 * entries by field value. restJson is the REST helper the webhook test also imports.
 */
package com.intel.console.jobs;

import static com.intel.console.jobs.EventLogTest.admin;
import static com.intel.console.jobs.EventLogTest.call;
import static com.intel.console.jobs.EventLogTest.console;
import static com.intel.console.jobs.EventLogTest.events;
import static com.intel.console.jobs.EventLogTest.group;
import static com.intel.console.jobs.EventLogTest.json;
import static com.intel.console.jobs.EventLogTest.load;
import static com.intel.console.jobs.EventLogTest.obj;
import static com.intel.console.jobs.EventLogTest.reading;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.intel.console.TestConsole;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.GlobalProperty;
import com.intel.dcm.api.helpers.CustomEventData;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/** Sensor thresholds, the predefined event settings and the BMC SEL rules. */
class EventSettingsTest {
    @BeforeAll
    static void start() throws Exception {
        EventLogTest.start();
    }

    /** The entries of a list whose field holds one of the values. */
    static List<JsonNode> having(JsonNode list, String field, String... values) {
        // Each entry's field is compared as text, and the list's order is kept. Several values may
        // be given, as in the SEL checks that look for both names at once.
        List<JsonNode> ret = new ArrayList<>();
        for (JsonNode e : list) {
            if (List.of(values).contains(e.path(field).asText())) {
                ret.add(e);
            }
        }
        return ret;
    }

    @Test
    void sensorThresholdsBecomeTheNotificationsOfNewServers() throws Exception {
        // The current thresholds are kept in old so the finally block can restore them; set is a
        // copy with only the CPU and outlet values changed.
        JsonNode old = admin.call("SettingServlet", "getSensorThreshold", obj()).path("responseObj");
        ObjectNode set = ((ObjectNode) old.deepCopy()).put("sensor_cpu_temp_threshold", 77).put("sensor_outlet_temp_threshold", 55);
        assertEquals(0, admin.call("SettingServlet", "setSensorThreshold", set).path("responseCode").asInt());
        // The core's monitoring property is read before the try, so the finally block can put back
        // whatever value it held.
        String monitoring = DcmStub.getGlobalProperty(GlobalProperty.ENABLE_SENSOR_MONITORING);
        try {
            assertEquals(set, admin.call("SettingServlet", "getSensorThreshold", obj()).path("responseObj"));
            // The console reports 0 at first and 1 once the core's global property is set to True,
            // so its answer follows that property.
            assertEquals(0, admin.call("SettingServlet", "isMonitoringSensor", obj()).path("responseObj").path("id").asInt());
            // the core monitors sensors (its own setting): a server that has them gets a notification per sensor, at these thresholds
            DcmStub.setGlobalProperty(GlobalProperty.ENABLE_SENSOR_MONITORING, "True");
            assertEquals(1, admin.call("SettingServlet", "isMonitoringSensor", obj()).path("responseObj").path("id").asInt());
            String n = "evsens" + System.nanoTime();
            int rack = group(group(0, "DATACENTER", n), "RACK", n + "r");
            // The capability string includes Sensor monitoring; the server is then placed in the
            // rack before its notifications are read.
            int srv = DcModel.addEntity(EntityType.NODE, new Property[] { new Property(EntityProperty.NAME, n + "s"),
                    new Property(EntityProperty.CONNECTOR_NAME, "com.intel.dcm.plugin.Nm20Plugin"),
                    new Property(EntityProperty.DEVICE_TYPE, "Server") }, "Power monitoring;Sensor monitoring", "S2600", false);
            DcmStub.associateEntity(rack, srv);
            // (the console lists no sensor notifications; the core holds them)
            Map<String, Integer> thresholds = new HashMap<>();
            // Thresholds are keyed by event type name. 77 and 55 come from set, and the memory
            // threshold, left unchanged, must equal the one in old.
            for (int id : DcmStub.enumerateNotifications(srv)) {
                CustomEventData d = DcmStub.getNotificationData(id);
                thresholds.put(d.getEventType().name(), d.getThreshold());
            }
            assertEquals(77, thresholds.get("CPU_TEMP"), thresholds.toString());
            assertEquals(55, thresholds.get("OUTLET_TEMP"));
            assertEquals(old.path("sensor_mem_temp_threshold").asInt(), thresholds.get("MEM_TEMP"));
            // and the core evaluates them: the CPU at 80 degrees
            load(reading(srv, "CPU_TEMP", 80, 10));
            // 80 is above the CPU threshold of 77, so the server's first event names 77 in its
            // description.
            assertTrue(events("enumerateEventData", srv, 1).get(0).path("description").asText().contains("77"));
        } finally {
            // Both the property and the thresholds are restored even when an assertion above
            // fails.
            DcmStub.setGlobalProperty(GlobalProperty.ENABLE_SENSOR_MONITORING, monitoring);
            admin.call("SettingServlet", "setSensorThreshold", old);
        }

        // unhealthy-sensor thresholds, kept by the core
        String s = "Fan" + System.nanoTime();
        // Both names share the clock-based prefix s, so the like filters below find only this
        // run's two. The second threshold is fractional, and thresholds are read back as doubles.
        int fan = admin.call("EventServlet", "addUnhealthySensorThreshold", obj().put("sensorName", s + "A").put("threshold", 900)).path("id").asInt();
        int psu = admin.call("EventServlet", "addUnhealthySensorThreshold", obj().put("sensorName", s + "B").put("threshold", 12.5)).path("id").asInt();
        admin.call("EventServlet", "updateUnhealthySensorThreshold", obj().put("id", fan).put("sensorName", s + "A").put("threshold", 1100));
        // The query asks for up to 50 rows of page 0 and filters by name. s is contained in both
        // s+A and s+B, so both match.
        JsonNode page = call(admin, "EventServlet", "getUnhealthySensorThreshold", obj(),
                json("{\"paginationObj\":{\"rowCountPerPage\":50,\"currentPage\":0},\"filterObj\":[{\"field\":\"sensorName\",\"op\":\"like\",\"opTarget\":[\"" + s + "\"]}]}"));
        assertEquals(2, page.path("responseObj").size(), page.toString());
        // a like filter keeps the thresholds whose name contains the text, as the database path does
        page = call(admin, "EventServlet", "getUnhealthySensorThreshold", obj(),
                json("{\"paginationObj\":{\"rowCountPerPage\":50,\"currentPage\":0},\"filterObj\":[{\"field\":\"sensorName\",\"op\":\"like\",\"opTarget\":[\"" + s + "A\"]}]}"));
        assertEquals(1, page.path("responseObj").size(), page.toString());
        // Only the fan threshold matches s+A, and it shows the updated 1100 rather than the 900 it
        // was added with.
        assertEquals(1100.0, having(page.path("responseObj"), "sensorName", s + "A").get(0).path("threshold").asDouble());
        admin.call("EventServlet", "deleteUnhealthySensorThreshold", obj().put("id", psu));
        // After the power supply's threshold is deleted, an unfiltered listing holds only the
        // fan's of the two names.
        List<JsonNode> left = having(admin.call("EventServlet", "getUnhealthySensorThreshold", obj()).path("responseObj"), "sensorName", s + "A", s + "B");
        assertEquals(1, left.size());
        // Updating the deleted id gets a negative response code.
        assertTrue(admin.call("EventServlet", "updateUnhealthySensorThreshold", obj().put("id", psu).put("sensorName", s).put("threshold", 1))
                .path("responseCode").asInt() < 0);
        // The fan's threshold is deleted too, so no entry of this run stays in the core.
        admin.call("EventServlet", "deleteUnhealthySensorThreshold", obj().put("id", fan));

        // reference data for a threshold: the month's readings of the entity
        String n = "evref" + System.nanoTime();
        int rack = group(group(0, "DATACENTER", n), "RACK", n + "r");
        List<String> lines = new ArrayList<>();
        // Ten readings of 21 to 30 degrees, one per day, must give a minimum of 21, a maximum of
        // 30 and an average of (21+30)/2 = 25.5.
        for (int day = 1; day <= 10; day++) {
            lines.add(reading(rack, "AVG_INLET_TEMP", 20 + day, day * 86400 - 3600));
        }
        load(lines.toArray(new String[0]));
        JsonNode ref = admin.call("EventServlet", "getThresholdReferenceData", obj().put("id", rack).put("eventType", "AVG_INLET_TEMP")).path("responseObj");
        assertEquals(21, ref.path("min").asInt(), ref.toString());
        assertEquals(30, ref.path("max").asInt());
        assertEquals(25.5, ref.path("avg").asDouble(), 0.01);
    }

    @Test
    void predefinedEventSettingsDecideWhatIsLogged() throws Exception {
        JsonNode all = admin.call("EventServlet", "getPredefinedEventSettings", obj()).path("responseObj");
        // Seventeen predefined event types are listed, each with a register flag.
        assertEquals(17, all.size());
        try {
            // the list saved names the event types that are turned off
            assertEquals(0, admin.call("EventServlet", "savePredefinedEventSettings", json("{\"dataArray\":[{\"eventType\":\"SNMP_EVENT\"},"
                    + "{\"eventType\":\"WARRANTY_EXPIRATION\"}]}")).path("responseCode").asInt());
            // Every listed type is checked: the two saved types are off and all others are on.
            for (JsonNode e : admin.call("EventServlet", "getPredefinedEventSettings", obj()).path("responseObj")) {
                assertEquals(!List.of("SNMP_EVENT", "WARRANTY_EXPIRATION").contains(e.path("eventType").asText()), e.path("register").asBoolean(), e.toString());
            }
            // a device's trap still comes in as an SNMP event, but no longer goes to the event log
            String n = "evpre" + System.nanoTime();
            int dc = group(0, "DATACENTER", n);
            // The third part of the address is derived from the clock, so the device's address
            // varies from run to run.
            String address = "10.62." + (System.nanoTime() % 200 + 20) + ".9";
            int srv = EventSnmpTest.server(group(dc, "RACK", n + "r"), n + "s", address);
            // Both the device's own flag and the console-wide enable_snmp_alerts setting are
            // turned on so the trap is taken in. The inner finally turns the setting off again.
            admin.call("DcModelServlet", "setEntityReceiveSnmpAlert", json("{\"entityIds\":[" + srv + "],\"value\":\"true\"}"));
            admin.call("SettingServlet", "setConfigurations", json("{\"datas\":[{\"name\":\"enable_snmp_alerts\",\"value\":\"1\"}]}"));
            try {
                EventSnmpTest.trap(address, "1.3.6.1.4.1.4962", 1, "PSU lost");
                // The trap still yields one SNMP event for the datacenter. With SNMP_EVENT off,
                // however, the event log shows none after the wait.
                assertEquals(1, EventSnmpTest.snmpEvents(dc, 1).size());
                Thread.sleep(500);
                assertEquals(0, events("enumerateEventData", dc, 0).size());
            } finally {
                admin.call("SettingServlet", "setConfigurations", json("{\"datas\":[{\"name\":\"enable_snmp_alerts\",\"value\":\"0\"}]}"));
            }

            // the REST API: the same settings, one changed at a time
            JsonNode rest = restJson(MockMvcRequestBuilders.get("/configuration/predefinedEvents"), null, 200).path("content");
            assertEquals("FALSE", having(rest, "name", "SNMP_EVENT").get(0).path("register").asText());
            assertEquals("TRUE", having(rest, "name", "ASSET_CHANGED").get(0).path("register").asText());
            // Each PUT changes one type. SNMP_EVENT is turned back on and ASSET_CHANGED off, and
            // the servlet listing then shows the REST change too.
            restJson(MockMvcRequestBuilders.put("/configuration/predefinedEvents"), "{\"name\":\"SNMP_EVENT\",\"register\":\"TRUE\"}", 200);
            restJson(MockMvcRequestBuilders.put("/configuration/predefinedEvents"), "{\"name\":\"ASSET_CHANGED\",\"register\":\"FALSE\"}", 200);
            rest = restJson(MockMvcRequestBuilders.get("/configuration/predefinedEvents"), null, 200).path("content");
            assertEquals("TRUE", having(rest, "name", "SNMP_EVENT").get(0).path("register").asText());
            assertEquals("FALSE", having(rest, "name", "ASSET_CHANGED").get(0).path("register").asText());
            assertEquals(false, having(admin.call("EventServlet", "getPredefinedEventSettings", obj()).path("responseObj"), "eventType", "ASSET_CHANGED")
                    .get(0).path("register").asBoolean());
            // An unknown name is refused with 400; only that some error code is present is
            // checked.
            assertTrue(restJson(MockMvcRequestBuilders.put("/configuration/predefinedEvents"), "{\"name\":\"NO_SUCH_EVENT\",\"register\":\"TRUE\"}", 400)
                    .path("errorCode").asText().length() > 0);
        } finally {
            // Saving an empty list turns every predefined type back on, undoing both the servlet
            // and the REST changes.
            admin.call("EventServlet", "savePredefinedEventSettings", json("{\"dataArray\":[]}"));
        }
    }

    /**
     * Unlike rest in the notification test, this takes an optional body, set only when non-null,
     * and always parses the reply instead of mapping an empty one to null.
     */
    static JsonNode restJson(org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder request, String body, int status) throws Exception {
        request.header("Authorization", console.adminAuthorization()).contentType("application/json");
        if (body != null) {
            request.content(body);
        }
        MockHttpServletResponse r = console.rest().perform(request).andReturn().getResponse();
        assertEquals(status, r.getStatus(), r.getContentAsString());
        return TestConsole.JSON.readTree(r.getContentAsString());
    }

    @Test
    void selRulesAreKeptByTheCore() throws Exception {
        String n = "sel" + System.nanoTime();
        // addSELRule answers the new rule's id in responseObj.
        int a = admin.call("SettingServlet", "addSELRule", obj().put("name", n + "a").put("rule", "Severity=Critical")).path("responseObj").asInt();
        int b = admin.call("SettingServlet", "addSELRule", obj().put("name", n + "b").put("rule", "Sensor=Fan*")).path("responseObj").asInt();
        try {
            assertEquals(2, having(admin.call("SettingServlet", "getSELRules", obj()).path("responseObj"), "name", n + "a", n + "b").size());
            // editSELRule replaces a rule's name and rule by id, and b's rule then reads back as
            // the new text.
            assertEquals(0, admin.call("SettingServlet", "editSELRule", obj().put("id", b).put("name", n + "b").put("rule", "Sensor=PSU*")).path("responseCode").asInt());
            assertEquals("Sensor=PSU*", having(admin.call("SettingServlet", "getSELRules", obj()).path("responseObj"), "name", n + "b").get(0).path("rule").asText());
            // the same name and rule as another is refused, as is an unknown rule
            assertEquals(-1911750636, admin.call("SettingServlet", "addSELRule", obj().put("name", n + "a").put("rule", "Severity=Critical")).path("responseCode").asInt());
            // Editing b to a's name and rule gets the same code as adding the duplicate.
            assertEquals(-1911750636, admin.call("SettingServlet", "editSELRule", obj().put("id", b).put("name", n + "a").put("rule", "Severity=Critical"))
                    .path("responseCode").asInt());
            // 987654 names no rule made here, and the edit gets a negative code.
            assertTrue(admin.call("SettingServlet", "editSELRule", obj().put("id", 987654).put("name", n + "c").put("rule", "x")).path("responseCode").asInt() < 0);
            admin.call("SettingServlet", "deleteSELRule", obj().put("id", a));
            // After a is deleted, only b is left of the two names.
            assertEquals(List.of(n + "b"), List.of(having(admin.call("SettingServlet", "getSELRules", obj()).path("responseObj"), "name", n + "a", n + "b")
                    .get(0).path("name").asText()));
        } finally {
            // Both ids are deleted whatever happened, a for a second time. The replies are not
            // checked, so deleting a missing rule does not fail the test.
            admin.call("SettingServlet", "deleteSELRule", obj().put("id", a));
            admin.call("SettingServlet", "deleteSELRule", obj().put("id", b));
        }
        // Neither name is left once the finally block has run.
        assertNull(having(admin.call("SettingServlet", "getSELRules", obj()).path("responseObj"), "name", n + "a", n + "b").stream().findAny().orElse(null));
    }
}
