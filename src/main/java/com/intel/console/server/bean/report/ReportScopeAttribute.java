/*
 * Holds one scope condition under an int id as three texts: a type, an operator and a value.
 * Nothing here checks the operator or converts the value.
 */
package com.intel.console.server.bean.report;

import com.intel.console.server.bean.BaseBean;

public class ReportScopeAttribute extends BaseBean {
	private static final long serialVersionUID = 7707197096087294209L;

	private int id;
	private String type;
	private String operator;
	private String value;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
