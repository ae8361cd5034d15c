package com.intel.console.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.console.jobs.HealthFaultsTest.Site;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

/** The dashboard of the user's data center exported as a PDF report and as CSV. */
class ReportDashboardTest {

    @Test
    void dashboardOfTheSelectedDataCenterExportsAsPdfAndCsv() throws Exception {
        Site s = Site.get();
        // fresh power readings: the dashboard counts power no older than two sampling periods
        List<String> power = new ArrayList<>();
        // Servers 1 to 3 read 151 W and 4 to 7 read 301 W: 3 × 151 + 4 × 301 = 1657 W, the total
        // checked in both exports.
        for (int i = 1; i <= 7; i++) {
            power.add(Site.reading(i, "AVG_PWR", i <= 3 ? 151 : 301, 1));
        }
        s.load(power);
        String[] out = s.withDashboard(s.dc, () -> {
            HttpResponse<byte[]> pdf = s.admin.http.send(HttpRequest.newBuilder(URI.create(s.console.url("/AnalysisServlet/exportReportDashboard")))
                    .build(), HttpResponse.BodyHandlers.ofByteArray());
            assertEquals("application/pdf", pdf.headers().firstValue("Content-Type").orElse(""));
            assertTrue(pdf.headers().firstValue("Content-Disposition").orElse("").startsWith("attachment; filename=dcm_report_dashboard_"));
            try (PDDocument doc = PDDocument.load(pdf.body())) {
                return new String[] { new PDFTextStripper().getText(doc), s.download("/SettingServlet/exportReport") };
            }
        });
        String text = out[0];
        // Health DC holds rooms A and B, two racks and seven servers; srv1 and srv3 are unhealthy, srv6 has no health monitoring
        assertTrue(text.startsWith("Health DC\n"), text);
        for (String line : new String[] { "Count room 2", "Count rack 2", "Count device 7", "Unhealthy 2",
                "No health monitor capability 1", "healthsrv3 POWER_SUPPLY: PSU 1 lost input", "healthsrv6 HEALTH-S2600 Health Rack A",
                // the newest power: 151 W of srv1..3 and 301 W of srv4..7
                "IT Equipment Power 1657 W" }) {
            assertTrue(text.contains(line + "\n"), line + " in " + text);
        }
        assertEquals(100, s.call("getProgressForExportReportDashboard", Map.of()).path("responseObj").asInt());

        // Carriage returns are dropped so the expected lines can use \n alone.
        String csv = out[1].replace("\r", "");
        assertTrue(csv.contains("\nUnhealthy devices\nName,Path,Component,Description\n"
                + "healthsrv1,Health DC/Health Room A/Health Row A/Health Rack A,SYSTEM,Fan 2 failed\n"), csv);
        assertTrue(csv.contains("\nhealthsrv3,Health DC/Health Room A/Health Row A/Health Rack A,POWER_SUPPLY,PSU 1 lost input\n"), csv);
        assertTrue(csv.contains("\nhealthsrv6,Health DC/Health Room A/Health Row A/Health Rack A,1.05\n"), csv);
        // The used power here is the same 1657 W sum of the fresh readings.
        assertTrue(csv.contains("\nTotal space capacity (U),Used space capacity (U),Total power capacity (W),Used power capacity (W),"
                + "Total weight capacity (kg),Used weight capacity (kg)\n84,0.0,0,1657,0.0,0.0\n"), csv);
    }
}
