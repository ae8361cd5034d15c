/*
 * Adds, edits, lists, exports, reconnects and deletes devices through the console servlet, the
 * tenant servlet and the REST API of one shared test console. Each result is checked through a
 * second path, such as the device record, the edit info, the REST view or a downloaded CSV.
 * start() must run first: it prepares the console through HierarchyJobsTest and loads a device
 * fixture into its core, and every test then works through the admin session or a tenant session
 * made for it. Names carry a per-test prefix, and status counts are compared as differences,
 * because other test classes share the same console.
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
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;
import com.intel.console.TestConsole;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.ConsoleErrorCode;

import java.net.http.HttpResponse;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Devices added, edited and deleted; device lists and their CSV export; connection tests and reconnect;
 * entity properties and capabilities. Adding a device into the hierarchy is licence-guarded: the guard's refusal is shown
 * once, and devices that a test needs in a rack are placed there with the core call the console makes after that check.
 */
class HierarchyDeviceJobsTest {
    /**
     * Admin session taken from HierarchyJobsTest once its start() has run.
     */
    static TestConsole.Session admin;
    /**
     * Base name prefix; each test adds its own suffix so the name filters return only that test's
     * devices.
     */
    static String unique;

    @BeforeAll
    static void start() throws Exception {
        HierarchyJobsTest.start();
        admin = HierarchyJobsTest.admin;
        unique = HierarchyJobsTest.unique;
        // Loads src/test/resources/hierarchy/devices.txt into the console's core, resolved against
        // the console.basedir system property or the working directory when that property is
        // unset.
        HierarchyJobsTest.console.core.load(Paths.get(System.getProperty("console.basedir", "."), "src/test/resources/hierarchy/devices.txt"));
    }

    static Map<String, Object> server(String name, String ip) {
        // An IPMI server request with both BMC credentials and a size of 1; callers copy it into a
        // HashMap when they need extra keys, since Map.of returns an immutable map.
        return Map.of("name", name, "type", "Server", "ip", ip, "protocolType", "IPMI", "size", 1,
                "protocolInfo", List.of(Map.of("name", "BMC_USER", "value", "admin"), Map.of("name", "BMC_PASSWORD", "value", "secret")));
    }

    static int add(TestConsole.Session s, String servlet, Map<String, Object> device) throws Exception {
        // Fails the test through ok() when the call reports an error, so a returned id always
        // belongs to a device that was added.
        return ok(s.call(servlet, "addDevice", device)).path("id").asInt();
    }

    static int rack(String name) throws Exception {
        // Builds a datacenter, room, row and rack, each the parent of the next, and returns the
        // rack's id; the rack gets a space of 42 and a power of 5000.
        int dc = group(admin, DC, "DATACENTER", name + "-dc", -2);
        int room = group(admin, DC, "ROOM", name + "-room", dc);
        int row = group(admin, DC, "ROW", name + "-row", room);
        return group(admin, DC, "RACK", name, row, "space", 42, "power", 5000);
    }

    static JsonNode device(int id) throws Exception {
        // Reads the device record through getDeviceById and fails the test if the call reports an
        // error.
        return ok(admin.call(DC, "getDeviceById", Map.of("id", id)));
    }

