/*
 * Serves a tenant's data-center model operations over HTTP, one named op per request. The base
 * servlet asks getRequestObjClass which bean to parse the body into, checkAuth gates
 * device-management ops by role, and doJob sends each op to one private handler. Most handlers
 * read the parsed bean from the job context and pass each referenced entity id to
 * TenantDcModel.checkOwnerId before calling DcModel, FirmwareUpdateManager, ExcelImporter or
 * DcmStub, then write a JobResponse. List handlers apply the tenant filter first and optional sort
 * and page criteria after. Downloads take two requests: the first stores its target in the HTTP
 * session (for device export, getDeviceListEx does this) and returns the request URL with "Do"
 * appended, and the matching ...Do op reads that attribute and streams the file.
 */
package com.intel.console.tenantServer.servlet;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.IdArrayRequest;
import com.intel.console.server.bean.IdRequest;
import com.intel.console.server.bean.IdResponse;
import com.intel.console.server.bean.JobBaseResponse;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.NameRequest;
import com.intel.console.server.bean.SortDescriptor;
import com.intel.console.server.bean.dcModel.AddDeviceResponse;
import com.intel.console.server.bean.dcModel.AddEditDeviceInfo;
import com.intel.console.server.bean.dcModel.AddEditGroupInfo;
import com.intel.console.server.bean.dcModel.AssociateDisAssociateGroupRequest;
import com.intel.console.server.bean.dcModel.BladeSearchReq;
import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.bean.dcModel.DeviceSearchReq;
import com.intel.console.server.bean.dcModel.DeviceSearchReqEx;
import com.intel.console.server.bean.dcModel.DevicesOnPDU;
import com.intel.console.server.bean.dcModel.Entity;
import com.intel.console.server.bean.dcModel.FirmwareUpdateDeviceRequest;
import com.intel.console.server.bean.dcModel.FirmwareUpdateTaskInfo;
import com.intel.console.server.bean.dcModel.GeneralTaskInfo;
import com.intel.console.server.bean.dcModel.GeneralTaskRequest;
import com.intel.console.server.bean.dcModel.GetProvConfigReq;
import com.intel.console.server.bean.dcModel.GetServerPhotoRequest;
import com.intel.console.server.bean.dcModel.IdName;
import com.intel.console.server.bean.dcModel.IdProperty;
import com.intel.console.server.bean.dcModel.IdPropertyArray;
import com.intel.console.server.bean.dcModel.ImportExcelRequestData;
import com.intel.console.server.bean.dcModel.ImportTaskInfo;
import com.intel.console.server.bean.dcModel.OutletStatusOnPDU;
import com.intel.console.server.bean.dcModel.PortStatusOnSwitchRequest;
import com.intel.console.server.bean.dcModel.PowerOffRequest;
import com.intel.console.server.bean.dcModel.ProvFruReq;
import com.intel.console.server.bean.dcModel.SetAggregrationMultiplierReq;
import com.intel.console.server.bean.dcModel.SetEntityPropertyReq;
import com.intel.console.server.bean.dcModel.SetProvConfigReq;
import com.intel.console.server.bean.dcModel.SetPwrEstimatorReq;
import com.intel.console.server.bean.dcModel.SubEntityListResponse;
import com.intel.console.server.bean.dcModel.TestOsConnInfo;
import com.intel.console.server.bean.dcModel.TestRestConnInfo;
import com.intel.console.server.bean.setting.UserInfo;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.dcModeling.CustomAttributeHandler;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.dcModeling.DcModelAction;
import com.intel.console.server.dcModeling.DcModelActionLogger;
import com.intel.console.server.dcModeling.ExportDeviceSearchResult;
import com.intel.console.server.dcModeling.ServerPhotoHandler;
import com.intel.console.server.excelimport.ExcelImporter;
import com.intel.console.server.exception.ConsoleAuthCheckException;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleInvalidLicenseException;
import com.intel.console.server.exception.ConsoleIoException;
import com.intel.console.server.exception.ConsoleNotSupportedException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.ConsoleUtility;
import com.intel.console.server.global.JobContext;
import com.intel.console.server.infrastructure.ActionLogger;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.FileUploadUtility;
import com.intel.console.server.infrastructure.datamanagement.CriteriaObjHandler;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.inventory.InventoryManager;
import com.intel.console.server.login.UserMgmtHandler;
import com.intel.console.server.provisioning.FirmwareUpdateManager;
import com.intel.console.server.provisioning.FirmwareUpdateTaskType;
import com.intel.console.server.provisioning.SDPToolUtils;
import com.intel.console.tenantServer.bean.TenantDeviceSearchReq;
import com.intel.console.tenantServer.dcModeling.TenantDcModel;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.constants.PowerOffOption;
import com.intel.dcm.api.constants.ProtocolType;
import com.intel.dcm.api.helpers.CustomAttributeDef;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.commons.compress.utils.Sets;
import org.apache.commons.lang.NotImplementedException;

/**
 * Extends TenantBaseServlet. It fills the base class's shared tables blacklistOpsForInvalidLicense
 * and rateLimitOpsConfig in its static block, and overrides the hooks checkAuth,
 * getRequestObjClass and doJob.
 */
public class TenantDcModelServlet extends TenantBaseServlet {

    private static final long serialVersionUID = 1L;

    /**
     * Name of the multipart part that every upload handler reads first. When the part is absent,
     * or the request is not multipart, the handlers fall back to FileUploadUtility, which reads
     * the stream from the request itself.
     */
    private static final String DEFAULT_FILE_PART_NAME = "uploadedfile0";

    /**
     * Session key for the server-side file name that uploadExcel gets back from
     * ExcelImporter.saveFile. deleteResultFile reads the name back from here, so it can only act
     * after an upload made in the same session; a later upload replaces the stored name.
     */
    private static final String LATEST_UPLOAD_EXCEL_FILE = "latestUploadedExcelFile";

    /**
     * Session key for the import task id that getResultFile stores after its ownership lookup
     * succeeds. getResultFileDo reads it to know which result file to stream, and looks the task
     * up again before sending anything.
     */
    private static final String IMPORT_RESULT_FILE_REQUEST = "importResultFileRequest";

    /**
     * Ops that checkAuth refuses unless the caller's role has device management enabled.
     * Membership is by exact op name. An op left out of this set skips that role check and meets
     * only the base class check, so a new handler that changes devices or firmware needs its name
     * added here to be gated the same way.
     */
    private static HashSet<String> deviceMgmtOps = Sets.newHashSet("importExcel", "uploadExcel",
            "reImportFailedDevices", "deleteDevices", "addDevice", "editDevice", "uploadFirmware",
            "addFirmwareUpdateTask", "uploadSystemConfiguration", "setProvConfig",
            "cancelFirmwareSimpleUpdateInQueue", "cancelProvisioningTaskInQueue", "createUnmountISOTask",
            "deleteFirmwareUpdateTask", "exportFirmwareResult", "exportFirmwareResultDo", "getFirmwareTaskInfo",
            "runFirmwareUpdateTask", "stopFirmwareUpdateTask", "uploadPreconfigFirmware",
            "getSysConfResultFile", "getSysConfResultFileDo");

    static {
        // Adds to the base class's list of ops tied to the invalid-license state.
        // enumerateDirectChildren is the only op this servlet adds to that list.
        blacklistOpsForInvalidLicense.addAll(Arrays.asList(new String[] {
                "enumerateDirectChildren",
        }));
        // The four upload ops each get the value 5000 in the base class's rate-limit map. No other
        // op of this servlet is added to the map.
        rateLimitOpsConfig.put("uploadExcel", 5000L);
        rateLimitOpsConfig.put("uploadFirmware", 5000L);
        rateLimitOpsConfig.put("uploadPreconfigFirmware", 5000L);
        rateLimitOpsConfig.put("uploadSystemConfiguration", 5000L);
    }

    @Override
    protected void checkAuth(JobContext context) throws ConsoleAuthCheckException {
        // The role check runs before the base check. A caller whose role lacks device management
        // is refused with insufficient_privilege for any op in deviceMgmtOps, whatever the base
        // check would have decided. Ops outside the set skip this test entirely.
        if (deviceMgmtOps.contains(context.op) && !UserMgmtHandler
                .isEnableDeviceMgmt(context.role)) {
            throw new ConsoleAuthCheckException(
                    ConsoleResource.getMessage("insufficient_privilege"),
                    ConsoleErrorCode.ERR_INSUFFICIENT_PRIVILEGE);
        }
        // Reached only when the role test above did not throw. The inherited authorization then
        // runs for every op, including those that passed the role test.
        super.checkAuth(context);
    }

