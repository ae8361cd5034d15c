/*
 * Tests network discovery of devices through a console session's servlet calls and through the
 * REST endpoints under /discoveryTasks. Most tests write one JSON object per device to a temporary
 * file and have the console's core load it. They then create a discovery task, poll the general
 * task list or the REST task until the run finishes, and check counters, added entities and their
 * properties through DcmStub. The SSDP test works differently: it writes detection tasks and
 * results straight into the database, then reads them back through the status and result calls.
 * Tests mostly keep to their own 10.213.x address blocks, and the ones that change settings or
 * create tasks undo that afterwards.
 */
package com.intel.console.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.intel.console.TestConsole;
import com.intel.console.server.bean.dcModel.DiscoveryTaskInfo;
import com.intel.console.server.bean.dcModel.SSDPDiscoveryTaskInfo;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.dcModeling.DiscoveryManager;
import com.intel.console.server.dcModeling.SSDPDiscoverInfo;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Scheduled IP-range discovery and the general task list; SSDP/Redfish auto-detection results.
 * Discovery finds what the stand-in core's data file describes. The SSDP search itself is run by ImportSsdpSearchTest.
 */
class ImportDiscoveryTest {
    /**
     * Same layout the recurring test builds from an Instant: date, space, time to the second, then
     * UTC.
     */
    private static final String TIME = "2020-01-01 00:00:00UTC";

    /**
     * Files.write with a List writes each argument as its own line, so each device object sits on
     * one line of the file the core loads.
     */
    static void load(TestConsole console, String... lines) throws Exception {
        Path data = Files.createTempFile("discovery", ".json");
        Files.write(data, List.of(lines));
        console.core.load(data);
    }

    /**
     * Values are pasted in without escaping, so none may contain a quote or backslash. The model
     * is "M-" plus the type, e.g. "Server" gives "M-Server", which the first test expects as
     * deviceModel. A null platformId drops that key entirely.
     */
    static String device(String address, String protocol, String type, String serial, String platformId) {
        return "{\"address\":\"" + address + "\",\"protocol\":\"" + protocol + "\",\"deviceType\":\"" + type + "\",\"model\":\"M-" + type
                + "\",\"serialNumber\":\"" + serial + "\"" + (platformId == null ? "" : ",\"platformId\":\"" + platformId + "\"")
                + ",\"connectorName\":\"com.intel.dcm.plugin.Ipmi20Plugin\",\"nodeCaps\":\"Power monitoring\"}";
    }

    /**
     * Takes name/value pairs that override or add to the defaults; e.g. task("scheduleType", 2)
     * replaces the default 0. An odd number of arguments fails at fields[i + 1], and a non-String
     * name fails the cast.
     */
    static Map<String, Object> task(Object... fields) {
        // Copied into a HashMap because Map.of is immutable and the loop below must put into it.
        // The default credentials are what end up as the found device's BMC_USER.
        Map<String, Object> m = new HashMap<>(Map.of("protocolType", "IPMI", "scheduleType", 0, "specificTime", TIME, "startDate", TIME,
                "netMask", "255.255.255.0", "protocolInfo", List.of(Map.of("name", "BMC_USER", "value", "admin"), Map.of("name", "BMC_PASSWORD", "value", "pw"))));
        for (int i = 0; i < fields.length; i += 2) {
            m.put((String) fields[i], fields[i + 1]);
        }
        return m;
    }

    /** The discovery task in the general task list once a run begun after notBefore (text of begin_date) has finished. */
    static JsonNode waitRun(TestConsole.Session s, int taskId, String notBefore) throws Exception {
        // 100 polls of 200 ms bound the wait at about 20 seconds.
        for (int i = 0; i < 100; i++) {
            for (JsonNode t : s.call("DcModelServlet", "getGeneralTaskList", Map.of("id", -1)).path("responseObj")) {
                // taskType 1 marks discovery tasks in the general list. A begin_date unequal to
                // notBefore skips the entry of an earlier run; with "" any finished run matches.
                if (t.path("taskType").asInt() == 1 && t.path("taskId").asInt() == taskId && t.path("progress").asInt() == 100
                        && !t.path("running").asBoolean() && !t.path("begin_date").asText().equals(notBefore)) {
                    return t;
                }
            }
            Thread.sleep(200);
        }
        // Thrown rather than returning null, so callers can read fields from the result without
        // checks.
        throw new AssertionError("discovery task " + taskId + " did not finish");
    }

