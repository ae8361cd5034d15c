/*
 * Renders a capacity section of a report, showing space, weight or power figures, as either HTML
 * table markup or CSV text. The parameter methods list scope, entity type, capacity type, sort and
 * max count under localized labels. The output methods fetch entity data through getDatas, which
 * caches it in datas, so HTML and CSV generation on the same task share one fetch. Each output
 * writes a header whose last three columns depend on the capacity type, then one row per entity up
 * to maxCount, then a "Row Count: shown/total" line. A null or "power" capacity type selects
 * power, "space" selects space, and any other value selects weight.
 */
package com.intel.console.server.report.mgmt.task;

import com.intel.console.server.bean.report.ReportSection;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.ConsoleUtility;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.report.base.ReportUtil;
import com.intel.console.server.report.mgmt.bean.ReportEntityData;
import com.intel.console.server.report.mgmt.bean.ReportGroupUtilization;
import com.intel.dcm.api.constants.EntityType;

import java.util.Date;

public class ReportSectionTaskCapacity extends ReportSectionTaskBase {

    /**
     * Cache for getDatas; it stays null until the first fetch, and after that every output call
     * reuses the same array.
     */
    ReportEntityData[] datas = null;

    public ReportSectionTaskCapacity(ReportSection section, String reportDir,
                String fileNameHtml,Date date) {
        super(section, reportDir, fileNameHtml, date);
    }

    @Override
    public void generateParasRows(StringBuilder sb) {
        String template = this.section.getTemplate();
        // The scope row is written first so it heads the parameter list, ahead of entity type,
        // capacity type, sort and max count.
        generateParasRowsScope(sb);
        // entityType
        String key = ConsoleResource.getMessage("report_para_entityType"); 
        String value = ConsoleResource.getMessage(this.paraObj.getEntityType());
        sb.append("<tr class=\"uiReportTableDataTr\">");
        sb.append("<td class=\"uiTableHeadTd uiTableTd50\">"+ key + "</td>");
        sb.append("<td>" + value + "</td>");
        sb.append("</tr>");

        //capacityType
        key = ConsoleResource.getMessage("report_para_capacityType");
        value = this.paraObj.getCapacityType();
        // Builds a message key from the capacity type and lowercases it, e.g. "Space" becomes
        // "report_section_capacity_space"; a null type concatenates to
        // "report_section_capacity_null".
        String tmp = "report_section_capacity_" + value;
        tmp = tmp.toLowerCase();
        value = ConsoleResource.getMessage(tmp);
        sb.append("<tr class=\"uiReportTableDataTr\">");
        sb.append("<td class=\"uiTableHeadTd uiTableTd50\">"+ key + "</td>");
        sb.append("<td>" + value + "</td>");
        sb.append("</tr>");

        // sort
        key = ConsoleResource.getMessage("report_para_sort"); 
        // The sort text depends on both the section template and the parameters, which is why the
        // template is read at the top of the method.
        value = ReportUtil.getSortValue(template,this.paraObj);
        sb.append("<tr class=\"uiReportTableDataTr\">");
        sb.append("<td class=\"uiTableHeadTd uiTableTd50\">"+ key + "</td>");
        sb.append("<td>" + value + "</td>");
        sb.append("</tr>");

        //maxCount
        key = ConsoleResource.getMessage("report_para_maxCount"); 
        value = ReportUtil.getMaxCountValue(this.paraObj.getMaxCount());
        sb.append("<tr class=\"uiReportTableDataTr\">");
        sb.append("<td class=\"uiTableHeadTd uiTableTd50\">"+ key + "</td>");
        sb.append("<td>" + value + "</td>");
        sb.append("</tr>");
   }

   @Override
   public void generateParasRowsCsv(StringBuilder sb) {
        String template = this.section.getTemplate();
        generateParasRowsCsvScope(sb);
        // entityType
        String key = ConsoleResource.getMessage("report_para_entityType"); 
        String value = ConsoleResource.getMessage(this.paraObj.getEntityType());
        ReportUtil.appendCsvLineBreak1(sb);
        sb.append(ConsoleUtility.getCsvTxt(key));
        sb.append(",");
        sb.append(ConsoleUtility.getCsvTxt(value));

        //capacityType
        key = ConsoleResource.getMessage("report_para_capacityType");
        value = this.paraObj.getCapacityType();
        String tmp = "report_section_capacity_" + value;
        tmp = tmp.toLowerCase();
        value = ConsoleResource.getMessage(tmp);
        ReportUtil.appendCsvLineBreak1(sb);
        sb.append(ConsoleUtility.getCsvTxt(key));
        sb.append(",");
        sb.append(ConsoleUtility.getCsvTxt(value));

        // sort
        key = ConsoleResource.getMessage("report_para_sort");
        value = ReportUtil.getSortValue(template,this.paraObj);
        ReportUtil.appendCsvLineBreak1(sb);
        sb.append(ConsoleUtility.getCsvTxt(key));
        sb.append(",");
        sb.append(ConsoleUtility.getCsvTxt(value));

        //maxCount
        key = ConsoleResource.getMessage("report_para_maxCount"); 
        value = ReportUtil.getMaxCountValue(this.paraObj.getMaxCount());
        ReportUtil.appendCsvLineBreak1(sb);
        sb.append(ConsoleUtility.getCsvTxt(key));
        sb.append(",");
        sb.append(ConsoleUtility.getCsvTxt(value));
   }


