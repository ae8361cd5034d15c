/*
 * Serves license requests: reading the installed license information, and installing a new license
 * from an upload in two variants. doJob picks the handler from the operation name in the job
 * context. The two install operations are registered as privileged when the class loads. The first
 * install variant reads the upload through FileUploadUtility and returns an empty response. The
 * second reads the multipart part named uploadedfile0 and returns the license info.
 */
package com.intel.console.server.servlet;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.license.LicenseInfo;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.global.JobContext;
import com.intel.console.server.infrastructure.ActionLogger;
import com.intel.console.server.infrastructure.FileUploadUtility;
import com.intel.console.server.license.LicenseManager;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

public class LicenseServlet extends BaseServlet {

    private static final long serialVersionUID = -2376565605228706824L;
    private static final String OP_CODE_INSTALL_LICENSE = "installLicense";
    private static final String OP_CODE_GET_LICENSE_INFO = "getLicenseInfo";
    private static final String OP_CODE_INSTALL_LICENSE_v2 = "installLicensev2";
    private static final String DEFAULT_FILE_PART_NAME = "uploadedfile0";

    static {
        // Runs once at class load and adds both install operation names to the inherited
        // privilegedOps collection; getLicenseInfo is not added.
        privilegedOps.addAll(Arrays.asList(new String[] { OP_CODE_INSTALL_LICENSE, OP_CODE_INSTALL_LICENSE_v2 }));
    }

    /**
     * Returns 0 for every operation, whatever the op name.
     */
    @Override
    protected int getJobAuthDomain(JobContext jobContext, String op) {
        return 0;
    }

    @Override
    protected String doJob(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException,
            ConsoleException {
        JobContext context = getJobContext(req);

        // resolve operation by name
        String result = null;
        // An unrecognised op matches no branch, so doJob returns null.
        if (OP_CODE_GET_LICENSE_INFO.equals(context.op)) {
            result = doGetLicenseInfo(req, resp);
        } else if (OP_CODE_INSTALL_LICENSE.equals(context.op)) {
            result = doInstallLicense(req, resp);
        } else if (OP_CODE_INSTALL_LICENSE_v2.equals(context.op)) {
            result = doInstallLicense_v2(req, resp);
        }

        return result;
    }

    private String doInstallLicense(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException {
        JobContext context = getJobContext(req);
        // The install is logged before it runs, so an audit entry is written even when
        // installation then throws.
        ActionLogger.logInstallLicense(context.user, "install license");
        LicenseManager.installLicense(FileUploadUtility.getInputStream(req));
        return writeJavaObjToResponse(resp, new JobResponse());
    }

    private String doInstallLicense_v2(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            IllegalStateException, ServletException, ConsoleException {
        JobContext context = getJobContext(req);
        ActionLogger.logInstallLicense(context.user, "install license");

        // Uses the Servlet multipart API, so the request must be multipart and must carry a part
        // with exactly this name.
        Part part = req.getPart(DEFAULT_FILE_PART_NAME);

        LicenseManager.installLicense(part.getInputStream());
        // The info is read after the install call, so the response carries what LicenseManager
        // reports once the new license has been installed.
        LicenseInfo licenseInfo = LicenseManager.getInstalledLicenseInfo();

        JobResponse response = new JobResponse();
        response.setResponseObj(licenseInfo);
        return writeJavaObjToResponse(resp, response);
    }

    private String doGetLicenseInfo(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        LicenseInfo licenseInfo = LicenseManager.getInstalledLicenseInfo();

        JobResponse response = new JobResponse();
        response.setResponseObj(licenseInfo);

        return writeJavaObjToResponse(resp, response);
    }

    @Override
    protected Class<? extends BaseBean> getRequestObjClass(String op) {
        return null;
    }
}
