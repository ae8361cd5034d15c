/*
 * Holds SMART data for an SSD: model, serial number, firmware version and user capacity as
 * strings, plus an array of Attribute entries. Each Attribute has a numeric id, a name, and long
 * fields for a raw value, a value and a threshold.
 */
package com.intel.console.rest.model;

public class SSDSmartData {
	private String model;
	private String serialNumber;
	private String firmwareVersion;
	/**
	 * User capacity is kept as a string, so any unit or formatting comes with the text.
	 */
	private String userCapacity;
	private Attribute[] attributes;

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	public String getUserCapacity() {
		return userCapacity;
	}

	public void setUserCapacity(String userCapacity) {
		this.userCapacity = userCapacity;
	}

	public Attribute[] getAttributes() {
		return attributes;
	}

	public void setAttributes(Attribute[] attributes) {
		this.attributes = attributes;
	}

	/**
	 * One SMART attribute; all numeric fields are primitives and read 0 when unset, so a 0 cannot
	 * be told apart from a missing value.
	 */
	public static class Attribute {
		private int attributeId;
		private String attributeName;
		/**
		 * The raw value, value and threshold are longs, and they are not compared with each other
		 * here.
		 */
		private long attributeRawValue;
		private long attributeValue;
		private long attributeThreshold;

		public int getAttributeId() {
			return attributeId;
		}

		public void setAttributeId(int attributeId) {
			this.attributeId = attributeId;
		}

		public String getAttributeName() {
			return attributeName;
		}

		public void setAttributeName(String attributeName) {
			this.attributeName = attributeName;
		}

		public long getAttributeRawValue() {
			return attributeRawValue;
		}

		public void setAttributeRawValue(long attributeRawValue) {
			this.attributeRawValue = attributeRawValue;
		}

		public long getAttributeValue() {
			return attributeValue;
		}

		public void setAttributeValue(long attributeValue) {
			this.attributeValue = attributeValue;
		}

		public long getAttributeThreshold() {
			return attributeThreshold;
		}

		public void setAttributeThreshold(long attributeThreshold) {
			this.attributeThreshold = attributeThreshold;
		}
	}
}
