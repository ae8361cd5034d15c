/*
 * Checks that the latest, real-time, component and trending readings, the REST measurement
 * endpoints and the CSV export all report the readings that MonitoringTest's site loads into the
 * core. The helpers latest(), sensors(), values() and series() reshape JSON answers into maps and
 * lists so whole results compare in one assertion. Most tests reload the newest readings with
 * fresh() first. The trend test also waits out the first two minutes of an hour, so the newest
 * readings land in the current hourly period. Admin and tenant sessions are both used: the tenant
 * reads the site it owns and is refused on a data center made without a tenant owner.
 */
package com.intel.console.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.intel.console.TestConsole;
import com.intel.console.server.infrastructure.ConsoleErrorCode;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;

/** Latest and real-time readings, and trending data and export. */
class MonitoringReadingsTest extends MonitoringTest {

    /** type -> value of a getLatestEntityData answer */
    static Map<String, Double> latest(JsonNode data) {
        // Keys each entry of "data" by its type; a later entry of the same type replaces an
        // earlier one.
        Map<String, Double> ret = new HashMap<>();
        for (JsonNode d : data.path("data")) {
            // When value reads as a nonzero long it is used, otherwise decimalValue is: a value of
            // 0 with a decimalValue of 4 gives 4.0, and a value of 0.5, whose long form is 0, also
            // falls back to decimalValue.
            ret.put(d.path("type").asText(), d.path("value").asLong() != 0 ? d.path("value").asDouble() : d.path("decimalValue").asDouble());
        }
        return ret;
    }

    /** name -> reading of a list of sensors */
    static Map<String, Double> sensors(JsonNode list, String name, String value) {
        // Maps each element's name field to its reading as a double; a repeated name keeps the
        // last reading, and an absent reading field reads as 0.0.
        Map<String, Double> ret = new HashMap<>();
        for (JsonNode one : list) {
            ret.put(one.path(name).asText(), one.path(value).asDouble());
        }
        return ret;
    }

    /** The values (no-data periods left out) of a series of points. */
    static List<Long> values(JsonNode points, String field) {
        // Keeps the list's order and reads each value as a long, so fractions are cut off.
        List<Long> ret = new ArrayList<>();
        for (JsonNode p : points) {
            // -1 marks a period without data: points 220, -1, 300 give [220, 300].
            if (p.path(field).asLong() != -1) {
                ret.add(p.path(field).asLong());
            }
        }
        return ret;
    }

    /**
     * Returns the ptDatas of the first entry of "datas" whose dataType equals type, and otherwise
     * fails the test with the whole answer.
     */
    static JsonNode series(JsonNode trending, String type) {
        for (JsonNode d : trending.path("datas")) {
            if (d.path("dataType").asText().equals(type)) {
                return d.path("ptDatas");
            }
        }
        throw new AssertionError("no " + type + " in " + trending);
    }

