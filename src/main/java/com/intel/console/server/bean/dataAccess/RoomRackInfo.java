/*
 * Describes one rack placed in a room: its id, name, size, a cabinet PDU flag, its row by name and
 * by id, and its grid coordinates. All of these are plain fields set by the caller.
 */
package com.intel.console.server.bean.dataAccess;

public class RoomRackInfo {
	private int id;
	private String name;
	private double size;
	private boolean cabinetPDU;
	/**
	 * The row name and the row id are independent fields; setting one does not update the other.
	 */
	private String row;
	private int rowId;
	/**
	 * The grid coordinates are doubles defaulting to 0.0, so a rack whose position was never set
	 * reads as 0.0, 0.0.
	 */
	private double grid_x;
	private double grid_y;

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
	public double getSize() {
		return size;
	}
	public void setSize(double size) {
		this.size = size;
	}
	public boolean getCabinetPDU() {
		return cabinetPDU;
	}
	public void setCabinetPDU(boolean cabinetPDU) {
		this.cabinetPDU = cabinetPDU;
	}
	public String getRow() {
		return row;
	}
	public void setRow(String row) {
		this.row = row;
	}
	public int getRowId() {
		return rowId;
	}
	public void setRowId(int rowId) {
		this.rowId = rowId;
	}
	public double getGrid_x() {
		return grid_x;
	}
	public void setGrid_x(double grid_x) {
		this.grid_x = grid_x;
	}
	public double getGrid_y() {
		return grid_y;
	}
	public void setGrid_y(double grid_y) {
		this.grid_y = grid_y;
	}
}