    /**
     * Maps an op name to the bean class that the request body is parsed into. Ops with no entry
     * here, such as getGeneralTaskList, getCapacityInfo, the upload ops and the ...Do download
     * ops, get null. Most entries use exact equals or compareTo == 0, which behave the same for
     * strings. The powerOn and powerOff entries use a substring test, so their position in the
     * chain decides which class wins.
     */
    @Override
    protected Class<? extends BaseBean> getRequestObjClass(String op) {
        // Both Excel ops share one bean type. importExcel reads filename, password, note and the
        // credential-override fields from it, while uploadExcel passes only its filename to
        // ExcelImporter.saveFile.
        if (op.equals("importExcel") || op.equals("uploadExcel")) {
            return ImportExcelRequestData.class;
        }

        if (op.equals("reImportFailedDevices")) {
            return IdRequest.class;
        }
        if (op.compareTo("deleteGeneralTask") == 0) {
            return GeneralTaskRequest.class;
        }
        if (op.compareTo("enumerateDirectChildren") == 0) {
            return IdPropertyArray.class;
        }
        if (op.equals("getDeviceList")) {
            return TenantDeviceSearchReq.class;
        }
        if (op.equals("getDeviceListEx")) {
            return DeviceSearchReqEx.class;
        }
        if (op.equals("getBladeList")) {
            return BladeSearchReq.class;
        }
        if (op.equals("deleteDevices")) {
            return IdArrayRequest.class;
        }

        if (op.equals("addDevice")) {
            return AddEditDeviceInfo.class;
        }
        if (op.equals("getDeviceEditInfo")) {
            return IdArrayRequest.class;
        }
        if (op.equals("editDevice")) {
            return AddEditDeviceInfo.class;
        }
        if (op.equals("addGroup")) {
            return AddEditGroupInfo.class;
        }

        if (op.equals("deleteGroups")) {
            return IdArrayRequest.class;
        }
        if (op.equals("getGroupEditInfo")) {
            return IdArrayRequest.class;
        }
        if (op.equals("editGroups")) {
            return AddEditGroupInfo.class;
        }

        if (op.equals("reconnect")) {
            return IdRequest.class;
        }
        // Matches by substring rather than equality, so any op name containing powerOn maps to
        // IdRequest. Because this test comes first, a name containing both powerOn and powerOff
        // would get IdRequest, not PowerOffRequest.
        if (op.contains("powerOn")) {
            return IdRequest.class;
        }
        // Substring match as well, while doJob dispatches only on the exact name powerOff. For the
        // name powerOff itself the two sides agree and give PowerOffRequest, which carries the id
        // and the power-off option.
        if (op.contains("powerOff")) {
            return PowerOffRequest.class;
        }

        if (op.equals("getLogicalGroupNodes")) {
            return IdRequest.class;
        }

        if (op.equals("associateGroup")) {
            return AssociateDisAssociateGroupRequest.class;
        }

        if (op.equals("disAssociateGroups")) {
            return AssociateDisAssociateGroupRequest.class;
        }
        if (op.equals("setPowerEstimator")) {
            return SetPwrEstimatorReq.class;
        }
        if (op.equals("setAggregrationMultiplier")) {
            return SetAggregrationMultiplierReq.class;
        }
        if (op.equals("getEstimatorType")) {
            return IdArrayRequest.class;
        }
        if (op.equals("getEstimator")) {
            return IdRequest.class;
        }
        if (op.equals("getBatchEstimator")) {
            return IdArrayRequest.class;
        }
        if (op.equals("getBatchEstimatorProfile")) {
            return IdArrayRequest.class;
        }

        if (op.equals("getDevicesOnPDU")) {
            return IdRequest.class;
        }

        if (op.equals("setDevicesOnPDU")) {
            return DevicesOnPDU.class;
        }

        if (op.equals("getOutletStatusOnPDU")) {
            return IdRequest.class;
        }

        if (op.equals("setOutletStatusOnPDU")) {
            return OutletStatusOnPDU.class;
        }

        if (op.equals("getPortStatusOnSwitch")) {
            return PortStatusOnSwitchRequest.class;
        }

        if (op.equals("getChassisAndBladeInfo")) {
            return IdRequest.class;
        }

        // getResultFile takes a numeric import task id, and its handler rejects ids of zero or
        // below before any lookup is made.
        if (op.equals("getResultFile")) {
            return IdRequest.class;
        }
        // Registered with NameRequest, but deleteResultFile takes the file name from the
        // LATEST_UPLOAD_EXCEL_FILE session attribute rather than from this bean.
        if (op.equals("deleteResultFile")) {
            return NameRequest.class;
        }
        if (op.equals("setEntityProperty")) {
            return SetEntityPropertyReq.class;
        }
        if (op.equals("statisticDeviceStatus")) {
            return IdRequest.class;
        }
        if (op.equals("cancelImportTask")) {
            return IdRequest.class;
        }

        if (op.equals("getEntityCapabilityInfo")) {
            return IdRequest.class;
        }

        if (op.compareTo("getEntityPathEntities") == 0) {
            return IdRequest.class;
        }
        if (op.equals("testOSConnection")) {
            return TestOsConnInfo.class;
        }
        if (op.equals("testRestConnection")) {
            return TestRestConnInfo.class;
        }
        if (op.equals("getServerPhoto")) {
            return GetServerPhotoRequest.class;
        }
        if (op.equals("checkFirmwareDeviceCap")) {
            return IdArrayRequest.class;
        }
        // addFirmwareUpdateTask's bean carries file, folder and target names. Its handler checks
        // each of them against the data files folder before the task is created.
        if (op.compareTo("addFirmwareUpdateTask") == 0) {
            return FirmwareUpdateTaskInfo.class;
        }

        if (op.compareTo("getFruProps") == 0) {
            return ProvFruReq.class;
        }

        if (op.compareTo("getProvConfig") == 0) {
            return GetProvConfigReq.class;
        }
        if (op.compareTo("setProvConfig") == 0) {
            return SetProvConfigReq.class;
        }
        if (op.equals("cancelFirmwareSimpleUpdateInQueue")) {
            return IdArrayRequest.class;
        }
        if (op.equals("cancelProvisioningTaskInQueue")) {
            return IdArrayRequest.class;
        }
        if (op.equals("createUnmountISOTask")) {
            return IdRequest.class;
        }
        if (op.equals("deleteFirmwareUpdateTask")) {
            return IdRequest.class;
        }

        if (op.equals("exportFirmwareResult")) {
            return FirmwareUpdateDeviceRequest.class;
        }
        if (op.compareTo("getFirmwareTaskInfo") == 0) {
            return IdRequest.class;
        }
        if (op.equals("runFirmwareUpdateTask")) {
            return IdRequest.class;
        }
        if (op.equals("stopFirmwareUpdateTask")) {
            return IdRequest.class;
        }
        if (op.compareTo("getFirmwareTaskDeviceList") == 0) {
            return FirmwareUpdateDeviceRequest.class;
        }
        if (op.equals("getSysConfResultFile")) {
            return NameRequest.class;
        }

        // Null means the op carries no request bean. None of the handlers for such ops reads
        // getRequestObj, though getGeneralTaskList and getFirmwareUpdateTaskList still read the
        // criteria object.
        return null;
    }

    /**
     * Dispatches on the exact op name, and each branch returns the handler's result as is. An op
     * with no branch throws NotImplementedException carrying the op name. The branch order has no
     * effect, because no two tests can match the same name.
     */
    @Override
    protected String doJob(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException, ConsoleException, ConsoleStubException,
            ConsoleDbException, ConsoleSecurityException, ConsoleIoException {

        // The context carries op, user, userId, role and the parsed jobRequest. Every handler
        // fetches the context again from the request, so the handlers share no state other than
        // the context and the HTTP session.
        JobContext context = getJobContext(req);

        if (context.op.equals("importExcel")) {
            return importExcel(req, resp);
        } else if (context.op.equals("uploadExcel")) {
            return uploadExcel(req, resp);
        } else if (context.op.equals("reImportFailedDevices")) {
            return reImportFailedDevices(req, resp);
        }
        if (context.op.compareTo("deleteGeneralTask") == 0) {
            return deleteGeneralTask(req, resp);
        }

        if (context.op.compareTo("getGeneralTaskList") == 0) {

            return getGeneralTaskList(req, resp);
        }
        if (context.op.compareTo("enumerateDirectChildren") == 0) {
            return enumerateDirectChildren(req, resp);
        }

        if (context.op.compareTo("getCapacityInfo") == 0) {
            return getCapacityInfo(req, resp);
        }

        if (context.op.equals("getDeviceList")) {
            return getDeviceList(req, resp);
        }
        if (context.op.equals("getDeviceListEx")) {
            return getDeviceListEx(req, resp);
        }
        if (context.op.equals("exportDeviceList")) {
            return exportDeviceList(req, resp);
        }
        if (context.op.equals("exportDeviceListDo")) {
            return exportDeviceListDo(req, resp);
        }

        if (context.op.equals("getBladeList")) {
            return getBladeList(req, resp);
        }
        if (context.op.equals("deleteDevices")) {
            return deleteDevices(req, resp);
        }
        if (context.op.equals("addDevice")) {
            return addDevice(req, resp);
        }
        if (context.op.equals("getDeviceEditInfo")) {
            return getDeviceEditInfo(req, resp);
        }
        if (context.op.equals("editDevice")) {
            return editDevice(req, resp);
        }

        if (context.op.equals("addGroup")) {
            return addGroup(req, resp);
        }
        if (context.op.equals("deleteGroups")) {
            return deleteGroups(req, resp);
        }

        if (context.op.equals("getGroupEditInfo")) {
            return getGroupEditInfo(req, resp);
        }
        if (context.op.equals("editGroups")) {
            return editGroups(req, resp);
        }

        if (context.op.equals("reconnect")) {
            return reconnect(req, resp);
        }
        // Exact match, unlike the substring match in getRequestObjClass. Only the literal names
        // powerOn and powerOff reach these two handlers.
        if (context.op.equals("powerOn")) {
            return powerOn(req, resp);
        }
        if (context.op.equals("powerOff")) {
            return powerOff(req, resp);
        }
        if (context.op.equals("getLogicalGroupNodes")) {
            return getLogicalGroupNodes(req, resp);
        }
        if (context.op.equals("associateGroup")) {
            return associateGroup(req, resp);
        }
        // The op name is plural but the handler method is disAssociateGroup. Both
        // getRequestObjClass and checkAuth key on the plural op string.
        if (context.op.equals("disAssociateGroups")) {
            return disAssociateGroup(req, resp);
        }
        if (context.op.equals("enumerateServerPowerProfiles")) {
            return enumerateServerPowerProfiles(req, resp);
        }
        if (context.op.equals("setPowerEstimator")) {
            return setPowerEstimator(req, resp);
        }

        if (context.op.equals("setAggregrationMultiplier")) {
            return setAggregrationMultiplier(req, resp);
        }
        if (context.op.equals("enumerateNetworkDevicePowerProfiles")) {
            return enumerateNetworkDevicePowerProfiles(req, resp);
        }
        if (context.op.equals("enumerateStorageDevicePowerProfiles")) {
            return enumerateStorageDevicePowerProfiles(req, resp);
        }
        if (context.op.equals("getEstimatorType")) {
            return getEstimatorType(req, resp);
        }
        if (context.op.equals("getEstimator")) {
            return getEstimator(req, resp);
        }
        if (context.op.equals("getBatchEstimatorProfile")) {
            return getBatchEstimatorProfile(req, resp);
        }
        if (context.op.equals("getBatchEstimator")) {
            return getBatchEstimator(req, resp);
        }
        if (context.op.equals("getDevicesOnPDU")) {
            return getDevicesOnPDU(req, resp);
        }
        if (context.op.equals("setDevicesOnPDU")) {
            return setDevicesOnPDU(req, resp);
        }
        if (context.op.equals("getOutletStatusOnPDU")) {
            return getOutletStatusOnPDU(req, resp);
        }
        if (context.op.equals("setOutletStatusOnPDU")) {
            return setOutletStatusOnPDU(req, resp);
        }
        if (context.op.equals("getPortStatusOnSwitch")) {
            return getPortStatusOnSwitch(req, resp);
        }
        if (context.op.equals("getChassisAndBladeInfo")) {
            return getChassisAndBladeInfo(req, resp);
        }
        if (context.op.equals("getResultFile")) {
            return getResultFile(req, resp);
        }

        if (context.op.equals("getResultFileDo")) {
            return getResultFileDo(req, resp);
        }
        if (context.op.equals("deleteResultFile")) {
            return deleteResultFile(req, resp);
        }
        if (context.op.equals("setEntityProperty")) {
            return setEntityProperty(req, resp);
        }
        if (context.op.equals("statisticDeviceStatus")) {
            return statisticDeviceStatus(req, resp);
        }
        if (context.op.equals("cancelImportTask")) {
            return cancelImportTask(req, resp);
        }
        if (context.op.equals("checkInventorySupport")) {
            return checkInventorySupport(req, resp);
        }
        if (context.op.equals("getEntityCapabilityInfo")) {
            return getEntityCapabilityInfo(req, resp);
        }
        if (context.op.equals("getEntityPathEntities")) {
            return getEntityPathEntities(req, resp);
        }

        if (context.op.compareTo("getModelList") == 0) {
            return getModelList(req, resp);
        }
        if (context.op.equals("testOSConnection")) {
            return testOSConnection(req, resp);
        }
        if (context.op.equals("testRestConnection")) {
            return testRestConnection(req, resp);
        }

        if (context.op.equals("getServerPhoto")) {
            return getServerPhoto(req, resp);
        }

        if (context.op.equals("checkFirmwareDeviceCap")) {
            return checkFirmwareDeviceCap(req, resp);
        }
        if (context.op.equals("getFirmwareUpdateTaskList")) {
            return getFirmwareUpdateTaskList(req, resp);
        }

        if (context.op.equals("getSingleSystemSettings")) {
            return getSingleSystemSettings(req, resp);
        }

        if (context.op.equals("uploadFirmware")) {
            return uploadFirmware(req, resp);
        }

        if (context.op.equals("addFirmwareUpdateTask")) {
            return addFirmwareUpdateTask(req, resp);
        }

        if (context.op.equals("uploadSystemConfiguration")) {
            return uploadSystemConfiguration(req, resp);
        }
        if (context.op.equals("getFruProps")) {
            return getFruProps(req, resp);
        }

        if (context.op.equals("getProvConfig")) {
            return getProvConfig(req, resp);
        }
        if (context.op.equals("setProvConfig")) {
            return setProvConfig(req, resp);
        }
        if (context.op.equals("cancelFirmwareSimpleUpdateInQueue")) {
            return cancelFirmwareSimpleUpdateInQueue(req, resp);
        }
        if (context.op.equals("cancelProvisioningTaskInQueue")) {
            return cancelProvisioningTaskInQueue(req, resp);
        }
        if (context.op.equals("createUnmountISOTask")) {
            return createUnmountISOTask(req, resp);
        }
        if (context.op.equals("deleteFirmwareUpdateTask")) {
            return deleteFirmwareUpdateTask(req, resp);
        }
        if (context.op.equals("exportFirmwareResult")) {
            return exportFirmwareResult(req, resp);
        }
        if (context.op.equals("exportFirmwareResultDo")) {
            return exportFirmwareResultDo(req, resp);
        }
        if (context.op.equals("getFirmwareTaskInfo")) {
            return getFirmwareTaskInfo(req, resp);
        }
        if (context.op.equals("isFirmwareUpdateAvailable")) {
            return isFirmwareUpdateAvailable(req, resp);
        }
        if (context.op.equals("runFirmwareUpdateTask")) {
            return runFirmwareUpdateTask(req, resp);
        }
        if (context.op.equals("stopFirmwareUpdateTask")) {
            return stopFirmwareUpdateTask(req, resp);
        }
        if (context.op.equals("uploadPreconfigFirmware")) {
            return uploadPreconfigFirmware(req, resp);
        }
        if (context.op.equals("getFirmwareTaskDeviceList")) {
            return getFirmwareTaskDeviceList(req, resp);
        }
        if (context.op.equals("getSysConfResultFile")) {
            return getSysConfResultFile(req, resp);
        }
        if (context.op.equals("getSysConfResultFileDo")) {
            return getSysConfResultFileDo(req, resp);
        }

        // Falling through every branch means the op has no handler. The op name is carried in the
        // exception message.
        throw new NotImplementedException(context.op);
    }

    /**
     * First half of the system-configuration result download. It validates the requested file name
     * and stores it in the session, where getSysConfResultFileDo reads it.
     */
    private String getSysConfResultFile(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        // Handlers repeat this pattern: the bean parsed by the base class is cast to the type that
        // getRequestObjClass gave for this op. A missing jobRequest or bean leaves reqData null
        // and yields an error response.
        NameRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (NameRequest)context.jobRequest.getRequestObj();
        }
        // A missing bean or name returns error code 0. A name outside the data files folder
        // returns -1 with the same message text, so only the code tells the two cases apart.
        if (reqData == null || reqData.getName() == null) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }

