/*
 * Reply carrying an array of VersionInfo, a list of ServerVersionData, and the current version and
 * server model strings.
 */
package com.intel.console.server.bean.coolingAnalysis;

import com.intel.console.server.bean.BaseBean;

import java.util.List;

public class GetAnomalyVersionDetailResponse extends BaseBean {
	private static final long serialVersionUID = 2220496838109911688L;
	private VersionInfo[] versions;
	private List<ServerVersionData> servers;
	private String currentVersion;
	private String currentServerModel;

	public VersionInfo[] getVersions() {
		return versions;
	}
	public void setVersions(VersionInfo[] versions) {
		this.versions = versions;
	}
	/**
	 * Returns a new array built from the list, so setServers must have been called first; with no
	 * list set, this call throws NullPointerException.
	 */
	public Object[] getServers() {
		return servers.toArray();
	}
	public void setServers(List<ServerVersionData> servers) {
		this.servers = servers;
	}
	public String getCurrentVersion() {
		return currentVersion;
	}
	public void setCurrentVersion(String currentVersion) {
		this.currentVersion = currentVersion;
	}
	public String getCurrentServerModel() {
		return currentServerModel;
	}
	public void setCurrentServerModel(String currentServerModel) {
		this.currentServerModel = currentServerModel;
	}

}
