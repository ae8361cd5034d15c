/*
 * Builds a report section that lists component fault records. It writes parameter rows in HTML and
 * CSV for the time window, the acknowledged-exclusion flag and the row limit, and then a table of
 * faults. getDatas turns the report parameters into a "HealthReport" EventExportData request and
 * fetches a map holding "listKeys" and "mapReport". It caches that map in the data field and, when
 * exclusion is on, loads the set of acknowledged entity ids. Both output methods call getDatas
 * before walking records, so acknowledgedSet is filled before it is used for filtering. Rows
 * follow listKeys order, with each key's records sorted, and the written-row count is capped by
 * the max-count parameter while skipped rows still count toward the footer total.
 */
package com.intel.console.server.report.mgmt.task;

import com.intel.console.server.bean.event.EventDataHeathReport;
import com.intel.console.server.bean.event.EventExportData;
import com.intel.console.server.bean.event.UnhealthyAcknowledgedData;
import com.intel.console.server.bean.report.ReportSection;
import com.intel.console.server.event.EventReqHandler;
import com.intel.console.server.global.ConsoleUtility;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.report.base.ReportUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

/**
 * ReportSectionTaskDeviceWithComponentFailure: components fault event in device template
 */
public class ReportSectionTaskDeviceWithComponentFailure extends ReportSectionTaskBase {
    /**
     * Cached result of getDatas; once it is non-null, later calls return it without querying
     * again, so the HTML and CSV outputs share one fetch.
     */
    HashMap<String, Object> data;
    /**
     * Entity ids to leave out of the table. It starts empty and is replaced inside getDatas only
     * when excludeAcknowledged is 1, and it is read only under that same flag.
     */
    HashSet<Integer> acknowledgedSet = new HashSet<>();


    public ReportSectionTaskDeviceWithComponentFailure(ReportSection section, String reportDir, String fileNameHtml, Date date){
        super (section, reportDir, fileNameHtml, date);
    }

