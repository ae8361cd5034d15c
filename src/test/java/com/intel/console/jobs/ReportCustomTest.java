/*
 * Exercises the console's custom-report ops (editReport, getReport, runReport, the section ops and
 * delReports) against the health Site set up by HealthFaultsTest. The first test registers a
 * GreenMail SMTP receiver and a carbon-emission notification, saves a four-section report that
 * runs on save, then checks the mailed attachments and the CSV and PDF exports. The other tests
 * cover the failed export of a report that never ran, a recurring schedule whose start lies
 * periods in the past, and editing, reordering and deleting sections. Each test deletes what it
 * creates in a finally block or at its end, so failed assertions still leave the Site without
 * those reports.
 */
package com.intel.console.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.intel.console.jobs.HealthFaultsTest.Site;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

/** Custom reports, defined with sections, run at once or on schedule, exported and e-mailed. */
class ReportCustomTest {

    /**
     * The section's name is its template id, and paras is a JSON text sent as a string field
     * rather than as a nested object.
     */
    private static Map<String, Object> section(String template, String paras) {
        return Map.of("name", template, "template", template, "paras", paras);
    }

    /**
     * The tests compare this with null to prove that a report or section is gone, so a missing id
     * has to yield null.
     */
    private static JsonNode byId(JsonNode list, int id) {
        return HealthFaultsTest.find(list, "id", id);
    }

