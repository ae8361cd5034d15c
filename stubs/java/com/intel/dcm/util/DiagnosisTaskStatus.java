// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.util;

import java.io.Serializable;

public class DiagnosisTaskStatus implements Serializable {
	private static final long serialVersionUID = 1L;
	private long successful;
	private long failed;
	private boolean finished;

	public DiagnosisTaskStatus() {}
	public DiagnosisTaskStatus(long successful, long failed, boolean finished) { this.successful = successful; this.failed = failed; this.finished = finished; }
	public long successful() { return successful; }
	public long failed() { return failed; }
	public boolean hasFinished() { return finished; }
	public void finished() { finished = true; }
}
