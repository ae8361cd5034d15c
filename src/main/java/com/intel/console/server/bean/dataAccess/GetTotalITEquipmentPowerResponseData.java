/*
 * A response holding a power value, its maximum, an entity name and a PDU flag, all set by the
 * caller.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;

public class GetTotalITEquipmentPowerResponseData extends BaseBean {
	private static final long serialVersionUID = 6972255706748800241L;
	/**
	 * Both readings start at -1, so a value that was never set can be told apart from a real
	 * reading of 0.
	 */
	private long value = -1;
	private long maxValue = -1;
	private String entityName;
	private boolean resetAsPDUPower;

	public long getValue() {
		return value;
	}
	public void setValue(long value) {
		this.value = value;
	}
	public long getMaxValue() {
		return maxValue;
	}
	public void setMaxValue(long maxValue) {
		this.maxValue = maxValue;
	}
	public String getEntityName() {
		return entityName;
	}
	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}
	public boolean isResetAsPDUPower() {
		return resetAsPDUPower;
	}
	public void setResetAsPDUPower(boolean resetAsPDUPower) {
		this.resetAsPDUPower = resetAsPDUPower;
	}
}
