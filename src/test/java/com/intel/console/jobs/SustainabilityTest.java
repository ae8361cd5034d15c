package com.intel.console.jobs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.intel.console.TestConsole;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Shared site of the sustainability job tests: a data center (PUE 1.5, CEF 0.4 kg/kWh) with room 1 (row, rack with
 * c1 and c2; no PUE or CEF of its own) and room 2 (PUE 1.2, CEF 0.5 lb/kWh; row, rack with c3), made through
 * DcModelServlet.addGroup; the servers answer at the addresses of src/test/resources/monitoring/carbon.txt and come in
 * behind the licence guard as in MonitoringTest. Each test class lets the carbon-emission year begin 60 days back
 * (ce_starting_date) and restores the setting afterwards.
 */
abstract class SustainabilityTest extends MonitoringTest {
    static final Path DATA = Paths.get(BASE, "src/test/resources/monitoring/carbon.txt");
    /**
     * PUE times kg/kWh gives g per Wh. The data center gives 1.5 * 0.4 = 0.6. Room 2 gives 1.2 *
     * 0.5 lb/kWh * 0.45359237 kg/lb ≈ 0.2722.
     */
    static final double DC_MULTIPLIER = 1.5 * 0.4, ROOM2_MULTIPLIER = 1.2 * 0.5 * 0.45359237;
    static int cdc, croom1, croom2, crow1, crow2, crack1, crack2;
    /**
     * Indexed 1 to 3 like the device names c1 to c3.
     */
    static final int[] c = new int[4];
    /** When carbon.txt was loaded: its readings were taken 'ago' seconds before. */
    static long loaded;
    private static String oldStart;

    /** A reading of carbon.txt. */
    static final class Reading {
        final String address;
        final String type;
        final double value;
        final long time;

        Reading(JsonNode n) {
            address = n.path("entity").asText();
            type = n.path("type").asText();
            value = n.path("value").asDouble();
            // 'ago' is in seconds, so it is scaled to milliseconds. 'loaded' must be set before
            // any Reading is built, which carbonSite does.
            time = loaded - n.path("ago").asLong() * 1000;
        }

        LocalDate day() {
            return LocalDate.ofInstant(java.time.Instant.ofEpochMilli(time), ZoneId.systemDefault());
        }

        /** g of CO2 per Wh of IT energy of the device: the PUE times the CEF of its room or data center */
        double multiplier() {
            // Only c3 is in room 2. Room 1 has no factors of its own, so c1 and c2 use the data
            // center's.
            return address.equals("mon-c3.test") ? ROOM2_MULTIPLIER : DC_MULTIPLIER;
        }
    }

    /**
     * A 12-month by 24-hour table with the same factor in every hour.
     */
    static double[][] cef(double value) {
        double[][] ret = new double[12][24];
        for (double[] month : ret) {
            Arrays.fill(month, value);
        }
        return ret;
    }

    static ObjectNode cefConfig(int mode, int unit, double[][] cef) {
        ObjectNode ret = obj().put("mode", mode).put("unit", unit);
        ret.set("cef", TestConsole.JSON.valueToTree(cef));
        return ret;
    }

    @BeforeAll
    static synchronized void carbonSite() throws Exception {
        // The site is built once and shared by every subclass; the lock keeps two test classes
        // from building it twice. The start day is still set for each class.
        if (cdc == 0) {
            loaded = System.currentTimeMillis();
            console.core.load(DATA);
            cdc = ok(admin.call("DcModelServlet", "addGroup", obj().put("type", "DATACENTER").put("name", TAG + "-cdc").put("parentId", -1)
                    .put("pue", 1.5).set("cefConfig", cefConfig(0, 0, cef(0.4))))).path("id").asInt();
            croom1 = group("ROOM", cdc, "croom1", 0, 0);
            croom2 = ok(admin.call("DcModelServlet", "addGroup", obj().put("type", "ROOM").put("name", TAG + "-croom2").put("parentId", cdc)
                    .put("pue", 1.2).set("cefConfig", cefConfig(0, 1, cef(0.5))))).path("id").asInt();
            crow1 = group("ROW", croom1, "crow1", 0, 0);
            crow2 = group("ROW", croom2, "crow2", 0, 0);
            crack1 = rack(crow1, "crack1", 42, 3000, -1, -1, -1);
            crack2 = rack(crow2, "crack2", 42, 3000, -1, -1, -1);
            c[1] = device("c1", crack1, 1, 1, -1, null);
            c[2] = device("c2", crack1, 2, 1, -1, null);
            c[3] = device("c3", crack2, 1, 1, -1, null);
        }
        JsonNode old = ok(admin.call("SettingServlet", "getConfiguration", obj().put("name", "ce_starting_date").put("currentUser", false)));
        // A setting with no text value is restored as 1970-01-01.
        oldStart = old.path("value").isTextual() ? old.path("value").asText() : "1970-01-01";
        ok(admin.call("SettingServlet", "setConfiguration", obj().put("name", "ce_starting_date").put("value", startDay().toString()).put("currentUser", false)));
    }

    @AfterAll
    static void restoreStart() throws Exception {
        ok(admin.call("SettingServlet", "setConfiguration", obj().put("name", "ce_starting_date").put("value", oldStart).put("currentUser", false)));
    }

    /** The first day of the carbon-emission year these tests use. */
    static LocalDate startDay() {
        return LocalDate.now().minusDays(60);
    }

    static List<Reading> readings(String type) throws Exception {
        List<Reading> ret = new ArrayList<>();
        for (String line : Files.readAllLines(DATA)) {
            // Only lines starting with {"entity" are readings; all other lines are skipped.
            if (line.startsWith("{\"entity\"")) {
                Reading r = new Reading(TestConsole.JSON.readTree(line));
                if (r.type.equals(type)) {
                    ret.add(r);
                }
            }
        }
        return ret;
    }

    /** day -> the sum over the readings of that day of value times factor (a factor of a reading), for the given devices */
    static Map<LocalDate, Double> daily(String type, boolean emission, String... addresses) throws Exception {
        Map<LocalDate, Double> ret = new TreeMap<>();
        for (Reading r : readings(type)) {
            // No addresses means all devices.
            if (addresses.length == 0 || Arrays.asList(addresses).contains(r.address)) {
                // Energy keeps the raw value; emission is weighted by the device's g per Wh.
                ret.merge(r.day(), r.value * (emission ? r.multiplier() : 1), Double::sum);
            }
        }
        return ret;
    }

    /** The days of the carbon-emission year: from its first day, before today. */
    static boolean inYear(LocalDate day) {
        // The first day is included and today is not.
        return !day.isBefore(startDay()) && day.isBefore(LocalDate.now());
    }

    /** The annual total the console reports: each day's sum rounded, over the days of the year */
    static long annual(String type, boolean emission, String... addresses) throws Exception {
        long ret = 0;
        for (Map.Entry<LocalDate, Double> d : daily(type, emission, addresses).entrySet()) {
            if (inYear(d.getKey())) {
                // Each day is rounded before summing, as the console does. Two days of 1.4 give 2,
                // not round(2.8) = 3.
                ret += Math.round(d.getValue());
            }
        }
        return ret;
    }
}
