/*
 * Request bean with a target id and an int option; both default to 0, and the option is not
 * checked against any set of allowed values.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class PowerOffRequest extends BaseBean {
	private static final long serialVersionUID = 8884254407664051331L;
	private int id;
	private int option;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getOption() {
		return option;
	}
	public void setOption(int option) {
		this.option = option;
	}
}
