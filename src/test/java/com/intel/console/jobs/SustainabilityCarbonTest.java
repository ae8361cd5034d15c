/*
 * Checks the console's carbon-emission, renewable-ratio and energy-comparison answers against
 * totals that SustainabilityTest computes independently from carbon.txt with annual() and
 * readings(). Each test queries the shared site built in carbonSite through servlet calls or REST
 * paths, so expected values follow from its PUE and CEF settings: 0.6 g/Wh for c1 and c2, about
 * 0.27216 for c3 in room 2. The carbon year begins at startDay(), set by the base class before any
 * test. The February test changes ce_starting_date and puts startDay() back in a finally block, so
 * later tests in the class still see that year. Groups made here go under parent -2 and hold
 * chosen servers.
 */
package com.intel.console.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.intel.console.TestConsole;
import com.intel.console.server.infrastructure.ConsoleErrorCode;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Energy comparison, and carbon and renewable reporting. */
class SustainabilityCarbonTest extends SustainabilityTest {
    /**
     * Adds up every element with asLong; an empty array gives 0. Used to check that the month
     * emissions add up to the annual total.
     */
    static long sum(JsonNode array) {
        long ret = 0;
        for (JsonNode v : array) {
            ret += v.asLong();
        }
        return ret;
    }

    /**
     * Returns the first element whose entityId matches, searching in order. If there is none it
     * throws AssertionError with the whole list, so a missing entity fails the test and shows the
     * response.
     */
    static JsonNode named(JsonNode list, int id) {
        for (JsonNode one : list) {
            if (one.path("entityId").asInt() == id) {
                return one;
            }
        }
        throw new AssertionError("no entity " + id + " in " + list);
    }