    @Test
    void devicesAreAddedEditedAndDeleted() throws Exception {
        String p = unique + "-add";
        int rack = rack(p + "-rack");
        // the licence guard: no managed device goes into the hierarchy while no licence is installed
        Map<String, Object> intoRack = new HashMap<>(server(p + "-12", "10.12.0.12"));
        // The location and parent id ask for a slot in the rack, which is what brings the guard
        // into play.
        intoRack.putAll(Map.of("toHierarchy", true, "toParentId", rack, "location", 3));
        JsonNode refused = admin.call(DC, "addDevice", intoRack);
        // The guard answers with its own numeric code and message rather than a ConsoleErrorCode
        // constant.
        assertEquals(-1911816447, error(refused));
        assertEquals("Missing", refused.path("errorObj").path("errorMessage").asText());
        // The rack is still empty, so the refused call placed nothing.
        assertEquals(0, ok(admin.call(DC, "getDirectDevicesInGroup", Map.of("id", new int[] { rack }))).size());

        int id = add(admin, DC, server(p + "-11", "10.12.0.11"));
        JsonNode info = ok(admin.call(DC, "getDeviceEditInfo", Map.of("id", new int[] { id })));
        assertEquals(List.of(p + "-11", "Server", "10.12.0.11", "IPMI", "com.intel.dcm.plugin.ipmiPlugin"), List.of(info.path("name").asText(),
                info.path("type").asText(), info.path("ip").asText(), info.path("protocolType").asText(), info.path("connectorName").asText()));
        // Only the user comes back in the edit info; the password is never returned.
        assertEquals(List.of("BMC_USER=admin"), protocolInfo(info));
        JsonNode dev = device(id);
        assertEquals(List.of("TREE-M11", "TREE-AT-11", "On", "Power monitoring;Inlet temperature monitoring"), List.of(dev.path("model").asText(),
                dev.path("assetTag").asText(), dev.path("powerStatus").asText(), dev.path("rawCapability").asText()));

        ok(admin.call(DC, "editDevice", Map.of("ids", new int[] { id }, "name", p + "-11b", "type", "Server", "ip", "10.12.0.11",
                "protocolType", "IPMI", "size", 2, "deratedPower", 250, "description", "edited",
                "protocolInfo", List.of(Map.of("name", "BMC_USER", "value", "operator"), Map.of("name", "BMC_PASSWORD", "value", "other")))));
        info = ok(admin.call(DC, "getDeviceEditInfo", Map.of("id", new int[] { id })));
        // Size reads back as the decimal text "2.0" although it was sent as the integer 2.
        assertEquals(List.of(p + "-11b", "edited", "250", "2.0"), List.of(info.path("name").asText(), info.path("description").asText(),
                info.path("deratedPower").asText(), info.path("size").asText()));
        assertEquals(List.of("BMC_USER=operator"), protocolInfo(info));

        // the program's own errors: an unknown type, a device that does not answer, one already managed
        assertEquals(ConsoleErrorCode.ERR_UNKNOWN, error(admin.call(DC, "addDevice", Map.of("name", p + "-x", "type", "Toaster", "ip", "10.12.0.13"))));
        // The address holds no answering device, so identification fails.
        JsonNode silent = admin.call(DC, "addDevice", server(p + "-99", "10.12.0.99"));
        assertEquals(ConsoleErrorCode.ERR_IMPORT_CANNOT_IDENTIFY, error(silent));
        assertEquals("Cannot identify the device", silent.path("errorObj").path("errorMessage").asText());
        // The address is already managed by the device added above, and the second add is refused.
        assertEquals(ConsoleErrorCode.ERR_SDK, error(admin.call(DC, "addDevice", server(p + "-11c", "10.12.0.11"))));

        ok(admin.call(DC, "deleteDevices", Map.of("id", new int[] { id })));
        // After deletion the record read comes back missing or null.
        assertTrue(device(id).isMissingNode() || device(id).isNull());
        assertEquals(ConsoleErrorCode.ERR_SDK_INVALID_ID, error(admin.call(DC, "getDeviceEditInfo", Map.of("id", new int[] { id }))));
        // once deleted, the address can be managed again
        ok(admin.call(DC, "deleteDevices", Map.of("id", new int[] { add(admin, DC, server(p + "-11d", "10.12.0.11")) })));
    }

    static List<String> protocolInfo(JsonNode info) {
        List<String> ret = new java.util.ArrayList<>();
        // Renders each protocolInfo entry as name=value, in the order the edit info lists them.
        info.path("protocolInfo").forEach(b -> ret.add(b.path("name").asText() + "=" + b.path("value").asText()));
        return ret;
    }

