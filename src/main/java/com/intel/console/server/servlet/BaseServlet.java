/*
 * Runs each GET or POST as one named "op" job: it builds a per-request JobContext (op name, user,
 * session, role and the parsed JSON JobRequest), runs a chain of checks, hands the request to the
 * subclass's doJob, then to postJob, and turns every failure into a JSON JobErrorResponse. The
 * context is cached as a request attribute, so doGet, preJob and resetJobContext all work on the
 * same object. The raw JSON text is cached too, so the body is read only once. Static sets shared
 * by every subclass decide which ops skip the CSRF check, need a higher role, are blocked under an
 * invalid license, or are rate limited. Subclasses supply doJob and getRequestObjClass, and may
 * override postJob and getJobAuthDomain.
 */
package com.intel.console.server.servlet;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.ErrorObj;
import com.intel.console.server.bean.JobErrorResponse;
import com.intel.console.server.bean.JobRequest;
import com.intel.console.server.bean.license.LicenseInfo;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.exception.ConsoleAuthCheckException;
import com.intel.console.server.exception.ConsoleAuthenticationOngoing;
import com.intel.console.server.exception.ConsoleCSRFCheckException;
import com.intel.console.server.exception.ConsoleConfigException;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleInvalidLicenseException;
import com.intel.console.server.exception.ConsoleRateLimitExceededException;
import com.intel.console.server.exception.ConsoleRuntimeException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.CustomDateSerializer;
import com.intel.console.server.global.JobContext;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.infrastructure.security.InputFilter;
import com.intel.console.server.infrastructure.security.OAuthUtil;
import com.intel.console.server.license.LicenseManager;
import com.intel.console.server.login.DcmRolePrincipal;
import com.intel.console.server.login.DcmUserPrincipal;
import com.intel.console.server.login.UserMgmtHandler;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.exceptions.DcmEnumerationException;
import com.intel.dcm.api.exceptions.DcmErrorCode;
import com.intel.dcm.api.exceptions.DcmErrorReasonHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.Subject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

public abstract class BaseServlet extends HttpServlet {

    private static final long serialVersionUID = 77854200915121775L;
    /**
     * Name of the parameter that carries the JSON payload; it is matched case-insensitively
     * against every parameter name.
     */
    private static final String JSON_STRING = "requestData";
    /**
     * Query parameter used as a fallback source of URL-encoded JSON when no requestData parameter
     * is present.
     */
    private static final String JOB_REQUEST_QUERY_STRING = "JobRequest";
    /**
     * Name of the multipart part that holds the JSON when the request is multipart/form-data.
     */
    private static final String JOB_REQUEST_PART_NAME = "jobRequest";
    /**
     * Request attribute that caches the raw JSON text, so a second parse in the same request does
     * not need the already consumed body stream.
     */
    protected static final String REQ_RESERVED_JSON_STRING = "JSONRequestString";
    /**
     * Request attribute under which getJobContext caches the JobContext for the rest of the
     * request.
     */
    private static final String REQ_JOB_CONTEXT = "RequestJobContext";
    protected static final String CHARSET_CANONICAL_NAME = "UTF-8";
    protected static final String NO_REQ_DATA = "request data is empty or in invalid format";

    /**
     * Codes written into error responses; doGet uses them for auth and license failures instead of
     * the exception's own code.
     */
    protected static final int Err_InvalidLicense = -2000;
    protected static final int Err_InsufficientPrivilege = -1000;
    protected static final int Err_NotAuthenticated = -1100;
    protected static final int Err_SessionExpired = -1200;

    /**
     * Ops that checkAuth refuses to the dcm_guest role; being static, it is shared by every
     * subclass.
     */
    protected static final Set<String> privilegedOps = new HashSet<>();
    /**
     * Ops that checkAuth refuses to the dcm_poweruser role; each servlet's constructor adds its
     * own configured ops into this one static set.
     */
    protected static final Set<String> adminOps = new HashSet<>();

    // ops rejected while the installed license is not valid
    protected static final Set<String> blacklistOpsForInvalidLicense = new HashSet<>();

