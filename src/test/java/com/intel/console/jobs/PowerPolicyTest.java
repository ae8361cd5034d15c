/*
 * Tests power-capping policies through the PowerControlServlet operations and the REST /policies
 * endpoint, and checks removal directly in DcmStub. policy builds a base setPolicy request with a
 * unique name and no trigger hours, and the tests add or override fields on it. priorities builds
 * the child-priority list, and policies finds one of an entity's policies by name. The tests cover
 * the full create, list, update, switch and remove cycle, then the refusals, the activity rules
 * for trigger hours and end times, and the REST equivalents.
 */
package com.intel.console.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.intel.console.TestConsole;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.ConsoleErrorCode;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.jupiter.api.Test;

/** Power-capping policies. */
class PowerPolicyTest extends PowerTest {

    /**
     * startHour and endHour hold minutes past midnight; -1 means no trigger hours and is read back
     * as -1.
     */
    static ObjectNode policy(String type, int entity, int state) {
        return obj().put("name", name("policy")).put("type", type).put("entityId", entity).put("state", state)
                .put("startHour", -1).put("endHour", -1);
    }

    /**
     * The arguments alternate between id and value; for example, (s1, 4, s2, 1) gives
     * [{id:s1,value:4},{id:s2,value:1}]. An odd count throws an exception on the last id.
     */
    static ArrayNode priorities(int... idValue) {
        ArrayNode a = TestConsole.JSON.createArrayNode();
        for (int i = 0; i < idValue.length; i += 2) {
            a.add(obj().put("id", idValue[i]).put("value", idValue[i + 1]));
        }
        return a;
    }

    /** The entity's policies, by name. */
    static JsonNode policies(int entity, String name) throws Exception {
        // Returns the first of the entity's policies with that name, or null when there is none.
        for (JsonNode p : ok(admin.call("PowerControlServlet", "getPolicies", obj().put("id", entity)))) {
            if (p.path("name").asText().equals(name)) {
                return p;
            }
        }
        return null;
    }

    @Test
    void policiesAreSetListedUpdatedSwitchedAndRemoved() throws Exception {
        int rack = rack(room(), 0);
        int s1 = server(rack, ALL_POWER), s2 = server(rack, ALL_POWER);
        // An enabled custom limit on the rack: threshold 500, reserve budget 50, with s1 at
        // priority 4 and s2 at priority 1.
        ObjectNode cap = policy("CUSTOM_PWR_LIMIT", rack, 1).put("threshold", 500).put("reserveBudget", 50);
        cap.set("info", priorities(s1, 4, s2, 1));
        ok(admin.call("PowerControlServlet", "setPolicy", cap));
        // A disabled minimum-power policy on s1 that runs from minute 60 to minute 1200, which is
        // 01:00 to 20:00, on Monday and Friday.
        ObjectNode min = policy("MIN_PWR", s1, 0).put("startHour", 60).put("endHour", 1200);
        min.set("days", TestConsole.JSON.valueToTree(new String[] { "MONDAY", "FRIDAY" }));
        ok(admin.call("PowerControlServlet", "setPolicy", min));

        JsonNode onRack = ok(admin.call("PowerControlServlet", "getPolicies", obj().put("id", rack)));
        // The rack's list holds only the policy set on the rack itself, not s1's policy.
        assertEquals(1, onRack.size());
        JsonNode p = onRack.get(0);
        assertEquals(cap.get("name"), p.get("name"));
        assertEquals("CUSTOM_PWR_LIMIT", p.path("type").asText());
        assertEquals(DcmName.of(rack), p.path("entityName").asText());
        assertEquals("RACK", p.path("entityType").asText());
        assertEquals(500, p.path("threshold").asInt());
        assertEquals(50, p.path("reserveBudget").asInt());
        assertEquals(priorities(s1, 4, s2, 1), p.get("info"));
        assertEquals(1, p.path("state").asInt());
        assertEquals(1, p.path("isActive").asInt());
        assertEquals(-1, p.path("startHour").asInt());
        JsonNode m = policies(s1, min.get("name").asText());
        assertEquals(60, m.path("startHour").asInt());
        assertEquals(1200, m.path("endHour").asInt());
        // The days come back in no fixed order, so they are sorted before comparing.
        assertEquals("[\"FRIDAY\",\"MONDAY\"]", sorted(m.get("days")));
        assertEquals(0, m.path("state").asInt());
        assertEquals(0, m.path("isActive").asInt());
        // An id of -1 lists the policies of all entities.
        String all = ok(admin.call("PowerControlServlet", "getPolicies", obj().put("id", -1))).toString();
        assertTrue(all.contains(cap.get("name").asText()) && all.contains(min.get("name").asText()));

        int capId = p.path("policyId").asInt(), minId = m.path("policyId").asInt();
        // The edit reuses the policy node read back from the server, which keeps its policyId, and
        // changes it in place.
        ObjectNode edit = ((ObjectNode) p).put("threshold", 400);
        edit.set("info", priorities(s1, 2, s2, 3));
        ok(admin.call("PowerControlServlet", "updatePolicy", edit));
        // Disabling goes through setPolicyState, separately from the update.
        ok(admin.call("PowerControlServlet", "setPolicyState", obj().put("id", capId).put("state", 0)));
        p = policies(rack, cap.get("name").asText());
        assertEquals(400, p.path("threshold").asInt());
        assertEquals(priorities(s1, 2, s2, 3), p.get("info"));
        assertEquals(0, p.path("state").asInt());
        assertEquals(0, p.path("isActive").asInt());

        // Both policies are removed in one call, and the stub confirms that none remain on the
        // rack or on s1.
        ok(admin.call("PowerControlServlet", "removePolicies", obj().set("id", ids(capId, minId))));
        assertEquals(0, DcmStub.enumeratePolicies(rack).length);
        assertEquals(0, DcmStub.enumeratePolicies(s1).length);
    }

