/*
 * Wraps a single int, num, which defaults to 0 and is stored without checks.
 */
package com.intel.console.server.bean.dcModel;

public class OutletInfo {
	private int num;

	public int getNum() {
		return num;
	}
	public void setNum(int num) {
		this.num = num;
	}
}
