package com.intel.console.jobs;

import static com.intel.console.jobs.FirmwareTaskTest.addTask;
import static com.intel.console.jobs.FirmwareTaskTest.results;
import static com.intel.console.jobs.FirmwareTaskTest.stopped;
import static com.intel.console.jobs.FirmwareTaskTest.upload;
import static com.intel.console.jobs.FirmwareTaskTest.zip;
import static com.intel.console.jobs.RackViewTest.RUN;
import static com.intel.console.jobs.RackViewTest.code;
import static com.intel.console.jobs.RackViewTest.console;
import static com.intel.console.jobs.RackViewTest.device;
import static com.intel.console.jobs.RackViewTest.error;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.intel.console.TestConsole;

import java.io.FileInputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** Uploads of firmware, pre-config firmware and system-configuration files; system configurations read from devices. */
class FirmwareFileTest {
    @Test
    void systemConfigurationIsReadFromADeviceAndDeployedToAnother() throws Exception {
        TestConsole c = console("firmware/files.txt");
        TestConsole.Session s = c.admin();
        int source = device(0, "10.14.6.1", "src", null, null);
        int target = device(0, "10.14.6.2", "dst", null, null);

        // read the BIOS settings of one device into a file, then fetch the file
        int get = addTask(s, Map.of("ids", List.of(source), "taskType", 11));
        assertEquals(1, stopped(s, get).path("successCount").asInt());
        String name = s.call("DcModelServlet", "getFirmwareTaskInfo", Map.of("id", get)).path("responseObj").path("fileName").asText();
        assertTrue(name.endsWith(".INI"), name);
        String url = s.call("DcModelServlet", "getSysConfResultFile", Map.of("name", name)).path("responseObj").asText();
        assertTrue(url.endsWith("/DcModelServlet/getSysConfResultFileDo"), url);
        HttpResponse<String> file = s.http.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals("attachment; filename=" + name, file.headers().firstValue("Content-Disposition").orElse(""));
        assertEquals(List.of("BootMode=UEFI", "HyperThreading=Enabled"), file.body().lines().sorted().collect(java.util.stream.Collectors.toList()));
        assertEquals(-1, code(s.call("DcModelServlet", "getSysConfResultFile", Map.of("name", "../conf/console.config.xml"))));
        assertEquals("Select exactly one device to get its configuration.",
                error(s.call("DcModelServlet", "addFirmwareUpdateTask", Map.of("ids", List.of(source, target), "taskType", 11))));

        // upload an edited file and deploy it; a task naming a file that is gone fails on the device
        JsonNode up = upload(s, "DcModelServlet", "uploadSystemConfiguration", "bios.ini", "BootMode=Legacy\n".getBytes(StandardCharsets.UTF_8));
        String uploaded = up.path("responseObj").asText();
        assertEquals("BootMode=Legacy\n", Files.readString(Paths.get("data_files", uploaded)), up.toString());
        int deploy = addTask(s, Map.of("ids", List.of(target), "taskType", 1, "targetFileName", uploaded));
        assertEquals(1, stopped(s, deploy).path("successCount").asInt());
        int gone = addTask(s, Map.of("ids", List.of(target), "taskType", 1, "targetFileName", "gone-" + RUN + ".INI"));
        assertEquals(1, stopped(s, gone).path("failCount").asInt());
        assertEquals("No configuration file gone-" + RUN + ".INI", results(s, gone).get(target).path("firmwareUpdateResultMsg").asText());
    }

    @Test
    void firmwareAndPreconfigImagesAreStoredWhereTasksFindThem() throws Exception {
        TestConsole c = console("firmware/files.txt");
        TestConsole.Session s = c.admin();

        String folder = upload(s, "DcModelServlet", "uploadFirmware", "any.bin", zip("BMC.bin")).path("responseObj").asText();
        assertTrue(Files.isRegularFile(Paths.get("data_files", folder, "BMC.bin")), folder);
        assertTrue(Files.isRegularFile(Paths.get("data_files", folder + ".zip")));
        JsonNode empty = upload(s, "DcModelServlet", "uploadFirmware", "none.zip", new byte[0]);
        assertEquals("A file read or write error occurred.", error(empty), empty.toString());

        // a custom update package is kept as uploaded, under its own name; a SUP package is unpacked
        String cup = upload(s, "DcModelServlet", "uploadPreconfigFirmware?type=0", "images/cup-" + RUN + ".zip", zip("x.bin")).path("responseObj").asText();
        assertEquals("cup/cup-" + RUN + ".zip", cup);
        assertTrue(Files.isRegularFile(Paths.get("data_files/firmware_preconfig", cup)));
        String sup = upload(s, "DcModelServlet", "uploadPreconfigFirmware?type=1", "sup-" + RUN + ".zip", zip("pkg/a.bin", "pkg/b.bin")).path("responseObj").asText();
        assertTrue(sup.matches("sup/sup-" + RUN + "_[0-9a-f]{8}/pkg"), sup);
        Path supDir = Paths.get("data_files/firmware_preconfig", sup);
        assertEquals(2, supDir.toFile().list().length);
        assertTrue(Files.notExists(Paths.get("data_files/firmware_preconfig/sup/sup-" + RUN + ".zip")), "the package is removed once unpacked");

        // the single system settings are the ones the settings file of the working folder offers
        Properties offered = new Properties();
        try (FileInputStream in = new FileInputStream("conf/system.setting.xml")) {
            offered.loadFromXML(in);
        }
        assertEquals(offered.size(), s.call("DcModelServlet", "getSingleSystemSettings", null).path("responseObj").size());
    }
}
