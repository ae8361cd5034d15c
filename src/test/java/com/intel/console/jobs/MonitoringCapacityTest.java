/*
 * Checks capacity, server power characteristics and inventory figures against the monitoring
 * fixture MonitoringTest provides. The checks go through servlet calls made by admin, viewer and
 * tenant sessions and through REST paths, and most expected values are sums worked out from the
 * fixture's racks and servers. The static helpers turn JSON replies into comparable strings and
 * sets: pair joins two fields with "/", texts collects array items, model picks one model's entry
 * and categories flattens inventory categories. Only the capacity and power characteristics tests
 * call fresh() first. Tests that use the tenant session set its dashboard_entity configuration,
 * and the refusal test sets it back to dc after pointing it elsewhere.
 */
package com.intel.console.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.intel.console.TestConsole;
import com.intel.console.server.infrastructure.ConsoleErrorCode;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Capacity, server power characteristics and inventory. */
class MonitoringCapacityTest extends MonitoringTest {

    /**
     * A missing field reads as empty text, so an absent value shows as an empty side such as
     * "108/" rather than throwing.
     */
    static String pair(JsonNode o, String a, String b) {
        return o.path(a).asText() + "/" + o.path(b).asText();
    }

    /**
     * A HashSet makes comparisons ignore order and counts equal entries once.
     */
    static Set<String> texts(JsonNode array) {
        Set<String> ret = new HashSet<>();
        array.forEach(t -> ret.add(t.asText()));
        return ret;
    }

    /**
     * Returns the first serverModelDatas entry with that model; if none matches, the
     * AssertionError carries the whole distribution for diagnosis.
     */
    static JsonNode model(JsonNode distribution, String model) {
        for (JsonNode m : distribution.path("serverModelDatas")) {
            if (model.equals(m.path("model").asText())) {
                return m;
            }
        }
        throw new AssertionError("no model " + model + " in " + distribution);
    }

    /** category type -> "property=value" of the first property, of an inventory view */
    static Set<String> categories(JsonNode categories, String type, String name, String value) {
        // Both reply shapes are read with one helper: servlet replies use type/properties/value
        // and REST replies use categoryType/categoryProperties/categoryPropertyValue.
        Set<String> ret = new HashSet<>();
        for (JsonNode c : categories) {
            // Only each category's first property is used; its name comes from "name", or from
            // "categoryPropertyName" when "name" is absent, so {type:MEMORY,
            // properties:[{name:TotalCapacityGiB, value:256}]} gives
            // "MEMORY:TotalCapacityGiB=256".
            ret.add(c.path(type).asText() + ":" + c.path(name).get(0).path("name").asText(c.path(name).get(0).path("categoryPropertyName").asText())
                    + "=" + c.path(name).get(0).path(value).asText());
        }
        return ret;
    }

