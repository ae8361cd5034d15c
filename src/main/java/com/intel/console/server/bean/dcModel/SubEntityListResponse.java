package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

/**
 * Response that carries an array of Entity objects; the array is null until set and is returned as
 * the same reference it was given.
 */
public class SubEntityListResponse extends BaseBean {
	private static final long serialVersionUID = -3434298328641602330L;
	private Entity[] entityList;

	public void setEntityList(Entity[] entityList) {
		this.entityList = entityList;
	}

	public Entity[] getEntityList() {
		return entityList;
	}
}
