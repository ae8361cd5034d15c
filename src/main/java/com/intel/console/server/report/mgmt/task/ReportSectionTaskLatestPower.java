/*
 * Writes one report section that lists each entity's latest IT equipment power reading. The output
 * is appended to a caller's StringBuilder, either as HTML table rows or as CSV lines. Parameter
 * rows come first: the base class's scope rows, then entity type, sort and max count. The output
 * methods load the data once through getDatas and keep it in the datas field. A NODE entity type
 * gets the seven-column device layout and any other type gets the five-column group layout. Each
 * layout cuts off at maxCount when maxCount is zero or more, and ends with a "Row Count:
 * shown/total" line.
 */
package com.intel.console.server.report.mgmt.task;

import com.intel.console.server.bean.report.ReportSection;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.ConsoleUtility;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.report.base.ReportUtil;
import com.intel.console.server.report.mgmt.bean.ReportEntityData;
import com.intel.dcm.api.constants.EntityType;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ReportSectionTaskLatestPower extends ReportSectionTaskBase {
    /**
     * Cache for getDatas. Null means not loaded yet. Once the array is set, later calls return it
     * without looking at paraObj again, so the HTML and CSV outputs of one instance show the same
     * rows.
     */
    ReportEntityData[] datas = null;

    public ReportSectionTaskLatestPower(ReportSection section, String reportDir, String fileNameHtml, Date reportDate) {
        super(section, reportDir, fileNameHtml, reportDate);
    }

    @Override
    public void generateParasRows(StringBuilder sb) {
        // The template is read once and used only to build the sort description further down.
        String template = section.getTemplate();

        // The base class writes the scope rows first, so they appear above the three rows this
        // method adds.
        generateParasRowsScope(sb);

        String name = ConsoleResource.getMessage("report_para_entityType");
        // The entity type string from the parameters is used as a message key, so the visible
        // value is its localized text.
        String value = ConsoleResource.getMessage(paraObj.getEntityType());
        sb.append("<tr class=\"uiReportTableDataTr\">");
        sb.append("<td class=\"uiTableHeadTd uiTableTd50\">" + name + "</td>");
        sb.append("<td>" + value + "</td>");
        sb.append("</tr>");

        name = ConsoleResource.getMessage("report_para_sort");
        // The sort description comes from both the template and the parameters, through
        // ReportUtil.
        value = ReportUtil.getSortValue(template, paraObj);
        sb.append("<tr class=\"uiReportTableDataTr\">");
        sb.append("<td class=\"uiTableHeadTd uiTableTd50\">" + name + "</td>");
        sb.append("<td>" + value + "</td>");
        sb.append("</tr>");

        name = ConsoleResource.getMessage("report_para_maxCount");
        // ReportUtil turns the raw maxCount number into display text.
        value = ReportUtil.getMaxCountValue(paraObj.getMaxCount());
        sb.append("<tr class=\"uiReportTableDataTr\">");
        sb.append("<td class=\"uiTableHeadTd uiTableTd50\">" + name + "</td>");
        sb.append("<td>" + value + "</td>");
        sb.append("</tr>");

    }

    @Override
    public void generateParasRowsCsv(StringBuilder sb) {
        String template = section.getTemplate();

        // Mirrors generateParasRows in CSV. Each name/value pair starts on its own line through
        // appendCsvLineBreak1, and both fields pass through getCsvTxt.
        generateParasRowsCsvScope(sb);

        String name = ConsoleResource.getMessage("report_para_entityType");
        String value = ConsoleResource.getMessage(paraObj.getEntityType());
        ReportUtil.appendCsvLineBreak1(sb);
        sb.append(ConsoleUtility.getCsvTxt(name));
        sb.append(",");
        sb.append(ConsoleUtility.getCsvTxt(value));

        name = ConsoleResource.getMessage("report_para_sort");
        value = ReportUtil.getSortValue(template, paraObj);
        ReportUtil.appendCsvLineBreak1(sb);
        sb.append(ConsoleUtility.getCsvTxt(name));
        sb.append(",");
        sb.append(ConsoleUtility.getCsvTxt(value));

        name = ConsoleResource.getMessage("report_para_maxCount");
        value = ReportUtil.getMaxCountValue(paraObj.getMaxCount());
        ReportUtil.appendCsvLineBreak1(sb);
        sb.append(ConsoleUtility.getCsvTxt(name));
        sb.append(",");
        sb.append(ConsoleUtility.getCsvTxt(value));
    }

    /**
     * Loads the latest entity data for the configured entity type and section on the first call,
     * then returns the cached array. If the loader returns null, the cache stays empty and the
     * next call queries again. Exceptions from the loader reach the caller and leave the cache
     * unset.
     */
    public ReportEntityData[] getDatas() throws ConsoleStubException, ConsoleDbException {
        if (datas != null) {
            return datas;
        }

        EntityType entityType = ReportDataUtil.getEntityType(paraObj.getEntityType());
        ReportEntityData[] data = ReportDataUtil.getEntityDataByLatest(entityType, section, paraObj);
        datas = data;
        return datas;
    }

    @Override
    public void generateOutputCsv(StringBuilder sb) throws Exception {
        EntityType entityType = ReportDataUtil.getEntityType(paraObj.getEntityType());
        ReportEntityData[] datas = getDatas();
        // NODE entities are devices, so they get the layout with address and model columns. Every
        // other type is shown as a group.
        if (entityType == EntityType.NODE) {
            generateOutputForDeviceCsv(sb, datas);
        } else {
            generateOutputForGroupCsv(sb, datas);
        }
    }

    public void generateOutputForGroupCsv(StringBuilder sb, ReportEntityData[] datas) throws Exception {

        // Header line of five columns, in the same order as the data fields written in the loop
        // below.
        ReportUtil.appendCsvLineBreak1(sb);
        sb.append("Entity Name,");
        sb.append("Hierarchy Level,");
        sb.append("Path,");
        sb.append("IT Equipment Power (" + ReportUtil.getUnit(section.getTemplate()) + "),");
        sb.append("Time,");

        // A new formatter on each call, using the JVM's default time zone and locale for the Time
        // column.
        SimpleDateFormat ff = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The row limit: a negative maxCount shows every entry. Example: maxCount 3 with 5 entries
        // writes three rows, then at the fourth entry count 3 >= 3 adds one empty five-column row
        // and stops, giving "Row Count: 3/5". With maxCount 0, the empty row comes first and the
        // footer is "0/total". When the array has exactly maxCount entries, the loop ends before
        // the check fires, so no empty row is added.
        int rowCount = paraObj.getMaxCount();
        int count = 0;
        for (ReportEntityData one : datas) {
            if (paraObj.getMaxCount() >= 0) {
                if (count >= rowCount) {
                    generateEmptyRowCsv(sb, 5);
                    break;
                }
            }
            count++;
            // The power reading is read as a long and converted to text by getValueOrEmpty, like
            // the other fields.
            long value = one.getValue64();

            // Each data row begins with a line break, so the header line and every row stay on
            // separate CSV lines.
            ReportUtil.appendCsvLineBreak1(sb);
            sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one.getEntityName())));
            sb.append(",");
            sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one.getEntityType())));
            sb.append(",");
            sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one.getLocation())));
            sb.append(",");
            sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(value)));
            sb.append(",");
            sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one.getTime(), ff)));
        }
        // The total counts every loaded entry, including those cut off by the limit. An empty
        // array gives "Row Count: 0/0".
        int total = datas.length;

        ReportUtil.appendCsvLineBreak1(sb);
        sb.append("Row Count: " + count + "/" + total);
    }

    /**
     * Same limit and footer logic as the group CSV, with Address and Model added. That makes seven
     * columns, and the empty row after a cutoff is seven wide.
     */
    public void generateOutputForDeviceCsv(StringBuilder sb, ReportEntityData[] datas) throws Exception {

        ReportUtil.appendCsvLineBreak1(sb);
        sb.append("Device Name,");
        sb.append("Device Type,");
        sb.append("Address,");
        sb.append("Path,");
        sb.append("Model,");
        sb.append("IT Equipment Power (" + ReportUtil.getUnit(section.getTemplate()) + "),");
        sb.append("Time,");

        SimpleDateFormat ff = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        int rowCount = paraObj.getMaxCount();
        int count = 0;
        for (ReportEntityData one : datas) {
            if (paraObj.getMaxCount() >= 0) {
                if (count >= rowCount) {
                    // The width passed here must match the seven header columns above.
                    generateEmptyRowCsv(sb, 7);
                    break;
                }
            }
            count++;
            long value = one.getValue64();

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
            sb.append(",");
            sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one.getTime(), ff)));
        }
        int total = datas.length;

        ReportUtil.appendCsvLineBreak1(sb);
        sb.append("Row Count: " + count + "/" + total);
    }

    @Override
    public void generateOutput(StringBuilder sb) throws Exception {
        EntityType entityType = ReportDataUtil.getEntityType(paraObj.getEntityType());
        // Uses the same cached array as generateOutputCsv, so the HTML and CSV outputs list the
        // same entries in the same order.
        ReportEntityData[] datas = getDatas();
        if (entityType == EntityType.NODE) {
            generateOutputForDevice(sb, datas);
        } else {
            generateOutputForGroup(sb, datas);
        }
    }

    /**
     * HTML version of the group layout. The header row sits inside tbody with its own class rather
     * than in a thead.
     */
    public void generateOutputForGroup(StringBuilder sb, ReportEntityData[] datas) throws Exception {
        sb.append("<table class=\"uiReportTable\">");
        sb.append("<tbody>");
        sb.append("<tr class=\"uiReportTableHeadTr\">");
        sb.append("<th>Entity Name</th>");
        sb.append("<th>Hierarchy Level</th>");
        sb.append("<th>Path</th>");
        sb.append("<th>IT Equipment Power (" + ReportUtil.getUnit(section.getTemplate()) + ")</th>");
        sb.append("<th>Time</th>");
        sb.append("</tr>");

        SimpleDateFormat ff = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        int rowCount = paraObj.getMaxCount();
        int count = 0;
        for (ReportEntityData one : datas) {
            if (paraObj.getMaxCount() >= 0) {
                if (count >= rowCount) {
                    // One empty five-cell row marks that entries were cut off by maxCount. The
                    // shown/total footer still reports how many.
                    generateEmptyRow(sb, 5);
                    break;
                }
            }
            count++;
            long value = one.getValue64();

            sb.append("<tr class=\"uiReportTableDataTr\">");
            // Name, type and path cells pass through escapeHtml, so characters such as < or & in
            // entity data cannot break the table markup. The power and time cells are appended as
            // getValueOrEmpty returns them.
            sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getEntityName())) + "</td>");
            sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getEntityType())) + "</td>");
            sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getLocation())) + "</td>");
            sb.append("<td>" + ReportUtil.getValueOrEmpty(value) + "</td>");
            sb.append("<td>" + ReportUtil.getValueOrEmpty(one.getTime(), ff) + "</td>");
            sb.append("</tr>");
        }
        sb.append("</tbody>");
        sb.append("</table>");
        int total = datas.length;

        // The row count line is placed after the closing table tag, so it is not part of the
        // table.
        sb.append("<div class=\"uiRowCountLine\">");
        sb.append("<span class=\"uiRowCount\">Row Count: " + count + "/" + total + "</span>");
        sb.append("</div>");
    }

    /**
     * HTML version of the device layout. It has seven columns, and its limit and footer work like
     * generateOutputForGroup.
     */
    public void generateOutputForDevice(StringBuilder sb, ReportEntityData[] datas) throws Exception {
        sb.append("<table class=\"uiReportTable\">");
        sb.append("<tbody>");
        sb.append("<tr class=\"uiReportTableHeadTr\">");
        sb.append("<th>Device Name</th>");
        sb.append("<th>Device Type</th>");
        sb.append("<th>Address</th>");
        sb.append("<th>Path</th>");
        sb.append("<th>Model</th>");
        sb.append("<th>IT Equipment Power (" + ReportUtil.getUnit(section.getTemplate()) + ")</th>");
        sb.append("<th>Time</th>");
        sb.append("</tr>");

        SimpleDateFormat ff = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        int rowCount = paraObj.getMaxCount();
        int count = 0;
        for (ReportEntityData one : datas) {
            if (paraObj.getMaxCount() >= 0) {
                if (count >= rowCount) {
                    // Must stay at seven to match the header cells above.
                    generateEmptyRow(sb, 7);
                    break;
                }
            }
            count++;
            long value = one.getValue64();

            sb.append("<tr class=\"uiReportTableDataTr\">");
            sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getEntityName())) + "</td>");
            sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getEntityType())) + "</td>");
            // Address and model are escaped along with name, type and path. Only the numeric power
            // cell and the time cell are not escaped.
            sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getAddress())) + "</td>");
            sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getLocation())) + "</td>");
            sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getModel())) + "</td>");
            sb.append("<td>" + ReportUtil.getValueOrEmpty(value) + "</td>");
            sb.append("<td>" + ReportUtil.getValueOrEmpty(one.getTime(), ff) + "</td>");
            sb.append("</tr>");
        }
        sb.append("</tbody>");
        sb.append("</table>");
        int total = datas.length;

        sb.append("<div class=\"uiRowCountLine\">");
        sb.append("<span class=\"uiRowCount\">Row Count: " + count + "/" + total + "</span>");
        sb.append("</div>");
    }

    /**
     * Turns any value into HTML text. Null becomes "", and any other object goes through
     * String.valueOf. Only the five characters & < > " ' are replaced. For example, a<b & "c"
     * becomes a&lt;b &amp; &quot;c&quot;.
     */
    private static String escapeHtml(Object text) {
        if (text == null) {
            return "";
        }
        String s = String.valueOf(text);
        // The initial capacity equals the input length. Each replaced character adds three to five
        // more, and the builder grows as needed.
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                // The apostrophe is written as a numeric reference, &#39;, instead of a named
                // entity.
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

}