    /*
     * Actions for which the CSRF check is skipped.
     */
    protected static final Set<String> noCSRFIdList = new HashSet<>();
    
    /*
     * Some actions need to be rate limited. This is achieved by applying a minimum (milliseconds) interval between two 
     * consecutive performing of the actions.
     * Dev notes: currently the interval applies only at global list level not for individual users.
     */
    protected static final ConcurrentHashMap<String, Long> rateLimitOpsConfig = new ConcurrentHashMap<>();
    /**
     * Time of the last accepted call per op, in System.nanoTime units rather than wall-clock time,
     * written only by checkRateLimit.
     */
    private static final ConcurrentHashMap<String, Long> rateLimitOpsLastCalled = new ConcurrentHashMap<>();

    static {
        // Filled once at class load with login and session-setup ops plus export and download ops,
        // which checkCSRF lets through without comparing anti-CSRF ids.
        noCSRFIdList.addAll(Arrays.asList(new String[]{ 
                "login", 
                "getInstances", 
                "getLocale", 
                "getLatestLoginInfo",
                "exportReportDashboard", "getServerComponentFaultsDownload",
                "getFirmwareAnomalyDownload", "exportDeviceListDo", "getResultFileDo",
                "exportEventDataDo", "exportEnergyComparisonData", "exportLowUtilizationServers",
                "exportServerPowerDistribution","exportEventReportDo", "getFirmwareAnomalyDownload",
                "downloadDiagnoseResult", "exportSSDLifeListDownload",
                "exportUnhealthyDeviceList", "exportUnhealthySSDDownload","exportRackCapData",
                "exportFirmwareAnomalyDownload", "exportInventoryData", "exportDataDo", "exportRecentUnhealthyEventLogsDo",
                "exportHierarchyDo", "exportReportData", "exportReportDataCsv",
                "exportReportCpuDo", "getSysConfResultFileDo",
                "getHAStatus","exportFirmwareResultDo", "exportReport", "exportReportSiAASDo",
                "exportDuplicateDeviceListDownload"
                }));

     }

