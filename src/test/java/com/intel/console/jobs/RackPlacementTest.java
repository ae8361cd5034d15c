package com.intel.console.jobs;

import static com.intel.console.jobs.RackViewTest.RUN;
import static com.intel.console.jobs.RackViewTest.code;
import static com.intel.console.jobs.RackViewTest.console;
import static com.intel.console.jobs.RackViewTest.device;
import static com.intel.console.jobs.RackViewTest.group;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.intel.console.TestConsole;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Server placement planning: racks with room for new servers, the CSV export and the last plan's places. */
class RackPlacementTest {
    /**
     * Strategy 0 is round robin and 1 is greedy, as the tests below use them. With continuity true
     * a server needs contiguous free units.
     */
    private static Map<String, Object> request(int group, int strategy, boolean continuity, Object... devices) {
        return Map.of("groups", List.of(group), "dataType", 2, "strategy", strategy, "continuity", continuity,
                "devices", List.of(devices));
    }

    /**
     * The model name gets the run suffix so that it matches the row keys. Size is in units and
     * deratedPwr in watts, per server.
     */
    private static Map<String, Object> model(String model, int count, int size, int deratedPwr) {
        return Map.of("model", model + "-" + RUN, "count", count, "size", size, "deratedPwr", deratedPwr);
    }

    /** The placement rows by "rack name/model". */
    private static Map<String, JsonNode> rows(JsonNode r) {
        Map<String, JsonNode> ret = new HashMap<>();
        r.path("responseObj").path("placements").forEach(p -> ret.put(p.path("rackName").asText() + "/" + p.path("model").asText(), p));
        return ret;
    }

    @Test
    void placementSpreadsNewServersOverRacksAndExportsThePlan() throws Exception {
        TestConsole c = console("rack/placement.txt");
        TestConsole.Session s = c.admin();
        int dc = group(s, "DATACENTER", 0, "pdc");
        int room = group(s, "ROOM", dc, "proom");
        int row = group(s, "ROW", room, "prow");
        group(s, "RACK", row, "p1", "space", 10, "power", 1000);
        int p2 = group(s, "RACK", row, "p2", "space", 10, "power", 1000);
        // a 4U server with 300 W derated power already sits in p2
        device(p2, "10.14.3.1", "old", "1", "4", new Property(EntityProperty.DERATED_PWR, "300"));

        // round robin over p1 (1000 W, 10U free) and p2 (700 W, 6U free): M1 to p1, p2, p1; then M2 to p2
        JsonNode r = s.call("DcModelServlet", "getServerPlacement", request(row, 0, true, model("M1", 3, 2, 200), model("M2", 1, 1, 100)));
        assertEquals(0, code(r), r.toString());
        Map<String, JsonNode> rows = rows(r);
        // The three rows are p1/M1, p2/M1 and p2/M2.
        assertEquals(3, rows.size(), r.toString());
        JsonNode p1m1 = rows.get("p1-" + RUN + "/M1-" + RUN);
        assertEquals(2, p1m1.path("count").asInt());
        // 2 servers of 2U give 4U and 2 × 200 W give 400 W. Both are 40% of p1's 10U and 1000 W.
        assertEquals(4, p1m1.path("totalSize").asInt());
        assertEquals(400, p1m1.path("totalDeratedPwr").asInt());
        assertEquals(40.0, p1m1.path("powerCapacityUtil").asDouble(), 1e-9);
        assertEquals(40.0, p1m1.path("spaceCapacityUtil").asDouble(), 1e-9);
        assertEquals("pdc-" + RUN, p1m1.path("dcName").asText());
        assertEquals("prow-" + RUN, p1m1.path("rowName").asText());
        JsonNode p2m2 = rows.get("p2-" + RUN + "/M2-" + RUN);
        assertEquals(1, rows.get("p2-" + RUN + "/M1-" + RUN).path("count").asInt());
        assertEquals(1, p2m2.path("count").asInt());
        // p2 after the plan: 400 W of 1000 W and 3U of 10U left
        assertEquals(60.0, p2m2.path("powerCapacityUtil").asDouble(), 1e-9);
        // 4U old + 2U M1 + 1U M2 = 7U of 10U, and 300 + 200 + 100 = 600 W of 1000 W.
        assertEquals(70.0, p2m2.path("spaceCapacityUtil").asDouble(), 1e-9);

        // the export hands back the download link; the download streams the session's last plan as CSV
        String url = s.call("DcModelServlet", "getServerPlacementExport", request(row, 0, true, model("M1", 3, 2, 200)))
                .path("responseObj").asText();
        assertTrue(url.contains("/DcModelServlet/getServerPlacementDownload?requestData="), url);
        // The session's own client sends the request, since the download serves that session's
        // last plan.
        HttpResponse<String> csv = s.http.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
        assertTrue(csv.headers().firstValue("Content-Type").orElse("").startsWith("text/csv"), csv.headers().toString());
        List<String> lines = csv.body().lines().collect(Collectors.toList());
        // One header line plus the three rows of the round-robin plan for M1 on p1 and p2.
        assertEquals(4, lines.size(), csv.body());
        // The file starts with a UTF-8 byte order mark before the header.
        assertTrue(lines.get(0).startsWith("\ufeffRack,dc,room,row,Device Model,Count"), lines.get(0));
        assertTrue(lines.contains("p1-" + RUN + ",pdc-" + RUN + ",proom-" + RUN + ",prow-" + RUN + ",M1-" + RUN
                + ",2,4,400,0,10,40.00,1000,40.00,0,N/A"), csv.body());

        // The places of the last plan are grouped per datacenter with its rooms.
        JsonNode last = s.call("DcModelServlet", "getLastServerPlacementInfo", null).path("responseObj");
        assertEquals(1, last.size(), last.toString());
        assertEquals(dc, last.get(0).path("dc").path("id").asInt());
        assertEquals("proom-" + RUN, last.get(0).path("rooms").get(0).path("name").asText());
    }

