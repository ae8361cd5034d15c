/*
 * Builds one report section listing node entities chosen by
 * ReportDataUtil.getEntityDataByThreshold, as HTML and as CSV. The two parameter-row methods first
 * call the base class scope writer, then add three label/value rows: time range, threshold and
 * maximum ranking. Both output methods read the same entity array through getDatas, which keeps a
 * non-null query result in the datas field, so producing HTML and CSV from one task runs the query
 * once. Each output writes a header, at most maxCount data rows (a negative maxCount means no
 * limit), a filler row when that limit cuts the list short, and a shown/total count line.
 */
package com.intel.console.server.report.mgmt.task;

import com.intel.console.server.bean.report.ReportSection;
import com.intel.console.server.global.ConsoleUtility;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.report.base.ReportUtil;
import com.intel.console.server.report.mgmt.bean.ReportEntityData;
import com.intel.dcm.api.constants.EntityType;

import java.util.Date;

public class ReportSectionTaskHotDevice extends ReportSectionTaskBase {

    /**
     * Cache for getDatas, shared by generateOutput and generateOutputCsv; it stays null until a
     * query returns a non-null array.
     */
    ReportEntityData[] datas;

    public ReportSectionTaskHotDevice(ReportSection section, String reportDir, String fileNameHtml, Date ganerateTime) {
        super(section, reportDir, fileNameHtml, ganerateTime);
    }

    @Override
    public void generateParasRows(StringBuilder sb) {

        // The template is passed to getThresholdValueWithUnit together with paraObj to format the
        // threshold value.
        String template = section.getTemplate();
        // Scope rows from the base class are written first, so they appear above the time range
        // row.
        generateParasRowsScope(sb);

        // ===================== Time Range ========================================

        // name
        String key = ConsoleResource.getMessage("report_para_timeRange");

        // value
        String value = ConsoleResource.getMessage(paraObj.getTimeRange());

        // row
        sb.append("<tr class=\"uiReportTableDataTr\">");
        // Each parameter row has two cells, the localized label and its value; the time range
        // value is also looked up in the message resources, using the stored time range as the
        // message key.
        sb.append("<td class=\"uiTableHeadTd uiTableTd50\">" + key + "</td>");
        sb.append("<td>" + value + "</td>");
        sb.append("</tr>");

        // ===================== Thresholds =======================================

        // name
        key = ConsoleResource.getMessage("report_para_threshold");

        // value
        value = ReportUtil.getThresholdValueWithUnit(template, paraObj, true);

        // row
        sb.append("<tr class=\"uiReportTableDataTr\">");
        sb.append("<td class=\"uiTableHeadTd uiTableTd50\">" + key + "</td>");
        sb.append("<td>" + value + "</td>");
        sb.append("</tr>");

        // ===================== Max Ranking ======================================

        // name
        key = ConsoleResource.getMessage("report_para_maxCount");

        // value
        value = ReportUtil.getMaxCountValue(paraObj.getMaxCount());

        // row
        sb.append("<tr class=\"uiReportTableDataTr\">");
        sb.append("<td class=\"uiTableHeadTd uiTableTd50\">" + key + "</td>");
        sb.append("<td>" + value + "</td>");
        sb.append("</tr>");
    }

    @Override
    public void generateParasRowsCsv(StringBuilder sb) {

        String template = section.getTemplate();

        // Same three parameters as generateParasRows, in the same order, so the HTML and CSV
        // parameter blocks match.
        generateParasRowsCsvScope(sb);

        // ===================== Time Range ========================================

        // name
        String key = ConsoleResource.getMessage("report_para_timeRange");

        // value
        String value = ConsoleResource.getMessage(paraObj.getTimeRange());

        // row
        ReportUtil.appendCsvLineBreak1(sb);
        // appendCsvLineBreak1 runs before every line, so each parameter is a two-cell line whose
        // label and value each pass through getCsvTxt.
        sb.append(ConsoleUtility.getCsvTxt(key));
        sb.append(",");
        sb.append(ConsoleUtility.getCsvTxt(value));

        // ===================== Thresholds =======================================

        // name
        key = ConsoleResource.getMessage("report_para_threshold");

        // value
        value = ReportUtil.getThresholdValueWithUnit(template, paraObj, true);

        // row
        ReportUtil.appendCsvLineBreak1(sb);
        sb.append(ConsoleUtility.getCsvTxt(key));
        sb.append(",");
        sb.append(ConsoleUtility.getCsvTxt(value));

        // ===================== Max Ranking ======================================

        // name
        key = ConsoleResource.getMessage("report_para_maxCount");

        // value
        value = ReportUtil.getMaxCountValue(paraObj.getMaxCount());

        // row
        ReportUtil.appendCsvLineBreak1(sb);
        sb.append(ConsoleUtility.getCsvTxt(key));
        sb.append(",");
        sb.append(ConsoleUtility.getCsvTxt(value));
    }

