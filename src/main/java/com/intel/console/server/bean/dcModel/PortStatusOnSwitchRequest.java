/*
 * Request bean carrying an id and a forceUpdate flag; the flag defaults to false, so it is off
 * unless a caller sets it.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class PortStatusOnSwitchRequest extends BaseBean {
	private static final long serialVersionUID = -2865476849407744928L;
	private int id;
	private boolean forceUpdate;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public boolean isForceUpdate() {
		return forceUpdate;
	}
	public void setForceUpdate(boolean forceUpdate) {
		this.forceUpdate = forceUpdate;
	}
}
