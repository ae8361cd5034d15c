/*
 * Manages console user accounts and web logins. It reads and writes user rows in T_User, salts and
 * hashes console passwords, and authenticates in one of four ways: through the local JAAS module,
 * through Active Directory (a Kerberos password check followed by a directory lookup), through
 * LDAP, or by an OAuth subject id. A successful login puts a JAAS Subject holding a
 * DcmUserPrincipal and a DcmRolePrincipal into the HTTP session under
 * "javax.security.auth.subject", adds an anti-CSRF token, and registers the session in a shared
 * per-user list that caps concurrent sessions. The static accessors read those principals back
 * from a request's session to answer who the caller is and which role they hold. Shared static
 * state covers the in-memory failed-login map used for lockouts, the idle timeout, the tenant
 * device flag, and a lock around user creation and update; until init runs, the timeout and flag
 * keep their defaults of 30 minutes and false.
 */
package com.intel.console.server.login;

import com.intel.console.server.bean.IdRequest;
import com.intel.console.server.bean.PropertyBean;
import com.intel.console.server.bean.login.UserLoginSession;
import com.intel.console.server.bean.setting.UserInfo;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.database.ConnectionProvider;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleAuthCheckException;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleLoginException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.infrastructure.security.AntiCSRFIdGenerator;
import com.intel.console.server.infrastructure.security.SecurityHandler;
import com.intel.console.server.infrastructure.security.SecurityUtility;
import com.intel.console.server.infrastructure.ConsoleErrorCode;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * All members are static and the class holds no instance state, so every caller shares the session
 * list, the failure records and the settings below.
 */
public class UserMgmtHandler {
    /**
     * Name of the JAAS configuration entry for console accounts; loginConsole passes the same text
     * as a literal rather than using this constant.
     */
    private static final String DCM_LOGIN_MODULE_NAME = "DcmLogin";
    /**
     * JAAS entry used by loginAD only for the Kerberos password check; its realm and KDC come from
     * system properties set just before the login.
     */
    private static final String AD_LOGIN_MODULE_NAME = "Krb5Login";
    /**
     * Values stored in the account_type column. Console rows carry a salted password hash, while
     * AD and LDAP rows carry a directory SID or id in the sid column; group rows let members log
     * in through their group ids.
     */
    public static final int ACCOUNT_TYPE_CONSOLE = 0;
    public static final int ACCOUNT_TYPE_AD_USER = 1;
    public static final int ACCOUNT_TYPE_AD_GROUP = 2;
    public static final int ACCOUNT_TYPE_LDAP_USER = 3;
    public static final int ACCOUNT_TYPE_LDAP_GROUP = 4;
    /**
     * source_type value for accounts created by loginWithOAuth; such rows are looked up by
     * source_sub, not by name.
     */
    public static final int SOURCE_TYPE_OAUTH = 1;
    private static final String OAUTH_USER_DESC = "SSO user";
    /**
     * Fallbacks used when MAX_LOGIN_FAILURE_COUNT or MAX_LOCK_TIME is missing, negative or
     * unreadable: five failures, then a 300-second lock.
     */
    private static final int DEFAULT_MAX_FAILURE_COUNT = 5;
    private static final int DEFAULT_LOCK_TIME = 300;
    /**
     * Configuration key, stored in scope 0, holding the login type of the most recent
     * session-based login.
     */
    private static final String LATEST_LOGIN_TYPE = "latestLoginAccountType";
    public static final String WEB_SESSION_TIMEOUT_MINUTES_CONF_KEY = "web_session_timeout_minutes";
    private static final String SESSION_ALIVE_TIMESTAMP_KEY = "DcmSessionAliveTs";
    /**
     * Idle limit in milliseconds checked by isSessionTimeout; the default 1,800,000 is 30 minutes,
     * and zero turns the check off.
     */
    private static int sessionTimeoutMills = 1800000;
    public static final String ENABLE_TENANT_DEBICE_MGMT_CONF_KEY = "tenant_device_mgmt";
    /**
     * When true every role may manage devices; when false only the dcm_tenantuser role is denied,
     * as isEnableDeviceMgmt shows.
     */
    private static boolean enableTenantDeviceMgmt = false;

    /**
     * Failure state for one login name: failedCount counts console login failures, and lockTime is
     * set when the count reaches the maximum and stays null before that.
     */
    static class FailedInfo {
        public int failedCount;
        public Date lockTime;
    }

    /**
     * Failure records keyed by the login name as typed. They live only in memory, so a process
     * restart resets every count. Every access synchronizes on the map itself.
     */
    private static HashMap<String, FailedInfo> faildRecords = new HashMap();
    /**
     * Both fields are assigned in the static block at the end of the class. userSessionList tracks
     * live sessions per user and returns the sessions that exceed the per-user cap.
     * addUpdateUserLock makes the duplicate-name check and the write in createUser and updateUser
     * happen without another create or update running in between.
     */
    private static final UserSessionList userSessionList;
    private static final Object addUpdateUserLock;

    /**
     * Accepts 0 to 1440 minutes. The upper bound gives 86,400,000 ms, well inside int range, and 0
     * disables idle timeouts. Values outside the range are logged and leave the current setting
     * unchanged.
     */
    public static void updateWebSessionTimout(int minutes) {
        if(minutes >= 0 && minutes <= 1440) {
            sessionTimeoutMills = minutes * 1000 * 60;
            AppLogger.info("Web session timout set to " + minutes + " minute(s)");
        } else {
            AppLogger.warn("Ignore invalid web session timout value " + minutes);
        }
    }

    public static void updateEnableTenantDeviceMgmt(boolean enable) {
        enableTenantDeviceMgmt = enable;
    }

    /**
     * Reads both settings from configuration scope 0. A stored timeout that is not an integer
     * makes Integer.parseInt throw NumberFormatException out of init. The tenant flag is on only
     * for the exact string "1", and a missing value turns it off.
     */
    public static void init() throws ConsoleInternalException, ConsoleDbException, ConsoleSecurityException {
        String webSessionTimeoutMins = DatabaseAccess.getInstance().getConfiguration(
                0, WEB_SESSION_TIMEOUT_MINUTES_CONF_KEY);
        if(webSessionTimeoutMins != null) {
            updateWebSessionTimout(Integer.parseInt(webSessionTimeoutMins));
        }
        String tenantDeviceMgmtConf = DatabaseAccess.getInstance().getConfiguration(
            0, ENABLE_TENANT_DEBICE_MGMT_CONF_KEY);
        enableTenantDeviceMgmt = "1".equals(tenantDeviceMgmtConf);
    }

    /**
     * Returns the first DcmUserPrincipal of the session's Subject. It returns null when the
     * requested session id is not valid, or when there is no session, no Subject or no such
     * principal. getSession(false) means this lookup never creates a session.
     */
    public static DcmUserPrincipal getAuthedDcmUserPrincipal(HttpServletRequest req) {
        if (!req.isRequestedSessionIdValid()) {
            return null;
        }

        HttpSession session = req.getSession(false);
        if (session == null) {
            return null;
        }

        Subject subject = (Subject) session.getAttribute("javax.security.auth.subject");
        if (subject == null) {
            return null;
        }

        Set<DcmUserPrincipal> userSet = subject.getPrincipals(DcmUserPrincipal.class);
        if (userSet.isEmpty()) {
            return null;
        }

        DcmUserPrincipal userPrincipal = userSet.iterator().next();
        // For ids of zero or less, the name is reloaded from T_User and written into the
        // principal. The principal lives in the session, so the new name persists for later
        // requests. A database error keeps the name already stored.
        try {
            if(userPrincipal.getId() <= 0) {
                UserInfo userInfo = UserMgmtHandler.getUserInfo(userPrincipal.getId());
                if(userInfo != null) {
                    String userName = userInfo.getName();
                    userPrincipal.setName(userName);
                }
            }
        } catch (ConsoleDbException e) {
            //ignore
        }

        return userPrincipal;
    }

    /**
     * Same lookup as getAuthedDcmUserPrincipal, minus the isRequestedSessionIdValid check, so it
     * still answers when the requested id is not valid but a current session exists.
     */
    public static DcmUserPrincipal getDcmUserPrincipal(HttpServletRequest req) {
        HttpSession session = req.getSession(false);
        if (session == null) {
            return null;
        }

        Subject subject = (Subject) session.getAttribute("javax.security.auth.subject");
        if (subject == null) {
            return null;
        }

        Set<DcmUserPrincipal> userSet = subject.getPrincipals(DcmUserPrincipal.class);
        if (userSet.isEmpty()) {
            return null;
        }

        DcmUserPrincipal userPrincipal = userSet.iterator().next();
        try {
            if(userPrincipal.getId() <= 0 ) {
                UserInfo userInfo = UserMgmtHandler.getUserInfo(userPrincipal.getId());
                if(userInfo != null) {
                    String userName = userInfo.getName();
                    userPrincipal.setName(userName);
                }
            }
        } catch (ConsoleDbException e) {
            //ignore
        }

        return userPrincipal;
    }

    /**
     * Only the first DcmRolePrincipal in the Subject is consulted. Role dcm_admin or dcm_poweruser
     * yields true, and any missing piece yields false.
     */
    public static boolean isAdminOrPowerUser(HttpServletRequest req) {
        if (!req.isRequestedSessionIdValid()) {
            return false;
        }

        HttpSession session = req.getSession(false);
        if (session == null) {
            return false;
        }

        Subject subject = (Subject) session.getAttribute("javax.security.auth.subject");
        if (subject == null) {
            return false;
        }

        Set<DcmRolePrincipal> roleSet = subject.getPrincipals(DcmRolePrincipal.class);
        if (!roleSet.isEmpty()) {
            String role = roleSet.iterator().next().getName();
            return "dcm_admin".equals(role) || "dcm_poweruser".equals(role);
        }

        return false;
    }

    /**
     * True only when the first role principal is dcm_tenantuser; follows the same session checks
     * as isAdminOrPowerUser.
     */
    public static boolean isTenantUser(HttpServletRequest req) {
        if (!req.isRequestedSessionIdValid()) {
            return false;
        }

        HttpSession session = req.getSession(false);
        if (session == null) {
            return false;
        }

        Subject subject = (Subject) session.getAttribute("javax.security.auth.subject");
        if (subject == null) {
            return false;
        }

        Set<DcmRolePrincipal> roleSet = subject.getPrincipals(DcmRolePrincipal.class);
        if (!roleSet.isEmpty()) {
            String role = roleSet.iterator().next().getName();
            return "dcm_tenantuser".equals(role);
        }

        return false;
    }


