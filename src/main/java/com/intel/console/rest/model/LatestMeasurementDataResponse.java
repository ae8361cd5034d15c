/*
 * Wraps a list of latest-measurement items as a response; each item pairs an entity id and a
 * measurement type with an integer value, the time it was taken and a period. Items are built
 * whole through their constructor and may be changed later by setters.
 */
package com.intel.console.rest.model;

import java.util.Date;
import java.util.List;

public class LatestMeasurementDataResponse {
	/**
	 * The list passed to the constructor is kept as is, not copied.
	 */
	private List<LatestMeasurementDataItem> content;

	public LatestMeasurementDataResponse(List<LatestMeasurementDataItem> content) {
		this.content = content;
	}

	public List<LatestMeasurementDataItem> getContent() {
		return content;
	}

	public void setContent(List<LatestMeasurementDataItem> content) {
		this.content = content;
	}

	/**
	 * One reading; there is no no-argument constructor, so every item must be built with all five
	 * values.
	 */
	public static class LatestMeasurementDataItem {
		private int entityId;
		private String measurementType;
		private int value;
		private Date dateTime;
		private int period;

		public LatestMeasurementDataItem(int entityId, String measurementType, int value, Date dateTime, int period) {
			this.entityId = entityId;
			this.measurementType = measurementType;
			this.value = value;
			this.dateTime = dateTime;
			this.period = period;
		}

		public int getEntityId() {
			return entityId;
		}

		public void setEntityId(int entityId) {
			this.entityId = entityId;
		}

		public String getMeasurementType() {
			return measurementType;
		}

		public void setMeasurementType(String measurementType) {
			this.measurementType = measurementType;
		}

		public int getValue() {
			return value;
		}

		public void setValue(int value) {
			this.value = value;
		}

		public Date getDateTime() {
			return dateTime;
		}

		public void setDateTime(Date dateTime) {
			this.dateTime = dateTime;
		}

		public int getPeriod() {
			return period;
		}

		public void setPeriod(int period) {
			this.period = period;
		}
	}
}
