/*
 * Builds the data for one slice of a dashboard report as a Runnable. run() picks a group of
 * gadgets by id, and each helper pulls figures from the console's data-access, event,
 * device-model, fault and sustainability services, then turns them into HTML fragments, plain
 * values or PNG charts written under reportDir. Each result goes into the task's para map under a
 * fixed key; a gadget whose name is not among the selected gadget names gets its own name mapped
 * to an empty string instead. Most helpers catch their own failures and store the error text under
 * one of their keys, so one broken gadget does not stop the rest. Progress goes to
 * ReportDashboardProgress after each step, and the latch is counted down at the end, after which
 * getPara can be read.
 */
package com.intel.console.server.report.dashboard;

import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.FilterDescriptor;
import com.intel.console.server.bean.JobBaseResponse;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.PaginationDescriptor;
import com.intel.console.server.bean.SortDescriptor;
import com.intel.console.server.bean.coolingAnalysis.CoolingAnomalyStatusData;
import com.intel.console.server.bean.coolingAnalysis.GetAnomalyVersionRequest;
import com.intel.console.server.bean.coolingAnalysis.GetAnomalyVersionResponse;
import com.intel.console.server.bean.coolingAnalysis.ServerPtData;
import com.intel.console.server.bean.coolingAnalysis.VersionInfo;
import com.intel.console.server.bean.dataAccess.DataSummary;
import com.intel.console.server.bean.dataAccess.GetDeviceHealthStatResponse;
import com.intel.console.server.bean.dataAccess.GetMaxInletTempResponseData;
import com.intel.console.server.bean.dataAccess.GetPowerCapacityResponse;
import com.intel.console.server.bean.dataAccess.GetSpaceCapacityResponse;
import com.intel.console.server.bean.dataAccess.GetTotalITEquipmentPowerResponseData;
import com.intel.console.server.bean.dataAccess.GetTrendingDataRequestData;
import com.intel.console.server.bean.dataAccess.GetTrendingDataResponseData;
import com.intel.console.server.bean.dataAccess.RoomInletTempData;
import com.intel.console.server.bean.dataAccess.ServerCategoryFaultStat;
import com.intel.console.server.bean.dataAccess.ServerComponentFault;
import com.intel.console.server.bean.dcModel.CapacityInfo;
import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.bean.dcModel.DeviceSearchReqEx;
import com.intel.console.server.bean.dcModel.DeviceStatusStatisticResponse;
import com.intel.console.server.bean.event.EventData;
import com.intel.console.server.bean.event.EventInventoryData;
import com.intel.console.server.bean.event.EventSeverity;
import com.intel.console.server.bean.event.EventStatistic;
import com.intel.console.server.bean.event.EventStatisticData;
import com.intel.console.server.bean.event.EventStatisticOne;
import com.intel.console.server.bean.fanFailure.FanFailureData;
import com.intel.console.server.bean.fanFailure.GetPredictiveFanFailureDataResponse;
import com.intel.console.server.bean.sustainability.SustainabilityOverviewData;
import com.intel.console.server.coolingAnalysis.CoolingAnomalyManager;
import com.intel.console.server.dataAccess.DataAccess;
import com.intel.console.server.dataAccess.DataAccessUtil;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.dcModeling.WeightUtil;
import com.intel.console.server.event.EventReqHandler;
import com.intel.console.server.exception.ConsoleConfigException;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.fanFailure.FanFailure;
import com.intel.console.server.firmwareAnalysis.FirmwareAnalysis;
import com.intel.console.server.global.ConsoleUtility;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.datamanagement.CriteriaObjHandler;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.report.base.ReportChart;
import com.intel.console.server.report.base.ReportUtil;
import com.intel.console.server.serverComponentFaults.ServerComponentFaults;
import com.intel.console.server.sustainability.RenewableEnergyHelper;
import com.intel.console.server.sustainability.SustainabilityHandler;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.helpers.PtData;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.servlet.http.HttpServletRequest;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;

/**
 * ReportDashboardDataTask
 * Report Dashboard Data task class,for hanlde get data form gadget and set to html.
 */
public class ReportDashboardDataTask implements Runnable {

	/**
	 * Selects which gadget group run() builds: 0 to 5 pick fixed groups and any other value runs
	 * the trending charts.
	 */
	private int id;
	/**
	 * Used here only as the handle passed to ReportDashboardProgress.increaseProgress; no request
	 * data is read from it.
	 */
	private HttpServletRequest req;
	/**
	 * Shared with whoever started the task; run() counts it down exactly once, in its finally
	 * block.
	 */
	private CountDownLatch countDown;
	/**
	 * Base directory for chart images; the resource directory name derived from fileNameHtml is
	 * appended to it with no separator in between.
	 */
	private String reportDir;
	private String fileNameHtml;
	private String entityName;
	/**
	 * The selected gadget names are the map values, not the keys, which is why every check uses
	 * containsValue.
	 */
	private HashMap<Integer, String> selectedGadgets;
	private int userId;
	private int entityId;
	Date date;
	/**
	 * Row limit for every table this task builds; a negative value means no limit, and 0 shows
	 * only the ellipsis row when there is data.
	 */
	private int rowCount;
	/**
	 * Output of this task: keys are placeholder names and values are HTML fragments, formatted
	 * values, error text or empty strings for unselected gadgets.
	 */
	private HashMap<String, String> para = new HashMap<String, String>();

	/**
	 * constructor
	 * @param id
	 * @param req
	 * @param countDown
	 * @param reportDir
	 * @param fileNameHtml
	 * @param entityName
	 * @param selectedGadgets
	 * @param userId
	 * @param entityId
	 * @param date
	 * @param rowCount
	 */
	public ReportDashboardDataTask(int id, HttpServletRequest req,
								   CountDownLatch countDown, String reportDir, String fileNameHtml, String entityName,
								   HashMap<Integer, String> selectedGadgets, int userId, int entityId, Date date,
								   int rowCount) {
		// Only stores references; the maps and the date are shared with the caller, not copied.
		this.id = id;
		this.req = req;
		this.countDown = countDown;
		this.reportDir = reportDir;
		this.fileNameHtml = fileNameHtml;
		this.entityName = entityName;
		this.selectedGadgets = selectedGadgets;
		this.userId = userId;
		this.entityId = entityId;
		this.date = date;
		this.rowCount = rowCount;

	}

	/**
	 * Returns the live map, not a copy; read it only after the latch has been awaited so that all
	 * writes from run() are visible.
	 */
	public HashMap<String, String> getPara() {
		return para;
	}

	/**
	 * Runs the helpers of the group chosen by id in a fixed order, reporting 5 progress units
	 * after each step except in group 5, which reports once after its three steps. For example, id
	 * 0 adds 30 units, id 4 adds 20 and id 5 adds 5. All helpers are static and write into this
	 * task's para map.
	 */
	@Override
	public void run() {
		try {
			// Group 0 holds the summary-style gadgets; each step is independent, so a failing
			// helper only sets its own error key and the next step still runs.
			if (id == 0) {
				setReportDataForSummaryOfCarbonEmissionRenewableEnergy(selectedGadgets, para, userId, entityId, entityName, date);
				ReportDashboardProgress.increaseProgress(req, 5);
				setReportDataForSummaryOfPowerThermal(selectedGadgets, para, userId, entityId, entityName, date);
				ReportDashboardProgress.increaseProgress(req, 5);
				setReportDataForTop3TmpRooms(selectedGadgets, para, userId, entityId, date);
				ReportDashboardProgress.increaseProgress(req, 5);
				setReportDataForHierarchySummary(selectedGadgets, para, userId, entityId, date, reportDir, fileNameHtml);
				ReportDashboardProgress.increaseProgress(req, 5);
				setReportDataForCapacity(selectedGadgets, para, userId, entityId, date, reportDir, fileNameHtml);
				ReportDashboardProgress.increaseProgress(req, 5);
				setReportDataForPowerSummary(selectedGadgets, para, userId, entityId, date);
				ReportDashboardProgress.increaseProgress(req, 5);
			}
			else if (id == 1) {
				// Group 1 builds the device status counts and their ten device tables in one step.
				setReportDataForDeviceStatistic(selectedGadgets, para, userId, entityId, date, rowCount);
				ReportDashboardProgress.increaseProgress(req, 5);
			}
			else if (id == 2) {
				// Group 2 renders the device health pie chart and its four device tables.
				setReportDataForDeviceHealthSummary(selectedGadgets, para, userId, entityId, date, reportDir, fileNameHtml, rowCount);
				ReportDashboardProgress.increaseProgress(req, 5);
			}
			else if (id == 3) {
				// Group 3 builds the component fault summary and one table per fault category.
				setReportDataForComponentHealthSummary(selectedGadgets, para, userId, entityId, date, reportDir, fileNameHtml, rowCount);
				ReportDashboardProgress.increaseProgress(req, 5);
			}
			else if (id == 4) {
				// Group 4 runs four list gadgets, each capped by rowCount.
				setReportDataForCoolingAnomaly(selectedGadgets, para, userId, entityId, date, rowCount);
				ReportDashboardProgress.increaseProgress(req, 5);
				setReportDataForFanOutlier(selectedGadgets, para, userId, entityId, date, rowCount);
				ReportDashboardProgress.increaseProgress(req, 5);
				setReportDataForServerFirmwareOutlier(selectedGadgets, para, userId, entityId, date, rowCount);
				ReportDashboardProgress.increaseProgress(req, 5);
				setReportDataForHotspots(selectedGadgets, para, userId, entityId, date, rowCount);
				ReportDashboardProgress.increaseProgress(req, 5);
			}
			else if (id == 5) {
				// Group 5 fetches the event statistic once for the three event-stat gadgets, then
				// builds the event list and the inventory change list, with a single progress step
				// for all three calls.
				setReportDataForEventStatistic(selectedGadgets, para, userId, entityId, date, reportDir, fileNameHtml, rowCount);
				setReportDataForEvents(selectedGadgets, para, userId, entityId, date, rowCount);
				setReportDataForRecentInventoryChanges(selectedGadgets, para, userId, entityId, date);
				ReportDashboardProgress.increaseProgress(req, 5);
			}
			else {
				// Any id not matched above, including negative ones, falls through to the trending
				// charts.
				setReportDataForTrending(selectedGadgets, para, userId, entityId,entityName, date, reportDir, fileNameHtml);
				ReportDashboardProgress.increaseProgress(req, 5);
			}

		} catch(Throwable e){
			// Catches Throwable so nothing escapes the worker thread; what lands here comes from
			// code outside the helpers' own try blocks, such as the gadget check at the top of
			// setReportDataForPowerSummary, and the remaining steps of the group are then skipped.
			e.printStackTrace();
			AppLogger.error("error in handle Dashboard Data Task, exception:" + e.getMessage());
		}
		finally {
			// Counted down in finally so a thread awaiting the latch is released even when a step
			// throws; since it follows all writes to para, a thread returning from await sees
			// those writes under CountDownLatch's memory guarantees.
			countDown.countDown();
		}
	}

	/**
	 * set report data for gadget
	 * @param selectedGadgets
	 * @param para
	 * @param userId
	 * @param entityId
	 * @param entityName
	 * @param date
	 */
	private static void setReportDataForSummaryOfCarbonEmissionRenewableEnergy(HashMap<Integer, String> selectedGadgets,
																			   HashMap<String, String> para, int userId, int entityId,
																			   String entityName, Date date) {
		// The combined key is emptied only when neither the carbon-emission nor the
		// renewable-energy gadget is selected; selecting either one runs both summaries below, so
		// both value keys are filled even if only one gadget was picked.
		if (!(selectedGadgets.containsValue("DashboardGadgetCarbonEmissionStatsComponent"))
				&&!(selectedGadgets.containsValue("DashboardGadgetRenewableEnergyComponent"))) {
			para.put("DashboardGadgetCarbonRenewableEnergy", "");
			return;
		}
		// Each summary has its own try block, so a failure in the carbon call still lets the
		// renewable-energy value be computed.
		setReportDataForSummaryOfCarbonEmission(selectedGadgets, para, userId, entityId, entityName, date);
		setReportDataForSummaryOfRenewableEnergy(selectedGadgets, para, userId, entityId, entityName, date);
	}
	/**
	 * set report data for gadget
	 * @param selectedGadgets
	 * @param para
	 * @param userId
	 * @param entityId
	 * @param entityName
	 * @param date
	 */
	private static void setReportDataForSummaryOfPowerThermal(HashMap<Integer, String> selectedGadgets,
															  HashMap<String, String> para, int userId, int entityId, String entityName,
															  Date date) {
		// Same pattern as the carbon block: either the temperature or the power gadget being
		// selected runs both summaries, and only when neither is selected is the combined key set
		// to an empty string.
		if (!(selectedGadgets.containsValue("DashboardGadgetTempComponent"))
				&&!(selectedGadgets.containsValue("DashboardGadgetPowerComponent"))) {
			para.put("DashboardGadgetPowerAndTemp", "");
			return;
		}
		setReportDataForSummaryOfPower(selectedGadgets, para, userId, entityId, entityName, date);
		setReportDataForSummaryOfThermal(selectedGadgets, para, userId, entityId, entityName, date);
	}

	/**
	 * set report data for renewable energy
	 * @param selectedGadgets
	 * @param para
	 * @param userId
	 * @param entityId
	 * @param entityName
	 * @param date
	 */
	private static void setReportDataForSummaryOfRenewableEnergy(HashMap<Integer, String> selectedGadgets,
																 HashMap<String, String> para, int userId, int entityId, String entityName,
																 Date date) {
		try {
			RenewableEnergyHelper helper = new RenewableEnergyHelper();
			// Any negative entityId is sent as -4, the same mapping the carbon helpers use;
			// non-negative ids pass through unchanged.
			double ratio = helper.getAnnualRenewableRatio(entityId < 0 ? -4 : entityId);
			// The ratio is scaled by 100 before formatting, so a ratio of 0.35 is handed over as
			// 35.0.
			String valueCUE = ReportUtil.getValueOrNAForPercentage(ratio * 100);
			para.put("jsValueRenewableEnergy", valueCUE);
		} catch (Throwable t) {
			t.printStackTrace();
			String errmsg = "set report data failed with exception:" + t;
			AppLogger.error(errmsg, t);
			// On failure the error text takes the place of the value under the same key, so the
			// report shows the message where the percentage would be.
			para.put("jsValueRenewableEnergy", errmsg);
		}
	}

