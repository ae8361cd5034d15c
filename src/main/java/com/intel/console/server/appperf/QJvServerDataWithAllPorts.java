/*
 * The remote server record extended with every service port found on the server's host;
 * jvGetServer fills it field by field.
 */
package com.intel.console.server.appperf;

import com.intel.dcm.jonesview.server.rmi.helper.JvServerData;

public class QJvServerDataWithAllPorts extends JvServerData {
	private static final long serialVersionUID = -4353578737434405440L;

	private int[] allPorts;

	public int[] getAllPorts() {
		return allPorts;
	}

	public void setAllPorts(int[] allPorts) {
		this.allPorts = allPorts;
	}
}
