/*
 * Reply wrapping an array of VersionInfo, stored and returned as the same array reference without
 * copying.
 */
package com.intel.console.server.bean.coolingAnalysis;

import com.intel.console.server.bean.BaseBean;

public class GetAnomalyVersionResponse extends BaseBean {
	private static final long serialVersionUID = 4039922819722324121L;
	private VersionInfo[] versionInfo;

	public VersionInfo[] getVersionInfo() {
		return versionInfo;
	}

	public void setVersionInfo(VersionInfo[] versionInfo) {
		this.versionInfo = versionInfo;
	}

}