	/**
	 * set report data for carbon emission
	 * @param selectedGadgets
	 * @param para
	 * @param userId
	 * @param entityId
	 * @param entityName
	 * @param date
	 */
	private static void setReportDataForSummaryOfCarbonEmission(HashMap<Integer, String> selectedGadgets,
																HashMap<String, String> para, int userId, int entityId, String entityName,
																Date date) {
		try {
			// Uses the same negative-to-minus-four mapping as the renewable-energy call; the
			// result supplies both the annual emission and the CUE shown by the carbon gadget.
			SustainabilityOverviewData jsValueTotalCarbon = SustainabilityHandler.getAnnualCarbonEmissionStats(entityId < 0 ? -4 : entityId);
			long gCarbonEmission = jsValueTotalCarbon.getStats().getTotalAnnualEmission();
			String value = ReportUtil.getValueOrNA(gCarbonEmission, "ton");

			double cue = jsValueTotalCarbon.getCue();
			String valueCUE = ReportUtil.getValueOrNA(cue);
			// The three keys are written only after both values are formatted, so a failure in
			// either leaves only jsValueTotalCarbon set, holding the error text.
			para.put("jsValueTotalCarbon", value);
			para.put("jsValueCUE", valueCUE);
			para.put("jsNameTotalCarbon", "Annual Carbon Emission");
		} catch (Throwable t) {
			t.printStackTrace();
			String errmsg = "set report data failed with exception:" + t;
			AppLogger.error(errmsg, t);
			para.put("jsValueTotalCarbon", errmsg);
		}
	}
	/**
	 * set report data for power summary
	 * @param selectedGadgets
	 * @param para
	 * @param userId
	 * @param entityId
	 * @param entityName
	 * @param date
	 */
	private static void setReportDataForSummaryOfPower(HashMap<Integer, String> selectedGadgets,
													   HashMap<String, String> para, int userId, int entityId, String entityName,
													   Date date) {
		try {
			// Unlike the carbon helpers, entityId is passed through unmapped, negative values
			// included.
			GetTotalITEquipmentPowerResponseData jsValueTotalPower = DataAccess.getTotalITEquipmentPower(entityId);
			para.put("jsValueTotalPower", ReportUtil.getValueOrNA(jsValueTotalPower.getValue(), "W"));
			para.put("jsNameTotalPower", "IT Equipment Power");
		} catch (Throwable t) {
			t.printStackTrace();
			String errmsg = "set report data failed with exception:" + t;
			AppLogger.error(errmsg, t);
			para.put("jsValueTotalPower", errmsg);
		}
	}

	/**
	 * set report data for thermal summary
	 * @param selectedGadgets
	 * @param para
	 * @param userId
	 * @param entityId
	 * @param entityName
	 * @param date
	 */
	private static void setReportDataForSummaryOfThermal(HashMap<Integer, String> selectedGadgets,
														 HashMap<String, String> para, int userId, int entityId, String entityName,
														 Date date) {
		try {
			// Reads the same max-inlet-temperature response that setReportDataForTop3TmpRooms
			// fetches separately; here only the overall value is used.
			GetMaxInletTempResponseData maxInletTemp = DataAccess.getMaxInletTemp(entityId);
			para.put("jsValueHightestTemp", ReportUtil.getValueOrNA(maxInletTemp.getValue(), "℃"));
			para.put("jsNameHightestTemp", "Highest temperature");
		} catch (Throwable t) {
			t.printStackTrace();
			String errmsg = "set report data failed with exception:" + t;
			AppLogger.error(errmsg, t);
			para.put("jsValueHightestTemp", errmsg);
		}
	}

	/**
	 * set report data for trending data
	 */
	private static void setReportDataForTrending(HashMap<Integer, String> selectedGadgets,
												 HashMap<String, String> para, int userId, int entityId, String entityName,
												 Date date, String reportDir, String fileNameHtml) {
		// Builds seven charts in sequence; each call checks its own gadget and catches its own
		// failure, so an unselected or failing chart does not affect the others.
		String unit = ReportUtil.getCuurentThermalUnit();
		// For the temperature titles a negative entityId becomes "All Devices", otherwise the
		// entity name is used, e.g. "Highest Temperature of Room A (unit)".
		String displayName = entityId >= 0 ? entityName : "all";
		if (entityId >= 0)
			displayName = entityName;
		else
			displayName = "All Devices";

		// The daily and weekly charts label points with date and minute; the monthly one uses a
		// day-only pattern, which matters for how points are grouped (see
		// setReportDataForTrendingEx).
		setReportDataForTrendingEx(selectedGadgets, para, userId, entityId, date, reportDir, fileNameHtml,
				"DashboardGadgetDailyTemperatureTrendingComponent", "trendingTemp1Day.png", "Highest Temperature of " + displayName + " (" + unit + ")",
				"jsTrendingTemp1Day", false, "MAX_INLET_TEMP", "1day", "yyyy-MM-dd HH:mm");

		setReportDataForTrendingEx(selectedGadgets, para, userId, entityId, date, reportDir, fileNameHtml,
				"DashboardGadgetWeeklyTemperatureTrendingComponent", "trendingTemp1Week.png", "Highest Temperature of " + displayName + " (" + unit + ")",
				"jsTrendingTemp1Week", false, "MAX_INLET_TEMP", "1week", "yyyy-MM-dd HH:mm");

		setReportDataForTrendingEx(selectedGadgets, para, userId, entityId, date, reportDir, fileNameHtml,
				"DashboardGadgetMonthlyTemperatureTrendingComponent", "trendingTemp1Month.png", "Highest Temperature of " + displayName + " (" + unit + ")",
				"jsTrendingTemp1Month", false, "MAX_INLET_TEMP", "1month", "MM/dd/yy");

		// Power charts are titled in watts regardless of the thermal unit setting.
		unit = "W";

		// The power title wording changes here: with entityId 7 named "Room A" the title is "Total
		// IT Equipment Power of Room A(W)", and with a negative id it is "Total IT Equipment Power
		// (W)".
		if (entityId >= 0)
			displayName = "of " + entityName;
		else
			displayName = "";

		setReportDataForTrendingEx(selectedGadgets, para, userId, entityId, date, reportDir, fileNameHtml,
				"DashboardGadgetDailyPowerTrendingComponent", "trendingPower1Day.png", "Total IT Equipment Power " + displayName + "(" + unit + ")",
				"jsTrendingPower1Day", true, "IT_EQPMNT_PWR", "1day", "yyyy-MM-dd HH:mm");

		setReportDataForTrendingEx(selectedGadgets, para, userId, entityId, date, reportDir, fileNameHtml,
				"DashboardGadgetWeeklyPowerTrendingComponent", "trendingPower1Week.png", "Total IT Equipment Power " + displayName + "(" + unit + ")",
				"jsTrendingPower1Week", true, "IT_EQPMNT_PWR", "1week", "yyyy-MM-dd HH:mm");

		setReportDataForTrendingEx(selectedGadgets, para, userId, entityId, date, reportDir, fileNameHtml,
				"DashboardGadgetMonthlyPowerTrendingComponent", "trendingPower1Month.png", "Total IT Equipment Power " + displayName + "(" + unit + ")",
				"jsTrendingPower1Month", true, "IT_EQPMNT_PWR", "1month", "MM/dd/yy");

		// The carbon title reuses the power-style displayName, so a negative id yields " Annual
		// Carbon Emission Trending (ton)".
		unit = "ton";

		// The carbon chart is drawn from sustainability data by ReportChart rather than from the
		// trending query used by the other six charts.
		setReportDataForTrendingCarbon(selectedGadgets, para, userId, entityId, date, reportDir, fileNameHtml,
				"DashboardGadgetCarbonEmissionTrendingComponent", "trendingCarbonAnnual.png", " Annual Carbon Emission Trending " + displayName + "(" + unit + ")",
				"jsTrendingCarbonEmission", true, "IT_EQPMNT_PWR", "1year", "yyyy-MM-dd HH:mm");
	}

	/**
	 * set report data for trending data
	 */
	private static void setReportDataForTrendingCarbon(HashMap<Integer, String> selectedGadgets,
													   HashMap<String, String> para, int userId, int entityId, Date date, String reportDir,
													   String fileNameHtml, String gadgetName, String fileNameImg, String title,
													   String jsClass, boolean isPower, String dataType, String timeType, String timeFormat) {
		try {
			// An unselected gadget gets its gadget name mapped to an empty string and no image
			// file is written.
			if (!(selectedGadgets.containsValue(gadgetName))) {
				para.put(gadgetName, "");
				return;
			}

			// Negative ids are mapped to -4 as in the other sustainability calls; the three
			// boolean flags are passed as given.
			SustainabilityOverviewData data = SustainabilityHandler.getCarbonEmissionData(entityId < 0 ? -4 : entityId, true,
					false, true);
			JFreeChart jfreechart = ReportChart.getCarbonEmissionChart(data, true);

			// The image lands in a resource directory derived from the HTML file name; mkdir runs
			// before saving so the PNG write has a directory to go into.
			String fileNameHtmlDir = ReportUtil.getHtmlFileResDir(fileNameHtml);
			ReportUtil.mkdir(reportDir + fileNameHtmlDir);
			// Written at 600 by 400 pixels; the file name is fixed per chart, so a second run for
			// the same report overwrites the earlier image.
			ChartUtils.saveChartAsPNG(new File(reportDir + fileNameHtmlDir + File.separator + fileNameImg), jfreechart, 600, 400);

			StringBuilder sb = new StringBuilder();
			// The src is relative to the HTML file, "./dir/name.png", so the report and its
			// resource directory must stay side by side.
			sb.append("<img src=\"." + "/" + fileNameHtmlDir + "/" + fileNameImg + "\" " + "style=\"" + "width: 600px; height: 400px;\"></img>");
			para.put(jsClass, sb.toString());
		} catch (Throwable t) {
			t.printStackTrace();
			String errmsg = "set report data failed with exception:" + t;
			AppLogger.error(errmsg, t);
			// The error text goes under the same key the img tag would have used, so it shows in
			// place of the chart.
			para.put(jsClass, errmsg);
		}
	}

	/**
	 * set report data for trending data
	 */
	private static void setReportDataForTrendingEx(HashMap<Integer, String> selectedGadgets,
												   HashMap<String, String> para, int userId, int entityId, Date date, String reportDir,
												   String fileNameHtml, String gadgetName, String fileNameImg, String title,
												   String jsClass, boolean isPower, String dataType, String timeType, String timeFormat) {
		try {
			// Checked inside the try, so even the gadget test cannot throw out of this method.
			if (!(selectedGadgets.containsValue(gadgetName))) {
				para.put(gadgetName, "");
				return;
			}

			// Asks for a single data type on time page 1 for the given time window; only the first
			// series of the reply is charted.
			GetTrendingDataRequestData reqData = new GetTrendingDataRequestData();
			reqData.setDataTypes(new String[] { dataType });
			reqData.setEntityId(entityId);
			reqData.setIsPower(isPower);
			reqData.setTimePage(1);
			reqData.setTimeType(timeType);

			// A null reply or an empty first series leaves the dataset empty, and an empty chart
			// is still drawn and saved.
			GetTrendingDataResponseData datas = DataAccess.getTrendingData(reqData);

			// Each point's time is formatted with the caller's pattern and used as the category
			// key of the line chart.
			SimpleDateFormat ff = new SimpleDateFormat(timeFormat);
			DefaultCategoryDataset dataset = new DefaultCategoryDataset();
			if (datas != null && datas.getDatas() != null && datas.getDatas().length > 0
					&& datas.getDatas()[0].getPtDatas() != null && datas.getDatas()[0].getPtDatas().length > 0) {
				PtData[] all = datas.getDatas()[0].getPtDatas();
				for (PtData one : all) {
					// Points with a negative value are skipped, so gaps in the data drop out of
					// the chart rather than plotting as negatives.
					if (one.getValue64() >= 0) {
						String timeStr = ff.format(one.getTime());
						long value = one.getValue64();
						// Temperature series are converted by DataAccessUtil.getThermalWithoutUnit
						// before plotting; power values (isPower true) are plotted as read.
						if(!isPower)
							value = DataAccessUtil.getThermalWithoutUnit(value);
						// DefaultCategoryDataset.addValue replaces the value for an existing row
						// and column key, so points whose formatted times match keep only the last
						// one; with the monthly "MM/dd/yy" pattern, all points of one day collapse
						// to the latest point read.
						dataset.addValue(value, dataType, timeStr);
					}
				}
			}

			// No legend, tooltips or URLs and empty axis labels; ReportChart.customLineChart then
			// applies the shared styling before saving.
			JFreeChart chart = ChartFactory.createLineChart(title, "", "", dataset, PlotOrientation.VERTICAL, false, false, false);
			ReportChart.customLineChart(chart);

			String fileNameHtmlDir = ReportUtil.getHtmlFileResDir(fileNameHtml);
			ReportUtil.mkdir(reportDir + fileNameHtmlDir);
			ChartUtils.saveChartAsPNG(new File(reportDir + fileNameHtmlDir + File.separator + fileNameImg), chart, 600, 400);

			StringBuilder sb = new StringBuilder();
			sb.append("<img src=\"." + "/" + fileNameHtmlDir + "/" + fileNameImg + "\" " + "style=\"" + "width: 600px; height: 400px;\"></img>");
			para.put(jsClass, sb.toString());
		} catch (Throwable t) {
			t.printStackTrace();
			String errmsg = "set report data failed with exception:" + t;
			AppLogger.error(errmsg, t);
			para.put(jsClass, errmsg);
		}
	}

	/**
	 * set report data for inventory changes
	 * @param selectedGadgets
	 * @param para
	 * @param userId
	 * @param entityId
	 * @param date
	 */
	private static void setReportDataForRecentInventoryChanges(HashMap<Integer, String> selectedGadgets,
															   HashMap<String, String> para, int userId,
															   int entityId, Date date) {
		try {
			// An unselected gadget gets an empty string under its gadget name and no query is
			// made.
			if (!(selectedGadgets.containsValue("DashboardGadgetRecentInventoryChangesComponent"))) {
				para.put("DashboardGadgetRecentInventoryChangesComponent", "");
				return;
			}

			CriteriaDescriptor crDes = new CriteriaDescriptor();
			PaginationDescriptor paginationObj = new PaginationDescriptor();
			// Requests page 0 with 5 rows, so at most five changes are asked for regardless of
			// rowCount.
			paginationObj.setCurrentPage(0);
			paginationObj.setRowCountPerPage(5);
			crDes.setPaginationObj(paginationObj);

			java.util.ArrayList<SortDescriptor> sorts = new java.util.ArrayList<SortDescriptor>();
			// Sorted on timestamp with order code 2, the same code the event queries use for their
			// timestamp sort.
			SortDescriptor fd = new SortDescriptor();
			fd.setField("timestamp");
			fd.setOrder(2);
			sorts.add(fd);
			crDes.setSortObj(sorts.toArray(new SortDescriptor[0]));


			// Returns the changes for entityId under the criteria above; each entry supplies
			// device name, component name and timestamp.
			java.util.ArrayList<EventInventoryData> resp = EventReqHandler.getRecentInventoryChangesData(entityId, crDes);
			StringBuilder sb = new StringBuilder();
			sb.append("<table class=\"uiReportTable\">");
			sb.append("<tr class=\"" + "uiReportTableHeadTr" + "\">");
			sb.append("<th>" + "Device" + "</th>");
			sb.append("<th>" + "Component" + "</th>");
			sb.append("<th>" + "Timestamp" + "</th>");
			sb.append("</tr>");

			SimpleDateFormat ff = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			int count = 0;
			// This loop has no rowCount cap, so count ends equal to total and the footer shows,
			// for example, "Row Count: 5/5".
			for (EventInventoryData one : resp) {
				count++;
				String timeStr = ff.format(one.getTimestamp());
				sb.append("<tr class=\"" + "uiReportTableDataTr" + "\">");
				sb.append("<td>" + escapeHtml(one.getEntityName()) + "</td>");
				sb.append("<td>" + escapeHtml(one.getComponentName()) + "</td>");
				sb.append("<td>" + timeStr + "</td>");
				sb.append("</tr>");
			}
			sb.append("</table>");

			// The footer shows rows written over rows returned, the same format every table in
			// this class uses.
			int total = resp.size();
			sb.append("<div class=\"" + "uiRowCountLine" + "\">");
			sb.append("<span class=\"" + "uiRowCount" + "\">" + "Row Count: " + count + "/" + total + "</span>");
			sb.append("</div>");
			para.put("jsRecentInventoryChanges", sb.toString());
		} catch (Throwable t) {
			t.printStackTrace();
			String errmsg = "set report data failed with exception:" + t;
			AppLogger.error(errmsg, t);
			para.put("jsRecentInventoryChanges", errmsg);
		}
	}

