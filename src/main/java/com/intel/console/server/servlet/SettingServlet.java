/*
 * Handles the console's settings operations: user passwords and accounts, configuration values,
 * sensor thresholds, dashboard gadgets, SEL rules, carbon emission factor settings, and CSV/JSON
 * report exports. doJob routes each op name to a private handler. Each handler casts the request
 * object to the class that getRequestObjClass returns for that op, then writes a JobResponse or an
 * error response. checkAuth decides which ops skip or relax the normal check, and the static sets
 * mark privileged ops and the configuration keys a dcm_poweruser may not change. Exports take two
 * calls: the first builds the content and keeps it in the HTTP session under a fixed attribute,
 * and returns a follow-up URL; the second writes that content once as a download and clears the
 * attribute.
 */
package com.intel.console.server.servlet;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.IdArrayRequest;
import com.intel.console.server.bean.IdRequest;
import com.intel.console.server.bean.IdResponse;
import com.intel.console.server.bean.JobErrorResponse;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.PropertyBean;
import com.intel.console.server.bean.setting.CarbonEmissionFactorConfig;
import com.intel.console.server.bean.setting.ConfigurationData;
import com.intel.console.server.bean.setting.ConfigurationDatas;
import com.intel.console.server.bean.setting.DatacenterInfo;
import com.intel.console.server.bean.setting.ExportSiAASReq;
import com.intel.console.server.bean.setting.LocaleRequest;
import com.intel.console.server.bean.setting.SELRuleInfo;
import com.intel.console.server.bean.setting.SaveCarbonEmissionFactorRequest;
import com.intel.console.server.bean.setting.SensorThreshold;
import com.intel.console.server.bean.setting.ServerCPUExportReq;
import com.intel.console.server.bean.setting.SetUserPasswordRequestData;
import com.intel.console.server.bean.setting.UserDashboardGadgetsConf;
import com.intel.console.server.bean.setting.UserInfo;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.dashboard.DashboardUtil;
import com.intel.console.server.dataAccess.ExportReportHandler;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.event.EventListener;
import com.intel.console.server.event.EventReqHandler;
import com.intel.console.server.event.emailGroup.EmailUtil;
import com.intel.console.server.exception.ConsoleAuthCheckException;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.JobContext;
import com.intel.console.server.ha.HAManager;
import com.intel.console.server.infrastructure.ActionLogger;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.infrastructure.security.NameStyleFilter;
import com.intel.console.server.inventory.InventoryManager;
import com.intel.console.server.login.UserMgmtHandler;
import com.intel.console.server.setting.actionlog.SettingActionLogger;
import com.intel.console.server.sustainability.SustainabilityHandler;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.GlobalProperty;
import com.intel.dcm.api.helpers.EntityDetailedInfo;
import com.intel.dcm.api.helpers.RenewableEnergySetting;
import com.intel.dcm.api.helpers.SELRule;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SettingServlet extends BaseServlet {
    private static final long serialVersionUID = 2489711484503996853L;

    /**
     * Op name shared by doJob and getRequestObjClass, so both use the same spelling for the
     * password change.
     */
    private static final String OP_SET_USER_PASSWORD = "setUserPassword";

    static {
        // Adds the ops that change users, settings or rules, plus getUsers, to the inherited
        // privilegedOps set. The static block runs once when the class loads, so every instance
        // sees the same entries.
        privilegedOps.addAll(Arrays.asList("setSensorThreshold", "setConfiguration", "setConfigurations", "createUser", "updateUser",
            "removeUser", "getUsers", "addSELRule", "editSELRule", "deleteSELRule", "saveCefConfig", "setGlobalConfiguration"));
    }

    /**
     * Configuration keys that checkAdminOnlySetting refuses to a dcm_poweruser. HashSet.contains
     * matches exactly and is case-sensitive, so "LDAP_SERVER" would not match "ldap_server" and
     * would not be refused by that check.
     */
    private static Set<String> adminOnlySettings = new HashSet<>();
    static {
        adminOnlySettings.addAll(Arrays.asList("ldap_server", "ldap_port", "ldap_user_base_dn", "ldap_user_name_attr", "ldap_user_id_attr",
            "ldap_group_base_dn", "ldap_group_name_attr", "ldap_group_id_attr", "ldap_group_member_attr", "ldap_bind_dn", "ldap_authenticate",
            "ldap_bind_psw", "enable_recovery_key", "recovery_key", "non_renewable_cef_threshold", "renewable_cef_threshold", "renewable_energy_ratio",
            "tenant_device_mgmt"));
    }

    /**
     * Returns 0 for every op, whatever the context holds.
     */
    @Override
    protected int getJobAuthDomain(JobContext con, String op) {
        return 0;
    }

    /**
     * Compares jobContext.op with each known name by exact, case-sensitive equals, in the order
     * written; the first match wins and its handler's return value is passed back. An op not
     * listed here returns null and writes nothing. Several handlers also return null, but only
     * after they have streamed a file body into the response themselves.
     */
    @Override
    protected String doJob(HttpServletRequest req,
                           HttpServletResponse resp)
            throws ServletException, IOException, ConsoleException {

        // get job context which stores auth related information, etc
        JobContext jobContext = getJobContext(req);

        if (OP_SET_USER_PASSWORD.equals(jobContext.op)) {
            return doSetUserPassword(req, resp);
        }
        if ("getSensorThreshold".equals(jobContext.op)) {
            return getSensorThreshold(req, resp);
        }
        if ("setSensorThreshold".equals(jobContext.op)) {
            return setSensorThreshold(req, resp);
        }
        if ("isMonitoringSensor".equals(jobContext.op)) {
            return isMonitoringSensor(req, resp);
        }
        if ("getConfiguration".equals(jobContext.op)) {
            return getConfiguration(req, resp);
        }
        if ("setConfiguration".equals(jobContext.op)) {
            return setConfiguration(req, resp);
        }
        if ("getConfigurations".equals(jobContext.op)) {
            return getConfigurations(req, resp);
        }
        if ("setConfigurations".equals(jobContext.op)) {
            return setConfigurations(req, resp);
        }
        if ("getUsers".equals(jobContext.op)) {
            return getUsers(req, resp);
        }
        if ("getHAStatus".equals(jobContext.op)) {
            return getHAStatus(req, resp);
        }
        if ("createUser".equals(jobContext.op)) {
            return createOrUpdateUser(req, resp, false);
        }
        if ("updateUser".equals(jobContext.op)) {
            return createOrUpdateUser(req, resp, true);
        }
        if ("removeUser".equals(jobContext.op)) {
            return removeUser(req, resp);
        }
        // exportReport, exportReportCpuDo and exportReportSiAASDo have no entry in
        // getRequestObjClass, so they work from the session and user context alone.
        if ("exportReport".equals(jobContext.op)) {
            return exportReport(req, resp);
        }
        if ("exportReportCpu".equals(jobContext.op)) {
            return exportReportCpu(req, resp);
        }
        // Second half of the CPU export; it only produces output after exportReportCpu has stored
        // a result in this session.
        if ("exportReportCpuDo".equals(jobContext.op)) {
            return exportReportCpuDo(req, resp);
        }
        if ("getUserDashboardGadgetsConf".equals(jobContext.op)) {
            return getUserDashboardGadgetsConf(req, resp);
        }
        if ("saveUserDashboardGadgetsConf".equals(jobContext.op)) {
            return saveUserDashboardGadgetsConf(req, resp);
        }
        if ("saveUserDashboardGadgetsOrderList".equals(jobContext.op)) {
            return saveUserDashboardGadgetsOrderList(req, resp);
        }
        if ("getLocale".equals(jobContext.op)) {
            return getLocale(req, resp);
        }
        if ("isKeyExpired".equals(jobContext.op)) {
            return isKeyExpired(req, resp);
        }

        if ("getSELRules".equals(jobContext.op)) {
            return getSELRules(req, resp);
        }
        if ("addSELRule".equals(jobContext.op)) {
            return addSELRule(req, resp);
        }
        if ("editSELRule".equals(jobContext.op)) {
            return editSELRule(req, resp);
        }
        if ("deleteSELRule".equals(jobContext.op)) {
            return deleteSELRule(req, resp);
        }
        if ("exportReportSiAAS".equals(jobContext.op)) {
            return exportReportSiAAS(req, resp);
        }
        // Second half of the SiAAS export; it pairs with exportReportSiAAS through the
        // ExportSiAASReqResult session attribute.
        if ("exportReportSiAASDo".equals(jobContext.op)) {
            return exportReportSiAASDo(req, resp);
        }
        if ("saveCefConfig".equals(jobContext.op)) {
            return saveCefConfig(req, resp);
        }
        if ("loadCefConfig".equals(jobContext.op)) {
            return loadCefConfig(req, resp);
        }
        if("setGlobalConfiguration".equals(jobContext.op)) {
            return setGlobalConfiguration(req, resp);
        }
        if("getGlobalConfiguration".equals(jobContext.op)) {
            return getGlobalConfiguration(req, resp);
        }
        if("loadCefRefRegion".equals(jobContext.op)) {
            return loadCefRefRegion(req,resp);
        }
        if ("loadCefRef".equals(jobContext.op)) {
            return loadCefRef(req, resp);
        }
        return null;
    }

    /**
     * Maps each op to the bean class its handler casts the request object to. Ops not listed
     * return null: getUsers, getHAStatus, isKeyExpired, getSELRules, loadCefRefRegion and the
     * three streaming exports. Their handlers never read context.jobRequest. getSensorThreshold is
     * mapped to IdRequest, but its handler ignores the request.
     */
    @Override
    protected Class<? extends BaseBean> getRequestObjClass(String op) {
        if (OP_SET_USER_PASSWORD.equals(op)) {
            return SetUserPasswordRequestData.class;
        }
        if ("getSensorThreshold".equals(op)) {
            return IdRequest.class;
        }
        if ("setSensorThreshold".equals(op)) {
            return SensorThreshold.class;
        }
        if ("isMonitoringSensor".equals(op)) {
            return IdRequest.class;
        }
        if ("getConfiguration".equals(op)) {
            return ConfigurationData.class;
        }
        if ("setConfiguration".equals(op)) {
            return ConfigurationData.class;
        }
        if ("getConfigurations".equals(op)) {
            return ConfigurationDatas.class;
        }
        if ("setConfigurations".equals(op)) {
            return ConfigurationDatas.class;
        }
        if ("createUser".equals(op)) {
            return UserInfo.class;
        }
        if ("updateUser".equals(op)) {
            return UserInfo.class;
        }
        if ("removeUser".equals(op)) {
            return IdRequest.class;
        }
        if ("getUserDashboardGadgetsConf".equals(op)) {
            return IdRequest.class;
        }
        if ("saveUserDashboardGadgetsConf".equals(op)) {
            return UserDashboardGadgetsConf.class;
        }
        if ("saveUserDashboardGadgetsOrderList".equals(op)) {
            return UserDashboardGadgetsConf.class;
        }
        if ("exportReportCpu".equals(op)) {
            return ServerCPUExportReq.class;
        }
        if ("addSELRule".equals(op)) {
            return SELRuleInfo.class;
        }
        if ("editSELRule".equals(op)) {
            return SELRuleInfo.class;
        }
        if ("deleteSELRule".equals(op)) {
            return IdRequest.class;
        }
        if ("getLocale".equals(op)) {
            return LocaleRequest.class;
        }
        if ("exportReportSiAAS".equals(op)) {
            return ExportSiAASReq.class;
        }
        if ("saveCefConfig".equals(op)) {
            return SaveCarbonEmissionFactorRequest.class;
        }
        if ("loadCefConfig".equals(op)) {
            return IdArrayRequest.class;
        }
        if ("setGlobalConfiguration".equals(op)) {
            return ConfigurationData.class;
        }
        if ("getGlobalConfiguration".equals(op)) {
            return ConfigurationData.class;
        }
        if ("loadCefRef".equals(op)) {
            return IdRequest.class;
        }
        return null;
    }

    /**
     * Streams a CSV report straight into the response. The entity is the user's saved dashboard
     * entity. If the stub reports that id as invalid, the method falls back to -1 and saves -1, so
     * later calls start from -1. Returns null because the body has already been written.
     */
    private String exportReport(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        PrintWriter writer = null;
        int userId = UserMgmtHandler.getCurrentUserId(req);
        int entityId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);
        try {
            // Called only to probe whether the entity still exists; the returned properties are
            // discarded.
            DcmStub.getEntityProperties(entityId);
        } catch (ConsoleStubException e) {
            // Only ERR_SDK_INVALID_ID triggers the reset. Any other ConsoleStubException is
            // swallowed and the saved id is kept, so the export still runs with it.
            if (e.getErrorCode() == ConsoleErrorCode.ERR_SDK_INVALID_ID) {
                entityId = -1;
                DatabaseAccess.getInstance().setDashboardEntityConfiguration(userId, -1);
            }
        }

        // Content type and charset must be set before getWriter is called, or the writer would not
        // use UTF-8.
        resp.setContentType("text/csv; charset=UTF-8");
        resp.setHeader("Content-Disposition", "attachment; filename=report.csv");

        try {
            writer = resp.getWriter();
            // print UTF-8 BOM
            writer.print('\ufeff');
        }
        catch (Exception e) {
            // If no writer can be obtained, the method returns without writing a body or an error
            // response.
            return null;
        }

        // All sections share the one writer and are written in this fixed order, so the CSV lists
        // them top to bottom in the same sequence. Reordering these calls reorders the file.
        ExportReportHandler handler = new ExportReportHandler(writer, entityId);
        handler.exportTrendingData();
        handler.exportUtilizationData();
        handler.exportUnhealthyDevices();
        handler.exportHotspots();
        handler.exportPowerCharacteristicsDistribution();
        handler.exportRackCapacity();
        handler.exportFirmwareInfo();

        return null;
    }

    /**
     * First step of the CPU export. It builds the whole CSV in memory, keeps it in the session,
     * and answers with a URL carrying action=exportReportCpuDo for the client to fetch. If
     * preparation fails, it answers with a JobErrorResponse with code 0 and the exception text,
     * and the session attribute is not touched.
     */
    private String exportReportCpu(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        ServerCPUExportReq reqData = null;
        if (context.jobRequest != null) {
            reqData = (ServerCPUExportReq) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        // getRequestURL carries no query string, so appending "?action=..." starts a fresh one.
        // For a request URL ending in /setting, the result ends in
        // /setting?action=exportReportCpuDo.
        String url = req.getRequestURL().toString();
        url += "?action=exportReportCpuDo";

        try {
            String result = exportReportCpuPrepareData(req, resp, reqData);
            // The content is stored per session, so only a follow-up call in the same session can
            // read it. Preparing again before downloading overwrites the earlier result.
            req.getSession().setAttribute("ServerCPUExportReqResult", result);
        } catch (Exception e) {
            String msg = "Failed to exportReportCpuPrepareData() with e=" + e;
            AppLogger.error(msg, e);

            JobErrorResponse response = new JobErrorResponse();
            response.setResponseCode(0);
            response.setErrorMessage(msg);
            return writeJavaObjToResponse(resp, response);
        }

        JobResponse response = new JobResponse();
        response.setResponseObj(url);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Resolves the dashboard entity exactly as exportReport does, including the reset to -1 on an
     * invalid id. It then has ExportReportHandler return the CPU data as a string; the handler
     * gets a null writer because nothing is streamed at this stage.
     */
    private String exportReportCpuPrepareData(HttpServletRequest req, HttpServletResponse resp, ServerCPUExportReq reqData) throws Exception {

        int userId = UserMgmtHandler.getCurrentUserId(req);
        int entityId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);
        try {
            DcmStub.getEntityProperties(entityId);
        } catch (ConsoleStubException e) {
            if (e.getErrorCode() == ConsoleErrorCode.ERR_SDK_INVALID_ID) {
                entityId = -1;
                DatabaseAccess.getInstance().setDashboardEntityConfiguration(userId, -1);
            }
        }

        ExportReportHandler handler = new ExportReportHandler(null, entityId);
        String content = handler.exportCpuData(reqData);

        return content;
    }

    /**
     * Second step of the CPU export. It writes the content stored by exportReportCpu as a CSV
     * attachment. If nothing is stored (no prepare call, already downloaded, or another session),
     * it returns null with no body and no error.
     */
    private String exportReportCpuDo(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        PrintWriter writer = null;

        String result = (String)req.getSession().getAttribute("ServerCPUExportReqResult");
        if (result == null) {
            return null;
        }
        // The attribute is cleared before the writer is obtained, so each prepared export
        // downloads at most once, even if getWriter then fails.
        req.getSession().setAttribute("ServerCPUExportReqResult", null);

        resp.setContentType("text/csv; charset=UTF-8");
        resp.setHeader("Content-Disposition", "attachment; filename=IntelPCCTelemetryData.csv");

        try {
            writer = resp.getWriter();
            // print UTF-8 BOM
            writer.print('\ufeff');
        }
        catch (Exception e) {
            return null;
        }

        // If printing fails, the error text is written into the same body, so the file can hold
        // partial data followed by the message.
        try {
            writer.print(result);
        } catch (Exception e) {
            String msg = "Failed to exportReportCpuDo() with e=" + e;
            AppLogger.error(msg, e);

            writer.print(msg);
        }

        return null;
    }

    /**
     * Saves the gadget list and, when given, the target datacenter. It reads the full dashboard
     * view before and after the writes so the action log shows both states. The "before" read must
     * happen ahead of the writes, or both log snapshots would match.
     */
    private String saveUserDashboardGadgetsConf(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        UserDashboardGadgetsConf reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (UserDashboardGadgetsConf) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        UserDashboardGadgetsConf oldData = getUserDashboardGadgetConfData(req);

        int userId = UserMgmtHandler.getCurrentUserId(req);
        DatabaseAccess.getInstance().saveUserDashboardGadgetsConfData(userId, reqData.getGadgets());
        // A targetDatacenterId of 0 means "leave the saved target as it is"; only the gadget list
        // is stored then.
        if (reqData.getTargetDatacenterId() != 0) {
            DatabaseAccess.getInstance().setDashboardEntityConfiguration(userId, reqData.getTargetDatacenterId());
        }

        UserDashboardGadgetsConf newData = getUserDashboardGadgetConfData(req);
        ActionLogger.info("username=" + context.user
                + ",action=saveUserDashboardGadgetsConf"
                + ",oldData=" + DashboardUtil.toActionLogString(oldData)
                + ",newData=" + DashboardUtil.toActionLogString(newData)
                );

        return writeJavaObjToResponse(resp, new JobResponse());
    }

    /**
     * Stores only the gadget list from the request; any target datacenter in the bean is ignored,
     * and no action log entry is written.
     */
    private String saveUserDashboardGadgetsOrderList(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        UserDashboardGadgetsConf reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (UserDashboardGadgetsConf) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }
        int userId = UserMgmtHandler.getCurrentUserId(req);
        DatabaseAccess.getInstance().saveUserDashboardGadgetsConfData(userId, reqData.getGadgets());

        return writeJavaObjToResponse(resp, new JobResponse());
    }

    /**
     * getInstances and getLocale skip every check. A dcm_guest may run setConfiguration or
     * setConfigurations only when the request is flagged isCurrentUser, which limits them to
     * per-user values. Every other case goes to the base check. The op names are compared
     * case-insensitively here, while doJob matches them exactly.
     */
    @Override
    protected void checkAuth(JobContext con) throws ConsoleAuthCheckException {
        if (con.op.equals("getInstances") ||
                con.op.equals("getLocale")) {
            // no auth check for these operations
            return;
        }
        
        if ("dcm_guest".equals(con.role)) {
            if (con.op.equalsIgnoreCase("setConfiguration")) {
                ConfigurationData data = null;
                if(con.jobRequest!=null){
                    data = (ConfigurationData)con.jobRequest.getRequestObj();
                }
                // A guest request without the current-user flag is not rejected here; it falls
                // through to super.checkAuth, which decides.
                if(data!=null && data.isCurrentUser()){
                    return;
                }
            }else if (con.op.equalsIgnoreCase("setConfigurations")) {
                ConfigurationDatas data = null;
                if(con.jobRequest!=null){
                    data = (ConfigurationDatas)con.jobRequest.getRequestObj();
                }
                if(data!=null && data.isCurrentUser()){
                    return;
                }
            }
        }
        super.checkAuth(con);
    }

    /**
     * Changes the password of the logged-in user, context.userId, never of an id taken from the
     * request; UserMgmtHandler receives the old and new password. The action log records only the
     * user id, never the password values.
     */
    private String doSetUserPassword(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        SetUserPasswordRequestData reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (SetUserPasswordRequestData) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        UserMgmtHandler.setUserPassword(context.userId, reqData.getOldPwd(), reqData.getNewPwd());

        ActionLogger.info("username=" + context.user
                + ",action=change password for current user"
                + ",userId=" + context.userId);

        return writeJavaObjToResponse(resp, new JobResponse());
    }

    /**
     * Returns the same snapshot that the save handlers log: target datacenter, all datacenters,
     * and gadget ids.
     */
    private String getUserDashboardGadgetsConf(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        JobResponse response = new JobResponse();

        UserDashboardGadgetsConf ret = getUserDashboardGadgetConfData(req);
        response.setResponseObj(ret);

        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Builds the dashboard view from three sources: the user's saved target entity id from the
     * database, every datacenter the stub enumerates (called with -1), and the user's saved gadget
     * ids, converted from a list of Integer to an int array.
     */
    private UserDashboardGadgetsConf getUserDashboardGadgetConfData(HttpServletRequest req) throws ConsoleStubException, ConsoleDbException {
        UserDashboardGadgetsConf ret = new UserDashboardGadgetsConf();

        // get target datacenter
        int userId = UserMgmtHandler.getCurrentUserId(req);
        int targetDatacenterId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);
        ret.setTargetDatacenterId(targetDatacenterId);

        // get datacenter list
        EntityDetailedInfo[] datacenters = DcmStub.enumerateEntitiesWithDetails(-1, EntityType.DATACENTER);
        // Filled in parallel with datacenters, so index i in both arrays refers to the same
        // datacenter.
        DatacenterInfo[] datacenterinfo = new DatacenterInfo[datacenters.length];
        for (int i = 0; i < datacenters.length; i++) {
            DatacenterInfo info = new DatacenterInfo();

            info.setEntityId(datacenters[i].getEntityId());

            // Scans every property. If NAME appears twice, the last value wins; if it is absent,
            // the name stays unset.
            for (Property property : datacenters[i].getEntityProperty()) {
                if (property.getName().equals(EntityProperty.NAME)) {
                    info.setName(property.getValue());
                }
            }

            datacenterinfo[i] = info;
        }
        ret.setDatacenters(datacenterinfo);

        // get gadgets list
        ret.setGadgets(DatabaseAccess.getInstance().getUserDashboardGadgetsList(userId).stream().mapToInt(i -> i).toArray());

        return ret;
    }



    /**
     * Ignores the request bean and returns every threshold that EventReqHandler reports.
     */
    private String getSensorThreshold(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        JobResponse response = new JobResponse();
        response.setResponseObj(EventReqHandler.getSensorThresholds());
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Passes the whole SensorThreshold bean to EventReqHandler; no fields are checked here.
     */
    private String setSensorThreshold(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        SensorThreshold data = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            data = (SensorThreshold) context.jobRequest.getRequestObj();
        }
        if (data == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        EventReqHandler.setSensorThreshold(data);

        return writeJavaObjToResponse(resp, new JobResponse());
    }

    /**
     * Boolean.valueOf is true only for "true" in any letter case. A null, "1" or "yes" property
     * therefore yields IdResponse(0), and "TRUE" yields IdResponse(1).
     */
    private String isMonitoringSensor(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        JobResponse response = new JobResponse();
        boolean monitoringSensorFlag = Boolean.valueOf(DcmStub.getGlobalProperty(GlobalProperty.ENABLE_SENSOR_MONITORING));
        response.setResponseObj(new IdResponse(monitoringSensorFlag? 1 : 0));
        return writeJavaObjToResponse(resp, response);
    }
    
    /**
     * Reads one configuration value. The name must come back from NameStyleFilter unchanged,
     * otherwise the generic invalid-format error is returned. With isCurrentUser the caller's own
     * value is read; otherwise user id 0 is used, the scope in which the setConfigurations helpers
     * act.
     */
    private String getConfiguration(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        ConfigurationData data = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            data = (ConfigurationData) context.jobRequest.getRequestObj();
        }
        if (data == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        // Any change the filter would make to the name rejects the request, instead of querying
        // with the filtered name.
        if (!NameStyleFilter.filter(data.getName()).equals(data.getName())) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        int user_id = data.isCurrentUser() ? UserMgmtHandler.getCurrentUserId(req) : 0;

        String conf = DatabaseAccess.getInstance().getConfiguration(user_id, data.getName());
        ConfigurationData ret = new ConfigurationData();
        ret.setName(data.getName());
        ret.setValue(conf);

        JobResponse response = new JobResponse();
        response.setResponseObj(ret);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Writes one configuration value. The name check and the admin-only check both run before any
     * database access, so a refused request changes nothing. The old value is read first so that
     * SettingActionLogger gets both the old and new bean.
     */
    private String setConfiguration(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        ConfigurationData data = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            data = (ConfigurationData) context.jobRequest.getRequestObj();
        }
        if (data == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        if (!NameStyleFilter.filter(data.getName()).equals(data.getName())) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        checkAdminOnlySetting(req, data);

        // Same scope rule as the read: the caller's id when isCurrentUser is set, otherwise 0.
        int user_id = data.isCurrentUser() ? UserMgmtHandler.getCurrentUserId(req) : 0;
        String confName = data.getName();
        String oldValue = DatabaseAccess.getInstance().getConfiguration(user_id, confName);
        DatabaseAccess.getInstance().setConfiguration(user_id, confName, data.getValue());
        ConfigurationData oldData = new ConfigurationData(confName, oldValue);
        SettingActionLogger.logSetConfiguration(context.user, confName, data.isCurrentUser(), data, oldData);

        JobResponse response = new JobResponse();
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Reads a batch of values. Every name must pass the filter, and one bad name rejects the whole
     * batch. The database result then passes through three handlers in fixed order, each of which
     * may add or change entries in retData before it is returned.
     */
    private String getConfigurations(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        ConfigurationDatas data = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            data = (ConfigurationDatas) context.jobRequest.getRequestObj();
        }
        if (data == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        // Assumes the bean carries a non-null array; the loop has no null guard.
        PropertyBean[] names = data.getDatas();
        for(PropertyBean name : names){
            if (!NameStyleFilter.filter(name.getName()).equals(name.getName())) {
                return errorResponse(resp, context, 0, "request data is empty or in invalid format");
            }
        }

        int user_id = data.isCurrentUser() ? UserMgmtHandler.getCurrentUserId(req) : 0;

        JobResponse response = new JobResponse();
        ConfigurationDatas retData = new ConfigurationDatas(DatabaseAccess.getInstance().getConfiguration(user_id, data.getDatas()),
                data.isCurrentUser());

        // These calls work on retData in place, after the database read, so they can overlay
        // values that are not stored in the configuration table.
        InventoryManager.handleGetConfigurations(retData);
        HAManager.handleGetHARecoveryKey(retData);
        SustainabilityHandler.handleGetRenewableEnergySetting(retData);

        response.setResponseObj(retData);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Writes a batch. It validates every name and refuses admin-only keys for a dcm_poweruser
     * before any side effect. A chain of handlers then runs; some apply settings elsewhere, and
     * some remove their entries from data. Whatever remains is stored, then fed to the alert, SNMP
     * and popup settings. A failure partway leaves earlier handlers' effects in place and later
     * steps not run.
     */
    private String setConfigurations(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        ConfigurationDatas data = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            data = (ConfigurationDatas) context.jobRequest.getRequestObj();
        }
        if (data == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        PropertyBean[] names = data.getDatas();
        for(PropertyBean name : names){
            if (!NameStyleFilter.filter(name.getName()).equals(name.getName())) {
                return errorResponse(resp, context, 0, "request data is empty or in invalid format");
            }
        }

        checkAdminOnlySetting(req, data);

        int user_id = data.isCurrentUser() ? UserMgmtHandler.getCurrentUserId(req) : 0;

        // Sees the array before the renewable handler shortens it. It does not remove the "pue"
        // entry, so pue is also stored by setConfiguration below.
        handlePueConfiguration(context, user_id, data.getDatas());
        // For user-0 requests, replaces data's array with every entry that is not one of the five
        // renewable keys, so those keys are not stored in the configuration table. For
        // current-user requests it returns early and the keys stay.
        handleRenewableEnergyConfiguration(context, user_id, data);
        handleWebSessionTimeoutConfiguration(context, user_id, data.getDatas());
        handleDeviceMgmtConfiguration(context, user_id, data.getDatas());
        // Drops an empty ldap_bind_psw so the stored bind password is not overwritten with blank.
        // This runs for both scopes.
        handleLDAPBindUserPswConfiguration(data);
        EmailUtil.handleVendorEmailPasswd(data);
        InventoryManager.handleSetConfigurations(context, data);
        HAManager.handleSetHARecoveryKey(context, data, UserMgmtHandler.getCurrentUserInfo(req));

        // A single write stores every entry left after the handlers above have filtered the array.
        DatabaseAccess.getInstance().setConfiguration(user_id, data.getDatas());

        // These consume the same final array and run only if the database write did not throw.
        EventReqHandler.setAlertSetting(data.getDatas());
        EventListener.setSnmpAlert(data.getDatas());
        EventReqHandler.setPopupEventSetting(data.getDatas());

        // The log uses a copy without ldap_bind_psw, vendor_email_passwd and recovery_key, so
        // those values never reach the action log.
        ConfigurationDatas newData = filterPasswordAndKey(data);
        ActionLogger.info("username=" + context.user
                + ",action=setConfiguration"
                + ",data=" + newData
                );
        JobResponse response = new JobResponse();
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Acts only for user-0 requests with a non-null array. The first entry named exactly
     * "web_session_timeout_minutes" is used. Integer.parseInt throws NumberFormatException on a
     * non-numeric value, which aborts setConfigurations before the database write but after the
     * PUE and renewable handlers have applied their changes. The entry stays in the array and is
     * stored too.
     */
    private void handleWebSessionTimeoutConfiguration(JobContext context,
            int user_id, PropertyBean[] datas) {
        if (user_id != 0 || datas == null) {
            return;
        }

        final PropertyBean sessionTimeoutData = Arrays.stream(datas).filter(d -> "web_session_timeout_minutes".equals(d.getName())).findFirst()
                .orElse(null);
        if (sessionTimeoutData != null) {
            UserMgmtHandler.updateWebSessionTimout(Integer.parseInt(sessionTimeoutData.getValue()));
            ActionLogger.info(
                    "username=" + context.user + ",action=setWebSessionTimeout" + ",sessionTimeout=" + sessionTimeoutData);
        }

    }

    /**
     * Acts only for user-0 requests. Only the value "1" enables tenant device management; "0",
     * "true", an empty string or null all disable it. The entry is kept and stored as well.
     */
    private void handleDeviceMgmtConfiguration(JobContext context,
            int user_id, PropertyBean[] datas) {
        if (user_id != 0 || datas == null) {
            return;
        }

        final PropertyBean tenantDeviceMgmtData = Arrays.stream(datas).filter(d -> "tenant_device_mgmt".equals(d.getName())).findFirst()
                .orElse(null);
        if (tenantDeviceMgmtData != null) {
            UserMgmtHandler.updateEnableTenantDeviceMgmt("1".equals(tenantDeviceMgmtData.getValue()));
            ActionLogger.info("username=" + context.user + ",action=setTenantDeviceMgmt" + ",tenantDeviceMgmt=" + tenantDeviceMgmtData);
        }
    }

    /**
     * Builds a new bean and leaves the original untouched. Names are matched ignoring case, so
     * "LDAP_BIND_PSW" is removed too. Example: [ldap_server, LDAP_BIND_PSW, recovery_key] becomes
     * [ldap_server].
     */
    private ConfigurationDatas filterPasswordAndKey(ConfigurationDatas data) {
        ConfigurationDatas newData = new ConfigurationDatas();
        newData.setCurrentUser(data.isCurrentUser());
        LinkedList<PropertyBean> ret = new LinkedList<>();
        for (PropertyBean prop : data.getDatas()) {
            if (!prop.getName().equalsIgnoreCase("ldap_bind_psw")
                    &&!prop.getName().equalsIgnoreCase("vendor_email_passwd")
                    && !prop.getName().equalsIgnoreCase("recovery_key")) {
                ret.add(prop);
            }
        }
        newData.setDatas(ret.toArray(new PropertyBean[ret.size()]));
        return newData;
    }

    /**
     * Acts only for user-0 requests. It parses the first "pue" entry as a double and passes it to
     * saveCefConfig with the fixed entity array {-2} and PueChangeType.SET. A non-numeric value
     * throws NumberFormatException, and a null value throws NullPointerException, out of
     * setConfigurations.
     */
    private void handlePueConfiguration(JobContext context, int user_id, PropertyBean[] datas) throws ConsoleDbException, ConsoleStubException, ConsoleIllegalArgumentException {
        if(user_id!=0 || datas == null){
            return;
        }

        final PropertyBean pueData = Arrays.stream(datas).filter(d -> "pue".equals(d.getName())).findFirst().orElse(null);
        if (pueData != null) {
            SustainabilityHandler.saveCefConfig(new int[] { -2 }, SustainabilityHandler.PueChangeType.SET, Double.parseDouble(pueData.getValue()), null);
            ActionLogger.info("username=" + context.user + ",action=saveCefConfig" + ",pueData=" + pueData);
        }
    }

    /**
     * Pulls the five renewable keys out of the batch, matching names case-insensitively, and
     * applies them as one RenewableEnergySetting. The setting is sent only if at least one key
     * parsed; only parsed fields are assigned and logged. Example:
     * high_renewable_cef_threshold="0.5", low_renewable_energy_ratio="abc", ldap_server="h" sends
     * HighCefThreshold 0.5 and leaves [ldap_server="h"] in the array, because the unparsable "abc"
     * entry is dropped.
     */
    private void handleRenewableEnergyConfiguration(JobContext context, int user_id, ConfigurationDatas data) throws ConsoleDbException, ConsoleStubException, ConsoleIllegalArgumentException {
        if (user_id != 0 || data == null) {
            return;
        }
        
        LinkedList<PropertyBean> ret = new LinkedList<>();
        RenewableEnergySetting setting = new RenewableEnergySetting();
        boolean setHighRenewableCefThreshold = false;
        boolean setLowRenewableCefThreshold = false;
        boolean setHighRenewableRatio = false;
        boolean setMediumRenewableRatio = false;
        boolean setLowRenewableRatio = false;
        for (PropertyBean prop : data.getDatas()) {
            try {
                // Lowercasing with Locale.US keeps the match independent of the server's default
                // locale, where a rule such as Turkish dotless i would break "LOW_..." to
                // "low_...".
                switch (prop.getName().toLowerCase(Locale.US)) {
                case "high_renewable_cef_threshold":
                    setting.setHighCefThreshold(Double.parseDouble(prop.getValue()));
                    setHighRenewableCefThreshold = true;
                    break;
                case "low_renewable_cef_threshold":
                    setting.setLowCefThreshold(Double.parseDouble(prop.getValue()));
                    setLowRenewableCefThreshold = true;
                    break;
                case "high_renewable_energy_ratio":
                    setting.setHighRenewableRatio(Double.parseDouble(prop.getValue()));
                    setHighRenewableRatio = true;
                    break;
                case "medium_renewable_energy_ratio":
                    setting.setMediumRenewableRatio(Double.parseDouble(prop.getValue()));
                    setMediumRenewableRatio = true;
                    break;
                case "low_renewable_energy_ratio":
                    setting.setLowRenewableRatio(Double.parseDouble(prop.getValue()));
                    setLowRenewableRatio = true;
                    break;
                default:
                    // Only names outside the five keys are carried forward. A renewable entry
                    // whose value fails to parse is neither applied nor kept, and an entry with a
                    // null name throws NullPointerException in toLowerCase, is caught, and is also
                    // dropped.
                    ret.add(prop);
                    break;
                }
            } catch (NumberFormatException | NullPointerException e) {
                // skip invalid values
            }
        }
        
        // If no renewable key was parsed, nothing is sent and nothing is logged, but the array
        // below is still rebuilt.
        if (setHighRenewableCefThreshold || setLowRenewableCefThreshold || setHighRenewableRatio || setMediumRenewableRatio
                || setLowRenewableRatio) {
            SustainabilityHandler.setRenewableEnergySetting(setting);
            StringBuilder msg = new StringBuilder();
            msg.append("username=" + context.user + ",action=setRenewableEnergySetting");
            msg.append(setHighRenewableCefThreshold ? ", HighCefThreshold=" + setting.getHighCefThreshold() : "");
            msg.append(setLowRenewableCefThreshold ? ", LowCefThreshold=" + setting.getLowCefThreshold() : "");
            msg.append(setHighRenewableRatio ? ", HighRenewableRatio=" + setting.getHighRenewableRatio() : "");
            msg.append(setMediumRenewableRatio ? ", MediumRenewableRatio=" + setting.getMediumRenewableRatio() : "");
            msg.append(setLowRenewableRatio ? ", LowRenewableRatio=" + setting.getLowRenewableRatio() : "");
            ActionLogger.info(msg);
        }
        
        // Replaces the bean's array for every user-0 call. With no renewable keys present, it
        // holds the same entries in the same order, minus any with a null name.
        data.setDatas(ret.toArray(new PropertyBean[ret.size()]));
    }

    /**
     * Only the dcm_poweruser role is restricted here; other roles pass, and their limits come from
     * checkAuth. The role comes from UserMgmtHandler rather than the job context. The thrown
     * ConsoleAuthCheckException is not caught by the callers, so it propagates out of the handler.
     */
    private void checkAdminOnlySetting(HttpServletRequest req, ConfigurationData data) throws ConsoleAuthCheckException {
        if ("dcm_poweruser".equals(UserMgmtHandler.getCurrentUserRole(req)) &&
                adminOnlySettings.contains(data.getName())) {
            throw new ConsoleAuthCheckException(ConsoleResource.getMessage("insufficient_privilege"),
                    ConsoleErrorCode.ERR_INSUFFICIENT_PRIVILEGE);
        }
    }

    /**
     * One restricted key anywhere in the batch rejects the whole batch before any entry is
     * applied. A null array is skipped.
     */
    private void checkAdminOnlySetting(HttpServletRequest req, ConfigurationDatas data) throws ConsoleAuthCheckException {
        if ("dcm_poweruser".equals(UserMgmtHandler.getCurrentUserRole(req)) && data.getDatas() != null) {
            for (PropertyBean prop : data.getDatas()) {
                if (adminOnlySettings.contains(prop.getName())) {
                    throw new ConsoleAuthCheckException(ConsoleResource.getMessage("insufficient_privilege"),
                            ConsoleErrorCode.ERR_INSUFFICIENT_PRIVILEGE);
                }
            }
        }
    }

    /**
     * Keeps every entry except an ldap_bind_psw whose value is null or empty. Example:
     * [ldap_bind_psw="", ldap_server="h"] becomes [ldap_server="h"], so the stored bind password
     * is left as it was. The password name is matched ignoring case.
     */
    private void handleLDAPBindUserPswConfiguration(ConfigurationDatas data) throws ConsoleInternalException, ConsoleDbException, ConsoleSecurityException {
        LinkedList<PropertyBean> ret = new LinkedList<>();
        for (PropertyBean prop : data.getDatas()) {
            if (!prop.getName().equalsIgnoreCase("ldap_bind_psw")) {
                ret.add(prop);
            } else if (prop.getValue() == null || prop.getValue().length() == 0) {
                // do not set bind psw when it is empty
            } else {
                // set new bind psw
                ret.add(prop);
            }
        }
        data.setDatas(ret.toArray(new PropertyBean[ret.size()]));
    }

    /**
     * Returns whatever UserMgmtHandler.getUsers gives; getUsers is in privilegedOps, so the base
     * auth check applies.
     */
    private String getUsers(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        JobResponse response = new JobResponse();
        response.setResponseObj(UserMgmtHandler.getUsers());
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Takes no request bean and returns the HA status object as is.
     */
    private String getHAStatus(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        JobResponse response = new JobResponse();
        response.setResponseObj(HAManager.getHAStatus());
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Loads the target user first, so the log can name them. A type 4 user has its tenant entity
     * removed through DcModel, and a type 0 user is refused with ERR_USER_INVALID_TYPE. The type 4
     * step runs before the type 0 check.
     */
    private String removeUser(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        IdRequest data = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            data = (IdRequest) context.jobRequest.getRequestObj();
        }
        if (data == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        UserInfo ui = UserMgmtHandler.getUserInfo(data.getId());
        if (ui.getType() == 4) {
            DcModel.removeTenantEntity(ui.getId(), context.user);
        }

        if (ui.getType() == 0) {
            throw new ConsoleIllegalArgumentException(
                    ConsoleResource.getMessage("ERR_USER_INVALID_TYPE"),
                    ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                    ConsoleErrorCode.ERR_USER_INVALID_TYPE);
        }

        // Logged before the removal call, so the entry exists even if removeUser then throws.
        ActionLogger.logUserMgmt(context.user,
                "delete user",
                ui.getId(),
                ui.getName(),
                ui.getType(),
                ui.getAccountType(),
                ui.getDesc()
                );

        UserMgmtHandler.removeUser(data);

        JobResponse response = new JobResponse();
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * For an update, the old info is read before updateUser and the new info after it, so the log
     * records both. For a create, fillSid runs on the same bean before createUser, and the result
     * is read back by data.getId(). Only ConsoleIllegalArgumentException and
     * ConsoleAuthCheckException become error responses with their own codes; other
     * ConsoleExceptions propagate.
     */
    private String createOrUpdateUser(HttpServletRequest req, HttpServletResponse resp, boolean isUpdate) throws ConsoleException, IOException {
        UserInfo data = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            data = (UserInfo) context.jobRequest.getRequestObj();
        }
        if (data == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        try {
            if(isUpdate) {
                UserInfo oldInfo = UserMgmtHandler.getUserInfo(data.getId());
                UserMgmtHandler.updateUser(data);

                UserInfo ui = UserMgmtHandler.getUserInfo(data.getId());
                ActionLogger.logUserMgmtUpdate(context.user,
                        "update user",
                        ui.getId(),
                        oldInfo.getName(),
                        oldInfo.getType(),
                        oldInfo.getAccountType(),
                        oldInfo.getDesc(),
                        ui.getName(),
                        ui.getType(),
                        ui.getAccountType(),
                        ui.getDesc()
                        );
            } else {
                // Must run before createUser, because both act on the same UserInfo bean.
                UserMgmtHandler.fillSid(data);
                UserMgmtHandler.createUser(data);

                UserInfo ui = UserMgmtHandler.getUserInfo(data.getId());
                ActionLogger.logUserMgmt(context.user,
                        "create user",
                        ui.getId(),
                        ui.getName(),
                        ui.getType(),
                        ui.getAccountType(),
                        ui.getDesc()
                        );
            }
        } catch (ConsoleIllegalArgumentException e) {
            return errorResponse(resp, context, e.getErrorCode(), e.getMessage());
        } catch (ConsoleAuthCheckException e) {
            return errorResponse(resp, context, e.getErrorCode(), e.getMessage());
        }

        JobResponse response = new JobResponse();
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * checkAuth lets this op run without a check. When a session exists, its anticsrfid attribute
     * is copied into a response header of the same name. The body is the request locale as
     * "language" or "language-COUNTRY"; for example, Locale en_US yields "en-US".
     */
    private String getLocale(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        JobContext context = getJobContext(req);

        String anticsrfidField = "anticsrfid";
        if (context.session != null) {
            resp.setHeader(anticsrfidField, (String) context.session.getAttribute(anticsrfidField));
        }

        JobResponse response = new JobResponse();
        String res = req.getLocale().getLanguage();
        if (req.getLocale().getCountry() != "") {
            res += "-" + req.getLocale().getCountry();
        }
        response.setResponseObj(res);

        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Reports whether the key is older than its life cycle. The creation time ("yyyy-MM-dd
     * HH:mm:ss", server time zone) and the life cycle in days come from Configuration. The result
     * defaults to true, so an unparsable date counts as expired. Example: with a life cycle of 90,
     * a key created 100 days ago is expired, and one created 10 days ago is not.
     */
    private String isKeyExpired(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        JobResponse response = new JobResponse();

        String strKeyCreatedDate = Configuration.getProperty(InternalProperty.CREATE_TIME.toString());
        String strKeyLifeCycle = Configuration.getProperty(InternalProperty.KEY_LIFE_CYCLE.toString());
        boolean isKeyExpired = true;

        try {
            Date keyCreateDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(strKeyCreatedDate);
            int keyLifeCycle = Integer.parseInt(strKeyLifeCycle);

            Calendar cal = Calendar.getInstance();
            // Moves "now" back by the life cycle to get the cutoff; Calendar handles month and
            // year rollover.
            cal.add(Calendar.DATE, -keyLifeCycle);
            Date lastValideDate = cal.getTime();

            // after is strict, so a key created exactly at the cutoff already counts as expired.
            isKeyExpired = !keyCreateDate.after(lastValideDate);
        } catch (ParseException e) {

        }

        response.setResponseObj(isKeyExpired);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Converts every stub rule to a SELRuleInfo with id, name and rule text. A null from the stub
     * becomes an empty array, so the client always receives an array.
     */
    private String getSELRules(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        JobResponse response = new JobResponse();

        SELRule[] allRules = DcmStub.getAllSELRules();
        if (allRules != null) {
            Object[] ret = Stream.of(allRules).map(r -> new SELRuleInfo(r.getId(), r.getName(), r.getRule())).toArray();
            response.setResponseObj(ret);
        } else {
            response.setResponseObj(new SELRuleInfo[0]);
        }

        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Refuses a rule whose name and text both match a rule with another id. It then adds the rule
     * through the stub and writes the id the stub returns back into data, so both the log and the
     * response carry the new id.
     */
    private String addSELRule(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        SELRuleInfo data = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            data = (SELRuleInfo) context.jobRequest.getRequestObj();
        }
        if (data == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        try {
            // A duplicate is returned as an error response with the exception's code, rather than
            // thrown.
            checkDuplicatedSELRule(data);
        } catch (ConsoleIllegalArgumentException e) {
            return errorResponse(resp, context, e.getErrorCode(), e.getMessage());
        }

        SELRule rule = new SELRule();
        rule.setId(data.getId());
        rule.setName(data.getName());
        rule.setRule(data.getRule());

        int ruleId = DcmStub.addSELRule(rule);

        data.setId(ruleId);
        ActionLogger.info("username=" + context.user + ",action=addSELRule,data=" + data);

        JobResponse response = new JobResponse();
        response.setResponseObj(ruleId);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Runs the same duplicate check, then reads the current rule for the log before updating. If
     * the id is unknown, oldData is null and the update is still sent to the stub.
     */
    private String editSELRule(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        SELRuleInfo data = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            data = (SELRuleInfo) context.jobRequest.getRequestObj();
        }
        if (data == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        try {
            checkDuplicatedSELRule(data);
        } catch (ConsoleIllegalArgumentException e) {
            return errorResponse(resp, context, e.getErrorCode(), e.getMessage());
        }

        SELRule rule = new SELRule();
        rule.setId(data.getId());
        rule.setName(data.getName());
        rule.setRule(data.getRule());

        SELRuleInfo oldData = getSELRuleById(data.getId());

        DcmStub.updateSELRule(rule);

        ActionLogger.info("username=" + context.user + ",action=updateSELRule,newData=" + data + ",oldData=" + oldData);
        JobResponse response = new JobResponse();
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Linear search over all rules. Returns null when the stub has no rules or none carries the
     * id.
     */
    private SELRuleInfo getSELRuleById(int id) throws ConsoleIllegalArgumentException, ConsoleStubException {
        SELRule[] allRules = DcmStub.getAllSELRules();
        if(allRules==null){
            return null;
        }

        for (SELRule rule : allRules) {
            if (id == rule.getId()) {
                return new SELRuleInfo(rule.getId(), rule.getName(), rule.getRule());
            }
        }
        return null;
    }

    /**
     * A rule is a duplicate only when it has a different id and the same name and rule text, both
     * compared case-sensitively. Example: with {id 3, "A", "x"} stored, adding {id 0, "A", "x"}
     * throws, while editing id 3 to "A", "x" passes, since its own id is skipped.
     */
    private void checkDuplicatedSELRule(SELRuleInfo target) throws ConsoleIllegalArgumentException, ConsoleStubException {
        SELRule[] allRules = DcmStub.getAllSELRules();
        if (allRules == null) {
            return;
        }

        for (SELRule rule : allRules) {
            if (target.getId() != rule.getId()
                    && target.getName().equals(rule.getName())
                    && target.getRule().equals(rule.getRule())) {
                throw new ConsoleIllegalArgumentException(
                        "",
                        -1911750636
                        );
            }
        }
    }

    /**
     * Reads the rule before deleting it, so the log holds what was removed; for an unknown id the
     * log shows data=null and the delete is still sent.
     */
    private String deleteSELRule(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        IdRequest data = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            data = (IdRequest) context.jobRequest.getRequestObj();
        }
        if (data == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        SELRuleInfo oldData = getSELRuleById(data.getId());

        DcmStub.deleteSELRule(data.getId());

        ActionLogger.info("username=" + context.user + ",action=deleteSELRule,data=" + oldData);

        JobResponse response = new JobResponse();
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * First step of the SiAAS export. Ship-to, sold-to and custom id prefix must each be
     * non-empty; otherwise a ConsoleIllegalArgumentException with its own message key is thrown
     * rather than returned. Valid values are stored as user-0 configuration for dcm_poweruser and
     * dcm_admin only; other roles still export. The result is kept under ExportSiAASReqResult, and
     * the reply is a URL with action=exportReportSiAASDo.
     */
    private String exportReportSiAAS(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        ExportSiAASReq reqData = null;
        if (context.jobRequest != null) {
            reqData = (ExportSiAASReq) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        if (reqData.getShipto() == null || reqData.getShipto().isEmpty()) {
            throw new ConsoleIllegalArgumentException(
                    ConsoleResource.getMessage("ERR_EXPORT_CPU_INVALID_SHIPTO"),
                    ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                    ConsoleErrorCode.ERR_USER_INVALID_TYPE);
        }
        if (reqData.getSoldto() == null || reqData.getSoldto().isEmpty()) {
            throw new ConsoleIllegalArgumentException(
                    ConsoleResource.getMessage("ERR_EXPORT_CPU_INVALID_SOLDTO"),
                    ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                    ConsoleErrorCode.ERR_USER_INVALID_TYPE);
        }
        if (reqData.getCustomIdPrefix() == null || reqData.getCustomIdPrefix().isEmpty()) {
            throw new ConsoleIllegalArgumentException(
                    ConsoleResource.getMessage("ERR_EXPORT_CPU_INVALID_CUSTOMIDPREFIX"),
                    ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                    ConsoleErrorCode.ERR_USER_INVALID_TYPE);
        }

        // Other roles skip this write but still get the export below.
        if ("dcm_poweruser".equals(context.role) || "dcm_admin".equals(context.role)) {
            DatabaseAccess.getInstance().setConfiguration(0, "siaas_ship_to", reqData.getShipto());
            DatabaseAccess.getInstance().setConfiguration(0, "siaas_sold_to", reqData.getSoldto());
            DatabaseAccess.getInstance().setConfiguration(0, "siaas_custom_id_prefix", reqData.getCustomIdPrefix());
        }

        String url = req.getRequestURL().toString();
        url += "?action=exportReportSiAASDo";

        try {
            // Logged before the export runs, so a failed attempt is still recorded.
            ActionLogger.info("username=" + context.user + ",action=exportReportSiAAS,data=" + reqData);
            String result = ExportReportHandler.exportSiAASData(reqData);
            req.getSession().setAttribute("ExportSiAASReqResult", result);
        } catch (Exception e) {
            String msg = "Failed to exportReportCpuPrepareData() with e=" + e;
            AppLogger.error(msg, e);

            JobErrorResponse response = new JobErrorResponse();
            response.setResponseCode(0);
            response.setErrorMessage(msg);
            return writeJavaObjToResponse(resp, response);
        }

        JobResponse response = new JobResponse();
        response.setResponseObj(url);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Second step of the SiAAS export. Like exportReportCpuDo, it clears the session result before
     * writing, so it downloads once; here the attachment is JSON, and a UTF-8 BOM is still written
     * first.
     */
    private String exportReportSiAASDo(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        PrintWriter writer = null;

        String result = (String) req.getSession().getAttribute("ExportSiAASReqResult");
        if (result == null) {
            return null;
        }
        req.getSession().setAttribute("ExportSiAASReqResult", null);

        resp.setContentType("application/json; charset=UTF-8");
        resp.setHeader("Content-Disposition", "attachment; filename=IntelPCCTelemetryData.json");
        try {
            writer = resp.getWriter();
            writer.print('\ufeff');
        } catch (Exception e) {
            return null;
        }

        try {
            writer.print(result);
        } catch (Exception e) {
            String msg = "Failed to exportReportSiAASDo() with e=" + e;
            AppLogger.error(msg, e);
            writer.print(msg);
        }

        return null;
    }

    /**
     * Reads the current config for the same entity ids before saving, so the log shows old and
     * new. PueChangeType.UNCHANGE is passed with a pue of 0, whereas the pue path in
     * setConfigurations passes SET with the parsed value.
     */
    private String saveCefConfig(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        JobContext context = getJobContext(req);
        SaveCarbonEmissionFactorRequest requestData = null;
        if (context.jobRequest != null) {
            requestData = (SaveCarbonEmissionFactorRequest) context.jobRequest.getRequestObj();
        }
        if (requestData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        CarbonEmissionFactorConfig oldConfig = SustainabilityHandler.loadSingleCefConfig(requestData.getEntityIds()); 
        SustainabilityHandler.saveCefConfig(requestData.getEntityIds(), SustainabilityHandler.PueChangeType.UNCHANGE, 0, requestData.getCefConfig());

        ActionLogger.info("username=" + context.user + ",action=saveCefConfig,data=" + requestData + " oldData=" + oldConfig);

        JobResponse response = new JobResponse();
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Passes the request's id array to loadSingleCefConfig and returns its result as is.
     */
    private String loadCefConfig(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        JobContext context = getJobContext(req);
        IdArrayRequest requestData = null;
        if (context.jobRequest != null) {
            requestData = (IdArrayRequest) context.jobRequest.getRequestObj();
        }
        if (requestData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        response.setResponseObj(SustainabilityHandler.loadSingleCefConfig(requestData.getId()));
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Only the name ENABLE_CPU_TELEMETRY_MONITORING, matched ignoring case, reads a stub global
     * property. Any other name that passes the filter logs a warning and returns the echoed name
     * with value "".
     */
    private String getGlobalConfiguration(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        ConfigurationData data = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            data = (ConfigurationData) context.jobRequest.getRequestObj();
        }
        if (data == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        if (!NameStyleFilter.filter(data.getName()).equals(data.getName())) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        String conf = "";
        if (data.getName().equalsIgnoreCase("ENABLE_CPU_TELEMETRY_MONITORING")) {
            conf = DcmStub.getGlobalProperty(GlobalProperty.ENABLE_CPU_TELEMETRY_MONITORING);
        } else {
            AppLogger.warn("Unexpected value of get globalconfiguration: " + data.getName());
        }

        ConfigurationData ret = new ConfigurationData();
        ret.setName(data.getName());
        ret.setValue(conf);

        JobResponse response = new JobResponse();
        response.setResponseObj(ret);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Only ENABLE_CPU_TELEMETRY_MONITORING, matched ignoring case, is read and then set through
     * the stub. Any other name logs a warning, changes nothing, and still writes the action log
     * with oldValue "" before returning success. adminOnlySettings has no entry matching this key,
     * so a dcm_poweruser passes the admin-only check.
     */
    private String setGlobalConfiguration(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        ConfigurationData data = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            data = (ConfigurationData) context.jobRequest.getRequestObj();
        }
        if (data == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        if (!NameStyleFilter.filter(data.getName()).equals(data.getName())) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        checkAdminOnlySetting(req, data);

        String oldValue = "";
        if (data.getName().equalsIgnoreCase("ENABLE_CPU_TELEMETRY_MONITORING")) {
            oldValue = DcmStub.getGlobalProperty(GlobalProperty.ENABLE_CPU_TELEMETRY_MONITORING);
            DcmStub.setGlobalProperty(GlobalProperty.ENABLE_CPU_TELEMETRY_MONITORING, data.getValue());
        } else {
            AppLogger.warn("Unexpected value of set globalconfiguration: " + data.getName());
        }
        
        ConfigurationData oldData = new ConfigurationData(data.getName(), oldValue);
        ActionLogger.info("username=" + context.user + ",action=setGlobalConfiguration,newData=" + data + ",oldData="
                + oldData);

        JobResponse response = new JobResponse();
        return writeJavaObjToResponse(resp, response);
    }


    /**
     * Takes no request bean and returns the region list from SustainabilityHandler.
     */
    private String loadCefRefRegion(HttpServletRequest req,
            HttpServletResponse resp) throws ConsoleDbException {
            JobResponse response = new JobResponse();
            response.setResponseObj(SustainabilityHandler.loadCefRefRegion());
            return writeJavaObjToResponse(resp, response);
    }

    /**
     * Passes the request id to SustainabilityHandler.loadCefRef and returns its result unchanged.
     */
    private String loadCefRef(HttpServletRequest req,
        HttpServletResponse resp) throws ConsoleException, IOException{
        IdRequest data = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            data = (IdRequest) context.jobRequest.getRequestObj();
        }
        if (data == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }
        JobResponse response = new JobResponse();
        response.setResponseObj(SustainabilityHandler.loadCefRef(data.getId()));
        return writeJavaObjToResponse(resp, response);
}

}
