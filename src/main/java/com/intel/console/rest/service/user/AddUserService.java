/*
 * Checks that the caller is an administrator, validates the requested role and password, then
 * builds a server-side UserInfo with a digested password and creates it through UserMgmtHandler.
 * The stored record is read back by its new id, logged through ActionLogger and returned in REST
 * form through UserUtil. Server exceptions become RestException: argument errors go through
 * UserUtil.toRestException, and database, internal and security errors become INTERNAL_ERROR
 * carrying the exception message.
 */
package com.intel.console.rest.service.user;

import com.intel.console.rest.Infrastructure.AAInterceptor;
import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.GeneralUserInfo;
import com.intel.console.server.bean.setting.UserInfo;
import com.intel.console.server.configuration.validator.ValidatorUtilities;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.infrastructure.ActionLogger;
import com.intel.console.server.login.UserMgmtHandler;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Service;

/**
 * Creates console accounts (account type 0), which only administrators may do, as with the
 * createUser servlet operation.
 */
@Service
public class AddUserService {

    /**
     * Returns the stored user, with its new id.
     */
    public GeneralUserInfo addConsoleUser(HttpServletRequest request, GeneralUserInfo userInfo) {
        UserInfo current = UserUtil.getCurrentUser(request);
        if (!UserUtil.isAdmin(current)) {
            throw UserUtil.noPrivilege();
        }

        // A null account type is accepted and treated as a console account; any other value is
        // rejected.
        if (userInfo.getAccountType() != null && userInfo.getAccountType() != UserMgmtHandler.ACCOUNT_TYPE_CONSOLE) {
            throw new RestException(ErrorCode.ACCOUNT_TYPE_IS_INVALID);
        }
        if (userInfo.getRole() == null) {
            throw new RestException(ErrorCode.ROLE_IS_REQUIRED);
        }
        // A result of -1 marks a role that getUserType does not recognize.
        int type = UserUtil.getUserType(userInfo.getRole());
        if (type == -1) {
            throw new RestException(ErrorCode.INVALID_ROLE);
        }
        if (userInfo.getPassword() == null || userInfo.getPassword().isEmpty()) {
            throw new RestException(ErrorCode.PASSWORD_IS_REQUIRED);
        }
        // A true result from validatePasswordEx rejects the password.
        if (ValidatorUtilities.validatePasswordEx(userInfo.getPassword())) {
            throw new RestException(ErrorCode.INVALID_PASSWORD);
        }

        UserInfo data = new UserInfo();
        data.setName(userInfo.getName());
        data.setDesc(userInfo.getDescription());
        data.setType(type);
        // The account type is forced here, whatever the request held.
        data.setAccountType(UserMgmtHandler.ACCOUNT_TYPE_CONSOLE);
        // The password reaches the store as the result of UserUtil.digestPassword, not as given.
        data.setPwd(UserUtil.digestPassword(userInfo.getPassword()));

        UserInfo user = null;
        try {
            UserMgmtHandler.createUser(data);
            // The record is reread by data's id after createUser, so the response reflects what
            // was stored rather than what the request held.
            user = UserMgmtHandler.getUserInfo(data.getId());
        } catch (ConsoleIllegalArgumentException e) {
            throw UserUtil.toRestException(e);
        } catch (ConsoleDbException | ConsoleInternalException | ConsoleSecurityException e) {
            throw new RestException(ErrorCode.INTERNAL_ERROR, e.getMessage());
        }

        // Logging happens only after a successful create, and it uses the stored values.
        ActionLogger.logUserMgmt(AAInterceptor.getCurrentUserName(),
                "create user",
                user.getId(),
                user.getName(),
                user.getType(),
                user.getAccountType(),
                user.getDesc());

        return UserUtil.toGeneralUserInfo(user);
    }
}
