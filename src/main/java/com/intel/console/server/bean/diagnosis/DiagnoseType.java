/*
 * Lists the five kinds of diagnostic a request can ask for.
 */
package com.intel.console.server.bean.diagnosis;

public enum DiagnoseType
{
    RedfishDump,
    IPMIPing,
    IPMIDump,
    SNMPWalk,
    DCMLogs
}