	/**
	 * set report data for events
	 * @param selectedGadgets
	 * @param para
	 * @param userId
	 * @param entityId
	 * @param date
	 * @param rowCount
	 */
	private static void setReportDataForEvents(HashMap<Integer, String> selectedGadgets,
											   HashMap<String, String> para, int userId,
											   int entityId, Date date, int rowCount) {
		try {
			// An unselected events gadget gets an empty string under its gadget name.
			if (!(selectedGadgets.containsValue("DashboardGadgetEventsComponent"))) {
				para.put("DashboardGadgetEventsComponent", "");
				return;
			}

			// The compression setting both changes the query and adds a Count column, so it is
			// read once and passed to both calls.
			boolean isCompressed = isEventCompressed(userId);
			EventData[] resp = getEventsForDashboard(entityId, isCompressed);
			StringBuilder sb = new StringBuilder();
			// The shared table builder applies the rowCount cap and appends the row-count footer.
			generateEventTableStr(sb, rowCount, resp, isCompressed);
			para.put("jsEvents", sb.toString());

		} catch (Throwable t) {
			t.printStackTrace();
			String errmsg = "set report data failed with exception:" + t;
			AppLogger.error(errmsg, t);
			para.put("jsEvents", errmsg);
		}
	}

	/**
	 * check config for whether events is compressed
	 * @param userId
	 * @return
	 * @throws ConsoleDbException
	 * @throws ConsoleSecurityException
	 */
	private static boolean isEventCompressed(int userId)
			throws ConsoleDbException, ConsoleSecurityException {
		// Compression is on by default; only the exact stored value "false" turns it off, so a
		// missing setting or any other text keeps it on.
		boolean isCompressed = true;
		String value = DatabaseAccess.getInstance().getConfiguration(
				userId, "Dashboard_Event_IsCompressed");
		if (value != null && value.equals("false")) {
			isCompressed = false;
		}
		return isCompressed;
	}

	/**
	 * get event statistic data
	 * @param type
	 * @param entityId
	 * @param condition
	 * @param begin
	 * @param end
	 * @param isCompressed
	 * @return
	 * @throws ConsoleStubException
	 * @throws ConsoleIllegalArgumentException
	 * @throws ConsoleConfigException
	 * @throws ConsoleDbException
	 * @throws ConsoleSecurityException
	 * @throws IOException
	 */
	private static EventData[] getEventsStatisticDataForDashboard(int type,
																  int entityId, String condition, Date begin, Date end, boolean isCompressed)
			throws ConsoleStubException, ConsoleIllegalArgumentException,
			ConsoleConfigException, ConsoleDbException,
			ConsoleSecurityException, IOException {
		// Builds the event query for one section of the event statistic: type 1 filters by
		// severity name, type 2 by raw category, and any other type by a time window that needs
		// non-null begin and end.
		CriteriaDescriptor crDes = new CriteriaDescriptor();
		java.util.ArrayList<FilterDescriptor> fds = new java.util.ArrayList<FilterDescriptor>();

		// The entity filter is added only for a positive id whose sub-entity list is non-empty;
		// otherwise the query is not restricted by entity.
		if (entityId > 0) {
			java.util.ArrayList<String> allEntityIdsStrings = EventReqHandler.getAllSubEntityIds(entityId);
			if (!allEntityIdsStrings.isEmpty()) {
				FilterDescriptor fd = new FilterDescriptor();
				fd.setField("entityId");
				fd.setOp("=");
				fd.setOpTarget(allEntityIdsStrings.toArray(new String[0]));
				fds.add(fd);
			}
		}

		// EventSeverity.valueOf throws IllegalArgumentException when condition is not an enum
		// constant name, which ends the whole severity section in its caller's catch.
		if (type == 1) //severity condition
		{
			EventSeverity severity = EventSeverity.valueOf(condition);
			FilterDescriptor fd = new FilterDescriptor();
			fd.setField("severity");
			fd.setOp("=");
			fd.setOpTarget(new String[]{"" + severity.getValue()});
			fds.add(fd);
		}
		else if (type == 2) {
			// The category label is matched as given, without localisation; the caller localises
			// it only for display.
			FilterDescriptor fd = new FilterDescriptor();
			fd.setField("eventCategory");
			fd.setOp("=");
			fd.setOpTarget(new String[]{condition});
			fds.add(fd);
		}
		else {
			// Lower bound is exclusive and upper bound inclusive, so the window is (begin, end];
			// both are sent in GMT string form.
			FilterDescriptor fd = new FilterDescriptor();
			fd.setField("timestamp");
			fd.setOp(">");
			fd.setOpTarget(new String[]{begin.toGMTString()});
			fds.add(fd);

			FilterDescriptor fd1 = new FilterDescriptor();
			fd1.setField("timestamp");
			fd1.setOp("<=");
			fd1.setOpTarget(new String[]{end.toGMTString()});
			fds.add(fd1);
		}

		// The filters are passed in the order added: entity first, then the condition filters.
		crDes.setFilterObj(fds.toArray(new FilterDescriptor[0]));

		java.util.ArrayList<SortDescriptor> sorts = new java.util.ArrayList<SortDescriptor>();
		// Results are sorted by timestamp with order code 2.
		SortDescriptor fd = new SortDescriptor();
		fd.setField("timestamp");
		fd.setOrder(2);
		sorts.add(fd);
		crDes.setSortObj(sorts.toArray(new SortDescriptor[0]));

		// The compression flag is passed through, so compressed events come back grouped with a
		// count that generateEventTableStr can show.
		JobBaseResponse baseRep = EventReqHandler.enumerateEventData(crDes, isCompressed);
		JobResponse jobResponse = null;
		// Any reply that is not a JobResponse becomes an empty array, which renders as a table
		// with only a header and a 0/0 footer.
		if ((baseRep instanceof JobResponse)) {
			jobResponse = (JobResponse) baseRep;
			EventData[] datas = (EventData[]) jobResponse.getResponseObj();
			return datas;
		} else {
			return new EventData[0];
		}
	}

	/**
	 * get event data for dashboard
	 * @param entityId
	 * @param isCompressed
	 * @return
	 * @throws ConsoleStubException
	 * @throws ConsoleIllegalArgumentException
	 * @throws ConsoleConfigException
	 * @throws ConsoleDbException
	 * @throws ConsoleSecurityException
	 * @throws IOException
	 */
	private static EventData[] getEventsForDashboard(int entityId, boolean isCompressed)
			throws ConsoleStubException, ConsoleIllegalArgumentException,
			ConsoleConfigException,
			ConsoleDbException, ConsoleSecurityException, IOException {
		// Builds the query for the main events gadget: an optional entity filter plus a bracketed
		// group of severity and notification filters, sorted by timestamp.
		CriteriaDescriptor crDes = new CriteriaDescriptor();
		java.util.ArrayList<FilterDescriptor> fds = new java.util.ArrayList<FilterDescriptor>();
		// As in the statistic query, the entity filter appears only for a positive id with at
		// least one sub-entity id.
		if (entityId > 0) {
			java.util.ArrayList<String> allEntityIdsStrings = EventReqHandler.getAllSubEntityIds(entityId);
			if (!allEntityIdsStrings.isEmpty()) {
				FilterDescriptor fd = new FilterDescriptor();
				fd.setField("entityId");
				fd.setOp("=");
				fd.setOpTarget(allEntityIdsStrings.toArray(new String[0]));
				fds.add(fd);
			}
		}

		// Severity values 0 and 1 are matched; setAndWithNextfield(false) and
		// setBracketBefore(true) open a group that the notificationId filter closes, so the two
		// conditions are joined with each other rather than with an AND.
		FilterDescriptor fd = new FilterDescriptor();
		fd.setField("severity");
		fd.setOp("=");
		fd.setOpTarget(new String[]{"0", "1"});
		fd.setAndWithNextfield(false);
		fd.setBracketBefore(true);
		fds.add(fd);

		// Closes the bracket opened by the severity filter; removing either bracket flag would
		// change how the group combines with the entity filter.
		FilterDescriptor fd1 = new FilterDescriptor();
		fd1.setField("notificationId");
		fd1.setOp(">");
		fd1.setOpTarget(new String[]{"0"});
		fd1.setBracketAfter(true);
		fds.add(fd1);

		crDes.setFilterObj(fds.toArray(new FilterDescriptor[0]));

		java.util.ArrayList<SortDescriptor> sorts = new java.util.ArrayList<SortDescriptor>();
		SortDescriptor fd2 = new SortDescriptor();
		fd2.setField("timestamp");
		fd2.setOrder(2);
		sorts.add(fd2);
		crDes.setSortObj(sorts.toArray(new SortDescriptor[0]));

		// Same reply handling as the statistic query: a non-JobResponse reply yields an empty
		// array.
		JobBaseResponse baseRep = EventReqHandler.enumerateEventData(crDes, isCompressed);

		JobResponse jobResponse = null;
		if ((baseRep instanceof JobResponse)) {
			jobResponse = (JobResponse) baseRep;
			EventData[] datas = (EventData[]) jobResponse.getResponseObj();
			return datas;
		} else {
			return new EventData[0];
		}
	}
	/**
	 * set report data for hotspots
	 * @param selectedGadgets
	 * @param para
	 * @param userId
	 * @param entityId
	 * @param date
	 */
	private static void setReportDataForHotspots(HashMap<Integer, String> selectedGadgets,
												 HashMap<String, String> para, int userId,
												 int entityId, Date date, int rowCount) {
		try {
			// An unselected hotspots gadget gets an empty string under its gadget name.
			if (!(selectedGadgets.containsValue("DashboardGadgetHotspotsComponent"))) {
				para.put("DashboardGadgetHotspotsComponent", "");
				return;
			}

			// Each returned entry supplies a name and a temperature value; the list is rendered in
			// the order returned.
			ServerPtData[] resp = DataAccess.getHotspots(entityId);
			StringBuilder sb = new StringBuilder();
			sb.append("<table class=\"uiReportTable\">");
			sb.append("<tr class=\"" + "uiReportTableHeadTr" + "\">");
			sb.append("<th>" + "Name" + "</th>");
			sb.append("<th>" + "Temperature" + "</th>");
			sb.append("</tr>");

			int count = 0;
			for (ServerPtData one : resp) {
				// With rowCount 2 and five hotspots, two rows are written, then one ellipsis row,
				// and the footer reads "Row Count: 2/5"; a negative rowCount writes all rows.
				if (rowCount >= 0 && count >= rowCount) {
					sb.append("<tr class=\"" + "uiReportTableDataTr" + "\">");
					sb.append("<td>" + "..."+ "</td>");
					sb.append("<td>" + "..." + "</td>");
					sb.append("</tr>");
					break;
				}

				count++;
				sb.append("<tr class=\"" + "uiReportTableDataTr" + "\">");
				sb.append("<td>" + escapeHtml(one.getName()) + "</td>");
				sb.append("<td>" + ReportUtil.getValueOrNA(one.getValue(), "℃") + "</td>");
				sb.append("</tr>");
			}
			sb.append("</table>");

			// total is the full array length, so the footer tells how many rows the cap left out.
			int total = resp.length;
			sb.append("<div class=\"" + "uiRowCountLine" + "\">");
			sb.append("<span class=\"" + "uiRowCount" + "\">" + "Row Count: " + count + "/" + total + "</span>");
			sb.append("</div>");

			para.put("jsHotspots", sb.toString());

		} catch (Throwable t) {
			t.printStackTrace();
			String errmsg = "set report data failed with exception:" + t;
			AppLogger.error(errmsg, t);
			para.put("jsHotspots", errmsg);
		}
	}

	/**
	 * set report data for server firmware
	 * @param selectedGadgets
	 * @param para
	 * @param userId
	 * @param entityId
	 * @param date
	 */
	private static void setReportDataForServerFirmwareOutlier(HashMap<Integer, String> selectedGadgets,
															  HashMap<String, String> para, int userId,
															  int entityId, Date date, int rowCount) {
		try {
			// An unselected firmware gadget gets an empty string under its gadget name.
			if (!(selectedGadgets.containsValue("DashboardGadgetFirmwareAnomalyComponent"))) {
				para.put("DashboardGadgetFirmwareAnomalyComponent", "");
				return;
			}

			// An empty criteria object and a default request are passed, so any filtering is left
			// to FirmwareAnalysis.GetAnomalyVersion for the given entity.
			CriteriaDescriptor crDes = new CriteriaDescriptor();
			GetAnomalyVersionRequest reqData = new GetAnomalyVersionRequest();
			GetAnomalyVersionResponse resp = FirmwareAnalysis.GetAnomalyVersion(reqData, crDes, entityId);
			StringBuilder sb = new StringBuilder();
			sb.append("<table class=\"uiReportTable\">");
			sb.append("<tr class=\"" + "uiReportTableHeadTr" + "\">");
			sb.append("<th>" + "Model" + "</th>");
			sb.append("<th>" + "Firmware Name" + "</th>");
			sb.append("<th>" + "Firmware Version" + "</th>");
			sb.append("</tr>");

			int count = 0;

			// A null reply or null version list produces a header-only table instead of an
			// exception.
			if (resp != null && resp.getVersionInfo() != null) {
				for (VersionInfo one : resp.getVersionInfo()) {
					if (rowCount >= 0 && count >= rowCount) {
						sb.append("<tr class=\"" + "uiReportTableDataTr" + "\">");
						sb.append("<td>" + "..."+ "</td>");
						sb.append("<td>" + "..." + "</td>");
						sb.append("<td>" + "..." + "</td>");
						sb.append("</tr>");
						break;
					}

					count++;
					sb.append("<tr class=\"" + "uiReportTableDataTr" + "\">");
					sb.append("<td>" + escapeHtml(one.getModel()) + "</td>");
					sb.append("<td>" + escapeHtml(one.getFirmwareName()) + "</td>");
					sb.append("<td>" + escapeHtml(one.getVersion()) + "</td>");
					sb.append("</tr>");
				}
			}

			sb.append("</table>");

			// Uses the same null checks as the loop, giving a "0/0" footer when nothing came back.
			int total = resp != null && resp.getVersionInfo() != null ? resp.getVersionInfo().length : 0;
			sb.append("<div class=\"" + "uiRowCountLine" + "\">");
			sb.append("<span class=\"" + "uiRowCount" + "\">" + "Row Count: " + count + "/" + total + "</span>");
			sb.append("</div>");

			para.put("jsServerFirmwareOutlier", sb.toString());

		} catch (Throwable t) {
			t.printStackTrace();
			String errmsg = "set report data failed with exception:" + t;
			AppLogger.error(errmsg, t);
			para.put("jsServerFirmwareOutlier", errmsg);
		}
	}

