/*
 * Handles power model requests routed by operation name. getRequestObjClass tells the base servlet
 * which bean class to parse each op's body into, and doJob sends the op to its handler. Each
 * handler reads the parsed bean or criteria from the request's JobContext, calls a static
 * PowerModel method, and writes a JobResponse through writeJavaObjToResponse. Adding and removing
 * models are marked as privileged in the inherited static privilegedOps set when the class loads.
 */
package com.intel.console.server.servlet;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.IdArrayRequest;
import com.intel.console.server.bean.JobBaseResponse;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.powermodel.AddPowerModelReq;
import com.intel.console.server.bean.powermodel.PredictPowerReq;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.global.JobContext;
import com.intel.console.server.infrastructure.datamanagement.CriteriaObjHandler;
import com.intel.console.server.powermodel.PowerModel;
import com.intel.dcm.api.helpers.ModelInfo;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * @description Application to receive requests for the power model.
 */
public class PowerModelServlet extends BaseServlet {
  private static final long serialVersionUID = -7407277946503049534L;

  /**
   * Maps an op to the bean class for its request body; enumeratePowerModels and any op not listed
   * get null, since no body type is declared for them.
   */
  @Override
  protected Class<? extends BaseBean> getRequestObjClass(String op) {
    Class<? extends BaseBean> c = null;
    if(op.equals("addPowerModel")){
      c = AddPowerModelReq.class;
    }else if(op.equals("predictPower")){
      c = PredictPowerReq.class;
    }else if(op.equals("removePowerModel")){
      c = IdArrayRequest.class;
    }
    return c;
  }
  
  static {
    // Runs once at class load; these strings must match the op names tested in doJob exactly,
    // because the comparisons are case-sensitive.
    privilegedOps.addAll(Arrays.asList("addPowerModel", "removePowerModel"));
  }

  /**
   * Dispatches on context.op with exact string equality, and each branch builds and writes its own
   * response.
   */
  @Override
  protected String doJob(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException, ConsoleException {
    JobContext context = getJobContext(req);
    if(context.op.equals("addPowerModel")){
      return addPowerModel(req, resp);
    }else if(context.op.equals("enumeratePowerModels")){
      return enumeratePowerModels(req, resp);
    }else if(context.op.equals("predictPower")){
      return predictPower(req, resp);
    }else if(context.op.equals("removePowerModel")){
      return removePowerModel(req, resp);
    }
    // An op not listed falls through to null, and nothing is written to resp on this path.
    return null;
  }
  
  /**
   * Removes the power model(s) named by the id carried in an IdArrayRequest and replies with an
   * empty success response.
   */
  private String removePowerModel(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException{
    IdArrayRequest reqData = null;
    JobContext context = getJobContext(req);

    if (context.jobRequest != null) {
      reqData = (IdArrayRequest) context.jobRequest.getRequestObj();
    }
    // reqData stays null both when no jobRequest was parsed and when it carries no request object;
    // either way the client gets an error reply with code 0.
    if (reqData == null) {
      return errorResponse(resp, context, 0, "request data is empty or in invalid format");
    } else {
      JobResponse response = new JobResponse();
      // Removal runs before the reply is built, so a ConsoleException thrown here leaves the
      // method and no success response is written.
      PowerModel.removePowerModel(reqData.getId());
      response.setResponseObj(null);
      return writeJavaObjToResponse(resp, response);
    }
  }
  
  /**
   * Predicts power for one model id from the supplied utilization data and returns the prediction
   * as the response payload.
   */
  private String predictPower(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException{
    PredictPowerReq reqData = null;
    JobContext context = getJobContext(req);
    if (context.jobRequest != null) {
      reqData = (PredictPowerReq) context.jobRequest.getRequestObj();
    }
    
    if (reqData == null) {
      return errorResponse(resp, context, 0, "request data is empty or in invalid format");
    } else {
      JobResponse response = new JobResponse();
      response.setResponseObj(
        PowerModel.predictPower(reqData.getModelId(), reqData.getUtilizationData()));
      return writeJavaObjToResponse(resp, response);
    }
  }
  
  /**
   * Lists every power model, filtered and shaped by a criteria descriptor when the request carries
   * one.
   */
  private String enumeratePowerModels(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException{
    JobContext context = getJobContext(req);
    CriteriaDescriptor crDes = null;
    if (context.jobRequest != null) {
      crDes = context.jobRequest.getCriteriaObj();
    }
    JobBaseResponse res;
    if (crDes != null) {
      // checkCriteriaObj validates the criteria against ModelInfo; a non-null result becomes the
      // reply as is, and no models are listed.
      res = CriteriaObjHandler.checkCriteriaObj(ModelInfo.class, crDes);
      if (res != null) {
        return writeJavaObjToResponse(resp, res);
      }
      
      // Filtering works on the full list from enumeratePowerModels, so the whole list is fetched
      // even when the criteria select a few entries.
      res = CriteriaObjHandler.handleCriteriaObj(ModelInfo.class, PowerModel.enumeratePowerModels(), crDes);
    } else {
      // Without criteria the unfiltered list is the payload.
      JobResponse response = new JobResponse();
      response.setResponseObj(PowerModel.enumeratePowerModels());
      res = response;
    }
    
    return writeJavaObjToResponse(resp, res);
  }
  
  /**
   * Creates a model from the request's description and server id; on success the payload is null.
   */
  private String addPowerModel(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException{
    AddPowerModelReq reqData = null;
    JobContext context = getJobContext(req);
    
    if (context.jobRequest != null) {
      reqData = (AddPowerModelReq) context.jobRequest.getRequestObj();
    }
    
    if (reqData == null) {
      return errorResponse(resp, context, 0, "request data is empty or in invalid format");
    } else {
      JobResponse response = new JobResponse();
      PowerModel.addPowerModel(reqData.getDescription(), reqData.getServerId());
      response.setResponseObj(null);
      return writeJavaObjToResponse(resp, response);
    }
  }
}
