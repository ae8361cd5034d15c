// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import com.intel.dcm.api.constants.UPSOutputSource;
import java.io.Serializable;

public class RealTimeUpsData implements Serializable {
	private static final long serialVersionUID = 1L;
	private int upsEstimatedChargeRemaining;
	private int upsSecondsOnBattery;
	private int upsEstimatedMinutesRemaining;
	private int upsOutputFrequency;
	private int upsBypassFrequency;
	private int upsBatterytemperature;
	private int upsMaxLoad;
	private UPSOutputSource upsOutputSource;
	private UPSInputEntry[] inputEntries;
	private UPSOutputEntry[] outputEntries;
	private UPSBypassEntry[] bypassEntries;

	public RealTimeUpsData(int upsEstimatedChargeRemaining, int upsSecondsOnBattery, int upsEstimatedMinutesRemaining, int upsOutputFrequency, int upsBypassFrequency, int upsBatterytemperature, int upsMaxLoad, UPSOutputSource upsOutputSource, UPSInputEntry[] inputEntries, UPSOutputEntry[] outputEntries, UPSBypassEntry[] bypassEntries) {
		this.upsEstimatedChargeRemaining = upsEstimatedChargeRemaining;
		this.upsSecondsOnBattery = upsSecondsOnBattery;
		this.upsEstimatedMinutesRemaining = upsEstimatedMinutesRemaining;
		this.upsOutputFrequency = upsOutputFrequency;
		this.upsBypassFrequency = upsBypassFrequency;
		this.upsBatterytemperature = upsBatterytemperature;
		this.upsMaxLoad = upsMaxLoad;
		this.upsOutputSource = upsOutputSource;
		this.inputEntries = inputEntries;
		this.outputEntries = outputEntries;
		this.bypassEntries = bypassEntries;
	}
	public int getUPSEstimatedChargeRemaining() { return upsEstimatedChargeRemaining; }
	public int getUPSSecondsOnBattery() { return upsSecondsOnBattery; }
	public int getUPSEstimatedMinutesRemaining() { return upsEstimatedMinutesRemaining; }
	public int getUPSOutputFrequency() { return upsOutputFrequency; }
	public int getUPSBypassFrequency() { return upsBypassFrequency; }
	public int getUpsBatterytemperature() { return upsBatterytemperature; }
	public int getUpsMaxLoad() { return upsMaxLoad; }
	public UPSOutputSource getUPSOutputSource() { return upsOutputSource; }
	public UPSInputEntry[] getInputEntries() { return inputEntries; }
	public UPSOutputEntry[] getOutputEntries() { return outputEntries; }
	public UPSBypassEntry[] getBypassEntries() { return bypassEntries; }
}
