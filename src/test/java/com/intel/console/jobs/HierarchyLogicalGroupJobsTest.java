/*
 * Checks logical groups, which gather devices without taking them out of their racks. A group is
 * filled by association, where naming a rack brings its devices, then read back through several
 * calls, emptied and deleted. Tenant sessions are held to their own devices and groups, and the
 * same membership is driven through REST /groups. The console, admin session and helpers come from
 * HierarchyJobsTest.
 */
package com.intel.console.jobs;

import static com.intel.console.jobs.HierarchyJobsTest.DC;
import static com.intel.console.jobs.HierarchyJobsTest.TENANT;
import static com.intel.console.jobs.HierarchyJobsTest.error;
import static com.intel.console.jobs.HierarchyJobsTest.group;
import static com.intel.console.jobs.HierarchyJobsTest.names;
import static com.intel.console.jobs.HierarchyJobsTest.ok;
import static com.intel.console.jobs.HierarchyJobsTest.rest;
import static com.intel.console.jobs.HierarchyJobsTest.texts;
import static com.intel.console.jobs.HierarchyJobsTest.unmanaged;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;
import com.intel.console.TestConsole;
import com.intel.console.server.infrastructure.ConsoleErrorCode;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Logical groups, and devices (dis)associated with them, through the console servlets and REST. */
class HierarchyLogicalGroupJobsTest {
    static TestConsole.Session admin;
    static String unique;

    @BeforeAll
    static void start() throws Exception {
        // Calling HierarchyJobsTest.start first sets its statics whichever class runs first; they
        // are copied only after it returns, since it replaces the admin session.
        HierarchyJobsTest.start();
        admin = HierarchyJobsTest.admin;
        // The "-lg" suffix keeps these names apart from HierarchyJobsTest's under the shared
        // prefix.
        unique = HierarchyJobsTest.unique + "-lg";
    }

    static Set<String> members(TestConsole.Session s, String servlet, int group) throws Exception {
        // A TreeSet makes the comparison order-free but also folds duplicates, which is why
        // duplicate membership is checked on the raw list size instead.
        return new TreeSet<>(names(ok(s.call(servlet, "getLogicalGroupNodes", Map.of("id", group))), "deviceId"));
    }

    static Set<String> ids(int... ids) {
        // Ids as sorted strings, matching members; ids() with no arguments is the empty set.
        Set<String> ret = new TreeSet<>();
        for (int id : ids) ret.add(String.valueOf(id));
        return ret;
    }

    @Test
    void logicalGroupsGatherDevices() throws Exception {
        int dc = group(admin, DC, "DATACENTER", unique + "-dc", -2);
        int room = group(admin, DC, "ROOM", unique + "-room", dc);
        int row = group(admin, DC, "ROW", unique + "-row", room);
        int rack = group(admin, DC, "RACK", unique + "-rack", row, "space", 42, "power", 5000);
        int a = unmanaged(unique + "-a", "10.12.7.1", rack, 1);
        int b = unmanaged(unique + "-b", "10.12.7.2", rack, 5);
        int loose = unmanaged(unique + "-loose", "10.12.7.3", -1, 0);
        int lg = group(admin, DC, "LOGICAL_GROUP", unique + "-group", -2, "description", "my group");

        // a rack brings the devices in it; an unknown id is reported as failed, the others are still associated
        JsonNode res = ok(admin.call(DC, "associateGroup", Map.of("parentId", lg, "entities", new int[] { loose, rack, 987654 }, "type", "LOGICAL_GROUP")));
        assertEquals(List.of("987654"), texts(res.path("failureIdList")));
        assertEquals(ids(a, b, loose), members(admin, DC, lg));
        assertEquals(ids(a, b, loose), new TreeSet<>(names(ok(admin.call(DC, "getDirectDevicesInGroup", Map.of("id", new int[] { lg }))), "deviceId")));
        // associating again adds nothing twice; a non-logical type is not an association at all
        ok(admin.call(DC, "associateGroup", Map.of("parentId", lg, "entities", new int[] { a }, "type", "LOGICAL_GROUP")));
        // Raw size 3 shows a second association of a added no duplicate, which the set from
        // members would hide.
        assertEquals(3, ok(admin.call(DC, "getLogicalGroupNodes", Map.of("id", lg))).size());
        int other = group(admin, DC, "LOGICAL_GROUP", unique + "-other", -2);
        // The call succeeds with type RACK, yet the group stays empty.
        ok(admin.call(DC, "associateGroup", Map.of("parentId", other, "entities", new int[] { a }, "type", "RACK")));
        assertEquals(ids(), members(admin, DC, other));

        // devices to offer for the group: those not in it yet
        List<String> offered = names(ok(admin.call(DC, "getOrphanDevice", Map.of("groupId", lg))), "deviceId");
        assertFalse(offered.contains(String.valueOf(a)) || offered.contains(String.valueOf(loose)), offered.toString());
        // the device tree shows the group with its members
        JsonNode tree = ok(admin.call(DC, "getDeviceSummaryInfo", Map.of("fieldNameAddress", unique)));
        List<Set<String>> shown = new java.util.ArrayList<>();
        tree.path("groups").forEach(g -> {
            // Collects the children of every shown group with lg's id, so the assertion also
            // requires that it appears exactly once.
            if (g.path("id").asInt() == lg) shown.add(new TreeSet<>(names(g.path("children"), "id")));
        });
        assertEquals(List.of(ids(a, b, loose)), shown);

        ok(admin.call(DC, "disAssociateGroups", Map.of("parentId", lg, "entities", new int[] { a }, "type", "LOGICAL_GROUP")));
        assertEquals(ids(b, loose), members(admin, DC, lg));
        // leaving a logical group does not move the device out of its rack
        assertTrue(ok(admin.call(DC, "getEntityFullPath", Map.of("id", a))).asText().endsWith(unique + "-rack > " + unique + "-a"));

        assertEquals("LOGICAL_GROUP", ok(admin.call(DC, "deleteGroups", Map.of("id", new int[] { lg }))).path("type").asText());
        assertEquals(ConsoleErrorCode.ERR_SDK_INVALID_ID, error(admin.call(DC, "getLogicalGroupNodes", Map.of("id", lg))));
        // Deleting the group leaves the member device in place.
        assertEquals(String.valueOf(loose), ok(admin.call(DC, "getDeviceById", Map.of("id", loose))).path("deviceId").asText());
    }

