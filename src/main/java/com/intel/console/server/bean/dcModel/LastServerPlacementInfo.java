/*
 * Holds a data center reference and an array of room references as IdName values; both start null
 * and are stored and returned by reference.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class LastServerPlacementInfo extends BaseBean {

	private static final long serialVersionUID = -2395211703595209023L;

	private IdName dc;
	private IdName[] rooms;

	public IdName getDc() {
		return dc;
	}

	public void setDc(IdName dc) {
		this.dc = dc;
	}

	public IdName[] getRooms() {
		return rooms;
	}

	public void setRooms(IdName[] rooms) {
		this.rooms = rooms;
	}
}
