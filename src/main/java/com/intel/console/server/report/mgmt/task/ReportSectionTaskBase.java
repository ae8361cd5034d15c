/*
 * Holds the state shared by one report section's output: the section, the report directory, the
 * HTML file name, the date, and the parameters parsed from the section. It gives helpers that
 * append rows to a caller's StringBuilder, either as HTML table rows or as CSV lines. The scope
 * helpers pick the section's entity path when it is non-null and otherwise fall back to the scope
 * attributes in the parsed parameters. HTML values are escaped, while CSV values go through
 * ConsoleUtility.getCsvTxt. The four generate methods are empty hooks that subclasses override.
 */
package com.intel.console.server.report.mgmt.task;

import com.intel.console.server.bean.report.ReportPara;
import com.intel.console.server.bean.report.ReportScopeAttribute;
import com.intel.console.server.bean.report.ReportSection;
import com.intel.console.server.global.ConsoleUtility;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.report.base.ReportUtil;

import java.util.Date;

public class ReportSectionTaskBase {
    protected ReportSection section;
    protected String reportDir;
    protected String fileNameHtml;
    protected Date date;
    protected ReportPara paraObj;

    /**
     * Default image width and height, 600 by 400, left for subclasses to read or change.
     */
    protected int imgWidth = 600;
    protected int imgHeight = 400;

    public ReportSectionTaskBase(ReportSection section, String reportDir,
                String fileNameHtml, Date date) {
        this.section = section;
        this.reportDir = reportDir;
        this.fileNameHtml = fileNameHtml;
        this.date = date;

        // The row writers read paraObj rather than the section, so the parameters are derived once
        // here and then shared by every later call on this task.
        this.paraObj = ReportUtil.getReportPara(this.section);
    }

    /**
     * Writes one placeholder row of count cells, each showing "...", to mark output cut off by a
     * row limit; count 3 gives three cells, and count 0 gives an empty tr.
     */
    public void generateEmptyRow(StringBuilder sb, int count){
        sb.append("<tr class=\"uiReportTableDataTr\">");
        for(int i =0; i < count; i++){
            sb.append("<td>...</td>");
        }
        sb.append("</tr>");
    }

    /**
     * The line break comes before the cells, so the placeholder starts on its own line; count 3
     * yields "...,...,..." and count 0 still emits the break.
     */
    public void generateEmptyRowCsv(StringBuilder sb, int count){
        ReportUtil.appendCsvLineBreak1(sb);
        for(int i =0; i < count; i++){
            // A comma is put before every cell but the first, so no trailing comma is left.
            if ( i == 0 ) {
                sb.append("...");
            } else {
                sb.append(",...");
            }
        }
    }

    /**
     * Writes at most one key/value row; when the entity path and the scope attributes are both
     * null, nothing is appended.
     */
    public void generateParasRowsScope(StringBuilder sb) {
        String[] entityPath = section.getEntityPath();
        if (entityPath != null) {
            String key = ConsoleResource.getMessage("report_para_scopeEntityIds"); 
            // The path elements are joined with commas and then escaped, so a name holding < or &
            // cannot break the surrounding markup.
            String value = escapeHtml(ReportUtil.getString(section.getEntityPath(), ","));
            sb.append("<tr class=\"uiReportTableDataTr\">");
            sb.append("<td class=\"uiTableHeadTd uiTableTd50\">"+ key + "</td>");
            sb.append("<td>" + value + "</td>");
            sb.append("</tr>");
        } else {
            // Reached only when the entity path is null; the scope attributes are then shown as
            // their display text under the same label.
            ReportScopeAttribute[] scopeAttributes = this.paraObj.getScopeAttributes();
            if (scopeAttributes != null){
                String key = ConsoleResource.getMessage("report_para_scopeEntityIds"); 
                String value = escapeHtml(ReportUtil.getCustomAttributesDisplayTxt(scopeAttributes));
                sb.append("<tr class=\"uiReportTableDataTr\">");
                sb.append("<td class=\"uiTableHeadTd uiTableTd50\">"+ key + "</td>");
                sb.append("<td>" + value + "</td>");
                sb.append("</tr>");
            }
        }
    }

    /**
     * CSV counterpart of generateParasRowsScope with the same choice of source; each value is
     * wrapped by getCsvTxt instead of being HTML-escaped.
     */
    public void generateParasRowsCsvScope(StringBuilder sb) {
        String[] entityPath = section.getEntityPath();
        if (entityPath != null) {
            String key = ConsoleResource.getMessage("report_para_scopeEntityIds"); 
            String value = ReportUtil.getString(section.getEntityPath(), ",");
            // Each CSV row starts with a line break, so the key/value pair lands on a new line
            // after whatever the builder already holds.
            ReportUtil.appendCsvLineBreak1(sb);
            sb.append(ConsoleUtility.getCsvTxt(key));
            sb.append(",");
            sb.append(ConsoleUtility.getCsvTxt(value));
        } else {
            ReportScopeAttribute[] scopeAttributes = this.paraObj.getScopeAttributes();
            if (scopeAttributes != null){
                String key = ConsoleResource.getMessage("report_para_scopeEntityIds"); 
                String value = ReportUtil.getCustomAttributesDisplayTxt(scopeAttributes);
                ReportUtil.appendCsvLineBreak1(sb);
                sb.append(ConsoleUtility.getCsvTxt(key));
                sb.append(",");
                sb.append(ConsoleUtility.getCsvTxt(value));
            }
        }
    }

    /**
     * Escapes the five HTML-special characters; null passes through as null, e.g. a<b gives
     * a&lt;b.
     */
    private static String escapeHtml(String s) {
        if (s == null) return s;
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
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

    /**
     * These hooks append nothing here, so a subclass that leaves one unoverridden contributes no
     * rows for that part.
     */
    public void generateParasRows(StringBuilder sb) throws Exception {}

    public void generateOutput(StringBuilder sb) throws Exception {}

    public void generateParasRowsCsv(StringBuilder sb) throws Exception {}

    public void generateOutputCsv(StringBuilder sb) throws Exception {}

}
