/*
 * Tests devices mapped to PDU outlets, switching outlets on and off, mapping racks to cabinet
 * PDUs, and switch port status. These are exercised through DcModelServlet, TenantDcModelServlet
 * and the REST outlet endpoints, each test on its own console built from "rack/pdu.txt". The small
 * helpers flatten servlet replies into id or status lists in reply order, so assertions compare
 * plain lists. rest() runs a MockMvc request and merges the HTTP status into the parsed body. An
 * outlet mapping is stored as the device's "PDUOutletEstimator" string, so the outlet view and the
 * estimator view must agree after every change.
 */
package com.intel.console.jobs;

import static com.intel.console.jobs.RackViewTest.RUN;
import static com.intel.console.jobs.RackViewTest.code;
import static com.intel.console.jobs.RackViewTest.console;
import static com.intel.console.jobs.RackViewTest.device;
import static com.intel.console.jobs.RackViewTest.error;
import static com.intel.console.jobs.RackViewTest.group;
import static com.intel.console.jobs.RackViewTest.tenant;
import static com.intel.console.jobs.RackViewTest.userId;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;
import com.intel.console.TestConsole;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.RequestBuilder;

/** Devices on PDU outlets, outlet power states, cabinet PDUs and switch ports (servlet, tenant servlet and REST). */
class RackPduTest {
    /**
     * Collects the ids of the servers offered for outlets, in reply order. A reply without
     * "devices" yields an empty list, because a missing node iterates over nothing.
     */
    private static List<Integer> deviceIds(JsonNode dop) {
        List<Integer> ret = new ArrayList<>();
        dop.path("devices").forEach(d -> ret.add(d.path("id").asInt()));
        return ret;
    }

    /** Device ids on outlets 1..n; -1 for a free outlet. */
    private static List<Integer> outlets(JsonNode dop) {
        // Entry i of the result belongs to outlet i+1 only because the reply lists outlets in
        // order; -1 marks a free outlet.
        List<Integer> ret = new ArrayList<>();
        dop.path("outlet").forEach(o -> ret.add(o.path("deviceId").asInt()));
        return ret;
    }

    /**
     * Collects each outlet's statusId in reply order; the tests use 1 for on and -1 for off.
     */
    private static List<Integer> states(JsonNode osp) {
        List<Integer> ret = new ArrayList<>();
        osp.path("outlet").forEach(o -> ret.add(o.path("statusId").asInt()));
        return ret;
    }

    private static JsonNode rest(RequestBuilder request) throws Exception {
        // The request runs against the console's MockMvc instance, not a real HTTP server.
        MockHttpServletResponse r = TestConsole.get().rest().perform(request).andReturn().getResponse();
        // An empty body is replaced by "{}" so the cast below always gets an object node to write
        // into.
        JsonNode body = TestConsole.JSON.readTree(r.getContentAsString().isEmpty() ? "{}" : r.getContentAsString());
        ((com.fasterxml.jackson.databind.node.ObjectNode) body).put("httpStatus", r.getStatus());
        // The HTTP status is added to the body as "httpStatus", so callers check status and
        // content on one node. A body field of that name would be overwritten.
        return body;
    }

