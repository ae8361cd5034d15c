/*
 * A request naming one entity id together with a force-update flag.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;

public class GetServerComponentFaultsByIdRequest extends BaseBean {
	private static final long serialVersionUID = -2001616029542918875L;
	private int id;
	/**
	 * Defaults to false when never set.
	 */
	private boolean forceUpdate;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public boolean getForceUpdate() {
		return forceUpdate;
	}
	public void setForceUpdate(boolean forceUpdate) {
		this.forceUpdate = forceUpdate;
	}
}
