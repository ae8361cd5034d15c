/*
 * Builds a carbon emission trend report section: parameter rows naming the scope and whether
 * projections are shown, a monthly table in CSV, and for HTML a chart saved as a PNG file and
 * linked by an img tag. getDatas fetches SustainabilityOverviewData once through
 * SustainabilityHandler and keeps it in datas, which both outputs read. CSV rows start at the
 * stats' starting date and advance one month per array index. Emissions in g and thresholds in
 * DataAccessUtil.TON are all converted into one unit chosen from the annual emission array. The
 * chart itself is built by ReportChart.getCarbonEmissionChart from the same data.
 */
package com.intel.console.server.report.mgmt.task;

import com.intel.console.server.bean.event.NotificationData;
import com.intel.console.server.bean.report.ReportSection;
import com.intel.console.server.bean.sustainability.CarbonEmissionStats;
import com.intel.console.server.bean.sustainability.SustainabilityOverviewData;
import com.intel.console.server.dataAccess.DataAccessUtil;
import com.intel.console.server.global.ConsoleUtility;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.report.base.ReportChart;
import com.intel.console.server.report.base.ReportUtil;
import com.intel.console.server.sustainability.SustainabilityHandler;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;

public class ReportSectionTaskTrendingCarbonEmission extends ReportSectionTaskBase{

    /**
     * Cached result of getDatas; null until the first fetch that returns data.
     */
    SustainabilityOverviewData datas;

    public ReportSectionTaskTrendingCarbonEmission(ReportSection section, String reportDir, String fileNameHtml, Date date){
        super(section, reportDir, fileNameHtml, date);
    }

    @Override
    public void generateParasRows(StringBuilder sb) {
        String key = ConsoleResource.getMessage("report_para_entityId");
        String value;
        // Only the first entity id is read, so the array needs at least one element. An id of -4
        // shows the "Dashboard_All_Datacenters" message; any other id shows the section's entity
        // path, joined with commas and HTML-escaped.
        if(paraObj.getEntityId()[0] == -4){
            value = ConsoleResource.getMessage("Dashboard_All_Datacenters");
        }
        else {
            value = escapeHtml(ReportUtil.getString(section.getEntityPath(), ","));
        }
        sb.append("<tr class=\"uiReportTableDataTr\">");
        sb.append("<td class=\"uiTableHeadTd uiTableTd50\">" + key + "</td>");
        sb.append("<td>" + value + "</td>");
        sb.append("</tr>");

        key = ConsoleResource.getMessage("report_para_includePredict");
        // Only an includePredict value of exactly 1 counts as Yes. The same test adds the CSV
        // projection columns and is passed to the chart builder.
        value = paraObj.getIncludePredict() == 1 ? "Yes" : "No";
        sb.append("<tr class=\"uiReportTableDataTr\">");
        sb.append("<td class=\"uiTableHeadTd uiTableTd50\">" + key + "</td>");
        sb.append("<td>" + value + "</td>");
        sb.append("</tr>");
    }

    @Override
    public void generateParasRowsCsv(StringBuilder sb) {
        String key = ConsoleResource.getMessage("report_para_entityId");
        String value;
        // The CSV form skips escapeHtml and passes the raw path text to getCsvTxt.
        if(paraObj.getEntityId()[0] == -4){
            value = ConsoleResource.getMessage("Dashboard_All_Datacenters");
        }
        else {
            value = ReportUtil.getString(section.getEntityPath(), ",");
        }
        ReportUtil.appendCsvLineBreak1(sb);
        sb.append(ConsoleUtility.getCsvTxt(key));
        sb.append(",");
        sb.append(ConsoleUtility.getCsvTxt(value));

        key = ConsoleResource.getMessage("report_para_includePredict");
        value = paraObj.getIncludePredict() == 1 ? "Yes" : "No";
        ReportUtil.appendCsvLineBreak1(sb);
        sb.append(ConsoleUtility.getCsvTxt(key));
        sb.append(",");
        sb.append(ConsoleUtility.getCsvTxt(value));
    }

    /**
     * Fetches once and caches. Any negative first entity id is sent as -4, so for example -1 and
     * -4 fetch the same data. The three boolean flags are always passed as the same fixed values.
     */
    public SustainabilityOverviewData getDatas() throws Exception {
        if (datas != null) return datas;

        int entityId = paraObj.getEntityId()[0];
        SustainabilityOverviewData data = SustainabilityHandler.getCarbonEmissionData(entityId < 0 ? -4 : entityId,
                true,
                false,
                true
        );

        datas = data;
        return datas;
    }

