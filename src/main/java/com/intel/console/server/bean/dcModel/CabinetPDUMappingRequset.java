/*
 * Request that pairs one PDU, by pduId, with an array of rack ids, plus an integer op code chosen
 * by the caller; fields start at 0 or null.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class CabinetPDUMappingRequset extends BaseBean {

	private static final long serialVersionUID = -8056123406993402905L;
	private int op;
	private int pduId;
	/**
	 * Kept by reference; null until setRackIds.
	 */
	private int[] rackIds;

	public int getPduId() {
		return pduId;
	}

	public void setPduId(int pduId) {
		this.pduId = pduId;
	}

	public int[] getRackIds() {
		return rackIds;
	}

	public void setRackIds(int[] rackIds) {
		this.rackIds = rackIds;
	}

	public int getOp() {
		return op;
	}

	public void setOp(int op) {
		this.op = op;
	}
}
