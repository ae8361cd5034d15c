/*
 * A serializable bean that links an entity, a room and a policy by their ids, together with a
 * start date. It is filled through the constructor or the setters.
 */
package com.intel.console.server.policycontrol;

import com.intel.console.server.bean.BaseBean;

import java.util.Date;

public class EPRInfo extends BaseBean {
	private static final long serialVersionUID = 5738265491304284608L;

	private int entityId;
	private int roomId;
	private int policyId;
	/**
	 * The getter and setter pass the same Date object in and out, so changing it elsewhere also
	 * changes this bean.
	 */
	private Date startDate;

	public EPRInfo() {
	}

	public EPRInfo(int entityId, int roomId, int policyId, Date startDate) {
		this.entityId = entityId;
		this.roomId = roomId;
		this.policyId = policyId;
		this.startDate = startDate;
	}

	public int getEntityId() {
		return entityId;
	}

	public void setEntityId(int entityId) {
		this.entityId = entityId;
	}

	public int getRoomId() {
		return roomId;
	}

	public void setRoomId(int roomId) {
		this.roomId = roomId;
	}

	public int getPolicyId() {
		return policyId;
	}

	public void setPolicyId(int policyId) {
		this.policyId = policyId;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
}
