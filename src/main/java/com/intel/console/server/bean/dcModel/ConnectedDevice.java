/*
 * Describes one connected device: its entity id, name, a port description, its position as an
 * entity path and as a full path string, and a hasLink flag that starts false.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class ConnectedDevice extends BaseBean {
  private static final long serialVersionUID = 1L;

  private int entityId;
  private String deviceName;
  private String portDescription;
	/**
	 * Boxed Integer elements, so entries can be null; the array is stored by reference as given.
	 */
	private Integer[] entityPath;
	/**
	 * Set separately from entityPath; nothing here keeps the two consistent.
	 */
	private String fullPath;
	private boolean hasLink = false;

	public int getEntityId() {
		return entityId;
	}

	public void setEntityId(int entityId) {
		this.entityId = entityId;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getPortDescription() {
		return portDescription;
	}

	public void setPortDescription(String portDescription) {
		this.portDescription = portDescription;
	}

	public Integer[] getEntityPath() {
		return entityPath;
	}

	public void setEntityPath(Integer[] path) {
		this.entityPath = path;
	}

	/**
	 * The bean property is hasLink, read through isHasLink.
	 */
	public boolean isHasLink() {
		return hasLink;
	}

	public void setHasLink(boolean hasLink) {
		this.hasLink = hasLink;
	}

	public String getFullPath() {
		return fullPath;
	}

	public void setFullPath(String fullPath) {
		this.fullPath = fullPath;
	}

}
