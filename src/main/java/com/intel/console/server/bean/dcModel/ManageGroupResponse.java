/*
 * Reports the ids that failed in a group operation as an int array built from a linked list, plus
 * a free-form type string.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

import java.util.LinkedList;

public class ManageGroupResponse extends BaseBean{

	private static final long serialVersionUID = 1L;
	private int[] failureIdList;

	String  type;
	public ManageGroupResponse() {

	}
	
	/**
	 * An empty list returns early and keeps any earlier array, which may be null. A null element
	 * throws NullPointerException when unboxed. For example, ids [4, 9] give failureIdList {4, 9}.
	 */
	public void addIds(LinkedList<Integer> ids) {
		if(ids.size() == 0)
			return;
		this.failureIdList = new int[ids.size()];
		int i = 0;
		for(Integer id : ids) {
			failureIdList[i++] = id.intValue();
		}
	}
	
	public void setFailureIdList(int[] ids) {
		this.failureIdList = ids;
	}
	public int[] getFailureIdList() {
		return this.failureIdList;
	}

	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	

}
