/*
 * Response bean holding an array of boxed ids, stored and returned as the same array.
 */
package com.intel.console.server.bean;

public class IdArrayResponse extends BaseBean {
	private static final long serialVersionUID = -1120216604813311226L;

	private Integer[] ids;

	public Integer[] getIds() {
		return ids;
	}

	public void setIds(Integer[] ids) {
		this.ids = ids;
	}
}
