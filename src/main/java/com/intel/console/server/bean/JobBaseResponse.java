/*
 * Response bean with an integer response code, which is 0 until setResponseCode is called.
 */
package com.intel.console.server.bean;

public class JobBaseResponse extends BaseBean {
	private static final long serialVersionUID = -8437995057738192784L;

	private int responseCode;

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}
}
