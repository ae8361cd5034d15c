/*
 * Holds an int mode, an int unit and a two-dimensional cef table of doubles.
 */
package com.intel.console.server.bean.setting;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.sustainability.SustainabilityUtil;

public class CarbonEmissionFactorConfig extends BaseBean {
	private static final long serialVersionUID = -8721979475088787167L;

	private int mode;
	private int unit;
	/**
	 * Both the outer and the inner arrays are stored and returned by reference.
	 */
	private double[][] cef;

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getUnit() {
		return unit;
	}

	public void setUnit(int unit) {
		this.unit = unit;
	}

	public double[][] getCef() {
		return cef;
	}

	public void setCef(double[][] cef) {
		this.cef = cef;
	}

	/**
	 * The text is built by SustainabilityUtil.cef2String from this object.
	 */
	@Override
	public String toString() {
		return SustainabilityUtil.cef2String(this);
	}
}