    @Test
    void carbonReportsAreTheEmissionsOfTheReadEnergy() throws Exception {
        // each day's IT energy times the PUE and CEF of the server's room (else its data center)
        long total = annual("ACTUAL_IT_EQPMNT_ENERGY", true);
        // The same readings without the PUE×CEF multiplier, so total/energy is the carbon usage
        // effectiveness: 0.6 if only c1 and c2 read energy, lower as c3's share grows.
        long energy = annual("ACTUAL_IT_EQPMNT_ENERGY", false);
        JsonNode stats = ok(admin.call("DataAccessServlet", "getAnnualCarbonEmissionStats", obj().put("id", cdc)));
        assertEquals(total, stats.path("stats").path("totalAnnualEmission").asLong());
        assertEquals((double) total / energy, stats.path("cue").asDouble(), 1e-7);
        // startingDate must be the startDay() the base class set before all tests.
        assertEquals(startDay().toString(), stats.path("stats").path("startingDate").asText());
        assertTrue(stats.path("hasCef").asBoolean() && stats.path("hasValidData").asBoolean());

        JsonNode overview = ok(admin.call("DataAccessServlet", "getSustainabilityOverviewData", obj().put("id", cdc)));
        JsonNode months = overview.path("stats").path("monthEmission");
        // The month buckets must split the annual total without loss.
        assertEquals(total, sum(months));
        // The last annualEmission entry is the running total of the current year.
        assertEquals(total, overview.path("stats").path("annualEmission").get(months.size() - 1).asLong());
        // rooms, the larger emitter first
        assertEquals(List.of(croom1 + "=" + annual("ACTUAL_IT_EQPMNT_ENERGY", true, "mon-c1.test", "mon-c2.test"),
                croom2 + "=" + annual("ACTUAL_IT_EQPMNT_ENERGY", true, "mon-c3.test")), MonitoringDashboardTest.items(overview.path("subStats"), "entityId", "totalAnnualEmission"));
        // a fifth of each day's energy is renewable, 30% of it is spent idle
        assertEquals(0.2, overview.path("annualRenewableEnergyRatio").asDouble(), 1e-9);
        // 70000 is the 0.7 non-idle share on the same ×100000 scale that turns the 0.2 renewable
        // share into 20000 in the energy-comparison test; the delta of 1 absorbs rounding.
        assertEquals(70000, overview.path("energyEfficiency").asLong(), 1);
        assertEquals(70000, overview.path("emissionEfficiency").asLong(), 1);
        // Compares a ratio, so it holds whatever the absolute amounts: 0.3/0.7 ≈ 0.4286 to within
        // 1e-4.
        assertEquals(0.3 / 0.7, overview.path("idleEnergy").asDouble() / overview.path("workloadEnergy").asDouble(), 1e-4);
        // JsonNode equality is by content, so the trending call must return exactly the overview's
        // month array.
        assertEquals(months, ok(admin.call("DataAccessServlet", "getAnnualCarbonEmissionTrending", obj().put("id", cdc))).path("stats").path("monthEmission"));
        assertEquals(0.2, ok(admin.call("DataAccessServlet", "getAnnualRenewableRatio", obj().put("id", cdc))).asDouble(), 1e-9);

        // rack 1's month: its total energy is its IT energy at the data center's PUE, the rest of it is cooling
        JsonNode metrics = ok(admin.call("DataAccessServlet", "getTrendingMetricsData", obj().put("entityId", crack1).put("timeType", "1month").put("timePage", 1)));
        // The three energyCost entries are read by position as IT, cooling and total, as the
        // asserts below show.
        long it = metrics.path("energyCost").get(0).path("value").asLong(), cooling = metrics.path("energyCost").get(1).path("value").asLong();
        long all = metrics.path("energyCost").get(2).path("value").asLong();
        assertTrue(it > 0, metrics.toString());
        // Room 1 has no PUE of its own, so the data center's 1.5 applies: IT 1000 Wh gives 1500
        // total and 500 cooling.
        assertEquals(1.5 * it, all, 1);
        assertEquals(all - it, cooling);
        assertEquals(70000, metrics.path("itEfficiency").get(2).path("energy").asLong(), 1);
        // The logical group holds c1 from room 1 and c3 from room 2, so its emission mixes both
        // multipliers.
        int lg = ok(admin.call("DcModelServlet", "addGroup", obj().put("type", "LOGICAL_GROUP").put("name", TAG + "-lg").put("parentId", -2))).path("id").asInt();
        ok(admin.call("DcModelServlet", "associateGroup", obj().put("type", "LOGICAL_GROUP").put("parentId", lg).set("entities", TestConsole.JSON.valueToTree(new int[] { c[1], c[3] }))));
        // Each REST path maps to the annual emission of the servers under it: room 2 and rack 2
        // hold only c3, row 1 holds c1 and c2.
        Map<String, Long> rest = Map.of("/datacenters/" + cdc, total, "/rooms/" + croom2, annual("ACTUAL_IT_EQPMNT_ENERGY", true, "mon-c3.test"),
                "/rows/" + crow1, annual("ACTUAL_IT_EQPMNT_ENERGY", true, "mon-c1.test", "mon-c2.test"),
                "/racks/" + crack2, annual("ACTUAL_IT_EQPMNT_ENERGY", true, "mon-c3.test"), "/devices/" + c[1], annual("ACTUAL_IT_EQPMNT_ENERGY", true, "mon-c1.test"),
                "/groups/" + lg, annual("ACTUAL_IT_EQPMNT_ENERGY", true, "mon-c1.test", "mon-c3.test"));
        for (Map.Entry<String, Long> one : rest.entrySet()) {
            // The key is the failure message, naming the path that disagreed.
            assertEquals(one.getValue(), rest(one.getKey() + "/carbonEmission").path("stats").path("totalAnnualEmission").asLong(), one.getKey());
        }
        // The REST ratio comes back as text with four decimals, so 0.2 reads "0.2000".
        assertEquals("0.2000", rest("/datacenters/" + cdc + "/annualRenewableEnergyRatio").path("annualRenewableEnergyRatio").asText());
        assertEquals("0.2000", rest("/groups/" + lg + "/annualRenewableEnergyRatio").path("annualRenewableEnergyRatio").asText());
    }

