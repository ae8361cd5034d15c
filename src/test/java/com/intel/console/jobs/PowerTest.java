package com.intel.console.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.intel.console.TestConsole;
import com.intel.console.server.bean.policyControl.EPRActionInfo;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.global.CustomizedInfo;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.security.SecurityHandler;
import com.intel.console.server.policycontrol.PolicyControl;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Shared set-up of the power job tests: a logged-in admin (and a tenant user), groups made through
 * DcModelServlet.addGroup, and servers put into the tree behind the licence guard, the way the console does after its
 * licence check: the device answers at its address in the stand-in core (a data-file entry), DcModel.addEntity adds
 * it with its EPR user action (as DcModel.addDevice does), then what DcModel.moveGroups does once
 * LicenseManager.addLicensedDevice has passed (associate, device cache, EPR room change).
 */
abstract class PowerTest {
    /**
     * Semicolon-separated node capabilities, including all three power operations.
     */
    static final String ALL_POWER = "Power monitoring;Power control;CPU utilization monitoring;POWER_ON;SOFT_POWER_OFF;HARD_POWER_OFF";
    /**
     * A per-run tag keeps names and addresses from clashing with earlier runs against the same
     * database. Any value below 10^9 takes at most 6 base-36 digits (36^6 ≈ 2.18·10^9).
     */
    static final String TAG = Long.toString(System.nanoTime() % 1000000000L, 36);
    /**
     * One counter for both names and addresses, so neither repeats within a run.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();
    static TestConsole console;
    static TestConsole.Session admin;
    private static TestConsole.Session tenant;
    static int tenantId;

    @BeforeAll
    static synchronized void start() throws Exception {
        if (admin == null) {
            console = TestConsole.get();
            admin = console.admin();
        }
    }

    static ObjectNode obj() {
        return TestConsole.JSON.createObjectNode();
    }

    /** The admin's REST call; checks the status and gives the JSON answer, if any. */
    static JsonNode rest(MockHttpServletRequestBuilder req, String body, int status) throws Exception {
        // Every REST call carries the admin's authorization.
        req.header("Authorization", console.adminAuthorization());
        if (body != null) {
            req.contentType(MediaType.APPLICATION_JSON).content(body);
        }
        MockHttpServletResponse r = console.rest().perform(req).andReturn().getResponse();
        assertEquals(status, r.getStatus(), r.getContentAsString());
        // An empty body gives null rather than a parse error.
        return r.getContentAsString().isEmpty() ? null : TestConsole.JSON.readTree(r.getContentAsString());
    }

    static ArrayNode ids(int... ids) {
        ArrayNode a = TestConsole.JSON.createArrayNode();
        for (int i : ids) {
            a.add(i);
        }
        return a;
    }

    static String name(String what) {
        return "pw-" + what + "-" + TAG + "-" + SEQ.incrementAndGet();
    }

    /** The responseObj of a successful answer. */
    static JsonNode ok(JsonNode r) {
        // A missing responseCode reads as -1, so only an explicit 0 counts as success.
        if (r == null || r.path("responseCode").asInt(-1) != 0) {
            throw new AssertionError("not ok: " + r);
        }
        return r.path("responseObj");
    }

    /** The error code of a failed answer. */
    static int err(JsonNode r) {
        // The answer must carry errorObj or errorMessage. The returned code is 0 when responseCode
        // is missing.
        if (r == null || !r.has("errorObj") && !r.has("errorMessage")) {
            throw new AssertionError("no error: " + r);
        }
        return r.path("responseCode").asInt();
    }

    /** A criteria object: sorted by field (order 1 ascending, 2 descending), filtered to field2 = value if field2 is given. */
    static ObjectNode criteria(String field, int order, String field2, String value) {
        ObjectNode c = obj();
        c.putArray("sortObj").add(obj().put("field", field).put("order", order));
        if (field2 != null) {
            // opTarget is a one-element array holding the value.
            c.putArray("filterObj").add(obj().put("field", field2).put("op", "=").set("opTarget", TestConsole.JSON.createArrayNode().add(value)));
        }
        return c;
    }

    /** The values of one field of the listed items, in order. */
    static String column(JsonNode list, String field) {
        List<String> ret = new ArrayList<>();
        for (JsonNode n : list) {
            ret.add(n.path(field).asText());
        }
        // List.toString gives "[a, b]", the form the assertions build.
        return ret.toString();
    }

    /** A group of the given type (DATACENTER, ROOM, ROW, RACK) under parent, made the way the UI makes it. */
    static int group(String type, int parent, String name, int owner) throws Exception {
        ObjectNode g = obj().put("type", type).put("name", name).put("parentId", parent);
        // An owner of 0 or less adds no tenant owner.
        if (owner > 0) {
            g.put("hasTenantOwner", true).put("tenantOwnerId", owner);
        }
        return ok(admin.call("DcModelServlet", "addGroup", g)).path("id").asInt();
    }

