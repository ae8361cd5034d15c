/*
 * Builds one report section that ranks entities by average inlet temperature, in HTML or CSV form.
 * Parameter rows are written after the base class's scope rows. generateOutput and
 * generateOutputCsv load the data once through getDatas and then use a six-column device layout
 * for NODE, or a four-column group layout for every other entity type. Rows come from the averaged
 * entity data query, but each row's number comes from ReportDataUtil.getThermalValue on the record
 * rather than the record's raw 64-bit value. Every layout applies the max count and ends with a
 * written/total footer.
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

public class ReportSectionTaskAvgTemperature extends ReportSectionTaskBase {

    /**
     * Lazily loaded query result shared by the HTML and CSV outputs. Null means it has not been
     * loaded yet, or that the last load returned null.
     */
    ReportEntityData[] datas = null;

    public ReportSectionTaskAvgTemperature(ReportSection section, String reportDir, String fileNameHtml, Date now) {
        super(section, reportDir, fileNameHtml, now);
    }

    /**
     * Adds time range, entity type, sort and max count rows beneath the scope rows. The time range
     * and entity type are looked up as message keys, while the sort text is built from the
     * template together with the parameters.
     */
    @Override
    public void generateParasRows(StringBuilder html) {

        String template = this.section.getTemplate();

        // Base scope rows are written before these, so the parameter table lists the scope first.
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
        value = ReportUtil.getSortValue(template, this.paraObj);
        html.append("<tr class=\"uiReportTableDataTr\">");
        html.append("<td class=\"uiTableHeadTd uiTableTd50\">" + name + "</td>");
        html.append("<td>" + value + "</td>");
        html.append("</tr>");

        name = ConsoleResource.getMessage("report_para_maxCount");
        // The int max count is formatted for display here, and the same int also decides how many
        // data rows the output layouts write.
        value = ReportUtil.getMaxCountValue(this.paraObj.getMaxCount());
        html.append("<tr class=\"uiReportTableDataTr\">");
        html.append("<td class=\"uiTableHeadTd uiTableTd50\">" + name + "</td>");
        html.append("<td>" + value + "</td>");
        html.append("</tr>");
    }

    /**
     * Mirrors generateParasRows as CSV lines in the same order. Every name and value passes
     * through getCsvTxt, with a comma between them.
     */
    @Override
    public void generateParasRowsCsv(StringBuilder text) {

        String template = this.section.getTemplate();

        super.generateParasRowsCsvScope(text);

        String name = "";
        String value = "";

        name = ConsoleResource.getMessage("report_para_timeRange");
        value = ConsoleResource.getMessage(this.paraObj.getTimeRange());
        // Each record is preceded by a line break rather than followed by one, so no trailing
        // break is left at the end.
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
     * Cache-first loader. A non-null datas is returned as it is. Otherwise the entity type is
     * resolved, getEntityDataByAvg is called and its result is stored, so later HTML or CSV output
     * on this instance skips the query.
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
     * NODE selects the device layout, and any other resolved type selects the group layout. The
     * entity type is resolved again here, independently of getDatas.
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
     * Group CSV: a literal header line, then up to maxCount entity lines, then the footer line
     * comparing rows written with all entries.
     */
    public void generateOutputForGroupCsv(StringBuilder text, ReportEntityData[] data) throws Exception {
        ReportUtil.appendCsvLineBreak1(text);
        text.append("Entity Name,");
        text.append("Hierarchy Level,");
        text.append("Path,");
        // The unit text in the header depends on the section template.
        text.append("Average Inlet Temperature (" + ReportUtil
                .getUnit(this.section.getTemplate()) + ")");

        // Example: with maxCount 5 and 2 entries, both rows are written, the check never fires, no
        // filler is added and the footer reads 2/2. A negative maxCount turns the cap off
        // entirely.
        int maxCount = this.paraObj.getMaxCount();
        int rowCount = 0;
        for (ReportEntityData event : data) {
            // The limit is tested before a row is written, so the four-cell filler appears only
            // when at least one entry is left out.
            if (this.paraObj.getMaxCount() >= 0 && rowCount >= maxCount) {
                //when limit max count and reach the limitation
                this.generateEmptyRowCsv(text, 4);
                break;
            }
            rowCount++;
            // The temperature cell is derived by ReportDataUtil.getThermalValue from the whole
            // record. All four layouts here use this same call, so changing the source in one of
            // them alone would make the HTML and CSV figures disagree.
            long itValue = ReportDataUtil.getThermalValue(event);
            ReportUtil.appendCsvLineBreak1(text);
            text.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(event.getEntityName())));
            text.append(",");
            text.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(event.getEntityType())));
            text.append(",");
            text.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(event.getLocation())));
            text.append(",");
            text.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(itValue)));
        }

        // The total counts every fetched entry, including those cut off by the limit.
        int totalCount = data.length;
        ReportUtil.appendCsvLineBreak1(text);
        text.append("Row Count: " + rowCount + "/" + totalCount);
    }

    /**
     * Device CSV: adds address and model columns, giving six cells per row and a six-cell filler
     * row when the output is truncated.
     */
    public void generateOutputForDeviceCsv(StringBuilder text, ReportEntityData[] data) throws Exception {
        ReportUtil.appendCsvLineBreak1(text);
        text.append("Device Name,");
        text.append("Device Type,");
        text.append("Address,");
        text.append("Path,");
        text.append("Model,");
        text.append("Average Inlet Temperature (" + ReportUtil
                .getUnit(this.section.getTemplate()) + ")");

        int maxCount = this.paraObj.getMaxCount();
        int rowCount = 0;
        for (ReportEntityData event : data) {
            // Same cap rule as the group layout, but the filler row has six cells to line up with
            // this header.
            if (this.paraObj.getMaxCount() >= 0 && rowCount >= maxCount) {
                //when limit max count and reach the limitation
                this.generateEmptyRowCsv(text, 6);
                break;
            }
            rowCount++;
            // Uses the same thermal derivation as every other layout in this section, so device
            // and group rows report the same measure.
            long itValue = ReportDataUtil.getThermalValue(event);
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
     * HTML counterpart of generateOutputCsv, with the same entity-type branch and the same cached
     * data.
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
     * Group HTML table with four columns. The Row Count line is written after the table closes, so
     * it sits outside the table body.
     */
    public void generateOutputForGroup(StringBuilder html, ReportEntityData[] data) throws Exception {
        html.append("<table class=\"uiReportTable\">");
        html.append("<tbody>");
        html.append("<tr class=\"uiReportTableHeadTr\">");
        html.append("<th>Entity Name</th>");
        html.append("<th>Hierarchy Level</th>");
        html.append("<th>Path</th>");
        html.append("<th>Average Inlet Temperature (" + ReportUtil.getUnit(this.section.getTemplate()) + ")</th>");
        html.append("</tr>");

        int maxCount = this.paraObj.getMaxCount();
        int rowCount = 0;
        for (ReportEntityData event : data) {
            // Reaching the limit appends a four-cell filler row through the base class and ends
            // the loop.
            if (this.paraObj.getMaxCount() >= 0 && rowCount >= maxCount) {
                //when limit max count and reach the limitation
                this.generateEmptyRow(html, 4);
                break;
            }
            rowCount++;
            long itValue = ReportDataUtil.getThermalValue(event);
            html.append("<tr class=\"uiReportTableDataTr\">");
            // Name, hierarchy level and path are escaped, so markup characters in the data cannot
            // alter the table structure.
            html.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(event.getEntityName())) + "</td>");
            html.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(event.getEntityType())) + "</td>");
            html.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(event.getLocation())) + "</td>");
            html.append("<td>" + ReportUtil.getValueOrEmpty(itValue) + "</td>");
            html.append("</tr>");

        }
        html.append("</tbody>");
        html.append("</table>");

        // For example, with maxCount 10 and 25 entries, the footer reads 10/25.
        int totalCount = data.length;
        html.append("<div class=\"uiRowCountLine\">");
        html.append("<span class=\"uiRowCount\">Row Count: " + rowCount + "/" + totalCount + "</span>");
        html.append("</div>");
    }

    /**
     * Device HTML table with six columns, built in the same order as the device CSV header.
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
        html.append("<th>Average Inlet Temperature (" + ReportUtil.getUnit(this.section.getTemplate()) + ")</th>");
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
            // The thermal value is computed per record before its row is started, and it is the
            // only numeric cell in the row.
            long itValue = ReportDataUtil.getThermalValue(event);
            html.append("<tr class=\"uiReportTableDataTr\">");
            html.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(event.getEntityName())) + "</td>");
            html.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(event.getEntityType())) + "</td>");
            html.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(event.getAddress())) + "</td>");
            html.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(event.getLocation())) + "</td>");
            html.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(event.getModel())) + "</td>");
            // The numeric temperature cell is appended without escaping, unlike the text cells
            // above it.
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
     * Uses the same escaping as the power section: the five markup characters become entities, and
     * a null becomes the text "null" through String.valueOf. For example, rack 'A' & B becomes
     * rack &#39;A&#39; &amp; B.
     */
    private static String escapeHtml(Object value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        // Characters are examined one at a time, and anything outside the five cases is copied
        // unchanged.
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
