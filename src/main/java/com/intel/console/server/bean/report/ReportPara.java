/*
 * Holds the parameters of one report query as plain mutable fields: scope entities and attributes,
 * target entity ids and type, time range and begin/end strings, threshold, count limit, sort, PDU
 * phase, capacity type and several include/exclude flags. No method checks or converts anything;
 * each setter stores its argument as is and each getter returns the field. The fields are
 * package-private, so code in the same package can read or change them without going through the
 * accessors.
 */
package com.intel.console.server.bean.report;

public class ReportPara
{
	/**
	 * The array fields keep whatever reference the setter was given, so changes a caller makes to
	 * that array later show up through the getter, and a null stays null.
	 */
	int[] scopeEntityIds;
	ReportScopeAttribute[] scopeAttributes;	//for DCIM report attr
	String scopeEntityType;
	int[] entityId;
	String timeRange;
	int threshold;
	String thresholdDesc;
	/**
	 * Int fields such as maxCount and threshold default to 0 when never set, so an unset value
	 * cannot be told apart from an explicit 0.
	 */
	int maxCount;
	String entityType;
	String sort;
	int timeType;
	String begin;
	String end;
	String pduPhase;
	String capacityType;
	/**
	 * Stored as an int rather than a boolean; no method limits it to 0 or 1, and the same holds
	 * for the include flags below.
	 */
	int excludeAcknowledged;

	// for predict capacity parameter
	int includePredict;
	int includeFirmwareOutlier;
	int includeCoolingAnomaly;
	/**
	 * Starts at -1, unlike the other include fields, which start at 0, so a ReportPara whose
	 * setter was never called reports -1 here.
	 */
	int includeFanOutlier = -1;

	/**
	 * Leaves every reference field null and every int 0, except includeFanOutlier, which its
	 * initializer sets to -1.
	 */
	public ReportPara()
	{

	}

	public int[] getScopeEntityIds()
	{
		return scopeEntityIds;
	}

	public void setScopeEntityIds(int[] scopeEntityIds)
	{
		this.scopeEntityIds = scopeEntityIds;
	}

	public String getTimeRange()
	{
		return timeRange;
	}

	public void setTimeRange(String timeRange)
	{
		this.timeRange = timeRange;
	}

	public int getThreshold()
	{
		return threshold;
	}

	public void setThreshold(int threshold)
	{
		this.threshold = threshold;
	}

	public int getMaxCount()
	{
		return maxCount;
	}

	public void setMaxCount(int maxCount)
	{
		this.maxCount = maxCount;
	}

	public String getThresholdDesc()
	{
		return thresholdDesc;
	}

	/**
	 * Stores its argument into thresholdDesc; the parameter name is spelled differently from the
	 * field.
	 */
	public void setThresholdDesc(String threshholdDesc)
	{
		this.thresholdDesc = threshholdDesc;
	}

	public int[] getEntityId()
	{
		return entityId;
	}

	public void setEntityId(int[] entityId)
	{
		this.entityId = entityId;
	}

	public String getEntityType()
	{
		return entityType;
	}

	public void setEntityType(String entityType)
	{
		this.entityType = entityType;
	}

	public String getSort()
	{
		return sort;
	}

	public void setSort(String sort)
	{
		this.sort = sort;
	}

	public int getTimeType()
	{
		return timeType;
	}

	public void setTimeType(int timeType)
	{
		this.timeType = timeType;
	}

	public String getBegin()
	{
		return begin;
	}

	public void setBegin(String begin)
	{
		this.begin = begin;
	}

	public String getEnd()
	{
		return end;
	}

	public void setEnd(String end)
	{
		this.end = end;
	}

	public String getScopeEntityType()
	{
		return scopeEntityType;
	}

	public void setScopeEntityType(String scopeEntityType)
	{
		this.scopeEntityType = scopeEntityType;
	}

	/**
	 * @return the pduPhase
	 */
	public String getPduPhase()
	{
		return pduPhase;
	}

	/**
	 * @param pduPhase
	 *            the pduPhase to set
	 */
	public void setPduPhase(String pduPhase)
	{
		this.pduPhase = pduPhase;
	}

	/**
	 * @return the capacityType
	 */
	public String getCapacityType()
	{
		return capacityType;
	}

	/**
	 * @param capacityType
	 *            the capacityType to set
	 */
	public void setCapacityType(String capacityType)
	{
		this.capacityType = capacityType;
	}

	public int getExcludeAcknowledged()
	{
		return excludeAcknowledged;
	}

	public void setExcludeAcknowledged(int excludeAcknowledged)
	{
		this.excludeAcknowledged = excludeAcknowledged;
	}

	public ReportScopeAttribute[] getScopeAttributes()
	{
		return scopeAttributes;
	}

	public void setScopeAttributes(ReportScopeAttribute[] scopeAttributes)
	{
		this.scopeAttributes = scopeAttributes;
	}

	public int getIncludePredict()
	{
		return includePredict;
	}

	public void setIncludePredict(int includePredict)
	{
		this.includePredict = includePredict;
	}

	public int getIncludeFirmwareOutlier()
	{
		return includeFirmwareOutlier;
	}

	public void setIncludeFirmwareOutlier(int includeFirmwareOutlier)
	{
		this.includeFirmwareOutlier = includeFirmwareOutlier;
	}

	public int getIncludeCoolingAnomaly()
	{
		return includeCoolingAnomaly;
	}

	public void setIncludeCoolingAnomaly(int includeCoolingAnomaly)
	{
		this.includeCoolingAnomaly = includeCoolingAnomaly;
	}

	public int getIncludeFanOutlier()
	{
		return includeFanOutlier;
	}

	/**
	 * Accepts any int, so passing -1 puts the field back to its starting value.
	 */
	public void setIncludeFanOutlier(int includeFanOutlier)
	{
		this.includeFanOutlier = includeFanOutlier;
	}
}
