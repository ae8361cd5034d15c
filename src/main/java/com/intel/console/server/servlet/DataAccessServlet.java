/*
 * Serves the console's data-access operations: it names a request bean class for each operation
 * and sends each operation to a private handler. A handler takes its parsed request bean, optional
 * criteria and session from the JobContext, fetches data through DataAccess, DatabaseAccess,
 * DcmStub, SustainabilityHandler, LayoutSnapshotManager and similar helpers, and wraps the result
 * in a JobResponse for writeJavaObjToResponse, or sends an error through errorResponse. Several
 * handlers resolve a missing or zero entity id to the caller's dashboard entity, which is stored
 * per user in DatabaseAccess. Exports work in two steps: one operation returns a URL that carries
 * the original JSON request, and a second operation streams CSV or XML straight to the response
 * writer and returns null. The session attributes "com.intel.dcm.selected_energy" and
 * "com.intel.dcm.server_placement" carry data between calls. At class load,
 * resetServerPowerCharacteristic is added to the inherited privilegedOps set.
 */
package com.intel.console.server.servlet;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.IdArrayRequest;
import com.intel.console.server.bean.IdRequest;
import com.intel.console.server.bean.JobBaseResponse;
import com.intel.console.server.bean.JobErrorResponse;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.coolingAnalysis.ServerPtData;
import com.intel.console.server.bean.dataAccess.ComponentPowerData;
import com.intel.console.server.bean.dataAccess.EntityEngeryData;
import com.intel.console.server.bean.dataAccess.ExportDataReq;
import com.intel.console.server.bean.dataAccess.GetLatestEntityDataRequest;
import com.intel.console.server.bean.dataAccess.GetMetricsRequestData;
import com.intel.console.server.bean.dataAccess.GetMultiTrendingDataRequestData;
import com.intel.console.server.bean.dataAccess.GetQueryDataRequestData;
import com.intel.console.server.bean.dataAccess.GetRackListReq;
import com.intel.console.server.bean.dataAccess.GetRoomRackDataRequestData;
import com.intel.console.server.bean.dataAccess.GetSelectedEntityEnergyRequest;
import com.intel.console.server.bean.dataAccess.GetServerPowerDistributionRequest;
import com.intel.console.server.bean.dataAccess.GetTrendingDataRequestData;
import com.intel.console.server.bean.dataAccess.GetTrendingDataResponseData;
import com.intel.console.server.bean.dataAccess.GetTrendingMetricsRequestData;
import com.intel.console.server.bean.dataAccess.GroupData;
import com.intel.console.server.bean.dataAccess.RackData;
import com.intel.console.server.bean.dataAccess.RackDeviceMeasurementData;
import com.intel.console.server.bean.dataAccess.RoomRackInfo;
import com.intel.console.server.bean.dcModel.GetVisualRackInfoResponse;
import com.intel.console.server.bean.dcModel.IdName;
import com.intel.console.server.bean.dcModel.ServerPlacement;
import com.intel.console.server.bean.dcModel.ServerPlacementResp;
import com.intel.console.server.bean.sustainability.CompareEntityData;
import com.intel.console.server.bean.sustainability.CompareEntityDataList;
import com.intel.console.server.dataAccess.ComponentPowerHandler;
import com.intel.console.server.dataAccess.DataAccess;
import com.intel.console.server.dataAccess.DataAccessUtil;
import com.intel.console.server.dataAccess.ExportMeasurementData;
import com.intel.console.server.dataAccess.ExportRackCapacityData;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.dcModeling.LayoutSnapshotManager;
import com.intel.console.server.dcModeling.WeightUtil;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.JobContext;
import com.intel.console.server.infrastructure.ActionLogger;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.datamanagement.CriteriaObjHandler;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.inventory.InventoryManager;
import com.intel.console.server.login.UserMgmtHandler;
import com.intel.console.server.sustainability.RenewableEnergyHelper;
import com.intel.console.server.sustainability.SustainabilityHandler;
import com.intel.console.server.sustainability.compare.EntityComparison;
import com.intel.console.server.sustainability.compare.ExportEntityComparisonData;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.helpers.TemperatureHealthSensorData;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class DataAccessServlet
 */
@SuppressWarnings("serial")
public class DataAccessServlet extends BaseServlet {

	/**
	 * Maps an operation name to the BaseBean subclass that its handler later casts
	 * jobRequest.getRequestObj() to, so each entry must match the cast in that handler or the cast
	 * throws ClassCastException. Operations not listed get null, among them getAllRackInfo,
	 * getSpaceCapacity, getPowerCapacity, getHotspotsv2, getPowerCharDistribution,
	 * resetServerPowerCharacteristic, getSelectedEntitySortedByTime and
	 * exportEnergyComparisonData. Their handlers read no request bean, at most the criteria
	 * object. Both compareTo(...) == 0 and equals give the same match for a non-null op, and both
	 * throw on a null op.
	 */
	@Override
	protected Class<? extends BaseBean> getRequestObjClass(String op) {
		if (op.compareTo("getMetrics") == 0) {
			return GetMetricsRequestData.class;
		}else if (op.compareTo("getMaxInletTemp") == 0) {
			return GetQueryDataRequestData.class;
		}else if (op.compareTo("getLatestEntityData") == 0) {
			return GetLatestEntityDataRequest.class;
		}else if (op.compareTo("getTrendingData") == 0) {
			return GetTrendingDataRequestData.class;
		}else if (op.compareTo("getMultiTrendingData") == 0) {
			return GetMultiTrendingDataRequestData.class;
		}else if (op.compareTo("getTrendingMetricsData") == 0) {
			return GetTrendingMetricsRequestData.class;
		}else if (op.compareTo("getRackInfoList") == 0) {
			return GetRackListReq.class;
		}else if (op.compareTo("getSensorData") == 0) {
			// Every op mapped to IdRequest reads a single integer id through getId(); what that id
			// means (entity, rack, room, power type) depends on the handler.
			return IdRequest.class;
		}else if (op.equals("exportData")) {
			// exportData and exportDataDo both declare ExportDataReq, because the download URL
			// built by exportData carries the same JSON string as its requestData parameter.
			return ExportDataReq.class;
		}else if (op.equals("getHotspots")) {
			return IdRequest.class;
		}else if (op.equals("exportRackCapData")) {
			return IdRequest.class;			
		}else if (op.equals("getTotalITEquipmentPower")) {
			return IdRequest.class;			
		}else if (op.equals("getDataSummary")) {
			return IdRequest.class;			
		}else if (op.equals("getServerPowerDistribution")) {
			return GetServerPowerDistributionRequest.class;			
		}else if (op.equals("getRoomRackData")) {
			return GetRoomRackDataRequestData.class;			
		}else if (op.equals("getRoomRacks")) {
			return IdRequest.class;			
		}else if (op.equals("getExcludedRoomRacks")) {
			return IdRequest.class;			
		}else if (op.equals("getRowRackData")) {
			// These three ops expect an int array whose first element is a snapshot id; the
			// following elements are a row id or rack ids.
			return IdArrayRequest.class;			
		}else if (op.equals("getRacksDeviceLocationData")) {
			return IdArrayRequest.class;			
		}else if (op.equals("getRacksDeviceMeasurementData")) {
			return IdArrayRequest.class;			
		}else if (op.equals("checkExcludedRoomRacks")) {
			return IdRequest.class;			
		}else if (op.equals("getTemperatureRise")) {
			return IdRequest.class;			
		}else if (op.equals("getCurrentData")) {
			// getCurrentData needs both an id and a name, so it uses IdName rather than IdRequest.
			return IdName.class;			
		}else if (op.equals("exportServerPowerDistribution")) {
			// Export and download of the server power distribution share the request bean of
			// getServerPowerDistribution, because the download URL replays the export's JSON.
			return GetServerPowerDistributionRequest.class;			
		}else if (op.equals("downloadServerPowerDistribution")) {
			return GetServerPowerDistributionRequest.class;			
		}else if (op.equals("getComponentTempSensorData")) {
			return IdRequest.class;
		}else if (op.equals("getRealTimeSensorData")) {
			return IdRequest.class;			
		}else if (op.equals("addSelectedEntity")) {
			// Adding takes a list of comparison entries, while removing takes one entry, matching
			// the DatabaseAccess calls in addSelectedEntity and removeSelectedEntity.
			return CompareEntityDataList.class;			
		}else if (op.equals("removeSelectedEntity")) {
			return CompareEntityData.class;			
		}else if (op.equals("getSelectedEntityEnergy")) {
			return GetSelectedEntityEnergyRequest.class;			
		}else if (op.equals("getComponentPowerData")) {
			return IdRequest.class;			
		}else if (op.equals("getEntitySpaceCapacity")){
			return IdRequest.class;
		}else if (op.equals("getEntityPowerCapacity")){
			return IdRequest.class;
		}else if (op.equals("getEntityInventory")){
			return IdRequest.class;
		}else if (op.equals("getRtEntityInventory")){
			return IdRequest.class;
		}else if (op.equals("exportInventoryData")){
			return IdRequest.class;
		}else if (op.equals("getWeightCapacity")){
			return IdRequest.class;
		}else if(op.equals("exportDataDo")) {
			return ExportDataReq.class;
		}else if (op.equals("getSustainabilityOverviewData")){
			return IdRequest.class;
		}else if (op.equals("getAnnualCarbonEmissionStats")){
			return IdRequest.class;
		}else if (op.equals("getAnnualCarbonEmissionTrending")){
			return IdRequest.class;
		}else if (op.equals("getWhatifCalcParameters")) {
			return IdRequest.class;
		}else if (op.equals("getAnnualRenewableRatio")) {	
			return IdRequest.class;
		}else {
			return null;
		}
	}
	static {
		// initialize privilegedOps;
		privilegedOps.addAll(Arrays.asList(new String[] {
				"resetServerPowerCharacteristic"
		}));
	}
	private static final long serialVersionUID = 1L;

