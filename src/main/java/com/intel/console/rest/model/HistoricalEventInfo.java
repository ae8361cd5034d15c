/*
 * Describes one past event: its id, the entity it concerns by id and name, an asset tag, a
 * description, its severity, type and category as strings, and a timestamp.
 */
package com.intel.console.rest.model;

import java.util.Date;

public class HistoricalEventInfo {
	/**
	 * eventId and entityId are primitive ints that read 0 until set, so an id of 0 looks the same
	 * as an unset one.
	 */
	private int eventId;
	private int entityId;
	private String entityName;
	private String assetTag;
	private String description;
	/**
	 * Severity, type and category are free strings here; no fixed set of values is enforced.
	 */
	private String severity;
	private String eventType;
	private String eventCategory;
	private Date timestamp;

	public int getEventId() {
		return eventId;
	}

	public void setEventId(int eventId) {
		this.eventId = eventId;
	}

	public int getEntityId() {
		return entityId;
	}

	public void setEntityId(int entityId) {
		this.entityId = entityId;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getAssetTag() {
		return assetTag;
	}

	public void setAssetTag(String assetTag) {
		this.assetTag = assetTag;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSeverity() {
		return severity;
	}

	public void setSeverity(String severity) {
		this.severity = severity;
	}

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public String getEventCategory() {
		return eventCategory;
	}

	public void setEventCategory(String eventCategory) {
		this.eventCategory = eventCategory;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}
}