    private static String sorted(JsonNode days) throws Exception {
        String[] d = TestConsole.JSON.treeToValue(days, String[].class);
        Arrays.sort(d);
        return TestConsole.JSON.writeValueAsString(d);
    }

    @Test
    void policyRulesAndErrors() throws Exception {
        int rack = rack(room(), 0);
        int capable = server(rack, ALL_POWER), plain = server(rack, "Power monitoring");
        // the direct children a policy can prioritise: only those that can cap power
        JsonNode children = ok(admin.call("PowerControlServlet", "getDirectChildren", obj().put("id", rack)));
        assertEquals(1, children.path("entities").size());
        assertEquals(capable, children.path("entities").get(0).path("id").asInt());
        assertEquals("[0]", children.path("supportedTypes").toString());
        // A server has no children to list, and asking for a server without capping fails with
        // ERR_PL_NOT_SUPPORTED.
        assertEquals(0, ok(admin.call("PowerControlServlet", "getDirectChildren", obj().put("id", capable))).path("entities").size());
        assertEquals(ConsoleErrorCode.ERR_PL_NOT_SUPPORTED, err(admin.call("PowerControlServlet", "getDirectChildren", obj().put("id", plain))));

        // bad type or priority: nothing is set
        assertEquals(ConsoleErrorCode.ERR_PL_ILL_TYPE, err(admin.call("PowerControlServlet", "setPolicy", policy("PWR_CAP", rack, 1))));
        ObjectNode badPriority = policy("CUSTOM_PWR_LIMIT", rack, 1).put("threshold", 300);
        badPriority.set("info", priorities(capable, 5));
        assertEquals(ConsoleErrorCode.ERR_PL_ILL_PRIORITY, err(admin.call("PowerControlServlet", "setPolicy", badPriority)));
        assertEquals(0, DcmStub.enumeratePolicies(rack).length);

        // active only inside its trigger hours; an enabled policy past its end time is out of date (2)
        int minute = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 60 + Calendar.getInstance().get(Calendar.MINUTE);
        // A window around now, clamped to 0..1440; at minute 600 it is 570..630.
        ObjectNode inside = policy("MIN_PWR", capable, 1).put("startHour", Math.max(0, minute - 30)).put("endHour", Math.min(1440, minute + 30));
        // A window that starts 60 minutes after now. Taking the start mod 1380 keeps start + 30
        // within the day; at minute 600 the window is 660..690, and at minute 1380 it is 60..90.
        ObjectNode outside = policy("MIN_PWR", capable, 1).put("startHour", (minute + 60) % 1380).put("endHour", (minute + 60) % 1380 + 30);
        long now = System.currentTimeMillis();
        // startTime was two hours ago and endTime one hour ago, both in milliseconds.
        ObjectNode ended = policy("MIN_PWR", capable, 1).put("startTime", now - 7200000).put("endTime", now - 3600000);
        for (ObjectNode n : new ObjectNode[] { inside, outside, ended }) {
            ok(admin.call("PowerControlServlet", "setPolicy", n));
        }
        assertEquals(1, policies(capable, inside.get("name").asText()).path("isActive").asInt());
        assertEquals(0, policies(capable, outside.get("name").asText()).path("isActive").asInt());
        // Of the three policies, ended reads as state 2 and is filtered out, which leaves inside
        // and outside. Newest first puts outside on the first page and inside on the next.
        JsonNode page = admin.call("PowerControlServlet", "getPolicies", obj().put("id", capable),
                criteria("policyId", 2, "state", "1").set("paginationObj", obj().put("rowCountPerPage", 1).put("currentPage", 1)));
        // enabled (state 1, not out of date) policies, newest first, one a page: the second page
        assertEquals("[" + inside.get("name").asText() + "]", column(ok(page), "name"));
        // totalItemsCount counts both matching policies, not just the one on the page.
        assertEquals(2, page.path("criteriaObj").path("paginationObj").path("totalItemsCount").asInt(), page.toString());
        JsonNode e = policies(capable, ended.get("name").asText());
        // ended was set with state 1 but reads back as 2 because its end time has passed.
        assertEquals(2, e.path("state").asInt());
        assertEquals(0, e.path("isActive").asInt());

        // unknown policy ids
        err(admin.call("PowerControlServlet", "setPolicyState", obj().put("id", 987654).put("state", 1)));
        err(admin.call("PowerControlServlet", "updatePolicy", policy("MIN_PWR", capable, 1).put("policyId", 987654)));
        assertEquals(0, ok(admin.call("PowerControlServlet", "getPolicies", obj().put("id", -2))).size());
    }

