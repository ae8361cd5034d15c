/*
 * Resolves the calling user from the request through UserUtil. It then either returns that user
 * alone or, after a canListUsers check, converts the records from UserMgmtHandler into
 * GeneralUserInfo. A lookup of one user by id is open to that user and to callers who pass
 * canListUsers. Database failures become INTERNAL_ERROR without a message.
 */
package com.intel.console.rest.service.user;

import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.GeneralUserInfo;
import com.intel.console.server.bean.setting.UserInfo;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.login.UserMgmtHandler;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Service;

/**
 * Reads console users. Every caller may read itself; reading other users takes at least the power
 * user role, as the getUsers servlet operation does.
 */
@Service
public class GetUserService {

    /**
     * With currentUser true the list holds only the calling user.
     */
    public List<GeneralUserInfo> getAllConsoleUsers(HttpServletRequest request, Boolean currentUser) {
        UserInfo current = UserUtil.getCurrentUser(request);
        List<GeneralUserInfo> users = new ArrayList<GeneralUserInfo>();
        // Boolean.TRUE.equals treats a null flag as false, so a missing parameter lists all users.
        if (Boolean.TRUE.equals(currentUser)) {
            // The current user is returned as resolved from the request, without calling
            // UserMgmtHandler.
            users.add(UserUtil.toGeneralUserInfo(current));
            return users;
        }

        if (!UserUtil.canListUsers(current)) {
            throw UserUtil.noPrivilege();
        }
        try {
            for (UserInfo one : UserMgmtHandler.getUsers()) {
                users.add(UserUtil.toGeneralUserInfo(one));
            }
        } catch (ConsoleDbException e) {
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }
        return users;
    }

    public GeneralUserInfo getConsoleUser(HttpServletRequest request, Integer userId) {
        UserInfo current = UserUtil.getCurrentUser(request);
        // A caller reading its own id passes without canListUsers; any other id needs it.
        if (current.getId() != userId && !UserUtil.canListUsers(current)) {
            throw UserUtil.noPrivilege();
        }

        UserInfo user = null;
        try {
            user = UserMgmtHandler.getUserInfo(userId);
        } catch (ConsoleDbException e) {
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }
        // The privilege check runs before the lookup, so a caller without the right gets
        // no-privilege even for an id that does not exist.
        if (user == null) {
            throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
        }
        return UserUtil.toGeneralUserInfo(user);
    }
}
