/*
 * Describes a notification: its own id, the id of the target it watches, an event type, a
 * condition string and an integer threshold, plus a description. All numeric fields are Integer
 * objects, so any of them can be left null.
 */
package com.intel.console.rest.model;

public class NotificationInfo {
	private Integer notificationId;
	private Integer targetId;
	private String eventType;
	/**
	 * Condition and threshold are kept as given; nothing here checks them against each other.
	 */
	private String condition;
	private Integer threshold;
	private String description;

	public Integer getNotificationId() {
		return notificationId;
	}

	public void setNotificationId(Integer notificationId) {
		this.notificationId = notificationId;
	}

	public Integer getTargetId() {
		return targetId;
	}

	public void setTargetId(Integer targetId) {
		this.targetId = targetId;
	}

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public Integer getThreshold() {
		return threshold;
	}

	public void setThreshold(Integer threshold) {
		this.threshold = threshold;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
