// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.jonesview.server.rmi.helper;

import java.io.Serializable;

public class JvServerData implements Serializable {
	private static final long serialVersionUID = 1L;
	private int id;
	private String ip;
	private int servicePort;
	private int autoEvent;

	public JvServerData() {}
	public int getId() { return id; }
	public String getIp() { return ip; }
	public int getServicePort() { return servicePort; }
	public int getAutoEvent() { return autoEvent; }
	public void setId(int id) { this.id = id; }
	public void setIp(String ip) { this.ip = ip; }
	public void setServicePort(int servicePort) { this.servicePort = servicePort; }
	public void setAutoEvent(int autoEvent) { this.autoEvent = autoEvent; }
}
