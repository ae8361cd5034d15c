/*
 * Holds three integer capacities, for rooms, racks and servers, each defaulting to 0.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class CapacityInfo extends BaseBean {
  private static final long serialVersionUID = 1L;

  /**
   * Plain int fields; any value, including a negative one, is stored as given.
   */
  private int roomCapacity;
	private int rackCapacity;
	private int serverCapacity;

	public void setRoomCapacity(int roomCapacity) {
		this.roomCapacity = roomCapacity;
	}
	public int getRoomCapacity() {
		return roomCapacity;
	}
	public void setRackCapacity(int rackCapacity) {
		this.rackCapacity = rackCapacity;
	}
	public int getRackCapacity() {
		return rackCapacity;
	}
	public void setServerCapacity(int serverCapacity) {
		this.serverCapacity = serverCapacity;
	}
	public int getServerCapacity() {
		return serverCapacity;
	}
}
