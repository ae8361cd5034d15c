package com.intel.console.jobs;

import static com.intel.console.jobs.RackViewTest.RUN;
import static com.intel.console.jobs.RackViewTest.code;
import static com.intel.console.jobs.RackViewTest.console;
import static com.intel.console.jobs.RackViewTest.device;
import static com.intel.console.jobs.RackViewTest.error;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.intel.console.TestConsole;
import com.intel.console.server.database.ConnectionProvider;
import com.intel.console.server.infrastructure.ConsoleErrorCode;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.RequestBuilder;

/**
 * Firmware update and provisioning tasks. The tasks run through the stand-in core's provisioning calls, which
 * take each task for the devices it reaches and compute their results from the task (image folder, firmware component).
 */
class FirmwareTaskTest {
    static final int RATE_LIMITED = ConsoleErrorCode.ERR_API_RATE_LIMIT_EXCEEDED;

    /** A zip holding the given file names, each with some content. */
    static byte[] zip(String... names) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            for (String n : names) {
                z.putNextEntry(new ZipEntry(n));
                z.write(("image " + n).getBytes(StandardCharsets.UTF_8));
            }
        }
        return b.toByteArray();
    }

    /** An upload as the UI sends it; uploads of one op are rate limited (5 s) across all users, so a refused one is sent again. */
    static JsonNode upload(TestConsole.Session s, String servlet, String op, String fileName, byte[] file) throws Exception {
        JsonNode r = s.upload(servlet, op, null, fileName, file);
        if (code(r) == RATE_LIMITED) {
            Thread.sleep(5100);
            r = s.upload(servlet, op, null, fileName, file);
        }
        return r;
    }

    static String date(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssz");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    static int addTask(TestConsole.Session s, Map<String, Object> task) throws Exception {
        JsonNode r = s.call("DcModelServlet", "addFirmwareUpdateTask", task);
        assertEquals(0, code(r), r.toString());
        return r.path("responseObj").asInt();
    }

    /** The task as the task list shows it, once it has stopped (tasks run on the task pool). */
    static JsonNode stopped(TestConsole.Session s, int task) throws Exception {
        JsonNode t = null;
        for (int i = 0; i < 100; i++) {
            t = listed(s, task);
            if (t != null && t.path("status").asInt() == 2) {
                return t;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("task " + task + " did not stop: " + t);
    }

    static JsonNode listed(TestConsole.Session s, int task) throws Exception {
        for (JsonNode t : s.call("DcModelServlet", "getFirmwareUpdateTaskList", null, Map.of()).path("responseObj")) {
            if (t.path("taskId").asInt() == task) {
                return t;
            }
        }
        return null;
    }

    /** Per device of the task: [result code, message]. */
    static Map<Integer, JsonNode> results(TestConsole.Session s, int task) throws Exception {
        Map<Integer, JsonNode> ret = new HashMap<>();
        s.call("DcModelServlet", "getFirmwareTaskDeviceList", Map.of("taskId", task)).path("responseObj")
                .forEach(d -> ret.put(d.path("deviceId").asInt(), d));
        return ret;
    }

    @Test
    void firmwareUpdateTaskRunsOnTheDevicesAndExportsItsResults() throws Exception {
        TestConsole c = console("firmware/tasks.txt");
        TestConsole.Session s = c.admin();
        int a = device(0, "10.14.1.1", "fa", null, null);
        int b = device(0, "10.14.1.2", "fb", null, null);
        int noCap = device(0, "10.14.1.3", "fnocap", null, null);

        JsonNode up = upload(s, "DcModelServlet", "uploadFirmware", "fw.zip", zip("pkg/BMC.bin", "pkg/BIOS.cap"));
        String folder = up.path("responseObj").asText();
        assertTrue(Files.isDirectory(Paths.get("data_files", folder, "pkg")), up.toString());
        int task = addTask(s, Map.of("ids", List.of(a, b, noCap), "taskType", 0, "updateType", 1, "folderName", folder,
                "fileName", "fw.zip", "note", "bmc " + RUN));

        JsonNode t = stopped(s, task);
        assertEquals("bmc " + RUN, t.path("note").asText());
        assertEquals(3, t.path("deviceCount").asInt());
        assertEquals(2, t.path("successCount").asInt(), t.toString());
        assertEquals(1, t.path("failCount").asInt());
        Map<Integer, JsonNode> results = results(s, task);
        assertEquals(1, results.get(a).path("firmwareUpdateResult").asInt());
        assertEquals(1, results.get(b).path("firmwareUpdateResult").asInt());
        assertEquals(-3, results.get(noCap).path("firmwareUpdateResult").asInt(), "no provisioning capability");
        assertEquals(task, s.call("DcModelServlet", "getFirmwareTaskInfo", Map.of("id", task)).path("responseObj").path("taskId").asInt());

        String url = s.call("DcModelServlet", "exportFirmwareResult", Map.of("taskId", task)).path("responseObj").asText();
        assertTrue(url.endsWith("/DcModelServlet/exportFirmwareResultDo"), url);
        String csv = s.http.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(csv.startsWith("\ufeffName, Address, Model, Serial Number, Firmware Version, Result, Detailed Info"), csv);
        assertTrue(csv.contains("fa-" + RUN + ",10.14.1.1,FW-S,"), csv);
        assertTrue(csv.contains("Succeed,\"Accepted\""), csv);
        assertTrue(csv.contains("fnocap-" + RUN + ",10.14.1.3,FW-S,") && csv.contains("Failed,\"The device doesn't support firmware update on console\""), csv);

        // deleting the task removes it and its firmware folder
        assertEquals(0, code(s.call("DcModelServlet", "deleteFirmwareUpdateTask", Map.of("id", task))));
        assertEquals(null, listed(s, task));
        assertFalse(Files.exists(Paths.get("data_files", folder)));
        assertTrue(s.call("DcModelServlet", "getFirmwareTaskInfo", Map.of("id", task)).path("responseObj").isMissingNode());
    }

    @Test
    void devicesLeftWithoutAResultMessageAreExported() throws Exception {
        TestConsole c = console("firmware/tasks.txt");
        TestConsole.Session s = c.admin();
        int d = device(0, "10.14.1.11", "fcut", null, null);
        int task = addTask(s, Map.of("ids", List.of(d), "taskType", 6));
        stopped(s, task);
        // a restart marks the devices of a task it cut off as failed, with no message
        try (Connection conn = ConnectionProvider.getConnection();
                PreparedStatement p = conn.prepareStatement("UPDATE \"T_Firmware_Update_Task_Result\" SET result=-1, result_msg=NULL WHERE task_id=?")) {
            p.setInt(1, task);
            p.executeUpdate();
        }
        String url = s.call("DcModelServlet", "exportFirmwareResult", Map.of("taskId", task)).path("responseObj").asText();
        String csv = s.http.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(csv.contains("fcut-" + RUN + ",10.14.1.11,FW-S,") && csv.contains(",Failed,"), csv);
    }

    @Test
    void taskRulesAreCheckedBeforeATaskIsTaken() throws Exception {
        TestConsole c = console("firmware/tasks.txt");
        TestConsole.Session s = c.admin();
        int d = device(0, "10.14.1.4", "fd", null, null);
        int other = device(0, "10.14.1.7", "fx", null, null);

        assertEquals("The firmware task has no device.", error(s.call("DcModelServlet", "addFirmwareUpdateTask",
                Map.of("ids", List.of(), "taskType", 6))));
        assertEquals("The scheduled time is in the past.", error(s.call("DcModelServlet", "addFirmwareUpdateTask",
                Map.of("ids", List.of(d), "taskType", 6, "beginDate", date(System.currentTimeMillis() - 3_600_000)))));
        assertEquals("All devices in a firmware task must be of the same model.", error(s.call("DcModelServlet", "addFirmwareUpdateTask",
                Map.of("ids", List.of(d, other), "taskType", 6, "fileType", 1))));
        assertEquals(-1, code(s.call("DcModelServlet", "addFirmwareUpdateTask",
                Map.of("ids", List.of(d), "taskType", 0, "folderName", "../../conf"))), "folders outside data_files are refused");

        // a task scheduled for tomorrow waits; its device takes no other task until it is deleted
        int later = addTask(s, Map.of("ids", List.of(d), "taskType", 6, "beginDate", date(System.currentTimeMillis() + 86_400_000)));
        assertEquals(0, listed(s, later).path("status").asInt());
        assertEquals("A firmware task is already in progress for the device.", error(s.call("DcModelServlet", "addFirmwareUpdateTask",
                Map.of("ids", List.of(d), "taskType", 6))));
        s.call("DcModelServlet", "deleteFirmwareUpdateTask", Map.of("id", later));
        int now = addTask(s, Map.of("ids", List.of(d), "taskType", 6));
        assertEquals(1, stopped(s, now).path("successCount").asInt());

        // an uploaded package without files fails the task on every device, with the core's message
        String empty = upload(s, "DcModelServlet", "uploadFirmware", "empty.zip", zip()).path("responseObj").asText();
        int failed = addTask(s, Map.of("ids", List.of(d), "taskType", 0, "updateType", 1, "folderName", empty));
        assertEquals(1, stopped(s, failed).path("failCount").asInt());
        assertTrue(results(s, failed).get(d).path("firmwareUpdateResultMsg").asText().startsWith("No firmware image in "));
        // a stopped task runs again on request, and fails again for the same reason
        assertEquals(0, code(s.call("DcModelServlet", "runFirmwareUpdateTask", Map.of("id", failed))));
        assertEquals(1, stopped(s, failed).path("failCount").asInt());
    }

    @Test
    void redfishUpdatesAndVirtualMediaTasks() throws Exception {
        TestConsole c = console("firmware/tasks.txt");
        TestConsole.Session s = c.admin();
        int r1 = device(0, "10.14.1.5", "r1", null, null);
        int r2 = device(0, "10.14.1.6", "r2", null, null);

        JsonNode cap = s.call("DcModelServlet", "checkFirmwareDeviceCap", Map.of("id", List.of(r1, r2))).path("responseObj");
        assertTrue(cap.path("allFwRedfishProvisioning").asBoolean(), cap.toString());
        assertTrue(cap.path("sameModel").asBoolean());
        assertEquals(Set.of("BMC", "BIOS"), set(cap.path("supportedCompList")));
        assertEquals(Set.of("HTTP", "HTTPS"), set(cap.path("supportedProtoList")));
        assertTrue(s.call("DcModelServlet", "isFirmwareUpdateAvailable", null).path("responseObj").asBoolean());

        // the BMC image goes to both; only r1 has a BMC to update
        int task = addTask(s, Map.of("ids", List.of(r1, r2), "taskType", 8, "firmwareComponentTarget", "BMC",
                "imageFileProtocol", "HTTP", "imageFilePath", "http://files.example/bmc.bin"));
        JsonNode t = stopped(s, task);
        assertEquals(1, t.path("successCount").asInt(), t.toString());
        Map<Integer, JsonNode> results = results(s, task);
        assertEquals("Completed", results.get(r1).path("redfishTaskState").asText());
        assertEquals(1, results.get(r1).path("firmwareUpdateResult").asInt());
        assertEquals("Exception", results.get(r2).path("redfishTaskState").asText());
        assertEquals("The device has no firmware component BMC", results.get(r2).path("firmwareUpdateResultMsg").asText());
        assertEquals(0, code(s.call("DcModelServlet", "cancelFirmwareSimpleUpdateInQueue", Map.of("id", List.of(r1, r2)))));

        // mount an ISO by URL, then make the matching unmount task for the same devices
        int mount = addTask(s, Map.of("ids", List.of(r1, r2), "taskType", 9, "targetFileName", "http://user:pw@files.example/os.iso"));
        JsonNode m = stopped(s, mount);
        assertEquals(2, m.path("successCount").asInt(), m.toString());
        assertEquals("http://files.example/os.iso", m.path("targetFileName").asText(), "the user info is not shown");
        assertEquals(0, code(s.call("DcModelServlet", "cancelProvisioningTaskInQueue", Map.of("id", List.of(r1)))));
        assertEquals(0, code(s.call("DcModelServlet", "stopFirmwareUpdateTask", Map.of("id", mount))));
        assertEquals(0, code(s.call("DcModelServlet", "createUnmountISOTask", Map.of("id", mount))));
        JsonNode unmount = null;
        for (JsonNode one : s.call("DcModelServlet", "getFirmwareUpdateTaskList", null, Map.of()).path("responseObj")) {
            if (one.path("taskType").asInt() == 10 && one.path("taskId").asInt() > mount) {
                unmount = one;
            }
        }
        assertEquals(2, stopped(s, unmount.path("taskId").asInt()).path("successCount").asInt(), String.valueOf(unmount));
    }

    private static Set<String> set(JsonNode array) {
        Set<String> ret = new HashSet<>();
        array.forEach(n -> ret.add(n.asText()));
        return ret;
    }

    private static JsonNode rest(RequestBuilder request) throws Exception {
        MockHttpServletResponse r = TestConsole.get().rest().perform(request).andReturn().getResponse();
        JsonNode body = TestConsole.JSON.readTree(r.getContentAsString().isEmpty() ? "{}" : r.getContentAsString());
        ((ObjectNode) body).put("httpStatus", r.getStatus());
        return body;
    }

    @Test
    void restProvisioningTasks() throws Exception {
        TestConsole c = console("firmware/tasks.txt");
        String auth = c.adminAuthorization();
        int d = device(0, "10.14.1.9", "rest", null, null);
        int noCap = device(0, "10.14.1.10", "restnocap", null, null);

        JsonNode added = rest(post("/provisioningTasks").header("Authorization", auth).contentType(MediaType.APPLICATION_JSON)
                .content("{\"taskType\":\"FirmwareUpdate\",\"deviceIds\":[" + d + "],\"memo\":\"rest " + RUN + "\"}"));
        assertEquals(201, added.path("httpStatus").asInt(), added.toString());
        int task = added.path("taskId").asInt();
        stopped(c.admin(), task);
        JsonNode one = rest(get("/provisioningTasks/" + task).header("Authorization", auth));
        assertEquals("rest " + RUN, one.path("memo").asText(), one.toString());
        assertEquals(d, one.path("result").get(0).path("deviceId").asInt());
        assertEquals("Success", one.path("result").get(0).path("status").asText(), one.toString());
        assertTrue(rest(get("/provisioningTasks").header("Authorization", auth)).toString().contains("\"taskId\":" + task));

        JsonNode rerun = rest(post("/provisioningTasks/" + task + "/control").header("Authorization", auth)
                .contentType(MediaType.APPLICATION_JSON).content("{\"controlAction\":\" rerun \"}"));
        assertEquals(202, rerun.path("httpStatus").asInt(), rerun.toString());
        assertEquals("INVALID_CONTROL_ACTION", rest(post("/provisioningTasks/" + task + "/control").header("Authorization", auth)
                .contentType(MediaType.APPLICATION_JSON).content("{\"controlAction\":\"pause\"}")).path("errorCode").asText());
        assertEquals("ERR_NO_PROVISIONING_CAP_FIRMWARE_TASK", rest(post("/provisioningTasks").header("Authorization", auth)
                .contentType(MediaType.APPLICATION_JSON).content("{\"taskType\":\"FirmwareUpdate\",\"deviceIds\":[" + noCap + "]}")).path("errorCode").asText());
        assertEquals("ERR_UNSUPPORTED_FIRMWARE_TASK", rest(post("/provisioningTasks").header("Authorization", auth)
                .contentType(MediaType.APPLICATION_JSON).content("{\"taskType\":\"Reflash\",\"deviceIds\":[" + d + "]}")).path("errorCode").asText());

        stopped(c.admin(), task);
        assertEquals(204, rest(delete("/provisioningTasks/" + task).header("Authorization", auth)).path("httpStatus").asInt());
        assertEquals("TARGET_NOT_EXISTED", rest(get("/provisioningTasks/" + task).header("Authorization", auth)).path("errorCode").asText());
    }

    @Test
    void tenantUserSeesOnlyItsOwnTasks() throws Exception {
        TestConsole c = console("firmware/tasks.txt");
        TestConsole.Session s = c.admin();
        TestConsole.Session t = RackViewTest.tenant(s, "fwt" + RUN);
        int d = device(0, "10.14.1.8", "ft", null, null);
        int task = addTask(s, Map.of("ids", List.of(d), "taskType", 6));
        stopped(s, task);

        JsonNode list = t.call("TenantDcModelServlet", "getFirmwareUpdateTaskList", null, Map.of());
        assertEquals(0, code(list), list.toString());
        assertFalse(list.toString().contains("\"taskId\":" + task), "the admin's task is not the tenant's");
        // managing devices from the tenant servlet is off unless the setting allows it
        assertEquals("You do not have the privilege to perform this operation.",
                error(t.call("TenantDcModelServlet", "addFirmwareUpdateTask", Map.of("ids", List.of(d), "taskType", 6))));
    }
}
