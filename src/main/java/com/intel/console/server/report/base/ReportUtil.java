package com.intel.console.server.report.base;

import com.intel.console.server.bean.dataAccess.ServerComponentFault;
import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.bean.event.EventSeverity;
import com.intel.console.server.bean.report.Report;
import com.intel.console.server.bean.report.ReportPara;
import com.intel.console.server.bean.report.ReportScopeAttribute;
import com.intel.console.server.bean.report.ReportSection;
import com.intel.console.server.dataAccess.DataAccessUtil;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.global.ConsoleUtility;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.report.mgmt.task.ReportDataUtil;
import com.intel.dcm.api.helpers.CustomAttributeDef;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * Helpers of the report and dashboard report runs: the report files (names, folders, filling the
 * HTML templates, HTML to PDF, CSV) and the texts of parameters and values.
 *
 * Templates are XHTML (well-formed XML; no DOCTYPE is needed and no named entities other than
 * the five of XML may be used). A parameter is filled into every element whose class attribute
 * holds the parameter name as one of its classes: the element's content is replaced by the value,
 * which is read as XHTML markup (plain text when it is not well-formed). In a dashboard report an
 * empty value removes the element itself, which is how unselected gadgets are left out.
 * Elements no parameter names keep their content.
 */
public class ReportUtil {

	/**
	 * CRLF, the CSV line ending of RFC 4180.
	 */
	private static final String CSV_LINE_BREAK = "\r\n";
	private static final String NA = "N/A";
	/**
	 * Names the folder and files of a failed dashboard export, followed by the run time.
	 */
	private static final String DASHBOARD_REPORT_PREFIX = "dcm_report_dashboard_";

	// ---------------------------------------------------------------- CSV

	public static void appendCsvLineBreak1(StringBuilder sb) {
		sb.append(CSV_LINE_BREAK);
	}

	/**
	 * A line break and an empty line, which set report sections apart.
	 */
	public static void appendCsvLineBreak2(StringBuilder sb) {
		sb.append(CSV_LINE_BREAK).append(CSV_LINE_BREAK);
	}

	// ---------------------------------------------------------------- files

	/**
	 * The folder holding a report's files, ending with the separator.
	 */
	public static String getReportDir(int reportId) {
		return ReportConfig.getReportDir() + reportId + File.separator;
	}

	public static String getReportName(String name, Date date) {
		return getReportName(name, date, "pdf");
	}

	/**
	 * The file name of a report run: the report name, with every character other than ASCII
	 * letters, digits, '.', '_' and '-' replaced by '_', then "_" and the run time, e.g.
	 * "Rack_Power_20240315103000.pdf". The run time tells runs of one report apart, and the name
	 * also serves as a download name in the Content-Disposition header.
	 */
	public static String getReportName(String name, Date date, String extension) {
		// Each disallowed character becomes one '_', e.g. "Rack Power/A" gives "Rack_Power_A".
		// '/', '\' and '"' are among them, so the name holds no path separator or header quote.
		// Runs within the same second get the same name.
		return name.replaceAll("[^A-Za-z0-9._-]", "_") + "_" + getTimeStr(date, "yyyyMMddHHmmss") + "." + extension;
	}

	/**
	 * The folder for the images of an HTML file, relative to the HTML file's folder, e.g.
	 * "report_20240315103000_files" for "report_20240315103000.html".
	 */
	public static String getHtmlFileResDir(String fileNameHtml) {
		int dot = fileNameHtml.lastIndexOf('.');
		// Only the last extension is cut, and a leading dot is kept: "a.b.html" gives "a.b_files",
		// ".html" gives ".html_files", "report" gives "report_files".
		return (dot > 0 ? fileNameHtml.substring(0, dot) : fileNameHtml) + "_files";
	}

