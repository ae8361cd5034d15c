/*
 * Checks that the console's dashboard figures, hotspots, rack summaries and room, row and rack
 * thermal views come from the readings of the shared site that MonitoringTest builds and loads
 * into the core. Each test calls servlet ops through the viewer, admin or tenant session, or REST
 * paths through rest(), and unwraps the answers with ok() or err(). It then flattens lists with
 * items() or picks one entry with rack(), so a whole ordered result is compared in one assertion.
 * Tests that compare against the newest readings call fresh() first. The site's ids and sessions
 * are static fields shared by every test.
 */
package com.intel.console.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.intel.console.TestConsole;
import com.intel.console.server.infrastructure.ConsoleErrorCode;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Dashboard KPIs and hotspots, and room and row thermal maps. */
class MonitoringDashboardTest extends MonitoringTest {
    /** "name=value" of each item of a list, for the items whose field names one of the site's entities */
    static List<String> items(JsonNode list, String id, String value) {
        // Builds one string per element, for every element and in the list's own order, so
        // assertions on the returned list also check ordering; e.g. a room named TAG-room1 with
        // maxTempValue 33 gives "TAG-room1=33".
        List<String> ret = new ArrayList<>();
        for (JsonNode one : list) {
            ret.add(one.path(id).asText() + "=" + one.path(value).asText());
        }
        return ret;
    }

    /**
     * Returns the first element whose field, read as an int, equals id; the field name differs by
     * op ("groupId" in getRackInfoList, "id" in getRoomRackData).
     */
    static JsonNode rack(JsonNode list, int id, String field) {
        for (JsonNode one : list) {
            if (one.path(field).asInt() == id) {
                return one;
            }
        }
        // Reached only when no element matched; the message carries the whole list.
        throw new AssertionError("no rack " + id + " in " + list);
    }