    @Test
    void capacityIsSummedFromTheSitesRacksAndDevices() throws Exception {
        fresh();
        TestConsole.Session v = viewer;
        // racks of 42, 42 and 24 U hold devices of 2+2, 4 and 1+1+2 U; they may draw 2000+1000+500 W and draw 800 W now
        assertEquals("108/12.0", pair(ok(v.call("DataAccessServlet", "getSpaceCapacity", null)), "spaceCapacity", "spaceUsed"));
        assertEquals("3500/800.0", pair(ok(v.call("DataAccessServlet", "getPowerCapacity", null)), "powerCapacity", "powerUsed"));
        // weight: servers 25+20+30+15 kg, racks 100+80+60 kg and their other loads 20+10 kg; rack capacities 800+600+400 kg
        assertEquals("1800.0/360.0", pair(ok(v.call("DataAccessServlet", "getWeightCapacity", obj().put("id", 0))), "capacity", "used"));
        // Rack C alone holds 24 U, of which its devices use 1+1+2=4.
        assertEquals("24/4.0", pair(ok(admin.call("DataAccessServlet", "getEntitySpaceCapacity", obj().put("id", rackC))), "spaceCapacity", "spaceUsed"));
        // Room 1 holds racks A and B, so capacity is 2000+1000; used is rack A's 350 plus rack B's
        // 300 as the export shows, and rack C's 150 brings the whole site to 800.
        assertEquals("3000/650.0", pair(ok(admin.call("DataAccessServlet", "getEntityPowerCapacity", obj().put("id", room1))), "powerCapacity", "powerUsed"));
        JsonNode counts = ok(v.call("DcModelServlet", "getCapacityInfo", null));
        // Two rooms and three racks; the six servers are counted for the admin view and for the
        // tenant once its dashboard entity is the data center.
        assertEquals("2/3", pair(counts, "roomCapacity", "rackCapacity"));
        assertEquals(6, counts.path("serverCapacity").asInt());
        ok(tenant.call("TenantSettingServlet", "setConfiguration", obj().put("name", "dashboard_entity").put("value", String.valueOf(dc)).put("currentUser", true)));
        assertEquals(6, ok(tenant.call("TenantDcModelServlet", "getCapacityInfo", null)).path("serverCapacity").asInt());

        // the rack capacity export: space, power and weight (used by s1, s2 and rack A's other load) of each rack
        String csv = file(admin, "DataAccessServlet", "exportRackCapData", obj().put("id", 0));
        // Rack A's row: 42 U with 4 used and 38 free, 4/42 = 9.52%; power 2000 with 350 used and
        // 1650 free, 350/2000 = 17.50%; weight 800 with 65 used (25+20+20) and 735 free, 65/800 =
        // 8.13% after rounding.
        assertTrue(csv.contains(TAG + "-rackA," + TAG + "-dc," + TAG + "-room1," + TAG + "-row1,42,4.0,38.0,36.0,9.52%,2000,350,1650,17.50%,800,65,735,8.13%"), csv);
        // Rack C: 4/24 = 16.67% of space, 150/500 = 30.00% of power and 25/400 = 6.25% of weight.
        assertTrue(csv.contains(TAG + "-rackC," + TAG + "-dc," + TAG + "-room2," + TAG + "-row2,24,4.0,20.0,9.0,16.67%,500,150,350,30.00%,400,25,375,6.25%"), csv);

        // The REST endpoints report the same figures under other field names, with power values
        // returned as whole numbers where the servlet gives 650.0.
        assertEquals("1800.0/360.0", pair(rest("/data/weightCapacity?entityId=" + dc), "weightCapacity", "weightUsed"));
        assertEquals("42/4.0", pair(rest("/data/spaceCapacity?entityId=" + rackA), "spaceCapacity", "spaceUsed"));
        assertEquals("3000/650", pair(rest("/data/powerCapacity?entityId=" + room1), "powerCapacity", "powerUsed"));
        assertEquals("3500/800", pair(rest("/datacenters/" + dc + "/powerCapacity"), "powerCapacity", "powerUsed"));
    }

    @Test
    void capacityOfForeignOrWrongEntitiesIsRefused() throws Exception {
        // room1 is not a data center, so the data center path does not find it.
        assertEquals("TARGET_NOT_EXISTED", rest("/datacenters/" + room1 + "/powerCapacity").path("errorCode").asText());
        assertEquals(ConsoleErrorCode.ERR_SDK_INVALID_ID, err(admin.call("DataAccessServlet", "getEntitySpaceCapacity", obj().put("id", 987654))));
        // A data center the admin adds with parent -1; pointing the tenant's dashboard at it is
        // refused with insufficient privilege.
        int foreign = ok(admin.call("DcModelServlet", "addGroup", obj().put("type", "DATACENTER").put("name", TAG + "-other").put("parentId", -1))).path("id").asInt();
        ok(tenant.call("TenantSettingServlet", "setConfiguration", obj().put("name", "dashboard_entity").put("value", String.valueOf(foreign)).put("currentUser", true)));
        assertEquals(ConsoleErrorCode.ERR_INSUFFICIENT_PRIVILEGE, err(tenant.call("TenantDcModelServlet", "getCapacityInfo", null)));
        // Puts the tenant's dashboard back on dc, undoing the switch to the foreign data center.
        ok(tenant.call("TenantSettingServlet", "setConfiguration", obj().put("name", "dashboard_entity").put("value", String.valueOf(dc)).put("currentUser", true)));
    }

