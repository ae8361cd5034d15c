/*
 * Tests how the admin and tenant model servlets read and write per-device power estimators, report
 * which kind of estimator a set of devices can take, and list the stored power profiles. Each test
 * starts its own console from the "rack/estimator.txt" setup and builds a datacenter, a rack and
 * devices with RackViewTest's helpers. It then sends servlet calls through an admin or tenant
 * session and checks the "responseObj" of each reply. Estimators travel as "name:parameters"
 * strings such as "ConstantEstimator:250". Profiles are written straight into the DcmStub core and
 * read back through the servlet.
 */
package com.intel.console.jobs;

import static com.intel.console.jobs.RackViewTest.RUN;
import static com.intel.console.jobs.RackViewTest.code;
import static com.intel.console.jobs.RackViewTest.console;
import static com.intel.console.jobs.RackViewTest.device;
import static com.intel.console.jobs.RackViewTest.error;
import static com.intel.console.jobs.RackViewTest.group;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.intel.console.TestConsole;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.helpers.NetworkDevicePowerProfile;
import com.intel.dcm.api.helpers.StorageDevicePowerProfile;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Power estimators for devices that measure no power of their own. */
class RackEstimatorTest {
    /**
     * Reads one device's raw estimator string. Jackson's path() gives a missing node whose
     * asText() is "", so a device with no estimator compares equal to "".
     */
    private static String estimator(TestConsole.Session s, int id) throws Exception {
        return s.call("DcModelServlet", "getEstimator", Map.of("id", id)).path("responseObj").asText();
    }

    /**
     * Sends every given id as one list, so the servlet judges the set as a whole. The kind is read
     * from responseObj.id, and a missing field reads as 0 through asInt().
     */
    private static int type(TestConsole.Session s, Integer... ids) throws Exception {
        return s.call("DcModelServlet", "getEstimatorType", Map.of("id", List.of(ids))).path("responseObj").path("id").asInt();
    }

    @Test
    void estimatorsAreSetReadAndDescribed() throws Exception {
        TestConsole c = console("rack/estimator.txt");
        TestConsole.Session s = c.admin();
        int dc = group(s, "DATACENTER", 0, "edc");
        int rack = group(s, "RACK", dc, "erack", "space", 42, "power", 5000);
        int server = device(rack, "10.14.5.1", "srv", "1", "1");
        int metered = device(rack, "10.14.5.2", "metered", "2", "1");
        // This device differs from the plain server only by its SSH Linux connector property, and
        // the type checks below expect kind 1 for it instead of 2.
        int inband = device(rack, "10.14.5.3", "inband", "3", "1", new Property(EntityProperty.CONNECTOR_NAME, "com.intel.dcm.plugin.SSHLinuxPlugin"));
        int net = device(rack, "10.14.5.4", "net", "4", "1");
        int storage = device(rack, "10.14.5.5", "storage", "5", "1");

        // One call sets both ids at once; a reply code of 0 is the success case the later lookups
        // depend on.
        JsonNode set = s.call("DcModelServlet", "setPowerEstimator", Map.of("ids", List.of(server, net), "estimator", "ConstantEstimator:250"));
        assertEquals(0, code(set), set.toString());
        assertEquals("ConstantEstimator:250", estimator(s, server));
        assertEquals("ConstantEstimator:250", estimator(s, net));
        // The batch lookup returns the shared string only because both devices now hold the same
        // estimator.
        assertEquals("ConstantEstimator:250", s.call("DcModelServlet", "getBatchEstimator", Map.of("id", List.of(server, net))).path("responseObj").asText());
        // The profile form rewrites "ConstantEstimator:250" as "Constant 250 W" behind a
        // "PowerEstimator:" prefix.
        assertEquals("PowerEstimator:Constant 250 W", s.call("DcModelServlet", "getBatchEstimatorProfile", Map.of("id", List.of(server, net))).path("responseObj").asText());
        // a power-state estimator "idle,busy" is shown busy first
        s.call("DcModelServlet", "setPowerEstimator", Map.of("ids", List.of(storage), "estimator", "PowerStateEstimator:120,340"));
        // Worked example: "120,340" is read as idle 120 and busy 340, giving "Dynamic 340 W - 120
        // W" with the larger figure first.
        assertEquals("PowerEstimator:Dynamic 340 W - 120 W", s.call("DcModelServlet", "getBatchEstimatorProfile", Map.of("id", List.of(storage))).path("responseObj").asText());
        // devices with different estimators have none in common
        assertEquals("PowerEstimator:N/A", s.call("DcModelServlet", "getBatchEstimator", Map.of("id", List.of(server, storage))).path("responseObj").asText());
        // The readable profile falls back to N/A for a mixed set, just as the raw batch lookup
        // does.
        assertEquals("PowerEstimator:N/A", s.call("DcModelServlet", "getBatchEstimatorProfile", Map.of("id", List.of(net, storage))).path("responseObj").asText());

        // the kind of estimator a device can take: 0 measures its own power, 1 in-band server, 2 server, 3 network, 4 storage
        assertEquals(2, type(s, server));
        assertEquals(0, type(s, metered));
        assertEquals(1, type(s, inband));
        assertEquals(3, type(s, net));
        assertEquals(4, type(s, storage));
        // A set mixing kind 2 and kind 3 reports 0, the same value as a self-metering device. A
        // repeated id of one kind keeps that kind, as the next line checks.
        assertEquals(0, type(s, server, net), "mixed kinds");
        assertEquals(2, type(s, server, server));

        // an unknown device fails its own estimator only; the others are set
        JsonNode partly = s.call("DcModelServlet", "setPowerEstimator", Map.of("ids", List.of(987654, metered), "estimator", "ConstantEstimator:90"));
        // The reply still carries the failure message even though the request was partly applied;
        // the next line proves the known id was set.
        assertEquals("Failed to set the power estimator.", error(partly), partly.toString());
        assertEquals("ConstantEstimator:90", estimator(s, metered));

        // the aggregation multiplier of a rack is kept in the core
        assertEquals(0, code(s.call("DcModelServlet", "setAggregrationMultiplier", Map.of("id", rack, "multiplier", "2"))));
        // This is read straight from the stub core rather than through a servlet, and the "2" sent
        // as text is stored as "2".
        assertEquals("2", DcmStub.getEntityProperty(rack, EntityProperty.AGGREGATION_MULTIPLIER));
        assertEquals("Failed to set the aggregation multiplier.", error(s.call("DcModelServlet", "setAggregrationMultiplier", Map.of("id", 987654, "multiplier", "2"))));
    }

