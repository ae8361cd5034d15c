/*
 * Serves requests to get, add, update and remove power profiles, dispatched by op name in doJob.
 * getRequestObjClass tells the base servlet which bean class to parse the body into. Handlers take
 * the parsed bean or criteria from the request's JobContext, delegate to static
 * PowerProfileReqHandler methods, and write a JobResponse. Add, update and remove are registered
 * as privileged in the inherited static set, and after the change returns they each write an
 * ActionLogger line with the user and the request data.
 */
package com.intel.console.server.servlet;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.JobBaseResponse;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.powerProfile.GenericPowerProfile;
import com.intel.console.server.bean.powerProfile.RemoveProfileRequest;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.global.JobContext;
import com.intel.console.server.infrastructure.ActionLogger;
import com.intel.console.server.infrastructure.datamanagement.CriteriaObjHandler;
import com.intel.console.server.powerProfile.PowerProfileReqHandler;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet to provide access to get/add/... power profile configurations
 */
public class PowerProfileServlet extends BaseServlet {
  private static final long serialVersionUID = 4157157716810903985L;

  static {
    // Runs at class load; the names must equal the op strings in doJob, or those ops are not
    // marked privileged.
    privilegedOps.addAll(Arrays.asList("addPowerProfile", "updatePowerProfile", "removePowerProfile"));
  }

  /**
   * Compares context.op by exact string equality and delegates to the matching handler; any other
   * op returns null without a response.
   */
  @Override
  protected String doJob(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException,
      ConsoleException {
    JobContext context = getJobContext(req);

    if (context.op.equals("getPowerProfiles")) {
      return getPowerProfiles(req, resp);
    } else if (context.op.equals("addPowerProfile")) {
      return addPowerProfile(req, resp);
    } else if (context.op.equals("updatePowerProfile")) {
      return updatePowerProfile(req, resp);
    } else if (context.op.equals("removePowerProfile")) {
      return removePowerProfile(req, resp);
    }
    return null;
  }

  @Override
  protected Class<? extends BaseBean> getRequestObjClass(String op) {
    // Add and update both parse into GenericPowerProfile; getPowerProfiles and any op not listed
    // get null, as they declare no body type.
    Class<? extends BaseBean> c = null;
    if(op.equals("addPowerProfile")){
      c = GenericPowerProfile.class;
    }else if(op.equals("updatePowerProfile")){
      c = GenericPowerProfile.class;
    }else if(op.equals("removePowerProfile")){
      c = RemoveProfileRequest.class;
    }
    return c;
  }

  /**
   * Removes the profile described by a RemoveProfileRequest, logs the action, and replies with a
   * null payload.
   */
  private String removePowerProfile(HttpServletRequest req, HttpServletResponse resp) throws IOException,
      ConsoleException {
    RemoveProfileRequest reqData = null;
    JobContext context = getJobContext(req);

    if (context.jobRequest != null) {
      reqData = (RemoveProfileRequest) context.jobRequest.getRequestObj();
    }
    // A missing jobRequest or request object gives an error reply with code 0, and nothing is
    // logged.
    if (reqData == null) {
      return errorResponse(resp, context, 0, "request data is empty or in invalid format");
    } else {
      JobResponse response = new JobResponse();
      // The action log line is written only after removal returns, so an exception here skips both
      // the log entry and the reply.
      PowerProfileReqHandler.removePowerProfile(reqData);
      ActionLogger.info("username="+context.user+",action=removePowerProfile,reqData="+reqData);
      response.setResponseObj(null);
      return writeJavaObjToResponse(resp, response);
    }
  }

  /**
   * Replaces a stored profile with the request's data and logs both the new and the previous
   * state.
   */
  private String updatePowerProfile(HttpServletRequest req, HttpServletResponse resp) throws IOException,
      ConsoleException {

    GenericPowerProfile reqData = null;
    JobContext context = getJobContext(req);

    if (context.jobRequest != null) {
      reqData = (GenericPowerProfile) context.jobRequest.getRequestObj();
    }
    if (reqData == null) {
      return errorResponse(resp, context, 0, "request data is empty or in invalid format");
    } else {
      // The stored profile is read before updatePowerProfile runs, so the log records the state
      // prior to the change.
      GenericPowerProfile oldData = PowerProfileReqHandler.getPowerProfile(reqData);
      JobResponse response = new JobResponse();
      // The payload is whatever the handler returns for the updated profile.
      response.setResponseObj(PowerProfileReqHandler.updatePowerProfile(reqData));
      ActionLogger.info("username="+context.user+",action=updatePowerProfile,newData="+reqData + 
          ",oldData=" + oldData);
      return writeJavaObjToResponse(resp, response);
    }
  }

  /**
   * Adds a profile and returns the handler's result as the payload, logging the request data after
   * the add returns.
   */
  private String addPowerProfile(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
    GenericPowerProfile reqData = null;
    JobContext context = getJobContext(req);

    if (context.jobRequest != null) {
      reqData = (GenericPowerProfile) context.jobRequest.getRequestObj();
    }
    if (reqData == null) {
      return errorResponse(resp, context, 0, "request data is empty or in invalid format");
    } else {
      JobResponse response = new JobResponse();
      response.setResponseObj(PowerProfileReqHandler.addPowerProfile(reqData));
      ActionLogger.info("username="+context.user+",action=addPowerProfile,reqData="+reqData);
      return writeJavaObjToResponse(resp, response);
    }
  }

  /**
   * Returns all power profiles, filtered by criteria when the request supplies a descriptor.
   */
  private String getPowerProfiles(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
    JobContext context = getJobContext(req);

    CriteriaDescriptor crDes = null;
    if (context.jobRequest != null) {
      crDes = context.jobRequest.getCriteriaObj();
    }
    JobBaseResponse res;
    if (crDes != null) {
      // A non-null result from checkCriteriaObj is a validation error reply, which is written
      // instead of any profile data.
      res = CriteriaObjHandler.checkCriteriaObj(GenericPowerProfile.class, crDes);
      if (res != null) {
        return writeJavaObjToResponse(resp, res);
      }

      // The complete profile list is fetched first and then narrowed and shaped by the criteria.
      res = CriteriaObjHandler.handleCriteriaObj(GenericPowerProfile.class, PowerProfileReqHandler.getPowerProfiles(), crDes);
    } else {
      // Without criteria the unfiltered list is returned as is.
      JobResponse response = new JobResponse();
      response.setResponseObj(PowerProfileReqHandler.getPowerProfiles());
      res = response;
    }

    return writeJavaObjToResponse(resp, res);
  }
}
