// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.jonesview.server.rmi;

import com.intel.dcm.jonesview.server.rmi.helper.JvEvent;
import com.intel.dcm.jonesview.server.rmi.helper.JvEventData;
import com.intel.dcm.jonesview.server.rmi.helper.JvHistogram;
import com.intel.dcm.jonesview.server.rmi.helper.JvServerData;
import com.intel.dcm.jonesview.server.rmi.helper.JvTopology;
import com.intel.dcm.jonesview.server.rmi.helper.PerformanceData;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Date;

public interface JvRmiInterface extends Remote {
	int[] enumerateServers() throws RemoteException;
	int[] getAllServicePort(String host) throws RemoteException;
	void addServer(int deviceId, String host, int port) throws RemoteException;
	void delServer(int deviceId, boolean delHistData) throws RemoteException;
	JvServerData getJvServer(int deviceId) throws RemoteException;
	int defineEvent(JvEvent event) throws RemoteException;
	void removeEvent(int eventId) throws RemoteException;
	JvEvent[] enumerateEvents(int deviceId) throws RemoteException;
	JvEventData[] queryEventData(int deviceId, Date startTime, Date endTime) throws RemoteException;
	void removeEventData(int deviceId) throws RemoteException;
	PerformanceData[] getPerformanceData(int deviceId, Date startTime, Date endTime) throws RemoteException;
	JvHistogram getHistogram(int deviceId, Date startTime, Date endTime) throws RemoteException;
	void setAutoEventStatus(int deviceId, boolean isEnable) throws RemoteException;
	boolean getAutoEventStatus(int deviceId) throws RemoteException;
	JvTopology getTopology(int deviceId) throws RemoteException;
}
