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

/**
 * Servlet for the data center model operations. Sets up the privileged, license-restricted and
 * admin-only operation lists and the rate limits, and maps an operation name to the request
 * bean class that carries its parameters.
 */
public class DcModelServlet extends BaseServlet
{	
	/**
	 * Fixed serial version for the servlet class; change it only if the serialized form must stop
	 * matching older copies.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Form field name looked up for an uploaded file when the request names no other part.
	 */
	private static final String DEFAULT_FILE_PART_NAME = "uploadedfile0";
	
	/**
	 * Key under which the most recent uploaded spreadsheet is remembered, so a later import step
	 * can find it.
	 */
	private static final String LATEST_UPLOAD_EXCEL_FILE = "latestUploadedExcelFile";
	
	/**
	 * Key used to pass the import result file between request steps; keep it in step with every
	 * reader of the same key.
	 */
	private static final String IMPORT_RESULT_FILE_REQUEST = "importResultFileRequest";
	
	/**
	 * Upper bound on an uploaded image size in bytes: 2 * 1024 * 1024 = 2097152.
	 */
	private final static int MAX_IMAGE_BYTES = 2097152; // 2M
	
	static {
		// These names come from the op parameter, so an op missing here is handled without the
		// privileged check even if it is mapped in getRequestObjClass; "addFirmwareUpdateTask" is
		// listed twice, which changes nothing if privilegedOps is a set but adds a duplicate entry
		// if it is a list.
		privilegedOps.addAll(Arrays.asList("importExcel", "reImportFailedDevices", "addDiscoveryTask", "deleteGeneralTask", "getDiscoveryTaskInfo", "editDiscoveryTask", "restartDiscoveryTask",
				"stopCurDiscoveryTask", "deleteDevices", "addDevice", "editDevice", "addGroup", "deleteGroups", "editGroups", "moveGroups", "reconnect",
				"associateGroup", "disAssociateGroups", "setPowerEstimator", "setDevicesOnPDU", "setOutletStatusOnPDU", "uploadExcel", "powerOn", "powerOff", "setEntityProperty", "setAggregrationMultiplier",
				"saveRoomRackChangeData", "addRoomShadow","delRoomShadow", "updateRoomShadow", "cancelImportTask", "processCabinetPDUMapping", "addFirmwareUpdateTask", 
				"deleteFirmwareUpdateTask", "stopFirmwareUpdateTask", "runFirmwareUpdateTask", "addFirmwareUpdateTask", 
				"cancelFirmwareSimpleUpdateInQueue", "cancelProvisioningTaskInQueue", "addCustomAttribute", "removeCustomAttribute", "updateCustomAttribute", "uploadFirmware", "uploadSystemConfiguration", "setRoomBKImg", "setRoomBKImgPos", "removeRoomBKImg", 
				"testOSConnection", "testRestConnection", "createUnmountISOTask", "deleteResultFile", "setRoomMappingPos", "getNewAddedDevices", "setEntityReceiveSnmpAlert", 
				"launchSSOProxy", "setServerPhoto", "setProvConfig", "uploadPreconfigFirmware", "getDiscoveryTaskIPList", "addSSDPDetectionTask" ));
		
		// Operations refused while the license is not valid; all other operations stay available.
		blacklistOpsForInvalidLicense.addAll(Arrays.asList("enumerateDirectChildren"));
		
		//The following API should be only allowed for admin
		adminOps.add("launchSSOProxy");
		
		// rate limit config for some operations
		rateLimitOpsConfig.put("uploadExcel", 5000L);
		// Each upload operation gets the same 5000 value; if the unit is milliseconds, a caller
		// can start each of these uploads at most once every 5 seconds.
		rateLimitOpsConfig.put("uploadFirmware", 5000L);
		// Has its own entry, so limiting uploadFirmware does not cover this operation.
		rateLimitOpsConfig.put("uploadPreconfigFirmware", 5000L);
		// Without an entry here, system configuration uploads would run with no rate limit.
		rateLimitOpsConfig.put("uploadSystemConfiguration", 5000L);
	}
	
	
	/**
	 * Returns the bean class that the request parameters for op are read into, or null when op is
	 * not mapped; a null op throws NullPointerException on the first equals call. Checks run top
	 * to bottom and the first match wins, so order matters wherever a later name would also
	 * satisfy an earlier test.
	 */
	@Override
	protected Class<? extends BaseBean> getRequestObjClass(String op)
	{
		// Both operations share one request bean, so a change to ImportExcelRequestData affects
		// upload and import alike.
		if (op.equals("importExcel") || op.equals("uploadExcel"))	return ImportExcelRequestData.class;
		// The first test ends in a return, so this plain if behaves like the else-if chain below
		// it; later tests only run when op is not importExcel or uploadExcel.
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
}
