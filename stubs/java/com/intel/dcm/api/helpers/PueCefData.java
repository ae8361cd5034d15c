// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import java.io.Serializable;

public class PueCefData implements Serializable {
	private static final long serialVersionUID = 1L;
	private int entityId;
	private double pue;
	private double[][] cef;
	private CefMode mode;
	private WeightUnit unit;

	public PueCefData() {}
	public int getEntityId() { return entityId; }
	public double getPue() { return pue; }
	public double[][] getCef() { return cef; }
	public CefMode getMode() { return mode; }
	public WeightUnit getUnit() { return unit; }
	public void setEntityId(int entityId) { this.entityId = entityId; }
	public void setPue(double pue) { this.pue = pue; }
	public void setCef(double[][] cef) { this.cef = cef; }
	public void setMode(CefMode mode) { this.mode = mode; }
	public void setUnit(WeightUnit unit) { this.unit = unit; }

	public enum WeightUnit { KG, LB }

	public enum CefMode { BASIC, ADVANCED }
}