    @Test
    void restDevicesAreAddedUpdatedListedAndDeleted() throws Exception {
        String p = unique + "-rest";
        // A REST add names the device by address, deviceType and protocol, with the credentials as
        // plain fields.
        JsonNode added = rest(post("/devices"), "{\"address\":\"10.12.0.71\",\"deviceType\":\"Server\",\"protocol\":\"IPMI\",\"userName\":\"admin\","
                + "\"password\":\"secret\",\"name\":\"" + p + "-71\"}", 201);
        int id = added.path("id").asInt();
        // REST reports the power status in upper case ("OFF"), unlike the console's "On" and
        // "Off".
        assertEquals(List.of(p + "-71", "TREE-M71", "10.12.0.71", "OFF"), List.of(added.path("name").asText(), added.path("model").asText(),
                added.path("address").asText(), added.path("powerStatus").asText()));
        // An update by PUT answers 201 and returns the changed fields.
        JsonNode upd = rest(put("/devices/" + id), "{\"name\":\"" + p + "-71b\",\"deratedPower\":333,\"description\":\"upd\"}", 201);
        assertEquals(List.of(p + "-71b", "333", "upd"), List.of(upd.path("name").asText(), upd.path("deratedPower").asText(), upd.path("description").asText()));
        // The rename made through REST is visible in the console's device record.
        assertEquals(p + "-71b", device(id).path("name").asText());
        JsonNode list = rest(get("/devices?name=" + p), null, 200).path("content");
        assertEquals(List.of(String.valueOf(id)), names(list, "id"));
        // The REST serialNumber carries the value the console lists as the asset tag.
        assertEquals("TREE-AT-71", rest(get("/devices/" + id), null, 200).path("serialNumber").asText());

        rest(delete("/devices/" + id), null, 204);
        // Both reading and deleting a deleted device answer 400 with the same code.
        assertEquals("TARGET_NOT_EXISTED", rest(get("/devices/" + id), null, 400).path("errorCode").asText());
        assertEquals("TARGET_NOT_EXISTED", rest(delete("/devices/" + id), null, 400).path("errorCode").asText());
        // A device without a protocol is refused before anything is added.
        assertEquals("INVALID_PROTOCOL", rest(post("/devices"), "{\"address\":\"10.12.0.71\",\"deviceType\":\"Server\",\"name\":\"" + p + "\"}", 400)
                .path("errorCode").asText());
    }

    @Test
    void restDeviceUpdateKeepsModelAndWeightChangedTogether() throws Exception {
        int id = HierarchyJobsTest.unmanaged(unique + "-restmw", "10.12.0.81", 0, 0);
        // Model and weight are sent in one PUT, and both must be stored.
        rest(put("/devices/" + id), "{\"model\":\"Box2\",\"weight\":12.5}", 201);
        JsonNode dev = rest(get("/devices/" + id), null, 200);
        assertEquals(List.of("Box2", "12.5"), List.of(dev.path("model").asText(), dev.path("weight").asText()), dev.toString());
        rest(delete("/devices/" + id), null, 204);
    }

