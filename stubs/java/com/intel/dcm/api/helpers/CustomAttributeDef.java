// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import com.intel.dcm.api.constants.CustomAttributeType;
import java.io.Serializable;

public class CustomAttributeDef implements Serializable {
	private static final long serialVersionUID = 1L;
	private int id;
	private String name;
	private CustomAttributeType type;
	private boolean buildIn;

	public CustomAttributeDef(int id, String name, CustomAttributeType type, boolean buildIn) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.buildIn = buildIn;
	}
	public int getId() { return id; }
	public String getName() { return name; }
	public CustomAttributeType getType() { return type; }
	public boolean isBuildIn() { return buildIn; }
}
