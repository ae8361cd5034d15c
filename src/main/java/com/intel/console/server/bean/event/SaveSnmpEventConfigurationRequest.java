package com.intel.console.server.bean.event;

import com.intel.console.server.bean.BaseBean;

/**
 * The request for save SNMP trap event configurations.
 * 
 *
 */
public class SaveSnmpEventConfigurationRequest extends BaseBean {

	/**
	 * Must stay fixed so serialized requests still deserialize.
	 */
	private static final long serialVersionUID = -6881423589250248448L;
	
	/**
	 * Holds one configuration per request; null if never set.
	 */
	private SnmpEventConfiguration conf;

	/**
	 * Gets one SNMP trap event configuration
	 * @return
	 * 		SNMP trap event configuration
	 */
	public SnmpEventConfiguration getConf() {
		return conf;
	}
	
	/**
	 * Sets one SNMP trap event configuration
	 * @param conf
	 * 			SNMP trap event configuration
	 */
	public void setConf(SnmpEventConfiguration conf) {
		this.conf = conf;
	}

}