    @Test
    void deviceListsArePagedSortedFilteredAndExported() throws Exception {
        String p = unique + "-list";
        // A snapshot taken before adding, so the counts below compare differences and ignore
        // devices from other tests.
        JsonNode before = ok(admin.call(DC, "statisticDeviceStatus", null));
        int on = add(admin, DC, server(p + "21", "10.12.0.21"));
        int off = add(admin, DC, server(p + "22", "10.12.0.22"));
        int rack = rack(p + "-rack");
        int box = HierarchyJobsTest.unmanaged(p + "-box", "10.12.2.1", rack, 7);

        JsonNode after = ok(admin.call(DC, "statisticDeviceStatus", null));
        // Three devices were added: both servers are outside the hierarchy, the second one is off,
        // and the unmanaged box is the one in the rack.
        for (String[] c : new String[][] { { "total", "3" }, { "powerOff", "1" }, { "unmanaged", "1" }, { "notInHierarchy", "2" } }) {
            assertEquals(Integer.parseInt(c[1]), after.path(c[0]).asInt() - before.path(c[0]).asInt(), c[0]);
        }

        // name descending, two per page
        Map<String, Object> byNameDesc = Map.of("sortObj", List.of(Map.of("field", "name", "order", 2)),
                "paginationObj", Map.of("rowCountPerPage", 2, "currentPage", 0));
        // Sort order 2 is descending. After the prefix, '2' sorts above '-', so page 0 of size 2
        // holds "22" then "21", and "-box" moves to page 1.
        JsonNode page = admin.call(DC, "getDeviceList", Map.of("fieldNameAddress", p), byNameDesc);
        assertEquals(List.of(p + "22", p + "21"), names(ok(page), "name"));
        // The total counts all three matches, not just the two rows on this page.
        assertEquals(3, page.path("criteriaObj").path("paginationObj").path("totalItemsCount").asInt());
        page = admin.call(DC, "getDeviceList", Map.of("fieldNameAddress", p), Map.of("sortObj", List.of(Map.of("field", "name", "order", 2)),
                "paginationObj", Map.of("rowCountPerPage", 2, "currentPage", 1)));
        JsonNode last = ok(page).path(0);
        // The box's group is its rack's name, and its location is the slot it was placed in.
        assertEquals(List.of(p + "-box", p + "-rack", "7"), List.of(last.path("name").asText(), last.path("group").asText(), last.path("location").asText()));
        // a negative page size is the criteria check's own error
        JsonNode badPage = admin.call(DC, "getDeviceList", Map.of("fieldNameAddress", p),
                Map.of("sortObj", List.of(Map.of("field", "name", "order", 1)), "paginationObj", Map.of("rowCountPerPage", -1, "currentPage", 0)));
        // This error comes as a top-level responseCode and errorMessage, not inside errorObj, so
        // error() is not used here.
        assertEquals(List.of("-1911356671", "The operation failed."), List.of(badPage.path("responseCode").asText(), badPage.path("errorMessage").asText()));

        assertEquals(List.of(p + "-box"), names(ok(admin.call(DC, "getDeviceListEx", Map.of("fieldNameAddress", p, "inHierarchy", "yes"))), "name"));
        assertEquals(List.of(p + "22"), names(ok(admin.call(DC, "getDeviceListEx", Map.of("fieldNameAddress", p, "powerStatus", "Off"))), "name"));
        JsonNode outside = ok(admin.call(DC, "getDeviceListEx", Map.of("fieldNameAddress", p, "inHierarchy", "no")));
        // Without a sort these two come back in ascending name order.
        assertEquals(List.of(p + "21", p + "22"), names(outside, "name"));
        // the export writes the list the session saw last
        String url = ok(admin.call(DC, "exportDeviceList", null)).asText();
        assertTrue(url.endsWith("/DcModelServlet/exportDeviceListDo"), url);
        HttpResponse<String> csv = admin.download(url);
        assertEquals("attachment; filename=DeviceList.csv", csv.headers().firstValue("Content-Disposition").orElse(""));
        // Drops the byte order mark and splits on either CRLF or LF line ends.
        String[] lines = csv.body().replace("\ufeff", "").split("\r?\n");
        // Header plus two rows: the export holds the "inHierarchy no" list read just above, not
        // the paged list.
        assertEquals(3, lines.length, csv.body());
        assertTrue(lines[0].startsWith("Name, Address, Serial Number, Device Model"), lines[0]);
        // The columns follow the header: name, address, asset tag as serial number, model, then
        // the power status and capabilities.
        assertTrue(lines[1].startsWith(p + "21,10.12.0.21,TREE-AT-21,TREE-M21, | On,Power monitoring,"), lines[1]);
        assertTrue(lines[2].startsWith(p + "22,10.12.0.22,TREE-AT-22,TREE-M22, | Off,Power monitoring,"), lines[2]);

        // The unknown id 987654 is left out without an error, and sort order 1 is ascending, so
        // "-box" comes before "22".
        JsonNode byIds = admin.call(DC, "getDeviceListByIds", Map.of("id", new int[] { off, box, 987654 }),
                Map.of("sortObj", List.of(Map.of("field", "name", "order", 1))));
        assertEquals(List.of(p + "-box", p + "22"), names(ok(byIds), "name"));
        // The first element of the box's entity path is the rack's id.
        assertEquals(List.of(String.valueOf(rack)), texts(ok(byIds).path(0).path("entityPath")).subList(0, 1));

        JsonNode mgmt = ok(admin.call(DC, "getDeviceManagementInfo", Map.of("id", off)));
        assertEquals(List.of("10.12.0.22", "IPMI", "Off", "TREE-M22"), List.of(mgmt.path("ipAddress").path("ip").asText(), mgmt.path("protocol").asText(),
                mgmt.path("powerStatus").asText(), mgmt.path("model").asText()));
        assertEquals(List.of("TREE-M21", "On"), List.of(device(on).path("model").asText(), device(on).path("powerStatus").asText()));
        List<String> models = texts(ok(admin.call(DC, "getModelList", null)));
        assertTrue(models.containsAll(List.of("TREE-M21", "TREE-M22", "Box")), models.toString());

        // a chassis and the blades its management module reports; the blade list holds the managed blade of that chassis
        int chassis = add(admin, DC, Map.of("name", p + "-chassis", "type", "Chassis", "ip", "10.12.0.30", "protocolType", "SNMPv1v2c",
                "protocolInfo", List.of(Map.of("name", "SNMP_COMMUNITY_STRING", "value", "public"))));
        int blade = add(admin, DC, server(p + "-blade", "10.12.0.31"));
        JsonNode slots = ok(admin.call(DC, "getChassisAndBladeInfo", Map.of("id", chassis)));
        // The chassis reports four slots but only two blades, in slots 1 and 3.
        assertEquals(4, slots.path("slotNumber").asInt());
        assertEquals(List.of("TREE-BLADE-1", "TREE-BLADE-2"), names(slots.path("blades"), "serviceTag"));
        assertEquals(List.of("Slot 1", "Slot 3"), names(slots.path("blades"), "slotName"));
        JsonNode blades = ok(admin.call(DC, "getBladeList", Map.of("enclosureEntityId", chassis)));
        assertEquals(List.of(String.valueOf(blade)), names(blades, "deviceId"));
        assertEquals("Blade", blades.path(0).path("type").asText());
        // An unknown chassis id is an invalid-id error, not an empty answer.
        assertEquals(ConsoleErrorCode.ERR_SDK_INVALID_ID, error(admin.call(DC, "getChassisAndBladeInfo", Map.of("id", 987654))));

        // REST reads the same list
        assertEquals(List.of(p + "21"), names(rest(get("/devices?name=" + p + "21"), null, 200).path("content"), "name"));
        assertEquals("TREE-M22", rest(get("/devices/" + off), null, 200).path("model").asText());
    }