    @Test
    void tenantUserSetsEstimatorsOfItsOwnDevicesOnly() throws Exception {
        TestConsole c = console("rack/estimator.txt");
        TestConsole.Session s = c.admin();
        TestConsole.Session t = RackViewTest.tenant(s, "est" + RUN);
        // This device is placed under parent 0 with no position values. Its ownership property
        // ties it to the tenant user made on the line above.
        int mine = device(0, "10.14.5.11", "tmine", null, null, RackViewTest.ownedBy(RackViewTest.userId(s, "est" + RUN)));
        int others = device(0, "10.14.5.12", "tother", null, null);

        assertEquals(0, code(t.call("TenantDcModelServlet", "setPowerEstimator", Map.of("ids", List.of(mine), "estimator", "ConstantEstimator:75"))));
        assertEquals("ConstantEstimator:75", t.call("TenantDcModelServlet", "getEstimator", Map.of("id", mine)).path("responseObj").asText());
        assertEquals(2, t.call("TenantDcModelServlet", "getEstimatorType", Map.of("id", List.of(mine))).path("responseObj").path("id").asInt());
        // Pairing an owned device with one the tenant does not own refuses the whole request, not
        // just the foreign id.
        JsonNode refused = t.call("TenantDcModelServlet", "setPowerEstimator", Map.of("ids", List.of(mine, others), "estimator", "ConstantEstimator:1"));
        assertEquals("You do not have the privilege to perform this operation.", error(refused), refused.toString());
        // Both stored values are read back through the admin session, so the check does not depend
        // on what the tenant can see.
        assertEquals("ConstantEstimator:75", estimator(s, mine), "a refused request sets nothing");
        assertEquals("", estimator(s, others));
    }

    @Test
    void powerProfilesOfEveryKindAreListed() throws Exception {
        TestConsole c = console("rack/estimator.txt");
        TestConsole.Session s = c.admin();
        NetworkDevicePowerProfile n = new NetworkDevicePowerProfile();
        n.setVendor("V-" + RUN);
        n.setModel("N-" + RUN);
        n.setTypicalPower(150);
        // The stub returns the new profile's id, which the listing must contain.
        int nid = DcmStub.addNetworkDevicePowerProfile(n);
        StorageDevicePowerProfile t = new StorageDevicePowerProfile();
        t.setVendor("V-" + RUN);
        t.setModel("T-" + RUN);
        t.setTypicalPower(480);
        int tid = DcmStub.addStorageDevicePowerProfile(t);

        JsonNode nets = s.call("DcModelServlet", "enumerateNetworkDevicePowerProfiles", null).path("responseObj");
        JsonNode stores = s.call("DcModelServlet", "enumerateStorageDevicePowerProfiles", null).path("responseObj");
        assertTrue(nets.toString().contains("\"id\":" + nid), nets.toString());
        assertTrue(nets.toString().contains("\"model\":\"N-" + RUN + "\""), nets.toString());
        assertTrue(stores.toString().contains("\"typicalPower\":480"), stores.toString());
        // Neither listing may carry the other kind's model name, so each enumerate call stays
        // limited to its own profile type.
        assertTrue(!stores.toString().contains("N-" + RUN) && !nets.toString().contains("T-" + RUN), "each kind lists its own profiles");
        assertTrue(stores.toString().contains("\"id\":" + tid));
        // Server profiles are only checked to come back as a JSON array.
        assertTrue(s.call("DcModelServlet", "enumerateServerPowerProfiles", null).path("responseObj").isArray());
    }
}
