/*
 * A request naming a parent entity id and a component name, with the same shape as the category
 * fault request.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.infrastructure.security.AntiXSSIt;

public class GetComponentFaultRequest extends BaseBean {
	private static final long serialVersionUID = -6351192702398162441L;
	/**
	 * Defaults to 0 when unset, which cannot be told apart from an explicit id of 0.
	 */
	private int parentId;
	private String componentName;

	public int getParentId() {
		return parentId;
	}
	public void setParentId(int parentId) {
		this.parentId = parentId;
	}
	@AntiXSSIt
	public String getComponentName() {
		return componentName;
	}
	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}
}
