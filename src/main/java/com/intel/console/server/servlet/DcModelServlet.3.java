package com.intel.console.server.servlet;

import com.intel.console.server.bean.IdArrayRequest;
import com.intel.console.server.bean.IdRequest;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.NameRequest;
import com.intel.console.server.bean.dcModel.AddDeviceResponse;
import com.intel.console.server.bean.dcModel.AddEditDeviceInfo;
import com.intel.console.server.bean.dcModel.DevicesOnPDU;
import com.intel.console.server.bean.dcModel.OutletStatusOnPDU;
import com.intel.console.server.bean.dcModel.PortStatusOnSwitchRequest;
import com.intel.console.server.bean.dcModel.PowerOffRequest;
import com.intel.console.server.bean.dcModel.SetAggregrationMultiplierReq;
import com.intel.console.server.bean.dcModel.SetEntityPropertyReq;
import com.intel.console.server.bean.dcModel.SetEntityReceiveSnmpAlertReq;
import com.intel.console.server.bean.dcModel.SetPwrEstimatorReq;
import com.intel.console.server.bean.dcModel.SetServerPhotoRequest;
import com.intel.console.server.bean.setting.UserInfo;
import com.intel.console.server.dcModeling.CustomAttributeHandler;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.dcModeling.DcModelAction;
import com.intel.console.server.dcModeling.DcModelActionLogger;
import com.intel.console.server.dcModeling.ServerPhotoHandler;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleNotSupportedException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.JobContext;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.inventory.InventoryManager;
import com.intel.console.server.login.UserMgmtHandler;
import com.intel.dcm.api.constants.PowerOffOption;
import com.intel.dcm.api.helpers.CustomAttributeDef;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

/**
 * Servlet endpoints for the data-center model. Almost every handler takes its typed request object
 * from the job context and returns an error response with code 0 (powerOn and powerOff use -1)
 * when that object is missing. The cast assumes the job request was decoded into the matching bean
 * type; a different type throws ClassCastException instead of an error response.
 */
public class DcModelServlet extends BaseServlet {

    /**
     * Stores front and back photos for a server. Uploads are read from multipart parts named
     * uploadedfile0 and uploadedfile1. Streams are collected in index order, so if only one part
     * is present the list has a single entry and its position no longer says front or back.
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
        // Parts are only read when at least one file name is set. With both names null, an empty
        // list is passed on, and any uploaded parts are ignored.
        if (reqData.getFrontFileName() != null || reqData.getBackFileName() != null) {
            // The bound of 2 matches the two part names uploadedfile0 and uploadedfile1; a third
            // upload part is never read.
            for (int fileIndex = 0; fileIndex < 2; fileIndex++) {
                try {
                    Part part = req.getPart("uploadedfile" + fileIndex);
                    if (part != null) {
                        // photos are limited to 2 MB
                        if (part.getSize() > 2097152L) {
                            throw new ConsoleIllegalArgumentException(
                                    ConsoleResource.getMessage("ERR_SET_SERVER_PHOTO_TOO_LARGE"),
                                    ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                                    -1911685109);
                        }
                        photoInputStreams.add(part.getInputStream());
                    }
                } catch (ConsoleIllegalArgumentException e) {
                    throw e;
                } catch (Exception e) {
                    // Any other failure reading a part, such as a request that is not multipart,
                    // becomes an argument error whose last argument is the index of the failing
                    // part.
                    throw new ConsoleIllegalArgumentException("Error in getting upload file stream", e,
                            ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.NULL_VALUE, fileIndex);
                }
            }
        }
        // Streams already opened stay in the list if a later part fails, because the exception
        // leaves before this call.
        ServerPhotoHandler.setServerPhoto(reqData, photoInputStreams);
        return writeJavaObjToResponse(resp, new JobResponse());
    }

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
        // The response carries whatever DcModel.searchEntity returns for the given name.
        response.setResponseObj(DcModel.searchEntity(reqData.getName()));
        return writeJavaObjToResponse(resp, response);
    }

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

    private String checkInventorySupport(HttpServletRequest req, HttpServletResponse resp) {
        JobResponse response = new JobResponse();
        // Needs no request data; it only reports whether inventory support is enabled.
        response.setResponseObj(InventoryManager.isEnabled());
        return writeJavaObjToResponse(resp, response);
    }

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
        // The whole request bean is passed on rather than just its id. The response object is set
        // to null because nothing is returned.
        DcModel.cancelImportTask(reqData);
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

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
        // false and -1 are fixed arguments for this endpoint; callers cannot change them.
        response.setResponseObj(DcModel.getDevicesOnPDU(reqData.getId(), false, -1));
        return writeJavaObjToResponse(resp, response);
    }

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
        // The acting user is passed so the outlet change can be attributed to them.
        DcModel.setOutletStatusOnPDU(reqData, context.user);
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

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
        // forceUpdate comes from the request, so the client decides whether the port status is
        // refreshed.
        response.setResponseObj(DcModel.getPortStatusOnSwitch(reqData.getId(), reqData.isForceUpdate()));
        return writeJavaObjToResponse(resp, response);
    }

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
        // IdArrayRequest.getId returns the array of ids, so one call covers every entity in the
        // batch.
        response.setResponseObj(DcModel.getBatchEstimatorProfile(reqData.getId()));
        return writeJavaObjToResponse(resp, response);
    }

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
     * Profile listings need no request body and skip the job context, so no empty-request check
     * happens here.
     */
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
        // One estimator is applied to every id in the request.
        DcModel.setPowerEstimator(reqData.getIds(), reqData.getEstimator());

        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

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
        // The property is set before it is logged, so a failed set throws and nothing is logged.
        DcModel.setEntityProperty(reqData.getId(), reqData.getName(), reqData.getValue());

