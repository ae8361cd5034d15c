package com.intel.console.tenantServer.event;

public enum EmailPriority {
	NORMAL
}
