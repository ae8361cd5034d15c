/*
 * Bean carrying a single integer status, which is 0 until set.
 */
package com.intel.console.server.appperf;

import com.intel.console.server.bean.BaseBean;

public class QJvStatus extends BaseBean {
	private static final long serialVersionUID = -3125036627682453899L;

	private int status;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
