/*
 * Holds one custom event rule: entity, event type, comparison operator, threshold, evaluation
 * period, description and subtarget. It also carries fields for console event settings and
 * notifications. It can be filled from explicit values or derived from a NotificationData. The id
 * field means a setting id or a notification id depending on isNotification. Both the getters and
 * toString just expose these values.
 */
package com.intel.console.server.bean.event;

import com.intel.dcm.api.constants.ConditionOperator;

public class ConsoleCustomEventData {
	protected int entityId;
	protected String eventType;
	protected ConditionOperator conditionOperator;
	protected int threshold;
	protected int evalPeriod;
	protected String eventDescription;
    protected String subtargetId;

    // for console event setting and notification
	protected int client_id;
	protected boolean enable;
    protected boolean isNotification;
    protected int id; // event setting id, or notification id when isNotification is set

	public ConsoleCustomEventData() {

	}

	/**
	 * Note that the parameter order (client id, id, enable, then the rule fields, then
	 * isNotification and subtargetId) differs from the field declaration order. Callers must pass
	 * the values positionally in that order.
	 */
	public ConsoleCustomEventData(int clientId, int id, boolean enable, int entityId, String eventType,
			ConditionOperator conditionOperator, int threshold, int evalPeriod, String eventDescription,
            boolean isNotification, String subtargetId) {
		this.client_id = clientId;
        this.id = id;
		this.enable = enable;
		this.entityId = entityId;
		this.eventType = eventType;
		this.conditionOperator = conditionOperator;
		this.threshold = threshold;
		this.evalPeriod = evalPeriod;
		this.eventDescription = eventDescription;
        this.isNotification = isNotification;
        this.subtargetId = subtargetId;
    }

	/**
	 * Fills the rule from a notification. client_id and evalPeriod are set to -1, and enable and
	 * isNotification are forced to true. The rest is read from notificationData and its
	 * getEventData(), so both must be non-null or a NullPointerException is thrown.
	 */
	public ConsoleCustomEventData(NotificationData notificationData) {
		this.client_id = -1;
		// Takes the notification id, which matches isNotification being set to true below.
		this.id = notificationData.getNotificationId();
		this.enable = true;
		this.entityId = notificationData.getEventData().getEntityId();
		this.eventType = notificationData.getEventType();
		this.conditionOperator = notificationData.getEventData().getConditionOperator();
		this.threshold = notificationData.getEventData().getThreshold();
		this.evalPeriod = -1;
        this.eventDescription = notificationData.getEventData().getEventDescription();
        this.isNotification = true;
        this.subtargetId = notificationData.getEventData().getSubtargetId();
    }

    /**
     * Prints all eleven fields, in declaration order except that id comes last.
     */
    @Override
	public String toString() {
		return "ConsoleCustomEventData [entityId=" + entityId + ", eventType=" + eventType + ", conditionOperator="
				+ conditionOperator + ", threshold=" + threshold + ", evalPeriod=" + evalPeriod + ", eventDescription="
                + eventDescription + ", subtargetId=" + subtargetId + ", client_id=" + client_id + ", enable=" + enable
                + ", isNotification=" + isNotification + ", id=" + id + "]";
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isNotification() {
        return isNotification;
    }

    /**
     * Only flips the flag; id is left unchanged, so its meaning switches between setting id and
     * notification id without the value being updated.
     */
    public void setNotification(boolean isNotification) {
        this.isNotification = isNotification;
    }

    /**
     * The underscore in the accessor name follows the field name, so the bean property is exposed
     * as client_id.
     */
    public int getClient_id() {
		return client_id;
	}

	public void setClient_id(int client_id) {
		this.client_id = client_id;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public int getEntityId() {
		return entityId;
	}

	public void setEntityId(int entityId) {
		this.entityId = entityId;
	}

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public ConditionOperator getConditionOperator() {
		return conditionOperator;
	}

	public void setConditionOperator(ConditionOperator conditionOperator) {
		this.conditionOperator = conditionOperator;
	}

	public int getThreshold() {
		return threshold;
	}

	public void setThreshold(int threshold) {
		this.threshold = threshold;
	}

	public int getEvalPeriod() {
		return evalPeriod;
	}

	public void setEvalPeriod(int evalPeriod) {
		this.evalPeriod = evalPeriod;
	}

	public String getEventDescription() {
		return eventDescription;
	}

	public void setEventDescription(String eventDescription) {
		this.eventDescription = eventDescription;
	}

    public String getSubtargetId() {
        return subtargetId;
    }

    public void setSubtargetId(String subtargetId) {
        this.subtargetId = subtargetId;
    }
}
