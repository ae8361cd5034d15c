/*
 * Tests the cooling features of the analysis servlet against the shared Site fixture. The first
 * test covers a room's cooling analysis built from server inlet temperatures. The second covers a
 * per-server cooling anomaly model that flags an outlet-over-inlet rise outside its learned band.
 * The third covers fan failure prediction. Each test gets the fixture from Site.get, so what one
 * test leaves in the core stays for later tests in the run: the stored criterion, rebuilt models
 * and loaded readings. New readings reach the core through Site.load and are read back through
 * servlet ops and the REST API.
 */
package com.intel.console.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.intel.console.jobs.HealthFaultsTest.Site;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Cooling analysis and anomaly, and predictive fan failure. */
class HealthCoolingTest {

    @Test
    void coolingAnalysisOfARoomFromItsServersInletTemperatures() throws Exception {
        Site s = Site.get();
        // The criterion is sent explicitly here, so the response must echo 2 and the room keeps 2
        // for the request with -1 below.
        JsonNode a = s.call("getCoolingAnalysis", Map.of("roomId", s.room, "coolingCriterion", 2)).path("responseObj");
        // the newest inlet readings of the six servers of room A, 22 to 27 degrees
        assertEquals(6, a.path("sampleSize").asInt(), a.toString());
        // histogramSampleSize is an array indexed by whole degrees. Collecting the indexes with a
        // non-zero count gives the temperatures seen. For example, srv1's newest fixture reading
        // is 20 + 1 + 1 % 2 = 22, which sets index 22.
        List<Integer> temps = new ArrayList<>();
        for (int t = 0; t < a.path("histogramSampleSize").size(); t++) {
            if (a.path("histogramSampleSize").get(t).asInt() > 0) {
                temps.add(t);
            }
        }
        // Servers 1 to 6 each contribute one newest reading of 21 + s, so each degree from 22 to
        // 27 appears once.
        assertEquals(List.of(22, 23, 24, 25, 26, 27), temps);
        assertEquals("NORMAL", a.path("severity").asText());
        assertEquals(0, a.path("hotspots").size());
        assertEquals(2, a.path("coolingCriterion").asInt(), a.toString());
        // the criterion used is kept for the room: an analysis without one (-1) uses it again
        assertEquals(2, s.call("getCoolingAnalysis", Map.of("roomId", s.room, "coolingCriterion", -1)).path("responseObj").path("coolingCriterion").asInt());

        // the servers at one temperature in the analysed period
        JsonNode devices = s.call("getAnalysisDeviceList", Map.of("room", s.room, "timestamp", a.path("timestamp").asLong(),
                "period", a.path("period").asInt(), "temperature", 27)).path("responseObj");
        // Only srv6's newest inlet reading is 27 (20 + 6 + 1). The analysis's own timestamp and
        // period, passed back unchanged, therefore select exactly one device.
        assertEquals(1, devices.size(), devices.toString());
        // The rack and row names are those the fixture gave to room A's groups.
        assertEquals(List.of("healthsrv6", "Health Rack A", "Health Row A"), List.of(devices.get(0).path("name").asText(),
                devices.get(0).path("rack").asText(), devices.get(0).path("row").asText()));
        // A null request body is refused with the servlet's generic invalid-request message
        // instead of an analysis.
        assertEquals("request data is empty or in invalid format", s.call("getCoolingAnalysis", null).path("errorObj").path("errorMessage").asText());
    }

