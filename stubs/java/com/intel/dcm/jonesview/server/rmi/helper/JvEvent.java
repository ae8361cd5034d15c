// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.jonesview.server.rmi.helper;

import java.io.Serializable;

public class JvEvent implements Serializable {
	private static final long serialVersionUID = 1L;
	private int eventId;
	private int deviceId;
	private int port;
	private JvEventType type;
	private JvConditionOperator operator;
	private int threshold;
	private int duration;

	public JvEvent(int eventId, int deviceId, int port, JvEventType type, JvConditionOperator operator, int threshold, int duration) {
		this.eventId = eventId;
		this.deviceId = deviceId;
		this.port = port;
		this.type = type;
		this.operator = operator;
		this.threshold = threshold;
		this.duration = duration;
	}
	public int getEventId() { return eventId; }
	public int getDeviceId() { return deviceId; }
	public int getPort() { return port; }
	public JvEventType getType() { return type; }
	public JvConditionOperator getOperator() { return operator; }
	public int getThreshold() { return threshold; }
	public int getDuration() { return duration; }
}
