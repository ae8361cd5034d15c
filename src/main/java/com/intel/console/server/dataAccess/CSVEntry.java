/*
 * Holds one row of a CSV export: a name, a timestamp, and power, utilization, temperature,
 * airflow, PDU power and humidity readings. fillValue sets these readings one raw data point at a
 * time. The name/time constructor starts every reading at -1, meaning no value, and toString
 * writes any negative reading as an empty cell. getHeader and toString read the same four column
 * flags, so setHeaderStatus must be called before either one for the cells to line up with the
 * header. Temperatures are converted to Fahrenheit as they are stored when the entry was built
 * with showFahrenheit.
 */
package com.intel.console.server.dataAccess;

import com.intel.console.server.global.ConsoleUtility;
import com.intel.dcm.api.helpers.RawPtData;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Class to represent an entry in the generated CSV file.
 */
class CSVEntry {
	/**
	 * Formats the Time column as year/month/day and 24-hour time. Each entry keeps its own
	 * formatter instance.
	 */
	private final SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    
	/**
	 * These flags decide whether the optional outlet, airflow, CPU utilization and humidity
	 * columns appear. All default to true, so without setHeaderStatus every column is written.
	 */
	private boolean withCPUData = true;
	private boolean withOutletData = true;
	private boolean withAirflowData = true;
	private boolean withHumidityData = true;
	
	private String name;
	private Date time;
	private int itPwr;
	private int maxPwr;
	private int minPwr;
	private int cpuUsed;
	private int memUsed;
	private int ioUsed;
	private int pFreq;
	
	private float maxTemp;
	private float avgTemp;
	private float minTemp;
	private float avgOutletTemp;
	
	private int airflow;
	/**
	 * Sampling period of the inlet temperature points, taken from the first such point that
	 * fillValue receives.
	 */
	private int tFrep;
	private int cpuUtil;
	private int cpuFreq;
	private int pduPwr;

	private boolean showFahrenheit;
	
	private int humidity;

    /**
     * Leaves every reading at 0 instead of the -1 sentinel, so an entry built this way prints 0
     * rather than empty cells.
     */
    public CSVEntry() {
    	
    }
    public CSVEntry(String name, Date time, boolean showFahrenheit) {
		this.name = name;
		this.time = time;
		
		this.itPwr = -1;
		this.maxPwr = -1;
		this.minPwr = -1;
		this.cpuUsed = -1;
		this.memUsed = -1;
		this.ioUsed = -1;
		this.pFreq =-1;
		
		this.maxTemp = -1;
		this.avgTemp = -1;
		this.avgOutletTemp = -1;
		this.airflow = -1;
		this.minTemp =-1;
		
		this.tFrep =-1;
		this.cpuUtil = -1;
		this.cpuFreq = -1;
		
		this.pduPwr = -1;

		this.showFahrenheit = showFahrenheit;
		this.humidity = -1;
	}

	/**
	 * Stores the point's value in the field that matches the type and converts inlet and outlet
	 * temperatures on the way. Types not listed in the switch store nothing.
	 */
	public void fillValue(RawDataType type, RawPtData data) {
		int value = data.getValue();
		switch (type) {
		case IT_EQPMNT_PWR:
			itPwr = value;
			break;
		case MAX_PWR:
			maxPwr = value;
			break;
		case MIN_PWR:
			minPwr = value;
			break;
		case CPU_USED:
			cpuUsed = value;
			break;
		case MEMORY_USED:
			memUsed = value;
			break;
		case IO_USED:
			ioUsed = value;
			break;
		case MAX_INLET_TEMP:
			maxTemp = convertTemp(value);
			break;
		case AVG_INLET_TEMP:
			avgTemp = convertTemp(value);
			break;
		case MIN_INLET_TEMP:
			minTemp = convertTemp(value);
			break;
		case AVG_OUTLET_TEMP:
			avgOutletTemp = convertTemp(value);
			break;
		case AIRFLOW:
			airflow = value;
			break;
		case CPU_UTIL:
			cpuUtil = value;
			break;
		
		case PDU_PWR:
			pduPwr = value;
			break;
		case HUMIDITY:
			humidity = value;
			break;
		default:
			break;		
		}
		
		// Only the first inlet temperature point sets tFrep; later points do not overwrite it.
		// Every other type except PDU_PWR sets pFreq and cpuFreq from its first point. That
		// includes AVG_OUTLET_TEMP, AIRFLOW, HUMIDITY and types the switch ignores.
		if (type == RawDataType.MAX_INLET_TEMP || type == RawDataType.AVG_INLET_TEMP || type == RawDataType.MIN_INLET_TEMP ) {
			if (tFrep == -1) {
				// Use temperature frequency
				tFrep = data.getPeriod(); 
			}
		} else {
			if (type != RawDataType.PDU_PWR && pFreq == -1) {
				// Use power frequency
				pFreq = data.getPeriod(); 
				cpuFreq = data.getPeriod(); // Should be the same with pFreq
			}
			
		}
	}
	
