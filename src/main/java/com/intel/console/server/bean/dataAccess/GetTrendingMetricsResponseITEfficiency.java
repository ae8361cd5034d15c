/*
 * One IT-efficiency entry: a category from the nested enum together with energy and emission
 * amounts held as longs.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;

public class GetTrendingMetricsResponseITEfficiency extends BaseBean{

	private static final long serialVersionUID = 2697787968252988910L;
	private DataType dataType;
	private long energy;
	private long emission;


	
	/**
	 * The three categories an entry can take; dataType stays null until setDataType is called,
	 * while energy and emission read 0.
	 */
	public enum DataType {
		IDLE_DATA,WORKLOAD_DATA,EFFICIENCY_DATA
	}


	public DataType getDataType() {
		return dataType;
	}


	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}


	public long getEnergy() {
		return energy;
	}


	public void setEnergy(long energy) {
		this.energy = energy;
	}


	public long getEmission() {
		return emission;
	}


	public void setEmission(long emission) {
		this.emission = emission;
	}


	
	
	 
}