	/**
	 * Sends the operation named in the JobContext to its handler and returns that handler's result
	 * string: what writeJavaObjToResponse or errorResponse returns, or null for handlers that
	 * write a file body themselves. getEntityInventory and getRtEntityInventory share one handler
	 * and differ only in the isRealtime flag. An unmatched op falls through to null.
	 */
	@Override
	protected String doJob(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException, ConsoleException,
			ConsoleStubException {
		// The context is read here only for op; each handler calls getJobContext again to reach
		// the request bean, criteria and session.
		JobContext context = getJobContext(req);
		if (context.op.compareTo("getTotalITEquipmentPower") == 0) {
			return getTotalITEquipmentPower(req, resp);
		} else if (context.op.compareTo("getMaxInletTemp") == 0) {
			return getMaxInletTemp(req, resp);
		} else if (context.op.compareTo("getPowerCharDistribution") == 0) {
			return getPowerCharDistribution(req, resp);
		} else if (context.op.compareTo("resetServerPowerCharacteristic") == 0) {
			return resetServerPowerCharacteristic(req, resp);
		} else if (context.op.compareTo("getLatestEntityData") == 0) {
			return getLatestEntityData(req, resp);
		} else if (context.op.compareTo("getTrendingData") == 0) {
			return getTrendingData(req, resp);
		} else if (context.op.compareTo("getMultiTrendingData") == 0) {
			return getMultiTrendingData(req, resp);
		} else if (context.op.compareTo("getTrendingMetricsData") == 0) {
			return getTrendingMetricsData(req, resp);
		} else if (context.op.compareTo("getAllRackInfo") == 0) {
			return getAllRackInfo(req, resp);
		} else if (context.op.compareTo("getRackInfoList") == 0) {
			return getRackInfoList(req, resp);
		} else if (context.op.compareTo("getSensorData") == 0) {
			return getSensorData(req, resp);
		}else if (context.op.equals("exportData")) {
			return exportData(req, resp);
		}else if (context.op.equals("exportDataDo")) {
			return exportDataDo(req, resp);
		}else if (context.op.equals("getHotspots")) {
			return getHotspots(req, resp);
		}else if (context.op.equals("exportRackCapData")) {
			return exportRackCapData(req, resp);			
		}else if (context.op.equals("getDataSummary")) {
			return getDataSummary(req, resp);				
		}else if (context.op.equals("getServerPowerDistribution")) {
			return getServerPowerDistribution(req, resp);			
		}else if (context.op.equals("getRoomRackData")) {
			return getRoomRackData(req, resp);			
		}else if (context.op.equals("getRoomRacks")) {
			return getRoomRacks(req, resp);			
		}else if (context.op.equals("getExcludedRoomRacks")) {
			return getExcludedRoomRacks(req, resp);			
		}else if (context.op.equals("checkExcludedRoomRacks")) {
			return checkExcludedRoomRacks(req, resp);			
		}else if (context.op.equals("getRowRackData")) {
			return getRowRackData(req, resp);			
		}else if (context.op.equals("getRacksDeviceLocationData")) {
			return getRacksDeviceLocationData(req, resp);			
		}else if (context.op.equals("getRacksDeviceMeasurementData")) {
			return getRacksDeviceMeasurementData(req, resp);			
		}else if (context.op.equals("getTemperatureRise")) {
			return getTemperatureRise(req, resp);			
		}else if (context.op.equals("getCurrentData")) {
			return getCurrentData(req, resp);			
		}else if (context.op.equals("exportServerPowerDistribution")) {
			return exportServerPowerDistribution(req, resp);			
		}else if (context.op.equals("downloadServerPowerDistribution")) {
			return downloadServerPowerDistribution(req, resp);			
		}else if (context.op.equals("getComponentTempSensorData")) {
			return getComponentTempSensorData(req,resp);			
		} else if (context.op.equals("getRealTimeSensorData")) {
			return getRealTimeSensorData(req,resp);
		} else if (context.op.equals("getSelectedEntitySortedByTime")) {
			return getSelectedEntitySortedByTime(req,resp);
		} else if (context.op.equals("addSelectedEntity")) {
			return addSelectedEntity(req, resp);
		} else if (context.op.equals("removeSelectedEntity")) {
			return removeSelectedEntity(req, resp);
		} else if (context.op.equals("getSelectedEntityEnergy")) {
			return getSelectedEntityEnergy(req, resp);
		} else if (context.op.equals("exportEnergyComparisonData")) {
			return exportEnergyComparisonData(req, resp);			
		} else if (context.op.equals("getComponentPowerData")) {
			return getComponentPowerData(req, resp);			
		} else if (context.op.compareTo("getSpaceCapacity") == 0){
			return getSpaceCapacity(req,resp);
		} else if (context.op.compareTo("getPowerCapacity") == 0){
			return getPowerCapacity(req,resp);
		} else if (context.op.compareTo("getWeightCapacity") == 0) {
			return getWeightCapacity(req,resp);
		} else if (context.op.equals("getHotspotsv2")) {
			return getHotspotsv2(req, resp);			
		} else if (context.op.equals("getEntitySpaceCapacity")){
			return getEntitySpaceCapacity(req, resp);
		} else if (context.op.equals("getEntityPowerCapacity")){
			return getEntityPowerCapacity(req, resp);
		}else if (context.op.equals("getEntityInventory")){
			// false asks InventoryManager for stored inventory; the getRtEntityInventory branch
			// below passes true for the real-time variant.
			return getEntityInventory(req, resp, false);
		}else if (context.op.equals("getRtEntityInventory")){
			return getEntityInventory(req, resp, true);
		}else if (context.op.equals("exportInventoryData")){
			return exportInventoryData(req, resp);
		}else if (context.op.equals("getSustainabilityOverviewData")){
			return getSustainabilityOverviewData(req, resp);
		}else if (context.op.equals("getAnnualCarbonEmissionStats")){
			return getAnnualCarbonEmissionStats(req, resp);
		}else if (context.op.equals("getAnnualCarbonEmissionTrending")){
			return getAnnualCarbonEmissionTrending(req, resp);
		}else if (context.op.equals("getWhatifCalcParameters")){
			return getWhatifCalcParameters(req, resp);
		}else if (context.op.equals("getAnnualRenewableRatio")){
			return getAnnualRenewableRatio(req, resp);
		}else {
			return null;
		}
	}

	/**
	 * Passes the request id to SustainabilityHandler unchanged. Unlike the carbon and renewable
	 * handlers, a zero or negative id is not swapped for the dashboard entity.
	 */
	private String getWhatifCalcParameters(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleException {
		IdRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			// Error code -1 here, while many other handlers in this class report 0 or
			// ConsoleErrorCode.ERR_UNKNOWN for the same invalid-request case.
			return errorResponse(resp, context, -1, "request data is empty or in invalid format");
		}
		JobResponse response = new JobResponse();
		response.setResponseObj(SustainabilityHandler.getWhatifCalcParameters(reqData.getId()));
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Resolves the target entity in up to three steps. A positive request id is used as is;
	 * otherwise the user's dashboard entity from DatabaseAccess (keyed by context.userId) is used;
	 * if that is still not positive, -4 is used. For example, id 12 gives 12, and id 0 with a
	 * dashboard setting of -1 gives -4.
	 */
	private String getAnnualCarbonEmissionStats(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleException {
		IdRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, -1, "request data is empty or in invalid format");
		}
		int entityId = 0;
		if(reqData.getId()>0){
			entityId = reqData.getId();
		}else{
			entityId =
		            DatabaseAccess.getInstance().getDashboardEntityConfiguration(
		                    context.userId);
		}
		// -4 is the id that getSelectedEntitySortedByTime labels with the
		// "Dashboard_All_Datacenters" message, so an unresolved entity falls back to that
		// aggregate.
		if (entityId <= 0) {
  	      	entityId = -4;
        }
		JobResponse response = new JobResponse();
		response.setResponseObj(SustainabilityHandler.getAnnualCarbonEmissionStats(entityId));
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Uses the same positive-id, dashboard, then -4 resolution as getAnnualCarbonEmissionStats
	 * before asking SustainabilityHandler for the trend.
	 */
	private String getAnnualCarbonEmissionTrending(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleException {
		IdRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, -1, "request data is empty or in invalid format");
		}
		int entityId = 0;
		if(reqData.getId()>0){
			entityId = reqData.getId();
		}else{
			entityId =
		            DatabaseAccess.getInstance().getDashboardEntityConfiguration(
		                    context.userId);
		}
		if (entityId <= 0) {
  	      	entityId = -4;
        }
		JobResponse response = new JobResponse();
		response.setResponseObj(SustainabilityHandler.getAnnualCarbonEmissionTrending(entityId));
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * The request id goes straight to SustainabilityHandler, including 0 or negative values, with
	 * no dashboard fallback.
	 */
	private String getSustainabilityOverviewData(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleException {
		IdRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, -1, "request data is empty or in invalid format");
		}
		JobResponse response = new JobResponse();
		response.setResponseObj(SustainabilityHandler.getSustainabilityOverviewData(reqData.getId()));
		return writeJavaObjToResponse(resp, response);
	}
	
	/**
	 * Resolves the entity like the carbon-emission handlers (positive id, else dashboard entity,
	 * else -4), then builds a fresh RenewableEnergyHelper for each request to compute the annual
	 * ratio.
	 */
	private String getAnnualRenewableRatio(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleException {
		IdRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, -1, "request data is empty or in invalid format");
		}
		int entityId = 0;
		if(reqData.getId()>0){
			entityId = reqData.getId();
		}else{
			entityId =
		            DatabaseAccess.getInstance().getDashboardEntityConfiguration(
		                    context.userId);
		}
		if (entityId <= 0) {
  	      	entityId = -4;
        }
		JobResponse response = new JobResponse();
		RenewableEnergyHelper helper = new RenewableEnergyHelper();
		response.setResponseObj(helper.getAnnualRenewableRatio(entityId));
		return writeJavaObjToResponse(resp, response);		
	}

