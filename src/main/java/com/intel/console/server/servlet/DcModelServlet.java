/*
 * Serves the data-center model operations over HTTP. doJob reads the operation name from the job
 * context and passes the request to one private handler per operation, while getRequestObjClass
 * names the bean class that each operation's parameters are decoded into. Most handlers follow one
 * pattern: take the decoded bean from context.jobRequest, answer through errorResponse when it is
 * absent, call DcModel, DcmStub, DatabaseAccess, FirmwareUpdateManager or another manager, and
 * wrap the result in a JobResponse written by writeJavaObjToResponse. List handlers can apply a
 * CriteriaDescriptor, validating it with checkCriteriaObj and then sorting and paging with
 * handleCriteriaObj. Downloads take two requests in the same session: the first stores its
 * parameters in the HTTP session and returns a URL naming a second operation, and that second
 * operation reads the session value and streams the file.
 */
package com.intel.console.server.servlet;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.IdArrayRequest;
import com.intel.console.server.bean.IdRequest;
import com.intel.console.server.bean.NameRequest;
import com.intel.console.server.bean.dcModel.AddEditCustomAttributeRequest;
import com.intel.console.server.bean.dcModel.AddEditDeviceInfo;
import com.intel.console.server.bean.dcModel.AddEditGroupInfo;
import com.intel.console.server.bean.dcModel.AssociateDisAssociateGroupRequest;
import com.intel.console.server.bean.dcModel.BladeSearchReq;
import com.intel.console.server.bean.dcModel.CabinetPDUMappingRequset;
import com.intel.console.server.bean.dcModel.DeviceSearchReq;
import com.intel.console.server.bean.dcModel.DeviceSearchReqEx;
import com.intel.console.server.bean.dcModel.DevicesOnPDU;
import com.intel.console.server.bean.dcModel.DiscoveryTaskInfo;
import com.intel.console.server.bean.dcModel.EnumCustomAttributesReq;
import com.intel.console.server.bean.dcModel.EnumRackForCabinetPDUReq;
import com.intel.console.server.bean.dcModel.ExportHierarchyRequest;
import com.intel.console.server.bean.dcModel.FirmwareUpdateDeviceRequest;
import com.intel.console.server.bean.dcModel.FirmwareUpdateTaskInfo;
import com.intel.console.server.bean.dcModel.GeneralTaskRequest;
import com.intel.console.server.bean.dcModel.GetFilteredRackListRequest;
import com.intel.console.server.bean.dcModel.GetProvConfigReq;
import com.intel.console.server.bean.dcModel.GetServerPhotoRequest;
import com.intel.console.server.bean.dcModel.GroupListRequest;
import com.intel.console.server.bean.dcModel.GroupSearchReq;
import com.intel.console.server.bean.dcModel.IdPropertyArray;
import com.intel.console.server.bean.dcModel.ImportExcelRequestData;
import com.intel.console.server.bean.dcModel.MoveGroupsRequest;
import com.intel.console.server.bean.dcModel.OutletStatusOnPDU;
import com.intel.console.server.bean.dcModel.PortStatusOnSwitchRequest;
import com.intel.console.server.bean.dcModel.PowerOffRequest;
import com.intel.console.server.bean.dcModel.ProvFruReq;
import com.intel.console.server.bean.dcModel.RoomBackgroundData;
import com.intel.console.server.bean.dcModel.RoomRackPositionChangeData;
import com.intel.console.server.bean.dcModel.SSDPSearchReq;
import com.intel.console.server.bean.dcModel.ServerPlacementRequest;
import com.intel.console.server.bean.dcModel.SetAggregrationMultiplierReq;
import com.intel.console.server.bean.dcModel.SetEntityPropertyReq;
import com.intel.console.server.bean.dcModel.SetEntityReceiveSnmpAlertReq;
import com.intel.console.server.bean.dcModel.SetProvConfigReq;
import com.intel.console.server.bean.dcModel.SetPwrEstimatorReq;
import com.intel.console.server.bean.dcModel.SetServerPhotoRequest;
import com.intel.console.server.bean.dcModel.Shadow;
import com.intel.console.server.bean.dcModel.TestOsConnInfo;
import com.intel.console.server.bean.dcModel.TestRestConnInfo;
import com.intel.console.server.dcModeling.EditDiscoveryTaskInfo;
import java.util.Arrays;
import com.intel.console.server.bean.JobResponse;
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
import com.intel.console.server.bean.dcModel.AddDeviceResponse;
import com.intel.console.server.bean.setting.UserInfo;
import com.intel.console.server.dcModeling.CustomAttributeHandler;
import com.intel.console.server.dcModeling.DcModelAction;
import com.intel.console.server.dcModeling.DcModelActionLogger;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleNotSupportedException;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.inventory.InventoryManager;
import com.intel.console.server.login.UserMgmtHandler;
import com.intel.dcm.api.constants.PowerOffOption;
import com.intel.dcm.api.helpers.CustomAttributeDef;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.servlet.http.Part;
import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.IdResponse;
import com.intel.console.server.bean.JobBaseResponse;
import com.intel.console.server.bean.SortDescriptor;
import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.bean.dcModel.SSDPDetectionResult;
import com.intel.console.server.bean.dcModel.SSDPTaskStatusInfo;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.dcModeling.ExportDeviceSearchResult;
import com.intel.console.server.dcModeling.SSDPDiscoverInfo;
import com.intel.console.server.dcModeling.SSDPDiscoveryManager;
import com.intel.console.server.infrastructure.datamanagement.CriteriaObjHandler;
import com.intel.console.server.provisioning.FirmwareUpdateManager;
import com.intel.console.server.provisioning.LatestFirmwareChecker;
import java.io.PrintWriter;
import com.intel.console.server.bean.dcModel.GeneralTaskInfo;
import com.intel.console.server.bean.dcModel.ImportTaskInfo;
import com.intel.console.server.dcModeling.DeviceDetails;
import com.intel.console.server.dcModeling.DiscoverTaskIPInfo;
import com.intel.console.server.excelimport.ExcelImporter;
import com.intel.console.server.exception.ConsoleAuthCheckException;
import com.intel.console.server.global.ConsoleUtility;
import com.intel.console.server.infrastructure.FileUploadUtility;
import com.intel.console.server.bean.dcModel.RackPositionData;
import com.intel.console.server.bean.dcModel.RoomPositionData;
import com.intel.console.server.bean.dcModel.RoomRowData;
import com.intel.console.server.bean.dcModel.ServerPlacementResp;
import com.intel.console.server.dataAccess.DataAccess;
import com.intel.console.server.dcModeling.EntityFullPath;
import com.intel.console.server.dcModeling.ExportHierarchyHandler;
import com.intel.console.server.dcModeling.LayoutSnapshotManager;
import com.intel.console.server.dcModeling.ServerPlacementHandler;
import com.intel.console.server.global.CustomizedInfo;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.intf.plugin.helpers.Property;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Hashtable;
import com.intel.console.server.bean.dcModel.CabinetPDUInfo;
import com.intel.console.server.bean.dcModel.IdName;
import com.intel.console.server.bean.dcModel.LastServerPlacementInfo;
import com.intel.console.server.bean.dcModel.ServerPlacement;
import com.intel.console.server.provisioning.FirmwareUpdateTaskType;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import java.net.URLEncoder;
import java.util.LinkedList;
import com.intel.dcm.api.constants.ProtocolType;
import java.io.FileInputStream;

/**
 * Servlet for the data center model operations. Sets up the privileged, license-restricted and
 * admin-only operation lists and the rate limits, and maps an operation name to the request
 * bean class that carries its parameters.
 */
public class DcModelServlet extends BaseServlet
{	
	/**
	 * Fixed serialization version for this servlet class, which is Serializable through the
	 * servlet API base types.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Name of the multipart part that carries the first uploaded file; the Excel, firmware, system
	 * configuration and room image uploads request a part with this same name, written out as a
	 * literal.
	 */
	private static final String DEFAULT_FILE_PART_NAME = "uploadedfile0";
	
	/**
	 * Session attribute name that uploadExcel writes the saved file path under and
	 * deleteResultFile reads back; both methods spell the name out as a literal.
	 */
	private static final String LATEST_UPLOAD_EXCEL_FILE = "latestUploadedExcelFile";
	
	/**
	 * Session attribute name that links getResultFile to getResultFileDo: between the two requests
	 * it holds the import task id as an Integer.
	 */
	private static final String IMPORT_RESULT_FILE_REQUEST = "importResultFileRequest";
	
	/**
	 * Two megabytes in bytes (2 × 1024 × 1024 = 2097152), the same count setServerPhoto compares
	 * each photo part's size against.
	 */
	private final static int MAX_IMAGE_BYTES = 2097152; // 2M
	
