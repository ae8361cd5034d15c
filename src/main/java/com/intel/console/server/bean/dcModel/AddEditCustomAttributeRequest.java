/*
 * A request to add or edit a custom attribute by id, name and type, with a readable toString.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.infrastructure.security.AntiXSSIt;
import com.intel.dcm.api.constants.CustomAttributeType;

public class AddEditCustomAttributeRequest extends BaseBean {
	private static final long serialVersionUID = 3889946640221513715L;
	private int id;
	private String name;
	private CustomAttributeType type;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	@AntiXSSIt
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public CustomAttributeType getType() {
		return type;
	}
	public void setType(CustomAttributeType type) {
		this.type = type;
	}
	@Override
	public String toString() {
		return "AddEditCustomAttributeRequest [id=" + id + ", name=" + name + ", type=" + type + "]";
	}
}
