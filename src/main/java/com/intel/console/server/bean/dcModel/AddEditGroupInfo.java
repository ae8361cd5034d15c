/*
 * Carries the fields for adding or editing a group: an id array, parent, name, type, description,
 * power and space figures, grid and rack placement, PUE, weights, electricity rate, a carbon
 * emission factor config and tenant ownership. Fields are declared between the accessors but
 * behave like any other field; each getter returns its field and each setter overwrites it with no
 * checks.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.setting.CarbonEmissionFactorConfig;
import com.intel.console.server.infrastructure.security.AntiXSSIt;

public class AddEditGroupInfo extends BaseBean {
	/**
	 * Despite the singular name this holds an array, kept by reference and null until setId.
	 */
	private int[] id;

	public void setId(int[] id) {
		this.id = id;
	}

	public int[] getId() {
		return id;
	}

	private int parentId;
	private String name;
	private String type;
	private String description;
	private int power;

	/**
	 * tenantOwnerId is declared further down with a default of -1; as with hasTenantOwner, neither
	 * setter touches the other field.
	 */
	public int getTenantOwnerId() {
		return tenantOwnerId;
	}

	public void setTenantOwnerId(int tenantOwnerId) {
		this.tenantOwnerId = tenantOwnerId;
	}

	public void setHasTenantOwner(boolean hasTenantOwner) {
		this.hasTenantOwner = hasTenantOwner;
	}

	public boolean isHasTenantOwner() {
		return hasTenantOwner;
	}

	private int space;
	/**
	 * gridRow and gridCol are doubles that start at -1, which lets an unset grid position be told
	 * apart from row or column 0.
	 */
	private double gridRow = -1;
	private double gridCol = -1;
	/**
	 * Starts at -1 like the grid fields, unlike the int placement fields rackDir and
	 * rowOrientation, which default to 0.
	 */
	private int slotOrder = -1;
	private int rackDir;
	private int originPos = 0;
	private double pue;
	private int rowOrientation;
	private int rackType;
	private boolean hasTenantOwner = false;
	private int tenantOwnerId = -1;
	public double getGridRow() {
		return gridRow;
	}
	public void setGridRow(double gridRow) {
		this.gridRow = gridRow;
	}
	public double getGridCol() {
		return gridCol;
	}
	public void setGridCol(double gridCol) {
		this.gridCol = gridCol;
	}
	public int getRackDir() {
		return rackDir;
	}
	public void setRackDir(int rackDir) {
		this.rackDir = rackDir;
	}
	public int getOriginPos() {
		return originPos;
	}
	public void setOriginPos(int originPos) {
		this.originPos = originPos;
	}

	private double weight;
    /**
     * A separate figure from weight; nothing here adds the two or compares either with
     * weightCapacity.
     */
    private double miscWeight;
	private double weightCapacity;
	private static final long serialVersionUID = 1L;
	/**
	 * Defaults to -1 rather than 0 so an unset rate differs from a rate of zero; cefConfig stays
	 * null until setCefConfig.
	 */
	private double electricityRate = -1;
	private CarbonEmissionFactorConfig cefConfig = null;

	@AntiXSSIt
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@AntiXSSIt
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getPower() {
		return power;
	}

	public void setPower(int power) {
		this.power = power;
	}

	public int getSpace() {
		return space;
	}

	public void setSpace(int space) {
		this.space = space;
	}

	@AntiXSSIt
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Declared next to its accessors; an int that stays 0 until set.
	 */
	private int usePduPwr;
	public int getUsePduPwr() {
		return usePduPwr;
	}

	public void setUsePduPwr(int usePduPwr) {
		this.usePduPwr = usePduPwr;
	}

	public void setPue(double pue) {
		this.pue = pue;
	}

	public double getPue() {
		return pue;
	}

	public int getParentId() {
		return parentId;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public int getRowOrientation() {
		return rowOrientation;
	}

	public void setRowOrientation(int rowOrientation) {
		this.rowOrientation = rowOrientation;
	}

	public int getRackType() {
		return rackType;
	}

	public void setRackType(int rackType) {
		this.rackType = rackType;
	}

	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}

    public double getMiscWeight() {
        return miscWeight;
    }

    public void setMiscWeight(double miscWeight) {
        this.miscWeight = miscWeight;
    }

	public double getWeightCapacity() {
		return weightCapacity;
	}

	public void setWeightCapacity(double weightCapacity) {
		this.weightCapacity = weightCapacity;
	}

	public double getElectricityRate() {
		return electricityRate;
	}

	public void setElectricityRate(double electricityRate) {
		this.electricityRate = electricityRate;
	}

    public CarbonEmissionFactorConfig getCefConfig() {
        return cefConfig;
    }

    public void setCefConfig(CarbonEmissionFactorConfig cefConfig) {
        this.cefConfig = cefConfig;
    }

	public int getSlotOrder() {
		return slotOrder;
	}

	public void setSlotOrder(int slotOrder) {
		this.slotOrder = slotOrder;
	}
}
