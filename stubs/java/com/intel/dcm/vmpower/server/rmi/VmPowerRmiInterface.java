// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.vmpower.server.rmi;

import com.intel.dcm.vmpower.server.rmi.helper.VmInfo;
import com.intel.dcm.vmpower.server.rmi.helper.VmPowerDataWithTime;
import com.intel.dcm.vmpower.server.rmi.helper.VmServerData;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Date;

public interface VmPowerRmiInterface extends Remote {
	VmServerData getServer(int id) throws RemoteException;
	void setServer(int id, String ip) throws RemoteException;
	VmPowerDataWithTime[] getPowerData(int id, Date startTime, Date endTime) throws RemoteException;
	VmInfo[] getVmInfo(int id) throws RemoteException;
}
