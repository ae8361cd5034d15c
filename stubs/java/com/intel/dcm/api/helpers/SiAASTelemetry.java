// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import java.io.Serializable;
import java.util.List;

public class SiAASTelemetry implements Serializable {
	private static final long serialVersionUID = 1L;
	private ComponentType componentType;
	private String hardwareId;
	private IdType hardwareIdType;
	private int masterMeterRefCount;
	private int meterCounterUnit;
	private List<TelemetryData> telemetryData;

	public SiAASTelemetry() {}
	public ComponentType getComponentType() { return componentType; }
	public String getHardwareId() { return hardwareId; }
	public IdType getHardwareIdType() { return hardwareIdType; }
	public int getMasterMeterRefCount() { return masterMeterRefCount; }
	public int getMeterCounterUnit() { return meterCounterUnit; }
	public List<TelemetryData> getTelemetryData() { return telemetryData; }
	public void setComponentType(ComponentType componentType) { this.componentType = componentType; }
	public void setHardwareId(String hardwareId) { this.hardwareId = hardwareId; }
	public void setHardwareIdType(IdType hardwareIdType) { this.hardwareIdType = hardwareIdType; }
	public void setMasterMeterRefCount(int masterMeterRefCount) { this.masterMeterRefCount = masterMeterRefCount; }
	public void setMeterCounterUnit(int meterCounterUnit) { this.meterCounterUnit = meterCounterUnit; }
	public void setTelemetryData(List<TelemetryData> telemetryData) { this.telemetryData = telemetryData; }

	public enum ComponentType { CPU }

	public enum IdType { PPIN, CUSTOM }

	public static class TelemetryData implements Serializable {
		private static final long serialVersionUID = 1L;
		private String featureId;
		private int featureCount;

		public TelemetryData(String featureId, int featureCount) { this.featureId = featureId; this.featureCount = featureCount; }
		public String getFeatureId() { return featureId; }
		public int getFeatureCount() { return featureCount; }
	}
}