    /**
     * Parses ADMIN_OPS in the form "ServletA:op1,op2|ServletB:op3"; on a servlet whose simple
     * class name is ServletA this adds op1 and op2 to adminOps, and entries without exactly one
     * colon are skipped.
     */
    public BaseServlet() {
        // init adminOps
        String adminOpsProp = Configuration.getProperty(InternalProperty.ADMIN_OPS.toString());
        for (String adminOpsPerServlet: adminOpsProp.split("\\|")) {
            String[] parts = adminOpsPerServlet.split(":");
            if (parts.length == 2 && this.getClass().getSimpleName().equals(parts[0])) {
                String[] ops = parts[1].split(",");
                if ( ops.length > 0 ) {
                   adminOps.addAll(Arrays.asList(ops));
                }
            }
        }
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        JobContext context;

        // If the context cannot be built, a bare context is made from the path alone so that an
        // error response can still be written.
        try {
            context = getJobContext(req);
        } catch (ConsoleException e) {
            context = new JobContext();
            context.op = req.getPathInfo();
            if (context.op != null) {
                // Path info begins with "/", so a path of "/getUser" gives the op "getUser".
                context.op = context.op.substring(1);
            } else {
                context.op = new String("");
            }
            // After a JSON parse failure the request is not parsed again; for any other failure a
            // job request is still attached if possible, and parse errors are ignored.
            if (!(e instanceof ConsoleIllegalArgumentException)) {
                try {
                    context.jobRequest = (JobRequest) getJobRequestFromReq(req, context.op);
                    if (context.jobRequest != null && context.jobRequest.getCriteriaObj() != null) {
                        context.jobRequest.getCriteriaObj().fixFilterDescriptor();
                    }
                } catch (ConsoleIllegalArgumentException e1) {

                }
            }

            errorResponse(resp, context, e.getErrorCode(), e.getMessage());
            return;
        }

        AppLogger.debug("begin processing " + context.op);

        // A failure in preJob ends the request before doJob runs; DB and security errors hide
        // their message behind generic_error.
        try {
            preJob(req, resp);
        } catch(ConsoleAuthenticationOngoing e) {
            // skip post job handler as already handle by subclass
            return;
        } catch (ConsoleAuthCheckException e) {
            // ERR_NOT_AUTHENTICATED maps to -1100; any other auth-check failure maps to -1000.
            if (e.getErrorCode() == ConsoleErrorCode.ERR_NOT_AUTHENTICATED) {
                errorResponse(resp, context, Err_NotAuthenticated, e.getMessage());
            } else {
                errorResponse(resp, context, Err_InsufficientPrivilege, e.getMessage());
            }
            return;
        } catch (ConsoleInvalidLicenseException e) {
            errorResponse(resp, context, Err_InvalidLicense, e.getMessage());
            return;
        } catch (ConsoleDbException e) {
            errorResponse(resp, context,  e.getErrorCode(), ConsoleResource.getMessage("generic_error"));
            return;
        } catch (ConsoleSecurityException e) {
            errorResponse(resp, context,  e.getErrorCode(), ConsoleResource.getMessage("generic_error"));
            return;
        } catch (ConsoleException e) {
            errorResponse(resp, context, e.getErrorCode(), e.getMessage());
            return;
        }

        AppLogger.debug("prejob succeeded");

        // Failures in doJob or postJob are logged and answered by type: illegal arguments are
        // logged without a stack trace and returned with per-field errors, DB and config errors
        // return generic_error, stub errors also carry the SDK code, and anything unexpected gets
        // code -1.
        try {
            String jobResponse = doJob(req, resp);

            AppLogger.debug("job succeeded");
        
            postJob(jobResponse, req, resp);
        } catch (ConsoleIllegalArgumentException e) {
            writeErrorLog(context, e, false);
            errorResponseWithFieldInfo(resp, context, e.getErrorCode(), e);
        } catch (ConsoleDbException e) {
            writeErrorLog(context, e, true);
            errorResponse(resp, context, e.getErrorCode(), ConsoleResource.getMessage("generic_error"));
        } catch (ConsoleConfigException e) {
            writeErrorLog(context, e, true);
            errorResponse(resp, context, e.getErrorCode(), ConsoleResource.getMessage("generic_error"));
        } catch (ConsoleStubException e) {
            writeErrorLog(context, e, true);
            errorResponse(resp, context, e.getErrorCode(), e.getSDKErrorCode(), e.getMessage());
        } catch (ConsoleException e) {
            writeErrorLog(context, e, true);
            errorResponse(resp, context, e.getErrorCode(), e.getMessage());
        } catch (ConsoleRuntimeException e) {
            writeErrorLog(context, e, true);
            errorResponse(resp, context, e.getErrorCode(), e.getMessage());
        } catch (Exception e) {
            writeErrorLog(context, e, true);
            errorResponse(resp, context, -1, ConsoleResource.getMessage("generic_error"));
        }
    }

    /**
     * POST is handled exactly like GET.
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        doGet(req, resp);
    }

    /**
     * Unless the op is in noCSRFIdList, the request's antiCSRFId must equal the session's
     * "anticsrfid" attribute, and a request without an id always fails. With no session, the
     * failure is reported as Err_SessionExpired rather than as a CSRF error.
     */
    protected void checkCSRF(JobContext context) throws ConsoleCSRFCheckException {

        if (noCSRFIdList.contains(context.op)) {
            return;
        }

        String sessionId = null;
        if (context.session != null) {
            sessionId = (String) context.session.getAttribute("anticsrfid");
            String atiCSRTId = null;
            if (context.jobRequest != null) {
                atiCSRTId = context.jobRequest.getAntiCSRFId();
            }

            if (atiCSRTId == null || !(atiCSRTId.equals(sessionId))) {
                AppLogger.warn(String.format("A CSRF attack detected, Op:%1$s", context.op));
                throw new ConsoleCSRFCheckException(ConsoleResource.getMessage("csrf_check_err"), ConsoleErrorCode.ERR_SEC_CSRF_CHECK);
            }
        } else {
            throw new ConsoleCSRFCheckException(ConsoleResource.getMessage("session_expired"), Err_SessionExpired);
        }

    }

