/*
 * Checks custom attribute definitions from two sides. Console servlet calls add, list, rename and
 * remove definitions and give devices values for them, and REST requests under
 * /configuration/customAttributes do the same, with each side's result read back through the
 * other. Both tests depend on the console, admin session and name prefix that
 * HierarchyJobsTest.start() prepares, so start() must run before the helpers listed, idOf and
 * values are used. Every name the tests create carries the prefix, so the filters can tell these
 * definitions apart from those of other tests sharing the console.
 */
package com.intel.console.jobs;

import static com.intel.console.jobs.HierarchyJobsTest.DC;
import static com.intel.console.jobs.HierarchyJobsTest.error;
import static com.intel.console.jobs.HierarchyJobsTest.names;
import static com.intel.console.jobs.HierarchyJobsTest.ok;
import static com.intel.console.jobs.HierarchyJobsTest.rest;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;
import com.intel.console.TestConsole;
import com.intel.console.server.infrastructure.ConsoleErrorCode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Custom attributes defined through the console servlet and REST, and carried by devices. */
class HierarchyCustomAttributeJobsTest {
    /**
     * Admin session taken from HierarchyJobsTest after its start(), so calls here go to the same
     * console as the other hierarchy tests.
     */
    static TestConsole.Session admin;
    /**
     * Name prefix for this class; the "-ca" suffix keeps its attribute names apart from names
     * other test classes build on the same base.
     */
    static String unique;

    @BeforeAll
    static void start() throws Exception {
        // The shared console must be started first: admin and unique are read from
        // HierarchyJobsTest only after this call has filled them in.
        HierarchyJobsTest.start();
        admin = HierarchyJobsTest.admin;
        unique = HierarchyJobsTest.unique + "-ca";
    }

    /** name:type:buildIn of the attributes whose name starts with the prefix, or are built in. */
    static List<String> listed(JsonNode defs, String prefix) {
        List<String> ret = new java.util.ArrayList<>();
        defs.forEach(d -> {
            // Built-in attributes pass whatever their name, so a listing that should hold none of
            // them fails the equality check if one appears. For example {name: prefix + "-owner",
            // type: Text, buildIn: false} becomes prefix + "-owner:Text:false".
            if (d.path("name").asText().startsWith(prefix) || d.path("buildIn").asBoolean()) {
                ret.add(d.path("name").asText() + ":" + d.path("type").asText() + ":" + d.path("buildIn").asBoolean());
            }
        });
        return ret;
    }

    static int idOf(String name) throws Exception {
        // Scans the full list, built-ins included, on every call; -1 means no definition has
        // exactly that name, which the REST test uses to prove a deletion reached the console.
        for (JsonNode d : ok(admin.call(DC, "getAllCustomAttributes", null))) {
            if (name.equals(d.path("name").asText())) return d.path("id").asInt();
        }
        return -1;
    }

