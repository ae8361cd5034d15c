package com.intel.console.server.vmpower;

import com.intel.console.server.bean.BaseBean;

import java.util.Date;

public class VmGetPowerRequest extends BaseBean {
	private static final long serialVersionUID = 3511600613963351329L;

	private int serverId;
	private Date start;
	private Date end;

	public int getServerId() {
		return serverId;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	public Date getStart() {
		return start;
	}

	public void setStart(Date start) {
		this.start = start;
	}

	public Date getEnd() {
		return end;
	}

	public void setEnd(Date end) {
		this.end = end;
	}
}
