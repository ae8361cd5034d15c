/*
 * Tests immediate power on and off of servers through DcModelServlet, PowerControlServlet,
 * TenantDcModelServlet and the REST /devices/{id}/control endpoint, reading the result back with
 * power(). Servers are created with capability strings, so some tests can check that a request is
 * refused when a capability is missing. After each refusal the server's power state is checked to
 * confirm that nothing changed. control posts a REST action and returns the parsed response body.
 */
package com.intel.console.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.intel.console.TestConsole;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;

/** Immediate power on/off of servers. */
class PowerOnOffTest extends PowerTest {

    @Test
    void serversArePoweredOffAndOnByTheServletOps() throws Exception {
        int rack = rack(room(), 0);
        int s1 = server(rack, ALL_POWER), s2 = server(rack, ALL_POWER);
        // s1 is switched off with a soft power off (option 0) and s2 with a hard one (option 1).
        ok(admin.call("DcModelServlet", "powerOff", obj().put("id", s1).put("option", 0)));
        ok(admin.call("DcModelServlet", "powerOff", obj().put("id", s2).put("option", 1)));
        assertEquals("Off", power(s1));
        assertEquals("Off", power(s2));
        // Power on goes through both servlets, one server each.
        ok(admin.call("DcModelServlet", "powerOn", obj().put("id", s1)));
        ok(admin.call("PowerControlServlet", "powerOnServer", obj().put("id", s2)));
        assertEquals("On", power(s1));
        assertEquals("On", power(s2));
        // powerOffServer switches off only the server it names.
        ok(admin.call("PowerControlServlet", "powerOffServer", obj().put("id", s2)));
        assertEquals("On", power(s1));
        assertEquals("Off", power(s2));
    }

    @Test
    void powerRequestsTheDeviceCannotServeAreRefused() throws Exception {
        int rack = rack(room(), 0);
        // hardOnly can power on and do a hard power off but has no soft power off; none can only
        // monitor power.
        int hardOnly = server(rack, "Power monitoring;POWER_ON;HARD_POWER_OFF");
        int none = server(rack, "Power monitoring");
        // an option other than soft (0) or hard (1)
        assertEquals(ConsoleErrorCode.ERR_INVALID_OPERATION, err(admin.call("DcModelServlet", "powerOff", obj().put("id", hardOnly).put("option", 2))));
        // no power-off capability at all
        assertEquals(ConsoleErrorCode.ERR_PC_NOT_SUPPORTED, err(admin.call("DcModelServlet", "powerOff", obj().put("id", none).put("option", 1))));
        assertEquals("On", power(hardOnly));
        assertEquals("On", power(none));
        // a soft power off the device cannot do fails in DcModelServlet; PowerControlServlet falls back to a hard one
        err(admin.call("DcModelServlet", "powerOff", obj().put("id", hardOnly).put("option", 0)));
        assertEquals("On", power(hardOnly));
        ok(admin.call("PowerControlServlet", "powerOffServer", obj().put("id", hardOnly)));
        assertEquals("Off", power(hardOnly));
        // unknown id: the program's own error
        JsonNode r = admin.call("DcModelServlet", "powerOn", obj().put("id", 987654));
        assertEquals(ConsoleErrorCode.ERR_UNKNOWN, err(r));
        // PowerControlServlet answers an unknown id with ERR_SDK_INVALID_ID, whereas
        // DcModelServlet powerOn answered with ERR_UNKNOWN.
        assertEquals(ConsoleErrorCode.ERR_SDK_INVALID_ID, err(admin.call("PowerControlServlet", "powerOnServer", obj().put("id", 987654))));
        assertEquals(ConsoleErrorCode.ERR_SDK_INVALID_ID, err(admin.call("PowerControlServlet", "powerOffServer", obj().put("id", 987654))));
    }

    @Test
    void tenantUsersPowerOnlyTheirOwnServers() throws Exception {
        tenant();
        int rack = rack(room(), tenantId);
        // own is created with tenantId as its fourth argument; other is created without a tenant.
        int own = server(rack, ALL_POWER, 0, tenantId), other = server(rack, ALL_POWER);
        ok(tenant().call("TenantDcModelServlet", "powerOff", obj().put("id", own).put("option", 1)));
        assertEquals("Off", power(own));
        ok(tenant().call("TenantDcModelServlet", "powerOn", obj().put("id", own)));
        assertEquals("On", power(own));
        // The tenant is refused with ERR_INSUFFICIENT_PRIVILEGE for a server it does not own, for
        // both off and on.
        assertEquals(ConsoleErrorCode.ERR_INSUFFICIENT_PRIVILEGE, err(tenant().call("TenantDcModelServlet", "powerOff", obj().put("id", other).put("option", 1))));
        assertEquals(ConsoleErrorCode.ERR_INSUFFICIENT_PRIVILEGE, err(tenant().call("TenantDcModelServlet", "powerOn", obj().put("id", other))));
        assertEquals("On", power(other));
    }

    @Test
    void restControlRunsTheActionTheDeviceSupports() throws Exception {
        int rack = rack(room(), 0);
        int s = server(rack, ALL_POWER), monitorOnly = server(rack, "Power monitoring");
        // The 202 response body echoes the device id.
        assertEquals(s, control(s, "POWEROFF", 202).path("id").asInt());
        assertEquals("Off", power(s));
        // The action name is accepted in mixed case as well as in upper case.
        control(s, "powerOn", 202);
        assertEquals("On", power(s));
        control(s, "HARDPOWEROFF", 202);
        assertEquals("Off", power(s));
        // reconnecting reads the device again: it is still off
        control(s, "RECONNECT", 202);
        assertEquals("Off", power(s));
        // Disabling power monitoring sets the CAPABILITY_DISABLED property to "5", and enabling it
        // sets the property back to "0".
        control(monitorOnly, "DISABLE_POWER_MONITORING_CAP", 202);
        assertEquals("5", DcmStub.getEntityProperty(monitorOnly, EntityProperty.CAPABILITY_DISABLED));
        control(monitorOnly, "ENABLE_POWER_MONITORING_CAP", 202);
        assertEquals("0", DcmStub.getEntityProperty(monitorOnly, EntityProperty.CAPABILITY_DISABLED));
        // Error cases: an action the device lacks, an unknown action, an empty action, and a rack
        // id, which is not a device that can be controlled.
        assertEquals("ACTION_IS_NOT_SUPPORT", control(monitorOnly, "POWERON", 400).path("errorCode").asText());
        assertEquals("INVALID_CONTROL_ACTION", control(s, "REBOOT", 400).path("errorCode").asText());
        assertEquals("CONTROL_ACTION_IS_REQUIRED", control(s, "", 400).path("errorCode").asText());
        assertEquals("TARGET_NOT_EXISTED", control(rack, "POWERON", 400).path("errorCode").asText());
        assertEquals("On", power(monitorOnly));
    }

    /**
     * Posts the action with admin authorization and asserts the HTTP status, with the body as the
     * failure message. The body must be JSON because it is always parsed.
     */
    private JsonNode control(int id, String action, int status) throws Exception {
        MockHttpServletResponse r = console.rest().perform(post("/devices/" + id + "/control")
                .header("Authorization", console.adminAuthorization()).contentType(MediaType.APPLICATION_JSON)
                .content("{\"controlAction\":\"" + action + "\"}")).andReturn().getResponse();
        assertEquals(status, r.getStatus(), r.getContentAsString());
        return TestConsole.JSON.readTree(r.getContentAsString());
    }
}
