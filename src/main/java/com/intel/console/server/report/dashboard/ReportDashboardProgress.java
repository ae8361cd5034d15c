/*
 * Keeps a per-session export percentage in the session attribute "progressKey". Every read and
 * write synchronizes on the shared key string. A missing attribute reads as 100, and results are
 * clamped to 0 to 100.
 */
package com.intel.console.server.report.dashboard;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportDashboardProgress {
  private static String progressKey = "progressKey";

  public static Integer getProgressForExportReportDashboard(HttpServletRequest req, HttpServletResponse resp) {
    Integer percentage = 100;
    synchronized (progressKey) {
      percentage = (Integer)req.getSession().getAttribute(progressKey);
    }

    if(percentage == null){
      percentage = 100;
    }

    percentage = percentage > 100 ? 100 : percentage;
    percentage = percentage < 0 ? 0 : percentage;
    return percentage;
  }

  /**
   * Does nothing without a request. Otherwise it starts from 0 when unset and caps at 100, so 95
   * plus a step of 10 stores 100.
   */
  public static void increaseProgress(HttpServletRequest req, Integer step) {
    if (req == null) return;
    synchronized (progressKey) {
      Integer percentage = (Integer) req.getSession().getAttribute(progressKey);
      percentage = percentage == null ? 0 : percentage;
      percentage = percentage + step;
      if(percentage > 100){
        percentage = 100;
      }
      req.getSession().setAttribute(progressKey, percentage);
    }
  }

  /**
   * Setting the attribute to null removes it, so later polls report 100.
   */
  public static void cleareProgress(HttpServletRequest req) {
    if (req == null) return;
    synchronized (progressKey) {
      req.getSession().setAttribute(progressKey, null);
    }
  }
}
