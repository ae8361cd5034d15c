/*
 * Carries a description text and the int serverId it refers to, each with a plain getter and
 * setter. serverId reads 0 until set.
 */
package com.intel.console.server.bean.powermodel;

import com.intel.console.server.bean.BaseBean;

public class AddPowerModelReq extends BaseBean {
	private static final long serialVersionUID = 7670295634317082437L;

	private String description;
	private int serverId;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getServerId() {
		return serverId;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}
}
