package com.intel.console.server.servlet;

import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.IdRequest;
import com.intel.console.server.bean.JobBaseResponse;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.dcModel.AssociateDisAssociateGroupRequest;
import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.bean.dcModel.GeneralTaskInfo;
import com.intel.console.server.bean.dcModel.GeneralTaskRequest;
import com.intel.console.server.bean.dcModel.ImportExcelRequestData;
import com.intel.console.server.bean.dcModel.ImportTaskInfo;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.dcModeling.DcModelAction;
import com.intel.console.server.dcModeling.DcModelActionLogger;
import com.intel.console.server.dcModeling.DeviceDetails;
import com.intel.console.server.dcModeling.DiscoverTaskIPInfo;
import com.intel.console.server.dcModeling.EditDiscoveryTaskInfo;
import com.intel.console.server.excelimport.ExcelImporter;
import com.intel.console.server.exception.ConsoleAuthCheckException;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.ConsoleUtility;
import com.intel.console.server.global.JobContext;
import com.intel.console.server.infrastructure.ActionLogger;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.FileUploadUtility;
import com.intel.console.server.infrastructure.datamanagement.CriteriaObjHandler;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.login.UserMgmtHandler;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

/**
 * Each handler reads its request object from the JobContext, rejects a null request object with an
 * error response, and otherwise writes a JobResponse; handlers that accept a CriteriaDescriptor
 * validate it first and return the validation response unchanged when it is non-null.
 */
public class DcModelServlet extends BaseServlet {