    @Test
    void devicesAreMappedToPduOutletsAndOutletsSwitched() throws Exception {
        TestConsole c = console("rack/pdu.txt");
        TestConsole.Session s = c.admin();
        int dc = group(s, "DATACENTER", 0, "odc");
        int rack = group(s, "RACK", dc, "orack", "space", 42, "power", 5000);
        int pdu = device(rack, "10.14.4.1", "pdu", "40", "1");
        int a = device(rack, "10.14.4.2", "a", "1", "1");
        int b = device(rack, "10.14.4.3", "b", "2", "1");
        device(rack, "10.14.4.4", "metered", "3", "1");

        // The listed name carries the "-" + RUN suffix that the device helper adds to the given
        // name.
        assertTrue(s.call("DcModelServlet", "getAllPDUs", null).path("responseObj").toString().contains("{\"id\":" + pdu + ",\"name\":\"pdu-" + RUN + "\"}"));
        // This PDU reports four outlets, which sets the length of every outlet list below.
        assertEquals(4, s.call("DcModelServlet", "getOutletInfo", Map.of("id", pdu)).path("responseObj").path("num").asInt());
        // only the rack's servers that measure no power of their own can be put on outlets
        JsonNode dop = s.call("DcModelServlet", "getDevicesOnPDU", Map.of("id", pdu)).path("responseObj");
        // The self-metering device on the fourth line of setup is absent; only a and b are
        // offered.
        assertEquals(List.of(a, b), deviceIds(dop));
        assertEquals(List.of(-1, -1, -1, -1), outlets(dop));

        // The request sends the candidate devices together with a full outlet table. Device a
        // takes two outlets (1 and 3), and outlet 4 is explicitly left free with -1.
        JsonNode set = s.call("DcModelServlet", "setDevicesOnPDU", Map.of("pduId", pdu, "devices", List.of(Map.of("id", a), Map.of("id", b)),
                "outlet", List.of(Map.of("outlet", 1, "deviceId", a), Map.of("outlet", 2, "deviceId", b), Map.of("outlet", 3, "deviceId", a),
                        Map.of("outlet", 4, "deviceId", -1))));
        assertEquals(0, code(set), set.toString());
        // Worked result: outlets 1..4 hold a, b, a and nothing, matching the pairs sent.
        assertEquals(List.of(a, b, a, -1), outlets(s.call("DcModelServlet", "getDevicesOnPDU", Map.of("id", pdu)).path("responseObj")));
        // the mapping is each device's power estimator in the core
        assertEquals("PDUOutletEstimator:" + pdu + ",1;" + pdu + ",3", s.call("DcModelServlet", "getEstimator", Map.of("id", a)).path("responseObj").asText());
        // a new mapping replaces this PDU's pairs; a device left without outlets loses its estimator
        s.call("DcModelServlet", "setDevicesOnPDU", Map.of("pduId", pdu, "devices", List.of(Map.of("id", a), Map.of("id", b)),
                "outlet", List.of(Map.of("outlet", 4, "deviceId", a))));
        // The second mapping names only outlet 4, so outlets 1 to 3 are freed. Device b, now on no
        // outlet, loses its estimator on the next line.
        assertEquals(List.of(-1, -1, -1, a), outlets(s.call("DcModelServlet", "getDevicesOnPDU", Map.of("id", pdu)).path("responseObj")));
        // asText("") also turns a null responseObj into "", so a removed estimator compares as
        // empty either way.
        assertEquals("", s.call("DcModelServlet", "getEstimator", Map.of("id", b)).path("responseObj").asText(""));

        // outlet power: all on, outlet 2 switched off, then on again
        assertEquals(List.of(1, 1, 1, 1), states(s.call("DcModelServlet", "getOutletStatusOnPDU", Map.of("id", pdu)).path("responseObj")));
        // A statusId of -1 switches outlet 2 off; the other outlets keep their state.
        s.call("DcModelServlet", "setOutletStatusOnPDU", Map.of("pduId", pdu, "outlet", List.of(Map.of("outletId", 2, "statusId", -1))));
        assertEquals(List.of(1, -1, 1, 1), states(s.call("DcModelServlet", "getOutletStatusOnPDU", Map.of("id", pdu)).path("responseObj")));
        s.call("DcModelServlet", "setOutletStatusOnPDU", Map.of("pduId", pdu, "outlet", List.of(Map.of("outletId", 2, "statusId", 1))));
        assertEquals(List.of(1, 1, 1, 1), states(s.call("DcModelServlet", "getOutletStatusOnPDU", Map.of("id", pdu)).path("responseObj")));

        // a PDU without outlet monitoring is refused with the program's messages
        int plain = device(rack, "10.14.4.6", "plain", "41", "1");
        JsonNode no = s.call("DcModelServlet", "getDevicesOnPDU", Map.of("id", plain));
        assertEquals("The device does not support outlet monitoring.", error(no), no.toString());
        // The outlet status read reports a code name rather than the readable message that
        // getDevicesOnPDU gave for the same device.
        assertEquals("OUTLET_STATEMGNT_UNSUPPORTED", error(s.call("DcModelServlet", "getOutletStatusOnPDU", Map.of("id", plain))));
        // An unknown device id is not an error here; it simply reports zero outlets.
        assertEquals(0, s.call("DcModelServlet", "getOutletInfo", Map.of("id", 987654)).path("responseObj").path("num").asInt());
    }

