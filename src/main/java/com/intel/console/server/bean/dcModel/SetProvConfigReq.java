/*
 * Carries a request to apply a ProvConfig, along with a field name and a value held as plain
 * strings. Each of the three values is set independently, and nothing here checks whether they are
 * present or match.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

/**
 * Request for applying provisioning config.
 *   
 */
public class SetProvConfigReq extends BaseBean {
	private static final long serialVersionUID = -2810287536646578943L;

	private String fruField;
	
	private String fruValue;
	
	private ProvConfig conf;	

	public String getFruField() {
		return fruField;
	}

	public void setFruField(String fruField) {
		this.fruField = fruField;
	}

	public String getFruValue() {
		return fruValue;
	}

	public void setFruValue(String fruValue) {
		this.fruValue = fruValue;
	}

	public ProvConfig getConf() {
		return conf;
	}

	public void setConf(ProvConfig conf) {
		this.conf = conf;
	}	
}
