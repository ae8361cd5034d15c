/*
 * Builds a power trend report section for one entity: parameter rows with the entity path and time
 * range, a time/value table in CSV, and for HTML a line chart saved as a PNG file and linked by an
 * img tag. getDatas builds a trending request from the section template and the time range, calls
 * DataAccess.getTrendingData, and caches the response in datas, so both outputs use one response.
 * Only the first series of the response is read. When the response reports device type PDU, in any
 * letter case, both outputs switch to a PDU title and skip the first point.
 */
package com.intel.console.server.report.mgmt.task;

import com.intel.console.server.bean.dataAccess.GetTrendingDataRequestData;
import com.intel.console.server.bean.dataAccess.GetTrendingDataResponseData;
import com.intel.console.server.bean.report.ReportSection;
import com.intel.console.server.dataAccess.DataAccess;
import com.intel.console.server.global.ConsoleUtility;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.report.base.ReportChart;
import com.intel.console.server.report.base.ReportUtil;
import com.intel.dcm.api.helpers.PtData;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.DefaultCategoryDataset;

public class ReportSectionTaskTrendingPower extends ReportSectionTaskBase{

    /**
     * Cached response of getDatas; null until a fetch returns non-null.
     */
    GetTrendingDataResponseData datas;

    public ReportSectionTaskTrendingPower(ReportSection section, String reportDir, String fileNameHtml, Date date){
        super(section, reportDir, fileNameHtml, date);
    }

    @Override
    public void generateParasRows(StringBuilder sb) {
        String key = ConsoleResource.getMessage("report_para_entityId");
        // The entity path is joined with commas and escaped for HTML. The time range parameter
        // below is used as a message key for its localized label.
        String value = escapeHtml(ReportUtil.getString(section.getEntityPath(), ","));
        sb.append("<tr class=\"uiReportTableDataTr\">");
        sb.append("<td class=\"uiTableHeadTd uiTableTd50\">" + key + "</td>");
        sb.append("<td>" + value + "</td>");
        sb.append("</tr>");

        key = ConsoleResource.getMessage("report_para_timeRange");
        value = ConsoleResource.getMessage(paraObj.getTimeRange());
        sb.append("<tr class=\"uiReportTableDataTr\">");
        sb.append("<td class=\"uiTableHeadTd uiTableTd50\">" + key + "</td>");
        sb.append("<td>" + value + "</td>");
        sb.append("</tr>");
    }

    @Override
    public void generateParasRowsCsv(StringBuilder sb) {
        String key = ConsoleResource.getMessage("report_para_entityId");
        String value = ReportUtil.getString(section.getEntityPath(), ",");
        ReportUtil.appendCsvLineBreak1(sb);
        sb.append(ConsoleUtility.getCsvTxt(key));
        sb.append(",");
        sb.append(ConsoleUtility.getCsvTxt(value));

        key = ConsoleResource.getMessage("report_para_timeRange");
        value = ConsoleResource.getMessage(paraObj.getTimeRange());
        ReportUtil.appendCsvLineBreak1(sb);
        sb.append(ConsoleUtility.getCsvTxt(key));
        sb.append(",");
        sb.append(ConsoleUtility.getCsvTxt(value));

    }

    /**
     * Asks for power data of one data type derived from the template. It requests page 1 of the
     * time type derived from the time range, for the first entity id only. Later calls reuse the
     * cached response.
     */
    public GetTrendingDataResponseData getDatas() throws Exception {
        if(datas != null) return datas;

        String template = section.getTemplate();
        int entityId = paraObj.getEntityId()[0];
        String dataType = ReportDataUtil.getDataType(template);
        String timeType = ReportDataUtil.getDataTimeType(paraObj.getTimeRange());

        GetTrendingDataRequestData reqData = new GetTrendingDataRequestData();
        reqData.setDataTypes(new String[]{dataType});
        reqData.setEntityId(entityId);
        reqData.setIsPower(true);
        reqData.setTimePage(1);
        reqData.setTimeType(timeType);

        GetTrendingDataResponseData datas;

        datas = DataAccess.getTrendingData(reqData);
        this.datas = datas;

        return this.datas;
    }

