// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import java.io.Serializable;

public class PortStatusRaw implements Serializable {
	private static final long serialVersionUID = 1L;
	private String rowIndex;
	private String portName;
	private String status;
	private String desc;
	private int utilization;
	private DuplexMode fullDuplex;
	private RemoteDevice[] connectedDevices;

	public PortStatusRaw(String rowIndex, String portName, String status, String desc, int utilization, DuplexMode fullDuplex, RemoteDevice[] connectedDevices) {
		this.rowIndex = rowIndex;
		this.portName = portName;
		this.status = status;
		this.desc = desc;
		this.utilization = utilization;
		this.fullDuplex = fullDuplex;
		this.connectedDevices = connectedDevices;
	}
	public String getRowIndex() { return rowIndex; }
	public String getPortName() { return portName; }
	public String getStatus() { return status; }
	public String getDesc() { return desc; }
	public int getUtilization() { return utilization; }
	public DuplexMode getFullDuplex() { return fullDuplex; }
	public RemoteDevice[] getConnectedDevices() { return connectedDevices; }
	public void setDesc(String desc) { this.desc = desc; }

	public enum DuplexMode { FULL, HALF, UNKNOWN }
}
