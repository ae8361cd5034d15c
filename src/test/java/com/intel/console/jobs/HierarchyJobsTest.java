/*
 * Drives the data-center hierarchy end to end. Groups are built as datacenter > room > row > rack
 * through the console servlet calls, then read back, edited, moved, searched and deleted, and
 * tenant sessions are checked against groups they do not own. The same tree is then driven through
 * the REST endpoints. The console, admin session and name prefix are static state set by start and
 * shared with HierarchyLogicalGroupJobsTest, which also imports the static call and assertion
 * helpers. Every entity name carries the prefix so that listings, which return every entity in the
 * console, can be narrowed to this run's own entities.
 */
package com.intel.console.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;
import com.intel.console.TestConsole;
import com.intel.console.server.bean.dcModel.Entity;
import com.intel.console.server.bean.dcModel.IdProperty;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.infrastructure.security.SecurityHandler;
import com.intel.console.server.infrastructure.ConsoleErrorCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Browsing and searching the data-center tree, its groups through the console servlets, and the REST CRUD. */
class HierarchyJobsTest {
    /**
     * Servlet names passed to Session.call: DC for admin calls, TENANT for the servlet a tenant
     * session uses.
     */
    static final String DC = "DcModelServlet";
    static final String TENANT = "TenantDcModelServlet";
    static TestConsole console;
    static TestConsole.Session admin;
    /**
     * Run prefix set once in start; the tests filter shared listings with startsWith on it, and
     * the search calls match on it.
     */
    static String unique;

    /**
     * The console, a prefix that makes this run's names unique, and a fresh admin session for each Hierarchy*Test class
     * (a user keeps only a few sessions, so one made by an earlier class may have been ended since).
     */
    @BeforeAll
    static synchronized void start() throws Exception {
        // start also runs from HierarchyLogicalGroupJobsTest, so the console and prefix are made
        // only on the first call, and the method is synchronized so that two classes starting at
        // once still make just one. The admin session, by contrast, is replaced on every call.
        if (console == null) {
            console = TestConsole.get();
            // nanoTime modulo 10^9 in base 36 gives at most six characters, e.g. 123456789 becomes
            // "21i3v9"; a negative nanoTime would keep its sign and yield a leading '-'.
            unique = "tree" + Long.toString(System.nanoTime() % 1000000000L, 36);
        }
        admin = console.admin();
    }

    /**
     * Fails with the whole response as the message unless responseCode is 0, then returns
     * responseObj; path gives a missing node rather than null, so callers can chain further path
     * calls without a null check.
     */
    static JsonNode ok(JsonNode r) {
        assertEquals(0, r.path("responseCode").asInt(), r.toString());
        return r.path("responseObj");
    }

    /**
     * The varargs are alternating key/value pairs added to the request, e.g. "space", 42, "power",
     * 5000; an odd count throws ArrayIndexOutOfBoundsException. The id comes back through asInt,
     * so a reply without one yields 0.
     */
    static int group(TestConsole.Session s, String servlet, String type, String name, int parent, Object... more) throws Exception {
        // Map.of is immutable and rejects null values, so the required fields are copied into a
        // HashMap before the extra pairs are put.
        Map<String, Object> req = new java.util.HashMap<>(Map.of("name", name, "type", type, "parentId", parent));
        for (int i = 0; i < more.length; i += 2) {
            req.put((String) more[i], more[i + 1]);
        }
        return ok(s.call(servlet, "addGroup", req)).path("id").asInt();
    }

    /** An unmanaged server placed in a rack by the console itself (unmanaged devices take no licence). */
    static int unmanaged(String name, String ip, int rack, int location) throws Exception {
        // rack > 0 decides toHierarchy, so passing -1 leaves the device unplaced; when it is
        // placed, size 2 and location give its slots in the rack.
        return ok(admin.call(DC, "addDevice", Map.of("name", name, "type", "Unmanaged server", "ip", ip, "model", "Box",
                "toHierarchy", rack > 0, "toParentId", rack, "size", 2, "location", location))).path("id").asInt();
    }

