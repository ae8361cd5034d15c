/*
 * Renders the carbon emission section of a report into a caller-supplied StringBuilder, either as
 * HTML table markup or as CSV lines. The parameter methods echo the report settings: time range,
 * entity type, sort and row limit. The output methods fetch entity rows once and choose a device
 * layout or a group layout from the entity type. They write at most the configured number of rows,
 * then a "Row Count: shown/total" line. The rows, the display unit and the weight-unit setting are
 * cached in fields on first use. The unit is computed from the same cached rows the tables print,
 * so the header unit matches the values.
 */
package com.intel.console.server.report.mgmt.task;

import com.intel.console.server.bean.report.ReportSection;
import com.intel.console.server.dataAccess.DataAccessUtil;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.ConsoleUtility;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.report.base.ReportUtil;
import com.intel.console.server.report.mgmt.bean.ReportEntityData;
import com.intel.dcm.api.constants.EntityType;

import java.util.ArrayList;
import java.util.Date;

/**
 * Relies on the base class for section, paraObj, the scope parameter rows and the filler-row
 * helpers used below.
 */
public class ReportSectionTaskCarbonEmission extends ReportSectionTaskBase {

	/**
	 * Cached entity rows; null means not loaded yet, and once set they are reused for the life of
	 * this task instance.
	 */
	ReportEntityData[] datas = null;
	/**
	 * Cached display unit, derived from the rows that will actually be shown.
	 */
	String unit = null;
	/**
	 * Cached weight-unit setting read from data access, passed to every value conversion.
	 */
	String weightUnitConf = null;
	
	public ReportSectionTaskCarbonEmission(ReportSection section, String reportDir,
			String fileNameHtml, Date date) {
		super(section, reportDir, fileNameHtml, date);
	}
	
