// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import java.io.Serializable;

public class EntityExportIniResult implements Serializable {
	private static final long serialVersionUID = 1L;
	private boolean result;
	private String resultMsg;

	public EntityExportIniResult(boolean result, String resultMsg) { this.result = result; this.resultMsg = resultMsg; }
	public boolean isResult() { return result; }
	public String getResultMsg() { return resultMsg; }
}
