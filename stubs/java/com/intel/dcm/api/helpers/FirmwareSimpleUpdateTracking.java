// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import com.intel.dcm.api.constants.TaskStatus;
import java.io.Serializable;

public class FirmwareSimpleUpdateTracking implements Serializable {
	private static final long serialVersionUID = 1L;
	public int entityId;
	public TaskStatus taskStatus;
	public TaskState taskState;
	public String message;
	public String severity;
	public String firmwarePreviousVersion;
	public String firmwareNewVersion;

	public FirmwareSimpleUpdateTracking() {}

	public enum TaskState {
		Running, Starting, Accepted, New, Pending, Queue, Service, Suspended, Null, Exception, Error, Completed,
		Cancelled, Stopping, Killed, Interrupted, Cancelling
	}
}