    /**
     * Collects one field's text from every element; numeric ids come back as strings, which is why
     * callers compare against String.valueOf(id). A missing field contributes "".
     */
    static List<String> names(JsonNode list, String field) {
        List<String> ret = new ArrayList<>();
        list.forEach(n -> ret.add(n.path(field).asText()));
        return ret;
    }

    /**
     * For arrays of plain values rather than objects, e.g. the id list from
     * getEntityFullPathArray.
     */
    static List<String> texts(JsonNode list) {
        List<String> ret = new ArrayList<>();
        list.forEach(n -> ret.add(n.asText()));
        return ret;
    }

    /**
     * Requires an errorObj and returns the responseCode, which callers compare with
     * ConsoleErrorCode constants or a literal.
     */
    static int error(JsonNode r) {
        assertTrue(r.has("errorObj"), r.toString());
        return r.path("responseCode").asInt();
    }

    @Test
    void consoleGroupsAreAddedEditedMovedAndDeleted() throws Exception {
        String g = unique + "g";
        // -2 is the parentId these tests pass for a top-level group (datacenter or logical group);
        // pue is given only to the datacenter.
        int dc = group(admin, DC, "DATACENTER", g + "-dc", -2, "pue", 1.6);
        int room = group(admin, DC, "ROOM", g + "-room", dc);
        int row = group(admin, DC, "ROW", g + "-row", room);
        int row2 = group(admin, DC, "ROW", g + "-row2", room);
        int rackA = group(admin, DC, "RACK", g + "-rackA", row, "space", 42, "power", 5000);
        int rackB = group(admin, DC, "RACK", g + "-rackB", row, "space", 48, "power", 6000);

        // getGroupList returns every rack in the console, so the loop keeps only those named with
        // this test's prefix.
        JsonNode racks = ok(admin.call(DC, "getGroupList", Map.of("type", "RACK"))).path("groupList");
        List<String> mine = new ArrayList<>();
        racks.forEach(n -> {
            if (n.path("name").asText().startsWith(g)) mine.add(n.path("name").asText() + "|" + n.path("path").asText());
        });
        String path = g + "-dc > " + g + "-room > " + g + "-row > ";
        // The path lists the ancestors, each followed by " > ", without the rack itself; the
        // assertion also fixes rackA before rackB in the listing.
        assertEquals(List.of(g + "-rackA|" + path, g + "-rackB|" + path), mine);

        // The id is sent as an array even for one group; values are compared as text, so "42"
        // matches whatever JSON type the reply uses.
        JsonNode info = ok(admin.call(DC, "getGroupEditInfo", Map.of("id", new int[] { rackA })));
        assertEquals(List.of(g + "-rackA", "42", "5000"), List.of(info.path("name").asText(), info.path("space").asText(), info.path("power").asText()));
        assertEquals(1.6, ok(admin.call(DC, "getGroupEditInfo", Map.of("id", new int[] { dc }))).path("pue").asDouble());

        ok(admin.call(DC, "editGroups", Map.of("id", new int[] { rackA }, "type", "RACK", "name", g + "-rackA2",
                "description", "edited", "space", 40, "power", 3000)));
        info = ok(admin.call(DC, "getGroupEditInfo", Map.of("id", new int[] { rackA })));
        assertEquals(List.of(g + "-rackA2", "edited", "40", "3000"), List.of(info.path("name").asText(),
                info.path("description").asText(), info.path("space").asText(), info.path("power").asText()));
        // a batch edit changes only what it names: both racks get the power, each keeps its own name and space
        ok(admin.call(DC, "editGroups", Map.of("id", new int[] { rackA, rackB }, "type", "RACK", "power", 7000)));
        info = ok(admin.call(DC, "getGroupEditInfo", Map.of("id", new int[] { rackB })));
        assertEquals(List.of(g + "-rackB", "48", "7000"), List.of(info.path("name").asText(), info.path("space").asText(), info.path("power").asText()));

        // The move names both the old and new parent and the type, with deviceType "rack".
        ok(admin.call(DC, "moveGroups", Map.of("oldParentId", row, "newParentId", row2, "entities", new int[] { rackB }, "type", "RACK", "deviceType", "rack")));
        assertEquals(g + "-dc > " + g + "-room > " + g + "-row2 > " + g + "-rackB", ok(admin.call(DC, "getEntityFullPath", Map.of("id", rackB))).asText());

        // deleteGroups replies with the type of what it removed.
        assertEquals("RACK", ok(admin.call(DC, "deleteGroups", Map.of("id", new int[] { rackA }))).path("type").asText());
        racks = ok(admin.call(DC, "getGroupList", Map.of("type", "RACK"))).path("groupList");
        assertFalse(names(racks, "id").contains(String.valueOf(rackA)));
        assertTrue(names(racks, "id").contains(String.valueOf(rackB)));

        // the program's own errors: an unknown entity type, an unknown id
        JsonNode bad = admin.call(DC, "addGroup", Map.of("name", g + "-bad", "type", "CABINET", "parentId", row));
        assertEquals(ConsoleErrorCode.ERR_UNKNOWN, error(bad));
        assertEquals("The entity type is not valid.", bad.path("errorObj").path("errorMessage").asText());
        // Deleting the same id a second time is not a no-op; it fails with ERR_SDK_INVALID_ID.
        assertEquals(ConsoleErrorCode.ERR_SDK_INVALID_ID, error(admin.call(DC, "deleteGroups", Map.of("id", new int[] { rackA }))));
        assertEquals(ConsoleErrorCode.ERR_SDK_INVALID_ID, error(admin.call(DC, "getGroupEditInfo", Map.of("id", new int[] { rackA }))));
    }

