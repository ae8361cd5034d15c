/*
 * Keeps a per-session export progress percentage in the HttpSession attribute named by
 * progressKey, reading and writing it under a lock on the session object. increaseProgress adds
 * steps starting from 0 and caps the value at 100, and cleareProgress removes it. getProgress
 * clamps the value to 0..100 and reports 100 when the attribute is absent, so a cleared or
 * never-started key reads as complete.
 */
package com.intel.console.server.infrastructure;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ExportProgress {
    
    public static Integer getProgress(HttpServletRequest req, String progressKey){
        Integer percentage = 100;
        HttpSession session = req.getSession();
        synchronized (session) {
            percentage = (Integer) session.getAttribute(progressKey);
        }
        if (percentage == null) {
            percentage = 100;
        }
        percentage = percentage > 100 ? 100 : percentage;
        percentage = percentage < 0 ? 0 : percentage;
        return percentage;
    }

    public static void increaseProgress(HttpServletRequest req, String progressKey, Integer step) {
        if (req == null) {
            return;
        }
        HttpSession session = req.getSession();
        synchronized (session) {
            Integer percentage = (Integer) session.getAttribute(progressKey);
            percentage = percentage == null ? 0 : percentage;
            // A negative step can store a value below 0; getProgress clamps it when reading.
            percentage += step;
            if (percentage > 100) {
                percentage = 100;
            }
            session.setAttribute(progressKey, percentage);
        }
    }

    public static void cleareProgress(HttpServletRequest req, String progressKey) {
        if (req == null) {
            return;
        }
        HttpSession session = req.getSession();
        synchronized (session) {
            session.setAttribute(progressKey, null);
        }
    }
}
