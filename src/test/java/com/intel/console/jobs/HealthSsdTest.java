/*
 * Runs the SMART collector once, with a drive model added to its settings, then checks what it
 * stored: the unhealthy SSD list, the life estimations, the per-server SMART detail, both CSV
 * exports and the REST views. The collector is a singleton whose settings file and start delay are
 * shared state, so the test restores both before it asserts anything. Estimations are compared
 * after the estimation helper rounds them to two decimals.
 */
package com.intel.console.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.intel.console.jobs.HealthFaultsTest.Site;
import com.intel.console.server.dcModeling.SmartMonitorManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** SSD SMART health, as the SMART collector the program starts stores it from the core's data. */
class HealthSsdTest {

    @Test
    void smartCollectionGivesUnhealthySsdsLifeEstimationsAndExports() throws Exception {
        Site s = Site.get();
        // the settings know the drive model's endurance; the collector runs now instead of in 30 minutes
        Path conf = s.console.home.resolve("conf/smart.config.xml");
        // The shipped settings are kept so the finally block can write them back unchanged.
        String shipped = Files.readString(conf);
        // The entry is inserted right after the opening ssdList tag. It gives HEALTH-SSD-A its
        // endurance, its warranty and the attribute ids its written total and power-on hours are
        // read from.
        Files.writeString(conf, shipped.replace("<ssdList>", "<ssdList>\n        <ssd model=\"HEALTH-SSD-A\" enduranceRating=\"600 TBW\""
                + " warranty=\"5\" totalLBSWriteAttrId=\"241\" LBSScale=\"1000\" powerHourAttrId=\"9\"/>"));
        // The running instance must be closed first, so that the zero delay and the rewritten
        // settings take effect when init runs.
        SmartMonitorManager.getInstance().close();
        SmartMonitorManager.delay = 0;
        try {
            SmartMonitorManager.getInstance().init();
            // Waits until the collector has stored life data for at least the two SSDs.
            Site.await(() -> s.call("getLatestSSDLifeList", Map.of()).path("responseObj").size() >= 2);
        } finally {
            // Runs even if the wait fails. It restores the delay and the shipped file, then
            // restarts the collector so later tests see its normal setup.
            SmartMonitorManager.getInstance().close();
            SmartMonitorManager.delay = 1800;
            Files.writeString(conf, shipped);
            SmartMonitorManager.getInstance().init();
        }

        // HEALTH-S1 reports Program Fail Count 2 under its threshold 10; HEALTH-S2 is healthy
        JsonNode unhealthy = s.call("getUnhealthySSD", Map.of()).path("responseObj");
        JsonNode s1 = HealthFaultsTest.find(unhealthy, "serialNumber", "HEALTH-S1");
        assertEquals(List.of("healthsrv1", "Health DC", "Health Rack A", "Program Fail Count", "2", "10", "480 G"), List.of(s1.path("name").asText(),
                s1.path("dc").asText(), s1.path("rack").asText(), s1.path("attribute").asText(), s1.path("value").asText(),
                s1.path("threshold").asText(), s1.path("capacity").asText()), unhealthy.toString());
        assertEquals(null, HealthFaultsTest.find(unhealthy, "serialNumber", "HEALTH-S2"));

        // 150 TB written in one powered-on year of a 600 TBW drive: 4 years in all, 3 left; 75 TB in 2 years: 16 and 14
        JsonNode life = s.call("getLatestSSDLifeList", Map.of()).path("responseObj");
        // Worked: 600 TBW / 150 TB per year gives 4 years in total, less the 1 year powered on
        // leaves 3. For the other drive, 600 / 37.5 TB per year gives 16, less 2 leaves 14.
        assertEquals(List.of(4.0, 3.0), estimation(HealthFaultsTest.find(life, "serialNumber", "HEALTH-S1")), life.toString());
        assertEquals(List.of(16.0, 14.0), estimation(HealthFaultsTest.find(life, "serialNumber", "HEALTH-S2")));
        assertEquals(null, HealthFaultsTest.find(life, "serialNumber", "HEALTH-H1"), "a spinning disk has no SMART life");
        JsonNode detail = s.admin.call("DcModelServlet", "getSmartData", Map.of("id", s.srv[1])).path("responseObj");
        assertEquals(2, detail.size(), detail.toString());
        // The largest bytesWritten across the two drives is 150 TB written out in bytes, the
        // figure behind the 4-year estimation.
        assertEquals(150000000000000L, detail.findValues("bytesWritten").stream().mapToLong(JsonNode::asLong).max().getAsLong());

        String url = s.call("exportUnhealthySSD", Map.of()).path("responseObj").asText();
        assertEquals("/console/AnalysisServlet/exportUnhealthySSDDownload", url);
        // The returned URL carries the /console prefix, and the download helper is given the path
        // without it.
        assertTrue(s.download(url.substring("/console".length())).replace("\r", "")
                .contains("\nhealthsrv1,Health DC,Health Room A,Health Row A,Health Rack A,HEALTH-S1,HEALTH-SSD-A,480 G,XC311,Program Fail Count,41,2,10\n"));
        url = s.call("exportSSDLifeList", Map.of()).path("responseObj").asText();
        String csv = s.download(url.substring("/console".length())).replace("\r", "");
        // estimations beyond the 5 year warranty show as "5+"
        assertTrue(csv.contains("\nhealthsrv1,Health DC,Health Room A,Health Row A,Health Rack A,HEALTH-S1,HEALTH-SSD-A,480 G,XC311,4.00,3.00\n"), csv);
        // HEALTH-S2's 16 and 14 years both exceed the 5-year warranty in the settings entry, so
        // both show as 5+.
        assertTrue(csv.contains("\nhealthsrv1,Health DC,Health Room A,Health Row A,Health Rack A,HEALTH-S2,HEALTH-SSD-A,480 G,XC311,5+,5+\n"), csv);

        JsonNode rest = Site.json(s.rest("/analysis/unhealthySSDs")).path("content");
        JsonNode r1 = HealthFaultsTest.find(rest, "SSDSerialNumber", "HEALTH-S1");
        assertEquals(s.srv[1], r1.path("deviceId").asInt(), rest.toString());
        assertEquals("Program Fail Count", r1.path("unhealthyAttributes").get(0).path("attributeName").asText());
        // the device's own SMART data is read from it now, spinning disks included
        JsonNode smart = Site.json(s.rest("/devices/" + s.srv[1] + "/SSDSmartData")).path("content");
        assertEquals(List.of("HEALTH-S1", "HEALTH-S2", "HEALTH-H1"), HealthFaultsTest.texts(smart, "serialNumber"), smart.toString());
        // An unknown device id is reported as TARGET_NOT_EXISTED in the response body.
        assertTrue(s.rest("/devices/999999/SSDSmartData").getContentAsString().contains("TARGET_NOT_EXISTED"));
    }

    /**
     * Rounds the total and remaining estimations to two decimals so floating-point results compare
     * with exact values. For example, 3.996 becomes round(399.6) = 400, then 4.0.
     */
    private static List<Double> estimation(JsonNode ssd) {
        return List.of(Math.round(ssd.path("totalEstimation").asDouble() * 100) / 100.0, Math.round(ssd.path("remainingEstimation").asDouble() * 100) / 100.0);
    }
}