    @Test
    void reportRunsOnSaveIsMailedAndExportsAsPdfAndCsv() throws Exception {
        Site s = Site.get();
        // Port 0 lets GreenMail pick a free port; the receiver is then registered with
        // mail.getSmtp().getPort().
        GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
        mail.start();
        // -1 and null mean "not created", so the finally block removes only what this run actually
        // made.
        int smtpId = -1;
        String threshold = null;
        try {
            // the SMTP server reports go to, and a 5 t annual carbon emission threshold for the data center
            s.admin.call("EventServlet", "addEmailReceiver", Map.of("smtp", "127.0.0.1", "port", mail.getSmtp().getPort(),
                    "connection", "None", "noAuth", true, "sender", "console@health.test", "emailReport", true));
            // The new receiver's id is not read from the add call; it is found by its port, which
            // belongs to this GreenMail instance alone.
            for (JsonNode r : s.admin.call("EventServlet", "getEmailReceivers", Map.of("id", 0)).path("responseObj")) {
                if (r.path("port").asInt() == mail.getSmtp().getPort()) {
                    smtpId = r.path("id").asInt();
                }
            }
            // The notificationId is kept so the finally block can delete it, and the threshold of
            // 5 reappears in the carbon trending section of the CSV.
            threshold = Site.json(s.restPost("/event/notifications", "{\"targetId\":" + s.dc
                    + ",\"eventType\":\"CARBON_EMISSION_ANNUAL\",\"condition\":\"GREATER_THAN\",\"threshold\":5}")).path("notificationId").asText();

            // emailEnable and smtpId send the run to GreenMail, and the attachment value asks for
            // both files, which the CSV and PDF name check below expects.
            JsonNode saved = s.call("editReport", Map.of("name", "Health Report", "desc", "health and power", "emailEnable", 1, "smtpId", smtpId,
                    "receiverEmail", "ops@health.test", "attachment", "report_add_email_attachment_both", "sections", List.of(
                            section("report_st_devices_with_component_failure", "{\"scopeEntityIds\":[" + s.rack + "],\"maxCount\":20}"),
                            section("report_st_latest_power", "{\"scopeEntityIds\":[" + s.rack + "],\"entityType\":\"hierarchy_device\",\"maxCount\":4}"),
                            section("report_st_anomaly_detection", "{\"scopeEntityIds\":[" + s.dc + "],\"includeFirmwareOutlier\":1}"),
                            section("report_st_carbon_emission_trending", "{\"entityId\":[" + s.dc + "]}")))).path("responseObj");
            int id = saved.path("id").asInt();
            assertEquals(4, saved.path("sections").size(), saved.toString());
            // a report scheduled to run once (type 0) runs as soon as it is saved
            Site.await(() -> s.call("getReport", Map.of("id", id)).path("responseObj").has("latestRunDate"));

            // Waits up to 10,000 ms for the single mail of the first run.
            assertTrue(mail.waitForIncomingEmail(10000, 1));
            MimeMessage m = mail.getReceivedMessages()[0];
            assertTrue(m.getSubject().startsWith("DCM Report - Health Report - "), m.getSubject());
            assertEquals("ops@health.test", m.getAllRecipients()[0].toString());
            MimeMultipart parts = (MimeMultipart) m.getContent();
            List<String> files = new ArrayList<>();
            // Starting at 1 skips the first body part and reads only attachment names; the
            // 14-digit stamp becomes T, so Health_Report_ followed by 14 digits and .csv becomes
            // Health_Report_T.csv, and sorting removes any dependence on order.
            for (int i = 1; i < parts.getCount(); i++) {
                files.add(parts.getBodyPart(i).getFileName().replaceAll("[0-9]{14}", "T"));
            }
            files.sort(null);
            assertEquals(List.of("Health_Report_T.csv", "Health_Report_T.pdf"), files);

            // Both exports take the report id as a URL-encoded requestData query parameter on a
            // GET.
            String query = "?requestData=" + URLEncoder.encode("{\"requestObj\":{\"id\":" + id + "}}", "UTF-8");
            // Carriage returns are stripped so the line matching and the "\n" checks work on
            // either line ending.
            String csv = s.download("/AnalysisServlet/exportReportDataCsv" + query).replace("\r", "");
            // srv1's drive failed two hours ago and recovered an hour later; srv3's power supply still fails
            String rackA = "Health DC > Health Room A > Health Row A > Health Rack A > ";
            assertTrue(csv.lines().anyMatch(l -> l.startsWith("10.45.0.1," + rackA + "healthsrv1,HEALTH-TAG-DUP,DISK,") && l.endsWith(",1,Drive 0 failed")), csv);
            assertTrue(csv.lines().anyMatch(l -> l.startsWith("10.45.0.3," + rackA + "healthsrv3,HEALTH-TAG-3,POWER_SUPPLY,") && l.endsWith(",,N/A,PSU 1 lost input")), csv);
            // the four highest latest powers of rack A, of the six
            assertEquals(4, csv.lines().filter(l -> l.matches("healthsrv[4-6],Server,.*,301,.*|healthsrv[1-3],Server,.*,151,.*")).count(), csv);
            assertTrue(csv.contains("\nRow Count: 4/6\n"), csv);
            // This firmware table comes from the anomaly section's includeFirmwareOutlier flag.
            assertTrue(csv.contains("\nModel,Firmware Name,Firmware Version\nHEALTH-S2600,Management Module,1.05\n"), csv);
            // the threshold of 5 metric tons is 5,000,000 g in the gram column
            assertTrue(csv.contains("\nTrending of Carbon Emission (g)\n"), csv);
            // Rows keyed by year and month whose third column holds the 5 t threshold as
            // 5000000.00 grams.
            assertTrue(csv.lines().filter(l -> l.matches("20[0-9]{2}-[0-9]{2},,5000000.00,,")).count() > 0, csv);

            // The PDF is fetched as raw bytes through the admin's HttpClient, because it is binary
            // and PDFBox loads it from a byte array.
            HttpResponse<byte[]> pdf = s.admin.http.send(HttpRequest.newBuilder(URI.create(s.console.url("/AnalysisServlet/exportReportData" + query)))
                    .build(), HttpResponse.BodyHandlers.ofByteArray());
            try (PDDocument doc = PDDocument.load(pdf.body())) {
                String text = new PDFTextStripper().getText(doc);
                assertTrue(text.startsWith("Health Report\n"), text);
                assertTrue(text.contains("HEALTH-S2600 Management Module 1.05\n"), text);
                assertTrue(text.contains("Row Count: 4/6\n"), text);
            }

            // run again on demand: a newer run date, and its progress finished
            String first = s.call("getReport", Map.of("id", id)).path("responseObj").path("latestRunDate").asText();
            // The one-second pause lets the on-demand run record a run date different from the
            // first, which assertNotEquals requires.
            Thread.sleep(1000);
            JsonNode run = s.call("runReport", Map.of("id", id)).path("responseObj");
            assertEquals(0, run.path("runStatus").asInt(), run.toString());
            assertNotEquals(first, run.path("latestRunDate").asText());
            // Progress is read right after runReport returns, without any wait, and already has to
            // be 100.
            assertEquals(100, s.call("getProgressForReport", Map.of("id", id)).path("responseObj").asInt());
            // Two messages in all: one from the run on save and one from this on-demand run.
            assertTrue(mail.waitForIncomingEmail(10000, 2));
            s.call("delReports", Map.of("id", new int[] { id }));
        } finally {
            mail.stop();
            // Cleanup of the receiver and the notification is skipped when the test failed before
            // they were created.
            if (smtpId > 0) {
                s.admin.call("EventServlet", "deleteEmailReceiver", Map.of("id", smtpId));
            }
            if (threshold != null) {
                // The notification is deleted through the MockMvc REST client with the admin
                // Authorization header, not through a session.
                s.console.rest().perform(org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete("/event/notifications/" + threshold)
                        .header("Authorization", s.console.adminAuthorization()));
            }
        }
    }

