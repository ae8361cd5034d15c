/*
 * Builds the max-power section of a report in two forms, HTML and CSV. The parameter rows list the
 * time range, entity type, sort and row limit after the scope rows. Both output paths get their
 * data through getDatas, which calls ReportDataUtil.getEntityDataByAvg and caches the array in
 * datas. They then choose a device layout for EntityType.NODE and a group layout otherwise. Each
 * layout writes a heading row, up to maxCount rows showing each record's getValue64 and a "Row
 * Count: shown/total" line.
 */
package com.intel.console.server.report.mgmt.task;

import com.intel.console.server.bean.report.ReportSection;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.ConsoleUtility;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.report.base.ReportUtil;
import com.intel.console.server.report.mgmt.bean.ReportEntityData;
import com.intel.dcm.api.constants.EntityType;

import java.util.Date;

public class ReportSectionTaskMaxPower extends ReportSectionTaskBase {

	/**
	 * The cache is shared by generateOutput and generateOutputCsv through getDatas, so exporting
	 * both formats from one task fetches once.
	 */
	ReportEntityData[] datas = null;

	public ReportSectionTaskMaxPower(ReportSection section, String reportDir,
			String fileNameHtml, Date nowUtc) {
		super(section, reportDir, fileNameHtml, nowUtc);
	}

