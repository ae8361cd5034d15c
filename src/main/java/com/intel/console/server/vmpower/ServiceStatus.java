package com.intel.console.server.vmpower;

import com.intel.console.server.bean.BaseBean;

public class ServiceStatus extends BaseBean {
	private static final long serialVersionUID = -2681632101228967933L;

	private int status;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
