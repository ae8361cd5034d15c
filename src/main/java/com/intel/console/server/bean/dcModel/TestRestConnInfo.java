/*
 * Carries the address, port, user name and password for a REST connection test. The String getters
 * are marked @AntiXSSIt, the port getter has no annotation, and the setters store values as given.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.infrastructure.security.AntiXSSIt;

/**
 * TestRestConnInfo represents connection information for rest connection test.
 *   
 * 
 */
public class TestRestConnInfo extends BaseBean implements Cloneable {
	private static final long serialVersionUID = -3590418407857581182L;

	private String restAddress;

	private int restPort;

	private String restUsername;

	private String restPassword;

	@AntiXSSIt
	public String getRestAddress() {
		return restAddress;
	}

	public void setRestAddress(String restAddress) {
		this.restAddress = restAddress;
	}

	/**
	 * restPort is 0 until set and is not range-checked here.
	 */
	public int getRestPort() {
		return restPort;
	}

	public void setRestPort(int restPort) {
		this.restPort = restPort;
	}

	@AntiXSSIt
	public String getRestUsername() {
		return restUsername;
	}

	public void setRestUsername(String restUsername) {
		this.restUsername = restUsername;
	}

	@AntiXSSIt
	public String getRestPassword() {
		return restPassword;
	}

	public void setRestPassword(String restPassword) {
		this.restPassword = restPassword;
	}
}