    /**
     * Time type 2 writes the "recent" label plus the chosen range, type 1 writes the "range" label
     * plus formatted begin and end dates, and any other value writes the "all" label. The
     * acknowledged flag and max-count rows follow in every case.
     */
    @Override
    public void generateParasRows(StringBuilder sb){
        String key = ConsoleResource.getMessage("report_para_timeType");
        String value;
        if (paraObj.getTimeType() == 2) {
            String valueKey = "report_section_timeType_recent";
            String value1 = ConsoleResource.getMessage(valueKey);
            sb.append("<tr class=\"uiReportTableDataTr\">");
            sb.append("<td class=\"uiTableHeadTd uiTableTd50\">" + key + "</td>");
            sb.append("<td>" + value1 + "</td>");
            sb.append("</tr>");
            key = ConsoleResource.getMessage("report_para_timeRange");
            value1 = ConsoleResource.getMessage(paraObj.getTimeRange());
            sb.append("<tr class=\"uiReportTableDataTr\">");
            sb.append("<td class=\"uiTableHeadTd uiTableTd50\">" + key + "</td>");
            sb.append("<td>" + value1 + "</td>");
            sb.append("</tr>");
        } else if (paraObj.getTimeType() == 1) {
            String valueKey = "report_section_timeType_range";
            String value1 = ConsoleResource.getMessage(valueKey);
            sb.append("<tr class=\"uiReportTableDataTr\">");
            sb.append("<td class=\"uiTableHeadTd uiTableTd50\">" + key + "</td>");
            sb.append("<td>" + value1 + "</td>");
            sb.append("</tr>");
            key = ConsoleResource.getMessage("report_para_begin");
            value1 = ReportUtil.getDate(paraObj.getBegin());
            sb.append("<tr class=\"uiReportTableDataTr\">");
            sb.append("<td class=\"uiTableHeadTd uiTableTd50\">" + key + "</td>");
            sb.append("<td>" + value1 + "</td>");
            sb.append("</tr>");
            key = ConsoleResource.getMessage("report_para_end");
            value1 = ReportUtil.getDate(paraObj.getEnd());
            sb.append("<tr class=\"uiReportTableDataTr\">");
            sb.append("<td class=\"uiTableHeadTd uiTableTd50\">" + key + "</td>");
            sb.append("<td>" + value1 + "</td>");
            sb.append("</tr>");
        } else {
            String valueKey = "report_section_timeType_all";
            value = ConsoleResource.getMessage(valueKey);
            sb.append("<tr class=\"uiReportTableDataTr\">");
            sb.append("<td class=\"uiTableHeadTd uiTableTd50\">" + key + "</td>");
            sb.append("<td>" + value + "</td>");
            sb.append("</tr>");
        }
        key = ConsoleResource.getMessage("report_para_excludeAcknowledged");
        // Only the value 1 counts as Yes; 0, 2 or any other number prints No, which matches the
        // exact == 1 checks used for filtering.
        value = (paraObj.getExcludeAcknowledged() == 1) ? "Yes" : "No";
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

    /**
     * Writes the same rows, in the same order and branches, as generateParasRows. Each key and
     * value goes through getCsvTxt and is joined by a comma, and each pair starts with
     * appendCsvLineBreak1.
     */
    @Override
    public void generateParasRowsCsv(StringBuilder sb){
        String key = ConsoleResource.getMessage("report_para_timeType");
        String value;
        if (paraObj.getTimeType() == 2) {
            String valueKey = "report_section_timeType_recent";
            String value1 = ConsoleResource.getMessage(valueKey);
            ReportUtil.appendCsvLineBreak1(sb);
            sb.append(ConsoleUtility.getCsvTxt(key));
            sb.append(",");
            sb.append(ConsoleUtility.getCsvTxt(value1));
            key = ConsoleResource.getMessage("report_para_timeRange");
            value1 = ConsoleResource.getMessage(paraObj.getTimeRange());
            ReportUtil.appendCsvLineBreak1(sb);
            sb.append(ConsoleUtility.getCsvTxt(key));
            sb.append(",");
            sb.append(ConsoleUtility.getCsvTxt(value1));
        } else if (paraObj.getTimeType() == 1) {
            String valueKey = "report_section_timeType_range";
            String value1 = ConsoleResource.getMessage(valueKey);
            ReportUtil.appendCsvLineBreak1(sb);
            sb.append(ConsoleUtility.getCsvTxt(key));
            sb.append(",");
            sb.append(ConsoleUtility.getCsvTxt(value1));
            key = ConsoleResource.getMessage("report_para_begin");
            value1 = ReportUtil.getDate(paraObj.getBegin());
            ReportUtil.appendCsvLineBreak1(sb);
            sb.append(ConsoleUtility.getCsvTxt(key));
            sb.append(",");
            sb.append(ConsoleUtility.getCsvTxt(value1));
            key = ConsoleResource.getMessage("report_para_end");
            value1 = ReportUtil.getDate(paraObj.getEnd());
            ReportUtil.appendCsvLineBreak1(sb);
            sb.append(ConsoleUtility.getCsvTxt(key));
            sb.append(",");
            sb.append(ConsoleUtility.getCsvTxt(value1));
        } else {
            String valueKey = "report_section_timeType_all";
            value = ConsoleResource.getMessage(valueKey);
            ReportUtil.appendCsvLineBreak1(sb);
            sb.append(ConsoleUtility.getCsvTxt(key));
            sb.append(",");
            sb.append(ConsoleUtility.getCsvTxt(value));
        }
        key = ConsoleResource.getMessage("report_para_excludeAcknowledged");
        value = (paraObj.getExcludeAcknowledged() == 1) ? "Yes" : "No";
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
     * The first call builds the request, may load the acknowledged ids, fetches the map and stores
     * it. Every later call returns the stored map, so changes to paraObj after the first call do
     * not change the data.
     */
    public HashMap<String, Object> getDatas() throws Exception{
        if (data != null) {
            return data;
        }
        // This local request object shadows the cached field of the same name; the field is
        // assigned only through this.data below.
        EventExportData data = new EventExportData();
        data.setType("HealthReport");
        // A "recent" window is sent as a fixed range (request time type 1), with end set to now
        // and begin set to now minus the range length.
        if (paraObj.getTimeType() == 2) {
            data.setTimeType(1);
            Date now = new Date();
            data.setEnd(now.toGMTString());
            long granularity = 0L;
            String timeRange = paraObj.getTimeRange();
            // The range string is matched by substring, with "1day" tested first, then "1week",
            // then "1month". A value matching none of them leaves granularity at 0, so begin
            // equals end.
            if (timeRange.contains("1day")) {
                granularity = 1 * 24 * 60 * 60L;
            } else if (timeRange.contains("1week")) {
                granularity = 1 * 7 * 24 * 60 * 60L;
            } else if (timeRange.contains("1month")) {
                granularity = 1 * 30 * 24 * 60 * 60L;
            }
            // Granularity is in seconds, so it is multiplied by 1000 for milliseconds. For
            // "1week", 7 × 24 × 60 × 60 = 604,800 s, and begin is now − 604,800,000 ms.
            Date begin = new Date(now.getTime() - granularity * 1000L);
            data.setBegin(begin.toGMTString());
        } else if (paraObj.getTimeType() == 1) {
            data.setTimeType(paraObj.getTimeType());
            // A null or empty begin or end string is not copied onto the request, so that bound is
            // left at whatever EventExportData holds by default.
            if (paraObj.getBegin() != null && paraObj.getBegin().length() > 0) {
                data.setBegin(paraObj.getBegin());
            }
            if (paraObj.getEnd() != null && paraObj.getEnd().length() > 0) {
                data.setEnd(paraObj.getEnd());
            }
        } else {
            data.setTimeType(paraObj.getTimeType());
        }
        // The acknowledged ids are fetched only here, and getDatas returns early once data is
        // cached, so this runs at most once for each successful fetch.
        if (paraObj.getExcludeAcknowledged() == 1){
            UnhealthyAcknowledgedData dataAck = EventReqHandler.getAcknowledgedEntityIds();
            acknowledgedSet =  dataAck.getAcknowledgedSet();
        }
        HashMap<String, Object> ret = EventReqHandler.getEventReportHealthData(data);
        this.data = ret;
        return this.data;
    }

    /**
     * The CSV header has eight columns, and each data row must keep the same eight comma-separated
     * fields, with 8 passed to the filler row for the same reason.
     */
    @Override
    public void generateOutputCsv(StringBuilder sb) throws Exception {
        HashMap<String, Object> ret = getDatas();
        // Unchecked casts: the fetched map is expected to hold a list of keys under "listKeys"
        // and, under "mapReport", a list of records for each of those keys.
        ArrayList<String> listKeys = (ArrayList<String>)ret.get("listKeys");
        HashMap<String, ArrayList<EventDataHeathReport>> mapReport = (HashMap<String, ArrayList<EventDataHeathReport>>)(HashMap<?, ?>)ret.get("mapReport");
        ReportUtil.appendCsvLineBreak1(sb);
        sb.append("Address,");
        sb.append("Entity,");
        sb.append("Serial Number,");
        sb.append("Component Name,");
        sb.append("Fault Timestamp,");
        sb.append("Recovery Timestamp,");
        sb.append("Duration(hour),");
        sb.append("Fault Description");
        // ff stays null and is handed to getValueOrEmpty for both timestamps.
        SimpleDateFormat ff = null;
        // A negative max count means no limit, because the limit test below applies only when
        // getMaxCount() is 0 or more.
        int rowCount = paraObj.getMaxCount();
        int count = 0;
        int total = 0;
        boolean isStop = false;
        for (int i = 0; i < listKeys.size(); i++) {
            String key1 = listKeys.get(i);
            ArrayList<EventDataHeathReport> listReport = mapReport.get(key1);
            // Records are emitted group by group in listKeys order, and within a group in the
            // order that sortByTimeStamp returns with the false argument.
            listReport = EventReqHandler.sortByTimeStamp(listReport, false);
            for (int j = 0; j < listReport.size(); j++) {
                EventDataHeathReport one = listReport.get(j);
                // Skip acknowledged entities when so configured
                if (paraObj.getExcludeAcknowledged() == 1 && acknowledgedSet.contains(one.getEntityId()))
                    continue;
                // The filler row is written only once, when the first record past the limit
                // appears. With a limit of 2 and five eligible records, two rows are written, then
                // one filler row, and the footer reads 2/5. With exactly two eligible records, no
                // filler row is written.
                if (!isStop && paraObj.getMaxCount() >= 0 && count >= rowCount) {
                    generateEmptyRowCsv(sb, 8);
                    isStop = true;
                }
                // Once the limit is reached, the loop keeps going only to count the remaining
                // eligible records into total.
                if (isStop) {
                    total++;
                    continue;
                }
                total++;
                count++;
                // Converts milliseconds to whole hours, rounding up. For example, 5,400,000 ms is
                // 1 full hour plus a remainder, so it becomes 2, while 3,600,000 ms becomes
                // exactly 1. Negative values are left unchanged.
                long duration = one.getDuration();
                if (duration >= 0) {
                    long hour = 60 * 60 * 1000L;
                    boolean isMax = duration % hour != 0;
                    duration = duration / hour + (isMax ? 1 : 0);
                }
                ReportUtil.appendCsvLineBreak1(sb);
                sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one.getAddress())));
                sb.append(",");
                sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one.getEntityName())));
                sb.append(",");
                sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one.getAssetTag())));
                sb.append(",");
                sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one.getComponentName())));
                sb.append(",");
                sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one.getUnhealthyBegin(), ff)));
                sb.append(",");
                sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one.getUnhealthyEnd(), ff)));
                sb.append(",");
                // A zero or negative duration prints N/A, so a fault shorter than one
                // millisecond-rounded hour still shows 1, but a duration of 0 does not.
                sb.append((duration > 0)? duration:"N/A");
                sb.append(",");
                sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one.getDesc())));
            }
        }
        // The footer reads written/total, where total includes records past the limit but not
        // acknowledged records that were skipped.
        ReportUtil.appendCsvLineBreak1(sb);
        sb.append("Row Count: " + count + "/" + total);
    }

    /**
     * Uses the same filtering, sorting, limit, filler-row and rounding logic as generateOutputCsv,
     * but writes HTML table rows instead of CSV lines.
     */
    @Override
    public void generateOutput(StringBuilder sb) throws Exception {
        HashMap<String, Object> ret = getDatas();
        ArrayList<String> listKeys = (ArrayList<String>)ret.get("listKeys");
        HashMap<String, ArrayList<EventDataHeathReport>> mapReport = (HashMap<String, ArrayList<EventDataHeathReport>>)(HashMap<?, ?>)ret.get("mapReport");
        sb.append("<table class=\"uiReportTable\">");
        sb.append("<tbody>");
        sb.append("<tr class=\"uiReportTableHeadTr\">");
        sb.append("<th>Address</th>");
        // The &#8194; entities (en spaces) pad the Entity header text inside the cell.
        sb.append("<th>&#8194;&#8194;&#8194;Entity&#8194;&#8194;&#8194;</th>");
        sb.append("<th>Serial Number</th>");
        sb.append("<th>Component Name</th>");
        sb.append("<th>Fault Timestamp</th>");
        sb.append("<th>Recovery Timestamp</th>");
        sb.append("<th>Duration(hour)</th>");
        sb.append("<th>Fault Description</th>");
        sb.append("</tr>");
        SimpleDateFormat ff = null;
        int rowCount = paraObj.getMaxCount();
        int count = 0;
        int total = 0;
        boolean isStop = false;
        for (int i = 0; i < listKeys.size(); i++) {
            String key1 = listKeys.get(i);
            ArrayList<EventDataHeathReport> listReport = mapReport.get(key1);
            listReport = EventReqHandler.sortByTimeStamp(listReport, false);
            for (int j = 0; j < listReport.size(); j++) {
                EventDataHeathReport one = listReport.get(j);
                // Skip acknowledged entities when so configured
                if (paraObj.getExcludeAcknowledged() == 1 && acknowledgedSet.contains(one.getEntityId()))
                    continue;
                if (!isStop && paraObj.getMaxCount() >= 0 && count >= rowCount) {
                    generateEmptyRow(sb, 8);
                    isStop = true;
                }
                if (isStop) {
                    total++;
                    continue;
                }
                total++;
                count++;
                long duration = one.getDuration();
                if (duration >= 0) {
                    long hour = 60 * 60 * 1000L;
                    boolean isMax = duration % hour != 0;
                    duration = duration / hour + (isMax ? 1 : 0);
                }
                sb.append("<tr class=\"uiReportTableDataTr\">");
                // Free-text fields are escaped before being placed inside td elements, so
                // characters such as < in a name or description show as text rather than markup.
                sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getAddress())) + "</td>");
                sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getEntityName())) + "</td>");
                sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getAssetTag())) + "</td>");
                sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getComponentName())) + "</td>");
                // Both timestamp cells are inserted as returned by getValueOrEmpty with the null
                // ff, with no escapeHtml call.
                sb.append("<td>" + ReportUtil.getValueOrEmpty(one.getUnhealthyBegin(), ff) + "</td>");
                sb.append("<td>" + ReportUtil.getValueOrEmpty(one.getUnhealthyEnd(), ff) + "</td>");
                sb.append("<td>" + ((duration > 0) ? duration : "N/A") + "</td>");
                sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getDesc())) + "</td>");
                sb.append("</tr>");
            }
        }
        sb.append("</tbody>");
        sb.append("</table>");
        sb.append("<div class=\"uiRowCountLine\">");
        sb.append("<span class=\"uiRowCount\">Row Count: " + count + "/" + total + "</span>");
        sb.append("</div>");
    }

    /**
     * Replaces the five characters &, <, >, " and ' with entity references and copies all other
     * characters unchanged. For example, a<b becomes a&lt;b. A null argument becomes the text
     * "null" through String.valueOf.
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
