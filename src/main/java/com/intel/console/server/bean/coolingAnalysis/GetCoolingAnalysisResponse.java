/*
 * Carries one cooling-analysis result for a room as a mutable bean: numeric and text fields, a
 * histogram with per-bin sample counts, hotspot and outlier server points, and three parallel
 * groups (aggr, cons, hta) that each pair a delta-T with a saving string and a saving percentage.
 * An instance is filled either all at once by the 28-argument constructor or field by field
 * through the no-argument constructor and the setters. Each getter returns its stored field
 * unchanged, and nothing is computed or checked between them.
 */
package com.intel.console.server.bean.coolingAnalysis;

import com.intel.console.server.bean.BaseBean;

public class GetCoolingAnalysisResponse extends BaseBean {
	/**
	 * This only matters under Java serialization; changing it stops instances written with the old
	 * value from being read back.
	 */
	private static final long serialVersionUID = 7188854563455859717L;
	private int roomId;
	private String description;
	private String addition;
	private String severity;
	private int severityCode;
	private String suggestion;
	private String powerSaving;
	/**
	 * Stored by reference; nothing here checks that its length matches histogramSampleSize.
	 */
	private double[] histogram;
	/**
	 * Filled from the constructor parameter listOfHistogramPointsSize, not from a parameter with
	 * this name.
	 */
	private int[] histogramSampleSize;
	private int sampleSize;
	/**
	 * Both arrays are kept as the same references the caller passed, so later edits to the
	 * caller's arrays show up in this response.
	 */
	private ServerPtData[] hotspots;
	private ServerPtData[] outliers;
	private String benefits;
	/**
	 * This int, aggrSaving and aggrSavingPer form one group; cons and hta below repeat the same
	 * int, String, int shape and are set independently.
	 */
	private int aggrDeltaT;
	private String aggrSaving;
	private int aggrSavingPer;
	private int consDeltaT;
	private String consSaving;
	private int consSavingPer;
	private int htaDeltaT;
	private String htaSaving;
	private int htaSavingPer;
	private String coolingOpt;
	private String possibleActions;
	private long timestamp;
	private int period;
	private int coolingCriterion;
	
	/**
	 * Unlike every other field, the constructor sets this one through its setter.
	 */
	private String chillerPower;
	
	/**
	 * Parameter order does not follow field order: chillerPower comes between htaSavingPer and
	 * coolingOpt, and benifits fills benefits. Because several neighboring parameters share a
	 * type, a swapped argument still compiles. Null strings and arrays are stored as given.
	 */
	public GetCoolingAnalysisResponse(int roomId, String description, String addition, String severity, int severityCode,
			String suggestion, String powerSaving, double[] histogram, int[] listOfHistogramPointsSize, int sampleSize,
			ServerPtData[] hotspots, ServerPtData[] outliers, String benifits, int aggrDeltaT, String aggrSaving,
			int aggrSavingPer, int consDeltaT, String consSaving,
			int consSavingPer, int htaDeltaT, String htaSaving, int htaSavingPer, String chillerPower,
			String coolingOpt, String possibleActions,long timestamp,int period, int coolingCriterion) {
		
		this.roomId = roomId;
		this.description = description;
		this.addition = addition;
		this.severity = severity;
		this.suggestion = suggestion;
		this.powerSaving = powerSaving;
		this.histogram = histogram;
		this.sampleSize = sampleSize;
		this.hotspots = hotspots;
		this.outliers = outliers;
		// severityCode is stored independently of the severity string, so nothing keeps the two
		// consistent.
		this.severityCode = severityCode;
		this.benefits = benifits;
		this.aggrDeltaT = aggrDeltaT;
		this.aggrSaving = aggrSaving;
		this.aggrSavingPer = aggrSavingPer;
		this.consDeltaT = consDeltaT;
		this.consSaving = consSaving;
		this.consSavingPer = consSavingPer;
		this.coolingOpt = coolingOpt;
		this.possibleActions = possibleActions;
		this.histogramSampleSize = listOfHistogramPointsSize;
		this.timestamp = timestamp;
		this.period = period;
		this.coolingCriterion = coolingCriterion;
		this.htaDeltaT = htaDeltaT;
		this.htaSaving = htaSaving;
		this.htaSavingPer = htaSavingPer;
		
		// setChillerPower is public and not final, so a subclass override would run here, before
		// the subclass's own fields are initialized.
		setChillerPower(chillerPower);
	}
	
	
	
	public int getPeriod() {
		return period;
	}



	public void setPeriod(int period) {
		this.period = period;
	}



	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getRoomId() {
		return roomId;
	}

