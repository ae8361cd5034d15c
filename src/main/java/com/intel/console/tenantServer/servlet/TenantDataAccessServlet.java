/*
 * Answers tenant requests for measurement, sensor, hotspot and inventory data, choosing a handler
 * by the op name in the job context. getRequestObjClass maps each op to the bean class that its
 * handler casts context.jobRequest.getRequestObj() to. Most handlers reject a missing bean with an
 * error response, run TenantDcModel.checkOwnerId on the entity id against context.userId, fetch
 * the data and write it wrapped in a JobResponse. Measurement export takes two requests:
 * exportData validates the request, stores it in the HTTP session and returns a URL ending in
 * "Do"; exportDataDo then reads it back and streams CSV.
 */
package com.intel.console.tenantServer.servlet;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.IdRequest;
import com.intel.console.server.bean.JobBaseResponse;
import com.intel.console.server.bean.JobErrorResponse;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.coolingAnalysis.ServerPtData;
import com.intel.console.server.bean.dataAccess.ComponentPowerData;
import com.intel.console.server.bean.dataAccess.ExportDataReq;
import com.intel.console.server.bean.dataAccess.GetLatestEntityDataRequest;
import com.intel.console.server.bean.dataAccess.GetMultiTrendingDataRequestData;
import com.intel.console.server.bean.dataAccess.GetTrendingDataRequestData;
import com.intel.console.server.bean.dataAccess.GetTrendingDataResponseData;
import com.intel.console.server.bean.dataAccess.GetTrendingMetricsRequestData;
import com.intel.console.server.bean.dcModel.IdName;
import com.intel.console.server.dataAccess.ComponentPowerHandler;
import com.intel.console.server.dataAccess.DataAccess;
import com.intel.console.server.dataAccess.ExportMeasurementData;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.JobContext;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.datamanagement.CriteriaObjHandler;
import com.intel.console.server.inventory.InventoryManager;
import com.intel.console.server.login.UserMgmtHandler;
import com.intel.console.tenantServer.dcModeling.TenantDcModel;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.helpers.TemperatureHealthSensorData;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.NotImplementedException;

/**
 * Tenant servlet for measurement, sensor and inventory data access.
 *
 */
public class TenantDataAccessServlet extends TenantBaseServlet {
    private static final long serialVersionUID = 3827426433069063950L;

