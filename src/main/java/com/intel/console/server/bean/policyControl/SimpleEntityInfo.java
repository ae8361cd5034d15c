/*
 * Pairs an int id with a name.
 */
package com.intel.console.server.bean.policyControl;

import com.intel.console.server.bean.BaseBean;

public class SimpleEntityInfo extends BaseBean {
	private static final long serialVersionUID = -4157407919353896824L;

	private int id;
	private String name;

	/**
	 * This is the only constructor and it takes both values, so Java adds no no-argument
	 * constructor and an instance cannot be created empty.
	 */
	public SimpleEntityInfo(int id, String name) {
		this.id = id;
		this.name = name;
	}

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
}