    @Test
    void treeIsBrowsedAndSearched() throws Exception {
        int dc = group(admin, DC, "DATACENTER", unique + "-nav-dc", -2);
        int room = group(admin, DC, "ROOM", unique + "-nav-room", dc);
        int row = group(admin, DC, "ROW", unique + "-nav-row", room);
        int rackZ = group(admin, DC, "RACK", unique + "-nav-rackZ", row, "space", 42, "power", 5000);
        int rackM = group(admin, DC, "RACK", unique + "-nav-rackM", row, "space", 42, "power", 5000);
        int dev = unmanaged(unique + "-nav-box", "10.12.9.1", rackZ, 5);
        // A rack of -1 leaves this device outside the tree, used below for search and orphan
        // listing.
        int loose = unmanaged(unique + "-nav-loose", "10.12.9.2", -1, 0);

        // the licence blacklist refuses tree browsing while no licence is installed, on both servlets
        JsonNode refused = admin.call(DC, "enumerateDirectChildren", Map.of("datas", List.of(Map.of("id", row))));
        // -2000 is the code this servlet returns along with the "Invalid License" message.
        assertEquals(-2000, error(refused));
        assertEquals("Invalid License", refused.path("errorObj").path("errorMessage").asText());
        assertEquals(-2000, error(admin.call(TENANT, "enumerateDirectChildren", Map.of("datas", List.of(Map.of("id", row))))));
        // behind the guard: the model call that op dispatches to lists the children by name, filtered by type
        IdProperty rowChildren = new IdProperty();
        rowChildren.setId(row);
        // Calling DcModel directly skips the servlet's guard; children come back by name, so rackM
        // precedes rackZ although rackZ was created first.
        Entity[] children = DcModel.enumerateDirectChildren(new IdProperty[] { rowChildren }).getEntityList();
        assertEquals(List.of(unique + "-nav-rackM", unique + "-nav-rackZ"), Arrays.stream(children).map(Entity::getName).collect(Collectors.toList()));
        IdProperty rackNodes = new IdProperty();
        rackNodes.setId(rackZ);
        // The prop "NODE" narrows the rack's children to devices.
        rackNodes.setProp("NODE");
        children = DcModel.enumerateDirectChildren(new IdProperty[] { rackNodes }).getEntityList();
        // The device reports entityType "Device" and its type with an underscore in place of the
        // space in "Unmanaged server".
        assertEquals(List.of(dev + "|Device|Unmanaged_server"), Arrays.stream(children)
                .map(e -> e.getId() + "|" + e.getEntityType() + "|" + e.getType()).collect(Collectors.toList()));

        assertEquals(List.of(unique + "-nav-rackM", unique + "-nav-rackZ"), names(ok(admin.call(DC, "resortEntityList", Map.of("id", new int[] { row }))).path("entityList"), "name"));

        JsonNode path = ok(admin.call(DC, "getEntityPath", Map.of("id", dev)));
        // getEntityPath lists ancestors from the nearest upward and leaves out the entity itself.
        assertEquals(List.of(String.valueOf(rackZ), String.valueOf(row), String.valueOf(room), String.valueOf(dc)), names(path, "id"));
        assertEquals(List.of(unique + "-nav-rackZ", unique + "-nav-row", unique + "-nav-room", unique + "-nav-dc"), names(path, "name"));
        assertEquals(List.of("RACK", "ROW", "ROOM", "DATACENTER"), names(ok(admin.call(DC, "getEntityPathEntities", Map.of("id", dev))), "entityType"));
        String full = unique + "-nav-dc > " + unique + "-nav-room > " + unique + "-nav-row > " + unique + "-nav-rackZ > " + unique + "-nav-box";
        assertEquals(full, ok(admin.call(DC, "getEntityFullPath", Map.of("id", dev))).asText());
        // texts yields strings, so both sides are compared as list strings such as "[12, 11, 10,
        // 9]".
        assertEquals(List.of(rackZ, row, room, dc).toString(), texts(ok(admin.call(DC, "getEntityFullPathArray", Map.of("id", dev)))).toString());
        // One path per requested id, in request order; unlike getEntityPath, each full path ends
        // with the entity's own name.
        assertEquals(List.of(full, unique + "-nav-dc > " + unique + "-nav-room"), texts(ok(admin.call(DC, "getEntitysFullPath", Map.of("id", new int[] { dev, room })))));
        // Reports the connector class name attached to the unmanaged device.
        assertEquals("com.intel.dcm.plugin.DummyPlugin", ok(admin.call(DC, "getConnectorName", Map.of("id", dev))).asText());

        // search: placed devices first (an unplaced one is not offered), then racks, with their paths
        JsonNode found = ok(admin.call(DC, "searchEntity", Map.of("name", unique.toUpperCase() + "-NAV-")));
        List<String> hits = new ArrayList<>();
        found.forEach(e -> hits.add(e.path("name").asText() + "|" + e.path("entityType").asText() + "|" + e.path("path").asText()));
        String rowPath = unique + "-nav-dc > " + unique + "-nav-room > " + unique + "-nav-row";
        assertEquals(List.of(unique + "-nav-box|NODE|" + rowPath + " > " + unique + "-nav-rackZ", unique + "-nav-rackZ|RACK|" + rowPath,
                unique + "-nav-rackM|RACK|" + rowPath, unique + "-nav-row|ROW|" + unique + "-nav-dc > " + unique + "-nav-room",
                unique + "-nav-room|ROOM|" + unique + "-nav-dc", unique + "-nav-dc|DATACENTER|"), hits);

        // Unlike searchEntity, the summary tree lists the unplaced device as well.
        JsonNode tree = ok(admin.call(DC, "getDeviceSummaryInfo", Map.of("fieldNameAddress", unique + "-NAV-")));
        assertEquals(List.of(unique + "-nav-box", unique + "-nav-loose"), names(tree.path("devices"), "title"));

        // devices offered for a group: every device except those directly in it
        List<String> offered = names(ok(admin.call(DC, "getOrphanDevice", Map.of("groupId", rackZ))), "deviceId");
        assertTrue(offered.contains(String.valueOf(loose)) && !offered.contains(String.valueOf(dev)), offered.toString());
        offered = names(ok(admin.call(DC, "getOrphanDevice", Map.of("groupId", rackM))), "deviceId");
        assertTrue(offered.contains(String.valueOf(loose)) && offered.contains(String.valueOf(dev)), offered.toString());

        // an unknown id is the core's own error
        assertEquals(ConsoleErrorCode.ERR_SDK_INVALID_ID, error(admin.call(DC, "getEntityPath", Map.of("id", 987654))));
    }

