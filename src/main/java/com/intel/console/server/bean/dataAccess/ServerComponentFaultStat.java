/*
 * A component name with a fault number, ordered by name in the same way as the category statistic.
 */
package com.intel.console.server.bean.dataAccess;

public class ServerComponentFaultStat implements Comparable<ServerComponentFaultStat> {
	private String componentName;
	private int number;

	public ServerComponentFaultStat(String componentName, int number) {
		this.componentName = componentName;
		this.number = number;
	}
	public String getComponentName() {
		return componentName;
	}
	public int getNumber() {
		return number;
	}
	public void setNumber(int number) {
		this.number = number;
	}
	@Override
	public int compareTo(ServerComponentFaultStat o) {
		return componentName.compareTo(o.componentName);
	}
}
