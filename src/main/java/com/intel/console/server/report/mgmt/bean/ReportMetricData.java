/*
 * Pairs a PtData result with the begin and end dates of its aligned time window; all three fields
 * start null until set.
 */
package com.intel.console.server.report.mgmt.bean;

import com.intel.dcm.api.helpers.PtData;

import java.util.Date;

public class ReportMetricData {

	PtData ptData;

	Date alignedBegin;
	Date alignedEnd;

	public PtData getPtData() {
		return ptData;
	}

	public void setPtData(PtData ptData) {
		this.ptData = ptData;
	}

	public Date getAlignedBegin() {
		return alignedBegin;
	}

	public void setAlignedBegin(Date alignedBegin) {
		this.alignedBegin = alignedBegin;
	}

	public Date getAlignedEnd() {
		return alignedEnd;
	}

	public void setAlignedEnd(Date alignedEnd) {
		this.alignedEnd = alignedEnd;
	}

}