    @Test
    void tenantDeviceListsHoldItsOwnDevicesWithOrWithoutCriteria() throws Exception {
        String p = unique + "-tlist";
        TestConsole.Session tenant = HierarchyJobsTest.tenant(p, 1);
        // Added without an owner, so it must not appear in the tenant's lists.
        add(admin, DC, Map.of("name", p + "-other", "type", "Unmanaged server", "ip", "10.12.5.2", "model", "Box", "size", 2));
        int own = add(admin, DC, Map.of("name", p + "-own", "type", "Unmanaged server", "ip", "10.12.5.1", "model", "Box", "size", 2,
                "hasTenantOwner", true, "tenantOwnerId", HierarchyJobsTest.tenantId(p)));
        // no criteria, and criteria that page without sorting
        assertEquals(List.of(String.valueOf(own)), names(ok(tenant.call(TENANT, "getDeviceList", Map.of("fieldNameAddress", p))), "deviceId"));
        assertEquals(List.of(String.valueOf(own)), names(ok(tenant.call(TENANT, "getDeviceList", Map.of("fieldNameAddress", p),
                Map.of("paginationObj", Map.of("rowCountPerPage", 10, "currentPage", 0)))), "deviceId"));
    }

    @Test
    void connectionsAreTestedAndDevicesReconnected() throws Exception {
        String p = unique + "-conn";
        Map<String, Object> os = new HashMap<>(Map.of("osType", "Linux", "osAddress", "10.12.0.42", "osUsername", "root", "osPassword", "x", "sshPort", 22));
        // A responseCode of 0 means the connection answered.
        assertEquals(0, admin.call(DC, "testOSConnection", os).path("responseCode").asInt());
        // The map is mutable so only the address changes to one where nothing answers, keeping the
        // other fields the same.
        os.put("osAddress", "10.12.0.98");
        JsonNode silent = admin.call(DC, "testOSConnection", os);
        assertEquals(ConsoleErrorCode.ERR_DETECT_OS_CONN_FAILED, error(silent));
        assertEquals("No device answers", silent.path("errorObj").path("errorMessage").asText());
        Map<String, Object> rest = new HashMap<>(Map.of("restAddress", "10.12.0.42", "restPort", 8443, "restUsername", "root", "restPassword", "x"));
        assertEquals(0, admin.call(DC, "testRestConnection", rest).path("responseCode").asInt());
        rest.put("restAddress", "10.12.0.98");
        // A failed REST connection reports the same error code as a failed OS connection.
        assertEquals(ConsoleErrorCode.ERR_DETECT_OS_CONN_FAILED, error(admin.call(DC, "testRestConnection", rest)));

        // reconnect has the core discover the device again: what it reports replaces what drifted
        int id = add(admin, DC, server(p + "-41", "10.12.0.41"));
        // Empties the stored capabilities so the reconnect below has something to restore.
        ok(admin.call(DC, "setEntityProperty", Map.of("id", id, "name", "CAPABILITIES", "value", "")));
        assertEquals("", device(id).path("rawCapability").asText());
        ok(admin.call(DC, "reconnect", Map.of("id", id)));
        // The capabilities come back from discovery, and they differ from what the first add
        // reported for other devices.
        assertEquals("Power monitoring;Power control", device(id).path("rawCapability").asText());
        // an unmanaged device or an unknown id cannot be reconnected
        int box = HierarchyJobsTest.unmanaged(p + "-box", "10.12.4.1", -1, 0);
        JsonNode failed = admin.call(DC, "reconnect", Map.of("id", box));
        assertEquals(ConsoleErrorCode.ERR_UNKNOWN, error(failed));
        assertEquals("Failed to reconnect the device.", failed.path("errorObj").path("errorMessage").asText());
        // An unknown id gets the same generic error as the unmanaged device.
        assertEquals(ConsoleErrorCode.ERR_UNKNOWN, error(admin.call(DC, "reconnect", Map.of("id", 987654))));
    }

