/*
 * Exercises PUT /entities, which moves or deletes a batch of entities of one kind, through MockMvc
 * with the admin's Authorization header. Each test first builds its own uniquely named layout with
 * hierarchy(), then adds devices with device(). device() loads a one-device data file into the
 * core and adds a NODE entity, optionally placing it under a parent. The tests send batch bodies
 * and read the outcome straight from DcmStub: parent links, child counts, and ConsoleStubException
 * for entities that no longer exist. error() requires a 400 reply and returns its errorCode, so
 * refusal checks compare codes only.
 */
package com.intel.console.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.intel.console.TestConsole;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;

/** PUT /entities moves or deletes many rooms, rows, racks or devices in one call. */
class LayoutBatchEntitiesTest {
    /**
     * Both fields are set by hierarchy(), so it must run before device(), batch() or error().
     */
    private TestConsole console;
    private MockMvc rest;

    /** A data center with one room, two rows, two racks in the first row, an enclosure in rack a. */
    private int dc, room, row1, row2, rackA, rackB, chassis;

    /**
     * Builds dc, room, row1 and row2, racks a and b of 42 U in row1, and an enclosure associated
     * directly in the stub with rack a; the device list is marked dirty after that direct
     * association.
     */
    private void hierarchy(String n) throws Exception {
        console = TestConsole.get();
        rest = console.rest();
        TestConsole.Session s = console.admin();
        dc = LayoutRoomTest.add(s, -2, "DATACENTER", n);
        room = LayoutRoomTest.add(s, dc, "ROOM", n + " room");
        row1 = LayoutRoomTest.add(s, room, "ROW", n + " row 1");
        row2 = LayoutRoomTest.add(s, room, "ROW", n + " row 2");
        rackA = LayoutRoomTest.add(s, row1, "RACK", n + " rack a", "space", 42);
        rackB = LayoutRoomTest.add(s, row1, "RACK", n + " rack b", "space", 42);
        chassis = DcModel.addEntity(EntityType.ENCLOSURE, new Property[] { new Property(EntityProperty.NAME, n + " chassis") }, null, null, true);
        DcmStub.associateEntity(rackA, chassis);
        DcModel.setDeviceListDirty();
    }

    /** A device the core's data file describes, added and placed the way the console does once its licence check passed. */
    private int device(String address, String type, int parent) throws Exception {
        // A temporary data file describing one IPMI device; core.load reads it, so the core knows
        // the address before the NODE entity is added.
        Path data = Files.createTempFile("batch", ".json");
        Files.write(data, List.of("{\"address\":\"" + address + "\",\"protocol\":\"IPMI\",\"deviceType\":\"" + type + "\",\"model\":\"M1\","
                + "\"connectorName\":\"com.intel.dcm.plugin.Ipmi20Plugin\",\"nodeCaps\":\"Power monitoring\"}"));
        console.core.load(data);
        int id = DcModel.addEntity(EntityType.NODE, new Property[] { new Property(EntityProperty.NAME, type + " " + address),
                new Property(EntityProperty.BMC_ADDRESS, address), new Property(EntityProperty.CONNECTOR_NAME, "com.intel.dcm.plugin.Ipmi20Plugin") },
                "Power monitoring", "M1", false);
        // A parent of 0 leaves the device unplaced, which the licence check at the end of the
        // rules test relies on.
        if (parent > 0) {
            DcmStub.associateEntity(parent, id);
            DcModel.setDeviceListDirty();
        }
        return id;
    }

    /**
     * Returns the raw response without checking its status, so callers assert either 204 or,
     * through error(), 400.
     */
    private MockHttpServletResponse batch(String body) throws Exception {
        return rest.perform(put("/entities").header("Authorization", console.adminAuthorization()).contentType("application/json").content(body))
                .andReturn().getResponse();
    }

    /**
     * Any status other than 400 fails here with the body and the reply in the message; otherwise
     * the errorCode field of the JSON reply is returned.
     */
    private String error(String body) throws Exception {
        MockHttpServletResponse r = batch(body);
        assertEquals(400, r.getStatus(), body + " " + r.getContentAsString());
        return TestConsole.JSON.readTree(r.getContentAsString()).path("errorCode").asText();
    }

    @Test
    void batchMovesAndDeletesEntitiesOfOneKind() throws Exception {
        // The nanoTime suffix keeps entity names unique, since both tests share the console that
        // TestConsole.get() returns.
        hierarchy("Batch" + System.nanoTime());
        int server = device("10.213.170.1", "Server", rackA);
        int pdu = device("10.213.170.2", "PDU", rackA);

        // Moving both racks of row1 to row2 must leave row1 with no racks at all.
        assertEquals(204, batch("{\"action\":\"update\",\"ids\":[" + rackA + "," + rackB + "],\"parentId\":" + row2 + "}").getStatus());
        assertEquals(row2, DcmStub.getPhysicalParent(rackA));
        assertEquals(row2, DcmStub.getPhysicalParent(rackB));
        assertEquals(0, DcmStub.enumerateEntities(row1, EntityType.RACK).length);

        // "UPDATE" in capitals is accepted as well, so the action is matched without regard to
        // case.
        assertEquals(204, batch("{\"action\":\"UPDATE\",\"ids\":[" + server + "," + pdu + "],\"parentId\":" + rackB + "}").getStatus());
        assertEquals(rackB, DcmStub.getPhysicalParent(server));
        assertEquals(rackB, DcmStub.getPhysicalParent(pdu));
        // an update without a parent changes nothing
        assertEquals(204, batch("{\"action\":\"update\",\"ids\":[" + server + "]}").getStatus());
        assertEquals(rackB, DcmStub.getPhysicalParent(server));

        // " delete " with surrounding spaces is accepted, so the action is trimmed before
        // matching; afterwards the stub no longer knows either device.
        assertEquals(204, batch("{\"action\":\" delete \",\"ids\":[" + server + "," + pdu + "]}").getStatus());
        assertThrows(ConsoleStubException.class, () -> DcmStub.getEntityProperties(server));
        assertThrows(ConsoleStubException.class, () -> DcmStub.getEntityProperties(pdu));
        assertEquals(0, DcmStub.enumerateEntities(rackB, EntityType.NODE).length);

        // row1 has been empty since its racks moved; deleting it leaves row2 as the room's only
        // row.
        assertEquals(204, batch("{\"action\":\"delete\",\"ids\":[" + row1 + "]}").getStatus());
        assertThrows(ConsoleStubException.class, () -> DcmStub.getEntityProperties(row1));
        assertEquals(1, DcmStub.enumerateEntities(room, EntityType.ROW).length);
    }

