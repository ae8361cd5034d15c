/*
 * Serves the event-related operations of the console's servlet API: the request's op name picks
 * one handler, which reads the request bean and optional criteria (filter, sort, page) from the
 * JobContext, calls EventReqHandler, SnmpEventHandler, SnmpTrapRecieverManager, MailProxy, DcmStub
 * or PredefinedEventSettingManager, and writes back a JobResponse, IdResponse or error.
 * getRequestObjClass reports, from REQUEST_OBJ_CLASS_MAP, the bean class expected for each op, and
 * a static block adds the state-changing ops to the inherited privilegedOps set. Listing handlers
 * narrow events to the ids returned by getAllSubEntityIds by appending an entityId filter, and
 * setLoginEventData moves pagination to the page holding the user's login time. Both CSV exports
 * take two requests: the first stores its input in the HTTP session and returns a URL, and the
 * second reads it back and streams the file.
 */
package com.intel.console.server.servlet;

import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.FilterDescriptor;
import com.intel.console.server.bean.IdArrayRequest;
import com.intel.console.server.bean.IdRequest;
import com.intel.console.server.bean.IdResponse;
import com.intel.console.server.bean.JobBaseResponse;
import com.intel.console.server.bean.JobErrorResponse;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.PaginationDescriptor;
import com.intel.console.server.bean.SortDescriptor;
import com.intel.console.server.bean.event.DisableSnmpEventRequest;
import com.intel.console.server.bean.event.EmailReceiverData;
import com.intel.console.server.bean.event.EventAcknowledgeReq;
import com.intel.console.server.bean.event.EventCategory;
import com.intel.console.server.bean.event.EventData;
import com.intel.console.server.bean.event.EventDataRequest;
import com.intel.console.server.bean.event.EventExportData;
import com.intel.console.server.bean.event.EventInventoryData;
import com.intel.console.server.bean.event.EventStatisticData;
import com.intel.console.server.bean.event.EventStatisticReq;
import com.intel.console.server.bean.event.NotificationData;
import com.intel.console.server.bean.event.PredefinedEventSettingData;
import com.intel.console.server.bean.event.PredefinedEventSettingDataArray;
import com.intel.console.server.bean.event.RemoveNotificationData;
import com.intel.console.server.bean.event.SaveSnmpEventConfigurationRequest;
import com.intel.console.server.bean.event.SnmpEventData;
import com.intel.console.server.bean.event.SnmpTrapRecieverData;
import com.intel.console.server.bean.event.ThresholdReferenceData;
import com.intel.console.server.bean.setting.EmailConfig;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.event.EventReqHandler;
import com.intel.console.server.event.EventUtil;
import com.intel.console.server.event.ExportEventData;
import com.intel.console.server.event.MailProxy;
import com.intel.console.server.event.PredefinedEventSettingManager;
import com.intel.console.server.event.SnmpTrapRecieverManager;
import com.intel.console.server.event.emailGroup.EmailGroupConfig;
import com.intel.console.server.event.emailGroup.EmailUtil;
import com.intel.console.server.exception.ConsoleConfigException;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.JobContext;
import com.intel.console.server.infrastructure.ActionLogger;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.datamanagement.CriteriaObjHandler;
import com.intel.console.server.login.UserMgmtHandler;
import com.intel.console.server.report.dashboard.ReportDashboard;
import com.intel.console.server.snmpEvent.SnmpEventHandler;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.constants.GlobalProperty;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.UnhealthySensorThresholdData;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Every handler follows one shape: fetch the JobContext, cast the request bean to the class
 * registered for its op, reject a null bean with ERR_RES_CODE, call a manager or handler, and
 * return the String from writeJavaObjToResponse or errorResponse.
 */
public class EventServlet extends BaseServlet {
    private static final long serialVersionUID = 1L;
    /**
     * Every error reply built in this class uses this one generic code, so the message text is the
     * only thing that tells a caller which check failed.
     */
    private static final int ERR_RES_CODE = ConsoleErrorCode.ERR_UNKNOWN;
    /**
     * Maps an op name to the bean class of its request body; a HashMap lookup gives null for ops
     * that are not keys, which is the case for getAlertCount, getEmailConfig,
     * getDisconnectedHoursConfig, getLatestEventData, getAllEntityWithSNMPAlerts and the export
     * ops.
     */
    private static final HashMap<String,Class> REQUEST_OBJ_CLASS_MAP = new HashMap<>();
    private static final HashSet<String> VIEW_PRIVILEGE_OPS = new HashSet<>();

    static {
        // Each key must match, character for character, the op string tested in doJob, because the
        // handler for that op casts getRequestObj() to the class registered here and a different
        // class would fail that cast.
        REQUEST_OBJ_CLASS_MAP.put("getThresholdReferenceData", ThresholdReferenceData.class);
        REQUEST_OBJ_CLASS_MAP.put("getEventStatisticData", EventStatisticReq.class);
        REQUEST_OBJ_CLASS_MAP.put("exportEventReport", EventExportData.class);
        // Four of these ops share EventDataRequest, whose getId, getEventId, isCompressed and
        // isGotoLoginPage values choose the listing branch in enumerateEventData, getEventData and
        // enumerateEventDataAck.
        REQUEST_OBJ_CLASS_MAP.put("enumerateEventData", EventDataRequest.class);
        REQUEST_OBJ_CLASS_MAP.put("enumerateEventDataCompressedView", EventDataRequest.class);
        REQUEST_OBJ_CLASS_MAP.put("enumerateEventDataAck", EventDataRequest.class);
        REQUEST_OBJ_CLASS_MAP.put("getEventData", EventDataRequest.class);
        REQUEST_OBJ_CLASS_MAP.put("getRecentInventoryChangesData", EventDataRequest.class);
        REQUEST_OBJ_CLASS_MAP.put("enumerateNotifications", IdRequest.class);
        REQUEST_OBJ_CLASS_MAP.put("enumerateCreatedNotifications", IdRequest.class);
        REQUEST_OBJ_CLASS_MAP.put("addNotification", NotificationData.class);
        // Registering an array class lets one request carry several beans; addNotifications and
        // removeNotifications cast the request object to exactly these array types and loop over
        // them.
        REQUEST_OBJ_CLASS_MAP.put("addNotifications", NotificationData[].class);
        REQUEST_OBJ_CLASS_MAP.put("updateNotification", NotificationData.class);
        REQUEST_OBJ_CLASS_MAP.put("removeNotification", RemoveNotificationData.class);
        REQUEST_OBJ_CLASS_MAP.put("removeNotifications", RemoveNotificationData[].class);
        REQUEST_OBJ_CLASS_MAP.put("addUnhealthySensorThreshold", UnhealthySensorThresholdData.class);
        REQUEST_OBJ_CLASS_MAP.put("updateUnhealthySensorThreshold", UnhealthySensorThresholdData.class);
        REQUEST_OBJ_CLASS_MAP.put("deleteUnhealthySensorThreshold", IdRequest.class);
        REQUEST_OBJ_CLASS_MAP.put("getUnhealthySensorThreshold", IdRequest.class);
        REQUEST_OBJ_CLASS_MAP.put("acknowledgeEventData", EventAcknowledgeReq.class);
        // Unacknowledging needs only event ids, while acknowledging and editing the note use
        // EventAcknowledgeReq, which also carries the note text that ends up in the action log.
        REQUEST_OBJ_CLASS_MAP.put("unacknowledgeEventData", IdArrayRequest.class);
        REQUEST_OBJ_CLASS_MAP.put("editAcknowledgeEventNote", EventAcknowledgeReq.class);
        REQUEST_OBJ_CLASS_MAP.put("removeEventData", EventDataRequest.class);
        REQUEST_OBJ_CLASS_MAP.put("removeFilteredEvents", IdRequest.class);
        REQUEST_OBJ_CLASS_MAP.put("getSnmpTrapReceivers", IdRequest.class);
        REQUEST_OBJ_CLASS_MAP.put("getSnmpTrapReceiversCount", IdRequest.class);
        REQUEST_OBJ_CLASS_MAP.put("addSnmpTrapReceiver", SnmpTrapRecieverData.class);
        REQUEST_OBJ_CLASS_MAP.put("editSnmpTrapReceiver", SnmpTrapRecieverData.class);
        REQUEST_OBJ_CLASS_MAP.put("deleteSnmpTrapReceiver", IdRequest.class);
        REQUEST_OBJ_CLASS_MAP.put("testSnmpTrapReceiver", IdRequest.class);
        REQUEST_OBJ_CLASS_MAP.put("getEmailReceivers", IdRequest.class);
        REQUEST_OBJ_CLASS_MAP.put("getEmailReceiversCount", IdRequest.class);
        REQUEST_OBJ_CLASS_MAP.put("addEmailReceiver", EmailReceiverData.class);
        REQUEST_OBJ_CLASS_MAP.put("editEmailReceiver", EmailReceiverData.class);
        REQUEST_OBJ_CLASS_MAP.put("editEmailConfig", EmailConfig.class);
        REQUEST_OBJ_CLASS_MAP.put("deleteEmailReceiver", IdRequest.class);
        REQUEST_OBJ_CLASS_MAP.put("testEmailReceiver", EmailReceiverData.class);
        REQUEST_OBJ_CLASS_MAP.put("getPredefinedEventSettings", IdRequest.class);
        REQUEST_OBJ_CLASS_MAP.put("configAlert", IdRequest.class);
        REQUEST_OBJ_CLASS_MAP.put("savePredefinedEventSettings", PredefinedEventSettingDataArray.class);
        REQUEST_OBJ_CLASS_MAP.put("isEmailAvailable", IdRequest.class);

        // SNMP event ops: listing and detail take an id, while the three ops that change SNMP
        // state take their own request beans.
        REQUEST_OBJ_CLASS_MAP.put("enumerateSnmpEventData", IdRequest.class);
        REQUEST_OBJ_CLASS_MAP.put("getSnmpEventDetail", IdRequest.class);
        REQUEST_OBJ_CLASS_MAP.put("saveSnmpEventConfiguration", SaveSnmpEventConfigurationRequest.class);
        REQUEST_OBJ_CLASS_MAP.put("acknowledgeSnmpEvent", IdArrayRequest.class);
        REQUEST_OBJ_CLASS_MAP.put("disableSnmpEvent", DisableSnmpEventRequest.class);
    }

