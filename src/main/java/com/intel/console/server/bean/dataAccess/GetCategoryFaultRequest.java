/*
 * A request naming a parent entity id and a category name, which are read back through plain
 * getters.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.infrastructure.security.AntiXSSIt;

public class GetCategoryFaultRequest extends BaseBean {
	private static final long serialVersionUID = 293370866091903729L;
	/**
	 * Left at 0 if never set, so a request without it looks the same as one that names id 0.
	 */
	private int parentId;
	private String categoryName;

	public int getParentId() {
		return parentId;
	}
	public void setParentId(int parentId) {
		this.parentId = parentId;
	}
	@AntiXSSIt
	public String getCategoryName() {
		return categoryName;
	}
	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}
}