    private String deleteGeneralTask(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException, ConsoleStubException, ConsoleDbException,ConsoleSecurityException  {

        GeneralTaskRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (GeneralTaskRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }
        DcModel.deleteGeneralTask(reqData);
        JobResponse response = new JobResponse();
        response.setResponseObj(null);

        return writeJavaObjToResponse(resp, response);
    }

    private String editDiscoveryTask(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException, ConsoleStubException, ConsoleDbException,ConsoleSecurityException  {

        EditDiscoveryTaskInfo reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (EditDiscoveryTaskInfo) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }
        DcModel.editDiscoveryTask(reqData);
        JobResponse response = new JobResponse();
        response.setResponseObj(null);

        return writeJavaObjToResponse(resp, response);
    }

    private String getDiscoveryTaskInfo(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException, ConsoleStubException, ConsoleDbException,ConsoleSecurityException  {

        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }
        EditDiscoveryTaskInfo info = DcModel.getDiscoveryGeneralTask(reqData);
        JobResponse response = new JobResponse();
        response.setResponseObj(info);

        return writeJavaObjToResponse(resp, response);
    }

    private String getDiscoveryTaskIPList(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException, ConsoleStubException, ConsoleDbException, ConsoleSecurityException {

        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        CriteriaDescriptor crDes = null;
        if (context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
        }
        JobBaseResponse res;
        if (crDes != null) {
            res = CriteriaObjHandler.checkCriteriaObj(DiscoverTaskIPInfo.class, crDes);
            if (res != null) {
                return writeJavaObjToResponse(resp, res);
            }
            res = CriteriaObjHandler.handleCriteriaObj(DiscoverTaskIPInfo.class, DcModel.getDiscoveryTaskIPList(reqData), crDes);
        } else {
            JobResponse response = new JobResponse();
            response.setResponseObj(DcModel.getDiscoveryTaskIPList(reqData));
            res = response;
        }
        return writeJavaObjToResponse(resp, res);

    }

    private String getNewAddedDevices(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException, ConsoleStubException, ConsoleDbException, ConsoleSecurityException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

         CriteriaDescriptor crDes = null;
         if (context.jobRequest != null) {
             crDes = context.jobRequest.getCriteriaObj();
         }
         JobBaseResponse res;
         if (crDes != null) {
             res = CriteriaObjHandler.checkCriteriaObj(DeviceDetails.class, crDes);
             if (res != null) {
                 return writeJavaObjToResponse(resp, res);
             }
             res = CriteriaObjHandler.handleCriteriaObj(DeviceDetails.class, DcModel.getNewAddedDevices(reqData), crDes);
         } else {
             JobResponse response = new JobResponse();
             response.setResponseObj(DcModel.getNewAddedDevices(reqData));
             res = response;
         }
         return writeJavaObjToResponse(resp, res);
    }

    private String restartDiscoveryTask(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException, ConsoleStubException, ConsoleDbException, ConsoleSecurityException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        DcModel.restartDiscoveryTask(reqData);
        JobResponse response = new JobResponse();
        response.setResponseObj(null);

        return writeJavaObjToResponse(resp, response);
    }

    private String stopCurDiscoveryTask(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException, ConsoleStubException, ConsoleDbException, ConsoleSecurityException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        DcModel.stopCurDiscoveryTask(reqData);
        JobResponse response = new JobResponse();
        response.setResponseObj(null);

        return writeJavaObjToResponse(resp, response);
    }

    private String getGeneralTaskList(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException, ConsoleStubException, ConsoleDbException, ConsoleSecurityException {
        JobContext context = getJobContext(req);

        IdRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        CriteriaDescriptor crDes = null;
        int userId = UserMgmtHandler.getCurrentUserId(req);
        if (context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
        }
        JobBaseResponse res;


        // An id of -1 means no particular task is requested, so the list is returned using the
        // page given in the criteria as it stands.
        if (reqData.getId() == -1) {
            if (crDes != null) {
                res = CriteriaObjHandler.checkCriteriaObj(GeneralTaskInfo.class, crDes);
                if (res != null) {
                    return writeJavaObjToResponse(resp, res);
                }
                res = CriteriaObjHandler.handleCriteriaObj(GeneralTaskInfo.class, DcModel.getGeneralTaskList(), crDes);
            } else {
                JobResponse response = new JobResponse();
                response.setResponseObj(DcModel.getGeneralTaskList());
                res = response;
            }
        } else {
            if (crDes != null) {
                res = CriteriaObjHandler.checkCriteriaObj(GeneralTaskInfo.class, crDes);
                if (res != null) {
                    return writeJavaObjToResponse(resp, res);
                }

                // walk the pages until the one holding the requested task is found
                GeneralTaskInfo[] generalTaskInfo = DcModel.getGeneralTaskList();
                // The original page is remembered so the fallback further down can restore it if
                // the requested task is never found on any page.
                int initPage = crDes.getPaginationObj().getCurrentPage();
                int curPage = initPage;
                crDes.getPaginationObj().setCurrentPage(curPage);
                int taskId = reqData.getId();
                int totalCount = 0;
                // The loop stops on an invalid criteria object, an empty page, the page holding
                // the task, or once the rows counted reach the full list size. For example, with
                // 25 tasks and 10 per page starting at page 1, the counts are 10, 20 and 25, so at
                // most three pages are tried.
                while (CriteriaObjHandler.checkCriteriaObj(GeneralTaskInfo.class, crDes) == null) {
                    JobResponse r = CriteriaObjHandler.handleCriteriaObj(GeneralTaskInfo.class, generalTaskInfo, crDes);
                    GeneralTaskInfo[] curList = (GeneralTaskInfo[]) r.getResponseObj();
                    // An empty page ends the walk even when totalCount is still short, which keeps
                    // the loop from running past the last page forever.
                    if (curList == null || curList.length == 0) {
                        break;
                    }
                    // Matching uses the task id from the request. The first page that contains it
                    // becomes the response, so its current page points to where the task is.
                    if (Arrays.stream(curList).anyMatch(info -> info.getTaskId() == taskId)) {
                        res = r;
                        break;
                    }
                    totalCount += curList.length;
                    if (totalCount >= generalTaskInfo.length) {
                        break;
                    }
                    // The page number is advanced on the shared criteria object, so
                    // handleCriteriaObj sees the new page on the next pass.
                    crDes.getPaginationObj().setCurrentPage(++curPage);
                }
                // res is definitely assigned here only because break leaves the loop before any
                // other assignment; if the task was not found, the starting page is requested
                // again against a freshly fetched list.
                if (res == null) {
                    crDes.getPaginationObj().setCurrentPage(initPage);
                    res = CriteriaObjHandler.handleCriteriaObj(GeneralTaskInfo.class, DcModel.getGeneralTaskList(), crDes);
                }
            }else{
                JobResponse response = new JobResponse();
                response.setResponseObj(DcModel.getGeneralTaskList());
                res = response;
            }
        }

        // hide result files that belong to other users
        GeneralTaskInfo[] allTasks = (GeneralTaskInfo[]) ((JobResponse) res).getResponseObj();
        for (GeneralTaskInfo task : allTasks) {
            String fileName = task.getFileName();
            if (fileName != null) {
                // An owner id is taken from the text between the last "-usrid-" and the last dot.
                // For example "result-usrid-42.xlsx" gives 42. Names that do not fit this pattern
                // are left visible.
                int idIndex = fileName.lastIndexOf("-usrid-");
                int dotIndex = fileName.lastIndexOf(".");
                // The parse is only attempted when both markers come after index 0. If the dot
                // comes before the marker, substring throws StringIndexOutOfBoundsException, which
                // this catch does not handle.
                if (idIndex > 0 && dotIndex > 0) {
                    try {
                        int fileOwner = Integer.parseInt(fileName.substring(idIndex + "-usrid-".length(), dotIndex));
                        if (userId != fileOwner) {
                            task.setFileName(null);
                        }
                    } catch (NumberFormatException e) {
                        AppLogger.error(fileName, e);
                    }
                }
            }
        }

        return writeJavaObjToResponse(resp, res);
    }


    private String reImportFailedDevices(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException, ConsoleStubException  {
        JobContext context = getJobContext(req);

        IdRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, -1, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        // The -1 passed first is the same value getImportTask and getResultFile receive further
        // down.
        ExcelImporter.getInstance().reImportFailedDevices(-1, reqData.getId(), context.userId);
        response.setResponseObj(null);

        return writeJavaObjToResponse(resp, response);
    }

    private String importExcel(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException, ConsoleStubException  {
        JobContext context = getJobContext(req);

        ImportExcelRequestData reqData = null;
        if (context.jobRequest != null) {
            reqData = (ImportExcelRequestData) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, -1, "request data is empty or in invalid format");
        }

        // The stored file name must resolve inside the data files folder before any import starts.
        // The reply is the same generic error as for a missing request, so callers cannot tell the
        // two cases apart.
        if (!ConsoleUtility.isInDataFilesFolder(reqData.getFilename())) {
            return errorResponse(resp, context, -1, "request data is empty or in invalid format");

        }
        // The action is logged before the import begins, so it is recorded even if beginImport
        // then throws.
        ActionLogger.logImportExcel(context.user, "import excel", reqData.getOriginalname());

        JobResponse response = new JobResponse();
        ExcelImporter.getInstance().beginImport(reqData.getPassword(), reqData.getFilename(), reqData.getOriginalname(),
                reqData.getNote(), reqData.isCpuTelemetryCap(), reqData.isHasOverrideCredentials(), reqData.getOverrideCredentials(), context.userId);
        response.setResponseObj(null);

        return writeJavaObjToResponse(resp, response);
    }

    private String uploadExcel(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException, ConsoleStubException {
        InputStream is = null;
        JobContext context = getJobContext(req);

        // The multipart part named "uploadedfile0" is tried first. IllegalStateException or
        // ServletException, which a non-multipart or oversized request can raise, is ignored so
        // that the fallback reader below is used instead.
        try {
            Part part = req.getPart("uploadedfile0");
            if (part != null) {
                is = part.getInputStream();
            }
        } catch (IllegalStateException | ServletException e) {
            // consume this exception
        }

        // The fallback reader is consulted only when no part stream was obtained.
        if (is == null) {
            is = FileUploadUtility.getInputStream(req);
        }

        if (is == null) {
            return errorResponse(resp, context, -1, "request data is empty or in invalid format");
        }

        ImportExcelRequestData reqData = null;
        if (context.jobRequest != null) {
            reqData = (ImportExcelRequestData) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, -1, "request data is empty or in invalid format");
        }

        try {
            JobResponse response = new JobResponse();
            int userId = UserMgmtHandler.getCurrentUserId(req);
            // Only the last path segment of the client name is kept, whether it is split by '/' or
            // '\\'. For example "a/b\\c.xlsx" becomes "c.xlsx". The names "." and ".." are
            // rejected next because they still refer to directories.
            String uploadName = baseFileName(reqData.getFilename());
            if (".".equals(uploadName) || "..".equals(uploadName)) {
                return errorResponse(resp, context, -1, "request data is empty or in invalid format");
            }
            String newFile = ExcelImporter.getInstance().saveFile(is, uploadName, userId);
            // The saved name is kept in the session so deleteResultFile can act on the most recent
            // upload without the client sending a name.
            req.getSession().setAttribute("latestUploadedExcelFile", newFile);
            response.setResponseObj(newFile);

            return writeJavaObjToResponse(resp, response);
        } finally {
            is.close();
        }
    }

    /**
     * Returns null for null input, and returns the whole string when no separator is present. A
     * trailing separator yields the empty string.
     */
    private static String baseFileName(String fileName) {
        if (fileName == null) {
            return null;
        }
        int sep = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        // lastIndexOf returns -1 when no separator is found, so sep + 1 is 0 and the full name is
        // kept.
        return fileName.substring(sep + 1);
    }

   
    private String deleteResultFile(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        JobContext context = getJobContext(req);

        // Only the file recorded by uploadExcel in this session can be deleted. A session without
        // an upload gets an error response.
        Object obj = req.getSession().getAttribute("latestUploadedExcelFile");
        if (obj == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        String fileName = (String) obj;
        JobResponse response = new JobResponse();
        ExcelImporter.deleteResultFile(fileName);
        response.setResponseObj(null);

        return writeJavaObjToResponse(resp, response);
    }

    private String getResultFile(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }

        // Ids of zero or below are rejected here, so the download step only ever sees positive
        // task ids stored in the session.
        if (reqData == null || reqData.getId() <= 0) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        // The task id is kept in the session, and the client is given this request URL with "Do"
        // appended, which it fetches as a second request to stream the file.
        req.getSession().setAttribute("importResultFileRequest", reqData.getId());
        String url = req.getRequestURL().toString();
        url += "Do";

        JobResponse response = new JobResponse();
        response.setResponseObj(url);

        return writeJavaObjToResponse(resp, response);
    }

    private String getResultFileDo(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        Object obj = req.getSession().getAttribute("importResultFileRequest");
        // With no pending request in the session, nothing is written and null is returned.
        if (obj == null) {
            return null;
        }

        int taskId = (Integer) obj;
        ImportTaskInfo taskInfo = ExcelImporter.getInstance().getImportTask(-1,taskId);
        // An unknown task is reported as insufficient privilege rather than not found.
        if (taskInfo == null) {
            throw new ConsoleAuthCheckException(ConsoleResource.getMessage("insufficient_privilege"), -1895890943);
        }
        int userId = UserMgmtHandler.getCurrentUserId(req);
        String fileName = taskInfo.getFileName();
        if (fileName != null) {
            int idIndex = fileName.lastIndexOf("-usrid-");
            int dotIndex = fileName.lastIndexOf(".");
            // The ownership check here mirrors the list filter, except that an unparseable id
            // refuses the download. Names without the "-usrid-" pattern skip the check.
            if (idIndex > 0 && dotIndex > 0) {
                try {
                    int fileOwner = Integer.parseInt(fileName.substring(idIndex + "-usrid-".length(), dotIndex));
                    if (userId != fileOwner) {
                        throw new ConsoleAuthCheckException(ConsoleResource.getMessage("insufficient_privilege"), -1895890943);
                    }
                } catch (NumberFormatException e) {
                    AppLogger.error(fileName, e);
                    throw new ConsoleAuthCheckException(ConsoleResource.getMessage("insufficient_privilege"), -1895890943);
                }
            }
        }
        resp.setContentType("application/x-download");
        // The file name goes into the header unquoted, so a name containing spaces or semicolons
        // may be split by the client.
        resp.setHeader("Content-Disposition", "attachment; filename=" + taskInfo.getFileName());

        OutputStream os = null;
        try {
            // If the output stream cannot be obtained, the method returns quietly, after the
            // headers have already been set.
            os = resp.getOutputStream();
        } catch (Exception e) {
            return null;
        }

        ExcelImporter.getInstance().getResultFile(os,-1, taskId);

        return null;
    }

    private String getCapacityInfo(HttpServletRequest req, HttpServletResponse resp) throws ConsoleStubException {
        int userId = UserMgmtHandler.getCurrentUserId(req);
        // The capacity figures are scoped to the dashboard entity configured for the current user,
        // not to any id in the request.
        int entityId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);

        JobResponse response = new JobResponse();
        response.setResponseObj(DcModel.getCapacityInfo(entityId));

        return writeJavaObjToResponse(resp, response);
    }

    private String getVisualRackInfo(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException  {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }
        JobResponse response = new JobResponse();
        // The two flags are false here and true in getVisualRackMeasurements; these are the only
        // differences between the two handlers.
        response.setResponseObj(DcModel.getVisualRackInfo(reqData.getId(), false, false));

        return writeJavaObjToResponse(resp, response);
    }

    private String getVisualRackMeasurements(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }
        JobResponse response = new JobResponse();
        response.setResponseObj(DcModel.getVisualRackInfo(reqData.getId(), true, true));

        return writeJavaObjToResponse(resp, response);
    }

    private String getLogicalGroupNodes(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        CriteriaDescriptor crDes = null;

        if (context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
        }

        JobBaseResponse res;
        if (crDes != null) {
            res = CriteriaObjHandler.checkCriteriaObj(Device.class, crDes);
            if(res != null){
                return writeJavaObjToResponse(resp, res);
            }
            // Only the devices placed directly in the group are listed, as the called method's
            // name says.
            res = CriteriaObjHandler.handleCriteriaObj(Device.class, DcModel.getDirectDevicesInGroup(reqData.getId()), crDes);
        } else {
            JobResponse response = new JobResponse();
            response.setResponseObj(DcModel.getDirectDevicesInGroup(reqData.getId()));
            res = response;
        }

        return writeJavaObjToResponse(resp, res);
    }

    private String associateGroup(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException, ConsoleStubException, ConsoleDbException,ConsoleSecurityException {
        AssociateDisAssociateGroupRequest reqData = null;
        JobContext context = getJobContext(req);

        if (context.jobRequest != null) {
            reqData = (AssociateDisAssociateGroupRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        
        // Each entity is logged against the target parent before the association runs, so the log
        // entries exist even if the association then fails. A null entity array throws
        // NullPointerException at this loop.
        int newParentId = reqData.getParentId();
        for (int i = 0; i < reqData.getEntities().length; i++) {
            DcModelActionLogger.logAssociationAction(context.user, DcModelAction.Associate, reqData.getEntities()[i], newParentId);
        }
   
        JobResponse response = new JobResponse();
        response.setResponseObj(DcModel.associateGroup(reqData));

        return writeJavaObjToResponse(resp, response);
    }

    private String disAssociateGroup(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException, ConsoleStubException, ConsoleDbException, ConsoleSecurityException {
        AssociateDisAssociateGroupRequest reqData = null;
        JobContext context = getJobContext(req);

        if (context.jobRequest != null) {
            reqData = (AssociateDisAssociateGroupRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }
        
        // The parent id is logged with each Disassociate entry in the same way as for association,
        // again before the change is applied.
        int newParentId = reqData.getParentId();
        for (int i = 0; i < reqData.getEntities().length; i++) {
            DcModelActionLogger.logAssociationAction(context.user, DcModelAction.Disassociate, reqData.getEntities()[i], newParentId);
        }
        JobResponse response = new JobResponse();

        response.setResponseObj(DcModel.disAssociateGroup(reqData));
        return writeJavaObjToResponse(resp, response);
    }

}
