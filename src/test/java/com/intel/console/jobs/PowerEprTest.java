/*
 * Tests emergency power reduction (EPR) of rooms through the PowerControlServlet operations and
 * the REST EPRRooms endpoint, and checks the effects directly in the DcmStub core. Each test
 * builds a room, a rack and servers, passing each server's EPR action as the third argument of
 * server. It then adds EPR tasks, asserts power states and policies, and finally removes the tasks
 * and asserts that the policies are gone. actions, task and minPowerPolicies read the resulting
 * state: per-server action/status pairs, the room's task entry and the count of enabled
 * minimum-power policies.
 */
package com.intel.console.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.intel.console.TestConsole;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.constants.PolicyType;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Emergency power reduction (EPR) of rooms. */
class PowerEprTest extends PowerTest {
    /**
     * Action codes as they are passed to server and read back in epr_action.
     */
    private static final int MIN_POWER = 0, SHUT_DOWN = 1, NO_ACTION = 2;
    /**
     * Status codes the tests expect in eprStatus once EPR has run: STATUS_MIN_POWER for a capped
     * server, STATUS_POWERED_OFF for a shut-down one and STATUS_NO_ACTION when nothing was done.
     */
    private static final int STATUS_NO_ACTION = 0, STATUS_MIN_POWER = 1, STATUS_POWERED_OFF = 3;

    /** entity id -> [epr_action, eprStatus] of the room's servers. */
    static Map<Integer, String> actions(int room) throws Exception {
        Map<Integer, String> ret = new HashMap<>();
        for (JsonNode a : ok(admin.call("PowerControlServlet", "getEPRActionData", obj().put("id", room)))) {
            // Both numbers are joined into one string, so a single string comparison checks action
            // and status together; for example, action 1 with status 3 gives "1/3". If an entity
            // appears in two rows, the later row replaces the earlier one.
            ret.put(a.path("entity_id").asInt(), a.path("epr_action").asInt() + "/" + a.path("eprStatus").asInt());
        }
        return ret;
    }

    /** The room's entry in the EPR task list. */
    static JsonNode task(int room) throws Exception {
        // Scans the whole task list, which takes no parameters, and returns the first entry whose
        // entityId matches. Null means the room has no task, which is how the tests check that a
        // task was removed.
        for (JsonNode t : ok(admin.call("PowerControlServlet", "getEPRTasks", null)).path("eprTaskList")) {
            if (t.path("entityId").asInt() == room) {
                return t;
            }
        }
        return null;
    }

    /** The minimum-power policies the core holds for an entity. */
    static int minPowerPolicies(int entity) throws Exception {
        int n = 0;
        for (int p : DcmStub.enumeratePolicies(entity)) {
            // Counts only policies that are both of type MIN_PWR and enabled according to
            // getPolicyState. Other policy types, and disabled minimum-power policies, are not
            // counted.
            if (DcmStub.getPolicyDataEx(p).getPolicyType() == PolicyType.MIN_PWR && DcmStub.getPolicyState(p)) {
                n++;
            }
        }
        return n;
    }

    @Test
    void eprTakesEachServersActionAndIsUndone() throws Exception {
        // Sets up three servers: capper asks for minimum power, stopper for shutdown, and plain,
        // which only has power monitoring, asks for minimum power but is expected to end up with
        // no action.
        int room = room();
        int rack = rack(room, 0);
        int capper = server(rack, ALL_POWER, MIN_POWER, 0);
        int stopper = server(rack, ALL_POWER, SHUT_DOWN, 0);
        int plain = server(rack, "Power monitoring", MIN_POWER, 0);
        ok(admin.call("PowerControlServlet", "addEPRTasks", obj().set("id", ids(room))));

        JsonNode t = task(room);
        // The task's entityName is the name of the room's physical parent, then " > ", then the
        // room's name.
        assertEquals(DcmStub.getEntityProperty(DcmStub.getPhysicalParent(room), com.intel.dcm.intf.plugin.helpers.EntityProperty.NAME)
                + " > " + DcmName.of(room), t.path("entityName").asText());
        assertEquals(Map.of(capper, MIN_POWER + "/" + STATUS_MIN_POWER, stopper, SHUT_DOWN + "/" + STATUS_POWERED_OFF,
                plain, NO_ACTION + "/" + STATUS_NO_ACTION), actions(room));
        // Sorting on entity_id with criterion 2 returns the rows as plain, stopper, capper, which
        // is the reverse of the order the servers were created in.
        assertEquals("[" + plain + ", " + stopper + ", " + capper + "]", column(ok(admin.call("PowerControlServlet", "getEPRActionData",
                obj().put("id", room), criteria("entity_id", 2, null, null))), "entity_id"));
        assertEquals(1, minPowerPolicies(capper));
        assertEquals("Off", power(stopper));
        assertEquals("On", power(plain));
        // the policies EPR sets are not the user's: getPolicies leaves them out
        assertEquals(0, ok(admin.call("PowerControlServlet", "getPolicies", obj().put("id", capper))).size());

        // Removing the task deletes the room's task entry and the MIN_PWR policy that EPR set on
        // capper.
        ok(admin.call("PowerControlServlet", "removeEPRTasks", obj().set("id", ids(room))));
        assertNull(task(room));
        assertEquals(0, minPowerPolicies(capper));
    }

