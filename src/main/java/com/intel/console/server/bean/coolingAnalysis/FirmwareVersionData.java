/*
 * Describes one firmware version, with its model, version, firmware name and server model, plus
 * the ServerVersionData entries added to it. It also carries an anomaly flag driven through the
 * Detectable methods. Servers are added one at a time with AddServer; count reports how many, and
 * getServers hands them out as an array.
 */
package com.intel.console.server.bean.coolingAnalysis;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.firmwareAnalysis.Detectable;
import com.intel.console.server.infrastructure.security.AntiXSSIt;

import java.util.ArrayList;

public class FirmwareVersionData extends BaseBean implements Detectable {
	private static final long serialVersionUID = -3119899465963424220L;
	private String model;
	private String version;
	private String firmwareName;
	private String serverModel;
	private boolean anomaly;
	/**
	 * Public and replaceable through setServers. count treats null as empty, but getServers and
	 * AddServer need a non-null list.
	 */
	public ArrayList<ServerVersionData> servers;

	public FirmwareVersionData(String model, String version, String firmwareName, String serverModel) {
		super();
		this.model = model;
		this.version = version;
		this.firmwareName = firmwareName;
		this.serverModel = serverModel;
		this.servers = new ArrayList<>();
	}

	@AntiXSSIt
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public boolean isAnomaly() {
		return anomaly;
	}

	public void setAnomaly(boolean anomaly) {
		this.anomaly = anomaly;
	}

	/**
	 * toArray builds a new array, so changing the returned array does not alter the list.
	 */
	public Object[] getServers() {
		return servers.toArray();
	}

	public void setServers(ArrayList<ServerVersionData> servers) {
		this.servers = servers;
	}

	public void AddServer( ServerVersionData server ) {
		servers.add(server);
	}

	@Override
	public int count() {
		if(servers == null) return 0;
		return servers.size();
	}

	/**
	 * setAnomaly(), setNormally and IsAnomaly read and write the same flag as the bean-style
	 * setAnomaly(boolean) and isAnomaly.
	 */
	@Override
	public void setAnomaly() {
		anomaly = true;

	}

	@Override
	public void setNormally() {
		anomaly = false;

	}

	@Override
	public boolean IsAnomaly() {
		return anomaly;
	}

	@AntiXSSIt
	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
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
