/*
 * Health of one category for a device: the category name, a status string, the raw health records
 * and whether it was acknowledged. It does not extend BaseBean.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.dcm.api.helpers.HealthRawData;
import java.util.List;

public class CategoryHealthData {
	private String categoryName;
	private String status;
	private List<HealthRawData> healthData;
	private boolean acknowledged;

	public CategoryHealthData(String categoryName, String status, List<HealthRawData> healthData, boolean acknowledged) {
		this.categoryName = categoryName;
		this.status = status;
		// The list is kept as given, and getHealthData returns that same instance, so changes made
		// through any holder are seen by all of them.
		this.healthData = healthData;
		this.acknowledged = acknowledged;
	}
	public String getCategoryName() {
		return categoryName;
	}
	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public List<HealthRawData> getHealthData() {
		return healthData;
	}
	public void setHealthData(List<HealthRawData> healthData) {
		this.healthData = healthData;
	}
	public boolean isAcknowledged() {
		return acknowledged;
	}
	public void setAcknowledged(boolean acknowledged) {
		this.acknowledged = acknowledged;
	}
}