    @Test
    void restOutletsOfAPdu() throws Exception {
        TestConsole c = console("rack/pdu.txt");
        TestConsole.Session s = c.admin();
        // This header value authorises every REST call in this test.
        String auth = c.adminAuthorization();
        int dc = group(s, "DATACENTER", 0, "rdc");
        int rack = group(s, "RACK", dc, "rrack", "space", 42, "power", 5000);
        int pdu = device(rack, "10.14.4.21", "rpdu", "40", "1");
        int srv = device(rack, "10.14.4.22", "rsrv", "1", "1");

        JsonNode all = rest(get("/devices/" + pdu + "/outlets").header("Authorization", auth));
        assertEquals(200, all.path("httpStatus").asInt(), all.toString());
        JsonNode list = all.path("content");
        // This PDU reports three outlets through REST, so outlet 9 below is out of range.
        assertEquals(3, list.size(), all.toString());
        assertEquals("ON", list.get(0).path("status").asText());
        // -1 as associatedDeviceId marks an outlet with no device on it.
        assertEquals(-1, list.get(0).path("associatedDeviceId").asInt());

        // switch outlet 2 off and put the server on it, in one update
        JsonNode upd = rest(put("/devices/" + pdu + "/outlets/2").header("Authorization", auth).contentType(MediaType.APPLICATION_JSON)
                .content("{\"status\":\"OFF\",\"associatedDeviceId\":" + srv + "}"));
        // One PUT changes the status and the associated device together, and answers 201 with the
        // updated outlet.
        assertEquals(201, upd.path("httpStatus").asInt(), upd.toString());
        assertEquals("OFF", upd.path("status").asText());
        assertEquals(srv, upd.path("associatedDeviceId").asInt());
        JsonNode two = rest(get("/devices/" + pdu + "/outlets/2").header("Authorization", auth));
        assertEquals("OFF", two.path("status").asText());
        // The servlet view sees the change made over REST: only outlet 2 reads -1.
        assertEquals(List.of(1, -1, 1), states(s.call("DcModelServlet", "getOutletStatusOnPDU", Map.of("id", pdu)).path("responseObj")));

        JsonNode badStatus = rest(put("/devices/" + pdu + "/outlets/1").header("Authorization", auth).contentType(MediaType.APPLICATION_JSON)
                .content("{\"status\":\"DIM\"}"));
        assertEquals(400, badStatus.path("httpStatus").asInt());
        // An unknown status value is refused with 400 before anything changes.
        assertEquals("INVALID_STATUS", badStatus.path("errorCode").asText(), badStatus.toString());
        JsonNode noOutlet = rest(get("/devices/" + pdu + "/outlets/9").header("Authorization", auth));
        assertEquals("TARGET_NOT_EXISTED", noOutlet.path("errorCode").asText(), noOutlet.toString());
        JsonNode notPdu = rest(get("/devices/" + srv + "/outlets").header("Authorization", auth));
        // Asking for the outlets of a server, which is not a PDU, gives a capability error rather
        // than an empty list.
        assertEquals("DEVICE_DOES_NOT_SUPPORT_CAP", notPdu.path("errorCode").asText(), notPdu.toString());
    }

    @Test
    void cabinetPduMappingAndSwitchPorts() throws Exception {
        TestConsole c = console("rack/pdu.txt");
        TestConsole.Session s = c.admin();
        int dc = group(s, "DATACENTER", 0, "cdc");
        int row = group(s, "ROW", dc, "crow");
        int r1 = group(s, "RACK", row, "cr1", "space", 42, "power", 5000);
        int r2 = group(s, "RACK", row, "cr2", "space", 42, "power", 5000);
        // The rackType 1 pair makes this rack the cabinet PDU; the later refusal for r1 depends on
        // r1 lacking it.
        int cabinet = group(s, "RACK", row, "ccab", "space", 42, "power", 5000, "rackType", 1);

        List<Integer> free = new ArrayList<>();
        s.call("DcModelServlet", "enumerateRacksForCabinetPDU", Map.of("rowId", row, "pduId", cabinet))
                .path("responseObj").path("racks").forEach(r -> free.add(r.path("rackId").asInt()));
        // Only the two plain racks are offered; the cabinet itself is not in the list.
        assertEquals(List.of(r1, r2), free);
        // op 0 adds the mapping for the listed racks.
        assertEquals(0, code(s.call("DcModelServlet", "processCabinetPDUMapping", Map.of("op", 0, "pduId", cabinet, "rackIds", List.of(r2)))));
        JsonNode mapped = s.call("DcModelServlet", "getCabinetPDUMapping", Map.of("id", cabinet)).path("responseObj");
        assertEquals(1, mapped.size(), mapped.toString());
        assertEquals(r2, mapped.get(0).path("rackId").asInt());
        assertEquals("crow-" + RUN, mapped.get(0).path("rowName").asText());
        // Once r2 is mapped, only r1 is still offered.
        assertEquals(1, s.call("DcModelServlet", "enumerateRacksForCabinetPDU", Map.of("rowId", row, "pduId", cabinet)).path("responseObj").path("racks").size());
        // op 1 removes the listed racks, leaving the mapping empty.
        s.call("DcModelServlet", "processCabinetPDUMapping", Map.of("op", 1, "pduId", cabinet, "rackIds", List.of(r2)));
        assertEquals(0, s.call("DcModelServlet", "getCabinetPDUMapping", Map.of("id", cabinet)).path("responseObj").size());
        JsonNode notCabinet = s.call("DcModelServlet", "processCabinetPDUMapping", Map.of("op", 0, "pduId", r1, "rackIds", List.of(r2)));
        assertEquals("the pduId specified is not a cabinet PDU!", error(notCabinet), notCabinet.toString());

        // switch ports as the switch reports them, in port order, with the device on the other end
        int sw = device(r1, "10.14.4.5", "sw", "2", "1");
        int peerOfPort10 = device(r1, "10.14.4.8", "srv", "3", "1");
        // forceUpdate false reads the ports the switch reports; the entries come back in port
        // order.
        JsonNode ports = s.call("DcModelServlet", "getPortStatusOnSwitch", Map.of("id", sw, "forceUpdate", false)).path("responseObj").path("ports");
        assertEquals(3, ports.size(), ports.toString());
        assertEquals("1", ports.get(0).path("index").asText());
        assertEquals("Unknown", ports.get(0).path("status").asText());
        // The first port's utilization is shown as N/A rather than a number.
        assertEquals("N/A", ports.get(0).path("utilization").asText());
        assertEquals("Down", ports.get(1).path("status").asText());
        assertEquals("Half duplex", ports.get(1).path("duplex").asText(), ports.toString());
        JsonNode uplink = ports.get(2);
        assertEquals("Gi1/0/10", uplink.path("name").asText());
        assertEquals("Up", uplink.path("status").asText());
        // Utilization is formatted with one decimal place and a " %" suffix.
        assertEquals("12.0 %", uplink.path("utilization").asText());
        JsonNode peer = uplink.path("connectedDevices").get(0);
        // The peer is matched by entity id to the server added on this rack, along with its name
        // and port text.
        assertEquals(peerOfPort10, peer.path("entityId").asInt(), uplink.toString());
        assertEquals("srv-" + RUN, peer.path("deviceName").asText());
        assertEquals("(eth0)", peer.path("portDescription").asText());
        int mute = device(r1, "10.14.4.7", "mute", "4", "1");
        // With forceUpdate true this device is asked directly, and the failure comes back as a
        // communication error message.
        assertEquals("Failed to communicate with the device.", error(s.call("DcModelServlet", "getPortStatusOnSwitch", Map.of("id", mute, "forceUpdate", true))));
    }

