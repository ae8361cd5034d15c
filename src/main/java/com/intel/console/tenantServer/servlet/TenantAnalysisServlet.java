/*
 * Serves the tenant-side health and fault analysis requests. Each call is routed by its op name to
 * one handler, and the same class tells the base servlet which request bean type each op expects.
 * Most handlers read the parsed request bean and an optional criteria descriptor from the
 * JobContext, and check that the caller owns the entity. They then fetch data from the tenant
 * fault, fan-failure or firmware modules and write a JSON job response. The CSV exports work in
 * two steps: a first call returns a download URL that carries the encoded request, and a second
 * call streams the file while progress or status is kept in the HTTP session.
 */
package com.intel.console.tenantServer.servlet;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.IdRequest;
import com.intel.console.server.bean.JobBaseResponse;
import com.intel.console.server.bean.JobErrorResponse;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.NameRequest;
import com.intel.console.server.bean.coolingAnalysis.GetSystemComponentFirmwareRequest;
import com.intel.console.server.bean.coolingAnalysis.ServerPtData;
import com.intel.console.server.bean.coolingAnalysis.SystemComponentFirmware;
import com.intel.console.server.bean.dataAccess.GetCategoryFaultRequest;
import com.intel.console.server.bean.dataAccess.GetComponentFaultRequest;
import com.intel.console.server.bean.dataAccess.GetDeviceHealthStatResponse;
import com.intel.console.server.bean.dataAccess.GetServerComponentFaultsByIdRequest;
import com.intel.console.server.bean.dataAccess.HealthSummaryData;
import com.intel.console.server.bean.dataAccess.ServerCategoryFaultStat;
import com.intel.console.server.bean.dataAccess.ServerCategoryFaultStatById;
import com.intel.console.server.bean.dataAccess.ServerComponentFault;
import com.intel.console.server.bean.dataAccess.ServerComponentFaultHistoryData;
import com.intel.console.server.bean.dataAccess.ServerComponentFaultStatById;
import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.firmwareAnalysis.FirmwareAnalysis;
import com.intel.console.server.global.JobContext;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.ExportProgress;
import com.intel.console.server.infrastructure.datamanagement.CriteriaObjHandler;
import com.intel.console.server.login.UserMgmtHandler;
import com.intel.console.server.serverComponentFaults.ServerComponentFaults;
import com.intel.console.tenantServer.dcModeling.TenantDcModel;
import com.intel.console.tenantServer.fanFailure.TenantFanFailure;
import com.intel.console.tenantServer.serverComponentFaults.TenantServerComponentFaults;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.helpers.EntityDumpingSelLog;
import com.intel.dcm.api.helpers.LogEntry;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.NotImplementedException;

/**
 * Stateless apart from constants. Per-request data comes from the JobContext, and export state
 * lives in the HTTP session, so one servlet instance can serve concurrent requests.
 */
public class TenantAnalysisServlet extends TenantBaseServlet {
    private static final long serialVersionUID = 2269984472293583282L;

    /**
     * Op names, matched exactly and case-sensitively against context.op in doJob and
     * getRequestObjClass. Renaming a value breaks every client that sends it.
     */
    private final static String OP_GET_SERVER_COMPONENTS_FAULTS               = "getServerComponentFaults";
    private final static String OP_GET_SERVER_COMPONENT_FAULTS_IN_CATEGORY    = "getServerComponentFaultsInCategory";
    private final static String OP_EXPORT_EVENT_LOGS_STATUS                   = "exportEventLogsStatus";
    private final static String OP_EXPORT_EVENT_LOGS                          = "exportEventLogs";
    /**
     * The two "Do" ops are the second step of the event log export. Their URLs are built by
     * exportEventLogs by appending "Do" to the first-step URL, so each value must stay equal to
     * its first-step op name plus "Do".
     */
    private final static String OP_EXPORT_EVENT_LOGS_DO                       = "exportEventLogsDo";
    private final static String OP_EXPORT_RECENT_UNHEALTHY_EVENT_LOGS         = "exportRecentUnhealthyEventLogs";
    private final static String OP_EXPORT_RECENT_UNHEALTHY_EVENT_LOGS_DO      = "exportRecentUnhealthyEventLogsDo";
    private final static String OP_GET_SERVER_COMPONENTS_FAULTS_HISTORY_BY_ID = "getServerComponentFaultsHistoryById";
    private final static String OP_GET_PREDICTIVE_FAN_FAILURE_DATA            = "getPredictiveFanFailureData";
    private final static String OP_GET_COMP_HEALTH_STAT                       = "getComponentHealthStat";
    private final static String OP_GET_HEALTH_SUMMARY                         = "getHealthSummaryByParentId";
    private final static String OP_GET_SYSTEM_COMPONENT_FIRMWARE              = "getSystemComponentFirmware";
    private final static String OP_GET_SERVER_COMPONENTS_FAULTS_EXPORT        = "getServerComponentFaultsExport";
    /**
     * The constant name says SET but the value is "getServerComponentFaultsDownload".
     * getServerComponentFaultsExport builds the download URL by textual replacement with this
     * value.
     */
    private final static String OP_SET_SERVER_COMPONENTS_FAULTS_DOWNLOAD      = "getServerComponentFaultsDownload";
    private final static String OP_EXPORT_PROGRESS                            = "getProgressForExport";
    private final static String OP_GET_CATEGORY_HEALTH_STAT                   = "getCategoryHealthStat";
    private final static String OP_GET_SERVER_CATEGORY_FAULTS                 = "getServerCategoryFaults";
    /**
     * RECENT_LOG and FULL_LOG are used both as HTTP session attribute keys and as keys of the
     * status map returned by exportEventLogsStatus.
     */
    private final static String RECENT_LOG                                    = "RecentLog";
    private final static String FULL_LOG                                      = "FullLog";
    /**
     * Session attribute values for the export status. Only DOWNLOADING is ever stored; IDLE is
     * only reported, because an absent attribute or any other value reads as idle.
     */
    private final static String DOWNLOADING                                   = "DownLoading";
    private final static String IDLE                                          = "Idle";

