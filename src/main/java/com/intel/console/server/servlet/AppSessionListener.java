/*
 * Cleans up diagnosis work when an HTTP session ends. On destruction it reads the set of diagnosis
 * ids stored in the session under DiagnosticIds and removes each stored response from
 * DiagnoseManager. For RedfishDump and SNMPWalk responses it also asks DcmStub to cancel the
 * backing task.
 */
package com.intel.console.server.servlet;

import com.intel.console.server.bean.diagnosis.DiagnoseResponse;
import com.intel.console.server.bean.diagnosis.DiagnoseType;
import com.intel.console.server.diagnosis.DiagnoseManager;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;

import java.util.Set;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Listens to session life cycle events and cleans up diagnose tasks left behind by destroyed
 * sessions.
 */
public class AppSessionListener implements HttpSessionListener {

    @Override
    public void sessionCreated(HttpSessionEvent sessionEvent) {
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent sessionEvent) {
        cleanUpUncompeletedDiagnoseTasks(sessionEvent);
    }

    private void cleanUpUncompeletedDiagnoseTasks(HttpSessionEvent sessionEvent) {
        // A session that never stored a DiagnosticIds set ends here without touching
        // DiagnoseManager.
        if (sessionEvent.getSession().getAttribute("DiagnosticIds") == null) {
            return;
        }
        @SuppressWarnings("unchecked")
        Set<Integer> diagnosticIds = (Set<Integer>) sessionEvent.getSession().getAttribute("DiagnosticIds");
        if (diagnosticIds == null) {
            return;
        }

        for (Integer id : diagnosticIds) {
            DiagnoseResponse ret = DiagnoseManager.deleteDiagnoseResponse(id);
            // Only these two types have their task cancelled through DcmStub; responses of any
            // other type, and null results, are just removed.
            if (ret != null && (ret.getDiagnoseType() == DiagnoseType.RedfishDump || ret.getDiagnoseType() == DiagnoseType.SNMPWalk)) {
                try {
                    // A failed cancel is logged and the loop moves on, so the remaining ids are
                    // still processed.
                    DcmStub.cancelDiagnosisTask(ret.getTaskId());
                } catch (ConsoleStubException e) {
                    AppLogger.error("Failed to cancel an uncompeleted diagnose task with exception.");
                }
            }
        }
    }

}