    /**
     * Returns the property as text, so even numbers are compared as strings, e.g. "400".
     */
    static String property(int id, EntityProperty p) throws Exception {
        return DcmStub.getEntityProperty(id, p);
    }

    /**
     * Requires exactly one entity at the address. A rerun that added the device a second time
     * would fail here instead of passing silently.
     */
    static int deviceAt(String address) throws Exception {
        int[] ids = DcmStub.findEntities(EntityProperty.BMC_ADDRESS, address, true);
        assertEquals(1, ids.length, "devices at " + address);
        return ids[0];
    }

    @Test
    void discoveryAddsTheDevicesThatAnswerInItsRange() throws Exception {
        TestConsole console = TestConsole.get();
        // Four devices: .5 with serial and platform id, .7 with an empty serial, .8 a PDU over
        // SNMP, and .25 beyond the task's end address.
        load(console, device("10.213.140.5", "IPMI", "Server", "SN-5", "P-14-5"), device("10.213.140.7", "IPMI", "Server", "", null),
                device("10.213.140.8", "SNMPv1v2c", "PDU", "SN-8", null), device("10.213.140.25", "IPMI", "Server", "SN-25", null));
        TestConsole.Session s = console.admin();
        // names: type, address and serial number where there is one, else the address
        JsonNode set = s.call("SettingServlet", "setConfigurations", Map.of("datas", List.of(Map.of("name", "Discovery_Naming_Pattern", "value", "2;4"))));
        // Checked before the try, so a failed setting change skips both the test body and the
        // restore.
        assertEquals(0, set.path("responseCode").asInt(), set.toString());
        try {
            // type 0 with startIp/endIp describes a range; the other tests use type 1 with an
            // "ips" list.
            JsonNode add = s.call("DcModelServlet", "addDiscoveryTask", task("startIp", "10.213.140.1", "endIp", "10.213.140.20", "type", 0, "note", "rack A"));
            assertEquals(0, add.path("responseCode").asInt(), add.toString());
            int id = add.path("responseObj").path("id").asInt();
            JsonNode t = waitRun(s, id, "");
            assertEquals(2, t.path("requestCount").asInt(), t.toString()); // 20 addresses in blocks of 10
            // Only .5 and .7 count: they are in range and speak IPMI.
            assertEquals(2, t.path("discoveredCount").asInt(), t.toString());
            // Both are new because nothing was registered at these addresses before the run.
            assertEquals(2, t.path("newAddedCount").asInt(), t.toString());
            assertEquals("rack A", t.path("note").asText());

            int five = deviceAt("10.213.140.5");
            int seven = deviceAt("10.213.140.7");
            // Each device becomes "id ip type model"; both lists are sorted so the reply's order
            // does not matter.
            List<String> added = new ArrayList<>();
            for (JsonNode d : s.call("DcModelServlet", "getNewAddedDevices", Map.of("id", id)).path("responseObj")) {
                added.add(d.path("deviceId").asInt() + " " + d.path("ipAddress").path("ip").asText() + " " + d.path("deviceType").asText() + " "
                        + d.path("deviceModel").asText());
            }
            added.sort(null);
            List<String> expected = new ArrayList<>(List.of(five + " 10.213.140.5 Server M-Server", seven + " 10.213.140.7 Server M-Server"));
            expected.sort(null);
            assertEquals(expected, added);

            // The pattern's parts are joined with " - ": type, address, serial.
            assertEquals("Server - 10.213.140.5 - SN-5", property(five, EntityProperty.NAME));
            // The empty serial "" counts as none.
            assertEquals("10.213.140.7", property(seven, EntityProperty.NAME));
            // Comes from the BMC_USER entry in task()'s default protocolInfo.
            assertEquals("admin", property(five, EntityProperty.BMC_USER));
            assertEquals("P-14-5", property(five, EntityProperty.PLATFORM_ID));
            // The data line carries no derated power, yet the added entity has this value.
            assertEquals("400", property(five, EntityProperty.DERATED_PWR));
            assertEquals(0, DcmStub.getPhysicalParent(five)); // found devices wait outside the hierarchy
            // the PDU does not speak IPMI, and .25 lies outside the range
            assertEquals(0, DcmStub.findEntities(EntityProperty.BMC_ADDRESS, "10.213.140.8", true).length);
            assertEquals(0, DcmStub.findEntities(EntityProperty.BMC_ADDRESS, "10.213.140.25", true).length);
        } finally {
            // In finally so the 2;4 pattern never outlasts this test, even when an assertion
            // fails.
            s.call("SettingServlet", "setConfigurations", Map.of("datas", List.of(Map.of("name", "Discovery_Naming_Pattern", "value", "0;1;2;3;4;5"))));
        }
    }

