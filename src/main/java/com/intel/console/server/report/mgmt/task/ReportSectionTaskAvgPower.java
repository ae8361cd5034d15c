/*
 * Builds one report section that lists entities by their averaged IT equipment power, as an HTML
 * table or as CSV text. Callers pass in a shared StringBuilder. generateParasRows and
 * generateParasRowsCsv write the parameter block after the base class's scope rows. generateOutput
 * and generateOutputCsv fetch the data through getDatas and pass it to a device layout when the
 * entity type resolves to NODE, or to a group layout otherwise. getDatas keeps the fetched array
 * in datas, so both output formats built on one instance read the same result, and each layout
 * caps its rows at the max count before ending with a row-count footer.
 */
package com.intel.console.server.report.mgmt.task;

import com.intel.console.server.bean.report.ReportSection;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.ConsoleUtility;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.report.base.ReportUtil;
import com.intel.console.server.report.mgmt.bean.ReportEntityData;
import com.intel.dcm.api.constants.EntityType;

import java.util.Date;

public class ReportSectionTaskAvgPower extends ReportSectionTaskBase {

    /**
     * Result of the average-power query. It is filled on the first getDatas call and reused after
     * that, and stays null until then, so output code reads it through getDatas rather than from
     * the field.
     */
    ReportEntityData[] datas = null;

    public ReportSectionTaskAvgPower(ReportSection section, String reportDir, String fileNameHtml, Date now) {
        super(section, reportDir, fileNameHtml, now);
    }

    /**
     * Appends four label/value table rows after the scope rows: time range, entity type, sort
     * order and max count. Labels come from message keys, and the time range and entity type
     * values are themselves used as message keys, so the table shows message text for them rather
     * than the raw parameter. The row order matches generateParasRowsCsv, which keeps the two
     * formats aligned.
     */
    @Override
    public void generateParasRows(StringBuilder html) {
        String template = section.getTemplate();

        // Scope rows go first, so the section-specific rows below follow them inside the same
        // parameter table.
        super.generateParasRowsScope(html);

        String name = "";
        String value = "";

        name = ConsoleResource.getMessage("report_para_timeRange");
        value = ConsoleResource.getMessage(this.paraObj.getTimeRange());
        html.append("<tr class=\"uiReportTableDataTr\">");
        html.append("<td class=\"uiTableHeadTd uiTableTd50\">" + name + "</td>");
        html.append("<td>" + value + "</td>");
        html.append("</tr>");

        name = ConsoleResource.getMessage("report_para_entityType");
        value = ConsoleResource.getMessage(this.paraObj.getEntityType());
        html.append("<tr class=\"uiReportTableDataTr\">");
        html.append("<td class=\"uiTableHeadTd uiTableTd50\">" + name + "</td>");
        html.append("<td>" + value + "</td>");
        html.append("</tr>");

        name = ConsoleResource.getMessage("report_para_sort");
        // The sort text depends on the section template as well as the parameters, which is why
        // the template is read at the top of the method.
        value = ReportUtil.getSortValue(template, this.paraObj);
        html.append("<tr class=\"uiReportTableDataTr\">");
        html.append("<td class=\"uiTableHeadTd uiTableTd50\">" + name + "</td>");
        html.append("<td>" + value + "</td>");
        html.append("</tr>");

        name = ConsoleResource.getMessage("report_para_maxCount");
        // The raw int max count is turned into display text by ReportUtil, while the same int
        // later caps the data rows in every output layout.
        value = ReportUtil.getMaxCountValue(this.paraObj.getMaxCount());
        html.append("<tr class=\"uiReportTableDataTr\">");
        html.append("<td class=\"uiTableHeadTd uiTableTd50\">" + name + "</td>");
        html.append("<td>" + value + "</td>");
        html.append("</tr>");
    }

