/*
 * Carries the parameters for an OS connection test: OS type, address, SSH port, user name and
 * password. Each String getter carries @AntiXSSIt, while the int port getter does not, and the
 * setters store values as given.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.infrastructure.security.AntiXSSIt;

/**
 * TestOsConnInfo represents parameters for os connection test.
 *   
 */
public class TestOsConnInfo extends BaseBean implements Cloneable {

	private static final long serialVersionUID = -2968345963511169411L;

	private String osType;

	private String osAddress;

	private int sshPort;

	private String osUsername;

	private String osPassword;

	@AntiXSSIt
	public String getOsType() {
		return osType;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}

	@AntiXSSIt
	public String getOsAddress() {
		return osAddress;
	}

	public void setOsAddress(String osAddress) {
		this.osAddress = osAddress;
	}

	/**
	 * The port is a plain int that is 0 until set, and nothing here checks its range.
	 */
	public int getSshPort() {
		return sshPort;
	}

	public void setSshPort(int sshPort) {
		this.sshPort = sshPort;
	}

	@AntiXSSIt
	public String getOsUsername() {
		return osUsername;
	}

	public void setOsUsername(String osUsername) {
		this.osUsername = osUsername;
	}

	@AntiXSSIt
	public String getOsPassword() {
		return osPassword;
	}

	public void setOsPassword(String osPassword) {
		this.osPassword = osPassword;
	}

}
