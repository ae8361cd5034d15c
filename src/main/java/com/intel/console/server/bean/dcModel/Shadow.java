/*
 * Describes a named shadow in a room by its own id, the room's id, a name, a description and an
 * array of GridData cells. It can be built empty and filled through setters, or built in one step
 * through the full constructor.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class Shadow extends BaseBean {

	private static final long serialVersionUID = 3420310573340921026L;
	
	private int shadowId;
	private int roomId;
	private String name;	
	private String desc;	
	private GridData[] grids;
	
	public Shadow(){
		
	}
	
	/**
	 * Stores the grids array reference itself rather than a copy, so later changes the caller
	 * makes to that array show through getGrids.
	 */
	public Shadow(int shadowId, int roomId, String name,	String desc, GridData[] grids){
		this.shadowId = shadowId;
		this.roomId = roomId;
		this.name = name;
		this.desc = desc;
		this.grids = grids;
	}

	public int getShadowId() {
		return shadowId;
	}

	public void setShadowId(int shadowId) {
		this.shadowId = shadowId;
	}	

	public int getRoomId() {
		return roomId;
	}

	public void setRoomId(int roomId) {
		this.roomId = roomId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public GridData[] getGrids() {
		return grids;
	}

	public void setGrids(GridData[] grids) {
		this.grids = grids;
	}	
	
}
