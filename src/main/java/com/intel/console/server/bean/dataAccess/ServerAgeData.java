/*
 * Describes one age bucket of servers: the age in quarters, the birth year and quarter, a device
 * count and a percentage.
 */
package com.intel.console.server.bean.dataAccess;

public class ServerAgeData {
	private int ageInQuarters;
	private int birthYear;
	private int birthQuarter;
	private int deviceCount;
	private int percentage;

	public int getAgeInQuarters() {
		return ageInQuarters;
	}
	public void setAgeInQuarters(int ageInQuarters) {
		this.ageInQuarters = ageInQuarters;
	}
	public int getBirthYear() {
		return birthYear;
	}
	public void setBirthYear(int birthYear) {
		this.birthYear = birthYear;
	}
	public int getBirthQuarter() {
		return birthQuarter;
	}
	public void setBirthQuarter(int birthQuarter) {
		this.birthQuarter = birthQuarter;
	}
	public int getDeviceCount() {
		return deviceCount;
	}
	public int getPercentage() {
		return percentage;
	}
	public void setPercentage(int percentage) {
		this.percentage = percentage;
	}
	/**
	 * This is the only way to change deviceCount, which starts at 0, so three calls give 3. The
	 * percentage is set separately and does not follow this count.
	 */
	public void increaseOneDeviceCount() {
		deviceCount++;
	}
}