    @Test
    void restPoliciesAreAddedReadUpdatedAndDeleted() throws Exception {
        int rack = rack(room(), 0);
        int s1 = server(rack, ALL_POWER), s2 = server(rack, ALL_POWER);
        String n = name("rest");
        // The REST form gives times as "HH:MM" strings, enabled as a boolean, and priorities as a
        // childId with a named level.
        JsonNode added = rest(post("/policies"), "{\"name\":\"" + n + "\",\"policyType\":\"Custom Power Policy\",\"targetId\":" + rack
                + ",\"threshold\":600,\"reserveBudget\":60,\"enabled\":true,\"startHour\":\"00:00\",\"endHour\":\"23:59\","
                + "\"days\":[\"MONDAY\",\"TUESDAY\"],\"priorities\":[{\"childId\":" + s1 + ",\"priority\":\"High\"}]}", 201);
        int id = added.path("policyId").asInt();
        assertEquals(rack, added.path("targetId").asInt());
        assertEquals("Custom Power Policy", added.path("policyType").asText());
        assertEquals("23:59", added.path("endHour").asText());
        assertEquals("High", added.path("priorities").get(0).path("priority").asText());
        JsonNode min = rest(post("/policies"), "{\"name\":\"" + n + "-min\",\"policyType\":\"Minimum Power Policy\",\"targetId\":" + s2
                + ",\"threshold\":999,\"enabled\":false}", 201);
        // For a minimum-power policy the threshold of 999 is not kept and reads back as 0.
        assertEquals(0, min.path("threshold").asInt());
        assertEquals(false, min.path("enabled").asBoolean());

        // The PUT answers 201. Fields left out of the body keep their values, as the reserve
        // budget of 60 shows.
        JsonNode put = rest(put("/policies/" + id), "{\"threshold\":450,\"enabled\":false,\"startHour\":\"08:00\",\"endHour\":\"17:30\"}", 201);
        assertEquals(450, put.path("threshold").asInt());
        assertEquals(60, put.path("reserveBudget").asInt());
        assertEquals("08:00", put.path("startHour").asText());
        assertEquals(false, put.path("enabled").asBoolean());
        assertEquals(put.path("threshold"), rest(get("/policies/" + id), null, 200).path("threshold"));
        String listed = rest(get("/policies"), null, 200).path("content").toString();
        assertTrue(listed.contains("\"" + n + "\"") && listed.contains("\"" + n + "-min\""), listed);

        // the REST checks
        assertEquals("INVALID_NAME", rest(post("/policies"), "{\"name\":\" \",\"policyType\":\"Minimum Power Policy\",\"targetId\":" + s1 + "}", 400).path("errorCode").asText());
        // A reserve budget of 200 with a threshold of 100 is refused.
        assertEquals("INVALID_RESERVE_BUDGET", rest(post("/policies"), "{\"name\":\"x\",\"policyType\":\"Custom Power Policy\",\"targetId\":" + s1
                + ",\"threshold\":100,\"reserveBudget\":200}", 400).path("errorCode").asText());
        assertEquals("START_HOUR_BEFORE_END_HOUR", rest(put("/policies/" + id), "{\"startHour\":\"18:00\",\"endHour\":\"08:00\"}", 400).path("errorCode").asText());
        assertEquals("POLICY_TYPE_IS_NOT_UPDATEABLE", rest(put("/policies/" + id), "{\"policyType\":\"Minimum Power Policy\"}", 400).path("errorCode").asText());
        assertEquals("TARGET_NOT_EXISTED", rest(post("/policies"), "{\"name\":\"x\",\"policyType\":\"Minimum Power Policy\",\"targetId\":987654}", 400).path("errorCode").asText());

        // Each DELETE answers 204; afterwards the policy reads as not existing and the stub holds
        // no policies on the rack or on s2.
        rest(delete("/policies/" + id), null, 204);
        rest(delete("/policies/" + min.path("policyId").asInt()), null, 204);
        assertEquals("TARGET_NOT_EXISTED", rest(get("/policies/" + id), null, 400).path("errorCode").asText());
        assertEquals(0, DcmStub.enumeratePolicies(rack).length + DcmStub.enumeratePolicies(s2).length);
    }
}
