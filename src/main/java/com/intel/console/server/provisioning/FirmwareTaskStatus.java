/*
 * Three task lifecycle states, each carrying a fixed integer from 0 to 2.
 */
package com.intel.console.server.provisioning;

public enum FirmwareTaskStatus {
    WAITING(0), RUNNING(1), STOPPED(2);

    public int value;

    FirmwareTaskStatus(int value) {
        this.value = value;
    }

}