    @Test
    void eprRules() throws Exception {
        // The second room stays empty; it is put under EPR so that the move steps below have a
        // second EPR room to move a server into.
        int room = room(), other = room();
        int rack = rack(room, 0);
        int capper = server(rack, ALL_POWER, MIN_POWER, 0);
        // shutting down a server that cannot power off softly caps it instead
        int capOnly = server(rack, "Power monitoring;Power control;HARD_POWER_OFF", SHUT_DOWN, 0);
        // A single call puts both rooms under EPR.
        ok(admin.call("PowerControlServlet", "addEPRTasks", obj().set("id", ids(room, other))));
        // a room already under EPR is not processed twice
        ok(admin.call("PowerControlServlet", "addEPRTasks", obj().set("id", ids(room))));
        // After the repeated add, capper still holds exactly one policy rather than two.
        assertEquals(1, minPowerPolicies(capper));
        // capOnly asked for SHUT_DOWN but reports the MIN_POWER action and status, and it stays
        // powered on.
        assertEquals(MIN_POWER + "/" + STATUS_MIN_POWER, actions(room).get(capOnly));
        assertEquals("On", power(capOnly));
        // a server that comes into a room under EPR gets its action at once
        int late = server(rack(room, 0), ALL_POWER, MIN_POWER, 0);
        assertEquals(1, minPowerPolicies(late));
        assertEquals(MIN_POWER + "/" + STATUS_MIN_POWER, actions(room).get(late));

        // moved between rooms: it keeps its policy while both are under EPR, and loses it in a room that is not
        int lateRack = DcmStub.getPhysicalParent(late);
        // The move goes from a rack in room to a rack in other, and both rooms are under EPR.
        move(late, lateRack, rack(other, 0));
        assertEquals(1, minPowerPolicies(late));
        assertTrue(actions(other).containsKey(late));
        // The parent is read again because it changed with the previous move; room() creates a
        // fresh room that has no EPR task.
        move(late, DcmStub.getPhysicalParent(late), rack(room(), 0));
        assertEquals(0, minPowerPolicies(late));

        // Removing room's task clears the policies of its servers but leaves the task for other in
        // place.
        ok(admin.call("PowerControlServlet", "removeEPRTasks", obj().set("id", ids(room))));
        assertEquals(0, minPowerPolicies(capper) + minPowerPolicies(capOnly));
        assertNull(task(room));
        assertTrue(task(other) != null);
        ok(admin.call("PowerControlServlet", "removeEPRTasks", obj().set("id", ids(other))));
        // A room id of 0 gives an empty list, while a call with no parameters at all fails with
        // ERR_CFG_ILLEGAL_VALUE.
        assertEquals(0, ok(admin.call("PowerControlServlet", "getEPRActionData", obj().put("id", 0))).size());
        assertEquals(ConsoleErrorCode.ERR_CFG_ILLEGAL_VALUE, err(admin.call("PowerControlServlet", "getEPRActionData", null)));
    }

    /**
     * Moves one server between racks with moveGroups as a NODE move, with forceMove set to true.
     */
    private static void move(int server, int from, int to) throws Exception {
        ok(admin.call("DcModelServlet", "moveGroups", obj().put("oldParentId", from).put("newParentId", to).put("type", "NODE")
                .put("deviceType", "node").put("forceMove", true).set("entities", ids(server))));
    }

    @Test
    void restEprRoomsAreAddedListedAndDeleted() throws Exception {
        // plainRoom is never put under EPR, so it serves as the target that does not exist for GET
        // and DELETE.
        int room = room(), plainRoom = room();
        int capper = server(rack(room, 0), ALL_POWER, MIN_POWER, 0);
        // POST expects 201 and returns the room's name and parentId, and the room's capable server
        // gets its minimum-power policy at once.
        JsonNode added = rest(post("/configuration/EPRRooms"), "{\"id\":" + room + "}", 201);
        assertEquals(DcmName.of(room), added.path("name").asText());
        assertEquals(DcmStub.getPhysicalParent(room), added.path("parentId").asInt());
        assertEquals(1, minPowerPolicies(capper));
        assertEquals(DcmName.of(room), rest(get("/configuration/EPRRooms/" + room), null, 200).path("name").asText());
        // The list is wrapped in content and searched as text. The trailing comma stops a longer
        // id that begins with the same digits from matching.
        assertTrue(rest(get("/configuration/EPRRooms"), null, 200).path("content").toString().contains("\"id\":" + room + ","));

        // A room with no EPR task gives 400 TARGET_NOT_EXISTED, and a body without an id gives
        // SYNTAX_ERROR.
        assertEquals("TARGET_NOT_EXISTED", rest(get("/configuration/EPRRooms/" + plainRoom), null, 400).path("errorCode").asText());
        assertEquals("TARGET_NOT_EXISTED", rest(delete("/configuration/EPRRooms/" + plainRoom), null, 400).path("errorCode").asText());
        assertEquals("SYNTAX_ERROR", rest(post("/configuration/EPRRooms"), "{\"name\":\"x\"}", 400).path("errorCode").asText());

        // DELETE expects 204; afterwards the policy is gone and the room reads as not existing.
        rest(delete("/configuration/EPRRooms/" + room), null, 204);
        assertEquals(0, minPowerPolicies(capper));
        assertEquals("TARGET_NOT_EXISTED", rest(get("/configuration/EPRRooms/" + room), null, 400).path("errorCode").asText());
    }
}
