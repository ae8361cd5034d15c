// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import java.io.Serializable;
import java.util.Date;

public class RealTimePduData implements Serializable {
	private static final long serialVersionUID = 1L;
	private Date time;
	private int power;
	private int powerUnitDivisor;
	private int outletNumber;
	private PduPhaseData[] phaseData;
	private PduOutletData[] outletData;
	private PduSensorData[] temperatureSensorReading;
	private PduSensorData[] humiditySensorReading;
	private CommonStatusSensorData[] statusSensorReading;

	public RealTimePduData(Date time, int power, int powerUnitDivisor, int outletNumber, PduPhaseData[] phaseData, PduOutletData[] outletData, PduSensorData[] temperatureSensorReading, PduSensorData[] humiditySensorReading, CommonStatusSensorData[] statusSensorReading) {
		this.time = time;
		this.power = power;
		this.powerUnitDivisor = powerUnitDivisor;
		this.outletNumber = outletNumber;
		this.phaseData = phaseData;
		this.outletData = outletData;
		this.temperatureSensorReading = temperatureSensorReading;
		this.humiditySensorReading = humiditySensorReading;
		this.statusSensorReading = statusSensorReading;
	}
	public Date getTime() { return time; }
	public int getPower() { return power; }
	public int getPowerUnitDivisor() { return powerUnitDivisor; }
	public int getOutletNumber() { return outletNumber; }
	public PduPhaseData[] getPhaseData() { return phaseData; }
	public PduOutletData[] getOutletData() { return outletData; }
	public PduSensorData[] getTemperatureSensorReading() { return temperatureSensorReading; }
	public PduSensorData[] getHumiditySensorReading() { return humiditySensorReading; }
	public CommonStatusSensorData[] getStatusSensorReading() { return statusSensorReading; }
}
