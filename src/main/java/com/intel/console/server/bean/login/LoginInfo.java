/*
 * Pairs a role with a sessionId, both as text, each with a plain getter and setter.
 */
package com.intel.console.server.bean.login;

import com.intel.console.server.bean.BaseBean;

public class LoginInfo extends BaseBean {
	private static final long serialVersionUID = -4168665533213812213L;

	private String role;
	private String sessionId;

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
}
