/*
 * Immutable value with an age counted in quarters, a birth year and a birth quarter. It has no
 * setters and does not check that the three values agree.
 */
package com.intel.console.server.bean.dataAccess;

public class BirthdayQuarterInfo {
	private int ageInQuarters;
	private int birthYear;
	private int birthQuarter;

	public BirthdayQuarterInfo(int ageInQuarters, int birthYear, int birthQuarter) {
		this.ageInQuarters = ageInQuarters;
		this.birthYear = birthYear;
		this.birthQuarter = birthQuarter;
	}
	public int getAgeInQuarters() {
		return ageInQuarters;
	}
	public int getBirthYear() {
		return birthYear;
	}
	public int getBirthQuarter() {
		return birthQuarter;
	}
}
