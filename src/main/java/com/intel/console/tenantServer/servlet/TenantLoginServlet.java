/*
 * Handles tenant session operations: logout, current user info, listing the user's login sessions
 * and extending the session, dispatched by op name in doJob. checkAuth lets logout skip the role
 * check, so a caller with a missing or unaccepted role can still end its session, while every
 * other op keeps the TenantBaseServlet check. No op reads a request bean, so getRequestObjClass
 * returns null. The handlers work from the HTTP request, the session and the job context, and each
 * writes a JobResponse.
 */
package com.intel.console.tenantServer.servlet;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.exception.ConsoleAuthCheckException;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.global.JobContext;
import com.intel.console.server.login.LoginActionLogger;
import com.intel.console.server.login.UserMgmtHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.NotImplementedException;

/**
 * Tenant servlet for log out, current user info and login sessions.
 *
 */
public class TenantLoginServlet extends TenantBaseServlet {
    private static final String OP_LOGOUT = "logout";
    private static final String OP_USER = "getCurrentUserInfo";
    private static final String OP_GET_USER_LOGIN_SESSIONS = "getUserLoginSessions";
    private static final String OP_EXTEND_SESSION = "extendSession";

    private static final long serialVersionUID = 2518901789613611028L;

    /**
     * Only logout skips the role check. Every other op, including an unknown one, goes through
     * super.checkAuth.
     */
    @Override
    protected void checkAuth(JobContext context) throws ConsoleAuthCheckException {
        if (OP_LOGOUT.equals(context.op)) {
            return;
        } else {
            super.checkAuth(context);
        }
    }

    @Override
    protected String doJob(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException,
            ConsoleException {
        JobContext context = this.getJobContext(req);
        if (OP_LOGOUT.equals(context.op)) {
            return doLogout(req, resp);
        } else if (OP_USER.equals(context.op)) {
            return getCurrentUserInfo(req, resp);
        } else if (OP_GET_USER_LOGIN_SESSIONS.equals(context.op)) {
            return getUserLoginSessions(req, resp);
        } else if (OP_EXTEND_SESSION.equals(context.op)) {
            return extendSession(req, resp);
        }
        throw new NotImplementedException(context.op);
    }

    /**
     * getSession(false) returns null instead of creating a session when none exists, and that
     * value is passed as is to UserMgmtHandler.extendSession. The response carries no payload.
     */
    private String extendSession(HttpServletRequest req, HttpServletResponse resp) {
        UserMgmtHandler.extendSession(req.getSession(false));
        JobResponse response = new JobResponse();
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * The role is read and the logout is logged before UserMgmtHandler.logout runs, so the log
     * entry records the user, role and address while the user is still logged in.
     */
    private String doLogout(HttpServletRequest req, HttpServletResponse resp) throws UnsupportedEncodingException,
            ConsoleException {
        JobContext context = this.getJobContext(req);
        String role = UserMgmtHandler.getCurrentUserRole(req);

        // getRemoteAddr gives the address of the immediate peer, which is a proxy's address when
        // one sits in front of the server.
        String srcIpAddress = req.getRemoteAddr();

        // null is passed as the second argument of logLogout.
        LoginActionLogger.logLogout(context.user, null, role, srcIpAddress);

        UserMgmtHandler.logout(req, false);

        JobResponse response = new JobResponse();
        return writeJavaObjToResponse(resp, response);
    }

    private String getCurrentUserInfo(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException,
            IOException {
        JobResponse response = new JobResponse();
        response.setResponseObj(UserMgmtHandler.getCurrentUserInfo(req));
        return writeJavaObjToResponse(resp, response);
    }

    @Override
    protected Class<? extends BaseBean> getRequestObjClass(String op) {
        return null;
    }

    private String getUserLoginSessions(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException,
            IOException {
        JobContext context = this.getJobContext(req);
        JobResponse response = new JobResponse();
        // Both the job context's session and its userId are passed to look up the login sessions
        // listed for this user.
        response.setResponseObj(UserMgmtHandler.getUserLoginSessions(context.session, context.userId));
        return writeJavaObjToResponse(resp, response);
    }
}
