/*
 * Handles the server-side operations for power policies, EPR tasks, server power on/off and
 * scheduled power control tasks. The base servlet asks getRequestObjClass which bean class to
 * parse each op's request into. doJob then routes by op name to a private handler. Each handler
 * takes the typed request object from the JobContext and writes an error response if it is absent.
 * Otherwise it calls PolicyControl, PowerControl or DatabaseAccess, writes an action log entry and
 * returns the output of writeJavaObjToResponse. The read handlers can also apply a
 * CriteriaDescriptor through CriteriaObjHandler, always checking it before handling it.
 */
package com.intel.console.server.servlet;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.IdArrayRequest;
import com.intel.console.server.bean.IdRequest;
import com.intel.console.server.bean.IdResponse;
import com.intel.console.server.bean.JobBaseResponse;
import com.intel.console.server.bean.JobErrorResponse;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.PowerControl.PowerControlTask;
import com.intel.console.server.bean.PowerControl.PowerControlTaskInfo;
import com.intel.console.server.bean.policyControl.EPRActionInfo;
import com.intel.console.server.bean.policyControl.PolicyData;
import com.intel.console.server.bean.policyControl.SetStateRequest;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.dcModeling.DcModelAction;
import com.intel.console.server.dcModeling.DcModelActionLogger;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.global.JobContext;
import com.intel.console.server.infrastructure.ActionLogger;
import com.intel.console.server.infrastructure.datamanagement.CriteriaObjHandler;
import com.intel.console.server.policycontrol.PolicyControl;
import com.intel.console.server.policycontrol.PolicyUtil;
import com.intel.console.server.powercontrol.PowerControl;
import com.intel.console.server.infrastructure.ConsoleErrorCode;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PowerControlServlet extends BaseServlet {

    private static final long serialVersionUID = 1L;

    static {
        // Only the operations that change state are added to the inherited privilegedOps
        // collection. The read ops (getEPRTasks, getPolicies, getDirectChildren, getEPRActionData,
        // getPowerControlTask, getPowerControlTaskInfo) are left out. A new op that belongs in
        // this set must be listed here, as well as in doJob and getRequestObjClass.
        privilegedOps.addAll(Arrays.asList("addEPRTasks",
                "removeEPRTasks",
                "setPolicy",
                "updatePolicy",
                "removePolicies",
                "setPolicyState",
                "powerOnServer",
                "powerOffServer",
                "addPowerControlTask",
                "removePowerControlTask",
                "updatePowerControlTask"));
    }

    /**
     * Routes on the exact, case-sensitive op string from the job context. Any op not matched here
     * falls through to the final return of null.
     */
    @Override
    protected String doJob(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException, ConsoleException, ConsoleException {
        JobContext context = getJobContext(req);

        if (context.op.equals("addEPRTasks")) {
            return addEPRTasks(req, resp);
        } else if (context.op.equals("getEPRTasks")) {
            return getEPRTaskInfo(req, resp);
        } else if (context.op.equals("removeEPRTasks")) {
            return deleteEPRTasks(req, resp);
        } else if (context.op.equals("setPolicy")) {
            return setPolicy(req, resp);
        } else if (context.op.equals("updatePolicy")) {
            return updatePolicy(req, resp);
        } else if (context.op.equals("getPolicies")) {
            return getPolicies(req, resp);
        } else if (context.op.equals("removePolicies")) {
            return removePolicies(req, resp);
        } else if (context.op.equals("setPolicyState")) {
            return setPolicyState(req, resp);
        } else if (context.op.equals("getDirectChildren")) {
            return getDirectChildren(req, resp);
        } else if (context.op.equals("getEPRActionData")) {
            return getEPRActionData(req, resp);
        } else if (context.op.equals("powerOnServer")) {
            return powerOnServer(req, resp);
        } else if (context.op.equals("powerOffServer")) {
            return powerOffServer(req, resp);
        } else if (context.op.equals("addPowerControlTask")) {
            return addPowerControlTask(req, resp);
        } else if (context.op.equals("getPowerControlTask")) {
            return getPowerControlTask(req, resp);
        } else if (context.op.equals("getPowerControlTaskInfo")) {
            return getPowerControlTaskInfo(req, resp);
        } else if (context.op.equals("removePowerControlTask")) {
            return removePowerControlTask(req, resp);
        } else if (context.op.equals("updatePowerControlTask")) {
            return updatePowerControlTask(req, resp);
        }

        return null;
    }

    /**
     * The class returned for an op must be the same class its handler casts getRequestObj() to, or
     * that cast throws ClassCastException. getEPRTasks has no entry and gets null, which matches
     * getEPRTaskInfo never reading a request object.
     */
    @Override
    protected Class<? extends BaseBean> getRequestObjClass(String op) {
        if (op.compareTo("addEPRTasks") == 0) {
            return IdArrayRequest.class;
        } else if (op.compareTo("removeEPRTasks") == 0) {
            return IdArrayRequest.class;
        } else if (op.equals("setPolicy")) {
            return PolicyData.class;
        } else if (op.equals("updatePolicy")) {
            return PolicyData.class;
        } else if (op.equals("getPolicies")) {
            return IdRequest.class;
        } else if (op.equals("removePolicies")) {
            return IdArrayRequest.class;
        } else if (op.equals("setPolicyState")) {
            return SetStateRequest.class;
        } else if (op.equals("getDirectChildren")) {
            return IdRequest.class;
        } else if (op.equals("getEPRActionData")) {
            return IdRequest.class;
        } else if (op.equals("powerOnServer")) {
            return IdRequest.class;
        } else if (op.equals("powerOffServer")) {
            return IdRequest.class;
        } else if (op.equals("addPowerControlTask")) {
            return PowerControlTask.class;
        } else if (op.equals("getPowerControlTask")) {
            return IdRequest.class;
        } else if (op.equals("getPowerControlTaskInfo")) {
            return IdRequest.class;
        } else if (op.equals("removePowerControlTask")) {
            return IdRequest.class;
        } else if (op.equals("updatePowerControlTask")) {
            return PowerControlTask.class;
        }

        return null;
    }

    /**
     * Returns whatever PolicyControl.getDirectChildren produces for the requested id, wrapped in a
     * JobResponse.
     */
    private String getDirectChildren(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }

        // reqData stays null when the context has no jobRequest or the request carried no object.
        // The error code passed here is 0.
        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();

        response.setResponseObj(PolicyControl.getDirectChildren(reqData));

        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Changes a policy's active state, logs the change and returns an empty JobResponse.
     */
    private String setPolicyState(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        SetStateRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (SetStateRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        String op = null;
        // Only state 1 counts as enable. Any other value, for example 0 or 2, is logged as a
        // "disablePolicy" action.
        if (reqData.getState() == 1) { // active state
            op = "enable";
        } else { // inactive
            op = "disable";
        }

        PolicyControl.setPolicyState(reqData);
        // The policy is read after setPolicyState has run, so the log records the stored data as
        // it is after the change.
        PolicyData oldData = PolicyControl.getPolicy(reqData.getId());

        ActionLogger.info("username=" + context.user + ",action=" + op + "Policy,policyData=" + PolicyUtil.toActionLogString(oldData));

        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }


    /**
     * Logs each policy and then removes all of them in one PolicyControl call.
     */
    private String removePolicies(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        IdArrayRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdArrayRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        int[] policyIds = reqData.getId();
        // Each policy is read and logged before removePolicies runs, while the records can still
        // be looked up. An empty id array logs nothing but still calls removePolicies.
        for (int policyId : policyIds) {
            PolicyData oldData = PolicyControl.getPolicy(policyId);
            ActionLogger.info("username=" + context.user + ",action=removePolicy,policyData=" + PolicyUtil.toActionLogString(oldData));
        }

        PolicyControl.removePolicies(reqData);

        JobResponse response = new JobResponse();
        response.setResponseObj(null);

        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Returns the policies for the requested id, optionally shaped by the request's criteria
     * descriptor.
     */
    private String getPolicies(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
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
        // When a descriptor is present, checkCriteriaObj runs first. A non-null result from it is
        // an error response and is written as-is. Otherwise handleCriteriaObj builds the response
        // from the full policy list and the descriptor.
        if (crDes != null) {
            res = CriteriaObjHandler.checkCriteriaObj(PolicyData.class, crDes);
            if (res != null) {
                return writeJavaObjToResponse(resp, res);
            }

            res = CriteriaObjHandler.handleCriteriaObj(PolicyData.class, PolicyControl.getPolicies(reqData), crDes);
        } else {
            // With no descriptor, the raw result of getPolicies is returned unchanged.
            JobResponse response = new JobResponse();
            response.setResponseObj(PolicyControl.getPolicies(reqData));
            res = response;
        }

        return writeJavaObjToResponse(resp, res);
    }

    /**
     * Stores a new policy and logs the request data after setPolicy returns. If setPolicy throws,
     * nothing is logged.
     */
    private String setPolicy(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        PolicyData reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (PolicyData) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        PolicyControl.setPolicy(reqData);
        ActionLogger.info("username=" + context.user + ",action=setPolicy,policyData=" + PolicyUtil.toActionLogString(reqData));

        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    private String updatePolicy(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        PolicyData reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (PolicyData) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }
        // The stored policy is read before updatePolicy, so the log line can carry both the new
        // data and the old data.
        PolicyData oldData = PolicyControl.getPolicy(reqData.getPolicyId());

        PolicyControl.updatePolicy(reqData);

        ActionLogger.info("username=" + context.user + ",action=updatePolicy,newPolicyData=" + PolicyUtil.toActionLogString(reqData) +
                ",oldPolicyData=" + PolicyUtil.toActionLogString(oldData));

        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Treats each id in the request as a room id. It writes one "Enabling EPR" log entry per room,
     * then passes the whole request to PolicyControl.addEPRTasks.
     */
    private String addEPRTasks(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        IdArrayRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdArrayRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        int[] rooms = reqData.getId();
        // Logging happens before addEPRTasks, so the entries remain even if that call throws.
        for (int roomId : rooms) {
            ActionLogger.logEPRAction(context.user, "Enabling EPR", roomId);
        }

        PolicyControl.addEPRTasks(reqData);

        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Takes no request object. The EPR task info is returned directly, with no criteria handling.
     */
    private String getEPRTaskInfo(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {

        JobResponse response = new JobResponse();
        response.setResponseObj(PolicyControl.getEPRTaskInfo());

        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Mirrors addEPRTasks. It writes one "Disabling EPR" entry per room id, then makes a single
     * removeEPRTasks call.
     */
    private String deleteEPRTasks(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        IdArrayRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdArrayRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        int[] rooms = reqData.getId();
        for (int roomId : rooms) {
            ActionLogger.logEPRAction(context.user, "Disabling EPR", roomId);
        }

        PolicyControl.removeEPRTasks(reqData);

        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Returns EPR action records for one id through the criteria handler. Unlike most handlers, it
     * reports a missing request with ERR_CFG_ILLEGAL_VALUE rather than 0.
     */
    private String getEPRActionData(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        JobContext context = getJobContext(req);
        JobBaseResponse response = null;

        IdRequest reqData = null;

        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, ConsoleErrorCode.ERR_CFG_ILLEGAL_VALUE, "request data is empty or in invalid format");
        }

        CriteriaDescriptor crDes = null;

        if (context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
        }

        // An invalid descriptor is written back as its error response. A missing descriptor is
        // replaced by an empty CriteriaDescriptor, so handleCriteriaObj always receives a non-null
        // one.
        if (crDes != null) {
            JobErrorResponse errRes = CriteriaObjHandler.checkCriteriaObj(EPRActionInfo.class, crDes);
            if (errRes != null) {
                return writeJavaObjToResponse(resp, errRes);
            }
        } else {
            crDes = new CriteriaDescriptor();
        }

        // An id of 0 or below skips PolicyControl and the criteria handling. For example, id 0
        // gives a JobResponse holding an empty EPRActionInfo array.
        if (reqData.getId() <= 0) {
            EPRActionInfo[] ret = new EPRActionInfo[0];
            JobResponse rep = new JobResponse();
            rep.setResponseObj(ret);
            response = rep;
        } else {
            response = CriteriaObjHandler.handleCriteriaObj(EPRActionInfo.class, PolicyControl.getEPRActionData(reqData.getId()), crDes);
        }

        return writeJavaObjToResponse(resp, response);
    }
    /**
     * The PowerOn action is logged only after PolicyControl.powerOnServer returns. If the call
     * throws, no log entry is written.
     */
    private String powerOnServer(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        PolicyControl.powerOnServer(reqData);

        DcModelActionLogger.logEntityAction(context.user, DcModelAction.PowerOn, reqData.getId());

        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Same flow as powerOnServer, but it calls powerOffServer and logs DcModelAction.PowerOff.
     */
    private String powerOffServer(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        PolicyControl.powerOffServer(reqData);

        DcModelActionLogger.logEntityAction(context.user, DcModelAction.PowerOff, reqData.getId());

        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }


    /**
     * Adds a task through the PowerControl singleton and returns the id that call produced in an
     * IdResponse. This handler reports a missing request with code -1.
     */
    private String addPowerControlTask(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        PowerControlTask reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (PowerControlTask) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, -1, "request data is empty or in invalid format");
        }

        IdResponse ret = new IdResponse();
        ret.setId(PowerControl.getInstance().addPowerControlTask(reqData));

        JobResponse response = new JobResponse();
        response.setResponseObj(ret);

        // The log entry uses task_id, task_name and group_id from the request object, not the id
        // returned by addPowerControlTask. It is written only after the add succeeds.
        ActionLogger.logTaskAction(context.user, "set", reqData.getTask_id(), reqData.getTask_name(), reqData.getGroup_id());
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Logs the edit before calling updatePowerControlTask, so the entry exists even if the update
     * throws. It returns an empty JobResponse.
     */
    private String updatePowerControlTask(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        PowerControlTask reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (PowerControlTask) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, -1, "request data is empty or in invalid format");
        }

        ActionLogger.logTaskAction(context.user, "edit", reqData.getTask_id(), reqData.getTask_name(), reqData.getGroup_id());
        PowerControl.getInstance().updatePowerControlTask(reqData);

        JobResponse response = new JobResponse();
        response.setResponseObj(null);

        return writeJavaObjToResponse(resp, response);
    }


    private String removePowerControlTask(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        // The stored task is loaded before removal only to put its name into the log line. The
        // removal itself uses the request id.
        PowerControlTask pcTask = DatabaseAccess.getInstance().getPowerControlTask(reqData.getId());
        ActionLogger.info("username=" + context.user + ",action=remove,task id=" + reqData.getId() + ",task name=" + pcTask.getTask_name());
        PowerControl.getInstance().removePowerControlTask(reqData.getId());

        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Returns info for one power control task. It follows the same descriptor check-then-handle
     * pattern as getPolicies, using PowerControlTaskInfo as the criteria type.
     */
    private String getPowerControlTaskInfo(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, -1, "request data is empty or in invalid format");
        }

        CriteriaDescriptor crDes = null;

        if (context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
        }

        JobBaseResponse res;
        if (crDes != null) {
            res = CriteriaObjHandler.checkCriteriaObj(PowerControlTaskInfo.class, crDes);
            if (res != null) {
                return writeJavaObjToResponse(resp, res);
            }

            res = CriteriaObjHandler.handleCriteriaObj(PowerControlTaskInfo.class, PowerControl.getInstance().getPowerControlTaskInfo(reqData.getId()), crDes);
        } else {
            JobResponse response = new JobResponse();
            response.setResponseObj(PowerControl.getInstance().getPowerControlTaskInfo(reqData.getId()));
            res = response;
        }

        return writeJavaObjToResponse(resp, res);

    }

    /**
     * Returns power control tasks with details from DatabaseAccess and marks whether each one has
     * started.
     */
    private String getPowerControlTask(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        JobContext context = getJobContext(req);
        IdRequest reqData = null;

        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }

        // An id of exactly -1 is rejected along with a missing request. Other negative ids pass
        // through to the database call.
        if (reqData == null || reqData.getId() == -1) {
            return errorResponse(resp, context, -1, "request data is empty or in invalid format");
        }

        CriteriaDescriptor crDes = null;

        if (context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
        }

        JobBaseResponse res;
        if (crDes != null) {
            res = CriteriaObjHandler.checkCriteriaObj(PowerControlTask.class, crDes);
            if (res != null) {
                return writeJavaObjToResponse(resp, res);
            }

            PowerControlTask[] tasks = DatabaseAccess.getInstance().getPowerControlTaskwithDetails(reqData.getId());
            res = CriteriaObjHandler.handleCriteriaObj(PowerControlTask.class, tasks, crDes);
        } else {
            JobResponse response = new JobResponse();
            response.setResponseObj(DatabaseAccess.getInstance().getPowerControlTaskwithDetails(reqData.getId()));
            res = response;
        }

        // Only a JobResponse is post-processed. An error response produced by the criteria handler
        // is written unchanged. If handleCriteriaObj returns a payload that is not a
        // PowerControlTask array, the method answers with ERR_UNKNOWN.
        if (res instanceof JobResponse) {
            Object datas = ((JobResponse) res).getResponseObj();
            if (!(datas instanceof PowerControlTask[]))
                return errorResponse(resp, context, ConsoleErrorCode.ERR_UNKNOWN, "Invalid response data format!");

            PowerControlTask[] tasks = (PowerControlTask[]) datas;
            // All tasks are compared against a single timestamp taken here, so they share one
            // notion of now.
            Date currentTime = new Date();

            for (PowerControlTask task : tasks) {
                // A task counts as started unless its scheduled date is strictly after now. For
                // example, with a schedule of 10:00 and now 09:59, start is false; at exactly
                // 10:00, start is true. The flags are set on the array objects in place before
                // they are written out.
                if (task.getScheduled_date().after(currentTime)) {
                    task.setStart(false); //not started
                } else {
                    task.setStart(true);
                }
            }
        }
        return writeJavaObjToResponse(resp, res);
    }

}
