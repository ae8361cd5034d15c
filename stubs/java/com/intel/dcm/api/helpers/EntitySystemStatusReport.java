// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import java.io.Serializable;
import java.util.Date;

public class EntitySystemStatusReport implements Serializable {
	private static final long serialVersionUID = 1L;
	private int entityId;
	private String address;
	private String serialNumber;
	private String sku;
	private String uuid;
	private DataPoint[] data;

	public EntitySystemStatusReport(int entityId, String address, String serialNumber, String sku, String uuid, DataPoint[] data) {
		this.entityId = entityId;
		this.address = address;
		this.serialNumber = serialNumber;
		this.sku = sku;
		this.uuid = uuid;
		this.data = data;
	}
	public int getEntityId() { return entityId; }
	public String getAddress() { return address; }
	public String getSerialNumber() { return serialNumber; }
	public String getSku() { return sku; }
	public String getUuid() { return uuid; }
	public DataPoint[] getData() { return data; }

	public static class DataPoint implements Serializable {
		private static final long serialVersionUID = 1L;
		private Date timestamp;
		private DataType type;

		public DataPoint(Date timestamp, DataType type) { this.timestamp = timestamp; this.type = type; }
		public Date getTimestamp() { return timestamp; }
		public DataType getType() { return type; }
	}

	public enum DataType { ADDED, OFF, ON, REMOVED, UNKNOWN }
}