    @Test
    void coolingAnomalyModelFlagsAServerWhoseTemperatureRiseLeavesItsBand() throws Exception {
        Site s = Site.get();
        // srv7's model learns its 10 degree rise from inlet to outlet
        assertEquals(0, s.call("rebuildCoolingAnomalyModel", Map.of("id", s.rackB)).path("responseCode").asInt());
        // With followDcSelection false the status list is not narrowed to the dashboard's data
        // center. The fan test shows true narrowing it.
        JsonNode models = s.call("getCoolingAnomalyModelStatus", Map.of("followDcSelection", false)).path("responseObj");
        // srv7 is rack B's only server. Its fixture outlet readings (30 + 7 + i % 2) sit ten
        // degrees above its inlet readings (20 + 7 + i % 2), and that is the band its model
        // learns.
        assertEquals("AVAILABLE", HealthFaultsTest.find(models, "entityId", s.srv[7]).path("state").asText(), models.toString());
        // An id the program does not know makes the rebuild return a negative code rather than 0.
        assertTrue(s.call("rebuildCoolingAnomalyModel", Map.of("id", 999999)).path("responseCode").asInt() < 0);

        // then srv7's outlet runs 20 degrees above its inlet: the core reports a cooling anomaly
        List<String> lines = new ArrayList<>();
        // Counting i down from 4 adds the readings oldest first, 40 s ago down to 0 s. i % 2
        // alternates the inlet between 28 and 29 and the outlet between 48 and 49, so each pair
        // rises by 20, twice the learned 10.
        for (int i = 4; i >= 0; i--) {
            lines.add(Site.reading(7, "AVG_INLET_TEMP", 28 + i % 2, i * 10));
            lines.add(Site.reading(7, "AVG_OUTLET_TEMP", 48 + i % 2, i * 10));
        }
        s.load(lines);
        // The core handles the load in the background, so the status is polled until srv7 appears.
        Site.await(() -> HealthFaultsTest.find(s.call("getCoolingAnomalyStatus", Map.of("followDcSelection", false)).path("responseObj"),
                "entityId", s.srv[7]) != null);
        JsonNode anomaly = HealthFaultsTest.find(s.call("getCoolingAnomalyStatus", Map.of("followDcSelection", false)).path("responseObj"),
                "entityId", s.srv[7]);
        // tmax 29 and tmin 28 match the extremes of the new inlet readings, and dtmax and dtmin
        // are both the constant rise of 20.
        assertEquals(List.of("healthsrv7", "29", "28", "20", "20"), List.of(anomaly.path("name").asText(), anomaly.path("tmax").asText(),
                anomaly.path("tmin").asText(), anomaly.path("dtmax").asText(), anomaly.path("dtmin").asText()), anomaly.toString());
        // The REST list is per data center. srv7 sits in room B of the first data center, so that
        // list has one entry and dc2's list has none.
        JsonNode rest = Site.json(s.rest("/datacenters/" + s.dc + "/coolingAnomaly")).path("content");
        assertEquals(1, rest.size(), rest.toString());
        assertEquals(0, Site.json(s.rest("/datacenters/" + s.dc2 + "/coolingAnomaly")).path("content").size());

        // acknowledged, it leaves the list
        assertEquals(0, s.call("acknowledgeCoolingAnomaly", Map.of("id", s.srv[7])).path("responseCode").asInt());
        // After acknowledging by server id, find walks the list without a match and returns null.
        assertEquals(null, HealthFaultsTest.find(s.call("getCoolingAnomalyStatus", Map.of("followDcSelection", false)).path("responseObj"),
                "entityId", s.srv[7]));
    }

    @Test
    void fanFailureModelPredictsAFanWhoseSpeedDrops() throws Exception {
        Site s = Site.get();
        // The status is checked before any model here is rebuilt.
        assertEquals(1, s.call("getFanFailureStatus", Map.of()).path("responseObj").path("status").asInt());
        assertEquals(0, s.call("rebuildFanFailureModel", Map.of("id", s.srv[7])).path("responseCode").asInt());
        // srv2's model is rebuilt too, so srv2 is a control whose fan stays in its normal band.
        assertEquals(0, s.call("rebuildFanFailureModel", Map.of("id", s.srv[2])).path("responseCode").asInt());
        // srv7's fan falls from about 5000 rpm to 1200; srv2's keeps turning
        List<String> lines = new ArrayList<>();
        // The readings are four per server, oldest first, from 30 s ago to 0 s. srv7's FAN_1 reads
        // 1200, well below the fixture's 5000 to 5040 rpm, while srv2's 5010 lies inside that
        // range.
        for (int i = 3; i >= 0; i--) {
            lines.add(Site.reading(7, "FAN_1", 1200, i * 10));
            lines.add(Site.reading(2, "FAN_1", 5010, i * 10));
        }
        s.load(lines);
        JsonNode data = s.call("getPredictiveFanFailureData", Map.of("followDcSelection", false)).path("responseObj").path("data");
        JsonNode srv7 = HealthFaultsTest.find(data, "entityId", s.srv[7]);
        // The data text lists each flagged sensor as "name: value; ", so one sensor gives one
        // trailing "; ".
        assertEquals("FAN_1: 1200; ", srv7.path("data").asText(), data.toString());
        // fullPath joins the ancestor names from the data center down to the rack, each followed
        // by " > ".
        assertEquals("Health DC > Health Room B > Health Row B > Health Rack B > ", srv7.path("fullPath").asText());
        assertEquals(null, HealthFaultsTest.find(data, "entityId", s.srv[2]));
        // the dashboard selection narrows the list to the user's data center
        JsonNode other = s.withDashboard(s.dc2, () -> s.call("getPredictiveFanFailureData", Map.of("followDcSelection", true)));
        // withDashboard points the admin's dashboard at dc2 for the call and restores it
        // afterwards. srv7 is in the first data center, so the list followed to dc2 is empty.
        assertEquals(0, other.path("responseObj").path("data").size(), other.toString());
    }
}
