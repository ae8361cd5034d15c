/*
 * A category name with a fault number, ordered by name.
 */
package com.intel.console.server.bean.dataAccess;

public class ServerCategoryFaultStat implements Comparable<ServerCategoryFaultStat> {
	private String categoryName;
	private int number;

	public ServerCategoryFaultStat(String categoryName, int number) {
		this.categoryName = categoryName;
		this.number = number;
	}
	public String getCategoryName() {
		return categoryName;
	}
	public int getNumber() {
		return number;
	}
	public void setNumber(int number) {
		this.number = number;
	}
	@Override
	public int compareTo(ServerCategoryFaultStat o) {
		return categoryName.compareTo(o.categoryName);
	}
}
