package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

/**
 * Request that carries a single parent id, which stays 0 until setParentId is called.
 */
public class SubEntityListRequest extends BaseBean {
	private static final long serialVersionUID = -4283239397961596401L;
	private int parentId;

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public int getParentId() {
		return parentId;
	}
}