    /**
     * Dispatches on context.op through a chain of exact string comparisons. Both the export event
     * logs op and the recent-unhealthy export op go to the same handler, and so do both "Do"
     * variants. An op matching none of the constants falls through to a NotImplementedException
     * carrying the op name.
     */
    @Override
    protected String doJob(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleException, IOException {
        JobContext context = getJobContext(req);
        if (TenantAnalysisServlet.OP_GET_SERVER_COMPONENT_FAULTS_IN_CATEGORY.equals(context.op)) {
            return getServerComponentFaultsInCategory(req, resp);
        }else if (TenantAnalysisServlet.OP_EXPORT_EVENT_LOGS_STATUS.equals(context.op)) {
            return exportEventLogsStatus(req, resp);
        }else if (TenantAnalysisServlet.OP_EXPORT_EVENT_LOGS.equals(context.op) || TenantAnalysisServlet.OP_EXPORT_RECENT_UNHEALTHY_EVENT_LOGS.equals(context.op)) {
            return exportEventLogs(req, resp);
        }else if (TenantAnalysisServlet.OP_EXPORT_EVENT_LOGS_DO.equals(context.op) || TenantAnalysisServlet.OP_EXPORT_RECENT_UNHEALTHY_EVENT_LOGS_DO.equals(context.op)) {
            return exportEventLogsDo(req, resp);
        }else if (TenantAnalysisServlet.OP_GET_SERVER_COMPONENTS_FAULTS_HISTORY_BY_ID.equals(context.op)) {
            return getServerComponentFaultsHistoryById(req, resp);
        }else if (TenantAnalysisServlet.OP_GET_PREDICTIVE_FAN_FAILURE_DATA.equals(context.op)) {
            return getPredictiveFanFailureData(req, resp);
        }else if (TenantAnalysisServlet.OP_GET_SERVER_COMPONENTS_FAULTS.equals(context.op)) {
            return getServerComponentFaults(req, resp);
        }else if (TenantAnalysisServlet.OP_GET_SERVER_COMPONENTS_FAULTS_EXPORT.equals(context.op)) {
            return getServerComponentFaultsExport(req, resp);
        }else if (TenantAnalysisServlet.OP_SET_SERVER_COMPONENTS_FAULTS_DOWNLOAD.equals(context.op)) {
            return getServerComponentFaultsDownload(req, resp);
        }else if (TenantAnalysisServlet.OP_EXPORT_PROGRESS.equals(context.op)) {
            return getProgressForExport(req, resp);
        }else if (TenantAnalysisServlet.OP_GET_COMP_HEALTH_STAT.equals(context.op)) {
            return getComponentHealthStat(req, resp);
        } else if (TenantAnalysisServlet.OP_GET_HEALTH_SUMMARY.equals(context.op)) {
            return getHealthSummaryByParentId(req, resp);
        } else if (TenantAnalysisServlet.OP_GET_SYSTEM_COMPONENT_FIRMWARE.equals(context.op)) {
            return getSystemComponentFirmware(req, resp);
        } else if (TenantAnalysisServlet.OP_GET_CATEGORY_HEALTH_STAT.equals(context.op)) {
            return getCategoryHealthStat(req, resp);
        } else if (TenantAnalysisServlet.OP_GET_SERVER_CATEGORY_FAULTS.equals(context.op)) {
            return getServerCategoryFaults(req, resp);
        }

        // Reached only when no branch above matched, including when context.op is null, since
        // every comparison calls equals on a constant.
        throw new NotImplementedException(context.op);
    }

    /**
     * Maps an op to the bean class its request object should be parsed into. The handlers cast
     * context.jobRequest.getRequestObj() to exactly these types, so the two must stay in step.
     * Four ops (event log export status, predictive fan failure, component health stat and
     * category health stat) read no request object and get null.
     */
    @Override
    protected Class<? extends BaseBean> getRequestObjClass(String op) {
        if (TenantAnalysisServlet.OP_GET_SERVER_COMPONENTS_FAULTS.equals(op)) {
            return GetComponentFaultRequest.class;
        } else if (TenantAnalysisServlet.OP_GET_SERVER_COMPONENTS_FAULTS_EXPORT.equals(op)) {
            return GetCategoryFaultRequest.class;
        } else if (TenantAnalysisServlet.OP_SET_SERVER_COMPONENTS_FAULTS_DOWNLOAD.equals(op)) {
            return GetCategoryFaultRequest.class;
        } else if (TenantAnalysisServlet.OP_EXPORT_PROGRESS.equals(op)) {
            return NameRequest.class;
        } else if (TenantAnalysisServlet.OP_GET_SERVER_COMPONENTS_FAULTS_HISTORY_BY_ID.equals(op)) {
            return IdRequest.class;
        }else if (TenantAnalysisServlet.OP_GET_SERVER_COMPONENT_FAULTS_IN_CATEGORY.equals(op)) {
            return GetServerComponentFaultsByIdRequest.class;
        }else if (TenantAnalysisServlet.OP_EXPORT_EVENT_LOGS.equals(op)) {
            return IdRequest.class;
        }else if (TenantAnalysisServlet.OP_EXPORT_EVENT_LOGS_DO.equals(op)) {
            return IdRequest.class;
        }else if (TenantAnalysisServlet.OP_EXPORT_RECENT_UNHEALTHY_EVENT_LOGS.equals(op)) {
            return IdRequest.class;
        }else if (TenantAnalysisServlet.OP_EXPORT_RECENT_UNHEALTHY_EVENT_LOGS_DO.equals(op)) {
            return IdRequest.class;
        }else if (TenantAnalysisServlet.OP_GET_HEALTH_SUMMARY.equals(op)) {
            return IdRequest.class;
        }else if (TenantAnalysisServlet.OP_GET_SYSTEM_COMPONENT_FIRMWARE.equals(op)) {
            return GetSystemComponentFirmwareRequest.class;
        }else if (TenantAnalysisServlet.OP_GET_SERVER_CATEGORY_FAULTS.equals(op)) {
            return GetCategoryFaultRequest.class;
        }
        // Returned for ops without a request bean and for unknown op names alike.
        return null;
    }

    /**
     * Returns the latest fan failure data for the caller's dashboard datacenter. It reads no
     * request bean, only the optional criteria descriptor. When a descriptor is present it is
     * validated against ServerPtData before any data is fetched, and an invalid one short-circuits
     * with the error response. The descriptor actually used is echoed back in the response.
     */
    private String getPredictiveFanFailureData(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        CriteriaDescriptor crDes = null;
        if (context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
        }
        // checkCriteriaObj returns a non-null JobErrorResponse when the descriptor does not fit
        // the given result class. A null return means the descriptor can be used.
        if (crDes != null) {
            JobErrorResponse errRes = CriteriaObjHandler.checkCriteriaObj(ServerPtData.class, crDes);
            if (errRes != null) {
                return (writeJavaObjToResponse(resp, errRes));
            }
        }else{
            // With no criteria sent, an empty descriptor is created so the fan failure lookup and
            // the response always receive a non-null descriptor.
            crDes = new CriteriaDescriptor();
        }
        JobResponse response = new JobResponse();
        int userId = UserMgmtHandler.getCurrentUserId(req);
        // The datacenter comes from the user's dashboard configuration, not from the request, so
        // the caller cannot pick another datacenter here.
        int dcId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);
        response.setResponseObj(TenantFanFailure.getLatestFanFailureData(crDes, dcId, userId));
        response.setCriteriaObj(crDes);
        return (writeJavaObjToResponse(resp, response));
    }

