/*
 * Pairs an oid string with its data string. Both are set once in the constructor, and the class
 * has no setters.
 */
package com.intel.console.server.bean.event;

public class SnmpBinding {
	private String oid;
	private String data;

	public SnmpBinding(String oid, String data) {
		this.oid = oid;
		this.data = data;
	}
	public String getOid() {
		return oid;
	}
	public String getData() {
		return data;
	}
}
