/*
 * Handles a tenant user's setting operations: changing the current user's password, reading and
 * writing configuration values, reporting the request locale and reading the dashboard gadget
 * setup. doJob dispatches on the op name in the job context, and getRequestObjClass names the bean
 * each op's request is read into. checkAuth runs an extra check for setConfiguration before
 * delegating to the base check. Configuration reads use the caller's user id when the request is
 * flagged for the current user, and user id 0 otherwise.
 */
package com.intel.console.tenantServer.servlet;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.setting.ConfigurationData;
import com.intel.console.server.bean.setting.ConfigurationDatas;
import com.intel.console.server.bean.setting.LocaleRequest;
import com.intel.console.server.bean.setting.SetUserPasswordRequestData;
import com.intel.console.server.bean.setting.UserDashboardGadgetsConf;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleAuthCheckException;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.global.JobContext;
import com.intel.console.server.infrastructure.ActionLogger;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.login.UserMgmtHandler;
import com.intel.console.server.infrastructure.ConsoleErrorCode;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.NotImplementedException;

public class TenantSettingServlet extends TenantBaseServlet {

    private static final long serialVersionUID = 844226684122785114L;

    /**
     * Shared by doJob and getRequestObjClass so that the two stay in step for this op.
     */
    private static final String OP_SET_USER_PASSWORD = "setUserPassword";

