/*
 * Tests duplicate asset tag detection and the remote diagnosis tasks of the analysis servlet.
 * Duplicate detection is posted with a criteria object, its last result is kept for a later list
 * call, and it is exported as a CSV download. Diagnosis tasks (Redfish dump, SNMP walk, IPMI ping)
 * are added with addDiagnoseTask and polled through getDiagnoseStatus until hasFinished. For a
 * dump or a walk, the diagnose helper then fetches the result URL as a zip and returns the text of
 * its first entry.
 */
package com.intel.console.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.intel.console.jobs.HealthFaultsTest.Site;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

/** Duplicate device detection and remote diagnosis. */
class HealthDevicesTest {

    @Test
    void devicesSharingAnAssetTagAreDetectedAndExported() throws Exception {
        Site s = Site.get();
        // Detection is posted through Site.criteria with an empty criteria object and no request
        // object.
        JsonNode found = s.criteria("AnalysisServlet", "detectDuplicateDeviceList", null, "{}").path("responseObj");
        JsonNode list = found.path("duplicateDeviceList");
        // srv1 and srv2 carry the same asset tag in the site data, so each is listed with that
        // tag.
        assertEquals(List.of("HEALTH-TAG-DUP", "HEALTH-TAG-DUP"), List.of(HealthFaultsTest.find(list, "deviceId", s.srv[1]).path("assetTag").asText(),
                HealthFaultsTest.find(list, "deviceId", s.srv[2]).path("assetTag").asText()), found.toString());
        // Servers 3 to 8 are not in the list; find returns null for each.
        for (int i = 3; i <= 8; i++) {
            assertEquals(null, HealthFaultsTest.find(list, "deviceId", s.srv[i]));
        }
        assertTrue(found.path("timestamp").isTextual());
        // the last detection is kept for the list and its export
        assertEquals(list.size(), s.criteria("AnalysisServlet", "getDuplicateDeviceList", null, "{}").path("responseObj")
                .path("duplicateDeviceList").size());
        // The export answers with a download path under /console rather than the file itself. The
        // path is then fetched in the admin's session.
        assertEquals("/console/AnalysisServlet/exportDuplicateDeviceListDownload",
                s.call("exportDuplicateDeviceList", Map.of()).path("responseObj").asText());
        // Carriage returns are stripped so the rows compare the same whether they end in CRLF or
        // LF.
        String csv = s.download("/AnalysisServlet/exportDuplicateDeviceListDownload").replace("\r", "");
        // Both row orders are accepted. Each row leads with the server's name and its BMC address
        // from the fixture.
        assertTrue(csv.contains("\nhealthsrv1,10.45.0.1,HEALTH-TAG-DUP,Server,HEALTH-S2600\nhealthsrv2,10.45.0.2,HEALTH-TAG-DUP,Server,HEALTH-S2600\n")
                || csv.contains("\nhealthsrv2,10.45.0.2,HEALTH-TAG-DUP,Server,HEALTH-S2600\nhealthsrv1,10.45.0.1,HEALTH-TAG-DUP,Server,HEALTH-S2600\n"), csv);
        // the list pages only with a criteria object
        assertEquals("request data is empty or in invalid format",
                s.call("detectDuplicateDeviceList", Map.of()).path("errorObj").path("errorMessage").asText());
    }

