/*
 * Maps firmware task outcomes to fixed integers: WAITING 0, Success 1, all other constants
 * negative.
 */
package com.intel.console.server.provisioning;

public enum FirmwareTaskResultCode {
    WAITING(0), 
    Success(1), 
    Fail_Other(-1),
    Fail_duplicate(-2), 
    Fail_Unsupport(-3),
    Boot_Override_Unsupport(-4),
    Processing(-5);

    public int value;

    FirmwareTaskResultCode(int value) {
        this.value = value;
    }

}