    @Test
    void aYearSetToBeginOnTheTwentyNinthOfFebruaryBeginsOnTheMonthsLastDay() throws Exception {
        // in a year without 29 February, the carbon-emission year begins on the 28th
        LocalDate start = LocalDate.of(2024, 2, 29).withYear(LocalDate.now().getYear());
        // A start that is today or later has not begun yet, so the year in force began a year
        // earlier.
        if (!start.isBefore(LocalDate.now())) {
            start = start.minusYears(1);
        }
        ok(admin.call("SettingServlet", "setConfiguration", obj().put("name", "ce_starting_date").put("value", "2024-02-29").put("currentUser", false)));
        // The finally block restores startDay() even when the assert fails, keeping the other
        // tests' year intact.
        try {
            JsonNode stats = ok(admin.call("DataAccessServlet", "getAnnualCarbonEmissionStats", obj().put("id", cdc)));
            assertEquals(start.toString(), stats.path("stats").path("startingDate").asText());
        } finally {
            ok(admin.call("SettingServlet", "setConfiguration", obj().put("name", "ce_starting_date").put("value", startDay().toString()).put("currentUser", false)));
        }
    }

    @Test
    void energyComparisonCountsTheServersOfALogicalGroup() throws Exception {
        // the shared site's logical group of s1 and s3, over the hour up to the last whole minute: one after the servers came
        Thread.sleep(Math.max(0, loaded / 60000 * 60000 + 60000 - System.currentTimeMillis()));
        ok(admin.call("DataAccessServlet", "addSelectedEntity", obj().set("datas", TestConsole.JSON.valueToTree(List.of(Map.of("entityId", group, "timeRange", "1hour"))))));
        JsonNode energy = ok(admin.call("DataAccessServlet", "getSelectedEntityEnergy", obj().put("timeType", "1hour").put("refresh", true)));
        // serverCount counts the group's two servers.
        assertEquals(2, named(energy, group).path("serverCount").asInt(), energy.toString());
    }

    @Test
    void carbonRequestsForWrongEntitiesAreRefused() throws Exception {
        // An id of the wrong kind for the path segment is refused: a room id under /datacenters, a
        // device id under /racks.
        assertEquals("TARGET_NOT_EXISTED", rest("/datacenters/" + croom1 + "/carbonEmission").path("errorCode").asText());
        assertEquals("TARGET_NOT_EXISTED", rest("/racks/" + c[1] + "/carbonEmission").path("errorCode").asText());
        assertEquals("TARGET_NOT_EXISTED", rest("/datacenters/" + crack1 + "/annualRenewableEnergyRatio").path("errorCode").asText());
        // A call without parameters answers -1.
        assertEquals(-1, err(admin.call("DataAccessServlet", "getSustainabilityOverviewData", null)));
        assertEquals(ConsoleErrorCode.ERR_SDK_INVALID_ID, err(admin.call("DataAccessServlet", "getAnnualCarbonEmissionStats", obj().put("id", 987654))));
        // no projection while projections are off (the default)
        assertEquals("ERR_NO_CARBON_EMISSION_PROJECTION_DATA", rest("/datacenters/" + cdc + "/carbonEmissionProjection").path("errorCode").asText());
    }

