/*
 * Lets tenant servlets serve only logged-in callers whose role is one of two accepted role
 * strings. It does this by overriding the base servlet's authorization hook, so every subclass
 * inherits the check.
 */
package com.intel.console.tenantServer.servlet;

import com.intel.console.server.exception.ConsoleAuthCheckException;
import com.intel.console.server.global.JobContext;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.servlet.BaseServlet;
import com.intel.console.server.infrastructure.ConsoleErrorCode;

public abstract class TenantBaseServlet extends BaseServlet {

    private static final long serialVersionUID = -3570887535292506129L;

    @Override
    protected void checkAuth(JobContext context) throws ConsoleAuthCheckException {
        // A null role means the caller is not logged in. This test comes first, so the privilege
        // error is only ever reported to callers who are logged in.
        if (context.role == null) {
            throw new ConsoleAuthCheckException(
                    ConsoleResource.getMessage("not_authenticated"), ConsoleErrorCode.ERR_NOT_AUTHENTICATED);
        }

        // Roles are matched exactly and case-sensitively. Any other value, including an empty
        // string, gets the insufficient-privilege error.
        if (!"dcm_admin".equals(context.role) && !"dcm_tenantuser".equals(context.role)) {
            throw new ConsoleAuthCheckException(
                    ConsoleResource.getMessage("insufficient_privilege"), ConsoleErrorCode.ERR_INSUFFICIENT_PRIVILEGE);
        }
    }
}
