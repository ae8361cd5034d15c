/*
 * Request bean pairing a target id with an int type code; both default to 0 and are stored without
 * any range check.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class GeneralTaskRequest extends BaseBean {
	private static final long serialVersionUID = 4115539597014592904L;
	private int id;
	private int type;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
}
