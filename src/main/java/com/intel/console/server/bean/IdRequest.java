/*
 * Request bean carrying a single integer id, which is 0 when the no-argument constructor is used.
 */
package com.intel.console.server.bean;

public class IdRequest extends BaseBean {
	private static final long serialVersionUID = 8340700042121547152L;

	private int id;

	public IdRequest() {
	}

	public IdRequest(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
}
