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

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * A device's BMC web UI through the core's SSO proxy. For a device that tells SSO_CAPABILITY the stand-in core
 * relays a loopback port to the device's port 443; any other device is "not supported", which the console hands to
 * the UI as port -1 and no URL.
 */
class RackSsoTest {
    /**
     * A relay that never passes data would block readNBytes. The timeout ends the test instead of
     * the whole run.
     */
    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void launchRelaysToTheDeviceAndIsForAdminsOnly() throws Exception {
        TestConsole c = console("rack/sso.txt");
        TestConsole.Session s = c.admin();
        int bmc = device(0, "127.0.26.1", "sso", null, null);

        // This plays the BMC's web server on port 443 of the device's loopback address. It must
        // listen before the browser side connects.
        try (ServerSocket web = new ServerSocket(443, 1, InetAddress.getByName("127.0.26.1"))) {
            JsonNode r = s.call("DcModelServlet", "launchSSOProxy", Map.of("id", bmc));
            assertEquals(0, code(r), r.toString());
            int port = r.path("responseObj").path("port").asInt();
            assertEquals("https://127.0.0.1:" + port + "/", r.path("responseObj").path("url").asText(), r.toString());
            // what the browser sends reaches the BMC and back
            try (Socket browser = new Socket("127.0.0.1", port); Socket bmcSide = web.accept()) {
                browser.getOutputStream().write("hello".getBytes(StandardCharsets.UTF_8));
                // readNBytes blocks until exactly this many bytes arrive.
                assertEquals("hello", new String(bmcSide.getInputStream().readNBytes(5), StandardCharsets.UTF_8));
                bmcSide.getOutputStream().write("page".getBytes(StandardCharsets.UTF_8));
                assertEquals("page", new String(browser.getInputStream().readNBytes(4), StandardCharsets.UTF_8));
            }
        }
        int plain = device(0, "127.0.26.2", "nosso", null, null);
        JsonNode r = s.call("DcModelServlet", "launchSSOProxy", Map.of("id", plain));
        // A device without SSO gets port -1 and no URL.
        assertEquals(-1, r.path("responseObj").path("port").asInt(), r.toString());
        assertFalse(r.path("responseObj").has("url"));

        // power users and guests are refused before the core is asked
        JsonNode power = user(s, "ssop" + RUN, 3).call("DcModelServlet", "launchSSOProxy", Map.of("id", bmc));
        assertEquals("You do not have the privilege to perform this operation.", error(power), power.toString());
        JsonNode guest = user(s, "ssog" + RUN, 2).call("DcModelServlet", "launchSSOProxy", Map.of("id", bmc));
        assertEquals("You do not have the privilege to perform this operation.", error(guest), guest.toString());
        // An unknown id is not an error to the UI either.
        assertEquals(-1, s.call("DcModelServlet", "launchSSOProxy", Map.of("id", 987654)).path("responseObj").path("port").asInt(),
                "an unknown device gets the same answer");
        // the console logs the core's refusals: "not supported" for the device without SSO, "illegal id" for the unknown one
        String log = new String(Files.readAllBytes(Paths.get("logs/app.log")), StandardCharsets.UTF_8);
        assertTrue(log.contains("Failed to launch SSO proxy:The operation failed.(0x8f120000)"));
        assertTrue(log.contains("Failed to launch SSO proxy:The entity ID is not valid.(0x8f0a0000)"));
    }
}
