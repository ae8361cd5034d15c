// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.sso;

import java.io.Serializable;

public class SSOLaunchOption implements Serializable {
	private static final long serialVersionUID = 1L;
	private int port;
	private String url;

	public SSOLaunchOption(int port, String url) { this.port = port; this.url = url; }
	public int getPort() { return port; }
	public String getUrl() { return url; }
}
