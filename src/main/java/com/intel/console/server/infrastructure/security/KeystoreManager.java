package com.intel.console.server.infrastructure.security;

import com.intel.console.server.exception.ConsoleSecurityException;

/**
 * Makes the console key store (SecurityManager.getKeystorepath, a JKS file opened with the key
 * store password from the settings) the JVM's default key store and trust store, which the SSL
 * socket factories, such as the one for the RMI connection to the core service, use.
 */
public class KeystoreManager {

    private static final String KEYSTORE_TYPE = "JKS";

    public static void initialize() throws ConsoleSecurityException {
        String keystorePath = SecurityManager.getKeystorepath();
        String keystorePassword = SecurityManager.getKeystorepasswd();

        // These system properties are JVM-wide and apply to every default SSL context in the
        // process. JSSE reads them when it first builds its default context, so this must run
        // before any SSL connection.
        System.setProperty("javax.net.ssl.keyStore", keystorePath);
        System.setProperty("javax.net.ssl.keyStorePassword", keystorePassword);
        System.setProperty("javax.net.ssl.keyStoreType", KEYSTORE_TYPE);
        // The same file serves as the trust store, so its certificates are the ones trusted by
        // default.
        System.setProperty("javax.net.ssl.trustStore", keystorePath);
        System.setProperty("javax.net.ssl.trustStorePassword", keystorePassword);
        System.setProperty("javax.net.ssl.trustStoreType", KEYSTORE_TYPE);
    }
}
