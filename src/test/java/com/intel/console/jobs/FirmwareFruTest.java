package com.intel.console.jobs;

import static com.intel.console.jobs.FirmwareTaskTest.upload;
import static com.intel.console.jobs.FirmwareTaskTest.zip;
import static com.intel.console.jobs.RackViewTest.RUN;
import static com.intel.console.jobs.RackViewTest.code;
import static com.intel.console.jobs.RackViewTest.console;
import static com.intel.console.jobs.RackViewTest.device;
import static com.intel.console.jobs.RackViewTest.error;
import static com.intel.console.jobs.RackViewTest.group;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.intel.console.TestConsole;
import com.intel.console.server.dcModeling.DeviceCacheManager;
import com.intel.console.server.infrastructure.DcmStub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** FRU fields of devices, and the SDP tool pre-config kept per FRU value. */
class FirmwareFruTest {
    private static List<String> fru(TestConsole.Session s, String field, Integer... ids) throws Exception {
        return TestConsole.JSON.convertValue(s.call("DcModelServlet", "getFruProps", Map.of("entities", List.of(ids), "fruField", field))
                .path("responseObj"), List.class);
    }

    @Test
    void fruFieldsOfDevicesAndGroups() throws Exception {
        TestConsole c = console("firmware/fru.txt");
        TestConsole.Session s = c.admin();
        int a = device(0, "10.14.7.1", "ua", null, null);
        int b = device(0, "10.14.7.2", "ub", null, null);
        int d = device(0, "10.14.7.3", "ud", null, null);
        int inGroup = device(0, "10.14.7.4", "ug", null, null);
        int lg = group(s, "LOGICAL_GROUP", -2, "ulg");
        DcmStub.associateEntity(lg, inGroup);
        DeviceCacheManager.markCacheDirty();

        // one value per FRU value in first-seen order; a logical group stands for its devices
        assertEquals(List.of("PN-A", "PN-B", "PN-C"), fru(s, "FRU_PART_NUMBER", a, b, d, lg));
        assertEquals(List.of("FS-1", "FS-3"), fru(s, "fru_serial_number", a, d));
        assertTrue(s.call("DcModelServlet", "getFruProps", Map.of("entities", List.of(a, 987654), "fruField", "FRU_PART_NUMBER"))
                .path("responseObj").isMissingNode(), "an unknown entity gives no list");

        // a tenant user reads the FRU fields of its own devices; another's device gives no list
        TestConsole.Session t = RackViewTest.tenant(s, "fru" + RUN);
        int mine = device(0, "10.14.7.11", "umine", null, null, RackViewTest.ownedBy(RackViewTest.userId(s, "fru" + RUN)));
        assertEquals(List.of("PN-T"), TestConsole.JSON.convertValue(t.call("TenantDcModelServlet", "getFruProps",
                Map.of("entities", List.of(mine), "fruField", "FRU_PART_NUMBER")).path("responseObj"), List.class));
        assertTrue(t.call("TenantDcModelServlet", "getFruProps", Map.of("entities", List.of(mine, a), "fruField", "FRU_PART_NUMBER"))
                .path("responseObj").isMissingNode());
    }

