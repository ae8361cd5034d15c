// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.vmpower.server.rmi.helper;

import java.io.Serializable;

public class VmServerData implements Serializable {
	private static final long serialVersionUID = 1L;
	private int id;
	private String ip;

	public VmServerData(int id, String ip) { this.id = id; this.ip = ip; }
	public int getId() { return id; }
	public String getIp() { return ip; }
}
