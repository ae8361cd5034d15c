// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import java.io.Serializable;

public class FirmwareSimpleUpdateParameter implements Serializable {
	private static final long serialVersionUID = 1L;
	private String[] categoryIdList;
	private String[] protocolList;

	public FirmwareSimpleUpdateParameter(String[] categoryIdList, String[] protocolList) { this.categoryIdList = categoryIdList; this.protocolList = protocolList; }
	public String[] getCategoryIdList() { return categoryIdList; }
	public String[] getProtocolList() { return protocolList; }
}
