/*
 * Names one row by id and name with an int orientation; all three are stored as given, and
 * orientation is not checked against any fixed set.
 */
package com.intel.console.server.bean.dcModel;

public class RoomRowData {
	private int id;
	private String name;
	private int orientation;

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
	public int getOrientation() {
		return orientation;
	}
	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}
}