    @Test
    void tenantGroupsHoldOnlyItsOwnDevices() throws Exception {
        TestConsole.Session tenant = HierarchyJobsTest.tenant(unique + "-tenant", 5);
        int tenantId = HierarchyJobsTest.tenantId(unique + "-tenant");
        // Made owned by the tenant at creation and not placed in any rack.
        int own = ok(admin.call(DC, "addDevice", Map.of("name", unique + "-own", "type", "Unmanaged server", "ip", "10.12.7.11",
                "hasTenantOwner", true, "tenantOwnerId", tenantId))).path("id").asInt();
        int foreign = unmanaged(unique + "-foreign", "10.12.7.12", -1, 0);
        int lg = group(tenant, TENANT, "LOGICAL_GROUP", unique + "-tgroup", -2);

        ok(tenant.call(TENANT, "associateGroup", Map.of("parentId", lg, "entities", new int[] { own }, "type", "LOGICAL_GROUP")));
        assertEquals(ids(own), members(tenant, TENANT, lg));
        assertEquals(ConsoleErrorCode.ERR_INSUFFICIENT_PRIVILEGE, error(tenant.call(TENANT, "associateGroup", Map.of("parentId", lg, "entities", new int[] { foreign }, "type", "LOGICAL_GROUP"))));
        // a device the admin put into the tenant's group is not shown to the tenant
        ok(admin.call(DC, "associateGroup", Map.of("parentId", lg, "entities", new int[] { foreign }, "type", "LOGICAL_GROUP")));
        assertEquals(ids(own), members(tenant, TENANT, lg));
        assertEquals(ids(own, foreign), members(admin, DC, lg));

        ok(tenant.call(TENANT, "disAssociateGroups", Map.of("parentId", lg, "entities", new int[] { own }, "type", "LOGICAL_GROUP")));
        assertEquals(ids(), members(tenant, TENANT, lg));
        int adminGroup = group(admin, DC, "LOGICAL_GROUP", unique + "-agroup", -2);
        // A group the admin made is closed to the tenant for reading and for removing members.
        assertEquals(ConsoleErrorCode.ERR_INSUFFICIENT_PRIVILEGE, error(tenant.call(TENANT, "getLogicalGroupNodes", Map.of("id", adminGroup))));
        assertEquals(ConsoleErrorCode.ERR_INSUFFICIENT_PRIVILEGE, error(tenant.call(TENANT, "disAssociateGroups", Map.of("parentId", adminGroup, "entities", new int[] { own }, "type", "LOGICAL_GROUP"))));
    }

    @Test
    void restLogicalGroups() throws Exception {
        JsonNode added = rest(post("/groups"), "{\"name\":\"" + unique + "-rg\",\"description\":\"rest group\"}", 201);
        int g = added.path("id").asInt();
        assertEquals("rest group", added.path("description").asText());
        List<String> all = names(rest(get("/groups"), null, 200).path("content"), "name");
        assertTrue(all.contains(unique + "-rg"), all.toString());
        // The rename keeps the description, read back by a separate GET.
        assertEquals(List.of(unique + "-rg2", "rest group"), List.of(rest(put("/groups/" + g), "{\"name\":\"" + unique + "-rg2\"}", 201).path("name").asText(),
                rest(get("/groups/" + g), null, 200).path("description").asText()));

        int dev = unmanaged(unique + "-rdev", "10.12.7.21", -1, 0);
        // Adding a device answers 204 with an empty body, so the result here is null and unused.
        rest(post("/groups/" + g + "/devices"), "{\"id\":" + dev + "}", 204);
        assertEquals(List.of(String.valueOf(dev)), names(rest(get("/groups/" + g + "/devices"), null, 200).path("content"), "id"));
        // the console sees the same membership
        assertEquals(ids(dev), members(admin, DC, g));
        rest(delete("/groups/" + g + "/devices/" + dev), null, 204);
        assertEquals(0, rest(get("/groups/" + g + "/devices"), null, 200).path("content").size());

        // the program's own errors
        assertEquals("NOT_A_DEVICE", rest(post("/groups/" + g + "/devices"), "{\"id\":" + g + "}", 400).path("errorCode").asText());
        assertEquals("INVALID_NAME", rest(post("/groups"), "{\"name\":\"\"}", 400).path("errorCode").asText());
        rest(delete("/groups/" + g), null, 204);
        assertEquals("TARGET_NOT_EXISTED", rest(get("/groups/" + g), null, 400).path("errorCode").asText());
    }
}