	public static void mkdir(String dir) {
		File file = new File(dir);
		// An existing folder is left as it is. A failure is only logged, so later writes into the
		// folder fail instead.
		if (!file.isDirectory() && !file.mkdirs()) {
			AppLogger.error("Failed to create folder " + file.getAbsolutePath());
		}
	}

	/**
	 * Deletes the file, or the folder with everything in it.
	 */
	public static void deleteDirAndFiles(File file) {
		// Children go first, since a folder that is not empty cannot be deleted; listFiles is null
		// for a plain file.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDirAndFiles(child);
			}
		}
		// The exists check keeps a path that is already gone from being logged as a failure.
		if (file.exists() && !file.delete()) {
			AppLogger.warn("Failed to delete " + file.getAbsolutePath());
		}
	}

	/**
	 * With no prefix, deletes the folder with everything in it. With the name prefix of a report
	 * run, keeps that run's PDF and CSV files (prefix.pdf, prefix.csv) and deletes everything else
	 * in the folder: the run's HTML file and images and the files of earlier runs.
	 */
	public static void deleteDirAndFiles(String dir, String prefix) {
		File folder = new File(dir);
		if (prefix == null) {
			deleteDirAndFiles(folder);
			return;
		}
		File[] children = folder.listFiles();
		// A missing folder is left as it is.
		if (children == null) {
			return;
		}
		for (File child : children) {
			String name = child.getName();
			// Names are compared exactly, and the folder itself is kept.
			if (!name.equals(prefix + ".pdf") && !name.equals(prefix + ".csv")) {
				deleteDirAndFiles(child);
			}
		}
	}

	/**
	 * Fills a dashboard report template; empty values remove their elements.
	 */
	public static void fillData(String templateFile, String htmlFile, HashMap<String, String> para) throws Exception {
		fillData(templateFile, htmlFile, para, true);
	}

	/**
	 * Writes htmlFile from the XHTML template with the parameters filled in (see the class
	 * comment); isDashboard makes an empty value remove its element rather than empty it.
	 */
	public static void fillData(String templateFile, String htmlFile, HashMap<String, String> para, boolean isDashboard)
			throws Exception {
		DocumentBuilder builder = newDocumentBuilder();
		Document doc = builder.parse(new File(templateFile));

		// Targets are collected before any change, since the NodeList from getElementsByTagName is
		// live and shifts as elements are removed or replaced.
		List<Element> targets = new ArrayList<Element>();
		List<String> keys = new ArrayList<String>();
		NodeList elements = doc.getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++) {
			Element element = (Element) elements.item(i);
			// Only the first class that names a parameter counts, so class="a b" with both set is
			// filled with a's value. No class attribute gives "", which matches only a parameter
			// named "".
			for (String cls : element.getAttribute("class").trim().split("\\s+")) {
				if (para.containsKey(cls)) {
					targets.add(element);
					keys.add(cls);
					break;
				}
			}
		}

		// Document order puts an outer element before those inside it, so the outer value wins.
		for (int i = 0; i < targets.size(); i++) {
			Element element = targets.get(i);
			// an element inside one already replaced or removed is no longer in the document
			if (!isInDocument(element)) {
				continue;
			}
			String value = para.get(keys.get(i));
			// A null value is treated as empty.
			if (value == null) {
				value = "";
			}
			if (isDashboard && value.isEmpty()) {
				element.getParentNode().removeChild(element);
				continue;
			}
			// The template content is dropped before the value goes in.
			while (element.hasChildNodes()) {
				element.removeChild(element.getFirstChild());
			}
			appendMarkup(builder, element, value);
		}

		File out = new File(htmlFile);
		// A bare file name has no parent and is written relative to the working folder.
		if (out.getParentFile() != null) {
			mkdir(out.getParentFile().getPath());
		}
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// XML output keeps the file well-formed for the PDF renderer, which reads XHTML as XML.
		transformer.setOutputProperty(OutputKeys.METHOD, "xml");
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.transform(new DOMSource(doc), new StreamResult(out));
	}

	/**
	 * Writes the CSV file of a report run: a UTF-8 byte order mark, the report name (jsHeaderTitle)
	 * and run time (jsHeaderTime) lines, then the sections (csvContent).
	 */
	public static void fillDataCsv(String dir, String fileName, HashMap<String, String> para) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append(ConsoleUtility.getCsvTxt(para.get("jsHeaderTitle")));
		appendCsvLineBreak1(sb);
		sb.append(ConsoleUtility.getCsvTxt(para.get("jsHeaderTime")));
		// The content follows the time line with no break between them, so it has to begin with
		// its own line break.
		String content = para.get("csvContent");
		if (content != null) {
			sb.append(content);
		}
		// The byte order mark, written as EF BB BF in UTF-8, lets spreadsheet programs read the
		// file as UTF-8.
		writeText(dir, fileName, '\uFEFF' + sb.toString());
	}

	/**
	 * Renders the XHTML file as PDF; images are found relative to the HTML file.
	 */
	public static void exportToPdf(String htmlFile, String pdfFile) throws IOException {
		// The stream is closed even when rendering fails, which can leave a partial PDF behind.
		try (OutputStream os = new FileOutputStream(pdfFile)) {
			PdfRendererBuilder builder = new PdfRendererBuilder();
			builder.useFastMode();
			// Giving the file rather than its text sets the base for relative image paths, such as
			// the getHtmlFileResDir folder.
			builder.withFile(new File(htmlFile));
			builder.toStream(os);
			builder.run();
		}
	}

	/**
	 * The PDF a dashboard export returns when it fails, in a dashboard report folder of its own.
	 */
	public static File getPdfErrorFile(String errmsg, Date date) {
		// Named to the second, so failures within the same second share one folder and file.
		String name = DASHBOARD_REPORT_PREFIX + getTimeStr(date, "yyyyMMddHHmmss");
		return getPdfErrorFile(errmsg, date, ReportConfig.getReportDir() + name + File.separator, name + ".pdf", true);
	}

	/**
	 * Writes a PDF that shows the error in place of the report. It is built without a template,
	 * so it can be made when the template is the cause of the failure.
	 */
	public static File getPdfErrorFile(String errmsg, Date date, String dir, String fileNamePdf, boolean isDashboard) {
		File file = new File(dir + fileNamePdf);
		try {
			String title = isDashboard ? "Dashboard Report" : "Report";
			// The time and message are escaped because they go into markup; a null message shows
			// as "null".
			String html = "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + title + "</title></head><body>"
					+ "<h2>" + title + "</h2>"
					+ "<p>" + escapeHtml(getTimeStr(date, "yyyy-MM-dd HH:mm:ss")) + "</p>"
					+ "<p>" + escapeHtml(errmsg) + "</p>"
					+ "</body></html>";
			// The HTML is written beside the PDF under the same name.
			String fileNameHtml = fileNamePdf.replace(".pdf", ".html");
			writeText(dir, fileNameHtml, html);
			exportToPdf(dir + fileNameHtml, dir + fileNamePdf);
		} catch (Throwable t) {
			AppLogger.error("Failed to write the error PDF " + file.getAbsolutePath() + " with exception:" + t, t);
		}
		return file;
	}

	/**
	 * Writes a CSV file that shows the error in place of the report.
	 */
	public static File getCsvErrorFile(String errmsg, Date date, String dir, String fileNameCsv) {
		File file = new File(dir + fileNameCsv);
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(ConsoleUtility.getCsvTxt(getTimeStr(date, "yyyy-MM-dd HH:mm:ss")));
			appendCsvLineBreak1(sb);
			sb.append(ConsoleUtility.getCsvTxt(errmsg));
			// Same byte order mark as fillDataCsv.
			writeText(dir, fileNameCsv, '\uFEFF' + sb.toString());
		} catch (Throwable t) {
			AppLogger.error("Failed to write the error CSV " + file.getAbsolutePath() + " with exception:" + t, t);
		}
		return file;
	}

	// ---------------------------------------------------------------- report parameters

	/**
	 * The section parameters, stored as JSON with the ReportPara property names.
	 */
	public static ReportPara getReportPara(ReportSection section) {
		String paras = section.getParas();
		// Missing or blank parameters give an object of defaults.
		if (paras == null || paras.trim().isEmpty()) {
			return new ReportPara();
		}
		try {
			return (ReportPara) ConsoleUtility.getObjectFromJson(paras, ReportPara.class);
		} catch (Exception e) {
			// Malformed JSON becomes an IllegalArgumentException naming the section and its text.
			throw new IllegalArgumentException("Invalid parameters of report section " + section.getId() + ": " + paras, e);
		}
	}

	/**
	 * The text of the sort order; like the data, no order given is descending. It is the same for
	 * every template.
	 */
	public static String getSortValue(String template, ReportPara paraObj) {
		String sort = paraObj.getSort() != null ? paraObj.getSort() : "report_section_sort_desc";
		return ConsoleResource.getMessage(sort);
	}

	/**
	 * A negative count means no limit.
	 */
	public static String getMaxCountValue(int maxCount) {
		// 0 gives "0", not "All".
		return maxCount < 0 ? "All" : String.valueOf(maxCount);
	}

	/**
	 * The threshold in the unit the template's values are shown in. Temperature thresholds are
	 * stored in Celsius; shown in Fahrenheit, the value entered in Fahrenheit is used when the
	 * threshold description holds it ("Fahrenheit:n"), else the converted value.
	 */
	public static String getThresholdValueWithUnit(String template, ReportPara paraObj, boolean withUnit) {
		String value = String.valueOf(paraObj.getThreshold());
		if (isThermal(template) && "1".equals(DataAccessUtil.getThermalUnitConf())) {
			Integer fahrenheit = DataAccessUtil.getThresholdValueFromDesc(paraObj.getThresholdDesc());
			value = String.valueOf(fahrenheit != null ? fahrenheit.longValue()
					: DataAccessUtil.getThermalWithoutUnit(paraObj.getThreshold()));
		}
		String unit = getUnit(template);
		// The unit follows after a space only when asked for and known, e.g. "30 ℃" or "500 W".
		return withUnit && !unit.isEmpty() ? value + " " + unit : value;
	}

	/**
	 * A begin or end parameter (a date text as the health data query reads it) shown as
	 * "yyyy-MM-dd HH:mm:ss"; text that is not a date is shown as it is.
	 */
	@SuppressWarnings("deprecation")
	public static String getDate(String date) {
		if (date == null || date.isEmpty()) {
			return "";
		}
		try {
			// Date(String) reads formats such as "03/15/2024 10:30:00" in the default time zone.
			// It throws IllegalArgumentException on other text, which is then returned as it is.
			return getTimeStr(new Date(date), "yyyy-MM-dd HH:mm:ss");
		} catch (IllegalArgumentException e) {
			return date;
		}
	}

	/**
	 * The values joined by the separator; no values give "".
	 */
	public static String getString(String[] values, String separator) {
		if (values == null) {
			return "";
		}
		// An empty array gives ""; null elements come out as "null".
		return String.join(separator, values);
	}

	/**
	 * The scope conditions as "name operator value", separated by "; ", e.g.
	 * "Owner contains lab1; Site not contains B".
	 */
	public static String getCustomAttributesDisplayTxt(ReportScopeAttribute[] scopeAttributes) {
		CustomAttributeDef[] defs = null;
		try {
			// When the attributes cannot be read, ids are shown in place of names.
			defs = DcmStub.enumerateCustomAttributes(true);
		} catch (Exception e) {
			AppLogger.error("Failed to get the custom attributes with exception:" + e, e);
		}

		StringBuilder sb = new StringBuilder();
		// scopeAttributes must not be null; an empty array gives "".
		for (ReportScopeAttribute one : scopeAttributes) {
			String name = String.valueOf(one.getId());
			if (defs != null) {
				for (CustomAttributeDef def : defs) {
					if (String.valueOf(def.getId()).equals(name)) {
						name = def.getName();
						break;
					}
				}
			}
			// An operator with no message text (null from tryGetMessage) is shown as stored.
			String operator = one.getOperator() != null ? ConsoleResource.tryGetMessage(one.getOperator()) : null;
			if (operator == null) {
				operator = one.getOperator();
			}
			if (sb.length() > 0) {
				sb.append("; ");
			}
			sb.append(name).append(" ").append(operator).append(" ").append(one.getValue());
		}
		return sb.toString();
	}

	/**
	 * The report settings and its sections for the action log; the mail server data is left out.
	 */
	public static String toActionLogString(Report report) {
		if (report == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		sb.append("{id=").append(report.getId())
				.append(",name=").append(report.getName())
				.append(",desc=").append(report.getDesc())
				.append(",scheduleType=").append(report.getScheduleType())
				.append(",specificTime=").append(report.getSpecificTime())
				.append(",intervalType=").append(report.getIntervalType())
				.append(",intervalDays=").append(report.getIntervalDays())
				.append(",startDate=").append(report.getStartDate())
				.append(",endDate=").append(report.getEndDate())
				.append(",emailEnable=").append(report.getEmailEnable())
				.append(",smtpId=").append(report.getSmtpId())
				.append(",receiverEmail=").append(report.getReceiverEmail())
				.append(",attachment=").append(report.getAttachment())
				.append(",sections=[");
		if (report.getSections() != null) {
			for (int i = 0; i < report.getSections().length; i++) {
				if (i > 0) {
					sb.append(",");
				}
				sb.append(toActionLogString(report.getSections()[i]));
			}
		}
		sb.append("]}");
		return sb.toString();
	}

	public static String toActionLogString(ReportSection section) {
		if (section == null) {
			return "null";
		}
		return "{id=" + section.getId()
				+ ",name=" + section.getName()
				+ ",desc=" + section.getDesc()
				+ ",parentId=" + section.getParentId()
				+ ",positionIndex=" + section.getPositionIndex()
				+ ",template=" + section.getTemplate()
				+ ",paras=" + section.getParas() + "}";
	}

	// ---------------------------------------------------------------- values

	public static String getTimeStr(Date date, String format) {
		// A new format per call, since SimpleDateFormat cannot be shared between threads; it uses
		// the default locale and time zone.
		return new SimpleDateFormat(format).format(date);
	}

	/**
	 * A negative value (no data) gives "".
	 */
	public static String getValueOrEmpty(long value) {
		return value < 0 ? "" : String.valueOf(value);
	}

	public static String getValueOrEmpty(String value) {
		return value == null ? "" : value;
	}

	/**
	 * No date gives ""; no format means the report's own time format, yyyy-MM-dd HH:mm:ss.
	 */
	public static String getValueOrEmpty(Date date, SimpleDateFormat format) {
		// A format passed in is used as given, so it must not be shared between threads.
		return date == null ? "" : (format != null ? format : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(date);
	}

	/**
	 * A ratio with up to two decimals; a negative value (no data) gives "N/A".
	 */
	public static String getValueOrNA(double value) {
		return value < 0 ? NA : formatDecimal(value);
	}

	/**
	 * A value with its unit; a negative value (no data) gives "N/A". Temperatures ("℃", stored in
	 * Celsius) and weights ("kg") are shown in the temperature and weight units set, carbon
	 * emissions ("ton", stored in grams) in tons of the weight unit set; "W", "U" and other units
	 * are appended as they are, and no unit gives the number alone.
	 */
	public static String getValueOrNA(long value, String unit) {
		// Exact for values up to 2^53.
		return getValueOrNA((double) value, unit);
	}

	public static String getValueOrNA(double value, String unit) {
		if (value < 0) {
			return NA;
		}
		// Checked first because a switch on a null String throws NullPointerException.
		if (unit == null) {
			return formatDecimal(value);
		}
		switch (unit) {
			case DataAccessUtil.THERMAL_CENTIGRADE_UNIT:
				return DataAccessUtil.getThermalByUnit(value, true);
			case DataAccessUtil.KILOGRAM:
				return DataAccessUtil.getWeightByUnit(value, true);
			case DataAccessUtil.TON:
				return formatDecimal(DataAccessUtil.getWeightFromGToUnit(value, DataAccessUtil.TON, null)) + " "
						+ DataAccessUtil.TON;
			default:
				return formatDecimal(value) + " " + unit;
		}
	}

	/**
	 * A percentage with up to two decimals, e.g. "35.5%"; a negative value (no data) gives "N/A".
	 */
	public static String getValueOrNAForPercentage(double value) {
		return value < 0 ? NA : formatDecimal(value) + "%";
	}

	/**
	 * The severity name; an unknown severity gives "".
	 */
	public static String getEventSeverity(int severity) {
		try {
			return EventSeverity.valueOf(severity).toString();
		} catch (ConsoleIllegalArgumentException e) {
			return "";
		}
	}

	/**
	 * The faults of an unhealthy device, escaped for HTML.
	 */
	public static String getHealthDesc(Device device) {
		// Escaped because filled values are read as XHTML, so a description holding '<' or '&'
		// stays text.
		return escapeHtml(getValueOrEmpty(device.getUnhealthyDesc()));
	}

	/**
	 * The description of a component fault, escaped for HTML.
	 */
	public static String getHealthDesc(ServerComponentFault fault) {
		return escapeHtml(getValueOrEmpty(fault.getDesc()));
	}

	// ---------------------------------------------------------------- units

	/**
	 * The unit of a template's values: the temperature unit set for inlet temperatures, "W" for
	 * power, else "".
	 */
	public static String getUnit(String template) {
		if (isThermal(template)) {
			return getCuurentThermalUnit();
		}
		String dataType = ReportDataUtil.getDataType(template);
		if ("IT_EQPMNT_PWR".equals(dataType) || "MAX_PWR".equals(dataType)) {
			return "W";
		}
		return "";
	}

	/**
	 * "℉" when temperatures are shown in Fahrenheit (display_fahrenheit "1"), else "℃".
	 */
	public static String getCuurentThermalUnit() {
		return "1".equals(DataAccessUtil.getThermalUnitConf()) ? DataAccessUtil.THERMAL_FAHRENHEIT_UNIT
				: DataAccessUtil.THERMAL_CENTIGRADE_UNIT;
	}

	/**
	 * A Celsius temperature in the temperature unit set, rounded.
	 */
	public static long getThermalRounded(long value) {
		return DataAccessUtil.getThermalWithoutUnit(value);
	}

	/**
	 * The unit that carbon emissions (in grams) are shown in: the largest unit of the weight unit
	 * set (ton, kg, g; or ton, lb, oz) that the largest value reaches.
	 */
	public static String getCarbonEmissionUnit(long[] grams) {
		// max starts at 0, so null, empty or all-negative input gives the unit for 0 grams.
		long max = 0;
		if (grams != null) {
			for (long one : grams) {
				max = Math.max(max, one);
			}
		}
		return DataAccessUtil.getWeightFromGWithUnit(max, false, true);
	}

	/**
	 * Grams in the unit given (of the weight unit set weightUnitConf).
	 */
	public static double getValueFromG2Ton(long grams, String unit, String weightUnitConf) {
		return DataAccessUtil.getWeightFromGToUnit(grams, unit, weightUnitConf);
	}

	/**
	 * A carbon emission threshold, which is kept in metric tons, in the unit given.
	 */
	public static double getValueFromKGTon2Ton(double tons, String unit, String weightUnitConf) {
		// One metric ton is 1,000,000 g, e.g. 2.5 t gives 2,500,000 g.
		return DataAccessUtil.getWeightFromGToUnit(tons * 1000000.0, unit, weightUnitConf);
	}

	/**
	 * A carbon emission value, given in sourceUnit ("g", "kg" or "ton" for metric tons), in the
	 * unit given with two decimals; a negative value (no data) gives "".
	 */
	public static String getValueOrEmptyForCarbonEmmision(double value, String sourceUnit, String unit,
			String weightUnitConf) {
		if (value < 0) {
			return "";
		}
		double grams = value;
		// kg is multiplied by 1,000 and ton by 1,000,000; any other source unit, null included, is
		// taken as grams.
		if (DataAccessUtil.KILOGRAM.equalsIgnoreCase(sourceUnit)) {
			grams = value * 1000.0;
		} else if (DataAccessUtil.TON.equalsIgnoreCase(sourceUnit)) {
			grams = value * 1000000.0;
		}
		// Locale.US keeps '.' as the decimal mark, e.g. 1234.5 gives "1234.50", with no grouping.
		return String.format(Locale.US, "%.2f", DataAccessUtil.getWeightFromGToUnit(grams, unit, weightUnitConf));
	}

	// ---------------------------------------------------------------- private

	private static boolean isThermal(String template) {
		return "AVG_INLET_TEMP".equals(ReportDataUtil.getDataType(template));
	}

	private static String formatDecimal(double value) {
		// Up to two decimals, trailing zeros dropped and no grouping: 35.5 gives "35.5", 2.0 gives
		// "2", 12345.678 gives "12345.68".
		return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
	}

	private static void writeText(String dir, String fileName, String text) throws IOException {
		mkdir(dir);
		// An existing file is overwritten; UTF-8 is set so the output does not follow the platform
		// charset.
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(dir + fileName), StandardCharsets.UTF_8)) {
			writer.write(text);
		}
	}

	private static DocumentBuilder newDocumentBuilder() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// a DOCTYPE in a template is not followed to its DTD
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		// Errors are thrown rather than printed to standard error as the default handler does. A
		// bad template then fails fillData, and a value that is not well-formed falls back to text
		// in appendMarkup.
		builder.setErrorHandler(new ErrorHandler() {
			@Override
			public void warning(SAXParseException e) {
			}

			@Override
			public void error(SAXParseException e) throws SAXParseException {
				throw e;
			}

			@Override
			public void fatalError(SAXParseException e) throws SAXParseException {
				throw e;
			}
		});
		return builder;
	}

	/**
	 * Appends the value to the element as markup, or as text when it is not well-formed.
	 */
	private static void appendMarkup(DocumentBuilder builder, Element element, String value) {
		Document doc = element.getOwnerDocument();
		try {
			// The wrapper makes text and several top-level nodes one document; only its children
			// are copied. E.g. "a<b>x</b>" gives text "a" and a b element, while "&nbsp;" is not
			// well-formed XML and is inserted as text.
			Document fragment = builder.parse(new InputSource(new StringReader("<div>" + value + "</div>")));
			NodeList children = fragment.getDocumentElement().getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				// importNode copies the nodes into the template document, since nodes of another
				// document cannot be appended.
				element.appendChild(doc.importNode(children.item(i), true));
			}
		} catch (Exception e) {
			// Parsing fails before anything is appended, so no partial markup is left; text nodes
			// are escaped on output.
			element.appendChild(doc.createTextNode(value));
		}
	}

	private static boolean isInDocument(Node node) {
		Node parent = node.getParentNode();
		// A node in a removed subtree reaches null instead of the document node.
		while (parent != null && parent.getNodeType() != Node.DOCUMENT_NODE) {
			parent = parent.getParentNode();
		}
		return parent != null;
	}

	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				// The numeric form, since &apos; is not defined in HTML 4.
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
}