    @Test
    void batchFollowsTheHierarchyRulesAndRefusesBadInput() throws Exception {
        hierarchy("Rules" + System.nanoTime());
        int server = device("10.213.171.1", "Server", rackA);
        int pdu = device("10.213.171.2", "PDU", rackA);

        // A batch mixing a rack and a row is refused before any parent check is made.
        assertEquals("ENTITY_TYPES_ARE_NOT_SAME", error("{\"action\":\"update\",\"ids\":[" + rackA + "," + row1 + "],\"parentId\":" + row2 + "}"));
        assertEquals("ENTITY_TYPES_ARE_NOT_SAME", error("{\"action\":\"delete\",\"ids\":[" + server + "," + rackB + "]}"));
        // each kind has its own parent kind
        assertEquals("INVALID_PARENT_ID", error("{\"action\":\"update\",\"ids\":[" + rackA + "],\"parentId\":" + room + "}"));
        // A row's parent must be a room, so a row cannot go under another row, and a room cannot
        // go under a room.
        assertEquals("INVALID_PARENT_ID", error("{\"action\":\"update\",\"ids\":[" + row1 + "],\"parentId\":" + row2 + "}"));
        assertEquals("INVALID_PARENT_ID", error("{\"action\":\"update\",\"ids\":[" + room + "],\"parentId\":" + room + "}"));
        assertEquals("INVALID_PARENT_ID", error("{\"action\":\"update\",\"ids\":[" + server + "],\"parentId\":" + row1 + "}"));
        // servers may go into a chassis, other devices and chassis only into racks
        assertEquals("INVALID_PARENT_ID", error("{\"action\":\"update\",\"ids\":[" + server + "," + pdu + "],\"parentId\":" + chassis + "}"));
        // Mixing a server with a chassis is refused as a bad parent, since the chassis itself may
        // not go into a chassis.
        assertEquals("INVALID_PARENT_ID", error("{\"action\":\"update\",\"ids\":[" + server + "," + chassis + "],\"parentId\":" + chassis + "}"));
        // The refused requests left the server in rack a; only the server-only request that
        // follows moves it into the chassis.
        assertEquals(rackA, DcmStub.getPhysicalParent(server));
        assertEquals(204, batch("{\"action\":\"update\",\"ids\":[" + server + "],\"parentId\":" + chassis + "}").getStatus());
        assertEquals(chassis, DcmStub.getPhysicalParent(server));

        // Validation codes in turn: a missing action, an unknown action, an empty or partly
        // unknown id list, and a negative or unknown parent id.
        assertEquals("ACTION_IS_REQUIRED", error("{\"ids\":[" + rackA + "]}"));
        assertEquals("INVALID_ACTION", error("{\"action\":\"move\",\"ids\":[" + rackA + "]}"));
        assertEquals("TARGET_NOT_EXISTED", error("{\"action\":\"delete\",\"ids\":[]}"));
        assertEquals("TARGET_NOT_EXISTED", error("{\"action\":\"delete\",\"ids\":[987654]}"));
        // A single unknown id refuses the whole batch even though rack a exists.
        assertEquals("TARGET_NOT_EXISTED", error("{\"action\":\"delete\",\"ids\":[" + rackA + ",987654]}"));
        assertEquals("INVALID_PARENT_ID", error("{\"action\":\"update\",\"ids\":[" + rackA + "],\"parentId\":-5}"));
        assertEquals("INVALID_PARENT_ID", error("{\"action\":\"update\",\"ids\":[" + rackA + "],\"parentId\":987654}"));
        // nothing moved on the refused requests
        assertEquals(2, DcmStub.enumerateEntities(row1, EntityType.RACK).length);

        // placing an unplaced device takes a licence: refused while none is installed
        int loose = device("10.213.171.3", "Server", 0);
        // The loose device was added with parent 0; placing it is refused with INVALID_LICENSE and
        // its parent stays 0.
        MockHttpServletResponse r = batch("{\"action\":\"update\",\"ids\":[" + loose + "],\"parentId\":" + rackB + "}");
        assertEquals(400, r.getStatus(), r.getContentAsString());
        assertEquals("INVALID_LICENSE", TestConsole.JSON.readTree(r.getContentAsString()).path("errorCode").asText());
        assertEquals(0, DcmStub.getPhysicalParent(loose));
    }
}
