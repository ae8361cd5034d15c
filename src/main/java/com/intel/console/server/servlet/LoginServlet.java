/*
 * Handles login, logout and session requests, which doJob dispatches by operation name. Login,
 * logout and getLatestLoginInfo bypass the inherited auth check, and only login bypasses the CSRF
 * check. Only login declares a request body type, LoginRequest. doLogin reads that body from the
 * job context, normalises the user name, passes it to UserMgmtHandler, and answers with the role
 * and the session's anticsrfid value. The other operations delegate to UserMgmtHandler and wrap
 * its result in a JobResponse.
 */
package com.intel.console.server.servlet;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.login.LoginInfo;
import com.intel.console.server.bean.login.LoginRequest;
import com.intel.console.server.bean.setting.UserInfo;
import com.intel.console.server.exception.ConsoleAuthCheckException;
import com.intel.console.server.exception.ConsoleCSRFCheckException;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.global.JobContext;
import com.intel.console.server.infrastructure.security.NameStyleFilter;
import com.intel.console.server.login.LoginActionLogger;
import com.intel.console.server.login.UserMgmtHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The LoginServlet is the entry for login and session operations. Login, logout and the latest
 * login info are served without an auth check.
 * 
 */
public class LoginServlet extends BaseServlet {

    private static final String OP_LOGIN = "login";
    private static final String OP_LOGOUT = "logout";
    private static final String OP_USER = "getCurrentUserInfo";
    private static final String OP_LATEST_LOGIN = "getLatestLoginInfo";
    private static final String OP_GET_USER_LOGIN_SESSIONS = "getUserLoginSessions";
    private static final String OP_EXTEND_SESSION = "extendSession";

    /**
     * System generated serial version UID for Serializable class
     */
    private static final long serialVersionUID = 2518901789613611028L;

    @Override
    protected void checkAuth(JobContext context) throws ConsoleAuthCheckException {
        // These three ops run without a logged-in user; every other op goes through the base auth
        // check.
        if (OP_LOGIN.equals(context.op) || OP_LOGOUT.equals(context.op) || OP_LATEST_LOGIN.equals(context.op)) {
            // ignore auth check
            return;
        }
        super.checkAuth(context);
    }