    @Test
    void aReportNotYetRunExportsNoFile() throws Exception {
        Site s = Site.get();
        // scheduleType 1 with specificTime ten minutes (600,000 ms) ahead keeps the report from
        // running during the test.
        int id = s.call("editReport", Map.of("name", "Health Unrun", "scheduleType", 1, "specificTime", System.currentTimeMillis() + 600000,
                "sections", List.of(section("report_st_latest_power", "{\"scopeEntityIds\":[" + s.rack + "],\"entityType\":\"hierarchy_device\",\"maxCount\":2}"))))
                .path("responseObj").path("id").asInt();
        try {
            // no PDF or CSV of it exists yet: the download fails rather than sending an empty file
            String query = "?requestData=" + URLEncoder.encode("{\"requestObj\":{\"id\":" + id + "}}", "UTF-8");
            for (String op : List.of("exportReportData", "exportReportDataCsv")) {
                // Both export ops answer 500 for a report with no run.
                assertEquals(500, s.admin.http.send(HttpRequest.newBuilder(URI.create(s.console.url("/AnalysisServlet/" + op + query))).build(),
                        HttpResponse.BodyHandlers.discarding()).statusCode(), op);
            }
        } finally {
            s.call("delReports", Map.of("id", new int[] { id }));
        }
    }

    @Test
    void aRecurringReportThatStartedPeriodsAgoRunsAtItsNextPeriod() throws Exception {
        Site s = Site.get();
        // hourly from two hours ago less eight seconds: the next hour of it begins in eight seconds
        int id = s.call("editReport", Map.of("name", "Health Hourly", "scheduleType", 2, "intervalType", 1, "startDate", System.currentTimeMillis() - 7200000 + 8000,
                "sections", List.of(section("report_st_latest_power", "{\"scopeEntityIds\":[" + s.rack + "],\"entityType\":\"hierarchy_device\",\"maxCount\":2}"))))
                .path("responseObj").path("id").asInt();
        try {
            // Right after saving there is no run date, so the hours already missed do not trigger
            // a catch-up run.
            assertEquals(false, s.call("getReport", Map.of("id", id)).path("responseObj").has("latestRunDate"));
            Site.await(() -> s.call("getReport", Map.of("id", id)).path("responseObj").has("latestRunDate"));
            assertTrue(s.call("getReport", Map.of("id", id)).path("responseObj").has("latestRunDate"));
        } finally {
            s.call("delReports", Map.of("id", new int[] { id }));
        }
    }