	/**
	 * Appends the HTML parameter table: the scope rows first, then four two-cell rows whose labels
	 * come from the resource bundle.
	 */
	public void generateParasRows(StringBuilder sb) {
		
		String template = section.getTemplate();
		
		generateParasRowsScope(sb);
		
		String key = ConsoleResource.getMessage("report_para_timeRange");
		String value = ConsoleResource.getMessage(paraObj.getTimeRange());
		
		sb.append("<tr class=\"uiReportTableDataTr\">");
		sb.append("<td class=\"uiTableHeadTd uiTableTd50\">" + key + "</td>");
		sb.append("<td>" + value + "</td>");
		sb.append("</tr>");
		
		key = ConsoleResource.getMessage("report_para_entityType");
		value = ConsoleResource.getMessage(paraObj.getEntityType());
		
		sb.append("<tr class=\"uiReportTableDataTr\">");
		sb.append("<td class=\"uiTableHeadTd uiTableTd50\">" + key + "</td>");
		sb.append("<td>" + value + "</td>");
		sb.append("</tr>");
		
		key = ConsoleResource.getMessage("report_para_sort");
		// The displayed sort text depends on both the section template and the parameters, so the
		// template is read up front.
		value = ReportUtil.getSortValue(template, paraObj);
		
		sb.append("<tr class=\"uiReportTableDataTr\">");
		sb.append("<td class=\"uiTableHeadTd uiTableTd50\">" + key + "</td>");
		sb.append("<td>" + value + "</td>");
		sb.append("</tr>");
		
		key = ConsoleResource.getMessage("report_para_maxCount");
		value = ReportUtil.getMaxCountValue(paraObj.getMaxCount());
		
		sb.append("<tr class=\"uiReportTableDataTr\">");
		sb.append("<td class=\"uiTableHeadTd uiTableTd50\">" +  key + "</td>");
		sb.append("<td>" + value + "</td>");
		sb.append("</tr>");
	}
	
	
	/**
	 * CSV counterpart of generateParasRows; each pair starts with a line break and both cells go
	 * through getCsvTxt for CSV quoting.
	 */
	public void generateParasRowsCsv(StringBuilder sb) {
		
		String template = section.getTemplate();
		
		generateParasRowsCsvScope(sb);
		
		String key = ConsoleResource.getMessage("report_para_timeRange");
		String value = ConsoleResource.getMessage(paraObj.getTimeRange());
		
		ReportUtil.appendCsvLineBreak1(sb);
		sb.append(ConsoleUtility.getCsvTxt(key));
		sb.append(",");
		sb.append(ConsoleUtility.getCsvTxt(value));

		key = ConsoleResource.getMessage("report_para_entityType");
		value = ConsoleResource.getMessage(paraObj.getEntityType());

		ReportUtil.appendCsvLineBreak1(sb);
		sb.append(ConsoleUtility.getCsvTxt(key));
		sb.append(",");
		sb.append(ConsoleUtility.getCsvTxt(value));
		
		key = ConsoleResource.getMessage("report_para_sort");
		value = ReportUtil.getSortValue(template, paraObj);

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
	 * Lazy loader; only a null field triggers a fetch, so an empty result array is cached too,
	 * while a thrown exception leaves the field null and the next call retries.
	 */
	public ReportEntityData[] getDatas() throws ConsoleStubException, ConsoleDbException, ConsoleSecurityException {
		if(this.datas != null) {
			return this.datas;
		}
		
		// The entity type string from the parameters is mapped to an EntityType before rows are
		// fetched as averages for this section.
		EntityType type =ReportDataUtil.getEntityType(paraObj.getEntityType());
		ReportEntityData[] datas = ReportDataUtil.getEntityDataByAvg(type, section, paraObj);
		this.datas = datas;
		
		return this.datas;
	}
	
	/**
	 * Depends on getDatas, so calling it first also loads and caches the rows.
	 */
	public String getDataUnit() throws ConsoleStubException, ConsoleDbException, ConsoleSecurityException {
		if(unit != null) {
			return unit;
		}
		unit = getDataUnit(getDatas());
		
		return unit;
	}
	
	public String getWeightUnitConf() throws ConsoleStubException, ConsoleDbException {
		if(weightUnitConf != null) {
			return weightUnitConf;
		}
		weightUnitConf = DataAccessUtil.getWeightUnitConf();
		
		return weightUnitConf;
	}
	
	/**
	 * Collects the values of the rows that the tables will print, using the same limit rule, so
	 * the unit is chosen only from visible values; e.g. maxCount 3 with 10 rows passes the first
	 * three values.
	 */
	private String getDataUnit(ReportEntityData[] datas) {
		
		ArrayList<Long> values = new ArrayList<>();
		
		int rowCount = paraObj.getMaxCount();
		int count = 0;
		for(ReportEntityData one : datas) {
			// A negative maxCount disables the limit; the check runs before counting, so maxCount
			// 0 yields an empty array.
			if(paraObj.getMaxCount() >= 0 && count >= rowCount) {
				break;
			}
			
			count++;
			long value = one.getValue64();
			
			values.add(value);
		}
		
		// Unboxes into a primitive array, the form getCarbonEmissionUnit takes.
		long[] valuesLong = new long[values.size()];
		for(int i=0; i<values.size();i++) {
			valuesLong[i] = values.get(i);
		}
		
		String unit= ReportUtil.getCarbonEmissionUnit(valuesLong);
		return unit;
	}
	
	/**
	 * EntityType.NODE gets the per-device layout; every other entity type falls to the group
	 * layout.
	 */
	public void generateOutputCsv(StringBuilder sb) throws Exception {

		EntityType type = ReportDataUtil.getEntityType(paraObj.getEntityType());
		
		ReportEntityData[] datas = getDatas();
		
		if(type == EntityType.NODE) {
			generateOutputForDeviceCsv(sb, datas);
		}
		else {
			generateOutputForGroupCsv(sb, datas);
		}
	}
	
	public void generateOutputForGroupCsv(StringBuilder sb, ReportEntityData[] datas) throws Exception {

		// The CUE column appears for datacenter and room levels, the renewable energy column only
		// for datacenters.
		boolean isShowCUE = paraObj.getEntityType().equals("hierarchy_datacenter") || paraObj.getEntityType().equals("hierarchy_room");
		boolean isShowRenewableEnergy = paraObj.getEntityType().equals("hierarchy_datacenter");
		
		String unit = getDataUnit();
		String weightUnitConf = getWeightUnitConf();

		ReportUtil.appendCsvLineBreak1(sb);
		
		sb.append("Entity Name,");
		sb.append("Hierarchy Level,");
		sb.append("Path,");
		sb.append("Carbon Emission (" + unit + ")");
		
		// emptyCount tracks the number of columns so a filler row spans the whole header: 4 base
		// columns plus up to 2 optional ones.
		int emptyCount = 4;
		if(isShowCUE) {
			sb.append(",Carbon Usage Effectiveness");
			emptyCount++;
		}
		
		if(isShowRenewableEnergy) {
			sb.append(",Renewable Energy");
			emptyCount++;
		}
		
		int rowCount = paraObj.getMaxCount();
		int count = 0;
		for(ReportEntityData one : datas) {
			// When the limit is hit with rows still left, one filler row is written and the loop
			// stops; with exactly maxCount rows the loop ends on its own and no filler is written.
			// E.g. maxCount 2 with 5 rows gives 2 data rows, one filler and "Row Count: 2/5".
			if(paraObj.getMaxCount() >= 0 && count >= rowCount) {
				generateEmptyRowCsv(sb, emptyCount);
				break;
			}
			
			count++;
			
			long value = one.getValue64();
			// Stored values are grams ("g") and are converted to the chosen unit using the
			// weight-unit setting.
			String valueStr = ReportUtil.getValueOrEmptyForCarbonEmmision(value, "g", unit, weightUnitConf);
			
			ReportUtil.appendCsvLineBreak1(sb);
			
			sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one.getEntityName())));
			sb.append(",");
			sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one.getEntityType())));
			sb.append(",");
			sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one.getLocation())));
			sb.append(",");
			sb.append(ConsoleUtility.getCsvTxt(valueStr));
			
			if(isShowCUE) {
				sb.append(",");
				sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrNA(one.getCue())));
			}
			
			if(isShowRenewableEnergy) {
				sb.append(",");
				// The ratio is written as returned, without the ×100 scaling the HTML table
				// applies.
				sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrNA(one.getRenewableEnergyRatio())));
			}
		}
		
		// total counts every fetched row, while count counts only the rows printed.
		int total = datas.length;
		ReportUtil.appendCsvLineBreak1(sb);
		sb.append("Row Count: " + count + "/" + total);
	}

	/**
	 * Same limit and filler logic as the group CSV, but with a fixed set of six device columns.
	 */
	public void generateOutputForDeviceCsv(StringBuilder sb, ReportEntityData[] datas) throws Exception {

		String unit = getDataUnit();
		String weightUnitConf = getWeightUnitConf();

		ReportUtil.appendCsvLineBreak1(sb);
		
		sb.append("Device Name,");
		sb.append("Device Type,");
		sb.append("Address,");
		sb.append("Path,");
		sb.append("Model,");
		sb.append("Carbon Emission (" + unit + ")");

		int rowCount = paraObj.getMaxCount();
		int count = 0;
		for(ReportEntityData one : datas) {
			if(paraObj.getMaxCount() >= 0 && count >= rowCount) {
				// 6 matches the six device header columns.
				generateEmptyRowCsv(sb, 6);
				break;
			}
			
			count++;
			
			long value = one.getValue64();
			String valueStr = ReportUtil.getValueOrEmptyForCarbonEmmision(value, "g", unit, weightUnitConf);
			
			ReportUtil.appendCsvLineBreak1(sb);
			
			sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one.getEntityName())));
			sb.append(",");
			sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one.getEntityType())));
			sb.append(",");
			sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one.getAddress())));
			sb.append(",");
			sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one.getLocation())));
			sb.append(",");
			sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one.getModel())));
			sb.append(",");
			sb.append(ConsoleUtility.getCsvTxt(valueStr));
		}
		
		int total = datas.length;
		ReportUtil.appendCsvLineBreak1(sb);
		sb.append("Row Count: " + count + "/" + total);
		
	}
	
	
	/**
	 * HTML counterpart of generateOutputCsv, using the same NODE versus group dispatch.
	 */
	public void generateOutput(StringBuilder sb) throws Exception {

		EntityType type = ReportDataUtil.getEntityType(paraObj.getEntityType());
		
		ReportEntityData[] datas = getDatas();
		
		if(type == EntityType.NODE) {
			generateOutputForDevice(sb, datas);
		}
		else {
			generateOutputForGroup(sb, datas);
		}
	}
	
	/**
	 * Writes an HTML table whose optional columns follow the same entity-type rules as the group
	 * CSV.
	 */
	public void generateOutputForGroup(StringBuilder sb, ReportEntityData[] datas) throws Exception {

		boolean isShowCUE = paraObj.getEntityType().equals("hierarchy_datacenter") || paraObj.getEntityType().equals("hierarchy_room");
		boolean isShowRenewableEnergy = paraObj.getEntityType().equals("hierarchy_datacenter");

		sb.append("<table class=\"uiReportTable\">");
		sb.append("<tbody>");

		// Both values are resolved before the header, because the emission column title embeds the
		// unit.
		String unit = getDataUnit();
		String weightUnitConf = getWeightUnitConf();

		sb.append("<tr class=\"uiReportTableHeadTr\">");

		sb.append("<th>Entity Name</th>");
		sb.append("<th>Hierarchy Level</th>");
		sb.append("<th>Path</th>");
		sb.append("<th>Carbon Emission (" + unit + ")</th>");
		
		int emptyCount = 4;
		if(isShowCUE) {
			sb.append("<th>Carbon Usage Effectiveness</th>");
			emptyCount++;
		}
		
		if(isShowRenewableEnergy) {
			sb.append("<th>Renewable Energy</th>");
			emptyCount++;
		}
		
		sb.append("</tr>");
		
		int rowCount = paraObj.getMaxCount();
		int count = 0;
		for(ReportEntityData one : datas) {
			if(paraObj.getMaxCount() >= 0 && count >= rowCount) {
				generateEmptyRow(sb, emptyCount);
				break;
			}
			
			count++;
			
			long value = one.getValue64();

			String valueStr = ReportUtil.getValueOrEmptyForCarbonEmmision(value, "g", unit, weightUnitConf);
			
			sb.append("<tr class=\"uiReportTableDataTr\">");

			// Text fields are escaped before being embedded in markup; escapeHtml passes null
			// through, so getValueOrEmpty still sees the missing value.
			sb.append("<td>" + ReportUtil.getValueOrEmpty(escapeHtml(one.getEntityName()))  + "</td>");
			sb.append("<td>" + ReportUtil.getValueOrEmpty(escapeHtml(one.getEntityType()))  + "</td>");
			sb.append("<td>" + ReportUtil.getValueOrEmpty(escapeHtml(one.getLocation()))  + "</td>");
			sb.append("<td>" +  valueStr + "</td>");
			
			if(isShowCUE) {
				sb.append("<td>" +  ReportUtil.getValueOrNA(one.getCue()) + "</td>");
			}
			
			if(isShowRenewableEnergy) {
				// The ratio is scaled to a percentage before formatting, e.g. 0.25 becomes 25.0.
				sb.append("<td>" + ReportUtil.getValueOrNAForPercentage(one.getRenewableEnergyRatio() * 100.0) + "</td>");
			}
			
			sb.append("</tr>");
			
		}

		
		sb.append("</tbody>");
		sb.append("</table>");
		
		// The count line sits after the closing table tag, so it renders outside the table.
		int total = datas.length;
		sb.append("<div class=\"uiRowCountLine\">");
		sb.append("<span class=\"uiRowCount\">Row Count: " + count + "/" + total + "</span>");
		sb.append("</div>");
	}

	/**
	 * HTML per-device table with six columns, in the same order as the device CSV.
	 */
	public void generateOutputForDevice(StringBuilder sb, ReportEntityData[] datas) throws Exception {

		sb.append("<table class=\"uiReportTable\">");
		sb.append("<tbody>");

		String unit = getDataUnit();
		String weightUnitConf = getWeightUnitConf();

		sb.append("<tr class=\"uiReportTableHeadTr\">");

		sb.append("<th>Device Name</th>");
		sb.append("<th>Device Type</th>");
		sb.append("<th>Address</th>");
		sb.append("<th>Path</th>");
		sb.append("<th>Model</th>");
		sb.append("<th>Carbon Emission (" + unit + ")</th>");
		
		sb.append("</tr>");
		
		int rowCount = paraObj.getMaxCount();
		int count = 0;
		for(ReportEntityData one : datas) {
			if(paraObj.getMaxCount() >= 0 && count >= rowCount) {
				// The filler spans the six device columns.
				generateEmptyRow(sb, 6);
				break;
			}
			
			count++;
			
			long value = one.getValue64();

			String valueStr = ReportUtil.getValueOrEmptyForCarbonEmmision(value, "g", unit, weightUnitConf);
			
			sb.append("<tr class=\"uiReportTableDataTr\">");

			sb.append("<td>" + ReportUtil.getValueOrEmpty(escapeHtml(one.getEntityName()))  + "</td>");
			sb.append("<td>" + ReportUtil.getValueOrEmpty(escapeHtml(one.getEntityType()))  + "</td>");
			sb.append("<td>" + ReportUtil.getValueOrEmpty(escapeHtml(one.getAddress()))  + "</td>");
			sb.append("<td>" + ReportUtil.getValueOrEmpty(escapeHtml(one.getLocation()))  + "</td>");
			sb.append("<td>" + ReportUtil.getValueOrEmpty(escapeHtml(one.getModel()))  + "</td>");
			sb.append("<td>" +  valueStr + "</td>");
			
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
	 * Replaces &, <, >, double quote and single quote with entities and copies every other
	 * character unchanged; e.g. "a<b" becomes "a&lt;b". The initial capacity is the input length,
	 * and the builder grows when entities lengthen the text.
	 */
	private static String escapeHtml(String text) {
		if(text == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(text.length());
		for(int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch(c) {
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
