/*
 * Exercises the what-if analyses and the carbon-emission factor settings, reusing the sessions,
 * entity ids and reading helpers of SustainabilityTest. Expected values are recomputed in the test
 * from the same readings and PUE and CEF figures, then compared with the server's totals.
 * Projections are built in the background while sustainability_predict_enabled is on. Tests that
 * need a projection switch that setting on, poll through withProjection or a similar loop, and
 * restore the old value in finally. One test writes reference factor rows straight into the
 * database through ConnectionProvider.
 */
package com.intel.console.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.intel.console.TestConsole;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.database.ConnectionProvider;
import com.intel.console.server.infrastructure.ConsoleErrorCode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/** Replacement and consolidation what-if, and carbon-emission factor settings. */
class SustainabilityWhatifTest extends SustainabilityTest {

    static JsonNode cefOf(int... ids) throws Exception {
        // Sends the ids as a JSON array under id; with two ids whose configs differ, the answer is
        // missing or null.
        return ok(admin.call("SettingServlet", "loadCefConfig", obj().set("id", TestConsole.JSON.valueToTree(ids))));
    }

    /**
     * Saves one config for a single entity, wrapped in a one-element entityIds array.
     */
    static void saveCef(int id, ObjectNode cefConfig) throws Exception {
        ObjectNode request = obj();
        request.set("entityIds", TestConsole.JSON.valueToTree(new int[] { id }));
        request.set("cefConfig", cefConfig);
        ok(admin.call("SettingServlet", "saveCefConfig", request));
    }

    /** Polls an op until the projection it needs has been computed in the background (the first call starts it). */
    static JsonNode withProjection(String servlet, String op, Object request) throws Exception {
        // Tries up to 150 times, 2 seconds apart, so about five minutes. Any code other than
        // ERR_NO_PROJECTION, error or success, is returned for the caller to check.
        JsonNode r = null;
        for (int i = 0; i < 150; i++) {
            r = admin.call(servlet, op, request);
            if (r.path("responseCode").asInt() != ConsoleErrorCode.ERR_NO_PROJECTION) {
                return r;
            }
            Thread.sleep(2000);
        }
        throw new AssertionError("no projection: " + r);
    }

    /**
     * Adds an array's values as longs; an empty or missing array sums to 0.
     */
    static long sum(JsonNode array) {
        long ret = 0;
        for (JsonNode v : array) {
            ret += v.asLong();
        }
        return ret;
    }

