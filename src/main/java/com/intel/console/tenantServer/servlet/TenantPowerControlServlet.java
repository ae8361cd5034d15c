/*
 * Dispatches tenant power-control operations, chosen by the op name in the request's job context,
 * to handlers that read, add, update and remove power-control tasks and read task info.
 * getRequestObjClass names the bean type expected for each op, and each handler casts
 * context.jobRequest's request object back to that type. Before touching a task, handlers pass
 * group or entity ids to TenantDcModel.checkOwnerId with the caller's user id, and getTasks
 * repeats that check for every entity of a task. Reads can be run through CriteriaObjHandler when
 * the request carries a criteria object, while add, update and remove go through the PowerControl
 * singleton and are logged with ActionLogger.
 */
package com.intel.console.tenantServer.servlet;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.IdRequest;
import com.intel.console.server.bean.IdResponse;
import com.intel.console.server.bean.JobBaseResponse;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.PowerControl.PowerControlTask;
import com.intel.console.server.bean.PowerControl.PowerControlTaskInfo;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleAuthCheckException;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.JobContext;
import com.intel.console.server.infrastructure.ActionLogger;
import com.intel.console.server.infrastructure.datamanagement.CriteriaObjHandler;
import com.intel.console.server.powercontrol.PowerControl;
import com.intel.console.tenantServer.dcModeling.TenantDcModel;
import com.intel.console.server.infrastructure.ConsoleErrorCode;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.NotImplementedException;

public class TenantPowerControlServlet extends TenantBaseServlet {

    private static final long serialVersionUID = -1274053452105707595L;

    @Override
    protected String doJob(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException,
            ConsoleException, ConsoleException {
        // Op names are matched case-sensitively, and the order of the branches does not matter
        // because each name appears once.
        JobContext context = getJobContext(req);
        if (context.op.equals("getPowerControlTask")) {
            return getPowerControlTask(req, resp);
        } else if (context.op.equals("addPowerControlTask")) {
            return addPowerControlTask(req, resp);
        } else if (context.op.equals("removePowerControlTask")) {
            return removePowerControlTask(req, resp);
        } else if (context.op.equals("updatePowerControlTask")) {
            return updatePowerControlTask(req, resp);
        } else if (context.op.equals("getPowerControlTaskInfo")) {
            return getPowerControlTaskInfo(req, resp);
        }
        // Any op not listed above ends here, with the op name as the exception message.
        throw new NotImplementedException(context.op);
    }

    @Override
    protected Class<? extends BaseBean> getRequestObjClass(String op) {
        // Keep these names in step with doJob; an op added there without a mapping here gets no
        // typed request object.
        if (op.equals("getPowerControlTask")) {
            return IdRequest.class;
        } else if (op.equals("addPowerControlTask")) {
            return PowerControlTask.class;
        } else if (op.equals("removePowerControlTask")) {
            return IdRequest.class;
        } else if (op.equals("updatePowerControlTask")) {
            return PowerControlTask.class;
        } else if (op.equals("getPowerControlTaskInfo")) {
            return IdRequest.class;
        }
        // Unknown ops map to null, and doJob throws for them in any case.
        return null;
    }

    private String getPowerControlTask(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException,
            IOException {
        JobContext context = getJobContext(req);
        IdRequest reqData = null;
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }
        // An id of -1 is treated the same as a missing request.
        if (reqData == null || reqData.getId() == -1) {
            return errorResponse(resp, context, -1, "request data is empty or in invalid format");
        }
        // tenant user can only view its owner tasks.
        TenantDcModel.checkOwnerId(reqData.getId(), context.userId);
        // The same id is checked for ownership above and used here as the key for fetching tasks
        // with their details.
        JobBaseResponse res;
        CriteriaDescriptor crDes = null;
        if (context.jobRequest != null) {
            crDes = context.jobRequest.getCriteriaObj();
        }
        if (crDes != null) {
            // A non-null result means the criteria object was rejected, so that response is
            // written as is and the database is not queried.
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

        // A criteria result may be a JobBaseResponse other than JobResponse, and only JobResponse
        // results get the start flag set below.
        if (res instanceof JobResponse) {
            Object datas = ((JobResponse) res).getResponseObj();
            // This check also fails when the response object is null, which yields the
            // unknown-error response.
            if (!(datas instanceof PowerControlTask[])) {
                return errorResponse(resp, context, ConsoleErrorCode.ERR_UNKNOWN, "Invalid response data format!");
            }
            PowerControlTask[] tasks = (PowerControlTask[]) datas;
            Date currentTime = new Date();
            // A task counts as started once its scheduled date is not after now; for example, if
            // it is scheduled at 10:00 and the request runs at 09:59, start is false, and at 10:00
            // or later it is true.
            for (PowerControlTask task : tasks) {
                if (task.getScheduled_date().after(currentTime)) {
                    task.setStart(false);
                } else
                    task.setStart(true);
            }
        }

        return writeJavaObjToResponse(resp, res);
    }

    private String addPowerControlTask(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException {
        PowerControlTask reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (PowerControlTask) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, -1, "request data is empty or in invalid format");
        }

        // Check that the user owns the group before scheduling a task for it.
        TenantDcModel.checkOwnerId(reqData.getGroup_id(), context.userId);
        IdResponse ret = new IdResponse();
        // The id returned by PowerControl for the new task is sent back to the caller in an
        // IdResponse.
        ret.setId(PowerControl.getInstance().addPowerControlTask(reqData));
        JobResponse response = new JobResponse();
        response.setResponseObj(ret);
        // Logging runs only after the add returns, so a failed add throws before anything is
        // logged.
        ActionLogger.logTaskAction(context.user, "set", reqData.getTask_id(), reqData.getTask_name(),
                reqData.getGroup_id());

        return writeJavaObjToResponse(resp, response);
    }

    private String updatePowerControlTask(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException {
        PowerControlTask reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (PowerControlTask) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            return errorResponse(resp, context, -1, "request data is empty or in invalid format");
        }
        // The returned task info is discarded; the call is made for its ownership check on every
        // entity of the existing task. The check on the new group id below then covers the group
        // the task is being assigned to.
        getTasks(reqData.getTask_id(), context.userId);
        TenantDcModel.checkOwnerId(reqData.getGroup_id(), context.userId);

        // The edit is logged before the update runs, so it is recorded even if the update then
        // throws.
        ActionLogger
                .logTaskAction(context.user, "edit", reqData.getTask_id(), reqData.getTask_name(), reqData
                        .getGroup_id());
        PowerControl.getInstance().updatePowerControlTask(reqData);

        JobResponse response = new JobResponse();
        response.setResponseObj(null);

        return writeJavaObjToResponse(resp, response);
    }

    private String removePowerControlTask(HttpServletRequest req, HttpServletResponse resp) throws IOException,
            ConsoleException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }
        if (reqData == null) {
            // Unlike the other handlers in this class, this error response uses code 0.
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }
        // Ownership of every entity of the task is checked before the task is loaded or removed.
        getTasks(reqData.getId(), context.userId);
        // The task is read before removal so that the log line can include its name.
        PowerControlTask pcTask = DatabaseAccess.getInstance().getPowerControlTask(reqData.getId());

