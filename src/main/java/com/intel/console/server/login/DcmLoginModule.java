/*
 * Implements a JAAS LoginModule that checks a user name and password against the T_User table.
 * Calls come in the JAAS order: initialize stores the callback handler and subject; login collects
 * the credentials and records the user's type and id; commit turns those into a DcmUserPrincipal
 * and a DcmRolePrincipal on the subject; logout removes both kinds. getRole and getUserType
 * convert between the numeric user types and the role names.
 */
package com.intel.console.server.login;

import com.intel.console.server.database.ConnectionProvider;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleLoginException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.infrastructure.security.SecurityHandler;
import com.intel.console.server.infrastructure.security.SecurityUtility;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public class DcmLoginModule implements LoginModule {

    public static final int USER_TYPE_SUPER_ADMIN = 0;
    public static final int USER_TYPE_ADMIN = 1;
    public static final int USER_TYPE_GUEST = 2;
    public static final int USER_TYPE_POWERUSER = 3;
    public static final int USER_TYPE_TENANTUSER = 4;
    public static final int USER_TYPE_NOT_EXIST = -1;

    public static final String DCM_ADMIN_ROLE = "dcm_admin";
    public static final String DCM_GUEST_ROLE = "dcm_guest";
    public static final String DCM_POWERUSER_ROLE = "dcm_poweruser";
    public static final String DCM_TENANT_ROLE = "dcm_tenantuser";

    private CallbackHandler handler;
    private Subject subject;

    private String login;

    /**
     * Stays USER_TYPE_NOT_EXIST from initialize until login finds a matching row.
     */
    private int userType;
    private int id;

    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
        handler = callbackHandler;
        this.subject = subject;
        userType = USER_TYPE_NOT_EXIST;
    }

    @Override
    public boolean login() throws ConsoleLoginException {
        Callback[] callbacks = new Callback[2];
        callbacks[0] = new NameCallback("login");
        callbacks[1] = new PasswordCallback("password", true);
        try {
            handler.handle(callbacks);
            String name = ((NameCallback) callbacks[0]).getName();
            // The password array is turned into a String before checking, so the later steps work
            // on text.
            String password = String.valueOf(((PasswordCallback) callbacks[1]).getPassword());
            int[] validateResult = validateUserPassword(name, password);
            userType = validateResult[0];
            id = validateResult[1];

            // This LoginException is caught by the generic catch below and rethrown as
            // ConsoleLoginException with the flag false.
            if (userType == DcmLoginModule.USER_TYPE_NOT_EXIST) {
                throw new LoginException("Authentication failed");
            }
            login = name;
        } catch (ConsoleDbException e) {
            throw new ConsoleLoginException(e.getMessage(), true);
        } catch (Exception e) { //IOException, UnsupportedCallbackException
            throw new ConsoleLoginException(e.getMessage(), false);
        }
        return true;
    }

    public static String getRole(int userType) {
        String role;
        switch (userType) {
            // Super admin and admin both map to the same admin role, so the role alone cannot tell
            // them apart.
            case USER_TYPE_SUPER_ADMIN:
            case USER_TYPE_ADMIN:
                role = DCM_ADMIN_ROLE;
                break;
            case USER_TYPE_GUEST:
                role = DCM_GUEST_ROLE;
                break;
            case USER_TYPE_POWERUSER:
                role = DCM_POWERUSER_ROLE;
                break;
            case USER_TYPE_TENANTUSER:
                role = DCM_TENANT_ROLE;
                break;
            default:
                // Unknown types get an empty role name.
                role = "";
        }
        return role;
    }

    /**
     * Not the exact inverse of getRole: the admin role always yields USER_TYPE_ADMIN, never super
     * admin, and any unmatched role falls back to guest. A null role makes the string switch
     * throw.
     */
    static int getUserType(String role) {
        switch (role) {
            case DCM_ADMIN_ROLE:
                return USER_TYPE_ADMIN;
            case DCM_POWERUSER_ROLE:
                return USER_TYPE_POWERUSER;
            case DCM_GUEST_ROLE:
                return USER_TYPE_GUEST;
            case DCM_TENANT_ROLE:
                return USER_TYPE_TENANTUSER;
        }
        return USER_TYPE_GUEST;
    }

    @Override
    public boolean commit() throws LoginException {
        try {
            // Uses the name and id stored by login, so commit is meaningful only after a
            // successful login.
            DcmUserPrincipal user = new DcmUserPrincipal(this.login, Arrays.asList(id), 0);
            this.subject.getPrincipals().add(user);
            this.subject.getPrincipals().add(new DcmRolePrincipal(getRole(this.userType)));
        } catch (Exception e) {
            throw new LoginException(e.getMessage());
        }

        return true;
    }

    @Override
    public boolean abort() throws LoginException {
        return false;
    }

    @Override
    public boolean logout() throws LoginException {
        try {
            // Removes every principal of both classes from the subject, including ones added by
            // other logins of the same classes.
            this.subject.getPrincipals().removeAll(this.subject.getPrincipals(DcmUserPrincipal.class));
            this.subject.getPrincipals().removeAll(this.subject.getPrincipals(DcmRolePrincipal.class));
        } catch (Exception e) {
            throw new LoginException(e.getMessage());
        }
        return true;
    }

    private static int[] validateUserPassword(String user, String password) throws ConsoleDbException, SQLException,
            ConsoleInternalException,ConsoleSecurityException {
        int[] ret = new int[2];
        ret[0] = USER_TYPE_NOT_EXIST;

        PreparedStatement statement = null;
        ResultSet res = null;

        Connection conn = ConnectionProvider.getConnection();
        try {
            String sql = "SELECT * FROM \"T_User\" WHERE \"name\"=?;";
            statement = conn.prepareStatement(sql);
            statement.setString(1, user);
            res = statement.executeQuery();

            String saltedPsw;

            // Several rows may share a name; rows without a salt are skipped, and the first row
            // whose hash matches wins.
            while (res.next()) {
                String saltEntrypt = res.getString("salt");
                if (saltEntrypt != null) {
                    // The stored salt is encrypted and is decrypted before use.
                    String salt = SecurityHandler.getInstance().getDatabasePasswordDecrypter().decrypt(saltEntrypt);
                    try {
                        // The password is hashed twice with the same salt, and only the second
                        // result is compared with the stored password column.
                        saltedPsw = SecurityUtility.generateSaltHash(password, salt);
                        saltedPsw = SecurityUtility.generatePasswordSaltHash(saltedPsw, salt);
                        String pswInDB = res.getString("password");
                        if ((saltedPsw != null) && (saltedPsw.equals(pswInDB))) {
                            ret[0] = res.getInt("type");
                            ret[1] = res.getInt("id");
                            break;
                        }
                    } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
                        throw new ConsoleSecurityException(e.getMessage(), ConsoleSecurityException.ConsoleSecurityExceptionReason.KEY_INVALID, e, -1);
                    }
                }
            }
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }
        // Holds {type, id}; when nothing matches, the type is USER_TYPE_NOT_EXIST and the id stays
        // 0.
        return ret;
    }
}
