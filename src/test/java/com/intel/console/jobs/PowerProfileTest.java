/*
 * Checks the power profile library through PowerProfileServlet, always as the admin. Profiles of
 * the three kinds are added, read back, updated and removed under a vendor name that is unique to
 * each test. profiles() fetches the whole library and keeps only that vendor's entries, so
 * profiles left by other tests do not affect the counts.
 */
package com.intel.console.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.intel.console.TestConsole;
import com.intel.console.server.infrastructure.ConsoleErrorCode;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/** The power profile library (server, network and storage profiles). */
class PowerProfileTest extends PowerTest {
    /**
     * Kind codes sent in a profile's "type" field and in each removal pair.
     */
    private static final int NETWORK = 1, SERVER = 2, STORAGE = 3;

    /** This vendor's profiles, by model. */
    static Map<String, JsonNode> profiles(String vendor) throws Exception {
        // A TreeMap keeps the models sorted, so keySet().toString() gives a fixed text such as
        // "[N1]". If two profiles share a model, the one listed later replaces the earlier one.
        Map<String, JsonNode> ret = new TreeMap<>();
        for (JsonNode p : ok(admin.call("PowerProfileServlet", "getPowerProfiles", null))) {
            if (vendor.equals(p.path("vendor").asText())) {
                ret.put(p.path("model").asText(), p);
            }
        }
        return ret;
    }

    static int add(ObjectNode p) throws Exception {
        // ok() throws unless responseCode is 0, so a refused add fails the test. The id comes from
        // responseObj, and for an unknown kind it is -1.
        return ok(admin.call("PowerProfileServlet", "addPowerProfile", p)).path("id").asInt();
    }

    /**
     * idType holds flat (id, type) pairs, so removal(5, 2, 9, 3) gives
     * [{id:5,type:2},{id:9,type:3}]. An odd count makes idType[i + 1] run past the end of the
     * array.
     */
    static ObjectNode removal(int... idType) {
        ArrayNode a = TestConsole.JSON.createArrayNode();
        for (int i = 0; i < idType.length; i += 2) {
            a.add(obj().put("id", idType[i]).put("type", idType[i + 1]));
        }
        ObjectNode r = obj();
        r.set("idType", a);
        return r;
    }

