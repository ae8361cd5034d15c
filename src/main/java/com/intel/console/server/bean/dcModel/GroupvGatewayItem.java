/*
 * Tree node whose constructor marks it as a folder, holding a description and an array of
 * DevicevGatewayItem children.
 */
package com.intel.console.server.bean.dcModel;

public class GroupvGatewayItem extends TreeItem {
	private String description;
	private DevicevGatewayItem[] children;

	/**
	 * Sets the inherited flag at construction; setIsFolder can still clear it afterwards.
	 */
	public GroupvGatewayItem() {
		this.isFolder = true;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public DevicevGatewayItem[] getChildren() {
		return children;
	}
	public void setChildren(DevicevGatewayItem[] children) {
		this.children = children;
	}
}
