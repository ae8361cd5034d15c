/*
 * Describes a sort: a field name, an integer order and an optional array of union fields. This
 * bean neither checks nor interprets the order value.
 */
package com.intel.console.server.bean;

public class SortDescriptor extends BaseBean {
	private static final long serialVersionUID = 6519792160571434606L;

	private String field;
	private int order;
	private String[] unionFields;

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public String[] getUnionFields() {
		return unionFields;
	}

	public void setUnionFields(String[] unionFields) {
		this.unionFields = unionFields;
	}
}
