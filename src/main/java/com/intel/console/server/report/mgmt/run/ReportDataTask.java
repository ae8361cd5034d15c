/*
 * Builds the HTML and CSV output for one section of a report on a worker thread. The constructor
 * picks the section by index and, from its template name, a section task that supplies the
 * settings rows and the result body. run renders HTML and CSV separately, so a failure in one
 * still yields the other, replaced by an error block. Each run adds an equal share of 80 to the
 * report's progress and counts down the shared latch whether it succeeds or fails, letting the
 * caller wait for every section before reading getHtml and getCsv.
 */
package com.intel.console.server.report.mgmt.run;

import com.intel.console.server.bean.report.Report;
import com.intel.console.server.bean.report.ReportSection;
import com.intel.console.server.global.ConsoleUtility;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.report.base.ReportUtil;
import com.intel.console.server.report.mgmt.task.ReportSectionTaskAnomalyDetection;
import com.intel.console.server.report.mgmt.task.ReportSectionTaskAvgPower;
import com.intel.console.server.report.mgmt.task.ReportSectionTaskAvgTemperature;
import com.intel.console.server.report.mgmt.task.ReportSectionTaskBase;
import com.intel.console.server.report.mgmt.task.ReportSectionTaskCapacity;
import com.intel.console.server.report.mgmt.task.ReportSectionTaskCarbonEmission;
import com.intel.console.server.report.mgmt.task.ReportSectionTaskDeviceWithComponentFailure;
import com.intel.console.server.report.mgmt.task.ReportSectionTaskHighPowerRack;
import com.intel.console.server.report.mgmt.task.ReportSectionTaskHotDevice;
import com.intel.console.server.report.mgmt.task.ReportSectionTaskHotRack;
import com.intel.console.server.report.mgmt.task.ReportSectionTaskLatestPower;
import com.intel.console.server.report.mgmt.task.ReportSectionTaskLatestTemperature;
import com.intel.console.server.report.mgmt.task.ReportSectionTaskMaxPower;
import com.intel.console.server.report.mgmt.task.ReportSectionTaskPduPhase;
import com.intel.console.server.report.mgmt.task.ReportSectionTaskTrendingCarbonEmission;
import com.intel.console.server.report.mgmt.task.ReportSectionTaskTrendingPower;
import com.intel.console.server.report.mgmt.task.ReportSectionTaskTrendingTemperature;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

public class ReportDataTask implements Runnable {

	/**
	 * Position of this section in req.getSections(); it also decides whether the HTML block
	 * carries the pagebreak class.
	 */
	private int index;
	private Report req;
	private ReportSection section;
	/**
	 * Shared with the other section tasks of the same report; counted down exactly once per run.
	 */
	private CountDownLatch countDown;

	private String reportDir;
	private String fileNameHtml;
	private Date date;

	/**
	 * Progress share for all section tasks together, split evenly in run; with 3 sections each
	 * adds 80 / 3 = 26, so integer division leaves 2 points unassigned.
	 */
	private int totalProgress = 80;

	private ReportSectionTaskBase task;

	/**
	 * Set by run and null before it, so read them only after the latch reaches zero.
	 */
	String html;
	String csv;

	public ReportDataTask(int index, Report req, CountDownLatch countDown, String reportDir, String fileNameHtml,
			Date date) {
		this.index = index;
		this.req = req;
		// An index outside the sections array throws here, before any task is built.
		this.section = req.getSections()[index];
		this.countDown = countDown;

		this.reportDir = reportDir;
		this.fileNameHtml = fileNameHtml;
		this.date = date;

		// getSectionTask reads section, reportDir, fileNameHtml and date, so it must run after
		// they are assigned above.
		this.task = getSectionTask();

	}

