/*
 * Lists the data center model changes; each constant's name becomes the action field of an action
 * log entry.
 */
package com.intel.console.server.dcModeling;

public enum DcModelAction {
        AddDevice,
        AddGroup,
        DeleteDevice,
        DeleteGroup,
        EditDevice,
        EditGroup,
        PowerOff,
        PowerOn,
        SetEntityProperty,
        SetEntityReceiveSnmpAlert,
        Associate,
        Disassociate,
        Move;
}
