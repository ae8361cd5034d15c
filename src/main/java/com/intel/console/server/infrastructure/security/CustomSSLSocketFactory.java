/*
 * Builds one TLS SSLContext per instance around a single trust manager and forwards every socket
 * and cipher-suite call to that context's factory. The sockets therefore differ from ones made by
 * a plain TLS context only in which trust manager checks the peer. The protected constructor lets
 * a subclass supply another trust manager, as DummySSLSocketFactory does.
 */
package com.intel.console.server.infrastructure.security;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * SSL sockets that trust the certificates in the console key store (CustomX509TrustManager).
 * JNDI names this class in "java.naming.ldap.factory.socket" for LDAP and Active Directory over
 * TLS and takes its instance from getDefault().
 */
public class CustomSSLSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory factory;

    public CustomSSLSocketFactory() {
        this(new CustomX509TrustManager());
    }

    protected CustomSSLSocketFactory(TrustManager trustManager) {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Only the trust managers are given; a null SecureRandom makes the context use the
            // default source of randomness.
            context.init(null, new TrustManager[] { trustManager }, null);
            factory = context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            // The failure is rethrown unchecked, so the no-argument constructor and getDefault
            // need no throws clause.
            throw new IllegalStateException("Cannot create the SSL context", e);
        }
    }

    /**
     * Hides the static SSLSocketFactory.getDefault and builds a new context on each call rather
     * than sharing one.
     */
    public static SocketFactory getDefault() {
        return new CustomSSLSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return factory.createSocket();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket; with autoClose true, closing the TLS socket
        // also closes the one below.
        return factory.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return factory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        return factory.createSocket(address, port, localAddress, localPort);
    }
}