    @Test
    void energyComparisonComparesTheSelectedEntities() throws Exception {
        // The selection and export calls below all run in the analyst session.
        TestConsole.Session a = analyst;
        // 987654 names no entity; it is added but must be left out of the listing.
        ok(a.call("DataAccessServlet", "addSelectedEntity", obj().set("datas", TestConsole.JSON.valueToTree(List.of(
                Map.of("entityId", cdc, "timeRange", "1month"), Map.of("entityId", c[3], "timeRange", "1week"), Map.of("entityId", 987654, "timeRange", "1day"))))));
        // an entity that is gone is left out
        assertEquals(List.of(TAG + "-cdc=1month", TAG + "-c3=1week"),
                MonitoringDashboardTest.items(ok(a.call("DataAccessServlet", "getSelectedEntitySortedByTime", null)), "entityName", "timeRange"));
        JsonNode energy = ok(a.call("DataAccessServlet", "getSelectedEntityEnergy", obj().put("timeType", "1month").put("refresh", true)));
        JsonNode dcData = named(energy, cdc), c3 = named(energy, c[3]);
        // The 0.2 renewable share on the ×100000 scale.
        assertEquals(20000, dcData.path("renewableEnergyPercentage").asLong(), 1);
        assertEquals(70000, dcData.path("itEnergyEfficiency").asLong(), 1);
        // c3's week ends where its data ends: at the last whole 6 hours before its newest reading
        List<Reading> c3Energy = new ArrayList<>();
        for (Reading r : readings("ACTUAL_IT_EQPMNT_ENERGY")) {
            if (r.address.equals("mon-c3.test")) {
                c3Energy.add(r);
            }
        }
        // 21600000 ms is 6 hours: c3's newest reading time is floored to a 6-hour boundary, so a
        // newest reading at 13:20 gives an end of 12:00.
        long end = c3Energy.stream().mapToLong(r -> r.time).max().getAsLong() / 21600000L * 21600000L;
        // The current hour floored, minus seven days of 86400000 ms.
        long begin = System.currentTimeMillis() / 3600000L * 3600000L - 7 * 86400000L;
        // Sums c3's readings in [begin, end) and rounds once.
        long expected = Math.round(c3Energy.stream().filter(r -> r.time >= begin && r.time < end).mapToDouble(r -> r.value).sum());
        assertEquals(expected, c3.path("totalItEnergy").asLong());
        // Total energy is IT energy at room 2's PUE of 1.2.
        assertEquals(Math.round(expected * 1.2), c3.path("totalEnergy").asLong(), 1);
        assertEquals(120000, c3.path("powerUsageEffectiveness").asLong(), 1);
        // c3 uses room 2's PUE×CEF in kg per kWh, about 0.27216, so about 27216 on the ×100000
        // scale; the delta is 2.
        assertEquals(ROOM2_MULTIPLIER * 100000, c3.path("carbonUsageEffectiveness").asLong(), 2);
        assertEquals(1, c3.path("serverCount").asInt());
        String csv = file(a, "DataAccessServlet", "exportEnergyComparisonData", null);
        assertTrue(csv.contains(TAG + "-cdc In the Month," + TAG + "-c3 In the Week"), csv);
        // The server-count row has one column for each selected entity, in selection order: 0
        // under the data center, 1 under c3.
        assertTrue(csv.contains("Compute Node #,0,1"), csv);

        // A selection is removed by both its entityId and its timeRange.
        ok(a.call("DataAccessServlet", "removeSelectedEntity", obj().put("entityId", c[3]).put("timeRange", "1week")));
        assertEquals(List.of(TAG + "-cdc=1month"), MonitoringDashboardTest.items(ok(a.call("DataAccessServlet", "getSelectedEntitySortedByTime", null)), "entityName", "timeRange"));
        assertEquals(1, ok(a.call("DataAccessServlet", "getSelectedEntityEnergy", obj().put("timeType", "1month").put("refresh", true))).size());
        // Adding or removing without parameters answers ERR_UNKNOWN.
        assertEquals(ConsoleErrorCode.ERR_UNKNOWN, err(a.call("DataAccessServlet", "addSelectedEntity", null)));
        assertEquals(ConsoleErrorCode.ERR_UNKNOWN, err(a.call("DataAccessServlet", "removeSelectedEntity", null)));
        assertFalse(file(a, "DataAccessServlet", "exportEnergyComparisonData", null).contains(TAG + "-c3"));
    }

    @Test
    void aDaysEmissionCountsInTheMonthOfThatDay() throws Exception {
        // a group's emission read on the first day of yesterday's month (in the year) lands in that month
        LocalDate first = LocalDate.now().minusDays(1).withDayOfMonth(1);
        int g = ok(admin.call("DcModelServlet", "addGroup", obj().put("type", "LOGICAL_GROUP").put("name", TAG + "-month").put("parentId", -2))).path("id").asInt();
        // The reading is placed at local noon on that day.
        ImportDiscoveryTest.load(console, "{\"entity\":" + g + ",\"type\":\"CARBON_EMISSION\",\"value\":42,\"time\":"
                + first.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() + "}");
        JsonNode months = ok(admin.call("DataAccessServlet", "getAnnualCarbonEmissionTrending", obj().put("id", g))).path("stats").path("monthEmission");
        // The bucket index is the number of months from the start's month to the reading's month:
        // a start on 2 March and a reading on 1 April give index 1.
        assertEquals(42, months.get((int) ChronoUnit.MONTHS.between(startDay().withDayOfMonth(1), first)).asLong(), months.toString());
    }
}
