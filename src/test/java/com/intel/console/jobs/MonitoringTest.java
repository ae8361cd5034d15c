package com.intel.console.jobs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.intel.console.TestConsole;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.dcModeling.WeightUtil;
import com.intel.console.server.global.CustomizedInfo;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.security.SecurityHandler;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * Shared site of the monitoring and sustainability job tests: one data center made through
 * DcModelServlet.addGroup (rooms 1 and 2; row 1 with racks A and B in room 1, row 2 with rack C in room 2), owned by a
 * tenant user, and four servers, a PDU and a UPS that answer at the addresses of src/test/resources/monitoring/site.txt, put into the
 * tree behind the licence guard the way the console does once LicenseManager.addLicensedDevice has passed
 * (DcModel.addEntity, then associate and mark the device list dirty, as DcModel.moveGroups does).
 * s1, s2 sit in rack A, s3 in rack B, s4, the PDU and the UPS in rack C; a logical group holds s1 and s3. fresh() loads the
 * newest readings (fresh.txt) again.
 */
abstract class MonitoringTest {
    /**
     * The tag is nanoTime modulo 10^9 in base 36 (at most 6 characters). It prefixes every name,
     * so runs in the same console do not collide.
     */
    static final String TAG = "mon-" + Long.toString(System.nanoTime() % 1000000000L, 36);
    /**
     * console.basedir lets the resource paths resolve when the tests run from another directory.
     */
    static final String BASE = System.getProperty("console.basedir", ".");
    static TestConsole console;
    /**
     * Sessions of accounts of these tests alone (the console keeps few sessions per account, so logins of the shared
     * super admin elsewhere would end them): an admin, a tenant user (owner of the site), an admin whose dashboard shows
     * the site's data center, an admin comparing energy, and a guest.
     */
    static TestConsole.Session admin, tenant, viewer, analyst, guest;
    static int tenantId;
    static int dc, room1, room2, row1, row2, rackA, rackB, rackC, group;
    /**
     * The array is indexed 1 to 4, so s[i] matches the name "si".
     */
    static final int[] s = new int[5];
    static int pdu, ups;

    @BeforeAll
    static synchronized void site() throws Exception {
        // Every subclass runs this @BeforeAll. The check on admin builds the site once per JVM,
        // and synchronized keeps classes run in parallel from building it twice.
        if (admin != null) {
            return;
        }
        console = TestConsole.get();
        // the site's component power settings (format in ComponentPowerConfigurationManager): what each component draws, from telemetry
        Files.write(console.home.resolve("conf/componentPower.config.xml"), ("<componentList>"
                + "<component name=\"CPU\" category=\"compute\" source=\"telemetryhub\" value=\"CPU_PWR\"/>"
                + "<component name=\"Memory\" category=\"compute\" source=\"telemetryhub\" value=\"MEM_PWR\"/>"
                + "<component name=\"Platform\" category=\"non-compute\" source=\"telemetryhub\" value=\"AVG_PWR - CPU_PWR - MEM_PWR\"/>"
                + "</componentList>").getBytes(StandardCharsets.UTF_8));
        // Loaded before device(), which places devices that answer at the addresses of site.txt.
        console.core.load(Paths.get(BASE, "src/test/resources/monitoring/site.txt"));
        TestConsole.Session root = console.admin();
        tenant = user(root, "tenant", 4);
        // This is read right after the tenant's user() call, because the next user() overwrites
        // userId. group() and rack() need tenantId.
        tenantId = userId;
        viewer = user(root, "viewer", 1);
        analyst = user(root, "analyst", 1);
        guest = user(root, "guest", 2);
        // The admin must exist before the groups, which are made in its session.
        admin = user(root, "admin", 1);
        dc = group("DATACENTER", -1, "dc", 0, 0);
        room1 = group("ROOM", dc, "room1", 0, 0);
        room2 = group("ROOM", dc, "room2", 0, 0);
        row1 = group("ROW", room1, "row1", 0, 0);
        row2 = group("ROW", room2, "row2", 0, 0);
        rackA = rack(row1, "rackA", 42, 2000, 100, 20, 800);
        // For rack B, -1 means no other weight is given.
        rackB = rack(row1, "rackB", 42, 1000, 80, -1, 600);
        rackC = rack(row2, "rackC", 24, 500, 60, 10, 400);
        // s3 and s4 get a birthday two years back, with offset-qualified ISO time.
        String twoYearsBack = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(Date.from(ZonedDateTime.now().minusYears(2).toInstant()));
        s[1] = device("s1", rackA, 1, 2, 25, null);
        s[2] = device("s2", rackA, 5, 2, 20, null);
        s[3] = device("s3", rackB, 1, 4, 30, twoYearsBack);
        s[4] = device("s4", rackC, 10, 1, 15, twoYearsBack);
        // The PDU and the UPS have no weight given (-1).
        pdu = device("pdu", rackC, 20, 1, -1, null);
        ups = device("ups", rackC, 1, 2, -1, null);
        // a logical group of s1 and s3
        group = ok(admin.call("DcModelServlet", "addGroup", obj().put("type", "LOGICAL_GROUP").put("name", TAG + "-group").put("parentId", -2))).path("id").asInt();
        ok(admin.call("DcModelServlet", "associateGroup", obj().put("type", "LOGICAL_GROUP").put("parentId", group)
                .set("entities", TestConsole.JSON.valueToTree(new int[] { s[1], s[3] }))));
        ok(viewer.call("SettingServlet", "saveUserDashboardGadgetsConf", obj().put("targetDatacenterId", dc)
                .set("gadgets", TestConsole.JSON.valueToTree(new int[] { 1, 2 }))));
        // This runs last, so the newest readings are relative to the end of setup.
        fresh();
    }