    @Test
    void serverPowerCharacteristicsAreTheObservedExtremes() throws Exception {
        fresh();
        // MON-M1: s1 drew 200..500 W, s2 100..110 W; MON-M2: s3 300..400 W, s4 150 W
        JsonNode all = ok(admin.call("DataAccessServlet", "getPowerCharDistribution", null));
        // MON-M1's lowest idle is min(200,100)=100 and highest peak max(500,110)=500; MON-M2 gives
        // min(300,150)=150 and max(400,150)=400.
        assertEquals("100/500", pair(model(all, "MON-M1"), "lowestIdlePower", "highestPeakPower"));
        assertEquals("150/400", pair(model(all, "MON-M2"), "lowestIdlePower", "highestPeakPower"));
        assertEquals(2, model(all, "MON-M1").path("deviceCount").asInt());
        // At least one age bucket of 8 quarters, two years, must hold two or more servers.
        boolean twoYears = false;
        for (JsonNode age : all.path("serverAgeDatas")) {
            twoYears |= age.path("ageInQuarters").asInt() == 8 && age.path("deviceCount").asInt() >= 2;
        }
        assertTrue(twoYears, all.toString());
        JsonNode m1 = ok(admin.call("DataAccessServlet", "getServerPowerDistribution", obj().put("model", "MON-M1")));
        // Each entry reads "watts:count", one server per value for MON-M1.
        assertEquals(Set.of("500:1", "110:1"), texts(m1.path("peakPowers")));
        assertEquals(Set.of("200:1", "100:1"), texts(m1.path("idlePowers")));
        JsonNode aged = ok(admin.call("DataAccessServlet", "getServerPowerDistribution", obj().put("ageInQuarter", 8)));
        // containsAll, not equals, since other servers of the same age may add entries to this
        // bucket.
        assertTrue(texts(aged.path("peakPowers")).containsAll(Set.of("400:1", "150:1")), aged.toString());
        String link = ok(admin.call("DataAccessServlet", "exportServerPowerDistribution", obj().put("model", "MON-M2"))).asText();
        // The export returns a link whose download is split into rows on CRLF or LF.
        List<String> rows = List.of(download(admin, link).split("\r?\n"));
        String where = TAG + "-dc," + TAG + "-room";
        // Columns are name, data center, room, row, rack, an empty field, then lowest and highest
        // power; s4 shows 150,150 because 150 W is its only reading.
        assertTrue(rows.contains(TAG + "-s3," + where + "1," + TAG + "-row1," + TAG + "-rackB,,300,400"), rows.toString());
        assertTrue(rows.contains(TAG + "-s4," + where + "2," + TAG + "-row2," + TAG + "-rackC,,150,150"), rows.toString());

        // neither a model nor an age: no distribution
        assertFalse(ok(admin.call("DataAccessServlet", "getServerPowerDistribution", obj())).isObject());
        assertEquals(-1, err(admin.call("DataAccessServlet", "exportServerPowerDistribution", null)));
    }