    @Test
    void latestAndRealTimeReadingsAreTheCoresNewestValues() throws Exception {
        // Reloads the newest readings so the figures below come from them.
        fresh();
        // a rack's power is the sum of its servers' newest readings; its space used the sum of their sizes
        Map<String, Double> rack = latest(ok(admin.call("DataAccessServlet", "getLatestEntityData", obj().put("entityId", rackA))));
        assertEquals(240 + 110, rack.get("POWER"));
        // s1 and s2 are rack A's two devices, 2 U each.
        assertEquals(2, rack.get("DEVICE_NUM"));
        assertEquals(2 + 2, rack.get("SPACE_USED"));
        // the rack's inlet temperature is the mean of its servers' (24 and 31)
        assertEquals(28, ok(admin.call("DataAccessServlet", "getCurrentData", obj().put("id", rackA).put("name", "AVG_INLET_TEMP"))).asInt());
        // The rise is s1's outlet minus its inlet: 35 - 24 = 11.
        assertEquals(35 - 24, ok(admin.call("DataAccessServlet", "getTemperatureRise", obj().put("id", s[1]))).asInt());
        // getSensorData names the readings with a SENSOR_ prefix, while getComponentTempSensorData
        // below names them without it.
        Map<String, Double> cpuMem = sensors(ok(admin.call("DataAccessServlet", "getSensorData", obj().put("id", s[1]))).path("datas"), "name", "value");
        assertEquals(Map.of("SENSOR_CPU_TEMP", 61.0, "SENSOR_MEM_TEMP", 45.0), cpuMem);
        Map<String, Double> realTime = sensors(ok(admin.call("DataAccessServlet", "getRealTimeSensorData", obj().put("id", s[1]))), "sensorName", "sensorReading");
        assertEquals(240.0, realTime.get("AVG_PWR"));
        assertEquals(35.0, realTime.get("AVG_OUTLET_TEMP"));
        JsonNode temps = ok(admin.call("DataAccessServlet", "getComponentTempSensorData", obj().put("id", s[1])));
        assertEquals(Map.of("CPU_TEMP", 61.0, "MEM_TEMP", 45.0), sensors(temps, "sensorName", "reading"));
        // component power from the site's settings: CPU and memory compute, the rest of the server's power does not
        JsonNode power = ok(admin.call("DataAccessServlet", "getComponentPowerData", obj().put("id", s[1])));
        // Computed power sums the compute components of componentPower.config.xml: CPU 120 W plus
        // memory 40 W = 160 W.
        assertEquals(120 + 40, power.path("computedPower").asDouble());
        // The non-compute part is the Platform expression AVG_PWR - CPU_PWR - MEM_PWR: 240 - 120 -
        // 40 = 80 W.
        assertEquals(240 - 120 - 40, power.path("noncomputedPower").asDouble());
        // The estimate is total over computed power: 240 / 160 = 1.5.
        assertEquals(240.0 / (120 + 40), power.path("estimatedITUE").asDouble(), 1e-9);

        // rest() only sends GETs, so this POST with a JSON body is built by hand with the admin's
        // Authorization header.
        MockHttpServletResponse r = console.rest().perform(post("/data/latestMeasurementData").header("Authorization", console.adminAuthorization())
                .contentType(MediaType.APPLICATION_JSON).content("{\"ids\":[" + rackB + "," + s[4] + "],\"measurementTypes\":[\"AVG_PWR\",\"MAX_INLET_TEMP\"]}"))
                .andReturn().getResponse();
        assertEquals(200, r.getStatus());
        List<String> items = new ArrayList<>();
        for (JsonNode one : TestConsole.JSON.readTree(r.getContentAsString()).path("content")) {
            // Each entry flattens to "entity:type=value", e.g. rack B's AVG_PWR of 300 gives rackB
            // + ":AVG_PWR=300".
            items.add(one.path("entityId").asInt() + ":" + one.path("measurementType").asText() + "=" + one.path("value").asInt());
        }
        // The expected list fixes the answer's order: per id in request order, then per
        // measurement type in request order.
        assertEquals(List.of(rackB + ":AVG_PWR=300", rackB + ":MAX_INLET_TEMP=28", s[4] + ":AVG_PWR=150", s[4] + ":MAX_INLET_TEMP=23"), items);
        assertEquals(240.0, sensors(rest("/devices/" + s[1] + "/realTimeSensorData").path("content"), "sensorName", "sensorReading").get("AVG_PWR"));
        // The size assertion prints the whole walk answer when it fails.
        JsonNode walk = rest("/devices/" + s[1] + "/realTimeSNMPWalkData?oid=1.3.6.1.2.1.1").path("content");
        assertEquals(2, walk.size(), walk.toString());
        assertEquals("mon-s1", walk.get(0).path("value").asText());
        // The UPS and PDU answers are lists; only their first entry is checked.
        JsonNode upsData = rest("/devices/" + ups + "/realTimeUPSData").path("content").get(0);
        assertEquals(97, upsData.path("upsEstimatedChargeRemaining").asInt());
        assertEquals(41, upsData.path("upsEstimatedMinutesRemaining").asInt());
        JsonNode pduData = rest("/devices/" + pdu + "/realTimePDUData").path("content").get(0);
        assertEquals(820, pduData.path("power").asInt());
        assertEquals(8, pduData.path("outletNumber").asInt());
    }

