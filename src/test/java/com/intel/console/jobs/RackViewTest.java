package com.intel.console.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.intel.console.TestConsole;
import com.intel.console.server.dcModeling.DeviceCacheManager;
import com.intel.console.server.global.CustomizedInfo;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.security.SecurityHandler;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Rack elevation views. Also holds the helpers the other rack, placement, PDU, estimator, firmware and SSO
 * job tests share: groups are made with the console's addGroup op; managed devices are put into the core's tree the
 * way the console does after its licence check (DcModel.moveGroups: DcmStub.associateEntity, then the device cache
 * marked dirty), since no licence is installed and device additions into the tree are licence-guarded.
 */
class RackViewTest {
    /**
     * A base-36 suffix from the nanosecond clock, so names made in one JVM don't clash with groups
     * and devices an earlier run left in the same core; for example 123456789 becomes "21i3v9".
     */
    static final String RUN = Long.toString(System.nanoTime() % 1_000_000_000L, 36);
    /**
     * Data files already loaded into the shared core. It is only touched inside the synchronized
     * console method.
     */
    private static final Set<String> LOADED = new HashSet<>();

    /** The console, with the devices and readings of a data file under src/test/resources loaded into the core once. */
    static synchronized TestConsole console(String dataFile) throws Exception {
        TestConsole c = TestConsole.get();
        // Set.add is false for a file already loaded, so each data file reaches the core only once
        // per JVM, however many tests ask for it.
        if (LOADED.add(dataFile)) {
            // console.basedir lets the build run from another working directory; otherwise the
            // path is relative to the current one.
            c.core.load(Paths.get(System.getProperty("console.basedir", "."), "src/test/resources", dataFile));
        }
        return c;
    }

    /**
     * path and asInt read a missing responseCode as 0, which is the success code the helpers
     * assert on.
     */
    static int code(JsonNode r) {
        return r.path("responseCode").asInt();
    }

    /**
     * Empty text when the response has no error object.
     */
    static String error(JsonNode r) {
        return r.path("errorObj").path("errorMessage").asText();
    }

    /** A data center, room, row or rack made with the console's addGroup op; extra fields as the UI sends them. */
    static int group(TestConsole.Session s, String type, int parent, String name, Object... extra) throws Exception {
        // Map.of is immutable, so it is copied before the extra fields go in. The name gets the
        // run suffix, so callers pass the bare name.
        Map<String, Object> req = new HashMap<>(Map.of("name", name + "-" + RUN, "type", type, "parentId", parent));
        // extra is read as key/value pairs. Keys must be Strings, and an odd count throws on the
        // missing last value.
        for (int i = 0; i < extra.length; i += 2) {
            req.put((String) extra[i], extra[i + 1]);
        }
        JsonNode r = s.call("DcModelServlet", "addGroup", req);
        assertEquals(0, code(r), r.toString());
        return r.path("responseObj").path("id").asInt();
    }

    /** A managed device the core reaches at the address (a device entry of the loaded data file), placed in the parent. */
    static int device(int parent, String address, String name, String location, String size, Property... extra) throws Exception {
        // The address must match a device entry of the loaded data file, or the device gets no
        // readings in the views.
        List<Property> ps = new ArrayList<>(List.of(new Property(EntityProperty.BMC_ADDRESS, address),
                new Property(EntityProperty.CONNECTOR_NAME, "com.intel.dcm.plugin.ipmiPlugin"),
                new Property(EntityProperty.NAME, name + "-" + RUN)));
        // A null location leaves the property out, and the rack view then gives the device the
        // first free U.
        if (location != null) {
            ps.add(new Property(EntityProperty.LOCATION, location));
        }
        if (size != null) {
            ps.add(new Property(EntityProperty.DIMENSION, size));
        }
        ps.addAll(List.of(extra));
        // Added straight into the core, bypassing the console's licence-guarded path, as the class
        // comment explains.
        int id = DcmStub.addEntity(EntityType.NODE, ps.toArray(new Property[0]), false);
        // A parent of 0 or less leaves the device outside the tree. Unplaced devices and placement
        // candidates rely on this.
        if (parent > 0) {
            DcmStub.associateEntity(parent, id);
        }
        // Marked dirty only after the association, so the console rereads the tree with the device
        // already in its parent.
        DeviceCacheManager.markCacheDirty();
        return id;
    }