    /**
     * Returns the cached array when there is one, otherwise runs the query. A null query result is
     * not remembered, so the next call queries again; the output methods turn null into an empty
     * array.
     */
    public ReportEntityData[] getDatas() throws Exception {
        if (this.datas != null) {
            return this.datas;
        }

        ReportEntityData[] datas = ReportDataUtil.getEntityDataByThreshold(EntityType.NODE, this.section, this.paraObj);

        this.datas = datas;
        return this.datas;
    }

    @Override
    public void generateOutputCsv(StringBuilder sb) throws Exception {
        // Null becomes an empty array, so the output is just the header and "Row Count: 0/0".
        ReportEntityData[] datas = getDatas();
        if (datas == null) {
            datas = new ReportEntityData[0];
        }

        // header
        ReportUtil.appendCsvLineBreak1(sb);
        sb.append("Device Name,");
        sb.append("Device Type,");
        sb.append("Address,");
        sb.append("Path,");
        sb.append("Model,");
        // The last header cell has no trailing comma; its unit comes from the section template.
        sb.append("Average Inlet Temperature (" + ReportUtil.getUnit(this.section.getTemplate()) + ")");

        int rowCount = paraObj.getMaxCount();
        int count = 0;

        for (ReportEntityData one : datas) {

            // Checked before each row. With maxCount 3 and five entries, rows are written for the
            // first three; on the fourth entry count is 3, so a filler row is added and the loop
            // stops. With exactly three entries the loop ends on its own and no filler row
            // appears.
            if (paraObj.getMaxCount() >= 0 && count >= rowCount) {
                // Six cells, matching the six header columns.
                generateEmptyRowCsv(sb, 6);
                break;
            }
            // count is only increased for rows actually written, so it equals the number of data
            // rows shown.
            count++;

            // thermal value
            long value = ReportDataUtil.getThermalValue(one);

            // row
            ReportUtil.appendCsvLineBreak1(sb);
            sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one.getEntityName())));
            sb.append(",");
            sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one.getEntityType())));
            sb.append(",");
            sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one.getAddress())));
            sb.append(",");
            sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one.getLocation())));
            sb.append(",");
            sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one.getModel())));
            sb.append(",");
            sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(value)));
        }

        // total count
        int total = datas.length;

        // row count line
        ReportUtil.appendCsvLineBreak1(sb);
        // Shown rows over all returned entities, for example "Row Count: 3/5" when maxCount 3 cuts
        // a list of five.
        sb.append("Row Count: " + count + "/" + total);
    }

    @Override
    public void generateOutput(StringBuilder sb) throws Exception {
        // Same data and null handling as the CSV output, so both formats show the same rows.
        ReportEntityData[] datas = getDatas();
        if (datas == null) {
            datas = new ReportEntityData[0];
        }

        sb.append("<table class=\"uiReportTable\">");
        sb.append("<tbody>");

        // title
        sb.append("<tr class=\"uiReportTableHeadTr\">");
        sb.append("<th>Device Name</th>");
        sb.append("<th>Device Type</th>");
        sb.append("<th>Address</th>");
        sb.append("<th>Path</th>");
        sb.append("<th>Model</th>");
        sb.append("<th>Average Inlet Temperature (" + ReportUtil.getUnit(this.section.getTemplate()) + ")</th>");
        sb.append("</tr>");

        int rowCount = paraObj.getMaxCount();
        int count = 0;

        for (ReportEntityData one : datas) {

            // Same limit rule as the CSV output, but the filler row is written with
            // generateEmptyRow for the table.
            if (paraObj.getMaxCount() >= 0 && count >= rowCount) {
                generateEmptyRow(sb, 6);
                break;
            }
            count++;
            // thermal value
            long value = ReportDataUtil.getThermalValue(one);

            sb.append("<tr class=\"uiReportTableDataTr\">");
            // Text fields are HTML-escaped after getValueOrEmpty, so characters such as < or & in
            // names, addresses, paths or models show as text.
            sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getEntityName())) + "</td>");
            sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getEntityType())) + "</td>");
            sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getAddress())) + "</td>");
            sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getLocation())) + "</td>");
            sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getModel())) + "</td>");
            // The temperature comes from a long, so it is appended without escaping.
            sb.append("<td>" + ReportUtil.getValueOrEmpty(value) + "</td>");
            sb.append("</tr>");
        }
        // The table is closed before the count line, which sits in its own div below the table.
        sb.append("</tbody>");
        sb.append("</table>");

        // total count
        int total = datas.length;

        // row count line
        sb.append("<div class=\"uiRowCountLine\">");
        sb.append("<span class=\"uiRowCount\">Row Count: " + count + "/" + total + "</span>");
        sb.append("</div>");
    }

    /**
     * Replaces the five HTML special characters with entities; for example, a<b becomes a&lt;b. A
     * null input is returned as null, not as an empty string.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Each character is examined once, so the & of an entity just written is never escaped
            // again; "a&b" becomes "a&amp;b".
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
