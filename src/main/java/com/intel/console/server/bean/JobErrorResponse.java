/*
 * Error reply to a job request, carrying a message, an ErrorObj and the request object that
 * failed. Its constructor sets the inherited response code to -1, while JobResponse sets 0.
 */
package com.intel.console.server.bean;

public class JobErrorResponse extends JobBaseResponse {
	private static final long serialVersionUID = 5327604428990890587L;

	private String errorMessage;
	private ErrorObj errorObj;
	private Object requestObj;

	public JobErrorResponse() {
		super();
		setResponseCode(-1);
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public Object getRequestObj() {
		return requestObj;
	}

	public void setRequestObj(Object requestObj) {
		this.requestObj = requestObj;
	}

	public ErrorObj getErrorObj() {
		return errorObj;
	}

	public void setErrorObj(ErrorObj errorObj) {
		this.errorObj = errorObj;
	}

}
