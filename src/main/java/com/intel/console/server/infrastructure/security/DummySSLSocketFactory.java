/*
 * Reuses CustomSSLSocketFactory's forwarding and only supplies a trust manager whose checks never
 * throw, so every handshake goes on with whatever chain the peer presents.
 */
package com.intel.console.server.infrastructure.security;

import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * SSL sockets that accept any server certificate, whatever host it names. LDAPHelper names this class in
 * "java.naming.ldap.factory.socket" when the LDAP setting ldap_authenticate is off; JNDI takes
 * its instance from getDefault().
 */
public class DummySSLSocketFactory extends CustomSSLSocketFactory {

    /**
     * A trust manager accepts a chain by returning without an exception. The socket and SSLEngine
     * forms are covered as well as the plain ones, so no form of the check rejects.
     */
    private static class DummyTrustManager extends X509ExtendedTrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // An empty array rather than null names no accepted issuers.
            return new X509Certificate[0];
        }
    }

    public DummySSLSocketFactory() {
        super(new DummyTrustManager());
    }

    /**
     * Hides the parent's getDefault, so naming this class yields a DummySSLSocketFactory.
     */
    public static SocketFactory getDefault() {
        return new DummySSLSocketFactory();
    }
}
