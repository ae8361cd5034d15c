// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import java.io.Serializable;

public class HealthRawData implements Serializable {
	private static final long serialVersionUID = 1L;
	private String componentname;
	private String status;
	private String desc;

	public HealthRawData(String componentname, String status, String desc) { this.componentname = componentname; this.status = status; this.desc = desc; }
	public String getComponentname() { return componentname; }
	public String getStatus() { return status; }
	public String getDesc() { return desc; }
	public void setStatus(String status) { this.status = status; }
}
