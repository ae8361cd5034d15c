/*
 * Checks that the caller is an administrator, loads the target user, and refuses if the user does
 * not exist or has type 0. For type 4 users DcModel.removeTenantEntity runs first; the deletion is
 * then logged, and the user is removed through UserMgmtHandler by id. Database and stub failures
 * become INTERNAL_ERROR carrying the message.
 */
package com.intel.console.rest.service.user;

import com.intel.console.rest.Infrastructure.AAInterceptor;
import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.server.bean.IdRequest;
import com.intel.console.server.bean.setting.UserInfo;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.ActionLogger;
import com.intel.console.server.login.UserMgmtHandler;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Service;

/**
 * Deletes a user, which only administrators may do, as with the removeUser servlet operation. The
 * built-in super administrator (type 0) cannot be deleted; a tenant user's entities are removed
 * with it.
 */
@Service
public class DeleteUserService {

    public void deleteConsoleUser(HttpServletRequest request, Integer userId) {
        UserInfo current = UserUtil.getCurrentUser(request);
        if (!UserUtil.isAdmin(current)) {
            throw UserUtil.noPrivilege();
        }

        try {
            UserInfo user = UserMgmtHandler.getUserInfo(userId);
            if (user == null) {
                throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
            }
            if (user.getType() == 0) {
                // Refused with the same no-privilege error as a non-admin caller, so the two cases
                // look alike to the client.
                throw UserUtil.noPrivilege();
            }
            if (user.getType() == 4) {
                // Runs before the log entry and the removal, so if it throws, the user is not
                // removed.
                DcModel.removeTenantEntity(user.getId(), AAInterceptor.getCurrentUserName());
            }

            // The log entry is written before removeUser, so it is recorded even if the removal
            // then fails.
            ActionLogger.logUserMgmt(AAInterceptor.getCurrentUserName(),
                    "delete user",
                    user.getId(),
                    user.getName(),
                    user.getType(),
                    user.getAccountType(),
                    user.getDesc());

            UserMgmtHandler.removeUser(new IdRequest(user.getId()));
        } catch (ConsoleDbException | ConsoleStubException e) {
            throw new RestException(ErrorCode.INTERNAL_ERROR, e.getMessage());
        }
    }
}
