/*
 * Holds provisioning settings as plain strings: a firmware image folder, an ISO mount path with
 * its user name and password, and several file and data root paths. It also holds a boolean flag
 * tied to the password. Nothing is validated or derived, and each getter returns what its setter
 * stored. Unset strings read null and the flag reads false.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class ProvConfig extends BaseBean {

	private static final long serialVersionUID = -2335029859380254950L;

	private String fwImageFolder;
	private String mountISOPath;
	
	private String mountIsoUsername;
	private String mountIsoPassword;
	/**
	 * This flag is separate from mountIsoPassword, and setting one does not change the other, so
	 * callers have to keep the two consistent.
	 */
	private boolean mountIsoPasswordCleared;
	
	private String supPath;
	private String cupPath;
	private String iniPath;
	/**
	 * Paths are kept as raw strings, with no separator handling or existence check here.
	 */
	private String datafileRoot;
	
	
	public String getMountISOPath() {
		return mountISOPath;
	}
	public void setMountISOPath(String mountISOPath) {
		this.mountISOPath = mountISOPath;
	}
	
	public String getMountIsoUsername() {
		return mountIsoUsername;
	}
	public void setMountIsoUsername(String mountIsoUsername) {
		this.mountIsoUsername = mountIsoUsername;
	}
	public String getMountIsoPassword() {
		return mountIsoPassword;
	}
	public void setMountIsoPassword(String mountIsoPassword) {
		this.mountIsoPassword = mountIsoPassword;
	}
	
	public String getSupPath() {
		return supPath;
	}
	public void setSupPath(String supPath) {
		this.supPath = supPath;
	}
	public String getCupPath() {
		return cupPath;
	}
	public void setCupPath(String cupPath) {
		this.cupPath = cupPath;
	}
	public String getIniPath() {
		return iniPath;
	}
	public void setIniPath(String iniPath) {
		this.iniPath = iniPath;
	}
	public String getDatafileRoot() {
		return datafileRoot;
	}
	public void setDatafileRoot(String datafileRoot) {
		this.datafileRoot = datafileRoot;
	}
	public boolean isMountIsoPasswordCleared() {
		return mountIsoPasswordCleared;
	}
	public void setMountIsoPasswordCleared(boolean mountIsoPasswordCleared) {
		this.mountIsoPasswordCleared = mountIsoPasswordCleared;
	}
	
	public String getFwImageFolder() {
		return fwImageFolder;
	}
	public void setFwImageFolder(String fwImageFolder) {
		this.fwImageFolder = fwImageFolder;
	}
}