    @Test
    void reportsAndSectionsAreEditedListedScheduledAndDeleted() throws Exception {
        Site s = Site.get();
        JsonNode saved = s.call("editReport", Map.of("name", "Health Edited", "scheduleType", 1, "specificTime", System.currentTimeMillis() + 600000,
                "sections", List.of(section("report_st_latest_power", "{\"scopeEntityIds\":[" + s.rack + "],\"entityType\":\"hierarchy_device\",\"maxCount\":2}"),
                        section("report_st_anomaly_detection", "{\"scopeEntityIds\":[" + s.dc + "],\"includeFanOutlier\":1}")))).path("responseObj");
        int id = saved.path("id").asInt();
        // Sections come back in the order they were sent: index 0 is the power section and index 1
        // the anomaly one.
        int power = saved.path("sections").get(0).path("id").asInt();
        int anomaly = saved.path("sections").get(1).path("id").asInt();
        assertEquals("admin", byId(s.call("enumerateReports", Map.of()).path("responseObj"), id).path("userName").asText());
        assertEquals(false, s.call("getReport", Map.of("id", id)).path("responseObj").has("latestRunDate"), "scheduled in ten minutes");
        JsonNode sections = s.call("enumerateReportSections", Map.of()).path("responseObj");
        // entityPath shows each scope entity as its full group path.
        assertEquals("[\"Health DC > Health Room A > Health Row A > Health Rack A\"]", byId(sections, power).path("entityPath").toString());
        // the fan failure section knows whether the core watches fans
        assertEquals(1, s.call("getReportSection", Map.of("id", anomaly)).path("responseObj").path("fanFailureStatus").asInt());

        // one section edited, the two swapped, then one deleted
        JsonNode edited = s.call("editReportSection", Map.of("id", power, "parentId", id, "name", "top power", "template", "report_st_latest_power",
                "paras", "{\"scopeEntityIds\":[" + s.dc + "],\"entityType\":\"hierarchy_device\",\"maxCount\":5}")).path("responseObj");
        // The section id stays the same after the edit; only its fields change.
        assertEquals("top power", s.call("getReportSection", Map.of("id", power)).path("responseObj").path("name").asText(), edited.toString());
        // The new paras scope the data center itself, so the path shrinks to that single group.
        assertEquals("[\"Health DC\"]", s.call("getReportSection", Map.of("id", power)).path("responseObj").path("entityPath").toString());
        // editReportSections orders the sections by their position in this list, so the anomaly
        // section moves to positionIndex 0.
        JsonNode order = s.call("editReportSections", Map.of("id", id, "sections", List.of(
                byId(s.call("enumerateReportSections", Map.of()).path("responseObj"), anomaly),
                byId(s.call("enumerateReportSections", Map.of()).path("responseObj"), power)))).path("responseObj");
        assertEquals(0, byId(s.call("enumerateReportSections", Map.of()).path("responseObj"), anomaly).path("positionIndex").asInt(), order.toString());
        s.call("delReportSections", Map.of("id", new int[] { anomaly }));
        // byId returns null here because the deleted section is no longer listed.
        assertEquals(null, byId(s.call("enumerateReportSections", Map.of()).path("responseObj"), anomaly));

        // rescheduled to run in six seconds, it runs then
        JsonNode again = s.call("editReport", Map.of("id", id, "name", "Health Edited", "scheduleType", 1, "specificTime", System.currentTimeMillis() + 6000,
                "sections", List.of(byId(s.call("enumerateReportSections", Map.of()).path("responseObj"), power)))).path("responseObj");
        assertEquals(1, again.path("sections").size(), again.toString());
        Site.await(() -> s.call("getReport", Map.of("id", id)).path("responseObj").has("latestRunDate"));
        assertTrue(s.call("getReport", Map.of("id", id)).path("responseObj").has("latestRunDate"));

        s.call("delReports", Map.of("id", new int[] { id }));
        // Deleting the report also drops its remaining section from the section list.
        assertEquals(null, byId(s.call("enumerateReports", Map.of()).path("responseObj"), id));
        assertEquals(null, byId(s.call("enumerateReportSections", Map.of()).path("responseObj"), power));
        // the program's own errors
        assertEquals("request data is empty or in invalid format", s.call("editReport", null).path("errorObj").path("errorMessage").asText());
        // Asking for the deleted report's id gets only the generic failure message.
        assertEquals("The operation failed.", s.call("getReport", Map.of("id", id)).path("errorObj").path("errorMessage").asText());
    }
}
