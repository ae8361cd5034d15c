/*
 * Bean naming a group by id and name plus a path string; all three are stored as given, with no
 * format check on the path.
 */
package com.intel.console.server.bean.dcModel;

public class Group {
	private int id;
	private String name;
	private String path;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
}