    /** A user of a type (2 guest, 3 power user, 4 tenant user) made with the console's createUser op, logged in. */
    static TestConsole.Session user(TestConsole.Session admin, String name, int type) throws Exception {
        // The console's createUser takes the SHA-256 digest of the SHA-1 digest of the password.
        // The login below uses the plain password "Pw-" plus the name.
        String digest = SecurityHandler.getInstance().digest("SHA-256", SecurityHandler.getInstance().digest("SHA-1", "Pw-" + name));
        JsonNode r = admin.call("SettingServlet", "createUser", Map.of("name", name, "pwd", digest, "type", type, "accountType", 0, "desc", ""));
        assertEquals(0, code(r), r.toString());
        // A fresh session, so the admin's session stays logged in as admin.
        TestConsole.Session t = TestConsole.get().session();
        t.login(name, "Pw-" + name);
        return t;
    }

    static TestConsole.Session tenant(TestConsole.Session admin, String name) throws Exception {
        return user(admin, name, 4);
    }

    /** The id of a user, from the console's user list. */
    static int userId(TestConsole.Session admin, String name) throws Exception {
        for (JsonNode u : admin.call("SettingServlet", "getUsers", null).path("responseObj")) {
            if (u.path("name").asText().equals(name)) {
                return u.path("id").asInt();
            }
        }
        // Fails the calling test rather than returning an id that matches no user.
        throw new AssertionError("no user " + name);
    }

