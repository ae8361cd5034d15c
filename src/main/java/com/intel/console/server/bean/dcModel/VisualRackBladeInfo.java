/*
 * Describes one blade in a rack view: its id, name, grid counts, starting grid position, inlet
 * temperature, power and health status text.
 */
package com.intel.console.server.bean.dcModel;

public class VisualRackBladeInfo {
	private int id;
	private String name;
	/**
	 * Four separate ints with no bounds check; zero or negative counts and start positions are
	 * stored as given.
	 */
	private int gridCountX;
	private int gridCountY;
	private int startGridX;
	private int startGridY;
	/**
	 * inletTemp and power are whole numbers, so fractional readings must be rounded before being
	 * set; healthStatus is free text.
	 */
	private int inletTemp;
	private int power;
	private String healthStatus;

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
	public int getGridCountX() {
		return gridCountX;
	}
	public void setGridCountX(int gridCountX) {
		this.gridCountX = gridCountX;
	}
	public int getGridCountY() {
		return gridCountY;
	}
	public void setGridCountY(int gridCountY) {
		this.gridCountY = gridCountY;
	}
	public int getStartGridX() {
		return startGridX;
	}
	public void setStartGridX(int startGridX) {
		this.startGridX = startGridX;
	}
	public int getStartGridY() {
		return startGridY;
	}
	public void setStartGridY(int startGridY) {
		this.startGridY = startGridY;
	}
	public int getInletTemp() {
		return inletTemp;
	}
	public void setInletTemp(int inletTemp) {
		this.inletTemp = inletTemp;
	}
	public int getPower() {
		return power;
	}
	public void setPower(int power) {
		this.power = power;
	}
	public String getHealthStatus() {
		return healthStatus;
	}
	public void setHealthStatus(String healthStatus) {
		this.healthStatus = healthStatus;
	}
}
