/*
 * Carries one hideAcknowledged flag, which reads false until set.
 */
package com.intel.console.server.bean.unhealthyDevice;

import com.intel.console.server.bean.BaseBean;

public class GetUnhealthyServerListReq extends BaseBean {
	private static final long serialVersionUID = -5281691390276198251L;

	private boolean hideAcknowledged;

	public boolean isHideAcknowledged() {
		return hideAcknowledged;
	}

	public void setHideAcknowledged(boolean hideAcknowledged) {
		this.hideAcknowledged = hideAcknowledged;
	}
}
