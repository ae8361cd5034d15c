package com.intel.console.server.login;

/**
 * List of user actions for logging
 */
public enum LoginAction {
    /**
     * Each name is written verbatim as the action field of a log line.
     */
    Login,
    LoginFailed,
    Logout
}
