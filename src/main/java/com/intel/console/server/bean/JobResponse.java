/*
 * Reply holding a result object and a CriteriaDescriptor. Unlike JobErrorResponse, which uses -1,
 * the constructor sets the inherited response code to 0, and both fields start null.
 */
package com.intel.console.server.bean;

public class JobResponse extends JobBaseResponse {
	private static final long serialVersionUID = -2658467859676604580L;

	private Object responseObj;
	private CriteriaDescriptor criteriaObj;

	public JobResponse() {
		super();
		setResponseCode(0);
		responseObj = null;
		criteriaObj = null;
	}

	public Object getResponseObj() {
		return responseObj;
	}

	public void setResponseObj(Object responseObj) {
		this.responseObj = responseObj;
	}

	public CriteriaDescriptor getCriteriaObj() {
		return criteriaObj;
	}

	public void setCriteriaObj(CriteriaDescriptor criteriaObj) {
		this.criteriaObj = criteriaObj;
	}

}