    @Test
    void tenantUserSeesOnlyTheDevicesItOwns() throws Exception {
        TestConsole c = console("rack/pdu.txt");
        TestConsole.Session s = c.admin();
        String tenant = "pdut" + RUN;
        TestConsole.Session t = tenant(s, tenant);
        int tenantId = userId(s, tenant);
        // Devices given this property belong to the tenant user; the others stay the admin's.
        Property owned = RackViewTest.ownedBy(tenantId);
        int dc = group(s, "DATACENTER", 0, "tdc");
        int rack = group(s, "RACK", dc, "track", "space", 42, "power", 5000);
        int pdu = device(rack, "10.14.4.11", "tpdu", "40", "1", owned);
        int mine = device(rack, "10.14.4.12", "mine", "1", "1", owned);
        device(rack, "10.14.4.13", "other", "2", "1");
        // This PDU has no ownership property, so the tenant must be refused access to it.
        int adminsPdu = device(rack, "10.14.4.31", "x", "41", "1");

        JsonNode dop = t.call("TenantDcModelServlet", "getDevicesOnPDU", Map.of("id", pdu)).path("responseObj");
        // The tenant's candidate list holds only its own server, not the unowned one on the same
        // rack.
        assertEquals(List.of(mine), deviceIds(dop), dop.toString());
        assertEquals(0, code(t.call("TenantDcModelServlet", "setDevicesOnPDU", Map.of("pduId", pdu, "devices", List.of(Map.of("id", mine)),
                "outlet", List.of(Map.of("outlet", 2, "deviceId", mine))))));
        // This PDU reports two outlets: outlet 1 is free and outlet 2 holds the tenant's device.
        assertEquals(List.of(-1, mine), outlets(t.call("TenantDcModelServlet", "getDevicesOnPDU", Map.of("id", pdu)).path("responseObj")));
        t.call("TenantDcModelServlet", "setOutletStatusOnPDU", Map.of("pduId", pdu, "outlet", List.of(Map.of("outletId", 1, "statusId", -1))));
        // Only outlet 1 was switched off, so outlet 2 still reads 1.
        assertEquals(List.of(-1, 1), states(t.call("TenantDcModelServlet", "getOutletStatusOnPDU", Map.of("id", pdu)).path("responseObj")));
        // the admin's devices are not the tenant's
        JsonNode refused = t.call("TenantDcModelServlet", "getDevicesOnPDU", Map.of("id", adminsPdu));
        assertEquals("You do not have the privilege to perform this operation.", error(refused), refused.toString());
        // Port status on a device the tenant does not own returns the privilege error code,
        // compared here against the shared constant.
        assertEquals(ConsoleErrorCode.ERR_INSUFFICIENT_PRIVILEGE, code(t.call("TenantDcModelServlet", "getPortStatusOnSwitch", Map.of("id", adminsPdu, "forceUpdate", true))));
    }
}