	static {
		// Runs once when the class loads, before any request is served, and adds operation names
		// to the inherited privilegedOps collection; the names are the same strings doJob
		// dispatches on, so a renamed operation must be renamed here too.
		privilegedOps.addAll(Arrays.asList("importExcel", "reImportFailedDevices", "addDiscoveryTask", "deleteGeneralTask", "getDiscoveryTaskInfo", "editDiscoveryTask", "restartDiscoveryTask",
				"stopCurDiscoveryTask", "deleteDevices", "addDevice", "editDevice", "addGroup", "deleteGroups", "editGroups", "moveGroups", "reconnect",
				"associateGroup", "disAssociateGroups", "setPowerEstimator", "setDevicesOnPDU", "setOutletStatusOnPDU", "uploadExcel", "powerOn", "powerOff", "setEntityProperty", "setAggregrationMultiplier",
				"saveRoomRackChangeData", "addRoomShadow","delRoomShadow", "updateRoomShadow", "cancelImportTask", "processCabinetPDUMapping", "addFirmwareUpdateTask", 
				"deleteFirmwareUpdateTask", "stopFirmwareUpdateTask", "runFirmwareUpdateTask", "addFirmwareUpdateTask", 
				"cancelFirmwareSimpleUpdateInQueue", "cancelProvisioningTaskInQueue", "addCustomAttribute", "removeCustomAttribute", "updateCustomAttribute", "uploadFirmware", "uploadSystemConfiguration", "setRoomBKImg", "setRoomBKImgPos", "removeRoomBKImg", 
				"testOSConnection", "testRestConnection", "createUnmountISOTask", "deleteResultFile", "setRoomMappingPos", "getNewAddedDevices", "setEntityReceiveSnmpAlert", 
				"launchSSOProxy", "setServerPhoto", "setProvConfig", "uploadPreconfigFirmware", "getDiscoveryTaskIPList", "addSSDPDetectionTask" ));
		
		// enumerateDirectChildren is the single operation this class adds to
		// blacklistOpsForInvalidLicense.
		blacklistOpsForInvalidLicense.addAll(Arrays.asList("enumerateDirectChildren"));
		
		//The following API should be only allowed for admin
		adminOps.add("launchSSOProxy");
		
		// rate limit config for some operations
		rateLimitOpsConfig.put("uploadExcel", 5000L);
		// All four upload operations get the same rate-limit figure of 5000 in the inherited
		// rateLimitOpsConfig map.
		rateLimitOpsConfig.put("uploadFirmware", 5000L);
		rateLimitOpsConfig.put("uploadPreconfigFirmware", 5000L);
		rateLimitOpsConfig.put("uploadSystemConfiguration", 5000L);
	}
	
	
	/**
	 * Maps an operation name to the bean class its parameters are decoded into, and returns null
	 * for any name not listed; parameterless operations such as getCapacityInfo, getAllPDUs,
	 * getSSDPTaskStatus, statisticDeviceStatus and the Do download steps rely on that null, and
	 * their handlers never read a request object.
	 */
	@Override
	protected Class<? extends BaseBean> getRequestObjClass(String op)
	{
		// Both Excel operations decode into ImportExcelRequestData: uploadExcel reads only its
		// file name, while importExcel reads the stored path, password, note and credential
		// options from it.
		if (op.equals("importExcel") || op.equals("uploadExcel"))	return ImportExcelRequestData.class;
		// Most tests here are exact matches whether written with equals or compareTo == 0, but the
		// powerOn and powerOff tests further down use contains, so any longer operation name
		// containing powerOn decodes into IdRequest and one containing powerOff into
		// PowerOffRequest; doJob itself matches power operations exactly.
		if (op.equals("reImportFailedDevices"))						return IdRequest.class;
		else if (op.compareTo("addDiscoveryTask") == 0)				return DiscoveryTaskInfo.class;
		else if (op.compareTo("deleteGeneralTask") == 0)			return GeneralTaskRequest.class;
		else if (op.compareTo("editDiscoveryTask") == 0)			return EditDiscoveryTaskInfo.class;
		else if (op.compareTo("getDiscoveryTaskInfo") == 0)			return IdRequest.class;
		else if (op.compareTo("getGeneralTaskList") == 0) 			return IdRequest.class;
		else if (op.compareTo("getNewAddedDevices") == 0) 			return IdRequest.class;
		else if (op.compareTo("getDiscoveryTaskIPList") == 0)		return IdRequest.class;
		else if (op.compareTo("restartDiscoveryTask") == 0)			return IdRequest.class;
		else if (op.compareTo("stopCurDiscoveryTask") == 0)			return IdRequest.class;
		else if (op.equals("getGroupList"))							return GroupListRequest.class;
		else if (op.compareTo("enumerateDirectChildren") == 0)		return IdPropertyArray.class;
		else if (op.compareTo("resortEntityList") == 0)				return IdArrayRequest.class;
		else if (op.equals("getDeviceList"))						return DeviceSearchReq.class;
		else if (op.equals("getDeviceListEx"))						return DeviceSearchReqEx.class;
		else if (op.equals("getBladeList"))							return BladeSearchReq.class;
		else if (op.equals("deleteDevices"))						return IdArrayRequest.class;
		else if (op.equals("addDevice"))							return AddEditDeviceInfo.class;
		else if (op.equals("getDeviceEditInfo"))					return IdArrayRequest.class;
		else if (op.equals("editDevice"))							return AddEditDeviceInfo.class;
		else if (op.equals("addGroup"))								return AddEditGroupInfo.class;
		else if (op.equals("deleteGroups"))							return IdArrayRequest.class;
		else if (op.equals("getGroupEditInfo"))						return IdArrayRequest.class;
		else if (op.equals("editGroups"))							return AddEditGroupInfo.class;
		else if (op.equals("moveGroups"))							return MoveGroupsRequest.class;
		else if (op.equals("getVisualRackInfo"))					return IdRequest.class;
		else if (op.equals("getVisualRackMeasurements"))			return IdRequest.class;
		else if (op.equals("reconnect"))							return IdRequest.class;
		else if (op.contains("powerOn"))							return IdRequest.class;
		else if (op.contains("powerOff"))							return PowerOffRequest.class;
		else if (op.equals("getLogicalGroupNodes"))					return IdRequest.class;
		else if (op.equals("associateGroup"))						return AssociateDisAssociateGroupRequest.class;
		else if (op.equals("getDirectDevicesInGroup"))				return IdArrayRequest.class;
		else if (op.equals("disAssociateGroups"))					return AssociateDisAssociateGroupRequest.class;
		else if (op.equals("getOutletInfo"))						return IdRequest.class;
		else if (op.equals("setPowerEstimator"))					return SetPwrEstimatorReq.class;
		else if (op.equals("setAggregrationMultiplier"))			return SetAggregrationMultiplierReq.class;
		else if (op.equals("getEstimatorType"))						return IdArrayRequest.class;
		else if (op.equals("getEstimator"))							return IdRequest.class;
		else if (op.equals("getBatchEstimator"))					return IdArrayRequest.class;
		else if (op.equals("getBatchEstimatorProfile"))				return IdArrayRequest.class;
		else if (op.equals("getDevicesOnPDU"))						return IdRequest.class;
		else if (op.equals("setDevicesOnPDU"))						return DevicesOnPDU.class;
		else if (op.equals("getOutletStatusOnPDU"))					return IdRequest.class;
		else if (op.equals("setOutletStatusOnPDU"))					return OutletStatusOnPDU.class;
		else if (op.equals("getPortStatusOnSwitch"))				return PortStatusOnSwitchRequest.class;
		else if (op.equals("getChassisAndBladeInfo"))				return IdRequest.class;
		else if (op.equals("getResultFile"))						return IdRequest.class;
		else if (op.equals("deleteResultFile"))						return NameRequest.class;
		else if (op.equals("getDeviceSummaryInfo"))					return DeviceSearchReq.class;
		else if (op.equals("getDeviceManagementInfo"))				return IdRequest.class;
		else if (op.equals("getOrphanDevice"))						return GroupSearchReq.class;
		else if (op.equals("getConnectorName"))						return IdRequest.class;
		else if (op.equals("getBackground"))						return RoomBackgroundData.class;
		else if (op.equals("getRoomPosition"))						return IdArrayRequest.class;
		else if (op.equals("saveRoomRackChangeData"))				return RoomRackPositionChangeData.class;
		else if (op.equals("setRoomMappingPos"))					return RoomBackgroundData.class;
		else if (op.equals("setRoomSettings"))						return RoomBackgroundData.class;
		else if (op.equals("setEntityProperty"))					return SetEntityPropertyReq.class;
		else if (op.equals("getEntityPath"))						return IdRequest.class;
		else if (op.equals("getEntityFullPath"))					return IdRequest.class;
		else if (op.equals("getEntityFullPathArray"))				return IdRequest.class;
		else if (op.equals("getEntitysFullPath"))					return IdArrayRequest.class;
		else if (op.equals("exportHierarchy"))						return ExportHierarchyRequest.class;
		else if (op.equals("getRoomShadow"))			            return IdArrayRequest.class;
		else if (op.equals("addRoomShadow"))		                return Shadow.class;
		else if (op.equals("delRoomShadow"))		                return IdRequest.class;
		else if (op.equals("updateRoomShadow"))		                return Shadow.class;
		else if (op.equals("cancelImportTask"))		                return IdRequest.class;
		else if (op.equals("getAllSnapshots")) 						return IdRequest.class;
		else if (op.equals("getRowReverse")) 			            return IdArrayRequest.class;
		else if (op.equals("getTelemetrylRackViewInfo"))            return IdRequest.class;
		else if (op.equals("getServerPlacement"))                   return ServerPlacementRequest.class;
		else if (op.equals("getFilteredRackList"))                   return GetFilteredRackListRequest.class;
		else if (op.equals("processCabinetPDUMapping"))                   return CabinetPDUMappingRequset.class;
		else if (op.equals("getCabinetPDUMapping"))                   return IdRequest.class;
		else if (op.equals("enumerateRacksForCabinetPDU"))                   return EnumRackForCabinetPDUReq.class;
		else if (op.equals("getRackConnections"))                   return IdArrayRequest.class;
		else if (op.equals("getEntityCapabilityInfo"))                   return IdRequest.class;
		else if (op.equals("getDeviceListByIds"))					return IdArrayRequest.class;

		else if (op.compareTo("getEntityPathEntities") == 0)		return IdRequest.class;
		else if (op.compareTo("getSmartData") == 0)					return IdRequest.class;
		else if (op.compareTo("addFirmwareUpdateTask") == 0)				return FirmwareUpdateTaskInfo.class;
		else if (op.compareTo("getFirmwareTaskInfo") == 0)				return IdRequest.class;
		else if (op.compareTo("getFirmwareTaskDeviceList") 	== 0)	return FirmwareUpdateDeviceRequest.class;
		else if (op.equals("deleteFirmwareUpdateTask"))				return IdRequest.class;
		else if (op.equals("stopFirmwareUpdateTask"))				return IdRequest.class;
		else if (op.equals("cancelProvisioningTaskInQueue"))		return IdArrayRequest.class;
		else if (op.equals("cancelFirmwareSimpleUpdateInQueue"))	return IdArrayRequest.class;
		else if (op.equals("runFirmwareUpdateTask"))				return IdRequest.class;
		else if (op.equals("createUnmountISOTask"))					return IdRequest.class;

		else if (op.equals("getDeviceById"))				return IdRequest.class;
		
		else if (op.equals("addCustomAttribute"))			return AddEditCustomAttributeRequest.class;
		else if (op.equals("removeCustomAttribute"))		return IdArrayRequest.class;
		else if (op.equals("updateCustomAttribute"))		return AddEditCustomAttributeRequest.class;
		else if (op.equals("enumerateCustomAttributes"))	return EnumCustomAttributesReq.class;

		else if (op.equals("exportFirmwareResult"))			return FirmwareUpdateDeviceRequest.class;
		
		else if (op.equals("checkFirmwareDeviceCap"))					return IdArrayRequest.class;

		else if (op.equals("getSysConfResultFile"))			return NameRequest.class;
		
		else if (op.equals("getRoomBKImg")) 			           return IdArrayRequest.class;
        else if (op.equals("getRoomBKImgPos")) 			      return IdArrayRequest.class;
        
		else if (op.equals("setRoomBKImg"))		               return IdRequest.class;
		else if (op.equals("setRoomBKImgPos"))		           return RoomBackgroundData.class;
		else if (op.equals("removeRoomBKImg"))		           return IdRequest.class;
		else if (op.equals("testOSConnection"))		       return TestOsConnInfo.class;
		else if (op.equals("testRestConnection"))		       return TestRestConnInfo.class;
		else if (op.equals("setEntityReceiveSnmpAlert"))		    return SetEntityReceiveSnmpAlertReq.class;

		else if (op.equals("launchSSOProxy"))		    return IdRequest.class;
		else if (op.equals("searchEntity"))		    return NameRequest.class;
		else if (op.equals("setServerPhoto"))		    return SetServerPhotoRequest.class;
		else if (op.equals("getServerPhoto"))		    return GetServerPhotoRequest.class;
		else if (op.compareTo("getFruProps") == 0)	return ProvFruReq.class;
		else if (op.compareTo("getProvConfig") == 0)				return GetProvConfigReq.class;
		else if (op.compareTo("setProvConfig") == 0)				return SetProvConfigReq.class;	
		else if (op.equals("getSSDPDetectionResult"))				return SSDPSearchReq.class;

		else	return null;
	}

