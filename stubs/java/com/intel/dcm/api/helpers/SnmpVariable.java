// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import java.io.Serializable;

public class SnmpVariable implements Serializable {
	private static final long serialVersionUID = 1L;
	private String oid;
	private String type;
	private String value;

	public SnmpVariable(String oid, String type, String value) { this.oid = oid; this.type = type; this.value = value; }
	public String getOid() { return oid; }
	public String getType() { return type; }
	public String getValue() { return value; }
}