        ActionLogger.info("username=" + context.user + ",action=remove,task id=" + reqData.getId() + ",task name="
                + pcTask.getTask_name());
        PowerControl.getInstance().removePowerControlTask(reqData.getId());

        JobResponse response = new JobResponse();
        response.setResponseObj(null);

        return writeJavaObjToResponse(resp, response);
    }

    private String getPowerControlTaskInfo(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException,
            IOException {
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
        // getTasks both enforces ownership and supplies the data that is returned.
        PowerControlTaskInfo[] tasks = getTasks(reqData.getId(), context.userId);
        JobBaseResponse res;
        if (crDes != null) {
            res = CriteriaObjHandler.checkCriteriaObj(PowerControlTaskInfo.class, crDes);
            if (res != null) {
                return writeJavaObjToResponse(resp, res);
            }
            res = CriteriaObjHandler.handleCriteriaObj(PowerControlTaskInfo.class, tasks, crDes);
        } else {
            JobResponse response = new JobResponse();
            response.setResponseObj(tasks);
            res = response;
        }
        return writeJavaObjToResponse(resp, res);
    }

    /**
     * Throws from checkOwnerId at the first entity the user does not own. An empty info array
     * passes without any check and is returned as is.
     */
    private PowerControlTaskInfo[] getTasks(int taskId, int userId) throws ConsoleStubException,
            ConsoleAuthCheckException, ConsoleDbException {
        PowerControlTaskInfo taskInfoArray[] = PowerControl.getInstance().getPowerControlTaskInfo(taskId);
        for (PowerControlTaskInfo taskInfo : taskInfoArray) {
            TenantDcModel.checkOwnerId(taskInfo.getEntity_id(), userId);
        }
        return taskInfoArray;
    }
}