    @Test
    void addressListTasksRerunEditStopAndDelete() throws Exception {
        TestConsole console = TestConsole.get();
        // .31 is listed in the task but has no device at all.
        load(console, device("10.213.141.30", "IPMI", "Server", "SN-30", "P-14-30"), device("10.213.141.33", "SNMPv1v2c", "PDU", "SN-33", null));
        TestConsole.Session s = console.admin();
        JsonNode add = s.call("DcModelServlet", "addDiscoveryTask", task("ips", List.of("10.213.141.30", "10.213.141.31", "10.213.141.33"), "type", 1));
        int id = add.path("responseObj").path("id").asInt();
        JsonNode first = waitRun(s, id, "");
        assertEquals(1, first.path("newAddedCount").asInt(), first.toString());
        List<String> ips = new ArrayList<>();
        for (JsonNode ip : s.call("DcModelServlet", "getDiscoveryTaskIPList", Map.of("id", id)).path("responseObj")) {
            ips.add(ip.path("ipAddress").path("ip").asText() + "=" + ip.path("status").asInt());
        }
        // Entries come back in the order the task listed them: status 0 for the device that
        // answered over IPMI, 1 for the silent address and for the SNMP-only PDU.
        assertEquals(List.of("10.213.141.30=0", "10.213.141.31=1", "10.213.141.33=1"), ips);
        int device = deviceAt("10.213.141.30");

        // a rerun finds the device again by its platform id: it is updated, not added twice
        Thread.sleep(1100);
        // The pause of just over a second before this call lets the rerun's begin_date differ from
        // the first run's, which waitRun uses to tell them apart.
        assertEquals(0, s.call("DcModelServlet", "restartDiscoveryTask", Map.of("id", id)).path("responseCode").asInt());
        JsonNode again = waitRun(s, id, first.path("begin_date").asText());
        assertEquals(1, again.path("discoveredCount").asInt(), again.toString());
        // 0 new because the device at .30 was matched to the existing entity by its platform id.
        assertEquals(0, again.path("newAddedCount").asInt(), again.toString());
        assertEquals(device, deviceAt("10.213.141.30"));
        // The new-device list reflects the latest run only; the first run's addition no longer
        // appears.
        assertEquals(0, s.call("DcModelServlet", "getNewAddedDevices", Map.of("id", id)).path("responseObj").size());

        // Start and end dates in 2099 keep the edited schedule from firing during the test.
        JsonNode edit = s.call("DcModelServlet", "editDiscoveryTask", Map.of("taskId", id, "scheduleType", 2, "intervalType", 3,
                "specificTime", TIME, "startDate", "2099-01-01 00:00:00UTC", "endDate", "2099-12-31 00:00:00UTC"));
        assertEquals(0, edit.path("responseCode").asInt(), edit.toString());
        JsonNode info = s.call("DcModelServlet", "getDiscoveryTaskInfo", Map.of("id", id)).path("responseObj");
        // Joined with "|" so one assertion checks all four fields and shows them together on
        // failure.
        assertEquals("2|3|2099-01-01 00:00:00UTC|2099-12-31 00:00:00UTC", info.path("scheduleType").asInt() + "|" + info.path("intervalType").asInt()
                + "|" + info.path("startDate").asText() + "|" + info.path("endDate").asText());

        assertEquals(0, s.call("DcModelServlet", "stopCurDiscoveryTask", Map.of("id", id)).path("responseCode").asInt());
        boolean cancelled = false;
        for (JsonNode t : s.call("DcModelServlet", "getGeneralTaskList", Map.of("id", -1)).path("responseObj")) {
            // OR-ed over every entry, so the position of this task's entry in the list does not
            // matter.
            cancelled |= t.path("taskType").asInt() == 1 && t.path("taskId").asInt() == id && t.path("cancelled").asBoolean();
        }
        assertTrue(cancelled);

        // type 1 is the same discovery type that taskType shows in the list.
        assertEquals(0, s.call("DcModelServlet", "deleteGeneralTask", Map.of("id", id, "type", 1)).path("responseCode").asInt());
        for (JsonNode t : s.call("DcModelServlet", "getGeneralTaskList", Map.of("id", -1)).path("responseObj")) {
            assertFalse(t.path("taskType").asInt() == 1 && t.path("taskId").asInt() == id, t.toString());
        }
        // After deletion the reply carries no responseObj at all, not an empty one.
        assertTrue(s.call("DcModelServlet", "getDiscoveryTaskInfo", Map.of("id", id)).path("responseObj").isMissingNode());
        assertEquals(0, s.call("DcModelServlet", "getNewAddedDevices", Map.of("id", id)).path("responseObj").size());
        // A null payload is rejected with an error message instead of creating a task.
        JsonNode bad = s.call("DcModelServlet", "addDiscoveryTask", null);
        assertEquals("request data is empty or in invalid format", bad.path("errorObj").path("errorMessage").asText(), bad.toString());
        // a task sent with its counters as the task info shows them, before any run
        JsonNode counted = s.call("DcModelServlet", "addDiscoveryTask", task("ips", List.of("10.213.141.40"), "type", 1, "scheduleType", 2,
                "intervalType", 4, "intervalDays", 25, "startDate", "2099-01-01 00:00:00UTC", "responseCount", 0));
        // The extra responseCount field does not stop the task from being accepted.
        assertEquals(0, counted.path("responseCode").asInt(), counted.toString());
        // Removed straight away; with a 2099 start it would never run within the test anyway.
        s.call("DcModelServlet", "deleteGeneralTask", Map.of("id", counted.path("responseObj").path("id").asInt(), "type", 1));
    }

