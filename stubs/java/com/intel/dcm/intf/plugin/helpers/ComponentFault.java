// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.intf.plugin.helpers;

import java.io.Serializable;

public class ComponentFault implements Serializable {
	private static final long serialVersionUID = 1L;
	private String componentName;
	private String faultMessage;

	public ComponentFault(String componentName, String faultMessage) { this.componentName = componentName; this.faultMessage = faultMessage; }
	public String getComponentName() { return componentName; }
	public String getFaultMessage() { return faultMessage; }
}
