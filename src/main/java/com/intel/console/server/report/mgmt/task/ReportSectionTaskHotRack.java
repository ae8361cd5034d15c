/*
 * Builds one report section listing rack entities chosen by
 * ReportDataUtil.getEntityDataByThreshold, as HTML and as CSV, with three columns: name, path and
 * average inlet temperature. The parameter-row methods write the base class scope rows, then time
 * range, threshold and maximum ranking rows. generateOutput and generateOutputCsv both read the
 * entity array through getDatas, which keeps a non-null query result in the datas field, so the
 * query runs once per task. Each output writes up to maxCount rows (negative means no limit), a
 * filler row when the limit cuts the list, then a shown/total count line.
 */
package com.intel.console.server.report.mgmt.task;

import com.intel.console.server.bean.report.ReportSection;
import com.intel.console.server.global.ConsoleUtility;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.report.base.ReportUtil;
import com.intel.console.server.report.mgmt.bean.ReportEntityData;
import com.intel.dcm.api.constants.EntityType;

import java.util.Date;

public class ReportSectionTaskHotRack extends ReportSectionTaskBase {

    /**
     * Cache filled by getDatas and read by both output methods; null until a query returns a
     * non-null array.
     */
    ReportEntityData[] datas;

    public ReportSectionTaskHotRack(ReportSection section, String reportDir, String fileNameHtml, Date ganerateTime) {
        super(section, reportDir, fileNameHtml, ganerateTime);
    }

    @Override
    public void generateParasRows(StringBuilder sb) {

        // Used with paraObj to format the threshold value with its unit.
        String template = section.getTemplate();

        // Scope rows from the base class come first in the parameter table.
        generateParasRowsScope(sb);

        // ===================== Time Range ========================================

        // name
        String key = ConsoleResource.getMessage("report_para_timeRange");

        // value
        String value = ConsoleResource.getMessage(paraObj.getTimeRange());

        // row
        sb.append("<tr class=\"uiReportTableDataTr\">");
        // Two cells per row: the localized label and the value; the time range value is resolved
        // through the message resources from the stored time range key.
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

        // Same three parameters and order as the HTML version.
        generateParasRowsCsvScope(sb);


        // ===================== Time Range ========================================

        // name
        String key = ConsoleResource.getMessage("report_para_timeRange");

        // value
        String value = ConsoleResource.getMessage(paraObj.getTimeRange());

        // row
        ReportUtil.appendCsvLineBreak1(sb);
        // appendCsvLineBreak1 precedes each line, giving a two-cell line with both cells passed
        // through getCsvTxt.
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
     * Returns the cached array if present, otherwise queries. A null result is not cached, so the
     * next call queries again.
     */
    public ReportEntityData[] getDatas() throws Exception {
        if (this.datas != null) {
            return this.datas;
        }

        // EntityType.RACK selects racks instead of devices for the same threshold query.
        ReportEntityData[] datas = ReportDataUtil.getEntityDataByThreshold(EntityType.RACK, this.section, this.paraObj);

        this.datas = datas;
        return this.datas;
    }

    @Override
    public void generateOutputCsv(StringBuilder sb) throws Exception {
        // A null result is treated as empty, which yields only the header and "Row Count: 0/0".
        ReportEntityData[] datas = getDatas();
        if (datas == null) {
            datas = new ReportEntityData[0];
        }

        // header
        ReportUtil.appendCsvLineBreak1(sb);
        sb.append("Rack Name,");
        sb.append("Path,");
        // No trailing comma after the final header cell; the unit is taken from the section
        // template.
        sb.append("Average Inlet Temperature (" + ReportUtil.getUnit(this.section.getTemplate()) + ")");

        int rowCount = paraObj.getMaxCount();
        int count = 0;

        for (ReportEntityData one : datas) {

            // With maxCount 2 and four racks, two rows are written, then on the third rack count
            // is 2, so a filler row is added and the loop stops. When maxCount is 0 and racks
            // exist, only the filler row appears.
            if (paraObj.getMaxCount() >= 0 && count >= rowCount) {
                // Three cells, matching the three header columns.
                generateEmptyRowCsv(sb, 3);
                break;
            }
            // Incremented only for rows written, so count is the number shown in the count line.
            count++;

            // thermal value
            long value = ReportDataUtil.getThermalValue(one);

            // row
            ReportUtil.appendCsvLineBreak1(sb);
            sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one.getEntityName())));
            sb.append(",");
            sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one.getLocation())));
            sb.append(",");
            sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(value)));
        }

        // total count
        int total = datas.length;

        // row count line
        ReportUtil.appendCsvLineBreak1(sb);
        // For example "Row Count: 2/4" when maxCount 2 limits four racks.
        sb.append("Row Count: " + count + "/" + total);
    }

    @Override
    public void generateOutput(StringBuilder sb)throws Exception {
        // Uses the same cached data as the CSV output.
        ReportEntityData[] datas = getDatas();
        if (datas == null) {
            datas = new ReportEntityData[0];
        }

        sb.append("<table class=\"uiReportTable\">");
        sb.append("<tbody>");

        // title
        sb.append("<tr class=\"uiReportTableHeadTr\">");
        sb.append("<th>Rack Name</th>");
        sb.append("<th>Path</th>");
        sb.append("<th>Average Inlet Temperature (" + ReportUtil.getUnit(this.section.getTemplate()) + ")</th>");
        sb.append("</tr>");

        int rowCount = paraObj.getMaxCount();
        int count = 0;

        for (ReportEntityData one : datas) {

            if (paraObj.getMaxCount() >= 0 && count >= rowCount) {
                // Filler row for the table, with three cells to match the header.
                generateEmptyRow(sb, 3);
                break;
            }
            count++;
            
            // thermal value
            long value = ReportDataUtil.getThermalValue(one);

            sb.append("<tr class=\"uiReportTableDataTr\">");
            // Name and path are HTML-escaped after getValueOrEmpty so markup characters in them
            // show as text.
            sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getEntityName())) + "</td>");
            sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getLocation())) + "</td>");
            // The temperature comes from a long, so it is appended without escaping.
            sb.append("<td>" + ReportUtil.getValueOrEmpty(value) + "</td>");
            sb.append("</tr>");
        }
        // Table closed before the count line, which is a separate div.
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
     * Replaces &, <, >, double and single quotes with entities in a single pass, so "a&b" becomes
     * "a&amp;b" and an entity written here is not escaped again; null input returns null.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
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
