/*
 * Holds one entity's hourly pattern as a boolean array and converts it to and from a 24-bit
 * integer, where bit i stands for array entry i. It also counts the entries that are set.
 */
package com.intel.console.server.bean.dataMining;

import com.intel.console.server.bean.BaseBean;

public class PowerPattern extends BaseBean {
	private static final long serialVersionUID = 944627810493097187L;

	private static final int HOURS_IN_A_DAY = 24;
	private int entityId;
	private String name;
	private String fullPath;
	private Integer[] entityPath;
	private boolean[] pattern;
	private double score;

	public int getEntityId() {
		return entityId;
	}

	public void setEntityId(int entityId) {
		this.entityId = entityId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFullPath() {
		return fullPath;
	}

	public void setFullPath(String fullPath) {
		this.fullPath = fullPath;
	}

	public Integer[] getEntityPath() {
		return entityPath;
	}

	public void setEntityPath(Integer[] entityPath) {
		this.entityPath = entityPath;
	}

	public boolean[] getPattern() {
		return pattern;
	}

	public void setPattern(boolean[] pattern) {
		this.pattern = pattern;
	}

	public double getScore() {
		return score;
	}

	public void setScore(double score) {
		this.score = score;
	}

	/**
	 * Sets bit i for each true entry, so entries 0 and 2 being true give 1 | 4 = 5. A null array
	 * gives 0.
	 */
	public int getPatternInt() {
		int patternInt = 0;
		if (pattern != null) {
			for (int i = 0; i < pattern.length; i++) {
				if (pattern[i]) {
					patternInt |= 1 << i;
				}
			}
		}
		return patternInt;
	}

	/**
	 * Always replaces the array with a new 24-entry one and ignores bits 24 and up, so 5 yields
	 * entries 0 and 2 true. Arrays returned by getPattern before this call keep their old values.
	 */
	public void setPatternInt(int patternInt) {
		pattern = new boolean[HOURS_IN_A_DAY];
		for (int i = 0; i < HOURS_IN_A_DAY; i++) {
			pattern[i] = (patternInt & (1 << i)) != 0;
		}
	}

	/**
	 * Counts the true entries, giving 0 for a null array.
	 */
	public int getIdleHours() {
		int idleHours = 0;
		if (pattern != null) {
			for (boolean idle : pattern) {
				if (idle) {
					idleHours++;
				}
			}
		}
		return idleHours;
	}
}