    static {
        VIEW_PRIVILEGE_OPS.add("enumerateEventData");
        VIEW_PRIVILEGE_OPS.add("enumerateEventDataAck");
        // Ops that change stored state, such as notifications, acknowledgements, event removal,
        // trap and email receivers, email settings, predefined settings, SNMP rules and sensor
        // thresholds, join the inherited privilegedOps set; read ops and the two receiver test ops
        // are not listed.
        privilegedOps.addAll(Arrays.asList(new String[] {"addNotification",
            "addNotifications",
            "updateNotification",
            "removeNotification",
            "removeNotifications",
            "removeEventData",
            "acknowledgeEventData",
            "unacknowledgeEventData",
            "editAcknowledgeEventNote",
            "removeFilteredEvents",
            "addSnmpTrapReceiver",
            "editSnmpTrapReceiver",
            "deleteSnmpTrapReceiver",
            "editEmailConfig",
            "addEmailReceiver",
            "editEmailReceiver",
            "deleteEmailReceiver",
            "savePredefinedEventSettings",
            "configAlert",
            //snmp event related operations
            "saveSnmpEventConfiguration",
            "acknowledgeSnmpEvent",
            "disableSnmpEvent",
            //alert configuration related operations
            "addUnhealthySensorThreshold",
            "updateUnhealthySensorThreshold",
            "deleteUnhealthySensorThreshold"
        }));
    }

    /**
     * Compares context.op with each supported name in turn and delegates with the same req and
     * resp, passing the handler's String straight back; an op with no branch, including a name
     * that appears only in REQUEST_OBJ_CLASS_MAP, ends with null.
     */
    @Override
    protected String doJob(HttpServletRequest req, HttpServletResponse resp) 
            throws ServletException, IOException, ConsoleException {
        JobContext context = getJobContext(req);
        if (context.op.equals("enumerateEventData")) {
            return enumerateEventData(req, resp);
        } else if (context.op.equals("enumerateEventDataCompressedView")) {
            return enumerateEventDataCompressedView(req, resp);
        } else if (context.op.equals("enumerateEventDataAck")) {
            return enumerateEventDataAck(req, resp);
        } else if (context.op.equals("enumerateNotifications")) {
            return enumerateNotifications(req, resp);
        } else if (context.op.equals("enumerateCreatedNotifications")) {
            return enumerateCreatedNotifications(req, resp);
        } else if (context.op.equals("addNotification")) {
            return addNotification(req, resp);
        } else if (context.op.equals("addNotifications")) {
            return addNotifications(req, resp);
        } else if (context.op.equals("updateNotification")) {
            return updateNotification(req, resp);
        } else if (context.op.equals("removeNotification")) {
        return removeNotification(req, resp);
        } else if (context.op.equals("removeNotifications")) {
            return removeNotifications(req, resp);
        } else if (context.op.equals("removeEventData")) {
            return removeEventData(req, resp);
        } else if (context.op.equals("addUnhealthySensorThreshold")) {
            return addUnhealthySensorThreshold(req, resp);
        } else if (context.op.equals("updateUnhealthySensorThreshold")) {
            return updateUnhealthySensorThreshold(req, resp);
        } else if (context.op.equals("deleteUnhealthySensorThreshold")) {
            return deleteUnhealthySensorThreshold(req, resp);
        } else if (context.op.equals("getUnhealthySensorThreshold")) {
            return getUnhealthySensorThreshold(req, resp);
        } else if (context.op.equals("acknowledgeEventData")) {
            return acknowledgeEventData(req, resp);
        } else if (context.op.equals("unacknowledgeEventData")) {
            return unacknowledgeEventData(req, resp);
        } else if (context.op.equals("editAcknowledgeEventNote")) {
            return editAcknowledgeEventNote(req, resp);
        } else if (context.op.equals("removeFilteredEvents")) {
            return removeFilteredEvents(req, resp);
        } else if (context.op.equals("getSnmpTrapReceivers")) {
            // The op names spell Receiver while the handler methods spell Reciever, so a search by
            // one spelling will not find the other.
            return getSnmpTrapRecievers(req, resp);
        } else if (context.op.equals("getSnmpTrapReceiversCount")) {
            return getSnmpTrapRecieversCount(req, resp);
        } else if (context.op.equals("addSnmpTrapReceiver")) {
            return addSnmpTrapReciever(req, resp);
        } else if (context.op.equals("editSnmpTrapReceiver")) {
            return editSnmpTrapReciever(req, resp);
        } else if (context.op.equals("deleteSnmpTrapReceiver")) {
            return deleteSnmpTrapReciever(req, resp);
        } else if (context.op.equals("testSnmpTrapReceiver")) {
            return testSnmpTrapReciever(req, resp);
        } else if (context.op.equals("getEmailConfig")) {
            return getEmailConfig(req, resp);
        } else if (context.op.equals("getDisconnectedHoursConfig")) {
            return getDisconnectedHoursConfig(req, resp);
        } else if (context.op.equals("editEmailConfig")) {
            return editEmailConfig(req, resp);
        } else if (context.op.equals("getEmailReceivers")) {
            return getEmailReceivers(req, resp);
        } else if (context.op.equals("getEmailReceiversCount")) {
            return getEmailReceiversCount(req, resp);
        } else if (context.op.equals("addEmailReceiver")) {
            return addEmailReceiver(req, resp);
        } else if (context.op.equals("editEmailReceiver")) {
            return editEmailReceiver(req, resp);
        } else if (context.op.equals("deleteEmailReceiver")) {
            return deleteEmailReceiver(req, resp);
        } else if (context.op.equals("testEmailReceiver")) {
            return testEmailReceiver(req, resp);
        } else if (context.op.equals("getPredefinedEventSettings")) {
            return getPredefinedEventSettings(req, resp);
        } else if (context.op.equals("savePredefinedEventSettings")) {
            return savePredefinedEventSettings(req, resp);
        } else if (context.op.equals("getAlertCount")) {
            return getAlertCount(req, resp);
        } else if (context.op.equals("isEmailAvailable")) {
            return isEmailAvailable(req, resp);
        } else if (context.op.equals("exportEventData")) {
            return exportEventData(req, resp);
        } else if (context.op.equals("exportEventDataDo")) {
            return exportEventDataDo(req, resp);
        } else if (context.op.equals("exportEventReport")) {
            return exportEventReport(req, resp);
        } else if (context.op.equals("exportEventReportDo")) {
            return exportEventReportDo(req, resp);
        } else if (context.op.equals("enumerateSnmpEventData")) {
            return enumerateSnmpEventData(req, resp);
        } else if (context.op.equals("getSnmpEventDetail")) {
            return getSnmpEventDetail(req, resp);
        } else if (context.op.equals("saveSnmpEventConfiguration")) {
            return saveSnmpEventConfiguration(req, resp);
        } else if (context.op.equals("acknowledgeSnmpEvent")) {
            return acknowledgeSnmpEvent(req, resp);
        } else if (context.op.equals("disableSnmpEvent")) {
            return disableSnmpEvent(req, resp);
        } else if (context.op.equals("getEventData")) {
            return getEventData(req, resp);
        } else if (context.op.equals("getRecentInventoryChangesData")) {
            return getRecentInventoryChangesData(req, resp);
        } else if (context.op.equals("getAllEntityWithSNMPAlerts")) {
            return getAllEntitiesWithSNMPAlerts(req, resp);
        } else if (context.op.equals("getLatestEventData")) {
            return getLatestEventData(req, resp);
        } else if (context.op.equals("getEventStatisticData")) {
            return getEventStatisticData(req, resp);
        } else if (context.op.equals("getThresholdReferenceData")) {
            return getThresholdReferenceData(req, resp);
        }
        return null;
    }

