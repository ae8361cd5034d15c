/*
 * Holds a firmware name, server model and version as strings. They are set together by the only
 * constructor, so no empty instance exists, and each can then be read or replaced on its own.
 */
package com.intel.console.server.bean.coolingAnalysis;

import com.intel.console.server.bean.BaseBean;

public class SystemComponentFirmware extends BaseBean {
	private static final long serialVersionUID = -2797070282931621063L;
	private String firmwareName;
	private String serverModel;
	private String version;

	/**
	 * Arguments are stored in declared order, and null values are kept without any check.
	 */
	public SystemComponentFirmware(String firmwareName, String serverModel,
			String version) {
		super();
		this.firmwareName = firmwareName;
		this.serverModel = serverModel;
		this.version = version;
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

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