	/**
	 * Matches the template name without regard to case; an unknown template falls back to the
	 * plain ReportSectionTaskBase, and a null template throws NullPointerException from the
	 * constructor.
	 */
	private ReportSectionTaskBase getSectionTask() {
		ReportSectionTaskBase task = null;
		String template = section.getTemplate();
		if (template.equalsIgnoreCase("report_st_hot_devices")) {
			task = new ReportSectionTaskHotDevice(section, reportDir, fileNameHtml, date);
		} else if (template.equalsIgnoreCase("report_st_hot_racks")) {
			task = new ReportSectionTaskHotRack(section, reportDir, fileNameHtml, date);
		} else if (template.equalsIgnoreCase("report_st_high_power_racks")) {
			task = new ReportSectionTaskHighPowerRack(section, reportDir, fileNameHtml, date);
		} else if (template.equalsIgnoreCase("report_st_average_power")) {
			task = new ReportSectionTaskAvgPower(section, reportDir, fileNameHtml, date);
		} else if (template.equalsIgnoreCase("report_st_max_power")) {
			task = new ReportSectionTaskMaxPower(section, reportDir, fileNameHtml, date);
		} else if (template.equalsIgnoreCase("report_st_average_temperature")) {
			task = new ReportSectionTaskAvgTemperature(section, reportDir, fileNameHtml, date);
		} else if (template.equalsIgnoreCase("report_st_latest_power")) {
			task = new ReportSectionTaskLatestPower(section, reportDir, fileNameHtml, date);
		} else if (template.equalsIgnoreCase("report_st_latest_temperature")) {
			task = new ReportSectionTaskLatestTemperature(section, reportDir, fileNameHtml, date);
		} else if (template.equalsIgnoreCase("report_st_carbon_emission")) {
			task = new ReportSectionTaskCarbonEmission(section, reportDir, fileNameHtml, date);
		} else if (template.equalsIgnoreCase("report_st_anomaly_detection")) {
			task = new ReportSectionTaskAnomalyDetection(section, reportDir, fileNameHtml, date);
		} else if (template.equalsIgnoreCase("report_st_carbon_emission_trending")) {
			task = new ReportSectionTaskTrendingCarbonEmission(section, reportDir, fileNameHtml, date);
		} else if (template.equalsIgnoreCase("report_st_power_trending")) {
			task = new ReportSectionTaskTrendingPower(section, reportDir, fileNameHtml, date);
		} else if (template.equalsIgnoreCase("report_st_temperature_trending")) {
			task = new ReportSectionTaskTrendingTemperature(section, reportDir, fileNameHtml, date);
		} else if (template.equalsIgnoreCase("report_st_devices_with_component_failure")) {
			task = new ReportSectionTaskDeviceWithComponentFailure(section, reportDir, fileNameHtml, date);
		} else if (template.equalsIgnoreCase("report_st_pdu_phase")) {
			task = new ReportSectionTaskPduPhase(section, reportDir, fileNameHtml, date);
		} else if (template.equalsIgnoreCase("report_st_capacity")) {
			task = new ReportSectionTaskCapacity(section, reportDir, fileNameHtml, date);
		} else {
			task = new ReportSectionTaskBase(section, reportDir, fileNameHtml, date);
		}

		return task;
	}

	public String getHtml() {
		return html;
	}

	public String getCsv() {
		return csv;
	}

	@Override
	public void run() {
		try {
			// Sets the ConsoleResource locale to Locale.US before rendering, which affects the
			// template names looked up through getMessage below.
			ConsoleResource.setLocale(Locale.US);

			setReportDataForSection();

			int progress = totalProgress / req.getSections().length;
			ReportProgress.increaseProgress(req.getId(), progress);
		} catch (Throwable e) {
			e.printStackTrace();
			AppLogger.error("error in handle Report Data Task, exception:" + e, e);
		} finally {
			// Counting down in finally keeps the waiting caller from blocking forever if anything
			// above throws.
			countDown.countDown();
		}
	}

	/**
	 * Each format sits in its own try block so one failing does not stop the other; a failure logs
	 * the error and swaps that format's output for an error block naming the section and the
	 * exception.
	 */
	private void setReportDataForSection() {
		try {
			this.html = getHtmlForSection();
		} catch (Throwable t) {
			t.printStackTrace();
			String errmsg = "set report data for pdf section failed with exception:" + t;
			AppLogger.error(errmsg, t);

			this.html = getHtmlForError(errmsg);
		}

		try {
			this.csv = getCsvForSection();
		} catch (Throwable t) {
			t.printStackTrace();
			String errmsg = "set report data for csv section failed with exception:" + t;
			AppLogger.error(errmsg, t);

			this.csv = getCsvForError(errmsg);
		}
	}

