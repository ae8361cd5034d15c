package com.intel.console.server.infrastructure.security;

import com.intel.console.server.exception.ConsoleSecurityException;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds the encrypter and decrypter built on the database password key
 * (SecurityManager.getDBPasswordKey), which protect the DB password in the settings and the
 * secrets stored in the database.
 */
public class SecurityHandler {

    private static SecurityHandler instance = null;

    private Encrypter databasePasswordEncrypter;
    private Decrypter databasePasswordDecrypter;

    private SecurityHandler() throws ConsoleSecurityException {
        SecretKey key = new SecretKeySpec(SecurityManager.getDBPasswordKey(), EncryptionMethod.AES.name());
        databasePasswordEncrypter = new Encrypter(key);
        databasePasswordDecrypter = new Decrypter(key);
    }

    /**
     * Built once per key load and shared; the class lock makes concurrent first callers get the
     * same instance.
     */
    public static synchronized SecurityHandler getInstance() throws ConsoleSecurityException {
        if (instance == null) {
            instance = new SecurityHandler();
        }
        return instance;
    }

    public static synchronized boolean hasInstance() {
        return instance != null;
    }

    /**
     * Drops the ciphers and the instance; the next getInstance reads the key again.
     */
    public void clearAll() {
        // Holds the lock getInstance uses, so no caller can be handed this instance between its
        // ciphers being closed and the field being cleared.
        synchronized (SecurityHandler.class) {
            databasePasswordEncrypter.close();
            databasePasswordDecrypter.close();
            // A handler cleared after a newer one was created leaves the newer one in place.
            if (instance == this) {
                instance = null;
            }
        }
    }

    public Encrypter getDatabasePasswordEncrypter() {
        return databasePasswordEncrypter;
    }

    public Decrypter getDatabasePasswordDecrypter() {
        return databasePasswordDecrypter;
    }

    /**
     * @param algorithm a MessageDigest algorithm name such as "SHA-1" or "SHA-256"
     * @return the digest of the UTF-8 bytes of value, as lower-case hex
     */
    public String digest(String algorithm, String value) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // A new MessageDigest per call, as one instance cannot be shared between threads; an
        // unknown algorithm name throws NoSuchAlgorithmException.
        MessageDigest md = MessageDigest.getInstance(algorithm);
        return SecurityUtility.toHex(md.digest(value.getBytes("UTF-8")));
    }
}