    @Test
    void whatIfAnalysesAdjustTheProjection() throws Exception {
        // the parameters: PUE and CEF (kg/kWh) of the data center and its rooms, IT power of the last three months' days
        JsonNode p = ok(admin.call("DataAccessServlet", "getWhatifCalcParameters", obj().put("id", cdc)));
        assertEquals("1.2/1.5", p.path("minPue").asText() + "/" + p.path("maxPue").asText());
        // The minimum is 0.5 times 0.45359237, the kilograms in a pound.
        assertEquals(0.5 * 0.45359237, p.path("minCef").asDouble(), 1e-9);
        assertEquals(0.4, p.path("maxCef").asDouble(), 1e-9);
        List<Double> power = new ArrayList<>();
        // Only days from three months back up to yesterday count; today is left out.
        daily("AVG_PWR", false).forEach((day, w) -> {
            if (!day.isBefore(LocalDate.now().minusMonths(3)) && day.isBefore(LocalDate.now())) {
                power.add(w);
            }
        });
        assertEquals(Math.round(power.stream().mapToDouble(Double::doubleValue).min().getAsDouble()), p.path("minITPwr").asLong());
        assertEquals(Math.round(power.stream().mapToDouble(Double::doubleValue).max().getAsDouble()), p.path("maxITPwr").asLong());
        // The average may differ by 1 after rounding.
        assertEquals(Math.round(power.stream().mapToDouble(Double::doubleValue).average().getAsDouble()), p.path("avgITPwr").asLong(), 1);

        // With prediction off, the status is PROJECTION_DISABLED and the analysis refuses with
        // ERR_NO_PROJECTION.
        assertEquals("PROJECTION_DISABLED", ok(admin.call("AnalysisServlet", "getServerReplacementAnalysisStatus", null)).asText());
        assertEquals(ConsoleErrorCode.ERR_NO_PROJECTION, err(admin.call("AnalysisServlet", "analyzeServerReplacement", obj().put("hasAdd", true).put("addDcId", cdc)
                .put("addStartingMonth", LocalDate.now().getMonthValue()).put("addPower", 500))));
        // The old value is read first so finally can restore it; asText("0") gives 0 when it had
        // none.
        JsonNode old = ok(admin.call("SettingServlet", "getConfiguration", obj().put("name", "sustainability_predict_enabled").put("currentUser", false)));
        ok(admin.call("SettingServlet", "setConfiguration", obj().put("name", "sustainability_predict_enabled").put("value", "1").put("currentUser", false)));
        try {
            assertEquals("ENABLED", ok(admin.call("AnalysisServlet", "getServerReplacementAnalysisStatus", null)).asText());
            int month = LocalDate.now().getMonthValue();
            // the adjustment runs from today to the end of the third month after this one
            long days = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.now().plusMonths(4).withDayOfMonth(1));

            // adding a 500 W server in the data center: 24 h a day times its PUE (energy) or PUE and CEF (emission)
            JsonNode add = ok(withProjection("AnalysisServlet", "analyzeServerReplacement", obj().put("hasAdd", true).put("addDcId", cdc)
                    .put("addStartingMonth", month).put("addPower", 500))).path("stats");
            // On 10 March the window runs to 1 July, which is 113 days, so the energy delta is 113
            // * 24 * 500 * 1.5 = 2034000, with 1.5 as the data center's PUE.
            assertEquals(Math.round(days * 24 * 500 * 1.5), add.path("energyDeltaWhatif").asLong());
            assertEquals(Math.round(days * 24 * 500 * DC_MULTIPLIER), add.path("emissionDeltaWhatif").asLong());
            // The emission delta must equal the what-if monthly projections' sum minus the
            // baseline's sum.
            assertEquals(add.path("emissionDeltaWhatif").asLong(), sum(add.path("monthProjectionWhatif")) - sum(add.path("monthProjection")));

            // consolidating a server idling at 100 W in room 2 saves its energy at room 2's PUE and CEF, month by month
            JsonNode consolidate = ok(withProjection("AnalysisServlet", "analyzeServerConsolidation", obj().put("startingMonth", month)
                    .set("servers", TestConsole.JSON.valueToTree(List.of(Map.of("dcId", cdc, "roomId", croom2, "activeIdlePower", 100)))))).path("stats");
            // Removing the server saves energy, so the delta is negative, at room 2's PUE of 1.2.
            assertEquals(-Math.round(days * 24 * 100 * 1.2), consolidate.path("energyDeltaWhatif").asLong());
            long saved = 0;
            // Steps from today to the first of each next month and rounds each month's saving on
            // its own, so the total matches a month-by-month sum. From 10 March the first span is
            // 22 days.
            for (LocalDate d = LocalDate.now(); d.isBefore(LocalDate.now().plusMonths(4).withDayOfMonth(1)); d = d.plusMonths(1).withDayOfMonth(1)) {
                saved += Math.round(ChronoUnit.DAYS.between(d, d.plusMonths(1).withDayOfMonth(1)) * 24 * 100 * ROOM2_MULTIPLIER);
            }
            assertEquals(-saved, consolidate.path("emissionDeltaWhatif").asLong());

            // the data center at a fixed 800 W, PUE 1.3 and its own CEF: each projected day's emission becomes 800 W * 24 h * 1.3 * 0.4
            JsonNode calc = ok(withProjection("AnalysisServlet", "whatifCalculate", obj().put("dcId", cdc).put("effectiveMonth", month)
                    .put("pue", 1.3).put("cef", -1).put("itPwr", 800))).path("stats");
            long delta = 0;
            for (JsonNode day : rest("/datacenters/" + cdc + "/carbonEmissionProjection")) {
                // 800 * 24 * 1.3 * 0.4 = 9984 per day, and projected days below zero count as 0.
                delta += Math.round(800 * 24 * 1.3 * 0.4) - Math.max(0, day.path("value").asLong());
            }
            assertEquals(delta, calc.path("emissionDeltaWhatif").asLong());
            assertEquals(delta, sum(calc.path("monthProjectionWhatif")) - sum(calc.path("monthProjection")));

            // a data center without PUE and CEF cannot be adjusted
            assertEquals(ConsoleErrorCode.ERR_NO_CEF, err(withProjection("AnalysisServlet", "analyzeServerReplacement", obj().put("hasAdd", true).put("addDcId", dc)
                    .put("addStartingMonth", month).put("addPower", 500))));
            assertEquals(0, err(admin.call("AnalysisServlet", "whatifCalculate", null)));
        } finally {
            // Restores the setting even when an assertion above fails.
            ok(admin.call("SettingServlet", "setConfiguration", obj().put("name", "sustainability_predict_enabled")
                    .put("value", old.path("value").asText("0")).put("currentUser", false)));
        }
    }

    @Test
    void aLongerProjectionIsNotCutToAnEarlierShorterOne() throws Exception {
        JsonNode old = ok(admin.call("SettingServlet", "getConfiguration", obj().put("name", "sustainability_predict_enabled").put("currentUser", false)));
        // The property is read before the change so finally can restore it.
        String oldMonths = Configuration.getProperty("SUSTAINABILITY_PROJECTION_MONTHS");
        ok(admin.call("SettingServlet", "setConfiguration", obj().put("name", "sustainability_predict_enabled").put("value", "1").put("currentUser", false)));
        try {
            // one month ahead first, then three: the daily projection runs to the first day of the month after them
            Configuration.setProperty("SUSTAINABILITY_PROJECTION_MONTHS", "1");
            JsonNode projection = rest("/datacenters/" + cdc + "/carbonEmissionProjection");
            // The first read starts the projection and may not be an array yet, so it polls up to
            // 150 times, 2 seconds apart.
            for (int i = 0; i < 150 && !projection.isArray(); i++) {
                Thread.sleep(2000);
                projection = rest("/datacenters/" + cdc + "/carbonEmissionProjection");
            }
            // One month ahead runs the daily projection from today to the first of the month two
            // months on: 10 March to 1 May is 52 days.
            assertEquals(ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.now().plusMonths(2).withDayOfMonth(1)), projection.size());
            Configuration.setProperty("SUSTAINABILITY_PROJECTION_MONTHS", "3");
            // After raising the setting to three months, the next read must cover the longer span,
            // 113 days from 10 March, not keep the one-month projection.
            assertEquals(ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.now().plusMonths(4).withDayOfMonth(1)),
                    rest("/datacenters/" + cdc + "/carbonEmissionProjection").size());
        } finally {
            Configuration.setProperty("SUSTAINABILITY_PROJECTION_MONTHS", oldMonths);
            ok(admin.call("SettingServlet", "setConfiguration", obj().put("name", "sustainability_predict_enabled")
                    .put("value", old.path("value").asText("0")).put("currentUser", false)));
        }
    }

    @Test
    void emissionFactorsAreStoredPerEntityAndUsed() throws Exception {
        JsonNode dcCef = cefOf(cdc);
        // Mode 0 and unit 0 for the data center, with its CEF equal to cef(0.4).
        assertEquals("0/0", dcCef.path("mode").asText() + "/" + dcCef.path("unit").asText());
        assertEquals(TestConsole.JSON.valueToTree(cef(0.4)), dcCef.path("cef"));
        assertEquals(1, cefOf(croom2).path("unit").asInt());
        // different factors, or none for one of them: no single configuration
        assertTrue(cefOf(cdc, croom2).isMissingNode() || cefOf(cdc, croom2).isNull());
        assertTrue(cefOf(croom1).isMissingNode());

        // room 1 gets factors of its own, by month, which then weigh its servers' energy (at the data center's PUE)
        double[][] byMonth = new double[12][24];
        for (int m = 0; m < 12; m++) {
            java.util.Arrays.fill(byMonth[m], 0.1 + 0.05 * m);
        }
        saveCef(croom1, cefConfig(1, 0, byMonth));
        try {
            assertEquals(TestConsole.JSON.valueToTree(byMonth), cefOf(croom1).path("cef"));
            assertEquals(1, cefOf(croom1).path("mode").asInt());
            long expected = 0;
            Map<LocalDate, Double> perDay = new java.util.TreeMap<>();
            // Each day's energy from servers other than mon-c3.test is weighed by PUE 1.5 and that
            // month's factor. Values are summed per day and rounded per day, then added only for
            // days inYear accepts.
            for (Reading r : readings("ACTUAL_IT_EQPMNT_ENERGY")) {
                if (!r.address.equals("mon-c3.test")) {
                    perDay.merge(r.day(), r.value * 1.5 * byMonth[r.day().getMonthValue() - 1][0], Double::sum);
                }
            }
            for (Map.Entry<LocalDate, Double> d : perDay.entrySet()) {
                expected += inYear(d.getKey()) ? Math.round(d.getValue()) : 0;
            }
            assertEquals(expected, rest("/rooms/" + croom1 + "/carbonEmission").path("stats").path("totalAnnualEmission").asLong());
        } finally {
            // cleared (all -1): room 1 falls back to the data center's factors
            saveCef(croom1, cefConfig(0, 0, cef(-1)));
        }
        // After clearing, room 1 has no config of its own, and its annual total equals annual over
        // mon-c1.test and mon-c2.test.
        assertTrue(cefOf(croom1).isMissingNode());
        assertEquals(annual("ACTUAL_IT_EQPMNT_ENERGY", true, "mon-c1.test", "mon-c2.test"),
                rest("/rooms/" + croom1 + "/carbonEmission").path("stats").path("totalAnnualEmission").asLong());
    }

    @Test
    void referenceFactorsAreReadInLocalTime() throws Exception {
        // two reference regions (the table ships empty), with factors by UTC hour
        double[][] utc = new double[12][24];
        for (int m = 0; m < 12; m++) {
            for (int h = 0; h < 24; h++) {
                utc[m][h] = m + h / 100.0;
            }
        }
        int id;
        // RETURN_GENERATED_KEYS lets the new row's key be read back; id is the key read once after
        // both inserts.
        try (Connection conn = ConnectionProvider.getConnection();
                PreparedStatement s = conn.prepareStatement("INSERT INTO \"T_Emission_Factor_Reference\"(continent, country, area, cef) VALUES (?, ?, ?, ?)",
                        Statement.RETURN_GENERATED_KEYS)) {
            for (String area : new String[] { TAG + "-north", TAG + "-south" }) {
                s.setString(1, "Europe");
                s.setString(2, TAG);
                s.setString(3, area);
                // The whole 12 by 24 table is stored as JSON text.
                s.setString(4, TestConsole.JSON.writeValueAsString(utc));
                s.executeUpdate();
            }
            try (ResultSet keys = s.getGeneratedKeys()) {
                keys.next();
                id = keys.getInt(1);
            }
        }
        List<String> regions = new ArrayList<>();
        for (JsonNode r : ok(admin.call("SettingServlet", "loadCefRefRegion", null))) {
            // Filters to this test's country TAG, since the table may hold other rows.
            if (TAG.equals(r.path("country").asText())) {
                regions.add(r.path("continent").asText() + "/" + r.path("area").asText());
            }
        }
        assertEquals(List.of("Europe/" + TAG + "-north", "Europe/" + TAG + "-south"), regions);
        JsonNode local = ok(admin.call("SettingServlet", "loadCefRef", obj().put("id", id)));
        // The default time zone's current offset, in hours.
        int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000;
        for (int h = 0; h < 24; h++) {
            // Local hour h must read UTC hour (24 - offset + h) % 24. With offset 2, local hour 0
            // reads UTC hour 22, which is 5.22 for June.
            assertEquals(utc[5][(24 - offset + h) % 24], local.get(5).get(h).asDouble(), 1e-9);
        }
        // An unknown id returns no object.
        assertTrue(ok(admin.call("SettingServlet", "loadCefRef", obj().put("id", 987654))).isMissingNode());
    }

    @Test
    void factorSettingsAreChecked() throws Exception {
        // Each factor call with a null request is checked to give error code 0, as the null
        // whatifCalculate call did.
        assertEquals(0, err(admin.call("SettingServlet", "saveCefConfig", null)));
        assertEquals(0, err(admin.call("SettingServlet", "loadCefConfig", null)));
        assertEquals(0, err(admin.call("SettingServlet", "loadCefRef", null)));
        // guests may read the factors, not set them (the base servlet's insufficient-privilege answer)
        assertEquals(-1000, err(guest.call("SettingServlet", "saveCefConfig", obj().set("entityIds", TestConsole.JSON.valueToTree(new int[] { croom1 })))));
        // A guest can still read a data center's config, and the answer holds cef.
        assertTrue(ok(guest.call("SettingServlet", "loadCefConfig", obj().set("id", TestConsole.JSON.valueToTree(new int[] { cdc })))).has("cef"));
    }
}
