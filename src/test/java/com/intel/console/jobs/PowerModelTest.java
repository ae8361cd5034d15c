/*
 * Tests utilization power models that PowerModelServlet builds from a server's stored readings.
 * readings loads paired CPU_UTIL and AVG_PWR samples in which power is an exact linear function of
 * CPU, so predictions can be checked by hand. model finds a model's id by its description, and
 * predict calls predictPower with a JSON array built by TestConsoleArrays. The second test checks
 * the refusals for too little data, constant data, missing capabilities and unknown ids.
 */
package com.intel.console.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.jupiter.api.Test;
import com.intel.console.server.infrastructure.ConsoleErrorCode;

/** Utilization power models, fitted by the core from a server's power and CPU readings. */
class PowerModelTest extends PowerTest {

    /** n minutes of readings, one a minute: CPU utilization (varying unless step is 0) and power = idle + slope * CPU. */
    static void readings(int server, int n, int idle, int slope, int step) throws Exception {
        // Two lines per sample: one CPU reading and one power reading, both at the same age.
        String[] lines = new String[2 * n];
        for (int i = 0; i < n; i++) {
            // With step 37 the CPU values run 0, 37, 74, 11, 48 and so on, so they vary; with step
            // 0 every value is 0. For example, idle 100, slope 2 and cpu 37 give a power of 174.
            int cpu = (i * step) % 100;
            // Sample i is 60*(i+1) ago, so the newest sample is at 60 and n samples reach back to
            // 60*n.
            lines[2 * i] = "{\"entity\":" + server + ",\"type\":\"CPU_UTIL\",\"value\":" + cpu + ",\"ago\":" + (60 * (i + 1)) + "}";
            lines[2 * i + 1] = "{\"entity\":" + server + ",\"type\":\"AVG_PWR\",\"value\":" + (idle + slope * cpu) + ",\"ago\":" + (60 * (i + 1)) + "}";
        }
        load(lines);
    }

    /** The id of the model with that description, or -1. */
    static int model(String description) throws Exception {
        // Returns the id of the first model whose description matches, or -1 when none does, which
        // the tests use to check removal.
        for (JsonNode m : ok(admin.call("PowerModelServlet", "enumeratePowerModels", null))) {
            if (description.equals(m.path("description").asText())) {
                return m.path("id").asInt();
            }
        }
        return -1;
    }

    static JsonNode predict(int model, double... util) throws Exception {
        return admin.call("PowerModelServlet", "predictPower", obj().put("modelId", model).set("utilizationData", TestConsoleArrays.of(util)));
    }

    @Test
    void aModelFittedToAServersReadingsPredictsItsPower() throws Exception {
        // a data center with PUE 1.5 and a carbon emission factor of 0.4 kg/kWh
        ObjectNode dc = obj().put("type", "DATACENTER").put("name", name("dc")).put("parentId", -1).put("pue", 1.5);
        // The carbon emission factor is given as a single value nested in an array of arrays.
        dc.putObject("cefConfig").put("mode", 0).put("unit", 0).putArray("cef").addArray().add(0.4);
        // addGroup returns the new data center's id, and a room and then a rack are created under
        // it.
        int rack = rack(group("ROOM", ok(admin.call("DcModelServlet", "addGroup", dc)).path("id").asInt(), name("room"), 0), 0);
        int s1 = server(rack, ALL_POWER), s2 = server(rack, ALL_POWER);
        // s1 follows power = 100 + 2*CPU and s2 follows power = 150 + 3*CPU, with 120 samples
        // each.
        readings(s1, 120, 100, 2, 37);
        readings(s2, 120, 150, 3, 37);
        String d1 = name("model"), d2 = name("model");
        ok(admin.call("PowerModelServlet", "addPowerModel", obj().put("description", d1).put("serverId", s1)));
        ok(admin.call("PowerModelServlet", "addPowerModel", obj().put("description", d2).put("serverId", s2)));
        int m1 = model(d1), m2 = model(d2);
        assertTrue(m1 > 0 && m2 > 0);
        // The criteria filter on description, so only d2 is listed.
        assertEquals("[" + d2 + "]", column(ok(admin.call("PowerModelServlet", "enumeratePowerModels", null,
                criteria("id", 1, "description", d2))), "description"));
        JsonNode p1 = ok(predict(m1, 50));
        // 100 + 2*50 = 200, returned as a string with two decimals.
        assertEquals("200.00", p1.path("power").asText());
        // the carbon emission range over every data center and room includes this one's 200 W * 1.5 * 0.4
        assertTrue(p1.path("minCarbonEmission").asLong() <= 120 && p1.path("maxCarbonEmission").asLong() >= 120, p1.toString());
        // s2's model gives 150 + 3*50 = 300, and s1's model at 0% CPU gives its idle power of 100.
        assertEquals("300.00", ok(predict(m2, 50)).path("power").asText());
        assertEquals("100.00", ok(predict(m1, 0)).path("power").asText());
        // Both models are removed in one call.
        ok(admin.call("PowerModelServlet", "removePowerModel", obj().set("id", ids(m1, m2))));
        assertEquals(-1, model(d1));
        assertEquals(-1, model(d2));
    }

    @Test
    void modelsNeedEnoughVaryingReadingsOfAMonitoredServer() throws Exception {
        int rack = rack(room(), 0);
        // few gets only 60 samples (120 were enough in the test above), and flat uses step 0, so
        // both its CPU and its power stay constant.
        int few = server(rack, ALL_POWER), flat = server(rack, ALL_POWER);
        int noPower = server(rack, "CPU utilization monitoring"), noCpu = server(rack, "Power monitoring");
        readings(few, 60, 100, 2, 37);
        readings(flat, 120, 180, 2, 0);
        String d = name("model");
        // The same description d is reused for each failing add, which is possible because none of
        // them creates a model, as the -1 check shows.
        assertEquals("There is not enough data for the server.", addError(d, few));
        assertEquals("The server does not support power monitoring.", addError(d, noPower));
        assertEquals("The server does not support CPU utilization monitoring.", addError(d, noCpu));
        assertEquals("The server does not exist.", addError(d, 987654));
        assertEquals(-1, model(d));
        // readings of constant power and CPU give nothing to fit
        assertEquals("No data is available for the server.", addError(d, flat));
        // predictPower for an unknown model id fails with ERR_SDK_INVALID_ID, and addPowerModel
        // with no parameters fails with an error code of 0.
        assertEquals(ConsoleErrorCode.ERR_SDK_INVALID_ID, err(predict(987654, 50)));
        assertEquals(0, err(admin.call("PowerModelServlet", "addPowerModel", null)));
    }

    /**
     * Returns the error message text; the code returned by err is discarded.
     */
    private static String addError(String description, int server) throws Exception {
        JsonNode r = admin.call("PowerModelServlet", "addPowerModel", obj().put("description", description).put("serverId", server));
        err(r);
        return r.path("errorObj").path("errorMessage").asText();
    }
}

/**
 * Builds a Jackson array of the doubles in the order given; an empty argument list gives an empty
 * array.
 */
final class TestConsoleArrays {
    static com.fasterxml.jackson.databind.node.ArrayNode of(double... v) {
        com.fasterxml.jackson.databind.node.ArrayNode a = com.intel.console.TestConsole.JSON.createArrayNode();
        for (double d : v) {
            a.add(d);
        }
        return a;
    }
}
