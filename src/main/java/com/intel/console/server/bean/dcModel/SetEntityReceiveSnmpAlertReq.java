/*
 * Applies one value string to several entity ids at once; the array is held by reference, and the
 * value is text that is not parsed here.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class SetEntityReceiveSnmpAlertReq extends BaseBean {
	private static final long serialVersionUID = 1178661968357899322L;
	private int[] entityIds;
	private String value;

	public int[] getEntityIds() {
		return entityIds;
	}
	public void setEntityIds(int[] entityIds) {
		this.entityIds = entityIds;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
}