    @Test
    void recurringTasksRunOnTheirCadence() throws Exception {
        TestConsole.Session s = TestConsole.get().admin();
        // hourly since almost two hours ago: the next run on that cadence is due in a few seconds
        String start = Instant.now().minusSeconds(2 * 3600 - 4).truncatedTo(ChronoUnit.SECONDS).toString().replace("T", " ").replace("Z", "UTC");
        JsonNode add = s.call("DcModelServlet", "addDiscoveryTask", task("ips", List.of("10.213.142.1"), "type", 1, "scheduleType", 2,
                "intervalType", 1, "startDate", start));
        assertEquals(0, add.path("responseCode").asInt(), add.toString());
        int hourly = add.path("responseObj").path("id").asInt();
        // every 25 days
        add = s.call("DcModelServlet", "addDiscoveryTask", task("ips", List.of("10.213.142.2"), "type", 1, "scheduleType", 2,
                "intervalType", 4, "intervalDays", 25, "startDate", "2099-01-01 00:00:00UTC"));
        // The id is read before the response code is checked, so finally can still delete the
        // task. A failed add gives 0, since asInt on a missing node returns 0.
        int days = add.path("responseObj").path("id").asInt();
        try {
            assertEquals(0, add.path("responseCode").asInt(), add.toString());
            // waitRun's roughly 20-second limit covers the 4 seconds until the hourly run is due.
            waitRun(s, hourly, "");
        } finally {
            s.call("DcModelServlet", "deleteGeneralTask", Map.of("id", hourly, "type", 1));
            s.call("DcModelServlet", "deleteGeneralTask", Map.of("id", days, "type", 1));
        }
    }

