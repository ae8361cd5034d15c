// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import com.intel.dcm.api.constants.Day;
import com.intel.dcm.api.constants.PolicyType;
import java.io.Serializable;
import java.util.Date;

public class PolicyDataEx implements Serializable {
	private static final long serialVersionUID = 1L;
	private int entityId;
	private PolicyType policyType;
	private int threshold;
	private int reserveBudget;
	private EntityPriority[] priorityList;
	private String policyDescription;
	private Date startTime;
	private Date endTime;
	private int startHour;
	private int endHour;
	private Day[] days;

	public PolicyDataEx(int entityId, PolicyType policyType, int threshold, int reserveBudget, EntityPriority[] priorityList, String policyDescription, Date startTime, Date endTime, int startHour, int endHour, Day[] days) {
		this.entityId = entityId;
		this.policyType = policyType;
		this.threshold = threshold;
		this.reserveBudget = reserveBudget;
		this.priorityList = priorityList;
		this.policyDescription = policyDescription;
		this.startTime = startTime;
		this.endTime = endTime;
		this.startHour = startHour;
		this.endHour = endHour;
		this.days = days;
	}
	public int getEntityId() { return entityId; }
	public PolicyType getPolicyType() { return policyType; }
	public int getThreshold() { return threshold; }
	public int getReserveBudget() { return reserveBudget; }
	public EntityPriority[] getPriorityList() { return priorityList; }
	public String getPolicyDescription() { return policyDescription; }
	public Date getStartTime() { return startTime; }
	public Date getEndTime() { return endTime; }
	public int getStartHour() { return startHour; }
	public int getEndHour() { return endHour; }
	public Day[] getDays() { return days; }
}