	/**
	 * set report data for fan failure list
	 * @param selectedGadgets
	 * @param para
	 * @param userId
	 * @param entityId
	 * @param date
	 */
	private static void setReportDataForFanOutlier(HashMap<Integer, String> selectedGadgets,
												   HashMap<String, String> para, int userId, int entityId, Date date, int rowCount) {
		try {
			// An unselected fan-failure gadget gets an empty string under its gadget name.
			if (!(selectedGadgets.containsValue("DashboardGadgetFanFailureComponent"))) {
				para.put("DashboardGadgetFanFailureComponent", "");
				return;
			}

			CriteriaDescriptor crDes = new CriteriaDescriptor();
			// Fetches the latest fan failure data for the entity with empty criteria; each entry
			// supplies a server name and a data text.
			GetPredictiveFanFailureDataResponse resp = FanFailure.getLatestFanFailureData(crDes, entityId);

			StringBuilder sb = new StringBuilder();
			sb.append("<table class=\"uiReportTable\">");
			sb.append("<tr class=\"" + "uiReportTableHeadTr" + "\">");
			sb.append("<th>" + "Server" + "</th>");
			sb.append("<th>" + "Data" + "</th>");
			sb.append("</tr>");

			int count = 0;
			// The reply and its data array are used without null checks, so a null here ends in
			// the catch and the error text is stored under jsFanOutlier.
			for (FanFailureData one : resp.getData()) {
				if (rowCount >= 0 && count >= rowCount) {
					sb.append("<tr class=\"" + "uiReportTableDataTr" + "\">");
					sb.append("<td>" + "..."+ "</td>");
					sb.append("<td>" + "..." + "</td>");
					sb.append("</tr>");
					break;
				}

				count++;
				sb.append("<tr class=\"" + "uiReportTableDataTr" + "\">");
				sb.append("<td>" + escapeHtml(one.getName()) + "</td>");
				sb.append("<td>" + escapeHtml(one.getData()) + "</td>");
				sb.append("</tr>");
			}
			sb.append("</table>");

			// Footer shows rows written against the full array length.
			int total = resp.getData().length;
			sb.append("<div class=\"" + "uiRowCountLine" + "\">");
			sb.append("<span class=\"" + "uiRowCount" + "\">" + "Row Count: " + count + "/" + total + "</span>");
			sb.append("</div>");

			para.put("jsFanOutlier", sb.toString());

		} catch (Throwable t) {
			t.printStackTrace();
			String errmsg = "set report data failed with exception:" + t;
			AppLogger.error(errmsg, t);
			para.put("jsFanOutlier", errmsg);
		}
	}

	/**
	 * set report data for cooling anomaly
	 * @param selectedGadgets
	 * @param para
	 * @param userId
	 * @param entityId
	 * @param date
	 */
	private static void setReportDataForCoolingAnomaly(HashMap<Integer, String> selectedGadgets,
													   HashMap<String, String> para, int userId, int entityId, Date date, int rowCount) {
		try {
			// An unselected cooling-anomaly gadget gets an empty string under its gadget name.
			if (!(selectedGadgets.containsValue("DashboardGadgetCoolingAnomalyComponent"))) {
				para.put("DashboardGadgetCoolingAnomalyComponent", "");
				return;
			}

			CriteriaDescriptor crDes = new CriteriaDescriptor();
			// The status call's result is cast to an array of CoolingAnomalyStatusData; a result
			// of another type throws ClassCastException, which ends in the catch.
			CoolingAnomalyStatusData[] resp = (CoolingAnomalyStatusData[]) CoolingAnomalyManager.GetCoolingAnomalyStatus(crDes, entityId);

			StringBuilder sb = new StringBuilder();
			sb.append("<table class=\"uiReportTable\">");
			sb.append("<tr class=\"" + "uiReportTableHeadTr" + "\">");
			sb.append("<th>" + "Room Name" + "</th>");
			sb.append("<th>" + "Timestamp" + "</th>");
			sb.append("</tr>");

			SimpleDateFormat ff = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			int count = 0;
			// Rows hold a room name and a timestamp, capped by rowCount in the same way as the
			// other tables.
			for (CoolingAnomalyStatusData one : resp) {
				if (rowCount >= 0 && count >= rowCount) {
					sb.append("<tr class=\"" + "uiReportTableDataTr" + "\">");
					sb.append("<td>" + "..." + "</td>");
					sb.append("<td>" + "..."+ "</td>");
					sb.append("</tr>");
					break;
				}

				count++;
				// Each entry's date is formatted to the second; the room name is escaped but the
				// formatted time needs no escaping.
				String tmp = ff.format(one.getDate());
				sb.append("<tr class=\"" + "uiReportTableDataTr" + "\">");
				sb.append("<td>" + escapeHtml(one.getName()) + "</td>");
				sb.append("<td>" + tmp + "</td>");
				sb.append("</tr>");
			}
			sb.append("</table>");

			// Footer shows rows written over rows returned.
			int total = resp.length;
			sb.append("<div class=\"" + "uiRowCountLine" + "\">");
			sb.append("<span class=\"" + "uiRowCount" + "\">" + "Row Count: " + count + "/" + total + "</span>");
			sb.append("</div>");

			para.put("jsCoolingAnomaly", sb.toString());

		} catch (Throwable t) {
			t.printStackTrace();
			String errmsg = "set report data failed with exception:" + t;
			AppLogger.error(errmsg, t);
			para.put("jsCoolingAnomaly", errmsg);
		}
	}

	/**
	 * set report data for component fault
	 * @param selectedGadgets
	 * @param para
	 * @param userId
	 * @param entityId
	 * @param date
	 */
	private static void setReportDataForComponentHealthSummary(HashMap<Integer, String> selectedGadgets,
															   HashMap<String, String> para, int userId, int entityId,
															   Date date, String reportDir, String fileNameHtml, int rowCount) {
		try {
			// An unselected component health gadget gets an empty string under its gadget name.
			if (!(selectedGadgets.containsValue("DashboardGadgetComponentHealthComponent"))) {
				para.put("DashboardGadgetComponentHealthComponent", "");
				return;
			}

			// The category statistics are fetched once and shared by the summary table and the
			// per-category tables, so both show the same set of categories.
			List<ServerCategoryFaultStat> resp = ServerComponentFaults.getServerCategoryFaultsStat(entityId);
			// The summary is built first; if it throws, the per-category tables are skipped and
			// only jsComponentHealthSummary gets the error text.
			setReportDataForComponentHealthSummaryForSummary(para, userId, entityId, date, resp);
			setReportDataForComponentHealthSummaryForAllTables(para, userId, entityId, date, resp, rowCount);
		} catch (Throwable t) {
			t.printStackTrace();
			String errmsg = "set report data failed with exception:" + t;
			AppLogger.error(errmsg, t);
			para.put("jsComponentHealthSummary", errmsg);
		}
	}


	/**
	 * set report data for component fault
	 * @param para
	 * @param userId
	 * @param entityId
	 * @param date
	 */
	private static void setReportDataForComponentHealthSummaryForAllTables(HashMap<String, String> para,
																		   int userId, int entityId,
																		   Date date, List<ServerCategoryFaultStat> resp, int rowCount)
			throws ConsoleStubException, ConsoleInternalException,
			ConsoleDbException, ConsoleSecurityException {

		// All category sections are appended to one builder and stored under a single key at the
		// end, so a failure in any category loses every section.
		StringBuilder sb = new StringBuilder();
		for (ServerCategoryFaultStat one : resp) {
			// The raw category name is the fallback; the localised "Health_Device_" message
			// replaces it only when the lookup does not throw.
			String tmp = one.getCategoryName();
			try {
				tmp = ConsoleResource.getMessage("Health_Device_" + one.getCategoryName().toUpperCase());
			}
			catch (Throwable e) {
			}

			// Each category triggers its own fault list query under the DATACENTER entity type
			// with the given entityId.
			List<ServerComponentFault> results = ServerComponentFaults.getServerCategoryFaultsList(EntityType.DATACENTER, entityId, one.getCategoryName());
			sb.append("<div class=\"" + "uiTopLine" + "\">");
			sb.append("<h4 class=\"" + "uiSectionTitle" + "\">" + "Component Health Summary" + " - " + escapeHtml(tmp) + "</h4>");
			sb.append("<div class=\"" + "uiSectionContent" + "\">");

			sb.append("<table class=\"uiReportTable\">");
			sb.append("<tr class=\"" + "uiReportTableHeadTr" + "\">");
			sb.append("<th>" + "Name" + "</th>");
			sb.append("<th>" + "Component" + "</th>");
			sb.append("<th>" + "Description" + "</th>");
			sb.append("</tr>");
			// The row cap applies per category, so with rowCount 3 and two categories up to six
			// fault rows are written.
			int count = 0;
			for (ServerComponentFault x : results) {
				// Once the cap is hit, one ellipsis row with three cells marks the cut and the
				// loop stops.
				if (rowCount >= 0 && count >= rowCount) {
					sb.append("<tr class=\"" + "uiReportTableDataTr" + "\">");
					sb.append("<td>" + "..."+ "</td>");
					sb.append("<td>" + "..." + "</td>");
					sb.append("<td>" + "..." + "</td>");
					sb.append("</tr>");
					break;
				}

				count++;
				String compnentName = getComponentDisplayName(x);
				sb.append("<tr class=\"" + "uiReportTableDataTr" + "\">");
				sb.append("<td>" + escapeHtml(x.getEntityName()) + "</td>");
				sb.append("<td>" + escapeHtml(compnentName) + "</td>");
				// The description cell comes from ReportUtil.getHealthDesc and is not passed
				// through escapeHtml, unlike the name cells.
				sb.append("<td>" + ReportUtil.getHealthDesc(x) + "</td>");
				sb.append("</tr>");
			}
			sb.append("</table>");

			int total = results.size();
			sb.append("<div class=\"" + "uiRowCountLine" + "\">");
			sb.append("<span class=\"" + "uiRowCount" + "\">" + "Row Count: " + count + "/" + total + "</span>");
			sb.append("</div>");

			sb.append("</div>");
			sb.append("</div>");

		}

		// Written only after every category has been processed successfully.
		para.put("jsComponentHealthSummaryAllTables", sb.toString());
	}


	/**
	 * Finds the component label by trying two message keys in order, "Health_Device_" and then
	 * "Health_CompName_" plus the upper-cased component name, and falls back to the raw name. For
	 * a component named "cpu" the keys tried are "Health_Device_CPU" and "Health_CompName_CPU".
	 */
	private static String getComponentDisplayName(ServerComponentFault x) {
		String compnentName = null;

		try {
			// A lookup that throws, including one from a null component name, is swallowed and
			// treated as no message.
			compnentName = ConsoleResource.getMessage("Health_Device_" + x.getComponentName().toUpperCase());
		}
		catch (Throwable e) {
		}

		// An empty message counts as missing, so the second key is still tried.
		if(compnentName != null && compnentName.length() > 0)
			return compnentName;

		compnentName = null;
		try{

			// The second lookup uses its own try so that failure of the first does not skip it.
			compnentName = ConsoleResource.getMessage("Health_CompName_" + x.getComponentName().toUpperCase());
		}
		catch (Throwable e) {
		}

		if(compnentName != null && compnentName.length() > 0)
			return compnentName;

		// If both lookups fail, the raw name is returned unchanged, which may be null.
		return  x.getComponentName();
	}

