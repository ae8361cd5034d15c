/*
 * Builds the Site fixture that the health test classes share, and tests component health. Coverage
 * includes fault lists, statistics and summaries by component and category, and the fault history
 * recorded by the health poller. It also covers REST health reads and pushed health, the unhealthy
 * server list and its export, the failure indicator, and SEL export. Site is made once per run
 * behind a synchronized accessor: it builds the group tree through DcModelServlet, loads site.txt
 * plus generated readings into the core, then adds the servers and ties each to its rack. Its
 * helpers call servlet ops as the admin, post criteria forms, fetch downloads, call REST through
 * MockMvc, swap a user's dashboard data center for one call, and poll for background work. texts,
 * find, faultTexts and stats turn JSON arrays into values that assertions can compare.
 */
package com.intel.console.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.intel.console.TestConsole;
import com.intel.console.server.bean.setting.UserInfo;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.dcModeling.NodeSensorHealthMonitorManager;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.login.UserMgmtHandler;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/** Component health and faults, unhealthy servers and failure indicator, and SEL export. */
class HealthFaultsTest {

    /**
     * The site of the health and report job tests, made once per run. Room A holds one rack with six servers of one
     * model, room B a rack with srv7 and a second data center a rack with srv8, both of another model (for the tests
     * that change what the core holds: srv7 gets cooling and fan failures, srv8 pushed health).
     * Devices, health, SEL, inventory and SMART data come from health/site.txt, plus four hours of power and CPU
     * readings and twenty minutes of temperature and fan readings. The servers come in behind the licence guard:
     * they are added the way the console adds a device once its licence check passed (DcModel.addEntity, then the
     * core's association with the rack).
     */
    static final class Site {
        /**
         * This is the single instance, only read or set inside the synchronized get.
         */
        private static Site site;
        final TestConsole console;
        /** A fresh admin login per test (a session other tests end or let expire is not reused). */
        TestConsole.Session admin;
        /**
         * These are group ids as addGroup returned them. The rows of room B and of the second data
         * center, and room 2, are made inline and not kept.
         */
        final int dc, room, row, rack, roomB, rackB, dc2, rack2;
        /**
         * Indexed 1 to 8 by server number, with index 0 unused, so srv[s] is healthsrv s at BMC
         * address 10.45.0.s.
         */
        final int[] srv = new int[9];

        /**
         * Synchronized so that tests run in parallel still build one site. Later calls only log
         * the admin in again.
         */
        static synchronized Site get() throws Exception {
            if (site == null) {
                site = new Site();
            } else {
                site.admin = site.console.admin();
            }
            return site;
        }

        /**
         * Groups are made parent first, because each addGroup needs its parent's id.
         */
        private Site() throws Exception {
            console = TestConsole.get();
            admin = console.admin();
            // Both data centers are added with parentId -1.
            dc = group(Map.of("type", "DATACENTER", "name", "Health DC", "parentId", -1, "pue", 1.5));
            room = group(Map.of("type", "ROOM", "name", "Health Room A", "parentId", dc));
            row = group(Map.of("type", "ROW", "name", "Health Row A", "parentId", room));
            rack = group(Map.of("type", "RACK", "name", "Health Rack A", "parentId", row, "space", 42));
            roomB = group(Map.of("type", "ROOM", "name", "Health Room B", "parentId", dc));
            // The row is made inside the rack's request as its parent, so its id is used once and
            // not kept.
            rackB = group(Map.of("type", "RACK", "name", "Health Rack B", "space", 42, "parentId",
                    group(Map.of("type", "ROW", "name", "Health Row B", "parentId", roomB))));
            dc2 = group(Map.of("type", "DATACENTER", "name", "Health DC 2", "parentId", -1));
            rack2 = group(Map.of("type", "RACK", "name", "Health Rack 2", "space", 42, "parentId", group(Map.of("type", "ROW", "name", "Health Row 2",
                    "parentId", group(Map.of("type", "ROOM", "name", "Health Room 2", "parentId", dc2))))));
            // The list is copied into an ArrayList because the generated readings are appended to
            // it.
            List<String> lines = new ArrayList<>(Files.readAllLines(resource("site.txt")));
            for (int s = 1; s <= 8; s++) {
                // Counting i from 240 down to 1 adds readings every 60 s, oldest first, from 240 *
                // 60 = 14400 s (four hours) ago to one minute ago.
                for (int i = 240; i >= 1; i--) {
                    // Servers 1 to 3 are idle, at CPU 2 to 5 and power 150 to 159. The rest run at
                    // CPU 40 to 79 and power 300 to 349.
                    boolean idle = s <= 3;
                    lines.add(reading(s, "CPU_UTIL", idle ? 2 + i % 4 : 40 + i % 40, i * 60));
                    lines.add(reading(s, "AVG_PWR", idle ? 150 + i % 10 : 300 + i % 50, i * 60));
                    // Temperature and fan readings cover only the last 20 minutes. Inlet is 20 + s
                    // + i % 2 and outlet ten above it; FAN_1 is 5000 to 5040 rpm in steps of 10.
                    if (i <= 20) {
                        lines.add(reading(s, "AVG_INLET_TEMP", 20 + s + i % 2, i * 60));
                        lines.add(reading(s, "AVG_OUTLET_TEMP", 30 + s + i % 2, i * 60));
                        lines.add(reading(s, "FAN_1", 5000 + 10 * (i % 5), i * 60));
                    }
                }
            }
            // The readings name each server by its BMC address, so they are loaded before the
            // servers are added as entities.
            load(lines);
            for (int s = 1; s <= 8; s++) {
                // Each server's LOCATION is 2 * s, so srv1 sits at U slot 2, as the unhealthy
                // export's location shows.
                srv[s] = DcModel.addEntity(EntityType.NODE, new Property[] { new Property(EntityProperty.NAME, "healthsrv" + s),
                        new Property(EntityProperty.BMC_ADDRESS, "10.45.0." + s),
                        new Property(EntityProperty.CONNECTOR_NAME, "com.intel.dcm.plugin.redfishPlugin"),
                        new Property(EntityProperty.LOCATION, String.valueOf(2 * s)) }, null, null, false);
                // Servers 1 to 6 go to rack A, 7 to rack B, and 8 to the second data center's
                // rack.
                DcmStub.associateEntity(s <= 6 ? rack : s == 7 ? rackB : rack2, srv[s]);
            }
            // The device list is marked dirty so the console's list includes the servers just
            // added.
            DcModel.setDeviceListDirty();
        }

