/*
 * Request body that lists the entity ids and the measurement types whose latest values are wanted;
 * both lists stay null until set.
 */
package com.intel.console.rest.model;

import java.util.List;

public class LatestMeasurementDataRequest {
	private List<Integer> ids;
	private List<String> measurementTypes;

	public List<Integer> getIds() {
		return ids;
	}

	public void setIds(List<Integer> ids) {
		this.ids = ids;
	}

	public List<String> getMeasurementTypes() {
		return measurementTypes;
	}

	public void setMeasurementTypes(List<String> measurementTypes) {
		this.measurementTypes = measurementTypes;
	}
}
