/*
 * Request carrying an array of ids and one estimator string for all of them; a null or empty array
 * is stored as given.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class SetPwrEstimatorReq extends BaseBean {
	private static final long serialVersionUID = -1490146738831153869L;
	private int[] ids;
	private String estimator;

	public int[] getIds() {
		return ids;
	}
	public void setIds(int[] ids) {
		this.ids = ids;
	}
	public String getEstimator() {
		return estimator;
	}
	public void setEstimator(String estimator) {
		this.estimator = estimator;
	}
}
