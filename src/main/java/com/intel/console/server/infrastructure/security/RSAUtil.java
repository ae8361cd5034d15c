package com.intel.console.server.infrastructure.security;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA encryption with a public key given as Base64 of its X.509 encoding, as
 * SecurityManager.getKeyByAlias returns it.
 */
public class RSAUtil {

    private static final String KEY_ALGORITHM = "RSA";
    private static final String CIPHER_TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    /**
     * @return Base64 (without line breaks) of the UTF-8 bytes of data encrypted with the key
     */
    public static String encryptByPublicKey(String data, String publicKey) throws Exception {
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64Utils.base64Decode(publicKey));
        PublicKey key = KeyFactory.getInstance(KEY_ALGORITHM).generatePublic(keySpec);
        // PKCS#1 v1.5 padding takes 11 bytes of each block, so a 2048-bit key encrypts at most 245
        // bytes of UTF-8 and longer data makes doFinal throw. The padding is random, so equal
        // inputs give different results.
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64Utils.base64EncodeWithoutNewLine(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }
}
