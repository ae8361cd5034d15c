/*
 * A bean that pairs the topology edges, passed through from the remote result, with node wrappers
 * that carry display names. jvGetTopology builds it; the arrays are stored as given.
 */
package com.intel.console.server.appperf;

import com.intel.console.server.bean.BaseBean;
import com.intel.dcm.jonesview.server.rmi.helper.EdgeDataEx;

public class QJvTopology extends BaseBean {
	private static final long serialVersionUID = 4484479139654451524L;

	private EdgeDataEx[] edges;
	private QJvNode[] nodes;

	public EdgeDataEx[] getEdges() {
		return edges;
	}

	public void setEdges(EdgeDataEx[] edges) {
		this.edges = edges;
	}

	public QJvNode[] getNodes() {
		return nodes;
	}

	public void setNodes(QJvNode[] nodes) {
		this.nodes = nodes;
	}
}