    @Test
    void tenantManagesOnlyItsOwnGroups() throws Exception {
        int dc = group(admin, DC, "DATACENTER", unique + "-t-dc", -2);
        int room = group(admin, DC, "ROOM", unique + "-t-room", dc);
        int row = group(admin, DC, "ROW", unique + "-t-row", room);
        // tenant logs the new user in on its own session; its numeric id is then found by name
        // through tenantId.
        TestConsole.Session tenant = tenant(unique + "-tenant", 5);
        int tenantId = tenantId(unique + "-tenant");
        // hasTenantOwner with tenantOwnerId makes this rack the tenant's; otherRack has no owner.
        int ownRack = group(admin, DC, "RACK", unique + "-t-own", row, "space", 42, "power", 5000, "hasTenantOwner", true, "tenantOwnerId", tenantId);
        int otherRack = group(admin, DC, "RACK", unique + "-t-other", row, "space", 42, "power", 5000);

        int lg = group(tenant, TENANT, "LOGICAL_GROUP", unique + "-t-lg", -2);
        JsonNode info = ok(tenant.call(TENANT, "getGroupEditInfo", Map.of("id", new int[] { lg })));
        // A logical group made by the tenant reads back as owned by that tenant although the
        // request named no owner.
        assertEquals(List.of(unique + "-t-lg", "true", String.valueOf(tenantId)), List.of(info.path("name").asText(),
                info.path("hasTenantOwner").asText(), info.path("tenantOwnerId").asText()));
        ok(tenant.call(TENANT, "editGroups", Map.of("id", new int[] { lg }, "type", "LOGICAL_GROUP", "name", unique + "-t-lg2",
                "hasTenantOwner", true, "tenantOwnerId", tenantId)));
        assertEquals(unique + "-t-lg2", ok(tenant.call(TENANT, "getGroupEditInfo", Map.of("id", new int[] { lg }))).path("name").asText());
        // The tenant can read the ancestors of a rack it owns; the same call on otherRack fails
        // below.
        assertEquals(List.of(unique + "-t-row", unique + "-t-room", unique + "-t-dc"), names(ok(tenant.call(TENANT, "getEntityPathEntities", Map.of("id", ownRack))), "name"));

        // a tenant makes logical groups only, and touches nothing it does not own
        assertEquals(ConsoleErrorCode.ERR_INSUFFICIENT_PRIVILEGE, error(tenant.call(TENANT, "addGroup", Map.of("name", unique + "-t-rack", "type", "RACK", "parentId", row))));
        assertEquals(ConsoleErrorCode.ERR_INSUFFICIENT_PRIVILEGE, error(tenant.call(TENANT, "getGroupEditInfo", Map.of("id", new int[] { otherRack }))));
        assertEquals(ConsoleErrorCode.ERR_INSUFFICIENT_PRIVILEGE, error(tenant.call(TENANT, "getEntityPathEntities", Map.of("id", otherRack))));
        assertEquals(ConsoleErrorCode.ERR_INSUFFICIENT_PRIVILEGE, error(tenant.call(TENANT, "deleteGroups", Map.of("id", new int[] { otherRack }))));
        assertEquals(ConsoleErrorCode.ERR_INSUFFICIENT_PRIVILEGE, error(tenant.call(TENANT, "editGroups", Map.of("id", new int[] { otherRack }, "type", "RACK", "name", "x"))));
        // nor is the console servlet open to a tenant
        error(tenant.call(DC, "getGroupList", Map.of("type", "RACK")));

        ok(tenant.call(TENANT, "deleteGroups", Map.of("id", new int[] { lg })));
        // After the tenant deletes its group, the admin sees the id as invalid too.
        assertEquals(ConsoleErrorCode.ERR_SDK_INVALID_ID, error(admin.call(DC, "getGroupEditInfo", Map.of("id", new int[] { lg }))));
    }

