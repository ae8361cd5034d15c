/*
 * Writes one action-log line for each login, failed login or logout, as comma-separated key=value
 * pairs. Each line holds the user name, qualified with the domain when one is given, the
 * LoginAction value and the source IP address. Successful logins and logouts also carry a display
 * role looked up from a fixed map.
 */
package com.intel.console.server.login;

import com.intel.console.server.infrastructure.ActionLogger;

import java.util.Map;

/**
 * Logs login and logout events
 */
public class LoginActionLogger {

    /**
     * Role keys not in this map produce "role=null" in the log line.
     */
    private static final Map<String, String> ROLE_MAP = Map.of(
            "dcm_admin", "Admin",
            "dcm_guest", "Guest",
            "dcm_poweruser", "PowerUser",
            "dcm_tenantuser", "Tenant"
    );

    public static void logLoginSuccess(String user, String domain, String role, String srcIpAddress) {
        String fullUsername = getFullUsername(user, domain);
        ActionLogger.info("username=" + fullUsername + ",action=" + LoginAction.Login + ",role=" + ROLE_MAP.get(role) +
                ",srcIPAddress=" + srcIpAddress);
    }

    public static void logLoginFail(String user, String domain, String srcIpAddress) {
        String fullUsername = getFullUsername(user, domain);
        ActionLogger.info("username=" + fullUsername + ",action=" + LoginAction.LoginFailed + ",srcIPAddress=" + srcIpAddress);
    }

    public static void logLogout(String user, String domain, String role, String srcIpAddress) {
        String fullUsername = getFullUsername(user, domain);
        ActionLogger.info("username=" + fullUsername + ",action=" + LoginAction.Logout + ",role=" + ROLE_MAP.get(role) +
                ",srcIPAddress=" + srcIpAddress);
    }

    private static String getFullUsername(String user, String domain) {
        String fullUsername;
        if (domain != null && !domain.isBlank()) {
            // For domain "dom" and user "bob" this gives dom\bob; a null, empty or whitespace-only
            // domain leaves just "bob".
            fullUsername = domain + "\\" + user;
        } else {
            fullUsername = user;
        }
        return fullUsername;
    }
}