    @Test
    void inventoryIsWhatTheDevicesReport() throws Exception {
        JsonNode s1 = ok(admin.call("DataAccessServlet", "getEntityInventory", obj().put("id", s[1])));
        assertEquals(Set.of("MEMORY:TotalCapacityGiB=256", "PROCESSOR:ProcessorCount=2", "STORAGE:DiskTotalCapacityGB=960"),
                categories(s1.path("details").path("resourceCategories"), "type", "properties", "value"));
        JsonNode s2 = ok(admin.call("DataAccessServlet", "getRtEntityInventory", obj().put("id", s[2])));
        assertEquals(Set.of("MEMORY:TotalCapacityGiB=64", "PROCESSOR:ProcessorCount=1", "STORAGE:DiskTotalCapacityGB=480"),
                categories(s2.path("details").path("resourceCategories"), "type", "properties", "value"));
        // Rack A has two devices, and both report inventory.
        assertEquals("2/2", pair(ok(admin.call("DataAccessServlet", "getEntityInventory", obj().put("id", rackA))), "totalDeviceCount", "supportedDeviceCount"));
        String xml = file(admin, "DataAccessServlet", "exportInventoryData", obj().put("id", rackA));
        // The rack A export contains s1's device element, a 64 GiB memory entry and a processors
        // element with 2 CPUs.
        assertTrue(xml.contains("<Device Name=\"" + TAG + "-s1\" Type=\"Server\">") && xml.contains("<Memory TotalCapacityGiB=\"64\"/>")
                && xml.contains("<Processors CPUCount=\"2\">"), xml);
        assertTrue(ok(admin.call("DcModelServlet", "checkInventorySupport", obj().put("id", s[1]))).asBoolean());
        assertTrue(ok(tenant.call("TenantDcModelServlet", "checkInventorySupport", obj().put("id", s[1]))).asBoolean());
        // Three categories in the tenant's reply, so size minus one is 2.
        assertEquals(2, ok(tenant.call("TenantDataAccessServlet", "getEntityInventory", obj().put("id", s[1]))).path("details")
                .path("resourceCategories").size() - 1);
        assertEquals(1, ok(tenant.call("TenantDataAccessServlet", "getRtEntityInventory", obj().put("id", s[2]))).path("supportedDeviceCount").asInt());
        assertTrue(file(tenant, "TenantDataAccessServlet", "exportInventoryData", obj().put("id", rackA)).contains("<Storage DiskTotalCapacityGB=\"480\"/>"));

        // groups sum their servers' processors, memory and disks
        String sums = "[PROCESSOR:ProcessorCount=3, MEMORY:TotalCapacityGiB=320.0, STORAGE:DiskTotalCapacityGB=1440.0]";
        // Rack, row, room and data center all give the same sums, since only s1 and s2 report
        // inventory.
        for (String path : new String[] { "/racks/" + rackA, "/rows/" + row1, "/rooms/" + room1, "/datacenters/" + dc }) {
            JsonNode inv = rest(path + "/inventory");
            assertEquals(Set.of(sums.substring(1, sums.length() - 1).split(", ")),
                    categories(inv.path("details").path("resourceCategories"), "categoryType", "categoryProperties", "categoryPropertyValue"), path);
        }
        // The data center counts all six servers but only the two that report inventory as
        // supported.
        assertEquals("6/2", pair(rest("/datacenters/" + dc + "/inventory"), "totalDeviceCount", "supportedDeviceCount"));
        // the logical group of s1 and s3: only s1 reports inventory
        JsonNode inGroup = rest("/groups/" + group + "/inventory");
        // The group holds two devices, of which only s1 is supported.
        assertEquals("2/1", pair(inGroup, "totalDeviceCount", "supportedDeviceCount"));
        assertTrue(categories(inGroup.path("details").path("resourceCategories"), "categoryType", "categoryProperties", "categoryPropertyValue")
                .contains("PROCESSOR:ProcessorCount=2"), inGroup.toString());
        assertEquals(Set.of("MEMORY:TotalCapacityGiB=256", "PROCESSOR:ProcessorCount=2", "STORAGE:DiskTotalCapacityGB=960"),
                categories(rest("/devices/" + s[1] + "/inventory").path("details").path("resourceCategories"), "categoryType", "categoryProperties", "categoryPropertyValue"));
    }

    @Test
    void inventoryOfAGroupAskedWithoutItsTypeIsSummed() throws Exception {
        // the servlets give no entity type: a rack's servers are summed as the REST API sums them
        JsonNode rack = ok(admin.call("DataAccessServlet", "getEntityInventory", obj().put("id", rackA)));
        // Same sums as the REST group paths, read here through the servlet field names.
        assertEquals(Set.of("PROCESSOR:ProcessorCount=3", "MEMORY:TotalCapacityGiB=320.0", "STORAGE:DiskTotalCapacityGB=1440.0"),
                categories(rack.path("details").path("resourceCategories"), "type", "properties", "value"), rack.toString());
    }

    @Test
    void inventoryRulesAndRefusals() throws Exception {
        // s3 reports no inventory: it counts, but is not supported
        assertEquals("1/0", pair(ok(admin.call("DataAccessServlet", "getRtEntityInventory", obj().put("id", s[3]))), "totalDeviceCount", "supportedDeviceCount"));
        // A rack id under /devices and a server id under /racks are both not found, so the path
        // kind must match the entity's kind.
        assertEquals("TARGET_NOT_EXISTED", rest("/devices/" + rackA + "/inventory").path("errorCode").asText());
        assertEquals("TARGET_NOT_EXISTED", rest("/racks/" + s[1] + "/inventory").path("errorCode").asText());
        // Without parameters the servlet returns error code 0.
        assertEquals(0, err(admin.call("DataAccessServlet", "getEntityInventory", null)));
        int foreign = ok(admin.call("DcModelServlet", "addGroup", obj().put("type", "DATACENTER").put("name", TAG + "-inv").put("parentId", -1))).path("id").asInt();
        // The tenant has not been given this newly added data center, so asking for its inventory
        // is refused.
        assertEquals(ConsoleErrorCode.ERR_INSUFFICIENT_PRIVILEGE, err(tenant.call("TenantDataAccessServlet", "getEntityInventory", obj().put("id", foreign))));
    }
}
