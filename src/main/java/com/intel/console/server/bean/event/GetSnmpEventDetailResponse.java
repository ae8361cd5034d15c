package com.intel.console.server.bean.event;

import com.intel.console.server.bean.BaseBean;

/**
 * Response for get SNMP event details.
 * <p>
 * The response contains the SNMP event configurations and
 * column details for each of the SNMP event types.
 * 
 *
 */
public class GetSnmpEventDetailResponse extends BaseBean {

	/**
	 * Changing this id breaks deserialization of instances serialized with the old value.
	 */
	private static final long serialVersionUID = 2511869635519320439L;
	
	private SnmpEventConfiguration conf;
	/**
	 * Column details per SNMP event type; may be null when never set.
	 */
	private SnmpBinding[] bindings;	
	
	/**
	 * Gets SNMP event configurations
	 * @return
	 * 		SNMP event configuration
	 */
	public SnmpEventConfiguration getConf() {
		return conf;
	}
	/**
	 * Sets SNMP event configurations
	 * @param conf
	 * 			SNMP event configuration
	 */
	public void setConf(SnmpEventConfiguration conf) {
		this.conf = conf;
	}
	/**
	 * Gets SNMP bindings configurations
	 * @return
	 * 		An array of SNMP column details
	 */
	public SnmpBinding[] getBindings() {
		return bindings;
	}
	/**
	 * Sets SNMP bindings details
	 * @param bindings
	 * 			An array of SNMP column details
	 */
	public void setBindings(SnmpBinding[] bindings) {
		this.bindings = bindings;
	}
	
}