    @Override
    protected String doJob(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException,
            ConsoleException, ConsoleException {
        JobContext context = getJobContext(req);
        // Calling equals on the constant means a null op matches no branch and reaches the
        // NotImplementedException.
        if (OP_SET_USER_PASSWORD.equals(context.op)) {
            return doSetUserPassword(req, resp);
        } else if ("getConfiguration".equals(context.op)) {
            return getConfiguration(req, resp);
        } else if ("getConfigurations".equals(context.op)) {
            return getConfigurations(req, resp);
        } else if ("getLocale".equals(context.op)) {
            return getLocale(req, resp);
        } else if ("getUserDashboardGadgetsConf".equals(context.op)) {
            return getUserDashboardGadgetsConf(req, resp);
        } else if ("setConfiguration".equals(context.op)) {
            return setConfiguration(req, resp);
        }
        throw new NotImplementedException(context.op);
    }

    private String setConfiguration(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException,
            IOException {
        ConfigurationData data = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            data = (ConfigurationData) context.jobRequest.getRequestObj();
        }
        if (data == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }
        // Values are always stored under the caller's user id, because checkAuth has already
        // rejected data not flagged for the current user.
        DatabaseAccess.getInstance().setConfiguration(context.userId, data.getName(), data.getValue());
        JobResponse response = new JobResponse();
        // An empty JobResponse signals success, since there is nothing to return.
        return writeJavaObjToResponse(resp, response);
    }

    private String getUserDashboardGadgetsConf(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleException, IOException {
        JobResponse response = new JobResponse();
        UserDashboardGadgetsConf ret = new UserDashboardGadgetsConf();
        int userId = UserMgmtHandler.getCurrentUserId(req);
        // The user id comes from UserMgmtHandler, not from the job context, and both the target
        // datacenter id and the gadget list are looked up by it.
        int targetDatacenterId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);
        ret.setTargetDatacenterId(targetDatacenterId);
        // The list of boxed integers is unboxed into an int array for the response bean.
        ret.setGadgets(DatabaseAccess.getInstance().getUserDashboardGadgetsList(userId).stream().mapToInt(i -> i)
                .toArray());
        response.setResponseObj(ret);
        return writeJavaObjToResponse(resp, response);
    }

    private String getLocale(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        JobContext context = getJobContext(req);
        // The session's anticsrfid attribute is copied into a response header of the same name,
        // and only when a session exists.
        String anticsrfidField = "anticsrfid";
        if (context.session != null) {
            resp.setHeader(anticsrfidField, (String) context.session.getAttribute(anticsrfidField));
        }
        JobResponse response = new JobResponse();
        // Only the language part of the locale is returned; under the servlet API, getLocale falls
        // back to the server's default locale when the request has no Accept-Language header.
        response.setResponseObj(req.getLocale().getLanguage());
        return writeJavaObjToResponse(resp, response);
    }

    private String doSetUserPassword(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException,
            IOException {
        SetUserPasswordRequestData reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (SetUserPasswordRequestData) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        // The change applies only to the caller's own user id, taken from the job context.
        UserMgmtHandler.setUserPassword(context.userId, reqData.getOldPwd(), reqData.getNewPwd());
        // The log line records the user and the action but neither password, and it is written
        // only after setUserPassword returns without throwing.
        ActionLogger.info("username=" + context.user + ",action=change password for current user,userId="
                + context.userId);

        return writeJavaObjToResponse(resp, new JobResponse());
    }

    @Override
    protected void checkAuth(JobContext context) throws ConsoleAuthCheckException {
        // This match ignores case, while doJob matches exactly.
        if (context.op.equalsIgnoreCase("setConfiguration")) {
            ConfigurationData data = null;
            if (context.jobRequest != null) {
                data = (ConfigurationData) context.jobRequest.getRequestObj();
            }
            // Null data passes this check; setConfiguration then answers it with an error
            // response.
            if (data != null && !data.isCurrentUser()) {
                throw new ConsoleAuthCheckException(ConsoleResource.getMessage("insufficient_privilege"),
                        ConsoleErrorCode.ERR_INSUFFICIENT_PRIVILEGE);
            }
        }
        // The base authorization check still runs after this op-specific check.
        super.checkAuth(context);
    }

    @Override
    protected Class<? extends BaseBean> getRequestObjClass(String op) {
        if (OP_SET_USER_PASSWORD.equals(op)) {
            return SetUserPasswordRequestData.class;
        } else if ("getConfiguration".equals(op)) {
            return ConfigurationData.class;
        } else if ("getConfigurations".equals(op)) {
            return ConfigurationDatas.class;
        } else if ("setConfiguration".equals(op)) {
            return ConfigurationData.class;
        } else if ("getLocale".equals(op)) {
            return LocaleRequest.class;
        }
        // Ops that read no request body, such as getUserDashboardGadgetsConf, map to null.
        return null;
    }

    private String getConfiguration(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException,
            IOException {
        ConfigurationData data = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            data = (ConfigurationData) context.jobRequest.getRequestObj();
        }
        if (data == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }
        // User id 0 selects the value not tied to a user; for example, a request for a name with
        // currentUser false reads getConfiguration(0, name).
        String conf = DatabaseAccess.getInstance().getConfiguration(
                data.isCurrentUser() ? context.userId : 0, data.getName());
        // The reply echoes the requested name and currentUser flag together with the stored value,
        // which may be null if nothing is stored.
        ConfigurationData ret = new ConfigurationData();
        ret.setName(data.getName());
        ret.setValue(conf);
        ret.setCurrentUser(data.isCurrentUser());

        JobResponse response = new JobResponse();
        response.setResponseObj(ret);

        return writeJavaObjToResponse(resp, response);
    }

    private String getConfigurations(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException,
            IOException {
        ConfigurationDatas data = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            data = (ConfigurationDatas) context.jobRequest.getRequestObj();
        }
        if (data == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }
        // As in getConfiguration, 0 is used when the data is not flagged for the current user, but
        // here the user id comes from UserMgmtHandler instead of the job context.
        int user_id = data.isCurrentUser() ? UserMgmtHandler.getCurrentUserId(req) : 0;
        JobResponse response = new JobResponse();
        // All requested entries are looked up in a single call, and the result is wrapped with the
        // same currentUser flag as the request.
        response.setResponseObj(new ConfigurationDatas(DatabaseAccess.getInstance().getConfiguration(user_id,
                data.getDatas()), data.isCurrentUser()));
        return writeJavaObjToResponse(resp, response);
    }
}
