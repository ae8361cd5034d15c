/*
 * Mutable bean holding a server's id, ip and port, which stay 0 or null until the setters fill
 * them.
 */
package com.intel.console.server.appperf;

import com.intel.console.server.bean.BaseBean;

public class QJvServer extends BaseBean {
	private static final long serialVersionUID = 8910227926172823061L;

	private int id;
	private String ip;
	private int port;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