    /**
     * Returns per-category fault statistics for one entity; the forceUpdate flag from the request
     * is passed straight through to the fault lookup. With a criteria descriptor, the list is
     * validated, then filtered or paged by CriteriaObjHandler. Without one, the raw list is
     * returned, which may be null.
     */
    private String getServerComponentFaultsInCategory(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        GetServerComponentFaultsByIdRequest reqData = null;
        if(context.jobRequest != null) {
            reqData = (GetServerComponentFaultsByIdRequest) context.jobRequest.getRequestObj();
        }
        if(reqData == null) {
            // The error code 0 and this message are shared by every handler here whose request
            // bean is missing, whether the body was absent or did not parse into the expected
            // type.
            return (errorResponse(resp, context, 0, "request data is empty or in invalid format"));
        }
        int entityId = reqData.getId();
        boolean forceUpdate = reqData.getForceUpdate();
        // The ownership check runs before any fault data is read, so an entity id belonging to
        // another user is handled by checkOwnerId before the lookup.
        TenantDcModel.checkOwnerId(entityId, context.userId);
        CriteriaDescriptor crDes = null;
        if(context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
        }
        JobBaseResponse res = null;
        // Criteria present: validation errors are returned as-is. Otherwise the result list goes
        // through handleCriteriaObj, with criteria applied server-side.
        if (crDes != null) {
            res = CriteriaObjHandler.checkCriteriaObj(ServerCategoryFaultStatById.class, crDes);
            if (res != null) {
                return (writeJavaObjToResponse(resp, res));
            }
            ArrayList<ServerCategoryFaultStatById> results = TenantServerComponentFaults.getServerComponentFaultsInCategory(entityId, forceUpdate);
            // A null or empty result is replaced by a zero-length typed array, so
            // handleCriteriaObj always receives a non-null array of the right element class.
            if(results == null || results.isEmpty()){
                res = CriteriaObjHandler.handleCriteriaObj(ServerCategoryFaultStatById.class, new ServerCategoryFaultStatById[0], crDes);
            } else {
                res = CriteriaObjHandler.handleCriteriaObj(ServerCategoryFaultStatById.class, results.toArray(), crDes);
            }
        } else {
            // Without criteria the lookup result is sent unchanged, so a null or empty list
            // reaches the client as-is instead of going through handleCriteriaObj.
            JobResponse response = new JobResponse();
            response.setResponseObj(TenantServerComponentFaults.getServerComponentFaultsInCategory(entityId, forceUpdate));
            res = response;
        }

        return (writeJavaObjToResponse(resp, res));
    }

