package com.intel.console.rest.model;

/**
 * Wraps one boxed id, which stays null until setId runs.
 */
public class IdInfo {
	private Integer id;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}
}