    /** The id of the user user() made last. */
    static int userId;

    /** A logged-in session of a new console account of the given type (1 admin, 2 guest, 4 tenant), made through createUser. */
    static TestConsole.Session user(TestConsole.Session root, String name, int type) throws Exception {
        String pw = "Pw-" + TAG + "-7a!";
        // The console receives the SHA-256 of the SHA-1 digest of the password; login() takes the
        // plain password.
        String digest = SecurityHandler.getInstance().digest("SHA-256", SecurityHandler.getInstance().digest("SHA-1", pw));
        ok(root.call("SettingServlet", "createUser", obj().put("name", TAG + "-" + name).put("type", type).put("accountType", 0)
                .put("pwd", digest).put("deviceNumberLimit", 10)));
        // The last account with the name wins. If none matches, userId keeps the previous user's
        // id.
        for (JsonNode u : ok(root.call("SettingServlet", "getUsers", null))) {
            if ((TAG + "-" + name).equals(u.path("name").asText())) {
                userId = u.path("id").asInt();
            }
        }
        TestConsole.Session session = console.session();
        ok(session.login(TAG + "-" + name, pw));
        return session;
    }

    /** A data center, room or row of the tenant, made the way the UI makes it (no weight given: -1). */
    static int group(String type, int parent, String name, int space, int power) throws Exception {
        return ok(admin.call("DcModelServlet", "addGroup", obj().put("type", type).put("name", TAG + "-" + name).put("parentId", parent)
                .put("space", space).put("power", power).put("weight", -1).put("miscWeight", -1).put("weightCapacity", -1)
                .put("hasTenantOwner", true).put("tenantOwnerId", tenantId))).path("id").asInt();
    }

    /** A rack of the tenant: its height in U, power limit in W, own and other weight and weight capacity in kg. */
    static int rack(int row, String name, int space, int power, double weight, double miscWeight, double weightCapacity) throws Exception {
        return ok(admin.call("DcModelServlet", "addGroup", obj().put("type", "RACK").put("name", TAG + "-" + name).put("parentId", row)
                .put("space", space).put("power", power).put("weight", weight).put("miscWeight", miscWeight).put("weightCapacity", weightCapacity)
                .put("hasTenantOwner", true).put("tenantOwnerId", tenantId))).path("id").asInt();
    }

