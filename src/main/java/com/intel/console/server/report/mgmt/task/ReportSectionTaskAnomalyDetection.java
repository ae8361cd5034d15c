/*
 * Builds the anomaly-detection section of a report as HTML and as CSV, with up to three parts:
 * firmware outliers, cooling anomalies and, when the fan-failure feature is enabled, fan outliers.
 * The parameter rows echo which parts were requested, and generateOutput or generateOutputCsv then
 * call one part writer for each flag equal to 1, always in the order firmware, cooling, fan. Every
 * part writer first calls initDatas, which fetches all three data sets into shared fields so later
 * parts reuse them. Each part writes a title, a fixed header row, one row per record and a closing
 * "Row Count: n/total" line.
 */
package com.intel.console.server.report.mgmt.task;

import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.coolingAnalysis.CoolingAnomalyStatusData;
import com.intel.console.server.bean.coolingAnalysis.GetAnomalyVersionRequest;
import com.intel.console.server.bean.coolingAnalysis.GetAnomalyVersionResponse;
import com.intel.console.server.bean.coolingAnalysis.VersionInfo;
import com.intel.console.server.bean.fanFailure.FanFailureData;
import com.intel.console.server.bean.fanFailure.GetPredictiveFanFailureDataResponse;
import com.intel.console.server.bean.report.ReportSection;
import com.intel.console.server.coolingAnalysis.CoolingAnomalyManager;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.fanFailure.FanFailure;
import com.intel.console.server.firmwareAnalysis.FirmwareAnalysis;
import com.intel.console.server.global.ConsoleUtility;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.report.base.ReportUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds the three fetched result sets between part writers, so one instance serves one report
 * generation and keeps its data afterwards.
 */
public class ReportSectionTaskAnomalyDetection extends ReportSectionTaskBase {

    /**
     * Also serves as the loaded marker for initDatas: while it is null, the next initDatas call
     * fetches all three data sets again.
     */
    GetAnomalyVersionResponse dataFirmwareAnalysis;
    /**
     * Filled by initDatas together with the firmware result; the writers read its length directly,
     * so it must be non-null once initDatas has run.
     */
    CoolingAnomalyStatusData [] dataCoolingAnomaly;
    /**
     * Fetched by initDatas even when FanFailure.isEnabled() is false, though it is only read when
     * the feature is enabled.
     */
    GetPredictiveFanFailureDataResponse dataFanFailure;

    /**
     * Passes everything to the base task and loads no data; data is fetched on the first part
     * writer call.
     */
    public ReportSectionTaskAnomalyDetection(ReportSection section, String reportDir, String fileNameHtml, Date reportTime) {
        super(section, reportDir, fileNameHtml, reportTime);
    }

    /**
     * Appends one two-cell table row per flag, with the localized flag name on the left; a flag of
     * 1 shows "Yes" and any other value shows "No".
     */
    @Override
    public void generateParasRows(StringBuilder sb) {
        String key;
        String value;

        key = ConsoleResource.getMessage("report_para_includeFirmwareOutlier");
        value = (paraObj.getIncludeFirmwareOutlier() == 1 ? "Yes" : "No");
        sb.append("<tr class=\"uiReportTableDataTr\">");
        sb.append("<td class=\"uiTableHeadTd uiTableTd50\">" + key + "</td>");
        sb.append("<td>" + value + "</td>");
        sb.append("</tr>");

        key = ConsoleResource.getMessage("report_para_includeCoolingAnomaly");
        value = (paraObj.getIncludeCoolingAnomaly() == 1 ? "Yes" : "No");
        sb.append("<tr class=\"uiReportTableDataTr\">");
        sb.append("<td class=\"uiTableHeadTd uiTableTd50\">" + key + "</td>");
        sb.append("<td>" + value + "</td>");
        sb.append("</tr>");

        // A fan flag of -1 hides the row entirely, while 0 still shows "No"; the row also needs
        // the fan-failure feature to be enabled.
        if (FanFailure.isEnabled() && paraObj.getIncludeFanOutlier() != -1) {
            key = ConsoleResource.getMessage("report_para_includeFanOutlier");
            value = (paraObj.getIncludeFanOutlier() == 1 ? "Yes" : "No");
            sb.append("<tr class=\"uiReportTableDataTr\">");
            sb.append("<td class=\"uiTableHeadTd uiTableTd50\">" + key + "</td>");
            sb.append("<td>" + value + "</td>");
            sb.append("</tr>");
        }
    }