    /**
     * Dispatch is by exact op name; compareTo(...) == 0 and equals give the same answer for these
     * strings. An op not listed here throws NotImplementedException with the op as its message.
     * The two file-export handlers write the body themselves and return null.
     */
    @Override
    protected String doJob(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException,
            ConsoleException, ConsoleException {
        JobContext context = getJobContext(req);

        if (context.op.compareTo("getLatestEntityData") == 0) {
            return getLatestEntityData(req, resp);
        } else if (context.op.equals("exportData")) {
            return exportData(req, resp);
        } else if (context.op.equals("exportDataDo")) {
            return exportDataDo(req, resp);
        } else if (context.op.compareTo("getMultiTrendingData") == 0) {
            return getMultiTrendingData(req, resp);
        } else if (context.op.compareTo("getTrendingMetricsData") == 0) {
            return getTrendingMetricsData(req, resp);
        } else if (context.op.equals("getHotspotsv2")) {
            return getHotspotsv2(req, resp);
        } else if (context.op.equals("getCurrentData")) {
            return getCurrentData(req, resp);
        } else if (context.op.equals("getTemperatureRise")) {
            return getTemperatureRise(req, resp);
        } else if (context.op.equals("getRealTimeSensorData")) {
            return getRealTimeSensorData(req, resp);
        } else if (context.op.equals("getComponentPowerData")) {
            return getComponentPowerData(req, resp);
        } else if (context.op.equals("getComponentTempSensorData")) {
            return getComponentTempSensorData(req, resp);
        } else if (context.op.equals("exportInventoryData")) {
            return exportInventoryData(req, resp);
        } else if (context.op.equals("getEntityInventory")) {
            // getEntityInventory and getRtEntityInventory share one handler and differ only in the
            // isRealtime flag.
            return getEntityInventory(req, resp, false);
        } else if (context.op.equals("getRtEntityInventory")) {
            return getEntityInventory(req, resp, true);
        }

        throw new NotImplementedException(context.op);
    }

    /**
     * Returns the inventory of one entity. isRealtime is passed on as the third argument of
     * InventoryManager.getEntityInventory, with null as the second argument.
     */
    private String getEntityInventory(HttpServletRequest req, HttpServletResponse resp, boolean isRealtime)
            throws IOException, ConsoleException, ConsoleStubException {
        IdRequest reqData = null;

        JobContext context = this.getJobContext(req);
        // reqData stays null when there is no job request. The cast relies on getRequestObjClass
        // mapping this op to IdRequest.
        if (context.jobRequest != null) {
            reqData = (IdRequest) (context.jobRequest.getRequestObj());
        }

        if (reqData == null) {
            // The message is the same across handlers, but the numeric code passed to
            // errorResponse varies: 0 here, and -1 or ConsoleErrorCode.ERR_UNKNOWN in other
            // handlers. Clients that branch on the code will see different values per op.
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }

        // The owner check on this entity id and context.userId runs before any inventory is looked
        // up.
        TenantDcModel.checkOwnerId(reqData.getId(), context.userId);
        JobResponse response = new JobResponse();
        response.setResponseObj(InventoryManager.getEntityInventory(reqData.getId(), null, isRealtime));
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Streams one entity's inventory as an XML attachment named InventoryData.xml straight into
     * the response writer. Once the request bean is present, it returns null on every path, so no
     * JSON body is written from here.
     */
    private String exportInventoryData(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException {
        IdRequest reqData = null;
        JobContext context = this.getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) (context.jobRequest.getRequestObj());
        }

        if (reqData == null) {
            return errorResponse(resp, context, -1,
                    "request data is empty or in invalid format");
        }

        PrintWriter writer = null;
        // Content type and headers are set before getWriter is called, so the UTF-8 charset
        // applies to the writer and the browser treats the body as a file download.
        resp.setContentType("text/xml; charset=UTF-8");
        resp.setHeader("Content-Disposition", "attachment; filename=InventoryData.xml");
        try {
            writer = resp.getWriter();
        } catch (Exception e) {
            // If no writer can be obtained, the handler returns null without writing any error
            // response.
            return null;
        }

        TenantDcModel.checkOwnerId(reqData.getId(), context.userId);
        try {
            InventoryManager.exportInventory(reqData.getId(), writer);
        } catch (Exception e) {
            // Part of the XML may already be written by this point, so failure is signalled by
            // appending a plain text line to the body. The exception itself goes only to the log.
            writer.println("Export inventory data failed with exception, please check log for more information.");
            AppLogger.error("Export inventory data failed", e);
            return null;
        } finally {
            // The finally block closes the writer on both success and failure, which ends the
            // download.
            writer.close();
        }
        return null;
    }

    /**
     * Returns temperature health readings for one server's components. They pass through
     * CriteriaObjHandler with the request's criteria object, or with a new empty
     * CriteriaDescriptor when none was sent.
     */
    private String getComponentTempSensorData(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException {
        JobContext context = this.getJobContext(req);
        JobBaseResponse response = null;
        IdRequest reqData = null;

        if (context.jobRequest != null) {
            reqData = (IdRequest) (context.jobRequest.getRequestObj());
        }

        if (reqData == null) {
            return errorResponse(resp, context, ConsoleErrorCode.ERR_UNKNOWN,
                    "request data is empty or in invalid format");
        }

        TenantDcModel.checkOwnerId(reqData.getId(), context.userId);
        CriteriaDescriptor crDes = null;
        if (context.jobRequest != null)
            crDes = context.jobRequest.getCriteriaObj();
        if (crDes != null) {
            // A non-null errRes means checkCriteriaObj rejected the criteria for
            // TemperatureHealthSensorData. That error is written in place of any data, and the
            // sensors are never queried.
            JobErrorResponse errRes = CriteriaObjHandler.checkCriteriaObj(TemperatureHealthSensorData.class, crDes);
            if (errRes != null) {
                return writeJavaObjToResponse(resp, errRes);
            }
        } else {
            // A default descriptor lets handleCriteriaObj run the same way when the client sends
            // no criteria.
            crDes = new CriteriaDescriptor();
        }

        // The readings are fetched only after the ownership and criteria checks have passed.
        TemperatureHealthSensorData[] sensorDatas = DcmStub.getServerComponentTemperatureHealthStatus(reqData.getId());
        response = CriteriaObjHandler.handleCriteriaObj(TemperatureHealthSensorData.class, sensorDatas, crDes);

        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Wraps ComponentPowerHandler's ComponentPowerData for one entity in a JobResponse, after the
     * owner check.
     */
    private String getComponentPowerData(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException {
        JobContext context = this.getJobContext(req);
        IdRequest reqData = null;

        if (context.jobRequest != null) {
            reqData = (IdRequest) (context.jobRequest.getRequestObj());
        }

        if (reqData == null) {
            return errorResponse(resp, context, ConsoleErrorCode.ERR_UNKNOWN,
                    "request data is empty or in invalid format");
        }

        TenantDcModel.checkOwnerId(reqData.getId(), context.userId);
        JobResponse response = new JobResponse();
        ComponentPowerData powerData = ComponentPowerHandler.getComponentPowerData(reqData.getId());
        response.setResponseObj(powerData);
        return writeJavaObjToResponse(resp, response);
    }

    private String getRealTimeSensorData(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException {
        IdRequest reqData = null;

        JobContext context = this.getJobContext(req);
        // The body of this if has no braces; only the assignment on the next line is conditional.
        if (context.jobRequest != null)
            reqData = (IdRequest) (context.jobRequest.getRequestObj());

        if (reqData == null) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }
        TenantDcModel.checkOwnerId(reqData.getId(), context.userId);

        JobResponse response = new JobResponse();
        // The entity id is the only input to DataAccess.getRealTimeSensorData.
        response.setResponseObj(DataAccess.getRealTimeSensorData(reqData.getId()));
        return writeJavaObjToResponse(resp, response);
    }

    private String getTemperatureRise(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException, ConsoleStubException {
        IdRequest reqData = null;

        JobContext context = this.getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) (context.jobRequest.getRequestObj());
        }

        if (reqData == null) {
            return errorResponse(resp, context, -1,
                    "request data is empty or in invalid format");
        }

        TenantDcModel.checkOwnerId(reqData.getId(), context.userId);
        JobResponse response = new JobResponse();
        // The result of DataAccess.getTemperatureRise for the owner-checked id is sent as is.
        response.setResponseObj(DataAccess.getTemperatureRise(reqData.getId()));
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Uses IdName rather than IdRequest because both the id and the name go to
     * DataAccess.getCurrentData. Only the id is owner-checked.
     */
    private String getCurrentData(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException, ConsoleStubException {
        IdName reqData = null;

        JobContext context = this.getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdName) (context.jobRequest.getRequestObj());
        }

        if (reqData == null) {
            return errorResponse(resp, context, -1,
                    "request data is empty or in invalid format");
        }

        TenantDcModel.checkOwnerId(reqData.getId(), context.userId);
        JobResponse response = new JobResponse();
        response.setResponseObj(DataAccess.getCurrentData(reqData.getId(), reqData.getName()));
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Each class returned here is the type its handler casts getRequestObj() to, so an op added to
     * doJob that reads a bean needs a matching branch here. getHotspotsv2 and exportDataDo read no
     * bean and fall through to null, like any unknown op.
     */
    @Override
    protected Class<? extends BaseBean> getRequestObjClass(String op) {
        if (op.compareTo("getLatestEntityData") == 0) {
            return GetLatestEntityDataRequest.class;
        } else if (op.equals("exportData")) {
            return ExportDataReq.class;
        } else if (op.compareTo("getMultiTrendingData") == 0) {
            return GetMultiTrendingDataRequestData.class;
        } else if (op.compareTo("getTrendingMetricsData") == 0) {
            return GetTrendingMetricsRequestData.class;
        } else if (op.equals("getCurrentData")) {
            return IdName.class;
        } else if (op.equals("getTemperatureRise")) {
            return IdRequest.class;
        } else if (op.equals("getRealTimeSensorData")) {
            return IdRequest.class;
        } else if (op.equals("getComponentPowerData")) {
            return IdRequest.class;
        } else if (op.equals("getComponentTempSensorData")) {
            return IdRequest.class;
        } else if (op.equals("exportInventoryData")) {
            return IdRequest.class;
        } else if (op.equals("getEntityInventory")) {
            return IdRequest.class;
        } else if (op.equals("getRtEntityInventory")) {
            return IdRequest.class;
        }

        return null;
    }

    /**
     * Takes no entity from the request. The entity comes from the dashboard configuration stored
     * for the user id that UserMgmtHandler.getCurrentUserId returns, and hotspots are then fetched
     * for that entity and context.userId. With criteria, the result passes through
     * CriteriaObjHandler for ServerPtData; without criteria, the raw result is wrapped in a
     * JobResponse.
     */
    private String getHotspotsv2(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException,
            ConsoleStubException {
        JobContext context = this.getJobContext(req);
        int userId = UserMgmtHandler.getCurrentUserId(req);
        int entityId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);

        CriteriaDescriptor crDes = null;
        if (context.jobRequest != null)
            crDes = context.jobRequest.getCriteriaObj();
        JobBaseResponse res = null;
        if (crDes != null) {
            // Criteria are validated before tenantGetHotspots is called, so an invalid criteria
            // object triggers no data query.
            res = CriteriaObjHandler.checkCriteriaObj(ServerPtData.class, crDes);
            if (res != null) {
                return writeJavaObjToResponse(resp, res);
            }
            res =
                    CriteriaObjHandler.handleCriteriaObj(ServerPtData.class,
                            DataAccess.tenantGetHotspots(entityId, context.userId), crDes);
        } else {
            JobResponse response = new JobResponse();
            response.setResponseObj(DataAccess.tenantGetHotspots(entityId, context.userId));
            res = response;
        }
        return writeJavaObjToResponse(resp, res);
    }

    private String getLatestEntityData(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException, ConsoleStubException {
        GetLatestEntityDataRequest reqData = null;

        JobContext context = this.getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (GetLatestEntityDataRequest) (context.jobRequest.getRequestObj());
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }

        // This request bean names its id getEntityId rather than getId, but it is owner-checked
        // the same way.
        TenantDcModel.checkOwnerId(reqData.getEntityId(), context.userId);
        JobResponse response = new JobResponse();
        response.setResponseObj(DataAccess.getLatestEntityData(reqData.getEntityId()));
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Fetches trending data for a batch of entity requests. The response array keeps request
     * order, so ret[i] answers datas[i]. A null datas array is rejected; an empty one produces an
     * empty array in the response.
     */
    private String getMultiTrendingData(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException, ConsoleStubException {
        GetMultiTrendingDataRequestData reqDatas = null;
        JobContext context = this.getJobContext(req);
        if (context.jobRequest != null) {
            reqDatas = (GetMultiTrendingDataRequestData) (context.jobRequest.getRequestObj());
        }

        if (reqDatas == null || reqDatas.getDatas() == null) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }

        // index advances once per request. For example, three requests fill ret[0], ret[1] and
        // ret[2], and the array was sized to getDatas().length, which is 3.
        int index = 0;
        GetTrendingDataResponseData[] ret = new GetTrendingDataResponseData[reqDatas.getDatas().length];
        for (GetTrendingDataRequestData reqData : reqDatas.getDatas()) {
            // Each entity is owner-checked just before its own fetch, inside the loop.
            TenantDcModel.checkOwnerId(reqData.getEntityId(), context.userId);
            ret[index++] = DataAccess.getTrendingData(reqData);
        }

        JobResponse response = new JobResponse();
        response.setResponseObj(ret);
        return writeJavaObjToResponse(resp, response);
    }

    private String getTrendingMetricsData(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException, ConsoleStubException {
        GetTrendingMetricsRequestData reqData = null;
        JobContext context = this.getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (GetTrendingMetricsRequestData) (context.jobRequest.getRequestObj());
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }

        // The whole request bean goes to DataAccess.getTrendingMetricsData; only its entity id is
        // owner-checked here.
        TenantDcModel.checkOwnerId(reqData.getEntityId(), context.userId);
        JobResponse response = new JobResponse();
        response.setResponseObj(DataAccess.getTrendingMetricsData(reqData));
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * First of the two export requests. It validates the request, owner-checks every entity id,
     * stores the request in the session and returns the URL for the second request. That URL is
     * the request URL with "Do" appended; getRequestURL excludes any query string.
     */
    private String exportData(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        ExportDataReq reqData = null;
        JobContext context = this.getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (ExportDataReq) (context.jobRequest.getRequestObj());
        }

        // Rejects a null bean, a missing or empty id list, a missing start or end time, and a
        // start strictly after the end. A start equal to the end passes.
        if (reqData == null || reqData.getEntityIds() == null || reqData.getEntityIds().length == 0
                || reqData.getStartTime() == null || reqData.getEndTime() == null
                || reqData.getStartTime().after(reqData.getEndTime())) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }

        // Every id is owner-checked before anything is stored in the session.
        for (int entityId : reqData.getEntityIds()) {
            TenantDcModel.checkOwnerId(entityId, context.userId);
        }

        // The second request carries no request bean, so the parameters travel in the session. A
        // later exportData call in the same session replaces the stored request.
        req.getSession().setAttribute("ExportDataReq", reqData);

        String url = req.getRequestURL().toString();
        url = url + "Do";

        JobResponse response = new JobResponse();
        response.setResponseObj(url);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Second export request. It reads the ExportDataReq saved by exportData and streams CSV; with
     * no saved request it writes nothing and returns null. The attribute is not removed, so
     * repeating this call exports the same ids and time range again.
     */
    private String exportDataDo(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        Object obj = req.getSession().getAttribute("ExportDataReq");
        if (obj == null) {
            return null;
        }
        ExportDataReq reqData = (ExportDataReq) obj;

        PrintWriter writer = null;
        // The charset is set before getWriter so the CSV text, including the byte order mark, is
        // encoded as UTF-8.
        resp.setContentType("text/csv; charset=UTF-8");
        try {
            writer = resp.getWriter();
            // print unicode BOM (Byte Order Mark)
            writer.print('\uFEFF');
        } catch (Exception e) {
            return null;
        }

        try {
            ExportMeasurementData worker =
                    new ExportMeasurementData(writer, reqData.getEntityIds(), reqData.getStartTime(),
                            reqData.getEndTime());
            // The download file name comes from the worker built from the saved request. The
            // header is set before export() writes any rows.
            resp.setHeader("Content-Disposition", "attachment; filename=" + worker.buildExportFileName());
            worker.export();
        } catch (Exception e) {
            // Failure is signalled only by a text line appended to the CSV output.
            writer.println("Export measurement data failed with exception, please check log for more information.");
            return null;
        } finally {
            writer.close();
        }
        return null;
    }
}
