// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import com.intel.dcm.api.constants.ConditionOperator;
import com.intel.dcm.api.constants.CustomEventType;
import java.io.Serializable;

public class CustomEventData implements Serializable {
	private static final long serialVersionUID = 1L;
	private int entityId;
	private CustomEventType eventType;
	private ConditionOperator conditionOperator;
	private int threshold;
	private int evalPeriod;
	private String eventDescription;
	private String subtargetId;

	public CustomEventData() {}
	public CustomEventData(int entityId, CustomEventType eventType, ConditionOperator conditionOperator, int threshold, int evalPeriod, String eventDescription) {
		this.entityId = entityId;
		this.eventType = eventType;
		this.conditionOperator = conditionOperator;
		this.threshold = threshold;
		this.evalPeriod = evalPeriod;
		this.eventDescription = eventDescription;
	}
	public CustomEventData(int entityId, CustomEventType eventType, ConditionOperator conditionOperator, int threshold, int evalPeriod, String eventDescription, String subtargetId) {
		this.entityId = entityId;
		this.eventType = eventType;
		this.conditionOperator = conditionOperator;
		this.threshold = threshold;
		this.evalPeriod = evalPeriod;
		this.eventDescription = eventDescription;
		this.subtargetId = subtargetId;
	}
	public int getEntityId() { return entityId; }
	public CustomEventType getEventType() { return eventType; }
	public ConditionOperator getConditionOperator() { return conditionOperator; }
	public int getThreshold() { return threshold; }
	public int getEvalPeriod() { return evalPeriod; }
	public String getEventDescription() { return eventDescription; }
	public String getSubtargetId() { return subtargetId; }
	public void setEntityId(int entityId) { this.entityId = entityId; }
	public void setEventType(CustomEventType eventType) { this.eventType = eventType; }
	public void setConditionOperator(ConditionOperator conditionOperator) { this.conditionOperator = conditionOperator; }
	public void setThreshold(int threshold) { this.threshold = threshold; }
	public void setEvalPeriod(int evalPeriod) { this.evalPeriod = evalPeriod; }
	public void setEventDescription(String eventDescription) { this.eventDescription = eventDescription; }
	public void setSubtargetId(String subtargetId) { this.subtargetId = subtargetId; }
}