    @Test
    void dashboardKpisAreComputedFromTheSitesReadings() throws Exception {
        // Reloads the newest readings so the current figures below are computed from recent data.
        fresh();
        // The viewer session is used because it is the only session whose dashboard was set to the
        // site's data center when the site was built.
        TestConsole.Session v = viewer;
        // id 0: the dashboard's data center; now 240 + 110 + 300 + 150 W, at most 500 + 400 W (s1, s3 two days back)
        JsonNode total = ok(v.call("DataAccessServlet", "getTotalITEquipmentPower", obj().put("id", 0)));
        assertEquals(800, total.path("value").asInt());
        assertEquals(900, total.path("maxValue").asInt());
        // A rack id also works: rack A draws 240 + 110 = 350 W now, and its maximum of 500 W is
        // s1's peak two days back.
        total = ok(v.call("DataAccessServlet", "getTotalITEquipmentPower", obj().put("id", rackA)));
        assertEquals(350, total.path("value").asInt());
        assertEquals(500, total.path("maxValue").asInt());
        // getMaxInletTemp takes "entityId" rather than "id"; the data center's value, 33, is the
        // higher of its rooms' maxima (33 and 23).
        JsonNode inlet = ok(v.call("DataAccessServlet", "getMaxInletTemp", obj().put("entityId", 0)));
        assertEquals(33, inlet.path("value").asInt());
        assertEquals(List.of(TAG + "-room1=33", TAG + "-room2=23"), items(inlet.path("roomDatas"), "roomName", "maxTempValue"));
        // hotspots: inlets above the 27 degrees of max_healthy_temp (s3 at 27 is none)
        assertEquals(List.of(TAG + "-s2=31"), items(ok(v.call("DataAccessServlet", "getHotspots", obj().put("id", dc))), "name", "value"));
        // The v2 op takes no request object and still reports the same single hotspot for the
        // viewer.
        assertEquals(List.of(TAG + "-s2=31"), items(ok(v.call("DataAccessServlet", "getHotspotsv2", null)), "name", "value"));
        // For the tenant only the presence of the s2 entry is required, not the whole list.
        assertTrue(items(ok(tenant.call("TenantDataAccessServlet", "getHotspotsv2", null)), "name", "value").contains(TAG + "-s2=31"));
        // the month's peak, and the servers drawing most
        JsonNode summary = ok(v.call("DataAccessServlet", "getDataSummary", null));
        // 900 W is the same peak reported as maxValue for the data center above.
        assertEquals(900, summary.path("value").asInt());
        // Servers are listed from highest to lowest value: 500, 400, 150, 110.
        assertEquals(List.of(TAG + "-s1=500", TAG + "-s3=400", TAG + "-s4=150", TAG + "-s2=110"), items(summary.path("serverDatas"), "name", "value"));
        // The capacities are sums over the three racks: space 42 + 42 + 24 = 108 U and power 2000
        // + 1000 + 500 = 3500 W; POWER matches the 800 W total.
        assertEquals(List.of("SPACE_CAPACITY=108", "SPACE_USED=0", "POWER_CAPACITY=3500", "POWER=800"),
                items(ok(v.call("DataAccessServlet", "getAllRackInfo", null)).path("data"), "type", "value"));
        // SPACE_USED carries its amount in decimalValue, not value: the sizes of s1, s2, s3, s4,
        // the PDU and the UPS, 2 + 2 + 4 + 1 + 1 + 2 = 12 U.
        assertEquals(2 + 2 + 4 + 1 + 1 + 2, ok(v.call("DataAccessServlet", "getAllRackInfo", null)).path("data").get(1).path("decimalValue").asInt());
        JsonNode racks = ok(v.call("DataAccessServlet", "getRackInfoList", obj().put("init", true).put("powerType", 0)));
        JsonNode a = rack(racks, rackA, "groupId");
        assertEquals(350, a.path("powerUsed").asInt());
        // A fraction rather than a percentage: 350 W of rack A's 2000 W limit is 350 / 2000 =
        // 0.175.
        assertEquals(0.175, a.path("powerUtilization").asDouble(), 1e-9);
        assertEquals(4, a.path("spaceUsed").asInt());
        // s1 fills U1-U2 and s2 fills U5-U6, so the longest free run is U7-U42, 42 - 6 = 36 U.
        assertEquals(42 - 6, a.path("maxContinuousSpaceAvailable").asInt());
        // rack C (24U): the UPS at 1-2, s4 at 10, the PDU at 20 leave 11-19 as the longest free run
        assertEquals(9, rack(racks, rackC, "groupId").path("maxContinuousSpaceAvailable").asInt());

        // Readings are loaded again so they are recent for the REST checks that follow.
        fresh();
        // The REST API takes the data center's real id and reports the same 33 as the dashboard
        // op.
        assertEquals(33, rest("/datacenters/" + dc + "/maxInletTemperature").path("maxTemperature").asInt());
        // REST hotspots name the device by id, here s2 with its 31-degree inlet.
        assertEquals(List.of(s[2] + "=31"), items(rest("/datacenters/" + dc + "/hotspots").path("dataList"), "deviceId", "value"));
        // top=1 keeps just room1, the room with the higher maximum.
        assertEquals(List.of(room1 + "=33"), items(rest("/datacenters/" + dc + "/topInletTemperatureRooms?top=1").path("content"), "roomId", "maxTempValue"));
        // Starting five days back covers the two-day-old peaks of s1 and s3, and top=2 keeps only
        // those two servers.
        JsonNode top = rest("/datacenters/" + dc + "/powerDataSummary?top=2&startDateTime=" + Instant.now().minusSeconds(5 * 86400));
        assertEquals(900, top.path("peakPower").asInt());
        assertEquals(List.of(s[1] + "=500", s[3] + "=400"), items(top.path("topServerPowerDatas"), "id", "power"));
    }

    @Test
    void dashboardRequestsForOtherGroupsAreRefused() throws Exception {
        // The REST dashboard paths accept only a data center id: a rack, an unknown id and a room
        // are each answered with TARGET_NOT_EXISTED.
        assertEquals("TARGET_NOT_EXISTED", rest("/datacenters/" + rackA + "/hotspots").path("errorCode").asText());
        assertEquals("TARGET_NOT_EXISTED", rest("/datacenters/987654/maxInletTemperature").path("errorCode").asText());
        assertEquals("TARGET_NOT_EXISTED", rest("/datacenters/" + room1 + "/powerCapacity").path("errorCode").asText());
        // Without a request object both ops fail with code 0.
        assertEquals(0, err(admin.call("DataAccessServlet", "getHotspots", null)));
        assertEquals(0, err(admin.call("DataAccessServlet", "getRackInfoList", null)));
    }

