package com.intel.console.server.bean.dcModel;

/**
 * Narrows a device search to the blades inside a single enclosure.
 */
public class BladeSearchReq extends DeviceSearchReq {
	private static final long serialVersionUID = 1538165011095020892L;
	/**
	 * Defaults to 0 when not set.
	 */
	private int enclosureEntityId;

	/**
	 * @return the enclosureEntityId
	 */
	public int getEnclosureEntityId() {
		return enclosureEntityId;
	}

	/**
	 * @param enclosureEntityId the enclosureEntityId to set
	 */
	public void setEnclosureEntityId(int enclosureEntityId) {
		this.enclosureEntityId = enclosureEntityId;
	}
}
