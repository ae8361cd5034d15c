/*
 * Protocols a device is reached over; each picks its address and credential properties.
 */
package com.intel.console.server.dcModeling;

public enum ConsoleProtocolType {
    IPMI, SNMPv1v2c, SNMPv3, HTTPS, WS_MAN, SSH, SSH_ON_LINUX, WMI
}
