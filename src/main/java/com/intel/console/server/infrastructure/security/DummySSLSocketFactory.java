package com.intel.console.server.infrastructure.security;

import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.X509TrustManager;

/**
 * SSL sockets that accept any server certificate. LDAPHelper names this class in
 * "java.naming.ldap.factory.socket" when the LDAP setting ldap_authenticate is off; JNDI takes
 * its instance from getDefault().
 */
public class DummySSLSocketFactory extends CustomSSLSocketFactory {

    private static class DummyTrustManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    public DummySSLSocketFactory() {
        super(new DummyTrustManager());
    }

    public static SocketFactory getDefault() {
        return new DummySSLSocketFactory();
    }
}
