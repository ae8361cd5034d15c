/*
 * Pairs an error message with an array of FieldError entries. Unlike most beans here it does not
 * extend BaseBean, so it does not get Serializable from it.
 */
package com.intel.console.server.bean;

public class ErrorObj {
	private String errorMessage;
	private FieldError[] fldErrors;

	public ErrorObj(String errorMessage, FieldError[] fldErrors) {
		super();
		this.errorMessage = errorMessage;
		this.fldErrors = fldErrors;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public FieldError[] getFldErrors() {
		return fldErrors;
	}

	public void setFldErrors(FieldError[] fldErrors) {
		this.fldErrors = fldErrors;
	}

}
