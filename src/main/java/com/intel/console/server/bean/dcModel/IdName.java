/*
 * Pairs an id with a name; the id is an Integer rather than int, so a missing id can be null
 * instead of 0.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.infrastructure.security.AntiXSSIt;

public class IdName extends BaseBean {
	private static final long serialVersionUID = -6065851028746787142L;
	private Integer id;
	private String name;

	public IdName() {
	}
	public IdName(Integer id, String name) {
		this.id = id;
		this.name = name;
	}
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	/**
	 * Only this getter carries AntiXSSIt; the setter and the id getter do not.
	 */
	@AntiXSSIt
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
