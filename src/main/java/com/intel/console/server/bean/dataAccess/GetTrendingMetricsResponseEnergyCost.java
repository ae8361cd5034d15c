/*
 * One energy-cost entry of a trending-metrics response: a data type string, an electricity cost,
 * its currency string and a long value.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;

public class GetTrendingMetricsResponseEnergyCost extends BaseBean{

	private static final long serialVersionUID = -4534983712681576565L;
	
	private String dataType;
	/**
	 * A boxed Double, so the cost can be null when absent, whereas value below is a primitive long
	 * that reads 0 until set.
	 */
	private Double electricityCost;
	private String electricityRateCurrency;
	private long value;
	

	public String getDataType() {
		return dataType;
	}


	public void setDataType(String dataType) {
		this.dataType = dataType;
	}


	public Double getElectricityCost() {
		return electricityCost;
	}


	public void setElectricityCost(Double electricityCost) {
		this.electricityCost = electricityCost;
	}


	public String getElectricityRateCurrency() {
		return electricityRateCurrency;
	}


	public void setElectricityRateCurrency(String electricityRateCurrency) {
		this.electricityRateCurrency = electricityRateCurrency;
	}


	public long getValue() {
		return value;
	}


	public void setValue(long value) {
		this.value = value;
	}


	


	
}