    /**
     * Rejects a missing bean, then passes the event carried in the request to
     * SnmpEventHandler.disableSnmpEvent; the reply is an empty JobResponse, and any exception from
     * the handler propagates out of doJob.
     */
    private String disableSnmpEvent(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        JobContext context = getJobContext(req);
        JobBaseResponse response = new JobResponse();
        DisableSnmpEventRequest reqData = null;

        // A null jobRequest and a null request bean are treated alike: both lead to the same
        // errorResponse with ERR_RES_CODE and the same message, and every other handler repeats
        // this check.
        if (context.jobRequest != null) {
            reqData = (DisableSnmpEventRequest)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, ERR_RES_CODE,
                "request data is empty or in invalid format");
        }
        SnmpEventHandler.disableSnmpEvent(reqData.getEvent());
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Passes the whole id array from the IdArrayRequest to SnmpEventHandler.handleSnmpEvent in one
     * call, then replies with an empty JobResponse.
     */
    private String acknowledgeSnmpEvent(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        JobBaseResponse response = new JobResponse();
        IdArrayRequest reqData = null;

        if (context.jobRequest != null) {
            reqData = (IdArrayRequest)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, ERR_RES_CODE,
                "request data is empty or in invalid format");
        }
        SnmpEventHandler.handleSnmpEvent(reqData.getId());
        return writeJavaObjToResponse(resp, response);        
    }

    /**
     * Hands the configuration held in the request bean to SnmpEventHandler.modifySnmpEventRule;
     * nothing from that call is returned to the client beyond the empty JobResponse.
     */
    private String saveSnmpEventConfiguration(HttpServletRequest req, HttpServletResponse resp) 
            throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        JobBaseResponse response = new JobResponse();
        SaveSnmpEventConfigurationRequest reqData = null;

        if (context.jobRequest != null) {
            reqData = (SaveSnmpEventConfigurationRequest)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, ERR_RES_CODE,
                "request data is empty or in invalid format");
        }
        SnmpEventHandler.modifySnmpEventRule(reqData.getConf());
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Looks up one SNMP event by the request id and sends back whatever
     * SnmpEventHandler.getSnmpEventDetail returns, without the entity path or category conversion
     * applied to ordinary events.
     */
    private String getSnmpEventDetail(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        JobResponse response = new JobResponse();
        IdRequest reqData = null;

        if (context.jobRequest != null) {
            reqData = (IdRequest)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, ERR_RES_CODE,
                "request data is empty or in invalid format");
        }
        response.setResponseObj(SnmpEventHandler.getSnmpEventDetail(reqData.getId()));
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Reads neither a request bean nor criteria; the result of
     * SnmpEventHandler.getAllEntitiesWithSNMPAlerts is returned as it is.
     */
    private String getAllEntitiesWithSNMPAlerts(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        JobResponse response = new JobResponse();
        response.setResponseObj(SnmpEventHandler.getAllEntitiesWithSNMPAlerts());
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Overrides the base-class hook with a plain map lookup, so adding an op that carries a
     * request body requires a new entry in REQUEST_OBJ_CLASS_MAP as well as a branch in doJob.
     */
    @Override
    protected Class getRequestObjClass(String op) {
        return REQUEST_OBJ_CLASS_MAP.get(op);
    }

    /**
     * The count comes straight from EventReqHandler.getAlertCount; neither the request nor the job
     * context is read, so every caller gets the same answer.
     */
    private String getAlertCount(HttpServletRequest req, HttpServletResponse resp) {
        JobResponse response = new JobResponse();
        response.setResponseObj(EventReqHandler.getAlertCount());
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Deletes the events that match the request criteria. An id of -1 deletes using only the
     * client's filters; any other id adds an entityId filter built from getAllSubEntityIds for
     * that id, and when that lookup returns no ids nothing is deleted and an empty JobResponse is
     * sent.
     */
    private String removeFilteredEvents(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        JobBaseResponse response = null;
        IdRequest reqData = null;

        if (context.jobRequest != null) {
            reqData = (IdRequest)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, ERR_RES_CODE,
                "request data is empty or in invalid format");
        }
        CriteriaDescriptor crDes = null;
        if (context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
        }
        // Criteria are checked against the fields of EventData before use, and a failed check is
        // written as the reply instead of a result; missing criteria become an empty descriptor so
        // later steps can read and set filters without null checks.
        if (crDes != null) {
            JobErrorResponse errRes = CriteriaObjHandler.checkCriteriaObj(EventData.class, crDes);
            if (errRes != null) {
                return writeJavaObjToResponse(resp, errRes);
            }
        } else {
            crDes = new CriteriaDescriptor();
        }
        // Example: id 5 whose lookup returns "5", "8" and "9" appends the filter entityId =
        // {"5","8","9"} after the client's own filters, so deletion applies both the client's
        // filters and the entity ids.
        if (reqData.getId() != -1) {
            // The client's filter array is copied into a list because an array cannot grow and one
            // more filter has to be appended.
            ArrayList<FilterDescriptor> fds = new ArrayList<FilterDescriptor>();
            FilterDescriptor[] tmpfds = crDes.getFilterObj();
            if (tmpfds != null) {
                for (int i = 0; i < tmpfds.length; i++) {
                    fds.add(tmpfds[i]);
                }
            }
            ArrayList<String> allEntityIdsStrings = EventReqHandler.getAllSubEntityIds(reqData.getId());
            if (!allEntityIdsStrings.isEmpty()) {
                FilterDescriptor fd = new FilterDescriptor();
                fd.setField("entityId");
                fd.setOp("=");
                // toArray with a one-element seed still returns an array sized to the list, since
                // it allocates a new one when the seed is too small and the list is known to be
                // non-empty here.
                fd.setOpTarget(allEntityIdsStrings.toArray(new String[1]));
                fds.add(fd);
                crDes.setFilterObj(fds.toArray(new FilterDescriptor[1]));
                response = EventReqHandler.removeFilteredEvents(crDes);
            } else {
                JobResponse rep = new JobResponse();
                response = rep;
            }
        } else {
            response = EventReqHandler.removeFilteredEvents(crDes);
        }
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Lists events scoped by the user's dashboard entity configuration instead of an id in the
     * request. When getDashboardEntityConfiguration returns -1 no entity filter is added;
     * otherwise the events are limited to the ids from getAllSubEntityIds for that entity, and an
     * empty id list yields an empty EventData array. Each EventData result then gets entity paths,
     * notification names and a string category.
     */
    private String getEventData(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        JobBaseResponse response = null;
        EventDataRequest reqData = null;

        if (context.jobRequest != null) {
            reqData = (EventDataRequest)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, ERR_RES_CODE,
                "request data is empty or in invalid format");
        }

        CriteriaDescriptor crDes = null;
        crDes = context.jobRequest.getCriteriaObj();
        if (crDes != null) {
            JobErrorResponse errRes = CriteriaObjHandler.checkCriteriaObj(EventData.class, crDes);
            if (errRes != null) {
                return writeJavaObjToResponse(resp, errRes);
            }
        } else {
            crDes = new CriteriaDescriptor();
        }

        // The id of the logged-in user selects which dashboard entity setting is read.
        int userId = UserMgmtHandler.getCurrentUserId(req);
        int dcId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);

        // The login flag chooses setLoginEventData, which replaces the client's page with the one
        // holding the login time and flags the split event.
        boolean loginFlag = reqData.isGotoLoginPage();
        if (dcId == -1) {
            if (loginFlag) {
                ArrayList<FilterDescriptor> fds = new ArrayList<FilterDescriptor>();
                FilterDescriptor[] tmpfds = crDes.getFilterObj();
                if (tmpfds != null) {
                    for (int i = 0; i < tmpfds.length; i++) {
                        fds.add(tmpfds[i]);
                    }
                }
                // The list here holds only the client's filters, so the login page is searched
                // across all entities.
                response = setLoginEventData(fds, crDes, req, reqData);
            } else {
                response = EventReqHandler.enumerateEventData(crDes, reqData.isCompressed());
            }
        } else {
            ArrayList<FilterDescriptor> fds = new ArrayList<FilterDescriptor>();
            FilterDescriptor[] tmpfds = crDes.getFilterObj();
            if (tmpfds != null) {
                for (int i = 0; i < tmpfds.length; i++) {
                    fds.add(tmpfds[i]);
                }
            }
            ArrayList<String> allEntityIdsStrings = EventReqHandler.getAllSubEntityIds(dcId);
            if (!allEntityIdsStrings.isEmpty()) {
                FilterDescriptor fd = new FilterDescriptor();
                fd.setField("entityId");
                fd.setOp("=");
                fd.setOpTarget(allEntityIdsStrings.toArray(new String[0]));
                fds.add(fd);
                if (reqData.isGotoLoginPage()) {
                    response = setLoginEventData(fds, crDes, req, reqData);
                } else {
                    crDes.setFilterObj(fds.toArray(new FilterDescriptor[0]));
                    response = EventReqHandler.enumerateEventData(crDes, reqData.isCompressed());
                }
            } else {
                // An empty array rather than null is used so that the EventData[] check below
                // passes and the client gets an empty list instead of an error.
                EventData[] ret = new EventData[0];
                JobResponse rep = new JobResponse();
                rep.setResponseObj(ret);
                response = rep;
            }
        }
        // Only a JobResponse is post-processed; any other JobBaseResponse from the handlers is
        // written unchanged, and a JobResponse whose object is not an EventData[] is replaced by
        // an error reply.
        if (response instanceof JobResponse) {
            Object datas = ((JobResponse)response).getResponseObj();
            if (!(datas instanceof EventData[])) {
                return errorResponse(resp, context, ERR_RES_CODE,
                    "Invalid response data format!");
            }
            // Entity paths and notification names are added to the whole array first, then each
            // event's category is rewritten to its string form; events with a null category are
            // skipped so that null never reaches convertEventCategoryToStr.
            EventReqHandler.addEntityPathInfo((EventData[])datas);
            EventReqHandler.replaceIdWithNameInNotification((EventData[])datas);
            for (EventData data : (EventData[]) datas) {
                if(data.getEventCategory() != null){
                    data.setEventCategory(EventCategory.convertEventCategoryToStr(data.getEventCategory()));
                }
            }
        }
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Ignores the request bean and uses only the criteria and the user's dashboard entity;
     * EventReqHandler returns EventInventoryData items for that entity and the list is sent as it
     * comes back.
     */
    private String getRecentInventoryChangesData(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        CriteriaDescriptor crDes = null;
        crDes = context.jobRequest.getCriteriaObj();
        if (crDes != null) {
            if (crDes.getSortObj() != null) {
                for (SortDescriptor sd : crDes.getSortObj()) {
                    // The match ignores case, so a sort on componentName, ComponentName or
                    // COMPONENTNAME is renamed to description before the criteria are checked
                    // against EventData.
                    if (sd.getField().equalsIgnoreCase("componentName")) {
                        sd.setField("description");
                    }
                }
            }
            JobErrorResponse errRes = CriteriaObjHandler.checkCriteriaObj(EventData.class, crDes);
            if (errRes != null) {
                return writeJavaObjToResponse(resp, errRes);
            }
        } else {
            crDes = new CriteriaDescriptor();
        }

        int userId = UserMgmtHandler.getCurrentUserId(req);
        // Unlike getEventData, the dashboard entity id is passed on as it is, including -1, and
        // EventReqHandler.getRecentInventoryChangesData decides how to treat it.
        int dcId = DatabaseAccess.getInstance().getDashboardEntityConfiguration(userId);
        ArrayList<EventInventoryData> events = EventReqHandler.getRecentInventoryChangesData(dcId, crDes);
        JobResponse response = new JobResponse();
        response.setResponseObj(events);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Resolves which entity to report on and returns its event statistics. The client's date and
     * the chosen entity go to EventReqHandler.getEventStatisticData together with a fixed third
     * argument of -1.
     */
    private String getEventStatisticData(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        EventStatisticReq reqData = null;
        if (context.jobRequest != null) {
            reqData = (EventStatisticReq)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, ERR_RES_CODE,
                "request data is empty or in invalid format");
        }

        int userId = UserMgmtHandler.getCurrentUserId(req);
        int entityId = 0;
        // -1 is passed on unchanged, -2 stands for the current user's dashboard entity from
        // ReportDashboard, and any other value is used as an entity id; for example, -2 for a user
        // whose dashboard entity is 12 asks for the statistics of entity 12.
        if (reqData.getId() == -1) {
            entityId = -1;
        } else if (reqData.getId() == -2) {
            entityId = ReportDashboard.getDashboardEntityId(userId);
        } else {
            entityId = reqData.getId();
        }

        EventStatisticData event = EventReqHandler.getEventStatisticData(reqData.getClientDate(), entityId, -1);
        JobResponse response = new JobResponse();
        response.setResponseObj(event);

        return writeJavaObjToResponse(resp, response);
    }

    /**
     * The request bean is sent to EventReqHandler.getThresholdReferenceData, and the object that
     * call returns replaces it and becomes the response.
     */
    private String getThresholdReferenceData(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        ThresholdReferenceData reqData = null;
        if (context.jobRequest != null) {
            reqData = (ThresholdReferenceData)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, ERR_RES_CODE,
                "request data is empty or in invalid format");
        }

        reqData = EventReqHandler.getThresholdReferenceData(reqData);
        JobResponse response = new JobResponse();
        response.setResponseObj(reqData);

        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Returns the single EventData from EventReqHandler.getLatestEventData with no criteria and no
     * entity scoping, and without the path or category conversion the listing handlers apply.
     */
    private String getLatestEventData(HttpServletRequest req, HttpServletResponse resp) {
        EventData event = EventReqHandler.getLatestEventData();
        JobResponse response = new JobResponse();
        response.setResponseObj(event);

        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Lists events in one of several modes, tested in this order: an event id other than -1
     * fetches the page holding that event; entity id -3 returns an empty array; any other id
     * except -1 limits the events to the ids from getAllSubEntityIds; and id -1 lists all events,
     * moving to the login page when the flag is set. All modes share the EventData post-processing
     * at the end.
     */
    private String enumerateEventData(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        JobBaseResponse response = null;
        EventDataRequest reqData = null;

        if (context.jobRequest != null) {
            reqData = (EventDataRequest)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, ERR_RES_CODE,
                "request data is empty or in invalid format");
        }
        CriteriaDescriptor crDes = null;
        if (context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
        }
        if (crDes != null) {
            JobErrorResponse errRes = CriteriaObjHandler.checkCriteriaObj(EventData.class, crDes);
            if (errRes != null) {
                return writeJavaObjToResponse(resp, errRes);
            }
        } else {
            crDes = new CriteriaDescriptor();
        }

        // The event-id test comes first, so a request with both an event id and entity id -3 still
        // gets the page holding that event, and the criteria are used with no entity filter added.
        if(reqData.getEventId() != -1){
             response = EventReqHandler.getEventDataPageByEventId(reqData.getEventId(), crDes);
        }else if (reqData.getId() == -3) {
            EventData[] ret = new EventData[0];
            JobResponse rep = new JobResponse();
            rep.setResponseObj(ret);
            response = rep;
        } else if (reqData.getId() != -1) {
            ArrayList<FilterDescriptor> fds = new ArrayList<FilterDescriptor>();
            FilterDescriptor[] tmpfds = crDes.getFilterObj();
            if (tmpfds != null) {
                for (int i = 0; i < tmpfds.length; i++) {
                    fds.add(tmpfds[i]);
                }
            }
            ArrayList<String> allEntityIdsStrings = EventReqHandler.getAllSubEntityIds(reqData.getId());
            if (!allEntityIdsStrings.isEmpty()) {
                FilterDescriptor fd = new FilterDescriptor();
                fd.setField("entityId");
                fd.setOp("=");
                fd.setOpTarget(allEntityIdsStrings.toArray(new String[0]));
                fds.add(fd);
                // In the login case the list is passed with the entity filter not yet applied,
                // because setLoginEventData calls setFilterObj itself, first with the login-time
                // filter and then without it.
                if (reqData.isGotoLoginPage()) {
                    response = setLoginEventData(fds, crDes, req, reqData);
                } else {
                    crDes.setFilterObj(fds.toArray(new FilterDescriptor[0]));
                    response = EventReqHandler.enumerateEventData(crDes, reqData.isCompressed());
                }
            } else {
                EventData[] ret = new EventData[0];
                JobResponse rep = new JobResponse();
                rep.setResponseObj(ret);
                response = rep;
            }
        } else if (reqData.isGotoLoginPage()) {
            ArrayList<FilterDescriptor> fds = new ArrayList<FilterDescriptor>();
            FilterDescriptor[] tmpfds = crDes.getFilterObj();
            if (tmpfds != null) {
                for (int i = 0; i < tmpfds.length; i++) {
                    fds.add(tmpfds[i]);
                }
            }
            response = setLoginEventData(fds, crDes, req, reqData);
        } else {
            response = EventReqHandler.enumerateEventData(crDes, reqData.isCompressed());
        }

        if (response instanceof JobResponse) {
            Object datas = ((JobResponse)response).getResponseObj();
            if (!(datas instanceof EventData[])) {
                return errorResponse(resp, context, ERR_RES_CODE,
                    "Invalid response data format!");
            }
            EventReqHandler.addEntityPathInfo((EventData[])datas);
            EventReqHandler.replaceIdWithNameInNotification((EventData[])datas);
            for (EventData data : (EventData[]) datas) {
                if(data.getEventCategory() != null){
                    data.setEventCategory(EventCategory.convertEventCategoryToStr(data.getEventCategory()));
                }
            }
        }
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Returns the compressed event view for one entity. Ids of 0 or below give an empty array; a
     * positive id goes to EventReqHandler.enumerateEventDataCompressedView with the criteria. Each
     * returned event is stamped with the requested id, the entity's NAME property from DcmStub,
     * its path and a string category.
     */
    private String enumerateEventDataCompressedView(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        JobBaseResponse response = null;
        EventDataRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (EventDataRequest)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, ERR_RES_CODE,
                "request data is empty or in invalid format");
        }
        CriteriaDescriptor crDes = null;
        if (context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
        }
        if (crDes != null) {
            JobErrorResponse errRes = CriteriaObjHandler.checkCriteriaObj(EventData.class, crDes);
            if (errRes != null) {
                return writeJavaObjToResponse(resp, errRes);
            }
        } else {
            crDes = new CriteriaDescriptor();
        }
        if (reqData.getId() <= 0) {
            EventData[] ret = new EventData[0];
            JobResponse rep = new JobResponse();
            rep.setResponseObj(ret);
            response = rep;
        } else {
            response = EventReqHandler.enumerateEventDataCompressedView(reqData.getId(), crDes);
        }
        if (response instanceof JobResponse) {
            Object datas = ((JobResponse)response).getResponseObj();
            // The entity name is fetched once, before the type check, and reused for every event
            // in the loop.
            String entityName = DcmStub.getEntityProperty(reqData.getId(), EntityProperty.NAME);
            if (!(datas instanceof EventData[])) {
                return errorResponse(resp, context, ERR_RES_CODE,
                    "Invalid response data format!");
            }
            for (EventData data : (EventData[]) datas) {
                // Every event in this view takes the requested id as its entity id and the name
                // fetched above, replacing whatever the handler set.
                data.setEntityId(reqData.getId());
                data.setEntityName(entityName);
                EventReqHandler.addEntityPathInfo(data);
                data.setEventCategory(EventCategory.convertEventCategoryToStr(data.getEventCategory()));
            }
        }
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Uses the same branching as enumerateEventData without the event-id mode; non-login queries
     * go to EventReqHandler.enumerateEventDataAck, which takes no compressed flag, while the login
     * branch goes through setLoginEventData, which queries enumerateEventData instead.
     */
    private String enumerateEventDataAck(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        JobBaseResponse response = null;
        EventDataRequest reqData = null;

        if (context.jobRequest != null) {
            reqData = (EventDataRequest)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, ERR_RES_CODE,
                "request data is empty or in invalid format");
        }

        CriteriaDescriptor crDes = null;
        if (context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
        }
        if (crDes != null) {
            JobErrorResponse errRes = CriteriaObjHandler.checkCriteriaObj(EventData.class, crDes);
            if (errRes != null) {
                return writeJavaObjToResponse(resp, errRes);
            }
        } else {
            crDes = new CriteriaDescriptor();
        }

        // -3 again short-circuits to an empty array, ahead of the -1 test below.
        if (reqData.getId() == -3) {
            EventData[] ret = new EventData[0];
            JobResponse rep = new JobResponse();
            rep.setResponseObj(ret);
            response = rep;
        } else if (reqData.getId() != -1) {
            ArrayList<FilterDescriptor> fds = new ArrayList<FilterDescriptor>();
            FilterDescriptor[] tmpfds = crDes.getFilterObj();
            if (tmpfds != null) {
                for (int i = 0; i < tmpfds.length; i++) {
                    fds.add(tmpfds[i]);
                }
            }
            ArrayList<String> allEntityIdsStrings = EventReqHandler.getAllSubEntityIds(reqData.getId());
            if (!allEntityIdsStrings.isEmpty()) {
                FilterDescriptor fd = new FilterDescriptor();
                fd.setField("entityId");
                fd.setOp("=");
                fd.setOpTarget(allEntityIdsStrings.toArray(new String[0]));
                fds.add(fd);
                if (reqData.isGotoLoginPage()) {
                    response = setLoginEventData(fds, crDes, req, reqData);
                } else {
                    crDes.setFilterObj(fds.toArray(new FilterDescriptor[0]));
                    response = EventReqHandler.enumerateEventDataAck(crDes);
                }
            } else {
                EventData[] ret = new EventData[0];
                JobResponse rep = new JobResponse();
                rep.setResponseObj(ret);
                response = rep;
            }
        } else if (reqData.isGotoLoginPage()) {
            ArrayList<FilterDescriptor> fds = new ArrayList<FilterDescriptor>();
            FilterDescriptor[] tmpfds = crDes.getFilterObj();
            if (tmpfds != null) {
                for (int i = 0; i < tmpfds.length; i++) {
                    fds.add(tmpfds[i]);
                }
            }
            response = setLoginEventData(fds, crDes, req, reqData);
        } else {
            response = EventReqHandler.enumerateEventDataAck(crDes);
        }

        if (response instanceof JobResponse) {
            Object datas = ((JobResponse)response).getResponseObj();
            if (!(datas instanceof EventData[])) {
                return errorResponse(resp, context, ERR_RES_CODE,
                    "Invalid response data format!");
            }
            EventReqHandler.addEntityPathInfo((EventData[])datas);
            EventReqHandler.replaceIdWithNameInNotification((EventData[])datas);
            for (EventData data : (EventData[]) datas) {
                if(data.getEventCategory() != null){
                    data.setEventCategory(EventCategory.convertEventCategoryToStr(data.getEventCategory()));
                }
            }
        }
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Lists SNMP events for the request id, checking the criteria against SnmpEventData fields.
     * There is no -1 case here: the id always goes through getAllSubEntityIds, and an empty id
     * list gives an empty SnmpEventData array rather than an unfiltered query.
     */
    private String enumerateSnmpEventData(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        JobBaseResponse response = null;
        IdRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (IdRequest)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, ERR_RES_CODE,
                "request data is empty or in invalid format");
        }
        CriteriaDescriptor crDes = null;
        if (context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
        }
        if (crDes != null) {
            JobErrorResponse errRes = CriteriaObjHandler.checkCriteriaObj(SnmpEventData.class, crDes);
            if (errRes != null) {
                return writeJavaObjToResponse(resp, errRes);
            }
        } else {
            crDes = new CriteriaDescriptor();
        }

        ArrayList<FilterDescriptor> fds = new ArrayList<FilterDescriptor>();
        FilterDescriptor[] tmpfds = crDes.getFilterObj();
        if (tmpfds != null) {
            for (int i = 0; i < tmpfds.length; i++) {
                fds.add(tmpfds[i]);
            }
        }
        // Ids come back as strings and are used as targets of an entityId = filter, the same way
        // as in the event listing handlers.
        ArrayList<String> allEntityIdsStrings = EventReqHandler.getAllSubEntityIds(reqData.getId());
        if (!allEntityIdsStrings.isEmpty()) {
            FilterDescriptor fd = new FilterDescriptor();
            fd.setField("entityId");
            fd.setOp("=");
            fd.setOpTarget(allEntityIdsStrings.toArray(new String[0]));
            fds.add(fd);
            crDes.setFilterObj(fds.toArray(new FilterDescriptor[0]));
            response = SnmpEventHandler.enumerateSnmpEventData(crDes);
        } else {
            SnmpEventData[] ret = new SnmpEventData[0];
            JobResponse rep = new JobResponse();
            rep.setResponseObj(ret);
            response = rep;
        }
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Finds the page that contains the user's login time and marks where login falls on it. A
     * first query adds a timestamp >= login-time filter to count events since login, the last page
     * index of that count is set on the caller's criteria, and a second query loads that page
     * without the login filter. The events on it are then scanned for the split.
     */
    private JobResponse setLoginEventData(ArrayList<FilterDescriptor> fds, CriteriaDescriptor crDes, HttpServletRequest req, EventDataRequest reqData) 
            throws ConsoleStubException, ConsoleIllegalArgumentException, ConsoleConfigException, ConsoleDbException, ConsoleSecurityException, IOException {
        FilterDescriptor fdTime = new FilterDescriptor();
        fdTime.setField("timestamp");
        fdTime.setOp(">=");
        // The login time is read from the session as a string, used unchanged as the filter
        // target, and parsed further down with the Date(String) constructor.
        String loginTimeStr = (String) req.getSession().getAttribute("com.intel.dcm.login_time");
        fdTime.setOpTarget(new String[] {loginTimeStr});
        fds.add(fdTime);
        crDes.setFilterObj(fds.toArray(new FilterDescriptor[0]));
        JobResponse tempResponse = (JobResponse) EventReqHandler.enumerateEventData(crDes, reqData.isCompressed());
        // Total item count and rows per page are read from the pagination returned with the first
        // query, not from the client's request.
        PaginationDescriptor pageInfo = tempResponse.getCriteriaObj().getPaginationObj();
        // Example: 45 events since login at 20 rows per page gives ceil(45 / 20) = 3 pages, so the
        // current page is set to 2; 40 events gives 2 pages and page 1.
        int totalPages = (int) Math.ceil((double) pageInfo.getTotalItemsCount() / (double) pageInfo.getRowCountPerPage());
        // The page index is totalPages - 1, with a floor of 0, so when no event is newer than the
        // login time page 0 is loaded.
        crDes.getPaginationObj().setCurrentPage(totalPages > 0 ? totalPages - 1 : 0);
        // reload that page without the login time filter
        fds.remove(fdTime);
        // fds.remove drops the time filter added above, so the second query runs with the caller's
        // filters, including an entity filter if one was appended.
        crDes.setFilterObj(fds.toArray(new FilterDescriptor[0]));
        JobResponse response = (JobResponse) EventReqHandler.enumerateEventData(crDes, reqData.isCompressed());
        // now find the login split
        Date loginTime = new Date(loginTimeStr);
        // A null or empty page is returned without any split flag.
        EventData[] events = (EventData[]) response.getResponseObj();
        if (events == null || events.length <= 0) {
            return response;
        }
        int i;
        // Example: on a page of five events where the third is the first dated before the login
        // time, the loop stops at index 2 and the event at index 1 gets the split flag; if the
        // first event is already older, i is 0 and nothing is flagged.
        for (i = 0; i < events.length; i++) {
            if (events[i].getTimestamp().before(loginTime)) {
                if (i >= 1) {
                    events[i-1].setLoginSplit(true);
                }
                break;
            }
        }
        // When the loop ends without breaking, no event on the page is dated before the login
        // time, so the last event on the page carries the split.
        if (i == events.length && i >= 1) {
            // no event is before the login time
            events[i-1].setLoginSplit(true);
        }
        return response;
    }

    /**
     * First half of the event CSV export: checks the criteria, stores them in the session under
     * EventDataCrDes, and returns this request's URL with action=exportEventDataDo appended.
     * getRequestURL omits the query string, so the link carries only that parameter, and a later
     * call in the same session replaces the stored criteria.
     */
    private String exportEventData(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        CriteriaDescriptor crDes = null;
        if (context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
        }
        if (crDes != null) {
            JobErrorResponse errRes = CriteriaObjHandler.checkCriteriaObj(EventData.class, crDes);
            if (errRes != null) {
                return writeJavaObjToResponse(resp, errRes);
            }
        } else {
            crDes = new CriteriaDescriptor();
        }
        req.getSession().setAttribute("EventDataCrDes", crDes);
        String url = req.getRequestURL().toString();
        url += "?action=exportEventDataDo";
        JobResponse response = new JobResponse();
        response.setResponseObj(url);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Second half of the export: reads the stored criteria and streams every matching event as a
     * UTF-8 CSV attachment named EventData.csv. It returns null on every path because it writes
     * the body itself; with no stored criteria it returns before setting headers or writing
     * anything.
     */
    private String exportEventDataDo(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        Object obj = req.getSession().getAttribute("EventDataCrDes");
        if (obj == null) {
            return null;
        }
        CriteriaDescriptor crDes = (CriteriaDescriptor)obj;
        PrintWriter writer = null;
        resp.setContentType("text/csv; charset=UTF-8");
        resp.setHeader("Content-Disposition", "attachment; filename=EventData.csv");
        try {
            writer = resp.getWriter();
            // The byte order mark U+FEFF is written first so that spreadsheet programs detect the
            // file as UTF-8.
            writer.print('\uFEFF');
        } catch (Exception e) {
            return null;
        }
        try {
            // The one-argument enumerateEventData is used here, with the stored criteria as they
            // were checked in exportEventData.
            JobBaseResponse response = EventReqHandler.enumerateEventData(crDes);
            if (response instanceof JobResponse) {
                Object datas = ((JobResponse)response).getResponseObj();
                // A response that is not a JobResponse holding EventData[] leaves the file
                // containing only the byte order mark.
                if (datas instanceof EventData[]) {
                    ExportEventData worker = new ExportEventData(writer, (EventData[])datas);
                    worker.export();
                }
            }
        } catch (Exception e) {
            // A failure is reported as a line of text inside the CSV body, since the attachment
            // headers have already been set on the response.
            writer.println("Export measurement data failed with exception, please check log for more information.");
            return null;
        } finally {
            // Once the writer has been obtained it is closed on every path, whether the export
            // finished or failed.
            writer.close();
        }
        return null;
    }
    
    /**
     * First half of the health report export: stores the EventExportData bean in the session under
     * EventExportData and returns this request's URL with action=exportEventReportDo, in the same
     * way as exportEventData.
     */
    private String exportEventReport(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        EventExportData reqData = null;
        if (context.jobRequest != null) {
            reqData =  (EventExportData)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, ERR_RES_CODE,
                    "request data is empty or in invalid format");
        }
        
        req.getSession().setAttribute("EventExportData", reqData);
        String url = req.getRequestURL().toString();
        url += "?action=exportEventReportDo";
        JobResponse response = new JobResponse();
        response.setResponseObj(url);
        return writeJavaObjToResponse(resp, response);
    }
    
    /**
     * Streams EventHealthReport.csv by letting EventReqHandler.exportEventReport write straight
     * into the response writer. It catches Throwable, so errors as well as exceptions are printed,
     * logged through AppLogger and reported as a line in the file; it returns null on every path.
     */
    private String exportEventReportDo(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        Object obj = req.getSession().getAttribute("EventExportData");
        if (obj == null) {
            return null;
        }
        EventExportData data = (EventExportData)obj;
        PrintWriter writer = null;
        resp.setContentType("text/csv; charset=UTF-8");
        resp.setHeader("Content-Disposition", "attachment; filename=EventHealthReport.csv");
        try {
            writer = resp.getWriter();
            writer.print('\uFEFF');
        } catch (Exception e) {
            return null;
        }
        try {
            EventReqHandler.exportEventReport(writer, data);
        } catch (Throwable e) {
            e.printStackTrace();
            AppLogger.error("Failed to exportEventReport with e:" + e, e);
            writer.println("Export event report data failed with exception, please check log for more information.");
            return null;
        } finally {
            writer.close();
        }
        return null;
    }

    /**
     * Returns the notifications for the request id, which
     * EventReqHandler.enumerateCreatedNotifications supplies in full before any criteria are
     * applied.
     */
    private String enumerateCreatedNotifications(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        IdRequest reqData = null;

        JobContext context = getJobContext(req);

        if (context.jobRequest != null) {
            reqData = (IdRequest)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, ERR_RES_CODE,
                    "request data is empty or in invalid format");
        }

        CriteriaDescriptor crDes = null;
        if (context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
        }
        JobBaseResponse res;
        if (crDes != null) {
            // The reply variable first holds the result of checkCriteriaObj: a non-null value
            // there is a validation error and is written at once.
            res = CriteriaObjHandler.checkCriteriaObj(NotificationData.class, crDes);
            if (res != null) {
                return writeJavaObjToResponse(resp, res);
            }
            // The created notifications are filtered, sorted and paged by the criteria. Without
            // criteria, the created notifications are returned as they are.
            res = CriteriaObjHandler.handleCriteriaObj(NotificationData.class,
                EventReqHandler.enumerateCreatedNotifications(reqData.getId()), crDes);
        } else {
            JobResponse response = new JobResponse();
            response.setResponseObj(EventReqHandler.enumerateCreatedNotifications(reqData.getId()));
            res = response;
        }

        return writeJavaObjToResponse(resp, res);
    }

    /**
     * Unlike enumerateCreatedNotifications, no criteria are read; the full result of
     * EventReqHandler.enumerateNotifications for the id is returned.
     */
    private String enumerateNotifications(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        IdRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (IdRequest)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, ERR_RES_CODE,
                "request data is empty or in invalid format");
        }
        JobResponse response = new JobResponse();
        response.setResponseObj(EventReqHandler.enumerateNotifications(reqData.getId()));
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Creates one notification and replies with its new id in an IdResponse; the action log
     * records it under the action name addThreshold.
     */
    private String addNotification(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        NotificationData reqData = null;
        if (context.jobRequest != null) {
            reqData = (NotificationData)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, ERR_RES_CODE,
                "request data is empty or in invalid format");
        }
        // The notification is stored before logging, so an add that throws leaves no action log
        // line.
        int notificationId = EventReqHandler.addNotification(reqData);

        ActionLogger.info("username=" + context.user + ",action=addThreshold,data=" + EventUtil.toActionLogString(reqData));

        IdResponse response = new IdResponse();
        response.setId(notificationId);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Adds the whole array in one EventReqHandler call and replies with the single id that call
     * returns; the action log records the whole array under addThresholds.
     */
    private String addNotifications(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        NotificationData[] reqData = null;
        if (context.jobRequest != null) {
            reqData = (NotificationData[])context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, ERR_RES_CODE,
                "request data is empty or in invalid format");
        }
        int notificationId = EventReqHandler.addNotifications(reqData);

        ActionLogger.info("username=" + context.user + ",action=addThresholds,data=" + EventUtil.toActionLogString(reqData));

        IdResponse response = new IdResponse();
        response.setId(notificationId);
        return writeJavaObjToResponse(resp, response);
    }
    
    /**
     * Sensor threshold ops call DcmStub directly and write no action log line, unlike the
     * notification ops; the new id returned by DcmStub is sent back in an IdResponse.
     */
    private String addUnhealthySensorThreshold(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        UnhealthySensorThresholdData reqData = null;
        if (context.jobRequest != null) {
            reqData = (UnhealthySensorThresholdData)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, ERR_RES_CODE,
                "request data is empty or in invalid format");
        }

        int notificationId = DcmStub.addUnhealthySensorThreshold(reqData);

        IdResponse response = new IdResponse();
        response.setId(notificationId);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Forwards the bean to DcmStub.updateUnhealthySensorThreshold and replies with an empty
     * JobResponse.
     */
    private String updateUnhealthySensorThreshold(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        UnhealthySensorThresholdData reqData = null;
        if (context.jobRequest != null) {
            reqData = (UnhealthySensorThresholdData)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, ERR_RES_CODE,
                "request data is empty or in invalid format");
        }

        DcmStub.updateUnhealthySensorThreshold(reqData);
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Deletes the threshold with the request id through DcmStub and replies with an empty
     * JobResponse.
     */
    private String deleteUnhealthySensorThreshold(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        IdRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (IdRequest)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, ERR_RES_CODE,
                "request data is empty or in invalid format");
        }

        DcmStub.deleteUnhealthySensorThreshold(reqData.getId());
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Reads no request bean even though the op maps to IdRequest; all thresholds come from
     * DcmStub, and they are filtered, sorted and paged by CriteriaObjHandler only when criteria
     * are present.
     */
    private String getUnhealthySensorThreshold(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        CriteriaDescriptor crDes = null;
        if (context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
        }
        JobBaseResponse res;
        if (crDes != null) {
            res = CriteriaObjHandler.checkCriteriaObj(UnhealthySensorThresholdData.class, crDes);
            if (res != null) {
                return writeJavaObjToResponse(resp, res);
            }
            res = CriteriaObjHandler.handleCriteriaObj(UnhealthySensorThresholdData.class,
                DcmStub.getUnhealthySensorThreshold(), crDes);
        } else {
            JobResponse response = new JobResponse();
            response.setResponseObj(DcmStub.getUnhealthySensorThreshold());
            res = response;
        }
        return writeJavaObjToResponse(resp, res);
    }

    /**
     * Saves an edited notification while keeping its stored event description: the description the
     * client sent is replaced by the stored one before updateNotification runs, and the log
     * records both the new and the old values.
     */
    private String updateNotification(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        NotificationData reqData = null;
        if (context.jobRequest != null) {
            reqData = (NotificationData)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, ERR_RES_CODE,
                "request data is empty or in invalid format");
        }
        // The stored notification is read before the update, which lets the log line show the
        // state before the change.
        NotificationData old = EventReqHandler.getNotificationData(reqData);
        reqData.getEventData().setEventDescription(old.getEventData().getEventDescription());
        EventReqHandler.updateNotification(reqData);

        ActionLogger.info("username=" + context.user + ",action=updateThreshold,newData=" + EventUtil.toActionLogString(reqData) +
                ",oldData=" + EventUtil.toActionLogString(old));

        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Looks up the notification before deleting it so the action log can describe what was
     * removed.
     */
    private String removeNotification(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        RemoveNotificationData reqData = null;
        if (context.jobRequest != null) {
            reqData = (RemoveNotificationData)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, ERR_RES_CODE,
                "request data is empty or in invalid format");
        }
        NotificationData old = EventReqHandler.getNotificationData(reqData);
        EventReqHandler.removeNotification(reqData);

        ActionLogger.info("username=" + context.user + ",action=removeThreshold,data=" + EventUtil.toActionLogString(old));

        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Processes each entry in turn with its own lookup, delete and log line; if one step throws,
     * the earlier entries stay removed and the later ones are not touched.
     */
    private String removeNotifications(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        RemoveNotificationData[] reqData = null;
        if (context.jobRequest != null) {
            reqData = (RemoveNotificationData[])context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, ERR_RES_CODE,
                "request data is empty or in invalid format");
        }
        for (RemoveNotificationData data : reqData) {
            NotificationData old = EventReqHandler.getNotificationData(data);
            EventReqHandler.removeNotification(data);
            ActionLogger.info("username=" + context.user + ",action=removeThreshold,data=" + EventUtil.toActionLogString(old));
        }
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Passes the whole EventDataRequest to EventReqHandler.removeEventData; no action log line is
     * written.
     */
    private String removeEventData(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        EventDataRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (EventDataRequest)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, ERR_RES_CODE,
                "request data is empty or in invalid format");
        }
        EventReqHandler.removeEventData(reqData);
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * EventReqHandler.acknowledgeEventData returns the affected events, which are logged together
     * with the note; the client gets only an empty JobResponse.
     */
    private String acknowledgeEventData(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        EventAcknowledgeReq reqData = null;
        if (context.jobRequest != null) {
            reqData = (EventAcknowledgeReq)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, ERR_RES_CODE,
                "request data is empty or in invalid format");
        }

        ArrayList<EventData> events = EventReqHandler.acknowledgeEventData(reqData);

        JobResponse response = new JobResponse();
        response.setResponseObj(null);

        ActionLogger.info("username=" + context.user + ",action=acknowledgeEventData,data=" +
                EventUtil.toActionLogString(reqData.getNote(), events));

        return writeJavaObjToResponse(resp, response);
    }

    /**
     * The log entry passes null as the note, since an IdArrayRequest carries only event ids.
     */
    private String unacknowledgeEventData(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        IdArrayRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (IdArrayRequest)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, ERR_RES_CODE,
                "request data is empty or in invalid format");
        }

        ArrayList<EventData> events = EventReqHandler.unacknowledgeEventData(reqData);

        JobResponse response = new JobResponse();
        response.setResponseObj(null);

        ActionLogger.info("username=" + context.user + ",action=unacknowledgeEventData,data=" +
                EventUtil.toActionLogString(null, events));

        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Loads the events by id before the edit so the log can show them with their old notes as
     * oldData, and the same list paired with the new note as newData.
     */
    private String editAcknowledgeEventNote(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        EventAcknowledgeReq reqData = null;
        if (context.jobRequest != null) {
            reqData = (EventAcknowledgeReq)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, ERR_RES_CODE,
                "request data is empty or in invalid format");
        }

        int[] eventIds = reqData.getIds();
        ArrayList<EventData> events = EventReqHandler.getEventDataByIds(true, eventIds);
        EventReqHandler.editAcknowledgeEventNote(reqData);

        ActionLogger.info("username=" + context.user + ",action=editAcknowledgeEventNote,oldData=" +
                EventUtil.toActionLogString(null, events) + ",newData=" + EventUtil.toActionLogString(reqData.getNote(), events));

        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * The IdRequest must be present, but its id is not read; all receivers from
     * SnmpTrapRecieverManager are returned as an array.
     */
    private String getSnmpTrapRecievers(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        IdRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (IdRequest)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, ERR_RES_CODE,
                "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        response.setResponseObj(SnmpTrapRecieverManager.getInstance().getSnmpTrapRecievers().toArray(new SnmpTrapRecieverData[0]));
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * As with the receiver list, the IdRequest is required but only the manager's total count is
     * returned.
     */
    private String getSnmpTrapRecieversCount(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        IdRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (IdRequest)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, ERR_RES_CODE,
                "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        response.setResponseObj(SnmpTrapRecieverManager.getInstance().getSnmpTrapRecieversCount());
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * The job context is passed to the manager along with the receiver data, as in the edit and
     * delete ops.
     */
    private String addSnmpTrapReciever(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        SnmpTrapRecieverData reqData = null;
        if (context.jobRequest != null) {
            reqData = (SnmpTrapRecieverData)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, ERR_RES_CODE,
                "request data is empty or in invalid format");
        }

        SnmpTrapRecieverManager.getInstance().addSnmpTrapReciever(context, reqData);
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    private String editSnmpTrapReciever(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        SnmpTrapRecieverData reqData = null;
        if (context.jobRequest != null) {
            reqData = (SnmpTrapRecieverData)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, ERR_RES_CODE,
                "request data is empty or in invalid format");
        }

        SnmpTrapRecieverManager.getInstance().editSnmpTrapReciever(context, reqData);
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    private String deleteSnmpTrapReciever(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        IdRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (IdRequest)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, ERR_RES_CODE,
                "request data is empty or in invalid format");
        }

        SnmpTrapRecieverManager.getInstance().deleteSnmpTrapReciever(context, reqData.getId());
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }
    
    /**
     * Asks SnmpTrapRecieverManager to test the receiver with the request id; this op is not in
     * privilegedOps.
     */
    private String testSnmpTrapReciever(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        IdRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (IdRequest)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, ERR_RES_CODE,
                "request data is empty or in invalid format");
        }

        SnmpTrapRecieverManager.getInstance().testSnmpTrapReciever(reqData.getId());
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Returns the flag from MailProxy.isAvailable; the email handlers below test the same flag and
     * skip their work when it is false.
     */
    private String isEmailAvailable(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        JobResponse response = new JobResponse();
        response.setResponseObj(MailProxy.isAvailable());
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * When mail is unavailable the response object is never set, instead of being an empty array.
     */
    private String getEmailReceivers(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        IdRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (IdRequest)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, ERR_RES_CODE,
                "request data is empty or in invalid format");
        }
        JobResponse response = new JobResponse();
        if (MailProxy.isAvailable()) {
            response.setResponseObj(MailProxy.getInstance().getEmailReceivers().toArray(new EmailReceiverData[0]));
        }
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Same rule as the receiver list: without mail the count is left unset in the response.
     */
    private String getEmailReceiversCount(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        IdRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (IdRequest)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, ERR_RES_CODE,
                "request data is empty or in invalid format");
        }
        JobResponse response = new JobResponse();
        if (MailProxy.isAvailable()) {
            response.setResponseObj(MailProxy.getInstance().getEmailReceiversCount());
        }
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * With mail unavailable the add is skipped, yet the client receives the same empty JobResponse
     * as after a successful add.
     */
    private String addEmailReceiver(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        EmailReceiverData reqData = null;
        if (context.jobRequest != null) {
            reqData = (EmailReceiverData)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, ERR_RES_CODE,
                "request data is empty or in invalid format");
        }
        if (MailProxy.isAvailable()) {
            MailProxy.getInstance().addEmailReceiver(reqData);
            ActionLogger.info("username=" + context.user + ",action=addEmailReceiver,data=" + reqData);
        }
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * The stored receiver is fetched by id before the edit so the log line can show oldData next
     * to newData.
     */
    private String editEmailReceiver(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        EmailReceiverData reqData = null;
        if (context.jobRequest != null) {
            reqData = (EmailReceiverData)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, ERR_RES_CODE,
                "request data is empty or in invalid format");
        }
        if (MailProxy.isAvailable()) {
            EmailReceiverData oldData = MailProxy.getInstance().getEmailReceiverById(reqData.getId());
            MailProxy.getInstance().editEmailReceiver(reqData);
            ActionLogger.info("username=" + context.user + ",action=editEmailReceiver,newData=" + reqData + ",oldData=" + oldData);
        }
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Builds an EmailConfig from the email group settings plus the two configuration keys
     * emailFormatEnabled and emailFormatString, read with first argument 0. When mail is
     * unavailable the EmailConfig is returned with its default field values.
     */
    private String getEmailConfig(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        EmailConfig reqData = new EmailConfig();
        if (MailProxy.isAvailable()) {
            EmailGroupConfig groupConfig = MailProxy.getInstance().getEmailGroupConfig();
            reqData.setIdGroupConfig(groupConfig.getId());
            reqData.setOwnerId(groupConfig.getOwnerId());
            reqData.setEnabledGroup(groupConfig.isEnabled());
            reqData.setGroupBy(groupConfig.getGroupBy());
            reqData.setGroupWait(groupConfig.getGroupWait());
            reqData.setRepeatInterval(groupConfig.getRepeatInterval());

            String emailFormatEnabled = null;
            String emailFormatString = null;

            emailFormatEnabled = DatabaseAccess.getInstance().getConfiguration(
                    0, "emailFormatEnabled");
            emailFormatString = DatabaseAccess.getInstance().getConfiguration(
                    0, "emailFormatString");
            // Only the text true, in any letter case, enables the format; a missing key means
            // disabled.
            reqData.setEnabledFormat(emailFormatEnabled != null && emailFormatEnabled.equalsIgnoreCase("true"));
            // A null or empty stored template falls back to the built-in default, the same string
            // editEmailConfig stores when it is given none.
            reqData.setEmailFormat((emailFormatString != null && emailFormatString.length() != 0) ?
                    emailFormatString : "[DCM] ${timestamp}: ${entity_name} (${severity}) - ${event_type}");
        }
        JobResponse response = new JobResponse();
        response.setResponseObj(reqData);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Returns the DISCONNECTED_HOURS global property as DcmStub.getGlobalProperty provides it,
     * with no request bean read.
     */
    private String getDisconnectedHoursConfig(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        JobResponse response = new JobResponse();
        response.setResponseObj(DcmStub.getGlobalProperty(GlobalProperty.DISCONNECTED_HOURS));
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Writes the email group settings and the two format keys, logging each change with old and
     * new values. The owner id is set to EmailUtil.defualtOwnerId whatever the client sent, and
     * the reply echoes the request bean carrying that owner id.
     */
    private String editEmailConfig(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        EmailConfig reqData = null;
        if (context.jobRequest != null) {
            reqData = (EmailConfig)context.jobRequest.getRequestObj();
            if (reqData != null) {
                reqData.setOwnerId(EmailUtil.defualtOwnerId);
            }
        }
        if (reqData == null) {
            return errorResponse(resp, context, ERR_RES_CODE,
                "request data is empty or in invalid format");
        }

        if (MailProxy.isAvailable()) {
            // The current group configuration is read before editEmailGroupConfig runs so the log
            // can show it as oldData.
            EmailGroupConfig oldData = MailProxy.getInstance().getEmailGroupConfig();
            EmailGroupConfig groupConfig = new EmailGroupConfig();
            groupConfig.setId(reqData.getIdGroupConfig());
            groupConfig.setOwnerId(reqData.getOwnerId());
            groupConfig.setEnabled(reqData.isEnabledGroup());
            groupConfig.setGroupBy(reqData.getGroupBy());
            groupConfig.setGroupWait(reqData.getGroupWait());
            groupConfig.setRepeatInterval(reqData.getRepeatInterval());
            MailProxy.getInstance().editEmailGroupConfig(groupConfig);
            ActionLogger.info("username=" + context.user + ",action=editEmailGroupConfig,newData=" + groupConfig + ",oldData=" + oldData);

            // Each configuration key is read before it is overwritten so that its prior value can
            // go into the log.
            String oldValue = DatabaseAccess.getInstance().getConfiguration(
                    0, "emailFormatEnabled");
            // The boolean is stored as the text true or false, which getEmailConfig compares
            // without regard to case.
            String newValue = reqData.isEnabledFormat() ? "true" : "false";
            DatabaseAccess.getInstance().setConfiguration(0,
                    "emailFormatEnabled", newValue);
            ActionLogger.info("username=" + context.user + ",action=setConfiguration_emailFormatEnabled,newData=" + newValue + ",oldData=" + oldValue);

            oldValue = DatabaseAccess.getInstance().getConfiguration(
                    0, "emailFormatString");
            // Example: an empty template from the client stores the default template, so a later
            // getEmailConfig returns that default rather than an empty string.
            newValue = (reqData.getEmailFormat() != null && reqData.getEmailFormat().length() != 0)
                    ? reqData.getEmailFormat() : "[DCM] ${timestamp}: ${entity_name} (${severity}) - ${event_type}";
            DatabaseAccess.getInstance().setConfiguration(0,
                    "emailFormatString", newValue);
            ActionLogger.info("username=" + context.user + ",action=setConfiguration_emailFormatString,newData=" + newValue + ",oldData=" + oldValue);
        }
        JobResponse response = new JobResponse();
        response.setResponseObj(reqData);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * The receiver is looked up before it is deleted so the log line can record what was removed.
     */
    private String deleteEmailReceiver(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        IdRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (IdRequest)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, ERR_RES_CODE,
                "request data is empty or in invalid format");
        }
        if (MailProxy.isAvailable()) {
            EmailReceiverData data = MailProxy.getInstance().getEmailReceiverById(reqData.getId());
            MailProxy.getInstance().deleteEmailReceiver(reqData.getId());
            ActionLogger.info("username=" + context.user + ",action=deleteEmailReceiver,data=" + data);
        }
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Sends a test through MailProxy using the receiver data in the request, which need not be a
     * stored receiver; nothing is logged and the op is not privileged.
     */
    private String testEmailReceiver(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        EmailReceiverData reqData = null;
        if (context.jobRequest != null) {
            reqData = (EmailReceiverData)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, ERR_RES_CODE,
                "request data is empty or in invalid format");
        }
        if (MailProxy.isAvailable()) {
            MailProxy.getInstance().testEmailReceiver(reqData);
        }
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Copies each setting into a new PredefinedEventSettingData with its category converted to
     * string form, instead of changing the manager's own entries.
     */
    private String getPredefinedEventSettings(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        JobResponse response = new JobResponse();
        LinkedList<PredefinedEventSettingData> resObj = new LinkedList<PredefinedEventSettingData>();
        for (PredefinedEventSettingData data : PredefinedEventSettingManager.getInstance().getEventSettingList()) {
            resObj.add(new PredefinedEventSettingData(data.getEventType(), 
                EventCategory.convertEventCategoryToStr(data.getCategory()), data.getSeverity(), data.isRegister(), data.isSupportEmail()));
        }
        response.setResponseObj(resObj);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Snapshots the current settings in the same converted form getPredefinedEventSettings
     * returns, saves the new array through PredefinedEventSettingManager, and logs both.
     */
    private String savePredefinedEventSettings(HttpServletRequest req, HttpServletResponse resp)  throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        PredefinedEventSettingDataArray reqData = null;
        if (context.jobRequest != null) {
            reqData = (PredefinedEventSettingDataArray)context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, ERR_RES_CODE,
                "request data is empty or in invalid format");
        }

        LinkedList<PredefinedEventSettingData> oldData = new LinkedList<PredefinedEventSettingData>();
        for (PredefinedEventSettingData data : PredefinedEventSettingManager.getInstance().getEventSettingList()) {
            oldData.add(new PredefinedEventSettingData(data.getEventType(),
                EventCategory.convertEventCategoryToStr(data.getCategory()), data.getSeverity(), data.isRegister(), data.isSupportEmail()));
        }
        PredefinedEventSettingDataArray oldDataArray = new PredefinedEventSettingDataArray();
        oldDataArray.setDataArray(oldData.toArray(new PredefinedEventSettingData[oldData.size()]));

        JobResponse response = new JobResponse();
        // The snapshot above is taken before saving, which is what lets oldData show the settings
        // as they were before this call.
        PredefinedEventSettingManager.getInstance().saveEventSettingList(reqData.getDataArray());
        ActionLogger.info("username=" + context.user + ",action=savePredefinedEventSettings oldData=" + oldDataArray
                + " ,newData=" + reqData);
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }
}