    @Override
    public void generateOutputCsv(StringBuilder sb) throws Exception{

        String title = "Trending of IT Equipment Power (" + ReportUtil.getUnit(section.getTemplate()) + ")";
        GetTrendingDataResponseData datas = getDatas();

        // A null response gives no device type here; the null check further down then skips the
        // data rows.
        String deviceType = datas != null ? datas.getDeviceType() : null;
        // equalsIgnoreCase gives false for null, so a missing response keeps the IT Equipment
        // title.
        boolean nodeIsPDU = "PDU".equalsIgnoreCase(deviceType);
        if(nodeIsPDU){ title = "Trending of PDU Power (" + ReportUtil.getUnit(section.getTemplate()) + ")"; }

        ReportUtil.appendCsvLineBreak1(sb);
        sb.append(title);

        ReportUtil.appendCsvLineBreak1(sb);
        sb.append("Time,");
        sb.append("Value");

        // CSV times are printed to the second; the chart instead uses a format chosen by the time
        // type.
        SimpleDateFormat ff = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        long total = 0;
        if(datas != null && datas.getDatas() != null && datas.getDatas().length > 0 && datas.getDatas()[0].getPtDatas() != null && datas.getDatas()[0].getPtDatas().length > 0) {
            PtData[] all = datas.getDatas()[0].getPtDatas();

            // total counts every point, including a skipped first PDU point. For example, a PDU
            // series of 10 points writes 9 rows, while the footer reads 10/10.
            total = all.length;
            for (int i = 0; i < all.length; i++) {
                if(nodeIsPDU && i == 0) continue;
                PtData one = all[i];
                String timeStr = ff.format(one.getTime());
                // Negative values are written to the CSV as they are; only the chart drops them.
                long value = one.getValue64();

                ReportUtil.appendCsvLineBreak1(sb);
                sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(timeStr)));
                sb.append(",");
                sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(value)));
            }
        }

        ReportUtil.appendCsvLineBreak1(sb);
        sb.append("Row Count: " + total + "/" + total);
    }

    @Override
    public void generateOutput(StringBuilder sb) throws Exception{
        String template = section.getTemplate();
        int entityId = paraObj.getEntityId()[0];
        // Without a PDU device type the chart title is "IT Equipment Power" with the template's
        // unit. It lacks the "Trending of" prefix used in the CSV title.
        String title = "IT Equipment Power (" + ReportUtil.getUnit(section.getTemplate()) + ")";
        String dataType = ReportDataUtil.getDataType(template);
        String timeType = ReportDataUtil.getDataTimeType(paraObj.getTimeRange());
        int sectionId = section.getId();
        // The image name includes the time type as well as the entity and section ids, so sections
        // of one report that use different ranges write different files.
        String fileNameImg = "trendingPower_" + entityId + "_" + sectionId + "_" + timeType + ".png";

        GetTrendingDataResponseData datas = getDatas();

        String deviceType = datas != null ? datas.getDeviceType() : null;
        boolean nodeIsPDU = "PDU".equalsIgnoreCase(deviceType);
        if(nodeIsPDU){ title = "Trending of PDU Power (" + ReportUtil.getUnit(section.getTemplate()) + ")"; }

        SimpleDateFormat ff = new SimpleDateFormat(ReportDataUtil.getTimeFormat(timeType));

        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        if(datas != null && datas.getDatas() != null && datas.getDatas().length > 0 && datas.getDatas()[0].getPtDatas() != null && datas.getDatas()[0].getPtDatas().length > 0) {
            PtData[] all = datas.getDatas()[0].getPtDatas();

            for (int i = 0; i < all.length; i++) {
                if(nodeIsPDU && i == 0) continue;
                PtData one = all[i];
                // Points with negative values are left out of the chart but stay in the CSV.
                if(one.getValue64() < 0) continue;
                String timeStr = ff.format(one.getTime());
                // All points form one series keyed by the data type, with the formatted time as
                // the category. DefaultCategoryDataset replaces the value when a category repeats,
                // so if two points format to the same text, only the later one is kept.
                dataset.addValue(one.getValue64(), dataType, timeStr);
            }
        }

        // Axis labels are empty, and the legend, tooltips and links are off.
        // ReportChart.customLineChart then applies its styling to the chart.
        JFreeChart chart = ChartFactory.createLineChart(
                title,
                "",
                "",
                dataset,
                PlotOrientation.VERTICAL,
                false, // legends
                false, // tooltips
                false // urls
        );

        ReportChart.customLineChart(chart);

        // Same image handling as the carbon emission section. The folder under reportDir is
        // created before the PNG is saved, and the img src points to it relative to the HTML page.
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
     * Replaces the five HTML-special characters, e.g. "a'b" becomes "a&#39;b". Null stays null.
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
