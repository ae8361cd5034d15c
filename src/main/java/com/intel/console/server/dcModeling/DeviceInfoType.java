/*
 * Lists device connection and option kinds, each carrying a string value.
 */
package com.intel.console.server.dcModeling;

public enum DeviceInfoType
{
	IPMI("IPMI"),
	SNMPv1v2c("SNMPv1v2c"),
	SNMPv3("SNMPv3"),
	WS_MAN("WS_MAN"),
	SSH("SSH"),
	Unsupported("Unsupported"),
	SSH_ON_LINUX("SSH_ON_LINUX"),
 	WMI("WMI"),
 	GENERIC_SSH_NETWORK_DEVICE("GENERIC_SSH_NETWORK_DEVICE"),
	SNMPv1v2c_CHASSIS("SNMPv1v2c_CHASSIS"),
	SNMPv3_CHASSIS("SNMPv3_CHASSIS"),
	HTTPS("HTTPS"),
	SERVER("SERVER"),
	/**
	 * These last two differ from their constant names: NORMAL_OPT holds "NORMAL" and REDUCED_OPT
	 * holds "REDUCED".
	 */
	NORMAL_OPT("NORMAL"),
    REDUCED_OPT("REDUCED");
	
	public final String value;
	
	DeviceInfoType(String value)
	{
		this.value = value;
	}
	
	
}
