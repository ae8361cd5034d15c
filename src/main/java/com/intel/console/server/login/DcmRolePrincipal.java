/*
 * Holds a role name as a Principal, which DcmLoginModule attaches to the logged-in subject.
 */
package com.intel.console.server.login;

import java.security.Principal;

public class DcmRolePrincipal implements Principal {
	private final String name;
	
	public DcmRolePrincipal(String name) {
		this.name = name;
	}
	
	@Override
	public String getName() {
		return name;
	}

}