    @Test
    void thermalMapsShowEachRacksReadings() throws Exception {
        fresh();
        // One entry per rack of room1, rack A then rack B, each carrying temperature, power and
        // power limit together.
        JsonNode map = ok(admin.call("DataAccessServlet", "getRoomRackData", obj().put("roomId", room1).put("dataName", "AVG_INLET_TEMP")));
        assertEquals(List.of(TAG + "-rackA=28", TAG + "-rackB=27"), items(map, "name", "temperature"));
        assertEquals(List.of(TAG + "-rackA=350", TAG + "-rackB=300"), items(map, "name", "power"));
        assertEquals(List.of(TAG + "-rackA=2000", TAG + "-rackB=1000"), items(map, "name", "powerCapacity"));
        map = ok(admin.call("DataAccessServlet", "getRoomRackData", obj().put("roomId", room1).put("dataName", "POWER_CAPACITY")));
        // Percentages are 100 × used / limit: 100 × 350 / 2000 = 17.5 for rack A and 100 × 300 /
        // 1000 = 30 for rack B.
        assertEquals(100.0 * 350 / 2000, rack(map, rackA, "id").path("powerCapPercentage").asDouble(), 1e-9);
        assertEquals(100.0 * 300 / 1000, rack(map, rackB, "id").path("powerCapPercentage").asDouble(), 1e-9);
        map = ok(admin.call("DataAccessServlet", "getRoomRackData", obj().put("roomId", room1).put("dataName", "SPACE_CAPACITY")));
        // The first entry is rack A: 4 U used of 42 gives 100 × 4 / 42 ≈ 9.52 percent.
        assertEquals(400.0 / 42, map.get(0).path("spaceCapPercentage").asDouble(), 1e-9);
        assertEquals(List.of(TAG + "-rackA=" + TAG + "-row1", TAG + "-rackB=" + TAG + "-row1"),
                items(ok(admin.call("DataAccessServlet", "getRoomRacks", obj().put("id", room1))), "name", "row"));

        // racks without a place on the room's floor are excluded until placed
        assertTrue(ok(admin.call("DataAccessServlet", "checkExcludedRoomRacks", obj().put("id", room1))).asBoolean());
        // Before any placement both racks of room1 are excluded.
        assertEquals(2, ok(admin.call("DataAccessServlet", "getExcludedRoomRacks", obj().put("id", room1))).size());
        // Gives rack A a floor position (x 2, y 3, direction 1); rack B stays unplaced.
        ok(admin.call("DcModelServlet", "saveRoomRackChangeData", obj().put("roomId", room1)
                .set("updated", TestConsole.JSON.valueToTree(List.of(Map.of("id", rackA, "x", 2, "y", 3, "dir", 1))))));
        assertEquals(List.of(TAG + "-rackB=" + rackB), items(ok(admin.call("DataAccessServlet", "getExcludedRoomRacks", obj().put("id", room1))), "name", "id"));
        JsonNode row = ok(admin.call("DataAccessServlet", "getRowRackData", obj().set("id", TestConsole.JSON.valueToTree(new int[] { 0, row1 }))));
        // gridX follows the saved x of 2 for rack A, while the unplaced rack B reports -1.
        assertEquals(List.of(TAG + "-rackA=2.0", TAG + "-rackB=-1.0"), items(row, "name", "gridX"));
        assertEquals(List.of(TAG + "-rackA=42", TAG + "-rackB=42"), items(row, "name", "capacity"));

        // front view: s1 at U1 and s2 at U5, in half-U positions; and their newest power and inlet readings
        JsonNode front = ok(admin.call("DataAccessServlet", "getRacksDeviceLocationData", obj().set("id", TestConsole.JSON.valueToTree(new int[] { 0, rackA }))));
        // loc counts half-U slots from 1: U1 gives 1 and U5 gives (5 - 1) × 2 + 1 = 9.
        assertEquals(List.of(TAG + "-s1=1", TAG + "-s2=9"), items(front.get(0).path("devices"), "name", "loc"));
        JsonNode measured = ok(admin.call("DataAccessServlet", "getRacksDeviceMeasurementData", obj().set("id", TestConsole.JSON.valueToTree(new int[] { 0, rackA }))));
        // itPower and temp are s1's and s2's newest power (240, 110) and inlet readings (24, 31).
        assertEquals(List.of(s[1] + "=240", s[2] + "=110"), items(measured.get(0).path("devices"), "id", "itPower"));
        assertEquals(List.of(s[1] + "=24", s[2] + "=31"), items(measured.get(0).path("devices"), "id", "temp"));
    }

