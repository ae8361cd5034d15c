package com.intel.console.server.servlet;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.dcModel.GetProvConfigReq;
import com.intel.console.server.bean.dcModel.GetServerPhotoRequest;
import com.intel.console.server.bean.dcModel.ProvFruReq;
import com.intel.console.server.bean.dcModel.SetProvConfigReq;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.dcModeling.ServerPhotoHandler;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleIoException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.JobContext;
import com.intel.console.server.infrastructure.ActionLogger;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.provisioning.SDPToolUtils;
import java.io.IOException;
import java.io.OutputStream;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that routes data center model requests by the "op" value of the job context to one
 * handler per operation.
 */
public class DcModelServlet extends BaseServlet {

    /**
     * Dispatches on context.op; each known op returns the handler's result directly. An unknown op
     * falls through and returns null, so nothing is written by this method for it.
     */
    @Override
    protected String doJob(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException, ConsoleException, ConsoleStubException, ConsoleDbException, ConsoleSecurityException, ConsoleIoException {

        // Stays null unless a branch returns; it is the result for unmatched ops.
        String result = null;
        JobContext context = getJobContext(req);

        // String.equals and compareTo(...) == 0 give the same outcome here; both are
        // case-sensitive exact matches. context.op must not be null or the first comparison
        // throws.
        if (context.op.equals("importExcel")) {
            return importExcel(req, resp);
        } else if (context.op.equals("uploadExcel")) {
            return uploadExcel(req, resp);
        } else if (context.op.equals("reImportFailedDevices")) {
            return reImportFailedDevices(req, resp);
        } else if (context.op.compareTo("addDiscoveryTask") == 0) {
            return addDiscoveryTask(req, resp);
        } else if (context.op.compareTo("deleteGeneralTask") == 0) {
            return deleteGeneralTask(req, resp);
        } else if (context.op.compareTo("editDiscoveryTask") == 0) {
            return editDiscoveryTask(req, resp);
        } else if (context.op.compareTo("getDiscoveryTaskInfo") == 0) {
            return getDiscoveryTaskInfo(req, resp);
        } else if (context.op.compareTo("getNewAddedDevices") == 0) {
            return getNewAddedDevices(req, resp);
        } else if (context.op.compareTo("getDiscoveryTaskIPList") == 0) {
            return getDiscoveryTaskIPList(req, resp);
        } else if (context.op.compareTo("getGeneralTaskList") == 0) {
            return getGeneralTaskList(req, resp);
        }  else if (context.op.compareTo("restartDiscoveryTask") == 0) {
            return restartDiscoveryTask(req, resp);
        } else if (context.op.compareTo("stopCurDiscoveryTask") == 0) {
            return stopCurDiscoveryTask(req, resp);
        } else if (context.op.equals("getGroupList")) {
            return getGroupList(req, resp);
        } else if (context.op.compareTo("enumerateDirectChildren") == 0) {
            return enumerateDirectChildren(req, resp);
        } else if (context.op.compareTo("resortEntityList") == 0) {
            return resortEntityList(req, resp);
        } else if (context.op.compareTo("getCapacityInfo") == 0) {
            return getCapacityInfo(req, resp);
        } else if (context.op.equals("getDeviceList")) {
            return getDeviceList(req, resp);
        } else if (context.op.equals("getDeviceListEx")) {
            return getDeviceListEx(req, resp);
        } else if (context.op.equals("getSSDPDetectionResult")) {
            return getSSDPDetectionResult(req, resp);
        } else if (context.op.equals("getSSDPTaskStatus")) {
            return getSSDPTaskStatus(req, resp);
        } else if (context.op.equals("addSSDPDetectionTask")) {
            return addSSDPDetectionTask(req, resp);
        } else if (context.op.equals("exportDeviceList")) {
            return exportDeviceList(req, resp);
        } else if (context.op.equals("exportDeviceListDo")) {
            return exportDeviceListDo(req, resp);
        } else if (context.op.equals("getBladeList")) {
            return getBladeList(req, resp);
        } else if (context.op.equals("deleteDevices")) {
            return deleteDevices(req, resp);
        } else if (context.op.equals("addDevice")) {
            return addDevice(req, resp);
        } else if (context.op.equals("getDeviceEditInfo")) {
            return getDeviceEditInfo(req, resp);
        } else if (context.op.equals("editDevice")) {
            return editDevice(req, resp);
        } else if (context.op.equals("addGroup")) {
            return addGroup(req, resp);
        } else if (context.op.equals("deleteGroups")) {
            return deleteGroups(req, resp);
        } else if (context.op.equals("getGroupEditInfo")) {
            return getGroupEditInfo(req, resp);
        } else if (context.op.equals("editGroups")) {
            return editGroups(req, resp);
        } else if (context.op.equals("moveGroups")) {
            return moveGroups(req, resp);
        } else if (context.op.equals("getVisualRackInfo")) {
            return getVisualRackInfo(req, resp);
        } else if (context.op.equals("getVisualRackMeasurements")) {
            return getVisualRackMeasurements(req, resp);
        } else if (context.op.equals("reconnect")) {
            return reconnect(req, resp);
        } else if (context.op.equals("powerOn")) {
            return powerOn(req, resp);
        } else if (context.op.equals("powerOff")) {
            return powerOff(req, resp);
        } else if (context.op.equals("getLogicalGroupNodes")) {
            return getLogicalGroupNodes(req, resp);
        } else if (context.op.equals("associateGroup")) {
            return associateGroup(req, resp);
        } else if (context.op.equals("getDirectDevicesInGroup")) {
            return getDirectDevicesInGroup(req, resp);
        } else if (context.op.equals("disAssociateGroups")) {
            // The op name is plural while the handler name is singular; both must be kept as they
            // are for existing clients.
            return disAssociateGroup(req, resp);
        } else if (context.op.equals("enumerateServerPowerProfiles")) {
            return enumerateServerPowerProfiles(req, resp);
        } else if (context.op.equals("getOutletInfo")) {
            return getOutletInfo(req, resp);
        } else if (context.op.equals("getAllPDUs")) {
            return getAllPDUs(req, resp);
        } else if (context.op.equals("setPowerEstimator")) {
            return setPowerEstimator(req, resp);
        } else if (context.op.equals("setAggregrationMultiplier")) {
            return setAggregrationMultiplier(req, resp);
        } else if (context.op.equals("enumerateNetworkDevicePowerProfiles")) {
            return enumerateNetworkDevicePowerProfiles(req, resp);
        } else if (context.op.equals("enumerateStorageDevicePowerProfiles")) {
            return enumerateStorageDevicePowerProfiles(req, resp);
        } else if (context.op.equals("getEstimatorType")) {
            return getEstimatorType(req, resp);
        } else if (context.op.equals("getEstimator")) {
            return getEstimator(req, resp);
        } else if (context.op.equals("getBatchEstimatorProfile")) {
            return getBatchEstimatorProfile(req, resp);
        } else if (context.op.equals("getBatchEstimator")) {
            return getBatchEstimator(req, resp);
        } else if (context.op.equals("getDevicesOnPDU")) {
            return getDevicesOnPDU(req, resp);
        } else if (context.op.equals("setDevicesOnPDU")) {
            return setDevicesOnPDU(req, resp);
        } else if (context.op.equals("getOutletStatusOnPDU")) {
            return getOutletStatusOnPDU(req, resp);
        } else if (context.op.equals("setOutletStatusOnPDU")) {
            return setOutletStatusOnPDU(req, resp);
        } else if (context.op.equals("getPortStatusOnSwitch")) {
            return getPortStatusOnSwitch(req, resp);
        } else if (context.op.equals("getChassisAndBladeInfo")) {
            return getChassisAndBladeInfo(req, resp);
        } else if (context.op.equals("getResultFile")) {
            return getResultFile(req, resp);
        } else if (context.op.equals("getResultFileDo")) {
            return getResultFileDo(req, resp);
        } else if (context.op.equals("deleteResultFile")) {
            return deleteResultFile(req, resp);
        } else if (context.op.equals("getDeviceSummaryInfo")) {
            return getDeviceSummaryInfo(req, resp);
        } else if (context.op.equals("getDeviceManagementInfo")) {
            return getDeviceManagementInfo(req, resp);
        } else if (context.op.equals("getOrphanDevice")) {
            return getOrphanDevice(req, resp);
        } else if (context.op.equals("getConnectorName")) {
            return getConnectorName(req, resp);
        } else if (context.op.equals("getBackground")) {
            return getBackground(req, resp);
        } else if (context.op.equals("getRoomPosition")) {
            return getRoomPosition(req, resp);
        } else if (context.op.equals("saveRoomRackChangeData")) {
            return saveRoomRackChangeData(req, resp);
        } else if (context.op.equals("setRoomMappingPos")) {
            return setRoomMappingPos(req, resp);
        } else if (context.op.equals("setEntityProperty")) {
            return setEntityProperty(req, resp);
        } else if (context.op.equals("statisticDeviceStatus")) {
            return statisticDeviceStatus(req, resp);
        } else if (context.op.equals("getEntityPath")) {
            return getEntityPath(req, resp);
        } else if (context.op.equals("getEntityFullPath")) {
            return getEntityFullPath(req, resp);
        } else if (context.op.equals("getEntityFullPathArray")) {
            return getEntityFullPathArray(req, resp);
        } else if (context.op.equals("getEntitysFullPath")) {
            return getEntitysFullPath(req, resp);
        } else if (context.op.equals("exportHierarchy")) {
            return exportHierarchy(req, resp);
        } else if (context.op.equals("exportHierarchyDo")) {
            return exportHierarchyDo(req, resp);
        } else if (context.op.equals("getRoomShadow")) {
            return getRoomShadow(req, resp);
        } else if (context.op.equals("addRoomShadow")) {
            return addRoomShadow(req, resp);
        } else if (context.op.equals("delRoomShadow")) {
            return delRoomShadow(req, resp);
        } else if (context.op.equals("updateRoomShadow")) {
            return updateRoomShadow(req, resp);
        } else if (context.op.equals("cancelImportTask")) {
            return cancelImportTask(req, resp);
        } else if (context.op.equals("getAllSnapshots")) {
            return getAllSnapshots(req, resp);
        } else if (context.op.equals("getRowReverse")) {
            return getRowReverse(req, resp);
        } else if (context.op.equals("getTelemetrylRackViewInfo")) {
            return getTelemetrylRackViewInfo(req, resp);
        } else if (context.op.equals("getServerPlacement")) {
            return getServerPlacement(req, resp);
        } else if (context.op.equals("getServerPlacementExport")) {
            return getServerPlacementExport(req, resp);
        } else if (context.op.equals("getServerPlacementDownload")) {
            return getServerPlacementDownload(req, resp);
        } else if (context.op.equals("getFilteredRackList")) {
            return getFilteredRackList(req, resp);
        } else if (context.op.equals("getLastServerPlacementInfo")) {
            return getLastServerPlacementInfo(req, resp);
        } else if (context.op.equals("processCabinetPDUMapping")) {
            return processCabinetPDUMapping(req, resp);
        } else if (context.op.equals("getCabinetPDUMapping")) {
            return getCabinetPDUMapping(req, resp);
        } else if (context.op.equals("enumerateRacksForCabinetPDU")) {
            return enumerateRacksForCabinetPDU(req, resp);
        } else if (context.op.equals("getRackConnections")) {
            return getRackConnections(req, resp);
        } else if (context.op.equals("getEntityCapabilityInfo")) {
            return getEntityCapabilityInfo(req, resp);
        } else if (context.op.equals("getDeviceListByIds")) {
            return getDeviceListByIds(req, resp);
        } else if (context.op.equals("getEntityPathEntities")) {
            return getEntityPathEntities(req, resp);
        } else if (context.op.equals("getSmartData")) {
            return getSmartData(req, resp);
        } else if (context.op.equals("isFirmwareUpdateAvailable")) {
            return isFirmwareUpdateAvailable(req, resp);
        } else if (context.op.equals("getFirmwareUpdateTaskList")) {
            return getFirmwareUpdateTaskList(req, resp);
        } else if (context.op.equals("getFirmwareTaskInfo")) {
            return getFirmwareTaskInfo(req, resp);
        } else if (context.op.equals("addFirmwareUpdateTask")) {
            return addFirmwareUpdateTask(req, resp);
        } else if (context.op.equals("cancelFirmwareSimpleUpdateInQueue")) {
            return cancelFirmwareSimpleUpdateInQueue(req, resp);
        } else if (context.op.equals("cancelProvisioningTaskInQueue")) {
            return cancelProvisioningTaskInQueue(req, resp);
        } else if (context.op.equals("getFirmwareTaskDeviceList")) {
            return getFirmwareTaskDeviceList(req, resp);
        } else if (context.op.equals("deleteFirmwareUpdateTask")) {
            return deleteFirmwareUpdateTask(req, resp);
        } else if (context.op.equals("stopFirmwareUpdateTask")) {
            return stopFirmwareUpdateTask(req, resp);
        } else if (context.op.equals("runFirmwareUpdateTask")) {
            return runFirmwareUpdateTask(req, resp);
        } else if (context.op.equals("createUnmountISOTask")) {
            return createUnmountISOTask(req, resp);
        } else if (context.op.equals("getDeviceById")) {
            return getDeviceById(req, resp);
        } else if (context.op.equals("addCustomAttribute")) {
            return addCustomAttribute(req, resp);
        } else if (context.op.equals("removeCustomAttribute")) {
            return removeCustomAttribute(req, resp);
        } else if (context.op.equals("updateCustomAttribute")) {
            return updateCustomAttribute(req, resp);
        } else if (context.op.equals("enumerateCustomAttributes")) {
            return enumerateCustomAttributes(req, resp);
        } else if (context.op.equals("uploadFirmware")) {
            return uploadFirmware(req, resp);
        } else if (context.op.equals("uploadPreconfigFirmware")) {
            return uploadPreconfigFirmware(req, resp);
        } else if (context.op.equals("getAllCustomAttributes")) {
            return getAllCustomAttributes(req, resp);
        } else if (context.op.equals("exportFirmwareResult")) {
            return exportFirmwareResult(req, resp);
        } else if (context.op.equals("exportFirmwareResultDo")) {
            return exportFirmwareResultDo(req, resp);
        } else if (context.op.equals("checkInventorySupport")) {
            return checkInventorySupport(req, resp);
        } else if (context.op.equals("checkFirmwareDeviceCap")) {
            return checkFirmwareDeviceCap(req, resp);
        } else if (context.op.equals("uploadSystemConfiguration")) {
            return uploadSystemConfiguration(req, resp);
        } else if (context.op.equals("getSysConfResultFile")) {
            return getSysConfResultFile(req, resp);
        } else if (context.op.equals("getSysConfResultFileDo")) {
            return getSysConfResultFileDo(req, resp);
        } else if (context.op.equals("getSingleSystemSettings")) {
            return getSingleSystemSettings(req, resp);
        } else if (context.op.equals("getRoomBKImg")) {
            return getRoomBKImg(req, resp);
        } else if (context.op.equals("getRoomBKImgPos")) {
            return getRoomBKImgPos(req, resp);
        } else if (context.op.equals("setRoomBKImg")) {
            return setRoomBKImg(req, resp);
        } else if (context.op.equals("setRoomBKImgPos")) {
            return setRoomBKImgPos(req, resp);
        } else if (context.op.equals("removeRoomBKImg")) {
            return removeRoomBKImg(req, resp);
        } else if (context.op.equals("testOSConnection")) {
            return testOSConnection(req, resp);
        } else if (context.op.equals("testRestConnection")) {
            return testRestConnection(req, resp);
        } else if (context.op.equals("getModelList")) {
            return getModelList(req, resp);
        } else if (context.op.equals("setEntityReceiveSnmpAlert")) {
            return setEntityReceiveSnmpAlert(req, resp);
        } else if (context.op.equals("launchSSOProxy")) {
            return launchSSOProxy(req, resp);
        } else if (context.op.equals("searchEntity")) {
            return searchEntity(req, resp);
        } else if (context.op.equals("setServerPhoto")) {
            return setServerPhoto(req, resp);
        } else if (context.op.equals("getServerPhoto")) {
            return getServerPhoto(req, resp);
        } else if (context.op.equals("getFruProps")) {
            return getFruProps(req, resp);
        } else if (context.op.equals("getProvConfig")) {
            return getProvConfig(req, resp);
        } else if (context.op.equals("setProvConfig")) {
            return setProvConfig(req, resp);
        }

        return result;
    }


    /**
     * Applies a FRU pre-config setting for provisioning; the request object must be a
     * SetProvConfigReq.
     */
    private String setProvConfig(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        SetProvConfigReq reqData = null;
        JobContext context = getJobContext(req);

        if (context.jobRequest != null) {
            // The cast assumes the request was parsed into SetProvConfigReq for this op; a
            // different type throws ClassCastException.
            reqData = (SetProvConfigReq) context.jobRequest.getRequestObj();
        }

        // A missing request or a body that failed to parse both end here with error code 0 instead
        // of an exception.
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }
        //logging the action
        ActionLogger.logSetProvConfig(context.user, "set provisioning pre-config", reqData.getFruField(), reqData.getFruValue());

        JobResponse response = new JobResponse();
        try {
            // Any failure from the tool call is wrapped as ConsoleInternalException carrying only
            // the message; the original stack trace is not kept in the new exception.
            response.setResponseObj(SDPToolUtils.setFruConfig(reqData));
        } catch (Exception e) {
            throw new ConsoleInternalException(e.getMessage());
        }

        return writeJavaObjToResponse(resp, response);

    }