	/**
	 * Streams the inventory of the requested entity as an XML attachment written by
	 * InventoryManager. Returns null on every path, so the response body is only what reaches the
	 * writer.
	 */
	private String exportInventoryData(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleException {
		IdRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, -1, "request data is empty or in invalid format");
		}
		PrintWriter writer = null;
		// Content type and disposition are set before getWriter, because the servlet API ignores a
		// charset set after the writer has been obtained.
		resp.setContentType("text/xml; charset=UTF-8");
		resp.setHeader("Content-Disposition", "attachment; filename=InventoryData.xml");
		try {
			writer = resp.getWriter();
		} catch (Exception e) {
			// If no writer can be obtained, the handler gives up silently and the client gets only
			// the headers set above.
			return null;
		}
		try {
			InventoryManager.exportInventory(reqData.getId(), writer);
		} catch(Exception e) {
			// On failure the message is appended after whatever XML was already written, so the
			// downloaded file ends in plain text; the full exception goes to AppLogger.
			writer.println("Export inventory data failed with exception, please check log for more information.");
			AppLogger.error("Export inventory data failed",e);
			return null;
		} finally {
			// The writer is closed in finally, so the body is ended on both the success and the
			// failure path.
			writer.close();
		}
		return null;
	}

	/**
	 * Takes the entity from the current user's dashboard setting, found through
	 * UserMgmtHandler.getCurrentUserId(req) rather than context.userId. The stored value is passed
	 * on whatever it is, including -1.
	 */
	private String getPowerCapacity(HttpServletRequest req, HttpServletResponse resp) throws ConsoleStubException {
		int userId = UserMgmtHandler.getCurrentUserId(req);
		int entityId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);
		JobResponse response = new JobResponse();
		response.setResponseObj(DataAccess.getPowerCapacityForDashboard(entityId));
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Resolves the entity for weight statistics: no request bean leaves -1; an id of 0 is replaced
	 * by the dashboard entity; a resulting -1 in either case becomes 0; any other id is kept. For
	 * example, no request gives 0, id 0 with dashboard -1 gives 0, and id 7 gives 7. The
	 * statistics are always requested with EntityType.DATACENTER, whatever the id.
	 */
	private String getWeightCapacity(HttpServletRequest req, HttpServletResponse resp) throws UnsupportedEncodingException, ConsoleException {
		int entityId = -1;
		IdRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}
		if (reqData != null) {
			entityId = reqData.getId();
		}
		if(entityId == 0){
			int userId = UserMgmtHandler.getCurrentUserId(req);
			entityId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);
			if(entityId == -1){
		   	   	 entityId = 0;	
		   	}
		}else if(entityId == -1){
			 entityId = 0;	
		}
		JobResponse response = new JobResponse();
		response.setResponseObj(WeightUtil.getStatistics(entityId, EntityType.DATACENTER));
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Same capacity computation as getPowerCapacity, but the entity comes from the request, or is
	 * -1 when no request bean is present, with no dashboard lookup.
	 */
	private String getEntityPowerCapacity(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
		int entityId = -1;
		IdRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}
		if (reqData != null) {
			entityId = reqData.getId();
		}
		JobResponse response = new JobResponse();
		response.setResponseObj(DataAccess.getPowerCapacityForDashboard(entityId));
		return writeJavaObjToResponse(resp, response);
	}
	
	/**
	 * Space capacity for the caller's dashboard entity; the stored id is passed on without
	 * validation.
	 */
	private String getSpaceCapacity(HttpServletRequest req, HttpServletResponse resp) throws ConsoleStubException {
		int userId = UserMgmtHandler.getCurrentUserId(req);
		int entityId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);
		JobResponse response = new JobResponse();
		response.setResponseObj(DataAccess.getSpaceCapacity(entityId));
		return writeJavaObjToResponse(resp, response);
	}
		
	/**
	 * Space capacity for the requested id, or -1 when the request bean is absent; no dashboard
	 * fallback and no error response.
	 */
	private String getEntitySpaceCapacity(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
		int entityId = -1;
		IdRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}
		if (reqData != null) {
			entityId = reqData.getId();
		}
		JobResponse response = new JobResponse();
		response.setResponseObj(DataAccess.getSpaceCapacity(entityId));
		return writeJavaObjToResponse(resp, response);
	}
	
	/**
	 * Returns live sensor readings for the id; an absent request yields error code 0.
	 */
	private String getRealTimeSensorData(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
		IdRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
		
		JobResponse response = new JobResponse();
		response.setResponseObj(DataAccess.getRealTimeSensorData(reqData.getId()));
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * The whole request bean is handed to DataAccess, so any filter fields it carries are
	 * interpreted there rather than here.
	 */
	private String getServerPowerDistribution(HttpServletRequest req,
			HttpServletResponse resp) throws ConsoleException, IOException {
		GetServerPowerDistributionRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (GetServerPowerDistributionRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
		
		JobResponse response = new JobResponse();
		response.setResponseObj(DataAccess.getServerPowerDistribution(reqData));
		return writeJavaObjToResponse(resp, response);
	}
	/**
	 * Resolves the entity: an id of 0 means the dashboard entity, a positive id is used directly,
	 * and a negative id leaves -1. A positive result is then probed with DcmStub. If the SDK
	 * reports ERR_SDK_INVALID_ID, the entity is treated as gone: the id becomes -1 and the user's
	 * dashboard setting is reset to -1. This probe also runs for explicitly requested ids, so an
	 * invalid explicit id resets the dashboard setting too.
	 */
	private String getTotalITEquipmentPower(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleException, ConsoleStubException {
		
		IdRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
		int entityId = -1;
		int requestId = reqData.getId();
		int userId = UserMgmtHandler.getCurrentUserId(req);
		if(0 == requestId){
			entityId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);
		}else if(requestId > 0){
			entityId = requestId;
		}
		try {
			if(entityId > 0){
				// The returned properties are discarded; the call is made only for the exception
				// it throws on an unknown id.
				DcmStub.getEntityProperties(entityId);
			}
		} catch (ConsoleStubException e) {
			//handle deleted entity here
			if (e.getErrorCode() == ConsoleErrorCode.ERR_SDK_INVALID_ID) {
				entityId = -1;
				DatabaseAccess.getInstance().setDashboardEntityConfiguration(userId, -1);
			}
		}

		
		JobResponse response = new JobResponse();
		response.setResponseObj(DataAccess.getTotalITEquipmentPower(entityId));
		return writeJavaObjToResponse(resp, response);
	}
	/**
	 * Same entity resolution and deleted-entity probe as getTotalITEquipmentPower, using
	 * GetQueryDataRequestData.getEntityId() as the requested id.
	 */
	private String getMaxInletTemp(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleException, ConsoleStubException {
		GetQueryDataRequestData reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (GetQueryDataRequestData) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
		int entityId = -1;
		int requestId = reqData.getEntityId();
		int userId = UserMgmtHandler.getCurrentUserId(req);
		if(0 == requestId){
			entityId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);
		}else if(requestId > 0){
			entityId = requestId;
		}
		try {
			if(entityId > 0){
				DcmStub.getEntityProperties(entityId);
			}
		} catch (ConsoleStubException e) {
			//handle deleted entity here
			if (e.getErrorCode() == ConsoleErrorCode.ERR_SDK_INVALID_ID) {
				entityId = -1;
				DatabaseAccess.getInstance().setDashboardEntityConfiguration(userId, -1);
			}
		}

		JobResponse response = new JobResponse();
		response.setResponseObj(DataAccess.getMaxInletTemp(entityId));
		return writeJavaObjToResponse(resp, response);
	}
	/**
	 * Takes no input; returns the current server power characteristic distribution.
	 */
	private String getPowerCharDistribution(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleException, ConsoleStubException {
		JobResponse response = new JobResponse();
		response.setResponseObj(DataAccess.getPowerCharDistribution());
		return writeJavaObjToResponse(resp, response);
	}
	
	/**
	 * Registered as a privileged operation in the static block. The reset runs before the
	 * distribution is read, so the response already reflects the reset state. An action-log line
	 * records the user name.
	 */
	private String resetServerPowerCharacteristic(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleException, ConsoleStubException {
		JobContext context = getJobContext(req);
		JobResponse response = new JobResponse();
		DataAccess.resetServerPowerCharacteristic();
		ActionLogger.info("username=" + context.user + "," + "action=" + "resetServerPowerCharacteristic");
		response.setResponseObj(DataAccess.getPowerCharDistribution());
		return writeJavaObjToResponse(resp, response);
	}
	/**
	 * Latest readings for the entity id in the request, passed through without dashboard
	 * resolution.
	 */
	private String getLatestEntityData(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleException, ConsoleStubException {
		GetLatestEntityDataRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (GetLatestEntityDataRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
		JobResponse response = new JobResponse();
		response.setResponseObj(DataAccess.getLatestEntityData(reqData.getEntityId()));
		return writeJavaObjToResponse(resp, response);
	}
	/**
	 * isRealtime comes from doJob (true only for getRtEntityInventory). The second argument to
	 * InventoryManager is always null here.
	 */
	private String getEntityInventory(HttpServletRequest req,
			HttpServletResponse resp, boolean isRealtime) throws IOException, ConsoleException, ConsoleStubException {
		IdRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
		JobResponse response = new JobResponse();
		response.setResponseObj(InventoryManager.getEntityInventory(reqData.getId(),null, isRealtime));
		
		return writeJavaObjToResponse(resp, response);
	}
	
	/**
	 * Resolves the entity like getTotalITEquipmentPower (0 means the dashboard entity, positive is
	 * used directly, negative becomes -1). Here the deleted-entity probe runs only when the id
	 * came from the dashboard (requestId == 0), so explicit ids are never checked. Example:
	 * request id 0, dashboard entity 42, SDK reports 42 invalid, so the query runs with -1 and the
	 * dashboard setting is cleared.
	 */
	private String getTrendingData(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException, ConsoleStubException {
		GetTrendingDataRequestData reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (GetTrendingDataRequestData) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
		int entityId = -1;
		int requestId = reqData.getEntityId();
		int userId = UserMgmtHandler.getCurrentUserId(req);
		if(0 == requestId){
			entityId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);
		}else if(requestId > 0){
			entityId = requestId;
		}
		try {
			if(requestId == 0 && entityId > 0){
				DcmStub.getEntityProperties(entityId);
			}
		} catch (ConsoleStubException e) {
			//handle deleted entity here
			if (e.getErrorCode() == ConsoleErrorCode.ERR_SDK_INVALID_ID) {
				entityId = -1;
				DatabaseAccess.getInstance().setDashboardEntityConfiguration(userId, -1);
			}
		}
		// The resolved id is written back into the bean, because DataAccess.getTrendingData reads
		// the entity from the bean and not from a separate argument.
		reqData.setEntityId(entityId);
		JobResponse response = new JobResponse();
		response.setResponseObj(DataAccess.getTrendingData(reqData));
		return writeJavaObjToResponse(resp, response);
	}
	
	/**
	 * Runs getTrendingData once for each element and returns the results in the same order, with
	 * index tracking the position. Each element is used exactly as sent, with no dashboard
	 * resolution or deleted-entity probe. An empty array yields an empty result array.
	 */
	private String getMultiTrendingData(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException, ConsoleStubException {
		GetMultiTrendingDataRequestData reqDatas = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqDatas = (GetMultiTrendingDataRequestData) context.jobRequest.getRequestObj();
		}
		if (reqDatas == null ||reqDatas.getDatas()==null) {
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
		int index = 0;
		GetTrendingDataResponseData[] ret = new GetTrendingDataResponseData[reqDatas.getDatas().length];
		for (GetTrendingDataRequestData reqData:reqDatas.getDatas())
		{
			ret[index++]=DataAccess.getTrendingData(reqData);
		}

		JobResponse response = new JobResponse();
		response.setResponseObj(ret);
		return writeJavaObjToResponse(resp, response);
	}
	
	/**
	 * Passes the metrics request unchanged to DataAccess.
	 */
	private String getTrendingMetricsData(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException, ConsoleStubException {
		GetTrendingMetricsRequestData reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (GetTrendingMetricsRequestData) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
		JobResponse response = new JobResponse();
		response.setResponseObj(DataAccess.getTrendingMetricsData(reqData));
		return writeJavaObjToResponse(resp, response);
	}
	
	/**
	 * Rack information for the caller's dashboard entity, with no request bean.
	 */
	private String getAllRackInfo(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException, ConsoleStubException {
		int userId = UserMgmtHandler.getCurrentUserId(req);
		int entityId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);
		JobResponse response = new JobResponse();
		response.setResponseObj(DataAccess.getAllRackInfo(entityId));
		return writeJavaObjToResponse(resp, response);
	}

	/**
	 * Returns rack-level group data built from the request's init flag and power type. When
	 * criteria are sent, checkCriteriaObj first validates them against GroupData and any non-null
	 * result is written back as the error. Otherwise handleCriteriaObj applies them to the full
	 * list. Without criteria the full list is returned. The same check-then-apply pattern recurs
	 * in the hotspot, excluded-rack, energy and export handlers.
	 */
	private String getRackInfoList(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException, ConsoleStubException {
		GetRackListReq reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (GetRackListReq) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
		CriteriaDescriptor crDes = null;
		if(context.jobRequest != null){
			crDes = context.jobRequest.getCriteriaObj();
		}
		JobBaseResponse res;
		if(crDes != null){
			res = CriteriaObjHandler.checkCriteriaObj(GroupData.class, crDes);
			if(res != null){
				return writeJavaObjToResponse(resp, res);
			}
			res = CriteriaObjHandler.handleCriteriaObj
					(GroupData.class, DataAccess.getGroupInfoList(reqData.isInit(), reqData.getPowerType(), EntityType.RACK), crDes);
		}else{
			JobResponse response = new JobResponse();
			response.setResponseObj(DataAccess.getGroupInfoList(reqData.isInit(), reqData.getPowerType(), EntityType.RACK));
			res = response;
		}
		return writeJavaObjToResponse(resp, res);
	}
	/**
	 * Sensor data for the id in the request, with no criteria support.
	 */
	private String getSensorData(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException, ConsoleStubException {
		IdRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
		JobResponse response = new JobResponse();
		
		response.setResponseObj(DataAccess.getSensorData(reqData.getId()));
		return writeJavaObjToResponse(resp, response);
	}
	
	/**
	 * First step of the measurement export. It validates the request: at least one entity id, both
	 * times present, and a start that is not after the end (equal times pass). It then returns a
	 * URL instead of data. The URL is the request URL with "Do" appended, so a URL ending in
	 * exportData becomes one ending in exportDataDo, followed by the original JSON under
	 * requestData.
	 */
	private String exportData(HttpServletRequest req, HttpServletResponse resp) throws IOException,
				ConsoleException {
		ExportDataReq reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (ExportDataReq) context.jobRequest.getRequestObj();
		}
		if (reqData == null || reqData.getEntityIds() == null || reqData.getEntityIds().length == 0
				|| reqData.getStartTime() == null || reqData.getEndTime() == null || reqData.getStartTime().after(reqData.getEndTime())) {
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
		String url = req.getRequestURL().toString() + "Do";
		// The original JSON is read from the "JSONRequestString" request attribute and URL-encoded
		// as UTF-8, so it survives as a single query value. getRequestURL excludes any existing
		// query string, so appending "?" is valid.
		String requestData = URLEncoder.encode((String)req.getAttribute("JSONRequestString"), "utf-8");
		url +="?requestData=" + requestData;
		JobResponse response = new JobResponse();
		response.setResponseObj(url);		
		return writeJavaObjToResponse(resp, response);
	}
	
	/**
	 * Second step of the measurement export: streams CSV for the entity ids and time range in the
	 * request. Only a null request is rejected here, since the field checks happen in exportData.
	 * Returns null on every path.
	 */
	private String exportDataDo(HttpServletRequest req, HttpServletResponse resp) throws IOException,
	ConsoleException {
		ExportDataReq reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (ExportDataReq) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
		
		PrintWriter writer = null;
		resp.setContentType("text/csv; charset=UTF-8");
		
		try {
			writer = resp.getWriter();
			// The U+FEFF byte order mark goes first, so programs opening the CSV recognise it as
			// UTF-8.
			writer.print('\ufeff');
        } catch (Exception e) {
        	return null;
        }
        try {
        	ExportMeasurementData worker = new ExportMeasurementData(writer,reqData.getEntityIds(), reqData.getStartTime(), reqData.getEndTime());
        	// The disposition header is set after the worker exists, because the worker builds the
        	// file name, and before export() writes rows, while the response is still uncommitted.
        	// The name is URL-encoded for the header.
        	resp.setHeader("Content-Disposition", "attachment; filename=" + URLEncoder.encode(worker.buildExportFileName(), "UTF-8"));
            worker.export();
        } catch(Exception e) {
            // The failure text is appended to the partly written CSV and the exception is
            // discarded.
            writer.println("Export measurement data failed with exception, please check log for more information.");
            return null;
        } finally {
            writer.close();
        }
        return null;
	}
	
	/**
	 * Exports rack capacity data as CSV. The request id is passed as the power-type argument of
	 * getGroupInfoList, with init forced to true. Invalid criteria are reported as a JSON error
	 * before any CSV header is set. When no criteria are sent, an empty CriteriaDescriptor is
	 * used, so handleCriteriaObj runs either way.
	 */
	private String exportRackCapData(HttpServletRequest req, HttpServletResponse resp) throws IOException,
				ConsoleException {
		Integer reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			IdRequest idRequest = (IdRequest) context.jobRequest.getRequestObj();
			reqData = idRequest.getId();
		}
		CriteriaDescriptor crDes = null;
		if(context.jobRequest != null){
			crDes = context.jobRequest.getCriteriaObj();
		}
		if(crDes != null){
			JobErrorResponse errRes = CriteriaObjHandler.checkCriteriaObj(GroupData.class, crDes);
			if(errRes != null){
				return writeJavaObjToResponse(resp, errRes);
			}
		}else{
			crDes = new CriteriaDescriptor();
		}
		PrintWriter writer = null;
		resp.setContentType("text/csv; charset=UTF-8");
		resp.setHeader("Content-Disposition", "attachment; filename=RackCapacityData.csv");
		
		try {
			writer = resp.getWriter();
			writer.print('\ufeff');
        } catch (Exception e) {
        	return null;
        }
        try {
        	JobBaseResponse res = CriteriaObjHandler.handleCriteriaObj
					(GroupData.class, DataAccess.getGroupInfoList(true, reqData.intValue(), EntityType.RACK), crDes);
			// If handleCriteriaObj returns something other than a JobResponse, nothing is written
			// beyond the byte order mark.
			if(res instanceof JobResponse) {
	        	// The filtered result is only known as Object[], so each element is cast and
	        	// copied into a GroupData[] for the weight conversion and the worker.
	        	Object[] datas = (Object[]) ((JobResponse) res).getResponseObj();
	        	GroupData[] groupDatas = new GroupData[datas.length];
	        	for (int i=0;i< datas.length; i++) {
	        		groupDatas[i] = (GroupData) datas[i];
	        	}
	        	// Converts the groups' weight figures in place and returns the unit label, which
	        	// the CSV writer prints alongside the values.
	        	String weightUnit = DataAccessUtil.convertGroupWeightData(groupDatas);
	        	ExportRackCapacityData worker = new ExportRackCapacityData(writer, groupDatas, weightUnit);
	            worker.export();
	        } 
        } catch(Exception e) {
            writer.println("Export rack capacity data failed with exception, please check log for more information.");
            return null;
        } finally {
            writer.close();
        }
        return null;
	}
		
	/**
	 * Hotspot server data for the requested entity id, optionally filtered through ServerPtData
	 * criteria.
	 */
	private String getHotspots(HttpServletRequest req, HttpServletResponse resp) throws IOException,
	ConsoleException, ConsoleStubException {
		IdRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
		int entityId = reqData.getId();
		CriteriaDescriptor crDes = null;
		if(context.jobRequest != null){
			crDes = context.jobRequest.getCriteriaObj();
		}
		JobBaseResponse res;
		if(crDes != null){
			res = CriteriaObjHandler.checkCriteriaObj(ServerPtData.class, crDes);
			if(res != null){
				return writeJavaObjToResponse(resp, res);
			}
			res = CriteriaObjHandler.handleCriteriaObj(ServerPtData.class, DataAccess.getHotspots(entityId), crDes);
		}else{
			JobResponse response = new JobResponse();
			response.setResponseObj(DataAccess.getHotspots(entityId));
			res = response;
		}
		return writeJavaObjToResponse(resp, res);
	}
	
	/**
	 * Same as getHotspots, but the entity is always the caller's dashboard entity, and any request
	 * bean is ignored.
	 */
	private String getHotspotsv2(HttpServletRequest req, HttpServletResponse resp) throws IOException,
	ConsoleException, ConsoleStubException {
		JobContext context = getJobContext(req);
		int userId = UserMgmtHandler.getCurrentUserId(req);
		int entityId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);
		CriteriaDescriptor crDes = null;
		if(context.jobRequest != null){
			crDes = context.jobRequest.getCriteriaObj();
		}
		JobBaseResponse res;
		if(crDes != null){
			res = CriteriaObjHandler.checkCriteriaObj(ServerPtData.class, crDes);
			if(res != null){
				return writeJavaObjToResponse(resp, res);
			}
			res = CriteriaObjHandler.handleCriteriaObj(ServerPtData.class, DataAccess.getHotspots(entityId), crDes);
		}else{
			JobResponse response = new JobResponse();
			response.setResponseObj(DataAccess.getHotspots(entityId));
			res = response;
		}
		return writeJavaObjToResponse(resp, res);
	}
	
	/**
	 * Reads two per-user settings, the "Summary_Gadget_Time_Window" configuration string and the
	 * dashboard entity, and passes both to DataAccess, which builds the summary.
	 */
	private String getDataSummary(HttpServletRequest req, HttpServletResponse resp) throws IOException,
	ConsoleException, ConsoleStubException {
		int userId = UserMgmtHandler.getCurrentUserId(req);
		String conf = DatabaseAccess.getInstance().getConfiguration(userId, "Summary_Gadget_Time_Window");
		int entityId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);
		JobResponse response = new JobResponse();
		response.setResponseObj(DataAccess.getDataSummary(conf, entityId));
		return writeJavaObjToResponse(resp, response);		
	}
	
	/**
	 * Returns rack data for a room, keyed by dataName. Snapshot 0 reads the live layout from
	 * DataAccess; any other snapshot id reads the stored layout from LayoutSnapshotManager, and
	 * the analysis mode is ignored. In live mode with analysisMode 2, the racks are overlaid with
	 * the last server placement result from the session.
	 */
	private String getRoomRackData(HttpServletRequest req, HttpServletResponse resp) throws IOException,
	ConsoleException, ConsoleStubException {
		GetRoomRackDataRequestData reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (GetRoomRackDataRequestData) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
		JobResponse response = new JobResponse();
		RackData[] rackDatas = null;
		int snapshotId = reqData.getSnapshotId();
		String dataName = reqData.getDataName();
		int roomId = reqData.getRoomId();
		// snapshot id 0 means the actual layout
		if(reqData.getSnapshotId() == 0)
		{
			rackDatas = DataAccess.getRoomRackData(roomId, dataName);
			if(reqData.getAnalysisMode() == 2)
			{
				// The placement result comes from the "com.intel.dcm.server_placement" session
				// attribute, which this class reads but never sets. Without it, or without its
				// placement list, the request fails instead of returning unadjusted data.
				ServerPlacementResp result = (ServerPlacementResp)context.session.getAttribute("com.intel.dcm.server_placement");
				if (result == null) {
					return errorResponse(resp, context, 0, "request data is empty or in invalid format");
				}

				LinkedList<ServerPlacement> lastRes = result.getPlacements();
				if (lastRes == null) {
					return errorResponse(resp, context, 0, "request data is empty or in invalid format");
				}
				// For each placement, a linear search finds the rack with the same id; break stops
				// after the first match, so cost is at most placements times racks.
				for(ServerPlacement sp: lastRes){
					for(RackData rackData:rackDatas){					
						if(sp.getRackId()==rackData.getId()){
							// Casting to int truncates the placement capacities, so 12.7 becomes
							// 12.
							rackData.setCapacity((int)sp.getSpaceCapacity());
							rackData.setPowerCapacity((int)sp.getPowerCapacity());
							rackData.setWeightCapacity((int)sp.getWeightCapacity());
							// Only the percentage matching dataName is overwritten, compared
							// case-insensitively, so "weight_capacity" matches. The space
							// percentage on the next lines is set for every matched rack.
							if(dataName.equalsIgnoreCase("POWER_CAPACITY")){
								rackData.setPowerCapPercentage(sp.getPowerCapacityUtil());
							}else if(dataName.equalsIgnoreCase("PEAK_POWER_CAPACITY")){
								rackData.setPowerPeakPercentage(sp.getPowerCapacityUtil());
							}else if(dataName.equalsIgnoreCase("DERATED_POWER_CAPACITY")){
								rackData.setPowerDeratedPercentage(sp.getPowerCapacityUtil());
							}else if(dataName.equalsIgnoreCase("WEIGHT_CAPACITY")){
								rackData.setWeightCapPercentage(sp.getWeightCapacityUtil());
							}
							rackData.setSpaceCapPercentage(sp.getSpaceCapacityUtil());
							break;
						}
					}
				}
			}
		}
		else
		{
			rackDatas = LayoutSnapshotManager.getInstance().getRoomRackData(snapshotId, roomId, dataName);
		}
		response.setResponseObj(rackDatas);
		return writeJavaObjToResponse(resp, response);
	}
	
	/**
	 * Racks in the room with the given id, returned without criteria handling.
	 */
	private String getRoomRacks(HttpServletRequest req, HttpServletResponse resp) throws IOException,
	ConsoleException, ConsoleStubException {
		IdRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
		JobResponse response = new JobResponse();
		response.setResponseObj(DataAccess.getRoomRacks(reqData.getId()));
		return writeJavaObjToResponse(resp, response);
	}
	
	/**
	 * Excluded racks for the given room, optionally validated and filtered through RoomRackInfo
	 * criteria.
	 */
	private String getExcludedRoomRacks(HttpServletRequest req, HttpServletResponse resp) throws IOException,
	ConsoleException, ConsoleStubException {
		IdRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, -1, "request data is empty or in invalid format");
		}
		
		CriteriaDescriptor crDes = null;
		if(context.jobRequest != null){
			crDes = context.jobRequest.getCriteriaObj();
		}
		JobBaseResponse res;
		if(crDes != null){
			res = CriteriaObjHandler.checkCriteriaObj(RoomRackInfo.class, crDes);
			if(res != null){
				return writeJavaObjToResponse(resp, res);
			}
			res = CriteriaObjHandler.handleCriteriaObj
					(RoomRackInfo.class, DataAccess.getExcludedRoomRacks(reqData.getId()), crDes);
		}else{
			JobResponse response = new JobResponse();
			response.setResponseObj(DataAccess.getExcludedRoomRacks(reqData.getId()));
			res = response;
		}
		return writeJavaObjToResponse(resp, res);
	}

	/**
	 * Returns DataAccess's check result for the room's excluded racks as the response object.
	 */
	private String checkExcludedRoomRacks(HttpServletRequest req, HttpServletResponse resp) throws IOException,
	ConsoleException, ConsoleStubException {
		IdRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, -1, "request data is empty or in invalid format");
		}
		
		JobResponse response = new JobResponse();
		response.setResponseObj(DataAccess.checkExcludedRoomRacks(reqData.getId()));
		return writeJavaObjToResponse(resp, response);		
	}
	
	/**
	 * Expects an array of the form [snapshotId, rowId]: fewer than two elements is an error, and
	 * extra elements are ignored. Snapshot 0 reads the live row; any other value reads that
	 * snapshot. For example, [0, 15] is live row 15, and [3, 15] is row 15 in snapshot 3.
	 */
	private String getRowRackData(HttpServletRequest req, HttpServletResponse resp) throws IOException,
	ConsoleException, ConsoleStubException {
		IdArrayRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdArrayRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null || reqData.getId() == null || reqData.getId().length < 2) {
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
		int snapshotId = reqData.getId()[0];
		int rowId = reqData.getId()[1];
		RackData[] rackDatas = null;
		JobResponse response = new JobResponse();
		if(snapshotId == 0)
		{
			rackDatas = DataAccess.getRowRackData(rowId);
		}
		else
		{
			rackDatas = LayoutSnapshotManager.getInstance().getRowRackData(snapshotId, rowId);
		}
		response.setResponseObj(rackDatas);
		return writeJavaObjToResponse(resp, response);
	}
	
	/**
	 * Expects [snapshotId, rackId, ...] with at least one rack id. The loop shifts the remaining
	 * elements down by one into rackIds, so [5, 101, 102] becomes snapshot 5 and racks {101, 102}.
	 * Snapshot 0 reads the live layout.
	 */
	private String getRacksDeviceLocationData(HttpServletRequest req, HttpServletResponse resp) throws IOException,
	ConsoleException, ConsoleStubException {
		IdArrayRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdArrayRequest) context.jobRequest.getRequestObj();
		}
		// Reads the array only when the bean exists, so the validity check below never
		// dereferences a null bean.
		int[] allIds = reqData != null ? reqData.getId() : null;
		if (reqData == null || allIds == null || allIds.length < 2) {
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
		
		JobResponse response = new JobResponse();
		GetVisualRackInfoResponse[] ret = null;
		
		// first id is the snapshot id, the rest are rack ids
		int snapshotId = allIds[0];
		int[] rackIds = new int[allIds.length-1];
		for(int i=0;i<rackIds.length;i++){
			rackIds[i]=allIds[i+1];
		}
		if(snapshotId == 0)
		{
			ret = DataAccess.getRacksDeviceLocationData(rackIds);
		}
		else
		{
			ret = LayoutSnapshotManager.getInstance().getRacksDeviceLocationData(snapshotId, rackIds);
		}
		response.setResponseObj(ret);
		return writeJavaObjToResponse(resp, response);
	}
	
	/**
	 * Same array layout and snapshot rule as getRacksDeviceLocationData, but it returns each
	 * rack's device measurement data.
	 */
	private String getRacksDeviceMeasurementData(HttpServletRequest req, HttpServletResponse resp) throws IOException,
	ConsoleException, ConsoleStubException{
		IdArrayRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdArrayRequest) context.jobRequest.getRequestObj();
		}
		int[] allIds = reqData != null ? reqData.getId() : null;
		if (reqData == null || allIds == null || allIds.length < 2) {
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
		
		JobResponse response = new JobResponse();
		RackDeviceMeasurementData[] ret = null;
		
		int snapshotId = allIds[0];
		int[] rackIds = new int[allIds.length-1];
		for(int i=0;i<rackIds.length;i++){
			rackIds[i]=allIds[i+1];
		}
		if(snapshotId == 0)
		{
			ret = DataAccess.getRacksDeviceMeasurementData(rackIds);
		}
		else
		{
			ret = LayoutSnapshotManager.getInstance().getRacksDeviceMeasurementData(snapshotId, rackIds);
		}
		
		response.setResponseObj(ret);
		return writeJavaObjToResponse(resp, response);		
	}
	
	/**
	 * Temperature rise for the id in the request, with no dashboard resolution.
	 */
	private String getTemperatureRise(HttpServletRequest req, HttpServletResponse resp) throws IOException,
	ConsoleException, ConsoleStubException{
		IdRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, -1, "request data is empty or in invalid format");
		}
		
		JobResponse response = new JobResponse();
		
		response.setResponseObj(DataAccess.getTemperatureRise(reqData.getId()));
		return writeJavaObjToResponse(resp, response);							
	}
	
	/**
	 * Passes both the id and the name from IdName to DataAccess.getCurrentData.
	 */
	private String getCurrentData(HttpServletRequest req, HttpServletResponse resp) throws IOException,
	ConsoleException, ConsoleStubException{
		IdName reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (IdName) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, -1, "request data is empty or in invalid format");
		}
		
		JobResponse response = new JobResponse();
		
		response.setResponseObj(DataAccess.getCurrentData(reqData.getId(), reqData.getName()));
		return writeJavaObjToResponse(resp, response);							
	}	
	
	/**
	 * First step of the power-distribution export: returns a download URL instead of data. Every
	 * occurrence of the op name in the request URL is replaced with
	 * downloadServerPowerDistribution, and the original JSON is appended as requestData. The
	 * pattern has no regex metacharacters, so replaceAll acts as a literal replace.
	 */
	private String exportServerPowerDistribution(HttpServletRequest req, HttpServletResponse resp) throws IOException,
	ConsoleException, ConsoleStubException {
		GetServerPowerDistributionRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (GetServerPowerDistributionRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context, -1, "request data is empty or in invalid format");
		}
		
		String url = req.getRequestURL().toString();
		url = url.replaceAll("exportServerPowerDistribution", "downloadServerPowerDistribution");
		String requestData = URLEncoder.encode((String)req.getAttribute("JSONRequestString"), "utf-8");
		url +="?requestData=" + requestData;
		JobResponse response = new JobResponse();
		response.setResponseObj(url);		
		return writeJavaObjToResponse(resp, response);	
	}
	
	/**
	 * Second step of the power-distribution export: streams CSV for the request bean. A missing
	 * request returns null with nothing written, not an error response. The file name is
	 * "ServerPower_" plus the server's local time formatted as yyyyMMdd-HHmmss, so names differ
	 * per second.
	 */
	private String downloadServerPowerDistribution(HttpServletRequest req, HttpServletResponse resp) throws UnsupportedEncodingException, ConsoleException {
		GetServerPowerDistributionRequest reqData = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			reqData = (GetServerPowerDistributionRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return null;
		}
		PrintWriter writer = null;

		Date now = new Date();
		SimpleDateFormat ff = new SimpleDateFormat("yyyyMMdd-HHmmss");
		String date = ff.format(now);
		String filename = String.format("ServerPower_%s.csv", date);
		resp.setContentType("text/csv; charset=UTF-8");
		resp.setHeader("Content-Disposition",
				"attachment; filename=" + filename);

		try {
			writer = resp.getWriter();
			// Byte order mark first, so the CSV is recognised as UTF-8.
			writer.print('\ufeff');
		} catch (Exception e) {
			return null;
		}
		try {
			DataAccess.exportServerPowerDistribution(writer, reqData);
		} catch (Exception e) {
			AppLogger.error("Exporting server power distribution failed with exception", e);
			writer.println("Exporting server power distribution failed with exception, please check log for more information.");
			return null;
		} finally {
			// The writer is flushed and closed in finally, so the partial output is sent on both
			// the success and the failure path.
			writer.flush();
			writer.close();
		}
		return null;
	}
	
	/**
	 * Fetches component temperature health data for the id from DcmStub and always runs it through
	 * handleCriteriaObj. When no criteria are sent, an empty descriptor is used. Criteria are
	 * validated before the stub call, so invalid criteria cost no SDK request.
	 */
	private String getComponentTempSensorData(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleException {
		JobContext context = getJobContext(req);
		JobBaseResponse response = null;
		IdRequest reqData = null;
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context,
					ConsoleErrorCode.ERR_UNKNOWN,
					"request data is empty or in invalid format");
		}
		CriteriaDescriptor crDes = null;
		if (context.jobRequest != null) {
			crDes = context.jobRequest.getCriteriaObj();
		}
		if (crDes != null) {
			JobErrorResponse errRes = CriteriaObjHandler.checkCriteriaObj(
					TemperatureHealthSensorData.class, crDes);
			if (errRes != null) {
				return writeJavaObjToResponse(resp, errRes);
			}
		}
		else{
			crDes = new CriteriaDescriptor();
		}
		TemperatureHealthSensorData[] sensorDatas = DcmStub.getServerComponentTemperatureHealthStatus(reqData.getId());
		response = CriteriaObjHandler.handleCriteriaObj(TemperatureHealthSensorData.class, sensorDatas, crDes);
		return writeJavaObjToResponse(resp, response);
	}
	
	/**
	 * Loads the user's comparison entries from DatabaseAccess in the order it returns them, and
	 * fills in each entry's display name. Id -4 gets the localized "Dashboard_All_Datacenters"
	 * message; other ids get their NAME property from DcmStub. An entry whose name lookup fails is
	 * logged and dropped, so the response lists only entries with names.
	 */
	private String getSelectedEntitySortedByTime(HttpServletRequest req,HttpServletResponse resp) throws IOException, ConsoleException, ConsoleStubException {
		int userId = UserMgmtHandler.getCurrentUserId(req);
		List<CompareEntityData> selectedEntityList = DatabaseAccess.getInstance().getSelectedEntitySortedByTime(userId);
		
		Iterator<CompareEntityData> it = selectedEntityList.iterator();
		
		while (it.hasNext()) {
			CompareEntityData entity = it.next();
			try {
				String entityName;
				// -4 stands for all data centers
				if (entity.getEntityId() == -4) {
					entityName = ConsoleResource.getMessage("Dashboard_All_Datacenters");
				} else {
	                entityName = DcmStub.getEntityProperty(entity.getEntityId(), EntityProperty.NAME);
				}
				entity.setEntityName(entityName);
			}catch(ConsoleStubException e) {
				AppLogger.warn("get name of entity with id:"+entity.getEntityId()+" met expcetion:"+e.getMessage(),e);
				// Removing through the iterator avoids ConcurrentModificationException during the
				// loop; it requires the returned list to support removal.
				it.remove();
			}
		}
		
		JobResponse response = new JobResponse();
		response.setResponseObj(selectedEntityList.toArray(new CompareEntityData[selectedEntityList.size()]));
		return writeJavaObjToResponse(resp, response);
	}	
	
	/**
	 * Stores the submitted comparison entries for the current user and acknowledges with an empty
	 * JobResponse.
	 */
	private String addSelectedEntity(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException, ConsoleStubException {
		JobContext context = getJobContext(req);
		CompareEntityDataList reqData = null;
		if (context.jobRequest != null) {
			reqData = (CompareEntityDataList) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context,ConsoleErrorCode.ERR_UNKNOWN,"request data is empty or in invalid format");
		}
		
		int userId = UserMgmtHandler.getCurrentUserId(req);
		DatabaseAccess.getInstance().addSelectedEntity(userId, reqData.getDatas());		
		return writeJavaObjToResponse(resp,new JobResponse());
	}
		
	/**
	 * Removes one comparison entry for the current user and acknowledges with an empty
	 * JobResponse.
	 */
	private String removeSelectedEntity(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException, ConsoleStubException {
		JobContext context = getJobContext(req);
		CompareEntityData reqData = null;
		if (context.jobRequest != null) {
			reqData = (CompareEntityData) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context,ConsoleErrorCode.ERR_UNKNOWN,"request data is empty or in invalid format");
		}
		
		int userId = UserMgmtHandler.getCurrentUserId(req);
		DatabaseAccess.getInstance().removeSelectedEntity(userId, reqData);		
		return writeJavaObjToResponse(resp,new JobResponse());
	}	
	
	/**
	 * Returns energy data for the user's selected entities, cached in the
	 * "com.intel.dcm.selected_energy" session attribute. exportEnergyComparisonData later exports
	 * that same attribute. The timeType only affects a recomputation: without the refresh flag, an
	 * existing cache is returned even if it was computed for another time type.
	 */
	private String getSelectedEntityEnergy(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException, ConsoleStubException {
		JobContext context = getJobContext(req);
		GetSelectedEntityEnergyRequest reqData = null;
		if (context.jobRequest != null) {
			reqData = (GetSelectedEntityEnergyRequest) context.jobRequest.getRequestObj();
		}

		CriteriaDescriptor crDes = null;
		if(context.jobRequest != null){
			crDes = context.jobRequest.getCriteriaObj();
		}
		
		int userId = UserMgmtHandler.getCurrentUserId(req);
		EntityEngeryData[] eneryDataList = (EntityEngeryData[])context.session.getAttribute("com.intel.dcm.selected_energy");
		
		// recompute when a refresh is requested or nothing is cached in the session
		if(reqData.getRefresh()||eneryDataList==null){
			eneryDataList = EntityComparison.getSelectedEntityEnergy(userId, reqData.getTimeType());
			// The recomputed array replaces the cache, so a following export writes exactly what
			// this call returned before criteria filtering.
			context.session.setAttribute("com.intel.dcm.selected_energy", eneryDataList);
		}
		
		JobBaseResponse res;
		if(crDes != null){
			res = CriteriaObjHandler.checkCriteriaObj(EntityEngeryData.class, crDes);
			if(res != null){
				return writeJavaObjToResponse(resp, res);
			}
			res = CriteriaObjHandler.handleCriteriaObj(EntityEngeryData.class, eneryDataList, crDes);
		}
		else
		{
			JobResponse response = new JobResponse();
			response.setResponseObj(eneryDataList);
			res = response;			
		}
		return writeJavaObjToResponse(resp, res);
	}

	/**
	 * Returns ComponentPowerHandler's power breakdown for the id in the request.
	 */
	private String getComponentPowerData(HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ConsoleException {
		JobContext context = getJobContext(req);
		IdRequest reqData = null;
		if (context.jobRequest != null) {
			reqData = (IdRequest) context.jobRequest.getRequestObj();
		}
		if (reqData == null) {
			return errorResponse(resp, context,
					ConsoleErrorCode.ERR_UNKNOWN,
					"request data is empty or in invalid format");
		}

		JobResponse response = new JobResponse();
		ComponentPowerData powerData = ComponentPowerHandler
				.getComponentPowerData(reqData.getId());

		response.setResponseObj(powerData);
		return writeJavaObjToResponse(resp, response);
	}	
	
	/**
	 * Exports the energy comparison data cached in the session by getSelectedEntityEnergy as CSV.
	 * It computes nothing itself, and with no cache it exports an empty array. Criteria, when
	 * present, are applied to the cached array before export. Returns null on every path.
	 */
	private String exportEnergyComparisonData(HttpServletRequest req, HttpServletResponse resp) throws IOException,
	ConsoleException {
		PrintWriter writer = null;
		CriteriaDescriptor crDes = null;
		JobContext context = getJobContext(req);
		if (context.jobRequest != null) {
			crDes = context.jobRequest.getCriteriaObj();
		}
		resp.setContentType("text/csv; charset=UTF-8");
		resp.setHeader("Content-Disposition", "attachment; filename=EnergyComparisonData.csv");
		
		try {
			writer = resp.getWriter();
			writer.print('\ufeff');
        } catch (Exception e) {
        	return null;
        }
        try {
        	EntityEngeryData[] eneryDataList = (EntityEngeryData[])context.session.getAttribute("com.intel.dcm.selected_energy");
        	if(eneryDataList == null){
        		eneryDataList = new EntityEngeryData[0];
        	}
        	if(crDes != null){
				JobBaseResponse res = CriteriaObjHandler.checkCriteriaObj(EntityEngeryData.class, crDes);
				if (res != null) {
					// Invalid criteria end the handler after headers and the byte order mark are
					// already written, so the client receives an attachment that holds only the
					// byte order mark.
					return null;
				}
				
    			res = CriteriaObjHandler.handleCriteriaObj(EntityEngeryData.class, eneryDataList, crDes);
    			// A successful handleCriteriaObj yields a JobResponse whose response object is the
    			// filtered array, which replaces the unfiltered one for export.
    			eneryDataList = (EntityEngeryData[]) ((JobResponse) res).getResponseObj();
        	}
        	
        	ExportEntityComparisonData exportWorker = new ExportEntityComparisonData(writer,eneryDataList);
            exportWorker.export();
        } catch(Exception e) {
        	AppLogger.error("exception:" + e.getMessage(), e);
            // The failure text is appended to the partial CSV after the exception is logged.
            writer.println("exportEnergyComparisonData failed with exception,please check log for more information.");
            return null;
        } finally {
            writer.close();
        }        
		return null;
	}	
	
}