    static TestConsole.Session tenant(String name, int deviceLimit) throws Exception {
        // Deriving the password from the name keeps it distinct per run; createUser gets the
        // SHA-256 digest of its SHA-1 digest, while login takes the plain text.
        String password = "Tn#" + name;
        SecurityHandler sh = SecurityHandler.getInstance();
        ok(admin.call("SettingServlet", "createUser", Map.of("name", name, "type", 4, "accountType", 0, "desc", "tenant",
                "deviceNumberLimit", deviceLimit, "pwd", sh.digest("SHA-256", sh.digest("SHA-1", password)))));
        TestConsole.Session s = console.session();
        // User type 4 is checked through the role the login reports, "dcm_tenantuser".
        assertEquals("dcm_tenantuser", ok(s.login(name, password)).path("role").asText());
        return s;
    }

    static int tenantId(String name) throws Exception {
        // Scans every user returned by getUsers for an exact name match; none found raises
        // AssertionError.
        for (JsonNode user : ok(admin.call("SettingServlet", "getUsers", null))) {
            if (name.equals(user.path("name").asText())) return user.path("id").asInt();
        }
        throw new AssertionError("no user " + name);
    }

    // ---- REST ----

    static JsonNode rest(MockHttpServletRequestBuilder req, String body, int status) throws Exception {
        // Every REST call is made as the admin with a JSON Accept header; a body and its content
        // type are set only when body is non-null.
        req.header("Authorization", console.adminAuthorization()).accept(MediaType.APPLICATION_JSON);
        if (body != null) req.contentType(MediaType.APPLICATION_JSON).content(body);
        MockHttpServletResponse r = console.rest().perform(req).andReturn().getResponse();
        // The response body is the failure message, so a wrong status shows the server's error
        // payload.
        assertEquals(status, r.getStatus(), r.getContentAsString());
        // An empty body, as on 204, returns null, so callers must not chain path onto those
        // results.
        return r.getContentAsString().isEmpty() ? null : TestConsole.JSON.readTree(r.getContentAsString());
    }