    /**
     * Writes the same three flag rows as generateParasRows, each starting on a new CSV line as
     * key,value with both cells passed through getCsvTxt.
     */
    @Override
    public void generateParasRowsCsv(StringBuilder sb) {
        String key;
        String value;

        key = ConsoleResource.getMessage("report_para_includeFirmwareOutlier");
        value = (paraObj.getIncludeFirmwareOutlier() == 1 ? "Yes" : "No");
        ReportUtil.appendCsvLineBreak1(sb);
        sb.append(ConsoleUtility.getCsvTxt(key));
        sb.append(",");
        sb.append(ConsoleUtility.getCsvTxt(value));

        key = ConsoleResource.getMessage("report_para_includeCoolingAnomaly");
        value = (paraObj.getIncludeCoolingAnomaly() == 1 ? "Yes" : "No");
        ReportUtil.appendCsvLineBreak1(sb);
        sb.append(ConsoleUtility.getCsvTxt(key));
        sb.append(",");
        sb.append(ConsoleUtility.getCsvTxt(value));

        // Same rule as the HTML rows, so both outputs list the same flags.
        if (FanFailure.isEnabled() && paraObj.getIncludeFanOutlier() != -1) {
            key = ConsoleResource.getMessage("report_para_includeFanOutlier");
            value = (paraObj.getIncludeFanOutlier() == 1 ? "Yes" : "No");
            ReportUtil.appendCsvLineBreak1(sb);
            sb.append(ConsoleUtility.getCsvTxt(key));
            sb.append(",");
            sb.append(ConsoleUtility.getCsvTxt(value));
        }
    }

    /**
     * Any exception from the three fetches propagates to the caller of the part writer, and the
     * fields assigned before the failure keep their values.
     */
    public void initDatas() throws ConsoleStubException, ConsoleDbException {

        // data is loaded once and shared by all output parts
        if (dataFirmwareAnalysis != null) {
            return;
        }

        // The same entity id -1 and empty CriteriaDescriptor are passed to all three fetches, so
        // every part is built from one set of criteria.
        int entityId = -1;
        CriteriaDescriptor crDes = new CriteriaDescriptor();
        GetAnomalyVersionRequest reqData = new GetAnomalyVersionRequest();
        dataFirmwareAnalysis = FirmwareAnalysis.GetAnomalyVersion(reqData, crDes, entityId);
        // The result is cast to an array, so a value of any other type fails here with
        // ClassCastException.
        dataCoolingAnomaly = (CoolingAnomalyStatusData[])CoolingAnomalyManager.GetCoolingAnomalyStatus(crDes, entityId);

        dataFanFailure = FanFailure.getLatestFanFailureData(crDes, entityId);
    }

    /**
     * Unlike the parameter rows, a part is written only when its flag is exactly 1; the fan part
     * also needs the feature enabled, so a flag of 0 or -1 writes nothing.
     */
    @Override
    public void generateOutputCsv(StringBuilder sb) throws Exception {
        boolean include;

        include = (paraObj.getIncludeFirmwareOutlier() == 1);
        if (include) {
            generateOutputFirmwareOutlierCsv(sb);
        }
        include = (paraObj.getIncludeCoolingAnomaly() == 1);
        if (include) {
            generateOutputCoolingAnomalyCsv(sb);
        }
        include = (paraObj.getIncludeFanOutlier() == 1);
        if (FanFailure.isEnabled() && include) {
            generateOutputFanOutlierCsv(sb);
        }
    }