    @Test
    void entityPropertiesAndCapabilities() throws Exception {
        String p = unique + "-prop";
        int rich = add(admin, DC, server(p + "-51", "10.12.0.51"));
        int cpu = add(admin, DC, server(p + "-52", "10.12.0.52"));
        // Property names map onto the record's fields: DERATED_PWR onto deratedPower and
        // DESCRIPTION onto description.
        ok(admin.call(DC, "setEntityProperty", Map.of("id", rich, "name", "DERATED_PWR", "value", "450")));
        ok(admin.call(DC, "setEntityProperty", Map.of("id", rich, "name", "DESCRIPTION", "value", "by property")));
        assertEquals(List.of("450", "by property"), List.of(device(rich).path("deratedPower").asText(), device(rich).path("description").asText()));
        // The flag is sent as the string "true" and applied to every id in the list.
        ok(admin.call(DC, "setEntityReceiveSnmpAlert", Map.of("entityIds", new int[] { rich, cpu }, "value", "true")));
        assertEquals(List.of(true, true), List.of(device(rich).path("receiveSnmpAlert").asBoolean(), device(cpu).path("receiveSnmpAlert").asBoolean()));
        // Only the listed device changes; the other keeps its flag.
        ok(admin.call(DC, "setEntityReceiveSnmpAlert", Map.of("entityIds", new int[] { cpu }, "value", "false")));
        assertEquals(List.of(true, false), List.of(device(rich).path("receiveSnmpAlert").asBoolean(), device(cpu).path("receiveSnmpAlert").asBoolean()));

        JsonNode caps = ok(admin.call(DC, "getEntityCapabilityInfo", Map.of("id", rich)));
        assertEquals(List.of(true, true, true, false, false), List.of(caps.path("hasHealthCap").asBoolean(), caps.path("hasInventoryCap").asBoolean(),
                caps.path("hasHumidityCap").asBoolean(), caps.path("hasCUPSCap").asBoolean(), caps.path("hasVisualRackCap").asBoolean()));
        // without the CUPS capability, CPU utilization readings of the last hour still give it
        caps = ok(admin.call(DC, "getEntityCapabilityInfo", Map.of("id", cpu)));
        assertEquals(List.of(false, true), List.of(caps.path("hasHealthCap").asBoolean(), caps.path("hasCUPSCap").asBoolean()));
        // in a rack (placed with the core call the console makes once the licence check passed), it gets the rack view
        int rack = rack(p + "-rack");
        // Places the device in the rack directly in the core stub, then marks the console's device
        // list dirty so the next capability read sees the new placement.
        DcmStub.associateEntity(rack, rich);
        DcModel.setDeviceListDirty();
        assertTrue(ok(admin.call(DC, "getEntityCapabilityInfo", Map.of("id", rich))).path("hasVisualRackCap").asBoolean());
        caps = ok(admin.call(DC, "getEntityCapabilityInfo", Map.of("id", rack)));
        // The rack itself also reports the rack view and humidity capabilities.
        assertEquals(List.of(true, true), List.of(caps.path("hasVisualRackCap").asBoolean(), caps.path("hasHumidityCap").asBoolean()));

        // the program's own errors: an unknown property, an unknown id
        assertEquals(-1, error(admin.call(DC, "setEntityProperty", Map.of("id", rich, "name", "NO_SUCH_PROPERTY", "value", "1"))));
        JsonNode unknown = admin.call(DC, "setEntityProperty", Map.of("id", 987654, "name", "DESCRIPTION", "value", "x"));
        assertEquals(ConsoleErrorCode.ERR_UNKNOWN, error(unknown));
        assertEquals("Failed to edit the device.", unknown.path("errorObj").path("errorMessage").asText());
        assertEquals(ConsoleErrorCode.ERR_UNKNOWN, error(admin.call(DC, "setEntityReceiveSnmpAlert", Map.of("entityIds", new int[] { 987654 }, "value", "true"))));
        assertEquals(ConsoleErrorCode.ERR_SDK_INVALID_ID, error(admin.call(DC, "getEntityCapabilityInfo", Map.of("id", 987654))));
    }

