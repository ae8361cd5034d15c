/*
 * Two update scopes, ALL and SUP, mapped to the integers 0 and 1.
 */
package com.intel.console.server.provisioning;

public enum FirmwareUpdateType {
    ALL(0),
    SUP(1);

    public int value; 
    
    FirmwareUpdateType(int value) {
        this.value = value;
    }
}
