/*
 * Groups one category's name and status with the list of its component entries.
 */
package com.intel.console.server.bean.dataAccess;

import java.util.List;

public class ServerCategoryFaultStatById {
	private String categoryName;
	private String status;
	private List<ServerComponentFaultStatById> components;

	/**
	 * The list is stored as passed, so adding to it through getComponents changes this object.
	 * After construction only the status can be replaced; the name and the list cannot.
	 */
	public ServerCategoryFaultStatById(String categoryName, String status, List<ServerComponentFaultStatById> components) {
		this.categoryName = categoryName;
		this.status = status;
		this.components = components;
	}
	public String getCategoryName() {
		return categoryName;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public List<ServerComponentFaultStatById> getComponents() {
		return components;
	}
}
