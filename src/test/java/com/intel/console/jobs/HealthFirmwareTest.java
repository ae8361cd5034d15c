/*
 * Checks the firmware outlier analysis against the shared health site: the outliers per server
 * model, the per-version detail, the CSV export and the REST view per data center, and then one
 * server's component firmware list. Servlet calls go through the Site helper and are read under
 * responseObj, REST calls under content. Most assertions pass the whole JSON as their message, so
 * a failure shows the full response.
 */
package com.intel.console.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.intel.console.jobs.HealthFaultsTest.Site;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Firmware version outliers among servers of one model, and a server's component firmware. */
class HealthFirmwareTest {

    @Test
    void theOneServerOnAnOlderBmcFirmwareIsTheOutlier() throws Exception {
        Site s = Site.get();
        // five HEALTH-S2600 servers run BMC firmware 2.10, srv6 runs 1.05
        JsonNode outliers = s.call("getAnomalyVersion", Map.of("followDcSelection", false)).path("responseObj").path("versionInfo");
        // Only the minority version is reported. Of six S2600 servers, five run 2.10, so the
        // outlier row is the single server on 1.05, with count 1.
        JsonNode old = HealthFaultsTest.find(outliers, "serverModel", "HEALTH-S2600");
        assertEquals(List.of("Management Module", "1.05", "1"), List.of(old.path("firmwareName").asText(), old.path("version").asText(),
                old.path("count").asText()), outliers.toString());
        // the second model runs one version only, so it has no outlier
        assertEquals(null, HealthFaultsTest.find(outliers, "serverModel", "HEALTH-R1"));

        // The detail for one model and firmware lists every version with its count, but names only
        // the servers on the outlier version.
        JsonNode detail = s.call("getAnomalyVersionDetail", Map.of("firmwareName", "Management Module", "serverModel", "HEALTH-S2600",
                "followDcSelection", false)).path("responseObj");
        assertEquals("5", HealthFaultsTest.find(detail.path("versions"), "version", "2.10").path("count").asText(), detail.toString());
        assertEquals(List.of("healthsrv6"), HealthFaultsTest.texts(detail.path("servers"), "name"));
        assertEquals("10.45.0.6", detail.path("servers").get(0).path("ipAddress").asText());
        // asked for one server, the detail names its model and version
        JsonNode one = s.call("getAnomalyVersionDetail", Map.of("firmwareName", "BIOS", "entityId", String.valueOf(s.srv[2]),
                "followDcSelection", false)).path("responseObj");
        assertEquals(List.of("HEALTH-S2600", "SE5C.86B.0020"), List.of(one.path("currentServerModel").asText(), one.path("currentVersion").asText()),
                one.toString());

        // The export call returns a download URL rather than the file, and the CSV is fetched with
        // a separate download.
        String url = s.call("exportFirmwareAnomaly", Map.of("firmwareName", "Management Module", "serverModel", "HEALTH-S2600",
                "followDcSelection", false)).path("responseObj").asText();
        assertTrue(url.endsWith("/AnalysisServlet/exportFirmwareAnomalyDownload"), url);
        // The file starts with a byte order mark, and carriage returns are stripped so line
        // endings don't matter. The percentage is 1 server of 6, so 1/6 = 16.67%.
        assertEquals("\ufeffserver name,address,firmware name,firmware version,percentage of the firmware version\n"
                + "healthsrv6,10.45.0.6,Management Module,1.05,16.67%\n", s.download(url).replace("\r", ""));

        // The REST view gives model, version and count per data center. The second data center has
        // nothing to report, and a rack's id is refused as a data center.
        JsonNode rest = Site.json(s.rest("/datacenters/" + s.dc + "/serverFirmwareOutlier")).path("content");
        assertEquals("[{\"model\":\"HEALTH-S2600\",\"version\":\"1.05\",\"count\":1}]", rest.toString());
        assertEquals(0, Site.json(s.rest("/datacenters/" + s.dc2 + "/serverFirmwareOutlier")).path("content").size());
        assertTrue(s.rest("/datacenters/" + s.rack + "/serverFirmwareOutlier").getContentAsString().contains("TARGET_NOT_EXISTED"));
    }

    @Test
    void aServersComponentFirmwareComesFromItsPropertiesAndInventory() throws Exception {
        Site s = Site.get();
        // The BMC version comes first, then BIOS, then one entry per drive, all tagged with the
        // server's model.
        JsonNode fw = s.call("getSystemComponentFirmware", Map.of("entityId", s.srv[1])).path("responseObj");
        assertEquals("[{\"firmwareName\":\"Management Module\",\"serverModel\":\"HEALTH-S2600\",\"version\":\"2.10\"},"
                + "{\"firmwareName\":\"BIOS\",\"serverModel\":\"HEALTH-S2600\",\"version\":\"SE5C.86B.0020\"},"
                + "{\"firmwareName\":\"Drive 0\",\"serverModel\":\"HEALTH-S2600\",\"version\":\"XC311\"},"
                + "{\"firmwareName\":\"Drive 1\",\"serverModel\":\"HEALTH-S2600\",\"version\":\"XC311\"}]", fw.toString());
        // srv7 has no inventory: only its BMC firmware; an unknown server has none
        assertEquals(List.of("Management Module"), HealthFaultsTest.texts(s.call("getSystemComponentFirmware",
                Map.of("entityId", s.srv[7])).path("responseObj"), "firmwareName"));
        // An id that matches no entity yields an empty array, not an error.
        assertEquals(0, s.call("getSystemComponentFirmware", Map.of("entityId", 999999)).path("responseObj").size());
    }
}
