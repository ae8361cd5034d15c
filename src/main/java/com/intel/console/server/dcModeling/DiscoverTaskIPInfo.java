/*
 * Pairs an IP address with an integer status; the setters store values without checks.
 */
package com.intel.console.server.dcModeling;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.IpString;

public class DiscoverTaskIPInfo extends BaseBean {
	private static final long serialVersionUID = 8717723596490431503L;

	private IpString ipAddress;
	/**
	 * A new instance reports status 1, not 0, until setStatus is called.
	 */
	private int status = 1;

	public IpString getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(IpString ipAddress) {
		this.ipAddress = ipAddress;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
