/*
 * Describes a custom event notification: a CustomEventData holding the entity id, event type,
 * condition operator, threshold, evaluation period, description and optionally a subtarget id,
 * plus display fields such as entity name, path, type and group. The argument constructors build a
 * fresh CustomEventData from their arguments, while the no-argument constructor keeps an empty
 * one. obtainIsConsoleCustomEvent picks out events whose enum type is IT_EQPMNT_PWR and whose
 * string type starts with CARBON_EMISSION_.
 */
package com.intel.console.server.bean.event;

import com.intel.console.server.bean.BaseBean;
import com.intel.dcm.api.constants.ConditionOperator;
import com.intel.dcm.api.constants.CustomEventType;
import com.intel.dcm.api.helpers.CustomEventData;

public class NotificationData extends BaseBean {
	private static final long serialVersionUID = -7931722413673352726L;

	private int notificationId;

	private CustomEventData eventData = new CustomEventData();
	
	private String entityName = "";
	
	private String eventType = "";
	
	private String eventTypeDisplay = "";
	
	private Integer[] entityPath;
	
	private String entityType;
	
	private String fullGroup;
	
	private boolean notification;
	
	public NotificationData() {
	}
	
	/**
	 * Only notificationId, notification and eventData are set here; entityName, eventType and
	 * eventTypeDisplay stay empty strings and the path, type and group stay null until their
	 * setters run.
	 */
	public NotificationData(int entityId, int notificationId, CustomEventType eventType,
			ConditionOperator conditionOperator, int threshold, int evalPeriod, String eventDescription, boolean notification) {
		this.notificationId = notificationId;
		this.notification = notification;
		this.eventData = new CustomEventData(entityId, eventType, conditionOperator, threshold, evalPeriod, eventDescription);
	}
	
	/**
	 * Same as the constructor above but also passes subtargetId on to CustomEventData.
	 */
	public NotificationData(int entityId, int notificationId, CustomEventType eventType,
			ConditionOperator conditionOperator, int threshold, int evalPeriod, String eventDescription, boolean notification, String subtargetId) {
		this.notificationId = notificationId;
		this.notification = notification;
		this.eventData = new CustomEventData(entityId, eventType, conditionOperator, threshold, evalPeriod, eventDescription, subtargetId);
	}
	
	/**
	 * Both type fields must agree: eventData's enum type is IT_EQPMNT_PWR and the string eventType
	 * starts with CARBON_EMISSION_; a null eventData or eventType gives false instead of throwing.
	 * The argument constructors leave eventType empty, so setEventType must be called before this
	 * can return true.
	 */
	public boolean obtainIsConsoleCustomEvent(){
		if (this.eventData!=null && this.eventData.getEventType() == CustomEventType.IT_EQPMNT_PWR 
				&& this.eventType!=null && this.eventType.startsWith("CARBON_EMISSION_")){
			return true;
		}
		
		return false;
	}

	public int getNotificationId() {
		return notificationId;
	}

	public void setNotificationId(int notificationId) {
		this.notificationId = notificationId;
	}

	public CustomEventData getEventData() {
		return eventData;
	}

	public void setEventData(CustomEventData eventData) {
		this.eventData = eventData;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityPath(Integer[] entityPath) {
		this.entityPath = entityPath;
	}

	public Integer[] getEntityPath() {
		return entityPath;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public String getEventType() {
		return eventType;
	}

	public String getEntityType() {
		return entityType;
	}

	public void setEntityType(String entityType) {
		this.entityType = entityType;
	}

	public String getFullGroup() {
		return fullGroup;
	}

	public void setFullGroup(String fullGroup) {
		this.fullGroup = fullGroup;
	}

	public boolean isNotification() {
		return notification;
	}

	public void setNotification(boolean notification) {
		this.notification = notification;
	}

	public String getEventTypeDisplay() {
		return eventTypeDisplay;
	}

	public void setEventTypeDisplay(String eventTypeDisplay) {
		this.eventTypeDisplay = eventTypeDisplay;
	}

}
