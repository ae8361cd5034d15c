/*
 * Request bean holding an array of entity ids and one fruField string; the array is kept by
 * reference and may be null or empty, which is not rejected here.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class ProvFruReq extends BaseBean {
	private static final long serialVersionUID = -8815464236052091801L;
	private int[] entities;
	private String fruField;

	public int[] getEntities() {
		return entities;
	}
	public void setEntities(int[] entities) {
		this.entities = entities;
	}
	public String getFruField() {
		return fruField;
	}
	public void setFruField(String fruField) {
		this.fruField = fruField;
	}
}
