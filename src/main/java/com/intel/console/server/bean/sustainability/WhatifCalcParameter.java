/*
 * Bounds and reference values for a what-if calculation: min and max PUE and CEF as doubles, and
 * min, max and average IT power as longs.
 */
package com.intel.console.server.bean.sustainability;

import com.intel.console.server.bean.BaseBean;

public class WhatifCalcParameter extends BaseBean {

	private static final long serialVersionUID = 1857380052809227008L;

	/**
	 * Each min/max pair is only stored; nothing enforces min <= max or keeps the average within
	 * the range.
	 */
	private double minPue;

	private double maxPue;

	private double minCef;

	private double maxCef;

	private long minITPwr;

	private long maxITPwr;

	private long avgITPwr;

	public double getMinPue() {
		return minPue;
	}

	public void setMinPue(double minPue) {
		this.minPue = minPue;
	}

	public double getMaxPue() {
		return maxPue;
	}

	public void setMaxPue(double maxPue) {
		this.maxPue = maxPue;
	}

	public double getMinCef() {
		return minCef;
	}

	public void setMinCef(double minCef) {
		this.minCef = minCef;
	}

	public double getMaxCef() {
		return maxCef;
	}

	public void setMaxCef(double maxCef) {
		this.maxCef = maxCef;
	}

	public long getMinITPwr() {
		return minITPwr;
	}

	public void setMinITPwr(long minITPwr) {
		this.minITPwr = minITPwr;
	}

	public long getMaxITPwr() {
		return maxITPwr;
	}

	public void setMaxITPwr(long maxITPwr) {
		this.maxITPwr = maxITPwr;
	}

	public long getAvgITPwr() {
		return avgITPwr;
	}

	public void setAvgITPwr(long avgITPwr) {
		this.avgITPwr = avgITPwr;
	}

}
