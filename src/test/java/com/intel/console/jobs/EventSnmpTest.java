/*
 * Tests SNMP in both directions. Console events go out as traps to configured receivers, and
 * device traps sent to console.core's trap port come back as SNMP events. The helpers, console and
 * sessions come from EventLogTest through static imports, which is why start calls
 * EventLogTest.start. TrapSink listens on a free loopback port. Each test adds its own receivers
 * or settings and removes or switches them off in a finally block, so other tests see the previous
 * state.
 */
package com.intel.console.jobs;

import static com.intel.console.jobs.EventLogTest.admin;
import static com.intel.console.jobs.EventLogTest.console;
import static com.intel.console.jobs.EventLogTest.events;
import static com.intel.console.jobs.EventLogTest.group;
import static com.intel.console.jobs.EventLogTest.json;
import static com.intel.console.jobs.EventLogTest.load;
import static com.intel.console.jobs.EventLogTest.notification;
import static com.intel.console.jobs.EventLogTest.obj;
import static com.intel.console.jobs.EventLogTest.reading;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.intel.console.TestConsole;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * The console's events go out as SNMP traps to the destinations set (received here with snmp4j on a
 * loopback port); traps devices send come in through the core (the stand-in's trap receiver) as SNMP events.
 */
class EventSnmpTest {
    /**
     * The enterprise id that the console's outgoing traps carry. The binding ids checked below are
     * made from it by changing its trailing .2.2 into .2.1 followed by a number.
     */
    static final String DCM_ALERTS = "1.3.6.1.4.1.343.2.122.2.2";

    @BeforeAll
    static void start() throws Exception {
        EventLogTest.start();
    }

    /** An SNMP trap receiver on a loopback port. */
    static class TrapSink implements CommandResponder, AutoCloseable {
        /**
         * Filled by snmp4j's listener thread through processPdu and drained by next, so the queue
         * must be thread-safe.
         */
        final BlockingQueue<CommandResponderEvent> got = new LinkedBlockingQueue<>();
        final Snmp snmp;
        final int port;

        TrapSink() throws Exception {
            // A free loopback port is found by binding a temporary socket to port 0, reading its
            // port and closing it; snmp4j then binds that same port.
            try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
                port = s.getLocalPort();
            }
            snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress(InetAddress.getLoopbackAddress(), port)));
            snmp.addCommandResponder(this);
            // listen starts receiving; traps sent before it are not seen.
            snmp.listen();
        }

        public void processPdu(CommandResponderEvent e) {
            got.add(e);
        }

        /** The next trap whose bindings hold the text, or null when none comes within a few seconds. */
        CommandResponderEvent next(String text, int seconds) throws Exception {
            // Waits until a deadline, polling for the remaining time on each pass. Non-matching
            // traps are taken off the queue and dropped, so a later call cannot find a trap
            // skipped here.
            long end = System.currentTimeMillis() + seconds * 1000L;
            for (long left; (left = end - System.currentTimeMillis()) > 0;) {
                CommandResponderEvent e = got.poll(left, TimeUnit.MILLISECONDS);
                if (e != null && e.getPDU().toString().contains(text)) {
                    return e;
                }
            }
            return null;
        }

        public void close() throws Exception {
            snmp.close();
        }
    }

    static Map<String, String> bindings(PDU pdu) {
        // Maps each binding's OID text to its value text. If an OID repeats, the last value wins.
        Map<String, String> ret = new HashMap<>();
        for (int i = 0; i < pdu.size(); i++) {
            ret.put(pdu.get(i).getOid().toString(), pdu.get(i).getVariable().toString());
        }
        return ret;
    }

    /** The receiver at the port in a list of trap destinations. */
    static JsonNode destination(JsonNode list, int port) {
        // Matches by port alone and returns null when no receiver uses that port.
        for (JsonNode d : list) {
            if (d.path("port").asInt() == port) {
                return d;
            }
        }
        return null;
    }

    @Test
    void theConsolesEventsGoOutAsTrapsToEachDestination() throws Exception {
        // Both sinks are registered with community "c" + port, so the community in a received trap
        // shows which registration sent it.
        try (TrapSink one = new TrapSink(); TrapSink two = new TrapSink()) {
            for (TrapSink sink : new TrapSink[] { one, two }) {
                assertEquals(0, admin.call("EventServlet", "addSnmpTrapReceiver", obj().put("destination", "127.0.0.1").put("port", sink.port)
                        .put("community", "c" + sink.port)).path("responseCode").asInt());
            }
            JsonNode list = admin.call("EventServlet", "getSnmpTrapReceivers", obj()).path("responseObj");
            int idOne = destination(list, one.port).path("id").asInt();
            int idTwo = destination(list, two.port).path("id").asInt();
            assertEquals("c" + two.port, destination(list, two.port).path("community").asText());
            // The count comes back in responseObj.id and must equal the number of receivers
            // listed.
            assertEquals(list.size(), admin.call("EventServlet", "getSnmpTrapReceiversCount", obj()).path("responseObj").path("id").asInt());
            try {
                admin.call("EventServlet", "testSnmpTrapReceiver", obj().put("id", idOne));
                // The test trap is an SNMPv1 PDU with the console's enterprise id, specific trap 2
                // and the receiver's own community.
                CommandResponderEvent test = one.next("This is test trap", 5);
                assertNotNull(test);
                PDUv1 pdu = (PDUv1) test.getPDU();
                assertEquals(DCM_ALERTS, pdu.getEnterprise().toString());
                assertEquals(2, pdu.getSpecificTrap());
                assertEquals("c" + one.port, new String(test.getSecurityName()));

                // a notification crossed in the core: both destinations get the event as a trap
                String n = "evtrap" + System.nanoTime();
                int rack = group(group(0, "DATACENTER", n), "RACK", n + "r");
                // 260 > 200 crosses the notification, so every registered receiver should get a
                // trap naming the rack.
                notification(rack, "AVG_PWR", "GREATER_THAN", 200);
                load(reading(rack, "AVG_PWR", 260, 20));
                for (TrapSink sink : new TrapSink[] { one, two }) {
                    CommandResponderEvent e = sink.next(n + "r", 10);
                    assertNotNull(e);
                    PDUv1 trap = (PDUv1) e.getPDU();
                    assertEquals(5, trap.getSpecificTrap()); // a notification
                    Map<String, String> b = bindings(trap);
                    // Replacing the trailing .2.2 gives .2.1.2 for the entity id, .2.1.6 for the
                    // threshold, .2.1.7 for the value and .2.1.8 for the description.
                    assertEquals(String.valueOf(rack), b.get(DCM_ALERTS.replace(".2.2", ".2.1.2")));
                    assertEquals("200", b.get(DCM_ALERTS.replace(".2.2", ".2.1.6")));
                    assertEquals("260", b.get(DCM_ALERTS.replace(".2.2", ".2.1.7")));
                    assertEquals("The current Average Power is 260 W which is greater than the threshold of 200 W.", b.get(DCM_ALERTS.replace(".2.2", ".2.1.8")));
                }

                // the second destination moves to another community; the first is deleted and gets no more traps
                assertEquals(0, admin.call("EventServlet", "editSnmpTrapReceiver", obj().put("id", idTwo).put("destination", "127.0.0.1")
                        .put("port", two.port).put("community", "moved")).path("responseCode").asInt());
                admin.call("EventServlet", "deleteSnmpTrapReceiver", obj().put("id", idOne));
                assertNull(destination(admin.call("EventServlet", "getSnmpTrapReceivers", obj()).path("responseObj"), one.port));
                // 100 < 200 ends the crossing. The return to normal goes out as specific trap 6
                // with the new community, and the deleted receiver gets nothing within 2 s.
                load(reading(rack, "AVG_PWR", 100, 10));
                CommandResponderEvent back = two.next("no longer", 10);
                assertNotNull(back);
                assertEquals(6, ((PDUv1) back.getPDU()).getSpecificTrap()); // the return to normal
                assertEquals("moved", new String(back.getSecurityName()));
                assertNull(one.next("no longer", 2));

                // an unknown destination: the program's own error
                assertEquals(ConsoleErrorCode.ERR_EVENT_INVALID_DESTINATION_ID, admin.call("EventServlet", "testSnmpTrapReceiver", obj().put("id", 987654)).path("responseCode").asInt());
                assertEquals(ConsoleErrorCode.ERR_EVENT_INVALID_DESTINATION_ID, admin.call("EventServlet", "editSnmpTrapReceiver", obj().put("id", 987654)
                        .put("destination", "127.0.0.1").put("port", 1).put("community", "x")).path("responseCode").asInt());
            } finally {
                // Both receivers are deleted even if an assertion failed. idOne is deleted a
                // second time here and the results are not checked.
                admin.call("EventServlet", "deleteSnmpTrapReceiver", obj().put("id", idOne));
                admin.call("EventServlet", "deleteSnmpTrapReceiver", obj().put("id", idTwo));
            }
        }
    }

    @Test
    void sendingTrapsLeavesNoSocketOpenBehind() throws Exception {
        try (TrapSink sink = new TrapSink()) {
            assertEquals(0, admin.call("EventServlet", "addSnmpTrapReceiver", obj().put("destination", "127.0.0.1").put("port", sink.port)
                    .put("community", "public")).path("responseCode").asInt());
            int id = destination(admin.call("EventServlet", "getSnmpTrapReceivers", obj()).path("responseObj"), sink.port).path("id").asInt();
            try {
                admin.call("EventServlet", "testSnmpTrapReceiver", obj().put("id", id));
                // /proc/self/fd lists this process's open descriptors, which ties the check to
                // Linux. One test trap is sent before counting, so setup that happens on first use
                // is not counted.
                int before = new File("/proc/self/fd").list().length;
                for (int i = 0; i < 40; i++) {
                    admin.call("EventServlet", "testSnmpTrapReceiver", obj().put("id", id));
                }
                int after = new File("/proc/self/fd").list().length;
                // Forty more test traps must add fewer than 20 open descriptors.
                assertTrue(after - before < 20, before + " open files before 40 test traps, " + after + " after");
            } finally {
                admin.call("EventServlet", "deleteSnmpTrapReceiver", obj().put("id", id));
            }
        }
    }

    @Test
    void aTenantsDestinationsGetOnlyItsOwnEvents() throws Exception {
        TestConsole.Session tenant = EventLogTest.tenant();
        try (TrapSink sink = new TrapSink()) {
            // Added by the tenant, so the receiver's ownerId must be tenantId, and it must not
            // appear in the admin's list.
            tenant.call("TenantEventServlet", "addSnmpTrapReceiver", obj().put("destination", "127.0.0.1").put("port", sink.port).put("community", "t"));
            JsonNode mine = destination(tenant.call("TenantEventServlet", "getSnmpTrapReceivers", obj()).path("responseObj"), sink.port);
            assertEquals(EventLogTest.tenantId, mine.path("ownerId").asInt(), String.valueOf(mine));
            assertNull(destination(admin.call("EventServlet", "getSnmpTrapReceivers", obj()).path("responseObj"), sink.port));
            int id = mine.path("id").asInt();
            try {
                tenant.call("TenantEventServlet", "editSnmpTrapReceiver", obj().put("id", id).put("destination", "127.0.0.1").put("port", sink.port).put("community", "t2"));
                tenant.call("TenantEventServlet", "testSnmpTrapReceiver", obj().put("id", id));
                // The edited community t2 is what the test trap carries.
                assertEquals("t2", new String(sink.next("This is test trap", 5).getSecurityName()));

                String n = "evttrap" + System.nanoTime();
                // The rack named own is tenant-owned and the rack named other is the admin's. Both
                // cross 300 > 200, but only the own rack's trap may reach the tenant's receiver.
                int own = EventLogTest.tenantGroup(EventLogTest.tenantGroup(0, "DATACENTER", n), "RACK", n + "own");
                int other = group(group(0, "DATACENTER", n + "x"), "RACK", n + "other");
                notification(own, "AVG_PWR", "GREATER_THAN", 200);
                notification(other, "AVG_PWR", "GREATER_THAN", 200);
                load(reading(other, "AVG_PWR", 300, 20), reading(own, "AVG_PWR", 300, 20));
                assertNotNull(sink.next(n + "own", 10));
                assertNull(sink.next(n + "other", 2));
                // another user's destination id is not the tenant's to test
                assertEquals(ConsoleErrorCode.ERR_EVENT_INVALID_DESTINATION_ID, admin.call("TenantEventServlet", "testSnmpTrapReceiver", obj().put("id", id)).path("responseCode").asInt());
            } finally {
                tenant.call("TenantEventServlet", "deleteSnmpTrapReceiver", obj().put("id", id));
            }
            // After the delete in finally, the receiver is gone from the tenant's list.
            assertNull(destination(tenant.call("TenantEventServlet", "getSnmpTrapReceivers", obj()).path("responseObj"), sink.port));
        }
    }

    /** A managed server at the address, placed under parent, as the console adds it once the licence check has passed. */
    static int server(int parent, String name, String address) throws Exception {
        // The core is first given a device record at the address. A NODE with the same address and
        // connector is then added to the model and placed under parent, and setDeviceListDirty
        // runs after the association.
        load("{\"address\":\"" + address + "\",\"protocol\":\"SNMPv1v2c\",\"deviceType\":\"Server\",\"model\":\"S2600\","
                + "\"connectorName\":\"com.intel.dcm.plugin.NodeManagerPlugin\",\"nodeCaps\":\"Power monitoring\"}");
        int id = DcModel.addEntity(EntityType.NODE, new Property[] { new Property(EntityProperty.NAME, name),
                new Property(EntityProperty.SNMP_ADDRESS, address),
                new Property(EntityProperty.CONNECTOR_NAME, "com.intel.dcm.plugin.NodeManagerPlugin") }, "Power monitoring", "S2600", false);
        DcmStub.associateEntity(parent, id);
        DcModel.setDeviceListDirty();
        return id;
    }

    /** A device's SNMPv1 trap, sent to the core's trap port. */
    static void trap(String agent, String enterprise, int specific, String... texts) throws Exception {
        // A new Snmp on an ephemeral UDP port for each trap, closed in finally.
        Snmp snmp = new Snmp(new DefaultUdpTransportMapping());
        try {
            PDUv1 pdu = new PDUv1();
            pdu.setType(PDU.V1TRAP);
            pdu.setEnterprise(new OID(enterprise));
            // ENTERPRISE_SPECIFIC is what the received event later shows as genericTrap 6.
            pdu.setGenericTrap(PDUv1.ENTERPRISE_SPECIFIC);
            pdu.setSpecificTrap(specific);
            pdu.setAgentAddress(new IpAddress(agent));
            // Bindings are numbered from 1 under the enterprise id. For example, texts "Fan 3" and
            // "Fan 3 failed at 0 RPM" become enterprise.1.1 and enterprise.1.2.
            for (int i = 0; i < texts.length; i++) {
                pdu.add(new VariableBinding(new OID(enterprise + ".1." + (i + 1)), new OctetString(texts[i])));
            }
            // Sent as SNMPv1 with community public to console.core's trap port on loopback.
            CommunityTarget target = new CommunityTarget(new UdpAddress(InetAddress.getLoopbackAddress(), console.core.trapPort()), new OctetString("public"));
            target.setVersion(SnmpConstants.version1);
            snmp.send(pdu, target);
        } finally {
            snmp.close();
        }
    }

    /** The SNMP events of an entity's subtree, waiting until n have arrived. */
    static JsonNode snmpEvents(int entity, int n) throws Exception {
        // Polls like EventLogTest.events: up to 100 times, 100 ms apart, returning the last list
        // even if it is short.
        JsonNode r = null;
        for (int i = 0; i < 100; i++) {
            r = admin.call("EventServlet", "enumerateSnmpEventData", obj().put("id", entity)).path("responseObj");
            if (r.size() >= n) {
                break;
            }
            Thread.sleep(100);
        }
        return r;
    }

    static String misc(String value) throws Exception {
        // PUTs receiveSNMPAlerts through the REST API as the admin, asserts HTTP 200 and returns
        // the body for the caller to check.
        org.springframework.mock.web.MockHttpServletResponse r = console.rest().perform(
                org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put("/configuration/misc")
                        .header("Authorization", console.adminAuthorization()).contentType("application/json")
                        .content("{\"name\":\"receiveSNMPAlerts\",\"value\":\"" + value + "\"}")).andReturn().getResponse();
        assertEquals(200, r.getStatus(), r.getContentAsString());
        return r.getContentAsString();
    }

    @Test
    void devicesTrapsComeInAsSnmpEventsWithTheirRules() throws Exception {
        // tag varies the enterprise id and the server address between runs.
        long tag = System.nanoTime() % 200 + 20;
        String n = "evsnmp" + System.nanoTime();
        String enterprise = "1.3.6.1.4.1.49" + tag;
        int dc = group(0, "DATACENTER", n);
        int rack = group(dc, "RACK", n + "r");
        String address = "10.65." + tag + ".7";
        int srv = server(rack, n + "s", address);
        // the device's alerts are received (a device setting), and the console takes SNMP alerts in (a global one)
        assertEquals(0, admin.call("DcModelServlet", "setEntityReceiveSnmpAlert", json("{\"entityIds\":[" + srv + "],\"value\":\"true\"}"))
                .path("responseCode").asInt());
        admin.call("SettingServlet", "setConfigurations", json("{\"datas\":[{\"name\":\"enable_snmp_alerts\",\"value\":\"1\"}]}"));
        try {
            // Specific trap 7 with two text bindings. The longer one becomes the event's message.
            trap(address, enterprise, 7, "Fan 3", "Fan 3 failed at 0 RPM");
            JsonNode ev = snmpEvents(dc, 1);
            assertEquals(1, ev.size(), ev.toString());
            JsonNode one = ev.get(0);
            assertEquals(enterprise, one.path("enterpriseId").asText());
            assertEquals(6, one.path("genericTrap").asInt());
            assertEquals(7, one.path("specificTrap").asInt());
            assertEquals(srv, one.path("entityId").asInt());
            assertEquals("Fan 3 failed at 0 RPM", one.path("message").asText()); // the longest text binding
            assertEquals(false, one.path("handled").asBoolean());
            // the event log has it as a predefined SNMP_EVENT of the server
            JsonNode logged = events("enumerateEventData", srv, 1).get(0);
            assertEquals("SNMP_EVENT", logged.path("eventType").asText(), logged.toString());
            // The SNMP event is logged with severity 4.
            assertEquals(4, logged.path("severity").asInt());

            JsonNode detail = admin.call("EventServlet", "getSnmpEventDetail", obj().put("id", one.path("id").asInt())).path("responseObj");
            assertEquals(2, detail.path("bindings").size(), detail.toString());
            assertEquals(enterprise, detail.path("conf").path("enterpriseId").asText());
            boolean entity = false;
            for (JsonNode e : admin.call("EventServlet", "getAllEntityWithSNMPAlerts", obj()).path("responseObj")) {
                entity |= e.path("id").asInt() == srv && e.path("name").asText().equals(n + "s");
            }
            assertTrue(entity);

            // a rule that shows a header and the chosen bindings instead of the message
            admin.call("EventServlet", "saveSnmpEventConfiguration", json("{\"conf\":{\"enterpriseId\":\"" + enterprise + "\",\"genericTrap\":6,"
                    + "\"specificTrap\":7,\"displayCustomized\":true,\"header\":\"Cooling\",\"selectedOids\":[\"" + enterprise + ".1.1\",\""
                    + enterprise + ".1.2\"]}}"));
            assertEquals("Cooling: Fan 3; Fan 3 failed at 0 RPM", snmpEvents(dc, 1).get(0).path("message").asText());
            // Acknowledging sets handled to true.
            admin.call("EventServlet", "acknowledgeSnmpEvent", json("{\"id\":[" + one.path("id").asInt() + "]}"));
            assertEquals(true, snmpEvents(dc, 1).get(0).path("handled").asBoolean());

            // SNMP alerts switched off through the REST API: the core still sends the trap on, the console drops it
            assertTrue(misc("FALSE").contains("false"));
            trap(address, enterprise, 8, "dropped while off");
            // Nothing should arrive, so the test waits a fixed 1.5 s and then expects the count
            // still at 1.
            Thread.sleep(1500);
            assertEquals(1, snmpEvents(dc, 1).size());
            misc("TRUE");
            trap(address, enterprise, 8, "taken when on");
            assertEquals(2, snmpEvents(dc, 2).size());

            // a disabled trap kind: its events go and new ones are not taken
            admin.call("EventServlet", "disableSnmpEvent", json("{\"event\":[{\"enterpriseId\":\"" + enterprise
                    + "\",\"genericTrap\":6,\"specificTrap\":8,\"disableMessage\":\"noisy\"}]}"));
            JsonNode left = snmpEvents(dc, 1);
            assertEquals(1, left.size(), left.toString());
            assertEquals(7, left.get(0).path("specificTrap").asInt());
            trap(address, enterprise, 8, "disabled kind");
            trap(address, enterprise, 7, "Fan 3", "Fan 3 back");
            JsonNode after = snmpEvents(dc, 2);
            assertEquals(2, after.size(), after.toString());
            after.forEach(e -> assertEquals(7, e.path("specificTrap").asInt()));

            // the admin reads the details (a tenant, those of its own servers only: EventLogTest); an unknown event is the program's own error
            assertEquals(enterprise, admin.call("EventServlet", "getSnmpEventDetail", obj().put("id", one.path("id").asInt()))
                    .path("responseObj").path("conf").path("enterpriseId").asText());
            // An unknown event id gives a negative responseCode.
            assertTrue(admin.call("EventServlet", "getSnmpEventDetail", obj().put("id", 987654)).path("responseCode").asInt() < 0);
        } finally {
            // Switched off even on failure, so later tests start with SNMP alerts off.
            admin.call("SettingServlet", "setConfigurations", json("{\"datas\":[{\"name\":\"enable_snmp_alerts\",\"value\":\"0\"}]}"));
        }
    }
}