    /**
     * CSV counterpart of generateParasRows: the same four parameters in the same order, each
     * written as a name,value line after the base class's scope lines. Both cells pass through
     * ConsoleUtility.getCsvTxt, with a plain comma placed between them.
     */
    @Override
    public void generateParasRowsCsv(StringBuilder text) {
        String template = section.getTemplate();

        super.generateParasRowsCsvScope(text);

        String name = "";
        String value = "";

        name = ConsoleResource.getMessage("report_para_timeRange");
        value = ConsoleResource.getMessage(this.paraObj.getTimeRange());
        // The line break comes before each record, not after it, so every record starts on its own
        // line after whatever the scope part wrote, and the block ends without a trailing break.
        ReportUtil.appendCsvLineBreak1(text);
        text.append(ConsoleUtility.getCsvTxt(name));
        text.append(",");
        text.append(ConsoleUtility.getCsvTxt(value));

        name = ConsoleResource.getMessage("report_para_entityType");
        value = ConsoleResource.getMessage(this.paraObj.getEntityType());
        ReportUtil.appendCsvLineBreak1(text);
        text.append(ConsoleUtility.getCsvTxt(name));
        text.append(",");
        text.append(ConsoleUtility.getCsvTxt(value));

        name = ConsoleResource.getMessage("report_para_sort");
        value = ReportUtil.getSortValue(template, this.paraObj);
        ReportUtil.appendCsvLineBreak1(text);
        text.append(ConsoleUtility.getCsvTxt(name));
        text.append(",");
        text.append(ConsoleUtility.getCsvTxt(value));

        name = ConsoleResource.getMessage("report_para_maxCount");
        value = ReportUtil.getMaxCountValue(this.paraObj.getMaxCount());
        ReportUtil.appendCsvLineBreak1(text);
        text.append(ConsoleUtility.getCsvTxt(name));
        text.append(",");
        text.append(ConsoleUtility.getCsvTxt(value));
    }

    /**
     * Returns the cached array when one is present. Otherwise it resolves the entity type from the
     * parameters, asks ReportDataUtil for the averaged entity data and stores the result in datas.
     * A null result is stored as null, so the next call queries again, and the checked exceptions
     * from the data layer reach the caller unchanged.
     */
    public ReportEntityData[] getDatas() throws ConsoleStubException, ConsoleDbException, ConsoleSecurityException {
        if (this.datas != null) {
            return this.datas;
        }
        EntityType entityType = ReportDataUtil.getEntityType(this.paraObj.getEntityType());
        this.datas = ReportDataUtil.getEntityDataByAvg(entityType, this.section, this.paraObj);
        return this.datas;
    }

    /**
     * Chooses the CSV layout from the entity type: NODE gives the six-column device table, and
     * every other type gives the four-column group table. The type is resolved here separately
     * from getDatas, which resolves it again from the same parameter.
     */
    @Override
    public void generateOutputCsv(StringBuilder text) throws Exception {
        EntityType entityType = ReportDataUtil.getEntityType(this.paraObj.getEntityType());
        ReportEntityData[] data = getDatas();
        if (entityType == EntityType.NODE) {
            generateOutputForDeviceCsv(text, data);
        } else {
            generateOutputForGroupCsv(text, data);
        }
    }