	/**
	 * Celsius to Fahrenheit, rounded to one decimal. For example, 21 gives 32 + 37.8 = 69.8, then
	 * round(698.0) / 10 = 69.8.
	 */
	public float convertTemp(int value) {
		if (showFahrenheit) {
			return (float) (Math.round((32+1.8*value)*10) / 10.0);
			
		} else {
			return (float) value;
		}
	}
	
	public void setHeaderStatus(boolean cpuStatus, boolean outletStatus, boolean airStatus, boolean humidityStatus) {
		this.withCPUData = cpuStatus;
		this.withOutletData = outletStatus;
		this.withAirflowData = airStatus;
		this.withHumidityData = humidityStatus;
	}
	
	/**
	 * Column order must match toString exactly. With all four flags false, the header ends in
	 * "Lowest Inlet Temperature,Temperature Data Granularity,PDU Power".
	 */
	public String getHeader() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("Name,");
		sb.append("Time,");
		sb.append("IT Equipment Power,");
		sb.append("Highest Power Consumption,");
		sb.append("Lowest Power Consumption,");
		sb.append("CPU Used,");
		sb.append("Memory Used,");
		sb.append("I/O Used,");
		sb.append("Power Data Granularity,");

		sb.append("Highest Inlet Temperature,");
		sb.append("Average Inlet Temperature,");
		sb.append("Lowest Inlet Temperature,");
		
		if (withOutletData) {
			sb.append("Average Outlet Temperature,");
		}
		if (withAirflowData) {
			sb.append("Airflow,");
		}
		
		sb.append("Temperature Data Granularity");
		if (withCPUData) {
			sb.append(",CPU Utilization,");
			sb.append("Utilization Data Granularity");
		}
		
		sb.append(",PDU Power");
		
		
		if (withHumidityData) {
			sb.append(",Humidity");
		}
		
		return sb.toString();
	}
	
	/**
	 * Any negative value, including the -1 sentinel, becomes an empty cell.
	 */
	private static String formatInt(int value) {
		if (value < 0) {
			return "";
		} else {
			return Integer.toString(value);
		}
	}
	
	private static String formatFloat(float value) {
		if (value < 0) {
			return "";
		} else {
			return Float.toString(value);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append(ConsoleUtility.getCsvTxt(name));
		sb.append(',');
		sb.append(df.format(time));
		sb.append(',');
		sb.append(formatInt(itPwr));
		sb.append(',');
		sb.append(formatInt(maxPwr));
		sb.append(',');
		sb.append(formatInt(minPwr));
		sb.append(',');
		sb.append(formatInt(cpuUsed));
		sb.append(',');
		sb.append(formatInt(memUsed));
		sb.append(',');
		sb.append(formatInt(ioUsed));
		sb.append(',');
		sb.append(formatInt(pFreq));
		sb.append(',');
		
		sb.append(formatFloat(maxTemp));
		sb.append(',');
		sb.append(formatFloat(avgTemp));
		sb.append(',');
		sb.append(formatFloat(minTemp));
		sb.append(',');
		
		if (withOutletData) {
			sb.append(formatFloat(avgOutletTemp));
			sb.append(',');
		}
		if (withAirflowData) {
			sb.append(formatInt(airflow));
			sb.append(',');
		}
		sb.append(formatInt(tFrep));
		if (withCPUData) {
			// When there is no CPU utilization value, its granularity is blanked too, so the row
			// never shows a period without a reading. This also changes the stored cpuFreq.
			if (cpuUtil < 0) {
				cpuFreq = -1;
			}
			sb.append(',');
			sb.append(formatInt(cpuUtil));
			sb.append(',');
			sb.append(formatInt(cpuFreq));
		}
		
		sb.append(',');
        sb.append(formatInt(pduPwr));

		if (withHumidityData) {
			sb.append(',');
			sb.append(formatInt(humidity));
		}

		// Each row ends with CRLF. getHeader adds no line ending, so the caller must add one after
		// the header.
		sb.append("\r\n");
		
		return sb.toString();
	}
	public int getHumidity() {
		return humidity;
	}
	public void setHumidity(int humidity) {
		this.humidity = humidity;
	}
	
}
