/*
 * Exercises the room floor plan calls of DcModelServlet against a running test console, using an
 * admin session. Each test builds its own data center, room, row and three racks through Room and
 * add, under a name made unique with System.nanoTime. Responses are checked through ok. The
 * helpers racks, shadows and image turn the plan, the shadow list and the raw background image
 * into strings or bytes that the tests compare whole. The third test changes the live floor after
 * a snapshot, then checks that reads given the snapshot id still return the earlier state, while
 * id 0 returns the current one.
 */
package com.intel.console.jobs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.intel.console.TestConsole;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/** Room floor plan (rack positions, grid mapping, background image, shadows, rack links); layout snapshots. */
class LayoutRoomTest {
    /** A 1x1 PNG. */
    static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    /** A room with a row of two racks and a cabinet PDU rack, made as the UI makes them. */
    static class Room {
        /**
         * Ids returned by addGroup for each created object; every later call refers to the objects
         * by these ids.
         */
        int dc, room, row, rack1, rack2, pdu;

        /**
         * Creation runs top down, since each add needs its parent's id from the step before.
         */
        Room(TestConsole.Session s, String name) throws Exception {
            dc = add(s, -2, "DATACENTER", name);
            room = add(s, dc, "ROOM", name + " room");
            // rowOrientation 1 comes back from getRoomPosition as the row's orientation, which the
            // first test checks.
            row = add(s, room, "ROW", name + " row", "rowOrientation", 1);
            rack1 = add(s, row, "RACK", name + " rack 1", "gridCol", 3, "gridRow", 4, "space", 42);
            // Rack 2 differs from rack 1 in size (48) and rackDir 2, so the expected plan strings
            // can tell them apart.
            rack2 = add(s, row, "RACK", name + " rack 2", "gridCol", 5, "gridRow", 4, "space", 48, "rackDir", 2);
            // rackType 1 sets this rack apart: processCabinetPDUMapping accepts it as pduId, while
            // the second test shows rack 2 refused.
            pdu = add(s, row, "RACK", name + " pdu", "gridCol", 6, "gridRow", 4, "rackType", 1, "space", 42);
        }
    }

    /**
     * Sends addGroup and returns the new object's id. The array more holds extra fields as
     * alternating names and values, so ("gridCol", 3, "gridRow", 4) adds two fields. An odd-length
     * more throws ArrayIndexOutOfBoundsException on the missing value.
     */
    static int add(TestConsole.Session s, int parent, String type, String name, Object... more) throws Exception {
        // Copied into a HashMap because Map.of is immutable and the loop below adds to it.
        Map<String, Object> m = new HashMap<>(Map.of("parentId", parent, "type", type, "name", name));
        for (int i = 0; i < more.length; i += 2) {
            m.put((String) more[i], more[i + 1]);
        }
        // A non-zero responseCode fails the test with the whole response as the message, so a
        // failed add never yields an id.
        JsonNode r = s.call("DcModelServlet", "addGroup", m);
        assertEquals(0, r.path("responseCode").asInt(), r.toString());
        return r.path("responseObj").path("id").asInt();
    }

    /**
     * Fails on a non-zero responseCode, else returns responseObj, which is a missing node when the
     * call sent no object back.
     */
    static JsonNode ok(JsonNode r) {
        assertEquals(0, r.path("responseCode").asInt(), r.toString());
        return r.path("responseObj");
    }

    /** Racks of getRoomPosition as "name x,y dir size row connections", by id. */
    static Map<Integer, String> racks(TestConsole.Session s, int snapshot, int room) throws Exception {
        // A TreeMap keyed by id keeps the racks in id order, so a failing comparison prints them
        // in creation order.
        Map<Integer, String> ret = new TreeMap<>();
        // The id list is [snapshot, room]; the second test shows that a one-element list is
        // refused.
        for (JsonNode r : ok(s.call("DcModelServlet", "getRoomPosition", Map.of("id", List.of(snapshot, room)))).path("racks")) {
            // connections is appended as JSON text, such as [] or [17], so links are part of each
            // rack's string.
            ret.put(r.path("id").asInt(), r.path("name").asText() + " " + r.path("x").asInt() + "," + r.path("y").asInt() + " " + r.path("dir").asInt()
                    + " " + r.path("size").asInt() + " " + r.path("rowId").asInt() + " " + r.path("connections"));
        }
        return ret;
    }