    /**
     * Writes the group CSV as a header line, then one line per entity up to the max count, then a
     * Row Count footer. The header names are literal text and, unlike the data cells, are not
     * passed through getCsvTxt.
     */
    public void generateOutputForGroupCsv(StringBuilder text, ReportEntityData[] data) throws Exception {
        ReportUtil.appendCsvLineBreak1(text);
        text.append("Entity Name,");
        text.append("Hierarchy Level,");
        text.append("Path,");
        // The unit in the header comes from the section template, so this code labels whatever
        // unit that template selects.
        text.append("IT Equipment Power (" + ReportUtil
                .getUnit(this.section.getTemplate()) + ")");

        // A max count of zero or more caps the rows, and a negative one lets every entry through.
        // For example, with maxCount 3 and ten entries, three rows are written, the limit check
        // fires on the fourth entry, a filler row with four cells is added and the footer reads
        // 3/10.
        int maxCount = this.paraObj.getMaxCount();
        int rowCount = 0;
        for (ReportEntityData event : data) {
            // The check runs before each row, so the filler row is added only when entries remain
            // beyond the limit. With exactly maxCount entries the loop ends normally and no filler
            // row appears.
            if (this.paraObj.getMaxCount() >= 0 && rowCount >= maxCount) {
                // when limit max count and reach the limitation
                this.generateEmptyRowCsv(text, 4);
                break;
            }
            rowCount++;
            // Power rows show the record's raw 64-bit value, with no conversion applied here.
            long itValue = event.getValue64();

            ReportUtil.appendCsvLineBreak1(text);
            // Each cell goes through getValueOrEmpty first and then getCsvTxt, and the cells are
            // joined with plain commas.
            text.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(event.getEntityName())));
            text.append(",");
            text.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(event.getEntityType())));
            text.append(",");
            text.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(event.getLocation())));
            text.append(",");
            text.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(itValue)));
        }

        // The total is the full fetched length, not the number of rows written, so the footer
        // shows how many entries the limit left out.
        int totalCount = data.length;
        ReportUtil.appendCsvLineBreak1(text);
        text.append("Row Count: " + rowCount + "/" + totalCount);
    }

    /**
     * Device CSV layout. It follows the same flow as the group version but adds address and model
     * columns, giving six cells per row and a six-cell filler row when the limit is reached.
     */
    public void generateOutputForDeviceCsv(StringBuilder text, ReportEntityData[] data) throws Exception {
        ReportUtil.appendCsvLineBreak1(text);
        text.append("Device Name,");
        text.append("Device Type,");
        text.append("Address,");
        text.append("Path,");
        text.append("Model,");
        text.append("IT Equipment Power (" + ReportUtil
                .getUnit(this.section.getTemplate()) + ")");

        int maxCount = this.paraObj.getMaxCount();
        int rowCount = 0;
        for (ReportEntityData event : data) {
            // Same limit rule as the group layout: a negative max count writes all entries, and
            // otherwise the loop stops at maxCount and leaves one filler line.
            if (this.paraObj.getMaxCount() >= 0 && rowCount >= maxCount) {
                // when limit max count and reach the limitation
                this.generateEmptyRowCsv(text, 6);
                break;
            }
            rowCount++;
            long itValue = event.getValue64();
            ReportUtil.appendCsvLineBreak1(text);
            text.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(event.getEntityName())));
            text.append(",");
            text.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(event.getEntityType())));
            text.append(",");
            text.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(event.getAddress())));
            text.append(",");
            text.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(event.getLocation())));
            text.append(",");
            text.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(event.getModel())));
            text.append(",");
            text.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(itValue)));
        }

        int totalCount = data.length;
        ReportUtil.appendCsvLineBreak1(text);
        text.append("Row Count: " + rowCount + "/" + totalCount);
    }

    /**
     * Makes the same NODE-versus-other choice as generateOutputCsv, but writes HTML tables instead
     * of CSV.
     */
    @Override
    public void generateOutput(StringBuilder html) throws Exception {
        EntityType entityType = ReportDataUtil.getEntityType(this.paraObj.getEntityType());
        ReportEntityData[] data = getDatas();
        if (entityType == EntityType.NODE) {
            generateOutputForDevice(html, data);
        } else {
            generateOutputForGroup(html, data);
        }
    }

    /**
     * Writes the group HTML table: a header row, entity rows capped by the max count, and a Row
     * Count line placed after the closing table tag.
     */
    public void generateOutputForGroup(StringBuilder html, ReportEntityData[] data) throws Exception {
        html.append("<table class=\"uiReportTable\">");
        html.append("<tbody>");
        html.append("<tr class=\"uiReportTableHeadTr\">");
        html.append("<th>Entity Name</th>");
        html.append("<th>Hierarchy Level</th>");
        html.append("<th>Path</th>");
        html.append("<th>IT Equipment Power (" + ReportUtil.getUnit(this.section.getTemplate()) + ")</th>");
        html.append("</tr>");

        int maxCount = this.paraObj.getMaxCount();
        int rowCount = 0;
        for (ReportEntityData event : data) {
            // When the limit is hit, generateEmptyRow receives 4, matching the four header
            // columns, and then the loop stops.
            if (this.paraObj.getMaxCount() >= 0 && rowCount >= maxCount) {
                //when limit max count and reach the limitation
                this.generateEmptyRow(html, 4);
                break;
            }
            rowCount++;
            long itValue = event.getValue64();
            html.append("<tr class=\"uiReportTableDataTr\">");
            // Text cells are HTML-escaped, so names, levels and paths that contain markup
            // characters show up as text inside the cell.
            html.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(event.getEntityName())) + "</td>");
            html.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(event.getEntityType())) + "</td>");
            html.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(event.getLocation())) + "</td>");
            // The power cell is built from a long and is appended without escaping.
            html.append("<td>" + ReportUtil.getValueOrEmpty(itValue) + "</td>");
            html.append("</tr>");

        }
        html.append("</tbody>");
        html.append("</table>");

        // As in the CSV output, the footer compares rows written with all fetched entries, for
        // example 3/10 when the limit is 3 and ten entries were fetched.
        int totalCount = data.length;
        html.append("<div class=\"uiRowCountLine\">");
        html.append("<span class=\"uiRowCount\">Row Count: " + rowCount + "/" + totalCount + "</span>");
        html.append("</div>");
    }

    /**
     * Device HTML table with six columns. The filler row passed to generateEmptyRow uses 6 to
     * match.
     */
    public void generateOutputForDevice(StringBuilder html, ReportEntityData[] data) throws Exception {
        html.append("<table class=\"uiReportTable\">");
        html.append("<tbody>");
        html.append("<tr class=\"uiReportTableHeadTr\">");
        html.append("<th>Device Name</th>");
        html.append("<th>Device Type</th>");
        html.append("<th>Address</th>");
        html.append("<th>Path</th>");
        html.append("<th>Model</th>");
        html.append("<th>IT Equipment Power (" + ReportUtil.getUnit(this.section.getTemplate()) + ")</th>");
        html.append("</tr>");

        int maxCount = this.paraObj.getMaxCount();
        int rowCount = 0;
        for (ReportEntityData event : data) {
            if (this.paraObj.getMaxCount() >= 0 && rowCount >= maxCount) {
                //when limit max count and reach the limitation
                this.generateEmptyRow(html, 6);
                break;
            }
            rowCount++;
            long itValue = event.getValue64();
            html.append("<tr class=\"uiReportTableDataTr\">");
            // Address and model are escaped in the same way as the other text cells in the device
            // row.
            html.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(event.getEntityName())) + "</td>");
            html.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(event.getEntityType())) + "</td>");
            html.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(event.getAddress())) + "</td>");
            html.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(event.getLocation())) + "</td>");
            html.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(event.getModel())) + "</td>");
            html.append("<td>" + ReportUtil.getValueOrEmpty(itValue) + "</td>");
            html.append("</tr>");

        }
        html.append("</tbody>");
        html.append("</table>");

        int totalCount = data.length;
        html.append("<div class=\"uiRowCountLine\">");
        html.append("<span class=\"uiRowCount\">Row Count: " + rowCount + "/" + totalCount + "</span>");
        html.append("</div>");
    }

    /**
     * Escapes the five HTML-special characters so data cannot break the table markup. For example,
     * a<b&"c" becomes a&lt;b&amp;&quot;c&quot;. A null input becomes the text "null" through
     * String.valueOf.
     */
    private static String escapeHtml(Object value) {
        String text = String.valueOf(value);
        // The builder starts at the input length and grows when a character expands into an
        // entity.
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