    @Test
    void readingsOfUnknownOrForeignEntitiesAreRefused() throws Exception {
        fresh();
        // An id that names no entity fails with ERR_SDK_INVALID_ID.
        assertEquals(ConsoleErrorCode.ERR_SDK_INVALID_ID, err(admin.call("DataAccessServlet", "getLatestEntityData", obj().put("entityId", 987654))));
        assertEquals(ConsoleErrorCode.ERR_SDK_INVALID_ID, err(admin.call("DataAccessServlet", "getTemperatureRise", obj().put("id", 987654))));
        // an unknown reading name has no current value
        assertEquals(-1, ok(admin.call("DataAccessServlet", "getCurrentData", obj().put("id", rackA).put("name", "NO_SUCH_READING"))).asInt());
        // s2 reports no component power
        assertFalse(ok(admin.call("DataAccessServlet", "getComponentPowerData", obj().put("id", s[2]))).path("hasPowerStat").asBoolean());
        // A rack id on a /devices path is refused as TARGET_NOT_EXISTED.
        assertEquals("TARGET_NOT_EXISTED", rest("/devices/" + rackA + "/realTimeSensorData").path("errorCode").asText());
        // Without its oid parameter the walk answers OID_IS_REQUIRED.
        assertEquals("OID_IS_REQUIRED", rest("/devices/" + s[1] + "/realTimeSNMPWalkData").path("errorCode").asText());
        // Unlike AVG_PWR and MAX_INLET_TEMP above, "power" is not taken as a measurement type, so
        // the POST is answered with INVALID_QUERY_TYPE.
        MockHttpServletResponse r = console.rest().perform(post("/data/latestMeasurementData").header("Authorization", console.adminAuthorization())
                .contentType(MediaType.APPLICATION_JSON).content("{\"ids\":[" + s[1] + "],\"measurementTypes\":[\"power\"]}")).andReturn().getResponse();
        assertEquals("INVALID_QUERY_TYPE", TestConsole.JSON.readTree(r.getContentAsString()).path("errorCode").asText());

        // the tenant reads what it owns, and nothing else
        assertEquals(35 - 24, ok(tenant.call("TenantDataAccessServlet", "getTemperatureRise", obj().put("id", s[1]))).asInt());
        assertEquals(240 + 110, latest(ok(tenant.call("TenantDataAccessServlet", "getLatestEntityData", obj().put("entityId", rackA)))).get("POWER"));
        assertEquals(28, ok(tenant.call("TenantDataAccessServlet", "getCurrentData", obj().put("id", rackA).put("name", "AVG_INLET_TEMP"))).asInt());
        // The tenant gets the same 160 W computed power as the admin.
        assertEquals(160.0, ok(tenant.call("TenantDataAccessServlet", "getComponentPowerData", obj().put("id", s[1]))).path("computedPower").asDouble());
        assertEquals(2, ok(tenant.call("TenantDataAccessServlet", "getComponentTempSensorData", obj().put("id", s[1]))).size());
        assertEquals(240.0, sensors(ok(tenant.call("TenantDataAccessServlet", "getRealTimeSensorData", obj().put("id", s[1]))), "sensorName", "sensorReading").get("AVG_PWR"));
        // This data center is made by the admin under parent -1 without hasTenantOwner, unlike the
        // site's groups built by group(), so the tenant does not own it.
        int foreign = ok(admin.call("DcModelServlet", "addGroup", obj().put("type", "DATACENTER").put("name", TAG + "-foreign").put("parentId", -1))).path("id").asInt();
        // Reading an entity the tenant does not own fails with ERR_INSUFFICIENT_PRIVILEGE rather
        // than an invalid-id error.
        assertEquals(ConsoleErrorCode.ERR_INSUFFICIENT_PRIVILEGE, err(tenant.call("TenantDataAccessServlet", "getLatestEntityData", obj().put("entityId", foreign))));
        assertEquals(ConsoleErrorCode.ERR_INSUFFICIENT_PRIVILEGE, err(tenant.call("TenantDataAccessServlet", "getTemperatureRise", obj().put("id", foreign))));
    }

