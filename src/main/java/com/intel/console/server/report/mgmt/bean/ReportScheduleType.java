/*
 * Report schedule modes, each mapped to the integer code getScheduleType returns.
 */
package com.intel.console.server.report.mgmt.bean;

public enum ReportScheduleType {
	SAVE_ONLY(-1), START_NOW(0), START_SPECIFIC_TIME(1), START_RECURRENT(2);

	int type;

	private ReportScheduleType(int type) {
		this.type = type;
	}

	public int getScheduleType() {
		return type;
	}
}