        static String reading(int s, String type, double value, int ago) {
            return "{\"entity\":\"10.45.0." + s + "\",\"type\":\"" + type + "\",\"value\":" + value + ",\"ago\":" + ago + "}";
        }

        static Path resource(String name) {
            // Paths resolve under the console.basedir system property, or under the working
            // directory when it is unset.
            return Paths.get(System.getProperty("console.basedir", "."), "src/test/resources/health", name);
        }

        void load(List<String> lines) throws Exception {
            // The lines go to a temporary file because the core loads from a path. The file is
            // deleted once the load returns.
            Path data = Files.createTempFile("health-", ".txt");
            Files.write(data, lines);
            console.core.load(data);
            Files.delete(data);
        }

        private int group(Map<String, Object> req) throws Exception {
            // The new group's id is read from responseObj.id; a failed call gives 0 through asInt
            // on a missing node.
            return admin.call("DcModelServlet", "addGroup", req).path("responseObj").path("id").asInt();
        }

        JsonNode call(String op, Object req) throws Exception {
            // Every call here goes to AnalysisServlet as the current admin session.
            return admin.call("AnalysisServlet", op, req);
        }

        /** Posts an op with a criteria object (and a request object, if any), as the UI's lists do. */
        JsonNode criteria(String servlet, String op, Object req, String criteria) throws Exception {
            // A mutable copy is needed because requestObj is added only when given. The criteria
            // string is parsed into a tree so it is embedded as a JSON object and not as a quoted
            // string.
            Map<String, Object> body = new HashMap<>(Map.of("antiCSRFId", admin.csrf, "criteriaObj", TestConsole.JSON.readTree(criteria)));
            if (req != null) {
                body.put("requestObj", req);
            }
            // The JSON body travels URL-encoded as the requestData form field, the form that
            // export posts below also use.
            return TestConsole.JSON.readTree(send(HttpRequest.newBuilder(URI.create(console.url("/" + servlet + "/" + op)))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString("requestData="
                            + URLEncoder.encode(TestConsole.JSON.writeValueAsString(body), "UTF-8")))));
        }

        /** Fetches a download URL (as a browser follows one) in the admin's session. */
        String download(String url) throws Exception {
            // Absolute URLs, such as a diagnosis result, are used as they are. Relative ones like
            // "/AnalysisServlet/exportUnhealthyDeviceList" are resolved through console.url.
            return send(HttpRequest.newBuilder(URI.create(url.startsWith("http") ? url : console.url(url))));
        }

        private String send(HttpRequest.Builder r) throws Exception {
            return admin.http.send(r.build(), HttpResponse.BodyHandlers.ofString()).body();
        }

        MockHttpServletResponse rest(String path) throws Exception {
            // REST calls go through MockMvc with the admin's Authorization header, not through the
            // admin's HTTP session.
            return console.rest().perform(MockMvcRequestBuilders.get(path).header("Authorization", console.adminAuthorization())).andReturn().getResponse();
        }

        MockHttpServletResponse restPost(String path, String json) throws Exception {
            return console.rest().perform(MockMvcRequestBuilders.post(path).header("Authorization", console.adminAuthorization())
                    .contentType(MediaType.APPLICATION_JSON).content(json)).andReturn().getResponse();
        }