    @Test
    void customAttributesAreDefinedAndCarriedByDevices() throws Exception {
        ok(admin.call(DC, "addCustomAttribute", Map.of("name", unique + "-owner", "type", "Text")));
        ok(admin.call(DC, "addCustomAttribute", Map.of("name", unique + "-since", "type", "Date")));
        ok(admin.call(DC, "addCustomAttribute", Map.of("name", unique + "-slots", "type", "Number")));
        // The expected list is ordered, so this also checks that the three definitions come back
        // in the order they were added.
        assertEquals(List.of(unique + "-owner:Text:false", unique + "-since:Date:false", unique + "-slots:Number:false"),
                listed(ok(admin.call(DC, "enumerateCustomAttributes", Map.of("includeBuildIn", false))), unique));
        List<String> all = listed(ok(admin.call(DC, "getAllCustomAttributes", null)), unique);
        // In the full list the two built-in attributes come ahead of the prefixed ones.
        assertEquals(List.of("Vendor Email:Text:true", "Warranty Expiration:Date:true"), all.subList(0, 2));
        // With includeBuildIn true the enumeration must equal the full list, order included.
        assertEquals(all, listed(ok(admin.call(DC, "enumerateCustomAttributes", Map.of("includeBuildIn", true))), unique));
        int owner = idOf(unique + "-owner");
        int since = idOf(unique + "-since");
        int slots = idOf(unique + "-slots");

        // a device carries values by attribute id, each in its type
        int dev = ok(admin.call(DC, "addDevice", Map.of("name", unique + "-dev", "type", "Unmanaged server", "ip", "10.12.8.1",
                "customAttributes", Map.of(String.valueOf(owner), "alice", String.valueOf(since), "2030-01-31", String.valueOf(slots), "42.50")))).path("id").asInt();
        // A Number value is normalised: "42.50" reads back as "42.5", while the text and the date
        // come back as sent.
        assertEquals(Map.of(String.valueOf(owner), "alice", String.valueOf(since), "2030-01-31", String.valueOf(slots), "42.5"), values(dev));
        // The edit names only the owner attribute, and the check below looks only at that value.
        ok(admin.call(DC, "editDevice", Map.of("ids", new int[] { dev }, "name", unique + "-dev", "type", "Unmanaged server", "ip", "10.12.8.1",
                "protocolInfo", List.of(), "customAttributes", Map.of(String.valueOf(owner), "bob"))));
        assertEquals("bob", values(dev).get(String.valueOf(owner)));

        // renamed, the attribute keeps its values; removed, it leaves the devices too
        ok(admin.call(DC, "updateCustomAttribute", Map.of("id", owner, "name", unique + "-keeper")));
        // The rename keeps the id, and device values are keyed by id, so the device's value
        // survives the rename.
        assertEquals(owner, idOf(unique + "-keeper"));
        assertEquals("bob", values(dev).get(String.valueOf(owner)));
        // Two ids are removed in one call; afterwards the device holds only the value of the
        // remaining attribute.
        ok(admin.call(DC, "removeCustomAttribute", Map.of("id", new int[] { owner, since })));
        assertEquals(List.of(unique + "-slots:Number:false"), listed(ok(admin.call(DC, "enumerateCustomAttributes", Map.of("includeBuildIn", false))), unique));
        assertEquals(Map.of(String.valueOf(slots), "42.5"), values(dev));

        // the program's own errors: a name in use (any case), a built-in name, a reserved property name, a built-in id
        JsonNode dup = admin.call(DC, "addCustomAttribute", Map.of("name", unique.toUpperCase() + "-SLOTS", "type", "Text"));
        assertEquals(ConsoleErrorCode.ERR_DUP_CUSTOM_ATTRIBUTE, error(dup));
        assertEquals("A custom attribute named \"" + unique + "-slots\" already exists.", dup.path("errorObj").path("errorMessage").asText());
        assertEquals(ConsoleErrorCode.ERR_DUP_BUILT_IN_ATTRIBUTE, error(admin.call(DC, "addCustomAttribute", Map.of("name", "vendor email", "type", "Text"))));
        assertEquals(ConsoleErrorCode.ERR_UNKNOWN, error(admin.call(DC, "addCustomAttribute", Map.of("name", "Serial_Number", "type", "Text"))));
        int vendorEmail = idOf("Vendor Email");
        // Updating a built-in attribute by its real id is answered as if that id did not exist.
        JsonNode builtIn = admin.call(DC, "updateCustomAttribute", Map.of("id", vendorEmail, "name", unique + "-x"));
        assertEquals(ConsoleErrorCode.ERR_UNKNOWN, error(builtIn));
        assertEquals("The custom attribute does not exist.", builtIn.path("errorObj").path("errorMessage").asText());
        // a built-in attribute is not removed
        ok(admin.call(DC, "removeCustomAttribute", Map.of("id", new int[] { vendorEmail })));
        assertEquals(vendorEmail, idOf("Vendor Email"));
        // Removes the last definition this test added, so none of its attributes remains in the
        // shared console.
        ok(admin.call(DC, "removeCustomAttribute", Map.of("id", new int[] { slots })));
    }

    /**
     * Reads a device's values through getDeviceEditInfo, keyed by attribute id as a string. The
     * TreeMap gives a stable key order in failure messages, and asText turns every value into
     * text, which is why the Number value compares as "42.5".
     */
    static Map<String, String> values(int device) throws Exception {
        Map<String, String> ret = new java.util.TreeMap<>();
        ok(admin.call(DC, "getDeviceEditInfo", Map.of("id", new int[] { device }))).path("customAttributes").fields()
                .forEachRemaining(e -> ret.put(e.getKey(), e.getValue().asText()));
        return ret;
    }

    @Test
    void restCustomAttributes() throws Exception {
        // Creation answers 201 with the new definition, its id included.
        JsonNode added = rest(post("/configuration/customAttributes"), "{\"name\":\"" + unique + "-rack-tag\",\"type\":\"Text\"}", 201);
        int id = added.path("id").asInt();
        assertEquals(List.of(unique + "-rack-tag", "Text"), List.of(added.path("name").asText(), added.path("type").asText()));
        List<String> listedNames = names(rest(get("/configuration/customAttributes"), null, 200).path("content"), "name");
        // The REST list leaves out built-in attributes, unlike the console's full list.
        assertTrue(listedNames.contains(unique + "-rack-tag") && !listedNames.contains("Vendor Email"), listedNames.toString());
        assertEquals(unique + "-rack-tag", rest(get("/configuration/customAttributes/" + id), null, 200).path("name").asText());
        // An update by PUT also answers 201, with the renamed definition in the body.
        assertEquals(unique + "-rack-label", rest(put("/configuration/customAttributes/" + id), "{\"name\":\"" + unique + "-rack-label\"}", 201).path("name").asText());
        // the console's list is the same
        assertEquals(id, idOf(unique + "-rack-label"));

        // A duplicate name is a 400 carrying the REST error code, not the console's numeric one.
        assertEquals("CUSTOM_ATTRIBUTE_EXISTS", rest(post("/configuration/customAttributes"), "{\"name\":\"" + unique + "-rack-label\",\"type\":\"Text\"}", 400)
                .path("errorCode").asText());
        rest(delete("/configuration/customAttributes/" + id), null, 204);
        assertFalse(names(rest(get("/configuration/customAttributes"), null, 200).path("content"), "name").contains(unique + "-rack-label"));
        assertEquals(-1, idOf(unique + "-rack-label"));
        // Once the definition is deleted, reading its id is a 400 rather than a 404.
        assertEquals("TARGET_NOT_EXISTED", rest(get("/configuration/customAttributes/" + id), null, 400).path("errorCode").asText());
    }
}
