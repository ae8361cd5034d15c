// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import java.io.Serializable;
import java.util.Date;

public class FanFailureModelStatus implements Serializable {
	private static final long serialVersionUID = 1L;
	private FanFailureModelState state;
	private Date builtTime;

	public FanFailureModelStatus(FanFailureModelState state, Date builtTime) { this.state = state; this.builtTime = builtTime; }
	public FanFailureModelState getState() { return state; }
	public Date getBuiltTime() { return builtTime; }
}
