package com.intel.console.server.servlet;
import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.IdArrayRequest;
import com.intel.console.server.bean.IdResponse;
import com.intel.console.server.bean.JobBaseResponse;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.SortDescriptor;
import com.intel.console.server.bean.dcModel.AddEditGroupInfo;
import com.intel.console.server.bean.dcModel.BladeSearchReq;
import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.bean.dcModel.DeviceSearchReq;
import com.intel.console.server.bean.dcModel.DeviceSearchReqEx;
import com.intel.console.server.bean.dcModel.DiscoveryTaskInfo;
import com.intel.console.server.bean.dcModel.GetFilteredRackListRequest;
import com.intel.console.server.bean.dcModel.GroupListRequest;
import com.intel.console.server.bean.dcModel.GroupSearchReq;
import com.intel.console.server.bean.dcModel.IdPropertyArray;
import com.intel.console.server.bean.dcModel.MoveGroupsRequest;
import com.intel.console.server.bean.dcModel.SSDPDetectionResult;
import com.intel.console.server.bean.dcModel.SSDPSearchReq;
import com.intel.console.server.bean.dcModel.SSDPTaskStatusInfo;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.dcModeling.DcModelAction;
import com.intel.console.server.dcModeling.DcModelActionLogger;
import com.intel.console.server.dcModeling.ExportDeviceSearchResult;
import com.intel.console.server.dcModeling.SSDPDiscoverInfo;
import com.intel.console.server.dcModeling.SSDPDiscoveryManager;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.JobContext;
import com.intel.console.server.infrastructure.ActionLogger;
import com.intel.console.server.infrastructure.datamanagement.CriteriaObjHandler;
import com.intel.console.server.login.UserMgmtHandler;
import com.intel.console.server.provisioning.FirmwareUpdateManager;
import com.intel.console.server.provisioning.LatestFirmwareChecker;
import java.io.IOException;
import java.io.PrintWriter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DcModelServlet extends BaseServlet {
    /**
     * Add group service
     *
     * @param req
     *            http request with request object in a {@link JobRequest} under attribute named "request".
     *            The request object is a {@link AddEditGroupInfo} object.
     * @param resp
     *            the response object is {@link JobResponse} with the response object {@link IdResponse}.
     * @return the response object is encoded by json format.
     * @throws ConsoleException
     * @throws IOException
     */
    private String addGroup(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {

        AddEditGroupInfo reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (AddEditGroupInfo)context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        IdResponse idRes = DcModel.addGroup(reqData);
        response.setResponseObj(idRes);
        // The log uses the id returned by the add, so logging must follow the add call.
        DcModelActionLogger.logAddGroup(context.user, idRes.getId(), reqData);

        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Delete groups service
     *
     * @param req
     *            http request with request object in a {@link JobRequest} under attribute named "request".
     *            The request object is a {@link com.intel.console.server.bean.IdArrayRequest} object.
     * @param resp
     *            the response object is {@link JobResponse} with the result of the delete operation.
     * @return the response object is encoded by json format.
     * @throws ConsoleException
     * @throws IOException
     */
    private String deleteGroups(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {

        IdArrayRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdArrayRequest)context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        // Every id is logged as deleted before the delete runs, so the log holds the entries even
        // if the delete then fails. A null id array fails here.
        for (int i = 0; i < reqData.getId().length; i++){
			DcModelActionLogger.logEntityAction(context.user, DcModelAction.DeleteGroup, reqData.getId()[i]);
		}
		response.setResponseObj(DcModel.deleteGroups(reqData.getId()));

        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Edit group service
     *
     * @param req
     *            http request with request object in a {@link JobRequest} under attribute named "request".
     *            The request object is a {@link AddEditGroupInfo} object.
     * @param resp
     *            the response object is {@link JobResponse} with the result of the edit operation.
     * @return the response object is encoded by json format.
     * @throws ConsoleException
     * @throws IOException
     */
    private String editGroups(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {

        AddEditGroupInfo reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (AddEditGroupInfo)context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        // One edit log entry is written per id in the request, all with the same edit data, before
        // the edit is applied.
        for(int i = 0;  i < reqData.getId().length; i++) {
            DcModelActionLogger.logEditGroup(context.user, reqData.getId()[i], reqData);
        }

        JobResponse response = new JobResponse();
        response.setResponseObj(DcModel.editGroups(reqData));

        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Move groups service
     *
     * @param req
     *            http request with request object in a {@link JobRequest} under attribute named "request".
     *            The request object is a {@link MoveGroupsRequest} object.
     * @param resp
     *            the response object is {@link JobResponse} with the result of the move operation.
     * @return the response object is encoded by json format.
     * @throws ConsoleException
     * @throws IOException
     */
    synchronized private String moveGroups(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException,
            IOException {

        MoveGroupsRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (MoveGroupsRequest)context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        // Each moved entity is logged before the move is done; a device type of "node" is logged
        // as an associate action, any other type as a move to the new parent. getDeviceType must
        // not be null here.
        int newParentId = reqData.getNewParentId();
        for(int i = 0;  i < reqData.getEntities().length; i++) {
            int id = reqData
                    .getEntities()[i];
            if (reqData.getDeviceType().equals("node")) {
                DcModelActionLogger.logEntityAction(context.user, DcModelAction.Associate, id);
            } else {
            DcModelActionLogger.logMoveAction(context.user, id, newParentId);
           }

        }

        JobResponse response = new JobResponse();
        response.setResponseObj(DcModel.moveGroups(reqData));

        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Get group edit info service
     *
     * @param req
     *            http request with request object in a {@link JobRequest} under attribute named "request".
     *            The request object is a {@link com.intel.console.server.bean.IdArrayRequest} object.
     * @param resp
     *            the response object is {@link JobResponse} with the group edit info.
     * @return the response object is encoded by json format.
     * @throws ConsoleException
     * @throws IOException
     */
    private String getGroupEditInfo(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException,
            IOException {

        IdArrayRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdArrayRequest)context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        response.setResponseObj(DcModel.getGroupEditInfo(reqData.getId()));

        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Delete devices service
     *
     * @param req
     *            http request with request object in a {@link JobRequest} under attribute named "request".
     *            The request object is a {@link com.intel.console.server.bean.IdArrayRequest} object.
     * @param resp
     *            the response object is {@link JobResponse} with a null response object.
     * @return the response object is encoded by json format.
     * @throws ConsoleException
     * @throws IOException
     */
    private String deleteDevices(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {

        IdArrayRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdArrayRequest)context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        for (int i = 0; i < reqData.getId().length; i++){
			DcModelActionLogger.logEntityAction(context.user, DcModelAction.DeleteDevice, reqData.getId()[i]);
		}

        // The response object is always null; success is shown only by the absence of an error.
        DcModel.deleteDevices(reqData.getId());

        JobResponse response = new JobResponse();
        response.setResponseObj(null);

        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Get device list service
     *
     * @param req
     *            http request with request object in a {@link JobRequest} under attribute named "request".
     *            The request object is a {@link DeviceSearchReq} object.
     * @param resp
     *            the response object is {@link JobResponse} with a response object {@link Device[]} array.
     * @return the response object is encoded by json format.
     * @throws ConsoleException
     * @throws IOException
     */
    private String getDeviceList(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {

        DeviceSearchReq reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (DeviceSearchReq)context.jobRequest.getRequestObj();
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
            boolean sortByCustom = false;
            boolean sortByTenant = false;
            if (crDes.getSortObj() != null && crDes.getSortObj().length > 0) {
                // A sort field ending in "*" marks a custom field, which the generic criteria
                // handler cannot check or sort, so it is routed to the custom-field sorter and
                // skips validation.
                if (crDes.getSortObj()[0].getField().endsWith("*")) {
                    sortByCustom = true;
                } else if (crDes.getSortObj()[0].getField().equals("tenantId")){
                    // Tenant sorting likewise bypasses the generic criteria check and is done by
                    // the tenant-user sorter, since tenantId is handled outside the Device field
                    // set.
                    sortByTenant = true;
                }
            }

            // Only plain Device fields are validated; a non-null result is an error response and
            // is returned before any device lookup is done.
            if (!sortByCustom && !sortByTenant) {
                res = CriteriaObjHandler.checkCriteriaObj(Device.class, crDes);
                if (res != null) {
                    return writeJavaObjToResponse(resp, res);
                }
            }

            int userId = UserMgmtHandler.getCurrentUserId(req);
            // Entity id -1 together with the current user id selects the device list for this
            // user, as opposed to the dashboard entity used by getDeviceListEx.
            Device[] deviceList = DcModel.getDeviceList(-1, reqData, userId, false);

            if (sortByCustom) {
                res = DcModel.sortAndPageDevicesByCustomField(deviceList, crDes);
            } else if(sortByTenant){
                res = DcModel.sortAndPageDevicesByTenantUser(deviceList, crDes);
            } else {
                // The requested sort field comes first and deviceId is appended with the same
                // order, so rows that tie on the first field still get a fixed order and paging
                // neither repeats nor skips a device. This branch assumes a non-empty sort array;
                // a criteria object with no sort entry fails here with an index error.
                SortDescriptor[] newdesc = new SortDescriptor[2]; //Always using deviceId as second sort field,
                newdesc[0] = crDes.getSortObj()[0];               //so will can keep all rows after sort.
                newdesc[1] = new SortDescriptor();
                newdesc[1].setField("deviceId");
                newdesc[1].setOrder(newdesc[0].getOrder());
                crDes.setSortObj(newdesc);
                res = CriteriaObjHandler.handleCriteriaObj(Device.class, deviceList, crDes);
            }

            // Path, firmware status and latest firmware version are filled only on the page
            // returned after sorting and paging, not on the full list, so this work scales with
            // the page size. The cast assumes every sorter returns a JobResponse holding a Device
            // array.
            DcModel.setDeviceListPath((Device[]) ((JobResponse)res).getResponseObj());

            FirmwareUpdateManager.getInstance().setDeviceStatus((Device[])((JobResponse)res).getResponseObj());

            LatestFirmwareChecker.setDeviceLatestFirmwareVersion((Device[])((JobResponse)res).getResponseObj());
        } else {
            JobResponse response = new JobResponse();
            int userId = UserMgmtHandler.getCurrentUserId(req);
            response.setResponseObj(DcModel.getDeviceList(-1, reqData, userId, false));
            res = response;
        }

        return writeJavaObjToResponse(resp, res);
    }

    /**
     * Get device list by entity service. The full device list is also kept in the session for export.
     *
     * @param req
     *            http request with request object in a {@link JobRequest} under attribute named "request".
     *            The request object is a {@link DeviceSearchReqEx} object.
     * @param resp
     *            the response object is {@link JobResponse} with a response object {@link Device[]} array.
     * @return the response object is encoded by json format.
     * @throws ConsoleException
     * @throws IOException
     */
    private String getDeviceListEx(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {

        DeviceSearchReqEx reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (DeviceSearchReqEx)context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        CriteriaDescriptor crDes = null;
        if (context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
        }
        int userId = UserMgmtHandler.getCurrentUserId(req);
        // The device scope here is the entity chosen in the user's dashboard configuration, and
        // the user id passed to the lookup is -1.
        int entityId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);

        JobBaseResponse res;
        if (crDes != null) {
            boolean sortByCustom = false;
            if (crDes.getSortObj() != null && crDes.getSortObj().length > 0) {
                if (crDes.getSortObj()[0].getField().endsWith("*")) {
                    sortByCustom = true;
                }
            }
            if (!sortByCustom) {
                res = CriteriaObjHandler.checkCriteriaObj(Device.class, crDes);
                if (res != null) {
                    return writeJavaObjToResponse(resp, res);
                }
            }

            Device[] devices = DcModel.getDeviceList(entityId, reqData, -1, false);
            // The full unpaged list is stored in the session before paging so that a later
            // exportDeviceListDo call writes every matching device, not just the current page.
            // Each call replaces the previous stored list.
            req.getSession().setAttribute("ExportDeviceList",devices);
            if (!sortByCustom) {
                res = CriteriaObjHandler.handleCriteriaObj(Device.class, devices, crDes);
            } else {
                res = DcModel.sortAndPageDevicesByCustomField(devices, crDes);
            }
        } else {
            JobResponse response = new JobResponse();
            Device[] devices = DcModel.getDeviceList(entityId, reqData, -1, false);
            req.getSession().setAttribute("ExportDeviceList",devices);
            response.setResponseObj(devices);
            res = response;
        }

        // Unlike getDeviceList, this runs for both branches, and no latest-firmware version is
        // set.
        DcModel.setDeviceListPath((Device[]) ((JobResponse)res).getResponseObj());
        FirmwareUpdateManager.getInstance().setDeviceStatus((Device[]) ((JobResponse)res).getResponseObj());

        return writeJavaObjToResponse(resp, res);
    }
    /**
     * Get ssdp discover result service
     *
     * @param req
     *            http request with request object in a {@link JobRequest} under attribute named "request".
     *            The request object is a {@link SSDPSearchReq} object.
     * @param resp
     *            the response object is {@link JobResponse} with a response object {@link SSDPDetectionResult}.
     * @return the response object is encoded by json format.
     * @throws ConsoleException
     * @throws IOException
     */
    private String getSSDPDetectionResult(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException,
            IOException {
        SSDPDetectionResult ret = new SSDPDetectionResult();

        SSDPSearchReq reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (SSDPSearchReq)context.jobRequest.getRequestObj();
        }

        CriteriaDescriptor crDes = null;
        if (context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
        }
        // A missing request object is passed on as null to the discovery manager; there is no
        // empty-request check in this service.
        ret = SSDPDiscoveryManager.getSSDPDetectionResult(reqData);

        JobBaseResponse res;
        if (crDes != null) {
            // Address is added as a second sort key with the same order as the first, so nodes
            // that tie on the first field keep a stable order across pages. Unlike the device
            // list, the sort array is read without a length check, so a criteria object must carry
            // at least one sort entry.
            SortDescriptor[] newdesc = new SortDescriptor[2]; //Always using address as second sort field,
            newdesc[0] = crDes.getSortObj()[0];               //so will can keep all node ips after sort.
            newdesc[1] = new SortDescriptor();
            newdesc[1].setField("address");
            newdesc[1].setOrder(newdesc[0].getOrder());
            crDes.setSortObj(newdesc);
            // The criteria handler returns both the sorted page and an updated criteria object,
            // and both are copied into the response so the client gets the paging state.
            JobResponse criterObjRes = CriteriaObjHandler.handleCriteriaObj(SSDPDiscoverInfo.class, ret.getDeviceList(), crDes);
            CriteriaDescriptor criteriaObj = criterObjRes.getCriteriaObj();
            SSDPDiscoverInfo[] ssdpDiscoverInfoList = (SSDPDiscoverInfo[])criterObjRes.getResponseObj();

            ret.setDeviceList(ssdpDiscoverInfoList);

            JobResponse response = new JobResponse();
            response.setResponseObj(ret);
            response.setCriteriaObj(criteriaObj);
            res = response;
        } else {
            JobResponse response = new JobResponse();
            response.setResponseObj(ret);
            res = response;
        }

        return writeJavaObjToResponse(resp, res);
    }

    /**
     * Get ssdp discover task status service
     *
     * @param req
     *            http request
     * @param resp
     *            the response object is {@link JobResponse} with a response object {@link SSDPTaskStatusInfo}.
     * @return the response object is encoded by json format.
     * @throws ConsoleException
     * @throws IOException
     * @throws ConsoleSecurityException
     * @throws ConsoleDbException
     * @throws ConsoleStubException
     */
    private String getSSDPTaskStatus(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException, ConsoleStubException, ConsoleDbException, ConsoleSecurityException {

        SSDPTaskStatusInfo status = SSDPDiscoveryManager.getSSDPTaskStatus();
        JobResponse response = new JobResponse();
        response.setResponseObj(status);

        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Add ssdp discover task service
     *
     * @param req
     *            http request
     * @param resp
     *            the response object is {@link JobResponse} with the result of adding the task.
     * @return the response object is encoded by json format.
     * @throws ConsoleException
     * @throws ConsoleSecurityException
     * @throws ConsoleDbException
     * @throws ConsoleStubException
     * @throws IOException
     */
    private String addSSDPDetectionTask(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException, ConsoleStubException, ConsoleDbException, ConsoleSecurityException {

        JobResponse response = new JobResponse();
        response.setResponseObj(DcModel.addSSDPDetectionTask());

        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Statistic device service
     *
     * @param req
     *            http request with no attached object {@link JobRequest}.
     * @param resp
     *            the response object is {@link JobResponse} with the device status statistics.
     * @return the response object is encoded by json format.
     * @throws ConsoleException
     * @throws IOException
     */
    private String statisticDeviceStatus(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException {
        JobResponse response = new JobResponse();
        int userId = UserMgmtHandler.getCurrentUserId(req);
        int selectedEntityId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);
        // Statistics are limited to the entity chosen in the current user's dashboard
        // configuration.
        response.setResponseObj(DcModel.statisticDeviceStatus(selectedEntityId));

        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Export detail device list
     * @param req
     *            http request with no attached object {@link JobRequest}.
     * @param resp
     *            the response object is {@link JobResponse} with the URL of the export download.
     * @return the response object is encoded by json format.
     *
     * @throws IOException
     * @throws ConsoleException
     */
    private String exportDeviceList(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        String url = req.getRequestURL().toString();
        // The export is two-step: this call only returns the URL of the companion "Do" service,
        // and the client fetches the csv from that URL. The stored session list from
        // getDeviceListEx is what gets exported.
        url += "Do";
        JobResponse response = new JobResponse();
        response.setResponseObj(url);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Write the device list kept in the session into a csv stream
     * @param req
     *            http request with no attached object {@link JobRequest}.
     * @param resp
     *            http response the csv content is written to.
     * @return always null
     *
     * @throws IOException
     * @throws ConsoleException
     */
    private String exportDeviceListDo(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException{
        // Without a prior getDeviceListEx call in this session there is nothing to export, and the
        // method returns null without writing any body.
        Object obj = req.getSession().getAttribute("ExportDeviceList");
        if (obj == null) {
            return null;
        }
        Device[] deviceList = (Device[])obj;
        PrintWriter writer = null;

        // Headers are set before the writer is obtained, since they cannot be changed once the
        // body starts being written.
        resp.setContentType("text/csv; charset=UTF-8");
        resp.setHeader("Content-Disposition", "attachment; filename=DeviceList.csv");

        try{
            writer = resp.getWriter();
            // A UTF-8 byte order mark is written first so that spreadsheet tools detect the
            // encoding of the csv.
            writer.print('\ufeff');
        }catch(Exception e){
            return null;
        }

        try{
            ExportDeviceSearchResult worker = new ExportDeviceSearchResult(writer, deviceList);
            worker.export();
        }catch(Exception e){
            // On export failure the message is appended to the partly written csv, because the
            // headers and some rows may already have been sent and an error status can no longer
            // be set.
            String error = "Export measurement data failed with exception, please check log for more information.";
            writer.println(error);
            return null;
        }finally{
            // The writer is closed in every case after it was obtained, including after an export
            // failure.
            writer.close();
        }
        return null;
    }

    /**
     * Get orphan device service
     *
     * @param req
     *            http request with request object in a {@link JobRequest} under attribute named "request".
     *            The request object is a {@link GroupSearchReq} object.
     * @param resp
     *            the response object is {@link JobResponse} with a response object {@link Device[]} array.
     * @return the response object is encoded by json format.
     * @throws ConsoleException
     * @throws IOException
     */
    private String getOrphanDevice(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {

        GroupSearchReq reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (GroupSearchReq)context.jobRequest.getRequestObj();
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
            // Criteria are checked before the orphan lookup, so an invalid criteria object returns
            // an error without querying devices.
            res = CriteriaObjHandler.checkCriteriaObj(Device.class, crDes);
            if (res != null) {
                return writeJavaObjToResponse(resp, res);
            }

            Device[] devices = DcModel.getOrphanDevice(reqData);

            res = CriteriaObjHandler.handleCriteriaObj(Device.class, devices, crDes);
        } else {
            JobResponse response = new JobResponse();
            response.setResponseObj(DcModel.getOrphanDevice(reqData));
            res = response;
        }

        return writeJavaObjToResponse(resp, res);
    }

    /**
     * Get blade list service
     *
     * @param req
     *            http request with request object in a {@link JobRequest} under attribute named "request".
     *            The request object is a {@link BladeSearchReq} object.
     * @param resp
     *            the response object is {@link JobResponse} with a response object {@link Device[]} array.
     * @return the response object is encoded by json format.
     * @throws ConsoleException
     * @throws IOException
     */
    private String getBladeList(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {

        BladeSearchReq reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (BladeSearchReq)context.jobRequest.getRequestObj();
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
            if (res != null) {
                return writeJavaObjToResponse(resp, res);
            }

            // Blade list is fetched only after the criteria check passes.
            res = CriteriaObjHandler.handleCriteriaObj(Device.class, DcModel.getBladeList(reqData), crDes);
        } else {
            JobResponse response = new JobResponse();
            response.setResponseObj(DcModel.getBladeList(reqData));
            res = response;
        }

        return writeJavaObjToResponse(resp, res);
    }


    /**
     * Get all groups service
     *
     * @param req
     *            http request with request object in a {@link JobRequest} under attribute named "request".
     *            The request object is a {@link GroupListRequest} object.
     * @param resp
     *            the response object is {@link JobResponse} with the group list of the requested type.
     * @return the response object is encoded by json format.
     * @throws ConsoleStubException
     * @throws ConsoleException
     * @throws IOException
     */
    private String getGroupList(HttpServletRequest req, HttpServletResponse resp) throws ConsoleStubException,
            ConsoleException, IOException {

        GroupListRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (GroupListRequest)context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        response.setResponseObj(DcModel.getGroupList(reqData.getType()));

        return writeJavaObjToResponse(resp, response);
    }


    /**
     * Returns the rack list filtered by the row id and entity id in the request.
     */
    private String getFilteredRackList(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleStubException, ConsoleException, IllegalArgumentException{

        GetFilteredRackListRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (GetFilteredRackListRequest)context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        response.setResponseObj(DcModel.getFilteredRackList(reqData.getRowId(), reqData.getEntityId()));

        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Returns the direct children for the ids carried in the request's data array.
     */
    private String enumerateDirectChildren(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleStubException, ConsoleException, IllegalArgumentException{

        IdPropertyArray reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdPropertyArray)context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();

        response.setResponseObj(DcModel.enumerateDirectChildren(reqData.getDatas()));

        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Re-sorts the entities whose ids are given in the request.
     */
    private String resortEntityList(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleStubException, ConsoleException, IllegalArgumentException{

        IdArrayRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdArrayRequest)context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();

        response.setResponseObj(DcModel.resortEntityList(reqData.getId()));

        return writeJavaObjToResponse(resp, response);
    }

    private String addDiscoveryTask(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException, ConsoleStubException,
            ConsoleDbException, ConsoleSecurityException {

        DiscoveryTaskInfo reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (DiscoveryTaskInfo)context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();

        IdResponse idResponse = DcModel.addDiscoveryTask(reqData);
        // The task is logged with the id returned by the add, so logging must follow it; the
        // address range and protocol come from the request.
        ActionLogger.logDiscoveryTask(context.user,"add discovery task", idResponse.getId(), reqData.getStartIp(), reqData.getEndIp(), reqData.getProtocolType());

        response.setResponseObj(idResponse);

        return writeJavaObjToResponse(resp, response);
    }
}
