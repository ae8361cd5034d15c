/*
 * Request naming a room by integer id and a cooling criterion given as an int. Both default to 0
 * and are not validated here.
 */
package com.intel.console.server.bean.coolingAnalysis;

import com.intel.console.server.bean.BaseBean;

public class GetCoolingAnalysisRequest extends BaseBean {
	private static final long serialVersionUID = -7726818227631737125L;
	private int roomId;
	private int coolingCriterion;

	public int getRoomId() {
		return roomId;
	}
	public void setRoomId(int roomId) {
		this.roomId = roomId;
	}
	public int getCoolingCriterion() {
		return coolingCriterion;
	}
	public void setCoolingCriterion(int coolingCriterion) {
		this.coolingCriterion = coolingCriterion;
	}
}
