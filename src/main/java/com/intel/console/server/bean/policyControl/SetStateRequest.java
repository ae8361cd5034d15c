/*
 * Pairs an int id with an int state, both 0 until set, each with a plain getter and setter.
 */
package com.intel.console.server.bean.policyControl;

import com.intel.console.server.bean.BaseBean;

public class SetStateRequest extends BaseBean {
	private static final long serialVersionUID = -708483859698766188L;

	private int id;
	private int state;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}
