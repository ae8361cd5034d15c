/*
 * Request with a single followDcSelection flag, which the constructor sets to false until a caller
 * changes it.
 */
package com.intel.console.server.bean.coolingAnalysis;

import com.intel.console.server.bean.BaseBean;

public class GetAnomalyVersionRequest extends BaseBean{

	private static final long serialVersionUID = 1336545511478901485L;
	private boolean followDcSelection;

	public GetAnomalyVersionRequest() {
		followDcSelection = false;
	}
	public boolean isFollowDcSelection() {
		return followDcSelection;
	}

	public void setFollowDcSelection(boolean followDcSelection) {
		this.followDcSelection = followDcSelection;
	}

}
