/*
 * Request to set one named value on the entity with the given id; both name and value are free
 * strings with no check here.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.infrastructure.security.AntiXSSIt;

public class SetEntityPropertyReq extends BaseBean {
	private static final long serialVersionUID = 5787621064633457797L;
	private int id;
	private String name;
	private String value;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * Only this getter carries AntiXSSIt; name is returned without that marker.
	 */
	@AntiXSSIt
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
}
