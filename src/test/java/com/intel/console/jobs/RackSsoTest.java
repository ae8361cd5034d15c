package com.intel.console.jobs;

import static com.intel.console.jobs.RackViewTest.RUN;
import static com.intel.console.jobs.RackViewTest.code;
import static com.intel.console.jobs.RackViewTest.console;
import static com.intel.console.jobs.RackViewTest.device;
import static com.intel.console.jobs.RackViewTest.error;
import static com.intel.console.jobs.RackViewTest.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.intel.console.TestConsole;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Job 26: a device's BMC web UI through the core's SSO proxy. The proxy is the core's; the stand-in core cannot open
 * a BMC UI and answers every launch with "not supported", which the console hands to the UI as port -1 and no URL.
 */
class RackSsoTest {
    @Test
    void launchReachesTheCoreAndIsForAdminsOnly() throws Exception {
        TestConsole c = console("rack/sso.txt");
        TestConsole.Session s = c.admin();
        int bmc = device(0, "10.14.9.1", "sso", null, null);

        JsonNode r = s.call("DcModelServlet", "launchSSOProxy", Map.of("id", bmc));
        assertEquals(0, code(r), r.toString());
        assertEquals(-1, r.path("responseObj").path("port").asInt(), r.toString());
        assertFalse(r.path("responseObj").has("url"));

        // power users and guests are refused before the core is asked
        JsonNode power = user(s, "ssop" + RUN, 3).call("DcModelServlet", "launchSSOProxy", Map.of("id", bmc));
        assertEquals("You do not have the privilege to perform this operation.", error(power), power.toString());
        JsonNode guest = user(s, "ssog" + RUN, 2).call("DcModelServlet", "launchSSOProxy", Map.of("id", bmc));
        assertEquals("You do not have the privilege to perform this operation.", error(guest), guest.toString());
        assertEquals(-1, s.call("DcModelServlet", "launchSSOProxy", Map.of("id", 987654)).path("responseObj").path("port").asInt(),
                "an unknown device gets the same answer");
        // the console logs the core's refusals: "not supported" for the device, "illegal id" for the unknown one
        String log = new String(Files.readAllBytes(Paths.get("logs/app.log")), StandardCharsets.UTF_8);
        assertTrue(log.contains("Failed to launch SSO proxy:The operation failed.(0x8f120000)"));
        assertTrue(log.contains("Failed to launch SSO proxy:The entity ID is not valid.(0x8f0a0000)"));
    }
}
