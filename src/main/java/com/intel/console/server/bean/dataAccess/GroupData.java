/*
 * Holds one group's location and its space, power and weight figures, each as capacity, used,
 * available and utilization, plus a name, full path and entity path. One constructor takes
 * everything except the dc, room and row strings, and the other sets those three after delegating
 * to it, so objects built with the first leave them null. Nothing here computes or checks the
 * figures: available and utilization are stored exactly as passed, so keeping them consistent with
 * capacity and used is up to the caller.
 */
package com.intel.console.server.bean.dataAccess;

public class GroupData {
	private int groupId;
	private String dc;
	private String room;
	private String row;
	private String name;
	private String fullPath;
	/**
	 * Stored by reference in the constructor and returned as is by getEntityPath, so the caller's
	 * array and this object share elements.
	 */
	private Integer[] entityPath;
	/**
	 * Only space capacity is integral; the used, available, continuous and utilization space
	 * figures are doubles and can be fractional.
	 */
	private int spaceCapacity;
	private double spaceUsed;
	private double spaceAvailable;
	private double maxContinuousSpaceAvailable;
	private double spaceUtilization;

	/**
	 * Power capacity, used and available are longs, unlike the double space and weight figures;
	 * powerUtilization is the one power value held as a double.
	 */
	private long powerCapacity;
	private long powerUsed;
	private long powerAvailable;
	private double powerUtilization;

    //physical capacity
    private double weightCapacity;
    private double weightUsed;
    private double weightAvailable;
    private double weightUtilization;


	
	/**
	 * Argument order matters because most neighbouring parameters share a type: swapping spaceUsed
	 * and spaceAvailable, both doubles, still compiles, and the same holds among the long power
	 * values and the four double weight values.
	 */
	public GroupData(int groupId, String name, String fullPath,
			Integer[] entityPath, int spaceCapacity, double spaceUsed, double spaceAvailable,
			double maxContinuousSpaceAvailable, double spaceUtilization, long powerCapacity,
			long powerUsed, long powerAvailable, double powerUtilization,
            double weightCapacity, double weightUsed, double weightAvailable,
            double weightUtilization) {
		this.groupId = groupId;
		this.name = name;
		this.fullPath = fullPath;
		this.entityPath = entityPath;
		this.spaceCapacity = spaceCapacity;
		this.spaceUsed = spaceUsed;
		this.spaceAvailable = spaceAvailable;
		this.maxContinuousSpaceAvailable = maxContinuousSpaceAvailable;
		this.spaceUtilization = spaceUtilization;
		this.powerCapacity = powerCapacity;
		this.powerUsed = powerUsed;
		this.powerAvailable = powerAvailable;
		this.powerUtilization = powerUtilization;
        this.weightCapacity = weightCapacity;
        this.weightUsed = weightUsed;
        this.weightAvailable = weightAvailable;
        this.weightUtilization = weightUtilization;
	}
	public int getGroupId() {
		return groupId;
	}
	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getFullPath() {
		return fullPath;
	}
	public void setFullPath(String fullPath) {
		this.fullPath = fullPath;
	}
	public Integer[] getEntityPath() {
		return entityPath;
	}
	public void setEntityPath(Integer[] entityPath) {
		this.entityPath = entityPath;
	}
	public int getSpaceCapacity() {
		return spaceCapacity;
	}
	public void setSpaceCapacity(int spaceCapacity) {
		this.spaceCapacity = spaceCapacity;
	}
	public double getSpaceAvailable() {
		return spaceAvailable;
	}
	public void setSpaceAvailable(double spaceAvailable) {
		this.spaceAvailable = spaceAvailable;
	}
	public double getMaxContinuousSpaceAvailable() {
		return maxContinuousSpaceAvailable;
	}
	public void setMaxContinuousSpaceAvailable(double maxContinuousSpaceAvailable) {
		this.maxContinuousSpaceAvailable = maxContinuousSpaceAvailable;
	}
	public double getSpaceUtilization() {
		return spaceUtilization;
	}
	public void setSpaceUtilization(double spaceUtilization) {
		this.spaceUtilization = spaceUtilization;
	}
	public long getPowerCapacity() {
		return powerCapacity;
	}
	public void setPowerCapacity(long powerCapacity) {
		this.powerCapacity = powerCapacity;
	}
	public long getPowerAvailable() {
		return powerAvailable;
	}
	public void setPowerAvailable(long powerAvailable) {
		this.powerAvailable = powerAvailable;
	}
	public double getPowerUtilization() {
		return powerUtilization;
	}
	public void setPowerUtilization(double powerUtilization) {
		this.powerUtilization = powerUtilization;
	}
	public String getDc() {
		return dc;
	}
	public void setDc(String dc) {
		this.dc = dc;
	}
	public String getRoom() {
		return room;
	}
	public void setRoom(String room) {
		this.room = room;
	}
	public String getRow() {
		return row;
	}
	public void setRow(String row) {
		this.row = row;
	}
	public double getWeightCapacity() {
		return weightCapacity;
	}
	public void setWeightCapacity(double weightCapacity) {
		this.weightCapacity = weightCapacity;
	}
	public double getWeightAvailable() {
		return weightAvailable;
	}
	public void setWeightAvailable(double weightAvailable) {
		this.weightAvailable = weightAvailable;
	}
	public double getWeightUtilization() {
		return weightUtilization;
	}
	public void setWeightUtilization(double weightUtilization) {
		this.weightUtilization = weightUtilization;
	}
	public double getSpaceUsed() {
		return spaceUsed;
	}
	public void setSpaceUsed(double spaceUsed) {
		this.spaceUsed = spaceUsed;
	}
	public long getPowerUsed() {
		return powerUsed;
	}
	public void setPowerUsed(long powerUsed) {
		this.powerUsed = powerUsed;
	}
	public double getWeightUsed() {
		return weightUsed;
	}
	public void setWeightUsed(double weightUsed) {
		this.weightUsed = weightUsed;
	}
	
	/**
	 * Java requires this(...) to come first, so all shared values go through the shorter
	 * constructor before dc, room and row are set; a call with dc "dc1", room "r2" and row "row3"
	 * ends with the same capacity fields as the short form plus those three strings.
	 */
	public GroupData(int groupId, String dc, String room, String row, String name, String fullPath,
			Integer[] entityPath, int spaceCapacity, double spaceUsed, double spaceAvailable,
			double maxContinuousSpaceAvailable, double spaceUtilization, long powerCapacity,
			long powerUsed, long powerAvailable, double powerUtilization,
            double weightCapacity, double weightUsed, double weightAvailable,
            double weightUtilization) {

		this(groupId, name, fullPath, entityPath, spaceCapacity, spaceUsed, spaceAvailable,
                maxContinuousSpaceAvailable, spaceUtilization, powerCapacity, powerUsed,
                powerAvailable, powerUtilization, weightCapacity, weightUsed, weightAvailable,
                weightUtilization);

		this.dc = dc;
		this.room = room;
		this.row = row;
	}
}
