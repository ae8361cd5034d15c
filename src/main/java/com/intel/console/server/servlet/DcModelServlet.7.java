package com.intel.console.server.servlet;

import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.IdArrayRequest;
import com.intel.console.server.bean.IdRequest;
import com.intel.console.server.bean.JobBaseResponse;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.dcModel.CabinetPDUInfo;
import com.intel.console.server.bean.dcModel.CabinetPDUMappingRequset;
import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.bean.dcModel.EnumCustomAttributesReq;
import com.intel.console.server.bean.dcModel.EnumRackForCabinetPDUReq;
import com.intel.console.server.bean.dcModel.FirmwareUpdateDeviceRequest;
import com.intel.console.server.bean.dcModel.FirmwareUpdateTaskInfo;
import com.intel.console.server.bean.dcModel.IdName;
import com.intel.console.server.bean.dcModel.LastServerPlacementInfo;
import com.intel.console.server.bean.dcModel.ServerPlacement;
import com.intel.console.server.bean.dcModel.ServerPlacementResp;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.dcModeling.CustomAttributeHandler;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.dcModeling.ServerPlacementHandler;
import com.intel.console.server.exception.ConsoleAuthCheckException;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.ConsoleUtility;
import com.intel.console.server.global.JobContext;
import com.intel.console.server.infrastructure.ActionLogger;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.datamanagement.CriteriaObjHandler;
import com.intel.console.server.provisioning.FirmwareUpdateManager;
import com.intel.console.server.provisioning.FirmwareUpdateTaskType;
import com.intel.dcm.api.helpers.CustomAttributeDef;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DcModelServlet extends BaseServlet {

    /**
     * Builds a download link for the placement CSV without producing the file. The client receives
     * the URL in a JobResponse and then fetches the file from the download action.
     */
    private String getServerPlacementExport(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleException, IOException {
        String url = req.getRequestURL().toString();
        // Every occurrence of the action name in the URL is replaced, not only the final path
        // segment. A context path or host containing the same text would change as well.
        url = url.replaceAll("getServerPlacementExport", "getServerPlacementDownload");
        // The original JSON request body is URL-encoded and carried as a query parameter, so the
        // download link can be requested with a plain GET. A null JSONRequestString attribute
        // makes the encode call fail.
        String requestData = URLEncoder.encode((String)req.getAttribute("JSONRequestString"), "utf-8");
        url = url + "?requestData=" + requestData;
        JobResponse response = new JobResponse();
        response.setResponseObj(url);
        return writeJavaObjToResponse(resp, response);
    }
    
    /**
     * Streams the placement result held in the HTTP session as a CSV attachment, instead of a JSON
     * job response. Returns null after a successful write, since the body has already been
     * produced.
     */
    private String getServerPlacementDownload(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleException, IOException {
        JobContext context = getJobContext(req);
        // The placement result is read from the session, not from the request. A download only
        // works in a session that already holds a placement result under this key.
        ServerPlacementResp result = (ServerPlacementResp)context.session.getAttribute("com.intel.dcm.server_placement");
        if (result == null) {
            return errorResponse(resp, context,
                    0, "request data is empty or in invalid format");
        }

        LinkedList<ServerPlacement> lastRes = result.getPlacements();
        if (lastRes == null) {
            return errorResponse(resp, context,
                    0, "request data is empty or in invalid format");
        }
        
        PrintWriter writer = null;
        
        Date now = new Date();
        // SimpleDateFormat is not thread-safe. A new instance is created on each call rather than
        // shared between requests.
        SimpleDateFormat ff = new SimpleDateFormat("yyyyMMdd-HHmmss");
        String date =ff.format(now);
        // The file name comes from the local clock. For example, 5 March 2024 at 14:07:09 gives
        // DevicePlacement_20240305-140709.csv.
        String filename = String.format("DevicePlacement_%s.csv", date);
        // Content type and disposition are set before getWriter is called. The writer then picks
        // up the UTF-8 charset and the browser saves the body as a file.
        resp.setContentType("text/csv; charset=UTF-8");
        resp.setHeader("Content-Disposition", "attachment; filename="+filename);
        try {
            writer = resp.getWriter();
            //- write UTF-8 BOM
            writer.print('\ufeff');
        } catch (Exception e) {
            // If the writer cannot be obtained, the CSV headers are already set but no body is
            // written. Returning null means no JSON response follows.
            return null;
        }

        try {
            // Writing the rows is delegated to ServerPlacementHandler. Whatever it emits before a
            // failure stays in the response, and the error text is then appended to the same
            // partial CSV body.
            ServerPlacementHandler.export(writer, lastRes);
        } catch (Exception e) {
            AppLogger.error("Exporting device placement failed with exception", e);
            writer.println("Exporting device placement failed with exception, please check log for more information.");
            return null;
        } finally {
            // This runs on every exit from the export block, so the writer is flushed and closed
            // whether the export succeeded or failed.
            writer.flush();
            writer.close();
        }
        return null;
    }
    
    /**
     * Groups the rooms used by the session's last placement under their data centers. The result
     * is one entry per data center, each listing its distinct rooms.
     */
    private String getLastServerPlacementInfo(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleException, IOException {
        JobContext context = getJobContext(req);
        ServerPlacementResp result = (ServerPlacementResp)context.session.getAttribute("com.intel.dcm.server_placement");
        if (result == null) {
            return errorResponse(resp, context,
                    0, "request data is empty or in invalid format");
        }

        LinkedList<ServerPlacement> lastRes = result.getPlacements();
        if (lastRes == null) {
            return errorResponse(resp, context,
                    0, "request data is empty or in invalid format");
        }

        Hashtable<Integer, String> idNameMap = new Hashtable<>();
        Hashtable<Integer, HashSet<Integer>> dcRoomMap = new Hashtable<>();
        for (ServerPlacement sp : lastRes) {
            // A rack's parent is taken to be a row or similar level, and that level's parent the
            // room. Racks in a different hierarchy depth would resolve to the wrong entity.
            int roomId = DcmStub.getPhysicalParent(DcmStub.getPhysicalParent(sp.getRackId()));
            
            // idNameMap caches names by entity id, so each room and data center name is looked up
            // only once however many placements share it. Room and data center ids live in the
            // same map, so they must not collide.
            String roomName = idNameMap.get(roomId);
            if (roomName == null) {
                roomName = DcmStub.getEntityProperty(roomId, EntityProperty.NAME);
                idNameMap.put(roomId, roomName);
            }

            int dcId = DcmStub.getPhysicalParent(roomId);
            String dcName = idNameMap.get(dcId);
            if (dcName == null) {
                dcName = DcmStub.getEntityProperty(dcId, EntityProperty.NAME);
                idNameMap.put(dcId, dcName);
            }
            
            // A HashSet removes repeated rooms when several placements fall in the same room.
            HashSet<Integer> roomIds = dcRoomMap.get(dcId);
            if (roomIds == null) {
                roomIds = new HashSet<>();
                dcRoomMap.put(dcId, roomIds);
            }
            roomIds.add(roomId);
        }
        
        // The array is sized from the map, so it has exactly one slot per data center. Order
        // follows Hashtable iteration and is not stable between calls; room order within a data
        // center is likewise unordered.
        LastServerPlacementInfo[] ret = new LastServerPlacementInfo[dcRoomMap.size()];
        int dcIndex = 0;
        for (Map.Entry<Integer, HashSet<Integer>> entry : dcRoomMap.entrySet()) {
            LastServerPlacementInfo spInfo = new LastServerPlacementInfo();
            IdName dc = new IdName();
            dc.setId(entry.getKey());
            dc.setName(idNameMap.get(entry.getKey()));
            spInfo.setDc(dc);
            IdName[] rooms = new IdName[entry.getValue().size()];
            int roomIndex = 0;
            for (Integer roomId : entry.getValue()) {
                IdName room = new IdName();
                room.setId(roomId);
                room.setName(idNameMap.get(roomId));
                rooms[roomIndex++] = room;
            }
            spInfo.setRooms(rooms);
            ret[dcIndex++] = spInfo;
        }
        
        JobResponse response = new JobResponse();
        response.setResponseObj(ret);
        return writeJavaObjToResponse(resp, response);
    }
    
    /**
     * Saves the cabinet/PDU mapping from the request. On success the response object is null.
     */
    private String processCabinetPDUMapping(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        CabinetPDUMappingRequset reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (CabinetPDUMappingRequset)context.jobRequest.getRequestObj();
        }
        
        if (reqData == null) {
            return errorResponse(resp, context,
                    0, "request data is empty or in invalid format");
        }
        
        DcModel.ProcessCabinetPDUMapping(reqData);
        
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * With criteria present, the criteria are validated first and any validation response is
     * returned as is. Otherwise the full mapping for the id is returned without filtering.
     */
    private String getCabinetPDUMapping(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);

        if (context.jobRequest != null) {
            reqData = (IdRequest)context.jobRequest.getRequestObj();
        }
        
        if (reqData == null) {
            return errorResponse(resp, context,
                    0, "request data is empty or in invalid format");
        }
        
        CriteriaDescriptor crDes = null;
        if (context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
        }

        JobBaseResponse res;
        if (crDes != null) {
            res = CriteriaObjHandler.checkCriteriaObj(CabinetPDUInfo.class, crDes);
            if (res != null) {
                return writeJavaObjToResponse(resp, res);
            }
            CabinetPDUInfo[] rackList = DcModel.getCabinetPDUMapping(reqData.getId());
            res = CriteriaObjHandler.handleCriteriaObj(CabinetPDUInfo.class, rackList, crDes);
        } else {
            JobResponse response = new JobResponse();
            response.setResponseObj(DcModel.getCabinetPDUMapping(reqData.getId()));
            res = response;
        }
        
        return writeJavaObjToResponse(resp, res);
    }
    
    private String enumerateRacksForCabinetPDU(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        EnumRackForCabinetPDUReq reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (EnumRackForCabinetPDUReq)context.jobRequest.getRequestObj();
        }
        
        if (reqData == null) {
            return errorResponse(resp, context,
                    0, "request data is empty or in invalid format");
        }
        
        JobResponse response = new JobResponse();
        response.setResponseObj(DcModel.enumerateRacksForCabinetPDU(reqData));
        return writeJavaObjToResponse(resp, response);
    }

    private String getRackConnections(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {

        IdArrayRequest reqData = null;

        JobContext context = getJobContext(req);

        if (context.jobRequest != null) {
            reqData = (IdArrayRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context,
                    0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        response.setResponseObj(DatabaseAccess.getInstance().getRackConnections(reqData.getId()));
        return writeJavaObjToResponse(resp, response);
    }

    private String getEntityCapabilityInfo(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context,
                    0, "request data is empty or in invalid format");
        }
        JobResponse response = new JobResponse();
        response.setResponseObj(DcModel.getEntityCapabilityInfo(reqData.getId()));
        return writeJavaObjToResponse(resp, response);
    }

    private String getSmartData(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context,
                    0, "request data is empty or in invalid format");
        }
        JobResponse response = new JobResponse();
        response.setResponseObj(DcModel.getSmartData(reqData.getId()));
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Filters the full device list down to the requested ids, then applies the criteria. Unknown
     * ids are silently ignored, and duplicate ids yield a single device.
     */
    private String getDeviceListByIds(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        IdArrayRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdArrayRequest)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context,
                    0, "request data is empty or in invalid format");
        }
        
        CriteriaDescriptor crDes = null;
        if (context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
        }
        
        int[] ids = reqData.getId();
        // A set makes each membership test constant time, instead of scanning the id array once
        // per device.
        HashSet<Integer> hIds = new HashSet<>();
        for (int entityId : ids) {
            hIds.add(entityId);
        }
        
        // Fetches every device using the same arguments as an unfiltered listing. The filtering by
        // id is done here in the servlet.
        Device[] devices = DcModel.getDeviceList(-1, null, -1, false);
        ArrayList<Device> filteredDevices = new ArrayList<>();

        for (Device device : devices) {
            if (hIds.contains(device.getDeviceId())) {
                filteredDevices.add(device);
            }
        }
        JobBaseResponse res = CriteriaObjHandler.handleCriteriaObj(Device.class, filteredDevices.toArray(), crDes);
        // The device path is set on the objects after criteria handling. This assumes
        // handleCriteriaObj returns a JobResponse whose object is a Device array.
        DcModel.setDeviceListPath((Device[]) ((JobResponse)res).getResponseObj());

        return writeJavaObjToResponse(resp, res);
    }
    
    private String isFirmwareUpdateAvailable(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        JobResponse response = new JobResponse();
        response.setResponseObj(FirmwareUpdateManager.getInstance().isFirmwareUpdateAvailable());
        return writeJavaObjToResponse(resp, response);
    }

    private String getFirmwareUpdateTaskList(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        
        CriteriaDescriptor crDes = null;
        if (context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
        }
        
        // An empty descriptor stands in for missing criteria, so the task list is always fetched
        // through the criteria path.
        if (crDes == null) {
            crDes = new CriteriaDescriptor();
        }
        JobBaseResponse baseRep = FirmwareUpdateManager.getInstance().getFirmwareUpdateTaskList(crDes, -1);
        return writeJavaObjToResponse(resp, baseRep);
    }
    
    private String getFirmwareTaskInfo(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        
        if (context.jobRequest != null) {
            reqData = (IdRequest)context.jobRequest.getRequestObj();
        }
        
        if (reqData == null) {
            return errorResponse(resp, context,
                    0, "request data is empty or in invalid format");
        }
        
        JobResponse response = new JobResponse();
        FirmwareUpdateTaskInfo taskInfo = FirmwareUpdateManager.getInstance().getFirmwareTaskInfo(reqData.getId(), -1);
        response.setResponseObj(taskInfo);
        
        return writeJavaObjToResponse(resp, response);
    }
    
    private String getDeviceById(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        
        if (context.jobRequest != null) {
            reqData = (IdRequest)context.jobRequest.getRequestObj();
        }
        
        if (reqData == null) {
            return errorResponse(resp, context,
                    0, "request data is empty or in invalid format");
        }
        
        JobResponse response = new JobResponse();
        try {
            // Any failure here is only printed. The client still receives a JobResponse with a
            // null object rather than an error.
            Device device = DcModel.getDeviceById(reqData.getId());
            response.setResponseObj(device);
        }catch(Exception e) {
            e.printStackTrace();
        }
        
        return writeJavaObjToResponse(resp, response);
    }
    
    private String addFirmwareUpdateTask(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException, ConsoleStubException, ConsoleDbException, ConsoleSecurityException {
        FirmwareUpdateTaskInfo reqData = null;
        JobContext context = getJobContext(req);
        
        if (context.jobRequest != null) {
            reqData = (FirmwareUpdateTaskInfo) context.jobRequest.getRequestObj();
        }
        
        if (reqData == null) {
            return errorResponse(resp, context,
                    0, "request data is empty or in invalid format");
        }
        //- Validate paths are inside the data files folder
        if (reqData.getFileName() != null && !ConsoleUtility.isInDataFilesFolder(reqData.getFileName())) {
            return errorResponse(resp, context, -1,
            		"request data is empty or in invalid format");
        }

        if (reqData.getFolderName() != null && !ConsoleUtility.isInDataFilesFolder(reqData.getFolderName())) {
            return errorResponse(resp, context, -1,
            		"request data is empty or in invalid format");
        }

        // For REDFISH_MOUNT_ISO tasks the target file name is exempt from the data-files-folder
        // check. For every other task type it must lie inside that folder when present.
        if (reqData.getTaskType() != FirmwareUpdateTaskType.REDFISH_MOUNT_ISO.value &&
            reqData.getTargetFileName() != null &&
            !ConsoleUtility.isInDataFilesFolder(reqData.getTargetFileName())) {
            return errorResponse(resp, context, -1,
            		"request data is empty or in invalid format");
        }
        
        JobResponse response = new JobResponse();
        try {
            // The task id is logged to the action log only after the task has been added. A failed
            // add is not logged here.
            int taskId = FirmwareUpdateManager.getInstance().addFirmwareUpdateTask(reqData, context.userId, false);

            int[] ids = reqData.getIds();
            ActionLogger.logFirmwareUpdateTask(context.user,
                "add firmware update task", taskId,
                ids, reqData.getFileName());

            response.setResponseObj(taskId);
            return writeJavaObjToResponse(resp, response);
        } catch (ConsoleAuthCheckException e) {
            return errorResponse(resp, context, -1000, e.getMessage());
        }
    }
    
    private String getFirmwareTaskDeviceList(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        
        CriteriaDescriptor crDes = null;
    	FirmwareUpdateDeviceRequest reqData = null;
        if (context.jobRequest != null) {
        	reqData = (FirmwareUpdateDeviceRequest) context.jobRequest.getRequestObj();
            crDes = context.jobRequest.getCriteriaObj();
        }
        
        if (reqData == null) {
            return errorResponse(resp, context,
                    0, "request data is empty or in invalid format");
        }

        if (crDes == null) {
            crDes = new CriteriaDescriptor();
        }
        
        //Get Device list of target firmware update
        Device[] targetDevices = FirmwareUpdateManager.getInstance().getAndCleanFirmwareTaskDeviceList(reqData, -1);
        JobResponse res = CriteriaObjHandler.handleCriteriaObj(Device.class, targetDevices, crDes);
        return writeJavaObjToResponse(resp, res);
    }
    
    private String deleteFirmwareUpdateTask(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest)context.jobRequest.getRequestObj();
        }
        
        if (reqData == null) {
            return errorResponse(resp, context,
                    0, "request data is empty or in invalid format");
        }
        
        FirmwareUpdateManager.getInstance().deleteFirmwareUpdateTask(reqData.getId(), -1);
        
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }
    
    private String stopFirmwareUpdateTask(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest)context.jobRequest.getRequestObj();
        }
        
        if (reqData == null) {
            return errorResponse(resp, context,
                    0, "request data is empty or in invalid format");
        }
        
        FirmwareUpdateManager.getInstance().stopFirmwareUpdateTask(reqData.getId(), -1);
        
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }
    
    private String runFirmwareUpdateTask(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest)context.jobRequest.getRequestObj();
        }
        
        if (reqData == null) {
            return errorResponse(resp, context,
                    0, "request data is empty or in invalid format");
        }

        try {
            FirmwareUpdateManager.getInstance().runFirmwareUpdateTask(
                reqData.getId(), context.userId, false);
        } catch (ConsoleAuthCheckException e) {
            return errorResponse(resp, context, -1000, e.getMessage());
        }
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    private String createUnmountISOTask(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);

        if (context.jobRequest != null) {
            reqData = (IdRequest)context.jobRequest.getRequestObj();
        }
        
        if (reqData == null) {
            return errorResponse(resp, context,
                    0, "request data is empty or in invalid format");
        }
        
        // Unlike runFirmwareUpdateTask, this call catches no ConsoleAuthCheckException here, so
        // such a failure propagates to the caller.
        FirmwareUpdateManager.getInstance().createUnmountISOTask(
        	reqData.getId(), context.userId, false);

        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }
    
    private String enumerateCustomAttributes(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        
        CriteriaDescriptor crDes = null;
        EnumCustomAttributesReq caReq = null;
        if (context.jobRequest != null) {
        	crDes = context.jobRequest.getCriteriaObj();
        	if (context.jobRequest.getRequestObj() != null ) {
        		caReq = (EnumCustomAttributesReq) context.jobRequest.getRequestObj();
        	}
        }

        JobBaseResponse res;
        // When criteria are given, built-in attributes are always excluded and isIncludeBuildIn is
        // ignored. The flag only takes effect when there are no criteria.
        if (crDes != null) {
            res = CriteriaObjHandler.checkCriteriaObj(CustomAttributeDef.class, crDes);
            if (res != null) {
                return writeJavaObjToResponse(resp, res);
            }
            res = CriteriaObjHandler.handleCriteriaObj(CustomAttributeDef.class, CustomAttributeHandler.enumerateCustomAttributes(false), crDes);
        } else {
            JobResponse response = new JobResponse();
            // A missing request object falls back to excluding built-in attributes.
            if (caReq == null) {
            	response.setResponseObj(CustomAttributeHandler.enumerateCustomAttributes(false));
            } else {
            	response.setResponseObj(CustomAttributeHandler.enumerateCustomAttributes(caReq.isIncludeBuildIn()));
            }
            res = response;
        }
        
       return writeJavaObjToResponse(resp, res);
    }
}
