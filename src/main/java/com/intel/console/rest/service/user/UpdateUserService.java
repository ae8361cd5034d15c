/*
 * Checks that the caller is an administrator or the user being updated, loads the stored record,
 * and builds a new UserInfo that merges request fields over stored ones. The role, when given, is
 * mapped and checked; a password, when given, is validated and digested. After
 * UserMgmtHandler.updateUser the record is reread, and both the old and the new values go to
 * ActionLogger.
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
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.infrastructure.ActionLogger;
import com.intel.console.server.login.UserMgmtHandler;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Service;

/**
 * Updates a user. Administrators may update anyone; other users only themselves, without a
 * change of role. Fields left out keep their stored value; account type and domain never change.
 */
@Service
public class UpdateUserService {

    public void updateConsoleUser(HttpServletRequest request, GeneralUserInfo userInfo) {
        UserInfo current = UserUtil.getCurrentUser(request);
        boolean isAdmin = UserUtil.isAdmin(current);
        if (!isAdmin && current.getId() != userInfo.getId()) {
            throw UserUtil.noPrivilege();
        }

        UserInfo old = null;
        try {
            old = UserMgmtHandler.getUserInfo(userInfo.getId());
        } catch (ConsoleDbException e) {
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }
        if (old == null) {
            throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
        }

        // A fresh UserInfo is filled here, so only the fields set below are carried from the
        // request or the stored record.
        UserInfo data = new UserInfo();
        data.setId(old.getId());
        // A null name or description keeps the stored one; an empty string is not null and
        // replaces it.
        data.setName(userInfo.getName() != null ? userInfo.getName() : old.getName());
        data.setDesc(userInfo.getDescription() != null ? userInfo.getDescription() : old.getDesc());
        data.setAccountType(old.getAccountType());
        data.setDomain(old.getDomain());
        // The device number limit is always taken from the stored record and cannot be changed
        // through this call.
        data.setDeviceNumberLimit(old.getDeviceNumberLimit());

        int type = old.getType();
        if (userInfo.getRole() != null) {
            type = UserUtil.getUserType(userInfo.getRole());
            if (type == -1) {
                throw new RestException(ErrorCode.INVALID_ROLE);
            }
            // A non-admin may send a role only if it maps to the current type; for example,
            // sending its own role passes, while any other valid role gets no-privilege.
            if (!isAdmin && type != old.getType()) {
                throw UserUtil.noPrivilege();
            }
        }
        data.setType(type);

        // A null or empty password leaves pwd unset on data.
        if (userInfo.getPassword() != null && !userInfo.getPassword().isEmpty()) {
            // Only console accounts may change the password here; other account types get
            // NOT_SUPPORT_THIRD_PASSWORD_CHANGE.
            if (old.getAccountType() != UserMgmtHandler.ACCOUNT_TYPE_CONSOLE) {
                throw new RestException(ErrorCode.NOT_SUPPORT_THIRD_PASSWORD_CHANGE);
            }
            if (ValidatorUtilities.validatePasswordEx(userInfo.getPassword())) {
                throw new RestException(ErrorCode.INVALID_PASSWORD);
            }
            data.setPwd(UserUtil.digestPassword(userInfo.getPassword()));
        }

        UserInfo user = null;
        try {
            UserMgmtHandler.updateUser(data);
            user = UserMgmtHandler.getUserInfo(data.getId());
        } catch (ConsoleIllegalArgumentException e) {
            throw UserUtil.toRestException(e);
        } catch (ConsoleDbException | ConsoleSecurityException e) {
            throw new RestException(ErrorCode.INTERNAL_ERROR, e.getMessage());
        }

        // old supplies the before values and the reread user supplies the after values.
        ActionLogger.logUserMgmtUpdate(AAInterceptor.getCurrentUserName(),
                "update user",
                user.getId(),
                old.getName(),
                old.getType(),
                old.getAccountType(),
                old.getDesc(),
                user.getName(),
                user.getType(),
                user.getAccountType(),
                user.getDesc());
    }
}
