/*
 * Links an id to an array of connection ids; the only constructor takes both, yet either may still
 * be null, and the array is stored by reference, not copied.
 */
package com.intel.console.server.bean.dcModel;

public class RackConnectionsData {
	private Integer id;
	private Integer[] connections;

	public RackConnectionsData(Integer id, Integer[] connections) {
		this.id = id;
		this.connections = connections;
	}
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public Integer[] getConnections() {
		return connections;
	}
	public void setConnections(Integer[] connections) {
		this.connections = connections;
	}
}
