/*
 * A thin static layer that maps request beans onto RmiStub calls. It unpacks the id, ip, server id
 * and time range from the request objects and returns RmiStub's results unchanged. Only the status
 * code is wrapped, in a ServiceStatus.
 */
package com.intel.console.server.vmpower;

import com.intel.dcm.vmpower.server.rmi.helper.VmInfo;
import com.intel.dcm.vmpower.server.rmi.helper.VmPowerDataWithTime;
import com.intel.dcm.vmpower.server.rmi.helper.VmServerData;

public class VmPowerReqHandler {

    public static ServiceStatus vmGetStatus() {
        ServiceStatus status = new ServiceStatus();
        // The status is 1 when the monitor service is reachable and 0 otherwise.
        status.setStatus(RmiStub.getServiceStatus());
        return status;
    }
    
    public static void vmSetServer(VmSetServerRequest server) throws VmPowerException {
        RmiStub.setServer(server.getId(), server.getIp());
    }
    
    public static VmServerData vmGetServer(int id) throws VmPowerException {
        return RmiStub.getServer(id);
    }
    
    public static VmInfo[] vmGetVmInfo(int id) throws VmPowerException {
        return RmiStub.getVmInfo(id);
    }    
    
    public static VmPowerDataWithTime[] vmGetPower(VmGetPowerRequest req) throws VmPowerException {
        return RmiStub.getPowerData(req.getServerId(), req.getStart(), req.getEnd());
    }
}