        // Only names accepted by ConsoleUtility.isInDataFilesFolder reach the session. The Do op
        // trusts the stored name and does not check it again.
        if (!ConsoleUtility.isInDataFilesFolder(reqData.getName())) {
            return errorResponse(resp, context, -1,
                    "request data is empty or in invalid format");
        }

        // The attribute replaces any earlier value, so only the most recently requested file can
        // be fetched through the Do op in this session.
        req.getSession().setAttribute("SysConfRequest", reqData.getName());
        String url = req.getRequestURL().toString();
        // Example: a request URL ending in getSysConfResultFile is returned ending in
        // getSysConfResultFileDo. The Do handler then uses the name stored just above.
        url += "Do";

        JobResponse response = new JobResponse();
        response.setResponseObj(url);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Second half of the download: streams the file named in the session as an attachment. No JSON
     * is written and every path returns null. A missing session attribute or an output stream that
     * cannot be opened therefore gives an empty response, not an error code.
     */
    private String getSysConfResultFileDo(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        Object obj = req.getSession().getAttribute("SysConfRequest");
        if (obj == null) {
            return null;
        }
        String filename = (String)obj;
        OutputStream os = null;
        resp.setContentType("application/x-download");
        // The stored name is placed into the Content-Disposition header as is, so the browser
        // saves the download under that name.
        resp.setHeader("Content-Disposition", "attachment; filename=" + filename);

        try {
            os = resp.getOutputStream();
        } catch (Exception e) {
            return null;
        }
        // FirmwareUpdateManager writes the file contents straight into the response stream. This
        // method neither flushes nor closes the stream.
        FirmwareUpdateManager.getInstance().getSysConfResultFile(os, filename);

        return null;
    }

    /**
     * Saves an uploaded pre-config firmware image and returns whatever savePreconfigFirmwareFile
     * returns. The stream and the submitted file name come from the multipart part when there is
     * one, otherwise from FileUploadUtility. The name defaults to preconfig_firmware.zip when
     * neither source supplies one.
     */
    private String uploadPreconfigFirmware(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException, ConsoleStubException {
        InputStream is = null;
        String name = null;
        JobContext context = getJobContext(req);
        try {
            // getPart throws IllegalStateException or ServletException for requests that are not
            // multipart. Both are swallowed so that the fallback below gets its turn instead of
            // the request failing.
            Part part = req.getPart(DEFAULT_FILE_PART_NAME);
            if (part != null) {
                name = part.getSubmittedFileName();
                is = part.getInputStream();
            }
        } catch (IllegalStateException e) {
            // just means there are no multiparts
        } catch (ServletException e) {
            // just means there are no multiparts
        }
        // Fallback for non-multipart uploads. The name is taken from the same utility so that the
        // stream and the name come from one source.
        if (is == null) {
            name = FileUploadUtility.getInputName(req);
            is = FileUploadUtility.getInputStream(req);
        }
        if (is == null) {
            return errorResponse(resp, context, -1, "request data is empty or in invalid format");
        }

        try {
            if (name == null) {
                name = "preconfig_firmware.zip";
            }
            ActionLogger.logUploadImgfile(context.user, "upload pre-config firmware image file", name);
            // The type query parameter goes through Integer.parseInt. A missing or non-numeric
            // value therefore throws NumberFormatException, which propagates after the finally
            // block closes the stream.
            String type = req.getParameter("type");
            JobResponse response = new JobResponse();
            response.setResponseObj(
                    FirmwareUpdateManager.getInstance().savePreconfigFirmwareFile(is, name, Integer.parseInt(type)));

            return writeJavaObjToResponse(resp, response);
        } catch (Exception e) {
            throw e;
        } finally {
            // Runs on success and on any exception, so the upload stream is released whether or
            // not saving succeeded.
            is.close();
        }
    }

    /**
     * Stops a firmware update task by id and answers with a null response object. No owner check
     * is made in this servlet; the caller's userId is passed to the manager together with the id.
     */
    private String stopFirmwareUpdateTask(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }
        FirmwareUpdateManager.getInstance().stopFirmwareUpdateTask(reqData.getId(), context.userId);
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
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }

        // A ConsoleAuthCheckException from the manager becomes error code -1000 with its message
        // instead of propagating. Other exceptions propagate to the caller. The third argument is
        // true here, as in addFirmwareUpdateTask.
        try {
            FirmwareUpdateManager.getInstance().runFirmwareUpdateTask(reqData.getId(), context.userId, true);
        } catch (ConsoleAuthCheckException e) {
            return errorResponse(resp, context, -1000, e.getMessage());
        }

        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    private String isFirmwareUpdateAvailable(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        JobResponse response = new JobResponse();
        // Takes no input. It reports the manager's answer as the response object.
        response.setResponseObj(FirmwareUpdateManager.getInstance().isFirmwareUpdateAvailable());
        return writeJavaObjToResponse(resp, response);
    }

    private String getFirmwareTaskInfo(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }
        JobResponse response = new JobResponse();
        // The task info is looked up with both the task id and the caller's userId, and is
        // returned unchanged as the response object.
        FirmwareUpdateTaskInfo taskInfo = FirmwareUpdateManager.getInstance()
                .getFirmwareTaskInfo(reqData.getId(), context.userId);
        response.setResponseObj(taskInfo);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Streams the firmware result CSV for the request bean that exportFirmwareResult stored in the
     * session. The output begins with U+FEFF, a byte order mark, so that readers of the file
     * recognise it as UTF-8.
     */
    private String exportFirmwareResultDo(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {

        Object obj = req.getSession().getAttribute("exportFirmwareResultID");
        if (obj == null) {
            return null;
        }
        FirmwareUpdateDeviceRequest reqData = (FirmwareUpdateDeviceRequest)obj;
        PrintWriter writer = null;
        resp.setContentType("text/csv; charset=UTF-8");
        resp.setHeader("Content-Disposition", "attachment; filename=result.csv");

        try {
            writer = resp.getWriter();
            // The byte order mark is written before any data. If getWriter fails, the method
            // returns null with only the headers set.
            writer.print('\ufeff');
        } catch (Exception e) {
            return null;
        }

        JobContext context = getJobContext(req);
        try {
            // Export failures are only logged. The client keeps whatever was written before the
            // failure, and the method still returns null.
            FirmwareUpdateManager.getInstance().exportFirmwareResult(writer, reqData, context.userId);
        } catch (Exception e) {
            AppLogger.error("Export firmware result failed with exception:" + e.getMessage());
        }
        return null;
    }

    /**
     * Stores the whole FirmwareUpdateDeviceRequest bean in the session under
     * exportFirmwareResultID and returns the Do URL. Nothing is exported during this request.
     */
    private String exportFirmwareResult(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        FirmwareUpdateDeviceRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (FirmwareUpdateDeviceRequest)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }

        // Overwrites any earlier export request, so only the latest bean is used by
        // exportFirmwareResultDo.
        req.getSession().setAttribute("exportFirmwareResultID", reqData);
        String url = req.getRequestURL().toString();
        url += "Do";

        JobResponse response = new JobResponse();
        response.setResponseObj(url);
        return writeJavaObjToResponse(resp, response);
    }

