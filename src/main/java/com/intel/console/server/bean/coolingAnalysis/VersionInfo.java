/*
 * Holds a model and version together with a count, plus a firmware name and a server model.
 * Everything is set by the single five-argument constructor and can later be changed through the
 * setters.
 */
package com.intel.console.server.bean.coolingAnalysis;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.infrastructure.security.AntiXSSIt;

public class VersionInfo extends BaseBean {
	private static final long serialVersionUID = 645455294121212714L;
	private String model;
	private String version;
	/**
	 * Whatever the constructor or setCount passes is stored, so any int, including negative
	 * numbers, is kept as given.
	 */
	private int count;
	private String firmwareName;
	private String serverModel;
	/**
	 * count is the last parameter even though it is declared third among the fields. model and
	 * serverModel are separate String parameters, so swapping them still compiles.
	 */
	public VersionInfo(String model, String version, String firmwareName, String serverModel, int count) {
		super();
		this.model = model;
		this.version = version;
		this.count = count;
		this.firmwareName = firmwareName;
		this.serverModel = serverModel;
	}
	
	@AntiXSSIt
	public String getModel() {
		return model;
	}
	public void setModel(String model) {
		this.model = model;
	}
	
	@AntiXSSIt
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}

	public String getFirmwareName() {
		return firmwareName;
	}

	public void setFirmwareName(String firmwareName) {
		this.firmwareName = firmwareName;
	}

	public String getServerModel() {
		return serverModel;
	}

	public void setServerModel(String serverModel) {
		this.serverModel = serverModel;
	}
}
