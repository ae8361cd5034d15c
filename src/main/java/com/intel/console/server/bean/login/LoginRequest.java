/*
 * Carries login input: a name, password, domain, an int type and a loginTime kept as text. The
 * setters store values exactly as given and do no checking.
 */
package com.intel.console.server.bean.login;

import com.intel.console.server.bean.BaseBean;

public class LoginRequest extends BaseBean {
	private static final long serialVersionUID = -3440335910140772737L;

	private String name;
	private String password;
	private String domain;
	/**
	 * Primitive int, so an unset type reads 0.
	 */
	private int type;
	private String loginTime;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(String loginTime) {
		this.loginTime = loginTime;
	}
}
