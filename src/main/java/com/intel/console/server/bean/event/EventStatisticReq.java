/*
 * Request bean carrying an integer id and a date from the client kept as a raw string, with a
 * plain getter and setter for each.
 */
package com.intel.console.server.bean.event;

import com.intel.console.server.bean.BaseBean;

public class EventStatisticReq  extends BaseBean{

	private static final long serialVersionUID = -2080174730356963840L;
	int id;
	String clientDate;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getClientDate() {
		return clientDate;
	}
	public void setClientDate(String clientDate) {
		this.clientDate = clientDate;
	}
}
