/*
 * Request bean naming, by integer id, the one entity whose latest data is wanted; the id reads 0
 * until set.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;

public class GetLatestEntityDataRequest extends BaseBean {
	private static final long serialVersionUID = -1048570321406267202L;
	private int entityId; 

	public void setEntityId(int entityId) {
		this.entityId = entityId;
	}

	public int getEntityId() {
		return entityId;
	}

}