	/**
	 * Replaces the five HTML-significant characters with entities so names and descriptions cannot
	 * break the table markup; e.g. a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;.
	 */
	private static String escapeHtml(Object value) {
		// Returns null for null input; string concatenation in the callers then prints the text
		// "null" in the cell.
		if (value == null)
			return null;
		String text = value.toString();
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Every other character, including non-ASCII ones, is copied as is.
			switch (c) {
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '&': out.append("&amp;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	/**
	 * set report data for component fault
	 * @param para
	 * @param userId
	 * @param entityId
	 * @param date
	 */
	private static void setReportDataForComponentHealthSummaryForSummary(HashMap<String, String> para,
																		 int userId, int entityId,
																		 Date date, List<ServerCategoryFaultStat> resp)
			throws ConsoleStubException, ConsoleInternalException,
			ConsoleDbException, ConsoleSecurityException {

		// One two-column row per category: the localised category name and its count, in the order
		// the statistics were returned.
		StringBuilder sb = new StringBuilder();
		sb.append("<table class=\"uiReportTable\">");
		for (ServerCategoryFaultStat one : resp) {
			// Falls back to the raw category name when the message lookup throws, the same as the
			// per-category section headers.
			String tmp = one.getCategoryName();
			try {
				tmp = ConsoleResource.getMessage("Health_Device_" + one.getCategoryName().toUpperCase());
			}
			catch (Throwable e) {
			}

			sb.append("<tr class=\"" + "uiReportTableDataTr" + "\">");
			sb.append("<td class=\"" + "uiTableHeadTd uiTableTd50" + "\">" + escapeHtml(tmp) + "</td>");
			// The count is formatted without a unit.
			sb.append("<td>" + ReportUtil.getValueOrNA(one.getNumber(), null) + "</td>");
			sb.append("</tr>");
		}
		sb.append("</table>");
		para.put("jsComponentHealthSummary", sb.toString());
	}

	/**
	 * set report data for event statistic
	 * @param selectedGadgets
	 * @param para
	 * @param userId
	 * @param entityId
	 * @param date
	 */
	private static void setReportDataForEventStatistic(HashMap<Integer, String> selectedGadgets,
													   HashMap<String, String> para, int userId, int entityId, Date date, String reportDir,
													   String fileNameHtml, int rowCount) {
		try {
			// The statistic window starts at the current time aligned by
			// ConsoleUtility.getAligedTime with the given constant, and is passed in GMT string
			// form.
			Date begin = new Date();
			begin = ConsoleUtility.getAligedTime(0x15180L, begin);
			// One statistic fetch feeds all three event-stat gadgets, so they describe the same
			// moment.
			EventStatisticData event = EventReqHandler.getEventStatisticData(begin.toGMTString(), entityId, -1);

			// Each of the three helpers checks its own gadget and catches its own failure, so one
			// broken chart leaves the other two intact.
			setReportDataForEventBySeverity(event, selectedGadgets, para, userId, entityId, date, reportDir, fileNameHtml, rowCount);
			setReportDataForEventByCategory(event, selectedGadgets, para, userId, entityId, date, reportDir, fileNameHtml, rowCount);
			setReportDataForEventByDay(event, selectedGadgets, para, userId, entityId, date, reportDir, fileNameHtml, rowCount);
		} catch (Throwable t) {
			// Reached only when the shared fetch or alignment fails; all three gadget keys then
			// get the same error text.
			t.printStackTrace();
			String errmsg = "set report data failed with exception:" + t;
			AppLogger.error(errmsg, t);
			para.put("DashboardGadgetEventStatSeverityComponent", errmsg);
			para.put("DashboardGadgetEventStatCategoryComponent", errmsg);
			para.put("DashboardGadgetEventStatDayComponent", errmsg);
		}
	}

	/**
	 * set report data for event by day
	 * @param event
	 * @param selectedGadgets
	 * @param para
	 * @param userId
	 * @param entityId
	 * @param date
	 * @param reportDir
	 * @param fileNameHtml
	 * @param rowCount
	 */
	private static void setReportDataForEventByDay(EventStatisticData event,
												   HashMap<Integer, String> selectedGadgets, HashMap<String, String> para, int userId,
												   int entityId, Date date, String reportDir, String fileNameHtml, int rowCount)
	{
		try {
			// An unselected by-day gadget gets an empty string under its gadget name and no chart
			// is drawn.
			if (!(selectedGadgets.containsValue("DashboardGadgetEventStatDayComponent"))) {
				para.put("DashboardGadgetEventStatDayComponent", "");
				return;
			}

			// The days block holds the labels and one or more series whose data arrays are indexed
			// by label position.
			EventStatisticOne resp = event.getDays();
			HashSet<Double> valueSet = new HashSet<Double>();
			DefaultCategoryDataset dataset = new DefaultCategoryDataset();
			StringBuilder sb = new StringBuilder();

			// Each label is one day; for day i, the i-th value of every series is added to the bar
			// chart.
			String[] labels = resp.getLabels();
			for(int i = 0; i < labels.length; i++) {
				String label = labels[i];
				// Series with fewer values than labels throw ArrayIndexOutOfBoundsException, which
				// ends in the catch.
				EventStatistic[] es = resp.getDatasets();
				for(int j = 0; j < es.length; j++) {
					String series = es[j].getLabel();
					int count = es[j].getData()[i];
					dataset.addValue(count, series, label);

					// The counts are also gathered into a set so the bar chart's value axis can be
					// sized to the values seen.
					valueSet.add((double)count);
				}

				// Each day label also gets its own event table; the label must parse as
				// yyyy-MM-dd, otherwise the ParseException ends the whole by-day section.
				setReportDataForEventStatisticOneTable(3, sb, userId, entityId, date, rowCount, label);
			}

			// The chart is drawn only after all day tables are built.
			setReportDataForBarChart("Events By Day", "Day", "Count", para, userId,
					entityId, date, reportDir, fileNameHtml, "jsEventStatDayChart.png",
					"jsEventStatDayChart", dataset, valueSet);

			// The per-day tables go under a separate key from the chart image.
			para.put("jsEventStatDaySections", sb.toString());
		} catch (Throwable t) {
			t.printStackTrace();
			String errmsg = "set report data failed with exception:" + t;
			AppLogger.error(errmsg, t);
			para.put("jsEventStatDaySections", errmsg);
		}
	}

	/**
	 * set report data for event by severity
	 * @param event
	 * @param selectedGadgets
	 * @param para
	 * @param userId
	 * @param entityId
	 * @param date
	 * @param reportDir
	 * @param fileNameHtml
	 * @param rowCount
	 */
	private static void setReportDataForEventBySeverity(EventStatisticData event,
														HashMap<Integer, String> selectedGadgets, HashMap<String, String> para, int userId,
														int entityId, Date date, String reportDir, String fileNameHtml, int rowCount)
	{
		try {
			if (!(selectedGadgets.containsValue("DashboardGadgetEventStatSeverityComponent"))) {
				para.put("DashboardGadgetEventStatSeverityComponent", "");
				return;
			}

			// Only the first series of the severity block is used, its i-th value matching the
			// i-th label.
			EventStatisticOne resp = event.getSeverity();
			DefaultPieDataset dataset = new DefaultPieDataset();

			String[] labels = resp.getLabels();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < labels.length; i++) {
				String label = labels[i];
				int count = resp.getDatasets()[0].getData()[i];
				// Severity labels are used as pie keys unchanged.
				dataset.setValue(label, count);

				// Each severity gets a table of matching events, queried with the label as an
				// EventSeverity constant name.
				setReportDataForEventStatisticOneTable(1, sb, userId, entityId, date, rowCount, label);
			}

			// The pie image and the section tables go to different keys, so the report can place
			// them separately.
			setReportDataForPieChart("Events By Severity", para, userId,
					entityId, date, reportDir, fileNameHtml, "jsEventStatSeverityChart.png",
					"jsEventStatSeverityChart", dataset);

			para.put("jsEventStatSeveritySections", sb.toString());

		} catch (Throwable t) {
			t.printStackTrace();
			String errmsg = "set report data failed with exception:" + t;
			AppLogger.error(errmsg, t);
			para.put("jsEventStatSeveritySections", errmsg);
		}
	}

	/**
	 * get report data for event by Category
	 * @param event
	 * @param selectedGadgets
	 * @param para
	 * @param userId
	 * @param entityId
	 * @param date
	 * @param reportDir
	 * @param fileNameHtml
	 * @param rowCount
	 */
	private static void setReportDataForEventByCategory(EventStatisticData event,
														HashMap<Integer, String> selectedGadgets, HashMap<String, String> para, int userId,
														int entityId, Date date, String reportDir, String fileNameHtml, int rowCount)
	{
		try {
			if (!(selectedGadgets.containsValue("DashboardGadgetEventStatCategoryComponent"))) {
				para.put("DashboardGadgetEventStatCategoryComponent", "");
				return;
			}

			// Only the first series of the category block is read, as with severity.
			EventStatisticOne resp = event.getCategory();
			DefaultPieDataset dataset = new DefaultPieDataset();

			String[] labels = resp.getLabels();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < labels.length; i++) {
				String labelRaw = labels[i];
				// Pie slices use the localised category name, while the table query below keeps
				// the raw label, since the event filter matches raw category values.
				String label = ConsoleResource.getMessage("EVENT_CATEGORY_" + labelRaw);
				int count = resp.getDatasets()[0].getData()[i];
				dataset.setValue(label, count);

				// The raw label is localised again inside the table helper for its section title.
				setReportDataForEventStatisticOneTable(2, sb, userId, entityId, date, rowCount, labelRaw);
			}

			setReportDataForPieChart("Events By Category", para, userId,
					entityId, date, reportDir, fileNameHtml, "jsEventStatCategoryChart.png",
					"jsEventStatCategoryChart", dataset);

			para.put("jsEventStatCategorySections", sb.toString());

		} catch (Throwable t) {
			t.printStackTrace();
			String errmsg = "set report data failed with exception:" + t;
			AppLogger.error(errmsg, t);
			para.put("jsEventStatCategorySections", errmsg);
		}
	}

	/**
	 * set report data for event statistic one table
	 * @param type
	 * @param sb
	 * @param userId
	 * @param entityId
	 * @param date
	 * @param rowCount
	 * @param condition
	 * @throws ConsoleStubException
	 * @throws ConsoleInternalException
	 * @throws ConsoleDbException
	 * @throws ConsoleSecurityException
	 * @throws ConsoleIllegalArgumentException
	 * @throws ConsoleConfigException
	 * @throws IOException
	 * @throws ParseException
	 */
	private static void setReportDataForEventStatisticOneTable(int type, StringBuilder sb, int userId, int entityId,
															   Date date, int rowCount, String condition)
			throws ConsoleStubException,
			ConsoleInternalException, ConsoleDbException, ConsoleSecurityException,
			ConsoleIllegalArgumentException, ConsoleConfigException,
			IOException, ParseException {
		// Builds one titled section holding an event table for a severity, category or day, using
		// the same query and table code as the main events list.
		String title;
		Date begin = null;
		Date end = null;

		// Types 1 and 2 leave begin and end null, which is fine because only the time branch of
		// the query reads them.
		if (type == 1) {
			title = "Events by Severity" + " - " + condition;
		} else if (type == 2) {
			title = "Events by Category" + " - "+ ConsoleResource.getMessage("EVENT_CATEGORY_" + condition);
		} else {
			// The day label is parsed in the server's default time zone, so the window starts at
			// local midnight of that date.
			SimpleDateFormat ff = new SimpleDateFormat("yyyy-MM-dd");
			begin = ff.parse(condition);
			end = new Date();
			// end is begin plus 86,399,000 ms, one second short of 24 hours; with the (begin, end]
			// filter this covers the day from just after midnight to 23:59:59.
			end.setTime(begin.getTime() + 86399000);

			title = "Events by Day" + " - " + condition;
		}

		// The compression setting is read again for every section, so each table matches the
		// user's current setting.
		boolean isCompressed = isEventCompressed(userId);
		EventData[] resp = getEventsStatisticDataForDashboard(type, entityId, condition, begin, end, isCompressed);
		sb.append("<div class=\"" + "uiTopLine" + "\">");
		// The title is escaped because it can contain category messages or label text from the
		// statistic data.
		sb.append("<h4 class=\"" + "uiSectionTitle" + "\">" + escapeHtml(title) + "</h4>");
		sb.append("<div class=\"" + "uiSectionContent uiTableTextLeft" + "\">");

		generateEventTableStr(sb, rowCount, resp, isCompressed);

		sb.append("</div>");
		sb.append("</div>");
	}

	/**
	 * generate event table string
	 * @param sb
	 * @param rowCount
	 * @param resp
	 * @param isCompressed
	 */
	private static void generateEventTableStr(StringBuilder sb,
											  int rowCount, EventData[] resp, boolean isCompressed) {
		// Writes a complete event table with header, data rows, an optional ellipsis row and the
		// row-count footer into the caller's builder.
		sb.append("<table class=\"uiReportTable\">");
		sb.append("<tr class=\"" + "uiReportTableHeadTr" + "\">");
		sb.append("<th>" + "Severity" + "</th>");
		sb.append("<th>" + "Entity" + "</th>");
		sb.append("<th>" + "Serial Number" + "</th>");
		sb.append("<th>" + "Category" + "</th>");
		sb.append("<th>" + "Event Type" + "</th>");
		sb.append("<th>" + "Description" + "</th>");
		sb.append("<th>" + "Timestamp" + "</th>");
		// The Count column appears only for compressed events, and the ellipsis row adds a
		// matching cell so columns stay aligned.
		if(isCompressed)
			sb.append("<th>" + "Count" + "</th>");
		sb.append("</tr>");

		SimpleDateFormat ff = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		int count = 0;
		for (EventData one : resp) {
			// With rowCount 10 and 25 events, ten rows are written, then an ellipsis row, and the
			// footer reads "Row Count: 10/25".
			if (rowCount >= 0 && count >= rowCount) {
				sb.append("<tr class=\"" + "uiReportTableDataTr" + "\">");
				sb.append("<td>" + "..."+ "</td>");
				sb.append("<td>" + "..." + "</td>");
				sb.append("<td>" + "..." + "</td>");
				sb.append("<td>" + "..."+ "</td>");
				sb.append("<td>" + "..." + "</td>");
				sb.append("<td>" + "..."+ "</td>");
				sb.append("<td>" + "..."+ "</td>");
				if(isCompressed)
					sb.append("<td>" + "..."+ "</td>");
				sb.append("</tr>");
				break;
			}

			count++;
			String timeStr = ff.format(one.getTimestamp());
			// The category cell is the localised message and is not escaped, unlike the entity,
			// serial number, type and description cells.
			String catStr = ConsoleResource.getMessage("EVENT_CATEGORY_" + one.getEventCategory());
			sb.append("<tr class=\"" + "uiReportTableDataTr" + "\">");
			// The severity cell comes from ReportUtil.getEventSeverity and is written without
			// escaping.
			sb.append("<td>" + ReportUtil.getEventSeverity(one.getSeverity()) + "</td>");
			sb.append("<td>" + escapeHtml(one.getEntityName()) + "</td>");
			sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getAssetTag())) + "</td>");
			sb.append("<td>" + catStr + "</td>");
			sb.append("<td>" + escapeHtml(one.getEventType()) + "</td>");
			sb.append("<td>" + escapeHtml(one.getDescription()) + "</td>");
			sb.append("<td>" + timeStr + "</td>");
			if (isCompressed) {
				sb.append("<td>" + one.getCount() + "</td>");
			}
			sb.append("</tr>");
		}
		sb.append("</table>");

		// total is the full array length, so the footer shows how many events the cap left out.
		int total = resp.length;
		sb.append("<div class=\"" + "uiRowCountLine" + "\">");
		sb.append("<span class=\"" + "uiRowCount" + "\">" + "Row Count: " + count + "/" + total + "</span>");
		sb.append("</div>");
	}

	/**
	 * set report data for device health summary
	 * @param selectedGadgets
	 * @param para
	 * @param userId
	 * @param entityId
	 * @param date
	 */
	private static void setReportDataForDeviceHealthSummary(HashMap<Integer, String> selectedGadgets,
															HashMap<String, String> para, int userId, int entityId, Date date,
															String reportDir, String fileNameHtml, int rowCount) {
		try {
			// An unselected device health gadget gets an empty string under its gadget name.
			if (!(selectedGadgets.containsValue("DashboardGadgetDeviceHealthComponent"))) {
				para.put("DashboardGadgetDeviceHealthComponent", "");
				return;
			}

			// One health statistic call supplies both the four slice counts and the four entity id
			// lists for the tables.
			GetDeviceHealthStatResponse resp = ServerComponentFaults.getDeviceHealthStatData(entityId);
			DefaultPieDataset dataset = new DefaultPieDataset();
			// Slice labels are fixed strings; the pie draws the four counts in the order set here.
			dataset.setValue("Unsupport", resp.getUnsupported());
			dataset.setValue("Unknown", resp.getUnknown());
			dataset.setValue("Fault", resp.getFault());
			dataset.setValue("Normal", resp.getNormal());

			setReportDataForPieChart("Device Health Summary", para, userId,
					entityId, date, reportDir, fileNameHtml, "deviceHealthChart.png",
					"jsDeviceHealthChart", dataset);

			// Each health class gets its own table key and shares the same rowCount limit; if one
			// table throws, the later ones are skipped and the error goes only to jsDHUnsupport.
			setReportDataForDeviceHealthSummaryOneTable(para, userId, entityId, date, resp.getUnsupportedEntityIds(), "jsDHUnsupport", rowCount);
			setReportDataForDeviceHealthSummaryOneTable(para, userId, entityId, date, resp.getUnknownEntityIds(), "jsDHUnknown", rowCount);
			setReportDataForDeviceHealthSummaryOneTable(para, userId, entityId, date, resp.getFaultEntityIds(), "jsDHFault", rowCount);
			setReportDataForDeviceHealthSummaryOneTable(para, userId, entityId, date, resp.getNormalEntityIds(), "jsDHNormal", rowCount);

		} catch (Throwable t) {
			t.printStackTrace();
			String errmsg = "set report data failed with exception:" + t;
			AppLogger.error(errmsg, t);
			para.put("jsDHUnsupport", errmsg);
		}
	}


	/**
	 * set report data for a bar chart
	 * @param title
	 * @param categoryName
	 * @param valueName
	 * @param para
	 * @param userId
	 * @param entityId
	 * @param date
	 * @param reportDir
	 * @param fileNameHtml
	 * @param fileNameImg
	 * @param jsClass
	 * @param dataset
	 * @param valueSet
	 * @throws IOException
	 */
	private static void setReportDataForBarChart(String title, String categoryName, String valueName,
												 HashMap<String, String> para, int userId, int entityId, Date date, String reportDir,
												 String fileNameHtml, String fileNameImg, String jsClass, CategoryDataset dataset,
												 HashSet<Double> valueSet) throws IOException {
		// Vertical bar chart with legend and tooltips; category labels are turned to 45 degrees so
		// date labels do not overlap.
		JFreeChart chart = ChartFactory.createBarChart(title, categoryName, valueName, dataset,
				PlotOrientation.VERTICAL, true, true, false);
		chart.setBackgroundPaint(Color.white);
		CategoryPlot plot = chart.getCategoryPlot();
		plot.getDomainAxis().setCategoryLabelPositions(
				CategoryLabelPositions.UP_45);
		NumberAxis numberaxis = (NumberAxis) plot.getRangeAxis();
		// ReportChart.adjustAxisRange sets the value axis from the collected counts rather than
		// JFreeChart's automatic range.
		ReportChart.adjustAxisRange(numberaxis, valueSet);

		// Uses the same resource directory and relative img path scheme as the trending charts, at
		// 600 by 400 pixels.
		String fileNameHtmlDir = ReportUtil.getHtmlFileResDir(fileNameHtml);
		ReportUtil.mkdir(reportDir + fileNameHtmlDir);
		ChartUtils.saveChartAsPNG(new File(reportDir + fileNameHtmlDir + File.separator + fileNameImg), chart, 600, 400);

		StringBuilder sb = new StringBuilder();
		sb.append("<img src=\"." + "/" + fileNameHtmlDir + "/" + fileNameImg + "\" " + "style=\"" + "width: 600px; height: 400px;\"></img>");
		para.put(jsClass, sb.toString());
	}
	/**
	 * set report data for a pie chart
	 * @param title
	 * @param para
	 * @param userId
	 * @param entityId
	 * @param date
	 * @param reportDir
	 * @param fileNameHtml
	 * @param fileNameImg
	 * @param jsClass
	 * @param dataset
	 * @throws IOException
	 */
	private static void setReportDataForPieChart(String title, HashMap<String, String> para,
												 int userId, int entityId, Date date, String reportDir,
												 String fileNameHtml, String fileNameImg, String jsClass, DefaultPieDataset dataset) throws IOException {

		// Pie chart with legend, tooltips and URLs enabled, then styled by
		// ReportChart.customPieChart before saving.
		JFreeChart chart = ChartFactory.createPieChart(title, dataset, true, true, true);

		ReportChart.customPieChart(chart);

		String fileNameHtmlDir = ReportUtil.getHtmlFileResDir(fileNameHtml);

		ReportUtil.mkdir(reportDir + fileNameHtmlDir);

		// Saved as a 600 by 400 PNG under the report's resource directory, replacing any earlier
		// file of the same name.
		ChartUtils.saveChartAsPNG(new File(reportDir + fileNameHtmlDir + File.separator + fileNameImg), chart, 600, 400);

		StringBuilder sb = new StringBuilder();
		sb.append("<img src=\"." + "/" + fileNameHtmlDir + "/" + fileNameImg + "\" " + "style=\"" + "width: 600px; height: 400px;\"></img>");
		para.put(jsClass, sb.toString());
	}

	/**
	 * set report data for device health summary table
	 * @param para
	 * @param userId
	 * @param entityId
	 * @param date
	 */
	private static void setReportDataForDeviceHealthSummaryOneTable(HashMap<String, String> para,
																	int userId, int entityId, Date date, List<Integer> entityIds, String jsClass, int rowCount)
			throws ConsoleStubException,
			ConsoleInternalException, ConsoleDbException, ConsoleSecurityException {

		// Devices are looked up from the full device list and sorted by name, so table order does
		// not follow the order of the id list.
		Device[] resp = getDeviceByIds(entityIds);
		StringBuilder sb = new StringBuilder();
		sb.append("<table class=\"uiReportTable\">");
		sb.append("<tr class=\"" + "uiReportTableHeadTr" + "\">");
		sb.append("<th>" + "Device Name" + "</th>");
		sb.append("<th>" + "Address" + "</th>");
		sb.append("<th>" + "Device Model" + "</th>");
		sb.append("<th>" + "Rack" + "</th>");
		sb.append("</tr>");

		int count = 0;
		for (Device one : resp) {
			if (rowCount >= 0 && count >= rowCount) {
				sb.append("<tr class=\"" + "uiReportTableDataTr" + "\">");
				sb.append("<td>" + "..." + "</td>");
				sb.append("<td>" + "..."+ "</td>");
				sb.append("<td>" + "..." + "</td>");
				sb.append("<td>" + "..." + "</td>");
				sb.append("</tr>");
				break;
			}

			count++;
			// A device with no address object shows "N/A" instead of throwing.
			String tmp = one.getIpAddress() == null ? "N/A" : one.getIpAddress().getIp();
			sb.append("<tr class=\"" + "uiReportTableDataTr" + "\">");
			sb.append("<td>" + escapeHtml(one.getName()) + "</td>");
			sb.append("<td>" + escapeHtml(tmp) + "</td>");
			sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getModel())) + "</td>");
			sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getGroup())) + "</td>");
			sb.append("</tr>");
		}
		sb.append("</table>");

		// Footer shows rows written over matched devices, so ids with no matching device are not
		// counted.
		int total = resp.length;
		sb.append("<div class=\"" + "uiRowCountLine" + "\">");
		sb.append("<span class=\"" + "uiRowCount" + "\">" + "Row Count: " + count + "/" + total + "</span>");
		sb.append("</div>");

		para.put(jsClass, sb.toString());
	}


	/**
	 * set report data for device statistic
	 * @param selectedGadgets
	 * @param para
	 * @param userId
	 * @param entityId
	 * @param date
	 */
	private static void setReportDataForDeviceStatistic(HashMap<Integer, String> selectedGadgets,
														HashMap<String, String> para, int userId, int entityId, Date date, int rowCount) {
		try {
			// An unselected device status gadget gets an empty string under its gadget name and no
			// counts are fetched.
			if (!(selectedGadgets.containsValue("DashboardGadgetDeviceStatusComponent"))) {
				para.put("DashboardGadgetDeviceStatusComponent", "");
				return;
			}

			// The counts come from one statistic call; the tables below each run their own device
			// query, so counts and table totals can differ if devices change between calls.
			DeviceStatusStatisticResponse resp = DcModel.statisticDeviceStatus(entityId);

			// Ten count keys are filled, each formatted without a unit.
			para.put("jsDeviceStatNotInHierarchy", ReportUtil.getValueOrNA(resp.getNotInHierarchy(), null));
			para.put("jsDeviceStatConnectionLost", ReportUtil.getValueOrNA(resp.getDisconnected(), null));
			para.put("jsDeviceStatUnhealthy", ReportUtil.getValueOrNA(resp.getUnhealthy(), null));
			para.put("jsDeviceStatPowerOff", ReportUtil.getValueOrNA(resp.getPowerOff(), null));
			para.put("jsDeviceStatFailToMonitor", ReportUtil.getValueOrNA(resp.getNotBeingMonitered(), null));
			para.put("jsDeviceStatUnmanaged", ReportUtil.getValueOrNA(resp.getUnmanaged(), null));
			para.put("jsDeviceStatNoPowerMonitorCapability", ReportUtil.getValueOrNA(resp.getNoPowerCapability(), null));
			para.put("jsDeviceStatNoTemperatureMonitorCapability", ReportUtil.getValueOrNA(resp.getNoThermalCapability(), null));
			para.put("jsDeviceStatNoHealthMonitorCapability", ReportUtil.getValueOrNA(resp.getNoHealthCapability(), null));
			para.put("jsDeviceStatNoOfflined", ReportUtil.getValueOrNA(resp.getNoOffline(), null));

			// Tables are built one after another; if one throws, the rest are skipped and only
			// jsDeviceStatNotInHierarchy gets the error text.
			setReportDataForDeviceStatisticNotInHierarchy(para, userId, entityId, date, rowCount);
			setReportDataForDeviceStatisticConnectionLost(para, userId, entityId, date, rowCount);
			setReportDataForDeviceStatisticUnhealthy(para, userId, entityId, date, rowCount);
			setReportDataForDeviceStatisticPowerOff(para, userId, entityId, date, rowCount);
			setReportDataForDeviceStatisticFailToMonitor(para, userId, entityId, date, rowCount);
			setReportDataForDeviceStatisticUnmanaged(para, userId, entityId, date, rowCount);

			// The three capability tables share one builder and differ only in the capability type
			// and the output key.
			setReportDataForDeviceStatisticNoCapability(para, userId, entityId, date, "POWER", "jsDSNoPowerMonitorCapability", rowCount);
			setReportDataForDeviceStatisticNoCapability(para, userId, entityId, date, "THERMAL", "jsDSNoTemperatureMonitorCapability", rowCount);
			setReportDataForDeviceStatisticNoCapability(para, userId, entityId, date, "HEALTH", "jsDSNoHealthMonitorCapability", rowCount);

			setReportDataForDeviceStatisticOfflined(para, userId, entityId, date, rowCount);
		} catch (Throwable t) {
			t.printStackTrace();
			String errmsg = "set report data failed with exception:" + t;
			AppLogger.error(errmsg, t);
			para.put("jsDeviceStatNotInHierarchy", errmsg);
		}
	}

	/**
	 * set report data for device no capability data
	 * @param para
	 * @param userId
	 * @param entityId
	 * @param date
	 * @param type
	 * @param jsClass
	 * @param rowCount
	 * @throws ConsoleStubException
	 * @throws ConsoleInternalException
	 * @throws ConsoleDbException
	 * @throws ConsoleSecurityException
	 */
	private static void setReportDataForDeviceStatisticNoCapability(HashMap<String, String> para,
																	int userId, int entityId, Date date, String type, String jsClass, int rowCount)
			throws ConsoleStubException,
			ConsoleInternalException, ConsoleDbException, ConsoleSecurityException {

		// Queries devices lacking the given capability ("POWER", "THERMAL" or "HEALTH") with the
		// dashboard flag set to 1, sorted by name.
		DeviceSearchReqEx reqData = new DeviceSearchReqEx();
		reqData.setDashboard(1);
		reqData.setNoCapabilityType(type);
		Device[] resp = getDeviceForDeviceStatistic(entityId, reqData);

		StringBuilder sb = new StringBuilder();
		sb.append("<table class=\"uiReportTable\">");
		sb.append("<tr class=\"" + "uiReportTableHeadTr" + "\">");
		sb.append("<th>" + "Device Name" + "</th>");
		sb.append("<th>" + "Device Model" + "</th>");
		sb.append("<th>" + "Rack" + "</th>");
		sb.append("</tr>");

		int count = 0;
		for (Device one : resp) {
			if (rowCount >= 0 && count >= rowCount) {
				sb.append("<tr class=\"" + "uiReportTableDataTr" + "\">");
				sb.append("<td>" + "..." + "</td>");
				sb.append("<td>" + "..." + "</td>");
				sb.append("<td>" + "..." + "</td>");
				sb.append("</tr>");
				break;
			}

			count++;
			sb.append("<tr class=\"" + "uiReportTableDataTr" + "\">");
			sb.append("<td>" + escapeHtml(one.getName()) + "</td>");
			sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getModel())) + "</td>");
			sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getGroup())) + "</td>");
			sb.append("</tr>");
		}
		sb.append("</table>");

		int total = resp.length;
		sb.append("<div class=\"" + "uiRowCountLine" + "\">");
		sb.append("<span class=\"" + "uiRowCount" + "\">" + "Row Count: " + count + "/" + total + "</span>");
		sb.append("</div>");

		para.put(jsClass, sb.toString());
	}

	/**
	 * set report data for device unmanaged data
	 * @param para
	 * @param userId
	 * @param entityId
	 * @param date
	 * @param rowCount
	 * @throws ConsoleStubException
	 * @throws ConsoleInternalException
	 * @throws ConsoleDbException
	 * @throws ConsoleSecurityException
	 */
	private static void setReportDataForDeviceStatisticUnmanaged(HashMap<String, String> para,
																 int userId, int entityId, Date date, int rowCount)
			throws ConsoleStubException,
			ConsoleInternalException, ConsoleDbException, ConsoleSecurityException {

		// Same three-column table as the capability lists, filtered by the "UNMANAGED" managed
		// status.
		DeviceSearchReqEx reqData = new DeviceSearchReqEx();
		reqData.setDashboard(1);
		reqData.setManagedStatus("UNMANAGED");
		Device[] resp = getDeviceForDeviceStatistic(entityId, reqData);

		StringBuilder sb = new StringBuilder();
		sb.append("<table class=\"uiReportTable\">");
		sb.append("<tr class=\"" + "uiReportTableHeadTr" + "\">");
		sb.append("<th>" + "Device Name" + "</th>");
		sb.append("<th>" + "Device Model" + "</th>");
		sb.append("<th>" + "Rack" + "</th>");
		sb.append("</tr>");

		int count = 0;
		for (Device one : resp) {
			if (rowCount >= 0 && count >= rowCount) {
				sb.append("<tr class=\"" + "uiReportTableDataTr" + "\">");
				sb.append("<td>" + "..." + "</td>");
				sb.append("<td>" + "..." + "</td>");
				sb.append("<td>" + "..." + "</td>");
				sb.append("</tr>");
				break;
			}

			count++;
			sb.append("<tr class=\"" + "uiReportTableDataTr" + "\">");
			sb.append("<td>" + escapeHtml(one.getName()) + "</td>");
			sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getModel())) + "</td>");
			sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getGroup())) + "</td>");
			sb.append("</tr>");
		}
		sb.append("</table>");

		int total = resp.length;
		sb.append("<div class=\"" + "uiRowCountLine" + "\">");
		sb.append("<span class=\"" + "uiRowCount" + "\">" + "Row Count: " + count + "/" + total + "</span>");
		sb.append("</div>");

		para.put("jsDSUnmanaged", sb.toString());
	}

	/**
	 * set report data for device offlined data
	 * @param para
	 * @param userId
	 * @param entityId
	 * @param date
	 * @param rowCount
	 * @throws ConsoleStubException
	 * @throws ConsoleInternalException
	 * @throws ConsoleDbException
	 * @throws ConsoleSecurityException
	 */
	private static void setReportDataForDeviceStatisticOfflined(HashMap<String, String> para,
																int userId, int entityId, Date date, int rowCount)
			throws ConsoleStubException,
			ConsoleInternalException, ConsoleDbException, ConsoleSecurityException {

		// Filters on monitoring status "Offline" and renders the same three columns as the
		// unmanaged list.
		DeviceSearchReqEx reqData = new DeviceSearchReqEx();
		reqData.setDashboard(1);
		reqData.setMonitoringStatus("Offline");
		Device[] resp = getDeviceForDeviceStatistic(entityId, reqData);

		StringBuilder sb = new StringBuilder();
		sb.append("<table class=\"uiReportTable\">");
		sb.append("<tr class=\"" + "uiReportTableHeadTr" + "\">");
		sb.append("<th>" + "Device Name" + "</th>");
		sb.append("<th>" + "Device Model" + "</th>");
		sb.append("<th>" + "Rack" + "</th>");
		sb.append("</tr>");

		int count = 0;
		for (Device one : resp) {
			if (rowCount >= 0 && count >= rowCount) {
				sb.append("<tr class=\"" + "uiReportTableDataTr" + "\">");
				sb.append("<td>" + "..." + "</td>");
				sb.append("<td>" + "..." + "</td>");
				sb.append("<td>" + "..." + "</td>");
				sb.append("</tr>");
				break;
			}

			count++;
			sb.append("<tr class=\"" + "uiReportTableDataTr" + "\">");
			sb.append("<td>" + escapeHtml(one.getName()) + "</td>");
			sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getModel())) + "</td>");
			sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getGroup())) + "</td>");
			sb.append("</tr>");
		}
		sb.append("</table>");

		int total = resp.length;
		sb.append("<div class=\"" + "uiRowCountLine" + "\">");
		sb.append("<span class=\"" + "uiRowCount" + "\">" + "Row Count: " + count + "/" + total + "</span>");
		sb.append("</div>");

		para.put("jsDSOfflined", sb.toString());
	}

	/**
	 * set report data for device fail to monitor data
	 * @param para
	 * @param userId
	 * @param entityId
	 * @param date
	 * @param rowCount
	 * @throws ConsoleStubException
	 * @throws ConsoleInternalException
	 * @throws ConsoleDbException
	 * @throws ConsoleSecurityException
	 */
	private static void setReportDataForDeviceStatisticFailToMonitor(HashMap<String, String> para,
																	 int userId, int entityId, Date date, int rowCount)
			throws ConsoleStubException,
			ConsoleInternalException, ConsoleDbException, ConsoleSecurityException {

		// Filters on monitoring status "Not Monitored"; this table adds an address column, shown
		// as "N/A" when the device has no address object.
		DeviceSearchReqEx reqData = new DeviceSearchReqEx();
		reqData.setDashboard(1);
		reqData.setMonitoringStatus("Not Monitored");
		Device[] resp = getDeviceForDeviceStatistic(entityId, reqData);

		StringBuilder sb = new StringBuilder();
		sb.append("<table class=\"uiReportTable\">");
		sb.append("<tr class=\"" + "uiReportTableHeadTr" + "\">");
		sb.append("<th>" + "Device Name" + "</th>");
		sb.append("<th>" + "Address" + "</th>");
		sb.append("<th>" + "Device Model" + "</th>");
		sb.append("<th>" + "Rack" + "</th>");
		sb.append("</tr>");

		int count = 0;
		for (Device one : resp) {
			if (rowCount >= 0 && count >= rowCount) {
				sb.append("<tr class=\"" + "uiReportTableDataTr" + "\">");
				sb.append("<td>" + "..." + "</td>");
				sb.append("<td>" + "..." + "</td>");
				sb.append("<td>" + "..." + "</td>");
				sb.append("<td>" + "..." + "</td>");
				sb.append("</tr>");
				break;
			}

			count++;
			String tmp = one.getIpAddress() == null ? "N/A" : one.getIpAddress().getIp();
			sb.append("<tr class=\"" + "uiReportTableDataTr" + "\">");
			sb.append("<td>" + escapeHtml(one.getName()) + "</td>");
			sb.append("<td>" + escapeHtml(tmp) + "</td>");
			sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getModel())) + "</td>");
			sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getGroup())) + "</td>");
			sb.append("</tr>");
		}
		sb.append("</table>");

		int total = resp.length;
		sb.append("<div class=\"" + "uiRowCountLine" + "\">");
		sb.append("<span class=\"" + "uiRowCount" + "\">" + "Row Count: " + count + "/" + total + "</span>");
		sb.append("</div>");

		para.put("jsDSFailToMonitor", sb.toString());
	}

	/**
	 * set report data for device powerOff data
	 * @param para
	 * @param userId
	 * @param entityId
	 * @param date
	 * @param rowCount
	 * @throws ConsoleStubException
	 * @throws ConsoleInternalException
	 * @throws ConsoleDbException
	 * @throws ConsoleSecurityException
	 */
	private static void setReportDataForDeviceStatisticPowerOff(HashMap<String, String> para,
																int userId, int entityId, Date date, int rowCount)
			throws ConsoleStubException,
			ConsoleInternalException, ConsoleDbException, ConsoleSecurityException {

		// Filters on power status "off" and renders the four-column layout with address.
		DeviceSearchReqEx reqData = new DeviceSearchReqEx();
		reqData.setDashboard(1);
		reqData.setPowerStatus("off");
		Device[] resp = getDeviceForDeviceStatistic(entityId, reqData);

		StringBuilder sb = new StringBuilder();
		sb.append("<table class=\"uiReportTable\">");
		sb.append("<tr class=\"" + "uiReportTableHeadTr" + "\">");
		sb.append("<th>" + "Device Name" + "</th>");
		sb.append("<th>" + "Address" + "</th>");
		sb.append("<th>" + "Device Model" + "</th>");
		sb.append("<th>" + "Rack" + "</th>");
		sb.append("</tr>");

		int count = 0;
		for (Device one : resp) {
			if (rowCount >= 0 && count >= rowCount) {
				sb.append("<tr class=\"" + "uiReportTableDataTr" + "\">");
				sb.append("<td>" + "..." + "</td>");
				sb.append("<td>" + "..." + "</td>");
				sb.append("<td>" + "..." + "</td>");
				sb.append("<td>" + "..." + "</td>");
				sb.append("</tr>");
				break;
			}

			count++;
			String tmp = one.getIpAddress() == null ? "N/A" : one.getIpAddress().getIp();
			sb.append("<tr class=\"" + "uiReportTableDataTr" + "\">");
			sb.append("<td>" + escapeHtml(one.getName()) + "</td>");
			sb.append("<td>" + escapeHtml(tmp) + "</td>");
			sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getModel())) + "</td>");
			sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getGroup())) + "</td>");
			sb.append("</tr>");
		}
		sb.append("</table>");

		int total = resp.length;
		sb.append("<div class=\"" + "uiRowCountLine" + "\">");
		sb.append("<span class=\"" + "uiRowCount" + "\">" + "Row Count: " + count + "/" + total + "</span>");
		sb.append("</div>");

		para.put("jsDSPowerOff", sb.toString());
	}

	/**
	 * set report data for device unhealthy data
	 * @param para
	 * @param userId
	 * @param entityId
	 * @param date
	 * @param rowCount
	 * @throws ConsoleStubException
	 * @throws ConsoleInternalException
	 * @throws ConsoleDbException
	 * @throws ConsoleSecurityException
	 */
	private static void setReportDataForDeviceStatisticUnhealthy(HashMap<String, String> para,
																 int userId, int entityId, Date date, int rowCount)
			throws ConsoleStubException,
			ConsoleInternalException, ConsoleDbException, ConsoleSecurityException {

		// Filters on health status "ERROR"; instead of model and rack it shows a health
		// description and the device description.
		DeviceSearchReqEx reqData = new DeviceSearchReqEx();
		reqData.setDashboard(1);
		reqData.setHealthStatus("ERROR");
		Device[] resp = getDeviceForDeviceStatistic(entityId, reqData);

		StringBuilder sb = new StringBuilder();
		sb.append("<table class=\"uiReportTable\">");
		sb.append("<tr class=\"" + "uiReportTableHeadTr" + "\">");
		sb.append("<th>" + "Device Name" + "</th>");
		sb.append("<th>" + "Details" + "</th>");
		sb.append("<th>" + "Description" + "</th>");
		sb.append("</tr>");

		int count = 0;
		for (Device one : resp) {
			if (rowCount >= 0 && count >= rowCount) {
				sb.append("<tr class=\"" + "uiReportTableDataTr" + "\">");
				sb.append("<td>" + "..." + "</td>");
				sb.append("<td>" + "..." + "</td>");
				sb.append("<td>" + "..." + "</td>");
				sb.append("</tr>");
				break;
			}

			count++;
			sb.append("<tr class=\"" + "uiReportTableDataTr" + "\">");
			sb.append("<td>" + escapeHtml(one.getName()) + "</td>");
			// The health description is written without escaping, while the device description is
			// escaped.
			sb.append("<td>" + ReportUtil.getHealthDesc(one) + "</td>");
			sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getDescription())) + "</td>");
			sb.append("</tr>");
		}
		sb.append("</table>");

		int total = resp.length;
		sb.append("<div class=\"" + "uiRowCountLine" + "\">");
		sb.append("<span class=\"" + "uiRowCount" + "\">" + "Row Count: " + count + "/" + total + "</span>");
		sb.append("</div>");

		para.put("jsDSUnhealthy", sb.toString());
	}

	/**
	 * set report data for device monitor connection lost
	 * @param para
	 * @param userId
	 * @param entityId
	 * @param date
	 * @param rowCount
	 * @throws ConsoleStubException
	 * @throws ConsoleInternalException
	 * @throws ConsoleDbException
	 * @throws ConsoleSecurityException
	 */
	private static void setReportDataForDeviceStatisticConnectionLost(HashMap<String, String> para,
																	  int userId, int entityId, Date date, int rowCount)
			throws ConsoleStubException,
			ConsoleInternalException, ConsoleDbException, ConsoleSecurityException {

		// Filters on communication status "Lost Connections" and adds a fifth column with the
		// latest available time.
		DeviceSearchReqEx reqData = new DeviceSearchReqEx();
		reqData.setDashboard(1);
		reqData.setCommunicationStatus("Lost Connections");
		Device[] resp = getDeviceForDeviceStatistic(entityId, reqData);

		StringBuilder sb = new StringBuilder();
		sb.append("<table class=\"uiReportTable\">");
		sb.append("<tr class=\"" + "uiReportTableHeadTr" + "\">");
		sb.append("<th>" + "Device Name" + "</th>");
		sb.append("<th>" + "Address" + "</th>");
		sb.append("<th>" + "Device Model" + "</th>");
		sb.append("<th>" + "Rack" + "</th>");
		sb.append("<th>" + "Latest Available Time" + "</th>");
		sb.append("</tr>");

		SimpleDateFormat ff = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		int count = 0;
		for (Device one : resp) {
			if (rowCount >= 0 && count >= rowCount) {
				sb.append("<tr class=\"" + "uiReportTableDataTr" + "\">");
				sb.append("<td>" + "..." + "</td>");
				sb.append("<td>" + "..." + "</td>");
				sb.append("<td>" + "..." + "</td>");
				sb.append("<td>" + "..." + "</td>");
				sb.append("<td>" + "..." + "</td>");
				sb.append("</tr>");
				break;
			}

			count++;
			String timeStr;
			// A missing latest time shows as "N/A" rather than failing the format call.
			if (one.getLatestTime() != null) {
				timeStr = ff.format(one.getLatestTime());
			} else {
				timeStr = "N/A";
			}

			String tmp = one.getIpAddress() == null ? "N/A" : one.getIpAddress().getIp();
			sb.append("<tr class=\"" + "uiReportTableDataTr" + "\">");
			sb.append("<td>" + escapeHtml(one.getName()) + "</td>");
			sb.append("<td>" + escapeHtml(tmp) + "</td>");
			sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getModel())) + "</td>");
			sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getGroup())) + "</td>");
			sb.append("<td>" + timeStr + "</td>");
			sb.append("</tr>");
		}
		sb.append("</table>");

		int total = resp.length;
		sb.append("<div class=\"" + "uiRowCountLine" + "\">");
		sb.append("<span class=\"" + "uiRowCount" + "\">" + "Row Count: " + count + "/" + total + "</span>");
		sb.append("</div>");

		para.put("jsDSConnectionLost", sb.toString());
	}

	/**
	 * set report data for device not in hierachy
	 * @param para
	 * @param userId
	 * @param entityId
	 * @param date
	 * @param rowCount
	 * @throws ConsoleStubException
	 * @throws ConsoleInternalException
	 * @throws ConsoleDbException
	 * @throws ConsoleSecurityException
	 */
	private static void setReportDataForDeviceStatisticNotInHierarchy(HashMap<String, String> para, int userId, int entityId, Date date, int rowCount)
			throws ConsoleStubException,
			ConsoleInternalException, ConsoleDbException, ConsoleSecurityException {

		// Filters on devices not in the hierarchy; the table has no rack column.
		DeviceSearchReqEx reqData = new DeviceSearchReqEx();
		reqData.setDashboard(1);
		reqData.setInHierarchy("No");
		Device[] resp = getDeviceForDeviceStatistic(entityId, reqData);


		StringBuilder sb = new StringBuilder();
		sb.append("<table class=\"uiReportTable\">");
		sb.append("<tr class=\"" + "uiReportTableHeadTr" + "\">");
		sb.append("<th>" + "Device Name" + "</th>");
		sb.append("<th>" + "Address" + "</th>");
		sb.append("<th>" + "Device Model" + "</th>");
		sb.append("</tr>");

		int count = 0;
		for (Device one : resp) {
			if (rowCount >= 0 && count >= rowCount) {
				sb.append("<tr class=\"" + "uiReportTableDataTr" + "\">");
				sb.append("<td>" + "..." + "</td>");
				sb.append("<td>" + "..." + "</td>");
				sb.append("<td>" + "..." + "</td>");
				sb.append("</tr>");
				break;
			}

			count++;
			String tmp = one.getIpAddress() == null ? "N/A" : one.getIpAddress().getIp();
			sb.append("<tr class=\"" + "uiReportTableDataTr" + "\">");
			sb.append("<td>" + escapeHtml(one.getName()) + "</td>");
			sb.append("<td>" + escapeHtml(tmp) + "</td>");
			sb.append("<td>" + escapeHtml(ReportUtil.getValueOrEmpty(one.getModel())) + "</td>");
			sb.append("</tr>");
		}
		sb.append("</table>");

		int total = resp.length;
		sb.append("<div class=\"" + "uiRowCountLine" + "\">");
		sb.append("<span class=\"" + "uiRowCount" + "\">" + "Row Count: " + count + "/" + total + "</span>");
		sb.append("</div>");

		para.put("jsDSNotInHierarchy", sb.toString());
	}

	/**
	 * get device by ids
	 * @param entityIds
	 * @return
	 * @throws ConsoleStubException
	 * @throws ConsoleDbException
	 */
	private static Device[] getDeviceByIds(List<Integer> entityIds)
			throws ConsoleStubException, ConsoleDbException {
		// Loads the complete device list and keeps devices whose id is in entityIds, a scan of
		// every device against the list.
		Device[] devices = DcModel.getDeviceList(-1, null, -1, false);
		java.util.ArrayList<Device> filteredDevices = new java.util.ArrayList<Device>();
		for (Device device : devices) {
			if (entityIds.contains(device.getDeviceId()))
				filteredDevices.add(device);
		}

		Device[] resp = filteredDevices.toArray(new Device[0]);

		// Sort order code 1 on name is applied through CriteriaObjHandler, which the
		// device-statistic lookup uses as well.
		CriteriaDescriptor crDes = new CriteriaDescriptor();
		java.util.ArrayList<SortDescriptor> sorts = new java.util.ArrayList<SortDescriptor>();
		SortDescriptor fd = new SortDescriptor();
		fd.setField("name");
		fd.setOrder(1);
		sorts.add(fd);
		crDes.setSortObj(sorts.toArray(new SortDescriptor[0]));

		JobBaseResponse baseRep = CriteriaObjHandler.handleCriteriaObj(Device.class, resp, crDes);
		JobResponse jobResponse = null;
		// A reply that is not a JobResponse becomes an empty array, rendering a header-only table
		// with a 0/0 footer.
		if ((baseRep instanceof JobResponse)) {
			jobResponse = (JobResponse) baseRep;
			Device[] datas = (Device[]) jobResponse.getResponseObj();
			return datas;
		} else {
			return new Device[0];
		}
	}

	/**
	 * get device by search condition
	 * @param entityId
	 * @param reqData
	 * @return
	 * @throws ConsoleStubException
	 * @throws ConsoleDbException
	 */
	private static Device[] getDeviceForDeviceStatistic(int entityId, DeviceSearchReqEx reqData)
			throws ConsoleStubException, ConsoleDbException {
		// Unlike getDeviceByIds, the search is scoped to entityId and filtered by the request,
		// then sorted by name in the same way.
		Device[] resp = DcModel.getDeviceList(entityId, reqData, -1, false);
		CriteriaDescriptor crDes = new CriteriaDescriptor();

		java.util.ArrayList<SortDescriptor> sorts = new java.util.ArrayList<SortDescriptor>();
		SortDescriptor fd = new SortDescriptor();
		fd.setField("name");
		fd.setOrder(1);
		sorts.add(fd);
		crDes.setSortObj(sorts.toArray(new SortDescriptor[0]));

		JobBaseResponse baseRep = CriteriaObjHandler.handleCriteriaObj(Device.class, resp, crDes);
		JobResponse jobResponse = null;
		if ((baseRep instanceof JobResponse)) {
			jobResponse = (JobResponse) baseRep;
			Device[] datas = (Device[]) jobResponse.getResponseObj();
			return datas;
		} else {
			return new Device[0];
		}
	}

	/**
	 * set report data for capacity
	 * @param selectedGadgets
	 * @param para
	 * @param userId
	 * @param entityId
	 * @param date
	 */
	private static void setReportDataForCapacity(HashMap<Integer, String> selectedGadgets,
												 HashMap<String, String> para, int userId, int entityId, Date date, String reportDir,
												 String fileNameHtml) {
		try {
			// Power, space and weight share one key for the empty case, so the block is skipped
			// only when none of the three capacity gadgets is selected; selecting any one fills
			// all three.
			if (!selectedGadgets.containsValue("DashboardGadgetPowerCapacityComponent")
					&& !selectedGadgets.containsValue("DashboardGadgetSpaceCapacityComponent")
					&& !selectedGadgets.containsValue("DashboardGadgetWeightCapacityComponent")) {
				para.put("DashboardGadgetCapacity", "");
				return;
			}

			// The response is cast to GetPowerCapacityResponse; a different type throws
			// ClassCastException and the error lands in jsCapacityPowerTotal.
			GetPowerCapacityResponse powerCapacity = (GetPowerCapacityResponse) DataAccess.getPowerCapacityForDashboard(entityId);
			// A negative used value is shown as 0, while getCapacityHtml gets the raw value; it
			// treats any non-positive used as zero too, so display and box agree.
			double value = powerCapacity.getPowerUsed() >= 0 ? powerCapacity.getPowerUsed() : 0;
			para.put("jsCapacityPowerTotal", ReportUtil.getValueOrNA(powerCapacity.getPowerCapacity(), "W"));
			para.put("jsCapacityPowerUsed", ReportUtil.getValueOrNA(value, "W"));
			// The capacity box is raw HTML built from numbers only, so it needs no escaping.
			para.put("jsCapacityPowerBox", getCapacityHtml(powerCapacity.getPowerCapacity(),powerCapacity.getPowerUsed()));

			GetSpaceCapacityResponse spaceCapacity = (GetSpaceCapacityResponse) DataAccess.getSpaceCapacity(entityId);
			value = spaceCapacity.getSpaceUsed() >= 0 ? spaceCapacity.getSpaceUsed() : 0;
			para.put("jsCapacitySpaceTotal", ReportUtil.getValueOrNA(spaceCapacity.getSpaceCapacity(), "U"));
			para.put("jsCapacitySpaceUsed", ReportUtil.getValueOrNA(value, "U"));
			para.put("jsCapacitySpaceBox", getCapacityHtml(spaceCapacity.getSpaceCapacity(),spaceCapacity.getSpaceUsed()));

			// Only -1 is rewritten to 0 for WeightUtil; other negative ids pass through unchanged.
			int tmpId = entityId == -1 ? 0 : entityId;
			WeightUtil.WeightStatistics weightCapacity = WeightUtil.getStatistics(tmpId, EntityType.DATACENTER);
			para.put("jsCapacityWeightTotal", ReportUtil.getValueOrNA(weightCapacity.getCapacity(), "kg"));
			para.put("jsCapacityWeightUsed", ReportUtil.getValueOrNA(weightCapacity.getUsed(), "kg"));
			para.put("jsCapacityWeightBox", getCapacityHtml(weightCapacity.getCapacity(),weightCapacity.getUsed()));

		} catch (Throwable t) {
			t.printStackTrace();
			String errmsg = "set report data failed with exception:" + t;
			AppLogger.error(errmsg, t);
			// The three capacity sections run in one try, so a failure in space or weight keeps
			// the values already written and adds the error text under jsCapacityPowerTotal.
			para.put("jsCapacityPowerTotal", errmsg);
		}
	}

	/**
	 * set report data for hierachy summary
	 * @param selectedGadgets
	 * @param para
	 * @param userId
	 * @param entityId
	 * @param date
	 */
	private static void setReportDataForHierarchySummary(HashMap<Integer, String> selectedGadgets,
														 HashMap<String, String> para, int userId, int entityId, Date date, String reportDir,
														 String fileNameHtml) {
		try {
			if (!selectedGadgets.containsValue("DashboardGadgetHierarchySummaryComponent")) {
				para.put("DashboardGadgetHierarchySummaryComponent", "");
				return;
			}

			// Room, rack and device counts all come from one capacity info call and are formatted
			// without units.
			CapacityInfo capacity = DcModel.getCapacityInfo(entityId);
			para.put("jsValueCountRoom", ReportUtil.getValueOrNA(capacity.getRoomCapacity(), null));
			para.put("jsValueCountRack", ReportUtil.getValueOrNA(capacity.getRackCapacity(), null));
			para.put("jsValueCountDevice", ReportUtil.getValueOrNA(capacity.getServerCapacity(), null));
		} catch (Throwable t) {
			t.printStackTrace();
			String errmsg = "set report data failed with exception:" + t;
			AppLogger.error(errmsg, t);
			para.put("jsValueCountRoom", errmsg);
		}
	}

	/**
	 * set report data for a dial chart
	 * @param para
	 * @param userId
	 * @param entityId
	 * @param date
	 * @param reportDir
	 * @param fileNameHtml
	 * @param fileNameImg
	 * @param title
	 * @param jsClass
	 * @param metricName
	 * @param curValue
	 * @param totalValue
	 */
	private static void setReportDataForDialChart(HashMap<String, String> para, int userId,
												  int entityId, Date date, String reportDir, String fileNameHtml, String fileNameImg,
												  String title, String jsClass, String metricName, double curValue, double totalValue) {
		try {
			// The fraction is capped at 1 before scaling to a 0 to 100 dial; with totalValue 0 and
			// a positive curValue the division gives infinity, which the cap turns into 100.
			double percentage = curValue / totalValue;
			if (percentage > 1) {
				percentage = 1;
			}
			percentage = percentage * 100;
			JFreeChart chart = ReportChart.createDialChart(title, metricName, 0, 100, percentage);

			String fileNameHtmlDir = ReportUtil.getHtmlFileResDir(fileNameHtml);

			ReportUtil.mkdir(reportDir + fileNameHtmlDir);

			ChartUtils.saveChartAsPNG(new File(reportDir + fileNameHtmlDir + File.separator + fileNameImg), chart, 600, 400);

			StringBuilder sb = new StringBuilder();
			// The dial is saved at 600 by 400 but shown at 100 by 100 pixels in the img tag.
			sb.append("<img src=\"." + "/" + fileNameHtmlDir + "/" + fileNameImg + "\" " + "style=\"" + "width: 100px; height: 100px;\"></img>");
			para.put(jsClass, sb.toString());
		} catch (Throwable t) {
			t.printStackTrace();
			String errmsg = "set report data failed with exception:" + t;
			AppLogger.error(errmsg, t);
			para.put(jsClass, errmsg);
		}
	}

	/**
	 * get capacity html
	 * @param total
	 * @param used
	 * @return
	 */
	private static String getCapacityHtml(double total,double used){
		// A non-positive total or used leaves the fraction at 0, which avoids dividing by zero and
		// draws an empty box.
		double percentage = 0;
		if(total > 0 && used > 0)
			percentage = used/total;

		// Used above total is capped so the box never shows more than full.
		if (percentage > 1) {
			percentage = 1;
		}

		// Above 80 percent the fill turns to the warning color; 80 percent itself keeps the normal
		// color.
		String fillColor = "#0171c5";
		if(percentage > 0.8){
			fillColor = "#ff8f5d";
		}

		// The box has four quarter segments from top to bottom, and each value is the share of its
		// segment covered by the light overlay, i.e. the unused part; the fill color shows through
		// below the overlay.
		double percentage1 = 0,percentage2 = 0,percentage3 = 0,percentage4 = 0;
		// Example: total 100 and used 60 give 0.6, so the second branch sets segment 1 to 1 and
		// segment 2 to 1 - 0.1/0.25 = 0.6, with segments 3 and 4 at 0; at 0.9 only segment 1 is
		// partly light, 1 - 0.15/0.25 = 0.4, and a full box gives 0.
		if(percentage >= 0.75){
			percentage1 = Math.min(1,1 - (percentage - 0.75)/0.25);
			percentage2 = 0;
			percentage3 = 0;
			percentage4 = 0;
		}
		else if(percentage >= 0.5){
			percentage1 = 1;
			percentage2 = Math.min(1,1 - (percentage - 0.5)/0.25);
			percentage3 = 0;
			percentage4 = 0;
		}
		else if(percentage >= 0.25){
			percentage1 = 1;
			percentage2 = 1;
			percentage3 = Math.min(1,1 - (percentage - 0.25)/0.25);
			percentage4 = 0;
		}
		else if(percentage > 0){
			percentage1 = 1;
			percentage2 = 1;
			percentage3 = 1;
			percentage4 = Math.min(1,1 - (percentage - 0)/0.25);
		}
		else{
			percentage1 = 1;
			percentage2 = 1;
			percentage3 = 1;
			percentage4 = 1;
		}


		// Each segment's light height is the value times 100 cast to int, which truncates toward
		// zero.
		String html =
				"	<div class=\"uiCapacityBox\">\r\n" +
						"			<div class=\"uiCapacityBox2\">\r\n" +
						"				<div style=\"background: "+fillColor+";height: 120px;\">\r\n" +
						"					<div style=\"height: 25%;border: 1px solid white;\">\r\n" +
						"						<div style=\"background: #a6c2f4;height: "+(int)(percentage1*100)+"%;\"></div>\r\n" +
						"					</div>" +
						"					<div style=\"height: 25%;border: 1px solid white;\">\r\n" +
						"						<div style=\"background: #a6c2f4;height: "+(int)(percentage2*100)+"%;\"></div>\r\n" +
						"					</div>" +
						"					<div style=\"height: 25%;border: 1px solid white;\">\r\n" +
						"						<div style=\"background: #a6c2f4;height: "+(int)(percentage3*100)+"%;\"></div>\r\n" +
						"					</div>" +
						"					<div style=\"height: 25%;border: 1px solid white;\">\r\n" +
						"						<div style=\"background: #a6c2f4;height: "+(int)(percentage4*100)+"%;\"></div>\r\n" +
						"					</div>" +
						"				</div>" +
						"			</div>" +
						"		</div>";

		return html;
	}

	/**
	 * get capacity html
	 * @param total
	 * @param used
	 * @return
	 */
	private static String getCapacityHtml_old(double total,double used){
		// Shows the used fraction as a vertical gradient: fill color up to the percentage and
		// light color above it, over four plain boxes; the percentage is truncated to an int.
		double percentage = used/total;
		if (percentage > 1) {
			percentage = 1;
		}

		String fillColor = "#0171c5";
		if(percentage > 0.8){
			fillColor = "#ff8f5d";
		}

		String percentageStyle = (int)(percentage*100)+"%";

		// Example: used 30 of total 100 gives "30%", so the fill covers the bottom 30 percent.
		String style = "linear-gradient(to top, "+fillColor+" "+percentageStyle+", #a6c2f4 "+percentageStyle+")";
		String html =
				"	<div class=\"flex\" style=\"background-image: "+style+"\">\r\n" +
						"			<div class=\"top-box\"></div>\r\n" +
						"			<div class=\"top-box\"></div>\r\n" +
						"			<div class=\"top-box\"></div>\r\n" +
						"			<div class=\"top-box\"></div>\r\n" +
						"		</div>";
		return html;
	}

	/**
	 * set report data for top three temperature room
	 * @param selectedGadgets
	 * @param para
	 * @param userId
	 * @param entityId
	 * @param date
	 */
	private static void setReportDataForTop3TmpRooms(HashMap<Integer, String> selectedGadgets,
													 HashMap<String, String> para, int userId, int entityId, Date date) {
		try {
			// An unselected top-three gadget gets an empty string under its gadget name.
			if (!selectedGadgets.containsValue("DashboardGadgetTopThreeRoomComponent")) {
				para.put("DashboardGadgetTopThreeRoomComponent", "");
				return;
			}

			// The per-room data in the response are used in the order returned; the first three
			// entries fill the three slots.
			GetMaxInletTempResponseData maxInletTemp = DataAccess.getMaxInletTemp(entityId);
			RoomInletTempData[] roomDatas = maxInletTemp.getRoomDatas();
			// All three slots are always written so the template never finds a missing key; rooms
			// that do not exist get name "N/A".
			for (int i = 0; i <3; i++) {
				String name = roomDatas != null && roomDatas.length > i ? roomDatas[i].getRoomName() : "N/A";
				// A missing room passes -1 as its value to the formatter.
				long valueLong = roomDatas != null && roomDatas.length > i ? roomDatas[i].getMaxTempValue() : -1;
				// Keys run jsTop3TempRoom1Name to jsTop3TempRoom3Value, numbered from 1.
				para.put("jsTop3TempRoom" + (i+1) + "Name",  escapeHtml(name));
				para.put("jsTop3TempRoom" + (i+1) + "Value", ReportUtil.getValueOrNA(valueLong, "℃"));

			}

		} catch (Throwable t) {
			t.printStackTrace();
			String errmsg = "set report data failed with exception:" + t;
			AppLogger.error(errmsg, t);
			para.put("jsTop3TempRoom1Name", errmsg);
		}
	}

	/**
	 * set report data for power summary
	 * @param selectedGadgets
	 * @param para
	 * @param userId
	 * @param entityId
	 * @param date
	 */
	private static void setReportDataForPowerSummary(HashMap<Integer, String> selectedGadgets,
													 HashMap<String, String> para, int userId, int entityId, Date date) {
		//DashboardGadgetPowerDataSummaryComponent
		if (!selectedGadgets.containsValue("DashboardGadgetPowerDataSummaryComponent")) {
			// This gadget check runs outside the try, so a failure here reaches run()'s catch and
			// skips the rest of group 0.
			para.put("DashboardGadgetPowerDataSummaryComponent", "");
			return;
		}

		try {
			SimpleDateFormat ff = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// The user's "Summary_Gadget_Time_Window" setting is passed as read, possibly null, to
			// select the summary window.
			String conf = DatabaseAccess.getInstance().getConfiguration(userId, "Summary_Gadget_Time_Window");
			// One summary call supplies the time range, the peak power value and the top server
			// and enclosure lists.
			DataSummary powerSummary = DataAccess.getDataSummary(conf, entityId);
			Date begin = powerSummary.getBegin();
			Date end = powerSummary.getEnd();
			String beginStr = ff.format(begin);
			String endStr = ff.format(end);

			para.put("jsPowerSummaryTimeRange", beginStr + " - " + endStr);
			para.put("jsPowerSummaryPowerPeak", ReportUtil.getValueOrNA(powerSummary.getValue(), "W"));
			ServerPtData[] datas = powerSummary.getServerDatas();
			// Four server slots are always written; missing entries get an empty name and power,
			// but the "No" key still holds the slot number 1 to 4.
			for(int i = 0; i < 4; i++) {
				String name = datas != null && datas.length > i ? datas[i].getName() : "";
				String valueStr = datas != null && datas.length > i ? ReportUtil.getValueOrNA(datas[i].getValue(), "W") : "";
				para.put("jsTop4PowerServer" + (i + 1) + "No",  "" + (i+1));
				para.put("jsTop4PowerServer" + (i + 1) + "Name", escapeHtml(name));
				para.put("jsTop4PowerServer" + (i + 1) + "Power", valueStr);
			}

			// The enclosure list reuses the same array variable and slot logic, under the
			// "jsTop4PowerEclosure" key prefix.
			datas = powerSummary.getEnclosureDatas();
			for(int i = 0; i < 4; i++) {
				String name = datas != null && datas.length > i ? datas[i].getName() : "";
				String valueStr = datas != null && datas.length > i ? ReportUtil.getValueOrNA(datas[i].getValue(), "W") : "";
				para.put("jsTop4PowerEclosure" + (i + 1) + "No", "" + (i+1));
				para.put("jsTop4PowerEclosure" + (i + 1) + "Name", escapeHtml(name));
				para.put("jsTop4PowerEclosure" + (i + 1) + "Power", valueStr);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			String errmsg = "set report data failed with exception:" + t;
			AppLogger.error(errmsg, t);
			// A failure after some keys were written keeps them and puts the error text under
			// jsPowerSummaryTimeRange.
			para.put("jsPowerSummaryTimeRange", errmsg);
		}
	}
}
