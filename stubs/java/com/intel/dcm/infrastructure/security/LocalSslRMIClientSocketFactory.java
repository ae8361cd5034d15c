// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.infrastructure.security;

import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;
import javax.net.ssl.SSLSocketFactory;

public class LocalSslRMIClientSocketFactory implements RMIClientSocketFactory, Serializable {
	private static final long serialVersionUID = 1L;

	public LocalSslRMIClientSocketFactory() {}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return SSLSocketFactory.getDefault().createSocket(host, port);
	}

	@Override
	public boolean equals(Object o) { return o != null && o.getClass() == getClass(); }

	@Override
	public int hashCode() { return getClass().hashCode(); }
}
