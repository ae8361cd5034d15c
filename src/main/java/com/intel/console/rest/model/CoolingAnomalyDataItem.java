/*
 * Holds one entity's row of values for a date: an int id, a name, and the six values tmax, tmin,
 * tavg, dtmax, dtmin and dtavg. All nine are given at once to the only constructor and can be
 * changed through setters.
 */
package com.intel.console.rest.model;

import java.util.Date;

public class CoolingAnomalyDataItem {
	private int entityId;
	private String name;
	private Date date;
	/**
	 * The four max and min values are Integer and the two averages Double, all boxed so each may
	 * be null, unlike entityId, which is a primitive int.
	 */
	private Integer tmax;
	private Integer tmin;
	private Double tavg;
	private Integer dtmax;
	private Integer dtmin;
	private Double dtavg;

	/**
	 * Takes the nine values in field order with no checks, so nulls and any numbers pass straight
	 * in.
	 */
	public CoolingAnomalyDataItem(int entityId, String name, Date date, Integer tmax, Integer tmin, Double tavg, Integer dtmax, Integer dtmin, Double dtavg) {
		this.entityId = entityId;
		this.name = name;
		this.date = date;
		this.tmax = tmax;
		this.tmin = tmin;
		this.tavg = tavg;
		this.dtmax = dtmax;
		this.dtmin = dtmin;
		this.dtavg = dtavg;
	}

	public int getEntityId() {
		return entityId;
	}

	public void setEntityId(int entityId) {
		this.entityId = entityId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Integer getTmax() {
		return tmax;
	}

	public void setTmax(Integer tmax) {
		this.tmax = tmax;
	}

	public Integer getTmin() {
		return tmin;
	}

	public void setTmin(Integer tmin) {
		this.tmin = tmin;
	}

	public Double getTavg() {
		return tavg;
	}

	public void setTavg(Double tavg) {
		this.tavg = tavg;
	}

	public Integer getDtmax() {
		return dtmax;
	}

	public void setDtmax(Integer dtmax) {
		this.dtmax = dtmax;
	}

	public Integer getDtmin() {
		return dtmin;
	}

	public void setDtmin(Integer dtmin) {
		this.dtmin = dtmin;
	}

	public Double getDtavg() {
		return dtavg;
	}

	public void setDtavg(Double dtavg) {
		this.dtavg = dtavg;
	}
}
