/*
 * Request bean for listing devices for analysis by room, timestamp, period and temperature. The
 * timestamp is a long and the other three are ints. All four default to 0, and no units or ranges
 * are checked here.
 */
package com.intel.console.server.bean.coolingAnalysis;

import com.intel.console.server.bean.BaseBean;

public class GetAnalysisDeviceListRequest extends BaseBean {
	private static final long serialVersionUID = -2246919457874235378L;

	private int room;
	private long timestamp;
	private int period;
	private int temperature;

	public int getRoom() {
		return room;
	}

	public void setRoom(int room) {
		this.room = room;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getPeriod() {
		return period;
	}

	public void setPeriod(int period) {
		this.period = period;
	}

	public int getTemperature() {
		return temperature;
	}

	public void setTemperature(int temperature) {
		this.temperature = temperature;
	}
}