    @Override
    protected String doJob(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException,
            ConsoleException {
        JobContext context = getJobContext(req);

        // resolve operation by name
        String result = null;
        // An op that matches no constant leaves result null, and doJob returns that.
        if (OP_LOGIN.equals(context.op)) {
            result = doLogin(req, resp);
        } else if (OP_LOGOUT.equals(context.op)) {
            result = doLogout(req, resp);
        } else if (OP_USER.equals(context.op)) {
            result = getCurrentUserInfo(req, resp);
        } else if (OP_LATEST_LOGIN.equals(context.op)) {
            result = getLatestLoginInfo(req, resp);
        } else if (OP_GET_USER_LOGIN_SESSIONS.equals(context.op)) {
            result = getUserLoginSessions(req, resp);
        } else if (OP_EXTEND_SESSION.equals(context.op)) {
            result = extendSession(req, resp);
        }

        return result;
    }

    private String extendSession(HttpServletRequest req, HttpServletResponse resp) {
        // With false, getSession passes the existing session, or null when there is none, and
        // never creates a new one.
        UserMgmtHandler.extendSession(req.getSession(false));
        JobResponse response = new JobResponse();
        return writeJavaObjToResponse(resp, response);
    }

    private String doLogout(HttpServletRequest req, HttpServletResponse resp) throws UnsupportedEncodingException,
            ConsoleException {
        JobContext context = getJobContext(req);
        // The role and client address are read, and the logout entry is written, before
        // UserMgmtHandler.logout is called; the domain argument of the log call is null.
        String role = UserMgmtHandler.getCurrentUserRole(req);
        String srcIpAddress = req.getRemoteAddr();
        LoginActionLogger.logLogout(context.user, null, role, srcIpAddress);

        UserMgmtHandler.logout(req, false);

        JobResponse response = new JobResponse();
        return writeJavaObjToResponse(resp, response);
    }

    private String doLogin(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        LoginRequest reqData = null;
        JobContext context = getJobContext(req);
        // The body object is cast to LoginRequest because getRequestObjClass names that class for
        // the login op.
        if (context.jobRequest != null) {
            reqData = (LoginRequest) context.jobRequest.getRequestObj();
        }
        // Covers both a missing job request and a missing body object; the reply carries error
        // code 0 and no login is attempted.
        if (reqData == null) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }
        String userName = reqData.getName();
        // The name is split only when it has a backslash after its first character and the request
        // type is 1 or 2. For example, lab\admin with type 1 gives domain lab and user admin, each
        // filtered on its own and joined again with one backslash. The same name with any other
        // type, or \admin with a leading backslash, is filtered as a whole.
        int slashIndex = userName.indexOf("\\");
        if (slashIndex > 0 && (reqData.getType() == 2 || reqData.getType() == 1)) {
            String domain = userName.substring(0, slashIndex);
            String user = userName.substring(slashIndex + 1);

            domain = NameStyleFilter.filter(domain);
            user = NameStyleFilter.filter(user);
            userName = domain + "\\" + user;
        } else {
            userName = NameStyleFilter.filter(userName);
        }
        // The filtered name replaces the original on the request object, so the login call and the
        // failure log both use it.
        reqData.setName(userName);

        String srcIpAddress = req.getRemoteAddr();
        try {
            UserMgmtHandler.login(req, reqData.getType(), reqData.getName(), reqData.getPassword(), reqData.getDomain(), false);
        } catch (Exception e) {
            LoginActionLogger.logLoginFail(reqData.getName(), reqData.getDomain(), srcIpAddress);
            throw e;
        }

        JobResponse response = new JobResponse();
        LoginInfo loginInfo = new LoginInfo();
        // User info is read after login, and the success log takes its name and domain from it
        // rather than from the request.
        UserInfo userInfo = UserMgmtHandler.getCurrentUserInfo(req);
        String role = userInfo.getRole();
        loginInfo.setRole(role);
        // Sends the client the value the session holds under anticsrfid once login has completed.
        loginInfo.setSessionId((String) req.getSession().getAttribute("anticsrfid"));
        // store the login time sent by the client
        req.getSession().setAttribute("com.intel.dcm.login_time", reqData.getLoginTime());
        LoginActionLogger.logLoginSuccess(userInfo.getName(), userInfo.getDomain(), role, srcIpAddress);
        response.setResponseObj(loginInfo);

        return writeJavaObjToResponse(resp, response);
    }

    private String getCurrentUserInfo(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException,
            IOException {
        JobResponse response = new JobResponse();
        response.setResponseObj(UserMgmtHandler.getCurrentUserInfo(req));

        return writeJavaObjToResponse(resp, response);
    }

    private String getLatestLoginInfo(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException,
            IOException {
        JobResponse response = new JobResponse();
        response.setResponseObj(UserMgmtHandler.getLatestLoginInfo());

        return writeJavaObjToResponse(resp, response);
    }

    private String getUserLoginSessions(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException,
            IOException {
        JobContext context = getJobContext(req);

        JobResponse response = new JobResponse();
        response.setResponseObj(UserMgmtHandler.getUserLoginSessions(context.session, context.userId));

        return writeJavaObjToResponse(resp, response);
    }

    @Override
    protected Class<? extends BaseBean> getRequestObjClass(String op) {
        // Only login has a typed request body; every other op gets null.
        if (OP_LOGIN.equals(op)) {
            return LoginRequest.class;
        }

        return null;
    }

    @Override
    protected void checkCSRF(JobContext context) throws ConsoleCSRFCheckException {
        // Login skips the CSRF check; logout and every other op still go through it.
        if (OP_LOGIN.equals(context.op)) {
            return;
        }

        super.checkCSRF(context);
    }

}
