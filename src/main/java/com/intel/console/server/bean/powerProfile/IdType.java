/*
 * Pairs an int id with an int type.
 */
package com.intel.console.server.bean.powerProfile;

import com.intel.console.server.bean.BaseBean;

public class IdType extends BaseBean {
	private static final long serialVersionUID = 4282745614853574509L;

	private int id;
	private int type;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * For id 3 and type 1 this gives IdType [id=3, type=1].
	 */
	@Override
	public String toString() {
		return "IdType [id=" + id + ", type=" + type + "]";
	}
}