    /** The device of site.txt that answers at mon-{name}.test, placed at a location of a rack, with its weight in kg and birthday. */
    static int device(String name, int rack, int location, int size, double weight, String birthday) throws Exception {
        CustomizedInfo ci = new CustomizedInfo(null, "\u28ff", "\u2800");
        // The owner id makes the device the tenant's.
        ci.SetValue("ownerid", String.valueOf(tenantId));
        WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.WEIGHT, weight);
        List<Property> props = new ArrayList<>(List.of(new Property(EntityProperty.NAME, TAG + "-" + name),
                new Property(EntityProperty.BMC_ADDRESS, "mon-" + name + ".test"), new Property(EntityProperty.CONNECTOR_NAME, "com.intel.dcm.plugin.ipmiPlugin"),
                new Property(EntityProperty.LOCATION, String.valueOf(location)), new Property(EntityProperty.DIMENSION, String.valueOf(size)),
                new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString())));
        if (birthday != null) {
            props.add(new Property(EntityProperty.BIRTHDAY, birthday));
        }
        // This adds the node without LicenseManager.addLicensedDevice. Associating it and marking
        // the list dirty makes it appear under the rack.
        int id = DcModel.addEntity(EntityType.NODE, props.toArray(new Property[0]), null, null, false);
        // what DcModel.moveGroups does once the licence check has passed
        DcmStub.associateEntity(rack, id);
        DcModel.setDeviceListDirty();
        return id;
    }

    /** Loads the newest readings again (taken 30 and 90 seconds before now), as the core keeps collecting. */
    static void fresh() throws Exception {
        console.core.load(Paths.get(BASE, "src/test/resources/monitoring/fresh.txt"));
    }

    /** A GET of the REST API behind its licence check, as the admin; the JSON answer. */
    static JsonNode rest(String path) throws Exception {
        return TestConsole.JSON.readTree(console.rest().perform(MockMvcRequestBuilders.get(path).header("Authorization", console.adminAuthorization()))
                .andReturn().getResponse().getContentAsString());
    }

    static ObjectNode obj() {
        return TestConsole.JSON.createObjectNode();
    }

    /** The responseObj of a successful answer. */
    static JsonNode ok(JsonNode r) {
        // asInt(-1) counts an answer without responseCode as a failure.
        if (r == null || r.path("responseCode").asInt(-1) != 0) {
            throw new AssertionError("not ok: " + r);
        }
        return r.path("responseObj");
    }

    /** The error code of a failed answer (several ops answer their "request data is empty or in invalid format" with code 0). */
    static int err(JsonNode r) {
        // Failure is judged by errorObj, not by code, since some errors answer with code 0.
        if (r == null || !r.has("errorObj")) {
            throw new AssertionError("no error: " + r);
        }
        return r.path("responseCode").asInt();
    }

    /** Posts an op whose answer is a file (CSV, XML) and returns the body. */
    static String file(TestConsole.Session session, String servlet, String op, Object requestObj) throws Exception {
        // Each post carries the session's anti-CSRF token. requestObj is left out when null.
        ObjectNode body = obj().put("antiCSRFId", session.csrf);
        if (requestObj != null) {
            body.set("requestObj", TestConsole.JSON.valueToTree(requestObj));
        }
        return session.http.send(HttpRequest.newBuilder(URI.create(url(servlet, op)))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("requestData=" + URLEncoder.encode(TestConsole.JSON.writeValueAsString(body), "UTF-8")))
                .build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /** A GET of a download link the console handed out, in the session. */
    static String download(TestConsole.Session session, String url) throws Exception {
        return session.http.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    static String url(String servlet, String op) throws Exception {
        // The trailing slash of the root URI is dropped, so the path has no double slash.
        return console.get("/").uri().toString().replaceAll("/$", "") + "/" + servlet + "/" + op;
    }
}
