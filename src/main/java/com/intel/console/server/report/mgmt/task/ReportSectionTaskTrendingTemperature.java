/*
 * Builds one report section that charts an entity's inlet temperature over time. It renders the
 * section as HTML, with parameter rows and a line-chart PNG saved beside the report, and as CSV,
 * with parameter lines and a Time/Value table. Both output paths read their points through
 * getDatas, which fetches trending data for the first entity id once and caches it in the datas
 * field, so HTML and CSV built from the same instance share one fetch. Section, paraObj,
 * reportDir, fileNameHtml and the image size all come from the base task.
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

public class ReportSectionTaskTrendingTemperature extends ReportSectionTaskBase
{
    /**
     * Cached trending response, null until getDatas first succeeds with a non-null result; it is
     * never cleared, so one task instance always reports the data from its first fetch.
     */
    GetTrendingDataResponseData datas;

    public ReportSectionTaskTrendingTemperature(ReportSection section, String reportDir, String fileNameHtml,
            java.util.Date date)
    {
        super(section, reportDir, fileNameHtml, date);
    }

    /**
     * Appends two HTML table rows: the entity path joined with commas, and the time range key
     * translated through ConsoleResource.
     */
    public void generateParasRows(StringBuilder sb)
    {
        String key = ConsoleResource.getMessage("report_para_entityId");
        String value = ReportUtil.getString(section.getEntityPath(), ",");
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

    /**
     * CSV counterpart of generateParasRows: each key/value pair starts on a new line and both
     * cells pass through getCsvTxt.
     */
    public void generateParasRowsCsv(StringBuilder sb)
    {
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
     * Lazily builds the trending request from the section template and time range and caches the
     * answer; a null answer is not cached, so the next call asks again.
     */
    public GetTrendingDataResponseData getDatas() throws Exception
    {
        if (this.datas != null)
            return this.datas;

        String template = section.getTemplate();
        // Only the first entity id is used; an empty id array throws here.
        int entityId = paraObj.getEntityId()[0];
        String dataType = ReportDataUtil.getDataType(template);
        String timeType = ReportDataUtil.getDataTimeType(paraObj.getTimeRange());

        GetTrendingDataRequestData reqData = new GetTrendingDataRequestData();
        reqData.setDataTypes(new String[]
        { dataType });
        reqData.setEntityId(entityId);
        reqData.setIsPower(true);
        reqData.setTimePage(1);
        reqData.setTimeType(timeType);

        GetTrendingDataResponseData datas = DataAccess.getTrendingData(reqData);
        this.datas = datas;
        return this.datas;
    }

    /**
     * Writes a title line, a Time,Value header and one row per point of the first data series,
     * then a Row Count line. Negative readings are not rounded and keep the value -1 before
     * getValueOrEmpty formats them.
     */
    public void generateOutputCsv(StringBuilder sb) throws Exception
    {
        String title = "Trending of Average Inlet Temperature (" + ReportUtil.getUnit(section.getTemplate()) + ")";
        GetTrendingDataResponseData datas = getDatas();

        ReportUtil.appendCsvLineBreak1(sb);
        sb.append(title);

        ReportUtil.appendCsvLineBreak1(sb);
        sb.append("Time,");
        sb.append("Value");
        SimpleDateFormat ff = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long total = 0;
        // Any missing level (no response, no series, no points) leaves only the header, and the
        // count line reads Row Count: 0/0.
        if (datas != null && datas.getDatas() != null && datas.getDatas().length > 0 && datas.getDatas()[0]
                .getPtDatas() != null && datas.getDatas()[0].getPtDatas().length > 0) {
            PtData[] all = datas.getDatas()[0].getPtDatas();
            // The count covers every point, including the negative readings, so 5 points give Row
            // Count: 5/5.
            total = all.length;
            for (PtData one : all) {
                String timeStr = ff.format(one.getTime());
                long value = -1;
                if (one.getValue64() >= 0)
                    value = ReportUtil.getThermalRounded(one.getValue64());
                ReportUtil.appendCsvLineBreak1(sb);
                sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(timeStr)));
                sb.append(",");
                sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(value)));
            }
        }

        ReportUtil.appendCsvLineBreak1(sb);
        sb.append("Row Count: " + total + "/" + total);
    }

    /**
     * Renders the same cached points as a line chart PNG and appends an img tag pointing at it.
     * Unlike the CSV, negative readings are dropped from the chart.
     */
    public void generateOutput(StringBuilder sb) throws Exception
    {
        String template = section.getTemplate();
        int entityId = paraObj.getEntityId()[0];
        String title = "Average Inlet Temperature (" + ReportUtil.getUnit(section.getTemplate()) + ")";
        String dataType = ReportDataUtil.getDataType(template);
        String timeType = ReportDataUtil.getDataTimeType(paraObj.getTimeRange());
        int sectionId = section.getId();
        // Name is built from entity id, section id and time type, e.g.
        // trendingPower_12_3_<timeType>.png for entity 12 and section 3, so regenerating the same
        // section overwrites the earlier image.
        String fileNameImg = "trendingPower_" + entityId + "_" + sectionId + "_" + timeType + ".png";
        GetTrendingDataResponseData datas = getDatas();

        // The time label pattern depends on the time type. Points whose times format to the same
        // label share one category, and DefaultCategoryDataset.addValue then keeps only the last
        // value.
        SimpleDateFormat ff = new SimpleDateFormat(ReportDataUtil.getTimeFormat(timeType));

        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        if (datas != null && datas.getDatas() != null && datas.getDatas().length > 0 && datas.getDatas()[0]
                .getPtDatas() != null && datas.getDatas()[0].getPtDatas().length > 0) {
            PtData[] all = datas.getDatas()[0].getPtDatas();
            for (PtData one : all) {
                if (one.getValue64() >= 0) {
                    long value = ReportUtil.getThermalRounded(one.getValue64());
                    String timeStr = ff.format(one.getTime());
                    dataset.addValue(value, dataType, timeStr);
                }
            }
        }

        // The three false flags turn off the legend, tooltips and URLs.
        JFreeChart chart = ChartFactory.createLineChart(title, "", "", dataset, PlotOrientation.VERTICAL,
                false, false, false);
        ReportChart.customLineChart(chart);

        // The image folder is derived from the HTML file name and created under reportDir before
        // saving, because the img src is relative (./folder/file) and the HTML must sit next to
        // that folder.
        String fileNameHtmlDir = ReportUtil.getHtmlFileResDir(fileNameHtml);
        ReportUtil.mkdir(reportDir + fileNameHtmlDir);
        ChartUtils
                .saveChartAsPNG(new File(reportDir + fileNameHtmlDir + File.separator + fileNameImg), chart,
                        imgWidth, imgHeight);

        sb.append("<img src=\"./" + fileNameHtmlDir + "/" + fileNameImg + "\" style=\"width: " + imgWidth
                + "px; height: " + imgHeight + "px;\"></img>");
    }
}
