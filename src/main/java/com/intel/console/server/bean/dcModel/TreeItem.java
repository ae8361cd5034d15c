/*
 * Base tree node with an id, title, tooltip and folder flag; the fields are protected so
 * subclasses such as GroupvGatewayItem can set them directly.
 */
package com.intel.console.server.bean.dcModel;

public class TreeItem {
	protected int id;
	protected String title;
	protected String tooltip;
	protected boolean isFolder;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getTooltip() {
		return tooltip;
	}
	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
	}
	/**
	 * Named isIsFolder so that bean-style access sees a property called isFolder.
	 */
	public boolean isIsFolder() {
		return isFolder;
	}
	public void setIsFolder(boolean isFolder) {
		this.isFolder = isFolder;
	}
}
