/*
 * Pairs an int array of supported types with an array of SimpleEntityInfo entries. The two arrays
 * are set independently, and nothing here checks that the entities match the types.
 */
package com.intel.console.server.bean.policyControl;

import com.intel.console.server.bean.BaseBean;

public class PolicyEntityInfo extends BaseBean {
	private static final long serialVersionUID = -2848578569437530942L;
	private int[] supportedTypes;
	private SimpleEntityInfo[] entities;
	public int[] getSupportedTypes() {
		return supportedTypes;
	}
	public void setSupportedTypes(int[] supportedTypes) {
		this.supportedTypes = supportedTypes;
	}
	public SimpleEntityInfo[] getEntities() {
		return entities;
	}
	public void setEntities(SimpleEntityInfo[] entities) {
		this.entities = entities;
	}
}
