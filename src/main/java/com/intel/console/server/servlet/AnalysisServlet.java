/*
 * Routes analysis, health, report, export and diagnosis requests by operation name to private
 * handlers. Most handlers unwrap a request bean and an optional criteria descriptor from the job
 * context, call a static service class, and write a JobResponse. doJob picks the handler from the
 * op, and getRequestObjClass names the bean class that each handler later casts the request object
 * to, so an op that carries a bean needs matching entries in both. Several exports take two calls:
 * the first returns a URL ending in Do or Download, and the second streams a UTF-8 CSV straight to
 * the response and returns null. Session attributes carry state between calls: event-log download
 * flags, the stored firmware-anomaly request, the hide-acknowledged flag and the set of diagnostic
 * ids.
 */
package com.intel.console.server.servlet;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.FilterDescriptor;
import com.intel.console.server.bean.IdArrayRequest;
import com.intel.console.server.bean.IdRequest;
import com.intel.console.server.bean.JobBaseResponse;
import com.intel.console.server.bean.JobErrorResponse;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.NameRequest;
import com.intel.console.server.bean.SortDescriptor;
import com.intel.console.server.bean.coolingAnalysis.AnalysisDeviceData;
import com.intel.console.server.bean.coolingAnalysis.CoolingAnomalyStatusData;
import com.intel.console.server.bean.coolingAnalysis.GetAnalysisDeviceListRequest;
import com.intel.console.server.bean.coolingAnalysis.GetAnomalyVersionDetailRequest;
import com.intel.console.server.bean.coolingAnalysis.GetAnomalyVersionRequest;
import com.intel.console.server.bean.coolingAnalysis.GetCoolingAnalysisRequest;
import com.intel.console.server.bean.coolingAnalysis.GetCoolingAnalysisResponse;
import com.intel.console.server.bean.coolingAnalysis.GetSystemComponentFirmwareRequest;
import com.intel.console.server.bean.coolingAnalysis.ServerPtData;
import com.intel.console.server.bean.coolingAnalysis.SystemComponentFirmware;
import com.intel.console.server.bean.dataAccess.CategoryHealthData;
import com.intel.console.server.bean.dataAccess.DeviceWithCategoryFault;
import com.intel.console.server.bean.dataAccess.DeviceWithComponentFault;
import com.intel.console.server.bean.dataAccess.GetCategoryFaultRequest;
import com.intel.console.server.bean.dataAccess.GetComponentFaultRequest;
import com.intel.console.server.bean.dataAccess.GetDeviceHealthStatResponse;
import com.intel.console.server.bean.dataAccess.GetServerComponentFaultsByIdRequest;
import com.intel.console.server.bean.dataAccess.HealthSummaryData;
import com.intel.console.server.bean.dataAccess.ServerCategoryFaultStat;
import com.intel.console.server.bean.dataAccess.ServerCategoryFaultStatById;
import com.intel.console.server.bean.dataAccess.ServerComponentFault;
import com.intel.console.server.bean.dataAccess.ServerComponentFaultHistoryData;
import com.intel.console.server.bean.dataAccess.ServerComponentFaultStat;
import com.intel.console.server.bean.dataAccess.ServerComponentFaultStatById;
import com.intel.console.server.bean.dataAccess.ServerHealthData;
import com.intel.console.server.bean.dataMining.LowUtilizationServer;
import com.intel.console.server.bean.dataMining.UtilAnalysisResponse;
import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.bean.dcModel.SSDLifeData;
import com.intel.console.server.bean.diagnosis.DiagnoseRequest;
import com.intel.console.server.bean.diagnosis.DiagnoseResponse;
import com.intel.console.server.bean.diagnosis.DiagnoseType;
import com.intel.console.server.bean.diagnosis.DuplicateDeviceDetectResponse;
import com.intel.console.server.bean.failureIndicator.FailureIndicatorRequest;
import com.intel.console.server.bean.report.Report;
import com.intel.console.server.bean.report.ReportSection;
import com.intel.console.server.bean.setting.UserInfo;
import com.intel.console.server.bean.sustainability.AnalyzeServerConsolidationRequest;
import com.intel.console.server.bean.sustainability.AnalyzeServerReplacementRequest;
import com.intel.console.server.bean.sustainability.WhatifCalcRequest;
import com.intel.console.server.bean.unhealthyDevice.GetUnhealthyServerListReq;
import com.intel.console.server.coolingAnalysis.CoolingAnalyzer;
import com.intel.console.server.coolingAnalysis.CoolingAnomalyManager;
import com.intel.console.server.dataAccess.DataAccessUtil;
import com.intel.console.server.dataAnalysis.DataAnalysis;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.dcModeling.SmartMonitorManager;
import com.intel.console.server.dcModeling.WeightUtil;
import com.intel.console.server.diagnosis.DetectDuplicateDeviceManager;
import com.intel.console.server.diagnosis.DiagnoseManager;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.fanFailure.FanFailure;
import com.intel.console.server.firmwareAnalysis.FirmwareAnalysis;
import com.intel.console.server.global.ConsoleUtility;
import com.intel.console.server.global.JobContext;
import com.intel.console.server.infrastructure.ActionLogger;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.ExportProgress;
import com.intel.console.server.infrastructure.datamanagement.CriteriaObjHandler;
import com.intel.console.server.login.UserMgmtHandler;
import com.intel.console.server.report.base.ReportUtil;
import com.intel.console.server.report.dashboard.ReportDashboard;
import com.intel.console.server.report.mgmt.ReportReqHandler;
import com.intel.console.server.serverComponentFaults.ExportDuplicateDevice;
import com.intel.console.server.serverComponentFaults.ExportSSDLifeSpan;
import com.intel.console.server.serverComponentFaults.ExportUnhealthySSD;
import com.intel.console.server.serverComponentFaults.ServerComponentFaults;
import com.intel.console.server.serverComponentFaults.UnhealthySSDData;
import com.intel.console.server.sustainability.SustainabilityHandler;
import com.intel.console.server.util.ActionLogUtil;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.FailureIndicatorBasedOn;
import com.intel.dcm.api.constants.FailureType;
import com.intel.dcm.api.helpers.EntityDumpingSelLog;
import com.intel.dcm.api.helpers.FailureStatisticData;
import com.intel.dcm.api.helpers.LogEntry;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Every handler is private and reached through doJob. The class relies on BaseServlet for
 * getJobContext, errorResponse, writeJavaObjToResponse and the static privilegedOps set it fills
 * below.
 */
public class AnalysisServlet extends BaseServlet {
    private static final long serialVersionUID = 2460992928429294132L;
    /**
     * Operation names compared against context.op in doJob and getRequestObjClass. The string
     * values are what a request must carry as its op, so changing a value changes the contract
     * with callers, while renaming a constant does not.
     */
    private static final String OP_GET_COOLING_ANALYSIS = "getCoolingAnalysis";
    private static final String OP_ANALYSIS_LOW_UTILIZATION_SERVERS = "analyzeLowUtilizationServer";
    /**
     * Matched in doJob like the other constants; the handler takes no request data.
     */
    private static final String OP_CALCEL_TASK = "cancelTask";
    private static final String OP_GET_ANALYSIS_DEVICE_LIST = "getAnalysisDeviceList";
    private static final String OP_GET_LUS_PATTERN = "getLusPattern";
    private static final String OP_GET_ANOMALY_VERSION = "getAnomalyVersion";
    private static final String OP_GET_ANOMALY_VERSION_DETAIL = "getAnomalyVersionDetail";
    private static final String OP_GET_SERVER_COMPONENTS_FAULTS = "getServerComponentFaults";
    private static final String OP_GET_SERVER_CATEGORY_FAULTS = "getServerCategoryFaults";
    private static final String OP_GET_SERVER_COMPONENT_FAULTS_IN_CATEGORY = "getServerComponentFaultsInCategory";
    /**
     * Returns the two event-log download flags, RecentLog and FullLog, that exportEventLogsDo
     * keeps in the session.
     */
    private static final String OP_EXPORT_EVENT_LOGS_STATUS = "exportEventLogsStatus";
    private static final String OP_EXPORT_EVENT_LOGS = "exportEventLogs";
    /**
     * Each *_DO value must equal its link op plus the suffix Do, because exportEventLogs builds
     * the download URL by appending Do to the current request URL. exportEventLogsDo also tells
     * the two kinds apart by searching that URL for exportRecentUnhealthyEventLogsDo.
     */
    private static final String OP_EXPORT_EVENT_LOGS_DO = "exportEventLogsDo";
    private static final String OP_EXPORT_RECENT_UNHEALTHY_EVENT_LOGS = "exportRecentUnhealthyEventLogs";
    private static final String OP_EXPORT_RECENT_UNHEALTHY_EVENT_LOGS_DO = "exportRecentUnhealthyEventLogsDo";
    private static final String OP_GET_SERVER_COMPONENTS_FAULTS_HISTORY_BY_ID = "getServerComponentFaultsHistoryById";
    private static final String OP_EXPORT_FIRMWARE_ANOMALY = "exportFirmwareAnomaly";
    /**
     * The value must equal OP_EXPORT_FIRMWARE_ANOMALY plus Download, because getFirmwareAnomaly
     * appends that suffix to the request URL to build the link.
     */
    private static final String OP_EXPORT_FIRMWARE_ANOMALY_DOWNLOAD = "exportFirmwareAnomalyDownload";
    private static final String OP_ACKNOWLEDGE_COOLING_ANOMALY = "acknowledgeCoolingAnomaly";
    private static final String OP_GET_COOLING_ANOMALY_STATUS = "getCoolingAnomalyStatus";
    private static final String OP_GET_COOLING_ANOMALY_MODEL_STATUS = "getCoolingAnomalyModelStatus";
    private static final String OP_REBUILD_COOLING_ANOMALY_MODEL = "rebuildCoolingAnomalyModel";
    private static final String OP_GET_PREDICTIVE_FAN_FAILURE_DATA = "getPredictiveFanFailureData";
    private static final String OP_GET_FAN_FAILURE_STATUS = "getFanFailureStatus";
    private static final String OP_REBUILD_FAN_FAILURE_MODEL = "rebuildFanFailureModel";
    private static final String OP_GET_UNHEALTHY_SERVER_LIST = "getUnhealthyServerList";
    private static final String OP_EXPORT_UNHEALTHY_SERVER_LIST = "exportUnhealthyDeviceList";
    private static final String OP_EXPORT_REPORT_DASHBOARD = "exportReportDashboard";
    /**
     * Polled by clients while exportReportDashboard builds its PDF; the percentage comes from
     * ReportDashboard.
     */
    private static final String OP_EXPORT_REPORT_DASHBOARD_PROGRESS = "getProgressForExportReportDashboard";
    private static final String OP_GET_UNHEALTHY_ENTITY_DATA = "getUnhealthyEntityData";
    private static final String OP_GET_SERVER_COMPONENTS_FAULTS_STAT = "getServerComponentFaultsStat";
    /**
     * getServerComponentFaultsExport replaces this value with
     * OP_SET_SERVER_COMPONENTS_FAULTS_DOWNLOAD inside the request URL, so the two values have to
     * stay distinct and the first must appear in the URL path.
     */
    private static final String OP_GET_SERVER_COMPONENTS_FAULTS_EXPORT = "getServerComponentFaultsExport";
    private static final String OP_SET_SERVER_COMPONENTS_FAULTS_DOWNLOAD = "getServerComponentFaultsDownload";
    /**
     * Generic progress query; the request's name selects which progress entry is read, for example
     * exportLowUtilizationServers or ServerComponentFaultsExport.
     */
    private static final String OP_EXPORT_PROGRESS = "getProgressForExport";
    private static final String OP_GET_DEVICE_HEALTH_STAT = "getDeviceHealthStat";
    private static final String OP_GET_COMP_HEALTH_STAT = "getComponentHealthStat";
    private static final String OP_GET_CATEGORY_HEALTH_STAT = "getCategoryHealthStat";
    private static final String OP_GET_HEALTH_SUMMARY = "getHealthSummaryByParentId";
    private static final String OP_GET_FAILURE_INDICATOR = "getFailureIndicator";
    private static final String OP_GET_UNHEALTHY_SSD = "getUnhealthySSD";
    /**
     * The SSD and duplicate-device export ops follow the same two-step scheme: the export op
     * returns its own path plus Download, which must match the *_DOWNLOAD value that streams the
     * CSV.
     */
    private static final String OP_EXPORT_UNHEALTHY_SSD = "exportUnhealthySSD";
    private static final String OP_EXPORT_UNHEALTHY_SSD_DOWNLOAD = "exportUnhealthySSDDownload";
    private static final String OP_GET_SSD_LIFE_LIST = "getLatestSSDLifeList";
    private static final String OP_EXPORT_SSD_LIFE_LIST = "exportSSDLifeList";
    private static final String OP_EXPORT_SSD_LIFE_LIST_DOWNLOAD = "exportSSDLifeListDownload";
    private static final String OP_GET_DUPLICATE_DEVICE_LIST = "getDuplicateDeviceList";
    private static final String OP_DETECT_DUPLICATE_DEVICE_LIST = "detectDuplicateDeviceList";
    private static final String OP_EXPORT_DUPLICATE_DEVICE_LIST = "exportDuplicateDeviceList";
    private static final String OP_EXPORT_DUPLICATE_DEVICE_LIST_DOWNLOAD = "exportDuplicateDeviceListDownload";
    /**
     * The three diagnose ops work as a sequence: addDiagnoseTask creates a task, getDiagnoseStatus
     * is polled and hands out a download URL for the result, and downloadDiagnoseResult streams
     * the file.
     */
    private static final String OP_ADD_DIAGNOSE_TASK = "addDiagnoseTask";
    private static final String OP_GET_DIAGNOSE_STATUS = "getDiagnoseStatus";
    private static final String OP_DOWNLOAD_DIAGNOSE_RESULT = "downloadDiagnoseResult";
    private static final String OP_GET_IPMITOOL_INFO = "getIpmiToolInfo";
    private static final String OP_GET_SYSTEM_COMPONENT_FIRMWARE = "getSystemComponentFirmware";
    private static final String OP_GET_SERVER_REPLACEMENT_ANALYSIS_STATUS = "getServerReplacementAnalysisStatus";
    private static final String OP_ANALYZE_SERVER_REPLACEMENT = "analyzeServerReplacement";
    private static final String OP_ANALYZE_SERVER_CONSOLIDATION = "analyzeServerConsolidation";
    private static final String OP_WHATIF_CALCULATE = "whatifCalculate";
    /**
     * RECENT_LOG and FULL_LOG name session attributes holding the download state of the two
     * event-log exports. exportEventLogsDo sets one to DOWNLOADING while it streams and back to
     * null when it ends, and exportEventLogsStatus reports any other value as IDLE.
     */
    private static final String RECENT_LOG = "RecentLog";
    private static final String FULL_LOG = "FullLog";
    private static final String DOWNLOADING = "DownLoading";
    private static final String IDLE = "Idle";
    /**
     * Public session attribute name under which addDiagnoseTask keeps a Set<Integer> of the
     * diagnostic ids created in the session; being public, code outside this class can read the
     * same key.
     */
    public static final String AttributeDiagnosticIds = "DiagnosticIds";
    /**
     * Response code passed to errorResponse by the two duplicate-device handlers when no criteria
     * descriptor is sent; the other handlers pass 0 or -1.
     */
    private static final int ERR_RES_CODE = 0x8eff0000;

