package com.intel.console.rest.service.user;

import com.intel.console.rest.Infrastructure.AAInterceptor;
import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.GeneralUserInfo;
import com.intel.console.server.bean.setting.UserInfo;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.infrastructure.security.SecurityHandler;
import com.intel.console.server.login.DcmLoginModule;
import com.intel.console.server.login.UserMgmtHandler;
import com.intel.console.server.infrastructure.ConsoleErrorCode;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpStatus;

/**
 * The REST caller as a console user, and the conversions shared by the user services.
 */
public class UserUtil {

    /**
     * Whether this header is absent decides if the caller logged in with the dcm* headers (see
     * getCurrentUser).
     */
    private static final String AUTHORIZATION_FIELD = "Authorization";
    private static final String ACCOUNT_FIELD_HEADER = "dcmAccountType";

    // login types of the dcmAccountType header, as AAInterceptor reads them
    private static final int LOGIN_TYPE_AD = 1;
    private static final int LOGIN_TYPE_LDAP = 2;

    // the user types a role can be given, in the order roles are looked up
    private static final int[] ROLE_USER_TYPES = {1, 3, 2, 4};

    /**
     * Returns the user AAInterceptor authenticated for this request: the T_User row of the login
     * name for the account type used. A caller without a row of its own (e.g. a member of an AD or
     * LDAP group, or an OAuth login) gets a UserInfo with id -1, the login name and the user type
     * of the login; the type is known only for the dcm* header login, otherwise the guest type 2
     * is used.
     */
    public static UserInfo getCurrentUser(HttpServletRequest request) {
        String name = AAInterceptor.getCurrentUserName();
        // Without an Authorization header, the caller used the dcm* header login. Only that login
        // carries an account type in the request.
        boolean headerLogin = request.getHeader(AUTHORIZATION_FIELD) == null;

        // The console account type stays when the header names some other login type.
        int accountType = UserMgmtHandler.ACCOUNT_TYPE_CONSOLE;
        if (headerLogin) {
            try {
                // A missing header also throws NumberFormatException, since Integer.parseInt
                // rejects null. The console account type is then kept.
                int loginType = Integer.parseInt(request.getHeader(ACCOUNT_FIELD_HEADER));
                if (loginType == LOGIN_TYPE_AD) {
                    accountType = UserMgmtHandler.ACCOUNT_TYPE_AD_USER;
                } else if (loginType == LOGIN_TYPE_LDAP) {
                    accountType = UserMgmtHandler.ACCOUNT_TYPE_LDAP_USER;
                }
            } catch (NumberFormatException e) {
                // AAInterceptor has refused such a request already
            }
        }

        try {
            if (name != null) {
                // The lookup is by name within one account type, so the same name as a console
                // user and as an AD user are different users.
                UserInfo found = UserMgmtHandler.getUserByName(name, accountType, null);
                if (found != null) {
                    return UserMgmtHandler.getUserInfo(found.getId());
                }
            }
        } catch (ConsoleDbException e) {
            // A database failure is reported as an internal error. It never falls through to the
            // fallback user below.
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }

        UserInfo loginInfo = headerLogin ? AAInterceptor.getCurrentUserInfo() : null;
        UserInfo user = new UserInfo();
        user.setName(name);
        user.setAccountType(accountType);
        // 2 is the guest type, which canListUsers refuses, so an unknown login sees only itself.
        user.setType(loginInfo != null ? loginInfo.getType() : 2);
        user.setRole(DcmLoginModule.getRole(user.getType()));
        return user;
    }

    /**
     * Super administrators (type 0) and administrators (type 1).
     */
    static boolean isAdmin(UserInfo user) {
        return user.getType() == 0 || user.getType() == 1;
    }

    /**
     * Guests (type 2) and tenant users (type 4) may see only themselves.
     */
    static boolean canListUsers(UserInfo user) {
        return user.getType() != 2 && user.getType() != 4;
    }

    /**
     * The role a user type is shown with, e.g. "dcm_admin" for types 0 and 1.
     */
    static String getRole(int type) {
        return DcmLoginModule.getRole(type);
    }

    /**
     * The user type for a role name (case ignored), or -1 when no assignable type has that role.
     */
    static int getUserType(String role) {
        // Type 0 is not listed, so no role name ever yields the super administrator type;
        // "dcm_admin" gives 1. When two types share a role, the earlier one in ROLE_USER_TYPES
        // wins.
        for (int type : ROLE_USER_TYPES) {
            // The role must not be null. Surrounding spaces are trimmed, so " DCM_ADMIN " matches
            // "dcm_admin".
            if (DcmLoginModule.getRole(type).equalsIgnoreCase(role.trim())) {
                return type;
            }
        }
        return -1;
    }

    /**
     * The REST view of a user. The numeric type is replaced by its role name, and only the fields
     * set below are copied.
     */
    static GeneralUserInfo toGeneralUserInfo(UserInfo user) {
        GeneralUserInfo info = new GeneralUserInfo();
        info.setId(user.getId());
        info.setName(user.getName());
        info.setDescription(user.getDesc());
        info.setRole(getRole(user.getType()));
        info.setAccountType(user.getAccountType());
        info.setDomain(user.getDomain());
        return info;
    }

    /**
     * Console passwords are stored from the SHA-1 then SHA-256 digest of the clear text, the form
     * in which AAInterceptor checks them at login.
     */
    static String digestPassword(String password) {
        try {
            // SHA-256 is taken of the SHA-1 result, not of the clear text. Swapping or dropping a
            // step stops stored passwords from matching.
            String digest = SecurityHandler.getInstance().digest("SHA-1", password);
            return SecurityHandler.getInstance().digest("SHA-256", digest);
        } catch (Exception e) {
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }
    }

    /**
     * Maps the argument errors of UserMgmtHandler.createUser/updateUser to REST error codes.
     */
    static RestException toRestException(ConsoleIllegalArgumentException e) {
        switch (e.getErrorCode()) {
            case ConsoleErrorCode.ERR_USER_EMPTY_NAME:
                return new RestException(ErrorCode.USER_NAME_IS_REQUIRED);
            case ConsoleErrorCode.ERR_USER_INVALID_TYPE:
            // The REST API takes roles, not types, so a bad type and a bad role both reach the
            // client as INVALID_ROLE.
            case ConsoleErrorCode.ERR_USER_INVALID_ROLE:
                return new RestException(ErrorCode.INVALID_ROLE);
            case ConsoleErrorCode.ERR_USER_EMPTY_PWD:
                return new RestException(ErrorCode.PASSWORD_IS_REQUIRED);
            case ConsoleErrorCode.ERR_USER_INVALID_NAME:
                return new RestException(ErrorCode.INVALID_NAME);
            case ConsoleErrorCode.ERR_USER_NAME_EXISTS:
                return new RestException(ErrorCode.USER_NAME_EXISTS);
            default:
                // Codes not listed above keep the handler's message in the response.
                return new RestException(ErrorCode.INVALID_PARAMETER, e.getMessage());
        }
    }

    /**
     * Sends 403 Forbidden with NO_PRIVILEDGE.
     */
    static RestException noPrivilege() {
        return new RestException(ErrorCode.NO_PRIVILEDGE, HttpStatus.FORBIDDEN);
    }
}
