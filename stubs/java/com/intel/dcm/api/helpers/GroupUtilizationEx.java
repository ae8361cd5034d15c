// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import java.io.Serializable;

public class GroupUtilizationEx implements Serializable {
	private static final long serialVersionUID = 1L;
	private int groupId;
	private String name;
	private String fullPath;
	private Integer[] entityPath;
	private String dc;
	private String room;
	private String row;
	private long powerCapacity;
	private long powerUsed;
	private long powerAvailable;
	private double powerUtilization;
	private long maxPowerAvailable;
	private double maxPowerUtilization;
	private long deratedPowerAvailable;
	private double deratedPowerUtilization;
	private int spaceCapacity;
	private double spaceUsed;
	private double spaceAvailable;
	private double spaceUtilization;
	private int maxContinuousSpaceAvailable;

	public GroupUtilizationEx(int groupId, String name, String fullPath, Integer[] entityPath, String dc, String room, String row, long powerCapacity, long powerUsed, long powerAvailable, double powerUtilization, long maxPowerAvailable, double maxPowerUtilization, long deratedPowerAvailable, double deratedPowerUtilization, int spaceCapacity, double spaceUsed, double spaceAvailable, double spaceUtilization, int maxContinuousSpaceAvailable) {
		this.groupId = groupId;
		this.name = name;
		this.fullPath = fullPath;
		this.entityPath = entityPath;
		this.dc = dc;
		this.room = room;
		this.row = row;
		this.powerCapacity = powerCapacity;
		this.powerUsed = powerUsed;
		this.powerAvailable = powerAvailable;
		this.powerUtilization = powerUtilization;
		this.maxPowerAvailable = maxPowerAvailable;
		this.maxPowerUtilization = maxPowerUtilization;
		this.deratedPowerAvailable = deratedPowerAvailable;
		this.deratedPowerUtilization = deratedPowerUtilization;
		this.spaceCapacity = spaceCapacity;
		this.spaceUsed = spaceUsed;
		this.spaceAvailable = spaceAvailable;
		this.spaceUtilization = spaceUtilization;
		this.maxContinuousSpaceAvailable = maxContinuousSpaceAvailable;
	}
	public int getGroupId() { return groupId; }
	public String getName() { return name; }
	public String getFullPath() { return fullPath; }
	public Integer[] getEntityPath() { return entityPath; }
	public String getDc() { return dc; }
	public String getRoom() { return room; }
	public String getRow() { return row; }
	public long getPowerCapacity() { return powerCapacity; }
	public long getPowerUsed() { return powerUsed; }
	public long getPowerAvailable() { return powerAvailable; }
	public double getPowerUtilization() { return powerUtilization; }
	public long getMaxPowerAvailable() { return maxPowerAvailable; }
	public double getMaxPowerUtilization() { return maxPowerUtilization; }
	public long getDeratedPowerAvailable() { return deratedPowerAvailable; }
	public double getDeratedPowerUtilization() { return deratedPowerUtilization; }
	public int getSpaceCapacity() { return spaceCapacity; }
	public double getSpaceUsed() { return spaceUsed; }
	public double getSpaceAvailable() { return spaceAvailable; }
	public double getSpaceUtilization() { return spaceUtilization; }
	public int getMaxContinuousSpaceAvailable() { return maxContinuousSpaceAvailable; }
}
