/*
 * Request bean that names, by integer id, the single entity whose system component firmware is
 * asked for.
 */
package com.intel.console.server.bean.coolingAnalysis;

import com.intel.console.server.bean.BaseBean;

public class GetSystemComponentFirmwareRequest extends BaseBean {
	private static final long serialVersionUID = 5740156062046028398L;

	private int entityId;

	public int getEntityId() {
		return entityId;
	}

	public void setEntityId(int entityId) {
		this.entityId = entityId;
	}
}