    static List<String> restNames(String r, String path) throws Exception {
        List<String> ret = new ArrayList<>();
        // Entries are "name@parentId"; a datacenter has no parentId, so its entry ends in "@" with
        // nothing after it.
        rest(get(path), null, 200).path("content").forEach(n -> {
            if (n.path("name").asText().startsWith(r)) ret.add(n.path("name").asText() + "@" + n.path("parentId").asText());
        });
        return ret;
    }

    @Test
    void restHierarchyCrud() throws Exception {
        String r = unique + "r";
        // REST uses powerCapacity and spaceCapacity where the console calls use power and space.
        JsonNode dc = rest(post("/datacenters"), "{\"name\":\"" + r + "-rdc\",\"description\":\"d\",\"powerCapacity\":10000,\"pue\":1.5}", 201);
        int dcId = dc.path("id").asInt();
        assertEquals(List.of("d", "10000", "1.5"), List.of(dc.path("description").asText(), dc.path("powerCapacity").asText(), dc.path("pue").asText()));
        int room = rest(post("/rooms"), "{\"name\":\"" + r + "-rroom\",\"parentId\":" + dcId + "}", 201).path("id").asInt();
        int row = rest(post("/rows"), "{\"name\":\"" + r + "-rrow\",\"parentId\":" + room + "}", 201).path("id").asInt();
        JsonNode rack = rest(post("/racks"), "{\"name\":\"" + r + "-rrack\",\"parentId\":" + row + ",\"spaceCapacity\":42,\"powerCapacity\":8000}", 201);
        int rackId = rack.path("id").asInt();
        assertEquals(List.of(String.valueOf(row), "42", "8000"), List.of(rack.path("parentId").asText(), rack.path("spaceCapacity").asText(), rack.path("powerCapacity").asText()));

        assertEquals(List.of(r + "-rdc@"), restNames(r, "/datacenters"));
        assertEquals(List.of(r + "-rroom@" + dcId), restNames(r, "/rooms"));
        assertEquals(List.of(r + "-rrow@" + room), restNames(r, "/rows"));
        assertEquals(List.of(r + "-rrack@" + row), restNames(r, "/racks"));
        assertEquals(r + "-rrack", rest(get("/racks/" + rackId), null, 200).path("name").asText());
        // what REST added is the console's tree
        assertEquals(r + "-rdc > " + r + "-rroom > " + r + "-rrow > " + r + "-rrack", ok(admin.call(DC, "getEntityFullPath", Map.of("id", rackId))).asText());

        // PUT answers 201 and changes only the fields sent: powerCapacity stays 8000.
        JsonNode upd = rest(put("/racks/" + rackId), "{\"name\":\"" + r + "-rrack2\",\"spaceCapacity\":40}", 201);
        assertEquals(List.of(r + "-rrack2", "40", "8000"), List.of(upd.path("name").asText(), upd.path("spaceCapacity").asText(), upd.path("powerCapacity").asText()));
        assertEquals(r + "-rrow2", rest(put("/rows/" + row), "{\"name\":\"" + r + "-rrow2\"}", 201).path("name").asText());
        assertEquals(r + "-rroom2", rest(put("/rooms/" + room), "{\"name\":\"" + r + "-rroom2\"}", 201).path("name").asText());
        // Renaming the datacenter keeps its description "d", read back with a separate GET.
        assertEquals(List.of(r + "-rdc2", "d"), List.of(rest(put("/datacenters/" + dcId), "{\"name\":\"" + r + "-rdc2\"}", 201).path("name").asText(),
                rest(get("/datacenters/" + dcId), null, 200).path("description").asText()));

        rest(delete("/racks/" + rackId), null, 204);
        // A deleted id answers 400 with TARGET_NOT_EXISTED rather than 404.
        assertEquals("TARGET_NOT_EXISTED", rest(get("/racks/" + rackId), null, 400).path("errorCode").asText());
        assertEquals(List.of(), restNames(r, "/racks"));

        // the program's own errors
        assertEquals("INVALID_NAME", rest(post("/datacenters"), "{\"name\":\"\"}", 400).path("errorCode").asText());
        assertEquals("TARGET_NOT_EXISTED", rest(post("/rooms"), "{\"name\":\"" + r + "-x\",\"parentId\":987654}", 400).path("errorCode").asText());
        // A rack without powerCapacity is refused even with spaceCapacity given.
        assertEquals("POWER_CAPACITY_IS_REQUIRED", rest(post("/racks"), "{\"name\":\"" + r + "-x\",\"parentId\":" + row + ",\"spaceCapacity\":42}", 400).path("errorCode").asText());
        // an id of another type is not found under this one
        assertEquals("TARGET_NOT_EXISTED", rest(get("/rows/" + room), null, 400).path("errorCode").asText());
        assertEquals("TARGET_NOT_EXISTED", rest(delete("/rooms/" + row), null, 400).path("errorCode").asText());

        // The refused delete of /rooms/{row id} left the row in place under its new name.
        assertEquals(r + "-rrow2", rest(get("/rows/" + row), null, 200).path("name").asText());
        assertEquals(r + "-rroom2", rest(get("/rooms/" + room), null, 200).path("name").asText());
        // The groups are deleted from the bottom up; the final GET confirms the room is gone.
        rest(delete("/rows/" + row), null, 204);
        rest(delete("/rooms/" + room), null, 204);
        rest(delete("/datacenters/" + dcId), null, 204);
        assertEquals(List.of(), restNames(r, "/datacenters"));
        assertEquals("TARGET_NOT_EXISTED", rest(get("/rooms/" + room), null, 400).path("errorCode").asText());
    }

    @Test
    void restRoomUpdateLeavesAnEntityOfAnotherTypeAlone() throws Exception {
        String r = unique + "t";
        int dcId = rest(post("/datacenters"), "{\"name\":\"" + r + "-tdc\"}", 201).path("id").asInt();
        int room = rest(post("/rooms"), "{\"name\":\"" + r + "-troom\",\"parentId\":" + dcId + "}", 201).path("id").asInt();
        int row = rest(post("/rows"), "{\"name\":\"" + r + "-trow\",\"parentId\":" + room + "}", 201).path("id").asInt();

        // A room update aimed at a row id is refused, and the GET below shows the row kept its
        // name.
        assertEquals("TARGET_NOT_EXISTED", rest(put("/rooms/" + row), "{\"name\":\"" + r + "-trow2\"}", 400).path("errorCode").asText());
        assertEquals(r + "-trow", rest(get("/rows/" + row), null, 200).path("name").asText());

        rest(delete("/rows/" + row), null, 204);
        rest(delete("/rooms/" + room), null, 204);
        rest(delete("/datacenters/" + dcId), null, 204);
    }
}
