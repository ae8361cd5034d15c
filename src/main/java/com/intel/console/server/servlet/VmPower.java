/*
 * Servlet on the BaseServlet flow with no ops of its own: getRequestObjClass gives null for every
 * op name, and doJob returns null without touching the request or the response.
 */
package com.intel.console.server.servlet;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.exception.ConsoleException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class VmPower extends BaseServlet {
  
  private static final long serialVersionUID = -3478585189242960979L;

  @Override
  protected Class<? extends BaseBean> getRequestObjClass(String op) {
    return null;
  }

  @Override
  protected String doJob(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException, ConsoleException {
    return null;
  }
}