    @Test
    void restDiscoveryTasksValidateRunControlAndDelete() throws Exception {
        TestConsole console = TestConsole.get();
        load(console, device("10.213.142.3", "IPMI", "Server", "SN-R3", "P-14-R3"));
        MockMvc rest = console.rest();
        String auth = console.adminAuthorization();
        // Lower-case "ipmi" and "bmc_user" are accepted; the reply shows "IPMI", and later the
        // entity's BMC_USER reads "root". FOO is an unknown credential name.
        MockHttpServletResponse r = rest.perform(post("/discoveryTasks").header("Authorization", auth).contentType("application/json")
                .content("{\"protocolType\":\"ipmi\",\"startIP\":\"10.213.142.1\",\"endIP\":\"10.213.142.9\","
                        + "\"protocolInfo\":[{\"name\":\"bmc_user\",\"value\":\"root\"},{\"name\":\"FOO\",\"value\":\"x\"}]}"))
                .andReturn().getResponse();
        assertEquals(201, r.getStatus(), r.getContentAsString());
        JsonNode created = TestConsole.JSON.readTree(r.getContentAsString());
        int id = created.path("taskId").asInt();
        assertEquals("IPMI", created.path("protocolType").asText());
        assertTrue(created.path("protocolInfo").isMissingNode(), "credentials are not echoed");
        // Location points at the new task's own resource.
        assertTrue(r.getHeader("Location").endsWith("/discoveryTasks/" + id));

        JsonNode got = null;
        // got starts null so the loop runs at least once; it gives up after 100 tries of 200 ms
        // without failing, and the assertions below catch an unfinished run.
        for (int i = 0; i < 100 && (got == null || got.path("progress").asInt() != 100); i++) {
            Thread.sleep(200);
            got = TestConsole.JSON.readTree(rest.perform(get("/discoveryTasks/" + id).header("Authorization", auth)).andReturn().getResponse()
                    .getContentAsString());
        }
        int device = deviceAt("10.213.142.3");
        // No subnetMask was sent, so the reply shows 255.255.255.0.
        assertEquals("255.255.255.0", got.path("subnetMask").asText(), got.toString());
        assertEquals(1, got.path("discoveredCount").asInt(), got.toString());
        // addedDevices is a JSON array of entity ids.
        assertEquals("[" + device + "]", got.path("addedDevices").toString());
        assertEquals("root", property(device, EntityProperty.BMC_USER));
        String list = rest.perform(get("/discoveryTasks").header("Authorization", auth)).andReturn().getResponse().getContentAsString();
        // The trailing comma keeps, for example, id 1 from matching "taskId":12.
        assertTrue(list.contains("\"taskId\":" + id + ","), list);

        r = rest.perform(post("/discoveryTasks/" + id + "/control").header("Authorization", auth).contentType("application/json")
                .content("{\"controlAction\":\"pause\"}")).andReturn().getResponse();
        // Only known control actions are accepted, and "pause" is not one of them.
        assertEquals("INVALID_CONTROL_ACTION", TestConsole.JSON.readTree(r.getContentAsString()).path("errorCode").asText());
        // Taken before the rerun so the wait below can tell its begin date from the first run's.
        long rerun = System.currentTimeMillis();
        // The spaces around "rerun" are tolerated; the action still gets 202 Accepted.
        r = rest.perform(post("/discoveryTasks/" + id + "/control").header("Authorization", auth).contentType("application/json")
                .content("{\"controlAction\":\" rerun \"}")).andReturn().getResponse();
        assertEquals(202, r.getStatus(), r.getContentAsString());
        // Reads the task straight from the DiscoveryManager singleton to watch its begin date and
        // running flag.
        DiscoveryTaskInfo task = DiscoveryManager.getInstance().getTask(id);
        // Waits until a run begun no earlier than the request has stopped, for at most about 20
        // seconds, so the delete below does not hit a running task.
        for (int i = 0; i < 100 && (task.getBegin_date().getTime() < rerun || task.isRunning()); i++) {
            Thread.sleep(200);
        }
        r = rest.perform(delete("/discoveryTasks/" + id).header("Authorization", auth)).andReturn().getResponse();
        assertEquals(204, r.getStatus(), r.getContentAsString());
        // Deleting the task leaves the devices it added in place.
        assertEquals(device, deviceAt("10.213.142.3"));
        r = rest.perform(get("/discoveryTasks/" + id).header("Authorization", auth)).andReturn().getResponse();
        assertEquals("TARGET_NOT_EXISTED", TestConsole.JSON.readTree(r.getContentAsString()).path("errorCode").asText());

        // Each row holds a request body and the errorCode it must give. The cases are: start above
        // end, a start address with a leading zero, a mask whose one-bits are not contiguous, and
        // an SSH port beyond 65535.
        String[][] bad = { { "{\"startIP\":\"10.213.142.1\",\"endIP\":\"10.213.142.9\"}", "PROTOCOL_IS_REQUIRED" },
                { "{\"protocolType\":\"telnet\",\"startIP\":\"10.213.142.1\",\"endIP\":\"10.213.142.9\"}", "INVALID_PROTOCOL" },
                { "{\"protocolType\":\"IPMI\",\"startIP\":\"10.213.142.9\",\"endIP\":\"10.213.142.1\"}", "INVALID_END_IP" },
                { "{\"protocolType\":\"IPMI\",\"startIP\":\"10.213.142.01\",\"endIP\":\"10.213.142.9\"}", "INVALID_START_IP" },
                { "{\"protocolType\":\"IPMI\",\"startIP\":\"10.213.142.1\",\"endIP\":\"10.213.142.9\",\"subnetMask\":\"255.0.255.0\"}", "INVALID_SUBNET_MASK" },
                { "{\"protocolType\":\"SSH\",\"startIP\":\"10.213.142.1\",\"endIP\":\"10.213.142.9\",\"protocolInfo\":[{\"name\":\"SSH_PORT\",\"value\":\"70000\"}]}",
                        "INVALID_SSH_PORT" } };
        for (String[] b : bad) {
            r = rest.perform(post("/discoveryTasks").header("Authorization", auth).contentType("application/json").content(b[0])).andReturn().getResponse();
            assertEquals(400, r.getStatus(), b[0]);
            assertEquals(b[1], TestConsole.JSON.readTree(r.getContentAsString()).path("errorCode").asText(), b[0]);
        }
    }

