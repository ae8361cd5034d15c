/*
 * Login failure built on the JAAS LoginException rather than ConsoleException. It records whether
 * the database caused the failure.
 */
package com.intel.console.server.exception;

import javax.security.auth.login.LoginException;

public class ConsoleLoginException extends LoginException {

    private static final long serialVersionUID = 1181314065015184480L;
    /**
     * Fixed at construction; it tells a database failure apart from a credential failure.
     */
    private final boolean dbFailure;

    public boolean isDbFailure() {
        return dbFailure;
    }

    public ConsoleLoginException(String msg, boolean isDbFailure) {
        super(msg);
        this.dbFailure = isDbFailure;
    }
}