    /**
     * Dispatches on context.op to exactly one handler and returns what that handler returns: the
     * JSON text from writeJavaObjToResponse or errorResponse, or null when the handler streamed
     * its own output or only set a status. An operation with no branch reaches the final return of
     * result, which is never assigned and so is null.
     */
    @Override
    protected String doJob(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException, ConsoleException, ConsoleStubException, ConsoleDbException, ConsoleSecurityException, ConsoleIoException {

        String result = null;
        // The job context supplies the op name, the decoded jobRequest, user, userId, role and
        // session; each handler fetches the context again through its own getJobContext call
        // rather than receiving it as a parameter.
        JobContext context = getJobContext(req);

        // Excel import is a two-request flow: uploadExcel saves the file and returns its stored
        // name, and importExcel then starts the import from that name.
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
            // The operation name is plural while the handler method name is singular.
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

        // Reached only by an operation name that matched none of the branches above; result is
        // still null here.
        return result;
    }


    /**
     * Stores one provisioning pre-config FRU field. The audit entry is written before
     * SDPToolUtils.setFruConfig runs, so an attempt is logged even when the call then fails, and
     * any exception from the call is rethrown as ConsoleInternalException carrying only the
     * original message.
     */
    private String setProvConfig(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        SetProvConfigReq reqData = null;
        JobContext context = getJobContext(req);

        if (context.jobRequest != null) {
            reqData = (SetProvConfigReq) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            // Error code 0 is what most handlers pass for a missing or undecodable bean; powerOn,
            // powerOff, the Excel handlers, getBackground and the upload handlers pass -1 instead.
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }
        //logging the action
        ActionLogger.logSetProvConfig(context.user, "set provisioning pre-config", reqData.getFruField(), reqData.getFruValue());

        JobResponse response = new JobResponse();
        try {
            // The value setFruConfig returns becomes the response object unchanged.
            response.setResponseObj(SDPToolUtils.setFruConfig(reqData));
        } catch (Exception e) {
            throw new ConsoleInternalException(e.getMessage());
        }

        return writeJavaObjToResponse(resp, response);

    }

    /**
     * Returns the pre-config content for the requested FRU setting from
     * SDPToolUtils.getFruConfigContent; unlike setProvConfig it writes no log entry and wraps no
     * exception, so whatever the call throws propagates to the caller.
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
     * Reads FRU properties of the listed entities for one FRU field through
     * DcModel.getProvFruProps, passing -1 as the third argument.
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
        response.setResponseObj(DcModel.getProvFruProps(reqData.getEntities(), reqData.getFruField(), -1));

        return writeJavaObjToResponse(resp, response);

    }

    /**
     * Streams a server photo as raw PNG bytes with HTTP caching headers instead of a JSON
     * JobResponse; every path returns null so nothing more is written after the image or the
     * status code.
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

        // The photo is looked up by the model hash and photo type from the request; a null result,
        // or a result without bytes, is answered with 204 No Content.
        ServerPhotoHandler.ServerPhotoData spd = ServerPhotoHandler.getServerPhoto(reqData.getModelHash(), reqData.getType());
        if (spd != null && spd.photoBytes != null) {
            // A cacheAge of 86400 seconds gives an Expires time of now plus 86,400,000 ms and
            // Cache-Control max-age=86400, so a client can reuse the image without asking again
            // for that period.
            long cacheAge = 86400L; //86400L == 1 day
            long expiry = new Date().getTime() + (cacheAge * 1000L); //exact same format used by DateHeader, in millis

            resp.setDateHeader("Expires", expiry);
            resp.setHeader("Cache-Control", "max-age=" + cacheAge);
            resp.setContentType("image/png");

            resp.setHeader("ETag", spd.etag);
            // Last-Modified has to be an HTTP date, so the stored time is converted to the GMT
            // zone and formatted as RFC 1123, with day name, day, month name, year, time and GMT.
            String lastModified = ZonedDateTime.ofInstant(spd.lastModified.toInstant(), ZoneId.of("GMT")).format(DateTimeFormatter.RFC_1123_DATE_TIME);
            resp.setHeader("Last-Modified", lastModified);

            // All caching headers are set before this comparison, so a 304 answer still carries
            // the ETag, Last-Modified and expiry headers.
            String etagFromClient = req.getHeader("If-None-Match");
            // A request without If-None-Match yields null here, which equals never matches, so the
            // bytes are sent.
            if (spd.etag.equals(etagFromClient)) {
                // client's version is up-to-date, just return 304
                resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                return null;
            }

            // try-with-resources closes the stream after the write; a write failure is logged and
            // answered with status 500.
            try (OutputStream os = resp.getOutputStream()) {
                // write and flush image to response stream
                os.write(spd.photoBytes);
            } catch (IOException e) {
                // not much we can do at this point
                AppLogger.error("Failed to write images to response stream", e);
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
            return null;
        } else {
            resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
            return null;
        }

    }

    /**
     * Saves a front and/or back server photo uploaded as parts uploadedfile0 and uploadedfile1.
     * Parts are read only when the request names at least one file; present parts are collected in
     * index order, so a request carrying only uploadedfile1 gives a one-element list.
     */
    private String setServerPhoto(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException,
            IOException {
        SetServerPhotoRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (SetServerPhotoRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }
        // at most a front and a back photo
        List<InputStream> photoInputStreams = new ArrayList<InputStream>(2);
        if (reqData.getFrontFileName() != null || reqData.getBackFileName() != null) {
            for (int fileIndex = 0; fileIndex < 2; fileIndex++) {
                try {
                    Part part = req.getPart("uploadedfile" + fileIndex);
                    if (part != null) {
                        // photos are limited to 2 MB
                        if (part.getSize() > 2097152L) {
                            throw new ConsoleIllegalArgumentException(
                                    ConsoleResource.getMessage("ERR_SET_SERVER_PHOTO_TOO_LARGE"),
                                    ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                                    ConsoleErrorCode.ERR_SET_SERVER_PHOTO_TOO_LARGE);
                        }
                        photoInputStreams.add(part.getInputStream());
                    }
                } catch (ConsoleIllegalArgumentException e) {
                    throw e;
                } catch (Exception e) {
                    // Any other failure getting a part, such as getPart on a request that is not
                    // multipart, becomes an illegal-argument error with reason NULL_VALUE that
                    // carries the index of the part being read.
                    throw new ConsoleIllegalArgumentException("Error in getting upload file stream", e,
                            ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.NULL_VALUE, fileIndex);
                }
            }
        }
        // When neither file name is set the list is empty and ServerPhotoHandler receives only the
        // request fields.
        ServerPhotoHandler.setServerPhoto(reqData, photoInputStreams);
        return writeJavaObjToResponse(resp, new JobResponse());
    }

    /**
     * Searches entities by the name in the NameRequest through DcModel.searchEntity and returns
     * the result unchanged.
     */
    private String searchEntity(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        NameRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (NameRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }
        JobResponse response = new JobResponse();
        response.setResponseObj(DcModel.searchEntity(reqData.getName()));
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Calls DcModel.launchSSOProxy for the entity id and returns its result; the static block
     * lists this operation in adminOps as well as privilegedOps.
     */
    private String launchSSOProxy(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException,
            IOException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }
        JobResponse response = new JobResponse();
        response.setResponseObj(DcModel.launchSSOProxy(reqData.getId()));
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Takes no request bean and returns the value of InventoryManager.isEnabled() as the response
     * object.
     */
    private String checkInventorySupport(HttpServletRequest req, HttpServletResponse resp) {
        JobResponse response = new JobResponse();
        response.setResponseObj(InventoryManager.isEnabled());
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Passes the whole IdRequest to DcModel.cancelImportTask and answers with an empty
     * JobResponse; a failed cancel surfaces as an exception, not as an error response.
     */
    private String cancelImportTask(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }
        JobResponse response = new JobResponse();
        DcModel.cancelImportTask(reqData);
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Hands the DevicesOnPDU bean to DcModel.setDevicesOnPDU as received; the reply carries no
     * data.
     */
    private String setDevicesOnPDU(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException {
        DevicesOnPDU reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (DevicesOnPDU) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }
        JobResponse response = new JobResponse();
        DcModel.setDevicesOnPDU(reqData);
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Reads the devices on the PDU whose id is in the request, passing the fixed values false and
     * -1 as the other two arguments of DcModel.getDevicesOnPDU.
     */
    private String getDevicesOnPDU(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException,
            IOException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }
        JobResponse response = new JobResponse();
        response.setResponseObj(DcModel.getDevicesOnPDU(reqData.getId(), false, -1));
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Unlike setDevicesOnPDU, this passes context.user to DcModel.setOutletStatusOnPDU along with
     * the outlet bean.
     */
    private String setOutletStatusOnPDU(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException {
        OutletStatusOnPDU reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (OutletStatusOnPDU) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }
        JobResponse response = new JobResponse();
        DcModel.setOutletStatusOnPDU(reqData, context.user);
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Returns DcModel.getOutletStatusOnPDU for the single PDU id in the request.
     */
    private String getOutletStatusOnPDU(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException,
            IOException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }
        JobResponse response = new JobResponse();
        response.setResponseObj(DcModel.getOutletStatusOnPDU(reqData.getId()));
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Passes the switch id and the request's forceUpdate flag to DcModel.getPortStatusOnSwitch and
     * returns the result unchanged.
     */
    private String getPortStatusOnSwitch(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException,
            IOException {
        PortStatusOnSwitchRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (PortStatusOnSwitchRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }
        JobResponse response = new JobResponse();
        response.setResponseObj(DcModel.getPortStatusOnSwitch(reqData.getId(), reqData.isForceUpdate()));
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Returns DcModel.getEstimator for one entity id.
     */
    private String getEstimator(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }
        JobResponse response = new JobResponse();
        response.setResponseObj(DcModel.getEstimator(reqData.getId()));
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Takes an id array and returns DcModel.getBatchEstimatorProfile for all of those ids in one
     * call.
     */
    private String getBatchEstimatorProfile(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException {
        IdArrayRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdArrayRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }
        JobResponse response = new JobResponse();
        response.setResponseObj(DcModel.getBatchEstimatorProfile(reqData.getId()));
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Like getBatchEstimatorProfile but returns DcModel.getBatchEstimator for the id array.
     */
    private String getBatchEstimator(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException,
            IOException {
        IdArrayRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdArrayRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }
        JobResponse response = new JobResponse();
        response.setResponseObj(DcModel.getBatchEstimator(reqData.getId()));
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Returns DcModel.getEstimatorType for an id array, although the name suggests a single type.
     */
    private String getEstimatorType(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException,
            IOException {
        IdArrayRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdArrayRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }
        JobResponse response = new JobResponse();
        response.setResponseObj(DcModel.getEstimatorType(reqData.getId()));
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Needs no request bean; returns the storage device power profiles from DcModel.
     */
    private String enumerateStorageDevicePowerProfiles(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleStubException, ConsoleDbException {
        JobResponse response = new JobResponse();
        response.setResponseObj(DcModel.enumerateStorageDevicePowerProfiles());
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Needs no request bean; returns the network device power profiles from DcModel.
     */
    private String enumerateNetworkDevicePowerProfiles(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleStubException, ConsoleDbException {
        JobResponse response = new JobResponse();
        response.setResponseObj(DcModel.enumerateNetworkDevicePowerProfiles());
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Applies one estimator to every id in the request with a single DcModel call; no action-log
     * entry is written here, unlike setEntityProperty.
     */
    private String setPowerEstimator(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException,
            IOException {
        SetPwrEstimatorReq reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (SetPwrEstimatorReq) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }
        DcModel.setPowerEstimator(reqData.getIds(), reqData.getEstimator());

        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Sets one named property on one entity and then logs it with the detail formatted as
     * [name=value]; for name location and value A3 the detail reads [location=A3]. The log follows
     * the change, so a change that throws leaves no entry.
     */
    private String setEntityProperty(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException,
            IOException {
        SetEntityPropertyReq reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (SetEntityPropertyReq) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }
        DcModel.setEntityProperty(reqData.getId(), reqData.getName(), reqData.getValue());

        DcModelActionLogger.logEntityAction(context.user, DcModelAction.SetEntityProperty, null, reqData.getId(),
                null, String.format("[%s=%s]", reqData.getName(), reqData.getValue()));
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Applies one alert setting to all listed entities in a single call, then writes one
     * action-log entry per entity id, so three ids give three entries.
     */
    private String setEntityReceiveSnmpAlert(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleException, IOException {
        SetEntityReceiveSnmpAlertReq reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (SetEntityReceiveSnmpAlertReq) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }
        DcModel.setEntityReceiveSnmpAlert(reqData.getEntityIds(), reqData.getValue());

        for (int id : reqData.getEntityIds()) {
            DcModelActionLogger.logEntityAction(context.user, DcModelAction.SetEntityReceiveSnmpAlert, id);
        }
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Sets the aggregation multiplier of one entity to the value in the request; the reply carries
     * no data.
     */
    private String setAggregrationMultiplier(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleException, IOException {
        SetAggregrationMultiplierReq reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (SetAggregrationMultiplierReq) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }
        DcModel.setAggregrationMultiplier(reqData.getId(), reqData.getMultiplier());

        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Needs no request bean; returns every PDU from DcModel.getAllPDUs.
     */
    private String getAllPDUs(HttpServletRequest req, HttpServletResponse resp) throws ConsoleStubException {
        JobResponse response = new JobResponse();
        response.setResponseObj(DcModel.getAllPDUs());
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Returns DcModel.getOutletInfo for the single id in the request.
     */
    private String getOutletInfo(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException,
            IOException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }
        JobResponse response = new JobResponse();
        response.setResponseObj(DcModel.getOutletInfo(reqData.getId()));
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Needs no request bean; returns the server power profiles from DcModel.
     */
    private String enumerateServerPowerProfiles(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleStubException {
        JobResponse response = new JobResponse();
        response.setResponseObj(DcModel.enumerateServerPowerProfiles());
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Asks DcModel to reconnect the entity with the given id; the reply carries no data and
     * failures surface as exceptions.
     */
    private String reconnect(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }
        DcModel.reconnect(reqData.getId());
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Powers on the server through DcmStub. A stub failure is replaced by an illegal-argument
     * error with the Power_On_Fail message and ERR_UNKNOWN, so the stub's own message is not
     * passed on, and the action is logged only after a successful call.
     */
    private String powerOn(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, -1, "request data is empty or in invalid format");
        }
        try {
            DcmStub.powerOnServer(reqData.getId());
        } catch (ConsoleStubException e) {
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("Power_On_Fail"),
                    ConsoleErrorCode.ERR_UNKNOWN);
        }
        DcModelActionLogger.logEntityAction(context.user, DcModelAction.PowerOn, reqData.getId());
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Reads the entity's CAPABILITIES property before powering off; the power call is made only
     * when that string contains the description of soft or of hard power off.
     */
    private String powerOff(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException,
            ConsoleNotSupportedException {
        PowerOffRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (PowerOffRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, -1, "request data is empty or in invalid format");
        }
        try {
            String capString = DcmStub.getEntityProperty(reqData.getId(), EntityProperty.CAPABILITIES);
            // Either capability admits both options: a device whose capability string lists only
            // soft power off can still be sent option 1, and the stub call then decides the
            // outcome.
            if (capString.contains(NodeCapabilityType.SOFT_POWER_OFF.getDescription())
                    || capString.contains(NodeCapabilityType.HARD_POWER_OFF.getDescription())) {
                // option 0 is a soft power off, 1 a hard one
                switch (reqData.getOption()) {
                case 0:
                    DcmStub.powerOffServer(reqData.getId(), PowerOffOption.SOFT_OFF);
                    break;
                case 1:
                    DcmStub.powerOffServer(reqData.getId(), PowerOffOption.HARD_OFF);
                    break;
                // Any option other than 0 or 1, for example 2, is rejected with
                // ERR_INVALID_OPERATION before any power call is made.
                default:
                    throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("Power_Off_Fail"),
                            ConsoleErrorCode.ERR_INVALID_OPERATION);
                }
            } else {
                throw new ConsoleNotSupportedException(ConsoleResource.getMessage("Power_Off_Fail"),
                        ConsoleErrorCode.ERR_PC_NOT_SUPPORTED);
            }
        } catch (ConsoleStubException e) {
            // Stub failures from the capability read and from the power call both become the same
            // Power_Off_Fail error with ERR_UNKNOWN.
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("Power_Off_Fail"),
                    ConsoleErrorCode.ERR_UNKNOWN);
        }
        DcModelActionLogger.logEntityAction(context.user, DcModelAction.PowerOff, reqData.getId());
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Writes one edit log entry per device id before DcModel.editDevice runs, so the entries exist
     * even when the edit then throws; the caller's role from the context decides what editDevice
     * allows.
     */
    private String editDevice(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        AddEditDeviceInfo reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (AddEditDeviceInfo) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        UserInfo[] userInfo = UserMgmtHandler.getUsers();
        // The user list and the custom attribute map are read once, outside the loop, and shared
        // by every log entry.
        Map<Integer, CustomAttributeDef> customAttributeDefs = CustomAttributeHandler.getCustomAttributesMap(true);
        for (int i = 0; i < reqData.getIds().length; i++) {
            DcModelActionLogger.logEditDevice(context.user, reqData.getIds()[i], reqData,
                    userInfo, customAttributeDefs);
        }

        DcModel.editDevice(reqData, context.role);

        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    private String getDeviceEditInfo(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException,
            IOException {
        IdArrayRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdArrayRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }
        JobResponse response = new JobResponse();
        // Whether the caller is an admin or power user is computed from the request and passed to
        // DcModel, so the returned edit info can differ by role.
        response.setResponseObj(DcModel.getDeviceEditInfo(reqData.getId(), UserMgmtHandler.isAdminOrPowerUser(req)));
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Adds the device on behalf of context.userId, then logs AddDevice with the id read back from
     * the response; the cast requires DcModel.addDevice to return an AddDeviceResponse.
     */
    private String addDevice(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        AddEditDeviceInfo reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (AddEditDeviceInfo) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }
        JobResponse response = new JobResponse();
        response.setResponseObj(DcModel.addDevice(reqData, context.userId));
        DcModelActionLogger.logEntityAction(context.user, DcModelAction.AddDevice,
                ((AddDeviceResponse) response.getResponseObj()).getId());
        return writeJavaObjToResponse(resp, response);
    }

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
        // The group is created first because the log entry needs the new group id from the
        // IdResponse.
        IdResponse idRes = DcModel.addGroup(reqData);
        response.setResponseObj(idRes);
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
        // Every id is logged before DcModel.deleteGroups runs, so each group still exists when its
        // entry is written; the log loop and the delete read the same id array.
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

        // One log entry per group id, each with the same new values from the request, written
        // before the edit is applied.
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

        // The method is synchronized on the servlet instance, so only one moveGroups request at a
        // time runs through it.
        MoveGroupsRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (MoveGroupsRequest)context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        int newParentId = reqData.getNewParentId();
        for(int i = 0;  i < reqData.getEntities().length; i++) {
            int id = reqData
                    .getEntities()[i];
            // A device type of node is logged as an Associate action per entity, any other type as
            // a move to newParentId; the request must carry a device type, since it is compared
            // with equals.
            if (reqData.getDeviceType().equals("node")) {
                DcModelActionLogger.logEntityAction(context.user, DcModelAction.Associate, id);
            } else {
            DcModelActionLogger.logMoveAction(context.user, id, newParentId);
           }

        }

        JobResponse response = new JobResponse();
        // The move runs after all entities are logged; its result becomes the response object.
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
        // Returns the edit info for all requested group ids in one DcModel call.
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

        // Logs each device id before deleting, in the same order as deleteGroups.
        for (int i = 0; i < reqData.getId().length; i++){
			DcModelActionLogger.logEntityAction(context.user, DcModelAction.DeleteDevice, reqData.getId()[i]);
		}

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

        // The criteria descriptor carries sort and paging settings; when the request has none, the
        // whole device list is returned unpaged.
        CriteriaDescriptor crDes = null;
        if (context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
        }

        JobBaseResponse res;
        if (crDes != null) {
            boolean sortByCustom = false;
            boolean sortByTenant = false;
            // Only the first sort entry chooses the path: a field ending in * selects the
            // custom-attribute sort, the field tenantId selects the tenant sort, and anything else
            // the generic handler; a sort on Location* takes the custom path.
            if (crDes.getSortObj() != null && crDes.getSortObj().length > 0) {
                if (crDes.getSortObj()[0].getField().endsWith("*")) {
                    sortByCustom = true;
                } else if (crDes.getSortObj()[0].getField().equals("tenantId")){
                    sortByTenant = true;
                }
            }

            // Validation against Device runs only on the generic path; a non-null result is
            // already an error response and is returned before any devices are loaded.
            if (!sortByCustom && !sortByTenant) {
                res = CriteriaObjHandler.checkCriteriaObj(Device.class, crDes);
                if (res != null) {
                    return writeJavaObjToResponse(resp, res);
                }
            }

            int userId = UserMgmtHandler.getCurrentUserId(req);
            // Devices are loaded for the current user id, with -1 as the first argument and false
            // as the last.
            Device[] deviceList = DcModel.getDeviceList(-1, reqData, userId, false);

            if (sortByCustom) {
                res = DcModel.sortAndPageDevicesByCustomField(deviceList, crDes);
            } else if(sortByTenant){
                res = DcModel.sortAndPageDevicesByTenantUser(deviceList, crDes);
            } else {
                // The requested sort field comes first and deviceId is appended with the same
                // order, so rows that tie on the first field still get a fixed order and paging
                // neither repeats nor skips a device. This is done only when a sort entry is
                // present.
                if (crDes.getSortObj() != null && crDes.getSortObj().length > 0) {
                    // For a sort on name descending the descriptor becomes [name desc, deviceId
                    // desc]; any further sort entries the client sent are dropped because the new
                    // array holds only these two.
                    SortDescriptor[] newdesc = new SortDescriptor[2]; //Always using deviceId as second sort field,
                    newdesc[0] = crDes.getSortObj()[0];               //so will can keep all rows after sort.
                    newdesc[1] = new SortDescriptor();
                    newdesc[1].setField("deviceId");
                    newdesc[1].setOrder(newdesc[0].getOrder());
                    crDes.setSortObj(newdesc);
                }
                res = CriteriaObjHandler.handleCriteriaObj(Device.class, deviceList, crDes);
            }

            // The three calls below work on the returned page only: paths, firmware update status
            // and latest firmware versions are filled in for those devices, not for the whole
            // list, and the casts require res to be a JobResponse holding Device[].
            DcModel.setDeviceListPath((Device[]) ((JobResponse)res).getResponseObj());

            FirmwareUpdateManager.getInstance().setDeviceStatus((Device[])((JobResponse)res).getResponseObj());

            LatestFirmwareChecker.setDeviceLatestFirmwareVersion((Device[])((JobResponse)res).getResponseObj());
        } else {
            // Without criteria the full list is returned unpaged and without the path and firmware
            // fields added on the criteria branch.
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
        // The entity comes from the user's dashboard configuration rather than from the request,
        // and -1 is passed in place of a user id when the list is loaded.
        int entityId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);

        JobBaseResponse res;
        if (crDes != null) {
            boolean sortByCustom = false;
            // Only the * custom-field case is recognised here; a tenantId sort takes the generic
            // path, unlike in getDeviceList.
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
            // The full unpaged list is stored in the session under ExportDeviceList before paging,
            // so exportDeviceListDo later exports every device, not just the page shown.
            req.getSession().setAttribute("ExportDeviceList",devices);
            if (!sortByCustom) {
                // No deviceId tie-break sort is added on this path, unlike getDeviceList.
                res = CriteriaObjHandler.handleCriteriaObj(Device.class, devices, crDes);
            } else {
                res = DcModel.sortAndPageDevicesByCustomField(devices, crDes);
            }
        } else {
            JobResponse response = new JobResponse();
            Device[] devices = DcModel.getDeviceList(entityId, reqData, -1, false);
            // The no-criteria branch stores the same full list for export.
            req.getSession().setAttribute("ExportDeviceList",devices);
            response.setResponseObj(devices);
            res = response;
        }

        // Paths and firmware status are set on both branches here, but the latest firmware version
        // is not filled in, unlike getDeviceList.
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
        // There is no missing-bean check in this handler: a request without parameters passes null
        // to getSSDPDetectionResult, and this initial empty result is replaced by the manager's
        // result.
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
        ret = SSDPDiscoveryManager.getSSDPDetectionResult(reqData);

        JobBaseResponse res;
        if (crDes != null) {
            // Address is added as a second sort key with the same order as the first, so nodes
            // that tie on the first field keep a stable order across pages. As in the device list,
            // this is done only when a sort entry is present.
            if (crDes.getSortObj() != null && crDes.getSortObj().length > 0) {
                // A sort on name ascending becomes [name asc, address asc]; entries after the
                // first are dropped.
                SortDescriptor[] newdesc = new SortDescriptor[2]; //Always using address as second sort field,
                newdesc[0] = crDes.getSortObj()[0];               //so will can keep all node ips after sort.
                newdesc[1] = new SortDescriptor();
                newdesc[1].setField("address");
                newdesc[1].setOrder(newdesc[0].getOrder());
                crDes.setSortObj(newdesc);
            }
            // Only the nested device list is sorted and paged; the other fields of ret stay as the
            // manager returned them, and the updated criteria object is copied onto the new
            // response.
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

        // Takes neither a request bean nor criteria; returns the current SSDP task status from
        // SSDPDiscoveryManager.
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
        // DcModel.addSSDPDetectionTask takes no arguments, and whatever it returns becomes the
        // response object.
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
        // Statistics cover the entity chosen in the user's dashboard configuration, the same
        // lookup getDeviceListEx and getCapacityInfo use.
        int selectedEntityId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);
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
        // When the request URL ends with the operation name, appending Do turns exportDeviceList
        // into exportDeviceListDo, the operation that streams the CSV from the list a previous
        // getDeviceListEx stored in the session.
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
        Object obj = req.getSession().getAttribute("ExportDeviceList");
        // Without a previous getDeviceListEx in this session there is nothing to export, so
        // nothing is written and null is returned.
        if (obj == null) {
            return null;
        }
        Device[] deviceList = (Device[])obj;
        PrintWriter writer = null;

        resp.setContentType("text/csv; charset=UTF-8");
        resp.setHeader("Content-Disposition", "attachment; filename=DeviceList.csv");

        try{
            writer = resp.getWriter();
            // The U+FEFF byte order mark goes first so spreadsheet applications recognise the CSV
            // as UTF-8.
            writer.print('\ufeff');
        }catch(Exception e){
            // If the writer cannot be obtained, for example because the response's output stream
            // was already requested, the method gives up without writing.
            return null;
        }

        try{
            ExportDeviceSearchResult worker = new ExportDeviceSearchResult(writer, deviceList);
            worker.export();
        }catch(Exception e){
            String error = "Export measurement data failed with exception, please check log for more information.";
            // An export failure appends one plain-text error line after whatever CSV rows were
            // already written.
            writer.println(error);
            return null;
        }finally{
            // The writer is closed on every path once it was obtained, including after the error
            // line.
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
            res = CriteriaObjHandler.checkCriteriaObj(Device.class, crDes);
            if (res != null) {
                return writeJavaObjToResponse(resp, res);
            }

            // Orphan devices are fetched only after the criteria pass validation, then sorted and
            // paged.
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

            // The blade list is fetched only after validation passes; without criteria it is
            // returned unpaged.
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
        // Returns the groups of the type named in the request.
        response.setResponseObj(DcModel.getGroupList(reqData.getType()));

        return writeJavaObjToResponse(resp, response);
    }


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
        // Racks are filtered by the row id and entity id from the request.
        response.setResponseObj(DcModel.getFilteredRackList(reqData.getRowId(), reqData.getEntityId()));

        return writeJavaObjToResponse(resp, response);
    }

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

        // Enumerates children for the pairs held in getDatas(); this is the one operation the
        // static block adds to blacklistOpsForInvalidLicense.
        response.setResponseObj(DcModel.enumerateDirectChildren(reqData.getDatas()));

        return writeJavaObjToResponse(resp, response);
    }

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

        // Passes the id array to DcModel.resortEntityList and returns its result.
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

        // The task is created first so the log entry can record its new id together with the start
        // IP, end IP and protocol from the request.
        IdResponse idResponse = DcModel.addDiscoveryTask(reqData);
        ActionLogger.logDiscoveryTask(context.user,"add discovery task", idResponse.getId(), reqData.getStartIp(), reqData.getEndIp(), reqData.getProtocolType());

        response.setResponseObj(idResponse);

        return writeJavaObjToResponse(resp, response);
    }

    private String deleteGeneralTask(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException, ConsoleStubException, ConsoleDbException,ConsoleSecurityException  {

        GeneralTaskRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (GeneralTaskRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }
        // Deletes the task described by the request bean; the reply carries no data.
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
        // Applies the edited discovery task settings; the reply carries no data.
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
        // Reads the task through DcModel.getDiscoveryGeneralTask and returns it in the same
        // EditDiscoveryTaskInfo form that editDiscoveryTask accepts.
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
            // The same validate, fetch, then sort-and-page sequence as the device lists, applied
            // to DiscoverTaskIPInfo entries; the IP list is fetched only after validation passes.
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
             // Devices added by the task are validated, fetched and paged as DeviceDetails
             // entries.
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

        // Restarts the discovery task named by the IdRequest; the reply carries no data.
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

        // Stops the current run of the discovery task named by the IdRequest; the reply carries no
        // data.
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
        // The current user id is read up front because the file-ownership filter at the end needs
        // it on every path.
        int userId = UserMgmtHandler.getCurrentUserId(req);
        if (context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
        }
        JobBaseResponse res;


        // An id of -1 asks for the list as paged by the client; any other id names a task whose
        // page should be shown instead.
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
                // The search starts at the page the client asked for and moves forward one page at
                // a time.
                int initPage = crDes.getPaginationObj().getCurrentPage();
                int curPage = initPage;
                crDes.getPaginationObj().setCurrentPage(curPage);
                // reqData is assigned twice in this method, so it is not effectively final and the
                // lambda below cannot read it; the id is copied into taskId for that reason.
                int taskId = reqData.getId();
                int totalCount = 0;
                // The loop continues only while checkCriteriaObj accepts the current page number,
                // which is re-checked because the page changes on each pass.
                while (CriteriaObjHandler.checkCriteriaObj(GeneralTaskInfo.class, crDes) == null) {
                    JobResponse r = CriteriaObjHandler.handleCriteriaObj(GeneralTaskInfo.class, generalTaskInfo, crDes);
                    GeneralTaskInfo[] curList = (GeneralTaskInfo[]) r.getResponseObj();
                    // An empty page means the list ran out before the task was found.
                    if (curList == null || curList.length == 0) {
                        break;
                    }
                    if (Arrays.stream(curList).anyMatch(info -> info.getTaskId() == taskId)) {
                        res = r;
                        break;
                    }
                    // totalCount adds up the rows seen from the start page on; with 25 tasks, 10
                    // per page and a start at page 1, pages 1, 2 and 3 give 10, 20 and 25, and the
                    // loop stops after page 3.
                    totalCount += curList.length;
                    if (totalCount >= generalTaskInfo.length) {
                        break;
                    }
                    crDes.getPaginationObj().setCurrentPage(++curPage);
                }
                // res is still the null from checkCriteriaObj when no page matched, so the
                // client's original page is restored and rendered.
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
                // File names end in -usrid-<id>.<ext>: for report-usrid-7.xlsx the text between
                // -usrid- and the last dot is 7, so any user other than 7 sees the task with a
                // null file name. Names lacking either marker, or with the marker at index 0, are
                // left alone, and a non-numeric id is logged and left visible.
                int idIndex = fileName.lastIndexOf("-usrid-");
                int dotIndex = fileName.lastIndexOf(".");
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
        // Reimports the failed devices of the import task given by id on behalf of context.userId,
        // passing -1 as the first argument.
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

        // The stored file path from the request must lie in the data files folder; any other path
        // gets the same generic error as missing data and the import is not started.
        if (!ConsoleUtility.isInDataFilesFolder(reqData.getFilename())) {
            return errorResponse(resp, context, -1, "request data is empty or in invalid format");

        }
        // The log records the client's original file name, while beginImport below reads
        // getFilename().
        ActionLogger.logImportExcel(context.user, "import excel", reqData.getOriginalname());

        JobResponse response = new JobResponse();
        // beginImport receives the password, file names, note, CPU telemetry flag and override
        // credentials from the request plus the caller's user id; the reply carries no data.
        ExcelImporter.getInstance().beginImport(reqData.getPassword(), reqData.getFilename(), reqData.getOriginalname(),
                reqData.getNote(), reqData.isCpuTelemetryCap(), reqData.isHasOverrideCredentials(), reqData.getOverrideCredentials(), context.userId);
        response.setResponseObj(null);

        return writeJavaObjToResponse(resp, response);
    }

    private String uploadExcel(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException, ConsoleStubException {
        InputStream is = null;
        JobContext context = getJobContext(req);

        try {
            // The multipart part is tried first; if the request is not multipart, getPart throws
            // and the exception is ignored so the FileUploadUtility fallback can read the upload
            // instead.
            Part part = req.getPart("uploadedfile0");
            if (part != null) {
                is = part.getInputStream();
            }
        } catch (IllegalStateException | ServletException e) {
            // consume this exception
        }

        if (is == null) {
            is = FileUploadUtility.getInputStream(req);
        }

        if (is == null) {
            return errorResponse(resp, context, -1, "request data is empty or in invalid format");
        }

        // The bean is read only after a stream was found, so a request without a file is refused
        // first.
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
            // Only the last path segment of the client's file name is kept: C:\data\dc.xlsx
            // becomes dc.xlsx and a/b/../dc.xlsx also becomes dc.xlsx.
            String uploadName = baseFileName(reqData.getFilename());
            // A bare . or .. would still name a directory after stripping, so both are refused.
            if (".".equals(uploadName) || "..".equals(uploadName)) {
                return errorResponse(resp, context, -1, "request data is empty or in invalid format");
            }
            String newFile = ExcelImporter.getInstance().saveFile(is, uploadName, userId);
            // The saved path is kept in the session so deleteResultFile can later remove it
            // without taking a file name from the client.
            req.getSession().setAttribute("latestUploadedExcelFile", newFile);
            response.setResponseObj(newFile);

            return writeJavaObjToResponse(resp, response);
        } finally {
            // The finally closes the upload stream after a successful save and after any exception
            // from the save.
            is.close();
        }
    }

    /**
     * Returns the text after the last / or \, or the whole name when neither occurs, since the
     * larger of -1 and -1 plus one is index 0; a null name stays null.
     */
    private static String baseFileName(String fileName) {
        if (fileName == null) {
            return null;
        }
        int sep = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        return fileName.substring(sep + 1);
    }

   
    private String deleteResultFile(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        JobContext context = getJobContext(req);

        // The file to delete comes only from the session value uploadExcel stored, so a caller can
        // delete only the last file it uploaded in this session; a session without an upload gets
        // an error.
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

        // Besides missing data, an id of 0 or below is refused.
        if (reqData == null || reqData.getId() <= 0) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        // The task id is kept in the session for getResultFileDo, and the returned URL is this
        // request's URL with Do appended.
        req.getSession().setAttribute("importResultFileRequest", reqData.getId());
        String url = req.getRequestURL().toString();
        url += "Do";

        JobResponse response = new JobResponse();
        response.setResponseObj(url);

        return writeJavaObjToResponse(resp, response);
    }

    private String getResultFileDo(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        Object obj = req.getSession().getAttribute("importResultFileRequest");
        if (obj == null) {
            return null;
        }

        // getResultFile stored the value as an Integer, so the cast unboxes it to the task id.
        int taskId = (Integer) obj;
        ImportTaskInfo taskInfo = ExcelImporter.getInstance().getImportTask(-1,taskId);
        // An unknown task id is reported as insufficient privilege rather than as not found.
        if (taskInfo == null) {
            throw new ConsoleAuthCheckException(ConsoleResource.getMessage("insufficient_privilege"), ConsoleErrorCode.ERR_INSUFFICIENT_PRIVILEGE);
        }
        int userId = UserMgmtHandler.getCurrentUserId(req);
        String fileName = taskInfo.getFileName();
        if (fileName != null) {
            // Ownership is read from the file name as in getGeneralTaskList, but here a different
            // owner or a non-numeric id refuses the download instead of hiding the name; a name
            // without the -usrid- marker is let through.
            int idIndex = fileName.lastIndexOf("-usrid-");
            int dotIndex = fileName.lastIndexOf(".");
            if (idIndex > 0 && dotIndex > 0) {
                try {
                    int fileOwner = Integer.parseInt(fileName.substring(idIndex + "-usrid-".length(), dotIndex));
                    if (userId != fileOwner) {
                        throw new ConsoleAuthCheckException(ConsoleResource.getMessage("insufficient_privilege"), ConsoleErrorCode.ERR_INSUFFICIENT_PRIVILEGE);
                    }
                } catch (NumberFormatException e) {
                    AppLogger.error(fileName, e);
                    throw new ConsoleAuthCheckException(ConsoleResource.getMessage("insufficient_privilege"), ConsoleErrorCode.ERR_INSUFFICIENT_PRIVILEGE);
                }
            }
        }
        resp.setContentType("application/x-download");
        resp.setHeader("Content-Disposition", "attachment; filename=" + taskInfo.getFileName());

        OutputStream os = null;
        try {
            os = resp.getOutputStream();
        } catch (Exception e) {
            return null;
        }

        // The result file bytes go directly to the response stream, and returning null adds no
        // JSON after them.
        ExcelImporter.getInstance().getResultFile(os,-1, taskId);

        return null;
    }

    private String getCapacityInfo(HttpServletRequest req, HttpServletResponse resp) throws ConsoleStubException {
        int userId = UserMgmtHandler.getCurrentUserId(req);
        // Capacity is reported for the entity chosen in the current user's dashboard
        // configuration; no request bean is read.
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
        // Same DcModel.getVisualRackInfo call as getVisualRackMeasurements, with both flags false
        // instead of true.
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
        // Both flags true, where getVisualRackInfo passes false for both.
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
            // Uses the same DcModel method name as getDirectDevicesInGroup, but with one id and
            // with criteria validation, sorting and paging added.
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

        
        int newParentId = reqData.getParentId();
        // Each entity is logged as associated with the request's parentId before the association
        // runs, so entries exist even if it then fails.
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
        
        int newParentId = reqData.getParentId();
        // Each entity is logged with the request's parentId under the Disassociate action before
        // the change runs.
        for (int i = 0; i < reqData.getEntities().length; i++) {
            DcModelActionLogger.logAssociationAction(context.user, DcModelAction.Disassociate, reqData.getEntities()[i], newParentId);
        }
        JobResponse response = new JobResponse();

        response.setResponseObj(DcModel.disAssociateGroup(reqData));
        return writeJavaObjToResponse(resp, response);
    }

    private String getDirectDevicesInGroup(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException, ConsoleStubException, ConsoleDbException, ConsoleSecurityException {
        IdArrayRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdArrayRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        // Takes an id array and returns DcModel's result without any criteria handling.
        response.setResponseObj(DcModel.getDirectDevicesInGroup(reqData.getId()));

        return writeJavaObjToResponse(resp, response);
    }

    private String getChassisAndBladeInfo(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        // Returns the chassis and blade details for the single id in the request.
        response.setResponseObj(DcModel.getChassisAndBladeInfo(reqData.getId()));

        return writeJavaObjToResponse(resp, response);
    }

    private String getDeviceSummaryInfo(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        DeviceSearchReq reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (DeviceSearchReq) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        // The summary is the device tree DcModel builds from the search request.
        response.setResponseObj(DcModel.getDeviceTree(reqData));
        return writeJavaObjToResponse(resp, response);
    }

    private String getDeviceManagementInfo(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        // Returns DcModel.getDeviceManagementInfo for the single id.
        response.setResponseObj(DcModel.getDeviceManagementInfo(reqData.getId()));

        return writeJavaObjToResponse(resp, response);
    }

    private String getConnectorName(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        // Returns the connector name DcModel reports for the single id.
        response.setResponseObj(DcModel.getConnectorName(reqData.getId()));

        return writeJavaObjToResponse(resp, response);
    }

    private String getBackground(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException, ConsoleStubException {
        JobContext context = getJobContext(req);
        RoomBackgroundData reqData = null;
        if (context.jobRequest != null) {
            reqData = (RoomBackgroundData) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, -1, "request data is empty or in invalid format");
        }

        RoomBackgroundData data = null;
        int snapshotId = reqData.getSnapshotId();
        int roomId = reqData.getRoomId();
        // snapshot id 0 means the live layout; any other id reads a saved snapshot
        if (snapshotId == 0) {
            data = DcModel.getRoomBackground(reqData.getRoomId());
        } else {
            // A saved snapshot is read by both snapshot id and room id, while the live background
            // needs only the room id.
            data = LayoutSnapshotManager.getInstance().getRoomBackground(snapshotId, roomId);
        }

        JobResponse response = new JobResponse();
        response.setResponseObj(data);

        return writeJavaObjToResponse(resp, response);
    }

    private String getRoomPosition(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        IdArrayRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdArrayRequest) context.jobRequest.getRequestObj();
        }

        // The id array is [snapshotId, roomId]; fewer than two entries is refused and any extra
        // entries are ignored.
        if (reqData == null || reqData.getId() == null || reqData.getId().length < 2) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        int snapshotId = reqData.getId()[0];
        int roomId = reqData.getId()[1];
        RoomPositionData data = null;
        // Snapshot 0 builds the live layout from the model and the database; any other id returns
        // the stored snapshot's positions unchanged.
        if (snapshotId == 0) {
            // All racks anywhere below the room are collected, not only direct children, and their
            // stored positions come from the database.
            int[] rackIds = DcmStub.enumerateEntitiesRecursively(roomId, EntityType.RACK);
            Hashtable<Integer, HashSet<Integer>> rackConnections = new Hashtable<>();
            data = DatabaseAccess.getInstance().getRoomRackPosition(rackIds);

            for (RackPositionData rack : data.getRacks()) {
                // count ends the property scan as soon as both NAME and DIMENSION have been seen,
                // so the rest of the properties are skipped.
                int count = 0;
                Property[] props = DcmStub.getEntityProperties(rack.getId());
                for (Property prop : props) {
                    if (prop.getName() == EntityProperty.NAME) {
                        rack.setName(prop.getValue());
                        count++;
                    } else if (prop.getName() == EntityProperty.DIMENSION) {
                        // DIMENSION is parsed as an integer rack size; a non-numeric value throws
                        // NumberFormatException.
                        rack.setSize(Integer.parseInt(prop.getValue()));
                        count++;
                    }

                    if (count >= 2) {
                        break;
                    }
                }

                EntityFullPath path = DataAccess.getFullPath(rack.getId());
                // substring(1, length - 1) drops one character at each end of the path string, so
                // xABCy becomes ABC.
                rack.setPath(path.pathString.substring(1, path.pathString.length() - 1));
                // The rack's row id is its physical parent.
                rack.setRowId(DcmStub.getPhysicalParent(rack.getId()));

                // Whether the rack is a cabinet PDU is decided from the properties already read;
                // only then are its linked racks fetched from the database.
                rack.setCabinetPDU(DcModel.isCabinetPDU(props));
                HashSet<Integer> connections = new HashSet<>();
                if (rack.isCabinetPDU()) {
                    List<Integer> ids = DatabaseAccess.getInstance().getRacksFromCabinetPDU(rack.getId());
                    connections.addAll(ids);
                }
                // Every rack gets a set, even an empty one, so the pass below can find each rack
                // of this room by id.
                rackConnections.put(rack.getId(), connections);
            }

            // make cabinet PDU connections two-way: each connected rack also lists the PDU rack
            for (Map.Entry<Integer, HashSet<Integer>> entry : rackConnections.entrySet()) {
                // If PDU rack 5 lists racks 7 and 8, the sets of 7 and 8 each gain 5, so 7 and 8
                // show 5 while 5 shows 7 and 8; a linked rack outside this room has no set and is
                // skipped.
                for (Integer subRackId : entry.getValue()) {
                    HashSet<Integer> rackPDUs = rackConnections.get(subRackId);
                    if (rackPDUs != null) {
                        rackPDUs.add(entry.getKey());
                    }
                }
            }

            for (RackPositionData rack : data.getRacks()) {
                HashSet<Integer> connections = rackConnections.get(rack.getId());
                if (connections != null) {
                    // Connections are copied into an Integer array; coming from a HashSet, their
                    // order is not fixed.
                    rack.setConnections(connections.toArray(new Integer[connections.size()]));
                }
            }

            int[] rowIds = DcmStub.enumerateEntitiesRecursively(roomId, EntityType.ROW);
            RoomRowData[] rowDatas = new RoomRowData[rowIds.length];
            for (int i = 0; i < rowIds.length; i++) {
                rowDatas[i] = new RoomRowData();
                rowDatas[i].setId(rowIds[i]);
                // Each row's orientation comes from the ORIENTATION entry of its CUSTOMIZED_INFO
                // property, and a missing or empty entry means 0.
                CustomizedInfo ci = new CustomizedInfo(DcmStub.getEntityProperty(rowIds[i], EntityProperty.CUSTOMIZED_INFO));

                String orientation = ci.GetValue("ORIENTATION");
                rowDatas[i].setOrientation((orientation == null || orientation.length() == 0) ? 0 : Integer.parseInt(orientation));
            }
            data.setRows(rowDatas);

            data.setRoomId(roomId);

            // the user's last view is stored as "centerX;centerY;zoom"
            String conf = DatabaseAccess.getInstance().getConfiguration(UserMgmtHandler.getCurrentUserId(req), "room_" + roomId + "_view_data");
            if (conf != null) {
                // For the stored text 120.5;80;1.5 the view centre is (120.5, 80) with zoom 1.5; a
                // NaN in any slot becomes 0, fewer than three parts leaves the view fields unset,
                // and the key is room_<roomId>_view_data for each user.
                String[] items = conf.split(";");
                if (items.length >= 3) {
                    double centerX = Double.parseDouble(items[0]);
                    double centerY = Double.parseDouble(items[1]);
                    double centerZ = Double.parseDouble(items[2]);
                    data.setLatestViewCenterX(Double.isNaN(centerX) ? 0 : centerX);
                    data.setLatestViewCenterY(Double.isNaN(centerY) ? 0 : centerY);
                    data.setLatestViewZoom(Double.isNaN(centerZ) ? 0 : centerZ);
                }
            }
        } else {
            // Snapshot data needs both ids and comes back as stored.
            data = LayoutSnapshotManager.getInstance().getRoomPosition(snapshotId, roomId);
        }

        JobResponse response = new JobResponse();
        response.setResponseObj(data);

        return writeJavaObjToResponse(resp, response);
    }


    private String saveRoomRackChangeData(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        RoomRackPositionChangeData reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (RoomRackPositionChangeData) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        // The change data goes straight to the database without passing through DcModel.
        DatabaseAccess.getInstance().saveRoomRackChangeData(reqData);

        JobResponse response = new JobResponse();
        response.setResponseObj(null);

        return writeJavaObjToResponse(resp, response);
    }

    private String setRoomMappingPos(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        RoomBackgroundData reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (RoomBackgroundData) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        // Saves the mapping position carried in the RoomBackgroundData bean; the reply carries no
        // data.
        DcModel.setRoomMappingPos(reqData);

        JobResponse response = new JobResponse();
        response.setResponseObj(null);

        return writeJavaObjToResponse(resp, response);
    }

    private String getEntityPath(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        // Returns DcModel.getEntityPath for the single id.
        response.setResponseObj(DcModel.getEntityPath(reqData.getId()));

        return writeJavaObjToResponse(resp, response);
    }

    private String getEntityPathEntities(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        // Returns the entities along the path of the given id, as DcModel.getEntityPathEntities
        // reports them.
        response.setResponseObj(DcModel.getEntityPathEntities(reqData.getId()));

        return writeJavaObjToResponse(resp, response);
    }

    private String getEntityFullPath(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        // Returns DcModel.getEntityFullPath for the single id.
        response.setResponseObj(DcModel.getEntityFullPath(reqData.getId()));

        return writeJavaObjToResponse(resp, response);
    }

    private String getEntityFullPathArray(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        // Returns only the entityPath field of the full-path object, where getEntityFullPath
        // returns the DcModel result as a whole.
        response.setResponseObj(DcModel.getFullPath(reqData.getId()).entityPath);

        return writeJavaObjToResponse(resp, response);
    }

    private String getEntitysFullPath(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        IdArrayRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdArrayRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        // Returns full paths for all ids in the array in one DcModel call.
        response.setResponseObj(DcModel.getEntitysFullPath(reqData.getId()));

        return writeJavaObjToResponse(resp, response);
    }

    private String exportHierarchy(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        ExportHierarchyRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (ExportHierarchyRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        // The whole request bean is kept in the session under ExportHierarchyID for
        // exportHierarchyDo.
        req.getSession().setAttribute("ExportHierarchyID", reqData);

        String url = req.getRequestURL().toString();
        // This link names the next step through an action query parameter instead of appending Do
        // to the path.
        url += "?action=exportHierarchyDo";

        JobResponse response = new JobResponse();
        response.setResponseObj(url);

        return writeJavaObjToResponse(resp, response);
    }

    private String exportHierarchyDo(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        Object obj = req.getSession().getAttribute("ExportHierarchyID");
        if (obj == null) {
            return null;
        }
        ExportHierarchyRequest reqData = (ExportHierarchyRequest) obj;
        // The file name carries the current date in yyyy_MM_dd form, giving
        // Hierarchy_YYYY_MM_DD.xlsx.
        String fileName = "Hierarchy_" + new SimpleDateFormat("yyyy_MM_dd").format(new Date()) + ".xlsx";
        resp.setContentType("text/vnd.ms_excel; charset=UTF-8");
        resp.setHeader("Content-Disposition", "attachment; filename=" + fileName);
        try {
            ExportHierarchyHandler exportHandler = new ExportHierarchyHandler();
            // The workbook is written straight to the output stream; on failure only a log line is
            // written and the client keeps whatever bytes were already sent.
            exportHandler.export(reqData, resp.getOutputStream());
        } catch (Exception e) {
            AppLogger.error("Export hierarchy data failed with exception:" + e.getMessage());
        }

        return null;
    }

    private String getRoomShadow(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        IdArrayRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdArrayRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null || reqData.getId() == null || reqData.getId().length < 2) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        Shadow[] shadows = null;
        // id[0] is the snapshot id and id[1] the room id; snapshot 0 reads the live shadows from
        // the database.
        if (reqData.getId()[0] == 0) {
            shadows = DatabaseAccess.getInstance().getRoomShadow(reqData.getId()[1]);
        } else {
            shadows = LayoutSnapshotManager.getInstance().getRoomShadow(reqData.getId()[0], reqData.getId()[1]);
        }
        response.setResponseObj(shadows);
        return writeJavaObjToResponse(resp, response);
    }

    private String addRoomShadow(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        Shadow reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (Shadow) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        // The database returns the new shadow id, which goes back wrapped in an IdResponse.
        int shadowId = DatabaseAccess.getInstance().addRoomShadow(reqData);
        JobResponse response = new JobResponse();
        response.setResponseObj(new IdResponse(shadowId));

        return writeJavaObjToResponse(resp, response);
    }

    private String delRoomShadow(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        // Removes the shadow with the given id directly in the database; the reply carries no
        // data.
        DatabaseAccess.getInstance().delRoomShadow(reqData.getId());

        JobResponse response = new JobResponse();
        response.setResponseObj(null);

        return writeJavaObjToResponse(resp, response);
    }

    private String updateRoomShadow(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        Shadow reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (Shadow) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        // Overwrites the stored shadow with the values in the bean; the reply carries no data.
        DatabaseAccess.getInstance().updateRoomShadow(reqData);

        JobResponse response = new JobResponse();
        response.setResponseObj(null);

        return writeJavaObjToResponse(resp, response);
    }

    private String getAllSnapshots(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        // Lists the layout snapshots for the id in the request.
        response.setResponseObj(LayoutSnapshotManager.getInstance().getAllSnapshots(reqData.getId()));

        return writeJavaObjToResponse(resp, response);
    }

    private String getRowReverse(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        IdArrayRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdArrayRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null || reqData.getId() == null || reqData.getId().length < 2) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        // id[0] and id[1] are passed in that order to LayoutSnapshotManager.getRowReverse.
        response.setResponseObj(LayoutSnapshotManager.getInstance().getRowReverse(reqData.getId()[0], reqData.getId()[1]));

        return writeJavaObjToResponse(resp, response);
    }

    private String getTelemetrylRackViewInfo(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        // Returns the telemetry rack view for the single id.
        response.setResponseObj(DcModel.getTelemetrylRackViewInfo(reqData.getId()));

        return writeJavaObjToResponse(resp, response);
    }

    private String getServerPlacement(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        ServerPlacementRequest reqData = null;
        JobContext context = getJobContext(req);

        // The previous placement is removed before anything else, so after a refused or failed
        // request the download and info operations find no stale result.
        context.session.removeAttribute("com.intel.dcm.server_placement");

        if (context.jobRequest != null) {
            reqData = (ServerPlacementRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        ServerPlacementResp result = ServerPlacementHandler.getPlacement(reqData);
        response.setResponseObj(result);

        // Only a computed result is stored; getServerPlacementDownload and
        // getLastServerPlacementInfo read it back from this attribute.
        context.session.setAttribute("com.intel.dcm.server_placement", result);

        return writeJavaObjToResponse(resp, response);
    }


    private String getServerPlacementExport(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleException, IOException {
        String url = req.getRequestURL().toString();
        // The download link is this URL with the operation name swapped for
        // getServerPlacementDownload.
        url = url.replaceAll("getServerPlacementExport", "getServerPlacementDownload");
        // URL-encoding lets the JSON request's quotes, braces and spaces travel as query text; a
        // space becomes +.
        String requestData = URLEncoder.encode((String)req.getAttribute("JSONRequestString"), "utf-8");
        url = url + "?requestData=" + requestData;
        JobResponse response = new JobResponse();
        response.setResponseObj(url);
        return writeJavaObjToResponse(resp, response);
    }
    
    private String getServerPlacementDownload(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleException, IOException {
        JobContext context = getJobContext(req);
        // The CSV is built from the placement getServerPlacement stored in the session; without it
        // the request is refused.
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
        SimpleDateFormat ff = new SimpleDateFormat("yyyyMMdd-HHmmss");
        String date =ff.format(now);
        // The name carries a yyyyMMdd-HHmmss stamp, giving DevicePlacement_<8 digits>-<6
        // digits>.csv.
        String filename = String.format("DevicePlacement_%s.csv", date);
        resp.setContentType("text/csv; charset=UTF-8");
        resp.setHeader("Content-Disposition", "attachment; filename="+filename);
        try {
            writer = resp.getWriter();
            //- write UTF-8 BOM
            writer.print('\ufeff');
        } catch (Exception e) {
            return null;
        }

        try {
            // An export failure is logged and a plain-text error line is appended to the CSV
            // already written.
            ServerPlacementHandler.export(writer, lastRes);
        } catch (Exception e) {
            AppLogger.error("Exporting device placement failed with exception", e);
            writer.println("Exporting device placement failed with exception, please check log for more information.");
            return null;
        } finally {
            // Flush and close run after success and after the error line alike.
            writer.flush();
            writer.close();
        }
        return null;
    }
    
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
            // The code treats the rack's grandparent as its room and the room's parent as its data
            // center.
            int roomId = DcmStub.getPhysicalParent(DcmStub.getPhysicalParent(sp.getRackId()));
            
            // idNameMap caches names by entity id, so each room and data center name is fetched
            // once however many placements share it; rooms and data centers share this one map.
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
            
            // dcRoomMap groups distinct room ids under their data center; the HashSet drops
            // repeats, so ten placements in one room add that room once.
            HashSet<Integer> roomIds = dcRoomMap.get(dcId);
            if (roomIds == null) {
                roomIds = new HashSet<>();
                dcRoomMap.put(dcId, roomIds);
            }
            roomIds.add(roomId);
        }
        
        // One entry per data center, in Hashtable iteration order, which is not sorted.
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
        
        // Applies the cabinet PDU mapping carried in the request; the reply carries no data.
        DcModel.ProcessCabinetPDUMapping(reqData);
        
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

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
            // Mappings for the id are validated, fetched and paged as CabinetPDUInfo entries.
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
        // Returns the racks DcModel enumerates for the cabinet PDU request.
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
        // Connections for the listed rack ids are read straight from the database.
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
        // Returns DcModel.getEntityCapabilityInfo for the single id.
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
        // Returns DcModel.getSmartData for the single id.
        response.setResponseObj(DcModel.getSmartData(reqData.getId()));
        return writeJavaObjToResponse(resp, response);
    }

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
        // The ids go into a HashSet so each device is checked in constant time; duplicate ids in
        // the request collapse to one.
        HashSet<Integer> hIds = new HashSet<>();
        for (int entityId : ids) {
            hIds.add(entityId);
        }
        
        // The full device list is loaded with no search bean and -1 values, then filtered here;
        // ids matching no device are dropped, and the result keeps getDeviceList's order rather
        // than the request's.
        Device[] devices = DcModel.getDeviceList(-1, null, -1, false);
        ArrayList<Device> filteredDevices = new ArrayList<>();

        for (Device device : devices) {
            if (hIds.contains(device.getDeviceId())) {
                filteredDevices.add(device);
            }
        }
        // Paging and path setup apply only to the filtered devices.
        JobBaseResponse res = CriteriaObjHandler.handleCriteriaObj(Device.class, filteredDevices.toArray(new Device[0]), crDes);
        DcModel.setDeviceListPath((Device[]) ((JobResponse)res).getResponseObj());

        return writeJavaObjToResponse(resp, res);
    }
    
    private String isFirmwareUpdateAvailable(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        JobResponse response = new JobResponse();
        // Needs no request bean; returns the firmware manager's availability answer.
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
        
        // A request without criteria gets an empty CriteriaDescriptor, so the manager receives one
        // on every call; -1 is passed as the second argument.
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
        // Returns the firmware task's details from FirmwareUpdateManager, passing -1 with the task
        // id.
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
        // Any exception from the lookup is printed and swallowed, so the client receives a normal
        // response with no device object.
        try {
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

        // For REDFISH_MOUNT_ISO tasks the target file name is not checked against the data files
        // folder; every other task type must keep it inside.
        if (reqData.getTaskType() != FirmwareUpdateTaskType.REDFISH_MOUNT_ISO.value &&
            reqData.getTargetFileName() != null &&
            !ConsoleUtility.isInDataFilesFolder(reqData.getTargetFileName())) {
            return errorResponse(resp, context, -1,
            		"request data is empty or in invalid format");
        }
        
        JobResponse response = new JobResponse();
        try {
            // The task is added before logging so the log gets the new task id together with the
            // device ids and file name.
            int taskId = FirmwareUpdateManager.getInstance().addFirmwareUpdateTask(reqData, context.userId, false);

            int[] ids = reqData.getIds();
            ActionLogger.logFirmwareUpdateTask(context.user,
                "add firmware update task", taskId,
                ids, reqData.getFileName());

            response.setResponseObj(taskId);
            return writeJavaObjToResponse(resp, response);
        } catch (ConsoleAuthCheckException e) {
            // An authorization failure becomes error code -1000 carrying the exception's message
            // instead of propagating.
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
        // All target devices are sorted and paged, with an empty default descriptor when the
        // request sent none.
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
        
        // Deletes the firmware task by id, passing -1 as the second argument; the reply carries no
        // data.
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
        
        // Stops the firmware task by id, passing -1 as the second argument; the reply carries no
        // data.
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
            // Runs the task as context.userId; an authorization failure gives -1000 as in
            // addFirmwareUpdateTask.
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
        
        // Creates the task as context.userId; unlike runFirmwareUpdateTask, no catch turns an
        // authorization failure into -1000 here.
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
        	// The bean is optional here; when criteria are present the built-in flag is ignored
        	// and false is passed, and only the no-criteria branch reads isIncludeBuildIn.
        	if (context.jobRequest.getRequestObj() != null ) {
        		caReq = (EnumCustomAttributesReq) context.jobRequest.getRequestObj();
        	}
        }

        JobBaseResponse res;
        if (crDes != null) {
            res = CriteriaObjHandler.checkCriteriaObj(CustomAttributeDef.class, crDes);
            if (res != null) {
                return writeJavaObjToResponse(resp, res);
            }
            res = CriteriaObjHandler.handleCriteriaObj(CustomAttributeDef.class, CustomAttributeHandler.enumerateCustomAttributes(false), crDes);
        } else {
            JobResponse response = new JobResponse();
            if (caReq == null) {
            	response.setResponseObj(CustomAttributeHandler.enumerateCustomAttributes(false));
            } else {
            	response.setResponseObj(CustomAttributeHandler.enumerateCustomAttributes(caReq.isIncludeBuildIn()));
            }
            res = response;
        }
        
       return writeJavaObjToResponse(resp, res);
    }

/**
 * Request handlers for custom attributes, firmware upload, export and update,
 * system configuration files, room background images and connection tests.
 */
	private String updateCustomAttribute(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException{
		AddEditCustomAttributeRequest reqData = null;
		JobContext context = getJobContext(req);
		if(context.jobRequest != null){
			reqData = (AddEditCustomAttributeRequest)context.jobRequest.getRequestObj();
		}
		if(reqData == null){
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
		JobResponse response = new JobResponse();
		// The old definition is read before the update so the log line can show both; only the
		// name is passed to the update.
		CustomAttributeDef oldData = CustomAttributeHandler.getCustomAttributeById(reqData.getId());
		CustomAttributeHandler.updateCustomAttribute(reqData.getId(), reqData.getName());
		// The log line is comma-separated key=value pairs holding the user, the action and the
		// toString forms of the new and old data.
		ActionLogger.info("username=" + context.user +  ",action=updateCustomAttribute,newData=" + reqData + ",oldData=" + oldData);
        response.setResponseObj(null);
		return writeJavaObjToResponse(resp, response);
	}

	private String removeCustomAttribute(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException{
		IdArrayRequest reqData = null;
		JobContext context = getJobContext(req);
		if(context.jobRequest != null){
			reqData = (IdArrayRequest)context.jobRequest.getRequestObj();
		}
		if(reqData == null){
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
		JobResponse response = new JobResponse();
		
		// Removes all listed custom attributes in one call, then logs the whole request.
		CustomAttributeHandler.removeCustomAttribute(reqData.getId());
		ActionLogger.info("username=" + context.user +  ",action=removeCustomAttribute,reqData=" + reqData);
        response.setResponseObj(null);
		return writeJavaObjToResponse(resp, response);
	}
	
	private String addCustomAttribute(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException{
		AddEditCustomAttributeRequest reqData = null;
		JobContext context = getJobContext(req);
		if(context.jobRequest != null){
			reqData = (AddEditCustomAttributeRequest)context.jobRequest.getRequestObj();
		}
		if(reqData == null){
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
		JobResponse response = new JobResponse();
		// Creates the attribute from the name and type in the request, then logs the request.
		CustomAttributeHandler.addCustomAttribute(reqData.getName(), reqData.getType());
		ActionLogger.info("username=" + context.user +  ",action=addCustomAttribute,reqData=" + reqData);
        response.setResponseObj(null);
		return writeJavaObjToResponse(resp, response);
	}

	private String getAllCustomAttributes(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException{		
		JobResponse response = new JobResponse();
		// Passes true, where enumerateCustomAttributes passes false unless its bean says
		// otherwise.
		response.setResponseObj(CustomAttributeHandler.enumerateCustomAttributes(true));
		return writeJavaObjToResponse(resp, response);
	}

	private String uploadPreconfigFirmware(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException, ConsoleStubException {
		InputStream is = null;
		String name = null;
		JobContext context = getJobContext(req);
		try{
			Part part = req.getPart("uploadedfile0");
			if(part != null){
				// The client's submitted file name is taken from the part; on the fallback path
				// FileUploadUtility supplies it.
				name = part.getSubmittedFileName();
				is = part.getInputStream();
			}
		}catch(IllegalStateException e){
		}catch(ServletException e){
		}
		
		if(is == null){
			name = FileUploadUtility.getInputName(req);
			is = FileUploadUtility.getInputStream(req);
		}
		
		if(is == null){
			return errorResponse(resp, context, -1, "request data is empty or in invalid format");
		}

		try{
			// The name is reduced to its last path segment, and an empty, ., .. or null result
			// falls back to preconfig_firmware.zip.
			name = firmwareBaseFileName(name);
			if(name == null)
				name = "preconfig_firmware.zip";
			ActionLogger.logUploadImgfile(context.user,"upload pre-config firmware image file",name);
			// The type query parameter is parsed as an integer before the save call; a missing or
			// non-numeric type throws NumberFormatException after the log entry and before
			// anything is saved.
			String type = req.getParameter("type");
			JobResponse response = new JobResponse();
			response.setResponseObj(FirmwareUpdateManager.getInstance().savePreconfigFirmwareFile(is, name, Integer.parseInt(type)));
			return writeJavaObjToResponse(resp, response);
		}finally{
			is.close();
		}
	}

	
	/**
	 * Like baseFileName but also trims whitespace and maps empty, . and .. to null: a/ fw.zip
	 * gives fw.zip, and a/b/ .. gives null.
	 */
	private static String firmwareBaseFileName(String name) {
		if(name == null)
			return null;
		int idx = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		String base = name.substring(idx + 1).trim();
		if(base.isEmpty() || base.equals(".") || base.equals(".."))
			return null;
		return base;
	}

	private String uploadFirmware(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException, ConsoleStubException {
		InputStream is = null;
		JobContext context = getJobContext(req);
		try{
			Part part = req.getPart("uploadedfile0");
			if(part != null){
				is = part.getInputStream();
			}
		}catch(IllegalStateException e){
		}catch(ServletException e){
		}
		
		if(is == null)
			is = FileUploadUtility.getInputStream(req);
		
		if(is == null){
			return errorResponse(resp, context, -1, "request data is empty or in invalid format");
		}

		try{
			JobResponse response = new JobResponse();
			// Saved under the fixed name firmware.zip whatever the client called it; the value
			// saveFirmwareFile returns becomes the response object.
			response.setResponseObj(FirmwareUpdateManager.getInstance().saveFirmwareFile(is, "firmware.zip"));
			return writeJavaObjToResponse(resp, response);
		}finally{
			is.close();
		}
	}
	
	private String uploadSystemConfiguration(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException, ConsoleStubException {
		InputStream is = null;
		JobContext context = getJobContext(req);
		try{
			Part part = req.getPart("uploadedfile0");
			if(part != null){
				is = part.getInputStream();
			}
		}catch(IllegalStateException e){
		}catch(ServletException e){
		}
		
		if(is == null)
			is = FileUploadUtility.getInputStream(req);
		
		if(is == null){
			return errorResponse(resp, context, -1, "request data is empty or in invalid format");
		}

		try{
			JobResponse response = new JobResponse();
			// The system configuration file is saved by the firmware manager and its return value
			// becomes the response object.
			response.setResponseObj(FirmwareUpdateManager.getInstance().saveSystemConfFile(is));
			return writeJavaObjToResponse(resp, response);
		}finally{
			is.close();
		}
	}
	private String exportFirmwareResult(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException{
		FirmwareUpdateDeviceRequest reqData = null;
		JobContext context = getJobContext(req);
		if(context.jobRequest != null){
			reqData = (FirmwareUpdateDeviceRequest)context.jobRequest.getRequestObj();
		}
		if(reqData == null){
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
		
		// The request bean is kept in the session under exportFirmwareResultID and the returned
		// URL is this one with Do appended.
		req.getSession().setAttribute("exportFirmwareResultID", reqData);
		String url = req.getRequestURL().toString();
		url += "Do";
		JobResponse response = new JobResponse();
		response.setResponseObj(url);
		return writeJavaObjToResponse(resp, response);
	}
	private String exportFirmwareResultDo(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException{
		Object obj = req.getSession().getAttribute("exportFirmwareResultID");
		if(obj == null)
			return null;
		FirmwareUpdateDeviceRequest reqData = (FirmwareUpdateDeviceRequest)(obj);
		
		PrintWriter writer = null;
		resp.setContentType("text/csv; charset=UTF-8");
		resp.setHeader("Content-Disposition", "attachment; filename=result.csv");
		
		try{
			writer = resp.getWriter();
			//write the UTF-8 byte order mark
			writer.print('\uFEFF');
		}catch(Exception e){
			return null;
		}
		try{
			// After an export failure only a log line is written; unlike exportDeviceListDo, no
			// error text is added to the CSV.
			FirmwareUpdateManager.getInstance().exportFirmwareResult(writer, reqData, -1);
		}catch(Exception e){
			AppLogger.error("Export firmware result failed with exception:" + e.getMessage());
		}
		return null;
	}
	
	private String checkFirmwareDeviceCap(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException{
		IdArrayRequest reqData = null;
		JobContext context = getJobContext(req);
		if(context.jobRequest != null){
			reqData = (IdArrayRequest)context.jobRequest.getRequestObj();
		}
		if(reqData == null){
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
		JobResponse response = new JobResponse();
		// Returns the firmware capability check for all listed ids, passing -1 as the second
		// argument.
		response.setResponseObj(FirmwareUpdateManager.getInstance().checkFirmwareDeviceCap(reqData.getId(), -1));
		return writeJavaObjToResponse(resp, response);
	}
	
	private String cancelFirmwareSimpleUpdateInQueue(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException{
		IdArrayRequest reqData = null;
		JobContext context = getJobContext(req);
		if(context.jobRequest != null){
			reqData = (IdArrayRequest)context.jobRequest.getRequestObj();
		}
		if(reqData == null){
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
	    // Cancels the queued simple firmware updates for the listed ids, passing -1 as the second
	    // argument.
	    FirmwareUpdateManager.getInstance().cancelFirmwareSimpleUpdateInQueue(reqData.getId(), -1);
		JobResponse response = new JobResponse();
        response.setResponseObj(null);
		return writeJavaObjToResponse(resp, response);
	}

	private String cancelProvisioningTaskInQueue(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException{
		IdArrayRequest reqData = null;
		JobContext context = getJobContext(req);
		if(context.jobRequest != null){
			reqData = (IdArrayRequest)context.jobRequest.getRequestObj();
		}
		if(reqData == null){
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
	    // Cancels the queued provisioning tasks for the listed ids, passing -1 as the second
	    // argument.
	    FirmwareUpdateManager.getInstance().cancelProvisioningTaskInQueue(reqData.getId(), -1);
		JobResponse response = new JobResponse();
        response.setResponseObj(null);
		return writeJavaObjToResponse(resp, response);
	}

	private String getSysConfResultFile(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException{
		NameRequest reqData = null;
		JobContext context = getJobContext(req);
		if(context.jobRequest != null){
			reqData = (NameRequest)context.jobRequest.getRequestObj();
		}
		if(reqData == null || reqData.getName() == null){
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
		
		// A name outside the data files folder is refused with -1 before it reaches the session,
		// so getSysConfResultFileDo only receives a name that passed this check.
		if(!ConsoleUtility.isInDataFilesFolder(reqData.getName()))
			return errorResponse(resp, context, -1, "request data is empty or in invalid format");
		
		req.getSession().setAttribute("SysConfRequest", reqData.getName());
		String url = req.getRequestURL().toString();
		url += "Do";
		JobResponse response = new JobResponse();
		response.setResponseObj(url);
		return writeJavaObjToResponse(resp, response);

	}
	
	private String getSysConfResultFileDo(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException{
		Object obj = req.getSession().getAttribute("SysConfRequest");
		if(obj == null)
			return null;
		String filename = (String)(obj);
		OutputStream os = null;
		resp.setContentType("application/x-download");
		resp.setHeader("Content-Disposition", "attachment; filename=" + filename);
		try{
			os = resp.getOutputStream();
		}catch(Exception e){
			return null;
		}

		// The manager writes the file bytes straight to the response stream and null is returned
		// so no JSON follows.
		FirmwareUpdateManager.getInstance().getSysConfResultFile(os, filename);
		return null;
	}
	
	private String getSingleSystemSettings(HttpServletRequest req, HttpServletResponse resp)throws IOException, ConsoleException{
		JobResponse response = new JobResponse();
		// Needs no request bean; returns the firmware manager's single-system settings.
		response.setResponseObj(FirmwareUpdateManager.getInstance().getSingleSystemSettings());
		return writeJavaObjToResponse(resp, response);			
	}
	
	private String getRoomBKImg(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException{
		IdArrayRequest reqData = null;
		JobContext context = getJobContext(req);
		if(context.jobRequest != null){
			reqData = (IdArrayRequest)context.jobRequest.getRequestObj();
		}
		if(reqData == null || reqData.getId() == null || reqData.getId().length < 2){
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
		
		OutputStream os = null;
		// The output stream is opened only after the request is validated, so an error response
		// for bad input can still be written. The reply is the image bytes alone; when no image
		// is found it is empty.
		try{
			os = resp.getOutputStream();
		}catch(Exception e){
			return null;
		}
		
		// id[0] is the snapshot id and id[1] the room id; snapshot 0 means the live image from the
		// database.
		int snapshotId = reqData.getId()[0];
		int roomId = reqData.getId()[1];
		FileInputStream is = null;
		try{
			byte[] fileData = null;
			if(snapshotId == 0){
				fileData = DatabaseAccess.getInstance().getRoomBackgroundImg(roomId);
			}else{
				fileData = LayoutSnapshotManager.getInstance().getRoomBackgroundImg(snapshotId, roomId);
			}
			if(fileData != null){
				boolean isPNG = false;
				// A PNG file begins with one signature byte followed by the letters PNG, so bytes
				// 1 to 3 spelling P, N, G mark a PNG; any other data is sent as JPEG.
				if(fileData[1] == 'P' &&
				fileData[2] == 'N' &&
				fileData[3] == 'G'){
					isPNG = true;
				}
				if(isPNG){
					resp.addHeader("Content-Type", "image/png");
				}else{
					resp.addHeader("Content-Type", "image/jpeg");
				}
		    	os.write(fileData);
			}
		}catch(Exception e){
			AppLogger.error(e);
		}finally{
			// The stream is closed in finally on every path, and close failures are ignored.
			try{os.close();}catch(IOException e){}
			try{if(is != null) is.close();}catch(IOException e){}
		}
		return null;
	 }
	
	 private String setRoomBKImg(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException, ConsoleStubException{
		InputStream is = null;
		long size = 0;
		JobContext context = getJobContext(req);
		try{
			Part part = req.getPart("uploadedfile0");
			if(part != null){
				is = part.getInputStream();
				// The part size is kept and passed to the database cast to int; unlike the other
				// uploads there is no FileUploadUtility fallback.
				size = part.getSize();
			}
		}catch(IllegalStateException e){
		}catch(ServletException e){
		}
		
		if(is == null){
			return errorResponse(resp, context, -1, "request data is empty or in invalid format");
		}

		// The bean is checked after the stream, so a request without a file is refused first.
		IdRequest reqData = null;
		if(context.jobRequest != null){
			reqData = (IdRequest)context.jobRequest.getRequestObj();
		}
		if(reqData == null){
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
	
		try{
			JobResponse response = new JobResponse();
			DatabaseAccess.getInstance().setRoomBKImg(reqData.getId(), is, (int)size);
	        response.setResponseObj(null);
			return writeJavaObjToResponse(resp, response);
		}finally{
			is.close();
		}
	 }
	
	
	 private String setRoomBKImgPos(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException{
		RoomBackgroundData reqData = null;
		JobContext context = getJobContext(req);
		if(context.jobRequest != null){
			reqData = (RoomBackgroundData)context.jobRequest.getRequestObj();
		}
		if(reqData == null){
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
		
		// Saves the image position from the bean directly in the database; the reply carries no
		// data.
		DatabaseAccess.getInstance().setRoomBKImgPos(reqData);
		JobResponse response = new JobResponse();
        response.setResponseObj(null);
		return writeJavaObjToResponse(resp, response);
	 }
	
	 private String removeRoomBKImg(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException{
		IdRequest reqData = null;
		JobContext context = getJobContext(req);
		if(context.jobRequest != null){
			reqData = (IdRequest)context.jobRequest.getRequestObj();
		}
		if(reqData == null){
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}		
		// Removes the room's background image from the database; the reply carries no data.
		DatabaseAccess.getInstance().removeRoomBKImg(reqData.getId());
		JobResponse response = new JobResponse();
        response.setResponseObj(null);
		return writeJavaObjToResponse(resp, response);
	 }
	
	 private String getRoomBKImgPos(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException{
		IdArrayRequest reqData = null;
		JobContext context = getJobContext(req);
		if(context.jobRequest != null){
			reqData = (IdArrayRequest)context.jobRequest.getRequestObj();
		}
		if(reqData == null || reqData.getId() == null || reqData.getId().length < 2){
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
		
		int snapshotId = reqData.getId()[0];
		int roomId = reqData.getId()[1];
		RoomBackgroundData bkData = null;
		// Snapshot 0 reads the live image position from the database, any other id the stored
		// snapshot position.
		if(snapshotId == 0){
			bkData = DatabaseAccess.getInstance().getRoomBackgroundImgPos(roomId);
		}else{
			bkData = LayoutSnapshotManager.getInstance().getRoomBackgroundImgPos(snapshotId, roomId);
		}
		JobResponse response = new JobResponse();
		response.setResponseObj(bkData);
		return writeJavaObjToResponse(resp, response);
	 }
	
	 private String testOSConnection(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException{
		TestOsConnInfo reqData = null;
		JobContext context = getJobContext(req);
		if(context.jobRequest != null){
			reqData = (TestOsConnInfo)context.jobRequest.getRequestObj();
		}
		if(reqData == null){
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
		// The connection is tested by asking the stub to detect an entity from in-band properties
		// built from the request; the SSH port is added only when positive, so 0 or a negative
		// port leaves the property out.
		ArrayList<Property> propList = new ArrayList<Property>();
		propList.add(new Property(EntityProperty.INBAND_OS_TYPE,reqData.getOsType()));
		propList.add(new Property(EntityProperty.INBAND_ADDRESS,reqData.getOsAddress()));
		propList.add(new Property(EntityProperty.INBAND_USERNAME,reqData.getOsUsername()));
		propList.add(new Property(EntityProperty.INBAND_PASSWORD,reqData.getOsPassword()));
		if(reqData.getSshPort() > 0) {
			propList.add(new Property(EntityProperty.INBAND_SSH_PORT,Integer.toString(reqData.getSshPort())));
		}
		
		try{
			JobResponse response = new JobResponse();
			DcmStub.detectEntity(ProtocolType.INBAND_PROTOCOL, propList.toArray(new Property[0]));
			//the connection is ok, no error from stub
			response.setResponseCode(0);
			return writeJavaObjToResponse(resp, response);
		}catch(ConsoleStubException e){
			// A stub failure passes both its error code and its SDK error code through; any other
			// exception uses code 0 with its message.
			return errorResponse(resp, context, e.getErrorCode(), e.getSDKErrorCode(), e.getMessage());
		}catch(Exception e){
			return errorResponse(resp, context, 0, e.getMessage());
		}
	 }	
	
	 private String testRestConnection(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException{
 		TestRestConnInfo reqData = null;
 		JobContext context = getJobContext(req);
 		if(context.jobRequest != null){
 			reqData = (TestRestConnInfo)context.jobRequest.getRequestObj();
 		}
 		if(reqData == null){
 			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
 		}
 		ArrayList<Property> propList = new ArrayList<Property>();
 		propList.add(new Property(EntityProperty.INBAND_ADDRESS,reqData.getRestAddress()));
 		// The REST port is always sent, turned into text by concatenation, so a port of 0 is sent
 		// as 0.
 		propList.add(new Property(EntityProperty.INBAND_REST_PORT, "" + reqData.getRestPort()));
 		propList.add(new Property(EntityProperty.INBAND_REST_USERNAME,reqData.getRestUsername()));
 		propList.add(new Property(EntityProperty.INBAND_REST_PASSWORD,reqData.getRestPassword()));
 		try{
 			JobResponse response = new JobResponse();
 			DcmStub.detectEntity(ProtocolType.INBAND_PROTOCOL, propList.toArray(new Property[0]));
 			response.setResponseCode(0);
 			return writeJavaObjToResponse(resp, response);
 		}catch(ConsoleStubException e){
 			return errorResponse(resp, context, e.getErrorCode(), e.getSDKErrorCode(), e.getMessage());
 		}catch(Exception e){
 			return errorResponse(resp, context, 0, e.getMessage());
 		}
 	}

 	private String getModelList(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException{		
 		JobResponse response = new JobResponse();
 		// Needs no request bean; returns DcModel.getModelList with -1 as its argument.
 		response.setResponseObj(DcModel.getModelList(-1));
 		return writeJavaObjToResponse(resp, response);
 	}

}