    /**
     * The status and result ops over the detection results a finished detection leaves in the database, and the core.
     */
    @Test
    void ssdpResultsAreFilteredByKnownDevicesTextAndAddressType() throws Exception {
        TestConsole console = TestConsole.get();
        TestConsole.Session s = console.admin();
        DatabaseAccess db = DatabaseAccess.getInstance();
        // Registered under .9's HTTPS address with a Redfish connector, so the results below leave
        // .9 out while this entity exists.
        int known = DcmStub.addEntity(EntityType.NODE, new Property[] { new Property(EntityProperty.NAME, "ssdp-known"),
                new Property(EntityProperty.HTTPS_ADDRESS, "10.213.150.9"), new Property(EntityProperty.CONNECTOR_NAME, "com.intel.dcm.plugin.redfishPlugin") }, true);
        SSDPDiscoveryTaskInfo done = new SSDPDiscoveryTaskInfo();
        done.setCreateDate(new Date());
        // Adding the task gives it the id that getTaskId reads below.
        db.addSSDPDiscoveryTask(done);
        LinkedList<SSDPDiscoverInfo> found = new LinkedList<>();
        // Two IPv4 addresses and one IPv6 link-local address.
        String[][] devices = { { "10.213.150.9", "Acme", "R1", "S-9" }, { "10.213.150.10", "Lenovo", "XCC", "S-10" }, { "fe80::15", "Acme", "R2", "S-15" } };
        for (String[] d : devices) {
            SSDPDiscoverInfo i = new SSDPDiscoverInfo();
            i.setAddress(d[0]);
            i.setManufacturer(d[1]);
            i.setModel(d[2]);
            i.setSerialNumber(d[3]);
            i.setDeviceType("urn:dmtf-org:service:redfish-rest:1");
            found.add(i);
        }
        // Results are stored under the finished task's id, and the completed state is written
        // after them.
        db.saveSSDPDiscoveryDeviceInfo(done.getTaskId(), found);
        done.setCompleted();
        done.setCompletionDate(new Date());
        db.updateSSDPDiscoveryTask(done);

        JsonNode status = s.call("DcModelServlet", "getSSDPTaskStatus", null).path("responseObj");
        assertEquals(done.getTaskId(), status.path("latestTaskId").asInt(), status.toString());
        assertEquals(done.getTaskId(), status.path("latestCompletedTaskId").asInt(), status.toString());
        assertFalse(status.path("taskInProgress").asBoolean());
        // The timestamp is plain date and time to the second, with no zone suffix.
        assertTrue(status.path("latestCompletedTaskTimestamp").asText().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"), status.toString());

        // the device the core already manages is left out
        assertEquals(List.of("10.213.150.10", "fe80::15"), addresses(s, -1, "", "all"));
        // Naming the task and leaving ipType out gives the same list as -1 with "all".
        assertEquals(List.of("10.213.150.10", "fe80::15"), addresses(s, done.getTaskId(), "", null));
        // Lower-case search text matches .10's manufacturer, so the text match ignores case.
        assertEquals(List.of("10.213.150.10"), addresses(s, -1, "lenovo", "all"));
        // "S-1" matches both S-10 and S-15; IPv6Only then keeps only fe80::15.
        assertEquals(List.of("fe80::15"), addresses(s, -1, "S-1", "IPv6Only"));
        assertEquals(List.of("10.213.150.10"), addresses(s, -1, "", "IPv4Only"));
        DcmStub.removeEntity(known, true);
        // With the known entity gone, .9 is listed too. The order is that of comparing addresses
        // as text, where "...10" comes before "...9".
        assertEquals(List.of("10.213.150.10", "10.213.150.9", "fe80::15"), addresses(s, -1, "", "all"));
        // criteria that page without sorting
        JsonNode paged = s.call("DcModelServlet", "getSSDPDetectionResult", Map.of("taskId", -1, "searchContent", "", "ipType", "all"),
                Map.of("paginationObj", Map.of("rowCountPerPage", 10, "currentPage", 0)));
        // The extra map carries pagination, 10 rows on page 0, so all 3 results fit on it.
        assertEquals(3, paged.path("responseObj").path("deviceList").size(), paged.toString());

        // a detection still running shows as in progress, the last finished one stays the result
        SSDPDiscoveryTaskInfo running = new SSDPDiscoveryTaskInfo();
        running.setCreateDate(new Date());
        // Never marked completed, so it counts as running.
        db.addSSDPDiscoveryTask(running);
        status = s.call("DcModelServlet", "getSSDPTaskStatus", null).path("responseObj");
        assertEquals(running.getTaskId() + "|" + done.getTaskId() + "|true", status.path("latestTaskId").asInt() + "|"
                + status.path("latestCompletedTaskId").asInt() + "|" + status.path("taskInProgress").asBoolean());
        // -1 still returns the last completed detection's results.
        assertEquals(3, addresses(s, -1, "", "all").size());
        // The running task has no saved results of its own.
        assertEquals(0, addresses(s, running.getTaskId(), "", "all").size());

        // one left unfinished for more than 10 minutes is outdated
        SSDPDiscoveryTaskInfo stale = new SSDPDiscoveryTaskInfo();
        // Created 11 minutes ago, past the 10-minute limit.
        stale.setCreateDate(new Date(System.currentTimeMillis() - 11 * 60 * 1000));
        db.addSSDPDiscoveryTask(stale);
        status = s.call("DcModelServlet", "getSSDPTaskStatus", null).path("responseObj");
        // Once the newest task is outdated, there is no completed id (-1) and nothing shows as in
        // progress.
        assertEquals(stale.getTaskId() + "|-1|false", status.path("latestTaskId").asInt() + "|" + status.path("latestCompletedTaskId").asInt()
                + "|" + status.path("taskInProgress").asBoolean());
        assertTrue(db.getLatestSSDPDiscoveryTaskInfo().isOutdated());
    }

    /**
     * Sends the search and returns the addresses in reply order, which the expectations depend on.
     * A null ipType leaves the field out of the request, and a non-zero response code fails the
     * calling test.
     */
    static List<String> addresses(TestConsole.Session s, int taskId, String text, String ipType) throws Exception {
        // A HashMap because ipType may still be added; Map.of would reject the put.
        Map<String, Object> req = new HashMap<>(Map.of("taskId", taskId, "searchContent", text));
        if (ipType != null) {
            req.put("ipType", ipType);
        }
        JsonNode r = s.call("DcModelServlet", "getSSDPDetectionResult", req);
        assertEquals(0, r.path("responseCode").asInt(), r.toString());
        List<String> ret = new ArrayList<>();
        for (JsonNode d : r.path("responseObj").path("deviceList")) {
            ret.add(d.path("address").asText());
        }
        return ret;
    }
}
