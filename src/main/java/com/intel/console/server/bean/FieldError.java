/*
 * Pairs a field name with the error message reported for it. Unlike the other beans here, it does
 * not extend BaseBean and has no no-argument constructor.
 */
package com.intel.console.server.bean;

public class FieldError {
	private String fieldName;
	private String errorMessage;

	public FieldError(String fieldName, String errorMessage) {
		this.fieldName = fieldName;
		this.errorMessage = errorMessage;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
