/*
 * Holds one device's telemetry within a rack: its id, name and type, its location and size, and
 * its inlet temperature, outlet temperature and airflow readings. Unlike most beans here, it does
 * not extend BaseBean.
 */
package com.intel.console.server.bean.dcModel;

/**
 * Telemetry information of device in rack.
 *   
 */
public class TelemetryRackDeviceInfo {
	private int id;
	private String name;
	
	private String type;
	/**
	 * loc starts at -1 and size at 1.0 until they are set.
	 */
	private int    loc = -1;
	private double size = 1.0;
	
	/**
	 * The three readings start at -1, and that value remains for any reading that is never set.
	 */
	private int inletTemp  = -1;
	private int outletTemp = -1;
	private int airflow    = -1;
	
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
	public int getLoc() {
		return loc;
	}
	public void setLoc(int loc) {
		this.loc = loc;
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
	public int getOutletTemp() {
		return outletTemp;
	}
	public void setOutletTemp(int outletTemp) {
		this.outletTemp = outletTemp;
	}
	public int getAirflow() {
		return airflow;
	}
	public void setAirflow(int airflow) {
		this.airflow = airflow;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}	
}
