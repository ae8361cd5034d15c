// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.constants;

public enum EntityType {
	DATACENTER, ROOM, ROW, RACK, ENCLOSURE, NODE, LOGICAL_GROUP, VM_GROUP;
}
