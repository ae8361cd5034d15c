/*
 * Incoming job call: an arbitrary request payload, an optional CriteriaDescriptor and an anti-CSRF
 * identifier, all null until set.
 */
package com.intel.console.server.bean;

public class JobRequest extends BaseBean {
	private static final long serialVersionUID = -5293517504785438043L;

	private Object requestObj;
	private CriteriaDescriptor criteriaObj;
    /**
     * Only stored and returned here; this class does not check it against anything.
     */
    private String antiCSRFId;

	public void setRequestObj(Object requestObj) {
		this.requestObj = requestObj;
	}

	public Object getRequestObj() {
		return requestObj;
	}

	public void setCriteriaObj(CriteriaDescriptor criteriaObj) {
		this.criteriaObj = criteriaObj;
	}

	public CriteriaDescriptor getCriteriaObj() {
		return criteriaObj;
	}

    public void setAntiCSRFId(String antiCSRFId) {
        this.antiCSRFId = antiCSRFId;
    }

    public String getAntiCSRFId() {
        return antiCSRFId;
    }
}
