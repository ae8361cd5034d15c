/*
 * Carries two options for a rack list request: a boolean init flag and an int powerType. These
 * read false and 0 until set, and this bean does not interpret powerType's values.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;

public class GetRackListReq extends BaseBean {
	private static final long serialVersionUID = 6137318341756733559L;

	private boolean init;
	private int powerType;

	public boolean isInit() {
		return init;
	}

	public void setInit(boolean init) {
		this.init = init;
	}

	public int getPowerType() {
		return powerType;
	}

	public void setPowerType(int powerType) {
		this.powerType = powerType;
	}

}
