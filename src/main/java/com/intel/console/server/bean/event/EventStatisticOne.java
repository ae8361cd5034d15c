/*
 * Groups a labels array with an array of EventStatistic series. Both arrays are stored and
 * returned by reference, without copying.
 */
package com.intel.console.server.bean.event;

public class EventStatisticOne {
	private String[] labels;
	private EventStatistic[] datasets;

	public String[] getLabels() {
		return labels;
	}
	public void setLabels(String[] labels) {
		this.labels = labels;
	}
	public EventStatistic[] getDatasets() {
		return datasets;
	}
	public void setDatasets(EventStatistic[] datasets) {
		this.datasets = datasets;
	}
}