    /**
     * Order matters here. The locale is set first so exception messages use the request's locale.
     * CSRF runs before auth, so a request with no session is reported as an expired session rather
     * than as not authenticated. Rate limiting runs after auth, so refused callers never stamp the
     * op's last-called time. The session timeout is checked last.
     */
    protected void preJob(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException,
            UnsupportedEncodingException {

        setLocale(req);
        JobContext context = getJobContext(req);
        // For getCurrentUserInfo the access-token handler runs first; if the cached context had no
        // session, resetJobContext re-reads the session from the request so the later checks see
        // it.
        if (context.op.equals("getCurrentUserInfo")) {
            OAuthUtil.handleAccessToken(req, false);
            if (context.session == null) {
                resetJobContext(req, context);
            }
        }
        checkCSRF(context);
        checkAuth(context);
        checkRateLimit(context);
        checkLicense(context);
        checkSessionTimeout(req);
    }

    /**
     * getSession(false) never creates a session here; when the session has timed out the user is
     * logged out and Err_SessionExpired is raised.
     */
    protected void checkSessionTimeout(HttpServletRequest req) throws ConsoleCSRFCheckException {
        if (UserMgmtHandler.isSessionTimeout(req.getSession(false))) {
            UserMgmtHandler.logout(req, false);
            throw new ConsoleCSRFCheckException(ConsoleResource.getMessage("session_expired"), Err_SessionExpired);
        }
    }

    /**
     * Statuses are compared by enum ordinal. Only statuses other than VALID and EXPIRED_BUT_EXEMPT
     * matter, and even then only ops in blacklistOpsForInvalidLicense are refused. The -1 code is
     * replaced by Err_InvalidLicense in doGet.
     */
    private void checkLicense(JobContext context) throws ConsoleInvalidLicenseException {
        int licStatus = LicenseManager.getInstalledLicenseInfo().getStatus();
        if ( licStatus != LicenseInfo.LicenseStatus.VALID.ordinal() && licStatus != LicenseInfo.LicenseStatus.EXPIRED_BUT_EXEMPT.ordinal()) {
        	if ( blacklistOpsForInvalidLicense.contains(context.op)) {
                 throw new ConsoleInvalidLicenseException("Invalid License", -1);
            }
        }
        return;
    }

    /**
     * Refreshes the session, user and role of an existing context in place; if there is no
     * session, only the session field changes.
     */
    protected void resetJobContext(HttpServletRequest req, JobContext context) {

        context.session = req.getSession(false);
        if (context.session == null) {
            return;
        }
        // The session's own "anticsrfid" becomes the request's anti-CSRF id, so the CSRF check
        // that follows passes. jobRequest must be non-null at this point.
        context.jobRequest.setAntiCSRFId((String) context.session.getAttribute("anticsrfid"));
        DcmUserPrincipal userPrincipal = UserMgmtHandler.getAuthedDcmUserPrincipal(req);
        if (userPrincipal != null) {
            context.user = userPrincipal.getName();
            context.userId = userPrincipal.getId();
        }
        // A missing JAAS Subject is created and stored in the session so later calls find one; an
        // empty subject leaves role null, which checkAuth treats as not authenticated.
        Subject subject = (Subject) context.session.getAttribute("javax.security.auth.subject");
        if (subject == null) {
            subject = new Subject();
            context.session.setAttribute("javax.security.auth.subject", subject);
        }
        Set<DcmRolePrincipal> roleSet = subject.getPrincipals(DcmRolePrincipal.class);
        if (!roleSet.isEmpty()) {
            // Only the first role principal is used, so with several roles the one chosen depends
            // on the set's iteration order.
            context.role = roleSet.iterator().next().getName();
        } else {
            context.role = null;
        }
    }

    /**
     * A null role means not authenticated. dcm_tenantuser is refused for every op, dcm_guest is
     * refused privilegedOps, and dcm_poweruser is refused adminOps. Any other role name passes.
     */
    protected void checkAuth(JobContext context) throws ConsoleAuthCheckException {

        if (context.role == null) {
            throw new ConsoleAuthCheckException(ConsoleResource.getMessage("not_authenticated"), ConsoleErrorCode.ERR_NOT_AUTHENTICATED);
        }
        if ("dcm_tenantuser".equals(context.role)) {
            throw new ConsoleAuthCheckException(ConsoleResource.getMessage("insufficient_privilege"), ConsoleErrorCode.ERR_INSUFFICIENT_PRIVILEGE);
        }

        if (("dcm_guest".equals(context.role) && privilegedOps.contains(context.op))
                || ("dcm_poweruser".equals(context.role) && adminOps.contains(context.op))) {
            throw new ConsoleAuthCheckException(ConsoleResource.getMessage("insufficient_privilege"), ConsoleErrorCode.ERR_INSUFFICIENT_PRIVILEGE);
        }
    }

    /**
     * Performs the op's work and returns a string that doGet passes to postJob; anything it throws
     * is mapped to an error response by doGet.
     */
    protected abstract String doJob(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException, ConsoleException, ConsoleException ;

    /**
     * Gives the class into which the JSON "requestObj" field is read for this op; returning null
     * leaves requestObj null.
     */
    protected abstract Class<? extends BaseBean> getRequestObjClass(String op);

    /**
     * Hook run after a successful doJob; it does nothing by default.
     */
    protected void postJob(String jobResponseObj, HttpServletRequest req, HttpServletResponse resp) {

    }

    /**
     * Builds the context once per request and caches it under REQ_JOB_CONTEXT; later calls return
     * the cached object even if request state has changed since, which is why preJob may call
     * resetJobContext.
     */
    protected JobContext getJobContext(HttpServletRequest req) throws ConsoleException,
            UnsupportedEncodingException {

        req.getSession(false);

        // retrieve the job context from the request attribute
        JobContext jobContext = (JobContext) req.getAttribute(REQ_JOB_CONTEXT);
        if (jobContext != null) return jobContext;

        jobContext = new JobContext();

        // The "action" parameter wins over path info; with neither, op becomes an empty string, so
        // later set lookups and equals calls never see null.
        jobContext.op = req.getParameter("action");
        if (jobContext.op == null) {
            jobContext.op = req.getPathInfo();
            if (jobContext.op != null) {
                jobContext.op = jobContext.op.substring(1);
            }
        }
        if (jobContext.op == null) {
            jobContext.op = new String("");
        }

        DcmUserPrincipal userPrincipal = UserMgmtHandler.getAuthedDcmUserPrincipal(req);
        if (userPrincipal != null) {
            jobContext.user = userPrincipal.getName();
            jobContext.userId = userPrincipal.getId();
        }
        // Session and role are read only when the client's requested session id is still valid;
        // otherwise user fields are cleared even if a principal was found above, and role is not
        // set here.
        if (req.isRequestedSessionIdValid()) {
            jobContext.session = req.getSession(false);

            Subject subject = (Subject) jobContext.session.getAttribute("javax.security.auth.subject");
            if (subject == null) {
                subject = new Subject();
                jobContext.session.setAttribute("javax.security.auth.subject", subject);
            }
            Set<DcmRolePrincipal> roleSet = subject.getPrincipals(DcmRolePrincipal.class);
            if (!roleSet.isEmpty()) {
                jobContext.role = roleSet.iterator().next().getName();
            } else {
                jobContext.role = null;
            }
        } else {
            jobContext.session = null;
            jobContext.user = null;
            jobContext.userId = 0;
        }

        // A parse failure throws ConsoleIllegalArgumentException from here, before the context is
        // cached, and doGet's fallback builds its own context.
        jobContext.jobRequest = (JobRequest) getJobRequestFromReq(req, jobContext.op);
        if (jobContext.jobRequest != null
                && jobContext.jobRequest.getRequestObj() != null) {
        	
        }
        
        if (jobContext.jobRequest != null && jobContext.jobRequest.getCriteriaObj() != null) {
            jobContext.jobRequest.getCriteriaObj().fixFilterDescriptor();
        }
        
        // The typed request object goes through InputFilter.sanitizeObj before any job sees it.
        if (jobContext.jobRequest != null) {
            InputFilter.sanitizeObj(jobContext.jobRequest.getRequestObj());
        }
        
        jobContext.authDomain = getJobAuthDomain(jobContext, jobContext.op);

        req.setAttribute(REQ_JOB_CONTEXT, jobContext);

        return jobContext;
    }

    /**
     * Returns 0 for every op unless a subclass overrides it.
     */
    protected int getJobAuthDomain(JobContext jobContext, String op) {
        return 0;
    }

    /**
     * Looks for the JSON in this order: the "requestData" parameter in any case, the URL-encoded
     * "JobRequest" query parameter, the cached raw JSON attribute, then the multipart "jobRequest"
     * part or the raw body. It returns null only when the body is empty, and any parse failure
     * becomes ConsoleIllegalArgumentException.
     */
    private Object getJobRequestFromReq(HttpServletRequest req, String op) throws UnsupportedEncodingException, ConsoleIllegalArgumentException {

        Enumeration<String> enumNames = req.getParameterNames();
        String jsonStr = null;
        while (enumNames.hasMoreElements()) {
            String name = enumNames.nextElement();
            if (name.equalsIgnoreCase(JSON_STRING)) {
                jsonStr = req.getParameter(name);
                break;
            }
        }

        if (jsonStr == null) {
            String jobRequestInQueryString = req.getParameter(JOB_REQUEST_QUERY_STRING);
            if (jobRequestInQueryString != null) {
                try {
                    // The parameter's characters are taken back as ISO-8859-1 bytes and read again
                    // as UTF-8, then URL-decoded, so a value decoded by the container as Latin-1
                    // becomes UTF-8 text; for example the two bytes C3 A9 read as "Ã©" turn back
                    // into "é".
                    jobRequestInQueryString = new String(jobRequestInQueryString.getBytes("ISO-8859-1"), "UTF-8");
                    jsonStr = URLDecoder.decode(jobRequestInQueryString, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    AppLogger.warn("Unsupported encoding: " + e.getMessage());
                }
            }
        }

        if (jsonStr == null) {
            // The body stream can be read only once, so a copy cached by an earlier call in the
            // same request is reused.
            String lastJsonStr = (String) req.getAttribute(REQ_RESERVED_JSON_STRING);
            if (lastJsonStr != null && !lastJsonStr.isEmpty()) {
                jsonStr = lastJsonStr;
            } else {
                StringBuilder requestBodyString = new StringBuilder();
                int len = 0;
                try {
                    InputStream sis = null;
                    
                    // For multipart uploads the JSON comes from the "jobRequest" part; if there is
                    // no such part, the raw body stream is read instead.
                    if( req.getContentType() != null && req.getContentType().toLowerCase().contains("multipart/form-data")) {
                        Part jobRequestPart = req.getPart(JOB_REQUEST_PART_NAME);
                        if(jobRequestPart != null) {
                            sis = jobRequestPart.getInputStream();
                        }
                    }
                    
                    // if failed still try the body
                    if(sis == null) {
                        sis = req.getInputStream();
                    }
                    
                    // Reads in chunks of 90 characters until the end of the stream, appending only
                    // the len characters read in each pass.
                    try (InputStreamReader isr = new InputStreamReader(sis, "UTF-8")) {
                        while (true) {
                            char[] chars = new char[90];
                            len = isr.read(chars, 0, chars.length);
                            if (len == -1)
                                break;
                            requestBodyString.append(new String(chars, 0, len));
                        }
                    }
                } catch (IOException e) {
                    AppLogger.warn("Read Json Object from request body failed with" + e.getMessage());
                } catch (ServletException e) {
                    e.printStackTrace();
                }
                // An empty body, including one left empty by a read failure, yields null rather
                // than an exception, so the context carries a null jobRequest.
                if (requestBodyString.toString().isEmpty()) {
                    AppLogger.warn("A malformed json request");
                    return null;
                }
                jsonStr = requestBodyString.toString();
                req.setAttribute(REQ_RESERVED_JSON_STRING, jsonStr);
           }
        } else {
            req.setAttribute(REQ_RESERVED_JSON_STRING, jsonStr);
        }

        // Parses twice: first the "requestObj" subtree into the op's class, then the whole string
        // into JobRequest, whose requestObj is then replaced by that typed object or null. Unknown
        // properties are ignored, and dates are read as "yyyy-MM-dd HH:mm:ss" followed by a time
        // zone.
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssz");
            objectMapper.setDateFormat(df);
            
            Class requestObjClass = getRequestObjClass(op);

            Object obj = null;
            if (requestObjClass != null) {
                JsonNode jn = objectMapper.readTree(jsonStr);
                JsonNode jsonNode = jn.get("requestObj");

                if (jsonNode != null) {
                    obj = objectMapper.readValue(jsonNode.toString(), requestObjClass);
                    if (obj == null) {
                        AppLogger.warn("Request obj is null");
                    }
                }
            }

            JobRequest jobRequest = objectMapper.readValue(jsonStr, JobRequest.class);
            jobRequest.setRequestObj(obj);
            return jobRequest;
        } catch (Exception e) {
            AppLogger.info("Parse Json Object failed");
            throw new ConsoleIllegalArgumentException(
                    ConsoleResource.getMessage("invalid_input"),
                    ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_FORMAT,
                    ConsoleErrorCode.ERR_INVALID_OPERATION);
        }
    }

    /**
     * Uses a plain ObjectMapper with default settings, so unknown properties make parsing fail;
     * any failure is logged and gives null.
     */
    protected static Object getJavaObjFromJsonStr(String jsonStr, Class javaClass) {
        Object obj = null;
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            obj = objectMapper.readValue(jsonStr, javaClass);
            return obj;
        } catch (Exception e) {
            AppLogger.info("Parse Json Object failed");
            return null;
        }
    }

    /**
     * Reads only the "requestData" parameter, with no query-string or body fallback; it returns
     * null when the parameter is missing or cannot be parsed.
     */
    protected static Object getJavaObjFromReq(HttpServletRequest req, Class javaClass) {

        Enumeration<String> enumNames = req.getParameterNames();
        String jsonStr = null;
        while (enumNames.hasMoreElements()) {
            String name = enumNames.nextElement();
            if (name.equalsIgnoreCase(JSON_STRING)) {
                jsonStr = req.getParameter(name);
                break;
            }
        }

        if (jsonStr == null) {
            return null;
        }
        return getJavaObjFromJsonStr(jsonStr, javaClass);

    }

    /**
     * Writes the object as UTF-8 JSON, pretty-printed, with null fields omitted and Dates
     * formatted by CustomDateSerializer, then closes the writer, so nothing more can be written to
     * the response. It returns the JSON text, or null without writing anything if the writer
     * cannot be obtained or serialization fails.
     */
    protected static String writeJavaObjToResponse(HttpServletResponse resp, Object obj) {

        resp.setCharacterEncoding(CHARSET_CANONICAL_NAME);
        resp.setContentType("application/json");
        PrintWriter writer = null;

        try {
            writer = resp.getWriter();
        } catch (Exception e) {
            return null;
        }

        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        SimpleModule myModule = new SimpleModule();
        myModule.addSerializer(Date.class, new CustomDateSerializer());
        objectMapper.registerModule(myModule);

        String jsonStr = null;
        try {
            jsonStr = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            AppLogger.error("JSON processing exeption");
            return null;
        }

        try {
            writer.print(jsonStr);
            writer.flush();
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonStr;
    }

    /**
     * With printException false only msg is logged; otherwise msg and the exception are logged
     * with a stack trace. If the cause is an SQLException, each chained exception's message is
     * logged too. Any failure while logging is swallowed, so logging cannot disturb the error
     * response that follows.
     */
    protected void writeErrorLog(Object msg, Exception e, boolean printException) {
        try {
            if (!printException) {
                AppLogger.error(msg.toString());
            } else {
                AppLogger.error(msg == null ? e.toString() : msg.toString() + " - " + e, e);
            }

            Throwable t = e.getCause();
            if (t != null && t instanceof SQLException) {
                SQLException se = (SQLException) t;
                do {
                    AppLogger.error(se.getMessage());
                } while ((se = se.getNextException()) != null);
            }
        } catch (Exception e1) {
        }
    }

    /**
     * The mask keeps bits 24 to 31 of sdkCode; for example, 0x12345678 & 0xff000000 gives
     * 0x12000000. When that matches GENERIC_DCM_ERROR, the API, type and reason are appended after
     * a left-to-right mark, joined by " >> ". If decoding fails, the plain message is kept. The
     * top-level errorMessage is null, and the text travels in ErrorObj without field errors.
     */
    protected String errorResponse(HttpServletResponse resp, JobContext context,
                                 int code, long sdkCode, String msg) throws IOException {
        JobErrorResponse errRes = new JobErrorResponse();
        errRes.setResponseCode(code);
        errRes.setErrorMessage(null);

        String extMsg = msg;
        if ((sdkCode & 0xff000000L)
                == DcmErrorCode.GENERIC_DCM_ERROR.value()) {
            try {
                extMsg = String.format("%s\u200e%s >> %s >> %s", msg,
                        DcmErrorCode.getApi(sdkCode),
                        DcmErrorCode.getType(sdkCode),
                        DcmErrorReasonHelper.getReason(sdkCode));
            } catch (DcmEnumerationException e) {
                AppLogger.warn("Fail to parse sdk error code " + sdkCode, e);
            }
        }
        ErrorObj errObj = new ErrorObj(extMsg, null);
        errRes.setErrorObj(errObj);

        return writeJavaObjToResponse(resp, errRes);
    }

    protected String errorResponse(HttpServletResponse resp, JobContext context,
                                   int code, String msg) throws IOException {
        // Passes sdkCode 0, whose masked value is 0.
        return errorResponse(resp, context, code, 0L, msg);
    }

    /**
     * Same as errorResponse, except the ErrorObj carries the exception's per-field errors and no
     * SDK decoding is done.
     */
    protected String errorResponseWithFieldInfo(HttpServletResponse resp, JobContext context,
            int code, ConsoleIllegalArgumentException e) throws IOException {
        JobErrorResponse errRes = new JobErrorResponse();
        errRes.setResponseCode(code);
        errRes.setErrorMessage(null);
        ErrorObj errObj = new ErrorObj(e.getMessage(), e.getFieldErrors());
        errRes.setErrorObj(errObj);

        return writeJavaObjToResponse(resp, errRes);
    }

    /**
     * setLocale is called only when the request's locale differs from ConsoleResource's current
     * one; per the servlet API, req.getLocale returns the server default when the client sends no
     * Accept-Language header.
     */
    protected void setLocale(HttpServletRequest req) {
        Locale reqLocale = req.getLocale();
        if (!reqLocale.equals(ConsoleResource.getLocale())) {
            ConsoleResource.setLocale(reqLocale);
        }
    }
    
    /**
     * Only ops listed in rateLimitOpsConfig are limited. The elapsed time is (now - last) /
     * 1,000,000 to turn nanoseconds into milliseconds; for example, with a limit of 5000 ms and a
     * last call 3,200,000,000 ns ago, 3200 < 5000 and the call is refused.
     */
    private void checkRateLimit(JobContext context) throws ConsoleRateLimitExceededException {
        if (context.op != null && rateLimitOpsConfig.containsKey(context.op)) {

            long nowNs = System.nanoTime();
            long minIntervalMs = rateLimitOpsConfig.get(context.op);
            Long lastCalledNs = rateLimitOpsLastCalled.get(context.op); 
            
            // The first call for an op has no entry yet and always passes.
            if (lastCalledNs != null) {
                long intervalMs = (nowNs - lastCalledNs) / 1000000;
                if (intervalMs < minIntervalMs) {
                    throw new ConsoleRateLimitExceededException(ConsoleResource.getMessage("rate_limit_exceeded"), ConsoleErrorCode.ERR_API_RATE_LIMIT_EXCEEDED);
                }
            }
            // The time is recorded only for accepted calls, so refused calls do not extend the
            // wait.
            rateLimitOpsLastCalled.put(context.op, nowNs);
        }
    }
}