    @Test
    void tenantWorksOnlyOnItsOwnDevices() throws Exception {
        String p = unique + "-ten";
        TestConsole.Session tenant = HierarchyJobsTest.tenant(p, 1);
        int foreign = add(admin, DC, server(p + "-62", "10.12.0.62"));
        // device management is closed to tenants until the setting opens it
        assertEquals(-1000, error(tenant.call(TENANT, "addDevice", server(p + "-61", "10.12.0.61"))));
        // Opens device management to tenants through a global setting (currentUser false); the
        // finally block closes it again even if an assertion fails.
        ok(admin.call("SettingServlet", "setConfigurations", Map.of("currentUser", false, "datas", List.of(Map.of("name", "tenant_device_mgmt", "value", "1")))));
        try {
            // Added through the tenant servlet, so the device belongs to the tenant.
            int own = add(tenant, TENANT, server(p + "-61", "10.12.0.61"));
            // the tenant's limit of one device is reached
            assertEquals(-1911881467, error(tenant.call(TENANT, "addDevice", Map.of("name", p + "-box", "type", "Unmanaged server", "ip", "10.12.6.1"))));

            JsonNode mine = tenant.call(TENANT, "getDeviceList", Map.of("fieldNameAddress", p), Map.of("sortObj", List.of(Map.of("field", "name", "order", 1))));
            assertEquals(List.of(String.valueOf(own)), names(ok(mine), "deviceId"));
            Map<String, Object> edit = new HashMap<>(Map.of("ids", new int[] { own }, "name", p + "-61b", "type", "Server", "ip", "10.12.0.61",
                    "protocolType", "IPMI", "size", 1, "protocolInfo", List.of(Map.of("name", "BMC_USER", "value", "admin"))));
            // an edit that drops the owner would give the device away: a tenant may not
            assertEquals(ConsoleErrorCode.ERR_INSUFFICIENT_PRIVILEGE, error(tenant.call(TENANT, "editDevice", edit)));
            // Naming the tenant as owner keeps the device the tenant's, and the same edit now
            // passes.
            edit.putAll(Map.of("hasTenantOwner", true, "tenantOwnerId", HierarchyJobsTest.tenantId(p)));
            ok(tenant.call(TENANT, "editDevice", edit));
            assertEquals(p + "-61b", ok(tenant.call(TENANT, "getDeviceEditInfo", Map.of("id", new int[] { own }))).path("name").asText());
            ok(tenant.call(TENANT, "setEntityProperty", Map.of("id", own, "name", "DERATED_PWR", "value", "120")));
            assertEquals(120, device(own).path("deratedPower").asInt());
            ok(tenant.call(TENANT, "reconnect", Map.of("id", own)));
            // After the reconnect the tenant's device reports no health capability.
            assertEquals(false, ok(tenant.call(TENANT, "getEntityCapabilityInfo", Map.of("id", own))).path("hasHealthCap").asBoolean());
            assertEquals(0, tenant.call(TENANT, "testOSConnection", Map.of("osType", "Linux", "osAddress", "10.12.0.42", "osUsername", "root",
                    "osPassword", "x")).path("responseCode").asInt());
            assertEquals(0, tenant.call(TENANT, "testRestConnection", Map.of("restAddress", "10.12.0.42", "restPort", 8443, "restUsername", "root",
                    "restPassword", "x")).path("responseCode").asInt());

            // the tenant's lists, counts, models and export hold its own device only
            assertEquals(List.of(String.valueOf(own)), names(ok(tenant.call(TENANT, "getDeviceListEx", Map.of("fieldNameAddress", p))), "deviceId"));
            // Both counts are 1: the tenant sees only its own device, which is outside the
            // hierarchy.
            assertEquals(List.of("1", "1"), List.of(ok(tenant.call(TENANT, "statisticDeviceStatus", null)).path("total").asText(),
                    ok(tenant.call(TENANT, "statisticDeviceStatus", null)).path("notInHierarchy").asText()));
            assertEquals(List.of("TREE-M61"), texts(ok(tenant.call(TENANT, "getModelList", null))));
            String url = ok(tenant.call(TENANT, "exportDeviceList", null)).asText();
            assertTrue(url.endsWith("/TenantDcModelServlet/exportDeviceListDo"), url);
            String[] lines = tenant.download(url).body().replace("\ufeff", "").split("\r?\n");
            assertEquals(2, lines.length);
            // In the tenant's export the serial number column is empty.
            assertTrue(lines[1].startsWith(p + "-61b,10.12.0.61,,TREE-M61, | On,"), lines[1]);
            ok(tenant.call(TENANT, "getBladeList", Map.of("enclosureEntityId", 0)));
            // A plain server asked for as a chassis reports 0 slots and no blades instead of an
            // error.
            assertEquals(List.of("0", "0"), List.of(ok(tenant.call(TENANT, "getChassisAndBladeInfo", Map.of("id", own))).path("slotNumber").asText(),
                    String.valueOf(ok(tenant.call(TENANT, "getChassisAndBladeInfo", Map.of("id", own))).path("blades").size())));
            // Asking about a device the tenant does not own is refused for lack of privilege.
            assertEquals(ConsoleErrorCode.ERR_INSUFFICIENT_PRIVILEGE, error(tenant.call(TENANT, "getChassisAndBladeInfo", Map.of("id", foreign))));

            // nothing that is not the tenant's own
            for (String op : new String[] { "getEntityCapabilityInfo", "reconnect" }) {
                assertEquals(ConsoleErrorCode.ERR_INSUFFICIENT_PRIVILEGE, error(tenant.call(TENANT, op, Map.of("id", foreign))), op);
            }
            assertEquals(ConsoleErrorCode.ERR_INSUFFICIENT_PRIVILEGE, error(tenant.call(TENANT, "getDeviceEditInfo", Map.of("id", new int[] { foreign }))));
            assertEquals(ConsoleErrorCode.ERR_INSUFFICIENT_PRIVILEGE, error(tenant.call(TENANT, "deleteDevices", Map.of("id", new int[] { foreign }))));
            assertEquals(ConsoleErrorCode.ERR_INSUFFICIENT_PRIVILEGE, error(tenant.call(TENANT, "setEntityProperty", Map.of("id", foreign, "name", "DESCRIPTION", "value", "x"))));

            ok(tenant.call(TENANT, "deleteDevices", Map.of("id", new int[] { own })));
            // The tenant's own deletion succeeds, and the device leaves its list.
            assertFalse(names(ok(tenant.call(TENANT, "getDeviceList", Map.of("fieldNameAddress", p),
                    Map.of("sortObj", List.of(Map.of("field", "name", "order", 1))))), "deviceId").contains(String.valueOf(own)));
        } finally {
            // Restores the closed state so later tests see tenant device management disabled.
            ok(admin.call("SettingServlet", "setConfigurations", Map.of("currentUser", false, "datas", List.of(Map.of("name", "tenant_device_mgmt", "value", "0")))));
        }
    }
}