    @Test
    void trendsAndExportsAreTheReadingsOfEachPeriod() throws Exception {
        // the newest readings are up to 90 s old: in an hour's first minutes they would fall in the hour before
        long intoHour = System.currentTimeMillis() % 3600000L;
        if (intoHour < 120000L) {
            // Sleeps up to two minutes into the hour: at 50 s in, 120000 - 50000 = 70000 ms, after
            // which readings 30 and 90 s old both fall after the hour's start.
            Thread.sleep(120000L - intoHour);
        }
        // Loads the readings only after any wait, so their times are relative to the new now.
        fresh();
        // now is taken after loading and bounds both the REST start and the export range below.
        long now = System.currentTimeMillis();
        // hourly points of the last day: rack A drew 220 W (s1) three hours back, 200 + 100 W two hours back
        JsonNode trend = ok(admin.call("DataAccessServlet", "getTrendingData", obj().put("entityId", rackA).put("timeType", "1day").put("timePage", 1)
                .put("isPower", true).set("dataTypes", TestConsole.JSON.valueToTree(new String[] { "IT_EQPMNT_PWR", "AVG_INLET_TEMP" }))));
        // The 220 W hour and the 200 + 100 W hour are the two power points; periods marked -1 are
        // dropped by values().
        assertEquals(List.of(220L, 300L), values(series(trend, "IT_EQPMNT_PWR"), "value64"));
        assertEquals(List.of(23L), values(series(trend, "AVG_INLET_TEMP"), "value64"));
        // Each element of datas is its own trend request; the answer holds one result per request,
        // in the same order.
        JsonNode multi = ok(admin.call("DataAccessServlet", "getMultiTrendingData", obj().set("datas", TestConsole.JSON.valueToTree(List.of(
                Map.of("entityId", s[1], "timeType", "1day", "timePage", 1, "isPower", true, "dataTypes", List.of("AVG_PWR")),
                Map.of("entityId", s[2], "timeType", "1day", "timePage", 1, "isPower", true, "dataTypes", List.of("AVG_PWR")))))));
        // s1's two hourly points are 220 and 200, and s2's single point is 100; 200 + 100 is the
        // 300 of rack A above.
        assertEquals(List.of(220L, 200L), values(series(multi.get(0), "AVG_PWR"), "value64"));
        assertEquals(List.of(100L), values(series(multi.get(1), "AVG_PWR"), "value64"));

        // Four hours back, as an ISO-8601 instant, covers the points three and two hours back.
        String begin = Instant.ofEpochMilli(now - 4 * 3600000L).toString();
        // The REST page gives the same hourly points as getTrendingData, read from "value" instead
        // of "value64".
        JsonNode page = rest("/racks/" + rackA + "/power?latest=false&granularity=1hour&page=0&itemsPerPage=50&startDateTime=" + begin);
        assertEquals(List.of(220L, 300L), values(page.path("dataList"), "value"));
        // The bulk answer is an array with one entry per id, in the order of entityIds.
        JsonNode bulk = rest("/data/bulkMeasurementData?entityIds=" + s[1] + "," + s[2] + "&measurementType=AVG_PWR&granularity=1hour&startDateTime=" + begin);
        assertEquals(List.of(220L, 200L), values(bulk.get(0).path("dataList"), "value"));
        assertEquals(List.of(100L), values(bulk.get(1).path("dataList"), "value"));
        JsonNode one = rest("/data/measurementData?entityId=" + s[2] + "&measurementType=AVG_PWR&granularity=1hour&page=0&itemsPerPage=50&startDateTime=" + begin);
        assertEquals(List.of(100L), values(one.path("dataList"), "value"));
        // the newest power and inlet temperature of each kind of entity
        Map<String, String> latest = Map.of("/datacenters/" + dc, "800/25", "/rooms/" + room1, "650/27", "/rows/" + row1, "650/27",
                "/racks/" + rackA, "350/28", "/devices/" + s[1], "240/24", "/groups/" + group, "540/26");
        for (Map.Entry<String, String> e : latest.entrySet()) {
            // Power and thermal come from separate GETs; the path is the failure message.
            assertEquals(e.getValue(), rest(e.getKey() + "/power").path("value").asText() + "/" + rest(e.getKey() + "/thermal").path("value").asText(), e.getKey());
        }
        boolean added = false;
        // Scans the whole history; the |= keeps the flag set once any entry matches s3's id, its
        // serial MONSN3 and an ADDED first event.
        for (JsonNode h : rest("/data/powerStatusHistory")) {
            added |= h.path("entityId").asInt() == s[3] && h.path("serialNumber").asText().equals("MONSN3")
                    && h.path("powerStatusHistory").get(0).path("eventType").asText().equals("ADDED");
        }
        assertTrue(added);

        // the export link hands out every reading of both servers in the range
        String link = ok(admin.call("DataAccessServlet", "exportData", obj().put("startTime", now - 4 * 3600000L).put("endTime", now)
                .set("entityIds", TestConsole.JSON.valueToTree(new int[] { s[1], s[2] })))).asText();
        // Splits on CRLF or LF, so either line ending works.
        List<String> rows = List.of(download(admin, link).split("\r?\n"));
        assertTrue(rows.get(0).contains("IT Equipment Power"), rows.get(0));
        // Rows start with the device name and a comma; 220 and 200 are s1's hourly readings, while
        // 100 and 110 are s2's hourly and newest readings.
        assertTrue(rows.stream().anyMatch(l -> l.startsWith(TAG + "-s1,") && l.contains(",220,")), rows.toString());
        assertTrue(rows.stream().anyMatch(l -> l.startsWith(TAG + "-s1,") && l.contains(",200,")), rows.toString());
        assertTrue(rows.stream().anyMatch(l -> l.startsWith(TAG + "-s2,") && l.contains(",100,")), rows.toString());
        assertTrue(rows.stream().anyMatch(l -> l.startsWith(TAG + "-s2,") && l.contains(",110,")), rows.toString());
        // The tenant can export a server of the site it owns.
        String tenantLink = ok(tenant.call("TenantDataAccessServlet", "exportData", obj().put("startTime", now - 4 * 3600000L).put("endTime", now)
                .set("entityIds", TestConsole.JSON.valueToTree(new int[] { s[2] })))).asText();
        assertTrue(download(tenant, tenantLink).contains(TAG + "-s2,"));
        JsonNode metrics = ok(admin.call("DataAccessServlet", "getTrendingMetricsData", obj().put("entityId", rackA).put("timeType", "1day").put("timePage", 1)));
        // Tenant and admin get identical metrics trees for rack A.
        assertEquals(metrics, ok(tenant.call("TenantDataAccessServlet", "getTrendingMetricsData", obj().put("entityId", rackA).put("timeType", "1day").put("timePage", 1))));
        JsonNode tenantTrend = ok(tenant.call("TenantDataAccessServlet", "getMultiTrendingData", obj().set("datas", TestConsole.JSON.valueToTree(List.of(
                Map.of("entityId", s[2], "timeType", "1day", "timePage", 1, "isPower", true, "dataTypes", List.of("AVG_PWR")))))));
        assertEquals(List.of(100L), values(series(tenantTrend.get(0), "AVG_PWR"), "value64"));
    }

