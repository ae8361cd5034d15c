/*
 * Builds the latest inlet-temperature section of a report in two forms, HTML and CSV. The
 * parameter rows list the entity type, sort and row limit after the scope rows written by the base
 * class. Both output paths fetch the latest entity data. They use a device layout for
 * EntityType.NODE and a group layout for every other type. Each layout writes a heading row, at
 * most maxCount data rows and a "Row Count: shown/total" line. Only getDatas, which the CSV path
 * calls, reads or fills the datas cache; the HTML path fetches again on every call.
 */
package com.intel.console.server.report.mgmt.task;

import com.intel.console.server.bean.report.ReportSection;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.ConsoleUtility;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.report.base.ReportUtil;
import com.intel.console.server.report.mgmt.bean.ReportEntityData;
import com.intel.dcm.api.constants.EntityType;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ReportSectionTaskLatestTemperature extends ReportSectionTaskBase {

	/**
	 * Stays null until getDatas gets a non-null array from the fetch. Only getDatas reads or
	 * writes it.
	 */
	ReportEntityData[] datas = null;

	public ReportSectionTaskLatestTemperature(ReportSection section,
			String reportDir, String fileNameHtml, Date nowUtc) {
		super(section, reportDir, fileNameHtml, nowUtc);
	}

	@Override
	public void generateParasRows(StringBuilder sb) {
		// ReportUtil.getSortValue takes the template together with paraObj to build the sort text,
		// so the template is read once up front.
		String template = section.getTemplate();
		// The scope rows are appended first, so the entity type, sort and row-limit rows below
		// follow them in order.
		generateParasRowsScope(sb);

		String caption, value;

		// 2. entityType
		caption = ConsoleResource.getMessage("report_para_entityType");
		// The entity type code is passed to ConsoleResource as a message key, so the displayed
		// text is whatever that key resolves to.
		value = ConsoleResource.getMessage(paraObj.getEntityType());
		sb.append("<tr class=\"uiReportTableDataTr\">");
		sb.append("<td class=\"uiTableHeadTd uiTableTd50\">" + caption
				+ "</td>");
		sb.append("<td>" + value + "</td>");
		sb.append("</tr>");
		// 3. sort
		caption = ConsoleResource.getMessage("report_para_sort");
		value = ReportUtil.getSortValue(template, paraObj);
		sb.append("<tr class=\"uiReportTableDataTr\">");
		sb.append("<td class=\"uiTableHeadTd uiTableTd50\">" + caption
				+ "</td>");
		sb.append("<td>" + value + "</td>");
		sb.append("</tr>");
		// 4. maxCount
		caption = ConsoleResource.getMessage("report_para_maxCount");
		// The same maxCount that is shown here also caps the data rows in all four output layouts.
		value = ReportUtil.getMaxCountValue(paraObj.getMaxCount());
		sb.append("<tr class=\"uiReportTableDataTr\">");
		sb.append("<td class=\"uiTableHeadTd uiTableTd50\">" + caption
				+ "</td>");
		sb.append("<td>" + value + "</td>");
		sb.append("</tr>");
	}

	@Override
	public void generateParasRowsCsv(StringBuilder sb) {
		String template = section.getTemplate();
		// Writes the same three parameters as the HTML rows, each as a caption and value pair.
		// Both fields go through getCsvTxt and are joined by a bare comma.
		generateParasRowsCsvScope(sb);

		String caption, value;

		// 2. entityType
		caption = ConsoleResource.getMessage("report_para_entityType");
		value = ConsoleResource.getMessage(paraObj.getEntityType());
		// Each pair is preceded by appendCsvLineBreak1, so the pairs never run onto the scope
		// lines or onto each other.
		ReportUtil.appendCsvLineBreak1(sb);
		sb.append(ConsoleUtility.getCsvTxt(caption));
		sb.append(",");
		sb.append(ConsoleUtility.getCsvTxt(value));
		// 3. sort
		caption = ConsoleResource.getMessage("report_para_sort");
		value = ReportUtil.getSortValue(template, paraObj);
		ReportUtil.appendCsvLineBreak1(sb);
		sb.append(ConsoleUtility.getCsvTxt(caption));
		sb.append(",");
		sb.append(ConsoleUtility.getCsvTxt(value));
		// 4. maxCount
		caption = ConsoleResource.getMessage("report_para_maxCount");
		value = ReportUtil.getMaxCountValue(paraObj.getMaxCount());
		ReportUtil.appendCsvLineBreak1(sb);
		sb.append(ConsoleUtility.getCsvTxt(caption));
		sb.append(",");
		sb.append(ConsoleUtility.getCsvTxt(value));
	}

	public ReportEntityData[] getDatas() throws ConsoleStubException,
			ConsoleDbException {
		// Any non-null array counts as cached, an empty one included. A null result is never kept,
		// so the next call fetches again.
		if (datas != null) {
			return datas;
		}

		// The stored entity type string is mapped to the EntityType enum, which
		// getEntityDataByLatest takes.
		EntityType entityType = ReportDataUtil.getEntityType(paraObj
				.getEntityType());
		// This local variable shadows the field. The assignment below is what actually fills the
		// cache.
		ReportEntityData[] datas = ReportDataUtil.getEntityDataByLatest(
				entityType, section, paraObj);
		this.datas = datas;

		return this.datas;
	}

	@Override
	public void generateOutputCsv(StringBuilder sb) throws Exception {
		EntityType entityType = ReportDataUtil.getEntityType(paraObj
				.getEntityType());
		// Goes through getDatas, so repeated CSV exports on the same task reuse the first fetch.
		ReportEntityData[] datas = getDatas();

		// NODE selects the seven-column device layout. Every other value, including a null
		// mapping, takes the five-column group layout.
		if (entityType == EntityType.NODE) {
			generateOutputForDeviceCsv(sb, datas);
		} else {
			generateOutputForGroupCsv(sb, datas);
		}
	}

	public void generateOutputForGroupCsv(StringBuilder sb,
			ReportEntityData[] datas) throws Exception {
		// headings
		ReportUtil.appendCsvLineBreak1(sb);
		sb.append("Entity Name" + ",");
		sb.append("Hierarchy Level" + ",");
		sb.append("Path" + ",");
		sb.append("Average Inlet Temperature ("
				+ ReportUtil.getUnit(section.getTemplate()) + ")" + ",");
		sb.append("Time" + ",");
		// A new formatter is made per call, so no SimpleDateFormat instance is shared between
		// calls. The class is not thread-safe.
		SimpleDateFormat ff = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		// rows
		int rowCount = paraObj.getMaxCount();
		// count is how many data rows have been written. The limit check below applies only when
		// maxCount >= 0, so a negative maxCount writes every entry.
		int count = 0;

		for (ReportEntityData one : datas) {
			// Example: with maxCount 3 and 5 entries, entries 1 to 3 are written, the fourth pass
			// adds an empty row and stops, and the footer reads 3/5. If the entries do not exceed
			// the limit, the loop ends on its own with no empty row. A maxCount of 0 writes only
			// the empty row.
			if ((paraObj.getMaxCount() >= 0) && (count >= rowCount)) {
				// Five matches the number of heading columns above.
				generateEmptyRowCsv(sb, 5);
				break;
			}

			count += 1;

			// The temperature cell comes from ReportDataUtil.getThermalValue applied to the whole
			// record.
			long value = ReportDataUtil.getThermalValue(one);
			ReportUtil.appendCsvLineBreak1(sb);
			// Every cell passes through getValueOrEmpty and then getCsvTxt. A comma follows each
			// cell except the time cell, which closes the line.
			sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one
					.getEntityName())) + ",");
			sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one
					.getEntityType())) + ",");
			sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one
					.getLocation())) + ",");
			sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(value))
					+ ",");
			sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(
					one.getTime(), ff)));
		}

		// total counts every fetched entry, so the footer shows how many entries got past the
		// limit.
		int total = datas.length;
		// set row count
		ReportUtil.appendCsvLineBreak1(sb);
		sb.append("Row Count: " + count + "/" + total);
	}

	public void generateOutputForDeviceCsv(StringBuilder sb,
			ReportEntityData[] datas) throws Exception {
		// headings
		ReportUtil.appendCsvLineBreak1(sb);
		sb.append("Device Name" + ",");
		sb.append("Device Type" + ",");
		sb.append("Address" + ",");
		sb.append("Path" + ",");
		sb.append("Model" + ",");
		sb.append("Average Inlet Temperature ("
				+ ReportUtil.getUnit(section.getTemplate()) + ")" + ",");
		sb.append("Time" + ",");
		// A new formatter is made per call, as in the group layout.
		SimpleDateFormat ff = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		// rows
		int rowCount = paraObj.getMaxCount();
		int count = 0; // row count included in this report;

		for (ReportEntityData one : datas) {
			// Same cut-off rule as the group layout. A negative maxCount means no limit.
			if ((paraObj.getMaxCount() >= 0) && (count >= rowCount)) {
				// Seven matches the device heading columns.
				generateEmptyRowCsv(sb, 7);
				break;
			}
			count += 1;

			long value = ReportDataUtil.getThermalValue(one);
			ReportUtil.appendCsvLineBreak1(sb);
			sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one
					.getEntityName())) + ",");
			sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one
					.getEntityType())) + ",");
			// Address and Model are the two columns that only the device layout has.
			sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one
					.getAddress())) + ",");
			sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one
					.getLocation())) + ",");
			sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one
					.getModel())) + ",");
			sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(value))
					+ ",");
			sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(
					one.getTime(), ff)));
		}

		int total = datas.length;
		// set row count
		ReportUtil.appendCsvLineBreak1(sb);
		sb.append("Row Count: " + count + "/" + total);
	}

	@Override
	public void generateOutput(StringBuilder sb) throws Exception {

		// Fetches directly through getEntityDataByLatest rather than getDatas. Each HTML call
		// therefore queries again, and the datas cache is neither read nor filled here.
		EntityType entityType = ReportDataUtil.getEntityType(paraObj
				.getEntityType());
		ReportEntityData[] datas = ReportDataUtil.getEntityDataByLatest(
				entityType, section, paraObj);

		// Same branch as the CSV path: NODE gets the device table and anything else gets the group
		// table.
		if (entityType == EntityType.NODE) {
			generateOutputForDevice(sb, datas);
		} else {
			generateOutputForGroup(sb, datas);
		}
	}

	public void generateOutputForGroup(StringBuilder sb,
			ReportEntityData[] datas) throws Exception {

		sb.append("<table class=\"uiReportTable\">");
		sb.append("<tbody>");
		// headings
		sb.append("<tr class=\"uiReportTableHeadTr\">");
		sb.append("<th>" + "Entity Name" + "</th>");
		sb.append("<th>" + "Hierarchy Level" + "</th>");
		sb.append("<th>" + "Path" + "</th>");
		sb.append("<th>" + "Average Inlet Temperature ("
				+ ReportUtil.getUnit(section.getTemplate()) + ")" + "</th>");
		sb.append("<th>" + "Time" + "</th>");
		sb.append("</tr>");
		// A new formatter is made per call, so no SimpleDateFormat instance is shared between
		// calls.
		SimpleDateFormat ff = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		// rows
		int rowCount = paraObj.getMaxCount();
		int count = 0; // row count included in this report;

		for (ReportEntityData one : datas) {
			if ((paraObj.getMaxCount() >= 0) && (count >= rowCount)) {
				// The empty row spans the five heading columns and only appears when entries
				// remain beyond the limit.
				generateEmptyRow(sb, 5);
				break;
			}

			count += 1;

			long value = ReportDataUtil.getThermalValue(one);
			sb.append("<tr class=\"uiReportTableDataTr\">");
			// Text cells are escaped after getValueOrEmpty. The numeric value and the formatted
			// time are appended as produced.
			sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getEntityName()))
					+ "</td>");
			sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getEntityType()))
					+ "</td>");
			sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getLocation()))
					+ "</td>");
			// value is a long, so this cell holds only digits and an optional sign.
			sb.append("<td>" + ReportUtil.getValueOrEmpty(value) + "</td>");
			sb.append("<td>" + ReportUtil.getValueOrEmpty(one.getTime(), ff)
					+ "</td>");
			sb.append("</tr>");
		}

		// add end
		sb.append("</tbody>");
		sb.append("</table>");

		// The table is closed before the footer, so the row count line sits below the table,
		// outside it.
		int total = datas.length;
		// set row count
		sb.append("<div class=\"uiRowCountLine\">");
		sb.append("<span class=\"uiRowCount\">Row Count: " + count + "/" + total
				+ "</span>");
		sb.append("</div>");
	}

	public void generateOutputForDevice(StringBuilder sb,
			ReportEntityData[] datas) throws Exception {
		sb.append("<table class=\"uiReportTable\">");
		sb.append("<tbody>");
		// headings
		sb.append("<tr class=\"uiReportTableHeadTr\">");
		sb.append("<th>" + "Device Name" + "</th>");
		sb.append("<th>" + "Device Type" + "</th>");
		sb.append("<th>" + "Address" + "</th>");
		sb.append("<th>" + "Path" + "</th>");
		sb.append("<th>" + "Model" + "</th>");
		sb.append("<th>" + "Average Inlet Temperature ("
				+ ReportUtil.getUnit(section.getTemplate()) + ")" + "</th>");
		sb.append("<th>" + "Time" + "</th>");
		sb.append("</tr>");
		SimpleDateFormat ff = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		// rows
		int rowCount = paraObj.getMaxCount();
		int count = 0; // row count included in this report;

		for (ReportEntityData one : datas) {
			if ((paraObj.getMaxCount() >= 0) && (count >= rowCount)) {
				// Seven matches the device heading columns. The row is written only when more
				// entries remain than maxCount allows.
				generateEmptyRow(sb, 7);
				break;
			}
			count += 1;

			long value = ReportDataUtil.getThermalValue(one);
			sb.append("<tr class=\"uiReportTableDataTr\">");
			sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getEntityName()))
					+ "</td>");
			sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getEntityType()))
					+ "</td>");
			// The address and model cells are escaped like the other text cells.
			sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getAddress()))
					+ "</td>");
			sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getLocation()))
					+ "</td>");
			sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getModel()))
					+ "</td>");
			sb.append("<td>" + ReportUtil.getValueOrEmpty(value) + "</td>");
			sb.append("<td>" + ReportUtil.getValueOrEmpty(one.getTime(), ff)
					+ "</td>");
			sb.append("</tr>");
		}

		// add end
		sb.append("</tbody>");
		sb.append("</table>");

		int total = datas.length;
		// set row count
		sb.append("<div class=\"uiRowCountLine\">");
		sb.append("<span class=\"uiRowCount\">Row Count: " + count + "/" + total
				+ "</span>");
		sb.append("</div>");

	}

	/**
	 * Escapes the five HTML-special characters; a null value becomes the text "null" through
	 * String.valueOf. Example: a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
	 */
	private static String escapeHtml(Object value) {
		// Takes an Object, so any value that getValueOrEmpty yields can be escaped.
		String text = String.valueOf(value);
		// The capacity starts at the input length because escaping only ever lengthens the text.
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