    /**
     * True only when the first user principal's account type is ACCOUNT_TYPE_CONSOLE. AD, LDAP and
     * group logins answer false.
     */
    public static boolean isConsoleUser(HttpServletRequest req) {
        if (!req.isRequestedSessionIdValid()) {
            return false;
        }

        HttpSession session = req.getSession(false);
        if (session == null) {
            return false;
        }

        Subject subject = (Subject) session.getAttribute("javax.security.auth.subject");
        if (subject == null) {
            return false;
        }

        Set<DcmUserPrincipal> userSet = subject.getPrincipals(DcmUserPrincipal.class);
        if (!userSet.isEmpty()) {
            int accountType = userSet.iterator().next().getAccountType();
            return accountType == ACCOUNT_TYPE_CONSOLE;
        }

        return false;
    }

    /**
     * Returns -1 when no authenticated user is found; callers must not mistake it for a row id.
     */
    public static int getCurrentUserId(HttpServletRequest req) {
        DcmUserPrincipal userPrincipal = getAuthedDcmUserPrincipal(req);
        if (userPrincipal != null) {
            return userPrincipal.getId();
        }
        return -1;
    }

    /**
     * Returns an empty string rather than null when no authenticated user is found.
     */
    public static String getCurrentUserName(HttpServletRequest req) {
        DcmUserPrincipal userPrincipal = getAuthedDcmUserPrincipal(req);
        if (userPrincipal != null) {
            return userPrincipal.getName();
        }
        return "";
    }

    /**
     * Returns the OAuth subject id kept in the principal, or an empty string when no authenticated
     * user is found.
     */
    public static String getCurrentUserSourceSub(HttpServletRequest req) {
        DcmUserPrincipal userPrincipal = getAuthedDcmUserPrincipal(req);
        if (userPrincipal != null) {
            return userPrincipal.getSourceSub();
        }
        return "";
    }

    /**
     * Reads the first role principal from the current session without the requested-id validity
     * check; returns an empty string when any piece is missing.
     */
    public static String getCurrentUserRole(HttpServletRequest req) {
        HttpSession session = req.getSession(false);
        if (session == null) {
            return "";
        }

        Subject subject = (Subject) session.getAttribute("javax.security.auth.subject");
        if (subject == null) {
            return "";
        }
        Set<DcmRolePrincipal> roleSet = subject.getPrincipals(DcmRolePrincipal.class);
        if (!roleSet.isEmpty()) {
            String role = roleSet.iterator().next().getName();
            return role;
        }
        return "";
    }

    /**
     * Builds a fresh UserInfo from the session principal and role, then reads the T_User row to
     * fill in type and account type. If that read fails, the error is printed and both keep
     * UserInfo's defaults. Returns null when the session holds no user principal.
     */
    public static UserInfo getCurrentUserInfo(HttpServletRequest req) {
        DcmUserPrincipal userPrincipal = getDcmUserPrincipal(req);
        if (userPrincipal != null) {
            UserInfo userInfo = new UserInfo();
            userInfo.setId(userPrincipal.getId());
            userInfo.setName(userPrincipal.getName());
            userInfo.setRole(getCurrentUserRole(req));
            userInfo.setEnableDeviceMgmt(isEnableDeviceMgmt(userInfo.getRole()));

            try {
                UserInfo[] ui = getUsers(userInfo.getId());
                userInfo.setType(ui[0].getType());
                userInfo.setAccountType(ui[0].getAccountType());
            } catch (ConsoleDbException e) {
                e.printStackTrace();
            }

            return userInfo;
        }
        return null;
    }

    /**
     * Returns the login type saved by the last session-based login, or 0 when none is stored. A
     * stored value that is not numeric throws NumberFormatException.
     */
    public static int getLatestLoginInfo() throws ConsoleInternalException, ConsoleDbException, ConsoleSecurityException {
        String latestLoginType = DatabaseAccess.getInstance().getConfiguration(
                0, LATEST_LOGIN_TYPE);
        if (latestLoginType != null) {
            return Integer.parseInt(latestLoginType);
        }
        return ACCOUNT_TYPE_CONSOLE;
    }

    /**
     * Stores the login type as decimal text under the shared key in scope 0, overwriting the
     * previous value.
     */
    public static void setLatestLoginInfo(int accountType) throws ConsoleInternalException, ConsoleDbException, ConsoleSecurityException {
        DatabaseAccess.getInstance().setConfiguration(0, LATEST_LOGIN_TYPE,
                String.valueOf(accountType));
    }

    /**
     * Returns the row with this id, or null when none exists.
     */
    public static UserInfo getUserInfo(int userId) throws ConsoleDbException {
        UserInfo[] userInfos = getUsers(userId);
        if (userInfos != null && userInfos.length > 0) {
            return userInfos[0];
        }
        return null;
    }

    /**
     * Passes -1, the sentinel for every user, so the result holds all rows ordered by id.
     */
    public static UserInfo[] getUsers() throws ConsoleDbException {
        return getUsers(-1);
    }