    static {
        // Runs once when the class loads and adds op names to the static privilegedOps set.
        // Constants and literal report op names are mixed, so a report op renamed in doJob must
        // also be renamed here for it to stay in the set.
        privilegedOps.addAll(Arrays.asList(new String[]{OP_REBUILD_COOLING_ANOMALY_MODEL, OP_ACKNOWLEDGE_COOLING_ANOMALY,
                OP_REBUILD_FAN_FAILURE_MODEL, "runReport", "editReport", "delReports",
                "editReportSection", "editReportSections", "delReportSections",
                OP_ADD_DIAGNOSE_TASK, OP_GET_DIAGNOSE_STATUS, OP_DOWNLOAD_DIAGNOSE_RESULT,
                OP_ANALYSIS_LOW_UTILIZATION_SERVERS}));
    }

    /**
     * Chain of equals checks on context.op, constants first and literal report op names last; the
     * first match wins. Each handler writes its own response and returns its result, handlers that
     * stream a file return null, and an op with no branch falls through to the final null.
     */
    @Override
    protected String doJob(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        JobContext context = getJobContext(req);
        if (OP_GET_COOLING_ANALYSIS.equals(context.op)) {
            return getCoolingAnalysis(req, resp);
        } else if (OP_ANALYSIS_LOW_UTILIZATION_SERVERS.equals(context.op)) {
            return analyzeLowUtilizationServer(req, resp);
        } else if (OP_GET_ANALYSIS_DEVICE_LIST.equals(context.op)) {
            return getAnalysisDeviceList(req, resp);
        } else if (OP_GET_LUS_PATTERN.equals(context.op)) {
            return getLusPattern(req, resp);
        } else if ("exportLowUtilizationServers".equals(context.op)) {
            return exportLowUtilizationServers(req, resp);
        } else if (OP_CALCEL_TASK.equals(context.op)) {
            return cancelTask(req, resp);
        } else if (OP_GET_ANOMALY_VERSION.equals(context.op)) {
            return getAnomalyVersion(req, resp);
        } else if (OP_GET_ANOMALY_VERSION_DETAIL.equals(context.op)) {
            return getAnomalyVersionDetail(req, resp);
        } else if (OP_GET_SERVER_COMPONENT_FAULTS_IN_CATEGORY.equals(context.op)) {
            return getServerComponentFaultsInCategory(req, resp);
        } else if (OP_EXPORT_EVENT_LOGS_STATUS.equals(context.op)) {
            return exportEventLogsStatus(req, resp);
        } else if (OP_EXPORT_EVENT_LOGS.equals(context.op) || OP_EXPORT_RECENT_UNHEALTHY_EVENT_LOGS.equals(context.op)) {
            return exportEventLogs(req, resp);
        } else if (OP_EXPORT_EVENT_LOGS_DO.equals(context.op) || OP_EXPORT_RECENT_UNHEALTHY_EVENT_LOGS_DO.equals(context.op)) {
            return exportEventLogsDo(req, resp);
        } else if (OP_GET_COOLING_ANOMALY_STATUS.equals(context.op)) {
            return getCoolingAnomalyStatus(req, resp);
        } else if (OP_ACKNOWLEDGE_COOLING_ANOMALY.equals(context.op)) {
            return acknowledgeCoolingAnomaly(req, resp);
        } else if (OP_GET_COOLING_ANOMALY_MODEL_STATUS.equals(context.op)) {
            return getCoolingAnomalyModelStatus(req, resp);
        } else if (OP_REBUILD_COOLING_ANOMALY_MODEL.equals(context.op)) {
            return rebuildCoolingAnomalyModel(req, resp);
        } else if (OP_GET_SERVER_COMPONENTS_FAULTS_HISTORY_BY_ID.equals(context.op)) {
            return getServerComponentFaultsHistoryById(req, resp);
        } else if (OP_EXPORT_FIRMWARE_ANOMALY.equals(context.op)) {
            return getFirmwareAnomaly(req, resp);
        } else if (OP_EXPORT_FIRMWARE_ANOMALY_DOWNLOAD.equals(context.op)) {
            return getFirmwareAnomalyDownload(req, resp);
        } else if (OP_GET_PREDICTIVE_FAN_FAILURE_DATA.equals(context.op)) {
            return getPredictiveFanFailureData(req, resp);
        } else if (OP_GET_FAN_FAILURE_STATUS.equals(context.op)) {
            return getFanFailureStatus(req, resp);
        } else if (OP_REBUILD_FAN_FAILURE_MODEL.equals(context.op)) {
            return rebuildFanFailureModel(req, resp);
        } else if (OP_GET_UNHEALTHY_SERVER_LIST.equals(context.op)) {
            return getUnhealthyServerList(req, resp);
        } else if (OP_EXPORT_UNHEALTHY_SERVER_LIST.equals(context.op)) {
            return exportUnhealthyDeviceList(req, resp);
        } else if (OP_EXPORT_REPORT_DASHBOARD.equals(context.op)) {
            return exportReportDashboard(req, resp);
        } else if (OP_EXPORT_REPORT_DASHBOARD_PROGRESS.equals(context.op)) {
            return getProgressForExportReportDashboard(req, resp);
        } else if (OP_GET_UNHEALTHY_ENTITY_DATA.equals(context.op)) {
            return getUnhealthyEntityData(req, resp);
        } else if (OP_GET_SERVER_COMPONENTS_FAULTS_STAT.equals(context.op)) {
            return getServerComponentFaultsStat(req, resp);
        } else if (OP_GET_SERVER_COMPONENTS_FAULTS_EXPORT.equals(context.op)) {
            return getServerComponentFaultsExport(req, resp);
        } else if (OP_SET_SERVER_COMPONENTS_FAULTS_DOWNLOAD.equals(context.op)) {
            return getServerComponentFaultsDownload(req, resp);
        } else if (OP_EXPORT_PROGRESS.equals(context.op)) {
            return getProgressForExport(req, resp);
        } else if (OP_GET_SERVER_COMPONENTS_FAULTS.equals(context.op)) {
            return getServerComponentFaults(req, resp);
        } else if (OP_GET_SERVER_CATEGORY_FAULTS.equals(context.op)) {
            return getServerCategoryFaults(req, resp);
        } else if (OP_GET_DEVICE_HEALTH_STAT.equals(context.op)) {
            return getDeviceHealthStat(req, resp);
        } else if (OP_GET_COMP_HEALTH_STAT.equals(context.op)) {
            return getComponentHealthStat(req, resp);
        } else if (OP_GET_CATEGORY_HEALTH_STAT.equals(context.op)) {
            return getCategoryHealthStat(req, resp);
        } else if (OP_GET_HEALTH_SUMMARY.equals(context.op)) {
            return getHealthSummaryByParentId(req, resp);
        } else if (OP_GET_FAILURE_INDICATOR.equals(context.op)) {
            return getFailureIndicator(req, resp);
        } else if ("exportFailureIndicator".equals(context.op)) {
            return exportFailureIndicator(req, resp);
        } else if (OP_GET_UNHEALTHY_SSD.equals(context.op)) {
            return getUnhealthySSD(req, resp);
        } else if (OP_EXPORT_UNHEALTHY_SSD.equals(context.op)) {
            return exportUnhealthySSD(req, resp);
        } else if (OP_EXPORT_UNHEALTHY_SSD_DOWNLOAD.equals(context.op)) {
            return exportUnhealthySSDDownload(req, resp);
        } else if (OP_GET_SSD_LIFE_LIST.equals(context.op)) {
            return getLatestSSDLifeList(req, resp);
        } else if (OP_EXPORT_SSD_LIFE_LIST.equals(context.op)) {
            return exportSSDLifeList(req, resp);
        } else if (OP_EXPORT_SSD_LIFE_LIST_DOWNLOAD.equals(context.op)) {
            return exportSSDLifeListDownload(req, resp);
        } else if (OP_GET_DUPLICATE_DEVICE_LIST.equals(context.op)) {
            return getDuplicateDeviceList(req, resp);
        } else if (OP_DETECT_DUPLICATE_DEVICE_LIST.equals(context.op)) {
            return detectDuplicateDeviceList(req, resp);
        } else if (OP_EXPORT_DUPLICATE_DEVICE_LIST.equals(context.op)) {
            return exportDuplicateDeviceList(req, resp);
        } else if (OP_EXPORT_DUPLICATE_DEVICE_LIST_DOWNLOAD.equals(context.op)) {
            return exportDuplicateDeviceListDownload(req, resp);
        } else if (OP_ADD_DIAGNOSE_TASK.equals(context.op)) {
            return addDiagnoseTask(req, resp);
        } else if (OP_GET_DIAGNOSE_STATUS.equals(context.op)) {
            return getDiagnoseStatus(req, resp);
        } else if (OP_DOWNLOAD_DIAGNOSE_RESULT.equals(context.op)) {
            return downloadDiagnoseResult(req, resp);
        } else if (OP_GET_IPMITOOL_INFO.equals(context.op)) {
            return getIpmiToolInfo(req, resp);
        } else if (OP_GET_SYSTEM_COMPONENT_FIRMWARE.equals(context.op)) {
            return getSystemComponentFirmware(req, resp);
        } else if (OP_GET_SERVER_REPLACEMENT_ANALYSIS_STATUS.equals(context.op)) {
            return getServerReplacementAnalysisStatus(req, resp);
        } else if (OP_ANALYZE_SERVER_REPLACEMENT.equals(context.op)) {
            return analyzeServerReplacement(req, resp);
        } else if (OP_ANALYZE_SERVER_CONSOLIDATION.equals(context.op)) {
            return analyzeServerConsolidation(req, resp);
        } else if (OP_WHATIF_CALCULATE.equals(context.op)) {
            return whatifCalculate(req, resp);
        } else if (context.op.equals("enumerateReports")) {
            return enumerateReports(req, resp);
        } else if (context.op.equals("enumerateReportSections")) {
            return enumerateReportSections(req, resp);
        } else if (context.op.equals("runReport")) {
            return runReport(req, resp);
        } else if (context.op.equals("getProgressForReport")) {
            return getProgressForReport(req, resp);
        } else if (context.op.equals("exportReportData")) {
            return exportReportData(req, resp);
        } else if (context.op.equals("exportReportDataCsv")) {
            return exportReportDataCsv(req, resp);
        } else if (context.op.equals("getReport")) {
            return getReport(req, resp);
        } else if (context.op.equals("getReportSection")) {
            return getReportSection(req, resp);
        } else if (context.op.equals("editReport")) {
            return editReport(req, resp);
        } else if (context.op.equals("delReports")) {
            return delReports(req, resp);
        } else if (context.op.equals("editReportSection")) {
            return editReportSection(req, resp);
        } else if (context.op.equals("editReportSections")) {
            return editReportSections(req, resp);
        } else if (context.op.equals("delReportSections")) {
            return delReportSections(req, resp);
        }
        // Reached only when none of the branches above matched the op.
        return null;
    }