    /**
     * Replaces &, <, >, double quote and single quote with entity references; generateOutput uses
     * it for the text cells (name, level, path) of each data row.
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

    public ReportEntityData[] getDatas() throws ConsoleStubException, ConsoleDbException {
        // Only null triggers a fetch, so an empty array returned once is also cached and reused.
        if (this.datas != null) return this.datas;
        // The entity type string from the parameters is mapped to an EntityType before querying; a
        // ConsoleStubException or ConsoleDbException from the fetch propagates to the caller.
        EntityType type = ReportDataUtil.getEntityType(this.paraObj.getEntityType());
        ReportEntityData[] datas = ReportDataUtil.getEntityDataForCapacity(type, section, this.paraObj);
        this.datas = datas;
        return this.datas;
    }

    @Override
    public void generateOutputCsv(StringBuilder sb) throws Exception {
        String capacityType = this.paraObj.getCapacityType();

        //capacity data
        ReportEntityData[] datas = getDatas();
        String weightUnit = ReportDataUtil.getWeightUnit();

        // The header row gets its own line, with three fixed columns followed by three capacity
        // columns, six in total.
        ReportUtil.appendCsvLineBreak1(sb);
        sb.append("Entity Name,");
        sb.append("Hierarchy Level,");
        sb.append("Path,");

        //capacity columns
        if (capacityType != null && ! capacityType.equalsIgnoreCase("power")) {
            if (capacityType.equalsIgnoreCase("space") ) {
                sb.append("Space Capacity (U),");
                sb.append("Space Used (U),");
                sb.append("Space Utilization (%)");
            } else {
                sb.append("Weight Capacity (" + weightUnit + "),");
                sb.append("Weight Used (" + weightUnit + "),");
                sb.append("Weight Utilization (%)");
            }
        } else {
            sb.append("Power Capacity (kW),");
            sb.append("Power Used (kW),");
            sb.append("Power Utilization (%)");
        }

        //fill data
        int rowCount = this.paraObj.getMaxCount();
        int count = 0;

        for(ReportEntityData one: datas) {
          if (this.paraObj.getMaxCount() >= 0 && count >= rowCount ) {
              // Six placeholder cells match the six columns; if the entities run out before the
              // limit is reached, no placeholder is written.
              generateEmptyRowCsv(sb, 6);
              break;
          }
          count++;
          ReportGroupUtilization groupData = one.getCapacityData();

          String Capacity;
          String Used;
          String Utilization;
          if( capacityType != null && ! capacityType.equalsIgnoreCase("power")){
              if (capacityType.equalsIgnoreCase("space") ) {
                  double ddCapacity = groupData.getSpaceCapacity();
                  double ddUsed = groupData.getSpaceUsed();
                  // Negative values are shown as "N/A", and the rest are formatted to two
                  // decimals, e.g. 42 becomes "42.00".
                  Capacity = ddCapacity >= 0 ? String.format("%1.2f",ddCapacity) : "N/A";
                  Used = ddUsed >= 0 ? String.format("%1.2f",ddUsed) : "N/A";
                  // Utilization is held as a fraction and scaled by 100, e.g. 0.4567 becomes
                  // "45.67%".
                  Utilization = groupData.getSpaceUtilization() >= 0 ? String.format("%1.2f",groupData.getSpaceUtilization()*100)  + "%" : "N/A";
              } else {
                  double ddCapacity = groupData.getWeightCapacity();
                  double ddUsed = groupData.getWeightUsed();
                  Capacity = ddCapacity >= 0 ? String.format("%1.2f",ddCapacity) : "N/A";
                  Used = ddUsed >= 0 ? String.format("%1.2f",ddUsed) : "N/A";
                  Utilization = groupData.getWeightUtilization() >= 0 ? String.format("%1.2f",groupData.getWeightUtilization()*100) + "%" : "N/A";
              }
          } else {
              // Power figures are divided by 1000 to match the kW header, e.g. 2500 becomes
              // "2.50"; the N/A test runs after the division, and the sign is unchanged by it.
              double ddCapacity = groupData.getPowerCapacity()/1000.0;
              double ddUsed = groupData.getPowerUsed()/1000.0;
              Capacity = ddCapacity >= 0 ? String.format("%1.2f",ddCapacity) : "N/A";
              Used = ddUsed >= 0 ? String.format("%1.2f",ddUsed) : "N/A";
              Utilization = groupData.getPowerUtilization() >= 0 ? String.format("%1.2f",groupData.getPowerUtilization()*100) + "%" : "N/A";
          }

          ReportUtil.appendCsvLineBreak1(sb);
          // The entity type fills the "Hierarchy Level" column and the location fills "Path",
          // matching the header order.
          sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one.getEntityName())) + "," );
          sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one.getEntityType())) + "," );
          sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one.getLocation())) + "," );
          sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(Capacity)) + "," );
          sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(Used)) + "," );
          sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(Utilization)) );
        }
        // The total counts every fetched entity, not just the rows written, so truncation shows up
        // as count being less than total.
        int total = datas.length;
        ReportUtil.appendCsvLineBreak1(sb);
        sb.append("Row Count: " + count + "/" + total);
    }

    @Override
    public void generateOutput(StringBuilder sb) throws Exception {
        String capacityType = this.paraObj.getCapacityType();

        //capacity data
        ReportEntityData[] datas = getDatas();
        String weightUnit = ReportDataUtil.getWeightUnit();

        sb.append("<table class=\"uiReportTable\">");
        sb.append("<tbody>");

        sb.append("<tr class=\"uiReportTableHeadTr\">");
        sb.append("<th>Entity Name</th>");
        sb.append("<th>Hierarchy Level</th>");
        sb.append("<th>Path</th>");

        //capacity columns
        if (capacityType != null && ! capacityType.equalsIgnoreCase("power")) {
            if (capacityType.equalsIgnoreCase("space") ) {
                sb.append("<th>Space Capacity (U)</th>");
                sb.append("<th>Space Used (U)</th>");
                sb.append("<th>Space Utilization (%)</th>");
            } else {
                sb.append("<th>Weight Capacity (" + weightUnit + ")</th>");
                sb.append("<th>Weight Used (" + weightUnit + ")</th>");
                sb.append("<th>Weight Utilization (%)</th>");
            }
        } else {
            sb.append("<th>Power Capacity (kW)</th>");
            sb.append("<th>Power Used (kW)</th>");
            sb.append("<th>Power Utilization (%)</th>");
        }
        sb.append("</tr>");

        //fill data
        int rowCount = this.paraObj.getMaxCount();
        int count = 0;

        for(ReportEntityData one: datas) {
          if (this.paraObj.getMaxCount() >= 0 && count >= rowCount ) {
              // A placeholder row of six "..." cells closes the table when the limit cuts the list
              // short.
              generateEmptyRow(sb, 6);
              break;
          }
          count++;
          ReportGroupUtilization groupData = one.getCapacityData();

          String Capacity;
          String Used;
          String Utilization;
          if( capacityType != null && ! capacityType.equalsIgnoreCase("power")){
              if (capacityType.equalsIgnoreCase("space") ) {
                  double ddCapacity = groupData.getSpaceCapacity();
                  double ddUsed = groupData.getSpaceUsed();
                  Capacity = ddCapacity >= 0 ? String.format("%1.2f",ddCapacity) : "N/A";
                  Used = ddUsed >= 0 ? String.format("%1.2f",ddUsed) : "N/A";
                  Utilization = groupData.getSpaceUtilization() >= 0 ? String.format("%1.2f",groupData.getSpaceUtilization()*100)  + "%" : "N/A";
              } else {
                  double ddCapacity = groupData.getWeightCapacity();
                  double ddUsed = groupData.getWeightUsed();
                  Capacity = ddCapacity >= 0 ? String.format("%1.2f",ddCapacity) : "N/A";
                  Used = ddUsed >= 0 ? String.format("%1.2f",ddUsed) : "N/A";
                  Utilization = groupData.getWeightUtilization() >= 0 ? String.format("%1.2f",groupData.getWeightUtilization()*100) + "%" : "N/A";
              }
          } else {
              double ddCapacity = groupData.getPowerCapacity()/1000.0;
              double ddUsed = groupData.getPowerUsed()/1000.0;
              Capacity = ddCapacity >= 0 ? String.format("%1.2f",ddCapacity) : "N/A";
              Used = ddUsed >= 0 ? String.format("%1.2f",ddUsed) : "N/A";
              Utilization = groupData.getPowerUtilization() >= 0 ? String.format("%1.2f",groupData.getPowerUtilization()*100) + "%" : "N/A";
          }

          sb.append("<tr class=\"uiReportTableDataTr\">");
          // Free-text fields are HTML-escaped, while the capacity cells hold only the formatted
          // numbers or "N/A" produced above.
          sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getEntityName()))+ "</td>");
          sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getEntityType()))+ "</td>");
          sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getLocation()))+ "</td>");
          sb.append("<td>" + ReportUtil.getValueOrEmpty(Capacity)+ "</td>");
          sb.append("<td>" + ReportUtil.getValueOrEmpty(Used)+ "</td>");
          sb.append("<td>" + ReportUtil.getValueOrEmpty(Utilization)+ "</td>");
          sb.append("</tr>");
        }
        sb.append("</tbody>");
        sb.append("</table>");
        int total = datas.length;
        // The row count sits in a div after the closing table tag, with the same shown/total
        // figures as the CSV footer.
        sb.append("<div class=\"uiRowCountLine\">");
        sb.append("<span class=\"uiRowCount\">Row Count: " + count + "/" + total+"</span>");
        sb.append("</div>");
    }
}