    /**
     * Maps each row to a UserInfo. The name is trimmed, a null description becomes an empty
     * string, and the role is the localized label from getRoleName. An id of -1 selects every row;
     * any other id adds a where clause. The connection, statement and result set are closed in
     * finally on every path.
     */
    private static UserInfo[] getUsers(int userId) throws ConsoleDbException {
        List<UserInfo> userList = new LinkedList<UserInfo>();
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;
        try {
            String query = "select \"id\", \"name\", \"description\",\"type\",\"domain\",\"account_type\",\"sid\",\"device_num_limit\",\"source_type\",\"source_sub\" from \"T_User\"";
            if (userId != -1) {
                query +=  " where id=?";
                statement = conn.prepareStatement(query);
                statement.setInt(1, userId);
            } else {
                query +=  " order by id";
                statement = conn.prepareStatement(query);
            }

            res = statement.executeQuery();
            while (res.next()) {
                UserInfo userInfo = new UserInfo();
                userInfo.setId(res.getInt("id"));
                userInfo.setName(res.getString("name").trim());
                String desc = res.getString("description");
                if (desc != null) {
                    userInfo.setDesc(desc.trim());
                } else {
                    userInfo.setDesc("");
                }
                int type = res.getInt("type");
                userInfo.setType(type);
                userInfo.setRole(getRoleName(type));
                userInfo.setDomain(res.getString("domain"));
                userInfo.setAccountType(res.getInt("account_type"));
                userInfo.setSid(res.getString("sid"));
                userInfo.setDeviceNumberLimit(res.getInt("device_num_limit"));
                userInfo.setSourceType(res.getInt("source_type"));
                userInfo.setSourceSub(res.getString("source_sub"));
                userList.add(userInfo);
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to get users");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, ConsoleErrorCode.ERR_DB_ERROR_CREATE_USER);
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }
        return userList.toArray(new UserInfo[userList.size()]);
    }

    /**
     * Finds the first row whose source_sub equals the given subject and whose source_type is
     * SOURCE_TYPE_OAUTH; returns null when there is none. The two source fields are set from the
     * arguments rather than read back from the row.
     */
    public static UserInfo getOAuthUser(String name) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;
        try {
            String query = "select * from \"T_User\" where source_sub=? and source_type=?";
            statement = conn.prepareStatement(query);
            int index = 1;
            statement.setString(index++, name);
            statement.setInt(index++, SOURCE_TYPE_OAUTH);
            res = statement.executeQuery();
            if (res.next()) {
                UserInfo userInfo = new UserInfo();
                userInfo.setId(res.getInt("id"));
                userInfo.setName(res.getString("name").trim());
                String desc = res.getString("description");
                if (desc != null) {
                    userInfo.setDesc(desc.trim());
                } else {
                    userInfo.setDesc("");
                }
                int type = res.getInt("type");
                userInfo.setType(type);
                userInfo.setRole(getRoleName(type));
                userInfo.setDomain(res.getString("domain"));
                userInfo.setAccountType(res.getInt("account_type"));
                userInfo.setSid(res.getString("sid"));
                userInfo.setDeviceNumberLimit(res.getInt("device_num_limit"));
                userInfo.setSourceType(SOURCE_TYPE_OAUTH);
                userInfo.setSourceSub(name);
                return userInfo;
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to get users");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, ConsoleErrorCode.ERR_DB_ERROR_CREATE_USER);
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }
        return null;
    }

    /**
     * Maps the stored type to a localized role label: 0 and 1 give the admin label, 3 the power
     * user label, 4 the tenant user label, and 2 or any unknown value the guest label.
     */
    private static String getRoleName(int type) {
        switch (type) {
            case 0:
                // fall through intentional.
            case 1:
                return ConsoleResource.getMessage("user_role_admin");
            case 3:
                return ConsoleResource.getMessage("user_role_poweruser");
            case 4:
                return ConsoleResource.getMessage("user_role_tenantuser");
            case 2:
            default:
                return ConsoleResource.getMessage("user_role_guest");
        }
    }

    /**
     * Requires an exact match on both sid and domain. Only identity and role columns are read, so
     * device limit and source fields keep their defaults.
     */
    private static UserInfo[] getUsersBySidAndDomain(String sid, String domain) throws ConsoleDbException {
        List<UserInfo> userList = new LinkedList<UserInfo>();
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;
        try {
            String query = "select \"id\", \"name\", \"description\",\"type\",\"domain\",\"account_type\",\"sid\" from \"T_User\" where sid=? and domain=?";
            statement = conn.prepareStatement(query);
            int paramIndex = 1;
            statement.setString(paramIndex++, sid);
            statement.setString(paramIndex++, domain);
            res = statement.executeQuery();
            while (res.next()) {
                UserInfo userInfo = new UserInfo();
                userInfo.setId(res.getInt("id"));
                userInfo.setName(res.getString("name").trim());
                String desc = res.getString("description");
                if (desc != null) {
                    userInfo.setDesc(desc.trim());
                } else {
                    userInfo.setDesc("");
                }
                int type = res.getInt("type");
                userInfo.setType(type);
                userInfo.setRole(getRoleName(type));
                userInfo.setDomain(res.getString("domain"));
                userInfo.setAccountType(res.getInt("account_type"));
                userInfo.setSid(res.getString("sid"));
                userList.add(userInfo);
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to get users");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, ConsoleErrorCode.ERR_CFG_ILLEGAL_VALUE);
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }
        return userList.toArray(new UserInfo[userList.size()]);
    }

    /**
     * Matches sid in any domain. loginLDAP uses this lookup because LDAP rows are matched by
     * directory id alone.
     */
    private static UserInfo[] getUsersBySid(String sid) throws ConsoleDbException {
        List<UserInfo> userList = new LinkedList<UserInfo>();
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;
        try {
            String query = "select \"id\", \"name\", \"description\",\"type\",\"domain\",\"account_type\",\"sid\" from \"T_User\" where sid=?";
            statement = conn.prepareStatement(query);
            int paramIndex = 1;
            statement.setString(paramIndex++, sid);
            res = statement.executeQuery();
            while (res.next()) {
                UserInfo userInfo = new UserInfo();
                userInfo.setId(res.getInt("id"));
                userInfo.setName(res.getString("name").trim());
                String desc = res.getString("description");
                if (desc != null) {
                    userInfo.setDesc(desc.trim());
                } else {
                    userInfo.setDesc("");
                }
                int type = res.getInt("type");
                userInfo.setType(type);
                userInfo.setRole(getRoleName(type));
                userInfo.setDomain(res.getString("domain"));
                userInfo.setAccountType(res.getInt("account_type"));
                userInfo.setSid(res.getString("sid"));
                userList.add(userInfo);
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to get users");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, ConsoleErrorCode.ERR_CFG_ILLEGAL_VALUE);
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }
        return userList.toArray(new UserInfo[userList.size()]);
    }

    /**
     * Returns null, not an empty array, for a null or empty group list; createUserPrincipal treats
     * both the same way.
     */
    private static UserInfo[] getUsers(String[] groups, String domain) throws ConsoleDbException {
        if (groups == null || groups.length == 0) {
            return null;
        }

        List<UserInfo> userList = new LinkedList<UserInfo>();
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;
        try {
            // Builds one placeholder per group: three ids give "(?,?,?)", and a non-blank domain
            // turns that into "(?,?,?) and domain=?". The domain is bound last, after the group
            // ids, to match that placeholder order.
            String condition = "";
            for(int i=0; i< groups.length; i++) {
                if(condition.isEmpty()) {
                    condition +="(";
                } else {
                    condition +=",";
                }
                condition += "?";
            }
            condition +=")";
            if(domain != null && !domain.isBlank()) {
                condition += " and domain=?";
            }
            String query = "select \"id\", \"name\", \"description\",\"type\",\"domain\",\"account_type\",\"sid\" from \"T_User\" where sid in " + condition;
            statement = conn.prepareStatement(query);
            int parameterIndex = 1;
            for (String groupSid : groups) {
                statement.setString(parameterIndex++, groupSid);
            }
            if(domain != null && !domain.isBlank()) {
                statement.setString(parameterIndex++, domain);
            }

            res = statement.executeQuery();
            while (res.next()) {
                UserInfo userInfo = new UserInfo();
                userInfo.setId(res.getInt("id"));
                userInfo.setName(res.getString("name").trim());
                String desc = res.getString("description");
                if (desc != null) {
                    userInfo.setDesc(desc.trim());
                } else {
                    userInfo.setDesc("");
                }
                int type = res.getInt("type");
                userInfo.setType(type);
                userInfo.setRole(getRoleName(type));
                userInfo.setDomain(res.getString("domain"));
                userInfo.setAccountType(res.getInt("account_type"));
                userInfo.setSid(res.getString("sid"));
                userList.add(userInfo);
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to get users");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, ConsoleErrorCode.ERR_DB_ERROR_CREATE_USER);
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }
        return userList.toArray(new UserInfo[userList.size()]);
    }

    /**
     * Returns the first row with this exact name and account type, or null. When currentUserId is
     * given, that row is excluded, so an update can look for clashes without matching itself.
     * accountType is unboxed for setInt and must not be null.
     */
    public static UserInfo getUserByName(String name, Integer accountType, Integer currentUserId) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;
        UserInfo userInfo = null;
        try {
            String query = "select \"id\", \"name\", \"description\",\"type\",\"domain\",\"account_type\",\"sid\" from \"T_User\" where ";
            if (currentUserId == null) {
                query += "name=? and account_type=?";
            } else {
                query += "name=? and account_type=? and id!=?";
            }
            statement = conn.prepareStatement(query);
            statement.setString(1, name);
            statement.setInt(2, accountType);
            if (currentUserId != null) {
                statement.setInt(3, currentUserId);
            }

            res = statement.executeQuery();
            if (res.next()) {
                userInfo = new UserInfo();
                userInfo.setId(res.getInt("id"));
                userInfo.setName(res.getString("name").trim());
                String desc = res.getString("description");
                if (desc != null) {
                    userInfo.setDesc(desc.trim());
                } else {
                    userInfo.setDesc("");
                }
                int type = res.getInt("type");
                userInfo.setType(type);
                userInfo.setRole(getRoleName(type));
                userInfo.setDomain(res.getString("domain"));
                userInfo.setAccountType(res.getInt("account_type"));
                userInfo.setSid(res.getString("sid"));
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to get users");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, ConsoleErrorCode.ERR_DB_ERROR_CREATE_USER);
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }
        return userInfo;
    }

    /**
     * All validation runs before any database work. It requires: a non-blank name; a type from 1
     * to 4, so type 0 cannot be created here; a password for console accounts; a name made only of
     * letters, digits, #, _, ., -, @ and space; no domain on a console account; no tenant-user
     * type on an LDAP group; and a name that passes LDAPHelper's check for LDAP rows.
     */
    public static void createUser(UserInfo data) throws ConsoleIllegalArgumentException, ConsoleDbException,
            ConsoleInternalException, ConsoleSecurityException {
        if (data.getName() == null || data.getName().trim().length() == 0) {
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("ERR_USER_EMPTY_NAME"),
                    ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                    ConsoleErrorCode.ERR_USER_EMPTY_NAME);
        }
        if (data.getType() != 1 && data.getType() != 2 &&
                data.getType() != 3 && data.getType() != 4) {
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("ERR_USER_INVALID_TYPE"),
                    ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                    ConsoleErrorCode.ERR_USER_INVALID_TYPE);
        }
        if (data.getAccountType() == ACCOUNT_TYPE_CONSOLE) {
            if (data.getPwd() == null || data.getPwd().length() == 0) {
                throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("ERR_USER_EMPTY_PWD"),
                        ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                        ConsoleErrorCode.ERR_USER_EMPTY_PWD);
            }
        }
        if (data.getName().matches(".*[^a-zA-Z0-9#_.\\-@ ].*")) {
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("ERR_USER_INVALID_NAME"),
                    ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                    ConsoleErrorCode.ERR_USER_INVALID_NAME);
        } else if (data.getAccountType() == ACCOUNT_TYPE_CONSOLE && data.getDomain() != null) {
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("ERR_USER_INVALID_DOMAIN"),
                    ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                    ConsoleErrorCode.ERR_USER_INVALID_DOMAIN);
        } else if (data.getAccountType() == ACCOUNT_TYPE_LDAP_GROUP && data.getType() == 4) {
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("ERR_USER_GROUP_FOR_TENANTUSER"),
                    ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                    ConsoleErrorCode.ERR_USER_INVALID_ROLE);
        }
        if ((data.getAccountType() == ACCOUNT_TYPE_LDAP_USER || data.getAccountType() == ACCOUNT_TYPE_LDAP_GROUP) &&
                !LDAPHelper.validLDAPString(data.getName())) {
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("ERR_USER_INVALID_NAME"),
                    ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                    ConsoleErrorCode.ERR_USER_INVALID_NAME);
        }

        // Console accounts get a fresh salt, stored encrypted, and the password is hashed twice
        // with it: first by generateSaltHash, then by generatePasswordSaltHash over that result.
        // Other account types keep salt null and store getPwd unchanged. updateUser and the two
        // password setters repeat the same two steps with the decrypted salt, so a change to one
        // step here must be made in each of them.
        String salt = null;
        String saltEntrypt = null;
        String saltedPsw = data.getPwd();
        if (data.getAccountType() == ACCOUNT_TYPE_CONSOLE) {
            salt = SecurityUtility.generateSalt();
            saltEntrypt = SecurityHandler.getInstance().getDatabasePasswordEncrypter().encrypt(salt);
            try {
                saltedPsw = SecurityUtility.generateSaltHash(data.getPwd(), salt);
                saltedPsw = SecurityUtility.generatePasswordSaltHash(saltedPsw, salt);
            } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
                throw new ConsoleSecurityException(e.getMessage(), ConsoleSecurityException.ConsoleSecurityExceptionReason.KEY_INVALID, e, -1);
            }
        }
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;
        boolean result = false;
        // The duplicate check and the insert run in one transaction and under addUpdateUserLock,
        // so two concurrent creations in this process cannot both pass the check for the same name
        // and domain.
        synchronized(addUpdateUserLock) {
            try {
                ConnectionProvider.openTransaction(conn);
                checkDuplicateUser(conn, data.getDomain(), data.getName(), -1);
                String sql = "INSERT INTO \"T_User\"(name, display_name, password, salt," +
                        "type, description, domain, account_type, sid, device_num_limit," +
                        "source_type, source_sub)" +
                        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?," +
                        "?, ?,?);";
                int index = 1;
                statement = conn.prepareStatement(sql);
                statement.setString(index++, data.getName().trim());
                statement.setString(index++, data.getName().trim());
                statement.setString(index++, saltedPsw);
                statement.setString(index++, saltEntrypt);
                statement.setInt(index++, data.getType());
                if (data.getDesc() != null) {
                    statement.setString(index++, data.getDesc());
                } else {
                    statement.setString(index++, "");
                }
                statement.setString(index++, data.getDomain());
                statement.setInt(index++, data.getAccountType());
                statement.setString(index++, data.getSid());
                statement.setInt(index++, data.getDeviceNumberLimit());
                statement.setInt(index++, data.getSourceType());
                statement.setString(index++, data.getSourceSub());
                statement.executeUpdate();
                // The generated id is read back on the same connection before the dashboard rows
                // are added. addUserDefaultConfigurations reads it again the same way, so nothing
                // may insert into T_User on this connection between the two reads.
                data.setId(DatabaseAccess.getInstance().getLatestGeneratedId(conn, "T_User", "id"));
                // Type 4, the tenant user type, gets the tenant dashboard layout; every other type
                // gets the full layout.
                addUserDefaultConfigurations(conn, data.getType() == 4);

                // result becomes true only after every statement has run, and finalizeOperation
                // receives it to close the transaction. The inner finally still closes the
                // connection if finalizing throws.
                result = true;
            } catch (SQLException sqlException) {
                String msg = String.format("Error while trying to create user");
                throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                        sqlException, ConsoleErrorCode.ERR_DB_ERROR_CREATE_USER);
            } finally {
                try {
                    ConnectionProvider.finalizeOperation(conn, result, "create user");
                } finally {
                    ConnectionProvider.close(conn, statement, res);
                }
            }
        }
    }

    /**
     * The where clause excludes type 0 rows, so asking to delete one removes nothing and leaves
     * its configuration and sessions alone. Configuration rows are deleted in the same transaction
     * only when exactly one user row was removed.
     */
    public static void removeUser(IdRequest data) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        boolean result = false;
        int userRemoved = 0;
        try {
            ConnectionProvider.openTransaction(conn);
            String query = "DELETE FROM \"T_User\" WHERE id=? AND type!=0;";
            statement = conn.prepareStatement(query);
            statement.setInt(1, data.getId());
            userRemoved = statement.executeUpdate();
            if(userRemoved == 1) {
                removeUserDefaultConfigurations(conn, data.getId());
            }
            result = true;
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to remove user");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, ConsoleErrorCode.ERR_DB_ERROR_REMOVE_USER);
        } finally {
            try {
                ConnectionProvider.finalizeOperation(conn, result, "remove user");
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }

        // Sessions are touched only after the transaction is finalized, so a failed delete never
        // logs anyone out.
        if(userRemoved == 1) {
            removeUserFromLoginSessions(data.getId());
        }
    }

    /**
     * A principal can carry several user ids, as when a directory user matches several group rows.
     * Removing one id clears the session when no ids remain, or when the session's role is
     * dcm_tenantuser; otherwise the session stays valid with the remaining ids. Each session gets
     * its own try, so one failing session does not stop the rest.
     */
    private static void removeUserFromLoginSessions(int userId) {
        List<HttpSession> sessions = userSessionList.getUserSessions(userId);
        for (HttpSession httpSession : sessions) {
            try {
                Subject subject = (Subject) httpSession.getAttribute("javax.security.auth.subject");
                if (subject != null) {
                    Set<DcmUserPrincipal> userPrincipals = subject.getPrincipals(DcmUserPrincipal.class);
                    if (!userPrincipals.isEmpty()) {
                        for (DcmUserPrincipal up : userPrincipals) {
                            if (up.removeUserId(userId)) {
                                if (up.hasEmptyUserIds()) {
                                    clearSession(httpSession);
                                    break;
                                } else {
                                    Set<DcmRolePrincipal> rolePrincipals = subject.getPrincipals(DcmRolePrincipal.class);
                                    if (!rolePrincipals.isEmpty()) {
                                        for (DcmRolePrincipal role : rolePrincipals) {
                                            if ("dcm_tenantuser".equals(role.getName())) {
                                                clearSession(httpSession);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                AppLogger.warn("Exception happened in invalidating sessons for removed user", e);
            }
        }
    }

    /**
     * Applies the same name and type checks as createUser. It then refuses to edit a type 0 row,
     * and refuses to turn an AD or LDAP group into a tenant user unless the group already is one.
     * Only name, display name, description, type, device limit and, optionally, password are
     * written; domain, account type and sid stay as stored.
     */
    public static void updateUser(UserInfo data) throws ConsoleIllegalArgumentException, ConsoleDbException,
            ConsoleSecurityException {
        if (data.getName() == null || data.getName().trim().length() == 0) {
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("ERR_USER_EMPTY_NAME"),
                    ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                    ConsoleErrorCode.ERR_USER_EMPTY_NAME);
        }
        if (data.getType() != 1 && data.getType() != 2 &&
                data.getType() != 3 && data.getType() != 4) {
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("ERR_USER_INVALID_TYPE"),
                    ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                    ConsoleErrorCode.ERR_USER_INVALID_TYPE);
        }
        // getUserInfo returns null for an unknown id, and the next line dereferences the result,
        // so the id passed in is expected to exist.
        UserInfo oldUserInfo = getUserInfo(data.getId());
        if (oldUserInfo.getType() == 0) {
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("ERR_USER_INVALID_TYPE"),
                    ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                    ConsoleErrorCode.ERR_USER_INVALID_TYPE);
        }
        if ((data.getAccountType() == ACCOUNT_TYPE_AD_GROUP ||
                data.getAccountType() == ACCOUNT_TYPE_LDAP_GROUP) &&
                    data.getType() == 4 &&
                        oldUserInfo.getType() != 4) {
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("ERR_USER_GROUP_FOR_TENANTUSER"),
                    ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                    ConsoleErrorCode.ERR_USER_INVALID_ROLE);
        }

        // A null or empty password means the current one is kept. A new password is hashed with
        // the account's existing salt; when the row has no salt, the text is written as given.
        boolean setPwd = data.getPwd() != null && data.getPwd().length() > 0;
        String saltedOldPsw = data.getPwd();
        if(setPwd) {
            String salt = getSalt(data.getId());
            if(salt != null) {
                try {
                    saltedOldPsw = SecurityUtility.generateSaltHash(data.getPwd(), salt);
                    saltedOldPsw = SecurityUtility.generatePasswordSaltHash(saltedOldPsw, salt);
                } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
                    throw new ConsoleSecurityException(e.getMessage(), ConsoleSecurityException.ConsoleSecurityExceptionReason.KEY_INVALID, e, -1);
                }
            }
        }

        // Renamed console accounts are checked against the same character set that createUser
        // uses.
        if (data.getAccountType() == ACCOUNT_TYPE_CONSOLE &&
                data.getName().matches(".*[^a-zA-Z0-9#_.\\-@ ].*")) {
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("ERR_USER_INVALID_NAME"),
                    ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                    ConsoleErrorCode.ERR_USER_INVALID_NAME);
        }

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;
        int userUpdated = 0;
        // Unlike createUser, this block opens no explicit transaction; it holds only
        // addUpdateUserLock across the duplicate check and the update.
        synchronized(addUpdateUserLock) {
            try {
                checkDuplicateUser(conn, data.getDomain(), data.getName(), data.getId());
                String sql = "UPDATE \"T_User\" SET name=?, display_name=?, description=?, type=?, device_num_limit=?";
                if(setPwd) {
                    sql += ", password=? WHERE id=? AND type!=0;";
                } else {
                    sql += " WHERE id=? AND type!=0;";
                }
                int index = 1;
                statement = conn.prepareStatement(sql);
                statement.setString(index++, data.getName().trim());
                statement.setString(index++, data.getName().trim());
                // The description is trimmed directly, so callers must pass a non-null value;
                // unlike createUser, there is no empty-string fallback.
                statement.setString(index++, data.getDesc().trim());
                statement.setInt(index++, data.getType());
                statement.setInt(index++, data.getDeviceNumberLimit());
                if (setPwd) {
                    statement.setString(index++, saltedOldPsw);
                    statement.setInt(index++, data.getId());
                } else {
                    statement.setInt(index++, data.getId());
                }
                userUpdated = statement.executeUpdate();
            } catch (SQLException sqlException) {
                String msg = String.format("Error while trying to update user");
                throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                        sqlException, ConsoleErrorCode.ERR_DB_ERROR_UPDATE_USER);
            } finally {
                ConnectionProvider.close(conn, statement, res);
            }
        }

        // Sessions are dropped only when a row was updated and its type changed, so a Subject
        // built for the old role does not stay in use. A rename or a password change keeps
        // existing sessions.
        if(userUpdated == 1) {
            if (oldUserInfo.getType() != data.getType()) {
                removeUserFromLoginSessions(data.getId());
            }
        }
    }

    /**
     * Scans every T_User row and throws ERR_USER_NAME_EXISTS when another row has the same trimmed
     * name, ignoring case, and the same domain. Same domain means both are null, or the trimmed
     * stored domain equals the given one ignoring case. For example, an existing "ops" with no
     * domain clashes with a new "OPS " with no domain, but not with "ops" in a domain. Pass -1 to
     * exclude no row; name must be non-null.
     */
    private static void checkDuplicateUser(Connection conn, String domain, String name, int excludeUserId)
            throws SQLException, ConsoleIllegalArgumentException {
        String query = "SELECT id, name, domain FROM \"T_User\"";
        PreparedStatement statement  = null;
        ResultSet res = null;
        try {
            statement = conn.prepareStatement(query);
            res = statement.executeQuery();
            while (res.next()) {
                int idFromDb = res.getInt("id");
                String nameFromDb = res.getString("name");
                String domainFromDb = res.getString("domain");
                if (idFromDb != excludeUserId &&
                        nameFromDb != null && nameFromDb.trim().equalsIgnoreCase(name.trim())) {
                    if(domainFromDb == null && domain == null ||
                            domainFromDb != null && domainFromDb.trim().equalsIgnoreCase(domain)) {
                        throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("ERR_USER_NAME_EXISTS"),
                                ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                                ConsoleErrorCode.ERR_USER_NAME_EXISTS);
                    }
                }
            }
        } finally {
            ConnectionProvider.close(null, statement, res);
        }
    }

    /**
     * Changes the password only when the stored hash equals the hash of oldPassword. No matching
     * row, whether from a wrong old password or an unknown id, raises ERR_INVALID_USER_PWD. Both
     * passwords go through the same salt and two-step hashing as createUser.
     */
    public static void setUserPassword(int userId, String oldPassword, String newPassword)
            throws ConsoleDbException, ConsoleAuthCheckException, ConsoleInternalException, ConsoleSecurityException {
        String salt = getSalt(userId);
        String saltedOldPsw = oldPassword;
        String saltedNewPsw = newPassword;
        if(salt != null) {
            try {
                saltedOldPsw = SecurityUtility.generateSaltHash(oldPassword, salt);
                saltedOldPsw = SecurityUtility.generatePasswordSaltHash(saltedOldPsw, salt);
                saltedNewPsw = SecurityUtility.generateSaltHash(newPassword, salt);
                saltedNewPsw = SecurityUtility.generatePasswordSaltHash(saltedNewPsw, salt);
            } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
                throw new ConsoleSecurityException(e.getMessage(), ConsoleSecurityException.ConsoleSecurityExceptionReason.KEY_INVALID, e, -1);
            }
        }
        PreparedStatement statement = null;
        Connection conn = ConnectionProvider.getConnection();
        try {
            // Checking the old hash in the same UPDATE makes the check and the write a single
            // statement.
            String sql = "UPDATE \"T_User\" SET \"password\"=? WHERE \"id\"=? AND \"password\"=?;";
            statement = conn.prepareStatement(sql);
            statement.setString(1, saltedNewPsw);
            statement.setInt(2, userId);
            statement.setString(3, saltedOldPsw);
            int affectedRow = statement.executeUpdate();
            if (affectedRow < 1) {
                throw new ConsoleAuthCheckException(ConsoleResource.getMessage("settings_invalid_superuser_pwd"),
                        ConsoleErrorCode.ERR_INVALID_USER_PWD);
            }
        } catch (SQLException e) {
            String msg = String.format("Error while trying to setUserPassword");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, e.getMessage()),
                    e, ConsoleErrorCode.ERR_DB_ERROR_SET_USER_PWD);
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    /**
     * type selects the login path: 0 console, 1 Active Directory, 2 LDAP; any other value does
     * nothing and returns an empty UserInfo. Each path first logs out the current session, so
     * request.getSession(true) inside it creates a new session for the new Subject. Sessions
     * pushed past the per-user cap are cleared only after the new login finishes.
     */
    public static UserInfo login(HttpServletRequest request, int type, String name,
                                 String password, String domain, boolean noSession) throws ConsoleAuthCheckException {
        List<HttpSession> exceededSessions = new LinkedList<HttpSession>();
        UserInfo userInfo = new UserInfo();
        if (type == 0) {
            logout(request, noSession);
            userInfo = loginConsole(request, name, password, exceededSessions, noSession);
        } else if (type == 1) {
            logout(request, noSession);
            userInfo = loginAD(request, name, password, domain, exceededSessions, noSession);
        } else if (type == 2) {
            logout(request, noSession);
            userInfo = loginLDAP(request, name, password, exceededSessions, noSession);
        }
        for(HttpSession session : exceededSessions) {
            clearSession(session);
        }

        // The login type is remembered only for session-based logins; failing to save it is logged
        // and does not fail the login.
        if(!noSession) {
            try {
                setLatestLoginInfo(type);
            } catch (ConsoleInternalException | ConsoleDbException | ConsoleSecurityException e) {
                AppLogger.warn("Failed to set latest login info:" + e.getMessage());
            }
        }
        return userInfo;
    }

    /**
     * The Subject and token are removed before invalidating, so even when invalidate throws, for
     * example on an already invalidated session, the session no longer authenticates. The finally
     * clause drops the session from userSessionList in every case.
     */
    private static void clearSession(HttpSession session) {
        try {
            session.removeAttribute("javax.security.auth.subject");
            session.removeAttribute("anticsrfid");
            session.invalidate();
        } catch(Exception ex) {
            // ignore it
        } finally {
            userSessionList.removeUserSession(session);
        }
    }

    /**
     * Refuses locked names first, then runs the DcmLogin JAAS module. A database failure inside
     * the module is reported as such and does not count toward lockout. Any other failure raises
     * the name's failure count and reports one of three things: the tries left, that the account
     * is now locked, or, when lockout is disabled, a plain authentication failure.
     */
    public static UserInfo loginConsole(HttpServletRequest request, String name,
                               String password, List<HttpSession> exceededSessions, boolean noSession)
            throws ConsoleAuthCheckException {
        checkUserLocked(name);
        HttpSession session = noSession? null:request.getSession(true);
        Subject subject = new Subject();
        UserInfo ret = new UserInfo();

        try {
            LoginContext lc = new LoginContext("DcmLogin", subject, new DcmLoginCallbackHandler(name, password));
            lc.login();
            // The session is registered in userSessionList before the Subject is stored in it.
            // Sessions returned as over the cap are handed back to login for clearing.
            if(!noSession) {
                List<HttpSession> exceededList = userSessionList.addUserSession(
                        ACCOUNT_TYPE_CONSOLE, name, request.getRemoteAddr(), session);
                session.setAttribute("javax.security.auth.subject", subject);
                session.setAttribute("anticsrfid", AntiCSRFIdGenerator.getToken());
                if (exceededList != null) {
                    exceededSessions.addAll(exceededList);
                }
            }
        } catch (LoginException le) {
            if (le instanceof ConsoleLoginException && ((ConsoleLoginException) le).isDbFailure()) {
                throw new ConsoleAuthCheckException(ConsoleResource.getMessage("login_fail_due_to_db_access"),
                        le, ConsoleErrorCode.ERR_DB_GET_CONNECTION);
            } else {
                // With the default maximum of 5, the first failure leaves 4 tries and gives
                // to_be_locked_user; the fifth leaves 0 and gives locked_user with the lock time.
                int remainCounts = increaseFailedRecord(name);
                AppLogger.error(le.getMessage(), le);
                if(remainCounts > 0){
                    throw new ConsoleAuthCheckException(String.format(ConsoleResource.getMessage("to_be_locked_user"),
                                remainCounts), le, ConsoleErrorCode.ERR_TO_BE_LOCKED_USER);
                } else if(remainCounts == 0) {
                    throw new ConsoleAuthCheckException(String.format(ConsoleResource.getMessage("locked_user"), getLockTime()),
                            ConsoleErrorCode.ERR_LOCKED_USER);
                } else {
                    throw new ConsoleAuthCheckException(ConsoleResource.getMessage("authentication_failed"),
                            le, ConsoleErrorCode.ERR_AUTHENTICATION_FAILED);
                }
            }
        }
        // A success erases the failure count. The user type defaults to 2 and is otherwise derived
        // from the first role principal that the module placed in the Subject.
        cleanLoginRecord(name);
        int userType = 2;
        Set<DcmRolePrincipal> roleSet = subject.getPrincipals(DcmRolePrincipal.class);
        if (!roleSet.isEmpty()) {
            String role = roleSet.iterator().next().getName();
            userType = DcmLoginModule.getUserType(role);
        }
        ret.setType(userType);
        return ret;
    }

    public static String getFullDomain(String user, String domain) {
        String fullDomain = domain;
        if (domain == null || domain.trim().length() == 0) {
            int index = user.indexOf('\\');
            if (index > 0) {
                fullDomain = user.substring(0, index);
            } else {
                index = user.lastIndexOf('@');
                if (index > 0) {
                    fullDomain = user.substring(index + 1, user.length());
                }
            }
        }
        // Any value without a dot is treated as a short name and expanded through DNS, including
        // one passed in explicitly as the domain.
        if (fullDomain != null && fullDomain.indexOf(".") < 0) {
            fullDomain = findFullDomainName(fullDomain);
        }
        return fullDomain;
    }

    /**
     * Strips the domain part: the text after the first backslash, or else the text before the
     * first @. Unlike getFullDomain, a separator at position 0 also counts, so "\ops" gives "ops".
     */
    public static String getPureUser(String user) {
        String pureUser = user;
        int pos = pureUser.indexOf("\\");
        if (pos >= 0) {
            pureUser = pureUser.substring(pos + 1);
        } else {
            pos = pureUser.indexOf("@");
            if (pos >= 0) {
                pureUser = pureUser.substring(0, pos);
            }
        }
        return pureUser;
    }

    public static String getDomainUser(String user, String fullDomain) {
        String domain = null;
        String pureUser = user;
        int index = user.indexOf('\\');
        if (index > 0) {
            domain = user.substring(0, index);
            pureUser = user.substring(index + 1);
        } else {
            index = user.lastIndexOf('@');
            if (index > 0) {
                domain = user.substring(index + 1, user.length());
                pureUser = user.substring(0, index);
            }
        }

        if (domain != null && domain.indexOf(".") < 0) {
            return domain + "\\" + pureUser;
        } else {
            return parseNetBiosNameFromDomain(fullDomain) + "\\" + pureUser;
        }
    }

    /**
     * Authenticates in three stages. First, the resolved domain must appear on some T_User row.
     * Second, the password is checked through the Kerberos JAAS module. Third, the directory is
     * searched with the same credentials to find the user's SID. Rows matching the user's own SID
     * win, and group SIDs are tried only when none match. Every failure leaves through
     * handleAuthenticationException, which always throws.
     */
    public static UserInfo loginAD(HttpServletRequest request, String name, String password, String domain,
                               List<HttpSession> exceededSessions, boolean noSession) throws ConsoleAuthCheckException {
        HttpSession session = noSession? null:request.getSession(true);
        Subject subject = new Subject();
        UserInfo ret = new UserInfo();

        String fullDomain = getFullDomain(name, domain);
        String pureUser = getPureUser(name);

        try {
            // The throw from handleAuthenticationException(null) is caught just below and passed
            // through it again, so it ends as an authentication failure wrapping the first one. A
            // null fullDomain also fails here and never reaches toUpperCase.
            if(!validDomainInDb(fullDomain)) {
                AppLogger.warn(String.format("Domain [%s] doesn't exist", fullDomain));
                handleAuthenticationException(null);
            }
        } catch (ConsoleDbException | ConsoleAuthCheckException e1) {
            handleAuthenticationException(e1);
        }
        // These are JVM-wide system properties, so the realm and KDC stay set to this domain for
        // every Kerberos login in the process until the next AD login changes them. Upper-casing
        // with a fixed locale keeps the result the same whatever the system locale is.
        System.setProperty("java.security.krb5.kdc", fullDomain.toUpperCase(Locale.ENGLISH));
        System.setProperty("java.security.krb5.realm", fullDomain.toUpperCase(Locale.ENGLISH));


        LoginContext lc = null;
        try {
            lc = new LoginContext(AD_LOGIN_MODULE_NAME, subject,
                    new DcmLoginCallbackHandler(pureUser, password));
            lc.login();
        } catch (LoginException le) {
            handleAuthenticationException(le);
        }

        // userType is a one-element array so that createUserPrincipal can return the chosen type
        // alongside the principal; it stays 2 if nothing sets it.
        ADHelper adHelper = null;
        int userType[] = {2};
        try {
            String domainUserName = getDomainUser(name, fullDomain);
            // Port and TLS flag come from internal properties. A missing or non-numeric port makes
            // parseInt throw NumberFormatException out of this method.
            Boolean enbaleTls = Boolean.parseBoolean(Configuration.getProperty(InternalProperty.ENABLE_AD_TLS.name()));
            int adPort = Integer.parseInt(Configuration.getProperty(InternalProperty.AD_PORT.name()));
            adHelper = new ADHelper(fullDomain, adPort, domainUserName, password, enbaleTls);
            adHelper.init();

            // The user's own SID is matched together with the domain, so the same SID stored under
            // another domain does not count.
            String userSid = adHelper.getUserSid(pureUser);
            UserInfo[] userInfo = getUsersBySidAndDomain(userSid, fullDomain);
            DcmUserPrincipal userPrincipal = createUserPrincipal(domainUserName, userInfo, ACCOUNT_TYPE_AD_USER, userType);


            // Group rows are consulted only when no row exists for the user itself, even if a
            // group would give a higher role.
            if (userPrincipal == null) {
                String[] groupNames = adHelper.getUserGroupSid(userSid);
                UserInfo[] groupInfo = getUserGroupInfo(groupNames, fullDomain);
                userPrincipal = createUserPrincipal(domainUserName, groupInfo, ACCOUNT_TYPE_AD_GROUP, userType);
            }

            if (userPrincipal == null) {
                handleAuthenticationException(null);
            }
            ret.setType(userType[0]);

            if(!noSession) {
                setupSession(request, AntiCSRFIdGenerator.getToken(), exceededSessions,
                        session, subject, userType[0], domainUserName, userPrincipal);
            }
        } catch (ConsoleDbException e) {
            handleAuthenticationException(e);
        } catch (NamingException e) {
            handleAuthenticationException(e);
        } finally {
            // The Kerberos context served only the password check, so it is logged out on every
            // path, and the directory connection is closed whether the login succeeded or not.
            if (lc != null) {
                try {
                    lc.logout();
                } catch (LoginException e) {
                    AppLogger.error(e.getMessage(), e);
                }
            }
            if (adHelper != null) {
                adHelper.close();
            }
        }
        return ret;
    }

    /**
     * Adds the user principal and a role principal matching userType to the Subject, stores the
     * Subject and the anti-CSRF token in the session, then registers the session. It records every
     * caller, loginLDAP included, under ACCOUNT_TYPE_AD_USER.
     */
    private static void setupSession(HttpServletRequest request, String anticsrf, List<HttpSession> exceededSessions,
                                     HttpSession session, Subject subject, int userType, String domainUserName,
                                     DcmUserPrincipal userPrincipal) {
        subject.getPrincipals().add(userPrincipal);
        subject.getPrincipals().add(new DcmRolePrincipal(DcmLoginModule.getRole(userType)));
        session.setAttribute("javax.security.auth.subject", subject);
        session.setAttribute("anticsrfid", anticsrf);
        List<HttpSession> exceededList = userSessionList.addUserSession(
                ACCOUNT_TYPE_AD_USER, domainUserName, request.getRemoteAddr(), session);

        if (exceededList != null) {
            exceededSessions.addAll(exceededList);
        }
    }

    /**
     * Picks the rows of the highest-ranked type present and builds one principal holding all their
     * ids, sorted by UserInfo's natural order. For example, rows of types 2, 3 and 3 give a
     * principal with the two type 3 ids, and userType[0] becomes 3. Rows of type 0 or any unlisted
     * type never qualify, so a list holding only those yields null and leaves userType unchanged.
     */
    private static DcmUserPrincipal createUserPrincipal(String userName, UserInfo[] userInfo, int accountType, int[] userType) {
        if (userInfo == null || userInfo.length == 0) {
            return null;
        }
        Map<Integer,List<UserInfo>> usersByType = Arrays.stream(userInfo)
                .collect(Collectors.groupingBy(UserInfo::getType));
        // user types tried in order of precedence
        int[] userTypeOrder = {1, 3, 4, 2};
        for(int type : userTypeOrder) {
            List<UserInfo> userList = usersByType.get(type);
            if(userList != null && !userList.isEmpty()) {
                Collections.sort(userList);
                List<Integer> userIds = userList.stream().map(UserInfo::getId).collect(Collectors.toList());
                userType[0] = type;
                return new DcmUserPrincipal(userName, userIds, accountType);
            }
        }
        return null;
    }

    /**
     * Public entry to the group query; a null or blank domain matches group rows in any domain.
     */
    public static UserInfo[] getUserGroupInfo(String[] groups, String domain) throws ConsoleDbException {
        return getUsers(groups, domain);
    }

    /**
     * Rejects names that fail LDAPHelper.validLDAPString, resolves the name to a directory id, and
     * only then tries a bind with the password. Rows whose sid equals that id are used first;
     * group rows are tried only when group lookups are enabled. The catch-all clause turns every
     * exception, including those handleAuthenticationException already threw, into a generic
     * authentication failure.
     */
    public static UserInfo loginLDAP(HttpServletRequest request, String name, String password,
                                 List<HttpSession> exceededSessions, boolean noSession) throws ConsoleAuthCheckException {
        HttpSession session = noSession? null:request.getSession(true);
        // subject is null when no session is used; it is read only inside the branch that builds a
        // session.
        Subject subject = noSession ? null:new Subject();
        LDAPHelper ldapHelper = null;
        int userType[] = {2};
        UserInfo ret = new UserInfo();

        try {
            if (!LDAPHelper.validLDAPString(name)) {
                throw new ConsoleIllegalArgumentException("Invalid name", -1);
            }

            ldapHelper = new LDAPHelper();
            ldapHelper.init();
            String userId = ldapHelper.getUserId(name);
            if (userId == null) {
                AppLogger.debug("LDAP: failed to get user id");
                handleAuthenticationException(null);
            }

            // The bind happens only after the name has resolved to an id, so an unknown name fails
            // without any password attempt.
            if (!ldapHelper.tryConnect(name, password)) {
                AppLogger.debug("LDAP: failed to connect");
                handleAuthenticationException(null);
            }

            UserInfo[] userInfo = getUsersBySid(userId);
            DcmUserPrincipal userPrincipal = createUserPrincipal(name, userInfo, ACCOUNT_TYPE_LDAP_USER, userType);

            if (userPrincipal == null && ldapHelper.isGroupEnable()) {
                String userDN = ldapHelper.getUserDN(name);
                AppLogger.debug("LDAP: userDN:" + userDN);
                String[] groups = ldapHelper.getUserGroups(userDN);
                if(groups != null) {
                    for(String groupId : groups) {
                        AppLogger.debug("LDAP: user groupId in ldap server:" + groupId);
                    }
                }
                // Passing a null domain lets LDAP group rows match whatever domain they were
                // stored with.
                UserInfo[] groupInfo = getUserGroupInfo(groups, null);
                if(groupInfo != null) {
                    for (UserInfo group : groupInfo) {
                        AppLogger.debug("LDAP: user group name in DB:" + group.getName());
                    }
                }
                userPrincipal = createUserPrincipal(name, groupInfo, ACCOUNT_TYPE_LDAP_GROUP, userType);
            }

            if (userPrincipal == null) {
                AppLogger.debug("LDAP: failed to get user info");
                handleAuthenticationException(null);
            }
            ret.setType(userType[0]);

            if(!noSession) {
                setupSession(request, AntiCSRFIdGenerator.getToken(), exceededSessions,
                        session, subject, userType[0], name, userPrincipal);
            }
        } catch (Exception e) {
            handleAuthenticationException(e);
        } finally {
            if (ldapHelper != null) {
                ldapHelper.close();
            }
        }
        return ret;
    }

    /**
     * Signs a user in by OAuth subject id. If the session already belongs to this subject, its
     * type is returned without a new login; a different subject is logged out first. An unknown
     * subject gets a new console-type guest account with a random SSO_ name, a random 32-character
     * password and source fields tied to the subject, which is then read back. The method is
     * synchronized, so two first logins for one subject in this process cannot both create an
     * account.
     */
    public static synchronized int loginWithOAuth(HttpServletRequest request, String sub, boolean noSession) throws ConsoleAuthCheckException {
        if(!noSession) {
            String currentUserSub = getCurrentUserSourceSub(request);
            if (currentUserSub != null) {
                if (currentUserSub.equals(sub)) {
                    UserInfo currentUser = getCurrentUserInfo(request);
                    // Returns 2, the guest type, when the session has a subject id but no readable
                    // user principal.
                    return (currentUser == null) ? 2 : currentUser.getType();
                } else {
                    logout(request, noSession);
                }
            }
        }

        List<HttpSession> exceededSessions = new LinkedList<HttpSession>();
        HttpSession session = noSession? null:request.getSession(true);
        Subject subject = noSession ? null:new Subject();

        int userType = 2;
        String srcIpAddress = request.getRemoteAddr();
        try {
            UserInfo userInfo = getOAuthUser(sub);
            // Null means this subject has never signed in. After creation, the row is fetched
            // again to get its generated id and stored fields; a second null ends in an
            // authentication failure.
            if(userInfo == null) {
                userInfo = new UserInfo();
                userInfo.setAccountType(ACCOUNT_TYPE_CONSOLE);
                userInfo.setDesc(OAUTH_USER_DESC);
                userInfo.setSourceSub(sub);
                userInfo.setName(generateRandomOAuthName());
                userInfo.setType(2);
                userInfo.setSourceType(SOURCE_TYPE_OAUTH);
                userInfo.setPwd(generateRandomOAuthPsw());
                createUser(userInfo);
                userInfo = getOAuthUser(sub);
            }

            if(userInfo == null) {
                handleAuthenticationException(null);
            }

            userType = userInfo.getType();

            if(!noSession) {
                // The principal is named by the subject id, not by the generated account name, and
                // carries the single account id plus the source fields; getCurrentUserSourceSub
                // later reads that subject back for the same-user check above.
                subject.getPrincipals().add(new DcmUserPrincipal(sub, Arrays.asList(userInfo.getId()),
                        userInfo.getAccountType(), userInfo.getSourceType(), userInfo.getSourceSub()));
                subject.getPrincipals().add(new DcmRolePrincipal(DcmLoginModule.getRole(userType)));
                LoginActionLogger.logLoginSuccess(sub, "OAuth",
                        DcmLoginModule.getRole(userType), srcIpAddress);

                if(!noSession) {
                    List<HttpSession> exceededList = userSessionList.addUserSession(
                            ACCOUNT_TYPE_CONSOLE, sub, request.getRemoteAddr(), session);
                    if (exceededList != null) {
                        exceededSessions.addAll(exceededList);
                    }
                }
            }
        } catch (Exception e) {
            handleAuthenticationException(e);
        }
        // The Subject is attached only after the try completes, so a failed lookup leaves the new
        // session without one.
        if(!noSession) {
            session.setAttribute("javax.security.auth.subject", subject);
            // A generated token is the anti-CSRF id of an OAuth session: BaseServlet.resetJobContext gives it to the
            // request that logged in, and getLocale hands it to the client.
            session.setAttribute("anticsrfid", AntiCSRFIdGenerator.getToken());
        }
        for(HttpSession exceedSession : exceededSessions) {
            clearSession(exceedSession);
        }
        return userType;
    }

    /**
     * Yields "SSO_" followed by eight random characters. If the name is already taken,
     * createUser's duplicate check throws and this login fails.
     */
    private static String generateRandomOAuthName() {
        int randomNameLen = 8;
        final String prefix = "SSO_";
        return prefix+SecurityUtility.generateRandomString(randomNameLen);
    }

    /**
     * The 32-character password only fills the required console password; the OAuth path never
     * checks it.
     */
    private static String generateRandomOAuthPsw() {
        int randomPswLen = 32;
        return SecurityUtility.generateRandomString(randomPswLen);
    }

    /**
     * Always throws, and callers rely on that to stop at a failed step without a return. Database
     * errors map to login_fail_due_to_db_access. Naming errors expose their root cause message
     * when one exists. Anything else, and null, maps to authentication_failed. Non-null causes are
     * logged first.
     */
    private static void handleAuthenticationException(Exception e) throws ConsoleAuthCheckException {
        if (e != null) {
            AppLogger.error(e.getMessage(), e);
            if(e instanceof ConsoleDbException) {
                throw new ConsoleAuthCheckException(ConsoleResource.getMessage("login_fail_due_to_db_access"),
                        e, ConsoleErrorCode.ERR_DB_GET_CONNECTION);
            } else if(e instanceof NamingException) {
                String msg = ((NamingException) e).getRootCause() != null ?
                        ((NamingException) e).getRootCause().getMessage() :
                        ConsoleResource.getMessage("authentication_failed");
                throw new ConsoleAuthCheckException(msg, e, ConsoleErrorCode.ERR_AUTHENTICATION_FAILED);
            } else {
                throw new ConsoleAuthCheckException(ConsoleResource.getMessage("authentication_failed"),
                        e, ConsoleErrorCode.ERR_AUTHENTICATION_FAILED);
            }
        } else {
            throw new ConsoleAuthCheckException(ConsoleResource.getMessage("authentication_failed"),
                    ConsoleErrorCode.ERR_AUTHENTICATION_FAILED);
        }
    }

    /**
     * Without a session there is nothing to clear. Otherwise the existing session, if any, is
     * cleared and invalidated; no new session is created.
     */
    public static void logout(HttpServletRequest request, boolean noSession) {
        if(noSession) {
            return;
        }
        HttpSession session = request.getSession(false);
        if (session != null) {
            clearSession(session);
        }
    }

    /**
     * Writes the starting dashboard layout as fixed order and component id rows in one
     * multi-statement SQL string: four rows for tenants and eighteen otherwise, with order numbers
     * 10 and 12 skipped. The user id comes from getLatestGeneratedId on this connection, so this
     * must run right after the T_User insert. The id is an int read from the database,
     * concatenated into the SQL.
     */
    public static void addUserDefaultConfigurations(Connection conn,
                             boolean isTenant) throws SQLException, ConsoleDbException {
        int userId = DatabaseAccess.getInstance().getLatestGeneratedId(conn,
                "T_User", "id");
        String sql;
        if(isTenant) {
            sql = "insert into \"T_Dashboard_Configuration\"(\"user_id\", " +
                    "\"order\",\"component_id\") values(" + userId + ", 1, 20);insert into \"T_Dashboard_Configuration\"(\"user_id\", " +
                    "\"order\",\"component_id\") values(" + userId + ", 2, 8);insert into \"T_Dashboard_Configuration\"(\"user_id\", " +
                    "\"order\",\"component_id\") values(" + userId + ", 3, 24);insert into \"T_Dashboard_Configuration\"(\"user_id\", " +
                    "\"order\",\"component_id\") values(" + userId + ", 4, 26);";

        } else {
            sql = "insert into \"T_Dashboard_Configuration\"(\"user_id\", " +
                    "\"order\",\"component_id\") values(" + userId + ", 1, 1);insert into \"T_Dashboard_Configuration\"(\"user_id\", " +
                    "\"order\",\"component_id\") values(" + userId + ", 2, 2);insert into \"T_Dashboard_Configuration\"(\"user_id\", " +
                    "\"order\",\"component_id\") values(" + userId + ", 3, 4);insert into \"T_Dashboard_Configuration\"(\"user_id\", " +
                    "\"order\",\"component_id\") values(" + userId + ", 4, 3);insert into \"T_Dashboard_Configuration\"(\"user_id\", " +
                    "\"order\",\"component_id\") values(" + userId + ", 5, 10);insert into \"T_Dashboard_Configuration\"(\"user_id\", " +
                    "\"order\",\"component_id\") values(" + userId + ", 6, 8);insert into \"T_Dashboard_Configuration\"(\"user_id\", " +
                    "\"order\",\"component_id\") values(" + userId + ", 7, 6);insert into \"T_Dashboard_Configuration\"(\"user_id\", " +
                    "\"order\",\"component_id\") values(" + userId + ", 8, 7);insert into \"T_Dashboard_Configuration\"(\"user_id\", " +
                    "\"order\",\"component_id\") values(" + userId + ", 9, 9);insert into \"T_Dashboard_Configuration\"(\"user_id\", " +
                    "\"order\",\"component_id\") values(" + userId + ", 11, 20);insert into \"T_Dashboard_Configuration\"(\"user_id\", " +
                    "\"order\",\"component_id\") values(" + userId + ", 13, 5);insert into \"T_Dashboard_Configuration\"(\"user_id\", " +
                    "\"order\",\"component_id\") values(" + userId + ", 14, 29);insert into \"T_Dashboard_Configuration\"(\"user_id\", " +
                    "\"order\",\"component_id\") values(" + userId + ", 15, 30);insert into \"T_Dashboard_Configuration\"(\"user_id\", " +
                    "\"order\",\"component_id\") values(" + userId + ", 16, 31);insert into \"T_Dashboard_Configuration\"(\"user_id\", " +
                    "\"order\",\"component_id\") values(" + userId + ", 17, 32);insert into \"T_Dashboard_Configuration\"(\"user_id\", " +
                    "\"order\",\"component_id\") values(" + userId + ", 18, 33);insert into \"T_Dashboard_Configuration\"(\"user_id\", " +
                    "\"order\",\"component_id\") values(" + userId + ", 19, 34);";
        }
        PreparedStatement statement = null;
        try {
            statement = conn.prepareStatement(sql);
            statement.executeUpdate();
        } finally {
            ConnectionProvider.close(null, statement, null);
        }
    }

    /**
     * Deletes both per-user configuration tables for the id in one call, on the caller's
     * connection and transaction. Zero matching rows is not an error.
     */
    public static void removeUserDefaultConfigurations(Connection conn,
                                                    int userId) throws SQLException {
        String sql = "delete from \"T_User_Configuration\" where \"user_id\"=" + userId +
                ";delete from \"T_Dashboard_Configuration\" where \"user_id\"=" + userId + ";";
        PreparedStatement statement = null;
        try {
            statement = conn.prepareStatement(sql);
            statement.executeUpdate();
        } finally {
            ConnectionProvider.close(null, statement, null);
        }
    }

    /**
     * matches applies to the whole target, so only paths ending in /vgtw are restricted to admins
     * and power users; any other target, including null, passes.
     */
    public static void checkAuthorization(HttpServletRequest req, String target)
            throws ConsoleAuthCheckException {
        if (target != null && target.matches(".*/vgtw") &&
                !UserMgmtHandler.isAdminOrPowerUser(req)) {
            throw new ConsoleAuthCheckException(
                    ConsoleResource.getMessage("insufficient_privilege"),
                    ConsoleErrorCode.ERR_INSUFFICIENT_PRIVILEGE);
        }
    }

    public static String[] parseDomainFromName(String name) {
        int index = name.lastIndexOf('\\');
        if (index > 0) {
            return new String[]{name.substring(0, index), name.substring(index + 1, name.length())};
        }
        index = name.lastIndexOf('@');
        if (index > 0) {
            return new String[]{name.substring(index + 1, name.length()), name.substring(0, index)};
        }
        return new String[]{null, name};
    }

    /**
     * Returns the first DNS label: "sales.example.com" gives "sales". A value without a dot, or
     * one that starts with a dot, comes back unchanged.
     */
    public static String parseNetBiosNameFromDomain(String domain) {
        int index = domain.indexOf('.');
        if (index > 0) {
            return domain.substring(0, index);
        }
        return domain;
    }

    /**
     * Expands a short domain through a DNS lookup and the canonical host name. For example, with a
     * canonical name of "dc1.sales.example.com." and input "sales", the result starts after the
     * dot before ".sales." and the trailing dot is dropped, giving "sales.example.com". When the
     * short name does not appear between two dots, or the lookup fails, the input is returned
     * unchanged.
     */
    public static String findFullDomainName(String domain) {
        try {
            String domainHost = domain;
            InetAddress address = InetAddress.getByName(domain);
            domainHost = address.getCanonicalHostName();
            int pos = domainHost.indexOf("." + domain + ".");
            if (pos < 0) {
                return domain;
            }
            String domainName = domainHost.substring(pos + 1, domainHost.length());
            pos = domainName.lastIndexOf(".");
            if(pos == domainName.length() - 1) {
                domainName = domainName.substring(0, domainName.length() - 1);
            }
            return domainName;
        } catch (UnknownHostException e) {
            AppLogger.warn("Failed to find domain dns:" + e.getMessage(), e);
        }
        return domain;
    }

    /**
     * Looks up the directory identifier for a user or group before it is stored and writes it into
     * userInfo; console accounts pass through untouched. AD lookups bind with the administrator
     * credentials carried in userInfo and also replace the domain with its full name. LDAP lookups
     * first require the five LDAP settings to be present.
     */
    public static void fillSid(UserInfo userInfo) throws ConsoleAuthCheckException {
        /* set sid and validate*/
        if (userInfo.getAccountType() == ACCOUNT_TYPE_AD_USER || userInfo.getAccountType() == ACCOUNT_TYPE_AD_GROUP) {
            String fullDomain = findFullDomainName(userInfo.getDomain());
            if (fullDomain == null) {
                fullDomain = userInfo.getDomain();
            }
            Boolean enbaleTls = Boolean.parseBoolean(Configuration.getProperty(
                    InternalProperty.ENABLE_AD_TLS.name()));
            int adPort = Integer.parseInt(Configuration.getProperty(InternalProperty.AD_PORT.name()));
            ADHelper adHelper = new ADHelper(fullDomain, adPort, userInfo.getAdUser(), userInfo.getAdPsw(), enbaleTls);
            try {
                adHelper.init();
                String sid = null;
                if (userInfo.getAccountType() == ACCOUNT_TYPE_AD_GROUP) {
                    ADHelper.ADGroupInfo adGroupInfo = adHelper.getGroupInfo(userInfo.getName());
                    if (adGroupInfo == null || adGroupInfo.sid == null || adGroupInfo.groupType == null) {
                        throw new ConsoleAuthCheckException(ConsoleResource.getMessage("authentication_user_not_exist"),
                                ConsoleErrorCode.ERR_AUTHENTICATION_FAILED);
                    }
                    // Only negative groupType values are accepted; zero or positive values are
                    // rejected as not being security groups.
                    if(adGroupInfo.groupType >= 0 ) {
                        throw new ConsoleAuthCheckException(ConsoleResource.getMessage("authentication_is_not_security_group"),
                                ConsoleErrorCode.ERR_AUTHENTICATION_FAILED);
                    } else {
                        sid = adGroupInfo.sid;
                    }

                } else {
                    sid = adHelper.getUserSid(userInfo.getName());
                }
                if (sid == null) {
                    throw new ConsoleAuthCheckException(ConsoleResource.getMessage("authentication_user_not_exist"),
                            ConsoleErrorCode.ERR_AUTHENTICATION_FAILED);
                } else {
                    userInfo.setSid(sid);
                    userInfo.setDomain(fullDomain);
                }
            } catch (NamingException e) {
                String msg = ConsoleResource.getMessage("authentication_failed");
                throw new ConsoleAuthCheckException(msg, e, ConsoleErrorCode.ERR_AUTHENTICATION_FAILED);
            } finally {
                if (adHelper != null) {
                    adHelper.close();
                }
            }
        } else if (userInfo.getAccountType() == ACCOUNT_TYPE_LDAP_USER || userInfo.getAccountType() == ACCOUNT_TYPE_LDAP_GROUP) {
            try {
                if (isMissingLDAPConf()) {
                    // The message is empty; callers recognize this case by ERR_USER_MISSING_LDAP.
                    throw new ConsoleAuthCheckException("", ConsoleErrorCode.ERR_USER_MISSING_LDAP);
                }
            } catch (ConsoleInternalException | ConsoleDbException | ConsoleSecurityException e1) {
                throw new ConsoleAuthCheckException(ConsoleResource.getMessage("authentication_failed"),
                        e1, ConsoleErrorCode.ERR_AUTHENTICATION_FAILED);
            }
            LDAPHelper ldapHelper = new LDAPHelper();
            try {
                ldapHelper.init();
                String sid = (userInfo.getAccountType() == ACCOUNT_TYPE_LDAP_USER) ?
                        ldapHelper.getUserId(userInfo.getName()) :
                        ldapHelper.getGroupId(userInfo.getName());
                if (sid == null) {
                    throw new ConsoleAuthCheckException(ConsoleResource.getMessage("authentication_user_not_exist"),
                            ConsoleErrorCode.ERR_AUTHENTICATION_FAILED);
                } else {
                    AppLogger.debug("LDAP: created name and id:" + userInfo.getName() + "," + sid);
                    userInfo.setSid(sid);
                }
            } catch (NamingException e) {
                throw new ConsoleAuthCheckException(ConsoleResource.getMessage("authentication_error_ldap_settings"),
                        e, ConsoleErrorCode.ERR_AUTHENTICATION_SETTING_FAILED);
            } catch (ConsoleAuthCheckException e) {
                throw e;
            } catch (Exception e) {
                throw new ConsoleAuthCheckException(ConsoleResource.getMessage("authentication_failed"),
                        e, ConsoleErrorCode.ERR_AUTHENTICATION_FAILED);
            } finally {
                if (ldapHelper != null) {
                    ldapHelper.close();
                }
            }
        }
    }

    /**
     * Returns the tries left before the lock, 0 once locked, or -1 when lockout is disabled by a
     * maximum of 0. With a maximum of 3, successive failures give 2, 1, then 0 with lockTime set.
     */
    private static int increaseFailedRecord(String name) {
        int maxLoginTry = getMaxFailureCount();
        if (0 == maxLoginTry) {
            return -1;
        }
        synchronized (faildRecords) {
            FailedInfo failedInfo = faildRecords.get(name);
            if (failedInfo == null) {
                failedInfo = new FailedInfo();
                faildRecords.put(name, failedInfo);
            }

            // Failures after the lock return 0 without moving lockTime, so the lock period counts
            // from the failure that reached the limit.
            if (failedInfo.failedCount == maxLoginTry) {
                return 0;
            }
            if (++failedInfo.failedCount == maxLoginTry) {
                failedInfo.lockTime = new Date();
            }

            return maxLoginTry - failedInfo.failedCount;
        }
    }

    private static void cleanLoginRecord(String name) {
        synchronized (faildRecords) {
            faildRecords.remove(name);
        }
    }

    /**
     * Throws while the name is inside its lock period, and removes the record once the period has
     * passed, so counting restarts from zero. Names still below the maximum have no lockTime and
     * pass.
     */
    public static void checkUserLocked(String name) throws ConsoleAuthCheckException {
        if (0 == getMaxFailureCount()) {
            return;
        }

        synchronized (faildRecords) {
            FailedInfo failedInfo = faildRecords.get(name);
            if (failedInfo == null) {
                return;
            }

            if (failedInfo.lockTime == null) {
                return;
            }

            int lockTime = getLockTime();
            // Lock time is in seconds. latestTime is the earliest lock moment still in force: with
            // a 300-second lock set at T and a check at T+100 s, latestTime is T-200 s and 200 s
            // is reported. A value that rounds to 0 is shown as 1.
            Date latestTime = new Date((new Date()).getTime() - lockTime * 1000);
            if (failedInfo.lockTime.after(latestTime)) {
                int timeToLock = (int) Math.ceil((failedInfo.lockTime.getTime() - latestTime.getTime()) / 1000.0);
                throw new ConsoleAuthCheckException(String.format(ConsoleResource.getMessage("locked_user"),
                            ((timeToLock == 0) ? 1 : timeToLock)), ConsoleErrorCode.ERR_LOCKED_USER);
            } else {
                faildRecords.remove(name);
            }
        }
    }

    /**
     * Reads MAX_LOGIN_FAILURE_COUNT on every call. 0 disables lockout; a missing, negative or
     * unparsable value falls back to 5.
     */
    public static int getMaxFailureCount() {
        try {
            String maxFailureCount = DatabaseAccess.getInstance().getConfiguration(0, "MAX_LOGIN_FAILURE_COUNT");
            if(maxFailureCount == null) {
                return DEFAULT_MAX_FAILURE_COUNT;
            }
            int intMaxCount = Integer.parseInt(maxFailureCount);
            return intMaxCount < 0 ? DEFAULT_MAX_FAILURE_COUNT : intMaxCount;
        } catch(Exception e) {
            AppLogger.warn("Failed to getMaxFailureCount ", e);
            return DEFAULT_MAX_FAILURE_COUNT;
        }

    }

    /**
     * Reads MAX_LOCK_TIME in seconds on every call; 0 makes a lock expire at once, and a missing,
     * negative or unparsable value falls back to 300.
     */
    public static int getLockTime() {
        try {
            String maxLockTime = DatabaseAccess.getInstance().getConfiguration(0, "MAX_LOCK_TIME");
            if(maxLockTime == null) {
                return DEFAULT_LOCK_TIME;
            }
            int intLockTime = Integer.parseInt(maxLockTime);
            return intLockTime < 0 ? DEFAULT_LOCK_TIME : intLockTime;
        } catch(Exception e) {
            AppLogger.warn("Failed to getLockTime ", e);
            return DEFAULT_LOCK_TIME;
        }
    }

    /**
     * Returns the decrypted salt, or null when the row is missing or has no salt, as with the
     * non-console accounts createUser writes; callers then use the password text as given.
     */
    private static String getSalt(int userId) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;
        try {
            String query = "select \"salt\" from \"T_User\" where id=?";
            statement = conn.prepareStatement(query);
            statement.setInt(1, userId);
            res = statement.executeQuery();
            if (res.next()) {
                String saltEntrypt = res.getString("salt");
                if(saltEntrypt != null) {
                    String salt = SecurityHandler.getInstance().getDatabasePasswordDecrypter().decrypt(saltEntrypt);
                    return salt;
                }
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to get salt");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, ConsoleErrorCode.ERR_INVALID_USER_PWD);
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }
        return null;
    }

    /**
     * Overwrites the password by id alone, hashing it with the stored salt when there is one. Zero
     * updated rows, meaning an unknown id, raises ERR_INVALID_USER_PWD.
     */
    public static void setUserPasswordWithoutOldPassword(int userId, String newPassword)
            throws ConsoleInternalException,ConsoleDbException, ConsoleSecurityException, ConsoleAuthCheckException {
        String salt = getSalt(userId);
        String saltedNewPsw = newPassword;
        if(salt != null) {
            try {
                saltedNewPsw = SecurityUtility.generateSaltHash(newPassword, salt);
                saltedNewPsw = SecurityUtility.generatePasswordSaltHash(saltedNewPsw, salt);
            } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
                throw new ConsoleSecurityException(e.getMessage(), ConsoleSecurityException.ConsoleSecurityExceptionReason.KEY_INVALID, e, -1);
            }
        }
        PreparedStatement statement = null;
        Connection conn = ConnectionProvider.getConnection();
        try {
            String sql = "UPDATE \"T_User\" SET \"password\"=? WHERE \"id\"=?;";
            statement = conn.prepareStatement(sql);
            statement.setString(1, saltedNewPsw);
            statement.setInt(2, userId);
            int affectedRow = statement.executeUpdate();
            if (affectedRow < 1) {
                throw new ConsoleAuthCheckException(ConsoleResource.getMessage("settings_invalid_superuser_pwd"),
                        ConsoleErrorCode.ERR_INVALID_USER_PWD);
            }
        } catch (SQLException e) {
            String msg = String.format("Error while trying to setUserPassword");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, e.getMessage()),
                    e, ConsoleErrorCode.ERR_DB_ERROR_SET_USER_PWD);
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    /**
     * True when any of the five required LDAP settings is missing or blank in configuration scope
     * 0.
     */
    private static boolean isMissingLDAPConf() throws ConsoleInternalException, ConsoleDbException, ConsoleSecurityException {
        List<PropertyBean> config = new LinkedList<PropertyBean>();
        config.add(new PropertyBean("ldap_server", ""));
        config.add(new PropertyBean("ldap_port", ""));
        config.add(new PropertyBean("ldap_user_base_dn", ""));
        config.add(new PropertyBean("ldap_user_name_attr", ""));
        config.add(new PropertyBean("ldap_bind_dn", ""));
        PropertyBean[] result = DatabaseAccess.getInstance().getConfiguration(
                0, config.toArray(new PropertyBean[0]));
        for(PropertyBean prop : result) {
            if( prop.getValue() == null || prop.getValue().trim().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public static List<UserLoginSession> getUserLoginSessions(HttpSession session, int userId) {
        return userSessionList.getUserLoginSessions(session, userId);
    }

    /**
     * Stamps the session with the current time in milliseconds; isSessionTimeout measures idle
     * time from the latest stamp.
     */
    public static void extendSession(HttpSession session) {
        if(session != null) {
            session.setAttribute(SESSION_ALIVE_TIMESTAMP_KEY, System.currentTimeMillis());
        }
    }

    /**
     * A session without a stamp is stamped now and counted as alive, so the first check starts the
     * clock. With the default 1,800,000 ms, a stamp 1,900,000 ms old reports a timeout, while a
     * limit of 0 never does. A session that is still alive is not restamped here; only
     * extendSession does that.
     */
    public static boolean isSessionTimeout(HttpSession session) {
        if(session == null) {
            return false;
        }
        Long lastAliveTs = (Long) session.getAttribute(SESSION_ALIVE_TIMESTAMP_KEY);
        if(lastAliveTs != null) {
            int timout = sessionTimeoutMills;
            if(timout > 0 && (System.currentTimeMillis() - lastAliveTs) > timout) {
                return true;
            }
        } else {
            session.setAttribute(SESSION_ALIVE_TIMESTAMP_KEY, System.currentTimeMillis());
        }
        return false;
    }

    /**
     * The global tenant flag overrides everything. Otherwise only the dcm_tenantuser role is
     * denied, and any other role, including null, is allowed.
     */
    public static boolean isEnableDeviceMgmt(String userrole) {
        if (enableTenantDeviceMgmt) {
            return true;
        }
        if ("dcm_tenantuser".equals(userrole)) {
            return false;
        }

        return true;
    }

    /**
     * True when at least one T_User row has exactly this domain; a null or blank domain returns
     * false without a query. loginAD uses this check so that only domains some account belongs to
     * are tried.
     */
    public static boolean validDomainInDb(String fullDomain) throws ConsoleDbException {
        if(fullDomain == null || fullDomain.isBlank()) {
            return false;
        }
        Connection conn = ConnectionProvider.getConnection();
        try {
            String query = "select \"id\" from \"T_User\" where domain=?";
            try(PreparedStatement stat = conn.prepareStatement(query)) {
                stat.setString(1, fullDomain);
                try(ResultSet rs = stat.executeQuery()){
                    return rs.next();
                }
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to check domain exists");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException, ConsoleErrorCode.ERR_USER_INVALID_NAME);
        } finally {
            ConnectionProvider.close(conn, null, null);
        }
    }

    static {
        // The per-user session cap comes from the MAX_SESSION_PER_USER property; a missing or
        // non-numeric value prints the error and keeps 3. This block runs when the class is
        // initialized, before any method can use userSessionList or addUpdateUserLock.
        int maxSessionPerUser = 3;
        try {
            maxSessionPerUser = Integer.parseInt(Configuration.getProperty(
                                InternalProperty.MAX_SESSION_PER_USER.name()));
        } catch(Exception e) {
            e.printStackTrace();
        }
        userSessionList = new UserSessionList(maxSessionPerUser);
        addUpdateUserLock = new Object();
    }
}