        DcModelActionLogger.logEntityAction(context.user, DcModelAction.SetEntityProperty, null, reqData.getId(),
                null, String.format("[%s=%s]", reqData.getName(), reqData.getValue()));
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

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
        // The whole id list is updated first; then one log entry is written per id. If the update
        // throws, nothing is logged.
        DcModel.setEntityReceiveSnmpAlert(reqData.getEntityIds(), reqData.getValue());

        for (int id : reqData.getEntityIds()) {
            DcModelActionLogger.logEntityAction(context.user, DcModelAction.SetEntityReceiveSnmpAlert, id);
        }
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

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
     * Takes no request data and returns every PDU.
     */
    private String getAllPDUs(HttpServletRequest req, HttpServletResponse resp) throws ConsoleStubException {
        JobResponse response = new JobResponse();
        response.setResponseObj(DcModel.getAllPDUs());
        return writeJavaObjToResponse(resp, response);
    }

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

    private String enumerateServerPowerProfiles(HttpServletRequest req, HttpServletResponse resp)
            throws ConsoleStubException {
        JobResponse response = new JobResponse();
        response.setResponseObj(DcModel.enumerateServerPowerProfiles());
        return writeJavaObjToResponse(resp, response);
    }

    private String reconnect(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }
        // reconnect returns nothing, so the response object is null.
        DcModel.reconnect(reqData.getId());
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    private String powerOn(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            // This uses code -1, unlike the 0 used by most handlers in this servlet.
            return errorResponse(resp, context, -1, "request data is empty or in invalid format");
        }
        try {
            // Stub failures are turned into an argument error with the localized Power_On_Fail
            // message. The original cause is not attached.
            DcmStub.powerOnServer(reqData.getId());
        } catch (ConsoleStubException e) {
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("Power_On_Fail"),
                    -1895890944);
        }
        // Logging happens only after the power-on call returns, so a failed attempt is never
        // logged as a power-on.
        DcModelActionLogger.logEntityAction(context.user, DcModelAction.PowerOn, reqData.getId());
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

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
            // Capabilities come back as a string, and a power-off option is only attempted if it
            // names soft or hard power off. capString is dereferenced directly, so a null property
            // would throw NullPointerException, which the catch below does not handle.
            String capString = DcmStub.getEntityProperty(reqData.getId(), EntityProperty.CAPABILITIES);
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
                // Any option other than 0 or 1 fails with Power_Off_Fail before a power command is
                // sent.
                default:
                    throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("Power_Off_Fail"),
                            -1912471549);
                }
            } else {
                // A node with neither capability gets a not-supported error, not an argument
                // error, so callers can tell the two cases apart.
                throw new ConsoleNotSupportedException(ConsoleResource.getMessage("Power_Off_Fail"),
                        -1911815391);
            }
        } catch (ConsoleStubException e) {
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("Power_Off_Fail"),
                    -1895890944);
        }
        DcModelActionLogger.logEntityAction(context.user, DcModelAction.PowerOff, reqData.getId());
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    private String editDevice(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        AddEditDeviceInfo reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (AddEditDeviceInfo) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        // Users and custom attribute definitions are loaded once and shared by every per-device
        // log call instead of being fetched per id.
        UserInfo[] userInfo = UserMgmtHandler.getUsers();
        Map<Integer, CustomAttributeDef> customAttributeDefs = CustomAttributeHandler.getCustomAttributesMap(true);
        // Edits are logged before DcModel.editDevice runs, presumably so the log can compare the
        // new values with the device state before the edit. This also means entries are written
        // even if the edit then fails.
        for (int i = 0; i < reqData.getIds().length; i++) {
            DcModelActionLogger.logEditDevice(context.user, reqData.getIds()[i], reqData,
                    userInfo, customAttributeDefs);
        }

        // The caller's role is passed in, so role-based limits on what may be edited are applied
        // inside DcModel.editDevice.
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
        // Whether the caller is an admin or power user is checked on the raw request and controls
        // what edit info is returned.
        response.setResponseObj(DcModel.getDeviceEditInfo(reqData.getId(), UserMgmtHandler.isAdminOrPowerUser(req)));
        return writeJavaObjToResponse(resp, response);
    }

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
        // The new device is attributed to the numeric user id, while the log below uses the user
        // object.
        response.setResponseObj(DcModel.addDevice(reqData, context.userId));
        // The cast relies on DcModel.addDevice returning an AddDeviceResponse, and the log records
        // the id it assigned. If addDevice throws, nothing is logged.
        DcModelActionLogger.logEntityAction(context.user, DcModelAction.AddDevice,
                ((AddDeviceResponse) response.getResponseObj()).getId());
        return writeJavaObjToResponse(resp, response);
    }

}
