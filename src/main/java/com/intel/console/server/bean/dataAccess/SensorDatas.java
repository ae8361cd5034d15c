/*
 * Pairs an entity id with its name-value readings. Both are fixed at construction because there
 * are no setters, but the array itself is shared by reference.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.NameValueRequest;

public class SensorDatas {
	private int entityId;
	private NameValueRequest[] datas;

	public SensorDatas(int entityId, NameValueRequest[] datas) {
		this.entityId = entityId;
		this.datas = datas;
	}
	public int getEntityId() {
		return entityId;
	}
	public NameValueRequest[] getDatas() {
		return datas;
	}
}
