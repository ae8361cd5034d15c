/*
 * Represents one measurement sample: a type from the nested enum, an integer or a decimal value, a
 * time, a period and an optional name. Each constructor fills only one of value and decimalValue,
 * leaving the other at its Java default, and the named forms delegate to the unnamed ones before
 * setting name.
 */
package com.intel.console.server.bean.dataAccess;

import java.util.Date;

public class QueryData {
	public enum QueryDataType {
		MAX_INLET_TEMP, 
		AVG_PWR, 
		DIMENSION, 
		SPACE_CAPACITY,
		SPACE_USED,
		POWER_CAPACITY,
		POWER,
		INS_POWER,
		WEIGHT, 
		DEVICE_NUM,
		RACK_NUM,
	    WEIGHT_USED,
		WEIGHT_CAPACITY,
	    FLOW,
	    HUMIDITY,
	    PRESSURE,
        PUMP,
	    CDU_TEMP
	};
	
	protected QueryDataType type;
	protected long value;
	protected double decimalValue;
	protected Date time;
	protected int period;
	private String name;
	
	
	
	/**
	 * An int argument such as 5 resolves to this long overload rather than the double one, because
	 * long is the more specific widening target; pass 5.0 to reach decimalValue.
	 */
	public QueryData(QueryDataType type, long value, Date time, int period) {
		this.type = type;
		this.value = value;
		this.time = time;
		this.period = period;
	}
	
	
	
	public QueryData(QueryDataType type, double decimalValue, Date time,
			int period) {
		this.type = type;
		this.decimalValue = decimalValue;
		this.time = time;
		this.period = period;
	}



	public QueryData(QueryDataType type, String name, long value, Date time, int period) {
		this(type, value, time, period);
		this.name = name;
	}


		
	public QueryData(QueryDataType type, String name, double decimalValue,
			Date time, int period) {
		this(type, decimalValue, time, period);
		this.name = name;

	}



	public double getDecimalValue() {
		return decimalValue;
	}



	public void setDecimalValue(double decimalValue) {
		this.decimalValue = decimalValue;
	}



	/**
	 * Routes through the long constructor, so a fresh instance has value -1, decimalValue 0, null
	 * type and time, period 0 and no name.
	 */
	public QueryData() {
		this(null, -1, null, 0);
	}
	

	public QueryDataType getType() {
		return type;
	}

	
	public void setType(QueryDataType type) {
		this.type = type;
	}

	
	public Date getTime() {
		return time;
	}

	
	public void setTime(Date time) {
		this.time = time;
	}

	
	public int getPeriod() {
		return period;
	}

	
	public void setPeriod(int period) {
		this.period = period;
	}



	public long getValue() {
		return value;
	}



	public void setValue(long value) {
		this.value = value;
	}



	public String getName() {
		return name;
	}



	public void setName(String name) {
		this.name = name;
	}
	
}