    /**
     * Returns each shadow as "name:desc:grids", with grids as JSON, in the order the servlet lists
     * them.
     */
    static List<String> shadows(TestConsole.Session s, int snapshot, int room) throws Exception {
        List<String> ret = new ArrayList<>();
        for (JsonNode sh : ok(s.call("DcModelServlet", "getRoomShadow", Map.of("id", List.of(snapshot, room))))) {
            ret.add(sh.path("name").asText() + ":" + sh.path("desc").asText() + ":" + sh.path("grids"));
        }
        return ret;
    }

    /**
     * Fetches the background image over plain HTTP rather than through the session's call, because
     * the answer is image bytes, not JSON.
     */
    static HttpResponse<byte[]> image(TestConsole console, TestConsole.Session s, int snapshot, int room) throws Exception {
        // The servlet reads a form field requestData holding the JSON envelope with the session's
        // anti-CSRF id. URL-encoding keeps the braces and quotes intact in the form body.
        String body = "requestData=" + URLEncoder.encode("{\"antiCSRFId\":\"" + s.csrf + "\",\"requestObj\":{\"id\":[" + snapshot + "," + room + "]}}",
                StandardCharsets.UTF_8);
        return s.http.send(HttpRequest.newBuilder(URI.create(console.url("/DcModelServlet/getRoomBKImg")))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
    }

    @Test
    void floorPlanKeepsRackPositionsMappingImageShadowsAndLinks() throws Exception {
        TestConsole console = TestConsole.get();
        TestConsole.Session s = console.admin();
        // The unique name lets names and paths be asserted exactly.
        String n = "Floor" + System.nanoTime();
        Room r = new Room(s, n);
        String path = n + "/" + n + " room/" + n + " row";
        // Each expected string reads name, x,y, dir, size, row id, connections. Rack 1 is at cell
        // 3,4 with dir 0, since no rackDir was given, size 42 and no links.
        assertEquals(Map.of(r.rack1, n + " rack 1 3,4 0 42 " + r.row + " []", r.rack2, n + " rack 2 5,4 2 48 " + r.row + " []",
                r.pdu, n + " pdu 6,4 0 42 " + r.row + " []"), racks(s, 0, r.room));
        JsonNode plan = ok(s.call("DcModelServlet", "getRoomPosition", Map.of("id", List.of(0, r.room))));
        // The path joins data center, room and row names with slashes; only the first rack's path
        // is checked.
        assertEquals(path, plan.path("racks").path(0).path("path").asText());
        assertEquals("[{\"id\":" + r.row + ",\"orientation\":1}]", plan.path("rows").toString());

        // moving one rack and taking another off the floor
        ok(s.call("DcModelServlet", "saveRoomRackChangeData", Map.of("roomId", r.room,
                "updated", List.of(Map.of("id", r.rack1, "x", 7, "y", 8, "dir", 3)), "deleted", List.of(Map.of("id", r.rack2)))));
        // linking the cabinet PDU to rack 1 shows on both, in the plan and in the rack links
        ok(s.call("DcModelServlet", "processCabinetPDUMapping", Map.of("op", 0, "pduId", r.pdu, "rackIds", List.of(r.rack1))));
        // Rack 1 now sits at 7,8 facing 3 and links to the PDU. Rack 2, taken off the floor, keeps
        // its size and row but comes back at -1,-1 with dir 1. The PDU lists rack 1, so the link
        // shows from both ends.
        assertEquals(Map.of(r.rack1, n + " rack 1 7,8 3 42 " + r.row + " [" + r.pdu + "]", r.rack2, n + " rack 2 -1,-1 1 48 " + r.row + " []",
                r.pdu, n + " pdu 6,4 0 42 " + r.row + " [" + r.rack1 + "]"), racks(s, 0, r.room));
        // getRackConnections takes a plain id list with no snapshot id; rack 2 comes back with an
        // empty list.
        Map<Integer, String> links = new TreeMap<>();
        for (JsonNode l : ok(s.call("DcModelServlet", "getRackConnections", Map.of("id", List.of(r.rack1, r.rack2, r.pdu))))) {
            links.put(l.path("id").asInt(), l.path("connections").toString());
        }
        assertEquals(Map.of(r.rack1, "[" + r.pdu + "]", r.rack2, "[]", r.pdu, "[" + r.rack1 + "]"), links);

        // the user's last view of the room
        ok(s.call("SettingServlet", "setConfigurations", Map.of("currentUser", true,
                "datas", List.of(Map.of("name", "room_" + r.room + "_view_data", "value", "12.5;NaN;2")))));
        // The stored view value is "centerX;centerY;zoom": 12.5 stays, NaN comes back as 0.0 and 2
        // as 2.0.
        plan = ok(s.call("DcModelServlet", "getRoomPosition", Map.of("id", List.of(0, r.room))));
        assertEquals("12.5 0.0 2.0", plan.path("latestViewCenterX").asDouble() + " " + plan.path("latestViewCenterY").asDouble() + " "
                + plan.path("latestViewZoom").asDouble());

        // grid mapping: the default maps pixel (50, 9950) to cell (1, 1), 100 pixels a cell
        JsonNode bg = ok(s.call("DcModelServlet", "getBackground", Map.of("roomId", r.room, "snapshotId", 0)));
        // h00 and h02 turn a pixel x into a grid column, and h11 and h12 turn a pixel y into a
        // row. Column = 0.01 * 50 + 0.5 = 1 and row = -0.01 * 9950 + 100.5 = 1, so pixel (50,
        // 9950) lands on cell (1, 1).
        assertEquals("0.01 0.5 -0.01 100.5", round(bg, "h00") + " " + round(bg, "h02") + " " + round(bg, "h11") + " " + round(bg, "h12"));
        // two new points: 250 pixels for 3 cells across, 300 pixels for 3 cells up
        assertTrue(ok(s.call("DcModelServlet", "setRoomMappingPos", Map.of("roomId", r.room, "setPoint", 2, "x2", 300, "y2", 9950, "a2", 4, "b2", 1)))
                .isMissingNode());
        // Point 3 keeps column 1 but is 300 pixels higher for 3 more rows, so the y scale stays at
        // -0.01 and the offset at 100.5.
        ok(s.call("DcModelServlet", "setRoomMappingPos", Map.of("roomId", r.room, "setPoint", 3, "x3", 50, "y3", 9650, "a3", 1, "b3", 4)));
        // Point 2 spans 250 pixels for 3 columns, so h00 = 3 / 250 = 0.012, and h02 = 1 - 0.012 *
        // 50 = 0.4 keeps pixel 50 on column 1.
        bg = ok(s.call("DcModelServlet", "getBackground", Map.of("roomId", r.room, "snapshotId", 0)));
        // The inverse follows: r00 = 1 / 0.012 ≈ 83.333, r02 = -0.4 / 0.012 ≈ -33.333, r11 = 1 /
        // -0.01 = -100 and r12 = 100.5 * 100 = 10050. Column 1 therefore maps back to 83.333 -
        // 33.333 = 50 pixels.
        assertEquals("0.012 0.4 -0.01 100.5", round(bg, "h00") + " " + round(bg, "h02") + " " + round(bg, "h11") + " " + round(bg, "h12"));
        // and back: the inverse maps cells to pixels
        assertEquals("83.333 -33.333 -100.0 10050.0", round(bg, "r00") + " " + round(bg, "r02") + " " + round(bg, "r11") + " " + round(bg, "r12"));

        // background image and its placement
        ok(s.upload("DcModelServlet", "setRoomBKImg", Map.of("id", r.room), "floor.png", PNG));
        // Snapshot id 0 reads the live floor.
        HttpResponse<byte[]> img = image(console, s, 0, r.room);
        assertEquals("image/png", img.headers().firstValue("Content-Type").orElse(""));
        // The bytes come back exactly as uploaded.
        assertArrayEquals(PNG, img.body());
        // The placement is four pixel edges, returned by getRoomBKImgPos as stored.
        ok(s.call("DcModelServlet", "setRoomBKImgPos", Map.of("roomId", r.room, "bkLeft", 10, "bkTop", 20, "bkRight", 510, "bkBottom", 620)));
        JsonNode pos = ok(s.call("DcModelServlet", "getRoomBKImgPos", Map.of("id", List.of(0, r.room))));
        assertEquals("10 20 510 620", pos.path("bkLeft").asInt() + " " + pos.path("bkTop").asInt() + " " + pos.path("bkRight").asInt() + " "
                + pos.path("bkBottom").asInt());
        ok(s.call("DcModelServlet", "removeRoomBKImg", Map.of("id", r.room)));
        // After removal the image call still answers, but with an empty body.
        assertEquals(0, image(console, s, 0, r.room).body().length);

        // shadows: non-IT objects on the floor
        int pillar = ok(s.call("DcModelServlet", "addRoomShadow", Map.of("roomId", r.room, "name", "pillar", "desc", "concrete",
                "grids", List.of(Map.of("x", 1, "y", 1), Map.of("x", 1, "y", 2))))).path("id").asInt();
        // CRAC has an empty desc, which shadows prints as two colons in a row.
        int crac = ok(s.call("DcModelServlet", "addRoomShadow", Map.of("roomId", r.room, "name", "CRAC", "desc", "",
                "grids", List.of(Map.of("x", 9, "y", 9))))).path("id").asInt();
        // Grid coordinates are sent as ints but come back as doubles, such as 1.0.
        assertEquals(List.of("pillar:concrete:[{\"x\":1.0,\"y\":1.0},{\"x\":1.0,\"y\":2.0}]", "CRAC::[{\"x\":9.0,\"y\":9.0}]"), shadows(s, 0, r.room));
        // The update replaces name, desc and the whole grid list in one call.
        ok(s.call("DcModelServlet", "updateRoomShadow", Map.of("shadowId", crac, "roomId", r.room, "name", "CRAC 2", "desc", "moved",
                "grids", List.of(Map.of("x", 8, "y", 9), Map.of("x", 9, "y", 9)))));
        ok(s.call("DcModelServlet", "delRoomShadow", Map.of("id", pillar)));
        // Only the updated CRAC remains once the pillar is deleted by its id.
        assertEquals(List.of("CRAC 2:moved:[{\"x\":8.0,\"y\":9.0},{\"x\":9.0,\"y\":9.0}]"), shadows(s, 0, r.room));
    }

    /**
     * Rounds to three decimals for comparison, so 83.33333 becomes 83.333; whole values print with
     * a trailing .0, as in -100.0.
     */
    static String round(JsonNode n, String field) {
        return String.valueOf(Math.round(n.path(field).asDouble() * 1000) / 1000.0);
    }

    @Test
    void floorPlanRefusesBadPointsAndRequests() throws Exception {
        TestConsole console = TestConsole.get();
        TestConsole.Session s = console.admin();
        // A fresh room whose default mapping puts cell (1, 1) at pixel (50, 9950), as in the first
        // test.
        Room r = new Room(s, "Bad" + System.nanoTime());
        // Point 2 must share point 1's grid row, and b2 = 2 is not row 1, so the point is refused.
        JsonNode e = s.call("DcModelServlet", "setRoomMappingPos", Map.of("roomId", r.room, "setPoint", 2, "x2", 300, "y2", 9850, "a2", 4, "b2", 2));
        assertEquals("The second point must be in the same row as the first point in the grid", e.path("errorObj").path("errorMessage").asText(), e.toString());
        // Point 3 must share point 1's column, and a3 = 2 is not column 1.
        e = s.call("DcModelServlet", "setRoomMappingPos", Map.of("roomId", r.room, "setPoint", 3, "x3", 150, "y3", 9650, "a3", 2, "b3", 4));
        assertEquals("The third point must be in the same column as the first point in the grid", e.path("errorObj").path("errorMessage").asText(), e.toString());
        // only a cabinet PDU takes rack links
        e = s.call("DcModelServlet", "processCabinetPDUMapping", Map.of("op", 0, "pduId", r.rack2, "rackIds", List.of(r.rack1)));
        assertEquals("the pduId specified is not a cabinet PDU!", e.path("errorObj").path("errorMessage").asText(), e.toString());
        // Each of these reads needs a snapshot id and an entity id; a single id makes the request
        // invalid.
        for (String op : new String[] { "getRoomPosition", "getRoomShadow", "getRoomBKImg", "getRoomBKImgPos", "getRowReverse" }) {
            e = s.call("DcModelServlet", op, Map.of("id", List.of(r.room)));
            assertEquals("request data is empty or in invalid format", e.path("errorObj").path("errorMessage").asText(), op + " " + e);
        }
        // A null request object is refused with the same message.
        e = s.call("DcModelServlet", "addRoomShadow", null);
        assertEquals("request data is empty or in invalid format", e.path("errorObj").path("errorMessage").asText(), e.toString());
    }

    @Test
    void snapshotsKeepTheFloorAsItWas() throws Exception {
        TestConsole console = TestConsole.get();
        TestConsole.Session s = console.admin();
        String n = "Snap" + System.nanoTime();
        Room r = new Room(s, n);
        // Rack 2 is placed at 10,11 before the snapshot, so it can be told from its later spot at
        // 20,21.
        ok(s.call("DcModelServlet", "saveRoomRackChangeData", Map.of("roomId", r.room, "updated", List.of(Map.of("id", r.rack2, "x", 10, "y", 11, "dir", 1)))));
        ok(s.upload("DcModelServlet", "setRoomBKImg", Map.of("id", r.room), "floor.png", PNG));
        ok(s.call("DcModelServlet", "setRoomBKImgPos", Map.of("roomId", r.room, "bkLeft", 1, "bkTop", 2, "bkRight", 3, "bkBottom", 4)));
        ok(s.call("DcModelServlet", "addRoomShadow", Map.of("roomId", r.room, "name", "pillar", "desc", "", "grids", List.of(Map.of("x", 2, "y", 2)))));
        // Marks the row as reversed through a setting named after the row id, which getRowReverse
        // later reads from the snapshot.
        ok(s.call("SettingServlet", "setConfigurations", Map.of("datas", List.of(Map.of("name", "row_" + r.row + "_reverse", "value", "true")))));
        // The live state is captured here for comparison with the snapshot after the floor
        // changes.
        Map<Integer, String> before = racks(s, 0, r.room);
        JsonNode bgBefore = ok(s.call("DcModelServlet", "getBackground", Map.of("roomId", r.room, "snapshotId", 0)));

        // the ?takesnapshot link of an admin (RedirectFilter), which runs what the daily timer runs
        assertEquals(302, s.download(console.url("/goto/?takesnapshot")).statusCode());
        // The new room appears in exactly one snapshot, the one just taken, with version 1.2 and
        // an end time.
        JsonNode all = ok(s.call("DcModelServlet", "getAllSnapshots", Map.of("id", r.room)));
        assertEquals(1, all.size(), all.toString());
        int snap = all.path(0).path("snapshotId").asInt();
        assertEquals(1.2, all.path(0).path("version").asDouble(), 0.001);
        assertFalse(all.path(0).path("endTime").isMissingNode());
        boolean listed = false;
        // Id -1 lists snapshots across rooms, and the new snapshot must be among them.
        for (JsonNode x : ok(s.call("DcModelServlet", "getAllSnapshots", Map.of("id", -1)))) {
            listed |= x.path("snapshotId").asInt() == snap;
        }
        assertTrue(listed);

        // the floor changes afterwards
        ok(s.call("DcModelServlet", "saveRoomRackChangeData", Map.of("roomId", r.room, "updated", List.of(Map.of("id", r.rack2, "x", 20, "y", 21, "dir", 2)))));
        // Setting point 2 moves the live grid mapping away from the one stored in the snapshot.
        ok(s.call("DcModelServlet", "setRoomMappingPos", Map.of("roomId", r.room, "setPoint", 2, "x2", 300, "y2", 9950, "a2", 4, "b2", 1)));
        ok(s.call("DcModelServlet", "removeRoomBKImg", Map.of("id", r.room)));
        // Deletes every live shadow, so the live list becomes empty while the snapshot keeps the
        // pillar.
        for (JsonNode sh : ok(s.call("DcModelServlet", "getRoomShadow", Map.of("id", List.of(0, r.room))))) {
            ok(s.call("DcModelServlet", "delRoomShadow", Map.of("id", sh.path("shadowId").asInt())));
        }
        // This room is made after the snapshot and is used at the end to check that it was not
        // captured.
        int room2 = add(s, r.dc, "ROOM", n + " later");

        // the snapshot still shows it as it was
        Map<Integer, String> then = racks(s, snap, r.room);
        // The snapshot holds the same racks as before, with rack 2 still at 10,11 while the live
        // floor has it at 20,21.
        assertEquals(before.keySet(), then.keySet());
        assertTrue(then.get(r.rack2).startsWith(n + " rack 2 10,11 "), then.toString());
        assertTrue(racks(s, 0, r.room).get(r.rack2).startsWith(n + " rack 2 20,21 "));
        JsonNode bgThen = ok(s.call("DcModelServlet", "getBackground", Map.of("roomId", r.room, "snapshotId", snap)));
        // The snapshot keeps the earlier x2 and h00, so the later setRoomMappingPos did not change
        // it.
        assertEquals(bgBefore.path("x2").asDouble(), bgThen.path("x2").asDouble());
        assertEquals(bgBefore.path("h00").asDouble(), bgThen.path("h00").asDouble(), 1e-6);
        assertEquals(List.of("pillar::[{\"x\":2.0,\"y\":2.0}]"), shadows(s, snap, r.room));
        assertEquals(List.of(), shadows(s, 0, r.room));
        // The snapshot still serves the removed image's bytes and its placement 1 2 3 4.
        assertArrayEquals(PNG, image(console, s, snap, r.room).body());
        JsonNode pos = ok(s.call("DcModelServlet", "getRoomBKImgPos", Map.of("id", List.of(snap, r.room))));
        assertEquals("1 2 3 4", pos.path("bkLeft").asInt() + " " + pos.path("bkTop").asInt() + " " + pos.path("bkRight").asInt() + " "
                + pos.path("bkBottom").asInt());
        // The row's reversed flag is kept in the snapshot; a rack id is not a reversed row and
        // reads false.
        assertTrue(ok(s.call("DcModelServlet", "getRowReverse", Map.of("id", List.of(snap, r.row)))).asBoolean());
        assertFalse(ok(s.call("DcModelServlet", "getRowReverse", Map.of("id", List.of(snap, r.rack1)))).asBoolean());
        // a room made after the snapshot is not in it
        for (JsonNode x : ok(s.call("DcModelServlet", "getAllSnapshots", Map.of("id", room2)))) {
            // The loop passes when room2 has no snapshots at all, and fails only if one of them is
            // the snapshot just taken.
            assertTrue(x.path("snapshotId").asInt() != snap);
        }
    }
}