	@Override
	public void generateParasRows(StringBuilder sb) {
		
		// The template is needed only by ReportUtil.getSortValue further down.
		String template = section.getTemplate();
		generateParasRowsScope(sb);
		String caption, value;

		// 1. time
		caption = ConsoleResource.getMessage("report_para_timeRange");
		// The time range code is looked up as a ConsoleResource message key, the same way the
		// entity type is below.
		value = ConsoleResource.getMessage(paraObj.getTimeRange());
		sb.append("<tr class=\"uiReportTableDataTr\">");
		sb.append("<td class=\"uiTableHeadTd uiTableTd50\">" + caption
				+ "</td>");
		sb.append("<td>" + value + "</td>");
		sb.append("</tr>");

		// 2. entityType
		caption = ConsoleResource.getMessage("report_para_entityType");
		// The entity type is shown through its message key, not as the raw stored string.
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
		// This is the limit that caps the data rows in every output layout.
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
		// Writes four caption and value pairs after the scope lines. Each field goes through
		// getCsvTxt.
		generateParasRowsCsvScope(sb);
		String caption, value;

		// 1. time
		caption = ConsoleResource.getMessage("report_para_timeRange");
		value = ConsoleResource.getMessage(paraObj.getTimeRange());
		// A line break comes before every pair, never after, so the block ends without a trailing
		// break.
		ReportUtil.appendCsvLineBreak1(sb);
		sb.append(ConsoleUtility.getCsvTxt(caption));
		sb.append(",");
		sb.append(ConsoleUtility.getCsvTxt(value));

		// 2. entityType
		caption = ConsoleResource.getMessage("report_para_entityType");
		value = ConsoleResource.getMessage(paraObj.getEntityType());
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
			ConsoleDbException, ConsoleSecurityException {
		// Any non-null array, an empty one included, is returned as the cached value. A null fetch
		// result is not kept.
		if (datas != null) {
			return datas;
		}

		EntityType entityType = ReportDataUtil.getEntityType(paraObj
				.getEntityType());
		// The data comes from getEntityDataByAvg. The value column in every layout prints each
		// record's getValue64 without conversion.
		ReportEntityData[] datas = ReportDataUtil.getEntityDataByAvg(
				entityType, section, paraObj);
		// Assigning the local array to the field is what makes later calls return without
		// fetching.
		this.datas = datas;

		return this.datas;
	}

	@Override
	public void generateOutputCsv(StringBuilder sb) throws Exception {
		EntityType entityType = ReportDataUtil.getEntityType(paraObj
				.getEntityType());
		// Through getDatas, a CSV export after an HTML export reuses the same array.
		ReportEntityData[] datas = getDatas();

		// NODE selects the six-column device layout. Every other value, including a null mapping,
		// gets the four-column group layout.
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
		// The heading line has no trailing comma, which matches the data rows, whose last cell
		// also has none.
		sb.append("Max Power (" + ReportUtil.getUnit(section.getTemplate()) + ")");

		// rows
		int rowCount = paraObj.getMaxCount();
		// count is the number of rows written so far. A negative maxCount turns the limit check
		// below off.
		int count = 0;

		for (ReportEntityData one : datas) {
			// Example: with maxCount 2 and 3 entries, two rows are written, the third pass adds a
			// four-column empty row and stops, and the footer reads 2/3. With 2 or fewer entries
			// no empty row appears.
			if ((paraObj.getMaxCount() >= 0) && (count >= rowCount)) {
				// Four matches the number of heading columns.
				generateEmptyRowCsv(sb, 4);
				break;
			}

			count += 1;
			// The raw 64-bit value is printed through getValueOrEmpty with no unit conversion in
			// this class.
			long value = one.getValue64();
			ReportUtil.appendCsvLineBreak1(sb);
			sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one
					.getEntityName())) + ",");
			sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one
					.getEntityType())) + ",");
			sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one
					.getLocation())) + ",");
			// This is the last cell, so no comma follows it.
			sb.append(ConsoleUtility
					.getCsvTxt(ReportUtil.getValueOrEmpty(value)));
		}

		// total is the full fetched count, including entries cut off by the limit.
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
		// The device heading row also ends without a comma.
		sb.append("Max Power (" + ReportUtil.getUnit(section.getTemplate()) + ")");

		// rows
		int rowCount = paraObj.getMaxCount();
		int count = 0; // row count included in this report;

		for (ReportEntityData one : datas) {
			if ((paraObj.getMaxCount() >= 0) && (count >= rowCount)) {
				// Six matches the device heading columns.
				generateEmptyRowCsv(sb, 6);
				break;
			}

			count += 1;
			// Same value source as the group layout.
			long value = one.getValue64();
			ReportUtil.appendCsvLineBreak1(sb);
			sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one
					.getEntityName())) + ",");
			sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one
					.getEntityType())) + ",");
			sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one
					.getAddress())) + ",");

			sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one
					.getLocation())) + ",");

			sb.append(ConsoleUtility.getCsvTxt(ReportUtil.getValueOrEmpty(one
					.getModel())) + ",");

			sb.append(ConsoleUtility
					.getCsvTxt(ReportUtil.getValueOrEmpty(value)));

		}

		int total = datas.length;
		// set row count
		ReportUtil.appendCsvLineBreak1(sb);
		sb.append("Row Count: " + count + "/" + total);
	}

	@Override
	public void generateOutput(StringBuilder sb) throws Exception {

		EntityType entityType = ReportDataUtil.getEntityType(paraObj
				.getEntityType());
		// Unlike the temperature report's HTML path, this one uses the cache through getDatas.
		ReportEntityData[] datas = getDatas();


		// NODE gets the device table. Any other type, or a null mapping, gets the group table.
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
		sb.append("<th>" + "Max Power ("
				+ ReportUtil.getUnit(section.getTemplate()) + ")" + "</th>");
		sb.append("</tr>");

		// rows
		int rowCount = paraObj.getMaxCount();
		// count starts at zero and is compared with maxCount before each row.
		int count = 0; // row count included in this report;

		for (ReportEntityData one : datas) {
			// The cut-off applies only for maxCount >= 0. With maxCount 0, only the empty row is
			// written and the footer reads 0/total.
			if ((paraObj.getMaxCount() >= 0) && (count >= rowCount)) {
				// The empty row spans the four group heading columns.
				generateEmptyRow(sb, 4);
				break;
			}

			count += 1;
			// The numeric cell below is a long, so it is appended without escaping. The text cells
			// are escaped.
			long value = one.getValue64();
			sb.append("<tr class=\"uiReportTableDataTr\">");
			sb.append("<td>"
					+ escapeHtml(ReportUtil.getValueOrEmpty(one.getEntityName()))
					+ "</td>");
			sb.append("<td>"
					+ escapeHtml(ReportUtil.getValueOrEmpty(one.getEntityType())) + "</td>");
			sb.append("<td>"
					+ escapeHtml(ReportUtil.getValueOrEmpty(one.getLocation())) + "</td>");
			// The last cell closes the row. There is no time column in this report.
			sb.append("<td>" + ReportUtil.getValueOrEmpty(value) + "</td>");
			sb.append("</tr>");
		}

		// add end
		sb.append("</tbody>");
		sb.append("</table>");

		// The footer follows the closed table and compares the rows shown with all fetched
		// entries.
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
		sb.append("<th>" + "Max Power ("
				+ ReportUtil.getUnit(section.getTemplate()) + ")" + "</th>");
		sb.append("</tr>");

		// rows
		int rowCount = paraObj.getMaxCount();
		int count = 0; // row count included in this report;

		for (ReportEntityData one : datas) {
			if ((paraObj.getMaxCount() >= 0) && (count >= rowCount)) {
				// Six matches the device heading columns.
				generateEmptyRow(sb, 6);
				break;
			}
			count += 1;
			long value = one.getValue64();
			sb.append("<tr class=\"uiReportTableDataTr\">");
			sb.append("<td>"
					+ escapeHtml(ReportUtil.getValueOrEmpty(one.getEntityName()))
					+ "</td>");
			sb.append("<td>"
					+ escapeHtml(ReportUtil.getValueOrEmpty(one.getEntityType())) + "</td>");
			sb.append("<td>"
					+ escapeHtml(ReportUtil.getValueOrEmpty(one.getAddress())) + "</td>");
			sb.append("<td>"
					+ escapeHtml(ReportUtil.getValueOrEmpty(one.getLocation())) + "</td>");
			sb.append("<td>"
					+ escapeHtml(ReportUtil.getValueOrEmpty(one.getModel())) + "</td>");
			// The value cell is the only cell not passed through escapeHtml, since it holds a
			// number.
			sb.append("<td>" + ReportUtil.getValueOrEmpty(value) + "</td>");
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
	 * Escapes &, <, >, double and single quotes for HTML text and attributes; null becomes the
	 * text "null". Example: O'Neil becomes O&#39;Neil.
	 */
	private static String escapeHtml(Object value) {
		// Any object is turned into text first, so non-string cell values can be escaped the same
		// way.
		String text = String.valueOf(value);
		// The initial capacity equals the input length, and escapes only make the output longer.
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
