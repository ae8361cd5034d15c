/*
 * One user's id, name, password, role, description, account type and domain; each is a string or a
 * boxed value, so any can be null.
 */
package com.intel.console.rest.model;

public class GeneralUserInfo {
	private Integer id;
	private String name;
	private String password;
	/**
	 * role is a free string; nothing here checks it against a set of roles.
	 */
	private String role;
	private String description;
	/**
	 * accountType is an Integer whose allowed values are not defined in this class.
	 */
	private Integer accountType;
	private String domain;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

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

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Integer getAccountType() {
		return accountType;
	}

	public void setAccountType(Integer accountType) {
		this.accountType = accountType;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}
}