    private String deleteFirmwareUpdateTask(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }
        // The user id goes to the manager with the task id. The reply carries no object, only
        // success.
        FirmwareUpdateManager.getInstance().deleteFirmwareUpdateTask(reqData.getId(), context.userId);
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
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }
        // Queues an unmount-ISO task for the given id on the caller's behalf. The reply carries no
        // object.
        FirmwareUpdateManager.getInstance().createUnmountISOTask(reqData.getId(), context.userId, true);
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    private String cancelProvisioningTaskInQueue(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        IdArrayRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdArrayRequest)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }
        // Takes an array of ids and cancels them in one manager call. An empty array is passed
        // through unchanged.
        FirmwareUpdateManager.getInstance().cancelProvisioningTaskInQueue(reqData.getId(), context.userId);
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    private String cancelFirmwareSimpleUpdateInQueue(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        IdArrayRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdArrayRequest)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }
        // Same shape as cancelProvisioningTaskInQueue, but it cancels queued simple firmware
        // updates instead.
        FirmwareUpdateManager.getInstance().cancelFirmwareSimpleUpdateInQueue(reqData.getId(), context.userId);
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    private String setProvConfig(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleException, IOException {
        SetProvConfigReq reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (SetProvConfigReq)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }
        // The field and value are logged before the write. A failed write therefore still leaves
        // an entry in the action log.
        ActionLogger.logSetProvConfig(context.user, "set provisioning pre-config", reqData.getFruField(), reqData.getFruValue());
        JobResponse response = new JobResponse();
        // Any exception from setFruConfig is rewrapped as ConsoleInternalException carrying only
        // its message. The original type and cause are dropped.
        try {
            response.setResponseObj(SDPToolUtils.setFruConfig(reqData));
        } catch (Exception e) {
            throw new ConsoleInternalException(e.getMessage());
        }
        return writeJavaObjToResponse(resp, response);
    }

    private String getProvConfig(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleException, IOException {
        GetProvConfigReq reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (GetProvConfigReq)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }
        JobResponse response = new JobResponse();
        // Returns the FRU configuration content for the request bean, as produced by SDPToolUtils.
        response.setResponseObj(SDPToolUtils.getFruConfigContent(reqData));
        return writeJavaObjToResponse(resp, response);
    }

    private String getFruProps(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        ProvFruReq reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (ProvFruReq)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }
        JobResponse response = new JobResponse();
        // Passes the entity ids, the FRU field and the caller's userId to DcModel.getProvFruProps,
        // and returns its result unchanged.
        response.setResponseObj(DcModel.getProvFruProps(reqData.getEntities(), reqData.getFruField(), context.userId));
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Same part-then-fallback lookup as uploadPreconfigFirmware, but no file name is read. The
     * stream goes to saveSystemConfFile and is closed in finally.
     */
    private String uploadSystemConfiguration(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException, ConsoleStubException {
        InputStream is = null;
        JobContext context = getJobContext(req);

        try {
            Part part = req.getPart(DEFAULT_FILE_PART_NAME);
            if (part != null) {
                is = part.getInputStream();
            }
        } catch (IllegalStateException e) {
            // just means there are no multiparts
        } catch (ServletException e) {
            // just means there are no multiparts
        }
        if (is == null) {
            is = FileUploadUtility.getInputStream(req);
        }
        if (is == null) {
            return errorResponse(resp, context, -1, "request data is empty or in invalid format");
        }

        try {
            JobResponse response = new JobResponse();
            response.setResponseObj(FirmwareUpdateManager.getInstance().saveSystemConfFile(is));
            return writeJavaObjToResponse(resp, response);
        } finally {
            is.close();
        }
    }

    /**
     * Validates every path in the task before creating it. It then creates the task, logs it with
     * the new task id and returns that id.
     */
    private String addFirmwareUpdateTask(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException, ConsoleStubException, ConsoleDbException, ConsoleSecurityException {
        FirmwareUpdateTaskInfo reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (FirmwareUpdateTaskInfo)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }

        // Each path field is checked only when it is set. A null fileName or folderName passes; a
        // non-null one outside the data files folder gets error -1.
        if (reqData.getFileName() != null) {
            if (!ConsoleUtility.isInDataFilesFolder(reqData.getFileName())) {
                return errorResponse(resp, context, -1,
                        "request data is empty or in invalid format");
            }
        }

        if (reqData.getFolderName() != null) {
            if (!ConsoleUtility.isInDataFilesFolder(reqData.getFolderName())) {
                return errorResponse(resp, context, -1,
                        "request data is empty or in invalid format");
            }
        }

        // For REDFISH_MOUNT_ISO tasks the target file name is not checked against the data files
        // folder. For every other task type, a target name that is set must pass the check.
        if (reqData.getTaskType() != FirmwareUpdateTaskType.REDFISH_MOUNT_ISO.value) {
            if (reqData.getTargetFileName() != null) {
                if (!ConsoleUtility.isInDataFilesFolder(reqData.getTargetFileName())) {
                    return errorResponse(resp, context, -1,
                            "request data is empty or in invalid format");
                }
            }
        }
        JobResponse response = new JobResponse();
        try {
            int taskId = FirmwareUpdateManager.getInstance().addFirmwareUpdateTask(reqData, context.userId, true);

            int[] ids = reqData.getIds();
            // Logging comes after creation so the entry carries the new task id along with the
            // device ids and the file name.
            ActionLogger.logFirmwareUpdateTask(context.user, "add firmware update task", taskId, ids, reqData.getFileName());

            response.setResponseObj(taskId);
            return writeJavaObjToResponse(resp, response);
        } catch (ConsoleAuthCheckException e) {
            return errorResponse(resp, context, -1000, e.getMessage());
        }
    }

    private String uploadFirmware(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException, ConsoleStubException {
        InputStream is = null;
        JobContext context = getJobContext(req);
        try {
            Part part = req.getPart(DEFAULT_FILE_PART_NAME);
            if (part != null) {
                is = part.getInputStream();
            }
        } catch (IllegalStateException e) {
            // just means there are no multiparts
        } catch (ServletException e) {
            // just means there are no multiparts
        }
        if (is == null) {
            is = FileUploadUtility.getInputStream(req);
        }
        if (is == null) {
            return errorResponse(resp, context, -1, "request data is empty or in invalid format");
        }

        try {
            JobResponse response = new JobResponse();
            // The stream is saved under the fixed name firmware.zip whatever the uploaded file is
            // called, and the manager's result is returned.
            response.setResponseObj(FirmwareUpdateManager.getInstance().saveFirmwareFile(is, "firmware.zip"));
            return writeJavaObjToResponse(resp, response);
        } catch (Exception e) {
            throw e;
        } finally {
            is.close();
        }
    }

    private String getSingleSystemSettings(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        JobResponse response = new JobResponse();
        // Takes no input and returns the manager's system settings as is.
        response.setResponseObj(FirmwareUpdateManager.getInstance().getSingleSystemSettings());
        return writeJavaObjToResponse(resp, response);
    }

    private String checkFirmwareDeviceCap(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        IdArrayRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdArrayRequest)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }
        JobResponse response = new JobResponse();
        // Checks the firmware capability for an array of device ids, with the caller's userId
        // passed alongside.
        response.setResponseObj(FirmwareUpdateManager.getInstance().checkFirmwareDeviceCap(reqData.getId(), context.userId));
        return writeJavaObjToResponse(resp, response);
    }

    private String getFirmwareUpdateTaskList(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        CriteriaDescriptor crDes = null;
        if (context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
        }
        // A missing criteria object is replaced by an empty CriteriaDescriptor, so the manager
        // always receives one. The manager builds the whole response object itself.
        if (crDes == null) {
            crDes = new CriteriaDescriptor();
        }
        JobBaseResponse baseRep = FirmwareUpdateManager.getInstance().getFirmwareUpdateTaskList(crDes, context.userId);
        return writeJavaObjToResponse(resp, baseRep);
    }

    /**
     * Returns a server model photo as raw PNG bytes, with HTTP caching headers. Nothing is sent
     * through the usual JSON path, and every path returns null.
     */
    private String getServerPhoto(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleException, IOException {
        GetServerPhotoRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (GetServerPhotoRequest)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }
        ServerPhotoHandler.ServerPhotoData spd = ServerPhotoHandler.getServerPhoto(reqData.getModelHash(), reqData.getType());
        // No photo data is answered with 204 and an empty body instead of an error response.
        if (spd == null || spd.photoBytes == null) {
            resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
            return null;
        }

        // 24 * 60 * 60 gives 86400 seconds. Expires is then the current time plus 86,400,000 ms,
        // which matches the max-age value.
        long cacheAge = 24 * 60 * 60;  //1 day
        long expiry = new Date().getTime() + (cacheAge * 1000);
        resp.setDateHeader("Expires", expiry);
        resp.setHeader("Cache-Control", "max-age=" + cacheAge);

        // Headers are set before the If-None-Match test, so a 304 reply also carries the cache
        // headers, ETag and Last-Modified.
        resp.setContentType("image/png");
        resp.setHeader("ETag", spd.etag);

        // Last-Modified needs an HTTP date, so the timestamp is converted to the GMT zone and
        // formatted with the RFC 1123 formatter.
        String lastModified = ZonedDateTime.ofInstant(spd.lastModified.toInstant(), ZoneId.of("GMT"))
                .format(DateTimeFormatter.RFC_1123_DATE_TIME);
        resp.setHeader("Last-Modified", lastModified);

        String etagFromClient = req.getHeader("If-None-Match");
        // Exact string comparison. An absent header gives null, which never equals the etag, so
        // the bytes are sent.
        if (spd.etag.equals(etagFromClient)) {
            //Use the cached version
            resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            return null;
        }

        // try-with-resources closes the stream after writing. A write failure is logged and turns
        // the status into 500 instead of propagating.
        try (OutputStream os = resp.getOutputStream()) {
            os.write(spd.photoBytes);
        } catch (IOException e) {
            AppLogger.error("Failed to write images to response stream", e);
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        return null;
    }

    /**
     * Builds in-band connection properties from the request and asks DcmStub.detectEntity to probe
     * them. Success answers with response code 0 and no object. Nothing is saved.
     */
    private String testOSConnection(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleException, IOException {
        TestOsConnInfo reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (TestOsConnInfo)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }

        ArrayList<Property> propList = new ArrayList<>();
        propList.add(new Property(EntityProperty.INBAND_OS_TYPE, reqData.getOsType()));
        propList.add(new Property(EntityProperty.INBAND_ADDRESS, reqData.getOsAddress()));
        propList.add(new Property(EntityProperty.INBAND_USERNAME, reqData.getOsUsername()));
        propList.add(new Property(EntityProperty.INBAND_PASSWORD, reqData.getOsPassword()));
        // The SSH port is sent only when it is positive. A port of 0 or below leaves the property
        // out.
        if (reqData.getSshPort() > 0) {
            propList.add(new Property(EntityProperty.INBAND_SSH_PORT, Integer.toString(reqData.getSshPort())));
        }

        try {
            JobResponse response = new JobResponse();
            DcmStub.detectEntity(ProtocolType.INBAND_PROTOCOL, propList.toArray(new Property[0]));
            response.setResponseCode(0);
            return writeJavaObjToResponse(resp, response);
        } catch (ConsoleStubException e) {
            return errorResponse(resp, context, e.getErrorCode(), e.getMessage());
        } catch (Exception e) {
            return errorResponse(resp, context, 0, e.getMessage());
        }
    }

    private String testRestConnection(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleException, IOException {
        TestRestConnInfo reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (TestRestConnInfo)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }
        ArrayList<Property> propList = new ArrayList<>();
        propList.add(new Property(EntityProperty.INBAND_ADDRESS,
                reqData.getRestAddress()));
        // Unlike the SSH port above, the REST port is always sent, converted to a string by
        // concatenation, so a port of 0 is sent as "0".
        propList.add(new Property(EntityProperty.INBAND_REST_PORT,
                "" + reqData.getRestPort()));
        propList.add(new Property(EntityProperty.INBAND_REST_USERNAME,
                reqData.getRestUsername()));
        propList.add(new Property(EntityProperty.INBAND_REST_PASSWORD,
                reqData.getRestPassword()));
        try {
            JobResponse response = new JobResponse();
            DcmStub.detectEntity(ProtocolType.INBAND_PROTOCOL, propList.toArray(new Property[0]));
            response.setResponseCode(0);
            return writeJavaObjToResponse(resp, response);
        } catch (ConsoleStubException e) {
            return errorResponse(resp, context, e.getErrorCode(), e.getMessage());
        } catch (Exception e) {
            return errorResponse(resp, context, 0, e.getMessage());
        }
    }

    private String getEntityPathEntities(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }
        // checkOwnerId runs before any DcModel call, so an exception from it ends the request
        // before the model is read. Later handlers repeat this order.
        TenantDcModel.checkOwnerId(reqData.getId(), context.userId);
        JobResponse response = new JobResponse();
        response.setResponseObj(DcModel.getEntityPathEntities(reqData.getId()));
        return writeJavaObjToResponse(resp, response);
    }

    private String getFirmwareTaskDeviceList(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        CriteriaDescriptor crDes = null;
        FirmwareUpdateDeviceRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (FirmwareUpdateDeviceRequest)context.jobRequest.getRequestObj();
            crDes = context.jobRequest.getCriteriaObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }
        if (crDes == null) {
            crDes = new CriteriaDescriptor();
        }
        // getAndCleanFirmwareTaskDeviceList runs on every request, before paging. The whole
        // returned array then goes through CriteriaObjHandler, which applies crDes.
        Device[] targetDevices = FirmwareUpdateManager.getInstance().getAndCleanFirmwareTaskDeviceList(reqData, context.userId);

        JobResponse res = CriteriaObjHandler
                .handleCriteriaObj(Device.class, targetDevices, crDes);
        return writeJavaObjToResponse(resp, res);
    }

    private String getEntityCapabilityInfo(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }
        TenantDcModel.checkOwnerId(reqData.getId(), context.userId);
        JobResponse response = new JobResponse();
        response.setResponseObj(DcModel.getEntityCapabilityInfo(reqData.getId()));
        return writeJavaObjToResponse(resp, response);
    }

    private String checkInventorySupport(HttpServletRequest req, HttpServletResponse resp) {
        JobResponse response = new JobResponse();
        // Takes no input and answers with InventoryManager.isEnabled.
        response.setResponseObj(InventoryManager.isEnabled());
        return writeJavaObjToResponse(resp, response);
    }

    private String cancelImportTask(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }
        // Ownership is settled by finding the id in the caller's general task list. A match
        // cancels the task and returns; if nothing matches, insufficient_privilege is thrown.
        GeneralTaskInfo[] tasks = DcModel.getGeneralTaskList(context.userId);
        for (GeneralTaskInfo task : tasks) {
            if (task.getTaskId() == reqData.getId()) {
                JobResponse response = new JobResponse();
                DcModel.cancelImportTask(reqData);
                response.setResponseObj(null);
                return writeJavaObjToResponse(resp, response);
            }
        }
        throw new ConsoleAuthCheckException(
                ConsoleResource.getMessage("insufficient_privilege"),
                ConsoleErrorCode.ERR_INSUFFICIENT_PRIVILEGE);
    }

    private String setDevicesOnPDU(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        DevicesOnPDU reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (DevicesOnPDU)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }
        // Both the PDU and each listed device go through checkOwnerId before the assignment is
        // written. An exception on any id stops the request before DcModel.setDevicesOnPDU runs.
        TenantDcModel.checkOwnerId(reqData.getPduId(), context.userId);
        for (IdName device : reqData.getDevices()) {
            TenantDcModel.checkOwnerId(device.getId(), context.userId);
        }
        JobResponse response = new JobResponse();
        DcModel.setDevicesOnPDU(reqData);
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    private String getDevicesOnPDU(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleException, IOException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }
        TenantDcModel.checkOwnerId(reqData.getId(), context.userId);
        JobResponse response = new JobResponse();
        // The flag true and the caller's userId are passed to DcModel together with the PDU id.
        response.setResponseObj(DcModel.getDevicesOnPDU(reqData.getId(), true, context.userId));
        return writeJavaObjToResponse(resp, response);
    }

    private String setOutletStatusOnPDU(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        OutletStatusOnPDU reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (OutletStatusOnPDU)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }
        // Only the PDU id is checked. The outlet settings in the bean go to DcModel with the
        // acting user.
        TenantDcModel.checkOwnerId(reqData.getPduId(), context.userId);
        JobResponse response = new JobResponse();
        DcModel.setOutletStatusOnPDU(reqData, context.user);
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    private String getOutletStatusOnPDU(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleException, IOException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }
        TenantDcModel.checkOwnerId(reqData.getId(), context.userId);
        JobResponse response = new JobResponse();
        response.setResponseObj(DcModel.getOutletStatusOnPDU(reqData.getId()));
        return writeJavaObjToResponse(resp, response);
    }

    private String getPortStatusOnSwitch(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleException, IOException {
        PortStatusOnSwitchRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (PortStatusOnSwitchRequest)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }
        TenantDcModel.checkOwnerId(reqData.getId(), context.userId);
        JobResponse response = new JobResponse();
        // forceUpdate from the request is passed on to DcModel unchanged.
        response.setResponseObj(DcModel.getPortStatusOnSwitch(reqData.getId(), reqData.isForceUpdate()));
        return writeJavaObjToResponse(resp, response);
    }

    private String getEstimator(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }
        TenantDcModel.checkOwnerId(reqData.getId(), context.userId);
        JobResponse response = new JobResponse();
        response.setResponseObj(DcModel.getEstimator(reqData.getId()));
        return writeJavaObjToResponse(resp, response);
    }


    private String getBatchEstimatorProfile(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        IdArrayRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdArrayRequest)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }

        // Uses the array overload, which checks each id in turn before the profiles are read.
        checkOwner(reqData.getId(), context.userId);
        JobResponse response = new JobResponse();
        response.setResponseObj(DcModel.getBatchEstimatorProfile(reqData.getId()));
        return writeJavaObjToResponse(resp, response);
    }

    private String getBatchEstimator(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleException, IOException {
        IdArrayRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdArrayRequest)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }
        checkOwner(reqData.getId(), context.userId);
        JobResponse response = new JobResponse();
        response.setResponseObj(DcModel.getBatchEstimator(reqData.getId()));
        return writeJavaObjToResponse(resp, response);
    }

    private String getEstimatorType(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleException, IOException {
        IdArrayRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdArrayRequest)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }
        checkOwner(reqData.getId(), context.userId);
        JobResponse response = new JobResponse();
        response.setResponseObj(DcModel.getEstimatorType(reqData.getId()));
        return writeJavaObjToResponse(resp, response);
    }

    private String enumerateStorageDevicePowerProfiles(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleStubException, ConsoleDbException {
        JobResponse response = new JobResponse();
        response.setResponseObj(DcModel.enumerateStorageDevicePowerProfiles());
        return writeJavaObjToResponse(resp, response);
    }

    private String enumerateNetworkDevicePowerProfiles(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleStubException, ConsoleDbException {
        JobResponse response = new JobResponse();
        response.setResponseObj(DcModel.enumerateNetworkDevicePowerProfiles());
        return writeJavaObjToResponse(resp, response);
    }

    private String setPowerEstimator(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleException, IOException {
        SetPwrEstimatorReq reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (SetPwrEstimatorReq)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }
        // Every id is checked before setPowerEstimator runs, so if any check throws, no estimator
        // is set for any of the ids.
        for (int deviceId : reqData.getIds()) {
            TenantDcModel.checkOwnerId(deviceId, context.userId);
        }
        DcModel.setPowerEstimator(reqData.getIds(), reqData.getEstimator());
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    private String setEntityProperty(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleException, IOException {
        SetEntityPropertyReq reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (SetEntityPropertyReq)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }
        TenantDcModel.checkOwnerId(reqData.getId(), context.userId);
        DcModel.setEntityProperty(reqData.getId(), reqData.getName(), reqData.getValue());
        // Logged only after the property has been written, so a failed write leaves no log entry.
        DcModelActionLogger.logEntityAction(context.user, DcModelAction.SetEntityProperty, reqData.getId());
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    private String setAggregrationMultiplier(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleException, IOException {
        SetAggregrationMultiplierReq reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (SetAggregrationMultiplierReq)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }
        checkOwner(reqData.getId(), context.userId);
        DcModel.setAggregrationMultiplier(reqData.getId(), reqData.getMultiplier());
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Overloads for one id and for an array. The array form checks ids in order and stops at the
     * first one that throws. An empty array checks nothing and lets the call proceed.
     */
    private static void checkOwner(int id, int userId)
            throws ConsoleException, UnsupportedEncodingException {
        TenantDcModel.checkOwnerId(id, userId);
    }

    private static void checkOwner(int[] ids, int userId)
            throws ConsoleException, UnsupportedEncodingException {
        for (int id : ids) {
            TenantDcModel.checkOwnerId(id, userId);
        }
    }

    private String enumerateServerPowerProfiles(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleStubException {
        JobResponse response = new JobResponse();
        // Takes no input. The same profile list is returned whoever the caller is.
        response.setResponseObj(DcModel.enumerateServerPowerProfiles());
        return writeJavaObjToResponse(resp, response);
    }

    private String reconnect(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleException, IOException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }
        TenantDcModel.checkOwnerId(reqData.getId(), context.userId);
        DcModel.reconnect(reqData.getId());
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    private String powerOn(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleException, IOException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            // This handler uses error code -1 for a missing bean, while most handlers use 0.
            return errorResponse(resp, context, -1,
                    "request data is empty or in invalid format");
        }
        TenantDcModel.checkOwnerId(reqData.getId(), context.userId);
        try {
            DcmStub.powerOnServer(reqData.getId());
        } catch (ConsoleStubException e) {
            throw new ConsoleIllegalArgumentException(
                    ConsoleResource.getMessage("Power_On_Fail"),
                    ConsoleErrorCode.ERR_UNKNOWN);
        }
        DcModelActionLogger.logEntityAction(context.user, DcModelAction.PowerOn, reqData.getId());
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    private String powerOff(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleException, IOException, ConsoleNotSupportedException {
        PowerOffRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (PowerOffRequest)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, -1,
                    "request data is empty or in invalid format");
        }
        TenantDcModel.checkOwnerId(reqData.getId(), context.userId);
        try {
            // The capability string is searched for the descriptions of the soft and hard
            // power-off capabilities. Either one is enough to go on.
            String capString = DcmStub.getEntityProperty(reqData.getId(), EntityProperty.CAPABILITIES);
            if (capString.contains(NodeCapabilityType.SOFT_POWER_OFF.getDescription())
                    || capString.contains(NodeCapabilityType.HARD_POWER_OFF.getDescription())) {
                // Option 0 requests soft off and option 1 hard off. Any other value throws
                // ERR_INVALID_OPERATION. The option is not matched against which capability was
                // found.
                switch (reqData.getOption()) {
                    case 0:
                        DcmStub.powerOffServer(reqData.getId(), PowerOffOption.SOFT_OFF);
                        break;
                    case 1:
                        DcmStub.powerOffServer(reqData.getId(), PowerOffOption.HARD_OFF);
                        break;
                    default:
                        throw new ConsoleIllegalArgumentException(
                                ConsoleResource.getMessage("Power_Off_Fail"),
                                ConsoleErrorCode.ERR_INVALID_OPERATION);
                }
            } else {
                // A device whose capabilities list neither power-off kind gets
                // ERR_PC_NOT_SUPPORTED.
                throw new ConsoleNotSupportedException(
                        ConsoleResource.getMessage("Power_Off_Fail"),
                        ConsoleErrorCode.ERR_PC_NOT_SUPPORTED);
            }
        } catch (ConsoleStubException e) {
            throw new ConsoleIllegalArgumentException(
                    ConsoleResource.getMessage("Power_Off_Fail"),
                    ConsoleErrorCode.ERR_UNKNOWN);
        }
        DcModelActionLogger.logEntityAction(context.user, DcModelAction.PowerOff, reqData.getId());
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    private String editDevice(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleException, IOException {
        AddEditDeviceInfo reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (AddEditDeviceInfo)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }

        // Every id in the edit goes through checkOwnerId before any logging or change is made.
        int[] ids = reqData.getIds();
        for (int i : ids) {
            Integer id = i;
            TenantDcModel.checkOwnerId(id, context.userId);
        }
        // Custom attribute definitions are read once and shared by every log call in the loop
        // below.
        Map<Integer, CustomAttributeDef> customAttributeDefs = CustomAttributeHandler.getCustomAttributesMap(true);
        // Each device's edit is logged before DcModel.editDevice runs, so a later failure leaves
        // the log entries in place.
        for (int i = 0; i < reqData.getIds().length; i++) {
            DcModelActionLogger.logEditDevice(context.user, reqData.getIds()[i], reqData, null, customAttributeDefs);
        }

        // The caller's role is passed to DcModel along with the edit.
        DcModel.editDevice(reqData, context.role);

        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    private String getDeviceEditInfo(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleException, IOException {
        IdArrayRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdArrayRequest)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }

        int[] id = reqData.getId();
        for (int i : id) {
            Integer id1 = i;
            TenantDcModel.checkOwnerId(id1, context.userId);
        }
        JobResponse response = new JobResponse();
        // The ids are checked first, then all edit infos are fetched in one call, with the flag
        // true.
        response.setResponseObj(DcModel.getDeviceEditInfo(reqData.getId(), true));
        return writeJavaObjToResponse(resp, response);
    }

    private String addDevice(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleException, IOException {
        AddEditDeviceInfo reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (AddEditDeviceInfo)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }
        // Marks the device as owned by the caller, so the owner travels with the request to
        // DcModel.addDevice.
        reqData.setHasTenantOwner(true);
        reqData.setTenantOwnerId(context.userId);

        // count the devices already owned by this tenant against its device limit
        Device[] deviceList = DcModel.getDeviceList(-1, null, -1, true);
        // The owner tag is a fixed prefix followed by the decimal user id. Example: userId 42
        // gives the prefix followed by "42". Devices whose customized info contains the tag are
        // counted as this tenant's.
        String ownerTag = "ownerid\u2800" + String.format("%d", context.userId);
        deviceList =  Arrays.stream(deviceList)
                .filter(s -> (s.getCustomizedInfo() != null && s.getCustomizedInfo().contains(ownerTag)))
                .toArray(Device[] :: new);

        UserInfo userinfo = UserMgmtHandler.getUserInfo(context.userId);
        // The limit includes the devices already owned. With a limit of 5 and 5 owned, the sixth
        // add throws; with 4 owned it goes ahead.
        if (deviceList.length >= userinfo.getDeviceNumberLimit()) {
            throw new ConsoleInvalidLicenseException(
                    ConsoleResource.getMessage("license_error_node_limit_exceeded"),
                    -1911881467);
        }

        JobResponse response = new JobResponse();
        response.setResponseObj(DcModel.addDevice(reqData));
        // The new id is read back from the AddDeviceResponse for the log entry, so logging happens
        // only after a successful add.
        DcModelActionLogger.logEntityAction(
                context.user, DcModelAction.AddDevice, ((AddDeviceResponse) response.getResponseObj()).getId());
        return writeJavaObjToResponse(resp, response);
    }

    private String addGroup(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleException, IOException {
        AddEditGroupInfo reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (AddEditGroupInfo)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }
        reqData.setHasTenantOwner(true);
        reqData.setTenantOwnerId(context.userId);
        // A tenant may only create groups of type LOGICAL_GROUP. Any other type, including null,
        // throws insufficient_privilege, because equals is called on the constant.
        if (!"LOGICAL_GROUP".equals(reqData.getType())) {
            throw new ConsoleAuthCheckException(
                    ConsoleResource.getMessage("insufficient_privilege"),
                    ConsoleErrorCode.ERR_INSUFFICIENT_PRIVILEGE);
        }
        JobResponse response = new JobResponse();
        IdResponse idRes = DcModel.addGroup(reqData);
        response.setResponseObj(idRes);
        // The new group id from DcModel is used for both the response and the log entry.
        DcModelActionLogger.logAddGroup(context.user, idRes.getId(), reqData);
        return writeJavaObjToResponse(resp, response);
    }

    private String deleteGroups(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleException, IOException {
        IdArrayRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdArrayRequest)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }

        // All ids are checked before anything is logged or deleted, so a single failing id stops
        // the whole batch.
        int[] id = reqData.getId();
        for (int i : id) {
            Integer id1 = i;
            TenantDcModel.checkOwnerId(id1, context.userId);
        }

        // One log entry per group is written before the delete runs. The reply carries whatever
        // DcModel.deleteGroups returns.
        JobResponse response = new JobResponse();
        for (int i = 0; i < reqData.getId().length; i++) {
            DcModelActionLogger.logEntityAction(context.user, DcModelAction.DeleteGroup, reqData.getId()[i]);
        }
        response.setResponseObj(DcModel.deleteGroups(reqData.getId()));
        return writeJavaObjToResponse(resp, response);
    }

    private String editGroups(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleException, IOException {
        AddEditGroupInfo reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (AddEditGroupInfo)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }

        int[] id = reqData.getId();
        for (int i : id) {
            Integer id1 = i;
            TenantDcModel.checkOwnerId(id1, context.userId);
        }

        // Each group edit is logged before DcModel.editGroups applies it.
        for (int i = 0; i < reqData.getId().length; i++) {
            DcModelActionLogger.logEditGroup(context.user, reqData.getId()[i], reqData);
        }
        JobResponse response = new JobResponse();
        response.setResponseObj(DcModel.editGroups(reqData));
        return writeJavaObjToResponse(resp, response);
    }

    private String getGroupEditInfo(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleException, IOException {
        IdArrayRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdArrayRequest)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }

        int[] id = reqData.getId();
        for (int i : id) {
            Integer id1 = i;
            TenantDcModel.checkOwnerId(id1, context.userId);
        }

        JobResponse response = new JobResponse();
        // The ids are checked, then edit info for all of them is fetched in one call.
        response.setResponseObj(DcModel.getGroupEditInfo(reqData.getId()));
        return writeJavaObjToResponse(resp, response);
    }

    private String deleteDevices(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleException, IOException {
        IdArrayRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdArrayRequest)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }

        int[] id = reqData.getId();
        for (int i : id) {
            Integer id1 = i;
            TenantDcModel.checkOwnerId(id1, context.userId);
        }

        // One log entry per device is written before the delete. The reply carries no object.
        for (int i = 0; i < reqData.getId().length; i++) {
            DcModelActionLogger.logEntityAction(context.user, DcModelAction.DeleteDevice, reqData.getId()[i]);
        }

        DcModel.deleteDevices(reqData.getId());

        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * With criteria, the tenant-filtered list is sorted and paged. Without criteria, the
     * tenant-filtered list from DcModel is returned without path info applied.
     */
    private String getDeviceList(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleException, IOException {
        DeviceSearchReq reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (DeviceSearchReq)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }

        CriteriaDescriptor crDes = null;
        if (context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
        }
        JobBaseResponse res;
        if (crDes != null) {
            boolean sortByCustom = false;
            // A first sort field ending in * selects sorting by a custom attribute. For it the
            // check against Device fields is skipped, and DcModel does the sorting and paging.
            if (crDes.getSortObj() != null && crDes.getSortObj().length > 0
                    && crDes.getSortObj()[0].getField().endsWith("*")) {
                sortByCustom = true;
            }
            if (!sortByCustom) {
                // A non-null result from checkCriteriaObj is written back in place of the list.
                JobBaseResponse res1 = CriteriaObjHandler.checkCriteriaObj(Device.class, crDes);
                if (res1 != null) {
                    return writeJavaObjToResponse(resp, res1);
                }
            }
            // The model query uses the session's current user id, while the tenant filter that
            // follows uses the job context.
            int userId = UserMgmtHandler.getCurrentUserId(req);
            Device[] deviceList = DcModel.getDeviceList(-1, reqData, userId, true);
            deviceList = TenantDcModel.FilterTenantDevice(deviceList, context);

            if (!sortByCustom) {

                // deviceId is added as a second sort key in the same direction as the first, so
                // rows that tie on the first key keep a fixed order across pages. E.g. name
                // ascending becomes [name asc, deviceId asc]. This is done only when at least one
                // sort entry is present.
                if (crDes.getSortObj() != null && crDes.getSortObj().length > 0) {
                    SortDescriptor[] newdesc = new SortDescriptor[2];
                    newdesc[0] = crDes.getSortObj()[0];
                    newdesc[1] = new SortDescriptor();
                    newdesc[1].setField("deviceId");
                    newdesc[1].setOrder(newdesc[0].getOrder());
                    crDes.setSortObj(newdesc);
                }

                res = CriteriaObjHandler.handleCriteriaObj(Device.class, deviceList, crDes);

            } else {
                res = DcModel.sortAndPageDevicesByCustomField(deviceList, crDes);
            }

            // Path info is set only on the page that is returned, after paging, so only those
            // devices are processed.
            DcModel.setDeviceListPath((Device[])((JobResponse)res).getResponseObj());
        } else {
            JobResponse response = new JobResponse();
            response.setResponseObj(TenantDcModel.FilterTenantDevice(
                    DcModel.getDeviceList(-1, reqData, context.userId, false), context));
            res = response;
        }
        return writeJavaObjToResponse(resp, res);
    }

    /**
     * Lists the caller's devices under the dashboard entity. When a logical group id is given, it
     * returns only those devices not already in that group.
     */
    private String getDeviceListEx(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleException, IOException {
        DeviceSearchReqEx reqData = null;
        Device[] devices;

        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (DeviceSearchReqEx)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }

        CriteriaDescriptor crDes = null;
        if (context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
        }
        int userId = UserMgmtHandler.getCurrentUserId(req);

        // The root of the search is the entity configured for the user's dashboard, not one named
        // in the request.
        int entityId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);
        int logicalGroupId = reqData.getLogicalGroupId();
        // The group id is cleared so that the first query is not limited to the group. It is
        // restored below for the second query.
        reqData.setLogicalGroupId(-1);
        devices = TenantDcModel.FilterTenantDevice(
                DcModel.getDeviceList(entityId, reqData, -1, true), context);

        // Example: a base list with ids [1,2,3,4] and a group holding [2,4] gives [1,3]. Matching
        // is by device id in a nested loop, so the cost grows with the product of the two list
        // sizes. A group id of 0 or below skips this step.
        if (logicalGroupId > 0) {
            reqData.setLogicalGroupId(logicalGroupId);
            ArrayList<Device> resList = new ArrayList<>();
            // The group's devices are not tenant-filtered here. They only serve to remove ids from
            // the list that was already filtered.
            Device[] deviceListToRemove = DcModel.getDeviceList(reqData.getLogicalGroupId(), reqData, -1, true);

            for (Device device : devices) {

                boolean toRemove = false;
                for (Device deviceToRemove : deviceListToRemove) {
                    if (device.getDeviceId() == deviceToRemove.getDeviceId()) {
                        toRemove = true;
                        break;
                    }
                }
                if (!toRemove) {
                    resList.add(device);
                }
            }
            devices = resList.toArray(new Device[0]);
        }

        JobBaseResponse res;
        if (crDes != null) {
            res = CriteriaObjHandler.checkCriteriaObj(Device.class, crDes);
            if (res != null) {
                return writeJavaObjToResponse(resp, res);
            }

            DcModel.setDeviceListPath(devices);
            // The full list, before paging, is kept in the session for exportDeviceListDo, so an
            // export covers every match and not just the shown page. Path info is set on it only
            // when criteria are present.
            req.getSession().setAttribute("ExportDeviceList", devices);
            res = CriteriaObjHandler.handleCriteriaObj(Device.class, devices, crDes);
        } else {
            JobResponse response = new JobResponse();
            req.getSession().setAttribute("ExportDeviceList", devices);
            response.setResponseObj(devices);
            res = response;
        }
        return writeJavaObjToResponse(resp, res);
    }

    private String statisticDeviceStatus(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        JobResponse response = new JobResponse();
        int userId = UserMgmtHandler.getCurrentUserId(req);
        // Defaults to the dashboard entity. A request bean, when present, replaces it with its own
        // id.
        int selectedEntityId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest)context.jobRequest.getRequestObj();
            if (reqData != null) {
                selectedEntityId = reqData.getId();
            }
        }
        response.setResponseObj(DcModel.tenantStatisticDeviceStatus(selectedEntityId, userId));
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Stores nothing and only returns the Do URL. The export depends on the ExportDeviceList
     * attribute left by the latest getDeviceListEx call in this session.
     */
    private String exportDeviceList(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        String url = req.getRequestURL().toString();
        url += "Do";

        JobResponse response = new JobResponse();
        response.setResponseObj(url);
        return writeJavaObjToResponse(resp, response);
    }

    private String exportDeviceListDo(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleException, IOException {
        // Without an earlier getDeviceListEx in this session there is nothing to export, and the
        // response stays empty.
        Object obj = req.getSession().getAttribute("ExportDeviceList");
        if (obj == null) {
            return null;
        }
        Device[] deviceList = (Device[])obj;
        PrintWriter writer = null;
        resp.setContentType("text/csv; charset=UTF-8");
        resp.setHeader("Content-Disposition", "attachment; filename=DeviceList.csv");

        try {
            writer = resp.getWriter();
            // A byte order mark is written first so that readers of the file recognise it as
            // UTF-8. If getWriter fails, only the headers have been set.
            writer.print('\ufeff');
        } catch (Exception e) {
            return null;
        }

        try {
            ExportDeviceSearchResult worker = new ExportDeviceSearchResult(writer, deviceList, false);
            worker.export();
        } catch (Exception e) {
            // On failure a message line is appended to the CSV, so the client still receives a
            // file instead of an error status. The writer is closed either way.
            writer.println("Export measurement data failed with exception, please check log for more information.");
        } finally {
            writer.close();
        }

        return null;
    }

    private String getBladeList(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleException, IOException {
        BladeSearchReq reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (BladeSearchReq)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }

        CriteriaDescriptor crDes = null;
        if (context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
        }
        JobBaseResponse res;
        if (crDes != null) {
            // A non-null result from checkCriteriaObj is returned in place of the list. The blade
            // list is fetched inside each branch, after that check.
            res = CriteriaObjHandler.checkCriteriaObj(Device.class, crDes);
            if (res != null) {
                return writeJavaObjToResponse(resp, res);
            }
            res = CriteriaObjHandler
                    .handleCriteriaObj(Device.class, DcModel.getBladeList(reqData), crDes);
        } else {
            JobResponse response = new JobResponse();
            response.setResponseObj(DcModel.getBladeList(reqData));
            res = response;
        }
        return writeJavaObjToResponse(resp, res);
    }

    private String enumerateDirectChildren(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleStubException, ConsoleException,
            IllegalArgumentException {

        IdPropertyArray reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdPropertyArray)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }

        // Each parent id in the request must pass checkOwnerId before any children are listed.
        for (IdProperty idProp : reqData.getDatas()) {
            TenantDcModel.checkOwnerId(idProp.getId(), context.userId);
        }

        CriteriaDescriptor crDes = null;
        if (context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
        }

        JobResponse response = new JobResponse();

        // Children come back from DcModel and are narrowed by FilterTenantGroup before criteria
        // are applied, so paging counts only the entities the filter keeps.
        Entity[] entityList = TenantDcModel.FilterTenantGroup(
                DcModel.enumerateDirectChildren(reqData.getDatas()).getEntityList(), context);

        if (crDes != null) {
            JobBaseResponse res = CriteriaObjHandler.checkCriteriaObj(Entity.class, crDes);
            if (res != null) {
                return writeJavaObjToResponse(resp, res);
            }
            // Only the Entity[] payload of the handled response is kept and is rewrapped in a
            // SubEntityListResponse, so the reply has the same shape with or without criteria.
            entityList = (Entity[])CriteriaObjHandler.handleCriteriaObj(Entity.class, entityList, crDes).getResponseObj();
        }
        SubEntityListResponse subEntityListResp = new SubEntityListResponse();
        subEntityListResp.setEntityList(entityList);
        response.setResponseObj(subEntityListResp);
        return writeJavaObjToResponse(resp, response);
    }

    private String deleteGeneralTask(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException, ConsoleStubException, ConsoleDbException,
            ConsoleSecurityException {

        GeneralTaskRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (GeneralTaskRequest)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }

        // The task is deleted only if its id is in the caller's task list. An id not found there
        // still gets a success reply with nothing deleted, whereas cancelImportTask throws in that
        // case.
        GeneralTaskInfo[] tasks = DcModel.getGeneralTaskList(context.userId);
        for (GeneralTaskInfo task : tasks) {
            if (task.getTaskId() == reqData.getId()) {
                DcModel.deleteGeneralTask(reqData);
                JobResponse response = new JobResponse();
                response.setResponseObj(null);
                return writeJavaObjToResponse(resp, response);
            }

        }
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    private String getGeneralTaskList(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException, ConsoleStubException, ConsoleDbException,
            ConsoleSecurityException {

        JobContext context = getJobContext(req);
        CriteriaDescriptor crDes = null;
        if (context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
        }
        JobBaseResponse res;
        if (crDes != null) {
            res = CriteriaObjHandler.checkCriteriaObj(GeneralTaskInfo.class, crDes);
            if (res != null) {
                return writeJavaObjToResponse(resp, res);
            }
            // The list is scoped to the caller's userId before criteria are applied.
            res = CriteriaObjHandler.handleCriteriaObj(
                    GeneralTaskInfo.class, DcModel.getGeneralTaskList(context.userId), crDes);
        } else {

            JobResponse response = new JobResponse();
            response.setResponseObj(DcModel.getGeneralTaskList(context.userId));
            res = response;
        }
        return writeJavaObjToResponse(resp, res);
    }

    private String importExcel(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException, ConsoleStubException {
        JobContext context = getJobContext(req);
        ImportExcelRequestData reqData = null;
        if (context.jobRequest != null) {
            reqData = (ImportExcelRequestData)context.jobRequest.getRequestObj();
        }

        // A missing bean and a file name outside the data files folder both get error -1.
        if (reqData == null) {
            return errorResponse(resp, context, -1,
                    "request data is empty or in invalid format");
        } else if (!ConsoleUtility.isInDataFilesFolder(reqData.getFilename())) {
            return errorResponse(resp, context, -1,
                    "request data is empty or in invalid format");
        }
        ActionLogger.logImportExcel(context.user, "import excel", reqData.getOriginalname());
        JobResponse response = new JobResponse();
        // The import reads the file named in the bean, which is a name returned earlier by
        // uploadExcel. The caller's userId is passed in two argument positions. The reply carries
        // no object.
        ExcelImporter.getInstance()
                .beginImport(
                        reqData.getPassword(), reqData.getFilename(), reqData.getOriginalname(),
                        context.userId, reqData.getNote(), reqData.isCpuTelemetryCap(),
                        reqData.isHasOverrideCredentials(), reqData.getOverrideCredentials(), context.userId);
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    private String uploadExcel(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException, ConsoleStubException {

        InputStream is = null;
        JobContext context = getJobContext(req);
        try {
            Part part = req.getPart(DEFAULT_FILE_PART_NAME);
            if (part != null) {
                is = part.getInputStream();
            }
        } catch (IllegalStateException e) {
            // just means there are no multiparts
        } catch (ServletException e) {
            // just means there are no multiparts
        }
        if (is == null) {
            is = FileUploadUtility.getInputStream(req);
        }
        if (is == null) {
            return errorResponse(resp, context, -1,
                    "request data is empty or in invalid format");
        }

        // Needs both an upload stream and a parsed ImportExcelRequestData bean. The bean's
        // filename is passed to saveFile.
        ImportExcelRequestData reqData = null;
        if (context.jobRequest != null) {
            reqData = (ImportExcelRequestData)context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, -1,
                    "request data is empty or in invalid format");
        }

        try {
            JobResponse response = new JobResponse();
            int userId = UserMgmtHandler.getCurrentUserId(req);
            // The server-side name returned by saveFile goes both to the client and into the
            // session, where deleteResultFile finds it.
            String newFile = ExcelImporter.getInstance()
                    .saveFile(is, reqData.getFilename(), userId);
            req.getSession().setAttribute(LATEST_UPLOAD_EXCEL_FILE, newFile);
            response.setResponseObj(newFile);
            return writeJavaObjToResponse(resp, response);
        } finally {
            is.close();
        }
    }

    private String reImportFailedDevices(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException, ConsoleStubException {
        JobContext context = getJobContext(req);
        IdRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (IdRequest)context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, -1,
                    "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        int userId = UserMgmtHandler.getCurrentUserId(req);
        // The session user id is passed twice, with the task id from the request between the two.
        ExcelImporter.getInstance()
                .reImportFailedDevices(userId, reqData.getId(), userId);
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    private String getResultFile(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest)context.jobRequest.getRequestObj();
        }

        // Ids of zero or below are rejected with code 0 before any lookup is made.
        if (reqData == null || reqData.getId() <= 0) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }

        // The task is looked up for this user and this id. A null result is answered with
        // insufficient_privilege, and nothing is stored in the session.
        ImportTaskInfo taskInfo = ExcelImporter.getInstance().getImportTask(context.userId, reqData.getId());
        if (null != taskInfo) {
            req.getSession().setAttribute(IMPORT_RESULT_FILE_REQUEST, reqData.getId());
            String url = req.getRequestURL().toString();
            //get session and use value of id
            url += "Do";
            JobResponse response = new JobResponse();
            response.setResponseObj(url);
            return writeJavaObjToResponse(resp, response);
        } else {
            throw new ConsoleAuthCheckException(
                    ConsoleResource.getMessage("insufficient_privilege"),
                    ConsoleErrorCode.ERR_INSUFFICIENT_PRIVILEGE);
        }

    }

    private String deleteResultFile(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        // The file to delete comes from the session value set by uploadExcel, not from the
        // NameRequest bean. Without an upload in this session, the reply is error code 0.
        Object obj = req.getSession().getAttribute(LATEST_UPLOAD_EXCEL_FILE);
        if (obj == null) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }
        String fileName = (String)obj;

        JobResponse response = new JobResponse();
        ExcelImporter.deleteResultFile(fileName);
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    private String getResultFileDo(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {

        JobContext context = getJobContext(req);
        Object obj = req.getSession().getAttribute(IMPORT_RESULT_FILE_REQUEST);
        if (obj == null) {
            return null;
        }
        int taskId = (Integer)obj;
        // The task is looked up again for the current user, so the stored id is honoured only
        // while getImportTask still returns a task for it.
        ImportTaskInfo taskInfo = ExcelImporter.getInstance().getImportTask(context.userId, taskId);
        if (null != taskInfo) {

            resp.setContentType("application/x-download");
            // The task's file name becomes the attachment name. The manager then writes the result
            // straight into the response stream.
            resp.setHeader("Content-Disposition", "attachment; filename=" + taskInfo.getFileName());
            OutputStream os = null;

            try {
                os = resp.getOutputStream();
            } catch (Exception e) {
                return null;
            }

            ExcelImporter.getInstance().getResultFile(os, context.userId, taskId);
        } else {
            throw new ConsoleAuthCheckException(
                    ConsoleResource.getMessage("insufficient_privilege"),
                    ConsoleErrorCode.ERR_INSUFFICIENT_PRIVILEGE);
        }

        return null;
    }

    private String getCapacityInfo(HttpServletRequest req, HttpServletResponse resp)
            throws UnsupportedEncodingException, ConsoleException {
        // Uses the dashboard entity of the session user and checks it against the context user
        // before capacity is read.
        int userId = UserMgmtHandler.getCurrentUserId(req);
        int entityId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);
        JobContext context = getJobContext(req);
        TenantDcModel.checkOwnerId(entityId, context.userId);
        JobResponse response = new JobResponse();
        response.setResponseObj(DcModel.getCapacityInfo(entityId));
        return writeJavaObjToResponse(resp, response);
    }

    private String getLogicalGroupNodes(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleException, IOException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }

        CriteriaDescriptor crDes = null;
        if (context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
        }
        // The group is checked after criteria are read but before any model access. Its direct
        // devices are then tenant-filtered before paging.
        TenantDcModel.checkOwnerId(reqData.getId(), context.userId);
        JobBaseResponse res;
        if (crDes != null) {
            res = CriteriaObjHandler.checkCriteriaObj(Device.class, crDes);
            if (res != null) {
                return writeJavaObjToResponse(resp, res);
            }

            res = CriteriaObjHandler.handleCriteriaObj(Device.class,
                    TenantDcModel.FilterTenantDevice(
                            DcModel.getDirectDevicesInGroup(reqData.getId()), context), crDes);
        } else {
            JobResponse response = new JobResponse();
            response.setResponseObj(
                    TenantDcModel.FilterTenantDevice(
                            DcModel.getDirectDevicesInGroup(reqData.getId()), context));
            res = response;
        }
        return writeJavaObjToResponse(resp, res);
    }

    private String associateGroup(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException, ConsoleStubException, ConsoleDbException,
            ConsoleSecurityException {
        AssociateDisAssociateGroupRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (AssociateDisAssociateGroupRequest)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }

        // Every entity and the target parent must pass checkOwnerId before anything is logged or
        // moved.
        int[] entities = reqData.getEntities();
        for (int i : entities) {
            Integer id = i;
            TenantDcModel.checkOwnerId(id, context.userId);
        }

        int newParentId = reqData.getParentId();
        TenantDcModel.checkOwnerId(newParentId, context.userId);

        // One log entry per entity, naming the new parent, is written before
        // DcModel.associateGroup runs.
        for (int i = 0; i < reqData.getEntities().length; i++) {
            DcModelActionLogger.logAssociationAction(context.user, DcModelAction.Associate, reqData.getEntities()[i], newParentId);
        }

        JobResponse response = new JobResponse();
        response.setResponseObj(DcModel.associateGroup(reqData));
        return writeJavaObjToResponse(resp, response);
    }

    private String disAssociateGroup(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException, ConsoleStubException, ConsoleDbException,
            ConsoleSecurityException {

        AssociateDisAssociateGroupRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (AssociateDisAssociateGroupRequest)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }

        // The parent id is read first but checked only after all the entities, the same order of
        // checks as in associateGroup.
        int newParentId = reqData.getParentId();
        int[] entities = reqData.getEntities();
        for (int i : entities) {
            Integer id = i;
            TenantDcModel.checkOwnerId(id, context.userId);
        }
        TenantDcModel.checkOwnerId(newParentId, context.userId);

        for (int i = 0; i < reqData.getEntities().length; i++) {
            DcModelActionLogger.logAssociationAction(context.user, DcModelAction.Disassociate, reqData.getEntities()[i], newParentId);
        }

        JobResponse response = new JobResponse();
        response.setResponseObj(DcModel.disAssociateGroup(reqData));
        return writeJavaObjToResponse(resp, response);
    }

    private String getChassisAndBladeInfo(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleException, IOException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0,
                    "request data is empty or in invalid format");
        }
        TenantDcModel.checkOwnerId(reqData.getId(), context.userId);
        JobResponse response = new JobResponse();
        // The entity is checked, then chassis and blade info for it is returned as is.
        response.setResponseObj(DcModel.getChassisAndBladeInfo(reqData.getId()));
        return writeJavaObjToResponse(resp, response);
    }

    private String getModelList(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {

        JobResponse response = new JobResponse();
        // The model list is requested for the session's current user, not for the job context's
        // user.
        response.setResponseObj(DcModel.getModelList(UserMgmtHandler.getCurrentUserId(req)));
        return writeJavaObjToResponse(resp, response);
    }
}
