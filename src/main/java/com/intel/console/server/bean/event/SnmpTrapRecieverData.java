/*
 * Describes one SNMP trap destination owned by ownerId: the destination text, a port number and a
 * community string, with an id for the record.
 */
package com.intel.console.server.bean.event;

import com.intel.console.server.bean.BaseBean;

public class SnmpTrapRecieverData extends BaseBean {
	private static final long serialVersionUID = 1392886834084366226L;
	private int id;
	private int ownerId;
	private String destination;
	private int port;
	private String community;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getOwnerId() {
		return ownerId;
	}
	public void setOwnerId(int ownerId) {
		this.ownerId = ownerId;
	}
	public String getDestination() {
		return destination;
	}
	public void setDestination(String destination) {
		this.destination = destination;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public String getCommunity() {
		return community;
	}
	public void setCommunity(String community) {
		this.community = community;
	}
	/**
	 * The text lists id, ownerId, destination and port but leaves out community, so the community
	 * string does not appear in this output.
	 */
	@Override
	public String toString() {
		return "SnmpTrapRecieverData [id=" + id + ", ownerId=" + ownerId + ", destination=" + destination + ", port=" + port + "]";
	}
}