    /** A room in a new data center. */
    static int room() throws Exception {
        // The data center goes at parent -1.
        return group("ROOM", group("DATACENTER", -1, name("dc"), 0), name("room"), 0);
    }

    /** A rack in a row of the room. */
    static int rack(int room, int owner) throws Exception {
        // The row takes the owner as well as the rack.
        return group("RACK", group("ROW", room, name("row"), owner), name("rack"), owner);
    }

    /** Loads stand-in core data-file lines. */
    static void load(String... lines) throws Exception {
        Path f = Files.createTempFile(console.home, "power", ".data");
        // One device entry per line.
        Files.write(f, String.join("\n", lines).getBytes("UTF-8"));
        console.core.load(f);
    }

    static int server(int parent, String caps) throws Exception {
        return server(parent, caps, 0, 0);
    }

    /** A managed server answering at a new address with the given capabilities, placed under parent. */
    static int server(int parent, String caps, int eprUserAction, int owner) throws Exception {
        int n = SEQ.incrementAndGet();
        // The third octet comes from the tag, from 0 to 249; the fourth is the counter. For
        // example, a tag hash of -1003 gives abs 1003, and 1003 % 250 = 3, so "10.15.3.n".
        String address = "10.15." + (Math.abs(TAG.hashCode()) % 250) + "." + n;
        // The device answers with the given caps and starts with power On.
        load("{\"address\":\"" + address + "\",\"protocol\":\"IPMI\",\"deviceType\":\"Server\",\"model\":\"S2600\",\"serialNumber\":\"SN"
                + n + "\",\"connectorName\":\"com.intel.dcm.plugin.NodeManagerPlugin\",\"nodeCaps\":\"" + caps + "\",\"power\":\"On\"}");
        List<Property> props = new ArrayList<>(List.of(new Property(EntityProperty.NAME, name("server")),
                new Property(EntityProperty.BMC_ADDRESS, address),
                new Property(EntityProperty.CONNECTOR_NAME, "com.intel.dcm.plugin.NodeManagerPlugin")));
        if (owner > 0) {
            // Only tenant-owned servers carry an ownerid in CUSTOMIZED_INFO.
            CustomizedInfo ci = new CustomizedInfo(null, "\u28ff", "\u2800");
            ci.SetValue("ownerid", String.valueOf(owner));
            props.add(new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString()));
        }
        int id = DcModel.addEntity(EntityType.NODE, props.toArray(new Property[0]), caps, "S2600", false);
        DatabaseAccess.getInstance().addEPRActionInfo(new EPRActionInfo(id, eprUserAction));
        // what DcModel.moveGroups does once the licence check has passed
        DcmStub.associateEntity(parent, id);
        DcModel.setDeviceListDirty();
        // The EPR room is the room above parent.
        PolicyControl.processEPRRoomChange(new int[] { id }, 0, DcModel.getPhysicalParent(parent, EntityType.ROOM));
        return id;
    }

    static String power(int id) throws Exception {
        // NODE_STATUS reads "On" or "Off", as the power tests assert.
        return DcmStub.getEntityProperty(id, EntityProperty.NODE_STATUS);
    }

    /** A logged-in tenant user (id in tenantId), made by the admin through SettingServlet.createUser. */
    static synchronized TestConsole.Session tenant() throws Exception {
        // A single tenant is created per run and shared by every caller.
        if (tenant == null) {
            String n = name("tenant");
            String pw = "Pw-" + TAG + "-9a!";
            // The password is sent as a SHA-256 digest of its SHA-1 digest; login below takes it
            // plain.
            String digest = SecurityHandler.getInstance().digest("SHA-256", SecurityHandler.getInstance().digest("SHA-1", pw));
            ok(admin.call("SettingServlet", "createUser", obj().put("name", n).put("type", 4).put("accountType", 0)
                    .put("pwd", digest).put("deviceNumberLimit", 10)));
            // The tenant's id is found by name in the user list. tenantId stays 0 if no user
            // matches.
            for (JsonNode u : ok(admin.call("SettingServlet", "getUsers", null))) {
                if (n.equals(u.path("name").asText())) {
                    tenantId = u.path("id").asInt();
                }
            }
            TestConsole.Session s = console.session();
            ok(s.login(n, pw));
            tenant = s;
        }
        return tenant;
    }
}

/** Entity names as the core holds them. */
final class DcmName {
    static String of(int id) throws Exception {
        return com.intel.console.server.infrastructure.DcmStub.getEntityProperty(id, EntityProperty.NAME);
    }
}