    @Test
    void placementRulesStrategyAndRefusals() throws Exception {
        TestConsole c = console("rack/placement.txt");
        TestConsole.Session s = c.admin();
        int dc = group(s, "DATACENTER", 0, "gdc");
        int row = group(s, "ROW", dc, "grow");
        group(s, "RACK", row, "g1", "space", 10, "power", 1000);
        int row2 = group(s, "ROW", dc, "grow2");
        int g2 = group(s, "RACK", row2, "g2", "space", 6, "power", 1000);
        // a 1U server in U3 of g2 splits its free space into runs of 2U and 3U
        device(g2, "10.14.3.2", "mid", "3", "1", new Property(EntityProperty.DERATED_PWR, "100"));
        group(s, "RACK", row, "gnopower", "space", 10, "power", 0);
        // a cabinet PDU is no rack for servers, however much room it has
        group(s, "RACK", row, "gcabinet", "space", 42, "power", 9000, "rackType", 1);

        // greedy fills the first rack before it moves on
        Map<String, JsonNode> rows = rows(s.call("DcModelServlet", "getServerPlacement", request(row, 1, false, model("G", 4, 2, 200))));
        assertEquals(1, rows.size());
        assertEquals(4, rows.get("g1-" + RUN + "/G-" + RUN).path("count").asInt());

        // a 4U server fits in g2's 5 free units only when the units need not be contiguous
        JsonNode loose = s.call("DcModelServlet", "getServerPlacement", request(row2, 1, false, model("W", 1, 4, 100)));
        // g2 has 5 free units, 2U and 3U, which is enough when they need not be contiguous.
        assertEquals(1, loose.path("responseObj").path("placements").size(), loose.toString());
        JsonNode strict = s.call("DcModelServlet", "getServerPlacement", request(row2, 1, true, model("W", 1, 4, 100)));
        assertTrue(strict.path("responseObj").path("placements").isMissingNode() || strict.path("responseObj").path("placements").isNull(), strict.toString());
        // Code 8 goes with the "no free slot" message naming the rack's full path.
        assertEquals(8, strict.path("responseObj").path("errorCode").asInt());
        assertEquals("No free slot found in /gdc-" + RUN + "/grow2-" + RUN + "/g2-" + RUN + ".", strict.path("responseObj").path("errorMsg").asText(), strict.toString());

        // too much power for any rack: no plan; "not enough power" (5) outranks "no power capacity" (1, gnopower)
        JsonNode hungry = s.call("DcModelServlet", "getServerPlacement", request(row, 0, false, model("H", 1, 1, 5000)));
        assertTrue(hungry.path("responseObj").path("placements").isMissingNode() || hungry.path("responseObj").path("placements").isNull(), hungry.toString());
        assertEquals(5, hungry.path("responseObj").path("errorCode").asInt(), hungry.toString());

        // a session that holds no plan gets the program's error for the plan's places and the download
        TestConsole.Session fresh = c.admin();
        JsonNode none = fresh.call("DcModelServlet", "getLastServerPlacementInfo", null);
        assertEquals("request data is empty or in invalid format", none.path("errorObj").path("errorMessage").asText(), none.toString());
    }
}
