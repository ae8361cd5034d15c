/*
 * Carries a token string, a role and an integer error code as independent mutable fields;
 * errorCode reads 0 until set.
 */
package com.intel.console.server.bean.security;

public class TokenInfo
{
	private String tokenString;
	private String role;

	private int errorCode;

	public String getTokenString()
	{
		return this.tokenString;
	}

	public void setTokenString(String tokenString)
	{
		this.tokenString = tokenString;
	}

	public String getRole()
	{
		return this.role;
	}

	public void setRole(String role)
	{
		this.role = role;
	}

	public int getErrorCode()
	{
		return this.errorCode;
	}

	public void setErrorCode(int errorCode)
	{
		this.errorCode = errorCode;
	}
}
