/*
 * Builds a report section that lists racks selected by a power threshold. It writes parameter rows
 * in HTML and CSV for scope, time range, threshold with unit and the row limit, and then a table
 * of rack name, path and power. getDatas fetches rack data through
 * ReportDataUtil.getEntityDataByThreshold using the rack entity type with this section and its
 * parameters, and caches the array in datas. Both output methods treat a null array as empty and
 * write at most max-count rows, adding a filler row when more remain. They end with a "Row Count:
 * written/total" line, where total is the full array length.
 */
package com.intel.console.server.report.mgmt.task;

import com.intel.console.server.bean.report.ReportSection;
import com.intel.console.server.global.ConsoleUtility;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.report.base.ReportUtil;
import com.intel.console.server.report.mgmt.bean.ReportEntityData;
import com.intel.dcm.api.constants.EntityType;

import java.util.Date;

/**
 * ReportSectionTaskHighPowerRack: rack power by threshold template
 */
public class ReportSectionTaskHighPowerRack extends ReportSectionTaskBase {
    /**
     * Cached query result. It is reused only while non-null, so a null result is fetched again on
     * the next getDatas call.
     */
    ReportEntityData [] datas;

    public ReportSectionTaskHighPowerRack(ReportSection section, String reportDir, String fileNameHtml, Date date){
        super (section, reportDir, fileNameHtml, date);
    }

    @Override
    public void generateParasRows(StringBuilder sb){
        String template = section.getTemplate();
        generateParasRowsScope(sb);
        String key = ConsoleResource.getMessage("report_para_timeRange");
        String value = ConsoleResource.getMessage(paraObj.getTimeRange());
        sb.append("<tr class=\"uiReportTableDataTr\">");
        sb.append("<td class=\"uiTableHeadTd uiTableTd50\">" + key + "</td>");
        sb.append("<td>" + value + "</td>");
        sb.append("</tr>");
        key = ConsoleResource.getMessage("report_para_threshold");
        value = ReportUtil.getThresholdValueWithUnit(template, paraObj, true);
        sb.append("<tr class=\"uiReportTableDataTr\">");
        sb.append("<td class=\"uiTableHeadTd uiTableTd50\">" + key + "</td>");
        sb.append("<td>" + value + "</td>");
        sb.append("</tr>");
        key = ConsoleResource.getMessage("report_para_maxCount");
        value = ReportUtil.getMaxCountValue(paraObj.getMaxCount());
        sb.append("<tr class=\"uiReportTableDataTr\">");
        sb.append("<td class=\"uiTableHeadTd uiTableTd50\">" + key + "</td>");
        sb.append("<td>" + value + "</td>");
        sb.append("</tr>");
    }

    @Override
    public void generateParasRowsCsv(StringBuilder sb){
        String template = section.getTemplate();
        generateParasRowsCsvScope(sb);
        String key = ConsoleResource.getMessage("report_para_timeRange");
        String value = ConsoleResource.getMessage(paraObj.getTimeRange());
        ReportUtil.appendCsvLineBreak1(sb);
        sb.append(ConsoleUtility.getCsvTxt(key));
        sb.append(",");
        sb.append(ConsoleUtility.getCsvTxt(value));
        key = ConsoleResource.getMessage("report_para_threshold");
        value = ReportUtil.getThresholdValueWithUnit(template, paraObj, true);
        ReportUtil.appendCsvLineBreak1(sb);
        sb.append(ConsoleUtility.getCsvTxt(key));
        sb.append(",");
        sb.append(ConsoleUtility.getCsvTxt(value));
        key = ConsoleResource.getMessage("report_para_maxCount");
        value = ReportUtil.getMaxCountValue(paraObj.getMaxCount());
        ReportUtil.appendCsvLineBreak1(sb);
        sb.append(ConsoleUtility.getCsvTxt(key));
        sb.append(",");
        sb.append(ConsoleUtility.getCsvTxt(value));
    }

    /**
     * The local array shadows the field; only the assignment through this.datas fills the cache.
     */
    public ReportEntityData [] getDatas() throws Exception{
        if (datas != null) {
            return datas;
        }
        ReportEntityData [] datas = ReportDataUtil.getEntityDataByThreshold (EntityType.RACK, section, paraObj);
        this.datas = datas;
        return this.datas;
    }

    @Override
    public void generateOutputCsv(StringBuilder sb) throws Exception {
        ReportEntityData [] datas = getDatas();
        if (datas == null) {
            datas = new ReportEntityData[0];
        }
        ReportUtil.appendCsvLineBreak1(sb);
        sb.append("Rack Name,");
        sb.append("Path,");
        sb.append("IT Equipment Power (" + ReportUtil.getUnit(section.getTemplate()) +")");
        int rowCount = paraObj.getMaxCount();
        int count = 0;
        for (ReportEntityData one : datas) {
            // A negative max count disables the limit. Otherwise the loop stops on the first
            // element past the limit and writes one three-column filler row. With a limit of 10
            // and 25 racks, ten rows are written, then the filler row, and the footer reads 10/25.
            // With exactly 10 racks, no filler row is written.
            if(paraObj.getMaxCount()>=0 && count>=rowCount){
                generateEmptyRowCsv(sb, 3);
                break;
            }
            count++;
            ReportUtil.appendCsvLineBreak1(sb);
            sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one.getEntityName())));
            sb.append(",");
            sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one.getLocation())));
            sb.append(",");
            sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one.getValue64())));
        }
        // Total is the full array length, not the number of rows written, so the footer shows how
        // many racks were left out.
        int total = datas.length;
        ReportUtil.appendCsvLineBreak1(sb);
        sb.append("Row Count: " + count + "/" + total);
    }

    @Override
    public void generateOutput(StringBuilder sb) throws Exception {
        ReportEntityData [] datas = getDatas();
        if (datas == null) {
            datas = new ReportEntityData[0];
        }
        sb.append("<table class=\"uiReportTable\">");
        sb.append("<tbody>");
        sb.append("<tr class=\"uiReportTableHeadTr\">");
        sb.append("<th>Rack Name</th>");
        sb.append("<th>Path</th>");
        sb.append("<th>IT Equipment Power (" + ReportUtil.getUnit(section.getTemplate()) + ")</th>");
        sb.append("</tr>");
        int rowCount = paraObj.getMaxCount();
        int count = 0;
        for (ReportEntityData one : datas) {
            if(paraObj.getMaxCount()>=0 && count>=rowCount){
                generateEmptyRow(sb, 3);
                break;
            }
            count++;
            sb.append("<tr class=\"uiReportTableDataTr\">");
            // Name and path text is escaped before going into a td; the power value cell is
            // inserted as getValueOrEmpty returns it.
            sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getEntityName())) + "</td>");
            sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getLocation())) + "</td>");
            sb.append("<td>" + ReportUtil.getValueOrEmpty(one.getValue64()) + "</td>");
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
     * Replaces &, <, >, " and ' with entity references and copies every other character unchanged.
     * For example, Rack "A" becomes Rack &quot;A&quot;. A null argument becomes "null" through
     * String.valueOf.
     */
    private static String escapeHtml(Object value) {
        String text = String.valueOf(value);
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
