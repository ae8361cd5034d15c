/*
 * Serves one tenant operation, getLicenseInfo, which returns the installed license details from
 * LicenseManager wrapped in a JobResponse; any other op throws NotImplementedException. No op
 * reads a request bean, so getRequestObjClass returns null for every op. Access is limited by the
 * role check inherited from TenantBaseServlet.
 */
package com.intel.console.tenantServer.servlet;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.license.LicenseInfo;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.global.JobContext;
import com.intel.console.server.license.LicenseManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.NotImplementedException;

public class TenantLicenseServlet extends TenantBaseServlet {

    private static final long serialVersionUID = -6386308800746675449L;

    private static final String OP_CODE_GET_LICENSE_INFO = "getLicenseInfo";

    @Override
    protected String doJob(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException,
            ConsoleException, ConsoleException {
        JobContext context = this.getJobContext(req);
        // Calling equals on the constant means a null op does not fail here. It falls through to
        // NotImplementedException instead.
        if (OP_CODE_GET_LICENSE_INFO.equals(context.op)) {
            return doGetLicenseInfo(req, resp);
        }
        throw new NotImplementedException(context.op);
    }

    @Override
    protected Class<? extends BaseBean> getRequestObjClass(String op) {
        return null;
    }

    /**
     * Reads nothing from the request, so every caller allowed in by the role check gets the same
     * license information.
     */
    private String doGetLicenseInfo(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        LicenseInfo licenseInfo = LicenseManager.getInstalledLicenseInfo();
        JobResponse response = new JobResponse();
        response.setResponseObj(licenseInfo);
        return writeJavaObjToResponse(resp, response);
    }

}
