package com.intel.console.server.vmpower;

import com.intel.console.server.bean.BaseBean;

public class VmSetServerRequest extends BaseBean {
	private static final long serialVersionUID = 6429118577157457653L;

	private int id;
	private String ip;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}
}
