// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.jonesview.server.rmi.helper;

import java.io.Serializable;
import java.util.Date;

public class JvEventData implements Serializable {
	private static final long serialVersionUID = 1L;
	private JvEvent event;
	private Date timestamp;
	private int value;

	public JvEventData(JvEvent event, Date timestamp, int value) { this.event = event; this.timestamp = timestamp; this.value = value; }
	public JvEvent getEvent() { return event; }
	public Date getTimestamp() { return timestamp; }
	public int getValue() { return value; }
}
