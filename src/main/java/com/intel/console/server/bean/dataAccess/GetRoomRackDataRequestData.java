/*
 * Selects room and rack data by snapshot id, room id, data name and an int analysis mode. Both ids
 * start at 0, and only the dataName getter is annotated AntiXSSIt.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.infrastructure.security.AntiXSSIt;

public class GetRoomRackDataRequestData extends BaseBean {
	private static final long serialVersionUID = 2511121732484092727L;
	private int snapshotId = 0;
	private int roomId = 0;
	private String dataName;
	/**
	 * The int value is only stored; this bean neither checks nor interprets it.
	 */
	private int analysisMode;

	public int getSnapshotId() {
		return snapshotId;
	}

	public void setSnapshotId(int snapshotId) {
		this.snapshotId = snapshotId;
	}

	public int getRoomId() {
		return roomId;
	}

	public void setRoomId(int roomId) {
		this.roomId = roomId;
	}

	@AntiXSSIt
	public String getDataName() {
		return dataName;
	}

	public void setDataName(String dataName) {
		this.dataName = dataName;
	}

	public int getAnalysisMode() {
		return analysisMode;
	}

	public void setAnalysisMode(int analysisMode) {
		this.analysisMode = analysisMode;
	}

}
