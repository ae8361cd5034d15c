// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import java.io.Serializable;

public class ModelInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private int id;
	private String description;

	public ModelInfo(int id, String description) { this.id = id; this.description = description; }
	public int getId() { return id; }
	public String getDescription() { return description; }
}