    @Test
    void profilesOfEachKindAreAddedUpdatedAndRemoved() throws Exception {
        String vendor = name("vendor");
        int server = add(obj().put("type", SERVER).put("vendor", vendor).put("model", "S1").put("nodes", 2).put("cpuDescription", "Xeon")
                .put("cpuFrequency", 2400).put("chips", 2).put("cores", 16).put("threads", 32).put("memory", 256)
                .put("peakPower", 450).put("idlePower", 120));
        int network = add(obj().put("type", NETWORK).put("vendor", vendor).put("series", "N").put("model", "N1").put("typicalPower", 80)
                .put("otherPowerInfo", "48 ports"));
        int storage = add(obj().put("type", STORAGE).put("vendor", vendor).put("series", "D").put("model", "D1").put("typicalPower", 300));

        Map<String, JsonNode> p = profiles(vendor);
        assertEquals(3, p.size());
        JsonNode s = p.get("S1");
        assertEquals(server, s.path("id").asInt());
        assertEquals(SERVER, s.path("type").asInt());
        // The numeric nodes are joined through their toString, which gives the bare number.
        // cpuDescription uses asText so that its text is not quoted.
        assertEquals("Xeon/2400/2/16/32/256/450/120/2", s.path("cpuDescription").asText() + "/" + s.path("cpuFrequency") + "/"
                + s.path("chips") + "/" + s.path("cores") + "/" + s.path("threads") + "/" + s.path("memory") + "/"
                + s.path("peakPower") + "/" + s.path("idlePower") + "/" + s.path("nodes"));
        // Fields that do not belong to a profile's kind come back as -1, as typicalPower does here
        // for a server profile.
        assertEquals(-1, s.path("typicalPower").asInt());
        assertEquals(network, p.get("N1").path("id").asInt());
        assertEquals("N/80/48 ports/1", p.get("N1").path("series").asText() + "/" + p.get("N1").path("typicalPower") + "/"
                + p.get("N1").path("otherPowerInfo").asText() + "/" + p.get("N1").path("type"));
        assertEquals(STORAGE, p.get("D1").path("type").asInt());
        assertEquals(-1, p.get("D1").path("peakPower").asInt());

        // the list view's criteria: this vendor's profiles, by model, descending
        JsonNode listed = ok(admin.call("PowerProfileServlet", "getPowerProfiles", null, criteria("model", 2, "vendor", vendor)));
        // Sorting the models descending gives S1, N1, D1.
        assertEquals("[S1, N1, D1]", column(listed, "model"));
        // Asking to sort by a field the profiles lack is refused with ERR_SORT_DESC.
        assertEquals(ConsoleErrorCode.ERR_SORT_DESC, err(admin.call("PowerProfileServlet", "getPowerProfiles", null, criteria("nothing", 1, null, null))));

        // The listed node is changed in place, and it keeps its id and type, so the update targets
        // that profile. p is now out of date, which is why it is fetched again below.
        ok(admin.call("PowerProfileServlet", "updatePowerProfile", ((ObjectNode) s).put("peakPower", 500).put("idlePower", 110)));
        ok(admin.call("PowerProfileServlet", "updatePowerProfile", ((ObjectNode) p.get("D1")).put("typicalPower", 280)));
        p = profiles(vendor);
        assertEquals(500, p.get("S1").path("peakPower").asInt());
        assertEquals(110, p.get("S1").path("idlePower").asInt());
        assertEquals(280, p.get("D1").path("typicalPower").asInt());
        // The network profile was not part of either update, so it keeps its value.
        assertEquals(80, p.get("N1").path("typicalPower").asInt());

        // A single call removes profiles of two kinds.
        ok(admin.call("PowerProfileServlet", "removePowerProfile", removal(server, SERVER, storage, STORAGE)));
        assertEquals("[N1]", profiles(vendor).keySet().toString());
        ok(admin.call("PowerProfileServlet", "removePowerProfile", removal(network, NETWORK)));
        assertEquals(0, profiles(vendor).size());
    }

    @Test
    void profileRulesAndErrors() throws Exception {
        String vendor = name("vendor");
        int network = add(obj().put("type", NETWORK).put("vendor", vendor).put("model", "N2").put("typicalPower", 60));
        // an unknown kind is stored nowhere
        assertEquals(-1, add(obj().put("type", 7).put("vendor", vendor).put("model", "X")));
        assertEquals("[N2]", profiles(vendor).keySet().toString());
        // updates need the id of a profile of that kind
        JsonNode n = profiles(vendor).get("N2");
        // The deep copies leave n unchanged for the next call. 987654 is taken to be an id no
        // profile has.
        assertEquals(ConsoleErrorCode.ERR_SDK_INVALID_ID, err(admin.call("PowerProfileServlet", "updatePowerProfile", ((ObjectNode) n.deepCopy()).put("id", 987654))));
        // Only the failure is checked here, not its code. The next line shows the stored network
        // profile was left unchanged.
        err(admin.call("PowerProfileServlet", "updatePowerProfile", ((ObjectNode) n.deepCopy()).put("type", STORAGE).put("typicalPower", 1)));
        assertEquals(60, profiles(vendor).get("N2").path("typicalPower").asInt());
        // removal of unknown ids passes over them and removes the rest
        ok(admin.call("PowerProfileServlet", "removePowerProfile", removal(987654, SERVER, network, NETWORK)));
        assertEquals(0, profiles(vendor).size());
        // A missing body still gives an error object, but its responseCode is 0.
        assertEquals(0, err(admin.call("PowerProfileServlet", "removePowerProfile", null)));
    }
}