        static JsonNode json(MockHttpServletResponse r) throws Exception {
            // Parses a MockMvc response body, which both REST helpers return, into a JSON tree.
            return TestConsole.JSON.readTree(r.getContentAsString());
        }

        /** Runs with the admin's dashboard showing the given data center, then puts the old one back. */
        <T> T withDashboard(int dcId, Callable<T> work) throws Exception {
            return withDashboard(TestConsole.ADMIN, dcId, work);
        }

        /** Runs with a user's dashboard showing the given data center, then puts the old one back. */
        static <T> T withDashboard(String name, int dcId, Callable<T> work) throws Exception {
            // -1 stays if no user has the name. If several match, the last one wins.
            int user = -1;
            for (UserInfo u : UserMgmtHandler.getUsers()) {
                if (name.equals(u.getName())) {
                    user = u.getId();
                }
            }
            // The previous data center is saved first. The finally block restores it even when the
            // work throws, so later tests see the dashboard unchanged.
            int old = DatabaseAccess.getInstance().getDashboardEntityConfiguration(user);
            DatabaseAccess.getInstance().setDashboardEntityConfiguration(user, dcId);
            try {
                return work.call();
            } finally {
                DatabaseAccess.getInstance().setDashboardEntityConfiguration(user, old);
            }
        }

        /**
         * Runs the health poller the program starts (which records the faults of unhealthy devices) now instead of in
         * 30 minutes, until it recorded the entity's faults.
         */
        void recordFaultHistory(int entityId) throws Exception {
            // Closing and then initialising again is what makes the new delay apply. The delay is
            // set to 0 so the poller runs at once.
            NodeSensorHealthMonitorManager.getInstance().close();
            Configuration.setProperty("NODE_SENSOR_HEALTH_DELAY", "0");
            try {
                NodeSensorHealthMonitorManager.getInstance().init();
                // The poller runs in the background, so the history is polled until the entity has
                // at least one entry.
                await(() -> call("getServerComponentFaultsHistoryById", Map.of("id", entityId)).path("responseObj").size() > 0);
            } finally {
                NodeSensorHealthMonitorManager.getInstance().close();
                // The finally block puts back 1800 s, the 30 minutes the poller normally waits,
                // and starts it again even if the wait throws.
                Configuration.setProperty("NODE_SENSOR_HEALTH_DELAY", "1800");
                NodeSensorHealthMonitorManager.getInstance().init();
            }
        }

