/*
 * Builds one report section that lists PDUs with their phase, appending either HTML table markup
 * or CSV text to a caller's StringBuilder. The parameter rows come from generateParasRows and
 * generateParasRowsCsv: the inherited scope rows first, then the phase and the maximum row count.
 * Both data outputs read records through getDatas, which fetches them once and keeps them in
 * datas, so the HTML and CSV output of one task show the same records. Each output stops at the
 * maximum count, marks the cut with a five-column filler row, and ends with a "Row Count:
 * shown/total" line.
 */
package com.intel.console.server.report.mgmt.task;

import com.intel.console.server.bean.report.ReportSection;
import com.intel.console.server.global.ConsoleUtility;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.report.base.ReportUtil;
import com.intel.console.server.report.mgmt.bean.ReportEntityData;

import java.util.Date;

public class ReportSectionTaskPduPhase extends ReportSectionTaskBase{

    /**
     * Records cached by getDatas; null until a fetch returns a non-null array.
     */
    ReportEntityData[] datas;

    public ReportSectionTaskPduPhase(ReportSection section, String reportDir, String fileNameHtml, Date date){
        super(section, reportDir, fileNameHtml, date);
    }

    @Override
    public void generateParasRows(StringBuilder sb) {
        generateParasRowsScope(sb);

        // The phase parameter is itself used as a message key, so the row shows its localized text
        // rather than the raw setting.
        String key = ConsoleResource.getMessage("report_para_pduPhase");
        String value = ConsoleResource.getMessage(paraObj.getPduPhase());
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
    public void generateParasRowsCsv(StringBuilder sb) {
        generateParasRowsCsvScope(sb);

        String key = ConsoleResource.getMessage("report_para_pduPhase");
        String value = ConsoleResource.getMessage(paraObj.getPduPhase());
        // The CSV form holds the same two parameters as the HTML rows. Each goes on its own CSV
        // line as key,value, with both cells passed through getCsvTxt.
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
     * Returns the cached records, or fetches them with ReportDataUtil.getPduPhaseData for this
     * section and its parameters. The early return tests against null, so only a non-null result
     * stops later fetches.
     */
    public ReportEntityData[] getDatas() throws Exception {
        if(datas != null) return datas;

        ReportEntityData[] datas;

        datas = ReportDataUtil.getPduPhaseData(section, paraObj);
        this.datas = datas;

        return this.datas;
    }

    @Override
    public void generateOutputCsv(StringBuilder sb) throws Exception{
        ReportEntityData[] datas = getDatas();

        ReportUtil.appendCsvLineBreak1(sb);
        sb.append("PDU Name,");
        sb.append("Address,");
        sb.append("Path,");
        sb.append("Model,");
        sb.append("Phase,");

        // A negative maximum count means no cap. With a cap of 3 and 10 records, rows 1 to 3 are
        // written, the fourth pass appends a filler row and breaks, and the footer reads 3/10.
        // With exactly 3 records the loop ends first, so no filler row is added.
        int rowCount = paraObj.getMaxCount();
        int count = 0;
        for(ReportEntityData one : datas){
            if(paraObj.getMaxCount() >= 0 && count >= rowCount) {
                generateEmptyRowCsv(sb, 5);
                break;
            }
            count++;
            String value = getPDUPhase(one);
            ReportUtil.appendCsvLineBreak1(sb);
            sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one.getEntityName())));
            sb.append(",");
            sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one.getAddress())));
            sb.append(",");
            sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one.getLocation())));
            sb.append(",");
            sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one.getModel())));
            sb.append(",");
            sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(value)));
        }
        // total is every fetched record, so the footer shows how many were left out by the cap.
        int total = datas.length;

        ReportUtil.appendCsvLineBreak1(sb);
        sb.append("Row Count: " + count + "/" + total);

    }

    @Override
    public void generateOutput(StringBuilder sb) throws Exception{
        ReportEntityData[] datas = getDatas();

        sb.append("<table class=\"uiReportTable\">");
        sb.append("<tbody>");
        sb.append("<tr class=\"uiReportTableHeadTr\">");
        sb.append("<th>PDU Name</th>");
        sb.append("<th>Address</th>");
        sb.append("<th>Path</th>");
        sb.append("<th>Model</th>");
        sb.append("<th>Phase</th>");
        sb.append("</tr>");
        int rowCount = paraObj.getMaxCount();
        int count = 0;
        for(ReportEntityData one : datas){
            // Same cap as the CSV output; the filler row spans the five header columns.
            if(paraObj.getMaxCount() >= 0 && count >= rowCount) {
                generateEmptyRow(sb, 5);
                break;
            }
            count++;
            // The phase cell is either "Unknown" or a decimal number from getPDUPhase, so only the
            // four text columns go through escapeHtml.
            String value = getPDUPhase(one);

            sb.append("<tr class=\"uiReportTableDataTr\">");
            sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getEntityName())) + "</td>");
            sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getAddress())) + "</td>");
            sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getLocation())) + "</td>");
            sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getModel())) + "</td>");
            sb.append("<td>" + value + "</td>");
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
     * Gives the record's phase as a decimal string, e.g. 2 gives "2". A null record or a negative
     * phase, e.g. -1, gives "Unknown".
     */
    private String getPDUPhase(ReportEntityData one){
        String ret = "Unknown";
        if(one == null) return ret;

        if(one.getPduPhase() >= 0) {
            return "" + one.getPduPhase();
        }

        return ret;
    }

    /**
     * Replaces the five characters that are special in HTML text and attributes, e.g. "A&B <x>"
     * becomes "A&amp;B &lt;x&gt;". Null stays null, and all other characters pass through
     * unchanged.
     */
    private static String escapeHtml(String s) {
        if (s == null) return null;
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


}