    /**
     * Reads the current FRU pre-config content; unlike setProvConfig, exceptions from the tool
     * call propagate unwrapped and nothing is logged.
     */
    private String getProvConfig(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        GetProvConfigReq reqData = null;
        JobContext context = getJobContext(req);

        if (context.jobRequest != null) {
            reqData = (GetProvConfigReq) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }


        JobResponse response = new JobResponse();
        response.setResponseObj(SDPToolUtils.getFruConfigContent(reqData));

        return writeJavaObjToResponse(resp, response);

    }

    /**
     * Returns FRU properties for the requested entities and field.
     */
    private String getFruProps(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        ProvFruReq reqData = null;
        JobContext context = getJobContext(req);

        if (context.jobRequest != null) {
            reqData = (ProvFruReq) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }


        JobResponse response = new JobResponse();
        // The third argument is passed as -1 for every request from this op.
        response.setResponseObj(DcModel.getProvFruProps(reqData.getEntities(), reqData.getFruField(), -1));

        return writeJavaObjToResponse(resp, response);

    }

    /**
     * Serves a server photo as PNG bytes with HTTP caching: a matching ETag yields 304, a missing
     * photo yields 204, otherwise the bytes are streamed.
     */
    private String getServerPhoto(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        GetServerPhotoRequest reqData = null;
        JobContext context = getJobContext(req);

        if (context.jobRequest != null) {
            reqData = (GetServerPhotoRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        // A null result or a null photoBytes both end in 204 No Content rather than an error, so
        // callers treat a missing photo as an empty answer.
        ServerPhotoHandler.ServerPhotoData spd = ServerPhotoHandler.getServerPhoto(reqData.getModelHash(), reqData.getType());
        if (spd != null && spd.photoBytes != null) {
            // The same one-day age feeds both the Expires header and Cache-Control max-age, so the
            // two cache hints stay consistent; change them together.
            long cacheAge = 86400L; //86400L == 1 day
            // Expires is an absolute time in epoch milliseconds: now plus 86400 seconds times
            // 1000, e.g. a request at 1,000,000 ms gets 87,401,000 ms.
            long expiry = new Date().getTime() + (cacheAge * 1000L); //exact same format used by DateHeader, in millis

            resp.setDateHeader("Expires", expiry);
            resp.setHeader("Cache-Control", "max-age=" + cacheAge);
            resp.setContentType("image/png");

            // The ETag is set before the If-None-Match check so it is also sent on the 304 reply
            // and the client keeps the validator.
            resp.setHeader("ETag", spd.etag);
            // Last-Modified must be an HTTP date in GMT, hence the conversion to a GMT zone and
            // RFC 1123 formatting, e.g. "Tue, 3 Jun 2008 11:05:30 GMT".
            String lastModified = ZonedDateTime.ofInstant(spd.lastModified.toInstant(), ZoneId.of("GMT")).format(DateTimeFormatter.RFC_1123_DATE_TIME);
            resp.setHeader("Last-Modified", lastModified);

            String etagFromClient = req.getHeader("If-None-Match");
            // Comparison is an exact string match against the whole header; a missing header gives
            // null and never matches, so the image is sent. A header listing several tags or a
            // weak tag also falls through to a full send.
            if (spd.etag.equals(etagFromClient)) {
                // client's version is up-to-date, just return 304
                resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                // Returning null tells the caller that this method wrote the response itself and
                // no JSON body should follow; every branch here returns null for that reason.
                return null;
            }

            // The headers above must all be set before the first write, because writing commits
            // the response and later header changes are ignored.
            try (OutputStream os = resp.getOutputStream()) {
                // write and flush image to response stream
                os.write(spd.photoBytes);
            } catch (IOException e) {
                // not much we can do at this point
                AppLogger.error("Failed to write images to response stream", e);
                // Setting the status has no effect if the response was already committed by a
                // partial write; it only matters when the stream failed before any bytes went out.
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
            // The stream is closed by try-with-resources, which also flushes the image to the
            // client.
            return null;
        } else {
            // No content type or cache headers are set here, so an absent photo is not cached by
            // the client.
            resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
            return null;
        }

    }

}