	public void setRoomId(int roomId) {
		this.roomId = roomId;
	}

	/**
	 * Returns the internal array itself, so callers that modify it change this response.
	 */
	public ServerPtData[] getHotspots() {
		return hotspots;
	}

	public void setHotspots(ServerPtData[] hotspots) {
		this.hotspots = hotspots;
	}
	

	public ServerPtData[] getOutliers() {
		return outliers;
	}
	
	public void setOutliers(ServerPtData[] outliers) {
		this.outliers = outliers;
	}



	/**
	 * Leaves every number at 0 and every reference, including all arrays, null until a setter
	 * runs.
	 */
	public GetCoolingAnalysisResponse() {

	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAddition() {
		return addition;
	}

	public void setAddition(String addition) {
		this.addition = addition;
	}

	public String getSeverity() {
		return severity;
	}

	public void setSeverity(String severity) {
		this.severity = severity;
	}

	

	public String getSuggestion() {
		return suggestion;
	}

	public void setSuggestion(String suggestion) {
		this.suggestion = suggestion;
	}

	public String getPowerSaving() {
		return powerSaving;
	}

	public void setPowerSaving(String powerSaving) {
		this.powerSaving = powerSaving;
	}

	/**
	 * Returns the stored array without copying it, and null if none was set.
	 */
	public double[] getHistogram() {
		return histogram;
	}

	public void setHistogram(double[] histogram) {
		this.histogram = histogram;
	}

	public int getSeverityCode() {
		return severityCode;
	}

	public void setSeverityCode(int severityCode) {
		this.severityCode = severityCode;
	}

	public String getBenefits() {
		return benefits;
	}

	public void setBenefits(String benefits) {
		this.benefits = benefits;
	}

	public int getAggrDeltaT() {
		return aggrDeltaT;
	}

	public void setAggrDeltaT(int aggrDeltaT) {
		this.aggrDeltaT = aggrDeltaT;
	}

	public String getAggrSaving() {
		return aggrSaving;
	}

	public void setAggrSaving(String aggrSaving) {
		this.aggrSaving = aggrSaving;
	}

	public int getConsDeltaT() {
		return consDeltaT;
	}

	public void setConsDeltaT(int consDeltaT) {
		this.consDeltaT = consDeltaT;
	}

	public String getConsSaving() {
		return consSaving;
	}

	public void setConsSaving(String consSaving) {
		this.consSaving = consSaving;
	}

	public String getCoolingOpt() {
		return coolingOpt;
	}

	public void setCoolingOpt(String coolingOpt) {
		this.coolingOpt = coolingOpt;
	}

	public String getPossibleActions() {
		return possibleActions;
	}

	public void setPossibleActions(String possibleActions) {
		this.possibleActions = possibleActions;
	}

	public int getAggrSavingPer() {
		return aggrSavingPer;
	}

	public void setAggrSavingPer(int aggrSavingPer) {
		this.aggrSavingPer = aggrSavingPer;
	}

	public int getConsSavingPer() {
		return consSavingPer;
	}

	public void setConsSavingPer(int consSavingPer) {
		this.consSavingPer = consSavingPer;
	}
	
	public int getSampleSize() {
		return sampleSize;
	}

	public void setSampleSize(int sampleSize) {
		this.sampleSize = sampleSize;
	}



	/**
	 * Returns the stored array without copying it, and null if none was set.
	 */
	public int[] getHistogramSampleSize() {
		return histogramSampleSize;
	}



	public void setHistogramSampleSize(int[] histogramSampleSize) {
		this.histogramSampleSize = histogramSampleSize;
	}



	public int getCoolingCriterion() {
		return coolingCriterion;
	}



	public void setCoolingCriterion(int coolingCriterion) {
		this.coolingCriterion = coolingCriterion;
	}



	public int getHtaDeltaT() {
		return htaDeltaT;
	}



	public void setHtaDeltaT(int htaDeltaT) {
		this.htaDeltaT = htaDeltaT;
	}



	public String getHtaSaving() {
		return htaSaving;
	}



	public void setHtaSaving(String htaSaving) {
		this.htaSaving = htaSaving;
	}



	public int getHtaSavingPer() {
		return htaSavingPer;
	}



	public void setHtaSavingPer(int htaSavingPer) {
		this.htaSavingPer = htaSavingPer;
	}



	public String getChillerPower() {
		return chillerPower;
	}



	/**
	 * Also used by the full constructor, so changes here affect construction too.
	 */
	public void setChillerPower(String chillerPower) {
		this.chillerPower = chillerPower;
	}
	
	

}
