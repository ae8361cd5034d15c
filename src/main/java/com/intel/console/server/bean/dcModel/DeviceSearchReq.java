/*
 * Carries one search field with a plain setter; only its getter carries the AntiXSSIt annotation.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.infrastructure.security.AntiXSSIt;

public class DeviceSearchReq extends BaseBean {

	private static final long serialVersionUID = -6999784084852106066L;
	
	private String fieldNameAddress;

	@AntiXSSIt
	public String getFieldNameAddress() {
		return fieldNameAddress;
	}
	public void setFieldNameAddress(String fieldNameAddress) {
		this.fieldNameAddress = fieldNameAddress;
	}
	

}