    /**
     * Writes the localized title on its own line, a fixed three-column header, then one Model,
     * Firmware Name, Firmware Version line per VersionInfo.
     */
    public void generateOutputFirmwareOutlierCsv(StringBuilder sb) throws Exception {

        initDatas();

        ReportUtil.appendCsvLineBreak1(sb);
        String key = ConsoleResource.getMessage("report_para_includeFirmwareOutlier");
        sb.append(key);

        ReportUtil.appendCsvLineBreak1(sb);
        // Header cells are literal English text rather than resource messages, and they are not
        // passed through getCsvTxt.
        sb.append("Model,");
        sb.append("Firmware Name,");
        sb.append("Firmware Version");

        int count = 0;
        for (VersionInfo one : dataFirmwareAnalysis.getVersionInfo()) {
            count++;
            ReportUtil.appendCsvLineBreak1(sb);
            sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one.getModel())));
            sb.append(",");
            sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one.getFirmwareName())));
            sb.append(",");
            sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one.getVersion())));
        }

        // The loop counts every element with no filter, so count always equals total; three
        // entries give "Row Count: 3/3".
        int total = dataFirmwareAnalysis.getVersionInfo().length;

        ReportUtil.appendCsvLineBreak1(sb);
        sb.append("Row Count: " + count + "/" + total);
    }

    /**
     * Writes one Room Name, Timestamp line per cooling record after the localized title and
     * header.
     */
    public void generateOutputCoolingAnomalyCsv(StringBuilder sb) throws Exception {

        initDatas();

        ReportUtil.appendCsvLineBreak1(sb);
        String key = ConsoleResource.getMessage("report_para_includeCoolingAnomaly");
        sb.append(key);

        ReportUtil.appendCsvLineBreak1(sb);
        sb.append("Room Name,");
        sb.append("Timestamp");

        // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe; it
        // uses the JVM default time zone and a 24-hour clock.
        SimpleDateFormat ff = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        String tmp;
        int count = 0;
        for (CoolingAnomalyStatusData one : dataCoolingAnomaly) {
            count++;
            // Each record must carry a date, since formatting a null Date throws
            // NullPointerException and aborts the whole section.
            tmp = ff.format(one.getDate());

            ReportUtil.appendCsvLineBreak1(sb);
            sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one.getName())));
            sb.append(",");
            sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(tmp)));
        }

        int total = dataCoolingAnomaly.length;

        ReportUtil.appendCsvLineBreak1(sb);
        sb.append("Row Count: " + count + "/" + total);
    }

    /**
     * Writes one Server, Data line per FanFailureData record; it is reached only through
     * generateOutputCsv when the feature is enabled and the flag is 1.
     */
    public void generateOutputFanOutlierCsv(StringBuilder sb) throws Exception {

        initDatas();

        ReportUtil.appendCsvLineBreak1(sb);
        String key = ConsoleResource.getMessage("report_para_includeFanOutlier");
        sb.append(key);

        ReportUtil.appendCsvLineBreak1(sb);
        sb.append("Server,");
        sb.append("Data");

        int count = 0;
        for (FanFailureData one : dataFanFailure.getData()) {
            count++;
            ReportUtil.appendCsvLineBreak1(sb);
            sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one.getName())));
            sb.append(",");
            sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one.getData())));
        }

        // As in the other parts, count equals the array length here because every element is
        // written.
        int total = dataFanFailure.getData().length;

        ReportUtil.appendCsvLineBreak1(sb);
        sb.append("Row Count: " + count + "/" + total);
    }

    /**
     * HTML counterpart of generateOutputCsv with the same flag rules and part order, so both
     * formats contain the same parts.
     */
    @Override
    public void generateOutput(StringBuilder sb) throws Exception {
        boolean include;

        include = (paraObj.getIncludeFirmwareOutlier() == 1);
        if (include) {
            generateOutputFirmwareOutlier(sb);
        }
        include = (paraObj.getIncludeCoolingAnomaly() == 1);
        if (include) {
            generateOutputCoolingAnomaly(sb);
        }
        include = (paraObj.getIncludeFanOutlier() == 1);
        if (FanFailure.isEnabled() && include) {
            generateOutputFanOutlier(sb);
        }
    }

    /**
     * Emits an h4 title and a table whose first row holds th header cells, followed by one data
     * row per VersionInfo.
     */
    public void generateOutputFirmwareOutlier(StringBuilder sb) throws Exception {

        initDatas();

        String key = ConsoleResource.getMessage("report_para_includeFirmwareOutlier");
        sb.append("<h4 class=\"uiPartTitle\">" + key + "</h4>");

        sb.append("<table class=\"uiReportTable\">");
        sb.append("<tbody>");

        sb.append("<tr class=\"uiReportTableHeadTr\">");
        sb.append("<th>Model</th>");
        sb.append("<th>Firmware Name</th>");
        sb.append("<th>Firmware Version</th>");
        sb.append("</tr>");

        int count = 0;
        for (VersionInfo one : dataFirmwareAnalysis.getVersionInfo()) {
            count++;
            sb.append("<tr class=\"uiReportTableDataTr\">");
            // Record values pass through escapeHtml, so characters such as < or & in a model name
            // show as text instead of breaking the table markup.
            sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getModel())) + "</td>");
            sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getFirmwareName())) + "</td>");
            sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getVersion())) + "</td>");
            sb.append("</tr>");
        }

        sb.append("</tbody>");
        sb.append("</table>");

        // The row count line is written after the table is closed, in its own div.
        int total = dataFirmwareAnalysis.getVersionInfo().length;

        sb.append("<div class=\"uiRowCountLine\">");
        sb.append("<span class=\"uiRowCount\">Row Count: " + count + "/" + total + "</span>");
        sb.append("</div>");
    }

    /**
     * Writes the cooling table with the same date pattern as the CSV writer, so both formats show
     * identical timestamps.
     */
    public void generateOutputCoolingAnomaly(StringBuilder sb) throws Exception {

        initDatas();

        String key = ConsoleResource.getMessage("report_para_includeCoolingAnomaly");
        sb.append("<h4 class=\"uiPartTitle\">" + key + "</h4>");

        sb.append("<table class=\"uiReportTable\">");
        sb.append("<tbody>");

        sb.append("<tr class=\"uiReportTableHeadTr\">");
        sb.append("<th>Room Name</th>");
        sb.append("<th>Timestamp</th>");
        sb.append("</tr>");

        SimpleDateFormat ff = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        String tmp;
        int count = 0;
        for (CoolingAnomalyStatusData one : dataCoolingAnomaly) {
            count++;

            // The formatted string is never null, so the getValueOrEmpty wrapper passes it through
            // before escaping.
            tmp = ff.format(one.getDate());
            sb.append("<tr class=\"uiReportTableDataTr\">");

            sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getName())) + "</td>");
            sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(tmp)) + "</td>");
            sb.append("</tr>");
        }

        sb.append("</tbody>");
        sb.append("</table>");

        int total = dataCoolingAnomaly.length;

        sb.append("<div class=\"uiRowCountLine\">");
        sb.append("<span class=\"uiRowCount\">Row Count: " + count + "/" + total + "</span>");
        sb.append("</div>");
    }

    /**
     * Writes the fan table; as with the other parts, it calls initDatas first so it also works
     * when it is the first part written.
     */
    public void generateOutputFanOutlier(StringBuilder sb) throws Exception {

        initDatas();

        String key = ConsoleResource.getMessage("report_para_includeFanOutlier");
        sb.append("<h4 class=\"uiPartTitle\">" + key + "</h4>");

        sb.append("<table class=\"uiReportTable\">");
        sb.append("<tbody>");

        sb.append("<tr class=\"uiReportTableHeadTr\">");
        sb.append("<th>Server</th>");
        sb.append("<th>Data</th>");
        sb.append("</tr>");

        int count = 0;
        for (FanFailureData one : dataFanFailure.getData()) {
            count++;
            sb.append("<tr class=\"uiReportTableDataTr\">");
            sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getName())) + "</td>");
            sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getData())) + "</td>");
            sb.append("</tr>");
        }

        sb.append("</tbody>");
        sb.append("</table>");

        int total = dataFanFailure.getData().length;

        sb.append("<div class=\"uiRowCountLine\">");
        sb.append("<span class=\"uiRowCount\">Row Count: " + count + "/" + total + "</span>");
        sb.append("</div>");
    }

    /**
     * Escapes the five characters that matter in element text and quoted attributes. Null gives
     * "", so callers need no null check. For example, Tom's "x<y" becomes Tom&#39;s
     * &quot;x&lt;y&quot;.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return "";
        }
        // The capacity is the input length, which is exact when nothing needs escaping; each
        // escape adds three to five characters and the builder grows as needed.
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                // A numeric reference is used for the single quote, so the output is valid in HTML
                // and XML alike.
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
