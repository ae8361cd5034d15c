package com.intel.console.server.event;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;

/**
 * The socket factory SmtpClient names in "mail.smtp.socketFactory.class" for STARTTLS. JavaMail
 * takes its instance from getDefault() and opens the first connection with it, which must be
 * plain text for STARTTLS; JavaMail wraps any SSLSocketFactory's socket in SSL at once, so this is
 * a plain socket factory. On STARTTLS JavaMail layers TLS over the socket with the JVM's default
 * SSL socket factory.
 */
public class TlsSocketFactory extends SocketFactory {

    /**
     * This is the platform default factory. It makes plain sockets, which STARTTLS needs for the
     * exchange before TLS starts.
     */
    private final SocketFactory factory = SocketFactory.getDefault();

    /**
     * Hides SocketFactory.getDefault, so the class named in the mail property yields this factory.
     * Each call returns a new instance.
     */
    public static SocketFactory getDefault() {
        return new TlsSocketFactory();
    }

    @Override
    public Socket createSocket() throws IOException {
        return factory.createSocket();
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