	/**
	 * Same framing as getCsvForSection: a double break, the section name, a single break, then the
	 * message and a closing double break.
	 */
	private String getCsvForError(String errmsg) {
		StringBuilder sb = new StringBuilder();
		ReportUtil.appendCsvLineBreak2(sb);
		sb.append(section.getName());
		ReportUtil.appendCsvLineBreak1(sb);
		sb.append(errmsg);
		ReportUtil.appendCsvLineBreak2(sb);

		return sb.toString();
	}

	/**
	 * Order: section name, a Report Section Settings line, a Template row, the task's parameter
	 * rows, a Result line, the task's output, then a double break.
	 */
	private String getCsvForSection() throws Exception {
		StringBuilder sb = new StringBuilder();
		ReportUtil.appendCsvLineBreak2(sb);
		sb.append(ConsoleUtility.getCsvTxt(section.getName()));

		// section setting:
		ReportUtil.appendCsvLineBreak1(sb);
		sb.append("Report Section Settings");

		// The template key is looked up as a message so the row shows a display name instead of
		// the key.
		String templateStr = ConsoleResource.getMessage(section.getTemplate());
		String row = "Template, " + ConsoleUtility.getCsvTxt(templateStr);
		ReportUtil.appendCsvLineBreak1(sb);
		sb.append(row);

		task.generateParasRowsCsv(sb);

		// section result:
		ReportUtil.appendCsvLineBreak1(sb);
		sb.append("Result");

		task.generateOutputCsv(sb);

		ReportUtil.appendCsvLineBreak2(sb);

		return sb.toString();
	}

	private String getHtmlForError(String errmsg) {
		// Only the first section (index 0) leaves out the pagebreak class on its top line.
		String pagebreak = (index == 0) ? "" : "pagebreak";
		StringBuilder sb = new StringBuilder();
		sb.append("<div class=\"uiSection\">");
		sb.append("<div class=\"uiTopLine " + pagebreak + "\"></div>");

		// The name and the message are escaped because either may hold characters such as < or &
		// that would otherwise be read as markup.
		sb.append("<h4 class=\"uiSectionTitle\">" + escapeHtml(section.getName()) + "</h4>");
		sb.append("<div>");
		sb.append(escapeHtml(errmsg));
		sb.append("</div>");
		sb.append("</div>");

		return sb.toString();
	}

	/**
	 * Same frame as getHtmlForError, holding a settings table with a Template row and the task's
	 * parameter rows, then a result area that generateOutput fills.
	 */
	private String getHtmlForSection() throws Exception {
		String pagebreak = (index == 0) ? "" : "pagebreak";
		StringBuilder sb = new StringBuilder();
		sb.append("<div class=\"uiSection\">");
		sb.append("<div class=\"uiTopLine " + pagebreak + "\"></div>");

		// section title:
		sb.append("<h4 class=\"uiSectionTitle\">" + escapeHtml(section.getName()) + "</h4>");

		// section setting:
		sb.append("<div>");
		sb.append("<h4 class=\"uiPartTitle\">Report Section Settings</h4>");
		sb.append("<div class=\"uiSectionContent\">");
		sb.append("<table class=\"uiReportTable\">");
		sb.append("<tbody>");

		String templateStr = ConsoleResource.getMessage(section.getTemplate());
		sb.append("<tr class=\"uiReportTableDataTr\">");
		sb.append("<td class=\"uiTableHeadTd uiTableTd50\">Template</td>");
		sb.append("<td>" + templateStr + "</td>");
		sb.append("</tr>");

		// Rows the task appends land inside the open tbody, which is closed right after.
		task.generateParasRows(sb);

		sb.append("</tbody>");
		sb.append("</table>");
		sb.append("</div>");
		sb.append("</div>");

		// section result:
		sb.append("<div>");
		sb.append("<h4 class=\"uiPartTitle\">Result</h4>");
		sb.append("<div class=\"uiSectionContent uiTableTextLeft\">");

		task.generateOutput(sb);

		sb.append("</div>");
		sb.append("</div>");

		sb.append("</div>");

		return sb.toString();
	}

	/**
	 * Replaces the five HTML-special characters with entities and passes every other character
	 * through, so a<b&c becomes a&lt;b&amp;c; null input returns null.
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				out.append("&amp;");
				break;
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '"':
				out.append("&quot;");
				break;
			case '\'':
				out.append("&#39;");
				break;
			default:
				out.append(c);
			}
		}
		return out.toString();
	}

}
