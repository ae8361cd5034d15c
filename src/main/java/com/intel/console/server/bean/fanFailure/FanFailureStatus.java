/*
 * Wraps a single int status with a getter and setter. The status reads 0 until set.
 */
package com.intel.console.server.bean.fanFailure;

import com.intel.console.server.bean.BaseBean;

public class FanFailureStatus extends BaseBean {
	private static final long serialVersionUID = -3794330943683979271L;

	private int status;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