    @Override
    public void generateOutputCsv(StringBuilder sb) throws Exception{

        SustainabilityOverviewData data = getDatas();
        CarbonEmissionStats stats = data.getStats();
        // The starting date is read only when stats exists; a null stats object gives an empty
        // table below.
        LocalDate startDate = stats != null ? LocalDate.parse(stats.getStartingDate()) : null;
        String weightUnitConf = DataAccessUtil.getWeightUnitConf();

        // The display unit is chosen once, from the annual emission array or from null when there
        // are no stats. That unit is used for the title and every converted cell, so all columns
        // share one unit.
        String unit = ReportUtil.getCarbonEmissionUnit(stats != null ? stats.getAnnualEmission() : null);
        String title = "Trending of Carbon Emission (" + unit + ")";

        ReportUtil.appendCsvLineBreak1(sb);
        sb.append(title);

        ReportUtil.appendCsvLineBreak1(sb);
        sb.append("Time,");
        sb.append("Annual Actual,");
        sb.append("Annual Threshold,");
        sb.append("Monthly Actual,");
        sb.append("Monthly Threshold");
        // With projections the header has seven columns instead of five. Each data row below
        // appends the same two extra cells under the same test, which keeps the rows aligned with
        // the header.
        if(paraObj.getIncludePredict() == 1){
            sb.append(",");
            sb.append("Annual Projection,");
            sb.append("Monthly Projection");
        }

        DateTimeFormatter ff = DateTimeFormatter.ofPattern("yyyy-MM");

        long total = 0;
        // Rows are written only when both the annual and the monthly emission arrays hold data.
        // Otherwise the table has just its header, and the footer reads 0/0.
        if(stats != null && stats.getAnnualEmission() != null && stats.getAnnualEmission().length > 0 && stats.getMonthEmission() != null && stats.getMonthEmission().length > 0){
            long[] annualEmission = stats.getAnnualEmission();
            long[] annualProjection = stats.getAnnualProjection();
            long[] monthEmission = stats.getMonthEmission();
            long[] monthProjection = stats.getMonthProjection();
            NotificationData thresholdAnnual = stats.getThresholdAnnual();
            NotificationData thresholdMonth = stats.getThresholdMonth();

            // With projections on and an annual projection array present, the row count follows
            // that array, which can run past the measured months. For example, 8 measured and 12
            // projected values give 12 rows, and the actual columns of rows 9 to 12 get -1.
            int maxLen = paraObj.getIncludePredict() == 1 && annualProjection != null ? annualProjection.length : annualEmission.length;

            total = (long)maxLen;
            for(int i = 0; i < maxLen; i++){
                // Row i is the starting month plus i months, printed as year-month, so index 0 is
                // the starting month and index 12 falls one year later. startDate came from
                // LocalDate.parse, which accepts only ISO yyyy-MM-dd text and throws
                // DateTimeParseException otherwise.
                LocalDate date = startDate.plusMonths(i);
                String timeStr = date.format(ff);

                double value;

                ReportUtil.appendCsvLineBreak1(sb);
                sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(timeStr)));
                sb.append(",");
                // An index past an array's end and a value of 0 or less both become -1 before
                // conversion. getValueOrEmptyForCarbonEmmision therefore receives missing and
                // non-positive readings as the same input.
                value = annualEmission != null && i < annualEmission.length && annualEmission[i] > 0 ? annualEmission[i]: -1;
                sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmptyForCarbonEmmision(value, "g", unit, weightUnitConf)));
                sb.append(",");
                // Thresholds hold one value repeated on every row, and are in metric tons while
                // measured emissions are in g, so each passes its own source unit for conversion.
                value = thresholdAnnual != null && thresholdAnnual.getEventData() != null && thresholdAnnual.getEventData().getThreshold() > 0 ? thresholdAnnual.getEventData().getThreshold(): -1;
                sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmptyForCarbonEmmision(value, DataAccessUtil.TON, unit, weightUnitConf)));
                sb.append(",");
                value = monthEmission != null && i < monthEmission.length && monthEmission[i] > 0 ? monthEmission[i]: -1;
                sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmptyForCarbonEmmision(value, "g", unit, weightUnitConf)));
                sb.append(",");
                value = thresholdMonth != null && thresholdMonth.getEventData() != null && thresholdMonth.getEventData().getThreshold() > 0 ? thresholdMonth.getEventData().getThreshold(): -1;
                sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmptyForCarbonEmmision(value, DataAccessUtil.TON, unit, weightUnitConf)));

                if(paraObj.getIncludePredict() == 1) {
                    sb.append(",");
                    value = annualProjection != null && i < annualProjection.length && annualProjection[i] > 0 ? annualProjection[i] : -1;
                    sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmptyForCarbonEmmision(value, "g", unit, weightUnitConf)));
                    sb.append(",");
                    value = monthProjection != null && i < monthProjection.length && monthProjection[i] > 0 ? monthProjection[i] : -1;
                    sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmptyForCarbonEmmision(value, "g", unit, weightUnitConf)));
                }
            }
        }

        ReportUtil.appendCsvLineBreak1(sb);
        // No row cap applies here, so shown and total are the same number.
        sb.append("Row Count: " + total + "/" + total);
    }

    @Override
    public void generateOutput(StringBuilder sb) throws Exception{
        // The image name combines the first entity id and the section id, so two sections of one
        // report write separate files.
        int entityId = paraObj.getEntityId()[0];
        int sectionId = section.getId();
        String fileNameImg = "trendingCarbonEmission_" + entityId + "_" + sectionId + ".png";

        SustainabilityOverviewData data = getDatas();

        JFreeChart chart = ReportChart.getCarbonEmissionChart(data, paraObj.getIncludePredict() == 1);

        // The PNG goes into a resource folder under reportDir that is derived from the HTML file
        // name. The folder is created first, because writing a file into a missing folder throws.
        // The img src then points to it relative to the HTML page, as "./folder/file".
        String fileNameHtmlDir = ReportUtil.getHtmlFileResDir(fileNameHtml);
        ReportUtil.mkdir(reportDir + fileNameHtmlDir);

        ChartUtils.saveChartAsPNG(new File(
                        reportDir + fileNameHtmlDir + File.separator + fileNameImg
                ),
                chart, imgWidth, imgHeight
        );

        sb.append("<img src=\"./" + fileNameHtmlDir + "/" + fileNameImg + "\" style=\"width: " + imgWidth + "px; height: " + imgHeight + "px;\"></img>");
    }

    /**
     * Same five-character escaping as in ReportSectionTaskPduPhase: &, <, >, double and single
     * quote become entities, and null stays null.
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
