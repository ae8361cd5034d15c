/*
 * Describes one device as shown in a rack view. It covers identity fields, location and size in
 * the rack, inlet temperature, power and blade count, a monitored flag, capabilities, health
 * status, grid counts along X and Y, and an array of VisualRackBladeInfo entries. It does not
 * extend BaseBean, and its accessors store and return values as given.
 */
package com.intel.console.server.bean.dcModel;

/**
 * Device item in Rack Visual data.
 * 
 */
public class VisualRackDeviceInfo {
	private int id;
	private String name;

	private String type;

	private String model;

	private String assetTag;

	/**
	 * loc starts at -1 and size at 1.0 until they are set.
	 */
	private int loc = -1;
	private double size = 1.0;

	/**
	 * inletTemp, power and bladeNum start at -1, which remains for any value never set. bladeNum
	 * is stored separately from the blades array, and nothing here keeps the two in step.
	 */
	private int inletTemp = -1;
	private int power = -1;
	private int bladeNum = -1;

	/**
	 * The accessors are isMonitored and setMonitored, so the setter drops the is prefix that the
	 * field name carries.
	 */
	private boolean isMonitored;

	private String capabilities;

	private String healthStatus;

	/**
	 * gridCountX and gridCountY stay 0 when they are not set.
	 */
	private int gridCountX;
	private int gridCountY;

	private VisualRackBladeInfo[] blades;

	public boolean isMonitored() {
		return isMonitored;
	}

	public void setMonitored(boolean isMonitored) {
		this.isMonitored = isMonitored;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public double getSize() {
		return size;
	}

	public void setSize(double size) {
		this.size = size;
	}

	public int getInletTemp() {
		return inletTemp;
	}

	public void setInletTemp(int inletTemp) {
		this.inletTemp = inletTemp;
	}

	public int getLoc() {
		return loc;
	}

	public void setLoc(int loc) {
		this.loc = loc;
	}

	public String getAssetTag() {
		return assetTag;
	}

	public void setAssetTag(String assetTag) {
		this.assetTag = assetTag;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getPower() {
		return power;
	}

	public void setPower(int power) {
		this.power = power;
	}

	public int getBladeNum() {
		return bladeNum;
	}

	public void setBladeNum(int bladeNum) {
		this.bladeNum = bladeNum;
	}

	public String getCapabilities() {
		return capabilities;
	}

	public void setCapabilities(String capabilities) {
		this.capabilities = capabilities;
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

	public VisualRackBladeInfo[] getBlades() {
		return blades;
	}

	public void setBlades(VisualRackBladeInfo[] blades) {
		this.blades = blades;
	}

	public String getHealthStatus() {
		return healthStatus;
	}

	public void setHealthStatus(String healthStatus) {
		this.healthStatus = healthStatus;
	}
}
