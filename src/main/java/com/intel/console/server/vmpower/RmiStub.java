/*
 * Wraps one shared RMI stub for the remote power monitor service registered on the local registry.
 * The stub is looked up lazily and looked up again after failures. Every public call first runs
 * init when no stub is held. getServiceStatus probes with a getServer call and retries once after
 * a fresh lookup. The data calls turn any remote failure into a logged VmPowerException.
 */
package com.intel.console.server.vmpower;

import com.intel.console.server.infrastructure.AppLogger;
import com.intel.dcm.vmpower.server.rmi.VmPowerRmiInterface;
import com.intel.dcm.vmpower.server.rmi.helper.VmInfo;
import com.intel.dcm.vmpower.server.rmi.helper.VmPowerDataWithTime;
import com.intel.dcm.vmpower.server.rmi.helper.VmServerData;

import java.rmi.Naming;
import java.util.Date;

public class RmiStub {
    private static final String RMI_NAME = "//127.0.0.1:1099/VmPowerMonitor";
    /**
     * Volatile so that a stub stored by init in one thread is seen by callers in other threads.
     * Null means no lookup has succeeded yet, or the last lookup failed.
     */
    private static volatile VmPowerRmiInterface stub = null;
    
    public static void init() {
        try {
            stub = (VmPowerRmiInterface) Naming.lookup(RMI_NAME);
        }
        catch (Exception ex) {
            // Reset to null on failure so that the next public call retries the lookup instead of
            // reusing the old reference.
            stub = null;
            AppLogger.warn("Connect to VM Power monitor service failed: " + ex.getMessage());
        }
    }
    
    /**
     * Logs the cause's message and wraps the cause, so callers receive one checked exception type
     * that still carries the original exception.
     */
    private static VmPowerException generateExp(Exception ex) {
        AppLogger.error(ex.getMessage());
        return new VmPowerException(ex.getMessage(), ex);
    }

    /**
     * Returns 1 when the service answers a probe call and 0 otherwise. A failed probe forces a new
     * lookup and one more probe, so a stub that has stopped answering is replaced before the
     * method gives up.
     */
    public static int getServiceStatus() {
        if (stub == null)
            init();
        if (stub == null)
            return 0;
        try {
            // The returned data is discarded; the call only tests whether the service is
            // reachable.
            stub.getServer(2);
            return 1;
        }
        catch (Exception e1) {
            init();
            if (stub == null)
                return 0;
            try {
                stub.getServer(2);
                return 1;
            }
            catch (Exception e2) {
                return 0;
            }
        }
    }

    public static VmServerData getServer(int id) throws VmPowerException {
        if (stub == null)
            init();
        
        try {
            return stub.getServer(id);
        } catch (Exception e) {
            throw generateExp(e);
        }
    }
    
    public static void setServer(int id, String ip) throws VmPowerException {
        if (stub == null)
            init();

        try {
            stub.setServer(id, ip);
        } catch (Exception e) {
            throw generateExp(e);
        }
    }
    
    public static VmPowerDataWithTime[] getPowerData(int id, Date startTime, Date endTime) throws VmPowerException {
        if (stub == null)
            init();
        
        try {
            return stub.getPowerData(id, startTime, endTime);
        } catch (Exception e) {
            throw generateExp(e);
        }
    }
    
    public static VmInfo[] getVmInfo(int id) throws VmPowerException {
        if (stub == null)
            init();
        
        try {
            return stub.getVmInfo(id);
        } catch (Exception e) {
            throw generateExp(e);
        }
    }    
}
