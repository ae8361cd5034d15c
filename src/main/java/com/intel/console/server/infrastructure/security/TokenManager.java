/*
 * Produces signed timestamp tokens. The static initializer loads one private key from a JKS
 * keystore, using the path and password supplied by SecurityManager. generate then signs the
 * current local time with that key. Every call shares the single key loaded at class
 * initialization.
 */
package com.intel.console.server.infrastructure.security;

import com.intel.console.server.infrastructure.AppLogger;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TokenManager {

    /**
     * Set only by the static block. It stays null if the keystore or the entry cannot be read,
     * because that error is logged and not rethrown.
     */
    private static PrivateKey privateKey = null;
    private static SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");

    private static final String KEY_ALIAS = "datacentermanager";
    private static final String KEYSTORE_TYPE = "JKS";

    static {
        FileInputStream is = null;
        try {
            KeyStore ks = KeyStore.getInstance(KEYSTORE_TYPE);
            char[] keyCharArray = SecurityManager.getKeystorepasswd().toCharArray();
            is = new FileInputStream(SecurityManager.getKeystorepath());
            ks.load(is, keyCharArray);
            // The keystore password is also used as the password of the key entry under KEY_ALIAS.
            privateKey = (PrivateKey) ks.getKey(KEY_ALIAS, keyCharArray);
        } catch (Exception ex) {
            AppLogger.error("Fail to get private key for key store", ex);
        } finally {
            // The file is closed in finally, so the handle is released whether loading succeeded
            // or failed.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                AppLogger.warn("exception during close:" + e.getMessage());
            }
        }

    }

    public static String generate() throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        Date now = new Date();
        // df is a shared static SimpleDateFormat, which is not thread-safe, so callers
        // format under its lock.
        String msg;
        synchronized (df) {
            msg = df.format(now);
        }
        // A fresh Signature is created on each call, since a Signature object holds signing state
        // across initSign, update and sign.
        Signature sigInstance = Signature.getInstance("SHA1withRSA");
        sigInstance.initSign(privateKey);
        sigInstance.update(msg.getBytes());
        byte[] signature = sigInstance.sign();
        String encodedSig = Base64Utils.base64EncodeWithoutNewLine(signature);

        // The token is the 14-character yyyyMMddHHmmss timestamp followed directly by the Base64
        // signature with no separator, so characters 0 to 13 are the signed message and the rest
        // is the signature.
        return msg + encodedSig;
    }
}
