// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import java.io.Serializable;

public class SELRule implements Serializable {
	private static final long serialVersionUID = 1L;
	private int id;
	private String name;
	private String rule;

	public SELRule() {}
	public int getId() { return id; }
	public String getName() { return name; }
	public String getRule() { return rule; }
	public void setId(int id) { this.id = id; }
	public void setName(String name) { this.name = name; }
	public void setRule(String rule) { this.rule = rule; }
}
