/*
 * Bean describing a server node. Its id, ip and service port are copied from a JvServerData, and
 * its display name is supplied separately.
 */
package com.intel.console.server.appperf;

import com.intel.console.server.bean.BaseBean;
import com.intel.dcm.jonesview.server.rmi.helper.JvServerData;

public class QJvNode extends BaseBean {
	private static final long serialVersionUID = -450925935214236689L;

	private int id;
	private String name;
	private String ip;
	private int servicePort;

	/**
	 * The name comes from the argument rather than from the device. There is no no-argument
	 * constructor.
	 */
	public QJvNode(JvServerData device, String name) {
		this.id = device.getId();
		this.name = name;
		this.ip = device.getIp();
		this.servicePort = device.getServicePort();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getServicePort() {
		return servicePort;
	}

	public void setServicePort(int servicePort) {
		this.servicePort = servicePort;
	}
}
