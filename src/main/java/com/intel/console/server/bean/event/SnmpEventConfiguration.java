/*
 * Holds settings for one SNMP trap kind, keyed by enterpriseId with genericTrap and specificTrap
 * numbers. It also holds display options: a customized-display flag, a header, the selected oids,
 * and a disabled flag with its message.
 */
package com.intel.console.server.bean.event;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.infrastructure.security.AntiXSSIt;

public class SnmpEventConfiguration extends BaseBean {
	private static final long serialVersionUID = 1271040103700101889L;
	private String enterpriseId;
	private int genericTrap;
	private int specificTrap;
	private boolean displayCustomized;
	private String header;
	/**
	 * The array is stored and returned as the same reference, so edits by a caller change this
	 * object.
	 */
	private String[] selectedOids;
	private boolean disabled;
	private String disableMessage;

	public String getEnterpriseId() {
		return enterpriseId;
	}
	public void setEnterpriseId(String enterpriseId) {
		this.enterpriseId = enterpriseId;
	}
	public int getGenericTrap() {
		return genericTrap;
	}
	public void setGenericTrap(int genericTrap) {
		this.genericTrap = genericTrap;
	}
	public int getSpecificTrap() {
		return specificTrap;
	}
	public void setSpecificTrap(int specificTrap) {
		this.specificTrap = specificTrap;
	}
	public boolean isDisplayCustomized() {
		return displayCustomized;
	}
	public void setDisplayCustomized(boolean displayCustomized) {
		this.displayCustomized = displayCustomized;
	}
	/**
	 * The getters for header and disableMessage are the only members marked with AntiXSSIt. Their
	 * setters store values as given.
	 */
	@AntiXSSIt
	public String getHeader() {
		return header;
	}
	public void setHeader(String header) {
		this.header = header;
	}
	public String[] getSelectedOids() {
		return selectedOids;
	}
	public void setSelectedOids(String[] selectedOids) {
		this.selectedOids = selectedOids;
	}
	public boolean isDisabled() {
		return disabled;
	}
	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}
	@AntiXSSIt
	public String getDisableMessage() {
		return disableMessage;
	}
	public void setDisableMessage(String disableMessage) {
		this.disableMessage = disableMessage;
	}
}
