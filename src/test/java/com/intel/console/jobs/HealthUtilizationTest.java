/*
 * Runs the low-utilization server analysis, waits until it reports a finished result, and checks
 * which servers it lists, their figures, the CSV export and the REST view. The second test starts
 * the same analysis over REST, then checks that a cancel with nothing running keeps the stored
 * result and its timestamp. Both tests poll getLusPattern until resultType is 0, because the start
 * call returns before the result is ready.
 */
package com.intel.console.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.intel.console.jobs.HealthFaultsTest.Site;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Low-utilization servers found from four hours of CPU utilization and power readings. */
class HealthUtilizationTest {

    @Test
    void analysisFindsTheServersThatIdleAndExportsThem() throws Exception {
        Site s = Site.get();
        // Response code 0 only shows that the start call succeeded, so the result is awaited next.
        assertEquals(0, s.call("analyzeLowUtilizationServer", Map.of()).path("responseCode").asInt());
        Site.await(() -> s.call("getLusPattern", Map.of()).path("responseObj").path("resultType").asInt() == 0);
        JsonNode lus = s.call("getLusPattern", Map.of()).path("responseObj");
        // srv1..3 run at 2-5% CPU, srv4..8 at 40-79%
        for (int i = 1; i <= 8; i++) {
            JsonNode one = HealthFaultsTest.find(lus.path("lowUtilizationServer"), "entityId", s.srv[i]);
            // Each of the eight servers must appear exactly when its index is 3 or less.
            assertEquals(i <= 3, one != null, "healthsrv" + i + " " + lus);
        }
        JsonNode srv1 = HealthFaultsTest.find(lus.path("lowUtilizationServer"), "entityId", s.srv[1]);
        // idle power 150 W is 25.2 kWh a week; utilization averages 3.5%, its 99th percentile is 5%
        assertEquals(List.of("150", "3.5", "5.0", "25", "1.5"), List.of(srv1.path("estimatedActiveIdlePower").asText(),
                srv1.path("estimatedAverageUtilization").asText(), srv1.path("estimatedDistributionUtilization").asText(),
                srv1.path("potentialEnergySave").asText(), srv1.path("effectivePue").asText()), srv1.toString());
        // The full path joins data center, room, row, rack and server with " > ".
        assertEquals("Health DC > Health Room A > Health Row A > Health Rack A > healthsrv1", srv1.path("fullPath").asText());

        // the saving counts the data center's PUE of 1.5
        String csv = s.download("/AnalysisServlet/exportLowUtilizationServers").replace("\r", "");
        // In the export, 37.50 is the 25 kWh saving times the PUE of 1.5, and utilizations carry
        // two decimals and a percent sign.
        assertTrue(csv.contains("\nhealthsrv1,Health DC > Health Room A > Health Row A > Health Rack A,3.50%,5.00%,37.50,N/A\n"), csv);
        // The export also carries a line giving when the analysis ran.
        assertTrue(csv.contains("\nAnalyzed at "), csv);

        JsonNode rest = Site.json(s.rest("/data/lowUtilizationServers")).path("lowUtilizationServers");
        JsonNode r1 = HealthFaultsTest.find(rest, "entityId", s.srv[1]);
        assertEquals(List.of("3.50%", "5.00%"), List.of(r1.path("estimatedAverageUtilization").asText(),
                r1.path("estimatedDistributionUtilization").asText()), rest.toString());
        // srv4 runs at 40% or more, so it is absent from the REST list as well.
        assertEquals(null, HealthFaultsTest.find(rest, "entityId", s.srv[4]));
    }

    @Test
    void analysisRunsFromRestAndACancelWithoutARunChangesNothing() throws Exception {
        Site s = Site.get();
        assertEquals(200, s.restPost("/data/lowUtilizationServers/analyze", "").getStatus());
        Site.await(() -> s.call("getLusPattern", Map.of()).path("responseObj").path("resultType").asInt() == 0);
        // Starting over REST is logged under the same action name as the servlet call.
        assertTrue(Files.readString(s.console.home.resolve("logs/action.log")).contains("action=analyzeLowUtilizationServer"));
        JsonNode before = s.call("getLusPattern", Map.of()).path("responseObj");
        // Only names starting with healthsrv are counted, so other servers in the result don't
        // change the figure.
        assertEquals(3, before.path("lowUtilizationServer").findValues("name").stream().filter(n -> n.asText().startsWith("healthsrv")).count());
        // nothing runs, so there is nothing to cancel: the last results stay
        assertEquals(0, s.call("cancelTask", Map.of()).path("responseCode").asInt());
        JsonNode after = s.call("getLusPattern", Map.of()).path("responseObj");
        // An unchanged timestamp shows no new run replaced the result.
        assertEquals(List.of(0, before.path("timestamp").asText()), List.of(after.path("resultType").asInt(), after.path("timestamp").asText()));
    }
}
