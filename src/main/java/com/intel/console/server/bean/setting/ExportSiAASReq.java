/*
 * Carries three texts, soldto, shipto and customIdPrefix, each with a plain getter and setter.
 */
package com.intel.console.server.bean.setting;

import com.intel.console.server.bean.BaseBean;

public class ExportSiAASReq extends BaseBean {
	private static final long serialVersionUID = -3228590299935723526L;

	private String soldto;
	private String shipto;
	private String customIdPrefix;

	public String getSoldto() {
		return soldto;
	}

	public void setSoldto(String soldto) {
		this.soldto = soldto;
	}

	public String getShipto() {
		return shipto;
	}

	public void setShipto(String shipto) {
		this.shipto = shipto;
	}

	public String getCustomIdPrefix() {
		return customIdPrefix;
	}

	public void setCustomIdPrefix(String customIdPrefix) {
		this.customIdPrefix = customIdPrefix;
	}

	/**
	 * Lists all three fields. For soldto A, shipto B and customIdPrefix X the text is
	 * ExportSiAASReq [soldto=A, shipto=B, customIdPrefix=X], and null fields print as null.
	 */
	@Override
	public String toString() {
		return "ExportSiAASReq [soldto=" + soldto + ", shipto=" + shipto + ", customIdPrefix=" + customIdPrefix + "]";
	}
}