    @Test
    void redfishDumpAndSnmpWalkRunAsCoreTasksAndDownloadAsZip() throws Exception {
        Site s = Site.get();
        // The dump is run with explicit HTTPS credentials. The helper fails the test unless the
        // task reports success.
        String dump = diagnose(s, Map.of("diagnoseType", "RedfishDump", "address", "10.45.0.1", "httpsUsername", "root",
                "httpsPassword", "secret"));
        assertEquals("redfish dump of healthsrv1\n", dump);
        // The walk uses a v1/v2c community and an OID with its leading dot, which the checks below
        // require.
        String walk = diagnose(s, Map.of("diagnoseType", "SNMPWalk", "address", "10.45.0.1", "snmpVersion", "SNMPv1v2c",
                "snmpCommunity", "public", "snmpOid", ".1.3.6.1.2.1.1"));
        // The walk text has one line per returned variable, as "oid = type: value".
        assertEquals("1.3.6.1.2.1.1.5.0 = OctetString: healthsrv1\n1.3.6.1.2.1.1.3.0 = Integer: 12345\n", walk);
        // with the device's saved credentials
        assertEquals("redfish dump of healthsrv1\n", diagnose(s, Map.of("diagnoseType", "RedfishDump", "address", "10.45.0.1",
                "useSavedCredentials", true, "entityId", s.srv[1])));

        // the program's checks: missing credentials, an oid without its leading dot, an unknown diagnosis
        assertEquals("Invalid input.", s.call("addDiagnoseTask", Map.of("diagnoseType", "RedfishDump", "address", "10.45.0.1"))
                .path("errorObj").path("errorMessage").asText());
        // An OID without its leading dot gets the same message as missing credentials, so the
        // message alone does not tell which check failed.
        assertEquals("Invalid input.", s.call("addDiagnoseTask", Map.of("diagnoseType", "SNMPWalk", "address", "10.45.0.1",
                "snmpOid", "1.3.6.1")).path("errorObj").path("errorMessage").asText());
        // An id with no task behind it is refused with an error object.
        assertEquals("Invalid diagnosticId", s.call("getDiagnoseStatus", Map.of("id", 999999)).path("errorObj").path("errorMessage").asText());
    }

    @Test
    void ipmiPingOfAnAddressWithoutBmcReportsTheLossAndIpmiToolIsLookedFor() throws Exception {
        Site s = Site.get();
        // Nothing answers IPMI at the loopback address. The task sends two requests within a total
        // timeout of 2000 ms.
        JsonNode task = s.call("addDiagnoseTask", Map.of("diagnoseType", "IPMIPing", "address", "127.0.0.1", "numberOfRequests", 2,
                "totalTimeout", 2000)).path("responseObj");
        int id = task.path("diagnosticId").asInt();
        JsonNode[] status = new JsonNode[1];
        // status is a one-element array so the lambda, which may only capture effectively final
        // locals, can keep the last status it read.
        Site.await(() -> (status[0] = s.call("getDiagnoseStatus", Map.of("id", id)).path("responseObj")).path("hasFinished").asBoolean());
        // Two requests with no replies give 100% loss at the end of the result text.
        assertTrue(status[0].path("result").asText().endsWith("2 requests transmitted, 0 responses received in time, 100% packet loss"),
                status[0].toString());
        // a finished ping is reported once
        assertEquals("Invalid diagnosticId", s.call("getDiagnoseStatus", Map.of("id", id)).path("errorObj").path("errorMessage").asText());
        // In this environment the program reports the IPMI tool as not found.
        assertEquals(false, s.call("getIpmiToolInfo", Map.of()).path("responseObj").path("ipmiToolAvailable").asBoolean());
    }

    /** Adds a diagnosis, waits for it, downloads its result and returns the text of the zip's one file. */
    private static String diagnose(Site s, Map<String, Object> req) throws Exception {
        JsonNode task = s.call("addDiagnoseTask", req);
        // The task id from the add response identifies the task in every status call.
        int id = task.path("responseObj").path("diagnosticId").asInt();
        // Site.await gives up silently after 20 s. A task that never finished then fails the
        // success assertion, which prints the status and the request.
        Site.await(() -> s.call("getDiagnoseStatus", Map.of("id", id)).path("responseObj").path("hasFinished").asBoolean());
        JsonNode status = s.call("getDiagnoseStatus", Map.of("id", id)).path("responseObj");
        assertEquals(1, status.path("successful").asInt(), status.toString() + req);
        // The status result is an absolute URL, fetched with the admin's HTTP client as
        // Site.download does.
        byte[] zip = s.admin.http.send(HttpRequest.newBuilder(URI.create(status.path("result").asText())).build(),
                HttpResponse.BodyHandlers.ofByteArray()).body();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // getNextEntry positions the stream at the first entry, so readAllBytes reads just
            // that entry's bytes.
            in.getNextEntry();
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