        /** Polls until the check holds (the program's background work finishes), for up to 20 s. */
        static void await(Callable<Boolean> check) throws Exception {
            // 200 tries at 100 ms each give the 20 s limit. On timeout the method returns without
            // failing, and the caller's next assertion reports the problem.
            for (int i = 0; i < 200 && !check.call(); i++) {
                Thread.sleep(100);
            }
        }
    }

    static List<String> texts(JsonNode list, String field) {
        List<String> ret = new ArrayList<>();
        // A field an element lacks gives the empty string, since path returns a missing node whose
        // asText is "".
        list.forEach(n -> ret.add(n.path(field).asText()));
        return ret;
    }

    static JsonNode find(JsonNode list, String field, Object value) {
        for (JsonNode n : list) {
            // Values are compared as text through String.valueOf, so an int id matches a numeric
            // or a string field. The first match is returned, or null when nothing matches.
            if (n.path(field).asText().equals(String.valueOf(value))) {
                return n;
            }
        }
        return null;
    }

    @Test
    void faultListsStatisticsAndSummariesComeFromTheDevicesHealth() throws Exception {
        Site s = Site.get();
        // With "all", each faulty device's SYSTEM entry comes first, followed by its component
        // faults: srv1's fan and disk, then srv3's power supply.
        JsonNode faults = s.call("getServerComponentFaults", Map.of("parentId", s.rack, "componentName", "all")).path("responseObj");
        assertEquals(List.of("healthsrv1:SYSTEM:Fan 2 failed", "healthsrv1:FAN:Fan 2 failed", "healthsrv1:DISK:Drive 1 worn",
                "healthsrv3:SYSTEM:PSU 1 lost input", "healthsrv3:POWER_SUPPLY:PSU 1 lost input"), faultTexts(faults), faults.toString());
        // The lower-case "fan" selects the FAN component.
        assertEquals(List.of("healthsrv1:FAN:Fan 2 failed"),
                faultTexts(s.call("getServerComponentFaults", Map.of("parentId", s.rack, "componentName", "fan")).path("responseObj")));
        // DISK belongs to the STORAGE category; a room without unhealthy devices lists none
        assertEquals(List.of("healthsrv1:DISK:Drive 1 worn"),
                faultTexts(s.call("getServerCategoryFaults", Map.of("parentId", s.dc, "categoryName", "storage")).path("responseObj")));
        // Room B holds only srv7, which has no health record, so it lists no faults.
        assertEquals(0, s.call("getServerCategoryFaults", Map.of("parentId", s.roomB, "categoryName", "all")).path("responseObj").size());

        // With forceUpdate false the stored health is read.
        JsonNode categories = s.call("getServerComponentFaultsInCategory", Map.of("id", s.srv[1], "forceUpdate", false)).path("responseObj");
        assertEquals("WARNING", find(categories, "categoryName", "STORAGE").path("status").asText(), categories.toString());
        assertEquals("Drive 1 worn", find(categories, "categoryName", "STORAGE").path("components").get(0).path("desc").asText());
        // A component fault counts as ERROR here, the worn drive as WARNING.
        assertEquals("ERROR", find(categories, "categoryName", "FAN").path("status").asText());
        // a real-time read goes to the device; an id the core does not know gives no categories
        assertEquals(3, s.call("getServerComponentFaultsInCategory", Map.of("id", s.srv[1], "forceUpdate", true)).path("responseObj").size());
        // An id the core does not know yields an empty list, not an error object.
        assertEquals(0, s.call("getServerComponentFaultsInCategory", Map.of("id", 999999, "forceUpdate", false)).path("responseObj").size());

        JsonNode stat = s.call("getServerComponentFaultsStat", Map.of("id", s.rack)).path("responseObj");
        // stats joins "name=number" pairs with single spaces. SYSTEM=2 because srv1 and srv3 each
        // have a SYSTEM entry.
        assertEquals("DISK=1 FAN=1 POWER_SUPPLY=1 SYSTEM=2", stats(stat, "componentName"), stat.toString());
        // srv6 has no health capability, srv5 reports UNKNOWN, srv2 and srv4 are normal
        JsonNode summary = s.call("getHealthSummaryByParentId", Map.of("id", s.rack)).path("responseObj");
        // The summary groups by category, so the DISK fault counts under STORAGE.
        assertEquals("FAN=1 POWER_SUPPLY=1 STORAGE=1 SYSTEM=2", stats(summary.path("faults"), "categoryName"), summary.toString());
        // The counts are read in the order unsupported, unknown, fault, normal: srv6, srv5, srv1
        // and srv3, then srv2 and srv4.
        assertEquals(List.of(1, 1, 2, 2), List.of(summary.path("stat").path("unsupported").asInt(), summary.path("stat").path("unknown").asInt(),
                summary.path("stat").path("fault").asInt(), summary.path("stat").path("normal").asInt()));
        JsonNode entities = s.call("getUnhealthyEntityData", Map.of("id", s.dc)).path("responseObj");
        // desc concatenates "COMPONENT: description." for each of srv1's faults, in the fault
        // list's order.
        assertEquals("SYSTEM: Fan 2 failed.FAN: Fan 2 failed.DISK: Drive 1 worn.", find(entities, "entityId", s.srv[1]).path("desc").asText());
        // Only srv1 and srv3 are unhealthy in the first data center.
        assertEquals(2, entities.size());

        // the dashboard views follow the data center the user's dashboard shows
        JsonNode dashboard = s.withDashboard(s.dc, () -> TestConsole.JSON.createArrayNode()
                .add(s.call("getDeviceHealthStat", Map.of()).path("responseObj"))
                .add(s.call("getComponentHealthStat", Map.of()).path("responseObj"))
                .add(s.call("getCategoryHealthStat", Map.of()).path("responseObj")));
        // The faulty ids come in the order srv1, then srv3.
        assertEquals(List.of(s.srv[1], s.srv[3]), List.of(dashboard.get(0).path("faultEntityIds").get(0).asInt(), dashboard.get(0).path("faultEntityIds").get(1).asInt()));
        // srv7 in room B is health capable but has no health record yet: unknown, like srv5
        assertEquals(List.of(1, 2), List.of(dashboard.get(0).path("unsupported").asInt(), dashboard.get(0).path("unknown").asInt()));
        // Over the whole data center the component counts match the rack's, because srv7 in room B
        // adds no faults.
        assertEquals("DISK=1 FAN=1 POWER_SUPPLY=1 SYSTEM=2", stats(dashboard.get(1), "componentName"));
        assertEquals(4, dashboard.get(2).size());
    }

    @Test
    void aServersCategoriesSortByCategoryName() throws Exception {
        Site s = Site.get();
        // sortObj with order 1 sorts the categories by name, giving alphabetical order.
        JsonNode sorted = s.criteria("AnalysisServlet", "getServerComponentFaultsInCategory", Map.of("id", s.srv[1], "forceUpdate", false),
                "{\"sortObj\":[{\"field\":\"categoryName\",\"order\":1}]}");
        assertEquals(List.of("FAN", "STORAGE", "SYSTEM"), texts(sorted.path("responseObj"), "categoryName"), sorted.toString());
    }

    private static List<String> faultTexts(JsonNode faults) {
        List<String> ret = new ArrayList<>();
        // Each fault becomes "entityName:componentName:desc", so a list compares as plain strings.
        faults.forEach(f -> ret.add(f.path("entityName").asText() + ":" + f.path("componentName").asText() + ":" + f.path("desc").asText()));
        return ret;
    }

    private static String stats(JsonNode list, String field) {
        StringBuilder sb = new StringBuilder();
        // A space is written only once the builder holds text, so the result has no leading space.
        list.forEach(n -> sb.append(sb.length() > 0 ? " " : "").append(n.path(field).asText()).append('=').append(n.path("number").asInt()));
        return sb.toString();
    }

    @Test
    void faultHistoryIsRecordedByTheHealthPollerAndTheFaultListExportsAsCsv() throws Exception {
        Site s = Site.get();
        // History is only written by the poller, so it is run now for srv3.
        s.recordFaultHistory(s.srv[3]);
        JsonNode history = s.call("getServerComponentFaultsHistoryById", Map.of("id", s.srv[3])).path("responseObj");
        // srv3's history holds the SYSTEM entry, then its POWER_SUPPLY fault.
        assertEquals(List.of("SYSTEM", "POWER_SUPPLY"), texts(history, "componentName"), history.toString());
        assertEquals("PSU 1 lost input", history.get(1).path("desc").asText());
        // srv2 is healthy, so the poller recorded nothing for it.
        assertEquals(0, s.call("getServerComponentFaultsHistoryById", Map.of("id", s.srv[2])).path("responseObj").size());

        // export: the op answers a download URL carrying the request; the file covers the dashboard's data center
        String csv = s.withDashboard(s.dc, () -> s.download(s.call("getServerComponentFaultsExport",
                Map.of("parentId", s.dc, "categoryName", "STORAGE")).path("responseObj").asText()));
        // The file starts with a byte order mark. The STORAGE filter leaves only srv1's worn
        // drive.
        assertEquals("\ufeffDevice,Component,Description\nhealthsrv1,DISK,Drive 1 worn\n", csv.replace("\r", ""));
        // After the download the export's progress reads 100.
        assertEquals(100, s.call("getProgressForExport", Map.of("name", "ServerComponentFaultsExport")).path("responseObj").asInt());
        JsonNode empty = s.call("getProgressForExport", null);
        // A null request is refused with the generic invalid-request message.
        assertEquals("request data is empty or in invalid format", empty.path("errorObj").path("errorMessage").asText(), empty.toString());
    }

    @Test
    void restReadsGroupAndDeviceHealthAndTakesPushedHealth() throws Exception {
        Site s = Site.get();
        // Every level above rack A counts two faults: srv1 and srv3 are the only faulty servers in
        // the first data center.
        for (String group : new String[] { "/datacenters/" + s.dc, "/rooms/" + s.room, "/rows/" + s.row, "/racks/" + s.rack }) {
            JsonNode h = Site.json(s.rest(group + "/health"));
            assertEquals(2, h.path("fault").asInt(), group + " " + h);
            // The third component entry is POWER_SUPPLY at each of the four levels.
            assertEquals("POWER_SUPPLY", h.path("components").get(2).path("component").asText());
        }
        // a logical group counts its own members: srv1 (faulty), srv2 (normal) and srv5 (unknown)
        int lg = s.admin.call("DcModelServlet", "addGroup", Map.of("type", "LOGICAL_GROUP", "name", "Health Group", "parentId", -2))
                .path("responseObj").path("id").asInt();
        // The three servers are joined to the new logical group so its health covers just them.
        s.admin.call("DcModelServlet", "associateGroup", Map.of("parentId", lg, "entities", new int[] { s.srv[1], s.srv[2], s.srv[5] },
                "type", "LOGICAL_GROUP"));
        JsonNode lgHealth = Site.json(s.rest("/groups/" + lg + "/health"));
        assertEquals(List.of(1, 1, 1), List.of(lgHealth.path("fault").asInt(), lgHealth.path("normal").asInt(), lgHealth.path("unknown").asInt()),
                lgHealth.toString());
        // The data center's statistics count srv1 and srv3 as faulty and srv2 and srv4 as normal.
        JsonNode stat = Site.json(s.rest("/datacenters/" + s.dc + "/deviceHealthStatistics"));
        assertEquals(List.of(2, 2), List.of(stat.path("fault").asInt(), stat.path("normal").asInt()), stat.toString());
        JsonNode dev = Site.json(s.rest("/devices/" + s.srv[1] + "/health"));
        // In the REST view srv1's worn drive reads FAULT, where the servlet said WARNING.
        assertEquals("FAULT", find(dev.path("componentHealth"), "component", "DISK").path("status").asText(), dev.toString());
        // The real-time components come in the same order as srv1's entries in the fault list.
        assertEquals(List.of("SYSTEM", "FAN", "DISK"), texts(Site.json(s.rest("/devices/" + s.srv[1] + "/realTimeHealthData")).path("content"), "component"));
        // The second real-time fault is the fan, after SYSTEM.
        assertEquals("Fan 2 failed", Site.json(s.rest("/devices/" + s.srv[1] + "/realTimeComponentFaults")).path("content").get(1).path("description").asText());

        // an external tool pushes a fault for srv8; it shows in the device's health and the fault lists
        MockHttpServletResponse r = s.restPost("/devices/" + s.srv[8] + "/health",
                "{\"componentHealth\":[{\"component\":\"MEMORY\",\"status\":\"FAULT\",\"description\":\"DIMM A1 uncorrectable\"},"
                        + "{\"component\":\"SYSTEM\",\"status\":\"FAULT\"}],\"forceOverwrite\":true}");
        // forceOverwrite is set true in the pushed body, and the push must answer 200.
        assertEquals(200, r.getStatus(), r.getContentAsString());
        JsonNode pushed = Site.json(s.rest("/devices/" + s.srv[8] + "/health")).path("componentHealth");
        assertEquals("DIMM A1 uncorrectable", find(pushed, "component", "MEMORY").path("description").asText(), pushed.toString());
        // The pushed MEMORY fault lands in the second data center's fault list, found by the
        // lower-case "memory".
        assertEquals(List.of("healthsrv8:MEMORY:DIMM A1 uncorrectable"),
                faultTexts(s.call("getServerComponentFaults", Map.of("parentId", s.dc2, "componentName", "memory")).path("responseObj")));
        // The push is written to action.log under the console's home as an action named
        // pushHealthData.
        assertTrue(Files.readString(s.console.home.resolve("logs/action.log")).contains("action=pushHealthData"));
        // the program's own checks: unknown status, missing component, unknown device
        r = s.restPost("/devices/" + s.srv[8] + "/health", "{\"componentHealth\":[{\"component\":\"FAN\",\"status\":\"BROKEN\"}]}");
        // An unknown status gives HTTP 400 with the named error code.
        assertEquals(400, r.getStatus());
        assertTrue(r.getContentAsString().contains("COMPONENT_STATUS_IS_INVALID"), r.getContentAsString());
        // An empty componentHealth array is refused for lack of a component name.
        assertTrue(s.restPost("/devices/" + s.srv[8] + "/health", "{\"componentHealth\":[]}").getContentAsString().contains("COMPONENT_NAME_IS_REQUIRED"));
        // A device id that does not exist answers with TARGET_NOT_EXISTED.
        assertTrue(s.rest("/devices/999999/health").getContentAsString().contains("TARGET_NOT_EXISTED"));
    }

    @Test
    void unhealthyServersListAndExportAndTheFailureIndicator() throws Exception {
        Site s = Site.get();
        // hideAcknowledged false keeps acknowledged servers in the list.
        JsonNode list = s.call("getUnhealthyServerList", Map.of("hideAcknowledged", false)).path("responseObj");
        JsonNode srv1 = find(list, "entityId", s.srv[1]);
        assertEquals("HEALTH-TAG-DUP", srv1.path("assetTag").asText(), list.toString());
        // entityLocation 2 comes from srv1's LOCATION of 2 * 1.
        assertEquals(2, srv1.path("entityLocation").asInt());
        assertEquals(List.of("ERROR", "ERROR", "WARNING"), texts(srv1.path("healthData"), "status"));
        // srv2 is healthy and so is not listed.
        assertEquals(null, find(list, "entityId", s.srv[2]));
        // the list with criteria groups each device's components by category
        JsonNode byCategory = find(s.criteria("AnalysisServlet", "getUnhealthyServerList", Map.of("hideAcknowledged", false),
                "{\"filterObj\":[{\"field\":\"deviceType\",\"op\":\"=\",\"opTarget\":[\"Server\"]}],\"sortObj\":[]}")
                .path("responseObj"), "entityId", s.srv[3]);
        // With criteria, srv3's components are grouped by category: its power supply fault as
        // ERROR and its SYSTEM entry as WARNING.
        assertEquals("ERROR", find(byCategory.path("categoryHealthData"), "categoryName", "POWER_SUPPLY").path("status").asText(), byCategory.toString());
        assertEquals("WARNING", find(byCategory.path("categoryHealthData"), "categoryName", "SYSTEM").path("status").asText());

        // the export follows the list's hide-acknowledged choice kept in the session
        String csv = s.download("/AnalysisServlet/exportUnhealthyDeviceList").replace("\r", "");
        // The header is found by its content, not its position. If it is missing, the empty string
        // leaves no columns and the next assertion shows it.
        String header = csv.lines().filter(l -> l.contains("Server name,Location,Serial number,Description")).findFirst().orElse("");
        // Cells are looked up by header name, so the test does not depend on column positions.
        List<String> columns = List.of(header.split(","));
        assertTrue(columns.containsAll(List.of("System", "Fan", "Disk", "Power Supply")), header);
        String row = csv.lines().filter(l -> l.startsWith("healthsrv1,")).findFirst().orElse("");
        // The location joins the path from data center to server with " > " and adds the U slot.
        // The serial number cell is empty.
        assertTrue(row.startsWith("healthsrv1,Health DC > Health Room A > Health Row A > Health Rack A > healthsrv1 (U slot: 2),HEALTH-TAG-DUP,,"), row);
        // Splitting on commas works only because none of these cells holds a comma.
        assertEquals("[FAULT]Fan 2 failed", row.split(",")[columns.indexOf("Fan")]);
        assertEquals("N/A", row.split(",")[columns.indexOf("Power Supply")]);

        JsonNode rest = Site.json(s.rest("/analysis/unhealthyDevices?ancestorId=" + s.rack)).path("content");
        // Under rack A the REST list gives srv1, then srv3, with deviceId as text.
        assertEquals(List.of(String.valueOf(s.srv[1]), String.valueOf(s.srv[3])), texts(rest, "deviceId"), rest.toString());
        assertEquals("FAULT", rest.get(0).path("componentHealth").get(2).path("status").asText());
        // A device id is refused as an ancestor.
        assertTrue(s.rest("/analysis/unhealthyDevices?ancestorId=" + s.srv[1]).getContentAsString().contains("TARGET_NOT_EXISTED"));

        // drives by model: HEALTH-SSD-A failed twice (one recovered) on 4 drives in 2 servers; sorted by failure ratio
        JsonNode indicator = s.call("getFailureIndicator", Map.of("basedOn", "MODEL", "failureType", "STORAGE")).path("responseObj");
        JsonNode a = find(indicator, "componentModel", "HEALTH-SSD-A");
        // The counts come as doubles: 2 failures on 2 servers out of 4 drives.
        assertEquals(List.of(2.0, 2.0, 4.0), List.of(a.path("failureCount").asDouble(), a.path("nodeCount").asDouble(), a.path("totalSampleCount").asDouble()),
                indicator.toString());
        // HEALTH-SSD-A is ahead of HEALTH-SSD-B in the list, ordered by failure ratio.
        assertTrue(texts(indicator, "componentModel").indexOf("HEALTH-SSD-A") < texts(indicator, "componentModel").indexOf("HEALTH-SSD-B"));
        // Asking for FAN failures by model fails with the generic operation error.
        assertEquals("The operation failed.", s.call("getFailureIndicator", Map.of("basedOn", "MODEL", "failureType", "FAN"))
                .path("errorObj").path("errorMessage").asText());
        // The export is posted as a form with requestObj and no criteria object, so it is built
        // here instead of through criteria.
        String exported = s.admin.http.send(HttpRequest.newBuilder(URI.create(s.console.url("/AnalysisServlet/exportFailureIndicator")))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("requestData=" + URLEncoder.encode(TestConsole.JSON.writeValueAsString(Map.of(
                        "antiCSRFId", s.admin.csrf, "requestObj", Map.of("basedOn", "MODEL", "failureType", "STORAGE"))), "UTF-8"))).build(),
                HttpResponse.BodyHandlers.ofString()).body().replace("\r", "");
        assertTrue(exported.startsWith("\ufeffBased On: MODEL\nFailure Type: STORAGE\n"), exported);
        // The ratio 50.00 is 2 failures / 4 drives * 100. It is followed by the failure and server
        // counts, the model and an address.
        assertTrue(exported.contains("\n50.00,2,2,HEALTH-SSD-A,10.45.0.1,\n"), exported);
        assertTrue(exported.contains("\n0.00,1,1,HEALTH-SSD-B,,\n"), exported);
    }

    @Test
    void selLogsExportAsCsvWithTheirStatus() throws Exception {
        Site s = Site.get();
        // The status is compared as JSON text, so key order matters too.
        assertEquals("{\"RecentLog\":\"Idle\",\"FullLog\":\"Idle\"}", s.call("exportEventLogsStatus", Map.of()).path("responseObj").toString());
        // The answer is a URL carrying the request in its requestData parameter.
        String url = s.call("exportEventLogs", Map.of("id", s.srv[1])).path("responseObj").asText();
        assertTrue(url.contains("/AnalysisServlet/exportEventLogsDo?requestData="), url);
        // Fields are quoted, and the quotes inside the message are doubled. The file starts with a
        // byte order mark.
        assertEquals("\ufeffcreateTime,platform,logMessageBody,logMessageSeverity,rawRedfishLogBody\n"
                + "\"2024-03-01T10:00:00Z\",\"BMC\",\"Fan \"\"2\"\" speed below threshold\",\"Critical\",\"\"\n"
                + "\"2024-03-01T10:05:00Z\",\"BMC\",\"Drive 1 predictive failure\",\"OK\",\"\"\n", s.download(url).replace("\r", ""));
        // a server without a log gives the header only; after a download the status is idle again
        assertEquals(1, s.download(s.call("exportEventLogs", Map.of("id", s.srv[2])).path("responseObj").asText()).trim().lines().count());
        // The full export reads Idle again after its download.
        assertEquals("Idle", s.call("exportEventLogsStatus", Map.of()).path("responseObj").path("FullLog").asText());
        // srv1's faults came before it was managed: the core posted none and dumped no log, so the recent export is the header only
        assertEquals(1, s.download(s.call("exportRecentUnhealthyEventLogs", Map.of("id", s.srv[1])).path("responseObj").asText()).trim().lines().count());
        // A null request is refused before any export starts.
        assertEquals("request data is empty or in invalid format", s.call("exportEventLogs", null).path("errorObj").path("errorMessage").asText());

        // a managed server turns unhealthy: the core posts its component faults with the count of its SEL's recent unhealthy
        // entries (Warning or Critical, of the last day), and the recent export gives those entries
        int srv = DcModel.addEntity(EntityType.NODE, new Property[] { new Property(EntityProperty.NAME, "healthselsrv"),
                new Property(EntityProperty.BMC_ADDRESS, "10.45.1.1"), new Property(EntityProperty.CONNECTOR_NAME, "com.intel.dcm.plugin.redfishPlugin") },
                null, null, false);
        // The new server is not tied to any rack, and the device list is marked dirty so the
        // console sees it.
        DcModel.setDeviceListDirty();
        s.load(List.of("{\"entity\":\"10.45.1.1\",\"health\":[{\"component\":\"SYSTEM\",\"status\":\"ERROR\",\"desc\":\"DIMM A1 failed\"},"
                + "{\"component\":\"MEMORY\",\"status\":\"ERROR\",\"desc\":\"DIMM A1 failed\"}],\"ago\":5}"));
        // Each call reads the server's events again, so waits and assertions see the latest list.
        Callable<List<String>> events = () -> texts(s.admin.call("EventServlet", "enumerateEventData", Map.of("id", srv)).path("responseObj"), "description");
        // Two events are expected, one per faulty component.
        Site.await(() -> events.call().size() == 2);
        assertTrue(events.call().containsAll(List.of("Name: SYSTEM; Status: Abnormal; Detail: DIMM A1 failed",
                "Name: MEMORY; Status: Abnormal; Detail: DIMM A1 failed")), events.call().toString());
        String recentUrl = s.call("exportRecentUnhealthyEventLogs", Map.of("id", srv)).path("responseObj").asText();
        // skip(1) drops the header. replaceFirst removes the leading quoted timestamp, which
        // depends on when the data was loaded, leaving platform, message, severity and raw body.
        assertEquals(List.of("\"BMC\",\"DIMM A1 correctable ECC\",\"Warning\",\"\"", "\"BMC\",\"DIMM A1 uncorrectable ECC\",\"Critical\",\"\""),
                s.download(recentUrl).replace("\r", "").lines().skip(1).map(l -> l.replaceFirst("^\"20[^\"]*Z\",", "")).collect(Collectors.toList()));
        // trim drops the final newline, so the count is the header plus four entries.
        assertEquals(5, s.download(s.call("exportEventLogs", Map.of("id", srv)).path("responseObj").asText()).trim().lines().count());
        // back to normal: the core posts the recovery; once the console reads the device's health as normal its flag is gone,
        // so the core's latest dump no longer matches and the program refuses the recent export
        s.load(List.of("{\"entity\":\"10.45.1.1\",\"health\":[{\"component\":\"SYSTEM\",\"status\":\"NORMAL\",\"desc\":\"\"},"
                + "{\"component\":\"MEMORY\",\"status\":\"NORMAL\",\"desc\":\"\"}],\"ago\":1}"));
        // Four events are expected: the two faults and their two recoveries.
        Site.await(() -> events.call().size() == 4);
        assertTrue(events.call().stream().anyMatch(d -> d.startsWith("Name: MEMORY; Status: Return To Normal;")), events.call().toString());
        assertEquals("NORMAL", s.call("getServerComponentFaultsInCategory", Map.of("id", srv, "forceUpdate", false))
                .path("responseObj").get(0).path("status").asText());
        // The URL taken before the recovery is reused, and it now answers with the failure text
        // instead of the entries.
        String recent = s.download(recentUrl);
        assertTrue(recent.contains("Export recent unhealthy event logs failed"), recent);
        assertFalse(recent.contains("DIMM A1"));
    }
}