    @Test
    void preConfigIsKeptPerFruValue() throws Exception {
        TestConsole c = console("firmware/fru.txt");
        TestConsole.Session s = c.admin();
        Path conf = Paths.get("conf/SDPTool_Config.json");
        byte[] original = Files.readAllBytes(conf);
        try {
            String value = "PN-" + RUN;
            String cup = upload(s, "DcModelServlet", "uploadPreconfigFirmware?type=0", "fru-" + RUN + ".zip", zip("c.bin")).path("responseObj").asText();
            String sup = upload(s, "DcModelServlet", "uploadPreconfigFirmware?type=1", "frusup-" + RUN + ".zip", zip("s.bin")).path("responseObj").asText();
            String ini = upload(s, "DcModelServlet", "uploadSystemConfiguration", "fru.ini", "A=1\n".getBytes(StandardCharsets.UTF_8)).path("responseObj").asText();

            // a FRU value the file does not know yet shows the template's empty product
            JsonNode fresh = s.call("DcModelServlet", "getProvConfig", Map.of("fruField", "FRU_PART_NUMBER", "fruValue", value)).path("responseObj");
            assertEquals("", fresh.path("cupPath").asText(), fresh.toString());
            assertTrue(fresh.path("datafileRoot").asText().endsWith("/data_files/"));

            Map<String, Object> pc = new HashMap<>(Map.of("supPath", sup, "cupPath", cup, "iniPath", ini, "fwImageFolder", "",
                    "mountISOPath", "nfs://files.example/iso/os.iso", "mountIsoUsername", "svc", "mountIsoPassword", "p@ss"));
            JsonNode set = s.call("DcModelServlet", "setProvConfig", Map.of("fruField", "FRU_PART_NUMBER", "fruValue", value, "conf", pc));
            assertEquals(0, code(set), set.toString());
            JsonNode got = s.call("DcModelServlet", "getProvConfig", Map.of("fruField", "fru_part_number", "fruValue", value)).path("responseObj");
            assertEquals(cup, got.path("cupPath").asText(), got.toString());
            assertEquals(sup, got.path("supPath").asText());
            assertEquals(ini, got.path("iniPath").asText());
            assertEquals("nfs://files.example/iso/os.iso", got.path("mountISOPath").asText());
            assertEquals("svc", got.path("mountIsoUsername").asText());
            assertFalse(got.toString().contains("p%40ss"), "the password is not shown");
            // the SDP tool reads absolute paths and the image URL with its credentials
            String file = Files.readString(conf);
            assertTrue(file.contains(Paths.get("data_files/firmware_preconfig", cup).toAbsolutePath().toString()), file);
            assertTrue(file.contains("nfs://svc:p%40ss@files.example/iso/os.iso"), file);

            JsonNode missing = s.call("DcModelServlet", "setProvConfig", Map.of("fruField", "FRU_PART_NUMBER", "fruValue", value,
                    "conf", Map.of("supPath", "", "cupPath", "cup/none-" + RUN + ".zip", "iniPath", "", "fwImageFolder", "")));
            assertTrue(error(missing).startsWith("File or Path ["), missing.toString());
            assertTrue(s.call("DcModelServlet", "getProvConfig", Map.of("fruField", "FRU_SERIAL_NUMBER", "fruValue", value))
                    .path("responseObj").isMissingNode(), "the file keeps its config by part number only");
        } finally {
            Files.write(conf, original);
        }
    }

    @Test
    void preConfigSavesKeepTheStoredPasswordAndClearPathsNotGiven() throws Exception {
        TestConsole c = console("firmware/fru.txt");
        TestConsole.Session s = c.admin();
        Path conf = Paths.get("conf/SDPTool_Config.json");
        byte[] original = Files.readAllBytes(conf);
        try {
            String value = "PK-" + RUN;
            Map<String, Object> pc = new HashMap<>(Map.of("supPath", "", "cupPath", "", "iniPath", "", "fwImageFolder", "",
                    "mountISOPath", "nfs://files.example/iso/os.iso", "mountIsoUsername", "svc", "mountIsoPassword", "p@ss"));
            assertEquals(0, code(s.call("DcModelServlet", "setProvConfig", Map.of("fruField", "FRU_PART_NUMBER", "fruValue", value, "conf", pc))));
            // a new image without a password keeps the stored password, still encoded
            pc.put("mountISOPath", "nfs://files.example/iso/os2.iso");
            pc.remove("mountIsoPassword");
            JsonNode again = s.call("DcModelServlet", "setProvConfig", Map.of("fruField", "FRU_PART_NUMBER", "fruValue", value, "conf", pc));
            assertEquals(0, code(again), again.toString());
            assertTrue(Files.readString(conf).contains("nfs://svc:p%40ss@files.example/iso/os2.iso"), Files.readString(conf));
            assertEquals("nfs://files.example/iso/os2.iso", s.call("DcModelServlet", "getProvConfig",
                    Map.of("fruField", "FRU_PART_NUMBER", "fruValue", value)).path("responseObj").path("mountISOPath").asText());
            // a save that gives no paths clears them
            JsonNode bare = s.call("DcModelServlet", "setProvConfig", Map.of("fruField", "FRU_PART_NUMBER", "fruValue", value,
                    "conf", Map.of("mountISOPath", "nfs://files.example/iso/os2.iso", "mountIsoUsername", "svc")));
            assertEquals(0, code(bare), bare.toString());
        } finally {
            Files.write(conf, original);
        }
    }
}