    @Test
    void thermalMapsOfASnapshotShowRacksWithoutAHeight() throws Exception {
        // a rack made without a height (no DIMENSION), then the ?takesnapshot link that runs what the daily timer runs
        int room = LayoutRoomTest.add(admin, LayoutRoomTest.add(admin, -2, "DATACENTER", TAG + "-snapdc"), "ROOM", TAG + "-snaproom");
        int row = LayoutRoomTest.add(admin, room, "ROW", TAG + "-snaprow");
        int rack = LayoutRoomTest.add(admin, row, "RACK", TAG + "-snaprack", "gridCol", 1, "gridRow", 1);
        // The snapshot link answers with a redirect, status 302.
        assertEquals(302, admin.download(console.url("/goto/?takesnapshot")).statusCode());
        // Takes the snapshot id of the first entry in the room's snapshot list.
        int snap = ok(admin.call("DcModelServlet", "getAllSnapshots", obj().put("id", room))).path(0).path("snapshotId").asInt();

        JsonNode map = ok(admin.call("DataAccessServlet", "getRoomRackData", obj().put("roomId", room).put("dataName", "AVG_INLET_TEMP").put("snapshotId", snap)));
        // A rack without a height reports capacity 0 in the snapshot's map, and the live map and
        // row view below do the same.
        assertEquals(List.of(TAG + "-snaprack=0"), items(map, "name", "capacity"));
        map = ok(admin.call("DataAccessServlet", "getRoomRackData", obj().put("roomId", room).put("dataName", "AVG_INLET_TEMP")));
        assertEquals(List.of(TAG + "-snaprack=0"), items(map, "name", "capacity"));
        JsonNode ids = TestConsole.JSON.valueToTree(new int[] { snap, row });
        assertEquals(List.of(TAG + "-snaprack=0"), items(ok(admin.call("DataAccessServlet", "getRowRackData", obj().set("id", ids))), "name", "capacity"));
        ids = TestConsole.JSON.valueToTree(new int[] { snap, room });
        assertEquals(1, ok(admin.call("DcModelServlet", "getRoomPosition", obj().set("id", ids))).path("racks").size());
        ids = TestConsole.JSON.valueToTree(new int[] { snap, rack });
        assertEquals(1, ok(admin.call("DataAccessServlet", "getRacksDeviceLocationData", obj().set("id", ids))).size());
    }

    @Test
    void thermalMapRequestsAreChecked() throws Exception {
        // the id list is [snapshot, row] or [snapshot, rack, ...]
        assertEquals(0, err(admin.call("DataAccessServlet", "getRowRackData", obj().set("id", TestConsole.JSON.valueToTree(new int[] { 0 })))));
        assertEquals(0, err(admin.call("DataAccessServlet", "getRacksDeviceLocationData", obj().set("id", TestConsole.JSON.valueToTree(new int[] { 0 })))));
        assertEquals(0, err(admin.call("DataAccessServlet", "getRacksDeviceMeasurementData", null)));
        // An unknown dataName fails with -1.
        assertEquals(-1, err(admin.call("DataAccessServlet", "getRoomRackData", obj().put("roomId", room1).put("dataName", "NO_SUCH_DATA"))));
        // a snapshot that was never taken shows no racks
        assertEquals(0, ok(admin.call("DataAccessServlet", "getRoomRackData", obj().put("roomId", room1).put("dataName", "AVG_INLET_TEMP").put("snapshotId", 987654))).size());
        // An unknown room id fails with ERR_SDK_INVALID_ID.
        assertEquals(ConsoleErrorCode.ERR_SDK_INVALID_ID, err(admin.call("DataAccessServlet", "checkExcludedRoomRacks", obj().put("id", 987654))));
    }
}
