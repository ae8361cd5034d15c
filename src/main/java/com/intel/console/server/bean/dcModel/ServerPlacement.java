/*
 * Carries one row of a server placement result. It records where a rack sits in the data center
 * hierarchy, which model is placed there and how many units, the totals those units take up, and
 * the rack's capacity and utilization for space, power and weight. It is a plain serializable
 * bean: every field is set and read through its accessor, and no value is computed or checked
 * here.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

/**
 * It represents placement result of a server.
 *   
 */
public class ServerPlacement extends BaseBean {
	private static final long serialVersionUID = -2003877617829844496L;
	/**
	 * Location of the rack from data center down to room, row and rack name, with the rack's
	 * numeric id and a path string kept alongside.
	 */
	private String dcName;
	private String roomName;
	private String rowName;
	private String rackName;
	private int rackId;
	private String rackPath;
	/**
	 * Model of the servers placed in this rack and how many of them there are.
	 */
	private String model;
	private long count;

	/**
	 * Totals over the placed units: size and derated power as whole numbers, and weight as a
	 * double.
	 */
	private long totalSize;
	private long totalDeratedPwr;
	private double totalWeight;
	
	/**
	 * Each resource has a capacity followed by its utilization. Space and power capacities are
	 * long, while weight capacity is a double. Each utilization is a double stored as given and is
	 * not derived from the other fields here.
	 */
	private long spaceCapacity;
	private double spaceCapacityUtil;
	private long powerCapacity;
	private double powerCapacityUtil;
	private double weightCapacity;
	private double weightCapacityUtil;

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public long getTotalDeratedPwr() {
		return totalDeratedPwr;
	}

	public void setTotalDeratedPwr(long totalDeratedPwr) {
		this.totalDeratedPwr = totalDeratedPwr;
	}

	public long getSpaceCapacity() {
		return spaceCapacity;
	}

	public void setSpaceCapacity(long spaceCapacity) {
		this.spaceCapacity = spaceCapacity;
	}

	public double getSpaceCapacityUtil() {
		return spaceCapacityUtil;
	}

	public void setSpaceCapacityUtil(double spaceCapacityUtil) {
		this.spaceCapacityUtil = spaceCapacityUtil;
	}

	public long getPowerCapacity() {
		return powerCapacity;
	}

	public void setPowerCapacity(long powerCapacity) {
		this.powerCapacity = powerCapacity;
	}

	public double getPowerCapacityUtil() {
		return powerCapacityUtil;
	}

	public void setPowerCapacityUtil(double powerCapacityUtil) {
		this.powerCapacityUtil = powerCapacityUtil;
	}

	public String getRackName() {
		return rackName;
	}

	public void setRackName(String rackName) {
		this.rackName = rackName;
	}

	public String getRackPath() {
		return rackPath;
	}

	public void setRackPath(String rackPath) {
		this.rackPath = rackPath;
	}

	public String getDcName() {
		return dcName;
	}

	public void setDcName(String dcName) {
		this.dcName = dcName;
	}

	public String getRoomName() {
		return roomName;
	}

	public void setRoomName(String roomName) {
		this.roomName = roomName;
	}

	public String getRowName() {
		return rowName;
	}

	public void setRowName(String rowName) {
		this.rowName = rowName;
	}

	public int getRackId() {
		return rackId;
	}

	public void setRackId(int rackId) {
		this.rackId = rackId;
	}

	public double getWeightCapacity() {
		return weightCapacity;
	}

	public void setWeightCapacity(double weightCapacity) {
		this.weightCapacity = weightCapacity;
	}

	public double getWeightCapacityUtil() {
		return weightCapacityUtil;
	}

	public void setWeightCapacityUtil(double weightCapacityUtil) {
		this.weightCapacityUtil = weightCapacityUtil;
	}

	public double getTotalWeight() {
		return totalWeight;
	}

	public void setTotalWeight(double totalWeight) {
		this.totalWeight = totalWeight;
	}
}