    /**
     * Returns the fault history of one entity and follows the same criteria pattern as
     * getServerComponentFaultsInCategory. The only differences are the result type,
     * ServerComponentFaultHistoryData, and that no force-update flag is read.
     */
    private String getServerComponentFaultsHistoryById(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        IdRequest reqData = null;
        if(context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }
        if(reqData == null) {
            return (errorResponse(resp, context, 0, "request data is empty or in invalid format"));
        }
        int entityId = reqData.getId();
        // Ownership is checked against the user id in the JobContext before the history is
        // fetched.
        TenantDcModel.checkOwnerId(entityId, context.userId);
        CriteriaDescriptor crDes = null;
        if(context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
        }
        JobBaseResponse res = null;
        // Validation is done against ServerComponentFaultHistoryData, the element type the history
        // lookup returns.
        if (crDes != null) {
            res = CriteriaObjHandler.checkCriteriaObj(ServerComponentFaultHistoryData.class, crDes);
            if (res != null) {
                return (writeJavaObjToResponse(resp, res));
            }
            ArrayList<ServerComponentFaultHistoryData> results = TenantServerComponentFaults.getServerComponentFaultsHistoryById(entityId);
            if(results == null || results.isEmpty()){
                res = CriteriaObjHandler.handleCriteriaObj(ServerComponentFaultHistoryData.class, new ServerComponentFaultHistoryData[0], crDes);
            } else {
                res = CriteriaObjHandler.handleCriteriaObj(ServerComponentFaultHistoryData.class, results.toArray(), crDes);
            }
        } else {
            JobResponse response = new JobResponse();
            response.setResponseObj(TenantServerComponentFaults.getServerComponentFaultsHistoryById(entityId));
            res = response;
        }

        return (writeJavaObjToResponse(resp, res));
    }

    /**
     * Lists component faults under a parent entity, filtered by the requested component name. The
     * parent's type is resolved before the lookup. Unlike the entity-id handlers, this one makes
     * no ownership check here; the user id is passed down to the fault list lookup instead.
     */
    private String getServerComponentFaults(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        GetComponentFaultRequest reqData = null;
        if(context.jobRequest != null) {
            reqData = (GetComponentFaultRequest) context.jobRequest.getRequestObj();
        }
        if(reqData == null) {
            return (errorResponse(resp, context, 0, "request data is empty or in invalid format"));
        }
        int parentId = reqData.getParentId();
        EntityType parentType = null;
        // A parentId of zero or below means no parent was chosen, so the user's dashboard
        // datacenter is used. For example, parentId 0 becomes the configured datacenter id with
        // type DATACENTER.
        if(parentId <= 0){
           parentType = EntityType.DATACENTER;
           parentId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(context.userId);
        } else {
            // Resolves the parent's entity type from its stored property name. Any failure,
            // including a name that is not an EntityType constant or a null name (Enum.valueOf
            // rejects both), is caught here.
            try{
                String entityTypeString = DcmStub.getEntityProperty(parentId, EntityProperty.ENTITY_TYPE);
                parentType = EntityType.valueOf(entityTypeString);
            } catch (Exception e) {
                AppLogger.warn(e.getMessage(), e);
                // On failure the type falls back to DATACENTER, but parentId keeps the value from
                // the request, so the lookup treats that id as a datacenter.
                parentType = EntityType.DATACENTER;
            }
        }
        String name = reqData.getComponentName();
        CriteriaDescriptor crDes = null;
        if(context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
        }
        JobBaseResponse res = null;
        // Same criteria flow as the other list handlers, with ServerComponentFault as the element
        // class.
        if (crDes != null) {
            res = CriteriaObjHandler.checkCriteriaObj(ServerComponentFault.class, crDes);
            if (res != null) {
                return (writeJavaObjToResponse(resp, res));
            }
            ArrayList<ServerComponentFault> results = TenantServerComponentFaults.getServerComponentFaultsList(parentType, parentId, name, context.userId);
            if(results == null || results.isEmpty()){
                res = CriteriaObjHandler.handleCriteriaObj(ServerComponentFault.class, new ServerComponentFault[0], crDes);
            } else {
                res = CriteriaObjHandler.handleCriteriaObj(ServerComponentFault.class, results.toArray(), crDes);
            }
        } else {
            JobResponse response = new JobResponse();
            response.setResponseObj(TenantServerComponentFaults.getServerComponentFaultsList(parentType, parentId, name, context.userId));
            res = response;
        }

        return (writeJavaObjToResponse(resp, res));
    }

    /**
     * First step of the device health CSV export. It returns a URL for the download op, carrying
     * this request's JSON as the requestData query parameter, instead of producing data itself.
     * The client then fetches that URL to receive the file.
     */
    private String getServerComponentFaultsExport(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        String url = req.getRequestURL().toString();
        // Swaps the export op name in the request URL for the download op name. replaceAll treats
        // the first argument as a regular expression, but the op name has no metacharacters, so it
        // matches literally.
        url = url.replaceAll(TenantAnalysisServlet.OP_GET_SERVER_COMPONENTS_FAULTS_EXPORT, TenantAnalysisServlet.OP_SET_SERVER_COMPONENTS_FAULTS_DOWNLOAD);
        // The raw JSON request text, read from the request attribute JSONRequestString, is
        // URL-encoded as UTF-8 so it survives as a query parameter value. The download call then
        // parses it back into a GetCategoryFaultRequest.
        String requestData = URLEncoder.encode((String)req.getAttribute("JSONRequestString"), "utf-8");
        url += "?requestData=" + requestData;
        JobResponse response = new JobResponse();
        response.setResponseObj(url);

        return (writeJavaObjToResponse(resp, response));
    }

