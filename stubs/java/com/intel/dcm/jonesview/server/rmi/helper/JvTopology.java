// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.jonesview.server.rmi.helper;

import java.io.Serializable;

public class JvTopology implements Serializable {
	private static final long serialVersionUID = 1L;
	private JvServerData[] devices;
	private EdgeDataEx[] edges;

	public JvTopology(JvServerData[] devices, EdgeDataEx[] edges) { this.devices = devices; this.edges = edges; }
	public JvServerData[] getDevices() { return devices; }
	public EdgeDataEx[] getEdges() { return edges; }
}
