/*
 * Plain holder for a logical group's id, name and description; the id is an Integer, so an unset
 * id reads as null rather than 0.
 */
package com.intel.console.rest.model;

public class LogicalGroupInfo {
	private Integer id;
	private String name;
	private String description;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