    @Test
    void trendAndExportRequestsAreChecked() throws Exception {
        long now = System.currentTimeMillis();
        // a range that ends before it begins, or names no entity, is refused
        assertEquals(0, err(admin.call("DataAccessServlet", "exportData", obj().put("startTime", now).put("endTime", now - 3600000L)
                .set("entityIds", TestConsole.JSON.valueToTree(new int[] { s[1] })))));
        // An empty entity list also fails with code 0, as does a multi-trend request with no
        // datas.
        assertEquals(0, err(admin.call("DataAccessServlet", "exportData", obj().put("startTime", now - 3600000L).put("endTime", now)
                .set("entityIds", TestConsole.JSON.valueToTree(new int[0])))));
        assertEquals(0, err(admin.call("DataAccessServlet", "getMultiTrendingData", obj())));
        assertEquals(ConsoleErrorCode.ERR_SDK_INVALID_ID, err(admin.call("DataAccessServlet", "getTrendingData", obj().put("entityId", 987654).put("timeType", "1day")
                .put("timePage", 1).put("isPower", true).set("dataTypes", TestConsole.JSON.valueToTree(new String[] { "AVG_PWR" })))));
        // an unknown period gives no points
        assertEquals(0, ok(admin.call("DataAccessServlet", "getTrendingData", obj().put("entityId", rackA).put("timeType", "1century").put("timePage", 1)
                .put("isPower", true).set("dataTypes", TestConsole.JSON.valueToTree(new String[] { "AVG_PWR" })))).path("datas").size());
        String begin = Instant.ofEpochMilli(now - 3600000L).toString();
        // 2hours is not an accepted granularity, unlike 1hour.
        assertEquals("INVALID_GRANULARITY", rest("/racks/" + rackA + "/power?latest=false&granularity=2hours&page=0&itemsPerPage=5&startDateTime=" + begin).path("errorCode").asText());
        // Leaving out page and itemsPerPage gives INVALID_PAGE.
        assertEquals("INVALID_PAGE", rest("/racks/" + rackA + "/power?latest=false&granularity=1hour&startDateTime=" + begin).path("errorCode").asText());
        // A device id on a /racks path gives TARGET_NOT_EXISTED.
        assertEquals("TARGET_NOT_EXISTED", rest("/racks/" + s[1] + "/power").path("errorCode").asText());
        // WATTS is not a known measurement type.
        assertEquals("INVALID_QUERY_TYPE", rest("/data/measurementData?entityId=" + s[1] + "&measurementType=WATTS&granularity=1hour&page=0&itemsPerPage=5&startDateTime=" + begin).path("errorCode").asText());
        // An end two hours back lies before the one-hour-back start, which gives
        // START_TIME_BEFORE_END_TIME.
        assertEquals("START_TIME_BEFORE_END_TIME", rest("/data/measurementData?entityId=" + s[1] + "&measurementType=AVG_PWR&granularity=1hour&page=0&itemsPerPage=5&startDateTime="
                + begin + "&endDateTime=" + Instant.ofEpochMilli(now - 7200000L)).path("errorCode").asText());
    }
}