    /**
     * The three sustainability handlers share one shape: cast the request bean, answer error code
     * 0 when it is missing, otherwise wrap the SustainabilityHandler result in a JobResponse. The
     * cast holds because getRequestObjClass maps this op to WhatifCalcRequest.
     */
    private String whatifCalculate(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        JobContext context = getJobContext(req);
        WhatifCalcRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (WhatifCalcRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        response.setResponseObj(SustainabilityHandler.whatifCalculate(reqData));
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Same flow as whatifCalculate with AnalyzeServerReplacementRequest, the class
     * getRequestObjClass maps this op to.
     */
    private String analyzeServerReplacement(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        JobContext context = getJobContext(req);
        AnalyzeServerReplacementRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (AnalyzeServerReplacementRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        response.setResponseObj(SustainabilityHandler.analyzeServerReplacement(reqData));
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Same flow as whatifCalculate with AnalyzeServerConsolidationRequest.
     */
    private String analyzeServerConsolidation(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        JobContext context = getJobContext(req);
        AnalyzeServerConsolidationRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (AnalyzeServerConsolidationRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        response.setResponseObj(SustainabilityHandler.analyzeServerConsolidation(reqData));
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * No request bean is mapped for this op; the status comes straight from SustainabilityHandler.
     */
    private String getServerReplacementAnalysisStatus(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        JobResponse response = new JobResponse();
        response.setResponseObj(SustainabilityHandler.getServerReplacementAnalysisStatus());
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Lists the faults of one category under a parent entity. The parent is resolved first, then
     * either the raw list is returned or, when criteria are sent, the descriptor is validated
     * against ServerComponentFault and the rows are filtered, sorted and paged by
     * CriteriaObjHandler. A null or empty result still goes through handleCriteriaObj with an
     * empty array, so the reply is built the same way as for a non-empty list.
     */
    private String getServerCategoryFaults(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException {
        JobContext context = getJobContext(req);
        GetCategoryFaultRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (GetCategoryFaultRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        int parentId = reqData.getParentId();
        EntityType parentType;
        // A parentId of zero or below means the dashboard entity configured for context.userId,
        // always treated as a datacenter; for example 0 and -1 give the same result.
        if (parentId <= 0) {
            parentType = EntityType.DATACENTER;
            parentId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(context.userId);
        } else {
            try {
                String entityTypeString = DcmStub.getEntityProperty(parentId, EntityProperty.ENTITY_TYPE);
                // EntityType.valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException for a null one; both reach the catch, which logs a warning
                // and falls back to DATACENTER so the query still runs.
                parentType = EntityType.valueOf(entityTypeString);
            } catch (Exception e) {
                AppLogger.warn(e.getMessage(), e);
                parentType = EntityType.DATACENTER;
            }
        }
        String name = reqData.getCategoryName();
        CriteriaDescriptor crDes = null;
        if (context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
        }
        JobBaseResponse res;
        if (crDes != null) {
            // A non-null result here is an error response describing the descriptor problem; it is
            // sent as is and the fault query is skipped.
            res = CriteriaObjHandler.checkCriteriaObj(ServerComponentFault.class, crDes);
            if (res != null) {
                return writeJavaObjToResponse(resp, res);
            }

            List<ServerComponentFault> results = ServerComponentFaults.getServerCategoryFaultsList(parentType, parentId, name);
            if (results != null && !results.isEmpty()) {
                res = CriteriaObjHandler.handleCriteriaObj(ServerComponentFault.class, results.toArray(), crDes);
            } else {
                res = CriteriaObjHandler.handleCriteriaObj(ServerComponentFault.class, new ServerComponentFault[0], crDes);
            }
        } else {
            // Without criteria the list is returned unfiltered and unpaged, possibly null.
            JobResponse response = new JobResponse();
            response.setResponseObj(ServerComponentFaults.getServerCategoryFaultsList(parentType, parentId, name));
            res = response;
        }

        return writeJavaObjToResponse(resp, res);
    }

    /**
     * Maps each op to the request bean class that its handler casts the request object to, so the
     * class listed here must match that cast. Several ops share a class: GetAnomalyVersionRequest
     * serves four ops, three of which read only isFollowDcSelection, and IdRequest serves every op
     * that needs a single id. Ops that reach the final null either read no request bean or, like
     * the SSD and duplicate-device lists, read only the criteria descriptor.
     */
    @Override
    protected Class<? extends BaseBean> getRequestObjClass(String op) {
        if (OP_GET_COOLING_ANALYSIS.equals(op)) {
            return GetCoolingAnalysisRequest.class;
        } else if (OP_EXPORT_PROGRESS.equals(op)) {
            // getProgressForExport reads only the name, which is the key of the progress entry to
            // report.
            return NameRequest.class;
        } else if (OP_GET_ANALYSIS_DEVICE_LIST.equals(op)) {
            return GetAnalysisDeviceListRequest.class;
        } else if (OP_GET_ANOMALY_VERSION.equals(op)) {
            return GetAnomalyVersionRequest.class;
        } else if (OP_GET_PREDICTIVE_FAN_FAILURE_DATA.equals(op)) {
            return GetAnomalyVersionRequest.class;
        } else if (OP_GET_COOLING_ANOMALY_STATUS.equals(op)) {
            return GetAnomalyVersionRequest.class;
        } else if (OP_GET_COOLING_ANOMALY_MODEL_STATUS.equals(op)) {
            return GetAnomalyVersionRequest.class;
        } else if (OP_GET_ANOMALY_VERSION_DETAIL.equals(op)) {
            return GetAnomalyVersionDetailRequest.class;
        } else if (OP_GET_SERVER_COMPONENTS_FAULTS.equals(op)) {
            // GetComponentFaultRequest and GetCategoryFaultRequest both carry a parent id; they
            // differ in whether a component name or a category name is read.
            return GetComponentFaultRequest.class;
        } else if (OP_GET_SERVER_CATEGORY_FAULTS.equals(op)) {
            return GetCategoryFaultRequest.class;
        } else if (OP_ACKNOWLEDGE_COOLING_ANOMALY.equals(op)) {
            return IdRequest.class;
        } else if (OP_REBUILD_COOLING_ANOMALY_MODEL.equals(op)) {
            return IdRequest.class;
        } else if (OP_GET_SERVER_COMPONENTS_FAULTS_HISTORY_BY_ID.equals(op)) {
            return IdRequest.class;
        } else if (OP_GET_SERVER_COMPONENT_FAULTS_IN_CATEGORY.equals(op)) {
            // This class adds a forceUpdate flag on top of the id, which the handler passes
            // through.
            return GetServerComponentFaultsByIdRequest.class;
        } else if (OP_EXPORT_EVENT_LOGS.equals(op)) {
            return IdRequest.class;
        } else if (OP_EXPORT_EVENT_LOGS_DO.equals(op)) {
            return IdRequest.class;
        } else if (OP_EXPORT_RECENT_UNHEALTHY_EVENT_LOGS.equals(op)) {
            return IdRequest.class;
        } else if (OP_EXPORT_RECENT_UNHEALTHY_EVENT_LOGS_DO.equals(op)) {
            return IdRequest.class;
        } else if (OP_EXPORT_FIRMWARE_ANOMALY.equals(op)) {
            // The link step stores this bean in the session, and the download op has no entry
            // because it reads the stored bean instead of its own request.
            return GetAnomalyVersionDetailRequest.class;
        } else if (OP_REBUILD_FAN_FAILURE_MODEL.equals(op)) {
            return IdRequest.class;
        } else if (OP_GET_UNHEALTHY_ENTITY_DATA.equals(op)) {
            return IdRequest.class;
        } else if (OP_GET_SERVER_COMPONENTS_FAULTS_STAT.equals(op)) {
            return IdRequest.class;
        } else if (OP_GET_SERVER_COMPONENTS_FAULTS_EXPORT.equals(op)) {
            // The export link step never casts this bean; it forwards the raw request string, and
            // the download step that receives it casts to this same class.
            return GetCategoryFaultRequest.class;
        } else if (OP_SET_SERVER_COMPONENTS_FAULTS_DOWNLOAD.equals(op)) {
            return GetCategoryFaultRequest.class;
        } else if (OP_GET_HEALTH_SUMMARY.equals(op)) {
            return IdRequest.class;
        } else if (OP_GET_FAILURE_INDICATOR.equals(op)) {
            return FailureIndicatorRequest.class;
        } else if ("exportFailureIndicator".equals(op)) {
            return FailureIndicatorRequest.class;
        } else if (OP_ADD_DIAGNOSE_TASK.equals(op)) {
            return DiagnoseRequest.class;
        } else if (OP_GET_DIAGNOSE_STATUS.equals(op)) {
            return IdRequest.class;
        } else if (OP_DOWNLOAD_DIAGNOSE_RESULT.equals(op)) {
            return IdRequest.class;
        } else if (OP_GET_SYSTEM_COMPONENT_FIRMWARE.equals(op)) {
            return GetSystemComponentFirmwareRequest.class;
        } else if (OP_GET_UNHEALTHY_SERVER_LIST.equals(op)) {
            return GetUnhealthyServerListReq.class;
        } else if (OP_ANALYZE_SERVER_REPLACEMENT.equals(op)) {
            return AnalyzeServerReplacementRequest.class;
        } else if (OP_ANALYZE_SERVER_CONSOLIDATION.equals(op)) {
            return AnalyzeServerConsolidationRequest.class;
        } else if (OP_WHATIF_CALCULATE.equals(op)) {
            return WhatifCalcRequest.class;
        } else if (op.equals("runReport")) {
            // Most report ops carry a whole Report bean even when only its id is read by the
            // handler.
            return Report.class;
        } else if (op.equals("getProgressForReport")) {
            return Report.class;
        } else if (op.equals("exportReportData")) {
            return Report.class;
        } else if (op.equals("exportReportDataCsv")) {
            return Report.class;
        } else if (op.equals("getReport")) {
            return Report.class;
        } else if (op.equals("getReportSection")) {
            return ReportSection.class;
        } else if (op.equals("editReport")) {
            return Report.class;
        } else if (op.equals("delReports")) {
            // Deletions carry an array of ids; each id is snapshotted for the action log before
            // the delete.
            return IdArrayRequest.class;
        } else if (op.equals("editReportSection")) {
            return ReportSection.class;
        } else if (op.equals("editReportSections")) {
            return Report.class;
        } else if (op.equals("delReportSections")) {
            return IdArrayRequest.class;
        }

        return null;
    }

    /**
     * A missing descriptor is replaced by an empty one so ReportReqHandler always receives a
     * descriptor; a sent one is validated against Report first. The result passes through
     * clearSmtpInfoPassword before it is written.
     */
    private String enumerateReports(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        JobContext context = getJobContext(req);

        CriteriaDescriptor crDes = null;
        if (context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
        }

        if (crDes != null) {
            JobErrorResponse errRes = CriteriaObjHandler.checkCriteriaObj(Report.class, crDes);
            if (errRes != null) {
                return writeJavaObjToResponse(resp, errRes);
            }
        } else {
            crDes = new CriteriaDescriptor();
        }

        JobBaseResponse response = ReportReqHandler.enumerateReports(crDes);
        ReportReqHandler.clearSmtpInfoPassword(response);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Same criteria handling as enumerateReports, validated against ReportSection.
     */
    private String enumerateReportSections(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException {
        JobContext context = getJobContext(req);

        CriteriaDescriptor crDes = null;
        if (context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
        }

        if (crDes != null) {
            JobErrorResponse errRes = CriteriaObjHandler.checkCriteriaObj(ReportSection.class, crDes);
            if (errRes != null) {
                return writeJavaObjToResponse(resp, errRes);
            }
        } else {
            crDes = new CriteriaDescriptor();
        }

        JobBaseResponse response = ReportReqHandler.enumerateReportSections(crDes);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Report handlers answer a missing bean with error code -1, while most analysis handlers
     * further down use 0. The Report returned by ReportReqHandler.runReport is sent as the
     * payload.
     */
    private String runReport(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        Report reqData = null;
        if (context.jobRequest != null) {
            reqData = (Report) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, -1, "request data is empty or in invalid format");
        }

        Report ret = ReportReqHandler.runReport(reqData, false);
        JobResponse response = new JobResponse();
        response.setResponseObj(ret);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Returns an Integer from ReportReqHandler as the payload, which clients poll while a report
     * runs.
     */
    private String getProgressForReport(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException {
        JobContext context = getJobContext(req);
        Report reqData = null;
        if (context.jobRequest != null) {
            reqData = (Report) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, -1, "request data is empty or in invalid format");
        }

        Integer ret = ReportReqHandler.getProgressForReport(reqData);
        JobResponse response = new JobResponse();
        response.setResponseObj(ret);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * ReportReqHandler writes the export straight to resp, so this returns null and writes no
     * JobResponse.
     */
    private String exportReportData(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException {
        JobContext context = getJobContext(req);
        Report reqData = null;
        if (context.jobRequest != null) {
            reqData = (Report) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, -1, "request data is empty or in invalid format");
        }

        ReportReqHandler.exportReportData(reqData, req, resp);
        return null;
    }

    /**
     * Same as exportReportData but through the CSV variant of ReportReqHandler.
     */
    private String exportReportDataCsv(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException {
        JobContext context = getJobContext(req);
        Report reqData = null;
        if (context.jobRequest != null) {
            reqData = (Report) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, -1, "request data is empty or in invalid format");
        }

        ReportReqHandler.exportReportDataCsv(reqData, req, resp);
        return null;
    }

    /**
     * The loaded report passes through clearSmtpInfoPassword before it is wrapped and written.
     */
    private String getReport(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        Report reqData = null;
        if (context.jobRequest != null) {
            reqData = (Report) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, -1, "request data is empty or in invalid format");
        }

        Report ret = ReportReqHandler.getReport(reqData);
        ReportReqHandler.clearSmtpInfoPassword(ret);
        JobResponse response = new JobResponse();
        response.setResponseObj(ret);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * One handler serves add and edit: an id above zero means edit, and the stored report with its
     * sections is loaded before the change so the action log can show old and new values. The log
     * line is written only when the returned report has errCode 0, so a failed save leaves no
     * entry, while the report is returned either way and carries its error code to the client.
     */
    private String editReport(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        Report reqData = null;
        if (context.jobRequest != null) {
            reqData = (Report) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, -1, "request data is empty or in invalid format");
        }

        UserInfo user = UserMgmtHandler.getCurrentUserInfo(req);
        Report old = null;
        // Example: id 12 loads report 12 as old and logs action=editReport; id 0 leaves old null
        // and logs action=addReport.
        boolean isEdit = (reqData.getId() > 0);
        if (isEdit) {
            old = ReportReqHandler.getReportWithSections(reqData);
        }
        Report ret = ReportReqHandler.editReport(reqData, user.getId());
        if (ret.getErrCode() == 0) {
            if (isEdit) {
                ActionLogger.info("username=" + context.user + ",action=editReport,newReportData="
                        + ReportUtil.toActionLogString(ret) + ",oldReportData=" + ReportUtil.toActionLogString(old));
            } else {
                ActionLogger.info("username=" + context.user + ",action=addReport,reportData="
                        + ReportUtil.toActionLogString(ret));
            }
        }

        JobResponse response = new JobResponse();
        response.setResponseObj(ret);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Each report is loaded with its sections before delReports runs, so the action log can record
     * what was removed; one log line per id follows the delete and the reply has a null payload.
     */
    private String delReports(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        IdArrayRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (IdArrayRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, -1, "request data is empty or in invalid format");
        }

        ArrayList<Report> list = new ArrayList<>();
        // Duplicate ids give duplicate snapshots and duplicate log lines.
        for (int id : reqData.getId()) {
            Report old = new Report(id);
            old = ReportReqHandler.getReportWithSections(old);
            list.add(old);
        }
        ReportReqHandler.delReports(reqData);
        for (Report one : list) {
            ActionLogger.info("username=" + context.user + ",action=delReport,reportData="
                    + ReportUtil.toActionLogString(one));
        }
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Looks up one section by the id in the ReportSection bean and returns it as the payload.
     */
    private String getReportSection(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException {
        JobContext context = getJobContext(req);
        ReportSection reqData = null;
        if (context.jobRequest != null) {
            reqData = (ReportSection) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, -1, "request data is empty or in invalid format");
        }

        ReportSection ret = ReportReqHandler.getReportSection(reqData);
        JobResponse response = new JobResponse();
        response.setResponseObj(ret);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Same add-or-edit split as editReport, keyed on the section id, but the action log line here
     * is written without looking at an error code of the result.
     */
    private String editReportSection(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException {
        JobContext context = getJobContext(req);
        ReportSection reqData = null;
        if (context.jobRequest != null) {
            reqData = (ReportSection) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, -1, "request data is empty or in invalid format");
        }

        UserInfo user = UserMgmtHandler.getCurrentUserInfo(req);
        ReportSection old = null;
        boolean isEdit = (reqData.getId() > 0);
        if (isEdit) {
            old = ReportReqHandler.getReportSection(reqData);
        }
        ReportSection ret = ReportReqHandler.editReportSection(reqData, user.getId());
        if (isEdit) {
            ActionLogger.info("username=" + context.user + ",action=editReportSection,newReportSectionData="
                    + ReportUtil.toActionLogString(ret) + ",oldReportSectionData=" + ReportUtil.toActionLogString(old));
        } else {
            ActionLogger.info("username=" + context.user + ",action=addReportSection,reportSectionData="
                    + ReportUtil.toActionLogString(ret));
        }

        JobResponse response = new JobResponse();
        response.setResponseObj(ret);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Saves the sections carried in a Report bean under the current user's id and returns the
     * updated report; no action log entry is written.
     */
    private String editReportSections(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException {
        JobContext context = getJobContext(req);
        Report reqData = null;
        if (context.jobRequest != null) {
            reqData = (Report) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, -1, "request data is empty or in invalid format");
        }

        UserInfo user = UserMgmtHandler.getCurrentUserInfo(req);
        Report ret = ReportReqHandler.editReportSections(reqData, user.getId());
        JobResponse response = new JobResponse();
        response.setResponseObj(ret);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Like delReports: every section is snapshotted before delReportSections runs, then one log
     * line per snapshot is written. The current user's id is passed to the delete.
     */
    private String delReportSections(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException {
        JobContext context = getJobContext(req);
        IdArrayRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (IdArrayRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, -1, "request data is empty or in invalid format");
        }

        UserInfo user = UserMgmtHandler.getCurrentUserInfo(req);

        ArrayList<ReportSection> list = new ArrayList<>();
        for (int id : reqData.getId()) {
            ReportSection old = new ReportSection(id);
            old = ReportReqHandler.getReportSection(old);
            list.add(old);
        }
        ReportReqHandler.delReportSections(reqData, user.getId());
        for (ReportSection one : list) {
            ActionLogger.info("username=" + context.user + ",action=delReportSection,reportSectionData="
                    + ReportUtil.toActionLogString(one));
        }
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Passes the id from the request to FanFailure and replies with a null payload; the op is in
     * privilegedOps.
     */
    private String rebuildFanFailureModel(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException {
        JobContext context = getJobContext(req);
        IdRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, -1, "request data is empty or in invalid format");
        }

        FanFailure.rebuildFanFailureModel(reqData.getId());
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Validates criteria against ServerPtData and replaces a missing descriptor with an empty one,
     * which is echoed back in the response. The selected entity stays -1 unless the request asks
     * to follow the datacenter selection, in which case the current user's dashboard entity id is
     * used.
     */
    private String getPredictiveFanFailureData(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException {

        JobContext context = getJobContext(req);

        GetAnomalyVersionRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (GetAnomalyVersionRequest) context.jobRequest.getRequestObj();
        }

        CriteriaDescriptor crDes = null;
        if (context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
        }

        if (crDes != null) {
            JobErrorResponse errRes = CriteriaObjHandler.checkCriteriaObj(ServerPtData.class, crDes);
            if (errRes != null) {
                return writeJavaObjToResponse(resp, errRes);
            }
        } else {
            crDes = new CriteriaDescriptor();
        }

        JobResponse response = new JobResponse();
        // -1 is what FanFailure receives when the request does not follow the dashboard selection;
        // otherwise the configured dashboard entity id replaces it.
        int selectedEntityId = -1;
        if (reqData.isFollowDcSelection()) {
            int userId = UserMgmtHandler.getCurrentUserId(req);
            selectedEntityId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);
        }
        response.setResponseObj(FanFailure.getLatestFanFailureData(crDes, selectedEntityId));
        response.setCriteriaObj(crDes);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Takes no request data and returns the fan-failure status from FanFailure.
     */
    private String getFanFailureStatus(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException {
        JobResponse response = new JobResponse();
        response.setResponseObj(FanFailure.getFanFailureStatus());
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Same criteria and dashboard-selection handling as getPredictiveFanFailureData, but the whole
     * request bean is also passed to FirmwareAnalysis.
     */
    private String getAnomalyVersionDetail(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        JobContext context = getJobContext(req);
        GetAnomalyVersionDetailRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (GetAnomalyVersionDetailRequest) context.jobRequest.getRequestObj();
        }

        CriteriaDescriptor crDes = null;
        if (context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
        }

        if (crDes != null) {
            JobErrorResponse errRes = CriteriaObjHandler.checkCriteriaObj(ServerPtData.class, crDes);
            if (errRes != null) {
                return writeJavaObjToResponse(resp, errRes);
            }
        } else {
            crDes = new CriteriaDescriptor();
        }

        int selectedEntityId = -1;
        if (reqData.isFollowDcSelection()) {
            int userId = UserMgmtHandler.getCurrentUserId(req);
            selectedEntityId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);
        }

        JobResponse response = new JobResponse();
        response.setResponseObj(FirmwareAnalysis.GetAnomalyVersionDetail(reqData, crDes, selectedEntityId));
        response.setCriteriaObj(crDes);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Passes the id from the request to CoolingAnomalyManager and replies with a null payload; the
     * op is in privilegedOps.
     */
    private String rebuildCoolingAnomalyModel(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        JobContext context = getJobContext(req);
        IdRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, -1, "request data is empty or in invalid format");
        }
        CoolingAnomalyManager.rebuildCoolingAnomalyModel(reqData.getId());
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Criteria are read only when a request bean is present, and then a missing descriptor stays
     * null instead of being replaced; only when there is no request bean does a new empty
     * descriptor get used. The descriptor, null or not, goes to CoolingAnomalyManager and back to
     * the client.
     */
    private String getCoolingAnomalyModelStatus(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException {

        JobContext context = getJobContext(req);

        GetAnomalyVersionRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (GetAnomalyVersionRequest) context.jobRequest.getRequestObj();
        }

        CriteriaDescriptor crDes = null;
        if (context.jobRequest != null && context.jobRequest.getRequestObj() != null) {
            crDes = context.jobRequest.getCriteriaObj();
            if (crDes != null) {
                JobErrorResponse errRes = CriteriaObjHandler.checkCriteriaObj(ServerPtData.class, crDes);
                if (errRes != null) {
                    return writeJavaObjToResponse(resp, errRes);
                }
            }
        } else {
            crDes = new CriteriaDescriptor();
        }

        int selectedEntityId = -1;
        if (reqData.isFollowDcSelection()) {
            int userId = UserMgmtHandler.getCurrentUserId(req);
            selectedEntityId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);
        }

        JobResponse response = new JobResponse();
        response.setResponseObj(CoolingAnomalyManager.GetCoolingAnomalyModelStatus(crDes, selectedEntityId));
        response.setCriteriaObj(crDes);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * The anomaly is read before it is acknowledged so the action log records its data as it was
     * before the change.
     */
    private String acknowledgeCoolingAnomaly(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException {
        JobContext context = getJobContext(req);
        IdRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, -1, "request data is empty or in invalid format");
        }
        CoolingAnomalyStatusData oldData = CoolingAnomalyManager.getCoolingAnomaly(reqData.getId());
        CoolingAnomalyManager.acknowledgeCoolingAnomaly(reqData.getId());
        ActionLogger.info("username=" + context.user + ",action=acknowledgeCoolingAnomaly"
                + ",data=" + ActionLogUtil.toActionLogString(oldData));
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Same criteria and dashboard-selection handling as getCoolingAnomalyModelStatus, but the data
     * comes from GetCoolingAnomalyStatus.
     */
    private String getCoolingAnomalyStatus(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException,
            IOException {

        JobContext context = getJobContext(req);

        GetAnomalyVersionRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (GetAnomalyVersionRequest) context.jobRequest.getRequestObj();
        }

        CriteriaDescriptor crDes = null;
        if (context.jobRequest != null && context.jobRequest.getRequestObj() != null) {
            crDes = context.jobRequest.getCriteriaObj();
            if (crDes != null) {
                JobErrorResponse errRes = CriteriaObjHandler.checkCriteriaObj(ServerPtData.class, crDes);
                if (errRes != null) {
                    return writeJavaObjToResponse(resp, errRes);
                }
            }
        } else {
            crDes = new CriteriaDescriptor();
        }

        JobResponse response = new JobResponse();
        int selectedEntityId = -1;
        if (reqData.isFollowDcSelection()) {
            int userId = UserMgmtHandler.getCurrentUserId(req);

            selectedEntityId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);
        }
        response.setResponseObj(CoolingAnomalyManager.GetCoolingAnomalyStatus(crDes, selectedEntityId));
        response.setCriteriaObj(crDes);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * The request bean is optional here: without one the current user's dashboard entity id is
     * used, with one its id is taken as is, for example id 7 queries entity 7. Rows are then
     * returned raw or run through the criteria, validated against ServerHealthData.
     */
    private String getUnhealthyEntityData(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException {
        JobContext context = getJobContext(req);
        IdRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }

        int dcId;
        if (reqData == null) {
            int userId = UserMgmtHandler.getCurrentUserId(req);
            dcId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);
        } else {
            dcId = reqData.getId();
        }

        CriteriaDescriptor crDes = null;
        if (context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
        }
        JobBaseResponse res;
        if (crDes != null) {
            res = CriteriaObjHandler.checkCriteriaObj(ServerHealthData.class, crDes);
            if (res != null) {
                return writeJavaObjToResponse(resp, res);
            }

            ArrayList<ServerHealthData> results = ServerComponentFaults.getUnhealthyEntityData(dcId);
            if (results != null && !results.isEmpty()) {
                res = CriteriaObjHandler.handleCriteriaObj(ServerHealthData.class, results.toArray(), crDes);
            } else {
                res = CriteriaObjHandler.handleCriteriaObj(ServerHealthData.class, new ServerHealthData[0], crDes);
            }
        } else {
            JobResponse response = new JobResponse();
            response.setResponseObj(ServerComponentFaults.getUnhealthyEntityData(dcId));
            res = response;
        }

        return writeJavaObjToResponse(resp, res);
    }

    /**
     * Builds a two-entry map from the session download flags. Any stored value other than
     * DownLoading, compared ignoring case, and a missing attribute both read as Idle. Example:
     * FULL_LOG set and RECENT_LOG absent give FullLog=DownLoading and RecentLog=Idle.
     */
    private String exportEventLogsStatus(HttpServletRequest req, HttpServletResponse resp)
            throws UnsupportedEncodingException, ConsoleException {
        JobContext context = getJobContext(req);
        Map<String, String> status = new HashMap<>();

        String recentStatus = "";
        if (context.session.getAttribute(RECENT_LOG) != null) {
            recentStatus = context.session.getAttribute(RECENT_LOG).toString();
        }

        if (!recentStatus.equalsIgnoreCase(DOWNLOADING)) {
            status.put(RECENT_LOG, IDLE);
        } else {
            status.put(RECENT_LOG, DOWNLOADING);
        }

        String fullStatus = "";
        if (context.session.getAttribute(FULL_LOG) != null) {
            fullStatus = context.session.getAttribute(FULL_LOG).toString();
        }

        if (!fullStatus.equalsIgnoreCase(DOWNLOADING)) {
            status.put(FULL_LOG, IDLE);
        } else {
            status.put(FULL_LOG, DOWNLOADING);
        }
        JobResponse response = new JobResponse();
        response.setResponseObj(status);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * First step of the event-log export: instead of data, it returns the URL of the matching Do
     * op with the original request, URL-encoded as UTF-8, in the requestData query parameter.
     * getRequestURL carries no query string, so appending Do relies on the URL ending with the op
     * name.
     */
    private String exportEventLogs(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException {
        JobContext context = getJobContext(req);
        IdRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        String url = req.getRequestURL().toString() + "Do"; // to exportEventLogsDo
        String requestData = URLEncoder.encode((String) req.getAttribute("JSONRequestString"), "utf-8");
        url += ("?requestData=" + requestData);
        JobResponse response = new JobResponse();
        response.setResponseObj(url);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Streams a device's event log as CSV. It marks the matching session flag as downloading,
     * names the file after the device, writes a header row and one quoted row per entry, and in
     * the finally block closes the writer and clears the flag so exportEventLogsStatus reads Idle
     * again. Failures after the headers are sent appear as a text line inside the file, not as an
     * error response.
     */
    private String exportEventLogsDo(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException {
        IdRequest deviceId = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            deviceId = (IdRequest) context.jobRequest.getRequestObj();
        }

        if (deviceId == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        // The kind of log is taken from the URL path because both Do ops use the same IdRequest
        // class.
        boolean exportRecentUnhealthyLogs = req.getRequestURL().toString().contains("exportRecentUnhealthyEventLogsDo");
        if (exportRecentUnhealthyLogs) {
            context.session.setAttribute(RECENT_LOG, DOWNLOADING);
        } else {
            context.session.setAttribute(FULL_LOG, DOWNLOADING);
        }
        // A missing device or a device without a name gets a fixed placeholder name; a device
        // named srv1 gives srv1-RecentUnhealthySEL- or srv1-SEL- followed by a yyyyMMdd_HHmmss
        // stamp and .csv.
        Device device = DcModel.getDeviceManagementInfo(deviceId.getId());
        String fileName = "";
        if (device != null && device.getName() != null) {
            fileName = fileName + device.getName() + (exportRecentUnhealthyLogs ? "-RecentUnhealthySEL-" : "-SEL-");
        } else {
            fileName = fileName + "UnknowDeviceName" + (exportRecentUnhealthyLogs ? "-RecentUnhealthySEL-" : "-SEL-");
        }

        Date now = new Date();
        // A new SimpleDateFormat is built per call; instances are not thread-safe, so one shared
        // across requests would need synchronization.
        SimpleDateFormat ff = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String date = ff.format(now);
        fileName += (date + ".csv");
        // Content type and headers are set before getWriter so the UTF-8 charset applies to the
        // writer; the U+FEFF byte-order mark printed first lets readers detect UTF-8.
        resp.setContentType("text/csv; charset=UTF-8");
        resp.setHeader("Content-Disposition", "attachment; filename=" + fileName);
        PrintWriter writer = null;
        try {
            writer = resp.getWriter();
            writer.print('\ufeff');
        } catch (Exception e) {
            // Without a writer nothing can be sent, so the method returns at once.
            return null;
        }

        String recentUnhealthyLogsErrorMessage = "Export recent unhealthy event logs failed with exception, please check log for more information.";
        String logsErrorMessage = "Export event logs failed with exception, please check log for more information.";
        try {
            StringBuilder stringBuilder = new StringBuilder();
            // Header row with five columns, in the same order as the fields written for each entry
            // below, ending in CRLF.
            stringBuilder.append("createTime").append(",").append("platform").append(",").append("logMessageBody").append(",")
                    .append("logMessageSeverity").append(",").append("rawRedfishLogBody").append("\r\n");
            writer.print(stringBuilder.toString());

            LogEntry[] logEntrys = null;
            // The recent-unhealthy path takes the latest dumped log snapshot and compares its
            // entry count with the count stored for the device. A null snapshot skips the check
            // and leaves logEntrys null, giving a file with only the header row.
            if (exportRecentUnhealthyLogs) {
                EntityDumpingSelLog dummpingSelLog = DcmStub.getLatestDumpingSelLog(deviceId.getId());
                if (dummpingSelLog != null) {
                    logEntrys = dummpingSelLog.getLogArray();
                    // Double check if the fetch log count is equal to the expected log count
                    int expectedNumber = ServerComponentFaults.getHasRecentUnhealthyLogsCount(deviceId.getId());
                    // Example: an expected count of 40 against a snapshot of 38 entries logs both
                    // numbers, writes the error line and returns; the finally block still closes
                    // the writer and clears the flag. A null array is logged as NULL.
                    if (logEntrys == null || logEntrys.length != expectedNumber) {
                        AppLogger.error("Export recent unhealthy event logs failed with inconsistency, deviceId: "
                                + deviceId.getId() + ", expected log number: " + String.valueOf(expectedNumber) + ", actual log number: "
                                + (logEntrys == null ? "NULL" : String.valueOf(logEntrys.length)));
                        writer.println(recentUnhealthyLogsErrorMessage);
                        return null;
                    }
                }
            } else {
                // The full path fetches the device's log entry list directly, with no count check
                // beforehand.
                logEntrys = DcmStub.getSelLogEntryList(deviceId.getId());
            }

            // fetched counts the rows written. totalCount stays -1 unless an entry with seq -1 is
            // met, whose logMessageBody carries the total number of entries; that entry ends the
            // loop and is not written as a row.
            int fetched = 0;
            int totalCount = -1;
            if (logEntrys != null) {
                for (LogEntry log : logEntrys) {
                    if (log != null) {
                        if (log.seq == -1) {
                            // A non-numeric body makes Integer.valueOf throw
                            // NumberFormatException, which the outer catch turns into the error
                            // line.
                            totalCount = Integer.valueOf(log.logMessageBody);
                            break;
                        } else {
                            fetched++;
                        }
                        // Every field is wrapped in double quotes and null fields become empty
                        // quoted strings; rows end in CRLF. The quote doubling below overwrites
                        // the fields on the LogEntry objects themselves.
                        StringBuilder sb = new StringBuilder();
                        String startQuete = "\"";
                        String endQuete = "\"";
                        sb.append(startQuete + (log.createTime != null ? log.createTime : "") + endQuete).append(",");
                        if (log.platform != null) {
                            // A double quote inside a quoted CSV field is escaped by doubling it.
                            log.platform = log.platform.replaceAll("\"", "\"\"");
                        }
                        sb.append(startQuete + (log.platform != null ? log.platform : "") + endQuete).append(",");
                        if (log.logMessageBody != null) {
                            // Same quote doubling for the message body: the text say "hi" is
                            // written as "say ""hi""" in the file.
                            log.logMessageBody = log.logMessageBody.replaceAll("\"", "\"\"");
                        }
                        sb.append(startQuete + (log.logMessageBody != null ? log.logMessageBody : "") + endQuete).append(",");
                        // Severity, like createTime, is quoted without doubling inner quotes.
                        sb.append(startQuete + (log.logMessageSeverity != null ? log.logMessageSeverity : "") + endQuete).append(",");
                        if (log.rawRedfishLogBody != null) {
                            // A double quote inside a quoted CSV field is escaped by doubling it.
                            log.rawRedfishLogBody = log.rawRedfishLogBody.replaceAll("\"", "\"\"");
                        }
                        sb.append(startQuete + (log.rawRedfishLogBody != null ? log.rawRedfishLogBody : "") + endQuete).append("\r\n");
                        writer.print(sb.toString());
                    }
                }
            }

            // Only the full export checks completeness: when a total was announced and fewer rows
            // were written, a trailing line reports both numbers, for example total 500 with 320
            // exported. The recent path did its count check earlier.
            if (!exportRecentUnhealthyLogs) {
                if (totalCount != -1 && fetched != totalCount) {
                    writer.println("Export event logs failed with exception. Total number of event logs is " + String.valueOf(totalCount)
                            + " but only " + String.valueOf(fetched) + " event logs are exported.");
                }
            }
        } catch (Exception e) {
            // Any exception while writing is logged with the message for the requested kind, and
            // the same message is appended to the partly written file.
            if (exportRecentUnhealthyLogs) {
                AppLogger.error(recentUnhealthyLogsErrorMessage, e);
                writer.println(recentUnhealthyLogsErrorMessage);
            } else {
                AppLogger.error(logsErrorMessage, e);
                writer.println(logsErrorMessage);
            }
        } finally {
            // Runs on every exit of the try, including the early return after a count mismatch, so
            // the flag set at the start is always cleared once the writer was obtained.
            writer.close();
            if (exportRecentUnhealthyLogs) {
                context.session.setAttribute(RECENT_LOG, null);
            } else {
                context.session.setAttribute(FULL_LOG, null);
            }
        }
        return null;
    }

    /**
     * Entity id and forceUpdate from the request are passed unchanged to ServerComponentFaults on
     * both paths; with criteria the rows are validated against ServerCategoryFaultStatById and
     * filtered, and an empty or null result becomes an empty array.
     */
    private String getServerComponentFaultsInCategory(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException {
        JobContext context = getJobContext(req);
        GetServerComponentFaultsByIdRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (GetServerComponentFaultsByIdRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }
        int entityId = reqData.getId();
        boolean forceUpdate = reqData.getForceUpdate();
        CriteriaDescriptor crDes = null;
        if (context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
        }

        JobBaseResponse res;
        if (crDes != null) {
            res = CriteriaObjHandler.checkCriteriaObj(ServerCategoryFaultStatById.class, crDes);
            if (res != null) {
                return writeJavaObjToResponse(resp, res);
            }

            ArrayList<ServerCategoryFaultStatById> results = ServerComponentFaults.getServerComponentFaultsInCategory(entityId, forceUpdate);
            if (results != null && !results.isEmpty()) {
                res = CriteriaObjHandler.handleCriteriaObj(ServerCategoryFaultStatById.class, results.toArray(), crDes);
            } else {
                res = CriteriaObjHandler.handleCriteriaObj(ServerCategoryFaultStatById.class, new ServerCategoryFaultStatById[0], crDes);
            }
        } else {
            JobResponse response = new JobResponse();
            response.setResponseObj(ServerComponentFaults.getServerComponentFaultsInCategory(entityId, forceUpdate));
            res = response;
        }

        return writeJavaObjToResponse(resp, res);
    }

    /**
     * Fault history of one entity, returned raw or run through criteria validated against
     * ServerComponentFaultHistoryData; a missing bean gives error code 0.
     */
    private String getServerComponentFaultsHistoryById(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException {
        JobContext context = getJobContext(req);
        IdRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        int entityId = reqData.getId();
        CriteriaDescriptor crDes = null;
        if (context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
        }

        JobBaseResponse res;
        if (crDes != null) {
            res = CriteriaObjHandler.checkCriteriaObj(ServerComponentFaultHistoryData.class, crDes);
            if (res != null) {
                return writeJavaObjToResponse(resp, res);
            }

            ArrayList<ServerComponentFaultHistoryData> results = ServerComponentFaults.getServerComponentFaultsHistoryById(entityId);
            if (results != null && !results.isEmpty()) {
                res = CriteriaObjHandler.handleCriteriaObj(ServerComponentFaultHistoryData.class, results.toArray(), crDes);
            } else {
                res = CriteriaObjHandler.handleCriteriaObj(ServerComponentFaultHistoryData.class, new ServerComponentFaultHistoryData[0],
                        crDes);
            }
        } else {
            JobResponse response = new JobResponse();
            response.setResponseObj(ServerComponentFaults.getServerComponentFaultsHistoryById(entityId));
            res = response;
        }

        return writeJavaObjToResponse(resp, res);
    }

    /**
     * Looks up firmware of the system components of one entity and returns it as a typed array
     * rather than a list.
     */
    private String getSystemComponentFirmware(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        JobContext context = getJobContext(req);
        GetSystemComponentFirmwareRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (GetSystemComponentFirmwareRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        int entityId = reqData.getEntityId();
        List<SystemComponentFirmware> componentFirmwareList = FirmwareAnalysis.getSystemComponentFirmwareById(entityId);
        JobResponse response = new JobResponse();
        response.setResponseObj(componentFirmwareList.toArray(new SystemComponentFirmware[0]));
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * A missing descriptor becomes an empty one; a sent one is validated against ServerPtData. The
     * whole request bean, the descriptor and the selected entity (-1 unless following the
     * dashboard selection) go to FirmwareAnalysis, and the descriptor is echoed back.
     */
    private String getAnomalyVersion(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        GetAnomalyVersionRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (GetAnomalyVersionRequest) context.jobRequest.getRequestObj();
        }

        JobResponse response = new JobResponse();
        CriteriaDescriptor crDes = null;
        if (context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
        }

        if (crDes != null) {
            JobErrorResponse errRes = CriteriaObjHandler.checkCriteriaObj(ServerPtData.class, crDes);
            if (errRes != null) {
                return writeJavaObjToResponse(resp, errRes);
            }
        } else {
            crDes = new CriteriaDescriptor();
        }

        int selectedEntityId = -1;
        if (reqData.isFollowDcSelection()) {
            int userId = UserMgmtHandler.getCurrentUserId(req);

            selectedEntityId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);
        }
        response.setResponseObj(FirmwareAnalysis.GetAnomalyVersion(reqData, crDes, selectedEntityId));
        response.setCriteriaObj(crDes);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Takes no request data: it calls DataAnalysis.cancelTask and replies with a null payload.
     */
    private String cancelTask(HttpServletRequest req, HttpServletResponse resp) {
        DataAnalysis.cancelTask();
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Returns the current low-utilization result from DataAnalysis; exportLowUtilizationServers
     * reads the same result for its CSV.
     */
    private String getLusPattern(HttpServletRequest req, HttpServletResponse resp) throws ConsoleDbException {
        JobResponse response = new JobResponse();
        response.setResponseObj(DataAnalysis.getLusPattern());
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Calls DataAnalysis.analyzeLowUtilizationServer and replies with a null payload; the op is in
     * privilegedOps.
     */
    private String analyzeLowUtilizationServer(HttpServletRequest req, HttpServletResponse resp) {
        DataAnalysis.analyzeLowUtilizationServer();
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Streams the latest low-utilization result as CSV while advancing the progress entry named
     * exportLowUtilizationServers, which getProgressForExport can read under that name. Progress
     * rises by 5, 5 and 30 before writing, then by 10 per batch of rows; from the point the writer
     * is requested, every return clears the entry.
     */
    private String exportLowUtilizationServers(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException {
        ExportProgress.increaseProgress(req, "exportLowUtilizationServers", 5);
        UtilAnalysisResponse lus = DataAnalysis.getLusPattern();
        ExportProgress.increaseProgress(req, "exportLowUtilizationServers", 5);
        LowUtilizationServer[] datas = lus.getLowUtilizationServer();
        ExportProgress.increaseProgress(req, "exportLowUtilizationServers", 30);
        String fileName = "lowUtilizationServers-";
        Date now = new Date();
        SimpleDateFormat ff = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String date = ff.format(now);
        fileName += (date + ".csv");

        resp.setContentType("text/csv; charset=UTF-8");
        resp.setHeader("Content-Disposition", "attachment; filename=" + fileName);
        PrintWriter writer = null;
        try {
            writer = resp.getWriter();
            writer.print('\ufeff');
        } catch (Exception e) {
            ExportProgress.cleareProgress(req, "exportLowUtilizationServers");
            return null;
        }
        // resultType 1 and 2 each produce a one-line error file instead of data; the texts say
        // that no analysis has run yet and that one is still running.
        if (lus.getResultType() == 1) {
            writer.print("Error: please run analysis before exporting data!");
            writer.close();
            ExportProgress.cleareProgress(req, "exportLowUtilizationServers");
            return null;
        } else {
            if (lus.getResultType() == 2) {
                writer.print("Error: Please wait for the analysis to complete before exporting the data!");
                writer.close();
                ExportProgress.cleareProgress(req, "exportLowUtilizationServers");
                return null;
            }
        }

        try {
            // The weight unit setting "1" selects pounds; any other value, null included, selects
            // kilograms.
            boolean weightInLb = "1".equals(DataAccessUtil.getWeightUnitConf());
            ff = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dateAnalyze = ff.format(lus.getTimestamp());
            StringBuilder sb = new StringBuilder();
            sb.append("Server Name").append(',');
            sb.append("Server Location").append(',');
            sb.append("Average Utilization Estimated").append(',');
            sb.append("99%ile Utilization Estimated*").append(',');
            sb.append("Estimated Energy Saving (kWh) per Week after Consolidation").append(',');
            sb.append(String.format("Monthly Carbon Emission Saving (%s) after Consolidation", weightInLb ? "lb" : "kg")).append("\r\n");
            int count = 0;
            int totalCount = datas.length;
            // pageSize is a sixth of the row count, so progress steps by 10 after each batch.
            // Example: 60 rows give pageSize 10 and six steps, 40 + 60 = 100. With fewer than 6
            // rows pageSize is 0, count >= 0 holds after every row, and each row adds 10, so 3
            // rows end at 70.
            int pageSize = totalCount / 6;
            for (LowUtilizationServer one : datas) {
                // The location column is the full path without its last " > " segment; a path with
                // no separator gives an empty location. Example: DC1 > Room2 > Rack3 > srv9
                // becomes DC1 > Room2 > Rack3. A separator at index 0 fails last > 0 and leaves
                // the path unchanged.
                String entityFullPath = one.getFullPath();
                if (entityFullPath.contains(" > ")) {
                    int last = entityFullPath.lastIndexOf(" > ");
                    if (last > 0 && last < entityFullPath.length()) {
                        entityFullPath = entityFullPath.substring(0, last);
                    }
                } else {
                    entityFullPath = "";
                }
                sb.append(ConsoleUtility.getCsvTxt(one.getName())).append(',');
                sb.append(ConsoleUtility.getCsvTxt(entityFullPath)).append(',');
                // Both utilization figures are written with two decimals and a percent sign, for
                // example 3.456 becomes 3.46%.
                sb.append(ConsoleUtility.getCsvTxt(String.format("%.2f", one.getEstimatedAverageUtilization()) + "%")).append(',');
                sb.append(ConsoleUtility.getCsvTxt(String.format("%.2f", one.getEstimatedDistributionUtilization()) + "%")).append(',');
                // Weekly energy is the potential saving parsed from its string and multiplied by
                // getEffectivePue(); for example "12.5" with 1.6 gives 20.00. If parsing fails the
                // cell stays empty, but the comma after the try is still written, so the columns
                // stay aligned.
                try {
                    double energySaved = Double.valueOf(one.getPotentialEnergySave()) * one.getEffectivePue();
                    sb.append(ConsoleUtility.getCsvTxt(String.format("%.2f", energySaved)));
                } catch (Exception e) {
                }
                sb.append(',');
                // Carbon values are in grams. Both negative means no data and prints N/A;
                // otherwise the minimum is converted to kilograms (times 0.001) or to pounds
                // through WeightUtil, and a different maximum is appended as a range. Example:
                // 1500 g and 2500 g print 1.50 ~ 2.50 in kilograms.
                if (one.getMinCarbonEmission() < 0 && one.getMaxCarbonEmission() < 0) {
                    sb.append("N/A");
                } else {
                    double weight = weightInLb ? WeightUtil.convertGrams2Pounds(one.getMinCarbonEmission()) : one.getMinCarbonEmission() * 0.001; // kg
                    sb.append(String.format("%.2f", weight));
                    if (one.getMaxCarbonEmission() != one.getMinCarbonEmission()) {
                        weight = weightInLb ? WeightUtil.convertGrams2Pounds(one.getMaxCarbonEmission()) : one.getMaxCarbonEmission() * 0.001; // kg
                        sb.append(String.format(" ~ %.2f", weight));
                    }
                }
                sb.append("\r\n");
                count++;
                if (count >= pageSize) {
                    ExportProgress.increaseProgress(req, "exportLowUtilizationServers", 10);
                    count = 0;
                }
            }
            // Footer line naming the time the analysis ran, taken from the result's timestamp
            // rather than the export time.
            sb.append("Analyzed at " + dateAnalyze + "\r\n");
            // The whole file is built in one StringBuilder and printed once, so a failure inside
            // the loop sends no rows at all, only the error line.
            writer.print(sb.toString());
        } catch (Throwable e) {
            e.printStackTrace();
            String err = "Error: failed to export low utilization servers with exception=" + e;
            AppLogger.error(err, e);
            writer.println(err);
            return null;
        } finally {
            writer.close();
            ExportProgress.cleareProgress(req, "exportLowUtilizationServers");
        }

        return null;
    }

    /**
     * Builds a CoolingAnalyzer for the requested room and cooling criterion and returns its
     * analysis; a missing bean gives error code -1.
     */
    private String getCoolingAnalysis(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException,
            IOException {
        JobContext context = getJobContext(req);
        GetCoolingAnalysisRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (GetCoolingAnalysisRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, -1, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        GetCoolingAnalysisResponse responseObj = new CoolingAnalyzer(reqData.getRoomId(), reqData.getCoolingCriterion()).getCoolingAnalysis();
        response.setResponseObj(responseObj);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * The device list is computed from room, timestamp, period and temperature before the
     * descriptor is checked. Whichever path is taken, the final payload passes through
     * removeEntityIdFromName, which requires the payload to be an AnalysisDeviceData array at that
     * point.
     */
    private String getAnalysisDeviceList(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException,
            IOException {
        JobContext context = getJobContext(req);
        GetAnalysisDeviceListRequest reqData = null;
        CriteriaDescriptor crDes = null;
        if (context.jobRequest != null) {
            reqData = (GetAnalysisDeviceListRequest) context.jobRequest.getRequestObj();
            crDes = context.jobRequest.getCriteriaObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, -1, "request data is empty or in invalid format");
        }

        AnalysisDeviceData[] responseObj = new CoolingAnalyzer(reqData.getRoom(), reqData.getTimestamp(), reqData.getPeriod())
                .getAnalysisDeviceList(reqData.getTemperature());

        JobResponse response = null;
        if (crDes != null) {
            JobErrorResponse errorResponse = CriteriaObjHandler.checkCriteriaObj(AnalysisDeviceData.class, crDes);
            if (errorResponse != null) {
                return writeJavaObjToResponse(resp, errorResponse);
            }

            response = CriteriaObjHandler.handleCriteriaObj(AnalysisDeviceData.class, responseObj, crDes);
        } else {
            response = new JobResponse();
            response.setResponseObj(responseObj);
        }
        response.setResponseObj(CoolingAnalyzer.removeEntityIdFromName((AnalysisDeviceData[]) response.getResponseObj()));
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Stores the request bean in the session under ExportFirmwareAnomalyReq and returns the
     * request URL plus Download. The download call reads the bean back from the session, so both
     * calls must share a session, and a newer export request replaces the stored one.
     */
    private String getFirmwareAnomaly(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        GetAnomalyVersionDetailRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (GetAnomalyVersionDetailRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        req.getSession().setAttribute("ExportFirmwareAnomalyReq", reqData);
        String url = req.getRequestURL().toString();
        url += "Download";
        JobResponse response = new JobResponse();
        response.setResponseObj(url);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Without a stored request this returns null and writes nothing. The attribute stays in the
     * session after a download, so calling the download URL again exports with the same request.
     */
    private String getFirmwareAnomalyDownload(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException,
            IOException {
        Object obj = req.getSession().getAttribute("ExportFirmwareAnomalyReq");
        if (obj == null) {
            return null;
        }

        GetAnomalyVersionDetailRequest reqData = (GetAnomalyVersionDetailRequest) obj;

        PrintWriter writer = null;
        Date now = new Date();
        SimpleDateFormat ff = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String date = ff.format(now);
        String filename = String.format("FirmwareAnomaly_%s.csv", date);
        resp.setContentType("text/csv; charset=UTF-8");
        resp.setHeader("Content-Disposition", "attachment; filename=" + filename);
        try {
            writer = resp.getWriter();
            writer.print('\ufeff');
        } catch (Exception e) {
            return null;
        }

        try {
            // FirmwareAnalysis writes the rows itself; an exception after partial output appends
            // the error line to what was already written.
            FirmwareAnalysis.exportFirmwareAnomaly(reqData, writer);
        } catch (Exception e) {
            AppLogger.error("Exporting firmware anomaly failed with exception", e);
            writer.println("Exporting firmware anomaly failed with exception, please check log for more information.");
            return null;
        } finally {
            writer.close();
        }

        return null;
    }

    /**
     * Stores the hideAcknowledged choice in the session for exportUnhealthyDeviceList, then
     * answers in one of two modes. With criteria it returns per-category device rows from
     * getUnhealthyServerListInCategory; without criteria it returns component-fault rows cut down
     * to one device per device type. A missing bean gives error code 0 in both modes.
     */
    private String getUnhealthyServerList(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException {

        JobContext context = getJobContext(req);
        GetUnhealthyServerListReq requestObj = null;
        CriteriaDescriptor crDes = null;
        if (context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
            requestObj = (GetUnhealthyServerListReq) context.jobRequest.getRequestObj();
        }

        if (requestObj == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }
        boolean hideAcknowledged = requestObj.isHideAcknowledged();
        req.getSession().setAttribute("UnhealthyServerListHideAcknowledged", hideAcknowledged);
        JobBaseResponse res = null;
        if (crDes != null) {
            DeviceWithCategoryFault[] results = ServerComponentFaults.getUnhealthyServerListInCategory(hideAcknowledged);
            if (results != null) {
                boolean filterByDeviceType = false;
                // A filter on deviceType switches to a manual path in which the filters are
                // applied first, with sorting and paging handled afterwards.
                for (FilterDescriptor fd : crDes.getFilterObj()) {
                    if (fd.getField().equals("deviceType")) {
                        filterByDeviceType = true;
                        break;
                    }
                }
                if (!filterByDeviceType) {
                    res = CriteriaObjHandler.handleCriteriaObj(DeviceWithCategoryFault.class, results, crDes);
                } else {
                    // allColumn gathers every category name seen in the filtered rows; each device
                    // lacking one then gets an empty CategoryHealthData for it, so every row
                    // carries the same categories. Example: device A has Fan and PSU, device B
                    // only Fan, so B gains an empty PSU entry. The entries are added to the lists
                    // held by the returned objects.
                    HashSet<String> allColumn = new HashSet<>();
                    CriteriaDescriptor tmpCrDes = new CriteriaDescriptor();
                    tmpCrDes.setFilterObj(crDes.getFilterObj()); // DeviceWithCategoryFault
                                                                 // doesn't support category filter
                    JobResponse resFilterByDeviceType = CriteriaObjHandler.handleCriteriaObj(DeviceWithCategoryFault.class, results,
                            tmpCrDes);
                    for (Object r : (Object[]) resFilterByDeviceType.getResponseObj()) {
                        for (CategoryHealthData rd : ((DeviceWithCategoryFault) r).getCategoryHealthData()) {
                            allColumn.add(rd.getCategoryName());
                        }
                    }
                    // fill in default empty category data
                    for (String s : allColumn) {
                        for (Object rObject : (Object[]) resFilterByDeviceType.getResponseObj()) {
                            DeviceWithCategoryFault r = (DeviceWithCategoryFault) rObject;
                            boolean columnExist = false;
                            for (CategoryHealthData rd : r.getCategoryHealthData()) {
                                if (rd.getCategoryName().equals(s)) {
                                    columnExist = true;
                                    break;
                                }
                            }
                            if (!columnExist) {// add a default value
                                CategoryHealthData crd = new CategoryHealthData(s, "", new ArrayList<>(), false);
                                crd.setCategoryName(s);
                                r.getCategoryHealthData().add(crd);
                            }
                        }
                    }

                    // sort
                    String sortBy = null;
                    // Only the first sort descriptor is read. With no sort descriptor the filtered
                    // rows are returned as they are, without the criteria's pagination.
                    SortDescriptor[] sds = crDes.getSortObj();
                    if (sds.length > 0) {
                        sortBy = sds[0].getField();
                        // entityName, assetTag and entityDesc are plain fields, so the full
                        // criteria run through handleCriteriaObj once more, re-applying the
                        // filters to the already filtered rows together with sorting and paging.
                        Set<String> fixColumns = new HashSet<>();
                        fixColumns.add("entityName");
                        fixColumns.add("assetTag");
                        fixColumns.add("entityDesc");
                        if (fixColumns.contains(sortBy)) {// the common way
                            resFilterByDeviceType = CriteriaObjHandler.handleCriteriaObj(DeviceWithCategoryFault.class,
                                    (Object[]) resFilterByDeviceType.getResponseObj(), crDes);
                        } else { // category sort : group sort by status
                            // Any other sort field is taken as a category name: devices are
                            // grouped by that category's status string in a TreeMap, ascending
                            // when order is 1 and descending otherwise, then flattened and paged
                            // with the filters cleared. Within one status devices keep their
                            // filtered order; a field matching no category gives an empty list.
                            // Example: statuses Critical, Normal, Warning come out in that order
                            // ascending.
                            int sortOrder = sds[0].getOrder();
                            Map<String, List<DeviceWithCategoryFault>> sortedMap = sortOrder == 1 ? new TreeMap<>()
                                    : new TreeMap<>(Collections.reverseOrder());
                            for (Object r : (Object[]) resFilterByDeviceType.getResponseObj()) {
                                for (CategoryHealthData rd : ((DeviceWithCategoryFault) r).getCategoryHealthData()) {
                                    if (rd.getCategoryName().equals(sortBy)) {
                                        if (!sortedMap.containsKey(rd.getStatus())) {
                                            sortedMap.put(rd.getStatus(), new ArrayList<>());
                                        }
                                        sortedMap.get(rd.getStatus()).add((DeviceWithCategoryFault) r);
                                    }
                                }
                            }
                            List<DeviceWithCategoryFault> sortedEntities = new ArrayList<>();
                            for (Map.Entry<String, List<DeviceWithCategoryFault>> entry : sortedMap.entrySet()) {
                                List<DeviceWithCategoryFault> value = entry.getValue();
                                sortedEntities.addAll(value);
                            }
                            tmpCrDes.setFilterObj(null);
                            tmpCrDes.setPaginationObj(crDes.getPaginationObj());
                            resFilterByDeviceType = CriteriaObjHandler.handleCriteriaObj(DeviceWithCategoryFault.class, sortedEntities.toArray(),
                                    tmpCrDes);
                        }
                    }
                    res = resFilterByDeviceType;
                }
            } else {
                // A null result still goes through handleCriteriaObj with an empty array, so the
                // reply is built like a non-empty one.
                res = CriteriaObjHandler.handleCriteriaObj(DeviceWithCategoryFault.class, new DeviceWithCategoryFault[0], crDes);
            }
        } else {
            JobResponse response = new JobResponse();
            ArrayList<DeviceWithComponentFault> all = ServerComponentFaults.getUnhealthyServerList(hideAcknowledged);

            // There can be thousands of servers, so only return
            // one device for each available device type
            HashSet<String> deviceTypes = new HashSet<>();
            ArrayList<DeviceWithComponentFault> oneDevicePerType = new ArrayList<DeviceWithComponentFault>();
            // The first device of each type in list order is kept; for types A, B, A, C the
            // devices kept are the first A, the B and the C.
            for (DeviceWithComponentFault device : all) {
                if (!deviceTypes.contains(device.getDeviceType())) {
                    deviceTypes.add(device.getDeviceType());
                    oneDevicePerType.add(device);
                }
            }

            response.setResponseObj(oneDevicePerType);
            res = response;
        }
        return writeJavaObjToResponse(resp, res);
    }

    /**
     * Exports with the hideAcknowledged value that getUnhealthyServerList last stored in the
     * session, so the file matches the list the user last requested; -1 and the flag are passed to
     * ServerComponentFaults, which writes the rows.
     */
    private String exportUnhealthyDeviceList(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException {
        PrintWriter writer = null;
        Date now = new Date();
        SimpleDateFormat ff = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String date = ff.format(now);
        String filename = String.format("unhealthy_devices_%s.csv", date);
        resp.setContentType("text/csv; charset=UTF-8");
        resp.setHeader("Content-Disposition", "attachment; filename=" + filename);
        try {
            writer = resp.getWriter();
        } catch (Exception e) {
            return null;
        }
        boolean hideAcknowledged = (Boolean) req.getSession().getAttribute("UnhealthyServerListHideAcknowledged");

        try {
            ServerComponentFaults.exportUnhealthyDeviceList(writer, -1, hideAcknowledged);
        } catch (Throwable t) {
            AppLogger.error("Export unhealthy device data failed with exception:" + t, t);
            writer.println("Export data failed with exception, please check log for more information.");
            return null;
        } finally {
            writer.close();
        }
        return null;
    }

    /**
     * Sends a PDF named with a yyyyMMddHHmmss stamp; the Date used for the name is the same object
     * passed to ReportDashboard, which writes the document to resp.
     */
    private String exportReportDashboard(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException {
        Date now = new Date();
        SimpleDateFormat ff = new SimpleDateFormat("yyyyMMddHHmmss");
        String date = ff.format(now);

        String filename = String.format("dcm_report_dashboard_%s.pdf", date);
        resp.setContentType("application/pdf");
        resp.setHeader("Content-Disposition", "attachment; filename=" + filename);
        ReportDashboard.exportReportDashboard(req, resp, now);
        return null;
    }

    /**
     * Returns the percentage ReportDashboard reports for the dashboard PDF export as an Integer
     * payload.
     */
    private String getProgressForExportReportDashboard(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException {
        JobResponse response = new JobResponse();
        Integer percentage = ReportDashboard.getProgressForExportReportDashboard(req, resp);
        response.setResponseObj(percentage);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Fault statistics for one entity, returned raw or filtered by criteria validated against
     * ServerComponentFaultStat; a null or empty result becomes an empty array.
     */
    private String getServerComponentFaultsStat(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException {
        JobContext context = getJobContext(req);
        IdRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        int entityId = reqData.getId();
        CriteriaDescriptor crDes = null;
        if (context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
        }

        JobBaseResponse res;
        if (crDes != null) {
            res = CriteriaObjHandler.checkCriteriaObj(ServerComponentFaultStat.class, crDes);
            if (res != null) {
                return writeJavaObjToResponse(resp, res);
            }

            ArrayList<ServerComponentFaultStat> results = ServerComponentFaults.getServerComponentFaultsStat(entityId);
            if (results != null && !results.isEmpty()) {
                res = CriteriaObjHandler.handleCriteriaObj(ServerComponentFaultStat.class, results.toArray(), crDes);
            } else {
                res = CriteriaObjHandler.handleCriteriaObj(ServerComponentFaultStat.class, new ServerComponentFaultStat[0], crDes);
            }
        } else {
            JobResponse response = new JobResponse();
            response.setResponseObj(ServerComponentFaults.getServerComponentFaultsStat(entityId));
            res = response;
        }

        return writeJavaObjToResponse(resp, res);
    }

    /**
     * Builds the download link by swapping the op name inside the request URL and attaching the
     * original request, URL-encoded, as requestData. replaceAll takes a regular expression, and
     * the op name contains no special characters, so it matches literally.
     */
    private String getServerComponentFaultsExport(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException {
        String url = req.getRequestURL().toString();
        url = url.replaceAll(OP_GET_SERVER_COMPONENTS_FAULTS_EXPORT, OP_SET_SERVER_COMPONENTS_FAULTS_DOWNLOAD);
        String requestData = URLEncoder.encode((String) req.getAttribute("JSONRequestString"), "utf-8");
        url += ("?requestData=" + requestData);

        JobResponse response = new JobResponse();
        response.setResponseObj(url);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Exports the category fault list of the user's dashboard datacenter, not of the parent id in
     * the bean, under the progress name ServerComponentFaultsExport. Progress rises by 2, 5, 20
     * and 10, 37 in all, before ServerComponentFaults.export runs, and is cleared on the
     * missing-bean, no-writer and normal exits.
     */
    private String getServerComponentFaultsDownload(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException {
        JobContext context = getJobContext(req);
        GetCategoryFaultRequest reqData = null;
        ExportProgress.increaseProgress(req, "ServerComponentFaultsExport", 2);
        if (context.jobRequest != null) {
            reqData = (GetCategoryFaultRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            ExportProgress.cleareProgress(req, "ServerComponentFaultsExport");
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        int userId = UserMgmtHandler.getCurrentUserId(req);
        int dcId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);
        String categoryname = reqData.getCategoryName();
        ExportProgress.increaseProgress(req, "ServerComponentFaultsExport", 5);
        List<ServerComponentFault> results = ServerComponentFaults.getServerCategoryFaultsList(EntityType.DATACENTER, dcId, categoryname);
        ExportProgress.increaseProgress(req, "ServerComponentFaultsExport", 20);
        PrintWriter writer = null;
        Date now = new Date();
        SimpleDateFormat ff = new SimpleDateFormat("yyyyMMdd-HHmmss");
        String date = ff.format(now);
        String filename = String.format("DeviceHealth_%s.csv", date);
        resp.setContentType("text/csv; charset=UTF-8");
        resp.setHeader("Content-Disposition", "attachment; filename=" + filename);
        try {
            writer = resp.getWriter();
            writer.print('\ufeff');
        } catch (Exception e) {
            ExportProgress.cleareProgress(req, "ServerComponentFaultsExport");
            return null;
        }

        try {
            ExportProgress.increaseProgress(req, "ServerComponentFaultsExport", 10);
            ServerComponentFaults.export(writer, results);
        } catch (Exception e) {
            AppLogger.error("Exporting server component faults failed with exception", e);
            writer.println("Exporting server component faults failed with exception, please check log for more information.");
        } finally {
            // Flushing before close pushes the rows or the error line out before the response
            // ends.
            writer.flush();
            writer.close();
        }
        ExportProgress.cleareProgress(req, "ServerComponentFaultsExport");
        return null;
    }

    /**
     * The name in the request is the progress key, such as exportLowUtilizationServers or
     * ServerComponentFaultsExport used by the exports in this class.
     */
    private String getProgressForExport(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        NameRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (NameRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        Integer percentage = ExportProgress.getProgress(req, reqData.getName());
        response.setResponseObj(percentage);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Same parent resolution and criteria flow as getServerCategoryFaults, but the rows are
     * filtered by component name instead of category name.
     */
    private String getServerComponentFaults(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException {
        JobContext context = getJobContext(req);
        GetComponentFaultRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (GetComponentFaultRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        int parentId = reqData.getParentId();
        EntityType parentType;
        if (parentId <= 0) {
            parentType = EntityType.DATACENTER;
            parentId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(context.userId);
        } else {
            try {
                String entityTypeString = DcmStub.getEntityProperty(parentId, EntityProperty.ENTITY_TYPE);
                parentType = EntityType.valueOf(entityTypeString);
            } catch (Exception e) {
                AppLogger.warn(e.getMessage(), e);
                parentType = EntityType.DATACENTER;
            }
        }

        String name = reqData.getComponentName();
        CriteriaDescriptor crDes = null;
        if (context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
        }

        JobBaseResponse res;
        if (crDes != null) {
            res = CriteriaObjHandler.checkCriteriaObj(ServerComponentFault.class, crDes);
            if (res != null) {
                return writeJavaObjToResponse(resp, res);
            }

            ArrayList<ServerComponentFault> results = ServerComponentFaults.getServerComponentFaultsList(parentType, parentId, name);
            if (results != null && !results.isEmpty()) {
                res = CriteriaObjHandler.handleCriteriaObj(ServerComponentFault.class, results.toArray(), crDes);
            } else {
                res = CriteriaObjHandler.handleCriteriaObj(ServerComponentFault.class, new ServerComponentFault[0], crDes);
            }
        } else {
            JobResponse response = new JobResponse();
            response.setResponseObj(ServerComponentFaults.getServerComponentFaultsList(parentType, parentId, name));
            res = response;
        }

        return writeJavaObjToResponse(resp, res);
    }

    /**
     * The three dashboard statistics take no request bean and always query the current user's
     * dashboard entity.
     */
    private String getDeviceHealthStat(HttpServletRequest req, HttpServletResponse resp) throws UnsupportedEncodingException,
            ConsoleException {
        int userId = UserMgmtHandler.getCurrentUserId(req);
        int dcId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);
        JobResponse response = new JobResponse();
        response.setResponseObj(ServerComponentFaults.getDeviceHealthStatData(dcId));
        JobBaseResponse res = response;
        return writeJavaObjToResponse(resp, res);
    }

    /**
     * Same component fault statistics as getServerComponentFaultsStat, computed for the dashboard
     * entity and returned without criteria.
     */
    private String getComponentHealthStat(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        int userId = UserMgmtHandler.getCurrentUserId(req);
        int dcId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);
        JobResponse response = new JobResponse();
        response.setResponseObj(ServerComponentFaults.getServerComponentFaultsStat(dcId));
        JobBaseResponse res = response;
        return writeJavaObjToResponse(resp, res);
    }

    /**
     * Category fault statistics for the dashboard entity, returned without criteria.
     */
    private String getCategoryHealthStat(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        int userId = UserMgmtHandler.getCurrentUserId(req);
        int dcId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);


        JobResponse response = new JobResponse();
        response.setResponseObj(ServerComponentFaults.getServerCategoryFaultsStat(dcId));
        JobBaseResponse res = response;
        return writeJavaObjToResponse(resp, res);
    }

    /**
     * Combines category fault statistics and device health counts for one entity into a
     * HealthSummaryData. The four entity-id lists of the health stat are replaced by empty
     * immutable lists before sending, so those id lists are not part of the summary.
     */
    private String getHealthSummaryByParentId(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException {
        JobContext context = getJobContext(req);
        IdRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }
        int entityId = reqData.getId();
        JobResponse response = new JobResponse();

        List<ServerCategoryFaultStat> faults = ServerComponentFaults.getServerCategoryFaultsStat(entityId);
        GetDeviceHealthStatResponse stat = ServerComponentFaults.getDeviceHealthStatData(entityId);
        stat.setFaultEntityIds(List.of());
        stat.setNormalEntityIds(List.of());
        stat.setUnknownEntityIds(List.of());
        stat.setUnsupportedEntityIds(List.of());

        response.setResponseObj(new HealthSummaryData(faults, stat));
        JobBaseResponse res = response;
        return writeJavaObjToResponse(resp, res);
    }

    /**
     * basedOn and failureType are enum names; an unknown or null name makes valueOf throw here,
     * outside any catch in this method.
     */
    private String getFailureIndicator(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        JobContext context = getJobContext(req);
        FailureIndicatorRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (FailureIndicatorRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        FailureIndicatorBasedOn baseOn = FailureIndicatorBasedOn.valueOf(reqData.getBasedOn());
        FailureType failureType = FailureType.valueOf(reqData.getFailureType());

        JobResponse response = new JobResponse();
        FailureStatisticData[] ret = ServerComponentFaults.getFailureIndicator(baseOn, failureType);
        response.setResponseObj(ret);
        JobBaseResponse res = response;
        return writeJavaObjToResponse(resp, res);
    }

    /**
     * Parses the same two enum names as getFailureIndicator, but inside the try, so a bad name
     * ends as the error line in the file. The file name is fixed and carries no timestamp.
     */
    private String exportFailureIndicator(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException,
            IOException {
        JobContext context = getJobContext(req);
        FailureIndicatorRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (FailureIndicatorRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        PrintWriter writer = null;
        resp.setContentType("text/csv; charset=UTF-8");
        resp.setHeader("Content-Disposition", "attachment; filename=FailureIndicatorData.csv");
        try {
            writer = resp.getWriter();
            writer.print('\ufeff');
        } catch (Exception e) {
            return null;
        }
        try {
            FailureIndicatorBasedOn baseOn = FailureIndicatorBasedOn.valueOf(reqData.getBasedOn());
            FailureType failureType = FailureType.valueOf(reqData.getFailureType());
            ServerComponentFaults.exortFailureIndicator(writer, baseOn, failureType);
        } catch (Throwable e) {
            writer.println("Export data failed with exception, please check log for more information.");
            e.printStackTrace();

            AppLogger.error("Failed to exortFailureIndicator with e=" + e, e);
            return null;
        } finally {
            writer.close();
        }
        return null;
    }


    /**
     * Rows are the latest unhealthy SMART data from the SmartMonitorManager singleton; with
     * criteria they are validated against UnhealthySSDData, then filtered, sorted and paged
     * directly.
     */
    private String getUnhealthySSD(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        CriteriaDescriptor crDes = null;
        if (context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
        }

        JobBaseResponse res;
        if (crDes != null) {
            res = CriteriaObjHandler.checkCriteriaObj(UnhealthySSDData.class, crDes);
            if (res != null) {
                return writeJavaObjToResponse(resp, res);
            }
            res = CriteriaObjHandler.handleCriteriaObj(UnhealthySSDData.class,
                    SmartMonitorManager.getInstance().getLatestUnhealthySmartData(), crDes);
        } else {
            JobResponse response = new JobResponse();
            response.setResponseObj(SmartMonitorManager.getInstance().getLatestUnhealthySmartData());
            res = response;
        }
        return writeJavaObjToResponse(resp, res);
    }

    /**
     * getRequestURI holds only the path, so the returned link has no scheme or host, unlike the
     * getRequestURL links built elsewhere; the Download suffix leads to
     * exportUnhealthySSDDownload.
     */
    private String exportUnhealthySSD(HttpServletRequest req, HttpServletResponse resp) throws ConsoleDbException, IOException {
        String url = req.getRequestURI().toString();
        url += "Download";
        JobResponse response = new JobResponse();
        response.setResponseObj(url);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Reads the unhealthy SSD data again at download time and hands it to the ExportUnhealthySSD
     * worker, which writes the rows.
     */
    private String exportUnhealthySSDDownload(HttpServletRequest req, HttpServletResponse resp) throws ConsoleDbException, IOException {
        PrintWriter writer = null;
        Date now = new Date();
        SimpleDateFormat ff = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String date = ff.format(now);
        String filename = String.format("UnhealthySSD_%s.csv", date);
        resp.setContentType("text/csv; charset=UTF-8");
        resp.setHeader("Content-Disposition", "attachment; filename=" + filename);
        try {
            writer = resp.getWriter();
            writer.print('\ufeff');
        } catch (Exception e) {
            return null;
        }
        try {
            UnhealthySSDData[] datas = SmartMonitorManager.getInstance().getLatestUnhealthySmartData();
            ExportUnhealthySSD worker = new ExportUnhealthySSD(writer, datas);
            worker.export();
        } catch (Exception e) {
            writer.println("Export data failed with exception, please check log for more information.");
            return null;
        } finally {
            writer.close();
        }
        return null;
    }

    /**
     * A missing descriptor becomes an empty one, and the SSD life list goes straight to
     * handleCriteriaObj with it.
     */
    private String getLatestSSDLifeList(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        CriteriaDescriptor crDes = null;
        if (context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
        }
        if (crDes == null) {
            crDes = new CriteriaDescriptor();
        }
        SSDLifeData[] allSSDs = SmartMonitorManager.getInstance().getLatestSSDLifeList();
        JobResponse res = CriteriaObjHandler.handleCriteriaObj(SSDLifeData.class, allSSDs, crDes);
        return writeJavaObjToResponse(resp, res);
    }

    /**
     * Same link step as exportUnhealthySSD, pointing at exportSSDLifeListDownload.
     */
    private String exportSSDLifeList(HttpServletRequest req, HttpServletResponse resp) throws ConsoleDbException, IOException {
        String url = req.getRequestURI().toString();
        url += "Download";
        JobResponse response = new JobResponse();
        response.setResponseObj(url);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Reads the SSD life list again at download time and hands it to the ExportSSDLifeSpan worker.
     */
    private String exportSSDLifeListDownload(HttpServletRequest req, HttpServletResponse resp) throws ConsoleDbException, IOException {
        PrintWriter writer = null;
        Date now = new Date();
        SimpleDateFormat ff = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String date = ff.format(now);
        String filename = String.format("SSD_LifeSpan_%s.csv", date);
        resp.setContentType("text/csv; charset=UTF-8");
        resp.setHeader("Content-Disposition", "attachment; filename=" + filename);
        try {
            writer = resp.getWriter();
            writer.print('\ufeff');
        } catch (Exception e) {
            return null;
        }
        try {
            SSDLifeData[] allSSDs = SmartMonitorManager.getInstance().getLatestSSDLifeList();
            ExportSSDLifeSpan worker = new ExportSSDLifeSpan(writer, allSSDs);
            worker.export();
        } catch (Exception e) {
            writer.println("Export data failed with exception, please check log for more information.");
            return null;
        } finally {
            writer.close();
        }
        return null;
    }

    /**
     * Criteria are required here: a missing descriptor is answered with ERR_RES_CODE. The filtered
     * Device array is wrapped with the last detection time into a DuplicateDeviceDetectResponse,
     * and the response code and criteria from handleCriteriaObj are copied onto the outer response
     * so the client still receives them.
     */
    private String getDuplicateDeviceList(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        JobContext context = getJobContext(req);
        JobResponse res = new JobResponse();
        CriteriaDescriptor crDes = null;
        if (context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
        }
        if (crDes == null) {
            return errorResponse(resp, context, ERR_RES_CODE, "request data is empty or in invalid format");
        }

        JobBaseResponse checkResponse = CriteriaObjHandler.checkCriteriaObj(Device.class, crDes);
        if (checkResponse != null) {
            return writeJavaObjToResponse(resp, checkResponse);
        }

        JobResponse tmpRes = CriteriaObjHandler.handleCriteriaObj(Device.class,
                DetectDuplicateDeviceManager.getDuplicateDeviceList(), crDes);
        DuplicateDeviceDetectResponse responseObj = new DuplicateDeviceDetectResponse();
        responseObj.setDuplicateDeviceList((Device[]) tmpRes.getResponseObj());
        responseObj.setTimestamp(DetectDuplicateDeviceManager.getDetectTime());
        res.setResponseCode(tmpRes.getResponseCode());
        res.setResponseObj(responseObj);
        res.setCriteriaObj(tmpRes.getCriteriaObj());
        return writeJavaObjToResponse(resp, res);
    }

    /**
     * Same flow as getDuplicateDeviceList, except that a new detection runs first and its result
     * is filtered; getDetectTime is read after the detection call.
     */
    private String detectDuplicateDeviceList(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        JobContext context = getJobContext(req);
        JobResponse res = new JobResponse();
        CriteriaDescriptor crDes = null;
        if (context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
        }
        if (crDes == null) {
            return errorResponse(resp, context, ERR_RES_CODE, "request data is empty or in invalid format");
        }

        JobBaseResponse checkResponse = CriteriaObjHandler.checkCriteriaObj(Device.class, crDes);
        if (checkResponse != null) {
            return writeJavaObjToResponse(resp, checkResponse);
        }
        JobResponse tmpRes = CriteriaObjHandler.handleCriteriaObj(Device.class,
                DetectDuplicateDeviceManager.detectDuplicateDeviceList(), crDes);
        DuplicateDeviceDetectResponse responseObj = new DuplicateDeviceDetectResponse();
        responseObj.setDuplicateDeviceList((Device[]) tmpRes.getResponseObj());
        responseObj.setTimestamp(DetectDuplicateDeviceManager.getDetectTime());
        res.setResponseCode(tmpRes.getResponseCode());
        res.setResponseObj(responseObj);
        res.setCriteriaObj(tmpRes.getCriteriaObj());
        return writeJavaObjToResponse(resp, res);
    }

    /**
     * Same link step as exportUnhealthySSD, pointing at exportDuplicateDeviceListDownload.
     */
    private String exportDuplicateDeviceList(HttpServletRequest req, HttpServletResponse resp) throws ConsoleDbException, IOException {
        String url = req.getRequestURI().toString();
        url += "Download";
        JobResponse response = new JobResponse();
        response.setResponseObj(url);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Exports the stored duplicate list without running detection again, passing the detection
     * time to the ExportDuplicateDevice worker.
     */
    private String exportDuplicateDeviceListDownload(HttpServletRequest req, HttpServletResponse resp) throws ConsoleDbException,
            IOException {
        PrintWriter writer = null;
        Date now = new Date();
        SimpleDateFormat ff = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String date = ff.format(now);
        String filename = String.format("DuplicateDeviceList_%s.csv", date);
        resp.setContentType("text/csv; charset=UTF-8");
        resp.setHeader("Content-Disposition", "attachment; filename=" + filename);
        try {
            writer = resp.getWriter();
            writer.print('\ufeff');
        } catch (Exception e) {
            return null;
        }
        try {
            Device[] duplicateDevices = DetectDuplicateDeviceManager.getDuplicateDeviceList();
            Date detectTime = DetectDuplicateDeviceManager.getDetectTime();
            ExportDuplicateDevice worker = new ExportDuplicateDevice(writer, duplicateDevices, detectTime);
            worker.export();
        } catch (Exception e) {
            writer.println("Export data failed with exception, please check log for more information.");
            return null;
        } finally {
            writer.close();
        }
        return null;
    }

    /**
     * DiagnoseManager writes the result file to resp itself, so this returns null on success.
     */
    private String downloadDiagnoseResult(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        JobContext context = getJobContext(req);
        IdRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        DiagnoseManager.downloadDiagnoseResult(reqData.getId(), resp);
        return null;
    }

    /**
     * Returns the latest state of a diagnostic task and may delete it. For types other than
     * IPMIPing, a finished task with no error message gets its result set to a download URL;
     * otherwise the result is cleared. Finished IPMIPing tasks are deleted, and RedfishDump,
     * SNMPWalk and DCMLogs tasks are deleted once downloaded or finished with an error message, so
     * later polls for that id no longer find the stored response.
     */
    private String getDiagnoseStatus(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        JobContext context = getJobContext(req);
        IdRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        DiagnoseResponse ret = DiagnoseManager.queryLatestDiagnoseResponse(reqData.getId());
        if (ret.getDiagnoseType() != DiagnoseType.IPMIPing) {
            if (ret.isHasFinished() && (ret.getErrorMessage() == null || ret.getErrorMessage().length() == 0)) {
                String url = req.getRequestURL().toString();
                // replace, not replaceAll, swaps the op literally; the encoded original request,
                // holding the same id, is carried along so downloadDiagnoseResult receives an
                // IdRequest.
                url = url.replace(OP_GET_DIAGNOSE_STATUS, OP_DOWNLOAD_DIAGNOSE_RESULT);
                String requestData = URLEncoder.encode((String) req.getAttribute("JSONRequestString"), "utf-8");
                url += ("?requestData=" + requestData);
                ret.setResult(url);
            } else {
                ret.setResult(null);
            }
        }
        if (ret.getDiagnoseType() == DiagnoseType.IPMIPing && ret.isHasFinished()) {
            DiagnoseManager.deleteDiagnoseResponse(ret.getDiagnosticId());
        }

        if (ret.getDiagnoseType() == DiagnoseType.RedfishDump || ret.getDiagnoseType() == DiagnoseType.SNMPWalk
                || ret.getDiagnoseType() == DiagnoseType.DCMLogs) {
            // && binds tighter than ||, so the task is deleted when its download finished, or when
            // it finished with a non-null error message. An empty error message counts here,
            // although the check above treats it as no error.
            if (ret.isDownloadFinished() || ret.isHasFinished() && ret.getErrorMessage() != null) {
                DiagnoseManager.deleteDiagnoseResponse(ret.getDiagnosticId());
            }
        }
        response.setResponseObj(ret);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Creates the task and adds its id to the session set under AttributeDiagnosticIds, creating
     * the set on first use; adding an id already present leaves the set unchanged. The unchecked
     * cast relies on that attribute always holding a Set<Integer>.
     */
    private String addDiagnoseTask(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        JobContext context = getJobContext(req);
        DiagnoseRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (DiagnoseRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        DiagnoseResponse ret = DiagnoseManager.createDiagnoseTask(reqData);
        if (context.session.getAttribute(AttributeDiagnosticIds) == null) {
            context.session.setAttribute(AttributeDiagnosticIds, new HashSet<Integer>());
        }

        Set<Integer> diagnosticIds = (Set<Integer>) context.session.getAttribute(AttributeDiagnosticIds);
        diagnosticIds.add(ret.getDiagnosticId());

        response.setResponseObj(ret);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Takes no request data and returns the IPMI tool information from DiagnoseManager.
     */
    private String getIpmiToolInfo(HttpServletRequest req, HttpServletResponse resp) {
        JobResponse response = new JobResponse();
        response.setResponseObj(DiagnoseManager.getIpmiToolInfo());
        return writeJavaObjToResponse(resp, response);
    }
}