    /**
     * Streams the datacenter's faults for one category as a CSV attachment and updates the
     * "ServerComponentFaultsExport" progress entry, which getProgressForExport reads, along the
     * way. It writes directly to the response and returns null instead of a JSON body. The
     * category filter comes from the request; the datacenter always comes from the user's
     * dashboard configuration.
     */
    private String getServerComponentFaultsDownload(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        GetCategoryFaultRequest reqData = null;
        // Progress is advanced in steps of 2, 5, 20 and 10 as the work proceeds, 37 in total, and
        // the entry is cleared at the end or on early exit.
        ExportProgress.increaseProgress(req, "ServerComponentFaultsExport", 2);
        if (context.jobRequest != null) {
            reqData = (GetCategoryFaultRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            // The progress entry is cleared before the error return, so a poll does not keep
            // seeing a stale value for a failed request.
            ExportProgress.cleareProgress(req, "ServerComponentFaultsExport");
            return (errorResponse(resp, context, 0, "request data is empty or in invalid format"));
        }
        int userId = UserMgmtHandler.getCurrentUserId(req);
        int dcId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);
        String categoryname = reqData.getCategoryName();
        ExportProgress.increaseProgress(req, "ServerComponentFaultsExport", 5);
        // The whole result list is loaded before the response headers are set, so a failure here
        // surfaces as an exception before any CSV output has begun.
        List<ServerComponentFault> results = TenantServerComponentFaults.getServerCategoryFaultsList(EntityType.DATACENTER, dcId, categoryname, context.userId);
        ExportProgress.increaseProgress(req, "ServerComponentFaultsExport", 20);
        PrintWriter writer = null;
        Date now = new Date();
        // The timestamp pattern gives names of the form DeviceHealth_ followed by an eight-digit
        // date, a dash, a six-digit time and .csv. A new SimpleDateFormat is made per call because
        // instances of that class are not thread-safe.
        SimpleDateFormat ff = new SimpleDateFormat("yyyyMMdd-HHmmss");
        String date = ff.format(now);
        String filename = String.format("DeviceHealth_" + "%s" + ".csv", date);
        resp.setContentType("text/csv; charset=UTF-8");
        resp.setHeader("Content-Disposition", "attachment; filename=" + filename);
        try {
            writer = resp.getWriter();
            // Writes a byte order mark first so that spreadsheet tools opening the file detect
            // UTF-8.
            writer.print('\ufeff');
        } catch (Exception e) {
            ExportProgress.cleareProgress(req, "ServerComponentFaultsExport");
            // If the writer cannot be obtained, progress is cleared and the method returns without
            // writing an error body.
            return null;
        }
        try {
            ExportProgress.increaseProgress(req, "ServerComponentFaultsExport", 10);
            // Formatting of the rows is left entirely to TenantServerComponentFaults.export.
            TenantServerComponentFaults.export(writer, results);
        } catch (Exception e) {
            AppLogger.error("Exporting server component faults failed with exception", e);
            // Headers and possibly some rows have already been sent by this point, so the failure
            // is reported as a text line appended to the CSV itself.
            writer.println("Exporting server component faults failed with exception, please check log for more information.");
        } finally {
            writer.flush();
            writer.close();
        }
        // Runs after the finally block, so progress is cleared whether or not the export threw.
        ExportProgress.cleareProgress(req, "ServerComponentFaultsExport");

        return null;
    }

    /**
     * Returns the current progress value stored under the name given in the request, such as
     * "ServerComponentFaultsExport" used by the download handler. Clients poll it while a download
     * is running.
     */
    private String getProgressForExport(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        NameRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (NameRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return (errorResponse(resp, context, 0, "request data is empty or in invalid format"));
        }

        JobResponse response = new JobResponse();
        // The value is an Integer as returned by ExportProgress, and it is placed in the response
        // unchanged.
        Integer percentage = ExportProgress.getProgress(req,reqData.getName());
        response.setResponseObj(percentage);

        return (writeJavaObjToResponse(resp, response));
    }
    /**
     * Returns server component fault statistics for the user's dashboard datacenter. It takes the
     * user id from the JobContext and passes the whole context on to the statistics lookup.
     */
    private String getComponentHealthStat(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        int userId = context.userId;
        // The datacenter is resolved from the user's dashboard setting; no request bean is read
        // for this op.
        int dcId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);
        JobResponse response = new JobResponse();
        response.setResponseObj(TenantServerComponentFaults.getServerComponentFaultsStat(dcId, context));
        JobBaseResponse res = response;