    /** The customized info that makes a device a tenant user's. */
    static Property ownedBy(int userId) {
        // Only the ownerid field is set, to the user's id as decimal text. The property carries
        // the CustomizedInfo's string form.
        CustomizedInfo ci = new CustomizedInfo(null, "\u28ff", "\u2800");
        ci.SetValue("ownerid", Integer.toString(userId));
        return new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString());
    }

    /**
     * A later node with the same id replaces an earlier one. A node without the id field lands
     * under 0.
     */
    static Map<Integer, JsonNode> byId(JsonNode list, String idField) {
        Map<Integer, JsonNode> ret = new HashMap<>();
        list.forEach(n -> ret.put(n.path(idField).asInt(), n));
        return ret;
    }

    @Test
    void rackElevationShowsPlacedDevicesWithTheirReadings() throws Exception {
        TestConsole c = console("rack/view.txt");
        TestConsole.Session s = c.admin();
        int dc = group(s, "DATACENTER", 0, "vdc");
        int rack = group(s, "RACK", dc, "vrack", "space", 42, "power", 5000);
        int s1 = device(rack, "10.14.0.1", "s1", "3", "2");
        int s2 = device(rack, "10.14.0.2", "s2", null, "1");
        int pdu = device(rack, "10.14.0.3", "pdu", "10", "1");
        int s4 = device(rack, "10.14.0.4", "s4", "20", "1");
        // an unmanaged server, added and placed by the console itself (unmanaged devices take no licence)
        JsonNode um = s.call("DcModelServlet", "addDevice", Map.of("type", "Unmanaged server", "name", "um-" + RUN,
                "model", "UM-14", "size", 1, "toHierarchy", true, "toParentId", rack));
        assertEquals(0, code(um), um.toString());
        int unmanaged = um.path("responseObj").path("id").asInt();

        // without a licence the console itself refuses to place a managed device in the rack (it stays out of the view)
        int unplaced = device(0, "10.14.0.31", "unplaced", null, "1");
        // The device sits outside the tree (parent 0), so oldParentId is 0.
        JsonNode refused = s.call("DcModelServlet", "moveGroups", Map.of("oldParentId", 0, "newParentId", rack,
                "entities", List.of(unplaced), "type", "NODE", "deviceType", "node"));
        assertEquals(-1911816447, code(refused), refused.toString());

        JsonNode info = s.call("DcModelServlet", "getVisualRackInfo", Map.of("id", rack)).path("responseObj");
        assertEquals("vrack-" + RUN, info.path("name").asText());
        assertEquals(42, info.path("space").asInt());
        Map<Integer, JsonNode> devices = byId(info.path("devices"), "id");
        assertEquals(Set.of(s1, s2, pdu, s4, unmanaged), devices.keySet(), info.toString());
        // locations come back in half units: U3 is 5; the server without a location gets the first free U (1)
        assertEquals(5, devices.get(s1).path("loc").asInt());
        assertEquals(1, devices.get(s2).path("loc").asInt());
        assertEquals(19, devices.get(pdu).path("loc").asInt());
        // the unmanaged server shows as Unknown with the model the console keeps for it, placed in the next free U (2)
        assertEquals("Unknown", devices.get(unmanaged).path("type").asText());
        assertEquals("UM-14", devices.get(unmanaged).path("model").asText());
        assertEquals(3, devices.get(unmanaged).path("loc").asInt());
        assertFalse(devices.get(unmanaged).path("monitored").asBoolean());
        assertEquals("RACK-S1", devices.get(s1).path("model").asText());
        assertEquals("PDU", devices.get(pdu).path("type").asText());
        assertTrue(devices.get(s1).path("monitored").asBoolean());
        // -1 is the "no value" marker here and in the measurements below.
        assertEquals(-1, devices.get(s1).path("power").asInt(), "no measurements without the measurements op");

        // the measurements op takes any entity in the rack and shows the rack's latest readings and health
        JsonNode m = s.call("DcModelServlet", "getVisualRackMeasurements", Map.of("id", s2)).path("responseObj");
        assertEquals(rack, m.path("id").asInt());
        devices = byId(m.path("devices"), "id");
        assertEquals(23, devices.get(s1).path("inletTemp").asInt());
        assertEquals(310, devices.get(s1).path("power").asInt());
        assertEquals(27, devices.get(s2).path("inletTemp").asInt());
        assertEquals(450, devices.get(s2).path("power").asInt());
        assertEquals(900, devices.get(pdu).path("power").asInt(), "a PDU shows its PDU power");
        assertEquals(-1, devices.get(s4).path("power").asInt(), "no reading: no value");
        assertEquals(-1, devices.get(s4).path("inletTemp").asInt());
        assertEquals("ERROR", devices.get(s1).path("healthStatus").asText(), m.toString());

        // 987654 is an id the test never creates.
        JsonNode bad = s.call("DcModelServlet", "getVisualRackInfo", Map.of("id", 987654));
        assertTrue(code(bad) < 0, bad.toString());
        assertTrue(error(bad).startsWith("The entity ID is not valid"), bad.toString());
    }

    @Test
    void telemetryViewPairsHalfUnitServersForTheAirflowPeak() throws Exception {
        TestConsole c = console("rack/view.txt");
        TestConsole.Session s = c.admin();
        int dc = group(s, "DATACENTER", 0, "tdc");
        int rack = group(s, "RACK", dc, "track", "space", 42, "power", 5000);
        device(rack, "10.14.0.11", "t1", "3", "2");
        int t2 = device(rack, "10.14.0.12", "t2", "6", "1");
        // Size "0.5" makes a half-U server. Both h1 and h2 sit in U25, one per half.
        int h1 = device(rack, "10.14.0.13", "h1", "25", "0.5");
        int h2 = device(rack, "10.14.0.14", "h2", "25", "0.5");

        JsonNode t = s.call("DcModelServlet", "getTelemetrylRackViewInfo", Map.of("id", rack)).path("responseObj");
        Map<Integer, JsonNode> devices = byId(t.path("devices"), "id");
        assertEquals(27, devices.get(t2).path("inletTemp").asInt());
        assertEquals(41, devices.get(t2).path("outletTemp").asInt());
        assertEquals(55, devices.get(t2).path("airflow").asInt());
        // two half-U servers share U25 (left half 49, right half 50); their airflow together (30 + 35) beats 55
        assertEquals(49, devices.get(h1).path("loc").asInt());
        assertEquals(50, devices.get(h2).path("loc").asInt());
        assertEquals(65, t.path("maxAirflow").asInt(), t.toString());
    }

    @Test
    void filteredRackListKeepsRacksWithRoomForTheDevice() throws Exception {
        TestConsole c = console("rack/view.txt");
        TestConsole.Session s = c.admin();
        int dc = group(s, "DATACENTER", 0, "fdc");
        int row = group(s, "ROW", dc, "frow");
        int roomy = group(s, "RACK", row, "froomy", "space", 10, "power", 2000);
        // Enough space, but 300 W is below the candidate's 400 W derated power.
        int lowPower = group(s, "RACK", row, "flow", "space", 10, "power", 300);
        int tight = group(s, "RACK", row, "ftight", "space", 3, "power", 2000);
        // a server in U2 of the 3U rack leaves no two free units in a row
        device(tight, "10.14.0.21", "f1", "2", "1", new Property(EntityProperty.DERATED_PWR, "100"));
        device(roomy, "10.14.0.22", "f2", "1", "1", new Property(EntityProperty.DERATED_PWR, "1500"));
        // Not placed (parent 0), so it can be offered any rack of the row. It needs 2 U in a row
        // and 400 W.
        int candidate = device(0, "10.14.0.23", "f3", null, "2", new Property(EntityProperty.DERATED_PWR, "400"));

        JsonNode r = s.call("DcModelServlet", "getFilteredRackList", Map.of("rowId", row, "entityId", candidate));
        List<Integer> racks = new ArrayList<>();
        r.path("responseObj").path("entityList").forEach(n -> racks.add(n.path("id").asInt()));
        // roomy keeps 500 W of derated power and 9 U; the others lack power or a 2U run
        assertEquals(List.of(roomy), racks, r.toString());
        assertFalse(racks.contains(lowPower));

        JsonNode bad = s.call("DcModelServlet", "getFilteredRackList", Map.of("rowId", row, "entityId", 987654));
        assertTrue(code(bad) < 0, bad.toString());
    }
}
