// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.constants;

public enum ProtocolType {
	IPMI, WS_MAN, HTTPS, SSH, INBAND_PROTOCOL, INBAND_SSH, INBAND_WMI, SNMPv1v2c, SNMPv3;
}
