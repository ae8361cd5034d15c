/*
 * Identifies one device within a firmware update task by the task id and a name-or-IP string. The
 * two-argument constructor stores its ip argument into nameOrIP. The no-argument one leaves taskId
 * at 0 and nameOrIP null for the setters to fill.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.infrastructure.security.AntiXSSIt;

public class FirmwareUpdateDeviceRequest extends BaseBean {

	private static final long serialVersionUID = -1198064616534673632L;
	private int taskId;
	private String nameOrIP;

	public FirmwareUpdateDeviceRequest() {

	}

    public FirmwareUpdateDeviceRequest( int taskId,
                 String ip) {
        this.taskId = taskId;
        this.nameOrIP = ip;
    }

    public int getTaskId() {
        return taskId;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    @AntiXSSIt
    public String getNameOrIP() {
        return nameOrIP;
    }

    public void setNameOrIP(String nameOrIP) {
        this.nameOrIP = nameOrIP;
    }
}