        return (writeJavaObjToResponse(resp, res));
    }

    /**
     * Builds a health summary for one entity from two lookups: category fault statistics, and
     * device health counts. Both are combined into one HealthSummaryData after ownership of the
     * entity is checked.
     */
    private String getHealthSummaryByParentId(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        IdRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return (errorResponse(resp, context, 0, "request data is empty or in invalid format"));
        }
        int entityId = reqData.getId();
        // Ownership is checked before either statistics lookup reads data for the entity.
        TenantDcModel.checkOwnerId(entityId, context.userId);
        JobResponse response = new JobResponse();
        List<ServerCategoryFaultStat> faults = TenantServerComponentFaults.getServerCategoryFaultsStat(entityId, context);
        GetDeviceHealthStatResponse stat = TenantServerComponentFaults.getDeviceHealthStatData(entityId, context);
        // The four entity id lists are replaced with empty immutable lists, so the summary carries
        // none of the device ids behind the counts.
        stat.setFaultEntityIds(List.of());
        stat.setNormalEntityIds(List.of());
        stat.setUnknownEntityIds(List.of());
        stat.setUnsupportedEntityIds(List.of());

        // Fault statistics and the trimmed device health data are sent together as one response
        // object.
        response.setResponseObj(new HealthSummaryData(faults, stat));

        JobBaseResponse res = response;

        return (writeJavaObjToResponse(resp, res));
    }

    /**
     * Reports for both event log export kinds whether a download is running in this session. It
     * always returns a map with both keys, RECENT_LOG and FULL_LOG, each set to DOWNLOADING or
     * IDLE.
     */
    private String exportEventLogsStatus(HttpServletRequest req, HttpServletResponse resp) throws UnsupportedEncodingException, ConsoleException {
        JobContext context = getJobContext(req);
        Map<String, String> status = new HashMap<>();
        String recentStatus = "";
        if (context.session.getAttribute(TenantAnalysisServlet.RECENT_LOG) != null) {
            recentStatus = context.session.getAttribute(TenantAnalysisServlet.RECENT_LOG).toString();
        }
        // The comparison ignores case. A missing attribute, read as an empty string, and a cleared
        // one both report IDLE.
        if (!recentStatus.equalsIgnoreCase(TenantAnalysisServlet.DOWNLOADING)) {
            status.put(TenantAnalysisServlet.RECENT_LOG, TenantAnalysisServlet.IDLE);
        } else {
            status.put(TenantAnalysisServlet.RECENT_LOG, TenantAnalysisServlet.DOWNLOADING);
        }
        String fullStatus = "";
        if (context.session.getAttribute(TenantAnalysisServlet.FULL_LOG) != null) {
            fullStatus = context.session.getAttribute(TenantAnalysisServlet.FULL_LOG).toString();
        }
        // Same rule for the full log flag, which exportEventLogsDo sets at the start and clears in
        // its finally block.
        if (!fullStatus.equalsIgnoreCase(TenantAnalysisServlet.DOWNLOADING)) {
            status.put(TenantAnalysisServlet.FULL_LOG, TenantAnalysisServlet.IDLE);
        } else {
            status.put(TenantAnalysisServlet.FULL_LOG, TenantAnalysisServlet.DOWNLOADING);
        }

        JobResponse response = new JobResponse();
        response.setResponseObj(status);

        return (writeJavaObjToResponse(resp, response));
    }

    /**
     * First step of an event log export for both the full and the recent-unhealthy kinds. It
     * validates that a device id was sent, then returns the URL of the matching "Do" op with the
     * request JSON attached.
     */
    private String exportEventLogs(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        IdRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return (errorResponse(resp, context, 0, "request data is empty or in invalid format"));
        }
        // Appending "Do" turns the request URL's op into its second-step op when the URL ends with
        // the op name. For example, ".../exportRecentUnhealthyEventLogs" becomes
        // ".../exportRecentUnhealthyEventLogsDo", which exportEventLogsDo later detects.
        String url = req.getRequestURL().toString() + "Do";
        // The JSON request is URL-encoded as UTF-8 so the second step can read back the same
        // device id from the requestData parameter.
        String requestData = URLEncoder.encode((String) req.getAttribute("JSONRequestString"), "utf-8");
        url += "?requestData=" + requestData;

        JobResponse response = new JobResponse();
        response.setResponseObj(url);

        return (writeJavaObjToResponse(resp, response));
    }

    /**
     * Streams a device's event log as a CSV attachment. Which kind is exported depends on the
     * request URL: the latest dumped recent-unhealthy log or the full log. A session flag marks
     * the kind as downloading for exportEventLogsStatus and is cleared in the finally block. It
     * returns null because the file is the response body.
     */
    private String exportEventLogsDo(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        IdRequest deviceId = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            deviceId = (IdRequest) context.jobRequest.getRequestObj();
        }
        if (deviceId == null) {
            return (errorResponse(resp, context, 0, "request data is empty or in invalid format"));
        }
        // Ownership of the device is checked before the session flag is set or any log is read.
        TenantDcModel.checkOwnerId(deviceId.getId(), context.userId);
        // The kind of export is chosen from the URL rather than from context.op. A URL containing
        // "exportRecentUnhealthyEventLogsDo" selects the recent-unhealthy export; anything else
        // exports the full log.
        boolean exportRecentUnhealthyLogs = req.getRequestURL().toString().contains(OP_EXPORT_RECENT_UNHEALTHY_EVENT_LOGS_DO);
        if (exportRecentUnhealthyLogs) {
            context.session.setAttribute(TenantAnalysisServlet.RECENT_LOG, TenantAnalysisServlet.DOWNLOADING);
        } else {
            context.session.setAttribute(TenantAnalysisServlet.FULL_LOG, TenantAnalysisServlet.DOWNLOADING);
        }

        // The device name only feeds the file name. For a device named "node7", a full export is
        // named "node7-SEL-" followed by the date, underscore, time and ".csv".
        Device device = DcModel.getDeviceManagementInfo(deviceId.getId());
        String fileName = "";
        // Without a device record or name, a fixed placeholder prefix is used, so a file name is
        // always produced.
        if (device != null && device.getName() != null) {
            fileName += device.getName() + (exportRecentUnhealthyLogs ? "-RecentUnhealthySEL-" : "-SEL-");
        } else {
            fileName = fileName + "UnknowDeviceName" + (exportRecentUnhealthyLogs ? "-RecentUnhealthySEL-" : "-SEL-");
        }
        Date now = new Date();
        SimpleDateFormat ff = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String date = ff.format(now);
        // The timestamp uses an underscore between date and time, unlike the dash used in the
        // device health export.
        fileName += date + ".csv";
        resp.setContentType("text/csv; charset=UTF-8");
        resp.setHeader("Content-Disposition", "attachment; filename=" + fileName);
        // The writer and both messages are assigned inside the first try block. The catch returns,
        // so they are definitely assigned before the second block uses them.
        PrintWriter writer;
        String recentUnhealthyLogsErrorMessage;
        String logsErrorMessage;
        try {
            writer = resp.getWriter();
            writer.print('\ufeff');
            recentUnhealthyLogsErrorMessage = "Export recent unhealthy event logs failed with exception, please check log for more information.";
            logsErrorMessage = "Export event logs failed with exception, please check log for more information.";
        } catch (Exception e) {
            return null;
        }
        // The CSV header has five columns in a fixed order. Each data row below must append its
        // fields in the same order.
        try {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("createTime");
            stringBuilder.append(',');
            stringBuilder.append("platform");
            stringBuilder.append(',');
            stringBuilder.append("logMessageBody");
            stringBuilder.append(',');
            stringBuilder.append("logMessageSeverity");
            stringBuilder.append(',');
            stringBuilder.append("rawRedfishLogBody");
            // Rows end in CRLF, the usual CSV line ending. The same ending is used for every data
            // row.
            stringBuilder.append("\r\n");
            writer.print(stringBuilder.toString());
            LogEntry[] logEntrys = null;
            if (exportRecentUnhealthyLogs) {
                // Only the latest dumped log is exported for this kind. If none exists, logEntrys
                // stays null and the file holds only the header row.
                EntityDumpingSelLog dummpingSelLog = DcmStub.getLatestDumpingSelLog(deviceId.getId());
                if (dummpingSelLog != null) {
                    logEntrys = dummpingSelLog.getLogArray();
                    // If the LogArray is inconsistent with ServerComponentFaults.getHasRecentUnhealthyLogsCount, it will export failed.
                    int expectedNumber = ServerComponentFaults.getHasRecentUnhealthyLogsCount(deviceId.getId());
                    // The dumped entry count must equal the recent-unhealthy count for the device.
                    // On any mismatch, or a missing array, an error line replaces the data. The
                    // finally block still closes the writer and clears the session flag.
                    if (logEntrys == null || logEntrys.length != expectedNumber) {
                        AppLogger.error("Export recent unhealthy event logs failed with inconsistency, deviceId: " + deviceId.getId() + ", expected log number: " +
                                String.valueOf(expectedNumber) + ", actual log number: " + (logEntrys == null ? "NULL" : String.valueOf(logEntrys.length)) );
                        writer.println(recentUnhealthyLogsErrorMessage);
                        writer.close();
                        return null;
                    }
                }
            } else {
                // For the full export, the entire SEL entry list of the device is fetched.
                logEntrys = DcmStub.getSelLogEntryList(deviceId.getId());
            }
            int fetched = 0;
            int totalCount = -1;
            if (logEntrys != null) {
                for (LogEntry log : logEntrys) {
                    if (log != null) {
                        // An entry with seq -1 is a trailer whose message body holds the total
                        // number of log entries. The loop stops there, so entries after it are not
                        // written.
                        if (log.seq == -1) {
                            // A non-numeric body throws NumberFormatException here, which the
                            // outer catch turns into the generic error line.
                            totalCount = Integer.valueOf(log.logMessageBody);
                            break;
                        }
                        fetched++;
                        StringBuilder sb = new StringBuilder();

                        String startQuete = "\"";
                        String endQuete = "\"";
                        sb.append(startQuete + (log.createTime != null ? log.createTime : "") + endQuete);
                        sb.append(',');
                        if (log.platform != null) {
                            // Embedded double quotes are doubled, as CSV requires inside quoted
                            // fields. The LogEntry objects are modified in place. For example, say
                            // "fan" becomes "say ""fan""" once quoted.
                            log.platform = log.platform.replaceAll("\"", "\"\"");
                        }
                        sb.append(startQuete + (log.platform != null ? log.platform : "") + endQuete);
                        sb.append(',');
                        if (log.logMessageBody != null) {
                            log.logMessageBody = log.logMessageBody.replaceAll("\"", "\"\"");

                        }
                        sb.append(startQuete + (log.logMessageBody != null ? log.logMessageBody : "") + endQuete);
                        sb.append(',');
                        sb.append(startQuete + (log.logMessageSeverity != null ? log.logMessageSeverity : "") + endQuete);
                        sb.append(',');
                        if (log.rawRedfishLogBody != null) {
                            log.rawRedfishLogBody = log.rawRedfishLogBody.replaceAll("\"", "\"\"");
                        }
                        sb.append(startQuete + (log.rawRedfishLogBody != null ? log.rawRedfishLogBody : "") + endQuete);
                        sb.append("\r\n");
                        writer.print(sb.toString());
                    }
                }
            }

            // For the full export, a trailer count that differs from the rows written adds a
            // warning line to the file. For example, a total of 500 with 480 written reports both
            // numbers. No trailer leaves totalCount at -1, which skips the check.
            if (!exportRecentUnhealthyLogs && totalCount != -1 && fetched != totalCount) {
                writer.println("Export event logs failed with exception. Total number of event logs is " + String.valueOf(totalCount) +
                        " but only " + String.valueOf(fetched) + " event logs are exported.");
            }
        } catch (Exception e) {
            // The error message is chosen by export kind. It is both logged with the exception and
            // appended to the already started CSV output.
            if (exportRecentUnhealthyLogs) {
                AppLogger.error(recentUnhealthyLogsErrorMessage, e);
                writer.println(recentUnhealthyLogsErrorMessage);
            } else {
                AppLogger.error(logsErrorMessage, e);
                writer.println(logsErrorMessage);
            }
        } finally {
            // Runs on every path after the writer was obtained, including the early return on
            // count mismatch. It always clears the session flag for this kind, so
            // exportEventLogsStatus reports IDLE again.
            writer.close();
            if (exportRecentUnhealthyLogs) {
                context.session.setAttribute(TenantAnalysisServlet.RECENT_LOG, null);
            } else {
                context.session.setAttribute(TenantAnalysisServlet.FULL_LOG, null);
            }
        }
        return null;
    }

    /**
     * Returns the firmware of a system's components for an entity the caller owns. The list from
     * FirmwareAnalysis is sent as an array.
     */
    private String getSystemComponentFirmware(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        JobContext context = getJobContext(req);
        GetSystemComponentFirmwareRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (GetSystemComponentFirmwareRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return (errorResponse(resp, context, 0, "request data is empty or in invalid format"));
        }
        int entityId = reqData.getEntityId();
        TenantDcModel.checkOwnerId(entityId, context.userId);
        // Firmware lookup happens only after the ownership check on the entity id.
        List<SystemComponentFirmware> componentFirmwareList = FirmwareAnalysis.getSystemComponentFirmwareById(entityId);
        JobResponse response = new JobResponse();
        // The list is converted to a typed array, so the response object is a
        // SystemComponentFirmware[] rather than a list.
        response.setResponseObj(componentFirmwareList.toArray(new SystemComponentFirmware[0]));
        return (writeJavaObjToResponse(resp, response));
    }

    /**
     * Returns per-category fault statistics for the user's dashboard datacenter. It takes the user
     * id from UserMgmtHandler rather than from the JobContext, and passes the context on to the
     * statistics lookup.
     */
    private String getCategoryHealthStat(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        int userId = UserMgmtHandler.getCurrentUserId(req);
        int dcId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);
        JobContext context = getJobContext(req);
        JobResponse response = new JobResponse();
        response.setResponseObj(TenantServerComponentFaults.getServerCategoryFaultsStat(dcId, context));
        JobBaseResponse res = response;

        return (writeJavaObjToResponse(resp, res));
    }

    /**
     * Lists faults of one category under a parent entity. It mirrors getServerComponentFaults: it
     * resolves the parent the same way and uses the same criteria flow, but filters by category
     * name through getServerCategoryFaultsList.
     */
    private String getServerCategoryFaults(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        GetCategoryFaultRequest reqData = null;
        if(context.jobRequest != null) {
            reqData = (GetCategoryFaultRequest) context.jobRequest.getRequestObj();
        }
        if(reqData == null) {
            return (errorResponse(resp, context, 0, "request data is empty or in invalid format"));
        }
        int parentId = reqData.getParentId();
        EntityType parentType = null;
        // A parentId of zero or below falls back to the user's dashboard datacenter, as in
        // getServerComponentFaults.
        if(parentId <= 0){
            parentType = EntityType.DATACENTER;
            parentId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(context.userId);
        } else {
            // An unknown or missing entity type name is caught and logged, and the type falls back
            // to DATACENTER while the requested id is kept.
            try{
                String entityTypeString = DcmStub.getEntityProperty(parentId, EntityProperty.ENTITY_TYPE);
                parentType = EntityType.valueOf(entityTypeString);
            } catch (Exception e) {
                AppLogger.warn(e.getMessage(), e);
                parentType = EntityType.DATACENTER;
            }
        }
        String name = reqData.getCategoryName();
        CriteriaDescriptor crDes = null;
        if(context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
        }
        JobBaseResponse res = null;
        // Criteria are validated and applied against ServerComponentFault, the element type of the
        // category fault list.
        if (crDes != null) {
            res = CriteriaObjHandler.checkCriteriaObj(ServerComponentFault.class, crDes);
            if (res != null) {
                return (writeJavaObjToResponse(resp, res));
            }
            List<ServerComponentFault> results = TenantServerComponentFaults.getServerCategoryFaultsList(parentType, parentId, name, context.userId);
            if(results == null || results.isEmpty()){
                res = CriteriaObjHandler.handleCriteriaObj(ServerComponentFault.class, new ServerComponentFault[0], crDes);
            } else {
                res = CriteriaObjHandler.handleCriteriaObj(ServerComponentFault.class, results.toArray(), crDes);
            }
        } else {
            JobResponse response = new JobResponse();
            response.setResponseObj(TenantServerComponentFaults.getServerCategoryFaultsList(parentType, parentId, name, context.userId));
            res = response;
        }

        return (writeJavaObjToResponse(resp, res));
    }
}
